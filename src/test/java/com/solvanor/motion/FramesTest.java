package com.solvanor.motion;

import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.Color;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What becomes of each frame: colours, turning, packing and time checks. */
public class FramesTest extends PhoneTestBase {
    private static void assertColor(Color expected, Color actual) {
        String message = "expected " + expected + " but was " + actual;
        assertEquals(message, expected.getRed(), actual.getRed(), 4);
        assertEquals(message, expected.getGreen(), actual.getGreen(), 4);
        assertEquals(message, expected.getBlue(), actual.getBlue(), 4);
    }

    @Test
    public void yuvFramesKeepTheirColours() throws Exception {
        Color orange = new Color(200, 100, 50);
        phone(picture(g -> {
            g.setColor(orange);
            g.fillRect(0, 0, 640, 480);
        }));
        byte[] preview = startAndPreview(1);
        assertColor(orange, pixel(preview, 96, 128));
    }

    @Test
    public void framesAreTurnedUprightAndMirrored() throws Exception {
        // A red corner at the sensor's top left.
        phone(picture(g -> {
            g.setColor(Color.RED);
            g.fillRect(0, 0, 160, 120);
        }));
        // The rear sensor at 90 degrees turns it to the top right, the mirror back to the left.
        byte[] rear = startAndPreview(1);
        assertColor(Color.RED, pixel(rear, 10, 10));
        assertColor(BACKGROUND, pixel(rear, 181, 10));
        camera.stop();
        frames(3);
        // The front sensor at 270 degrees turns it to the bottom left, the mirror to the right.
        byte[] front = startAndPreview(0);
        assertColor(Color.RED, pixel(front, 181, 245));
        assertColor(BACKGROUND, pixel(front, 10, 245));
    }

    @Test
    public void previewIsPackedBottomUpRgba() throws Exception {
        // Left half red, right half blue: upright on the rear camera, red on top.
        phone(picture(g -> {
            g.setColor(Color.RED);
            g.fillRect(0, 0, 320, 480);
            g.setColor(Color.BLUE);
            g.fillRect(320, 0, 320, 480);
        }));
        byte[] preview = startAndPreview(1);
        assertEquals(8 + 192 * 256 * 4, preview.length);
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 192, 0, 0, 1, 0},
                java.util.Arrays.copyOf(preview, 8));
        // The first row packed is the bottom one.
        assertTrue(preview[8] < 10 && (preview[10] & 0xff) > 240);
        assertEquals((byte) 0xff, preview[11]);
        int top = 8 + 255 * 192 * 4;
        assertTrue((preview[top] & 0xff) > 240 && preview[top + 2] < 10);
    }

    @Test
    public void cameraClockThatIsNotRealtimeIsSynchronisedFirst() throws Exception {
        phone(figure());
        // The front camera's clock is not realtime.
        camera.setLens(0);
        camera.start();
        List<String> statuses = new ArrayList<>();
        double[] pose = null;
        int frame = 0;
        while (pose == null && frame++ < 20) {
            frames(1);
            statuses.add(camera.getStatus());
            pose = camera.pollFrame();
        }
        assertNotNull(pose);
        assertTrue(statuses.contains("Synchronizing camera timestamps"));
        // Three processed frames, one every 66 ms, go to measuring the clock.
        assertTrue("first pose at game frame " + frame, frame >= 7);
        assertEquals(SystemClock.elapsedRealtime() / 1000.0, pose[0], 0.07);
    }

    @Test
    public void stalePoseIsNotHandedOver() throws Exception {
        phone(figure());
        startAndPreview(1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertNull(camera.pollFrame());
        assertEquals("Pose processing delayed - waiting for a fresh frame", camera.getStatus());
    }
}
