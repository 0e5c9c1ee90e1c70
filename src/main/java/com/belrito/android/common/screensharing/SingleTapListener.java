/*
 * Handles tap gestures on the shared screen. Only a single tap-up has an effect: it toggles the
 * call controls when the parent is a ChatHost. Down, scroll, fling and press callbacks do nothing
 * and are not consumed.
 */
package com.belrito.android.common.screensharing;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.belrito.android.common.activity.call.CallControllerFragment;
import com.belrito.android.common.fragments.ChatHost;

final class SingleTapListener implements GestureDetector.OnGestureListener {

    final ScreenSharingFragment fragment;

    SingleTapListener(ScreenSharingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLongPress(MotionEvent e) {}

    @Override
    public final void onShowPress(MotionEvent e) {}

    @Override
    public final boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e1) {
        // Taps do nothing unless the parent fragment implements ChatHost.
        if (fragment.getParentFragment() instanceof ChatHost) {
            CallControllerFragment call = ((ChatHost)fragment.getParentFragment()).getCallController();
            // The call controller's controls are toggled when one exists. Otherwise the host
            // toggles its own controls.
            if (call != null) {
                call.toggleControls();
            } else {
                ((ChatHost)fragment.getParentFragment()).toggleControls();
            }

        }


        // The tap is reported as handled whether or not any controls were toggled.
        return true;
    }
}
