/*
 * Captures YUV frames from a Camera2 device on a dedicated handler thread, turns each into a
 * rotated, mirrored ARGB bitmap, runs MediaPipe pose landmarking in video mode, and hands the
 * results to callers who poll for them. start() creates the worker thread and posts open(), which
 * loads the model, ranks candidate camera routes with chooseCameras and opens the first. If
 * opening, configuring or capturing fails, tryNextCamera moves on to the next candidate until none
 * are left. processImage throttles and time-checks each frame, then publish and publishPreview
 * store the newest pose array and packed preview under outputLock, where pollFrame, pollPreview
 * and pollPreviewPose take them from other threads. stop() and fail() release resources on the
 * worker, and finishStopWhenClosed quits the thread only once no camera is still opening or
 * closing.
 */
package com.solvanor.motion;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Camera2 capture on a handler thread feeding MediaPipe pose landmarking. */
public final class MotionCamera {
    private static final String TAG = "ShuttleMotion";
    /**
     * Longest edge in pixels of the image built by publishPreview; larger frames are scaled down
     * to it, and smaller ones keep their size.
     */
    private static final int PREVIEW_MAX_EDGE = 256;
    private final Activity activity;
    /**
     * Guards the latest* outputs and the rate counters, which both the worker thread and polling
     * callers read and reset.
     */
    private final Object outputLock = new Object();
    /**
     * True from start() until stop() or fail(); each asynchronous callback checks it so that work
     * begun before a stop is dropped.
     */
    private volatile boolean active;
    private volatile boolean running;
    private volatile boolean failed;
    private volatile String status = "Camera stopped";
    private volatile String lensDescription = "Waiting for camera";
    /**
     * Becomes false in start() and true again only when finishStopWhenClosed finds nothing opening
     * or closing, so it lags behind stop().
     */
    private volatile boolean stopped = true;
    /**
     * 0, 1 or 2, logged by describeLens as FRONT_WIDE, REAR_MAIN and REAR_WIDE; only 0 asks for a
     * front camera.
     */
    private int requestedLens;

    /**
     * Reason for the most recent move to another candidate; describeLens appends it to the lens
     * text.
     */
    private String fallbackReason = "";
    private HandlerThread worker;
    private Handler handler;
    private CameraManager cameraManager;
    private CameraDevice camera;
    /**
     * Device whose close() has been called but whose onClosed has not yet arrived;
     * finishStopWhenClosed and tryNextCamera wait on it.
     */
    private CameraDevice closingCamera;
    /**
     * True from the openCamera call until its first state callback, so that neither a stop nor a
     * retry starts while the open is pending.
     */
    private boolean openingCamera;
    /**
     * Tells onClosed to open the next candidate instead of finishing a stop; tryNextCamera sets it
     * and stop() clears it.
     */
    private boolean advanceAfterClose;
    private CameraCaptureSession session;
    private ImageReader reader;
    private PoseLandmarker landmarker;
    private List<CameraChoice> cameraChoices;
    private CameraChoice selectedCamera;
    private int cameraChoiceIndex;
    /**
     * Clockwise degrees, always 0 to 359, applied to each frame before mirroring.
     */
    private int rotationDegrees;
    /**
     * Time in ms of the last frame sent to the landmarker; a frame that is not strictly newer is
     * dropped, so the timestamps passed to detectForVideo keep increasing.
     */
    private long lastTimestamp;
    private long lastProcessedAt;
    private boolean sensorUsesRealtime;
    /**
     * Long.MIN_VALUE means no offset has been measured yet for the current camera.
     */
    private long sensorTimeOffsetNanos = Long.MIN_VALUE;
    /**
     * Counts offset samples for a camera whose clock is not realtime; the first three frames are
     * used only to measure the offset.
     */
    private int unknownClockSamples;
    /**
     * Start of the current five-second window used by logRates; the counters below are reset with
     * it.
     */
    private long ratesStartedAt;
    private int deliveredPreviews;
    private int acquiredFrames;

    private long lastDiagnosticAt;
    /**
     * Newest pose array, overwritten by each publish and cleared by pollFrame, so a slow caller
     * sees only the latest pose.
     */
    private double[] latestFrame;
    private byte[] latestPreview;

    /**
     * Pose that goes with latestPreview; pollPreview moves it to polledPreviewPose so that it
     * stays paired with the preview that was taken.
     */
    private double[] latestPreviewPose;
    private double[] polledPreviewPose;

    private int publishedPreviews;
    private int publishedPoses;

    private long inferenceNanos;
    /**
     * Reused conversion target; convertYuv replaces it only when the frame size changes, and
     * processImage never recycles it.
     */
    private Bitmap inputBitmap;
    private int[] inputPixels;
    private int[] previewPixels;

    public MotionCamera(Activity activity) { this.activity = activity; }

