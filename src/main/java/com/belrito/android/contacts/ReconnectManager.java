/*
 * Drives logout and re-login of the XMPP session from app and screen visibility. When the
 * idle-logout setting is on, going to the background or turning the screen off starts an
 * IdleThread. After about a minute with no active chat session or call, that thread logs out.
 * Usage or screen-on with both flags cleared cancels the thread and logs back in if needed. When
 * the setting is off, screen events only pause or resume the presence tracker and forward to the
 * XMPP manager. The volatile flags are shared with the idle thread, and starting or cancelling it
 * is synchronized on the manager.
 */
package com.belrito.android.contacts;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.log.Logger;
import com.belrito.android.screen.ScreenListener;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manages reconnection
 */
public class ReconnectManager implements ScreenListener {

    /**
     * Class name used for debug logging
     */
    private static String logTag = Logger.getClassTag(ReconnectManager.class);

    /**
     * Inactivity thread
     */
    private IdleThread idleThread;

    /**
     * Last activity time
     */
    private long lastActivityTime = -1;

    /**
     * True if in background; false otherwise
     */
    private volatile boolean inBackground;

    /**
     * True if screen is in off mode; false otherwise
     */
    private volatile boolean screenOff;

    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Reinforces that application has detected usage
     */
    public void notifyUsage() {
        // Usage matters only after a background notice. It clears that flag, but
        // reconnectOnForeground still waits until the screen is also on.
        if (app.getSettings().isIdleXmppLogoutEnabled()) {
            if (inBackground) {
                Logger.logDebug(logTag, "[reconnect] notifyUsage");
                inBackground = false;
                reconnectOnForeground();
            }
        }
    }

    /**
     * Notifies that application was put on the background
     */
    public void notifyBackground() {
        if (app.getSettings().isIdleXmppLogoutEnabled()) {
            Logger.logDebug(logTag, "[reconnect] notifyBackground");
            inBackground = true;
            startIdleThread();
        }
    }

    @Override
    public void onScreenOn() {
        if (app.getSettings().isIdleXmppLogoutEnabled()) {
            Logger.logDebug(logTag, "[reconnect] onScreenOn");
            screenOff = false;
            reconnectOnForeground();
        } else if (app.isXmppLoggedIn()) {
            // The tracker is resumed only if tracking is enabled and the tracker is already
            // running, so this never starts one; onScreenOff pauses under the same test.
            if (app.isPresenceTrackingEnabled() && app.getPresenceTracker().isRunning()) {
                app.getPresenceTracker().resume();
            }
            app.getXmppManager().onScreenOn();
        }
    }

    @Override
    public void onScreenOff() {
        if (app.getSettings().isIdleXmppLogoutEnabled()) {
            Logger.logDebug(logTag, "[reconnect] onScreenOff");
            screenOff = true;
            startIdleThread();
        } else if (app.isXmppLoggedIn()) {
            if (app.isPresenceTrackingEnabled() && app.getPresenceTracker().isRunning()) {
                app.getPresenceTracker().pause();
            }
            app.getXmppManager().onScreenOff();
        }
    }

    /**
     * Resumes idle check
     */
    public void resumeIdleCheck() {
        // startIdleThread declines while a chat session or call is active, so this gives another
        // chance to begin the countdown while the app is still hidden or the screen still off.
        boolean idleCheck = app.getSettings().isIdleXmppLogoutEnabled() && (screenOff || inBackground);
        if (idleCheck) {
            startIdleThread();
        }
    }

    /**
     * Trigger xmpp logon when the activity is regenerated.
     */
    private void reconnectOnForeground() {

        // Both flags must be clear. For example, screen-on while the app is still in the
        // background leaves the idle thread running.
        if (!inBackground && !screenOff) {
            ChatManager.getInstance().notifyForeground();
            cancelIdleThread();
            if (!app.isXmppLoggedIn()) {
                Logger.logDebug(logTag, "[reconnect] loginXmppOnForeground");
                app.getXmppConnector().login();
            }
        }
    }

    /**
     * Starts the inactivity thread
     */
    private synchronized void startIdleThread() {

        boolean chat = ChatManager.getInstance().hasActiveSession();
        boolean online = app.isInCall();
        // At most one idle thread exists. The start time is set only when a new thread starts, so
        // repeated background or screen-off events do not extend the timeout.
        if (idleThread == null && !chat && !online) {
            lastActivityTime = System.currentTimeMillis();
            idleThread = new IdleThread();
            idleThread.start();
            Logger.logDebug(logTag, "[reconnect] idleThread started");
        }
    }

    /**
     * Finishes an inactivity period
     */
    private synchronized void cancelIdleThread() {
        if (idleThread != null) {
            idleThread.cancel();
            idleThread = null;
            Logger.logDebug(logTag, "[reconnect] idleThread canceled");
        }
    }

    /**
     * Idle thread
     */
    private final class IdleThread extends Thread {

        /**
         * True if cancelled; false otherwise
         */
        private volatile boolean cancelled;

        @Override
        public void run() {

            // idle timeout of one minute, checked every ten seconds
            while (System.currentTimeMillis() - lastActivityTime < 60000L) {

                try {
                    sleep(10000L);
                    // A cancel is seen only after the sleep ends, so a cancelled thread may live
                    // up to 10 seconds longer but returns without logging out. An interrupt simply
                    // repeats the loop.
                    if (cancelled) {
                        return;
                    }
                } catch (InterruptedException e) {
                    // ignore and go back to sleep
                }
            }

            if (!cancelled) {
                boolean chat = ChatManager.getInstance().hasActiveSession();
                boolean online = app.isInCall();
                // The conditions are read again because, during the wait, the app may have
                // returned or a chat or call may have begun.
                if ((screenOff || inBackground) && !chat && !online) {
                    Logger.logDebug(logTag, "[reconnect] logoutXMPPOnBackground");
                    app.getXmppConnector().logout();
                }
                // Clearing the field lets a later background or screen-off event start a fresh
                // thread. A cancelled thread skips this step because cancelIdleThread already
                // cleared the field.
                cancelIdleThread();
            }
        }

        /**
         * Cancels inactivity thread
         */
        public void cancel() {
            // The field is volatile so the idle thread sees the flag written from the caller's
            // thread.
            cancelled = true;
        }
    }
}
