/*
 * Stand-in for a phone's camera hardware (see PhoneCameras), used by the example and the tests only.
 * Leaves physical lenses out of the camera list, as a phone does, while they keep their
 * characteristics.
 */
package phone.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.Arrays;

@Implements(CameraManager.class)
public class ShadowPhoneCameraManager extends ShadowCameraManager {
    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        return Arrays.stream(super.getCameraIdList())
                .filter(id -> !PhoneCameras.lenses.contains(id)).toArray(String[]::new);
    }
}
