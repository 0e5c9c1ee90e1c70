/*
 * Phone-layout call controls that show at most one waiting call as a clickable BackgroundCallView
 * inside waiting_calls_layout, and pass chat counts to the control grid. addWaitingCall replaces
 * the map contents, and scheduleHideTimer, which starts no timer, rebuilds the layout's children
 * from that map. Clicks on a waiting-call view are forwarded to callListener.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.view.BackgroundCallView;
import com.belrito.android.common.activity.view.PhoneCallControlGrid;
import com.belrito.android.common.calls.Call;

import org.belrito.android.common.R;

import java.util.HashMap;

public final class WaitingCallsFragment extends CallControlFragment implements OnClickListener
{
   private HashMap<Integer, BackgroundCallView> waitingCalls = new HashMap<>();

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   protected int getContentLayoutId()
   {
      return R.layout.phone_call_control_fragment;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // Here swap-camera visibility depends only on having several cameras.
      swapCameraButton.setVisibility(hasMultipleCameras ? View.VISIBLE : View.GONE);

      applyCallState();
   }

   @Override
   public void onCallEnded() { }

   @Override
   public void applyCallState()
   {
      super.applyCallState();
      Bundle arguments = getArguments();
      if (arguments != null)
      {
         // A missing count reads as 0, the Bundle.getInt default, which clears the chat count.
         int messageCount = arguments.getInt("EXTRA_CHAT_MESSAGE_COUNT");
         controlGrid.setChatCount(messageCount);
      }
      scheduleHideTimer();
   }

   @Override
   protected void setTransferTalkFirst(boolean hasTransferTalkFirst)
   {
      ((PhoneCallControlGrid) controlGrid).setTransferTalkFirst(hasTransferTalkFirst);
   }

   @Override
   protected void setCallActive(boolean enable)
   {
      ((PhoneCallControlGrid) controlGrid).setTransferCompleteEnabled(enable);
   }

   @Override
   protected void refreshSwapCameraView() { }

   @Override
   public void onVideoChanged(boolean isEnabled) { }

   @Override
   public void onMuteChanged(boolean isEnabled) { }

   @Override
   public void onCallStateChanged(int count) {
      controlGrid.setChatCount(count);
   }

   public void addWaitingCall(Call call)
   {
      // Clearing first keeps at most one waiting call; a null call empties the list. Entries are
      // keyed by call id.
      waitingCalls.clear();

      if (call != null)
      {
         waitingCalls.put(call.getId(), createBackgroundCallView(call));
      }
      scheduleHideTimer();
   }

   private BackgroundCallView createBackgroundCallView(Call call)
   {
      BackgroundCallView view = new BackgroundCallView(getActivity());
      view.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (callListener != null)
            {
               callListener.onControlViewClicked(v);
            }
         }
      });
      view.bindCall(call);
      return view;
   }

   private void scheduleHideTimer()
   {
      final View view = getView();
      if (view != null)
      {
         ((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
         for (int callId : waitingCalls.keySet())
         {
            BackgroundCallView v = waitingCalls.get(callId);
            ((LinearLayout) (getView().findViewById(R.id.waiting_calls_layout))).addView(v);
            getView().findViewById(R.id.waiting_calls_layout).setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   public void onDestroyView()
   {
      // The map keeps its views after the view is destroyed; detaching them here lets them be
      // added to a new layout, because addView throws if the child still has a parent.
      LinearLayout layout = ((LinearLayout) getView().findViewById(R.id.waiting_calls_layout));
      if(layout != null) {
         layout.removeAllViews();
      }
      super.onDestroyView();
   }
}
