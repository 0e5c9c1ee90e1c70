/*
 * Shows a screen for choosing which number to use for a call request (new call, transfer or
 * conference), and offers static helpers that skip the screen and place a call directly. A factory
 * or setter loads one source into the fields: a dialed number, an XMPP contact, a call log entry
 * or a directory entry. updateActionButtons picks the title and accept buttons from the request
 * type and then calls updateContactDisplay, which fills the card and preselects a number. Tapping
 * a phone row changes selectedNumber, and an accept button goes back and hands that number to the
 * call manager. The fragment listens for contact changes between onViewCreated and onDestroy and
 * redraws when its contact changes.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ActionListAdapter;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.avatar.DefaultAvatars;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.callbacks.ResultListener;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.contacts.ContactFactory;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.log.Logger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.PhoneNumber;
import com.welmelin.android.common.util.ContactNames;
import com.welmelin.android.common.util.IconUtils;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class ContactChooserFragment extends FocusFragment implements ResultListener
{
	private static final String LOG_TAG = Logger.getUiTag(ContactChooserFragment.class);

	/**
	 * Static, so at most one multi-number dialog is tracked across all instances; showForContact
	 * dismisses the previous one before storing a new one.
	 */
	private static CustomAlertDialog chooserDialog;

	private TextView titleView;
	private TextView selectionView;
	private LinearLayout defaultView;
	private TextView dialedNumberView;
	private ScrollView contactCard;
	private TextView firstAcceptButton;
	private TextView secondAcceptButton;
	private TextView cancelButton;

	private TextView nameView;
	private ImageView avatar;
	private TextView statusText;
	private TextView locationText;

	private View workPhoneLayout;
	private View homePhoneLayout;
	private View mobilePhoneLayout;
	private View extPhoneLayout;
	private View phoneLayout;
	private View confLayout;

	private TextView workPhoneNumberText;
	private TextView homePhoneNumberText;
	private TextView mobilePhoneNumberText;
	private TextView extPhoneNumberText;
	private TextView phoneLayoutNumberText;

	private View workCheckView;
	private View homeCheckView;
	private View mobileCheckView;
	private View extCheckView;

	private ClientCommonApplication app = ClientCommonApplication.getInstance();

	/**
	 * When non-empty, updateContactDisplay shows this raw number instead of the contact card,
	 * whatever other source is set.
	 */
	private String dialedNumber;
	private Contact xmppContact;
	private CallLogEntry callLogContact;
	private DirectoryContact contactInfo;
	/**
	 * The number the accept listeners pass to the call manager; while empty, updateContactDisplay
	 * disables both accept buttons.
	 */
	private String selectedNumber;

	/**
	 * Rebuilt by every updateContactDisplay from whichever source is set; the select*Number
	 * methods read from it, so they only work after it has been built.
	 */
	private ContactModel contactModel;

	/**
	 * Read by updateActionButtons with no null check, so it must be set before the view is
	 * created, as each factory does.
	 */
	private ICallRequestMode requestMode;

	public static ContactChooserFragment newInstance(ICallRequestMode requestMode) {
		ContactChooserFragment frag = new ContactChooserFragment();
		frag.requestMode = requestMode;
		return frag;
	}

	/**
	 * Only a Contact is kept; any other NamedEntry leaves the fragment with no source, so the
	 * display shows the selection prompt. selectedNumber is set later, when updateContactDisplay
	 * preselects a row.
	 */
	public static ContactChooserFragment newInstanceForContact(ICallRequestMode requestMode, NamedEntry contact) {
		ContactChooserFragment frag = new ContactChooserFragment();
		frag.requestMode = requestMode;
		if(contact instanceof Contact)
			frag.xmppContact = (Contact) contact;
		return frag;
	}

	public static ContactChooserFragment newInstanceForCallLog(ICallRequestMode requestMode, CallLogEntry contact) {
		ContactChooserFragment frag = new ContactChooserFragment();
		frag.requestMode = requestMode;
		frag.callLogContact = contact;
		if(contact != null)
			frag.selectedNumber = contact.getDisplayNumber();
		return frag;
	}

	/**
	 * A non-null entry that is not a DirectoryContact throws ClassCastException here; a null entry
	 * leaves both fields null.
	 */
	public static ContactChooserFragment newInstanceForDirectoryEntry(ICallRequestMode requestMode, ListDataEntry contact) {
		ContactChooserFragment frag = new ContactChooserFragment();
		frag.requestMode = requestMode;
		frag.contactInfo = (DirectoryContact) contact;
		if(contact != null)
			frag.selectedNumber = frag.contactInfo.getPhoneNumber();
		return frag;
	}

	/**
	 * Both fields get the same value, so the display opens in dialed-number mode and the accept
	 * buttons are enabled for it.
	 */
	public static ContactChooserFragment newInstanceForNumber(ICallRequestMode requestMode, String newNumber) {
		ContactChooserFragment frag = new ContactChooserFragment();
		frag.requestMode = requestMode;
		frag.dialedNumber = newNumber;
		frag.selectedNumber = newNumber;
		return frag;
	}

	/**
	 * Changing the mode drops the current contact and number through resetSelection, then rebuilds
	 * the buttons, which also redraws the display; the views must already exist.
	 */
	public final void setRequestMode(ICallRequestMode rm) {
		this.requestMode = rm;
		resetSelection();
		updateActionButtons();
	}

	/**
	 * After the reset, a non-Contact entry leaves every source empty, so the display falls back to
	 * the selection prompt.
	 */
	public final void setContact(NamedEntry newContact) {
		resetSelection();
		if(newContact instanceof Contact) {
			this.xmppContact = (Contact) newContact;
			this.selectedNumber = ((Contact) newContact).getPrimaryNumber();
		}
		updateContactDisplay();
	}

	/**
	 * newContact must be non-null, since its display number is read straight away.
	 */
	public final void setCallLogEntry(CallLogEntry newContact) {
		resetSelection();
		this.selectedNumber = newContact.getDisplayNumber();
		this.callLogContact = newContact;
		updateContactDisplay();
	}

	/**
	 * The entry is cast before anything else, so a wrong type fails before any state is cleared.
	 */
	public final void setDirectoryEntry(ListDataEntry entry) {
		DirectoryContact newContact = (DirectoryContact) entry;
		resetSelection();
		this.selectedNumber = newContact.getPhoneNumber();
		this.contactInfo = newContact;
		updateContactDisplay();
	}

	public final void setNumber(String newNumber) {
		resetSelection();
		this.selectedNumber = newNumber;
		this.dialedNumber = newNumber;
		updateContactDisplay();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.incall_contact_chooser_fragment, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		titleView = (TextView) view.findViewById(R.id.title_mode);
		selectionView = (TextView) view.findViewById(R.id.selection_text);
		defaultView = (LinearLayout) view.findViewById(R.id.default_view);
		contactCard = (ScrollView) view.findViewById(R.id.contact_card);
		dialedNumberView = (TextView) view.findViewById(R.id.dialed_number);
		firstAcceptButton = (TextView) view.findViewById(R.id.first_accept_button);
		secondAcceptButton = (TextView) view.findViewById(R.id.second_accept_button);
		cancelButton = (TextView) view.findViewById(R.id.cancel_button);
		// Cancel only presses back; no call manager method is invoked.
		cancelButton.setOnClickListener(cancelListener);

		avatar = (ImageView) view.findViewById(R.id.avatar);
		nameView = (TextView) view.findViewById(R.id.name_view);
		statusText = (TextView) view.findViewById(com.google.android.gms.R.id.status_text);
		locationText = (TextView) view.findViewById(R.id.location_text);

		// Views of the contact card that this chooser does not use are hidden, as is the
		// conference row.
		view.findViewById(R.id.buddy_triangle).setVisibility(View.GONE);
		view.findViewById(R.id.own_message).setVisibility(View.GONE);
		confLayout = view.findViewById(R.id.conf_layout);
		confLayout.setVisibility(View.GONE);

		// The four typed rows share phoneClickListener, which tells them apart by view identity;
		// phoneLayout, used for call log entries, gets no listener, so tapping it changes nothing.
		workPhoneLayout = view.findViewById(R.id.work_phone_layout);
		workPhoneLayout.setOnClickListener(phoneClickListener);
		homePhoneLayout = view.findViewById(R.id.home_phone_layout);
		homePhoneLayout.setOnClickListener(phoneClickListener);
		mobilePhoneLayout = view.findViewById(R.id.mobile_phone_layout);
		mobilePhoneLayout.setOnClickListener(phoneClickListener);
		extPhoneLayout = view.findViewById(R.id.ext_phone_layout);
		extPhoneLayout.setOnClickListener(phoneClickListener);
		phoneLayout = view.findViewById(R.id.phone_layout);
		configurePhoneLayout(workPhoneLayout, R.string.work_phone);
		configurePhoneLayout(homePhoneLayout, R.string.personal_phone);
		configurePhoneLayout(mobilePhoneLayout, R.string.mobile_phone);
		configurePhoneLayout(extPhoneLayout, R.string.work_extension);
		configurePhoneLayout(phoneLayout, R.string.phone);

		// phoneLayout gets no checkmark view, so hideCheckmarks and the select methods never touch
		// it.
		workCheckView = workPhoneLayout.findViewById(R.id.check_image_view);
		homeCheckView = homePhoneLayout.findViewById(R.id.check_image_view);
		mobileCheckView = mobilePhoneLayout.findViewById(R.id.check_image_view);
		extCheckView = extPhoneLayout.findViewById(R.id.check_image_view);

		workPhoneNumberText = (TextView) workPhoneLayout.findViewById(R.id.phone_number_text);
		homePhoneNumberText = (TextView) homePhoneLayout.findViewById(R.id.phone_number_text);
		mobilePhoneNumberText = (TextView) mobilePhoneLayout.findViewById(R.id.phone_number_text);
		extPhoneNumberText = (TextView) extPhoneLayout.findViewById(R.id.phone_number_text);
		phoneLayoutNumberText = (TextView) phoneLayout.findViewById(R.id.phone_number_text);

		// Paired with removeResultListener in onDestroy; while registered, onXmppContactChanged
		// and onExtendedContactChanged can redraw the card.
		app.getContactManager().addResultListener(this);

		// Must run after every view above is bound, because it goes on into updateContactDisplay,
		// which uses all of them.
		updateActionButtons();

		if(getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).closeNavigationPanel();
	}

	/**
	 * Sets the row label and shows the button strip but hides the voice and video buttons, so the
	 * row only serves as a selectable entry.
	 */
	private static void configurePhoneLayout(View phoneLayout, int labelStringRes) {
		((TextView) phoneLayout.findViewById(R.id.phone_number_label)).setText(labelStringRes);
		phoneLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		phoneLayout.findViewById(R.id.voice_call_button).setVisibility(View.GONE);
		phoneLayout.findViewById(R.id.video_call_button).setVisibility(View.GONE);
	}

	/**
	 * Called before any select method, so at most one typed row shows a checkmark.
	 */
	private void hideCheckmarks() {
		workCheckView.setVisibility(View.GONE);
		homeCheckView.setVisibility(View.GONE);
		mobileCheckView.setVisibility(View.GONE);
		extCheckView.setVisibility(View.GONE);
	}

	/**
	 * A Contact with exactly one number is called at once, one with several gets a dialog listing
	 * them, and one with none leaves num null and shows a toast. For any other entry the key is
	 * used as the number. Example: two numbers give a two-item dialog and return without calling;
	 * the call happens when a row is tapped.
	 */
	public static void showForContact(Activity activity, NamedEntry contact) {
		String num = null;
		String name = null;
		if (contact instanceof Contact) {
			Contact buddy = (Contact) contact;
			ArrayList<PhoneNumber> nums = buddy.getAllNumbers();
			name = ContactNames.getContactName(buddy);
			if (nums.size() == 1)
				num = nums.get(0).toDialString();
			else if (nums.size() > 1) {
				ArrayList<CallMenuItem> items = new ArrayList<>();
				for (PhoneNumber n : nums)
					items.add(new CallMenuItem(n.toDialString()));
				ActionListAdapter adapter = new ActionListAdapter(activity, items);
				ListView numberList = new ListView(activity);
				numberList.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
				numberList.setDividerHeight(1);
				numberList.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
				numberList.setAdapter(adapter);
				CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(activity);
				builder.setTitle((CharSequence) name)
						.setCustomView(numberList)
						.setCancelable(true)
						.setCanceledOnTouchOutside();
				// The old dialog is dismissed before the static field is overwritten, so it is not
				// left showing without a reference.
				dismissChooser();
				chooserDialog = builder.create();
				// The listener closes this dialog through the static field, so it is attached only
				// once chooserDialog holds the new dialog.
				numberList.setOnItemClickListener(new ContactChooserItemClickListener(adapter, activity, name));
				chooserDialog.show();
				return;
			}
		} else {
			num = contact.getKey();
			name = contact.getName();
		}

		// isEmpty treats null and "" alike, so the zero-number case and an empty key both end in
		// the toast.
		if(TextUtils.isEmpty(num))
			ToastUtils.showShortToast(activity, activity.getString(R.string.nophonenumber));
		else
			placeCall(num, activity, name);
	}

	/**
	 * callLogInfo must be non-null; only an empty number is handled, with a toast.
	 */
	public static void showForCallLog(Activity activity, CallLogEntry callLogInfo) {
		String num = callLogInfo.getDisplayNumber();

		if(TextUtils.isEmpty(num))
			ToastUtils.showShortToast(activity, activity.getString(R.string.call_log_has_no_number));
		else
			placeCall(num, activity, ContactNames.getCallLogName(callLogInfo));
	}

	/**
	 * A non-null entry that is not a DirectoryContact throws ClassCastException on this cast.
	 */
	public static void showForDirectoryEntry(Activity activity, ListDataEntry entry) {
		DirectoryContact contactInfo = (DirectoryContact) entry;
		String num = contactInfo.getPhoneNumber();

		if(TextUtils.isEmpty(num))
			ToastUtils.showShortToast(activity, activity.getString(R.string.call_log_has_no_number));
		else
			placeCall(num, activity, ContactNames.getDirectoryName(contactInfo));
	}

	/**
	 * With no contact, the number itself is passed as the display name.
	 */
	public static void showForNumber(Activity activity, String num) {
		if(TextUtils.isEmpty(num))
			ToastUtils.showShortToast(activity, activity.getString(R.string.numberremind));
		else
			placeCall(num, activity, num);
	}

	/**
	 * Clearing the field after dismissing makes repeated calls a no-op.
	 */
	public static void dismissChooser(){
		if(chooserDialog != null)
		{
			chooserDialog.dismiss();
			chooserDialog = null;
		}
	}

	/**
	 * Package-private so ContactChooserItemClickListener can reuse it. Back is pressed first to
	 * leave the chooser, then the call manager receives the number, the activity and the name to
	 * show.
	 */
	static void placeCall(final String number, final Activity activity, final String contact) {
		activity.onBackPressed();
		ClientCommonApplication.getInstance().getCallManager().onNumberChosen(activity, number, contact);
	}

	/**
	 * Like the other accept listeners, it shows the selection prompt while no number is chosen,
	 * and otherwise goes back and passes selectedNumber to the call manager, here to add it to the
	 * conference.
	 */
	private View.OnClickListener conferenceListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(TextUtils.isEmpty(selectedNumber))
				Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
			else
			{
				getActivity().onBackPressed();
				app.getCallManager().onNumberChosenConference(getActivity(), selectedNumber);
			}
		}
	};

	/**
	 * Used for talk-first transfer: the call manager is asked to transfer after talking to the
	 * chosen number.
	 */
	private View.OnClickListener transferFirstListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(TextUtils.isEmpty(selectedNumber))
				ToastUtils.showShortToast(getActivity(), getString(R.string.selection_text));
			else
			{
				getActivity().onBackPressed();
				app.getCallManager().onNumberChosenTransferTalkFirst(getActivity(), selectedNumber);
			}
		}
	};

	/**
	 * Used for direct transfer: the chosen number goes to the call manager's direct transfer.
	 */
	private View.OnClickListener transferDirectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(TextUtils.isEmpty(selectedNumber))
				ToastUtils.showShortToast(getActivity(), getString(R.string.selection_text));
			else
			{
				getActivity().onBackPressed();
				app.getCallManager().onNumberChosenTransferDirect(getActivity(), selectedNumber);
			}
		}
	};

	/**
	 * Starts a new voice call to the chosen number.
	 */
	private View.OnClickListener newVoiceListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(TextUtils.isEmpty(selectedNumber))
				Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
			else
			{
				getActivity().onBackPressed();
				app.getCallManager().onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
			}
		}
	};

	/**
	 * Starts a new video call; it is attached only when the call manager reports video enabled.
	 */
	private View.OnClickListener newVideoListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(TextUtils.isEmpty(selectedNumber))
				Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
			else
			{
				getActivity().onBackPressed();
				app.getCallManager().onNumberChosenNewVideoCall(getActivity(), selectedNumber);
			}
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			getActivity().onBackPressed();
		}
	};

	@Override
	public void onDestroy()
	{
		// Removed before super.onDestroy so no contact callback reaches a fragment that is being
		// torn down.
		app.getContactManager().removeResultListener(this);
		super.onDestroy();
	}

	/**
	 * With call UI enabled, the request type chooses the buttons: 1 is a new call (voice, plus
	 * video when enabled), 2 is a transfer, 3 is a conference; the display is then refreshed. With
	 * call UI disabled, every part of the screen is hidden and the background made transparent.
	 */
	private void updateActionButtons()
	{
		if(ClientCommonApplication.getInstance().isCallUiEnabled()) {
			int titleString = -1;
			switch(requestMode.getRequestType())
			{
				case 1: // new call
					titleString = R.string.new_call;
					firstAcceptButton.setText(R.string.contextmenu_voicecall);
					firstAcceptButton.setOnClickListener(newVoiceListener);
					if(ClientCommonApplication.getInstance().getCallManager().isVideoEnabled()) {
						secondAcceptButton.setText(R.string.contextmenu_videocall);
						secondAcceptButton.setVisibility(View.VISIBLE);
						secondAcceptButton.setOnClickListener(newVideoListener);
					} else {
						secondAcceptButton.setVisibility(View.GONE);
					}
					break;
				case 2: // transfer
					// Call type 2 checks general background calls and type 1 checks XSI background
					// calls; any other call type leaves this false.
					boolean hasBackgroundCall = false;
					if(requestMode.getCallType() == 2)
						hasBackgroundCall = app.getCallManager().hasBackgroundCalls();
					else if(requestMode.getCallType() == 1)
						hasBackgroundCall = app.getCallManager().hasBackgroundXsiCalls();
					AppSettings settings = app.getSettings();
					boolean talkFirstTransferAvailable = settings.isTalkFirstTransferAvailable();
					boolean blindTransferAvailable = settings.isBlindTransferAvailable();
					// Example: with blind and talk-first both available and no background call,
					// the last branch shows Transfer plus a talk-first button; with a background
					// call, only direct Transfer is shown. With only blind available, direct
					// Transfer is shown whatever the background state.
					if((hasBackgroundCall && blindTransferAvailable) || (blindTransferAvailable && !talkFirstTransferAvailable)) {
						titleString = R.string.transfer_mode;
						firstAcceptButton.setText(R.string.transfer);
						firstAcceptButton.setOnClickListener(transferDirectListener);
						secondAcceptButton.setVisibility(View.GONE);
					} else if(!blindTransferAvailable && talkFirstTransferAvailable) {
						// Only talk-first is available: without a background call it is the single
						// button.
						if(!hasBackgroundCall) {
							titleString = R.string.transfer_mode;
							firstAcceptButton.setText(R.string.transfer_call_first);
							firstAcceptButton.setOnClickListener(transferFirstListener);
							secondAcceptButton.setVisibility(View.GONE);
						} else {
							titleString = R.string.transfer_mode;
						}
					} else {
						titleString = R.string.transfer_mode;
						firstAcceptButton.setText(R.string.transfer);
						firstAcceptButton.setOnClickListener(transferDirectListener);
						secondAcceptButton.setVisibility(View.VISIBLE);
						secondAcceptButton.setText(R.string.transfer_call_first);
						secondAcceptButton.setOnClickListener(transferFirstListener);
					}
					break;
				case 3: // conference
					titleString = R.string.conference_mode;
					firstAcceptButton.setText(R.string.btn_call_add_to_conference);
					firstAcceptButton.setOnClickListener(conferenceListener);
					secondAcceptButton.setVisibility(View.GONE);
					break;
			}
			this.titleView.setText(titleString);

			// Runs after the listeners are set, so the enabled state it applies acts on the
			// current buttons.
			updateContactDisplay();
		} else {
			// getView is non-null here because this method is only reached from onViewCreated or,
			// later, from setRequestMode.
			getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
			this.titleView.setVisibility(View.GONE);
			selectionView.setVisibility(View.GONE);
			defaultView.setVisibility(View.GONE);
			dialedNumberView.setVisibility(View.GONE);
			contactCard.setVisibility(View.GONE);
			firstAcceptButton.setVisibility(View.GONE);
			secondAcceptButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses one of three layouts in priority order: a dialed number, the prompt when no source
	 * is set, or the contact card for whichever source is set. It always finishes by enabling or
	 * disabling the accept buttons from selectedNumber.
	 */
	private void updateContactDisplay()
	{
		if(!TextUtils.isEmpty(dialedNumber)) {
			selectionView.setText(R.string.dial_number);
			dialedNumberView.setVisibility(View.VISIBLE);
			dialedNumberView.setText(dialedNumber);
			contactCard.setVisibility(View.GONE);
			defaultView.setVisibility(View.GONE);
		} else if(xmppContact == null && contactInfo == null && callLogContact == null) {
			selectionView.setText(R.string.selection_text);
			dialedNumberView.setVisibility(View.GONE);
			contactCard.setVisibility(View.GONE);
			defaultView.setVisibility(View.VISIBLE);
		} else {
			selectionView.setText(R.string.selection_number);
			contactCard.setVisibility(View.VISIBLE);
			dialedNumberView.setVisibility(View.GONE);
			defaultView.setVisibility(View.GONE);

			// Every optional row is hidden first, so rows shown for a previous contact do not
			// remain; each source branch then shows only its own rows.
			statusText.setVisibility(View.GONE);
			locationText.setVisibility(View.GONE);
			mobilePhoneLayout.setVisibility(View.GONE);
			homePhoneLayout.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.GONE);
			workPhoneLayout.setVisibility(View.GONE);
			extPhoneLayout.setVisibility(View.GONE);
			confLayout.setVisibility(View.GONE);

			if(xmppContact != null) {
				contactModel = new ContactModel(xmppContact);

				if(xmppContact != null) {
					Contact c = xmppContact;
					XmppContact presence;
					// Presence comes from the first JID looked up in the contact manager; if none
					// is found, it is built from the contact itself. A contact with no JIDs has
					// null presence, and the status line stays hidden.
					if(!c.getJids().isEmpty()) {
						presence = ClientCommonApplication.getInstance().getContactManager().findXmppContact((String) c.getJids().get(0));
						// not in the roster: build an entry from the contact itself
						if(presence == null) {
							ClientCommonApplication.getInstance().getContactManager();
							presence = ContactFactory.createXmppContact(c);
						}
					} else
						presence = null;
					if(presence != null && (presence.isSubscriptionToOrBoth() || presence.isSubscriptionRequested()))
						statusText.setVisibility(View.VISIBLE);
					// Contacts of type "conference" never show phone rows; other contacts show a
					// row for each non-empty number list.
					if(! "conference".equals(xmppContact.getType()) && !xmppContact.getWorkPhones().isEmpty())
						workPhoneLayout.setVisibility(View.VISIBLE);
					if(! "conference".equals(xmppContact.getType()) && !xmppContact.getExtNumbers().isEmpty())
						extPhoneLayout.setVisibility(View.VISIBLE);
					if(! "conference".equals(xmppContact.getType()) && !xmppContact.getMobilePhones().isEmpty())
						mobilePhoneLayout.setVisibility(View.VISIBLE);
					if(! "conference".equals(xmppContact.getType()) && !xmppContact.getHomePhones().isEmpty())
						homePhoneLayout.setVisibility(View.VISIBLE);
				} else {
					statusText.setVisibility(View.VISIBLE);
				}

				nameView.setText(ContactNames.getDisplayName(contactModel));

				// The location row is only updated while an activity is attached.
				if(getActivity() != null && !isDetached())
				{
					if(StringUtils.isBlank(contactModel.getLocation())) {
						locationText.setCompoundDrawables(null, null, null, null);
						locationText.setText("");
						locationText.setVisibility(View.GONE);
					} else {
						locationText.setCompoundDrawablesWithIntrinsicBounds(
								IconUtils.getTintedDrawable(R.drawable.profile_location, R.color.SecondaryText),
								null, null, null);
						locationText.setText(contactModel.getLocation());
						locationText.setVisibility(View.VISIBLE);
					}
				}

				// The avatar tag holds the URL being loaded, or null when the default avatar is
				// drawn.
				if(contactModel.hasDefaultAvatar() || contactModel.getAvatarUrl() == null) {
					this.avatar.setTag(null);
					DefaultAvatars.setDefaultAvatar(avatar, ContactNames.getAvatarName(contactModel));
				} else {
					this.avatar.setTag(contactModel.getAvatarUrl());
					ClientCommonApplication.getInstance().getImageLoader().loadAvatar(contactModel.getAvatarUrl(), this.avatar,
							ContactNames.getAvatarName(contactModel));
				}

				IconUtils.applyPresenceStatus(contactModel.getPresence(), statusText, 2, true);

				workPhoneNumberText.setText(contactModel.getWorkNumber());
				homePhoneNumberText.setText(contactModel.getHomeNumber());
				extPhoneNumberText.setText(contactModel.getExtNumber());
				mobilePhoneNumberText.setText(contactModel.getMobileNumber());

				// Preselection checks the stored default number against home, then extension, then
				// mobile, and otherwise picks work. Example: a default equal to the mobile number
				// checks the mobile row and sets selectedNumber to it. If home and mobile hold the
				// same number, home wins.
				hideCheckmarks();
				String defNum = xmppContact.getDefaultNumber();
				if(!StringUtils.isBlank(defNum)) {
					if(defNum.equals(contactModel.getHomeNumber()))
						selectHomeNumber();
					else if(defNum.equals(contactModel.getExtNumber()))
						selectExtNumber();
					else if(defNum.equals(contactModel.getMobileNumber()))
						selectMobileNumber();
					else
						selectWorkNumber();
				} else
					selectWorkNumber();
			} else if(contactInfo != null) {
				// Directory entries always show the work row and show the extension row only when
				// it is non-blank. No row is preselected here, so selectedNumber keeps the value
				// set by the factory or setter.
				contactModel = new ContactModel(contactInfo);
				workPhoneLayout.setVisibility(View.VISIBLE);
				if(!StringUtils.isBlank(contactInfo.getExtension()))
					extPhoneLayout.setVisibility(View.VISIBLE);
				nameView.setText(ContactNames.getDisplayName(contactModel));
				DefaultAvatars.setDefaultAvatar(this.avatar, ContactNames.getAvatarName(contactModel));
				workPhoneNumberText.setText(contactModel.getWorkNumber());
				extPhoneNumberText.setText(contactModel.getExtNumber());
			} else if(callLogContact != null) //CallLog node
			{
				// Call log entries use the single generic row with no checkmark, take their avatar
				// from the call history, and always clear the location row.
				contactModel = new ContactModel(callLogContact);
				phoneLayout.setVisibility(View.VISIBLE);
				nameView.setText(ContactNames.getDisplayName(contactModel));
				CallHistoryManager.populateAvatar((CallLogEntry) contactModel.getSource(), avatar);
				phoneLayoutNumberText.setText(contactModel.getWorkNumber());
				locationText.setCompoundDrawables(null, null, null, null);
				locationText.setText("");
				locationText.setVisibility(View.GONE);
			}
		}

		// Empty covers both null and the "" left by resetSelection; disabled buttons are also
		// dimmed to half opacity.
		if(TextUtils.isEmpty(selectedNumber))
		{
			firstAcceptButton.setEnabled(false);
			firstAcceptButton.setAlpha(0.5f);
			secondAcceptButton.setEnabled(false);
			secondAcceptButton.setAlpha(0.5f);
		}
		else
		{
			firstAcceptButton.setEnabled(true);
			firstAcceptButton.setAlpha(1.0f);
			secondAcceptButton.setEnabled(true);
			secondAcceptButton.setAlpha(1.0f);
		}
	}

	/**
	 * For an XMPP contact, the tapped number is stored as its default, so the next redraw (for
	 * example after a contact change) preselects the same row.
	 */
	View.OnClickListener phoneClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCheckmarks();
				if(v.equals(workPhoneLayout))
					selectWorkNumber();
				else if(v.equals(homePhoneLayout))
					selectHomeNumber();
				else if(v.equals(mobilePhoneLayout))
					selectMobileNumber();
				else if(v.equals(extPhoneLayout))
					selectExtNumber();

				if(!StringUtils.isBlank(selectedNumber) && xmppContact != null)
					xmppContact.setDefaultNumber(selectedNumber);
			}
		};

	/**
	 * Like the other select methods, it needs contactModel from the latest updateContactDisplay
	 * and sets selectedNumber to that row's number.
	 */
	private void selectMobileNumber() {
		mobileCheckView.setVisibility(View.VISIBLE);
		selectedNumber = contactModel.getMobileNumber();
	}

	private void selectExtNumber() {
		extCheckView.setVisibility(View.VISIBLE);
		selectedNumber = contactModel.getExtNumber();
	}

	private void selectHomeNumber() {
		homeCheckView.setVisibility(View.VISIBLE);
		selectedNumber = contactModel.getHomeNumber();
	}

	private void selectWorkNumber() {
		workCheckView.setVisibility(View.VISIBLE);
		selectedNumber = contactModel.getWorkNumber();
	}

	/**
	 * Sets strings to "" rather than null; every reader uses isEmpty or isBlank, which treat both
	 * alike.
	 */
	private void resetSelection()
	{
		selectedNumber = "";
		dialedNumber = "";
		xmppContact = null;
		contactInfo = null;
		callLogContact = null;
	}

	@Override
	protected final View getDefaultFocusView() { return null; }

	@Override
	public final void onFocusReady() {
		// Rebuilds the activity's options menu once this fragment has focus.
		if(getActivity() != null)
			getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		final Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			if (hidden)
				((MainActivity) activity).openNavigationPanel();
			else
				((MainActivity) activity).closeNavigationPanel();
		}
	}

	@Override
	public final void onXmppContactChanged(final XmppContact result) {
		// Matches on the contact's first JID, then fetches the current contact from the store by
		// id before redrawing. The redraw is posted through runOnUiThreadIfAttached because it
		// changes views.
		if(xmppContact != null
				&& !xmppContact.getJids().isEmpty()
				&& ((String) xmppContact.getJids().get(0)).equals(result.getJid())) {
			xmppContact = app.getContactManager().getContactStore().findContact(xmppContact.getId());
			runOnUiThreadIfAttached(new Runnable()
			{
				@Override
				public void run()
				{
					updateContactDisplay();
				}
			});
		}
	}

	@Override
	public final void onExtendedContactChanged(final Contact result) {
		// The match uses Contact.equals, and the received object replaces the stored one before
		// the redraw.
		if(ContactChooserFragment.this.xmppContact != null && ContactChooserFragment.this.xmppContact.equals(result)) {
			ContactChooserFragment.this.xmppContact = result;
			runOnUiThreadIfAttached(new Runnable()
			{
				@Override
				public void run()
				{
					updateContactDisplay();
				}
			});
		}
	}
}
