/*
 * Shows an incoming call over the lock screen and lets the user answer it as voice or video, or
 * decline it. The call is looked up in the CallController singleton by the id in the starting
 * intent, and the screen closes at once when there is none. While it is open it listens for call
 * updates from the same controller, and only the end of the incoming call closes it. Answering
 * tells the controller first, then brings the main screen forward with the same call id and closes
 * this one.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.IntentFactory;

/**
 * Full-screen incoming call (EXTRA_CALL_ID): accept as voice or video, or decline. After an
 * accept the main screen takes over the call. It closes when the call ends unanswered.
 */
public class IncomingCallActivity extends BaseActivity implements ActiveCallsUpdateListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the value used when the intent has no id; it is treated as no call.
        final int id = getIntent().getIntExtra("EXTRA_CALL_ID", -1);
        final Call call = id == -1 ? null : CallController.getInstance().getCall(id);
        if (call == null) {
            finish();
            return;
        }
        // On API 27 and newer the activity methods set showing over the lock screen and turning on
        // the display; older releases need the window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        View view = CallSurfaceManager.inflateIncomingCallView(this);
        // The first argument joins the call's video flag with the controller's video setting. The
        // listeners that follow answer as voice, answer as video, and decline.
        CallSurfaceManager.bindIncomingCallView(call.isVideo() && CallController.getInstance().isVideoEnabled(),
                call.getDisplayName(), call.getDisplayNumber(), view,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accept(id, false);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accept(id, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallController.getInstance().declineIncomingCall();
                        // Declining closes the screen at once, without waiting for the termination
                        // callback.
                        finish();
                    }
                });
        setContentView(view);
        // Registered only once a call was found; onDestroy removes it again.
        CallController.getInstance().addActiveCallsUpdateListener(this);
    }

    @Override
    protected void onDestroy() {
        CallController.getInstance().removeActiveCallsUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public void onIncomingCallTerminated() {
        // The caller hung up before an answer, so nothing is left to show.
        finish();
    }

    @Override
    public void onCallInfoUpdated(Call call) {
    }

    @Override
    public void onWaitingCallTerminated() {
    }

    @Override
    public void onAnswerCallViaBluetooth() {
    }

    @Override
    public void onDeclineCallViaBluetooth() {
    }

    @Override
    public void updateCurrentCalls() {
    }

    @Override
    public void showChatTab() {
    }

    @Override
    public void showDialpadTab() {
    }

    @Override
    public void hideDialpadTab() {
    }

    /**
     * The controller accepts the call before the main screen starts, so the main screen finds it
     * already accepted. The clear-top intent with the call-update action and the call id lets the
     * main screen open that call, and finishing keeps this screen off the back stack.
     */
    private void accept(int id, boolean video) {
        CallController.getInstance().acceptWaitingCall(video, id);
        Intent intent = IntentFactory.createClearTopIntent(this, MainActivity.class);
        intent.setAction("action_voice_call_update");
        intent.putExtra("EXTRA_CALL_ID", id);
        startActivity(intent);
        finish();
    }
}
