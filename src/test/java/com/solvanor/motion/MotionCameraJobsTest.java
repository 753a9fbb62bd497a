package com.solvanor.motion;

import org.junit.Test;

import phone.camera.PhoneCameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One short test for each job the game uses. */
public class MotionCameraJobsTest extends PhoneTestBase {
    @Test
    public void choosesTheLens() throws Exception {
        phone(figure());
        camera.setLens(2);
        camera.start();
        frames(1);
        // The logical rear camera of phone() zooms out to 0.6, so the widest request is shown as
        // 0.60x.
        assertEquals("Rear camera · 0.60x", camera.getLensDescription());
    }

    @Test
    public void startsCapture() throws Exception {
        phone(figure());
        camera.setLens(1);
        camera.start();
        // The clock stands still, so the device opens on the worker but films no frame yet.
        for (int wait = 0; wait < 500 && !camera.isRunning(); wait++) Thread.sleep(10);
        assertTrue(camera.isRunning());
        assertFalse(camera.hasError());
        assertEquals("Camera ready - step into view", camera.getStatus());
        assertEquals("Rear camera · 1.00x", camera.getLensDescription());
    }

    @Test
    public void tracksTheBody() throws Exception {
        phone(figure());
        startAndPreview(1);
        double[] pose = camera.pollFrame();
        // A pose is one timestamp in seconds followed by 33 triples of x, y and a third value, so
        // 1 + 99 = 100 doubles.
        assertEquals(1 + 33 * 3, pose.length);
        assertEquals(android.os.SystemClock.elapsedRealtime() / 1000.0, pose[0], 0.07);
        // The figure stands in the middle third across and fills most of the height.
        for (int i = 1; i < pose.length; i += 3) {
            assertTrue(pose[i] > 0.35 && pose[i] < 0.65);
            assertTrue(pose[i + 1] > 0.1 && pose[i + 1] < 0.95);
            assertTrue(pose[i + 2] > 0.5);
        }
        assertNull("each pose is handed over once", camera.pollFrame());
    }

    @Test
    public void previewsTheCamera() throws Exception {
        phone(figure());
        byte[] preview = startAndPreview(1);
        assertEquals(192, width(preview));
        assertEquals(256, height(preview));
        double[] pose = camera.pollPreviewPose();
        assertEquals(1 + 33 * 3, pose.length);
        assertNull(camera.pollPreviewPose());
    }

    @Test
    public void stopsAndStartsAgain() throws Exception {
        phone(figure());
        startAndPreview(1);
        camera.stop();
        frames(3);
        assertTrue(camera.isStopped());
        assertFalse(camera.isRunning());
        assertEquals("Camera stopped", camera.getStatus());
        assertNull("nothing is left over from the stopped run", camera.pollPreview());
        // Restarting the same MotionCamera after a stop must deliver a new preview.
        assertNotNull(startAndPreview(1));
        assertTrue(camera.isRunning());
    }

    @Test
    public void statusFollowsTheBody() throws Exception {
        phone(figure());
        startAndPreview(1);
        assertEquals("Body tracking active", camera.getStatus());
        PhoneCameras.film(picture(g -> { }));
        frames(4);
        assertEquals("No body detected - step back into view", camera.getStatus());
        // With no body in the picture a pose still comes through, holding only its timestamp.
        assertEquals(1, camera.pollFrame().length);
    }
}
