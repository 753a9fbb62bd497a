package com.solvanor.motion;

import android.Manifest;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.util.SizeF;

import org.junit.Test;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;

import phone.camera.PhoneCameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lens requests, startup failures, route ranking, size choice and falling back. */
public class CameraRoutesTest extends PhoneTestBase {
    /**
     * Every rear camera built here has a 4:3 pixel array on the same 6.4 by 4.8 mm sensor, so only
     * the focal length and orientation set them apart; 4000 wide gives 4000x3000, and 2592 gives
     * 2592x1944.
     */
    private static CameraCharacteristics rear(int pixelWidth, float focalLength, int orientation) {
        return PhoneCameras.camera(CameraMetadata.LENS_FACING_BACK, pixelWidth,
                pixelWidth * 3 / 4, new SizeF(6.4f, 4.8f), focalLength, orientation, true);
    }

    /**
     * Plays at most 10 frames and returns as soon as the camera reports stopped; it asserts
     * nothing, so callers check isStopped themselves.
     */
    private void playUntilStopped() {
        for (int frame = 0; frame < 10 && !camera.isStopped(); frame++) frames(1);
    }

    @Test
    public void lensIsChosenBeforeCaptureAndDefaultsToFront() throws Exception {
        // Lens 5 is outside the 0 to 2 range, and the description shows it lands on the front
        // camera, the same as lens 0.
        phone(figure());
        camera.setLens(5);
        camera.start();
        frames(1);
        assertEquals("Front camera · 1.00x", camera.getLensDescription());
        IllegalStateException thrown =
                assertThrows(IllegalStateException.class, () -> camera.setLens(1));
        assertEquals("Select the lens before starting capture", thrown.getMessage());
    }

    @Test
    public void withoutPermissionStartupFails() throws Exception {
        phone(figure());
        // Permission is denied after the phone is installed, so cameras exist and only the
        // permission check can fail.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        camera.start();
        playUntilStopped();
        assertEquals("Camera startup failed: Camera permission is required. "
                + "Allow Camera in Android app settings.", camera.getStatus());
        assertTrue(camera.hasError());
        assertFalse(camera.isRunning());
        assertTrue(camera.isStopped());
    }

    @Test
    public void withoutUsableCameraStartupFails() throws Exception {
        PhoneCameras.film(figure());
        CameraCharacteristics external = rear(4000, 4.4f, 90);
        // An external-facing camera is the only one registered, so no front or rear route exists
        // and startup fails.
        shadowOf(external).set(CameraCharacteristics.LENS_FACING,
                CameraMetadata.LENS_FACING_EXTERNAL);
        PhoneCameras.add(activity, "0", external);
        camera.start();
        playUntilStopped();
        assertEquals("Camera startup failed: No supported camera is available",
                camera.getStatus());
        assertTrue(camera.hasError());
    }

    @Test
    public void rearMainIsTheLargestSensor() throws Exception {
        PhoneCameras.film(figure());
        // Only the orientation tells the two apart: the large sensor gives a portrait preview.
        PhoneCameras.add(activity, "5", rear(2000, 2.0f, 0));
        PhoneCameras.add(activity, "6", rear(4000, 4.4f, 90));
        byte[] preview = startAndPreview(1);
        // A width of 192 is the portrait shape that the camera at 90 degrees gives, so camera "6"
        // was chosen over "5".
        assertEquals(192, width(preview));
        assertEquals("Rear camera · 1.00x", camera.getLensDescription());
    }

    @Test
    public void rearWideTakesAWiderPhysicalLens() throws Exception {
        PhoneCameras.film(figure());
        CameraCharacteristics logical = rear(4000, 4.4f, 90);
        // A minimum zoom of 1 keeps the logical camera from zooming out, so the wide request can
        // only be met by physical lens "3". That lens has a focal length of 1.7 against 4.4 on the
        // same sensor size.
        PhoneCameras.logical(logical, 1f, "2", "3");
        PhoneCameras.add(activity, "0", logical);
        PhoneCameras.addLens(activity, "2", rear(4000, 4.4f, 90));
        PhoneCameras.addLens(activity, "3", rear(2592, 1.7f, 90));
        startAndPreview(2);
        // The main camera at 1x would say "wide lens unavailable".
        assertEquals("Rear camera · 1.00x", camera.getLensDescription());
    }

