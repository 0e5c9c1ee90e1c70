/*
 * Shows the in-call security classification level and the call recording controls, and keeps them
 * in step with the classification manager and the RecordingManager singleton. onViewCreated finds
 * the views, draws the current state and then registers this fragment as a listener on both
 * managers; onDestroy closes any open dialog and unregisters. Each manager callback posts its view
 * changes with runOnUiThread, and only while the activity exists and is not finishing. Tapping the
 * level opens a radio-list dialog, and the picked level goes to changeLevel. Record and stop taps
 * disable the record button and show a processing message until a recording callback sets the
 * buttons again.
 */
package com.belrito.android.common.activity.call;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CheckableItem;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.RadioListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.CallSecurityListener;
import com.belrito.android.common.invite.RecordingManager;
import com.belrito.android.common.invite.SecurityClassificationManager;
import com.belrito.android.common.invite.SecurityStateListener;

import org.belrito.android.common.R;

import java.util.ArrayList;

public final class CallSecurityFragment extends Fragment implements OnClickListener, CallSecurityListener, SecurityStateListener
{
   private CustomAlertDialog classificationDialog = null;
   private TextView          securityLevelText;
   private ImageView         overrideSpinner;

   /**
    * Taken from the CallController singleton when the fragment is constructed and shared by every
    * method here; the fragment becomes its listener in onViewCreated and clears that in onDestroy.
    */
   private SecurityClassificationManager classificationManager = CallController.getInstance().getSecurityClassificationManager();
   private LinearLayout                  securityControls;
   private LinearLayout                  recordingControls;
   private LinearLayout                  recordingInfo;
   private TextView                      recordingInfoMessage;
   ImageButton recordButton;
   ImageButton stopButton;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.incall_security_layout, container, false);
      return view;
   }

   @Override
   public void onDestroy()
   {
      // The dialog is dismissed before the listeners are removed, so no open classification dialog
      // outlives the fragment.
      dismissDialog();
      classificationManager.clearListener();
      RecordingManager.getInstance().removeListener(this);
      super.onDestroy();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      securityControls = (LinearLayout)view.findViewById(R.id.securityControls);
      overrideSpinner = view.findViewById(R.id.securityOverrideSpinner);
      overrideSpinner.setOnClickListener(this);
      securityLevelText = view.findViewById(R.id.callSecurityLevelText);

      // The level text is drawn before the listener is set, so it shows the state at creation
      // time; later changes arrive through onSecurityClassificationChanged and
      // onSecurityClassificationUpdated.
      updateSecurityLevel();
      classificationManager.setListener(this);
      // The controls are hidden while classification is disabled; onSecurityClassificationUpdated
      // makes them visible again.
      if (!classificationManager.isEnabled())
      {
         securityControls.setVisibility(View.GONE);
      }

      recordingControls = view.findViewById(R.id.recordingControls);
      recordingInfo = view.findViewById(R.id.recordingInfo);
      recordingInfoMessage = view.findViewById(R.id.recordingInfoMessage);
      recordButton = view.findViewById(R.id.recBtn);
      recordButton.setOnClickListener(this);
      recordButton.setSelected(false);
      // The record button starts disabled and not focusable; only the onRecordingStarted,
      // onRecordingStopped and onRecordingPaused callbacks enable it.
      recordButton.setEnabled(false);
      recordButton.setFocusable(false);
      stopButton = view.findViewById(R.id.stopBtn);
      stopButton.setOnClickListener(this);
      stopButton.setEnabled(false);
      stopButton.setFocusable(false);

      // With recording disabled, the control row is INVISIBLE so it keeps its layout space, while
      // the info views are GONE. No recording listener is added in this case, so no recording
      // callbacks reach this fragment.
      if (!RecordingManager.getInstance().isRecordingEnabled())
      {
         recordingControls.setVisibility(View.INVISIBLE);
         recordingInfo.setVisibility(View.GONE);
         recordingInfoMessage.setVisibility(View.GONE);
      }
      else
      {
         recordButton.setBackgroundResource(R.drawable.call_button_security_record_stopped);
         recordButton.setSelected(false);
         recordButton.setFocusable(false);
         String recordingMode = RecordingManager.getInstance().getRecordingMode();
         // In "always" mode the whole control row is hidden. The other three known modes only set
         // the stop button's visibility, and an unknown mode leaves the layout defaults in place.
         if ("always".equals(recordingMode))
         {
            recordingControls.setVisibility(View.GONE);
         }
         else if ("always-pause-resume".equals(recordingMode))
         {
            stopButton.setVisibility(View.GONE);
         }
         else if ("on-demand".equals(recordingMode))
         {
            stopButton.setVisibility(View.GONE);
         }
         else if ("on-demand-user-start".equals(recordingMode))
         {
            stopButton.setVisibility(View.VISIBLE);
         }

         // If recording began before this view existed, the started callback is replayed here so
         // the buttons match; it still goes through the isActivityActive check and runOnUiThread.
         if (RecordingManager.getInstance().isRecordingStarted())
         {
            onRecordingStarted();
         }

         RecordingManager.getInstance().addListener(this);
      }

      super.onViewCreated(view, savedInstanceState);
   }

   private void updateSecurityLevel()
   {
      // The manager's current level is the fallback; whenever CallController has a current call,
      // that call's own security level is shown instead, and the text color is then recomputed.
      String currentLevel = classificationManager.getCurrentLevel();
      CallController callController = CallController.getInstance();
      Call call = callController.getCurrentCall();
      if (call != null)
      {
         currentLevel = call.getSecurityLevel();
      }
      securityLevelText.setText(currentLevel);
      updateLevelColor();
   }

   @Override
   public void onClick(View v)
   {
      if (v == overrideSpinner)
      {
         final ArrayList<String> items = classificationManager.getLevels();
         // A null or empty level list opens no dialog, so the tap does nothing.
         if ((items != null) && !items.isEmpty())
         {
            ArrayList<CheckableItem> checkableItems = new ArrayList<CheckableItem>();
            for (String i : items)
            {
               CheckableItem c = new CheckableItem(i);
               // Each level that matches the selected level, ignoring case, is pre-checked in the
               // radio list.
               if (classificationManager.getSelectedLevel().equalsIgnoreCase(i))
               {
                  c.check();
               }
               checkableItems.add(c);
            }

            final CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(getActivity());

            ListView list = new ListView(getActivity());
            list.setDivider(ContextCompat.getDrawable(getActivity(), R.color.CallSeparators));
            list.setDividerHeight(1);
            list.setCacheColorHint(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.CallContentBackground));
            list.setAdapter(new RadioListAdapter(getActivity(), checkableItems));
            builder.setTitleResId(R.string.change_my_classification_level)
                   .setCustomView(list)
                   .setNegativeButton(R.string.call_cancel, null);

            // The dialog is kept in a field so that dismissDialog and the classification callbacks
            // can close it later.
            classificationDialog = builder.create();

            // The click position indexes the final items list, which has the same order as
            // checkableItems. The dialog is closed before the change is requested; the outcome
            // comes back as onSecurityClassificationChanged or
            // onSecurityClassificationChangeFailed.
            list.setOnItemClickListener(new OnItemClickListener()
            {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id)
               {
                  dismissDialog();
                  classificationManager.changeLevel(items.get(position));
               }
            });

            classificationDialog.show();
         }
      }
      else if (v == recordButton)
      {
         // The record button is disabled while the request is handled, so repeated taps send
         // nothing more until a recording callback enables it again. One button toggles three
         // ways: start when not started, resume when paused, otherwise pause.
         recordButton.setEnabled(false);
         recordButton.setFocusable(false);
         recordingInfo.setVisibility(View.VISIBLE);
         recordingInfoMessage.setVisibility(View.VISIBLE);
         recordingInfoMessage.setText(R.string.call_recording_processing);
         if (!RecordingManager.getInstance().isRecordingStarted())
         {
            // Not already started recording
            RecordingManager.getInstance().startRecording();
         }
         else
         {
            // Already started recording
            if(RecordingManager.getInstance().isRecordingPaused())
            {
               // Currently paused, attempt to resume
               RecordingManager.getInstance().resumeRecording();
            }
            else
            {
               // Currently recording, pause
               RecordingManager.getInstance().pauseRecording();
            }
         }
      }
      else if (v == stopButton)
      {
         // Only the record button is disabled here; the stop button keeps its state until
         // onRecordingStopped updates the controls.
         recordButton.setEnabled(false);
         recordButton.setFocusable(false);
         recordingInfo.setVisibility(View.VISIBLE);
         recordingInfoMessage.setVisibility(View.VISIBLE);
         recordingInfoMessage.setText(R.string.call_recording_processing);
         RecordingManager.getInstance().stopRecording();
      }
   }

   @Override
   public void onSecurityClassificationChanged(final String newSecurityClassificationLevel)
   {
      // A callback that arrives while the fragment is detached or the activity is finishing is
      // dropped, not queued.
      if (isActivityActive())
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // A decided level makes any open picker stale, so it is closed before the text and
               // color are updated.
               dismissDialog();
               securityLevelText.setText(newSecurityClassificationLevel);
               updateLevelColor();
            }
         });
      }
   }

   @Override
   public void onSecurityClassificationChangeFailed()
   {
      if (isActivityActive())
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               dismissDialog();
               Toast.makeText(getActivity(), R.string.security_classification_change_failed, Toast.LENGTH_SHORT).show();
            }
         });
      }
   }

   @Override
   public void onSecurityClassificationUpdated()
   {
      if (isActivityActive())
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // The toast appears only when the dialog was open, which means the update arrived
               // while the user was still choosing a level.
               if ((classificationDialog != null) && classificationDialog.isShowing())
               {
                  dismissDialog();
                  Toast.makeText(getActivity(), R.string.security_classification_updated, Toast.LENGTH_SHORT).show();
               }
               // This re-shows controls that an earlier disabled callback or a disabled manager
               // hid, then recomputes the text, preferring the current call's level.
               securityControls.setVisibility(View.VISIBLE);
               updateSecurityLevel();
            }
         });
      }
   }

   @Override
   public void onSecurityClassificationDisabled()
   {
      if (isActivityActive())
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               dismissDialog();
               Toast.makeText(getActivity(), R.string.security_classification_disabled, Toast.LENGTH_SHORT).show();
               // The section stays hidden until onSecurityClassificationUpdated shows it again.
               securityControls.setVisibility(View.GONE);
            }
         });
      }
   }

   /**
    * True only when the fragment has an activity and that activity is not finishing; every
    * callback checks this before it posts work to the UI thread.
    */
   private boolean isActivityActive()
   {
      return (getActivity() != null && !getActivity().isFinishing());
   }

   /**
    * Can be called when no dialog was ever built or when it is already closed; in both cases it
    * does nothing.
    */
   private void dismissDialog()
   {
      if ((classificationDialog != null) && classificationDialog.isShowing())
      {
         classificationDialog.dismiss();
      }
   }

   /**
    * When the displayed text equals the manager's default level, the text gets the secondary
    * color; any other level is shown in red. Without a context, for example after detaching, the
    * color stays as it was.
    */
   private void updateLevelColor()
   {
      Context context = getContext();
      if (context != null)
      {
         if (classificationManager.getDefaultLevel().equals(securityLevelText.getText()))
         {
            securityLevelText.setTextColor(ContextCompat.getColor(context, R.color.CallSecondaryText));
         }
         else
         {
            securityLevelText.setTextColor(ContextCompat.getColor(context, R.color.CallSymbolicRed));
         }
      }
   }

   @Override
   public void onRecordingStarted()
   {
      if (isActivityActive())
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // The mode is read when the posted runnable runs, not when the callback fired.
               String recordingMode = RecordingManager.getInstance().getRecordingMode();

               // In "always" mode both buttons are hidden, so the user can neither pause nor stop.
               if ("always".equals(recordingMode))
               {
                  recordButton.setVisibility(View.GONE);
                  stopButton.setVisibility(View.GONE);
               }
               else if ("always-pause-resume".equals(recordingMode))
               {
                  // The two pause-capable modes label the button as pause, while "on-demand"
                  // labels it as recording. The stop button is shown and enabled only in
                  // "on-demand-user-start".
                  recordButton.setBackgroundResource(R.drawable.call_button_security_record_started);
                  recordButton.setEnabled(true);
                  recordButton.setFocusable(true);
                  recordButton.setSelected(true);
                  recordButton.setContentDescription(getString(R.string.accessibility_callrecording_pause));
                  stopButton.setVisibility(View.GONE);
               }
               else if ("on-demand".equals(recordingMode))
               {
                  recordButton.setBackgroundResource(R.drawable.call_button_security_record_started);
                  recordButton.setEnabled(true);
                  recordButton.setFocusable(true);
                  recordButton.setSelected(true);
                  recordButton.setContentDescription(getString(R.string.accessibility_callrecording_recording));
                  stopButton.setVisibility(View.GONE);
               }
               else if ("on-demand-user-start".equals(recordingMode))
               {
                  recordButton.setBackgroundResource(R.drawable.call_button_security_record_started);
                  recordButton.setEnabled(true);
                  recordButton.setFocusable(true);
                  recordButton.setSelected(true);
                  recordButton.setContentDescription(getString(R.string.accessibility_callrecording_pause));
                  stopButton.setVisibility(View.VISIBLE);
                  stopButton.setEnabled(true);
                  stopButton.setFocusable(true);
               }

               // In every mode, including unknown ones, the started state shows the recording
               // message.
               recordingInfo.setVisibility(View.VISIBLE);
               recordingInfoMessage.setVisibility(View.VISIBLE);
               recordingInfoMessage.setText(R.string.call_recording_recording);
            }
         });
      }
   }

   @Override
   public void onRecordingStopped()
   {
      // In the two "always" modes a stop means recording is no longer available: both buttons are
      // disabled and the info shows the unavailable message. The on-demand modes instead return to
      // a startable state with the info hidden.
      String recordingMode = RecordingManager.getInstance().getRecordingMode();
      if ("always-pause-resume".equals(recordingMode) ||
          "always".equals(recordingMode))
      {
         if (isActivityActive())
         {
            getActivity().runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  recordButton.setEnabled(false);
                  recordButton.setFocusable(false);
                  recordButton.setContentDescription(getString(R.string.accessibility_callrecording_start));
                  stopButton.setEnabled(false);
                  stopButton.setFocusable(false);
                  recordingInfo.setVisibility(View.VISIBLE);
                  recordingInfoMessage.setVisibility(View.VISIBLE);
                  recordingInfoMessage.setText(R.string.call_recording_unavailable);
               }
            });
         }
      }
      else
      {
         if (isActivityActive())
         {
            getActivity().runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // The mode is read again on the UI thread; an unknown mode reaching this branch
                  // changes nothing.
                  String recordingMode = RecordingManager.getInstance().getRecordingMode();
                  if ("on-demand".equals(recordingMode))
                  {
                     recordButton.setBackgroundResource(R.drawable.call_button_security_record_stopped);
                     recordButton.setEnabled(true);
                     recordButton.setFocusable(true);
                     recordButton.setContentDescription(getString(R.string.accessibility_callrecording_start));
                     stopButton.setVisibility(View.GONE);
                     recordingInfo.setVisibility(View.GONE);
                     recordingInfoMessage.setVisibility(View.GONE);
                  }
                  else if ("on-demand-user-start".equals(recordingMode))
                  {
                     recordButton.setBackgroundResource(R.drawable.call_button_security_record_stopped);
                     recordButton.setEnabled(true);
                     recordButton.setFocusable(true);
                     recordButton.setContentDescription(getString(R.string.accessibility_callrecording_start));
                     stopButton.setVisibility(View.VISIBLE);
                     // In user-start mode the stop button stays visible but disabled until
                     // recording starts again.
                     stopButton.setEnabled(false);
                     stopButton.setFocusable(false);
                     recordingInfo.setVisibility(View.GONE);
                     recordingInfoMessage.setVisibility(View.GONE);
                  }
               }
            });
         }
      }
   }

   @Override
   public void onRecordingPaused()
   {
      if (isActivityActive())
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // Deselecting the button shows the paused look; it stays enabled with a resume
               // label. The stop button is enabled even in modes where it is hidden.
               recordButton.setSelected(false);
               recordButton.setEnabled(true);
               recordButton.setFocusable(true);
               recordButton.setContentDescription(getString(R.string.accessibility_callrecording_resume));
               stopButton.setEnabled(true);
               stopButton.setFocusable(true);
               recordingInfo.setVisibility(View.VISIBLE);
               recordingInfoMessage.setVisibility(View.VISIBLE);
               recordingInfoMessage.setText(R.string.call_recording_paused);
            }
         });
      }
   }
}