    public synchronized void start() {
        // A second call while capture is active changes nothing; otherwise counters are reset so
        // the first rate window starts now.
        if (active) return;
        active = true;
        stopped = false;
        failed = false;
        ratesStartedAt = SystemClock.elapsedRealtime();
        deliveredPreviews = 0;
        publishedPreviews = 0;
        publishedPoses = 0;
        acquiredFrames = 0;
        inferenceNanos = 0;
        status = "Loading pose model";
        worker = new HandlerThread("ShuttleMotionCamera");
        worker.start();
        handler = new Handler(worker.getLooper());
        // All camera and model work runs on this worker thread, which is why most fields have no
        // lock.
        handler.post(this::open);
    }

    public synchronized void stop() {
        // Returns early only once a full stop has finished; a stop that is still closing can be
        // requested again, which simply posts another release.
        if (stopped) return;
        active = false;
        running = false;
        // Clearing this makes a pending onClosed finish the stop instead of opening the next
        // camera.
        advanceAfterClose = false;
        status = "Camera stopped";
        Handler h = handler;
        // Release is posted rather than run here, so it is queued after any camera callbacks
        // already waiting on the worker.
        if (h != null) h.post(() -> {
            release();
            finishStopWhenClosed();
        });
    }

    public synchronized void setLens(int lens) {
        // The lens is read in open(), so it cannot change during capture.
        if (active) throw new IllegalStateException("Select the lens before starting capture");
        // Values outside 0..2 fall back to 0; for example setLens(5) requests the front camera.
        requestedLens = lens < 0 || lens > 2 ? 0 : lens;
    }

    public boolean isStopped() { return stopped; }
    public String getLensDescription() { return lensDescription; }
    public String getStatus() { return status; }
    public boolean isRunning() { return running; }
    public boolean hasError() { return failed; }

    public double[] pollFrame() {
        // Returns the pose at most once, and only frames whose time is within 0.40 s of now; a
        // frame stamped 100.00 s and polled at 100.50 s is discarded, and null is returned.
        synchronized (outputLock) {
            double[] result = latestFrame;
            latestFrame = null;
            if (result != null
                    && SystemClock.elapsedRealtime() / 1000.0 - result[0] > 0.40) {
                status = "Pose processing delayed - waiting for a fresh frame";
                return null;
            }
            return result;
        }
    }

    public byte[] pollPreview() {
        synchronized (outputLock) {
            byte[] result = latestPreview;
            // Taking the pose here, together with the preview, keeps the two matched even if a
            // newer frame is published before pollPreviewPose is called.
            polledPreviewPose = latestPreviewPose;
            latestPreview = null;
            latestPreviewPose = null;
            if (result != null) deliveredPreviews++;
            return result;
        }
    }

    /** Pose corresponding to the most recently polled preview, or null. */
    public double[] pollPreviewPose() {
        synchronized (outputLock) {
            double[] result = polledPreviewPose;
            polledPreviewPose = null;
            return result;
        }
    }

