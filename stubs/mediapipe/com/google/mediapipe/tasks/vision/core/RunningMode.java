/*
 * Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry
 * reachable here serves: only the members MotionCamera calls. It compiles the plug-in and runs it
 * under Robolectric, and is left out of the plug-in jar; the game app brings the real library.
 */
package com.google.mediapipe.tasks.vision.core;

/** How a vision task receives its input. */
public enum RunningMode { IMAGE, VIDEO }
