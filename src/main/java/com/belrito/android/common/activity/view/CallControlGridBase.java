package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.common.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * In-call, on-hold control grid base class
 */
public abstract class CallControlGridBase extends LinearLayout {

	/**
	 * Kept so subclasses can reach the Context they were built with.
	 */
	protected Context context;

	/**
	 * Grid buttons by map key. TreeMap keeps iteration in ascending key order, so lookups by
	 * function id below find the lowest-keyed match first.
	 */
	protected TreeMap<Integer, CallControlGridButton> buttons = new TreeMap<Integer, CallControlGridButton>();
	protected ImageButton overflowButton;

	public CallControlGridBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Builds all the control grid options
	 */
	public abstract void buildButtons();

	/**
	 * Creates one button per entry, in ascending key order. Positions passed to addButton start at
	 * 1 and go up by one per entry, whatever the keys are. For example, keys 3, 7 and 9 get
	 * positions 1, 2 and 3. An unknown function id still adds a button, with -1 for icon, tag,
	 * title and description.
	 */
	protected final void populateButtons(TreeMap<Integer, Integer> availableButtons) {
		int i = 1;
		for (Map.Entry<Integer, Integer> button : availableButtons.entrySet()) {
			// -1 means "not set". It is passed through to addButton unchanged.
			int iconResource = -1;
			int tagId = -1;
			boolean isToggle = false;
			int buttonTitle = -1;
			int buttonDescription = -1;
			Integer functionId = button.getValue();
			switch (functionId) {
			case 0:
				iconResource = R.drawable.call_btn_mute;
				tagId = R.id.video_call_control_mute;
				isToggle = true;
				buttonTitle = R.string.btn_call_mute_value;
				break;
			case 1:
				iconResource = R.drawable.call_btn_hold;
				tagId = R.id.video_call_control_hold;
				buttonTitle = R.string.btn_call_hold_value;
				break;
			// Audio source. With a Bluetooth device present, this is a non-toggle picker. Its
			// title is fixed, and its description names the current route: Bluetooth first, then
			// speaker, else handset. Without Bluetooth, it is a plain speaker on/off toggle.
			case 2:
				CallController callControllerBusinessLogic = CallController.getInstance();
				if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
					buttonTitle = R.string.btn_call_audio_source;
					if (callControllerBusinessLogic.isAudioThroughBluetooth()) {
						iconResource = R.drawable.call_btn_bluetooth;
						buttonDescription = R.string.btn_call_bluetooth;
					}
					else if (callControllerBusinessLogic.getSpeakerOn()) {
						iconResource = R.drawable.call_btn_speaker;
						buttonDescription = R.string.btn_call_speaker_value;
					}
					else {
						iconResource = R.drawable.call_btn_handset;
						buttonDescription = R.string.btn_call_handset;
					}
				}
				else {
					iconResource = R.drawable.call_btn_speaker;
					buttonTitle = R.string.btn_call_speaker_value;
					isToggle = true;
				}
				tagId = R.id.video_call_control_speaker;
				break;
			case 3:
				iconResource = R.drawable.call_btn_addvideo;
				tagId = R.id.video_call_control_addvideo;
				buttonTitle = R.string.btn_call_add_video;
				break;
			case 4:
				iconResource = R.drawable.call_btn_dialpad;
				tagId = R.id.video_call_control_dialpad;
				buttonTitle = R.string.btn_call_keypad_value;
				break;
			case 5:
				iconResource = R.drawable.call_btn_add;
				tagId = R.id.video_call_control_newcall;
				buttonTitle = R.string.new_call;
				break;
			case 6:
				iconResource = R.drawable.call_btn_swapcall;
				tagId = R.id.video_call_control_swapcall;
				buttonTitle = R.string.btn_call_swap_value;
				break;
			case 7:
				iconResource = R.drawable.call_btn_merge;
				tagId = R.id.video_call_control_merge;
				buttonTitle = R.string.btn_call_merge_value;
				break;
			case 8:
				// Uses the same icon as case 10, but a different view id, so the two stay
				// distinct.
				iconResource = R.drawable.call_btn_conference;
				tagId = R.id.video_call_control_add_participant;
				buttonTitle = R.string.btn_call_add_participant;
				break;
			case 9:
				iconResource = R.drawable.call_btn_transfer;
				tagId = R.id.video_call_control_transfer;
				buttonTitle = R.string.transfer;
				break;
			case 10:
				iconResource = R.drawable.call_btn_conference;
				tagId = R.id.video_call_control_conference;
				buttonTitle = R.string.conference;
				break;
			case 11:
				iconResource = R.drawable.call_btn_participants;
				tagId = R.id.video_call_control_participants;
				buttonTitle = R.string.btn_manage_conference_value;
				break;
			case 12:
				iconResource = R.drawable.call_btn_novideo;
				tagId = R.id.video_call_control_voiceonly;
				buttonTitle = R.string.video_menu_title_voiceonly;
				break;
			case 13:
				iconResource = R.drawable.incall_overflow;
				tagId = R.id.video_call_control_overflow;
				isToggle = false;
				buttonTitle = R.string.accessibility_moreoptions;
				break;
			case 18:
				iconResource = R.drawable.incall_chat;
				tagId = R.id.video_call_control_chat;
				isToggle = false;
				buttonTitle = R.string.accessibility_chatlist;
				break;
			default:
				break;
			}
			// The map key is passed as the button id, separate from its 1-based position.
			addButton(i++, button.getKey(), iconResource, tagId, functionId, isToggle, buttonTitle, buttonDescription);
		}
	}
	
	/**
	 * Adds the button
	 * 
	 * @param pos
	 *            position of the button, starting with 1
	 * @param id
	 *            key of the button in the available buttons map
	 * @param iconResource
	 *            button icon
	 * @param tagId
	 *            view id
	 * @param functionId
	 *            function id
	 * @param isToggle
	 *            is the button a toggle button
	 * @param buttonTitle
	 *            basic title of the control
	 * @param description
	 *            contextual help
	 */
	protected abstract void addButton(int pos, int id, int iconResource, int tagId, int functionId, boolean isToggle, int buttonTitle, int description);

	/**
	 * Updates the audio source button to show the appropriate selection
	 * 
	 * @param audioSourceIcon
	 *            icon of the current audio source
	 * @param currentAudioSourceTitle
	 *            title of the button
	 * @param buttonDescription
	 *            description of the current audio source
	 * @param checked
	 *            is the button a toggle button
	 */
	public final void updateAudioSourceButton(int audioSourceIcon, int currentAudioSourceTitle, int buttonDescription, boolean checked) {
		// Function id 2 is the audio source button. Only the first one in key order is updated.
		for (Map.Entry<Integer, CallControlGridButton> button : buttons.entrySet()) {
			if (2 == button.getValue().getFunctionId()) {
				button.getValue().updateButton(audioSourceIcon, checked, currentAudioSourceTitle, buttonDescription);
				break;
			}
		}
	}

	/**
	 * Enables or disables the button with the given function id; does nothing if there is no such button.
	 * 
	 * @param functionId
	 *            - function id of the button
	 * @param isEnabled
	 *            - true to enable, false to disable
	 */
	public final void setButtonEnabled(int functionId, boolean isEnabled) {
		// The lookup compares by equals against the tag set in CallControlGridButton.updateButton,
		// which is an Integer function id. A button never given that tag is not found, and the
		// call does nothing.
		CallControlGridButton button = (CallControlGridButton) findViewWithTag(functionId);
		if (button != null) {
			button.setEnabled(isEnabled);
			// Focusable follows enabled, so key navigation skips disabled buttons.
			button.setFocusable(isEnabled);
		}
	}

	/**
	 * Sets a particular button to selected
	 * 
	 * @param functionId
	 *            function id of the button
	 * @param isSelected
	 *            true to select, false to deselect
	 */
	public final void setButtonSelected(int functionId, boolean isSelected) {
		CallControlGridButton button = (CallControlGridButton) findViewWithTag(functionId);
		if (button != null) {
			button.setSelected(isSelected);
		}
	}

	/**
	 * Sets the badge on the first button with function id 18, the chat button, in key order. Does
	 * nothing if there is none.
	 */
	public final void setChatCount(int count) {
		for (Map.Entry<Integer, CallControlGridButton> button : buttons.entrySet()) {
			if (18 == button.getValue().getFunctionId()) {
				button.getValue().setBadgeCount(count);
				break;
			}
		}
	}
	
	/**
	 * Binds a key listener for all relevant buttons
	 * 
	 * @param onKeyListener
	 *            listener set on the overflow button and all grid buttons
	 */
	public final void bindKeyListener(View.OnKeyListener onKeyListener) {
		// overflowButton must be assigned before this is called.
		overflowButton.setOnKeyListener(onKeyListener);
		for (int i : buttons.keySet())
			buttons.get(i).setOnKeyListener(onKeyListener);
	}

}
