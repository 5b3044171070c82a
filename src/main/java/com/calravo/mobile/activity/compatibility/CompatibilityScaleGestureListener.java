/*
 * Callback with one method, onScale, which receives a CompatibilityScaleGestureDetector and
 * returns a boolean.
 */
package com.calravo.mobile.activity.compatibility;

public interface CompatibilityScaleGestureListener {
    public abstract boolean onScale(CompatibilityScaleGestureDetector detector);
}
