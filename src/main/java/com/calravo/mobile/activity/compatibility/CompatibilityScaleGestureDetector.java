package com.calravo.mobile.activity.compatibility;

/**
 * The detector handed to CompatibilityScaleGestureListener.onScale.
 */
public class CompatibilityScaleGestureDetector {
}
