/*
 * Stand-in for a phone's camera hardware (see PhoneCameras), used by the example and the tests only.
 * Configures a session through OutputConfigurations, which may name a physical lens, as it does
 * through plain surfaces, and stops the device's frames when it closes.
 */
package phone.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.ArrayList;
import java.util.List;

@Implements(CameraDeviceImpl.class)
public class ShadowPhoneCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject private CameraDeviceImpl device;

    @Implementation
    protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        List<Surface> surfaces = new ArrayList<>();
        for (OutputConfiguration output : outputs) surfaces.addAll(output.getSurfaces());
        createCaptureSession(surfaces, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        ShadowPhoneCaptureSession.stopAll(device);
        super.close();
    }
}
