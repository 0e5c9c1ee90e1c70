/*
 * Transfer-screen call controls built on CallControlFragment with the tablet control layout,
 * adding a transfer-complete button. onViewCreated wires that button and the swap-camera button,
 * then calls applyCallState. applyCallState reads early-media, video and hold flags from the
 * fragment arguments and routes them through onVideoChanged and onMuteChanged. For test calls,
 * both of those also need test call controls enabled in the UC configuration.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.common.R;

public final class TransferCallFragment extends CallControlFragment implements OnClickListener
{
   private Button           transferCompleteButton;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   protected int getContentLayoutId() {
      return R.layout.tablet_call_control_fragment;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      transferCompleteButton = (Button)view.findViewById(R.id.btn_transfer_complete);
      transferCompleteButton.setTag(Integer.valueOf(9));
      transferCompleteButton.setOnClickListener(this);

      // The swap-camera button appears only when the device has several cameras and
      // swapCameraShown is set; otherwise it is GONE.
      swapCameraButton.setVisibility((hasMultipleCameras && swapCameraShown) ? View.VISIBLE : View.GONE);

      applyCallState();
   }

   @Override
   public void onCallEnded()
   {
      runOnUiThreadIfAttached(new Runnable()
      {
         @Override
         public void run()
         {
            // controlGrid may not exist yet, so the grid buttons are rebuilt only when it does.
            if (controlGrid != null)
            {
               controlGrid.buildButtons();
            }
         }
      });
   }

   @Override
   public void applyCallState()
   {
      super.applyCallState();
      Bundle args = getArguments();
      if (args != null)
      {
         boolean enabled = true;
         // Early media turns video off and disables mute. Otherwise video needs both canAddVideo
         // and not on hold, and mute needs only not on hold; for example canAddVideo true with
         // isOnHold true gives video false and mute false.
         if (args.getBoolean("isEarlyMEdia"))
         {
            onVideoChanged(false);
            enabled = false;
         }
         else
         {
            boolean canAddVideo = args.getBoolean("EXTRA_CAN_ADD_VIDEO");
            boolean isOnHold = args.getBoolean("isOnHold");

            onVideoChanged(canAddVideo && !isOnHold);
            enabled = !isOnHold;
         }
         onMuteChanged(enabled);
      }
   }

   @Override
   protected void setTransferTalkFirst(boolean hasTransferTalkFirst)
   {
      transferCompleteButton.setVisibility(hasTransferTalkFirst ? View.VISIBLE : View.GONE);
   }

   @Override
   protected void setCallActive(boolean enable)
   {
      transferCompleteButton.setEnabled(enable);
   }

   @Override
   protected void refreshSwapCameraView()
   {
      boolean showSwapCamera = (hasMultipleCameras && swapCameraShown) ? true : false;
      if (swapCameraButton != null)
      {
         // Unlike onViewCreated, this uses INVISIBLE, so the hidden button keeps its layout space.
         swapCameraButton.setVisibility(showSwapCamera ? View.VISIBLE : View.INVISIBLE);
      }
   }
   @Override
   public void onCallStateChanged(int count) { }

   @Override
   public void onVideoChanged(boolean isEnabled)
   {
      Bundle args = getArguments();
      if (args.getBoolean("isTestCall"))
      {
         // For a test call, the requested state is ANDed with the configuration flag, so the
         // button can only become disabled this way, never enabled.
         isEnabled = isEnabled && CallController.getInstance().getUCConfiguration().areTestCallControlsEnabled();
      }
      controlGrid.setButtonEnabled(3, isEnabled);
   }

   @Override
   public void onMuteChanged(boolean isEnabled)
   {
      Bundle args = getArguments();
      if (args.getBoolean("isTestCall"))
      {
         isEnabled = isEnabled && CallController.getInstance().getUCConfiguration().areTestCallControlsEnabled();
      }
      controlGrid.setButtonEnabled(12, isEnabled);
   }
}
