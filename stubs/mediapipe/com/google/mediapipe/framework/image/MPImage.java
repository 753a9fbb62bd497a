/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
 * reachable here serves: only the members MotionCamera calls. It compiles the plug-in and runs it
 * under Robolectric, and is left out of the plug-in jar; the game app brings the real library.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** An image handed to a MediaPipe task; here it holds the bitmap it was built from. */
public class MPImage implements AutoCloseable {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The bitmap behind the image, for the stand-in's landmarker. */
    public Bitmap bitmap() { return bitmap; }

    @Override public void close() { }
}
