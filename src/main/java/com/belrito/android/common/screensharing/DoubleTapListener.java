/*
 * Toggles the shared screen between unscaled and 2x zoom on a double tap by writing the fragment's
 * zoom and pan fields, then applying the transform. Single-tap confirmation and double-tap
 * sub-events do nothing further.
 */
package com.belrito.android.common.screensharing;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

final class DoubleTapListener implements  GestureDetector.OnDoubleTapListener {

    final ScreenSharingFragment fragment;

    DoubleTapListener(ScreenSharingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {

        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {

        // The tap is reported as handled, but the action for a single tap lives in
        // SingleTapListener.onSingleTapUp.
        return  true;
    }

    /**
     * Toggles between unity scale and a 2x zoom.
     */
    @Override
    public final boolean onDoubleTap(MotionEvent e) {

        // unity!
        if (fragment.zoomScale > 1.0f) {

            // Clearing the drag origin and both current and last pan re-centres the view, because
            // at scale 1 any pan offset would shift it off-centre.
            fragment.dragOriginX = 0;
            fragment.dragOriginY = 0;
            fragment.panX = 0;
            fragment.panY = 0;
            fragment.lastPanX = 0;
            fragment.lastPanY = 0;
            fragment.zoomScale = 1.0f;

        } else {

            // A fresh scale detector bound to the fragment starts pinch tracking from a clean
            // state at the new 2x zoom.
            fragment.scaleDetector = new ScaleGestureDetector(fragment.context, fragment);
            fragment.zoomScale = 2;
        }

        fragment.applyTransform();

        return true;
    }
}
