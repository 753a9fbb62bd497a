/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
 * reachable here serves: only the members MotionCamera calls. It compiles the plug-in and runs it
 * under Robolectric, and is left out of the plug-in jar; the game app brings the real library.
 */
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

/** One landmark with x and y normalised to 0..1 of the image. */
public final class NormalizedLandmark {
    private final float x;
    private final float y;
    private final Optional<Float> visibility;
    private final Optional<Float> presence;

    public NormalizedLandmark(float x, float y, Optional<Float> visibility,
            Optional<Float> presence) {
        this.x = x;
        this.y = y;
        this.visibility = visibility;
        this.presence = presence;
    }

    public float x() { return x; }
    public float y() { return y; }
    public Optional<Float> visibility() { return visibility; }
    public Optional<Float> presence() { return presence; }
}
