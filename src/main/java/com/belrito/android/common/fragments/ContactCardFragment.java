/*
 * Shows one contact card for any of four kinds of source (an addressbook Contact, an XmppContact,
 * a DirectoryContact from directory search, or a CallLogEntry), all held in the shared
 * contactDetails field, and offers calling, chat, SMS, room calls, favorites, subscription and
 * removal for it. The factory methods or the update* methods replace contactDetails, and
 * initContactData then runs updateViews for the rows that depend on the type and populateDetails
 * for the shared rows; both need the views bound in onCreateView first. Background threads and
 * AsyncTasks resolve addressbook matches, directory data and bridge numbers, then return to the UI
 * thread and check that the fragment is still attached. Contact manager callbacks re-sync the card
 * through syncContactInfo while it is registered, from onCreateView until onDestroy.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.adapters.EmailListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.callbacks.LifecycleListener;
import com.belrito.android.common.callbacks.NameListener;
import com.belrito.android.common.callbacks.ResultListener;
import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.callbacks.TextListener;
import com.belrito.android.common.callbacks.ViewListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.common.tasks.ContactSaveTask;
import com.belrito.android.common.ui.PhoneTypeLabels;
import com.belrito.android.common.avatar.ContactAvatarLoader;
import com.belrito.android.common.avatar.DefaultAvatars;
import com.belrito.android.common.avatar.StoredAvatarLoader;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.CallEventListener;
import com.belrito.android.common.view.listener.DirectoryInfoListener;
import com.belrito.android.contacts.ContactFactory;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.log.AccessibilityHelper;
import com.belrito.android.log.Logger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.ContactEmail;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.extended.PhoneNumber;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.welmelin.android.common.util.ContactNames;
import com.welmelin.android.common.util.CopyTextLongClickListener;
import com.welmelin.android.common.util.IconUtils;
import com.welmelin.android.common.util.LocalContactHelper;
import com.welmelin.android.common.util.SmsHelper;
import com.smartucone.android.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Acts as the click listener for the chat, SMS, room, favorite, add and status views, and as a
 * listener on the contact manager. Call and video buttons go through actionClickListener instead.
 * The NameListener and TextListener interfaces add no methods that are overridden here.
 */
