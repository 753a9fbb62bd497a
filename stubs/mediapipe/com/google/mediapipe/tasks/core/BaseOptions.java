/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
 * reachable here serves: only the members MotionCamera calls. It compiles the plug-in and runs it
 * under Robolectric, and is left out of the plug-in jar; the game app brings the real library.
 */
package com.google.mediapipe.tasks.core;

/** Model file and delegate of a task. */
public final class BaseOptions {
    private final String modelAssetPath;

    BaseOptions(String modelAssetPath) {
        this.modelAssetPath = modelAssetPath;
    }

    public String modelAssetPath() { return modelAssetPath; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String modelAssetPath;

        public Builder setModelAssetPath(String path) { modelAssetPath = path; return this; }
        /** The stand-in always runs on the CPU. */
        public Builder setDelegate(Delegate value) { return this; }
        public BaseOptions build() { return new BaseOptions(modelAssetPath); }
    }
}
