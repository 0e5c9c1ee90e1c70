package com.belrito.android.common.activity.call;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.view.CallControlGridBase;
import com.belrito.android.common.activity.view.CallControlGridButton;
import com.belrito.android.log.Logger;
import com.belrito.android.util.ButtonDrawables;

import org.belrito.common.ui.R;

import java.util.List;

/**
 * Fragment containing buttons and indicators used during a call.
 *
 *
 */
public abstract class CallControlFragment extends FocusFragment implements View.OnClickListener, View.OnKeyListener {
	private static final String TAG = Logger.getUiTag(CallControlFragment.class);

	// fragment's view elements
	private String clockTime;
	private TextView clockView;
	/**
	 * -1 means no known quality; setCallQuality hides the indicator for any value outside 0 to 2.
	 */
	private int callQualityLevel = -1;
	private ImageView qualityView;
	private boolean hideTimerEnabled;
	
	/** Grid of call control buttons shown. */
	protected CallControlGridBase controlGrid;
	/** Container for the content layout. */
	private RelativeLayout controlContainer;
	/** Button used to switch between cameras. */
	protected RelativeLayout swapCameraButton;
	/** Spacer view that is shown when the call has security. */
	private View securitySpacer;
	
	// util members
	/** Callback handler that notifies when call control items have been changed by user action. */
	protected CallControlListener callListener;
	/** Whether the option to switch cameras is currently being displayed. */
	protected boolean swapCameraShown;
	/** Whether the device has more than one camera. */
	protected boolean hasMultipleCameras;
	/** Whether the call has security, so the spacer view is shown. */
	private boolean hasCallSecurity;
	
	// private controls states
	private boolean buttonToggle = true;	
	private boolean buttonEnabled = true;	
	private int buttonIconId = R.drawable.call_btn_speaker;
	private CallActionListener actionListener;
	
	/** Listener that receives callbacks during call control users actions. */
    public interface CallControlListener {
    	/** Click on a view of the fragment.
    	 * @param view Clicked view.
    	 */
        void onControlViewClicked(View view);
    	/** Call control action received.
    	 * @param controlAction Action to deal with.
    	 */
        void onCallControlAction(int controlAction);
    }

    /** Set callback listener to receive call control action events.
     * @param listener Receiving callback listener.
     */
    public final void setCallListener(CallControlListener listener) {
        callListener =  listener;
    }    

    /** Set listener that will receive call actions initiated by user.
     * @param listener Action listener to set.
     */
    public final void setCallActionListener(final CallActionListener listener) {
        this.actionListener = listener;
    }    
    
    /**
     * @see FocusFragment#onFocusReady()
     */
	@Override
    public final void onFocusReady() {
		// do nothing
    }

    @Override
    protected final View getDefaultFocusView() {
    	// With no default view, focusDefaultView only hides the keyboard of the current focus.
    	return null;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// inflate the outer frame which will contain the selected layout
        View fragmentView = inflater.inflate(R.layout.call_control_fragment, container, false);
        return fragmentView;
    }

    /**
     * @see Fragment#onViewCreated(View v, Bundle savedInstanceState)
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // inflate the layout content that will be shown on the control selector
        View contentView = getActivity().getLayoutInflater().inflate(getContentLayoutId(), null, false);

        // set content view to control container
        controlContainer = (RelativeLayout)v.findViewById(R.id.control_container);
        // Only the content layout from getContentLayoutId stays in the container.
        controlContainer.removeAllViews();
        controlContainer.addView(contentView);
        
        controlGrid = (CallControlGridBase)v.findViewById(R.id.callControlGrid);
        controlGrid.setOnClickListener(this);
        
        // set the camera swap button
        swapCameraButton = (RelativeLayout)v.findViewById(R.id.btn_swap_camera);
        swapCameraButton.setBackground(ButtonDrawables.getRoundedStateDrawable(getContext()));
        
        swapCameraButton.setOnClickListener(this);
        // Missing arguments mean one camera and no call security.
        if (getArguments() != null) {
            hasMultipleCameras = getArguments().getBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA");
            hasCallSecurity = getArguments().getBoolean("EXTRA_HAS_CALL_SECURITY");
        } else {
        	hasMultipleCameras = false;
        	hasCallSecurity = false;
        }
        
        // set / hide spacer view, if call security should be displayed
        securitySpacer = v.findViewById(R.id.securitySpacer);
        securitySpacer.setVisibility(hasCallSecurity ? View.VISIBLE : View.GONE);
        
        // Posts nothing unless setHideTimerEnabled(true) ran earlier.
        scheduleHideTimer();
        
        v.setOnKeyListener(this);

        clockView = (TextView)v.findViewById(R.id.call_clock);
        // clockTime and callQualityLevel may be set before the view exists; the stored values are
        // applied here.
        clockView.setText(clockTime);
        qualityView = (ImageView)v.findViewById(R.id.call_quality);
        setCallQuality(callQualityLevel);
    }
 
    /** Get layout id of the content view.
     * @return Layout id of the current content view.
     */
    protected abstract int getContentLayoutId();
    