    @Test
    public void fallbacksAreNamedInTheLensText() throws Exception {
        PhoneCameras.film(figure());
        PhoneCameras.add(activity, "0", rear(4000, 4.4f, 90));
        // With one rear camera and no logical lenses, the wide request falls back to the main lens
        // at 1x and names the fallback.
        startAndPreview(2);
        assertEquals("Rear camera · 1.00x · wide lens unavailable", camera.getLensDescription());
        camera.stop();
        playUntilStopped();
        // The same MotionCamera is started again after stopping, now asking for the front camera,
        // which this phone does not have.
        startAndPreview(0);
        assertEquals("Rear camera · 1.00x · requested facing unavailable",
                camera.getLensDescription());
    }

    @Test
    public void nearVgaFourByThreeBeatsSixteenByNine() throws Exception {
        PhoneCameras.film(figure());
        CameraCharacteristics characteristics = rear(4000, 4.4f, 90);
        // 1024x576 is nearer 640x480 in pixels, but only 160x120 has the 4:3 shape.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(1024, 576))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(160, 120)).build());
        PhoneCameras.add(activity, "0", characteristics);
        byte[] preview = startAndPreview(1);
        // The 160x120 output arrives as 120 wide and 160 high because the 90-degree sensor turns
        // it upright.
        assertEquals(120, width(preview));
        assertEquals(160, height(preview));
    }

    @Test
    public void disconnectMovesToTheNextRoute() throws Exception {
        phone(figure());
        startAndPreview(2);
        // Lens 2 first streams through the logical rear camera. After the disconnect, the next
        // route at 1x runs and the reason is appended to the description.
        cameraManager().triggerDisconnect();
        frames(2);
        assertEquals("Rear camera · 1.00x · Camera disconnected", camera.getLensDescription());
        assertTrue(camera.isRunning());
        // Drains any preview left from before the disconnect, so the next non-null preview must
        // come from the new route.
        camera.pollPreview();
        frames(3);
        assertTrue("the next route streams", camera.pollPreview() != null);
    }

    @Test
    public void failsWithTheLastReasonWhenNoRouteIsLeft() throws Exception {
        PhoneCameras.film(figure());
        PhoneCameras.add(activity, "0", rear(4000, 4.4f, 90));
        startAndPreview(1);
        // With a single rear camera there is no other route, so the status becomes the disconnect
        // reason alone and the run ends with an error.
        cameraManager().triggerDisconnect();
        playUntilStopped();
        assertEquals("Camera disconnected", camera.getStatus());
        assertTrue(camera.hasError());
        assertFalse(camera.isRunning());
        assertTrue(camera.isStopped());
    }

    @Test
    public void stopWhileTheDeviceOpensClosesItOnceOpened() throws Exception {
        phone(figure());
        camera.setLens(1);
        // Robolectric's camera service records each device it opens in this set; holding it
        // keeps the worker inside openCamera, before onOpened.
        Set<?> openedDevices =
                ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        // The worker blocks on this monitor while the test holds it, so stop() is called while the
        // device is still opening and cannot finish yet.
        synchronized (openedDevices) {
            camera.start();
            long deadline = System.currentTimeMillis() + 10_000;
            while (!workerBlocked()) {
                assertTrue("worker never reached openCamera", System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
            camera.stop();
            assertFalse(camera.isStopped());
        }
        // Leaving the synchronized block lets the open complete; the camera must then close the
        // device and reach stopped.
        playUntilStopped();
        assertTrue(camera.isStopped());
        assertFalse(camera.isRunning());
        assertEquals("Camera stopped", camera.getStatus());
        frames(3);
        // Three more frames with no preview show the device opened after the stop is not left
        // streaming.
        assertNull(camera.pollPreview());
    }

    /**
     * True when the plug-in's worker thread is BLOCKED with openCameraDeviceUserAsync on its
     * stack, meaning it waits on the monitor the test holds.
     */
    private static boolean workerBlocked() {
        for (Map.Entry<Thread, StackTraceElement[]> thread
                : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals("ShuttleMotionCamera")
                    && thread.getKey().getState() == Thread.State.BLOCKED) {
                for (StackTraceElement call : thread.getValue()) {
                    if (call.getMethodName().equals("openCameraDeviceUserAsync")) return true;
                }
            }
        }
        return false;
    }
}
