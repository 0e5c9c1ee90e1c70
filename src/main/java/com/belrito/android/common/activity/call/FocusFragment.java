/*
 * Moves focus to views and shows or hides the soft keyboard, running the work only while the
 * fragment is attached to an activity. Subclasses supply the default view through
 * getDefaultFocusView; focusDefaultView and focusView both request focus on the UI thread and then
 * hide the keyboard. focusAndShowKeyboard takes focus at once but shows the keyboard only after a
 * 200 ms message through the handler.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.util.StringUtils;

/**
 * Fragment that requests focus for its views.
 * 
 */
public abstract class FocusFragment extends Fragment {
    /**
     * Receives the delayed messages from focusAndShowKeyboard, whose obj is the view. The
     * attachment check is repeated here because the fragment may have detached during the delay.
     */
    private Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput((View)msg.obj, InputMethodManager.SHOW_FORCED);
            }
        };
    }; 
    

    /**
     * Will run on UI thread if activity exists and is not currently detached.
     * 
     * @param r Runnable to run.
     */
    protected final void runOnUiThreadIfAttached(Runnable r) {
        Activity a = getActivity();
        // When there is no activity or the fragment is detached, the runnable is dropped without
        // being run or queued.
        if (a != null && !isDetached()) {
            a.runOnUiThread(r);
        }
    }

    protected abstract View getDefaultFocusView();

    public abstract void onFocusReady();

    /**
     * Focus the view.
     */
    public final void focusDefaultView() {
        final Activity activity = getActivity();
        final View focusPool = getDefaultFocusView();
        // With no default view, nothing is focused, and only the keyboard of whatever view
        // currently holds focus is hidden.
        if (focusPool != null) {
            runOnUiThreadIfAttached(new Runnable() {
                public final void run() {
                    focusPool.requestFocus();
                    StringUtils.hideKeyboard(activity, focusPool);
                }
            });
        } else if (activity != null) {
            View curFocus = activity.getCurrentFocus();
            if (curFocus != null) {
                StringUtils.hideKeyboard(activity, curFocus);
            }
        }
    }

    /**
     * Focus specific view.
     * 
     * @param view View to focus.
     */
    public final void focusView(final View view) {
        if (view != null) {
            runOnUiThreadIfAttached(new Runnable() {
                public final void run() {
                    view.requestFocus();
                    StringUtils.hideKeyboard(getActivity(), view);
                }
            });
        }
    }

    /**
     * Focus specific view and show keyboard
     * 
     * @param view View to focus.
     */
    protected final void focusAndShowKeyboard(final View view) {
        if (view != null) {
            view.requestFocus();
            // The view is focused right away, but the forced keyboard request waits 200 ms on the
            // handler.
            Message msg = new Message();
            msg.obj = view;
            handler.sendMessageDelayed(msg, 200);
        }
    }
}