    /** Update a set of the control button's views state to reflect a change in the current call state. */
    public void applyCallState() {
	    // State comes from the fragment arguments, so callers must update them before calling;
	    // with no arguments nothing changes. controlGrid must already exist.
	    Bundle args = getArguments();

	    if (args != null) {
	    	boolean speakerEnabled = args.getBoolean("isSpeakerOn");
	    	boolean bluetoothAvailable = args.getBoolean("hasBluetooth");
	    	
	    	// Speaker shows as selected only when no bluetooth is available.
	    	setSpeakerOn(!bluetoothAvailable && speakerEnabled);
	
	    	boolean bluetoothActive = args.getBoolean("isBluetooth");
	    	
	    	// set audio source button
	    	if (bluetoothAvailable) {
	    		// Icon priority: active bluetooth, then handset when speaker is off, otherwise
	    		// speaker.
	    		if (bluetoothActive)
	    			buttonIconId = R.drawable.call_btn_bluetooth;
	    		else if (!speakerEnabled)
	    			buttonIconId = R.drawable.call_btn_handset;
	    		else
	    			buttonIconId = R.drawable.call_btn_speaker;
	    			
	    	} else {
	    		buttonIconId = R.drawable.call_btn_speaker;
	    	}
	    	
		    // Reapplies the enabled and toggle values kept from the last setButtonState; -1 is
		    // passed for title and description because those are not kept.
		    controlGrid.setButtonEnabled(2, buttonEnabled);
		    controlGrid.updateAudioSourceButton(buttonIconId, -1, -1, buttonToggle);
	    	
	    	boolean isTestCall = args.getBoolean("isTestCall");
	    	// Keys are read exactly as spelled, so whoever fills the arguments must use the same
	    	// spelling.
	    	boolean isEarlyMedia = args.getBoolean("isEarlyMEdia");
	    	
	    	// Early media resets and disables mute, hold and camera swap; the speaker enabled
	    	// state is left as it was.
	    	if (isEarlyMedia) {
	    		// reset mute state
	    		setMuted(false);
	    		// reset hold state
	            setHoldActive(false);
	            // reset transfer state
	            setTransferTalkFirst(false);
	            setHoldEnabled(false);
	            setMuteEnabled(false);
	            setSwapCameraEnabled(false);
	            // reset call active
	            setCallActive(false);
	    	} else {
		    	boolean muted2 = args.getBoolean("isMuted");
		    	setMuted(muted2);

		    	boolean transferTalkEnabled = args.getBoolean("hasTransferTalkFirst");
		    	setTransferTalkFirst(transferTalkEnabled);
		    	boolean heldPrivate = args.getBoolean("isOnHold");
		        setHoldActive(heldPrivate);
	
		        // if the call is held 
		        setMuteEnabled(!heldPrivate);
		        setSpeakerEnabled(!heldPrivate);
		        setSwapCameraEnabled(!heldPrivate);
	
		        // For a test call hold is disabled and setCallActive is not called, so the
		        // previous active state stays.
		        if (isTestCall) {
		            setHoldEnabled(false);
		        } else {
		            boolean heldShared = args.getBoolean("isRemoteHold");
		            setHoldEnabled(!heldShared);
		            
		        	// treat a call that is on local or remote hold as not active
		            setCallActive(!heldPrivate && !heldShared);
		        }
	    	}
	    	
	        // Runs only when arguments exist.
	        controlGrid.bindKeyListener(this);
	    }
    }

