package com.belrito.android.common.screensharing;

import android.view.MotionEvent;
import android.view.View;

import com.belrito.android.log.Logger;

final class ZoomTouchListener  implements View.OnTouchListener {

    final ScreenSharingFragment fragment;

    ZoomTouchListener(ScreenSharingFragment fragment) {
        this.fragment = fragment;
    }

    /**
     *
     * This is a bit confusing. Due to the 2nd finger being put down mid-drag and lift
     * up being ignored during a pinch action, you may have several DOWN actions mixed
     * together with POINTER_DOWN and POINTER_UP.
     *
     * DRAG and/or PINCH also come and go several times during a typical zoom interaction
     * so we need to keep track of the most recent scaleFactor if any between action changes.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {

        // Fed first, before any early return below, so taps are seen on every event.
        fragment.gestureDetector.onTouchEvent(motionEvent);

        // The mask drops the pointer index, so POINTER_DOWN and POINTER_UP match for any finger.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            /**
             * This lets you know when the first touch event before any others occur.
             */
            case MotionEvent.ACTION_DOWN: {

                // Drags only pan when zoomed in. The origin subtracts the last pan so a drag
                // continues from it: a last pan of 100 and a touch at 300 give an origin of 200,
                // and moving to 350 pans to 150.
                if (fragment.zoomScale > 1.0f) {

                    fragment.touchMode = ScreenSharingFragment.DRAG;

                    fragment.dragOriginX = motionEvent.getX() - fragment.lastPanX;
                    fragment.dragOriginY = motionEvent.getY() - fragment.lastPanY;

                    Logger.logDebug(ScreenSharingFragment.logTag, "[TESTING] prevDx " + fragment.lastPanX);
                }
                break;
            }

            /**
             * This can happen when a user is still dragging after a pinch.
             * It also happens at the start of a second finger mid-drag/pan event.
             */
            case MotionEvent.ACTION_POINTER_DOWN: {

                // A second finger stops panning. The mode stays ZOOM until the last finger lifts,
                // even after one finger goes up.
                fragment.touchMode = ScreenSharingFragment.ZOOM;

                break;
            }

            /**
             * Sent when one of several fingers is lifted.
             */
            case MotionEvent.ACTION_POINTER_UP: {

                // Returns before the scale detector and clampPan while a gesture is active.
                if (fragment.touchMode != ScreenSharingFragment.NONE) {

                    return true;
                }

                break;
            }
            /**
             * This is your middle of the road DRAG or PINCH
             */
            case MotionEvent.ACTION_MOVE: {

                if (fragment.touchMode == ScreenSharingFragment.DRAG) {

                    fragment.panX = motionEvent.getX() - fragment.dragOriginX;
                    fragment.panY = motionEvent.getY() - fragment.dragOriginY;
                }

                break;
            }
            /**
             *
             * This happens when the last finger is lifted.
             */
            case MotionEvent.ACTION_UP: {

                // Ends the gesture. This last UP never reaches the scale detector.
                if (fragment.touchMode != ScreenSharingFragment.NONE) {

                    fragment.touchMode = ScreenSharingFragment.NONE;
                    return true;
                }

                break;
            }

        }

        // Runs before clampPan so the limits use the new zoom.
        fragment.scaleDetector.onTouchEvent(motionEvent);

        if (fragment.touchMode == ScreenSharingFragment.ZOOM) {

            // The parent never takes the touch during a pinch.
            fragment.sharingContainer.getParent().requestDisallowInterceptTouchEvent(true);
            fragment.clampPan();

        } else if (fragment.touchMode == ScreenSharingFragment.DRAG) {

            fragment.clampPan();
            // Clamping comes first so atHorizontalEdge is current. The parent may take the touch
            // only when pan sits at the positive horizontal limit.
            fragment.sharingContainer.getParent().requestDisallowInterceptTouchEvent( !(fragment.atHorizontalEdge && fragment.panX > 0));

            Logger.logDebug(ScreenSharingFragment.logTag, "[TESTING] dx " + fragment.panX + " motioneventX " + motionEvent.getX() + " startX " + fragment.dragOriginX);
        }

        // Every event is consumed.
        return true;
    }
}
