/*
 * Screen for adding an IM or conference contact, or editing an existing one. onCreate reads the
 * action argument and sets the title, conference mode and the contact being edited, so it must run
 * before onCreateView uses them. onCreateView builds labelled input rows, hides rows by mode, and
 * fills them from the contact or from name and number arguments. onClick checks the input and
 * starts a ContactSaveTask, with this fragment registered as its listener; refresh() then leaves
 * the screen, and onDestroy releases the task.
 */
package com.belrito.android.common.fragments;

import java.util.Locale;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.smartucone.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.tasks.ContactSaveTask;
import com.belrito.android.common.view.listener.Refreshable;
import com.belrito.android.log.Logger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.log.AccessibilityHelper;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.PhoneNumber;

/**
 * Adds or edits an IM or conference contact.
 */

public final class ContactAddFragment extends FocusFragment implements View.OnClickListener, Refreshable {

	/**
	 * Argument key whose value must be one of the three actions below; any other value leaves the
	 * title, mode and id fields at their Java defaults.
	 */
	public static String EXTRA_ACTION = "extra_action";
	public static String ACTION_ADD_IM = "action_add_im";
	public static String ACTION_ADD_CONFERENCE = "action_add_conference";
	public static String ACTION_EDIT_CONTACT = "action_edit_contact";

	/**
	 * Set only for the edit action when the address book returns a contact. Non-null means edit
	 * mode: the IM row is hidden, fields are prefilled and the duplicate check is skipped.
	 */
	private Contact contact;

	private EditText displayNameEdit;
	private EditText messagingIdEdit;
	private EditText homeNumberEdit;
	private EditText conferenceNumberEdit;
	private EditText conferencePin1Edit;
	private EditText conferencePin2Edit;
	private EditText webUrlEdit;
	private Button okButton;
	private Button cancelButton;