    private void open() {
        // Runs on the worker; a stop posted before this message was handled leaves nothing to
        // open.
        if (!active) return;
        try {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException(
                        "Camera permission is required. Allow Camera in Android app settings.");
            }
            cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            // An empty list means there is no usable non-external colour camera with YUV output.
            cameraChoices = chooseCameras(cameraManager, requestedLens);
            if (cameraChoices.isEmpty()) {
                throw new IllegalStateException("No supported camera is available");
            }
            cameraChoiceIndex = 0;
            BaseOptions baseOptions = BaseOptions.builder()
                    .setModelAssetPath("pose_landmarker_lite.task")
                    .setDelegate(Delegate.CPU)
                    .build();
            PoseLandmarker.PoseLandmarkerOptions options =
                    PoseLandmarker.PoseLandmarkerOptions.builder()
                            .setBaseOptions(baseOptions)
                            .setRunningMode(RunningMode.VIDEO)
                            .setNumPoses(1)
                            .setMinPoseDetectionConfidence(0.50f)
                            .setMinPosePresenceConfidence(0.50f)
                            .setMinTrackingConfidence(0.50f)
                            .build();
            landmarker = PoseLandmarker.createFromOptions(
                    activity.getApplicationContext(), options);
            // Loading the model can take a while; if stop() ran meanwhile, resources are freed
            // here and no camera is opened.
            if (!active) {
                release();
                return;
            }
            openSelectedCamera();
        } catch (Throwable t) {
            // Failures here end capture at once, since no camera route has been tried yet to fall
            // back from.
            fail("Camera startup failed", t);
        }
    }

    private static boolean isColorCamera(CameraCharacteristics characteristics) {
        // Below Android Q the colour filter key is not read and every camera counts as colour;
        // monochrome and near-infrared sensors are rejected later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        Integer arrangement = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        return arrangement == null
                || (arrangement != CameraCharacteristics.
                        SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
                && arrangement != CameraCharacteristics.
                        SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR);
    }

    private static boolean supportsYuv(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        return sizes != null && sizes.length > 0;
    }

    private static float minimumZoom(CameraCharacteristics characteristics) {
        // Returns the lower bound of the zoom-ratio range, capped at 1: a range of [0.6, 10] gives
        // 0.6 and [1, 8] gives 1; before API 30, or with no range, the result is 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Range<Float> range = characteristics.get(
                    CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (range != null && range.getLower() > 0f) {
                return Math.min(1f, range.getLower());
            }
        }
        return 1f;
    }

    /**
     * Builds the ordered list of camera routes to try: first whole cameras, then a 1x copy of the
     * main camera and the physical lenses inside logical cameras, ranked by how wide a view each
     * gives.
     */
    private static List<CameraChoice> chooseCameras(CameraManager manager, int requested)
            throws Exception {
        List<CameraChoice> choices = new ArrayList<>();
        for (String id : manager.getCameraIdList()) {
            try {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing != CameraCharacteristics.LENS_FACING_EXTERNAL
                        && isColorCamera(characteristics) && supportsYuv(characteristics)) {
                    choices.add(new CameraChoice(
                            id, null, characteristics, characteristics,
                            requested == 1 ? 1f : minimumZoom(characteristics)));
                }
            } catch (Exception ignored) { }
        }
        boolean frontRequested = requested == 0;
        List<CameraChoice> matches = new ArrayList<>();
        for (CameraChoice choice : choices) if (choice.front == frontRequested) {
            matches.add(choice);
        }
        // If no camera faces the requested way, every camera is used instead, and describeLens
        // then reports a facing fallback.
        if (matches.isEmpty()) matches.addAll(choices);
        if (matches.isEmpty()) return matches;

        // The main camera is the one with the largest pixel array; when two are equal, either may
        // be picked.
        CameraChoice main = Collections.max(matches,
                Comparator.comparingLong(choice -> choice.pixels));
        if (requested == 1) {
            // For the rear main request, the main camera goes first and the rest keep the order
            // the system listed them in.
            matches.remove(main);
            matches.add(0, main);
            return matches;
        }

        List<CameraChoice> candidates = new ArrayList<>(matches);
        // When the main camera is zoomed out, a 1x copy is added as a fallback with a narrower
        // view.
        if (main.zoom < 1f) {
            candidates.add(new CameraChoice(
                    main.id, null, main.characteristics, main.requestCharacteristics, 1f));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (CameraChoice parent : matches) {
                if (!parent.logical) continue;
                // Physical lenses get their own characteristics but keep the parent's
                // requestCharacteristics, because requests still go to the logical device.
                for (String physicalId : parent.characteristics.getPhysicalCameraIds()) {
                    try {
                        CameraCharacteristics physical =
                                manager.getCameraCharacteristics(physicalId);
                        if (isColorCamera(physical) && supportsYuv(physical)) {
                            candidates.add(new CameraChoice(parent.id, physicalId,
                                    physical, parent.requestCharacteristics, 1f));
                        }
                    } catch (Exception ignored) { }
                }
            }
        }
        // mainReach is the main camera's coverage at 1x. A candidate is wide if it is zoomed out
        // or covers over 8% more: with mainReach 1.2, a lens with coverage 2.0 is wide, while the
        // 1x copy at 1.2 is not.
        double mainReach = main.coverage * main.zoom;
        for (CameraChoice choice : candidates) {
            choice.wideView = choice.zoom < 0.98f
                    || choice.coverage > mainReach * 1.08;
        }
        // Widest coverage comes first; when coverage is equal, whole-camera routes come before
        // physical ones because false sorts before true.
        candidates.sort(Comparator
                .comparingDouble((CameraChoice choice) -> choice.coverage)
                .reversed()
                .thenComparing(choice -> choice.physicalId != null));

        // For the rear wide request with a main camera that is not wide, the main camera is moved
        // just after the last leading wide candidate, so it is tried before any narrower lens.
        if (requested == 2 && !main.wideView) {
            candidates.remove(main);
            int insertAt = 0;
            while (insertAt < candidates.size()
                    && candidates.get(insertAt).wideView) {
                insertAt++;
            }
            candidates.add(insertAt, main);
        }
        return candidates;
    }

    private void openSelectedCamera() {
        // Reached through onClosed or tryNextCamera after a stop; it only lets the stop finish.
        if (!active) {
            finishStopWhenClosed();
            return;
        }
        try {
            selectedCamera = cameraChoices.get(cameraChoiceIndex);
            CameraCharacteristics characteristics = selectedCamera.characteristics;
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // supportsYuv already made sure this map exists and has YUV sizes for every candidate.
            Size size = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888));
            Integer timestampSource = characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
            // With a realtime timestamp source, frame times already use the elapsedRealtime clock
            // and no offset needs measuring.
            sensorUsesRealtime = timestampSource != null
                    && timestampSource == CameraCharacteristics
                            .SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME;
            // Clock and throttle state start again for each camera, because a new device may use a
            // different time base.
            sensorTimeOffsetNanos = Long.MIN_VALUE;
            unknownClockSamples = 0;
            lastProcessedAt = 0;
            lastTimestamp = 0;
            Integer sensorOrientation = characteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
            int displayRotation = activity.getWindowManager()
                    .getDefaultDisplay().getRotation() * 90;
            // Front cameras add the display rotation and rear cameras subtract it, with 360 added
            // so the sum cannot go negative: a rear sensor at 90 with a display at 90 gives 360,
            // which the modulo turns into 0.
            rotationDegrees = selectedCamera.front
                    ? (sensorOrientation == null ? 0 : sensorOrientation)
                            + displayRotation
                    : (sensorOrientation == null ? 0 : sensorOrientation)
                            - displayRotation + 360;
            rotationDegrees %= 360;
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::processImage, handler);

            status = "Opening camera";
            // Set before openCamera so that a stop cannot finish while the open is still pending.
            openingCamera = true;
            cameraManager.openCamera(selectedCamera.id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    openingCamera = false;
                    camera = device;
                    // A stop arrived while the device was opening; the new device is closed at
                    // once.
                    if (!active) {
                        release();
                        finishStopWhenClosed();
                    } else {
                        configureSession(selectedCamera.requestCharacteristics);
                    }
                }
                @Override public void onDisconnected(CameraDevice device) {
                    openingCamera = false;
                    // The device is stored so that releaseCamera closes it before the next
                    // candidate is tried.
                    camera = device;
                    tryNextCamera("Camera disconnected", null);
                }
                @Override public void onError(CameraDevice device, int error) {
                    openingCamera = false;
                    camera = device;
                    tryNextCamera("Camera open error " + error, null);
                }
                @Override public void onClosed(CameraDevice device) {
                    // Devices are matched by identity, so an onClosed from an older device does
                    // not clear the current one.
                    if (closingCamera == device) closingCamera = null;
                    if (camera == device) camera = null;
                    // Only a close started by tryNextCamera opens the next camera; any other close
                    // may let a stop finish.
                    if (active && advanceAfterClose) {
                        advanceAfterClose = false;
                        openSelectedCamera();
                    } else {
                        finishStopWhenClosed();
                    }
                }
            }, handler);
        } catch (Throwable t) {
            openingCamera = false;
            tryNextCamera("Camera opening failed", t);
        }
    }

    private void tryNextCamera(String reason, Throwable failure) {
        if (!active) {
            release();
            finishStopWhenClosed();
            return;
        }
        // Once the last candidate has failed, capture ends with the most recent reason.
        if (cameraChoiceIndex + 1 >= cameraChoices.size()) {
            fail(reason, failure);
            return;
        }
        Log.w(TAG, reason + " for camera " + selectedCamera.id
                + "; trying another route");
        fallbackReason = reason;
        cameraChoiceIndex++;
        // releaseCamera only starts closing the device. If a close is pending, onClosed opens the
        // next camera; if no device was open, it is opened directly.
        advanceAfterClose = true;
        running = false;
        releaseCamera();
        if (closingCamera == null && !openingCamera) {
            advanceAfterClose = false;
            openSelectedCamera();
        }
    }

    private void describeLens() {
        String facing = selectedCamera.front ? "Front" : "Rear";
        // Requests 1 and 2 both want a rear camera, so a front camera counts as a fallback for
        // them.
        boolean facingFallback = (requestedLens == 0 && !selectedCamera.front)
                || (requestedLens != 0 && selectedCamera.front);
        boolean fallback = (requestedLens == 2 && !selectedCamera.wideView)
                || facingFallback;
        String reason = fallbackReason;
        if (fallback && reason.isEmpty()) {
            reason = requestedLens == 2
                    ? "wide lens unavailable" : "requested facing unavailable";
        }
        // Text such as "Rear camera · 1.00x · wide lens unavailable" when the rear wide request
        // ends up on a lens that is not wide and no failure reason was recorded.
        lensDescription = facing + " camera · "
                + String.format(java.util.Locale.ROOT, "%.2fx", selectedCamera.zoom)
                + (reason.isEmpty() ? "" : " · " + reason);
        String requested = requestedLens == 0 ? "FRONT_WIDE"
                : requestedLens == 1 ? "REAR_MAIN" : "REAR_WIDE";
        Log.i(TAG, "Camera lens requested=" + requested
                + " active=" + facing
                + " id=" + selectedCamera.id
                + " physical=" + selectedCamera.physicalId
                + " zoom=" + selectedCamera.zoom
                + " fallback=" + (reason.isEmpty() ? "none" : reason));
    }

    private static Size chooseSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("Camera does not support YUV images.");
        }
        Size best = sizes[0];
        long bestScore = Long.MAX_VALUE;
        for (Size candidate : sizes) {
            // Prefer about 640x480 pixels with a 4:3 aspect ratio.
            long pixels = Math.abs(candidate.getWidth() * (long) candidate.getHeight()
                    - 307200L);
            // Each unit of aspect error costs 1000 points. 640x480 scores 0, 800x600 scores
            // 172800, and 1280x720 scores 614400 plus 960000, so a nearby 4:3 size beats a 16:9
            // one. When scores are equal, the earlier size wins.
            long aspect = Math.abs(candidate.getWidth() * 3L - candidate.getHeight() * 4L) * 1000L;
            long score = pixels + aspect;
            if (score < bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    private void configureSession(CameraCharacteristics characteristics) {
        try {
            CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    // Drops a session that finishes configuring after a stop or after its camera
                    // has been replaced.
                    if (!active || camera == null || reader == null
                            || configured.getDevice() != camera) {
                        configured.close();
                        return;
                    }
                    try {
                        session = configured;
                        CaptureRequest.Builder builder =
                                camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(reader.getSurface());
                        builder.set(CaptureRequest.CONTROL_MODE,
                                CaptureRequest.CONTROL_MODE_AUTO);
                        // The zoom ratio is set only for a route through the whole logical camera
                        // that is zoomed out; a physical route already uses its own lens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                && selectedCamera.physicalId == null
                                && selectedCamera.zoom < 1f) {
                            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO,
                                    selectedCamera.zoom);
                        }
                        Range<Integer>[] ranges = characteristics.get(
                                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                        // Uses the first advertised auto-exposure range that includes 15 fps, so
                        // [7, 15] would be chosen and [30, 30] skipped; if none does, the device
                        // keeps its default.
                        if (ranges != null) for (Range<Integer> range : ranges) {
                            if (range.getLower() <= 15
                                    && range.getUpper() >= 15) {
                                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
                                break;
                            }
                        }
                        // No capture callback is needed, because frames arrive through the
                        // reader's listener.
                        configured.setRepeatingRequest(builder.build(), null, handler);
                        running = true;
                        status = "Camera ready - step into view";
                        // The lens is described only once capture is running, so the text reflects
                        // the route that actually worked.
                        describeLens();
                        Log.i(TAG, "Camera capture started");
                    } catch (Throwable t) {
                        tryNextCamera("Camera capture failed", t);
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    failed.close();
                    // A failure from a session whose camera has already been replaced does not
                    // move on to another candidate.
                    if (failed.getDevice() == camera) {
                        tryNextCamera("Camera stream configuration failed", null);
                    }
                }
            };
            // To stream from one physical lens of a logical camera, the output must name that
            // lens's id, which OutputConfiguration allows from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && selectedCamera.physicalId != null) {
                List<OutputConfiguration> outputs =
                        Collections.singletonList(
                                new OutputConfiguration(reader.getSurface()));
                outputs.get(0).setPhysicalCameraId(selectedCamera.physicalId);
                camera.createCaptureSessionByOutputConfigurations(
                        outputs, callback, handler);
            } else {
                camera.createCaptureSession(
                        Collections.singletonList(reader.getSurface()),
                        callback, handler);
            }
        } catch (Throwable t) {
            tryNextCamera("Camera configuration failed", t);
        }
    }

    private void processImage(ImageReader source) {
        Image image = null;
        Bitmap bitmap = null;
        try {
            // Takes the newest available image and discards older ones, so processing never falls
            // behind the camera.
            image = source.acquireLatestImage();
            if (image == null || !active || landmarker == null) {
                if (image != null) image.close();
                return;
            }
            // Counted before throttling, so acquiredHz in logRates includes frames that are later
            // skipped.
            synchronized (outputLock) { acquiredFrames++; }
            long monotonicNanos = SystemClock.elapsedRealtimeNanos();
            long nowMs = monotonicNanos / 1_000_000L;
            // Process at most one frame every 66 ms.
            if (nowMs - lastProcessedAt < 66L) {
                // Frames that come within 66 ms of the last processed one are closed unused,
                // keeping inference near 15 per second; with a 30 fps stream about every other
                // frame passes.
                image.close();
                return;
            }
            // The throttle time is updated before the timestamp checks, so a frame rejected below
            // still delays the next one.
            lastProcessedAt = nowMs;

            long sensorNanos = image.getTimestamp();
            if (sensorUsesRealtime) {
                sensorTimeOffsetNanos = 0;
            } else {
                // The smallest observed gap between elapsedRealtime and sensor time is kept, since
                // delivery delay can only make the gap larger: gaps of 4.03 s and then 4.02 s
                // leave an offset of 4.02 s.
                long observedOffset = monotonicNanos - sensorNanos;
                sensorTimeOffsetNanos = sensorTimeOffsetNanos == Long.MIN_VALUE
                        ? observedOffset : Math.min(sensorTimeOffsetNanos, observedOffset);
                unknownClockSamples++;
                // The first three samples only improve the offset, so the frames they came with
                // are dropped.
                if (unknownClockSamples <= 3) {
                    status = "Synchronizing camera timestamps";
                    image.close();
                    return;
                }
            }
            long monotonicTimestampNanos = sensorNanos + sensorTimeOffsetNanos;
            long timestampMs = monotonicTimestampNanos / 1_000_000L;
            // Rejects frames that are not newer than the last one, or that are over 400 ms old
            // compared with now.
            if (timestampMs <= lastTimestamp || nowMs - timestampMs > 400L) {
                status = "Waiting for a fresh camera frame";
                image.close();
                return;
            }
            lastTimestamp = timestampMs;
            // The bitmap returned is the shared inputBitmap, which the next frame overwrites.
            Bitmap converted = convertYuv(image);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            // postRotate and then postScale mean the frame is rotated first and then mirrored left
            // to right.
            matrix.postScale(-1f, 1f);
            bitmap = Bitmap.createBitmap(converted, 0, 0,
                    converted.getWidth(), converted.getHeight(), matrix, false);
            // Closed straight after conversion so that the reader can reuse the buffer while
            // inference runs.
            image.close();
            image = null;
            try (MPImage mpImage = new BitmapImageBuilder(bitmap).build()) {
                PoseLandmarkerResult result = detectPose(mpImage, timestampMs);
                // The preview is published with the same pose array, so callers can draw the
                // landmarks on the matching image.
                publishPreview(bitmap, publish(result, timestampMs));
            }
        } catch (Throwable t) {
            // Any failure ends capture; the finally block frees the image and the rotated bitmap
            // but never the shared inputBitmap, which release recycles.
            try {
                fail("Pose estimation failed", t);
            } finally {
                if (image != null) image.close();
                if (bitmap != null && bitmap != inputBitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    private Bitmap convertYuv(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The bitmap and pixel array are made again only when the frame size changes.
        if (inputBitmap == null
                || inputBitmap.getWidth() != width || inputBitmap.getHeight() != height) {
            if (inputBitmap != null) inputBitmap.recycle();
            inputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            inputPixels = new int[width * height];
        }

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yPlane = planes[0].getBuffer();
        ByteBuffer uPlane = planes[1].getBuffer();
        ByteBuffer vPlane = planes[2].getBuffer();
        // Buffer positions are used as base offsets, and absolute get calls leave the positions
        // unchanged.
        int yBase = yPlane.position();
        int uBase = uPlane.position();
        int vBase = vPlane.position();

        for (int y = 0; y < height; y++) {
            int yRow = yBase + y * planes[0].getRowStride();
            // Chroma is subsampled 2x2, so each U and V sample covers a 2x2 block of pixels; pixel
            // strides allow both planar and interleaved chroma layouts.
            int chromaRow = y / 2;
            int uRow = uBase + chromaRow * planes[1].getRowStride();
            int vRow = vBase + chromaRow * planes[2].getRowStride();
            for (int x = 0; x < width; x++) {
                int luminance = (yPlane.get(yRow + x * planes[0].getPixelStride()) & 0xff) - 16;
                // Luma is offset by 16 and clamped, so values below 16 become black.
                luminance = Math.max(0, luminance);
                int chromaX = x / 2;
                int cb = (uPlane.get(uRow + chromaX * planes[1].getPixelStride()) & 0xff) - 128;
                int cr = (vPlane.get(vRow + chromaX * planes[2].getPixelStride()) & 0xff) - 128;

                // Coefficients are scaled by 256; adding 128 rounds before the shift. With neutral
                // chroma, Y=16 gives 0 and Y=235 gives (298*219+128)>>8 = 255.
                int r = (298 * luminance + 409 * cr + 128) >> 8;
                int g = (298 * luminance - 100 * cb - 208 * cr + 128) >> 8;
                int b = (298 * luminance + 516 * cb + 128) >> 8;
                r = Math.min(255, Math.max(0, r));
                g = Math.min(255, Math.max(0, g));
                b = Math.min(255, Math.max(0, b));
                // Packs the values as opaque ARGB in the row-major order that setPixels expects.
                inputPixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        inputBitmap.setPixels(inputPixels, 0, width, 0, 0, width, height);
        return inputBitmap;
    }

    private PoseLandmarkerResult detectPose(MPImage image, long timestampMs) {
        long started = SystemClock.elapsedRealtimeNanos();
        PoseLandmarkerResult result = landmarker.detectForVideo(image, timestampMs);
        // Adds up inference time so logRates can report the average per published pose.
        inferenceNanos += SystemClock.elapsedRealtimeNanos() - started;
        return result;
    }

    /**
     * @return the detected pose as [t, x0, y0, c0, x1, y1, c1, ...], where c is the lower of
     *         visibility and presence; only the timestamp when no body was found.
     */
    private double[] publish(PoseLandmarkerResult result, long timestampMs) {
        // Only the first pose is used, which matches the limit of one pose set in open().
        List<NormalizedLandmark> pose = result.landmarks().isEmpty()
                ? Collections.emptyList() : result.landmarks().get(0);
        // n landmarks give 1 + 3n values; with no body found the array holds just the time.
        double[] frame = new double[1 + pose.size() * 3];
        // The time is in seconds on the elapsedRealtime clock, which is what pollFrame compares
        // against.
        frame[0] = timestampMs / 1000.0;
        for (int i = 0; i < pose.size(); i++) {
            NormalizedLandmark landmark = pose.get(i);
            int offset = 1 + i * 3;
            frame[offset] = landmark.x();
            frame[offset + 1] = landmark.y();
            // A missing visibility counts as 0, which forces the confidence to 0; a missing
            // presence counts as 1, so it never lowers the result.
            frame[offset + 2] = Math.min(landmark.visibility().orElse(0f),
                    landmark.presence().orElse(1f));
        }
        synchronized (outputLock) {
            // Results that finish after a stop are dropped, so nothing is published once capture
            // has ended.
            if (active) {
                latestFrame = frame;
                publishedPoses++;
            }
        }
        status = pose.isEmpty()
                ? "No body detected - step back into view" : "Body tracking active";
        // Logs at most once every 5 s of frame time; ageMs is valid because both values are ms on
        // the same clock.
        if (timestampMs - lastDiagnosticAt >= 5000) {
            lastDiagnosticAt = timestampMs;
            Log.i(TAG, "Pose result landmarks=" + pose.size()
                    + " ageMs=" + (SystemClock.elapsedRealtime() - timestampMs));
        }
        logRates(timestampMs);
        return frame;
    }

    private void logRates(long ageReferenceTimestampMs) {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - ratesStartedAt;
        // Rates cover windows of at least 5 s: 75 poses in 5.0 s are logged as poseHz=15.00, and
        // then every counter is reset.
        if (elapsed < 5000) return;
        synchronized (outputLock) {
            double seconds = elapsed / 1000.0;
            double averageInference = publishedPoses > 0
                    ? inferenceNanos / 1_000_000.0 / publishedPoses : 0.0;
            Log.i(TAG, String.format(java.util.Locale.ROOT,
                    "Motion rates acquiredHz=%.2f poseHz=%.2f previewHz=%.2f "
                            + "deliveredPreviewHz=%.2f inferenceMs=%.1f poseAgeMs=%d",
                    acquiredFrames / seconds, publishedPoses / seconds,
                    publishedPreviews / seconds, deliveredPreviews / seconds,
                    averageInference, now - ageReferenceTimestampMs));
            ratesStartedAt = now;
            deliveredPreviews = 0;
            publishedPreviews = 0;
            publishedPoses = 0;
            acquiredFrames = 0;
            inferenceNanos = 0;
        }
    }

    /** Scales the processed frame down and publishes it as packed RGBA with its pose. */
    private void publishPreview(Bitmap source, double[] pose) {
        // A 640x480 frame gives a scale of 0.4 and a 256x192 preview; a 120x90 frame keeps a scale
        // of 1 and stays unchanged.
        float scale = Math.min(1f, PREVIEW_MAX_EDGE
                / (float) Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap preview = Bitmap.createScaledBitmap(source, width, height, false);
        if (previewPixels == null || previewPixels.length != width * height) {
            previewPixels = new int[width * height];
        }
        preview.getPixels(previewPixels, 0, width, 0, 0, width, height);
        // Layout: width and height as big-endian ints, followed by 4 bytes per pixel; 256x192
        // takes 196616 bytes.
        byte[] packed = new byte[width * height * 4 + 8];
        putInt(packed, 0, width);
        putInt(packed, 4, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows are written bottom-up.
                int argb = previewPixels[(height - 1 - y) * width + x];
                int offset = 8 + (y * width + x) * 4;
                // Writes R, G, B and then 255 for alpha, taking the ARGB bits from the right
                // shifts.
                packed[offset] = (byte) (argb >> 16);
                packed[offset + 1] = (byte) (argb >> 8);
                packed[offset + 2] = (byte) argb;
                packed[offset + 3] = (byte) 0xff;
            }
        }
        // createScaledBitmap can return the source itself when the size is unchanged, and the
        // source belongs to processImage.
        if (preview != source) preview.recycle();
        synchronized (outputLock) {
            if (active) {
                latestPreview = packed;
                latestPreviewPose = pose;
                publishedPreviews++;
            }
        }
    }

    /**
     * Writes the value big-endian, most significant byte first.
     */
    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >> 24);
        target[offset + 1] = (byte) (value >> 16);
        target[offset + 2] = (byte) (value >> 8);
        target[offset + 3] = (byte) value;
    }

    private void fail(String status, Throwable error) {
        // Only the first failure is recorded; later ones, and any after a stop, are ignored.
        if (!active) return;
        failed = true;
        running = false;
        this.status = status + (error == null ? "" : ": " + error.getMessage());
        Log.e(TAG, this.status, error);
        // Cleared before release so that callbacks that are still in flight see an inactive camera
        // and only finish the stop.
        active = false;
        release();
        finishStopWhenClosed();
    }

    private void releaseCamera() {
        // The session is closed first, then the device, then the reader whose surface the session
        // used.
        CameraCaptureSession currentSession = session;
        if (currentSession != null) {
            currentSession.close();
            session = null;
        }
        CameraDevice currentCamera = camera;
        if (currentCamera != null) {
            // Recorded so that the stop waits for onClosed, and so that tryNextCamera opens the
            // next camera only once this close is done.
            closingCamera = currentCamera;
            camera = null;
            currentCamera.close();
        }
        ImageReader currentReader = reader;
        if (currentReader != null) {
            currentReader.close();
            reader = null;
        }
    }

    /**
     * One camera route: the device id to open, an optional physical lens id, the lens's own
     * characteristics, and the characteristics of the device that receives requests.
     */
    private static final class CameraChoice {
        final String id;
        final String physicalId;
        final CameraCharacteristics characteristics;
        final CameraCharacteristics requestCharacteristics;
        final float zoom;
        final boolean front;
        final boolean logical;
        final long pixels;
        final double coverage;
        /**
         * Set by chooseCameras after all candidates are known, because it is measured against the
         * main camera.
         */
        boolean wideView;

        CameraChoice(String id, String physicalId,
                CameraCharacteristics characteristics,
                CameraCharacteristics requestCharacteristics, float zoom) {
            this.id = id;
            this.physicalId = physicalId;
            this.characteristics = characteristics;
            this.requestCharacteristics = requestCharacteristics;
            this.zoom = zoom;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            front = facing != null
                    && facing == CameraCharacteristics.LENS_FACING_FRONT;
            int[] capabilities = requestCharacteristics.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            boolean isLogical = false;
            if (capabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                for (int capability : capabilities) {
                    if (capability == CameraCharacteristics
                            .REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                        isLogical = true;
                    }
                }
            }
            // Only a route through a whole logical camera counts as logical, so chooseCameras
            // expands just those into physical lenses.
            logical = isLogical && physicalId == null;
            Size pixels = characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            this.pixels = pixels == null ? 0
                    : pixels.getWidth() * (long) pixels.getHeight();
            SizeF sensor = characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // Uses the shortest positive focal length, which gives the widest view the lens
            // offers.
            float shortestFocal = Float.MAX_VALUE;
            float[] focals = characteristics.get(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focals != null) for (float value : focals) {
                if (value > 0 && value < shortestFocal) shortestFocal = value;
            }
            // Sensor diagonal divided by focal length and zoom, rising as the view widens: a
            // 6.4x4.8 mm sensor with a 4 mm lens gives 2.0 at 1x and 4.0 at 0.5x; it is 0 when
            // either value is unknown.
            coverage = sensor == null || shortestFocal == Float.MAX_VALUE ? 0
                    : Math.hypot(sensor.getWidth(), sensor.getHeight()) / shortestFocal
                            / zoom;
        }
    }

    /**
     * Every step checks for null first, so calling it again after a stop or failure does no harm.
     */
    private void release() {
        running = false;
        releaseCamera();
        if (landmarker != null) {
            landmarker.close();
            landmarker = null;
        }
        if (inputBitmap != null) {
            inputBitmap.recycle();
            inputBitmap = null;
        }
        inputPixels = null;
        previewPixels = null;
        // Clears outputs that have not been polled, so a later start does not hand out data from
        // this run.
        synchronized (outputLock) {
            latestFrame = null;
            latestPreview = null;
            latestPreviewPose = null;
            polledPreviewPose = null;
        }
        Log.i(TAG, "Camera resources released");
    }

    private synchronized void finishStopWhenClosed() {
        // Called again from each onClosed until no open or close is pending; only then is the stop
        // complete.
        if (active || openingCamera || closingCamera != null) return;
        stopped = true;
        HandlerThread thread = worker;
        worker = null;
        handler = null;
        // quitSafely lets messages that are already due finish before the looper ends.
        if (thread != null) thread.quitSafely();
    }
}
