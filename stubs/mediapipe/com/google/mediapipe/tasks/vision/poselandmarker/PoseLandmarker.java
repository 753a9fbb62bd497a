/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
 * reachable here serves: only the members MotionCamera calls. It compiles the plug-in and runs it
 * under Robolectric, and is left out of the plug-in jar; the game app brings the real library.
 * Instead of the pose model, detectForVideo finds the pixels that stand apart from the picture's
 * border colour and lays the 33 body landmarks out inside their bounding box.
 */
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Finds one body per video frame. */
public final class PoseLandmarker implements AutoCloseable {
    /** Where each of the 33 landmarks sits in the body's box, as x and y fractions. */
    private static final float[] BODY = {
        .50f, .06f, .53f, .04f, .55f, .04f, .57f, .04f, .47f, .04f, .45f, .04f, .43f, .04f,
        .60f, .05f, .40f, .05f, .53f, .09f, .47f, .09f, .68f, .20f, .32f, .20f, .78f, .35f,
        .22f, .35f, .85f, .48f, .15f, .48f, .88f, .51f, .12f, .51f, .89f, .50f, .11f, .50f,
        .87f, .50f, .13f, .50f, .62f, .52f, .38f, .52f, .63f, .74f, .37f, .74f, .64f, .94f,
        .36f, .94f, .63f, .97f, .37f, .97f, .67f, .99f, .33f, .99f,
    };
    /** Channel difference from the border colour at which a pixel counts as part of a body. */
    private static final int CONTRAST = 48;
    private final PoseLandmarkerOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private PoseLandmarker(PoseLandmarkerOptions options) { this.options = options; }

    public static PoseLandmarker createFromOptions(Context context,
            PoseLandmarkerOptions options) {
        if (options.baseOptions == null || options.baseOptions.modelAssetPath() == null) {
            throw new IllegalArgumentException("A model asset path is required");
        }
        return new PoseLandmarker(options);
    }

    public PoseLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("PoseLandmarker is closed");
        if (options.runningMode != RunningMode.VIDEO) {
            throw new IllegalStateException("Not created in VIDEO mode");
        }
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("Timestamps must increase");
        }
        lastTimestampMs = timestampMs;
        Bitmap bitmap = image.bitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (differs(pixels[y * width + x], background)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    count++;
                }
            }
        }
        List<List<NormalizedLandmark>> poses = new ArrayList<>();
        // Presence is how much of the box the body fills; a few stray pixels give no body.
        float presence = count == 0 ? 0f
                : Math.min(1f, 2f * count / ((right - left + 1f) * (bottom - top + 1f)));
        if (count >= width * height / 100 && presence >= options.minPosePresenceConfidence
                && options.numPoses > 0) {
            List<NormalizedLandmark> pose = new ArrayList<>();
            for (int i = 0; i < BODY.length; i += 2) {
                float x = left + BODY[i] * (right - left);
                float y = top + BODY[i + 1] * (bottom - top);
                boolean onBody = differs(pixels[Math.round(y) * width + Math.round(x)],
                        background);
                pose.add(new NormalizedLandmark(x / width, y / height,
                        Optional.of(onBody ? 0.95f : 0.60f), Optional.of(presence)));
            }
            poses.add(pose);
        }
        return new PoseLandmarkerResult(Collections.unmodifiableList(poses));
    }

    private static boolean differs(int argb, int background) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((argb >> shift & 0xff) - (background >> shift & 0xff)) > CONTRAST) {
                return true;
            }
        }
        return false;
    }

    @Override public void close() { closed = true; }

    public static final class PoseLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final int numPoses;
        final float minPosePresenceConfidence;

        PoseLandmarkerOptions(Builder builder) {
            baseOptions = builder.baseOptions;
            runningMode = builder.runningMode;
            numPoses = builder.numPoses;
            minPosePresenceConfidence = builder.minPosePresenceConfidence;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private int numPoses = 1;
            private float minPosePresenceConfidence = 0.5f;

            public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
            public Builder setRunningMode(RunningMode value) { runningMode = value; return this; }
            public Builder setNumPoses(int value) { numPoses = value; return this; }
            /** The stand-in finds bodies by contrast alone and does not use this confidence. */
            public Builder setMinPoseDetectionConfidence(float value) { return this; }
            public Builder setMinPosePresenceConfidence(float value) {
                minPosePresenceConfidence = value;
                return this;
            }
            /** The stand-in does not track between frames and does not use this confidence. */
            public Builder setMinTrackingConfidence(float value) { return this; }
            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(this); }
        }
    }
}