	private Toolbar toolbar;
	private View focusPool;
	private ContactSaveTask contactSaveTask;
	/**
	 * True for the add-conference action or an edited contact of type "conference"; it hides the
	 * home number and IM rows and picks the empty-input toast.
	 */
	private boolean conferenceMode;
	private int titleResId;
	/**
	 * -1 for both add actions. For edit, onClick uses it to reload the contact from the address
	 * book instead of reusing the contact field.
	 */
	private int contactId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments == null) {
			// Without arguments the screen is left by a back press, and no mode is set up.
			getActivity().onBackPressed();
		} else {
			final String extraAction = arguments.getString(EXTRA_ACTION);
			if (ACTION_ADD_CONFERENCE.equals(extraAction)) {
				titleResId = R.string.contact_add_conf;
				conferenceMode = true;
				contactId = -1;
			} else if (ACTION_ADD_IM.equals(extraAction)) {
				titleResId = R.string.add_contact;
				conferenceMode = false;
				contactId = -1;
			} else if (ACTION_EDIT_CONTACT.equals(extraAction)) {
				// When the id is missing or the contact is not found, contact stays null and
				// the add title is used. The screen then behaves as an add.
				contactId = arguments.getInt("extra_contact_id", -1);
				if (contactId != -1) {
					contact = ClientCommonApplication.getInstance().getContactManager().getAddressBook()
							.getContact(contactId);
				}
				if (contact != null) {
					titleResId = R.string.contact_profile;
					// Only the exact type string "conference" turns on conference mode for an
					// edited contact.
					conferenceMode = "conference".equals(contact.getType());
				} else {
					titleResId = R.string.add_contact;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_add_fragment, container, false);

		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		// Invalidates the activity menu and prepares the toolbar menu once the toolbar exists.
		onFocusReady();

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		toolbar.collapseActionView();
		// titleResId comes from onCreate; the toolbar uses it as a string resource id.
		toolbar.setTitle(titleResId);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// Returned by getDefaultFocusView, so focusDefaultView moves focus here before going back
		// or saving.
		focusPool = view.findViewById(R.id.focusPool);
		TextView labelView = null;
		// Every row reuses one layout with the same label and edit ids, so each lookup is scoped
		// to its row view.
		View displayNameLayout = view.findViewById(R.id.display_name_layout);
		labelView = (TextView) displayNameLayout.findViewById(R.id.phone_number_label);
		labelView.setText(R.string.display_name);
		displayNameEdit = (EditText) displayNameLayout.findViewById(R.id.phone_number_edit);
		displayNameEdit.setHint(R.string.hintdisplayname);
		displayNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		View chatIdLayout = view.findViewById(R.id.chat_id_layout);
		labelView = (TextView) chatIdLayout.findViewById(R.id.phone_number_label);
		labelView.setText(R.string.im_address);
		messagingIdEdit = (EditText) chatIdLayout.findViewById(R.id.phone_number_edit);
		messagingIdEdit.setHint(R.string.hintimaddress);
		messagingIdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		View homeNumberLayout = view.findViewById(R.id.home_number_layout);
		labelView = (TextView) homeNumberLayout.findViewById(R.id.phone_number_label);
		labelView.setText(R.string.personal_phone);
		homeNumberEdit = (EditText) homeNumberLayout.findViewById(R.id.phone_number_edit);
		homeNumberEdit.setHint(R.string.hintnumber);

		View confNumberLayout = view.findViewById(R.id.conference_number_layout);
		labelView = (TextView) confNumberLayout.findViewById(R.id.phone_number_label);
		labelView.setText(R.string.dial_in_number);
		conferenceNumberEdit = (EditText) confNumberLayout.findViewById(R.id.phone_number_edit);
		conferenceNumberEdit.setHint(R.string.hintnumber);
		View pin1Layout = view.findViewById(R.id.conference_pin1_layout);
		labelView = (TextView) pin1Layout.findViewById(R.id.phone_number_label);
		labelView.setText(R.string.pre_bridge_conf_id);
		conferencePin1Edit = (EditText) pin1Layout.findViewById(R.id.phone_number_edit);
		conferencePin1Edit.setHint(R.string.hintconferenceid);
		View pin2Layout = view.findViewById(R.id.conference_pin2_layout);
		labelView = (TextView) pin2Layout.findViewById(R.id.phone_number_label);
		labelView.setText(R.string.pre_bridge_security_pin);
		conferencePin2Edit = (EditText) pin2Layout.findViewById(R.id.phone_number_edit);
		conferencePin2Edit.setHint(R.string.hintsecuritypin);

		View webUrlLayout = view.findViewById(R.id.web_url_layout);
		labelView = (TextView) webUrlLayout.findViewById(R.id.phone_number_label);
		labelView.setText(R.string.web_url);
		webUrlEdit = (EditText) webUrlLayout.findViewById(R.id.phone_number_edit);
		webUrlEdit.setHint(R.string.web_url);
		webUrlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

		// The web URL row is always hidden, but its text is still prefilled and passed to the save
		// task.
		webUrlLayout.setVisibility(View.GONE);

		// Final local copy so the anonymous focus listener can capture the field.
		final EditText messagingIdEdit = this.messagingIdEdit;
		if (messagingIdEdit != null) {
			// completes the messaging id with a domain when the field loses focus
			messagingIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// While the field is gaining focus userName stays null, so only the empty-name
					// log branch runs.
					String userName = null;
					if (!hasFocus) {
						userName = messagingIdEdit.getText().toString();
					}
					if (TextUtils.isEmpty(userName)) {
						Logger.logInfo("ContactAddActivity",
								"setupMessagingIdLostFocusListener()#onFocusChange()#    username is empty");

					} else if (ClientCommonApplication.getInstance().isAutoDomainEnabled() && !userName.contains("@")) {
						String myUserName = ClientCommonApplication.getInstance().getSettings().getXmppUserName();
						String myDomain = ClientCommonApplication.getInstance().getSettings().getXmppDomain();
						if (!TextUtils.isEmpty(myUserName) && (myUserName.indexOf('@') >= 0)) {
							myDomain = myUserName.substring(myUserName.indexOf('@') + 1);
						}
						userName += "@" + myDomain;
						messagingIdEdit.setText(userName);
					}
				}
			});
		}

		okButton = (Button) view.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		if (conferenceMode) {
			homeNumberLayout.setVisibility(View.GONE);
		}
		// Editing hides the IM row, yet onClick still reads it, so the prefilled first JID goes
		// through IM validation.
		if (conferenceMode || contact != null) {
			chatIdLayout.setVisibility(View.GONE);
		}

		// Without a contact, the number and name arguments prefill the form, with "" when absent.
		final Bundle extras = getArguments();
		if (contact != null) {
			if (!contact.getJids().isEmpty()) {
				this.messagingIdEdit.setText(contact.getJids().get(0));
			}
			displayNameEdit.setText(contact.getDisplayName());
			if (!contact.getHomePhones().isEmpty()) {
				homeNumberEdit.setText(contact.getHomePhones().get(0).getNumber());
			}
			if (!contact.getConfNumbers().isEmpty()) {
				PhoneNumber pn = contact.getConfNumbers().get(0);
				conferenceNumberEdit.setText(pn.getNumber());
				conferencePin1Edit.setText(pn.getPinOne());
				conferencePin2Edit.setText(pn.getPinTwo());
			}
			webUrlEdit.setText(contact.getWebsite());
		} else if (extras != null) {
			homeNumberEdit.setText(extras.getString("extra_number", ""));
			displayNameEdit.setText(extras.getString("extra_name", ""));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The toolbar is null until onCreateView has run.
		if (toolbar != null) {
			AccessibilityHelper.setupAccessibility(getActivity(), getView(), toolbar.getTitle());
		}
	}

	@Override
	public void onFocusReady() {
		if (getActivity() != null && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
		}
		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public void onClick(final View view) {
		Activity activity = getActivity();
		// Clicks that arrive after the fragment leaves its activity are ignored.
		if (activity == null || isDetached()) {
			return;
		}
		if (view.getId() == R.id.cancel) {
			focusDefaultView();
			goBack();
		} else if (view.getId() == R.id.ok) {
			focusDefaultView();

			String displayName = displayNameEdit.getText().toString();
			// The IM id is lowercased with Locale.ROOT before it is completed, validated, compared
			// and looked up.
			String messagingId = messagingIdEdit.getText().toString().toLowerCase(Locale.ROOT);
			String homeNumber = homeNumberEdit.getText().toString();
			String conferenceNumber = conferenceNumberEdit.getText().toString();
			String conferencePin1 = conferencePin1Edit.getText().toString();
			String conferencePin2 = conferencePin2Edit.getText().toString();
			String website = webUrlEdit.getText().toString();
			// verify field is valid for im contact or conference contact
			if (TextUtils.isEmpty(messagingId) && TextUtils.isEmpty(conferenceNumber)
					&& TextUtils.isEmpty(homeNumber)) {
				if (conferenceMode) {
					Toast.makeText(activity, getString(R.string.please_input_conference_information),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, getString(R.string.please_input_contact_information), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				if (!TextUtils.isEmpty(messagingId)) {
					// An XMPP connection is required only when an IM id is entered.
					if (!ClientCommonApplication.getInstance().getXmppManager().isConnected()) {
						Toast.makeText(activity, getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();

						return;
					} else {
						// add domain name for im address
						if (messagingId.indexOf('@') <= 0) {
							String myUserName = ClientCommonApplication.getInstance().getSettings().getXmppUserName();
							String myDomain = ClientCommonApplication.getInstance().getSettings().getXmppDomain();
							if (!TextUtils.isEmpty(myUserName) && (myUserName.indexOf('@') >= 0)) {
								myDomain = myUserName.substring(myUserName.indexOf('@') + 1);
							}
							messagingId = getString(R.string.uri, messagingId, myDomain);

						}
						// verify the format is valid
						String emailPattern = "^([\\p{L} \\p{Nd} +=#$%^._\\-*])+@([a-z0-9A-Z]+(-[a-z0-9A-Z -]+)?\\.)+[a-zA-Z]{2,}$";
						Pattern pattern = Pattern.compile(emailPattern);
						Matcher matcher = pattern.matcher(messagingId);
						if (!matcher.matches()) {
							Toast.makeText(activity, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
							return;
						}
						// reject to add self
						String myUserName = ClientCommonApplication.getInstance().getSettings().getXmppUserName();
						// This compares against the full own user name, completed with the
						// configured domain when it has none.
						if (!TextUtils.isEmpty(myUserName) && (myUserName.indexOf('@') < 0)) {
							myUserName = getString(R.string.uri, myUserName,
									ClientCommonApplication.getInstance().getSettings().getXmppDomain());
						}
						// The comparison ignores case, so adding one's own address in any case is
						// refused.
						if (messagingId.equalsIgnoreCase(myUserName)) {
							Toast.makeText(activity, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
							return;
						}
						// duplicated checking
						boolean cancelAdd = false;
						// Only new contacts are checked for an existing contact with the same JID.
						if ((contact == null)
								&& (ClientCommonApplication.getInstance().getContactManager()
										.findContactByJid(messagingId) != null)) {
							cancelAdd = true;
						}

						if (cancelAdd) {
							String searchExistsError = null;
							try {
								// The message shows the raw field text lowercased in the default
								// locale; if formatting throws, the variant without an argument is
								// used.
								searchExistsError = getString(R.string.search_exists, messagingIdEdit.getText()
										.toString().toLowerCase());
							} catch (Exception ex) {
								searchExistsError = getString(R.string.search_exists);
							}
							Toast.makeText(activity, searchExistsError, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}

				// the display name may have at most 100 characters
				if (displayName.length() > 100) {
					Toast.makeText(activity, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
				} else {
					// No save is attempted while the address book reports an invalid schema.
					if (!ClientCommonApplication.getInstance().getContactManager().getAddressBook().isSchemaValid()) {
						ToastUtils.showShortToast(activity, activity.getString(R.string.address_book_schema_error));
					} else {
						// This local contact hides the field and is reloaded by id, so an edit
						// saves the address book's current object.
						Contact contact = null;
						if (contactId != -1) {
							contact = ClientCommonApplication.getInstance().getContactManager().getAddressBook()
									.getContact(contactId);
						}
						// The edit path updates only the display name, home phones and conference
						// numbers. Each list is cleared and gets at most one entry; the IM id and
						// website are not applied here.
						if (contact != null) {
							contact.setDisplayName(displayName);
							contact.getHomePhones().clear();
							if (!TextUtils.isEmpty(homeNumber)) {
								contact.addHomePhone(homeNumber);
							}
							contact.getConfNumbers().clear();
							if (!TextUtils.isEmpty(conferenceNumber)) {
								contact.addConfNumber(conferenceNumber, conferencePin1, conferencePin2);
							}
							contactSaveTask = new ContactSaveTask(activity, contact);
						} else {
							// The add path passes every value, including website, contactId and
							// conference mode, for the task to build the contact.
							contactSaveTask = new ContactSaveTask(activity, messagingId, displayName, homeNumber,
									conferenceNumber, conferencePin1, conferencePin2, website, contactId,
									conferenceMode);
						}
						// This fragment implements Refreshable, so it is passed as the save task's
						// listener.
						contactSaveTask.setListener(this);
						contactSaveTask.execute();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (contactSaveTask != null) {
			// Releases the save task when the fragment is destroyed, if one was started.
			contactSaveTask.release();
		}
		super.onDestroy();
	}

	@Override
	protected View getDefaultFocusView() {
		return focusPool;
	}

	@Override
	public void refresh() {
		// Leaves the screen through goBack.
		goBack();
	}

	void goBack() {
		// Focus moves to the focus pool first, and the back press is sent only while an activity
		// is attached.
		focusDefaultView();
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}
}
