/*
 * Stand-in for the game engine that loads the plug-in: it does the engine's part and no more.
 * On Robolectric, with the phone camera stand-in filming a picture file, it creates an Activity,
 * grants the camera permission as a user would, starts MotionCamera on the lens it is given, polls
 * it once per game frame, prints what it gets, saves the last preview as a PNG and stops.
 * Arguments: the picture file and the lens number (0 front, 1 rear main, 2 rear widest).
 */
package com.solvanor.motion.example;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.solvanor.motion.MotionCamera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import phone.camera.PhoneCameras;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionCameraExample {
    private static final int GAME_FRAMES = 45;

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Arguments: PICTURE_FILE LENS");
            System.exit(2);
        }
        // Robolectric runs the game in its own class loader, so the arguments go as properties.
        System.setProperty("example.picture", new File(args[0]).getAbsolutePath());
        System.setProperty("example.lens", args[1]);
        Result result = new JUnitCore().run(Request.method(MotionCameraExample.class, "play"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhoneCameras.install(activity, new File(System.getProperty("example.picture")));
        MotionCamera camera = new MotionCamera(activity);
        camera.setLens(Integer.parseInt(System.getProperty("example.lens")));
        camera.start();
        byte[] preview = null;
        for (int frame = 1; frame <= GAME_FRAMES; frame++) {
            nextGameFrame();
            double[] pose = camera.pollFrame();
            byte[] polled = camera.pollPreview();
            double[] previewPose = camera.pollPreviewPose();
            if (polled != null) preview = polled;
            System.out.printf(Locale.ROOT, "frame %2d | %s | running=%b error=%b | %s | pose %s"
                            + " | preview %s%n", frame, camera.getStatus(), camera.isRunning(),
                    camera.hasError(), camera.getLensDescription(), describe(pose),
                    polled == null ? "-" : describe(previewPose));
        }
        camera.stop();
        while (!camera.isStopped()) nextGameFrame();
        System.out.println("stopped=" + camera.isStopped() + " | " + camera.getStatus());
        if (preview != null) {
            File png = new File("target/motion-preview.png").getAbsoluteFile();
            ImageIO.write(decode(preview), "png", png);
            System.out.println("last preview: " + png);
        }
    }

    /** Lets one game frame of time pass, then waits for the plug-in's worker to catch up. */
    public static void nextGameFrame() {
        ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // The worker may quit while it is being idled, once a stop has finished.
                    if (!quitSoon(looper)) throw quit;
                }
            }
        }
    }

    private static boolean quitSoon(Looper looper) {
        try {
            looper.getThread().join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !looper.getThread().isAlive();
    }

    /** Time, value count and the box the landmarks span, or "-" when there is none. */
    private static String describe(double[] pose) {
        if (pose == null) return "-";
        if (pose.length == 1) return String.format(Locale.ROOT, "t=%.3f, 1 value", pose[0]);
        double left = 1, top = 1, right = 0, bottom = 0;
        for (int i = 1; i < pose.length; i += 3) {
            left = Math.min(left, pose[i]);
            right = Math.max(right, pose[i]);
            top = Math.min(top, pose[i + 1]);
            bottom = Math.max(bottom, pose[i + 1]);
        }
        return String.format(Locale.ROOT, "t=%.3f, %d values, x %.2f-%.2f, y %.2f-%.2f",
                pose[0], pose.length, left, right, top, bottom);
    }

    /** Unpacks the preview: big-endian width and height, then RGBA rows from the bottom up. */
    private static BufferedImage decode(byte[] packed) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(packed);
        int width = buffer.getInt();
        int height = buffer.getInt();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = 8 + (y * width + x) * 4;
                image.setRGB(x, height - 1 - y, (packed[at] & 0xff) << 16
                        | (packed[at + 1] & 0xff) << 8 | (packed[at + 2] & 0xff));
            }
        }
        return image;
    }
}
