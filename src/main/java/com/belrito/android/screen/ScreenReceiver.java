/*
 * Singleton broadcast receiver that tracks whether the screen is off and passes each screen on or
 * off broadcast to registered ScreenListener objects. register must be called with a Context
 * before broadcasts arrive, and later calls do nothing. onReceive updates the volatile flag on the
 * receiving thread. A new thread then notifies listeners under the object's lock, which
 * addListener and removeListener also take.
 */
package com.belrito.android.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public final class ScreenReceiver extends BroadcastReceiver {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static ScreenReceiver INSTANCE = new ScreenReceiver();

    private boolean registered = false;
    /**
     * Volatile because onReceive writes it while notification threads and isScreenOff callers read
     * it from other threads.
     */
    private volatile boolean screenOff = false;
    private ArrayList<ScreenListener> listeners = new ArrayList<ScreenListener>();

    private ScreenReceiver() {

    }

    public static ScreenReceiver getInstance() {
        return INSTANCE;
    }

    public final void register(Context ctx) {
        // The flag stops a second registerReceiver call for this receiver and is never reset.
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            ctx.registerReceiver(this, filter);
            registered = true;
        }
    }
    
    public final synchronized void addListener(ScreenListener listener) {
        listeners.add(listener);
    }
    
    public final synchronized void removeListener(ScreenListener listener) {
        listeners.remove(listener);
    }

    public final boolean isScreenOff() {
        return screenOff;
    }

    @Override
    public final void onReceive(Context context, final Intent intent) {
        // Any other action leaves the flag as it was, but listeners are still notified with the
        // current state.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
        }

        // Each broadcast gets its own thread. Listeners run there while holding this object's
        // lock, so add/removeListener wait until the notification ends. The state is read under
        // that lock, so whichever thread runs last tells the screen's latest state.
        new Thread() {
            @Override
            public final void run() {
                synchronized (ScreenReceiver.this) {
                    if (screenOff) {
                        notifyScreenOff();
                    } else {
                        notifyScreenOn();
                    }
                }
            }
        }.start();
    }

    private synchronized void notifyScreenOff() {
        // Index loop over the live list that skips null entries; the lock is re-entrant, so the
        // caller already holding it does not block.
        for (int i = 0; i < listeners.size(); ++i) {
            ScreenListener listener = listeners.get(i);
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }

    private synchronized void notifyScreenOn() {
        for (int i = 0; i < listeners.size(); ++i) {
            ScreenListener listener = listeners.get(i);
            if (listener != null) {
                listener.onScreenOn();
            }
        }
    }

}
