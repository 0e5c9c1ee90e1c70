/*
 * A dialer screen: a digit field fed by the Dialpad, the hardware keyboard and the delete button,
 * with voice, video and overflow-menu buttons around it. What a digit does depends on the mode. In
 * dial mode the buttons place calls through CallHelper. In in-call mode each digit is also sent as
 * DTMF to the call manager. In chooser mode the digits go to the hosting activity's
 * StringCallback, on every change when the application reports a live number chooser. updateMode
 * recomputes the mode from login state, call-manager features and the current call, and cleanUp
 * empties the field and saves it as the last called number outside a call. onCreate must run
 * before onCreateView, because it sets the listener and starting mode that the view's handlers
 * use.
 */
package com.welmelin.android.common.dialer;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.Dialpad;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.callbacks.StringCallback;
import com.belrito.android.common.fragments.MenuOverflowFragment;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.log.Logger;
import com.belrito.android.util.ButtonDrawables;
import com.welmelin.android.common.util.IconUtils;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class DialerFragment extends Fragment implements OnClickListener,
		TabFragment {

	// Dialer modes: normal dialing, sending DTMF in an active call, picking a number
	private static final int DIAL_NUMBER_MODE = 1;
	private static final int IN_CALL_MODE = 2;
	private static final int CHOOSER_MODE = 3;

	final static String TAG=Logger.getClassTag(DialerFragment.class);

	/**
	 * Survives view recreation: onCreateView reads the old field's text before pointing this at
	 * the new one.
	 */
	EditText digitsText;

	private View videoButton;

	/**
	 * Changed only in onCreate and updateMode; every listener reads it at event time, not at
	 * registration.
	 */
	int mode=DIAL_NUMBER_MODE;

	LinearLayout dialpadSwitch;
	RelativeLayout dialpadLayout;
	
	/**
	 * Always the hosting MainActivity; receives the digits picked in chooser mode.
	 */
	StringCallback callListener;

	/**
	 * Created in onCreateView, so the call buttons and the long press on '1' need the view to
	 * exist first.
	 */
	CallHelper callHelper;

	/**
	 * Visible exactly while the overflow menu is shown; a tap on it closes the menu.
	 */
	RelativeLayout overflowOverlay;

	private Dialpad dialpad;
	private TextView voipModeLabel;
	private TintableImageView menuOverflowButton;
	private ImageButton voiceButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		MainActivity mainActivity = (MainActivity) getActivity();
		callListener = mainActivity;
		// Only the chooser flag is read here; whether a call is active is decided later by
		// updateMode.
		mode = mainActivity.isChooserMode() ? CHOOSER_MODE : DIAL_NUMBER_MODE;
		setHasOptionsMenu(true);
	}

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialer_activity, container, false);
		LinearLayout dialActions = (LinearLayout) v.findViewById(R.id.dial_actions);
		Drawable b = ButtonDrawables.getUnderlineDrawable(getActivity());
		dialActions.setBackground(b);

		dialpadSwitch=(LinearLayout) v.findViewById(R.id.dialpadSwitch);
		dialpadSwitch.setBackground(ButtonDrawables.getPrimaryStateDrawable(getContext()));
		dialpadLayout=(RelativeLayout) v.findViewById(R.id.dialpadLayout);
		dialpadSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden first so the restored dialpad is not covered by it.
				LoginSetupChecks.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
				dialpadLayout.setVisibility(View.VISIBLE);
				dialpadSwitch.setVisibility(View.INVISIBLE);
			}
		});
		
		// Show the dialpad switch instead of the dialpad when the view gets too small
		v.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Acts only when the height really changed. Example: with a minimum height of 400
				// and a drop from 600 to 380, the dialpad is hidden and the compact switch shown;
				// growing back above 400 reverses it.
				int oldHeight=oldBottom-oldTop;
				if (v.getHeight() != oldHeight) {
					if (v.getHeight() <= ViewCompat.getMinimumHeight(v)) {
						dialpadLayout.setVisibility(View.INVISIBLE);
						dialpadSwitch.setVisibility(View.VISIBLE);
					} else {
						dialpadLayout.setVisibility(View.VISIBLE);
						dialpadSwitch.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		// On recreation digitsText still refers to the previous view's field, so its text is
		// copied here and restored below with the cursor at the end.
		String num=null;
		if(digitsText!=null){
			num=digitsText.getText().toString();
		}
		
		
		digitsText = (EditText) v.findViewById(R.id.digitsText);
		digitsText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		digitsText.setLongClickable(true);
		digitsText.setTextIsSelectable(true);
		// setShowSoftInputOnFocus exists only from API 21; on older versions only the focus
		// listener below keeps the soft keyboard away.
		if (android.os.Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT) {
			digitsText.setShowSoftInputOnFocus(false);
		}
		
		digitsText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LoginSetupChecks.hideSoftKeyboard(getActivity(), digitsText);
			}
		});
		
		if (num != null) {
			digitsText.setText(num);
			digitsText.setSelection(num.length());	
		}
		digitsText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyId, KeyEvent event) {
				// Reacts only on key-up and only to the twelve dialpad characters; returning false
				// never consumes the key, so the field still handles its own input.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					char c = (char) event.getUnicodeChar();
					if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4'
							|| c == '5' || c == '6' || c == '7' || c == '8'
							|| c == '9' || c == '*' || c == '#') {
						// In dial mode typed keys only edit the field; nothing is sent.
						if (IN_CALL_MODE == mode) {
							ClientCommonApplication.getInstance().getCallManager().sendDTMF(c);
						} else if (CHOOSER_MODE == mode) {
							if (ClientCommonApplication.getInstance().isLiveNumberChooser()) {
								callListener.onString(digitsText.getText().toString());
							}
						}
					}
				}
				return false;
			}
		});

		dialpad = (Dialpad) v.findViewById(R.id.dialPad);
		dialpad.setListener(new Dialpad.DialpadListener() {
			@Override
			public void onDigit(char number) {
				Logger.logInfo(TAG, "dialPad.onDialpadKeyClicked()");
				// Inserts at the selection start without replacing a selected range. Example:
				// "123" with the cursor at 1 and digit 9 gives "1923".
				int cursor = digitsText.getSelectionStart();
				digitsText.getText().insert(cursor, String.valueOf(number));
				if (IN_CALL_MODE == mode) {
					ClientCommonApplication.getInstance().getCallManager().sendDTMF(number);
				} else if (CHOOSER_MODE == mode) {
					if (ClientCommonApplication.getInstance().isLiveNumberChooser()) {
						callListener.onString(digitsText.getText().toString());
					}
				}
			}

			@Override
			public boolean onDigitLongPress(char number) {
				Logger.logInfo(TAG, "dialPad.onDialpadKeyLongClicked()");
				// In dial mode the long-press keys are 0 for '+', 1 for voicemail, * for ',' and #
				// for ';'; the long press is consumed for every digit, so other keys insert
				// nothing. Chooser mode handles only 0, and in-call mode none.
				if (DIAL_NUMBER_MODE == mode) {
					int cursor = digitsText.getSelectionStart();
					if (number == '0') {
						digitsText.getText().insert(cursor, "+");
					} else if (number == '1') {
						callHelper.makeVoicemailCall();
					} else if (number == '*') {
						digitsText.getText().insert(cursor, ",");
					} else if (number == '#') {
						digitsText.getText().insert(cursor, ";");
					}
					return true;
				} else if (CHOOSER_MODE == mode) {
					if (number == '0') {
						int cursor = digitsText.getSelectionStart();
						digitsText.getText().insert(cursor, "+");
						return true;
					}
				}
				return false;
			}
		});
		// The top-row keys move focus up into the digit field.
		dialpad.findViewById(org.belrito.dialpad.view.R.id.button1).setNextFocusUpId(R.id.digitsText);
		dialpad.findViewById(org.belrito.dialpad.view.R.id.button2).setNextFocusUpId(R.id.digitsText);
		dialpad.findViewById(org.belrito.dialpad.view.R.id.button3).setNextFocusUpId(R.id.digitsText);
		
		View deleteButton = v.findViewById(R.id.deleteButton);
		deleteButton.setBackground(ButtonDrawables.getRoundedStateDrawable(v.getContext()));
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.logInfo(TAG, "deleteButton.OnClickListener()");
				// Deletes from one before the selection start to the selection end. Example:
				// "12345" with the cursor at 3 gives delete(2,3) and "1245". With the cursor at 0
				// nothing is deleted.
				int start = digitsText.getSelectionStart() - 1;
				int end = digitsText.getSelectionEnd();
				if (start >= 0) {
					digitsText.getText().delete(start, end);
				}
				if (CHOOSER_MODE == mode) {
					if (ClientCommonApplication.getInstance().isLiveNumberChooser()) {
						callListener.onString(digitsText.getText().toString());
					}
				}
			}
		});
		deleteButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Logger.logInfo(TAG, "deleteButton.OnLongClickListener()");
				// Clears the whole field unless the cursor is at position 0; in live chooser mode
				// an empty string is reported either way.
				int start = digitsText.getSelectionStart() - 1;
				if (start >= 0) {
					digitsText.getText().clear();
				}
				if (CHOOSER_MODE == mode) {
					if (ClientCommonApplication.getInstance().isLiveNumberChooser()) {
						callListener.onString("");
					}
				}
				return true;
			}
		});

		menuOverflowButton = (TintableImageView) v.findViewById(R.id.menuOverflow);
		menuOverflowButton.setBackground(ButtonDrawables.getRoundedStateDrawable(v.getContext()));
		callHelper = new CallHelper(getActivity());

		voipModeLabel = (TextView) v.findViewById(R.id.voip_mode_label);
		// The label appears only when VoIP mode is available and its switch is enabled in the
		// settings.
		if (ClientCommonApplication.getInstance().isVoipModeAvailable()
				&& ClientCommonApplication.getInstance().getAppSettings().isVoipModeSwitchEnabled()) {
			voipModeLabel.setVisibility(View.VISIBLE);
			updateVoipLabel();
		} else {
			voipModeLabel.setVisibility(View.GONE);
		}

		voiceButton = (ImageButton) v.findViewById(R.id.voice_button);
		voiceButton.setOnClickListener(this);
		voiceButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false in chooser mode leaves the long press unconsumed, so no call is
				// started.
				if (mode == CHOOSER_MODE) {
					return false;
				}
				// Read before cleanUp, which empties the field and stores the number as the
				// last called one.
				String to = digitsText.getText().toString();
				cleanUp();
				callHelper.makeVoiceCallAsk(to);
				return true;
			}
		});

		Drawable b2 = IconUtils.getTintedDrawable(R.drawable.dialpad_voice_regular, R.color.CallButtonReverse);
		voiceButton.setImageDrawable(b2);

		videoButton = v.findViewById(R.id.video_button);
		videoButton.setOnClickListener(this);

		videoButton.setBackground(ButtonDrawables.getRoundedStateDrawable(v.getContext()));

		overflowOverlay = (RelativeLayout) v.findViewById(R.id.menuOverflowFragmentOverlay);
		overflowOverlay.setVisibility(View.GONE);
		overflowOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOverflowMenu();
			}
		});

		menuOverflowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles the menu. The first tap adds a MenuOverflowFragment under the tag; later
				// taps show or hide it, and the overlay follows. hideOverflowMenu removes the
				// fragment, so the next tap adds a fresh one.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment f = fm.findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD");
				if (f == null) {
					FragmentTransaction ft = fm.beginTransaction();
					f = new MenuOverflowFragment();
					ft.add(R.id.menuOverflowFragmentContainer, f,
							"MENU_OVERFLOW_FRAGMENT_DIALPAD");
					ft.commit();
					overflowOverlay.setVisibility(View.VISIBLE);
				} else {
					FragmentTransaction ft = fm.beginTransaction();

					if (f.isHidden()) {
						ft.show(f);
						overflowOverlay.setVisibility(View.VISIBLE);
					} else {
						ft.hide(f);
						overflowOverlay.setVisibility(View.GONE);
					}
					ft.commit();
				}
			}
		});

		// Runs only after every button above is looked up, because updateMode changes their
		// visibility.
		updateMode(mode == CHOOSER_MODE);
		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Any options-menu preparation closes the dialpad's own overflow menu.
		hideOverflowMenu();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs once the dialpad exists, so the voicemail marker can be applied.
		refreshVoicemailCount();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refresh();
	}

	@Override
	public void onPause() {
		hideOverflowMenu();
		super.onPause();
	}

	/**
	 * Fades the digits from opaque to transparent in 250 ms, then reverses once, for about 500 ms
	 * in all. Does nothing before the view exists.
	 */
	public final void blinkDigits() {
		if (digitsText != null) {
			AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
			alphaAnim.setDuration(250);
			alphaAnim.setInterpolator(new LinearInterpolator());
			alphaAnim.setRepeatCount(1);
			alphaAnim.setRepeatMode(Animation.REVERSE);
			digitsText.startAnimation(alphaAnim);
		}
	}


	/**
	 * Does nothing while digitsText is null, i.e. before onCreateView.
	 */
	public final void updateMode(boolean isChooserMode) {
		int newMode;
		if (digitsText != null) {
			if (isChooserMode) {
				newMode = CHOOSER_MODE;
				// Chooser mode hides the overflow and video buttons; the voice button is hidden
				// only for a live chooser, where every change is already reported.
				menuOverflowButton.setVisibility(View.INVISIBLE);
				videoButton.setVisibility(View.INVISIBLE);
				if (ClientCommonApplication.getInstance().isLiveNumberChooser()) {
					voiceButton.setVisibility(View.INVISIBLE);
				}
			} else {
				ClientCommonApplication application = ClientCommonApplication.getInstance();
				AppSettings settings = application.getAppSettings();

				boolean showSettings = false;

				// The overflow button appears only when logged in and call pull, call park or the
				// VoIP switch is available.
				if (application.isLoggedIn()) {
					if (application.getCallManager().isCallPullEnabled()) {
						showSettings = true;
					} else if (application.getCallManager().isCallParkEnabled()) {
						showSettings = true;
					} else if (application.isVoipModeAvailable()
							&& settings.isVoipModeSwitchEnabled()) {
						showSettings = true;
					}
				}

				if (showSettings) {
					menuOverflowButton.setVisibility(View.VISIBLE);
				} else {
					menuOverflowButton.setVisibility(View.INVISIBLE);
				}
				if (ClientCommonApplication.getInstance().getCallManager().isVideoEnabled()) {
					videoButton.setVisibility(View.VISIBLE);
				} else {
					videoButton.setVisibility(View.INVISIBLE);
				}
				voiceButton.setVisibility(View.VISIBLE);

				Call lastActiveCall = ClientCommonApplication.getInstance().getCallManager().getCurrentCall();
				// A current call that is not on hold means in-call mode: the call buttons are
				// disabled and dimmed to half alpha. A held or absent call means dial mode.
				if (lastActiveCall != null && !lastActiveCall.isOnHold()) {
					newMode = IN_CALL_MODE;
					digitsText.setHint(R.string.enter_digits);
					voiceButton.setEnabled(false);
					voiceButton.setAlpha(0.5f);
					videoButton.setEnabled(false);
					videoButton.setAlpha(0.5f);
				} else {
					newMode = DIAL_NUMBER_MODE;
					digitsText.setHint(R.string.enter_phone_number);
					voiceButton.setEnabled(true);
					voiceButton.setAlpha(1.0f);
					videoButton.setEnabled(true);
					videoButton.setAlpha(1.0f);
				}
			}
			// cleanUp runs before the new mode is stored, so it judges by the old mode. Example:
			// "555" in dial mode when a call becomes active is saved as the last called number,
			// then cleared, and the mode becomes in-call.
			if (newMode != mode) {
				cleanUp();
				mode = newMode;
			}
		}
	}

	private void updateVoipLabel() {
		if (SessionUtils.isVoipModeOn()) {
			voipModeLabel.setText(R.string.voip_mode_on);
		} else {
			voipModeLabel.setText(R.string.voip_mode_off);
		}
	}

	@Override
	public final void cleanUp() {

		Logger.logDefault(TAG, "onClear()#started");

		String digits = digitsText.getText().toString();
		// Digits typed as DTMF in a call never become the last called number; an empty field never
		// overwrites the saved one.
		if (!TextUtils.isEmpty(digits) && mode != IN_CALL_MODE) {
			SessionUtils.saveLastCalledNumber(digits);
		}
		digitsText.setText("");

		Logger.logNotice(TAG, "onClear()#finished");
	}

	/**
	 * Marks key 1, whose long press dials voicemail in dial mode, as selected while any voicemail
	 * is counted.
	 */
	public final void refreshVoicemailCount() {
		if (dialpad != null) {
			dialpad.findViewById(org.belrito.dialpad.view.R.id.button1)
					.setSelected(ClientCommonApplication.getInstance().getVoicemailCount() > 0);
		}
	}

	/** The dial pad was brought to the front: typing goes to the digits. */
	public final void onDialpadShown() {
		if (digitsText != null) {
			digitsText.requestFocus();
		}
	}

	private boolean isAttached() {
		// Guards the fragment transactions below against a missing or finishing activity.
		return getActivity() != null && !getActivity().isFinishing();
	}

	@Override
	public final void onTabSelected() {

		Logger.logDefault(TAG, "onTabSelected()#started");

		// Switching to this tab only hides the soft keyboard; the digits stay as they are.
		LoginSetupChecks.hideSoftKeyboard(getActivity(), digitsText);
		
		Logger.logNotice(TAG, "onTabSelected()#finished");
	}

	@Override
	public final void onTabUnselected() {
		hideOverflowMenu();
	}

	@Override
	public final void refresh() {
		Logger.logDefault(TAG, "onRefresh()#started");

		// The finished log line is written only when the fragment is added and in layout; nothing
		// else is refreshed.
		if(isAdded() && isInLayout()) {
			Logger.logNotice(TAG, "onRefresh()#finished");
		}

	}

	@Override
	public void onClick(View v) {

		Logger.logInfo(TAG, "onClick()#started   view=" + v);

		// Shared by the voice and video buttons. With an empty field, either button recalls the
		// last called number into the field instead of calling, so a second tap places the call;
		// if none is saved, a reminder toast is shown.
		final String DIGITS = digitsText.getText().toString();
		if (TextUtils.isEmpty(DIGITS)) {
			// Nothing typed: recall the last called number
			String number = SessionUtils.getLastCalledNumber();
			if (number != null
					&& !TextUtils.isEmpty(number)) {

				digitsText.setText(number);
				digitsText.setSelection(number.length());

			} else {
				Toast.makeText(getActivity(),
						R.string.numberremind,
						Toast.LENGTH_SHORT).show();
			}
			Logger.logInfo(TAG, "onClick()#finished#1");
		} else if (R.id.voice_button == v.getId()) {
			// In chooser mode the voice button hands the digits to the activity instead of
			// calling, and the field is kept.
			if (mode == CHOOSER_MODE) {
				callListener.onString(DIGITS);
			} else {
				cleanUp();
				callHelper.makeVoiceCall(DIGITS);
			}
		} else if (R.id.video_button == v.getId()) {
			// The field is cleared and saved before the video call is placed with the digits read
			// above.
			cleanUp();
			callHelper.makeVideoCall(DIGITS);
		}
	}

	/**
	 * Removes the menu fragment rather than hiding it, and always hides the overlay while the
	 * activity is attached.
	 */
	public final void hideOverflowMenu() {
		if (isAttached()) {
			final FragmentManager fm = getActivity()
					.getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD");
			if (f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(f);
				ft.commit();
			}
			if (overflowOverlay != null) {
				overflowOverlay.setVisibility(View.GONE);
			}
		}

	}

	public final void refreshVoipLabel() {
		// Posts to the UI thread so that callers on other threads can use it; skipped while
		// detached.
		if (isAttached()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateVoipLabel();
				}
			});
		}
	}

}