public class ContactCardFragment extends ContactBaseFragment implements View.OnClickListener, NameListener,
		ResultListener, LifecycleListener, TextListener, DirectoryInfoListener {

	private static final String logTag = Logger.getUiTag(ContactCardFragment.class);

	private TextView nameView;
	/**
	 * Shows the hunt group name in the header. populateDetails shows it only when the config
	 * enables hunt group names and the name is not blank.
	 */
	private TextView huntGroupNameView;

	/**
	 * Holds the call buttons of the room row. It is bound in onCreateView but only made visible or
	 * invisible by BridgeIdLookupTask once a bridge lookup has finished.
	 */
	private LinearLayout myRoomButtons;
	private TextView locationView;
	private TextView statusView;
	private ImageView chatActionIcon;
	private ImageView smsActionIcon;
	private ImageView addToContactsIcon;
	private ImageView addToImIcon;
	/**
	 * Receives the avatar image. Its tag is set to the avatar URL, or to null for a default
	 * avatar, before each load starts.
	 */
	private ImageView avatarView;
	private TextView personalStatusView;
	/**
	 * Shown next to the status message only when there is one. It is set INVISIBLE rather than
	 * GONE, so the header keeps its layout.
	 */
	private View buddyTriangle;

	/**
	 * Custom view that renders the directory fields of the contactDetails it is given. This
	 * fragment is its listener, so onEmailClicked can receive email taps from it.
	 */
	private UserDirectoryInfo userDirectoryInfo;
	private TextView mobileLabel;
	private TextView homeLabel;
	private TextView extensionLabel;
	private TextView workPhoneLabel;
	private TextView myRoomLabel;
	private TextView myRoomNumberText;
	private TextView workNumberText;
	private TextView webUrlNumberText;
	private TextView extensionNumberText;
	private TextView conferenceLabel;
	private TextView conferencePin1Label;
	private TextView conferencePin2Label;
	private TextView conferenceNumberText;
	private TextView conferencePin1Text;
	private TextView conferencePin2Text;
	private TextView imLabel;
	private TextView chatNumberText;
	private TextView addToImLabel;

	private TextView mobileNumberText;
	private TextView homeNumberText;
	private TextView callLogLabel;
	private TextView callLogTime;
	private TextView callLogHuntGroup;
	private TextView smsLabel;
	private TextView webUrlLabel;

	private LinearLayout addToImLayout;
	private View mobileLayout;
	private View homeLayout;

	private TextView favoriteLabel;
	private ImageView favoriteActionIcon;

	private View favoriteLayout;
	private TextView addToContactsLabel;
	private LinearLayout addToContactsLayout;
	private View extensionLayout;

	private LinearLayout focusPoolLayout;

	private Toolbar toolbar;

	private View extensionCallButton;
	private View extensionVideoButton;

	private View myRoomLayout;
	private View myRoomCallButton;

	private View actionsLayout;

	private TextView roomLabel;
	private TextView chatLabel;

	private TextView callLabel;

	private View workCallButton;
	private View workVideoButton;
	private View conferenceCallButton;
	private View conferenceVideoButton;

	private View homeCallButton;
	private View homeVideoButton;

	private View mobileCallButton;
	private View mobileVideoButton;
	private View workLayout;
	private View conferenceLayout;
	/**
	 * Application context taken in onCreate. It outlives the activity and is used for toasts,
	 * colors and the email adapter.
	 */
	private Context context;

	private ScrollView scrollView;

	/**
	 * Only set by ContactRemovalTask.onPreExecute. onDestroy dismisses it through
	 * dismissProgressDialog, so a removal still running when the fragment goes away does not leave
	 * the dialog on screen.
	 */
	private ProgressDialog progressDialog;

	private ListView emailList;

	private View callLogInfoLayout;

	private View chatLayout;

	private View smsLayout;

	private View webUrlLayout;

	/**
	 * Created when the fragment is built, so posted runnables run on the looper of that thread.
	 * syncContactInfo uses it to defer initContactData.
	 */
	private Handler handler = new Handler();

	/**
	 * One shared listener set on every number and text row, so each of them can be long-pressed to
	 * copy its text.
	 */
	private CopyTextLongClickListener longClickListener = new CopyTextLongClickListener();

	/**
	 * The last add-to-IM task started from onClick. onDestroy aborts it. Each new add replaces the
	 * reference, so only the latest task is aborted.
	 */
	ContactSaveTask contactSearchTask;

	/**
	 * The single piece of state behind the whole card. Its wrapped contact is one of the four
	 * source types, and initContactData and syncContactInfo may swap it in place for a better
	 * match.
	 */
	private ContactDetails contactDetails;

	/**
	 * Told through onCallLogRemoved when the shown call log entry is removed from the menu. It is
	 * null for cards that do not come from the call history.
	 */
	private ViewListener callLogListener;

	/**
	 * Loads avatars of local directory contacts. avatarFetcher loads avatars from a stored URL for
	 * named entries. Both are taken from the application in onCreate.
	 */
	private ContactAvatarLoader avatarLoader;

	private StoredAvatarLoader avatarFetcher;

	/**
	 * Number found for the shown directory contact's bridge by BridgeIdLookupTask. An empty string
	 * means the lookup found nothing. A room call dials it only when it differs from the bridge
	 * id; otherwise a SIP URL is built.
	 */
	private String resolvedNumber;

	public ContactCardFragment() {
		super();
	}

	/**
	 * Lets callers skip rebuilding the card when the same contact is picked again. It returns true
	 * only when both objects are non-null, are of the same one of the four source types, and are
	 * equal by equals. Mixed types, such as a Contact against an XmppContact for the same person,
	 * always count as different.
	 */
	public final boolean isShowingContact(Object newContact) {
		boolean result = false;

		Object currentContact = null;
		if (contactDetails != null) {
		    currentContact = contactDetails.getContact();
		}

		// Make sure that currentContactDetails is not null in case the activity
		// already left.
		if (currentContact != null && newContact != null) {
			if ((currentContact instanceof Contact && newContact instanceof Contact)
					|| (currentContact instanceof XmppContact && newContact instanceof XmppContact)
					|| (currentContact instanceof DirectoryContact && newContact instanceof DirectoryContact)
					|| (currentContact instanceof CallLogEntry && newContact instanceof CallLogEntry)) {
				result = currentContact.equals(newContact);
			}
		}

		return result;
	}

	/**
	 * The three factory methods all go through createFragment. They differ only in how the
	 * ContactDetails is built and in whether a call log listener is kept.
	 */
	public static ContactCardFragment newInstanceForContact(NamedEntry contact, CallEventListener callEventListener) {
		return createFragment(new ContactDetails(contact), callEventListener, null);
	}

	/**
	 * Create a new contact card.
	 * 
	 * @param contactInfo
	 *            The contact info to be shown.
	 */
	public static ContactCardFragment newInstanceForDirectoryEntry(ListDataEntry contactInfo,
			CallEventListener callEventListener) {
		// The entry is cast to DirectoryContact, so any other ListDataEntry subtype throws
		// ClassCastException here.
		return createFragment(new ContactDetails((DirectoryContact) contactInfo), callEventListener, null);
	}

	/**
	 * Create a new contact card.
	 * 
	 * @param callLog
	 *            The call log entry to be shown.
	 * @param callLogChangedListener
	 *            The listener to be registered.
	 */
	public static ContactCardFragment newInstanceForCallLog(CallLogEntry callLog, ViewListener callLogChangedListener,
			CallEventListener callEventListener) {
		return createFragment(new ContactDetails(callLog), callEventListener, callLogChangedListener);
	}

	/**
	 * Stores the details and listeners directly in fields. Nothing is put in the fragment's
	 * arguments bundle, so these values exist only in this instance. A null listener is skipped.
	 */
	private static ContactCardFragment createFragment(ContactDetails contactDetails, CallEventListener callEventListener, ViewListener callLogChangedListener) {
        ContactCardFragment contactCardFragment = new ContactCardFragment();

        contactCardFragment.contactDetails = contactDetails;

        if (callEventListener != null) {
            contactCardFragment.addCallEventListener(callEventListener);
        }

        if (callLogChangedListener != null) {
            contactCardFragment.callLogListener = callLogChangedListener;
        }

        return contactCardFragment;
    }

	/**
	 * Set the contact for this card.
	 * 
	 * @param contact
	 */
	public final void updateContact(final NamedEntry contact) {
		// Unlike updateDirectoryEntry, this always rebuilds, even for the same contact, and it also
		// starts the directory update.
		contactDetails = new ContactDetails(contact);
		// initContactData does nothing until the fragment has an activity, so a call made before
		// attachment only stores the new details. onCreateView later renders them.
		initContactData();
		updateContactFromDirectory();
		refreshMenu();

		scrollToTop();
	}

	/**
	 * Set the contact info for this card.
	 * 
	 * @param contactInfo
	 */
	public final void updateDirectoryEntry(final ListDataEntry entry) {
		// The card is rebuilt only when it shows a different DirectoryContact instance (compared
		// with !=, not equals). The menu is refreshed and the card scrolled to the top on every
		// call.
		final DirectoryContact contactInfo = (DirectoryContact) entry;
		if (contactDetails == null || contactDetails.getContact() != contactInfo) {
			// Clears the number resolved for the previous contact's bridge, so a room call made
			// before the new BridgeIdLookupTask finishes does not dial the old number.
			resolvedNumber = "";

			contactDetails = new ContactDetails(contactInfo);
			initContactData();
		}

		refreshMenu();

		scrollToTop();
	}

	/**
	 * Scrolls after a 200 ms delay so that the rows shown or hidden by the latest update have been
	 * laid out first. With no view yet (scrollView null) it does nothing.
	 */
	private void scrollToTop() {
		// Scroll to top on next process cycle.
		if (scrollView != null) {
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_UP);
				}
			}, 200);
		}
	}

	/**
	 * Set the call log info for this card.
	 * 
	 * @param callLog
	 */
	public final void updateCallLogEntry(final CallLogEntry callLog, ViewListener callLogListener) {
		// The listener is replaced on every call, even when the same entry is shown again and the
		// card is not rebuilt.
		this.callLogListener = callLogListener;

		if (contactDetails == null || contactDetails.getContact() != callLog) {
			contactDetails = new ContactDetails(callLog);
			initContactData();
		}

		refreshMenu();

		scrollToTop();
	}

	/**
	 * Handles the voice and video buttons of each number row and the call label in the actions
	 * bar. The clicked view selects the number, and each of the five video buttons selects video.
	 * Nothing is dialed when no number resolves to a non-empty string.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			CallHelper callHelper = new CallHelper(getActivity());

			// Checking whether it's a video call.
			boolean isVideoCall = v == conferenceVideoButton || v == extensionVideoButton
					|| v == homeVideoButton || v == mobileVideoButton
					|| v == workVideoButton;

			String dialString = "";

			List<PhoneNumber> numbers = null;
			Object contact = null;
			if (contactDetails != null) {
				contact = contactDetails.getContact();
			}

			// For a Contact the row chooses one of its number lists and the first entry is dialed.
			// When that list is null or empty, which includes the call label case, the contact's
			// plain phone number is dialed instead.
			if (contact instanceof Contact) {

				if (v == conferenceCallButton || v == conferenceVideoButton) {
					// conference number.
					numbers = ((Contact) contact).getConfNumbers();
				} else if (v == extensionCallButton || v == extensionVideoButton) {
					numbers = ((Contact) contact).getExtNumbers();
				} else if (v == homeCallButton || v == homeVideoButton) {
					// personal phone number.
					numbers = ((Contact) contact).getHomePhones();
				} else if (v == mobileCallButton || v == mobileVideoButton) {
					// mobile phone number.
					numbers = ((Contact) contact).getMobilePhones();
				} else if (v == workCallButton || v == workVideoButton) {
					// work phone number.
					numbers = ((Contact) contact).getWorkPhones();
				} else if (v == callLabel) {
					((Contact) contact).getPrimaryNumber();
				}

				if (numbers == null || numbers.isEmpty()) {
					dialString = ((Contact) contact).getPhoneNumber();
				} else {
					dialString = numbers.get(0).getNumber();
				}
			} else if (contact instanceof XmppContact) {
			    dialString = ((XmppContact) contact).getPhoneNumber();
			} else if (contact instanceof DirectoryContact) {
			    if (v == mobileCallButton || v == mobileVideoButton) {
			        dialString = ((DirectoryContact) contact).getMobileNumber();
			    } else if (v == extensionCallButton || v == extensionVideoButton) {
			        dialString = ((DirectoryContact) contact).getExtension();
			    } else if (v == workCallButton || v == workVideoButton) {
			        dialString = getPreferredNumber((DirectoryContact) contact);
			    } else if (v == callLabel) {
			        dialString = ((DirectoryContact) contact).getPhoneNumber();
			    }
			} else {
				if (contact instanceof CallLogEntry) {
					CallLogEntry contactToBeDialled = (CallLogEntry) contact;
					dialString = contactToBeDialled.getNumber();
				}
			}

			if (!TextUtils.isEmpty(dialString)) {
				if (isVideoCall) {
					callHelper.makeVideoCall(dialString);
				} else {
					callHelper.makeVoiceCall(dialString);
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept, rather than the activity, because it outlives
		// configuration changes. It is read before the login check, so getActivity must be
		// non-null here.
		context = getActivity().getApplicationContext();

		avatarLoader = ClientCommonApplication.getInstance().getContactAvatarLoader();

		avatarFetcher = ClientCommonApplication.getInstance().getStoredAvatarLoader();

		// Check the login state
		if (!ClientCommonApplication.getInstance().isLoggedIn() && !SessionUtils.isLoginInProgress()) {
			getActivity().finish();
			return;
		}

		// Set the menu.

		if (ClientCommonApplication.getInstance().isDualPane()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.xmppbuddy_contact_fragment, container, false);

		/* Initialize the controls and setup any listeners. */
		scrollView = (ScrollView) rootView.findViewById(R.id.contactcard);

		focusPoolLayout = (LinearLayout) rootView.findViewById(R.id.focusPool);

		// In single-pane mode the fragment owns a visible toolbar. Its menu clicks go to
		// onOptionsItemSelected, so both modes share one handler, and its navigation icon acts as
		// Back when an activity is attached.
		if (!ClientCommonApplication.getInstance().isDualPane()) {
			toolbar = (Toolbar) rootView.findViewById(R.id.tool_bar);
			toolbar.inflateMenu(R.menu.contactcard);
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					return onOptionsItemSelected(menuItem);
				}
			});

			toolbar.collapseActionView();
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.onBackPressed();
					}
				}
			});
		}

		Logger.logDefault(logTag, "onInitControls()#started");

		actionsLayout = rootView.findViewById(R.id.contact_actions);
		actionsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ControlBackground));

		callLogInfoLayout = rootView.findViewById(R.id.call_log_info_layout);
		callLogLabel = (TextView) callLogInfoLayout.findViewById(R.id.call_log_label);
		callLogTime = (TextView) callLogInfoLayout.findViewById(R.id.call_log_time);
		callLogHuntGroup = (TextView) callLogInfoLayout.findViewById(R.id.call_log_hunt_group);

		conferenceLayout = rootView.findViewById(R.id.conf_layout);
		((ViewStub) conferenceLayout.findViewById(R.id.conference_stub)).inflate();

		homeLayout = rootView.findViewById(R.id.home_layout);
		workLayout = rootView.findViewById(R.id.work_layout);
		mobileLayout = rootView.findViewById(R.id.mobile_layout);

		emailList = (ListView) rootView.findViewById(R.id.email_listview);

		myRoomLayout = rootView.findViewById(R.id.my_room_call_layout);
		extensionLayout = rootView.findViewById(R.id.extension_layout);
		webUrlLayout = rootView.findViewById(R.id.weburl_layout);
		chatLayout = rootView.findViewById(R.id.chat_layout);
		smsLayout = rootView.findViewById(R.id.send_sms_mms_layout);
		favoriteLayout = rootView.findViewById(R.id.favorite_layout);

		userDirectoryInfo = (UserDirectoryInfo) rootView.findViewById(R.id.user_directory_info_layout);
		// Set before initContactData runs, so userDirectoryInfo can report email taps back through
		// onEmailClicked.
		userDirectoryInfo.setListener(this);

		// Each number row uses the same included layout with a buttons_layout child. The button
		// strips are turned on here and hidden again per button in updateViews. The room row's
		// strip is only kept in myRoomButtons, for BridgeIdLookupTask.
		conferenceLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		homeLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		workLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		mobileLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		extensionLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		myRoomButtons = (LinearLayout) myRoomLayout.findViewById(R.id.buttons_layout);
		chatLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

		addToImLayout = (LinearLayout) rootView.findViewById(R.id.add_to_im_buddies_layout);
		addToContactsLayout = (LinearLayout) rootView.findViewById(R.id.add_to_contacts_layout);

		avatarView = (ImageView) rootView.findViewById(R.id.avatar);

		personalStatusView = (TextView) rootView.findViewById(com.google.android.gms.R.id.status_text);

		buddyTriangle = rootView.findViewById(R.id.buddy_triangle);

		rootView.findViewById(R.id.own_message).setVisibility(View.GONE);

		workPhoneLabel = (TextView) workLayout.findViewById(R.id.phone_number_label);
		extensionLabel = (TextView) extensionLayout.findViewById(R.id.phone_number_label);
		myRoomLabel = (TextView) myRoomLayout.findViewById(R.id.phone_number_label);
		mobileLabel = (TextView) mobileLayout.findViewById(R.id.phone_number_label);
		homeLabel = (TextView) homeLayout.findViewById(R.id.phone_number_label);
		conferenceLabel = (TextView) conferenceLayout.findViewById(R.id.phone_number_label);
		conferencePin1Label = (TextView) conferenceLayout.findViewById(R.id.pin1_text);
		conferencePin2Label = (TextView) conferenceLayout.findViewById(R.id.pin2_text);
		imLabel = (TextView) chatLayout.findViewById(R.id.phone_number_label);
		addToImLabel = (TextView) addToImLayout.findViewById(R.id.action_text_view);
		addToContactsLabel = (TextView) addToContactsLayout.findViewById(R.id.action_text_view);
		smsLabel = (TextView) smsLayout.findViewById(R.id.action_text_view);
		webUrlLabel = (TextView) webUrlLayout.findViewById(R.id.phone_number_label);
		favoriteLabel = (TextView) favoriteLayout.findViewById(R.id.action_text_view);

		chatNumberText = (TextView) chatLayout.findViewById(R.id.phone_number_text);

		chatNumberText.setOnLongClickListener(longClickListener);

		nameView = (TextView) rootView.findViewById(R.id.name_view);
		nameView.setOnLongClickListener(longClickListener);

		huntGroupNameView = (TextView) rootView.findViewById(R.id.hg_name_view);
		huntGroupNameView.setOnLongClickListener(longClickListener);

		locationView = (TextView) rootView.findViewById(R.id.location_text);
		locationView.setOnLongClickListener(longClickListener);

		statusView = (TextView) rootView.findViewById(R.id.free_text);
		statusView.setOnLongClickListener(longClickListener);
		statusView.setOnClickListener(this);

		conferenceNumberText = (TextView) conferenceLayout.findViewById(R.id.phone_number_text);

		conferenceNumberText.setOnLongClickListener(longClickListener);

		conferencePin1Text = (TextView) conferenceLayout.findViewById(R.id.conf_pin1);
		conferencePin1Text.setOnLongClickListener(longClickListener);

		conferencePin2Text = (TextView) conferenceLayout.findViewById(R.id.conf_pin2);
		conferencePin2Text.setOnLongClickListener(longClickListener);

		homeNumberText = (TextView) homeLayout.findViewById(R.id.phone_number_text);
		homeNumberText.setOnLongClickListener(longClickListener);

		workNumberText = (TextView) workLayout.findViewById(R.id.phone_number_text);

		workNumberText.setOnLongClickListener(longClickListener);

		mobileNumberText = (TextView) mobileLayout.findViewById(R.id.phone_number_text);

		mobileNumberText.setOnLongClickListener(longClickListener);

		extensionNumberText = (TextView) extensionLayout.findViewById(R.id.phone_number_text);

		extensionNumberText.setOnLongClickListener(longClickListener);

		myRoomNumberText = (TextView) myRoomLayout.findViewById(R.id.phone_number_text);
		myRoomNumberText.setOnLongClickListener(longClickListener);

		webUrlNumberText = (TextView) webUrlLayout.findViewById(R.id.phone_number_text);
		webUrlNumberText.setOnLongClickListener(longClickListener);

		conferenceCallButton = conferenceLayout.findViewById(R.id.voice_call_button);
		conferenceCallButton.setOnClickListener(actionClickListener);

		conferenceVideoButton = conferenceLayout.findViewById(R.id.video_call_button);
		conferenceVideoButton.setOnClickListener(actionClickListener);

		homeCallButton = homeLayout.findViewById(R.id.voice_call_button);
		homeCallButton.setOnClickListener(actionClickListener);

		homeVideoButton = homeLayout.findViewById(R.id.video_call_button);
		homeVideoButton.setOnClickListener(actionClickListener);

		workCallButton = workLayout.findViewById(R.id.voice_call_button);
		workCallButton.setOnClickListener(actionClickListener);

		workVideoButton = workLayout.findViewById(R.id.video_call_button);
		workVideoButton.setOnClickListener(actionClickListener);

		mobileCallButton = mobileLayout.findViewById(R.id.voice_call_button);
		mobileCallButton.setOnClickListener(actionClickListener);

		mobileVideoButton = mobileLayout.findViewById(R.id.video_call_button);
		mobileVideoButton.setOnClickListener(actionClickListener);

		extensionCallButton = extensionLayout.findViewById(R.id.voice_call_button);

		extensionCallButton.setOnClickListener(actionClickListener);

		myRoomCallButton = myRoomLayout.findViewById(R.id.voice_call_button);
		// The room call button goes to this.onClick rather than actionClickListener, because a
		// room call builds a ConferenceNumber or SIP URL instead of dialing a plain number.
		myRoomCallButton.setOnClickListener(this);

		extensionVideoButton = extensionLayout.findViewById(R.id.video_call_button);
		extensionVideoButton.setOnClickListener(actionClickListener);

		callLabel = (TextView) actionsLayout.findViewById(R.id.callLabel);
		callLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				IconUtils.tintedButtonIcon(R.drawable.contactcard_call, R.color.PrimaryButton), null, null);
		callLabel.setOnClickListener(actionClickListener);

		// favorite
		favoriteActionIcon = (ImageView) favoriteLayout.findViewById(R.id.action_button);
		// Starts in the "favorite on" state. populateDetails sets the real icon, description and
		// label for each contact.
		favoriteActionIcon.setImageResource(R.drawable.action_contactcard_favorite_on);
		favoriteActionIcon.setContentDescription(ClientCommonApplication.getInstance().getString(
				R.string.remove_from_favorites));
		favoriteActionIcon.setOnClickListener(this);

		roomLabel = (TextView) actionsLayout.findViewById(R.id.roomLabel);
		roomLabel.setOnClickListener(this);

		// The chat row reuses the voice_call_button slot of the shared row layout, with a chat
		// icon and a chat description.
		chatActionIcon = (ImageView) chatLayout.findViewById(R.id.voice_call_button);
		chatActionIcon.setImageResource(R.drawable.contactcard_chat);
		chatActionIcon.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_start_chat));
		chatActionIcon.setOnClickListener(this);

		chatLabel = (TextView) actionsLayout.findViewById(R.id.chatLabel);
		chatLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				IconUtils.tintedButtonIcon(R.drawable.contactcard_chat, R.color.PrimaryButton), null, null);
		chatLabel.setOnClickListener(this);

		smsActionIcon = (ImageView) smsLayout.findViewById(R.id.action_button);
		smsActionIcon.setImageResource(R.drawable.contactcard_sms);
		smsActionIcon.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.send_personal_sms));
		smsActionIcon.setOnClickListener(this);

		addToImIcon = (ImageView) addToImLayout.findViewById(R.id.action_button);
		addToImIcon.setImageResource(R.drawable.contactcard_add_contact);
		addToImIcon.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_add_to_contacts));
		addToImIcon.setOnClickListener(this);

		addToContactsIcon = (ImageView) addToContactsLayout.findViewById(R.id.action_button);
		addToContactsIcon.setImageResource(R.drawable.contactcard_add_contact);
		addToContactsIcon.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_addcontact));
		addToContactsIcon.setOnClickListener(this);

		// Registered here and removed in onDestroy. From this point on, contact changes can call
		// syncContactInfo even while the card is hidden.
		ClientCommonApplication.getInstance().getContactManager().addLifecycleListener((LifecycleListener) this);

		ClientCommonApplication.getInstance().getContactManager().addResultListener((ResultListener) this);

		Logger.logNotice(logTag, "onInitControls()#finished");

		Logger.logDefault(logTag, "onInitData()#started");

		// Initialize the UI.
		initContactData();

		// Update the details.
		showContact(contactDetails);

		// Update or create the contact info
		updateContactFromDirectory();

		Logger.logNotice(logTag, "onInitData()#finished");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A second scroll after the view is attached. The one queued by the update methods is
		// skipped while scrollView is still null.
		scrollToTop();
	}

	/**
	 * Hands the contact to the matching on...Shown callback according to its type. NamedEntry is
	 * tested first. Null details, or a contact of any other type, do nothing.
	 */
	private void showContact(ContactDetails details) {
		Object contact = null;
		if (details != null) {
		    contact = details.getContact();
		}

		if (contact instanceof NamedEntry) {
			onContactShown((NamedEntry) contact);
		} else if (contact instanceof DirectoryContact) {
			onDirectoryContactShown((DirectoryContact) contact);
		} else if (contact instanceof CallLogEntry) {
			onCallLogShown((CallLogEntry) contact);
		}
	}

	/**
	 * Sets up the parts of the card that depend on the type: call and video button visibility, the
	 * work phone label, the email list, the call log header and the bridge lookup. It runs only
	 * while an activity is attached. populateDetails, run after it, sets the rows shared by all
	 * types.
	 */
	private void updateViews() {
		if (getActivity() != null) {
			// call it to invalidate the menu.
			refreshMenu();

			Object contact = null;
			if (contactDetails != null) {
			    contact = contactDetails.getContact();
			}

			// Without a calling license every call button is made INVISIBLE, so the rows keep
			// their width, and the video buttons and call label are removed. With a license, the
			// video buttons also depend on the video setting.
			if (LicenseManager.getInstance().isCallingAllowed()) {
				conferenceCallButton.setVisibility(View.VISIBLE);
				homeCallButton.setVisibility(View.VISIBLE);
				workCallButton.setVisibility(View.VISIBLE);
				mobileCallButton.setVisibility(View.VISIBLE);
				extensionCallButton.setVisibility(View.VISIBLE);
				if (ClientCommonApplication.getInstance().getCallSettings().isVideoEnabled()) {
					conferenceVideoButton.setVisibility(View.VISIBLE);
					homeVideoButton.setVisibility(View.VISIBLE);
					workVideoButton.setVisibility(View.VISIBLE);
					mobileVideoButton.setVisibility(View.VISIBLE);
					extensionVideoButton.setVisibility(View.VISIBLE);
				} else {
					hideVideoButtons();
				}

				String dialString = null;
				if (contact instanceof Contact) {
					dialString = ((Contact) contact).getPrimaryNumber();
				} else if (contact instanceof XmppContact) {
					dialString = ((XmppContact) contact).getPhoneNumber();
				} else if (contact instanceof DirectoryContact) {
					dialString = ((DirectoryContact) contact).getPhoneNumber();
				} else if (contact instanceof CallLogEntry) {
					dialString = ((CallLogEntry) contact).getNumber();
				}

				// The call label appears only when the contact has a number of its own. For a
				// Contact this is the primary number, while actionClickListener dials the plain
				// phone number for this label.
				if (!TextUtils.isEmpty(dialString)) {
					callLabel.setVisibility(View.VISIBLE);
				} else {
					callLabel.setVisibility(View.GONE);
				}
			} else {
				conferenceCallButton.setVisibility(View.INVISIBLE);
				homeCallButton.setVisibility(View.INVISIBLE);
				workCallButton.setVisibility(View.INVISIBLE);
				mobileCallButton.setVisibility(View.INVISIBLE);
				extensionCallButton.setVisibility(View.INVISIBLE);

				hideVideoButtons();
				callLabel.setVisibility(View.GONE);
			}

			// The email list, the room row and the call log header are reset first, so a card that
			// changes type does not keep rows from the contact shown before.
			emailList.setVisibility(View.GONE);
			myRoomLayout.setVisibility(View.GONE);
			callLogInfoLayout.setVisibility(View.GONE);

			// Contacts.
			if (contact instanceof NamedEntry) {
				workPhoneLabel.setText(R.string.work_phone);
			} else if (contact instanceof DirectoryContact) {
				DirectoryContact contactInfo = (DirectoryContact) contact;

				if (contactInfo.isLocalContact()) {
					com.belrito.android.xsilibrary.directory.PhoneNumber phoneNumber = contactInfo.getPrimaryPhone();

					int numberTypeResId = PhoneTypeLabels.getLabelRes(phoneNumber);

					// A label resource id of 0 means the phone type has no known label, so the raw
					// label text from the phone number is shown instead.
					if (numberTypeResId == 0) {
						workPhoneLabel.setText(phoneNumber.getLabel());
					} else {
						workPhoneLabel.setText(numberTypeResId);
					}

					// email.
					ArrayList<ContactEmail> emails = contactInfo.getEmails();

					if (emails != null && !emails.isEmpty()) {

						emailList.setVisibility(View.VISIBLE);
						emailList.setAdapter(new EmailListAdapter(context, emails, this));

						// Size the list to show all of its items.
						ListView listView = emailList;
						ListAdapter adapter = listView.getAdapter();
						if (adapter != null) {
							int totalHeight = 0;
							int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
									View.MeasureSpec.UNSPECIFIED);
							View view = null;
							for (int i = 0; i < adapter.getCount(); i++) {
								view = adapter.getView(i, view, listView);
								if (i == 0)
									view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
											ViewGroup.LayoutParams.WRAP_CONTENT));

								view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
								totalHeight += view.getMeasuredHeight();
							}
							ViewGroup.LayoutParams params = listView.getLayoutParams();
							params.height = totalHeight
									+ (listView.getDividerHeight() * (adapter.getCount() - 1));
							listView.setLayoutParams(params);
						}
					} else {
						emailList.setVisibility(View.GONE);
					}
				} else {
					emailList.setVisibility(View.GONE);
					workPhoneLabel.setText(R.string.work_phone);
				}

				if (contactDetails != null) {
					// For a directory contact, showContact runs again here, after the label and
					// email setup, so onDirectoryContactShown sees the updated rows.
					showContact(contactDetails);
				}

				myRoomLayout.setVisibility(View.GONE);

				// Auto fill the bridge info.
				if (!StringUtils.isBlank(contactInfo.getBridgeId())) {
					// A new lookup task starts on every updateViews call for a contact with a
					// bridge id. BridgeIdLookupTask checks identity before applying its result, so
					// results for a replaced contact are dropped.
					new BridgeIdLookupTask(contactInfo).execute();
				}
			} else if (contact instanceof CallLogEntry) {
				CallLogEntry callLog = (CallLogEntry) contact;

				emailList.setVisibility(View.GONE);
				workPhoneLabel.setText(R.string.phone);
				callLogInfoLayout.setVisibility(View.VISIBLE);

				Drawable drawable = null;

				// The order decides the label and icon. An answered hunt group call shows as
				// incoming before the missed, received and placed flags are checked. An entry with
				// none of these flags keeps the previous label and gets no icon.
				if (callLog.isAnswered() && callLog.isHuntGroupCall()) {
					drawable = IconUtils.tintedIcon(R.drawable.incoming,
							R.color.SecondaryContentText);

					callLogLabel.setText(R.string.incoming_call_label);
					callLogLabel.setTextColor(ContextCompat.getColor(context,
							R.color.AccentText));
				} else if (callLog.isMissed()) {
					drawable = IconUtils.tintedIcon(R.drawable.missed,
							R.color.AccentMissedCalls);

					callLogLabel.setText(R.string.missed_call_label);
					callLogLabel.setTextColor(ContextCompat.getColor(context,
							R.color.AccentMissedCalls));
				} else if (callLog.isReceived()) {
					drawable = IconUtils.tintedIcon(R.drawable.incoming,
							R.color.SecondaryContentText);

					callLogLabel.setText(R.string.incoming_call_label);
					callLogLabel.setTextColor(ContextCompat.getColor(context,
							R.color.AccentText));
				} else if (callLog.isPlaced()) {
					drawable = IconUtils.tintedIcon(R.drawable.outgoing,
							R.color.SecondaryContentText);

					callLogLabel.setText(R.string.outgoing_call_label);
					callLogLabel.setTextColor(ContextCompat.getColor(context,
							R.color.AccentText));
				}

				String time = formatCallTime(callLog.getDate());
				if (callLog.isAnswered()) {
					String duration = callLog.getDuration();

					if (!StringUtils.isBlank(duration)) {
						// Answered calls add their duration after a middle dot, for example "Today
						// 10:15 · 02:31", when the duration is not blank.
						time += " \u00B7 " + duration;
					}
				}

				callLogTime.setText(time);
				callLogTime.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

				if (callLog.isAnswered() && callLog.isHuntGroupCall()) {
					callLogHuntGroup.setCompoundDrawablesWithIntrinsicBounds(
							IconUtils.tintedIcon(R.drawable.hunt_group, R.color.SecondaryContentText), null,
							null, null);
					callLogHuntGroup.setText(callLog.getHuntGroupName());
					callLogHuntGroup.setVisibility(View.VISIBLE);
				} else {
					callLogHuntGroup.setText("");
					callLogHuntGroup.setVisibility(View.GONE);
				}

				onCallLogShown(callLog);
			}
		}
	}

	/**
	 * Renders contactDetails. It does nothing while the activity is missing or finishing, or the
	 * fragment is detached. For an XmppContact it first tries to swap in the stored addressbook
	 * contact with the same JID, so the card shows the richer stored data.
	 */
	private void initContactData() {
		Logger.logDefault(logTag, "initContactData#started");

		if (getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
			Object contact = null;
			if (contactDetails != null) {
			    contact = contactDetails.getContact();
			}

			if (toolbar != null) {
				if (contact instanceof CallLogEntry) {
					toolbar.setTitle(R.string.contextmenu_call_details);
				} else {
					toolbar.setTitle(R.string.contact_profile);
				}
			}

			if (contact instanceof XmppContact) {
				ContactFactory xmppManager = ClientCommonApplication.getInstance().getContactManager();

				ExtendedContactStore xmppAddressbook = xmppManager.getAddressBook();

				List<Contact> contactList = xmppAddressbook.findContactsByJid(((XmppContact) contact)
						.getJid());

				final XmppContact xmppContact = (XmppContact) contact;

				if (contactList != null && !contactList.isEmpty()) {
					if (contactDetails != null) {
						// Only the first addressbook match by JID is used. The rest of this method
						// then renders that stored Contact instead of the XMPP one.
						contactDetails.setContact(contactList.get(0));
					}
				} else {

					final Activity activity = getActivity();

					if (activity != null && !activity.isFinishing()) {
						/*
						 * Convert xmpp contact to extended contact after
						 * confirm it's not in addressbook.
						 */

						ProgressActivity.show(getActivity());

						// No stored contact has this JID, so the XMPP contact is converted off the
						// UI thread into a temporary extended contact. It is set and the views are
						// refreshed again on the UI thread. Until then the lines below render
						// the XMPP contact as it is.
						new Thread() {
							@Override
							public void run() {
								// Runs on a worker thread. The converted contact and the view
								// refresh are applied on the UI thread, and only if the fragment
								// is still attached there.
								final Contact extContact = ContactFactory.toExtendedContact(
										xmppContact, xmppContact.getJid());

								// Marks a temporary contact that is not stored in the addressbook.
								extContact.setId(-10000000);

								ProgressActivity.hide(activity);

								runOnUiThreadIfAttached(new Runnable() {
									@Override
									public void run() {
										if (contactDetails != null) {
											contactDetails.setContact(extContact);
										}
										updateViews();
										populateDetails(contactDetails);
									}
								});
							}
						}.start();
					}
				}
			}

			// Show loading box or placeholder images.
			updateViews();
			populateDetails(contactDetails);

			Logger.logNotice(logTag, "initContactData#finished");
		}
	}

	/**
	 * Sets the rows shared by all source types. Each number row is shown only when its value is
	 * non-empty. It also sets the name, status, IM, location, SMS, add-to-IM, avatar, room,
	 * favorite, presence and add-to-contacts parts. A null argument hides the optional rows and
	 * clears the name and status.
	 */
	private void populateDetails(ContactDetails contactDetails) {
		// Xmpp conference.
		if (contactDetails != null && contactDetails.hasConference()) {
			conferenceLayout.setVisibility(View.VISIBLE);

			conferenceNumberText.setText(contactDetails.getConferenceNumber());
			conferencePin1Text.setText(contactDetails.getConferencePin1());
			conferencePin2Text.setText(contactDetails.getConferencePin2());

			conferenceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ conferenceLabel.getText() + " " + contactDetails.getConferenceNumber());
			conferenceVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ conferenceLabel.getText() + " " + contactDetails.getConferenceNumber());
		} else {
			conferenceLayout.setVisibility(View.GONE);
		}

		// Xmpp personal phone number.
		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getHomeNumber())) {
			homeLayout.setVisibility(View.VISIBLE);

			homeNumberText.setText(contactDetails.getHomeNumber());

			homeCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ homeLabel.getText() + " " + contactDetails.getHomeNumber());
			homeVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ homeLabel.getText() + " " + contactDetails.getHomeNumber());
		} else {
			homeLayout.setVisibility(View.GONE);
		}

		// Work phone.
		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getWorkNumber())) {
			workLayout.setVisibility(View.VISIBLE);

			workNumberText.setText(contactDetails.getWorkNumber());

			workCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ workPhoneLabel.getText() + " " + contactDetails.getWorkNumber());
			workVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ workPhoneLabel.getText() + " " + contactDetails.getWorkNumber());
		} else {
			workLayout.setVisibility(View.GONE);
		}

		nameView.setText(contactDetails != null ? ContactNames.getDetailsName(contactDetails) : "");

		statusView.setText(contactDetails != null ? contactDetails.getStatusMessage() : "");
		// The status row is tested after setting its text, so a null or empty message hides it,
		// its triangle and its click handling together.
		if (TextUtils.isEmpty(statusView.getText())) {
			buddyTriangle.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.GONE);
			statusView.setClickable(false);
		} else {
			buddyTriangle.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.VISIBLE);
			statusView.setClickable(true);
		}

		statusView.setContentDescription(getString(R.string.personal_message) + "\n"
				+ statusView.getText());

		// Instant Message.
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (ClientCommonApplication.isImEnabled() && contactDetails != null && !TextUtils.isEmpty(contactDetails.getImAddress())) {
			chatLabel.setVisibility(View.VISIBLE);
			chatLayout.setVisibility(View.VISIBLE);

			chatNumberText.setText(contactDetails.getImAddress());
		}else {
			chatLabel.setVisibility(View.GONE);
			chatLayout.setVisibility(View.GONE);
		}

		userDirectoryInfo.showDetails(contactDetails);

		// Mobile number
		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getMobileNumber())) {
			mobileLayout.setVisibility(View.VISIBLE);
			mobileNumberText.setText(contactDetails.getMobileNumber());

			mobileCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ mobileLabel.getText() + " " + contactDetails.getMobileNumber());
			mobileVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ mobileLabel.getText() + " " + contactDetails.getMobileNumber());
		} else {
			mobileLayout.setVisibility(View.GONE);
		}

		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getExtensionNumber())) {
			extensionLayout.setVisibility(View.VISIBLE);
			extensionNumberText.setText(contactDetails.getExtensionNumber());

			extensionCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ extensionLabel.getText() + " " + contactDetails.getExtensionNumber());
			extensionVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ extensionLabel.getText() + " " + contactDetails.getExtensionNumber());
		} else {
			extensionLayout.setVisibility(View.GONE);
		}

		webUrlLayout.setVisibility(View.GONE);

		String huntGroupName = contactDetails != null ? contactDetails.getHuntGroupName() : null;
		if (app.getConfig().isHuntGroupNameEnabled() && !StringUtils.isBlank(huntGroupName)) {
			huntGroupNameView.setVisibility(View.VISIBLE);
			huntGroupNameView.setText(huntGroupName);
		} else {
			huntGroupNameView.setVisibility(View.GONE);
		}

		// Location
		if (contactDetails != null && !StringUtils.isBlank(contactDetails.getLocation())) {
			locationView.setVisibility(View.VISIBLE);
			locationView.setCompoundDrawablesWithIntrinsicBounds(
					IconUtils.tintedIcon(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
			locationView.setText(contactDetails.getLocation());
		} else {
			locationView.setVisibility(View.GONE);
			locationView.setCompoundDrawables(null, null, null, null);
			locationView.setText("");
		}

		if (contactDetails != null && contactDetails.canSendSms()) {
			smsLayout.setVisibility(View.VISIBLE);
		} else {
			smsLayout.setVisibility(View.GONE);
		}

		boolean isInLocalAddressbook = false;
		// The add-to-IM action is offered only with IM on and when the IM address is empty or not
		// a known buddy. A Contact is also checked against the local addressbook. Example: a
		// stored Contact whose JID is not in the roster is in the addressbook, so the row stays
		// hidden.
		if (ClientCommonApplication.isImEnabled() && contactDetails != null &&
				(TextUtils.isEmpty(contactDetails.getImAddress()) || 
						app.getContactManager().getXmppContact(contactDetails.getImAddress()) == null)) {
			if (contactDetails.getContact() instanceof Contact) {
				Contact extContact = (Contact)contactDetails.getContact();
				if (!isInLocalAddressbook) {
					isInLocalAddressbook = ClientCommonApplication.getInstance().getContactManager().getAddressBook().contains(extContact);
				}
			} 
			if (!isInLocalAddressbook) {
				addToImLayout.setVisibility(View.VISIBLE);
			} else {
				addToImLayout.setVisibility(View.GONE);
			}
		} else {
			addToImLayout.setVisibility(View.GONE);
		}

		// Avatar.
		Object currentContact = null;
		if (contactDetails != null) {
			currentContact = contactDetails.getContact();
		}

		// Named entries use a stored avatar URL unless the details call for the default avatar. A
		// room id turns the room label into a "join room" action.
		if (currentContact instanceof NamedEntry) {
			if (!contactDetails.isDefaultAvatar() && contactDetails.getAvatarUrl() != null) {
				avatarView.setTag(contactDetails.getAvatarUrl());
				avatarFetcher.loadAvatar(contactDetails.getAvatarUrl(), avatarView,
						ContactNames.getDetailsAvatarName(contactDetails));
			} else {
				avatarView.setTag(null);
				DefaultAvatars.setDefaultAvatar(avatarView, ContactNames.getDetailsAvatarName(contactDetails));
			}

			if (!TextUtils.isEmpty(contactDetails.getRoomId())) {
				roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
						IconUtils.tintedButtonIcon(R.drawable.myroom_join, R.color.PrimaryButton), null, null);
				roomLabel.setText(R.string.join_room);
				roomLabel.setVisibility(View.VISIBLE);
			} else {
				roomLabel.setVisibility(View.GONE);
			}	

		} else if (currentContact instanceof DirectoryContact) {
			DirectoryContact contactInfo = (DirectoryContact) currentContact;
			String avatarUrl = contactInfo.getAvatarUrl();

			avatarView.setTag(avatarUrl);

			// Local directory contacts load through the contact avatar loader. Remote ones use the
			// stored avatar loader, read again from the application here rather than from the
			// avatarFetcher field.
			if (contactInfo.isLocalContact()) {
				// If a local contact, load with the avatar loader.
				avatarLoader.loadAvatar(avatarUrl, avatarView,
						ContactNames.getDirectoryContactAvatarName(contactInfo));
			} else {
				// Otherwise load it with the fetcher.
				ClientCommonApplication.getInstance().getStoredAvatarLoader().loadAvatar(avatarUrl, avatarView,
						ContactNames.getDirectoryContactAvatarName(contactInfo));
			}

			// Remote directory contacts with a bridge id get a "call room" action, but only with a
			// calling license.
			if (!StringUtils.isBlank(contactInfo.getBridgeId())) {
				if (LicenseManager.getInstance().isCallingAllowed()) {
					roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
							IconUtils.tintedButtonIcon(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
					roomLabel.setText(R.string.call_room);
					roomLabel.setVisibility(View.VISIBLE);
				} else {
					roomLabel.setVisibility(View.GONE);
				}	
			} else {
				roomLabel.setVisibility(View.GONE);
			}

		} else if (currentContact instanceof CallLogEntry) {
			final Object callLog = currentContact;

			// For call logs we have to figure out whether this is an Xmpp user.
			new Thread() {
				@Override
				public void run() {
					String number = ((CallLogEntry) callLog).getNumber();
					if (ClientCommonApplication.isImEnabled() && !TextUtils.isEmpty(number) && app.getContactManager().findBuddyByNumber(number) == null) {
						// Not a buddy.
						runOnUiThreadIfAttached(new Runnable() {
							@Override
							public void run() {
								addToImLayout.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}.start();

			CallHistoryManager.populateAvatar((CallLogEntry) callLog, avatarView);

			roomLabel.setVisibility(View.GONE);

		}

		// The favorite toggle is only offered for a Contact that is not the temporary one made in
		// initContactData, because toggling saves the contact into the favorites group.
		if (currentContact instanceof Contact && ((Contact) currentContact).getId() != -10000000) {
			favoriteLayout.setVisibility(View.VISIBLE);
			if (((Contact) currentContact).isFavourite()) {
				favoriteActionIcon.setImageResource(R.drawable.action_contactcard_favorite_on);
				favoriteActionIcon.setContentDescription(ClientCommonApplication.getInstance().getString(
						R.string.remove_from_favorites));
				favoriteLabel.setText(R.string.remove_from_favorites);
			} else {
				favoriteActionIcon.setImageResource(R.drawable.action_contactcard_favorite_off);
				favoriteActionIcon.setContentDescription(ClientCommonApplication.getInstance().getString(
						R.string.add_to_favorites));
				favoriteLabel.setText(R.string.add_to_favorites);
			}
		} else {
			favoriteLayout.setVisibility(View.GONE);
		}

		if (contactDetails != null && contactDetails.getPresenceInfo() != null) {
			// Presence text goes into personalStatusView. Contacts without presence info hide it.
			IconUtils.showPresence(contactDetails.getPresenceInfo(), personalStatusView, 2, true);
		} else {
			personalStatusView.setVisibility(View.GONE);
		}

		Object contact = null;
		if (contactDetails != null) {
			contact = contactDetails.getContact();
		}

		// Only add the "search for contact" if there's a string we recognize as a telephone number.
		String lookupString = null;
		// Local directory contacts are skipped, so lookupString stays null and the add-to-contacts
		// row is hidden for them.
		if (contact instanceof DirectoryContact && !((DirectoryContact) contact).isLocalContact()) {
			lookupString = ((DirectoryContact) contact).getPhoneNumber();
		} else if (contact instanceof CallLogEntry) {
			lookupString = ((CallLogEntry) contact).getNumber();
		} else if (contact instanceof Contact) {
			lookupString = ((Contact) contact).getPrimaryNumber();
		}

		// The row appears only for a number accepted by isGlobalPhoneNumber. It then reads "view"
		// when a local contact already has that number, and "add" when none does.
		if (!TextUtils.isEmpty(lookupString) && PhoneNumberUtils.isGlobalPhoneNumber(lookupString)) {
			addToContactsLayout.setVisibility(View.VISIBLE);

			if (LocalContactHelper.findLocalContact(getActivity(), lookupString) != null) {
				addToContactsIcon.setImageResource(R.drawable.contactcard_view_in_local);
				addToContactsLabel.setText(R.string.btn_view_local_contact);
			} else {
				addToContactsIcon.setImageResource(R.drawable.contactcard_add_android_contact);
				addToContactsLabel.setText(R.string.btn_search_addcontact);
			}
		} else {
			addToContactsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Video buttons are removed entirely with GONE. Voice buttons without a license are only made
	 * INVISIBLE.
	 */
	private void hideVideoButtons() {
		mobileVideoButton.setVisibility(View.GONE);
		homeVideoButton.setVisibility(View.GONE);
		workVideoButton.setVisibility(View.GONE);
		conferenceVideoButton.setVisibility(View.GONE);
		extensionVideoButton.setVisibility(View.GONE);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			closeActionLayout();
			clearViewFocus();
		} else {
			if (contactDetails != null) {
				showContact(contactDetails);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Logger.logDefault(logTag, "onClick()#started" + "   view=" + v);

		final ClientCommonApplication app = ClientCommonApplication.getInstance();

		String xmppContactId = null;

		if (contactDetails != null) {
			Object contact = contactDetails.getContact();

			if (contact instanceof DirectoryContact) {
				// These are the xsi contacts, obtained from searches.
				DirectoryContact contactInfo = (DirectoryContact) contact;
				if (v == smsActionIcon) {
					// Candidates are gathered in the order work, extension, mobile and, for local
					// contacts, the preferred number. SmsHelper then either uses the single number
					// or lets the user pick among them.
					ArrayList<String> numbers = new ArrayList<String>();

					if (!TextUtils.isEmpty(contactInfo.getWorkNumber())) {
						numbers.add(contactInfo.getWorkNumber());
					}

					if (!TextUtils.isEmpty(contactInfo.getExtension())) {
						numbers.add(contactInfo.getExtension());
					}

					if (!TextUtils.isEmpty(contactInfo.getMobileNumber())) {
						numbers.add(contactInfo.getMobileNumber());
					}

					if (contactInfo.isLocalContact()) {
						String number = getPreferredNumber(contactInfo);
						if (!TextUtils.isEmpty(number)) {
							numbers.add(number);
						}
					}

					SmsHelper.sendSmsToAny(getActivity(), numbers,
							ContactNames.getDirectoryContactName(contactInfo));
				} else if (v == addToContactsIcon) {
					LocalContactHelper.viewOrAddLocalContact(getActivity(), 
							contactInfo.getPhoneNumber(), 
							ContactNames.getDirectoryContactName(contactInfo),
							contactInfo.getEmailAddress());

				} else if (v == addToImIcon) {
					// An empty IM address opens the add screen with the first non-empty number
					// found in the order work, extension, mobile, preferred phone, so the user can
					// edit it. A known address is added directly, after the checks below.
					String number = contactInfo.getImAddress();

					if (TextUtils.isEmpty(number)) {
						// Go to ContactAdd with the info to edit, so that they can change it before adding.
						Intent intent = new Intent(getActivity(), ContactAddActivity.class);
						intent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);

						String activeNumber = "";
						if (!TextUtils.isEmpty(contactInfo.getWorkNumber())) {
							activeNumber = contactInfo.getWorkNumber();
						} else if (!TextUtils.isEmpty(contactInfo.getExtension())) {
							activeNumber = contactInfo.getExtension();
						} else if (!TextUtils.isEmpty(contactInfo.getMobileNumber())) {
							activeNumber = contactInfo.getMobileNumber();
						} else if (contactInfo.getPreferredPhone() != null && !TextUtils.isEmpty(contactInfo.getPreferredPhone().getNumber())) {
							activeNumber = contactInfo.getPreferredPhone().getNumber();
						}

						intent.putExtra("extra_number", activeNumber);
						intent.putExtra("extra_name", contactInfo.getName());

						startActivity(intent);
					} else {
						if (ClientCommonApplication.getInstance().getContactManager().getXmppContact(number) != null) {

							String errorText = "";

							// The formatted message takes the address as an argument. If
							// formatting throws, the plain string resource is used instead.
							try {
								errorText = getString(R.string.search_exists,
										number);
							} catch (Exception e) {
								errorText = getString(R.string.search_exists);
							}

							Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT)
									.show();

							return;
						}

						if (ClientCommonApplication.isImEnabled()) {
							// An address with no '@', or one that starts with '@', is qualified
							// with a domain. That domain is the part of the owner's XMPP user name
							// after its '@', or the configured XMPP domain when the user name is
							// empty or has no '@'. The R.string.uri pattern joins the two.
							if (number.indexOf('@') <= 0) {
								String ownerUri = ClientCommonApplication.getInstance().getConfig()
										.getXmppUserName();
								String ownerDomain = ClientCommonApplication.getInstance().getConfig()
										.getXmppDomain();

								number = getString(
										R.string.uri,
										number,
										(TextUtils.isEmpty(ownerUri) || ownerUri
												.indexOf('@') < 0) ? ownerDomain
												: ownerUri.substring(ownerUri
														.indexOf('@') + 1));
							}

							if (number
									.equalsIgnoreCase(ClientCommonApplication.getInstance()
											.getConfig().getXmppUserName())) {

								Toast.makeText(
										context,
										getString(R.string.contactownerremind),
										Toast.LENGTH_SHORT).show();
								return;
							}
						} else {
							// Without IM the address is treated as a phone number. Both sides are
							// normalized before comparing, so a differently formatted copy of the
							// user's own number is still refused.
							number = StringUtils.normalizeNumber(number);

							if (number
									.equalsIgnoreCase(StringUtils.normalizeNumber(ClientCommonApplication.getInstance().getConfig()
											.getPhoneNumber()))) {
								Toast.makeText(context,
										getString(R.string.contactownerremind),
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						if (ClientCommonApplication.getInstance().getContactManager().getAddressBook().isAvailable()) {
							// add number to buddy list of chat.
							contactSearchTask = new ContactSaveTask(getActivity(),
									number, contactInfo.getName());

							contactSearchTask.setCallback(this);
							contactSearchTask.execute();

						} else {
							ToastUtils.showShortToast(ClientCommonApplication.getInstance(),
									ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
						}
					}
				} else if (v == chatActionIcon || v == chatLabel) {
					String initiator = contactInfo.getImAddress();

					ClientCommonApplication defaultApp = ClientCommonApplication.getInstance();

					// The address is qualified with the same domain rules used for add-to-IM. An
					// unknown address gets a newly created XmppContact, so a chat can be opened
					// even with a non-buddy.
					if (initiator.indexOf('@') <= 0) {
						String ownerUri = ClientCommonApplication.getInstance().getConfig()
								.getXmppUserName();
						String ownerDomain = ClientCommonApplication.getInstance().getConfig()
								.getXmppDomain();

						initiator = getString(
								R.string.uri,
								initiator,
								(TextUtils.isEmpty(ownerUri) || ownerUri
										.indexOf('@') < 0) ? ownerDomain
												: ownerUri.substring(ownerUri
														.indexOf('@') + 1));
					}

					XmppContact xmppContact = defaultApp.getContactManager().getXmppContact(initiator);
					if (xmppContact == null) {
						xmppContact = ContactFactory.createXmppContact(initiator);
					}

					ChatBean chatBean = ChatManager.getInstance().getChat(xmppContact);
					if (chatBean != null) {
						FragmentActivity activity = getActivity();
						if (activity instanceof SessionListener) {
							((SessionListener) activity).openChat(chatBean);
						}
					}

				} else if (v == myRoomCallButton || v == roomLabel) {
					// Call the room.
					FragmentActivity activity = getActivity();

					// Builds the conference for the room. The resolved number from
					// BridgeIdLookupTask is used only when it differs from the bridge id;
					// otherwise the number is left unset and a SIP URL is dialed.
					ConferenceNumber conferenceNumber = new ConferenceNumber();
					conferenceNumber.setConferenceType("UVS");
					conferenceNumber.setBridgeId(contactInfo.getBridgeId());
					conferenceNumber.setRoomId(contactInfo.getRoomId());

					if (contactInfo.getBridgeId() != null && !contactInfo.getBridgeId().equals(resolvedNumber)) {
						conferenceNumber.setNumber(resolvedNumber);
					}

					CallHelper callHelper = new CallHelper(activity);
					if (StringUtils.isBlank(conferenceNumber.getNumber())) {
						String bridgeId = contactInfo.getBridgeId();
						String roomId = contactInfo.getRoomId();

						StringBuffer dialString = new StringBuffer();
						dialString.append("sip:");

						if (!TextUtils.isEmpty(bridgeId)) {
							if (bridgeId.contains("@")) {
								dialString.append(bridgeId.substring(0, bridgeId.indexOf("@")));
							} else {
								dialString.append(bridgeId);
							}
						}

						dialString.append(";roomid=");
						dialString.append(roomId);

						if (!TextUtils.isEmpty(bridgeId) && bridgeId.contains("@")) {
							dialString.append(bridgeId.substring(bridgeId.indexOf("@")));
						}

						callHelper.makeVoiceCallToURL(dialString.toString(), conferenceNumber);
					} else {
						callHelper.makeVoiceCall(conferenceNumber.getFormattedNumber(), conferenceNumber);
					}
				}
			} else if (contact instanceof CallLogEntry) {

				CallLogEntry callLog = (CallLogEntry) contact;
				if (v == smsActionIcon) {
					SmsHelper.sendSms(getActivity(), callLog.getNumber());
				} else if (v == addToContactsIcon) {
					LocalContactHelper.viewOrAddLocalContact(getActivity(), 
							callLog.getNumber(), 
							ContactNames.getDetailsName(contactDetails),
							null);
				} else if (v == addToImIcon) {
					// Call log entries always open the add screen prefilled with the entry's
					// number and name. No direct add is attempted here.
					Intent intent = new Intent(getActivity(), ContactAddActivity.class);
					intent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);
					intent.putExtra("extra_number", callLog.getNumber());
					intent.putExtra("extra_name", callLog.getName());

					startActivity(intent);
				}
			} else {
				if (contact instanceof Contact) {
					// Only the first JID of a Contact is used as its chat and buddy identity, here
					// and in the menu and removal code.
					ArrayList<String> jidList = ((Contact) contact).getJids();
					if (!jidList.isEmpty()) {
						xmppContactId = jidList.get(0);
					}
				} else if (contact instanceof XmppContact) {
					xmppContactId = ((XmppContact) contact).getJid();
				}

				if (xmppContactId != null && (v == chatActionIcon || v == chatLabel)) {
					Logger.logInfo(logTag, "onClick()#btnchat");
					Logger.logDebug(
							logTag,
							"Here we start initializing the XMPP chat window");

					if (contact instanceof Contact) {

						// Chat prefers the live roster contact. If the JID is not in the roster, a
						// contact converted from the stored Contact is used instead.
						XmppContact xmppContact = app.getContactManager().getXmppContact(xmppContactId);
						if (xmppContact == null) {

							xmppContact = ContactFactory
									.fromExtendedContact((Contact) contact);
						}

						openChat(xmppContact);

					} else {

						openChat((XmppContact) contact);
					}

				} else {
					if (xmppContactId != null && v == addToImIcon) {
						if (app.getContactManager().getXmppContact(xmppContactId) != null) {

							String errorText = "";

							try {
								errorText = getString(R.string.search_exists,
										xmppContactId);
							} catch (Exception e) {
								errorText = getString(R.string.search_exists);
							}
							Toast.makeText(getActivity(),
									errorText, Toast.LENGTH_SHORT).show();
							return;
						}

						String userName = app.getConfig()
								.getXmppUserName();
						if (xmppContactId
								.equalsIgnoreCase(userName)) {

							Toast.makeText(context,
									getString(R.string.contactownerremind),
									Toast.LENGTH_SHORT).show();
							return;
						}

						// An XmppContact is saved through ContactSaveTask only while the
						// addressbook is available. A stored Contact is converted and sent to the
						// XMPP service as a buddy. Any other case, in practice an XmppContact with
						// the addressbook unavailable, gets the schema error toast.
						if (contact instanceof XmppContact
								&& ClientCommonApplication.getInstance().getContactManager().getAddressBook().isAvailable()) {
							// add number to buddy list of chat.
							contactSearchTask = new ContactSaveTask(getActivity(), xmppContactId, null);
							contactSearchTask.execute();
						} else if (contact instanceof Contact) {
							// save the contact to address book.

							XmppContact xmppContact = ContactFactory
									.fromExtendedContact((Contact) contact);

							ClientCommonApplication.getInstance().getXmppService().addBuddy(xmppContact);
						} else {
							ToastUtils.showShortToast(ClientCommonApplication.getInstance(),
									ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
						}

					} else if (v == addToContactsIcon) {
						if (contact instanceof Contact) {
							Contact extContact = (Contact) contact;
							LocalContactHelper.viewOrAddLocalContact(getActivity(), 
									extContact.getPrimaryNumber(), 
									ContactNames.getExtendedContactName(extContact),
									extContact.getEmail());
						}
					} else if (xmppContactId != null && v == roomLabel) {
						// Joining a room needs a live connection. For a stored Contact the room id
						// comes from the roster contact with the same first JID.
						if (ClientCommonApplication.getInstance().isConnected()) {
						    XmppContact xmppContact;
							if (contact instanceof Contact) {
								xmppContact = app.getContactManager().getXmppContact(xmppContactId);
							} else {
								xmppContact = (XmppContact) contact;
							}

							app.getXmppService().joinRoom(xmppContact.getMyRoomId());
						} else {
							Toast.makeText(context,
									R.string.connectionlost,
									Toast.LENGTH_SHORT).show();
						}
					} else if (v == smsActionIcon) {
						// If there are many phone numbers associated with this contact, the user will be able to choose from those.
						ArrayList<String> numbers = new ArrayList<String>();
						String title = ContactNames.getEntryName((NamedEntry) contact);

						if (contact instanceof Contact) {
							// A Contact offers all of its numbers. Other named entries offer their
							// single phone number, and only when it contains something dialable.
							for (PhoneNumber phone : ((Contact) contact).getAllNumbers()) {
								numbers.add(phone.getNumber());
							}
						} else {
							if (!TextUtils.isEmpty(((NamedEntry) contact).getPhoneNumber()) && 
									!TextUtils.isEmpty(StringUtils.getDialableNumber(((NamedEntry) contact).getPhoneNumber()))) {
								numbers.add(((NamedEntry) contact).getPhoneNumber());
							} 
						}

						// Open the appropriate dialog. The user chooses from a list to send SMS to or only one number. 
						SmsHelper.sendSmsToAny(getActivity(), numbers, title);
					} else if (v == statusView && !TextUtils.isEmpty(statusView.getText())) {
						// Open up a new activity to show the IM status in its entirety.
						Intent intent = new Intent(getActivity(), ExpandedIMStatusActivity.class);
						intent.putExtra(
								"extra_contact_name",
								nameView.getText());
						intent.putExtra(
								"extra_contact_status",
								statusView.getText());
						startActivity(intent);
					} else if (v == favoriteActionIcon) {

						// Toggling needs a connection. The flag is flipped first, then the contact
						// is added to or removed from the favorites group according to the old
						// value, the group is saved, contacts are refreshed and the card
						// re-synced.
						if (app.isConnected()) {
							if (contact instanceof Contact) {
							    Contact extContact = (Contact)contact;
							    
								ExtendedContactStore xmppAddressbook = app.getContactManager().getAddressBook();

								ContactGroup xmppContactGroup = xmppAddressbook.getFavorites();

								boolean isFavorite = extContact.isFavourite();
								extContact.setFavourite(!isFavorite);

								if (isFavorite) {
									xmppContactGroup.removeContact(extContact);
								} else {
									xmppContactGroup.addContact(extContact);
								}

								// Refresh the action bar.
								refreshMenu();

								// Save contact.
								app.getXmppService()
										.saveFavorites(xmppContactGroup, xmppAddressbook);

								// Reset contacts.
								app.getContactManager().refreshContacts();

								// update current fragment
								syncContactInfo();

							}
						} else if (!app.isConnected()) {
							Toast.makeText(getActivity(),
									getString(R.string.connectionlost),
									Toast.LENGTH_SHORT).show();
						}
					}
					Logger.logNotice(logTag, "onClick()#finished");
				}
			}
		}
	}

	/**
	 * Opens a chat through the hosting activity, and only when the activity implements
	 * SessionListener. If the chat manager returns no chat, nothing happens.
	 */
	private void openChat(XmppContact xmppContact) {
		ChatBean chatBean = ChatManager.getInstance()
				.getChat(xmppContact);
		if (chatBean != null) {
			FragmentActivity activity = getActivity();
			if (activity instanceof SessionListener) {
				((SessionListener) activity).openChat(chatBean);
			}
		}
	}

	@Override
	public final void refreshMenu() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}

		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only dual-pane mode inflates the menu into the activity. Single-pane mode has already
		// inflated it into the toolbar in onCreateView.
		if (ClientCommonApplication.getInstance().isDualPane()) {
			inflater.inflate(R.menu.contactcard, menu);

			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem edit = menu.findItem(R.id.edit);
		MenuItem subscribe = menu.findItem(R.id.subscribe);
		MenuItem remove = menu.findItem(R.id.remove);
		Object contact = null;
		if (contactDetails != null) {
			contact = contactDetails.getContact();
		}

		// View and hide menu items according to the status of the contact.
		if (contact != null
				&& !(contact instanceof DirectoryContact)
				&& !(contact instanceof CallLogEntry)) {
			// add menu items in xmpp contact card.

			if (LicenseManager.getInstance().isSubscriptionAllowed()) {
				if (contact instanceof XmppContact) {
					if (subscribe != null) {
						if (((XmppContact) contact).needsSubscription()) {
							subscribe.setTitle(R.string.contextmenu_subscribe);
						} else {
							subscribe
									.setTitle(R.string.contextmenu_unsubscribe);
						}
					}
				} else if (contact instanceof Contact) {
				    Contact extContact = (Contact)contact;
				    
					if (subscribe != null) {

						List<String> jidList = extContact.getJids();
						// Subscribe appears for a Contact only when it has a JID and is not the
						// temporary contact. The title reads "subscribe" when the roster has no
						// entry for the JID or that entry still needs a subscription.
						if (jidList.size() > 0
								&& extContact.getId() != -10000000) {
							subscribe.setVisible(true);

							XmppContact xmppContact = ClientCommonApplication
									.getInstance().getContactManager().getXmppContact(jidList.get(0));

							if (xmppContact == null
									|| xmppContact.needsSubscription()) {
								subscribe
										.setTitle(R.string.contextmenu_subscribe);
							} else {
								subscribe
										.setTitle(R.string.contextmenu_unsubscribe);
							}
						} else {
							subscribe.setVisible(false);
						}
					}
				}
			} else if (subscribe != null) {
				subscribe.setVisible(false);
			}

			// Edit and remove need a stored Contact with a positive id. This excludes XMPP-only
			// contacts and the temporary contact, whose id is negative.
			if (contact instanceof Contact
					&& ((Contact) contact).getId() > 0) {
				if (edit != null) {
					edit.setVisible(true);
					edit.setTitle(R.string.edit);
				}

				if (remove != null) {
					remove.setVisible(true);
					remove.setTitle(R.string.remove);
				}
			} else {
				if (edit != null) {
					edit.setVisible(false);
				}

				if (remove != null) {
					remove.setVisible(false);
				}
			}

		} else {
			// hide menu items in remote contact list.
			if (edit != null) {
				edit.setVisible(false);
			}

			if (subscribe != null) {
				subscribe.setVisible(false);
			}

			if ((contact == null || contact instanceof DirectoryContact) && remove != null) {
				remove.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logDefault(logTag, "onOptionsItemSelected()#started" + "   item=" + item);

		super.onOptionsItemSelected(item);

		Object contact = null;
		if (contactDetails != null) {
		    contact = contactDetails.getContact();
		}

		boolean result = false;

		// Check if subscribe option is selected.
		if (item.getItemId() == R.id.subscribe) {
			if (ClientCommonApplication.getInstance().isConnected()) {
				if (contact instanceof XmppContact) {
					XmppContact xmppContact = (XmppContact) contact;
					if (xmppContact.needsSubscription()) {
						ClientCommonApplication.getInstance().getXmppService()
								.subscribe(xmppContact.getJid());
					} else {
						ClientCommonApplication.getInstance().getXmppService()
								.unsubscribe(xmppContact.getJid());
					}
				} else if (contact instanceof Contact) {
				    Contact extContact = (Contact)contact;
					List<String> jidList = extContact.getJids();
					if (jidList.size() > 0) {
						String xmppContactId = jidList.get(0);
						XmppContact xmppContact = ClientCommonApplication
								.getInstance().getContactManager().getXmppContact(xmppContactId);
						if (xmppContact == null || xmppContact.needsSubscription()) {
							ClientCommonApplication.getInstance().getXmppService()
									.subscribe(xmppContactId);
						} else {
							ClientCommonApplication.getInstance().getXmppService()
									.unsubscribe(xmppContactId);
						}
					}
				}
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.connectionlost),
						Toast.LENGTH_SHORT).show();
				return result;
			}
		}

		// Check if remove option is selected.
		if (item.getItemId() == R.id.remove) {
			// Removing a call log entry needs no connection. The listener is notified and the card
			// closed by a Back press when still attached.
			if (contact instanceof CallLogEntry) {

			    if (callLogListener != null) {
                    callLogListener.onCallLogRemoved(((CallLogEntry) contact));
                }

                Activity backPressActivity = getActivity();
                if (!isDetached() && backPressActivity != null && !backPressActivity.isFinishing()) {
                    backPressActivity.onBackPressed();
                }

                result = true;
			} else if (ClientCommonApplication.getInstance().isConnected()) {
				final Object contactToDelete = contact;
				// build the dialog
				new CustomAlertDialog.AlertDialogBuilder(getActivity())
						.setMessageResId(R.string.deletecontactremind)
						.setTitleResId(R.string.contact_delete)
						.setPositiveButton(R.string.call_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Removal runs in ContactRemovalTask, which may wait up to
										// a minute for the roster to drop the buddy. It must not
										// run on the UI thread.
										new ContactRemovalTask((NamedEntry)contactToDelete).execute();
									}
								})
						.setNegativeButton(R.string.call_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();

				result = true;
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.connectionlost), Toast.LENGTH_SHORT)
						.show();
			}
		}

		if (item.getItemId() == R.id.edit) {
			if (ClientCommonApplication.getInstance().isConnected()) {
				Intent intent = new Intent(context, ContactAddActivity.class);
				intent.putExtra(ContactAddFragment.EXTRA_ACTION,
						ContactAddFragment.ACTION_EDIT_CONTACT);
				// Relies on onPrepareOptionsMenu showing edit only for a stored Contact. Any other
				// contact type would fail this cast.
				intent.putExtra("extra_contact_id", ((Contact) contact).getId());
				startActivity(intent);

				result = true;
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.connectionlost), Toast.LENGTH_SHORT)
						.show();
			}
		}

		return result;
	}

	@Override
	public final synchronized void onXmppContactChanged(XmppContact contact) {
		String id = contact.getJid();

		refreshIfCurrentContact(id);
	}

	@Override
	public final void onExtendedContactChanged(Contact contact) {
		List<String> ids = contact.getJids();

		if (!ids.isEmpty()) {
			refreshIfCurrentContact(ids.get(0));
		}
	}

	/**
	 * Matches an XmppContact by JID, or a Contact by its first JID. A Contact without JIDs never
	 * matches.
	 */
	private void refreshIfCurrentContact(String contactId) {
		if (contactDetails != null) {
			Object contact = contactDetails != null ? contactDetails.getContact() : null;

			boolean isSameExtendedContact = contact instanceof Contact
					&& !((Contact) contact).getJids().isEmpty()
					&& ((Contact) contact).getJids().get(0).equals(contactId);
			boolean isSameXmppContact = contact instanceof XmppContact
					&& contactId.equals(((XmppContact) contact).getJid());

			if (isSameExtendedContact || isSameXmppContact) {
				syncContactInfo();
			}
		}
	}

	/**
	 * Reloads the shown named entry from its current source, then re-renders on the handler
	 * thread. A stored Contact is fetched again by id. An XmppContact, or the temporary contact
	 * made from one, becomes the stored Contact with that JID when there is one, else the roster
	 * entry. If nothing is found, the old contact stays.
	 */
	private void syncContactInfo() {
		Logger.logDefault(logTag, "syncContactInfo()#started");

		if (contactDetails != null) {
			Object currentContact = contactDetails.getContact();

			if (currentContact instanceof NamedEntry) {
				NamedEntry activeContact = (NamedEntry) currentContact;
				NamedEntry newContact = null;
				ContactFactory xmppManager = ClientCommonApplication.getInstance().getContactManager();

				if (activeContact.getId() == -10000000) {
					// Temporary contact created from an xmpp contact.
					activeContact = ContactFactory.createXmppContact(((Contact) activeContact).getJids().get(0));
				}

				if (activeContact instanceof XmppContact) {
					List<Contact> contactList = xmppManager.getAddressBook()
							.findContactsByJid(((XmppContact) activeContact)
									.getJid());

					if (contactList != null && !contactList.isEmpty()) {
						newContact = contactList.get(0);
					} else {
						newContact = xmppManager.getXmppContact(((XmppContact) activeContact)
								.getJid());
					}

				} else if (activeContact instanceof Contact) {
					newContact = xmppManager.getAddressBook().getContact(((Contact) activeContact).getId());
				}

				// Replace xmpp contact.
				if (newContact != null) {
					contactDetails.setContact(newContact);
				}

				// Contacts must be synced on UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Logger.logDefault(logTag, "syncContactInfo()#run()#started");

						if (getActivity() != null && !isDetached()) {
							initContactData();

							Logger.logNotice(logTag, "syncContactInfo()#run()#finished");
						}
					}
				});

				Logger.logNotice(logTag, "onContactDataChanged()#finished");
			}
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering here matches the registration in onCreateView, so the contact manager
		// stops calling a destroyed fragment.
		ClientCommonApplication.getInstance().getContactManager().removeLifecycleListener((LifecycleListener) this);

		ClientCommonApplication.getInstance().getContactManager().removeResultListener((ResultListener) this);

		dismissProgressDialog();

		if (contactSearchTask != null) {
			contactSearchTask.abort();
		}

		super.onDestroy();
	}

	@Override
	public final void onContactsChanged() {
		syncContactInfo();
	}

	@Override
	public final void onContactsReset() {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Check the login state
		if (!ClientCommonApplication.getInstance().isLoggedIn() && !SessionUtils.isLoginInProgress()) {
			getActivity().finish();
			return;
		}

		// Update all the fields according to current locale
		callLabel.setText(R.string.text_call);
		chatLabel.setText(R.string.chat);
		workPhoneLabel.setText(R.string.work_phone);
		extensionLabel.setText(R.string.work_extension);
		mobileLabel.setText(R.string.mobile_phone);
		homeLabel.setText(R.string.personal_phone);
		conferenceLabel.setText(R.string.dial_in_number);
		conferencePin1Label.setText(R.string.pre_bridge_conf_id);
		conferencePin2Label.setText(R.string.pre_bridge_security_pin);
		imLabel.setText(R.string.im_address);
		addToImLabel.setText(R.string.btn_search_add_to_contacts);
		smsLabel.setText(R.string.send_personal_sms);
		webUrlLabel.setText(R.string.web_url);
		myRoomLabel.setText(R.string.my_room);

		initContactData();

		updateContactFromDirectory();

		if (toolbar != null) {
			AccessibilityHelper.setupAccessibility(getActivity(), getView(), toolbar.getTitle());
		}
	}

	/**
	 * For a stored Contact, with directory search and contact update both enabled, a worker thread
	 * copies the basic fields and the first entry of each number list into a new Contact. It
	 * merges the directory data looked up by the first JID into it. When the merge reports a
	 * match, the copy goes to the contact manager on the UI thread.
	 */
	private void updateContactFromDirectory() {

		Object contact = contactDetails != null ? contactDetails.getContact() : null;

		if (contact instanceof Contact) {
			// Update the contact info, only if the contact search is enabled.
			if (ClientCommonApplication.getInstance().getConfig().isDirectorySearchEnabled() && 
					ClientCommonApplication.getInstance().getConfig().isContactUpdateEnabled()) {
				final Object contactToSearch = contact;
				new Thread() {
					@Override
					public void run() {
					    Contact extContact = (Contact)contactToSearch;
					    
						final Contact tempContact = new Contact();
						tempContact.setId(extContact.getId());
						tempContact.setFirstName(extContact.getFirstName());
						tempContact.setFavourite(extContact.isFavourite());
						tempContact.setLastName(extContact.getLastName());
						tempContact.setDisplayName(extContact.getDisplayName());
						tempContact.setNickname(extContact.getNickname());
						tempContact.setCompany(extContact.getCompany());
						tempContact.setEmail(extContact.getEmail());
						tempContact.setTitle(extContact.getTitle());
						tempContact.setDepartment(extContact.getDepartment());
						tempContact.setAddress(extContact.getAddress());
						tempContact.setWebsite(extContact.getWebsite());
						tempContact.setNotes(extContact.getNotes());

						if (!extContact.getJids().isEmpty()) {
							tempContact.addJid(extContact.getJids().get(0));
						}

						tempContact.setDisplayName(extContact.getDisplayName());
						tempContact.setNickname(extContact.getNickname());

						if (!extContact.getWorkPhones().isEmpty()) {
							tempContact.addWorkPhone(extContact.getWorkPhones().get(0));
						}

						if (!extContact.getMobilePhones().isEmpty()) {
							tempContact.addMobilePhone(extContact.getMobilePhones().get(0));
						}

						if (!extContact.getHomePhones().isEmpty()) {
							tempContact.addHomePhone(extContact.getHomePhones().get(0));
						}

						if (!extContact.getExtNumbers().isEmpty()) {
							tempContact.addExtNumber(extContact.getExtNumbers().get(0));
						}

						if (!extContact.getOtherNumbers().isEmpty()) {
							tempContact.addOtherNumber(extContact.getOtherNumbers().get(0));
						}

						if (!extContact.getConfNumbers().isEmpty()) {
							tempContact.addConfNumber(extContact.getConfNumbers().get(0));
						}

						boolean found = false;
						ClientCommonApplication app = ClientCommonApplication.getInstance();
						XsiClient xsiClient = app.getXsiClient();
						// Without a JID no lookup is made. An XSI error counts as no match, so the
						// stored contact is left unchanged.
						if (!tempContact.getJids().isEmpty()) {
							try {
								found = ContactNames.mergeDirectoryInfo(false, 
										tempContact, 
										xsiClient.lookupContactByJid(tempContact.getJids().get(0)));
							} catch (XsiException e) {
								found = false;
							}
						}

						if (found) {
							// save contact below.

							if (app.getContactManager().getAddressBook().isAvailable()) {
								if (!isDetached() &&
										getActivity() != null &&
										!getActivity().isFinishing()) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											updateExtendedContact(tempContact);
										}
									});
								}
							}
						}
					}
				}.start();
			}
		}

	}

	private void updateExtendedContact(Contact tempContact) {
		ClientCommonApplication.getInstance().getContactManager().updateExtendedContact(tempContact);
	}

	@Override
	protected final View getFocusPoolView() {
		return focusPoolLayout;
	}

	@Override
	public final void onEmailClicked(String emailAddress) {
		// A mailto URI with ACTION_SENDTO lets only email apps answer. The body starts empty.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
				emailAddress, null));
		intent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(intent);
	}

	/**
	 * Looks up the directory contact behind a room's bridge id off the UI thread. It then fills
	 * the room row and resolvedNumber, but only if the card still shows the same DirectoryContact
	 * instance.
	 */
	private final class BridgeIdLookupTask extends AsyncTask<Void, Void, DirectoryContact> {

		private DirectoryContact contactInfo;

		public BridgeIdLookupTask(DirectoryContact contactInfo) {
			this.contactInfo = contactInfo;
		}

		@Override
		protected DirectoryContact doInBackground(Void... params) {
			return lookupBridgeInfo();
		}

		@Override
		protected void onPostExecute(DirectoryContact result) {
			super.onPostExecute(result);

			// Make sure the details haven't changed since the task was started.
			if (contactDetails != null && contactInfo == contactDetails.getContact()) {
				// The number shown is chosen as the work number, then the extension, then the
				// bridge id. With a lookup result that has neither number, the bridge id itself
				// becomes resolvedNumber, so a room call builds the SIP URL.
				String number = contactInfo.getBridgeId();

				if (result != null) {
					if (!StringUtils.isBlank(result.getWorkNumber())) {
						number = result.getWorkNumber();
					} else if (!StringUtils.isBlank(result.getExtension())) {
						number = result.getExtension();
					}

					resolvedNumber = number;
				} else {
					resolvedNumber = "";

					// With no lookup result, any domain is cut for display only. Example: bridge
					// "5550@host" and room "42" show as "5550;42".
					if (number.contains("@")) {
						number = number.substring(0, number.indexOf('@'));
					}
				}

				myRoomNumberText.setText(String.format("%s;%s", number, contactInfo.getRoomId()));
				myRoomLayout.setVisibility(View.VISIBLE);

				if (LicenseManager.getInstance().isCallingAllowed()) {
					myRoomButtons.setVisibility(View.VISIBLE);
					roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
							IconUtils.tintedButtonIcon(R.drawable.myroom_call,
									R.color.PrimaryButton), null, null);
					roomLabel.setText(R.string.call_room);
					roomLabel.setVisibility(View.VISIBLE);
				} else {
					myRoomButtons.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Returns null when the XSI lookup throws. The exception is only logged.
		 */
		private DirectoryContact lookupBridgeInfo() {
			DirectoryContact contact = null;
			try {
				XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiClient();

				String resolvedBridgeId = contactInfo.getBridgeId();

				contact = xsiClient.lookupContactByBridgeId(resolvedBridgeId);
			} catch (XsiException e) {
				Logger.logException(logTag, "XsiException in BridgeIdLookupTask", e);
			}

			return contact;
		}
	}

	/**
	 * Example: a work number "1000" is used directly. With a blank work number the preferred
	 * phone's number is used. Without either, or for a null contact, the result is an empty
	 * string, which the callers treat as nothing to dial or send.
	 */
	private static String getPreferredNumber(DirectoryContact contact) {
		String dialString = "";
		if (contact != null) {
			if (StringUtils.isBlank(contact.getWorkNumber())) {
				if (contact.getPreferredPhone() != null) {
					dialString = contact.getPreferredPhone().getNumber();
				}
			} else {
				dialString = contact.getWorkNumber();
			}
		}

		return dialString;
	}

	@Override
	public final void onBuddyAdded() {
		// The contact is now a buddy, so the "add to IM" action is no longer needed.
		if (getActivity() != null && !isDetached() && addToImLayout != null) {
			addToImLayout.setVisibility(View.GONE);
		}
	}

    /**
     * Gives an empty string for a null date. Today's calls show only the time in the "today"
     * pattern; older ones show date and time. If formatting the pattern throws, the bare string
     * resource is used.
     */
    private String formatCallTime(Date date) {
        StringBuilder stringBuilder = new StringBuilder();
        if (date != null) {
            if (DateUtils.isToday(date.getTime())) {
                String timeString;
                try {
                    timeString = getActivity().getString(R.string.calllog_title_today,
                                                         DateFormat.getTimeInstance().format(date));
                } catch (Exception e) {
                    timeString = getActivity().getString(R.string.calllog_title_today);
                }
                stringBuilder.append(timeString);
            } else {
                String dateTimeString;
                try {
                    dateTimeString = getActivity().getString(R.string.calllog_title_not_today,
                                                             DateFormat.getDateInstance().format(date),
                                                             DateFormat.getTimeInstance().format(date));
                } catch (Exception e) {
                    dateTimeString = getActivity().getString(R.string.calllog_title_not_today);
                }
                stringBuilder.append(dateTimeString);
            }
        }

        return stringBuilder.toString();
    }

	/**
	 * Removes a named entry from the roster and, for a stored Contact, also from the addressbook
	 * and the server. Progress is shown as a dialog, and the card is closed with a Back press on
	 * success.
	 */
	protected final class ContactRemovalTask extends AsyncTask<Void, Void, Boolean> {
		private NamedEntry contact;

		public ContactRemovalTask(NamedEntry contact) {
			super();

			this.contact = contact;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (getActivity() != null && !isDetached()) {
				String message = getString(R.string.processing);

				// The dialog is shown only while attached, which is why dismissProgressDialog
				// checks for null.
				progressDialog = ProgressDialog.show(getActivity(), "", message, true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return removeContact();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissProgressDialog();

			if (!isDetached()) {
				// A false result comes only from removeContact finding the fragment detached or
				// without an activity. It is reported as a removal failure.
				if (!result) {
					Toast.makeText(context, R.string.removecontactfailure,
							Toast.LENGTH_SHORT).show();
				} else {
                    notifyContactDeleted();
                    
					// Close the screen.
					Activity activity = getActivity();

					if (activity != null) {
						activity.onBackPressed();
					}
				}
			}
		}

		/**
		 * Runs on the worker thread. It returns true whenever the fragment was attached when it
		 * started, whatever the entry's type.
		 */
		private Boolean removeContact() {
			Boolean result = false;

			if (getActivity() != null && !isDetached()) {
				// Delete from xmpp.
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				ContactFactory xmppManager = app.getContactManager();
				if (contact instanceof XmppContact) {
					getActivity();
					xmppManager.removeBuddy(((
							XmppContact) contact)
							.getJid());

					ChatManager.getInstance()
							.closeChat(((XmppContact) contact)
									.getJid());

				} else if (contact instanceof Contact) {
				    Contact extContact = (Contact)contact;
					List<String> id = extContact
							.getJids();

					if (id.size() > 0) {
						getActivity();
						xmppManager.removeBuddy(id
								.get(0));

						ChatManager
								.getInstance()
								.closeChat(id.get(0));

						int count = 0;

						// Polls the roster every 5 seconds until the buddy is gone or 60000 ms
						// have been counted. That is at most 12 sleeps, about a minute, before the
						// addressbook is changed.
						while (true) {
							XmppContact xmppContact = xmppManager.getXmppContact(id
									.get(0));

							if (xmppContact == null
									|| count >= 60000) {

								break;
							}

							/*
							 * wait xmpp contact delete and then process
							 * addressbook.
							 */
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							}

							count += 5000;
						}
					}

					// Delete from address book.
					ExtendedContactStore xmppAddressbook = xmppManager
							.getAddressBook();

					// The addressbook entry is removed locally first, then on the server, and
					// contacts are refreshed last so listeners see the final state.
					xmppAddressbook
							.removeContact(extContact);

					// Update to server.
					app.getXmppService()
							.removeFromAddressBook(extContact, xmppAddressbook);

					// Refresh contacts.
					xmppManager.refreshContacts();
				}
				result = true;
			}

			return result;
		}
	}
}
