/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
 * reachable here serves: only the members MotionCamera calls. It compiles the plug-in and runs it
 * under Robolectric, and is left out of the plug-in jar; the game app brings the real library.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Wraps an ARGB bitmap as an MPImage. */
public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) { this.bitmap = bitmap; }

    public MPImage build() { return new MPImage(bitmap); }
}