    /** Set the audio source button state. 
     * @param iconId Resource id of the icon for the button.
     * @param buttonToggle Whether it's a toggle button or not.
     * @param buttonEnabled Whether the button should be enabled when set
     * @param titleResId Resource id of the button's title.
     * @param descriptionResId Resource id of the button's description.
     */
    public final void setButtonState(int iconId, boolean buttonToggle, boolean buttonEnabled, int titleResId, int descriptionResId) {
    	// Stored so applyCallState can reapply them.
    	this.buttonIconId = iconId;
    	this.buttonToggle = buttonToggle;
    	this.buttonEnabled = buttonEnabled;
    	
	    controlGrid.setButtonEnabled(2, buttonEnabled);
	    controlGrid.updateAudioSourceButton(iconId, titleResId, descriptionResId, buttonToggle);
    }
    
    @Override
    public void onDetach() {
    	// Removes a pending hide so it cannot fire after detach.
    	cancelHideTimer();
    	super.onDetach();
    }

    // callbacks
    @Override
	public void onClick(View view) {
		// A camera swap restarts the 4 s hide countdown and reports action 1.
		if(view == swapCameraButton) {
			scheduleHideTimer();
			if(callListener != null) {
				callListener.onCallControlAction(1);
			}
		} else if (view instanceof CallControlGridButton) {
			int function = ((CallControlGridButton)view).getFunctionId();
			
			// Functions 0 and 1 restart the countdown, 2 and 13 stop it, and all others leave it
			// as it was.
			switch (function) {
			case 0:
			case 1:
				scheduleHideTimer();
				break;
			case 2:
			case 13:
				cancelHideTimer();
				break;
			}
			
            if (actionListener != null) {
            	actionListener.onFunctionSelected(function);
            }			
		} else {
			// Other views carry their function id as an Integer tag; views without one are
			// ignored.
			Object tag = view.getTag();
            if (tag != null && tag instanceof Integer) {
                final int function = (Integer)tag;
                if (function == 14) {
                    cancelHideTimer();
                }
                if (actionListener != null) {
                	actionListener.onFunctionSelected(function);
                }
            }
        }
	}

