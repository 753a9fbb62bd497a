/*
 * Stand-in for a phone's camera hardware (see PhoneCameras), used by the example and the tests only.
 * Streams frames to each ImageReader that a repeating request targets, until the session or
 * its device closes.
 */
package phone.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(CameraCaptureSessionImpl.class)
public class ShadowPhoneCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final Map<CameraCaptureSession, List<PhoneCameras.Stream>> streams =
            new WeakHashMap<>();
    @RealObject private CameraCaptureSessionImpl session;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        stop(session);
        List<PhoneCameras.Stream> started = new ArrayList<>();
        for (Surface target : request.getTargets()) {
            ShadowPhoneImageReader reader = ShadowPhoneImageReader.of(target);
            if (reader != null) {
                // Only targets that belong to an ImageReader get frames in this stub; on Android a
                // repeating request fills every target surface, such as a preview, for as long as
                // it repeats.
                started.add(new PhoneCameras.Stream(reader, session.getDevice().getId()));
            }
        }
        synchronized (streams) { streams.put(session, started); }
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        stop(session);
        super.close();
    }

    static void stopAll(CameraDevice device) {
        List<CameraCaptureSession> sessions;
        synchronized (streams) { sessions = new ArrayList<>(streams.keySet()); }
        for (CameraCaptureSession each : sessions) {
            if (each.getDevice() == device) stop(each);
        }
    }

    private static void stop(CameraCaptureSession session) {
        List<PhoneCameras.Stream> stopped;
        synchronized (streams) { stopped = streams.remove(session); }
        if (stopped != null) for (PhoneCameras.Stream stream : stopped) stream.stop();
    }
}
