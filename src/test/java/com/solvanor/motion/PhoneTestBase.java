package com.solvanor.motion;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.solvanor.motion.example.MotionCameraExample;

import phone.camera.PhoneCameras;

import static org.robolectric.Shadows.shadowOf;

/** Joins MotionCamera as the game does, on the phone camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhoneTestBase {
    static final Color BACKGROUND = new Color(20, 24, 32);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Activity activity;
    MotionCamera camera;

    @Before
    public void createGame() {
        PhoneCameras.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera = new MotionCamera(activity);
    }

    @After
    public void stopGame() {
        camera.stop();
        for (int frame = 0; frame < 30 && !camera.isStopped(); frame++) frames(1);
    }

    /** A 640x480 sensor picture on a dark background, painted by the caller. */
    File picture(Consumer<Graphics2D> painter) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(BACKGROUND);
        graphics.fillRect(0, 0, 640, 480);
        painter.accept(graphics);
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A light figure lying along the sensor, head on the left, as a rear camera sees it. */
    File figure() throws IOException {
        return picture(g -> {
            g.setColor(new Color(230, 230, 230));
            g.fillOval(60, 200, 70, 70);
            g.fillRect(130, 190, 390, 100);
        });
    }

    /** The stand-in phone: front camera "1", rear logical "0" over lenses "2" and "3". */
    void phone(File picture) throws IOException {
        PhoneCameras.install(activity, picture);
    }

    ShadowCameraManager cameraManager() {
        return shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE));
    }

    /** Lets game frames pass as the example does, each followed by the worker catching up. */
    static void frames(int count) {
        for (int frame = 0; frame < count; frame++) MotionCameraExample.nextGameFrame();
    }

    /** Starts on the lens and plays until a preview arrives. */
    byte[] startAndPreview(int lens) {
        camera.setLens(lens);
        camera.start();
        for (int frame = 0; frame < 20; frame++) {
            frames(1);
            byte[] preview = camera.pollPreview();
            if (preview != null) return preview;
        }
        throw new AssertionError("No preview; status: " + camera.getStatus());
    }

    static int width(byte[] preview) { return java.nio.ByteBuffer.wrap(preview).getInt(0); }
    static int height(byte[] preview) { return java.nio.ByteBuffer.wrap(preview).getInt(4); }

    /** RGB of the preview pixel at x and y counted from the top. */
    static Color pixel(byte[] preview, int x, int y) {
        int at = 8 + ((height(preview) - 1 - y) * width(preview) + x) * 4;
        return new Color(preview[at] & 0xff, preview[at + 1] & 0xff, preview[at + 2] & 0xff);
    }
}
