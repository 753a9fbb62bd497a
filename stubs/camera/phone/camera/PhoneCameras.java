/*
 * Stand-in for a phone's camera hardware, on top of Robolectric's camera shadows, which open
 * devices and sessions but deliver no frames. It registers a phone's cameras and films a picture
 * file: once a repeating request targets an ImageReader's surface, a YUV_420_888 frame of the
 * picture reaches that reader every 33 ms of Robolectric's clock, until the session or device
 * closes. Used by the example and the tests only.
 */
package phone.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** The cameras of one phone and the picture they film. */
public final class PhoneCameras {
    static final long FRAME_INTERVAL_MS = 33;
    /** How far a camera clock that is not realtime lags behind elapsedRealtime. */
    static final long UNKNOWN_CLOCK_LAG_NANOS = 2_500_000_000L;
    static final Map<String, CameraCharacteristics> cameras = new HashMap<>();
    /** Physical lenses: they answer getCameraCharacteristics but are not in getCameraIdList. */
    static final Set<String> lenses = new HashSet<>();
    private static BufferedImage picture;

    private PhoneCameras() { }

    /** A phone with a front camera and a rear logical camera of a main and an ultra-wide lens. */
    public static void install(Context context, File pictureFile) throws IOException {
        film(pictureFile);
        add(context, "1", camera(CameraMetadata.LENS_FACING_FRONT, 3264, 2448,
                new SizeF(4.8f, 3.6f), 3.0f, 270, false));
        add(context, "2", camera(CameraMetadata.LENS_FACING_BACK, 4000, 3000,
                new SizeF(6.4f, 4.8f), 4.4f, 90, true));
        add(context, "3", camera(CameraMetadata.LENS_FACING_BACK, 2592, 1944,
                new SizeF(4.0f, 3.0f), 1.7f, 90, true));
        lenses.add("2");
        lenses.add("3");
        CameraCharacteristics rear = camera(CameraMetadata.LENS_FACING_BACK, 4000, 3000,
                new SizeF(6.4f, 4.8f), 4.4f, 90, true);
        logical(rear, 0.6f, "2", "3");
        add(context, "0", rear);
    }

    /** Films this picture from now on. */
    public static void film(File pictureFile) throws IOException {
        BufferedImage image = ImageIO.read(pictureFile);
        if (image == null) throw new IOException("Not a picture: " + pictureFile);
        picture = image;
    }

    /** Registers a camera under its id. */
    public static void add(Context context, String id, CameraCharacteristics characteristics) {
        cameras.put(id, characteristics);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera(id, characteristics);
    }

    /** Registers a physical lens, which only a logical camera names. */
    public static void addLens(Context context, String id, CameraCharacteristics characteristics) {
        lenses.add(id);
        add(context, id, characteristics);
    }

    /**
     * A colour camera with YUV_420_888 sizes from 320x240 to 1920x1080 and AE ranges of 30 and
     * 15 to 30 fps.
     */
    public static CameraCharacteristics camera(int facing, int pixelWidth, int pixelHeight,
            SizeF sensor, float focalLength, int orientation, boolean realtimeClock) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE,
                new Size(pixelWidth, pixelHeight));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, sensor);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                new float[] {focalLength});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, realtimeClock
                ? CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
                : CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
        shadow.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(30, 30), new Range<>(15, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720),
                new Size(800, 600), new Size(640, 480), new Size(320, 240)}) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    /** Makes a camera logical over the given physical lenses, zooming out to minimumZoom. */
    public static void logical(CameraCharacteristics characteristics, float minimumZoom,
            String... lensIds) {
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE,
                new Range<>(minimumZoom, 10f));
        // CameraCharacteristics reads its physical ids from this key, NUL-separated.
        StringBuilder ids = new StringBuilder();
        for (String id : lensIds) ids.append(id).append('\0');
        shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                ids.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Forgets the cameras and the picture; Robolectric resets its own camera shadows. */
    public static void reset() {
        cameras.clear();
        lenses.clear();
        picture = null;
    }

    /** Streams frames of the picture to a reader until stopped. */
    static final class Stream implements Runnable {
        private final ShadowPhoneImageReader reader;
        private final boolean realtimeClock;
        private final Handler hardware = new Handler(Looper.getMainLooper());
        private volatile boolean stopped;

        Stream(ShadowPhoneImageReader reader, String cameraId) {
            this.reader = reader;
            Integer source = cameras.get(cameraId)
                    .get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
            realtimeClock = source != null
                    && source == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME;
            hardware.postDelayed(this, FRAME_INTERVAL_MS);
        }

        @Override public void run() {
            if (stopped || picture == null) return;
            long timestamp = SystemClock.elapsedRealtimeNanos()
                    - (realtimeClock ? 0 : UNKNOWN_CLOCK_LAG_NANOS);
            reader.deliver(picture, timestamp);
            hardware.postDelayed(this, FRAME_INTERVAL_MS);
        }

        void stop() {
            stopped = true;
            hardware.removeCallbacks(this);
        }
    }
}