    // key input / back
	@Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Any key event, down or up, stops the hide countdown, and it is not restarted here.
        cancelHideTimer();
        // Back and escape are consumed only on key up; their key down returns false.
        if (event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            if(callListener != null) {
                callListener.onCallControlAction(0);
            }
            return true;
        }
        return false;
    }
	
	/**
	 * Sets UI for call quality
	 * 
	 * @param level call quality
	 */
	public final void setCallQuality(final int level) {
		// Stored first so onViewCreated can reapply it; qualityView must already exist.
		callQualityLevel = level;
		int resId = -1;
		String description = getString(R.string.accessibility_callquality);
		int visibility = View.VISIBLE;
		
		// Levels 2, 1 and 0 map to three, two and one bars; other values hide the view, keep the
		// old image and leave only the base description.
		switch (level) {
		case 2:
			resId = R.drawable.call_quality_3;
			description += " " + getString(R.string.accessibility_callquality_hi);
			break;
		case 1:
			resId = R.drawable.call_quality_2;
			description += " " + getString(R.string.accessibility_callquality_med);
			break;
		case 0:
			resId = R.drawable.call_quality_1;
			description += " " + getString(R.string.accessibility_callquality_low);
			break;
		default:
			visibility = View.GONE;
		}
		
		if(resId != -1){
		    qualityView.setImageResource(resId);
	    }
		
	    qualityView.setVisibility(visibility);
	    qualityView.setContentDescription(description);
	}
	
	/** Set the clock displayed during call time. 
	 * @param time Time to display.
	 */
	public final void setClockTime(String time) {
	    clockTime = time;
	    if (clockView != null) {
	        clockView.setText(clockTime);
	    }
	}	
	
	/** Set whether the timer to hide the call control views is enabled.
	 * @param enabled Whether the hide timer should be enabled.
	 */
    public final void setHideTimerEnabled(boolean enabled) {
        hideTimerEnabled = enabled;
        // Enabling starts a fresh 4 s countdown; disabling clears any pending one.
        scheduleHideTimer();
    }

    /** Set whether the camera swap button is being shown.
     * @param isShown Whether the camera swap button is being shown.
     */
    public final void setSwapCameraShown(boolean isShown) {
    	// Stays false on single-camera devices whatever isShown is.
    	swapCameraShown = isShown && hasMultipleCameras;
    	refreshSwapCameraView();
    }

    /** Update the current state of the swap camera view. */
    protected abstract void refreshSwapCameraView();
    
	private void scheduleHideTimer() {
		// Cancelling first keeps at most one pending hide, so each call restarts the full
		// countdown.
		cancelHideTimer();
		
		if (getActivity() != null) {
			AccessibilityManager accessibilityManager = (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
			List<AccessibilityServiceInfo> serviceInfos = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
			// hide the controls only when no spoken feedback service is enabled
			if (hideTimerEnabled && serviceInfos.isEmpty()) {
				handler2.postDelayed(hideTimerTask, 4000);
			}
		}
	}

	private void cancelHideTimer() {
		handler2.removeCallbacks(hideTimerTask);
	}

	public abstract void onCallStateChanged(int callState);
	public abstract void onVideoChanged(boolean isRemoteVideo);
    public abstract void onMuteChanged(boolean muted);
    /** Update views for a call that became active or inactive, for example placed on or taken off hold. */
    protected abstract void setCallActive(boolean isCallActive);
	/** Call ended. */
    public abstract void onCallEnded();
    /** Set whether a call that is transferring should currently have talk first. 
     * @param transferTalkFirst Whether a call that is transferring should currently have talk first.
     */
	protected abstract void setTransferTalkFirst(final boolean transferTalkFirst);

    /** Set the mute button state. 
     * @param isMuted Whether the button is pressed.
     */
    public final void setMuted(boolean isMuted) {
    	controlGrid.setButtonSelected(0, isMuted);
    }

    /** Set whether the mute button is enabled. 
     * @param isEnabled Whether the button is enabled.
     */    
    public final void setMuteEnabled(boolean isEnabled) {
    	controlGrid.setButtonEnabled(0, isEnabled);
    }
    
    /** Set the hold button state. 
     * @param isActive Whether the button is pressed.
     */    
    public final void setHoldActive(boolean isActive) {
    	controlGrid.setButtonSelected(1, isActive);
    }

    /** Set whether the hold button is enabled. 
     * @param isEnabled Whether the button is enabled.
     */
    public final void setHoldEnabled(boolean isEnabled) {
    	controlGrid.setButtonEnabled(1, isEnabled);
    }

    /** Set the speaker button state. 
     * @param isSpeakerOn Whether the button is pressed.
     */
    public final void setSpeakerOn(boolean isSpeakerOn) {
    	controlGrid.setButtonSelected(2, isSpeakerOn);
    }
    
    /** Set whether the speaker button is enabled. 
     * @param isEnabled Whether the button is enabled.
     */
    public final void setSpeakerEnabled(boolean isEnabled) {
    	controlGrid.setButtonEnabled(2, isEnabled);
    }
    
    /** Set whether the swap cameras button is enabled. 
     * @param isEnabled Whether the button is enabled.
     */
    public final void setSwapCameraEnabled(boolean isEnabled) {
		View v = swapCameraButton;
		if(v != null) {
			v.setEnabled(isEnabled);
			v.setFocusable(isEnabled);
			// Listeners are set again on each call, and children get the key listener so back
			// works from a focused child.
			v.setOnClickListener(this);
			v.setOnKeyListener(this);
			
			if(v instanceof ViewGroup) {
				ViewGroup grp = (ViewGroup)v;
				for(int i = 0; i < grp.getChildCount(); i++) {
					View child = grp.getChildAt(i);
					// Only child states that differ are changed.
					if(isEnabled != child.isEnabled()) {
						child.setEnabled(isEnabled);
					}
					if(isEnabled != child.isFocusable()) {
						child.setFocusable(isEnabled);
					}
					child.setOnKeyListener(this);
				}
			}
		}
	}

    /** Set whether call controls are enable.
     * @param isEnabled Whether call controls are enable.
     */
    public final void setCallControlsEnabled(boolean isEnabled) {
    	setCallActive(isEnabled); 
    }


    private Runnable hideTimerTask = new Runnable() {

		@Override
		public void run() {
			if(callListener != null) {
	    		// Hiding is reported as action 0, the same action as back or escape.
	    		callListener.onCallControlAction(0);
	    	}
		}
    	
    };
	private Handler handler2 = new Handler();
    
}
