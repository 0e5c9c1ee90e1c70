/*
 * Queues incoming presence subscription requests and room invites, and shows them to the user one
 * at a time as dialogs. addInvite and addRoomInvite queue an InviteEvent unless an equal one is
 * already queued or on screen, then ping the listener when nothing is shown. showNext, given a
 * foreground activity, pops the newest invite, records it as currentInvite and builds its dialog
 * on the UI thread. Answering a presence dialog, or declining a room one, calls showNext again,
 * which drains the queue. Every change to invites, currentInvite and listener happens while
 * holding the invites list's monitor.
 */
package com.belrito.android.common.invite;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.contacts.XmppContact;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.util.ContactNames;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The class for managing invites in the application.
 */
public class InviteManager {

	/** The listener. */
	private InviteListener listener;

	/** The dialog. */
	private CustomAlertDialog dialog;

	/** The invites. */
	final ArrayList<InviteEvent> invites = new ArrayList<InviteEvent>();

	/** The current invite. */
	InviteEvent currentInvite = null;

	/**
	 * Adds the invite.
	 * 
	 * @param inviter
	 *            the inviter
	 * @param name
	 *            the name
	 */
	public final void addInvite(final String inviter, final String name) {
		synchronized (invites) {
			InviteEvent event = new InviteEvent();
			event.setType(0);
			event.setInviter(inviter);
			event.setName(name);
			// A presence request equals another with the same inviter regardless of name, so a
			// repeat while one is queued or on screen adds nothing.
			if (!event.equals(currentInvite) && !invites.contains(event)) {
				invites.add(event);
			}
			// Fires even when the event was a duplicate. While an invite is on screen the listener
			// is not called; the queue is instead advanced by showNext after that dialog is
			// answered.
			if (currentInvite == null && listener != null) {
				listener.onInviteChanged();
			}
		}
	}

	/**
	 * Removes the invite.
	 * 
	 * @param inviter
	 *            the inviter
	 */
	public final void removeInvite(final String inviter) {
		synchronized (invites) {
			// Only type and inviter are set, which is all equals compares for type 0, so this
			// probe matches the queued or shown request from that inviter.
			InviteEvent event = new InviteEvent();
			event.setType(0);
			event.setInviter(inviter);
			// If the request is the one on screen, its dialog is closed and currentInvite cleared
			// so the listener can show the next one. Otherwise the queued copy is removed; nothing
			// happens if none is queued.
			if (event.equals(currentInvite)) {
				dismissDialog();
				currentInvite = null;
				if (listener != null) {
					listener.onInviteChanged();
				}
			} else {
				invites.remove(event);
			}
		}
	}

	/**
	 * Adds the room invite.
	 * 
	 * @param inviter
	 *            the inviter
	 * @param name
	 *            the name
	 * @param room
	 *            the room
	 * @param password
	 *            the password
	 */
	public final void addRoomInvite(final String inviter, final String name,
			final String room, final String password) {
		// Name lookup order: the first address book contact found by the JID, then the XMPP
		// contact's label, then a name derived from the JID, and finally the name passed in. For
		// example, an inviter unknown to both lookups gets the JID-derived name.
		String roomInviterName = "";
		if (!TextUtils.isEmpty(inviter)) {
			ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getContactManager()
					.getAddressBook().findContactsByJid(inviter);
			if (contacts != null && !contacts.isEmpty()) {
				roomInviterName = ContactNames.getDisplayName(contacts.get(0));
			} else {
				XmppContact presenceData = ClientCommonApplication.getInstance().getContactManager()
						.getContact(inviter);
				if (presenceData != null) {
					roomInviterName = presenceData.getLabel();
				}
			}
			if (TextUtils.isEmpty(roomInviterName)) {
				roomInviterName = ContactNames.getNameFromJid(inviter);
			}
		}
		if (TextUtils.isEmpty(roomInviterName)) {
			roomInviterName = name;
		}
		// The lookups above run outside the lock; only the queue and state changes take it.
		synchronized (invites) {
			InviteEvent event = new InviteEvent();
			event.setType(1);
			event.setInviter(inviter);
			event.setName(roomInviterName);
			event.setRoom(room);
			event.setPassword(password);
			// Room invites are equal only with the same inviter and room, so one inviter can have
			// several rooms queued.
			if (!event.equals(currentInvite) && !invites.contains(event)) {
				invites.add(event);
			}
			if (currentInvite == null) {
				if (listener != null) {
					listener.onInviteChanged();
				} else {
					// nobody is showing invites, notify the user instead
					ClientCommonApplication.getInstance().getNotificationHelper().showInviteNotification();
				}
			}
		}
	}

	/**
	 * Pop latest.
	 * 
	 * @return the invite
	 */
	private InviteEvent popLatest() {
		InviteEvent invite = null;
		// Reentrant: showNext already holds this lock when it calls here.
		synchronized (invites) {
			int size = invites.size();
			if (size != 0) {
				// Takes the last element, so invites are shown newest first.
				invite = invites.remove(size - 1);
			}
		}
		return invite;
	}

	/**
	 * Show next.
	 * 
	 * @param foregroundActivity
	 *            the foreground activity
	 */
	public final void showNext(final Activity foregroundActivity) {
		synchronized (invites) {
			InviteEvent latest = popLatest();
			// A finishing activity cannot show a dialog. In that case the invite goes back to the
			// end of the list, where popLatest takes it first next time.
			if (latest != null && !foregroundActivity.isFinishing()) {
				// Set before the Runnable runs, so adds arriving in the meantime see an invite on
				// screen and do not notify the listener.
				currentInvite = latest;
				ClientCommonApplication.getInstance().getNotificationHelper().cancelInviteNotification();
				// The dialogs are built on the UI thread; this Runnable runs later, outside the
				// lock held here.
				foregroundActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (latest.getType()) {
						case 0: // presence subscription request
							String name = latest.getName();
							final String inviter = latest.getInviter();
							XmppContact contact = ClientCommonApplication
									.getInstance().getContactManager().getContact(inviter);
							// An already subscribed contact needs no prompt, so this invite is
							// dropped and the next one shown.
							if (contact != null
									&& contact.isSubscriptionToOrBoth()) {
								showNext(foregroundActivity);
							} else {
								CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(
										foregroundActivity);
								DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ClientCommonApplication.getInstance().getXmppService()
												.acceptSubscription(inviter);
										// After the dialog closes, showNext either shows another
										// invite or, when the queue is empty, clears
										// currentInvite.
										dismissDialog();
										showNext(foregroundActivity);
									}
								};

								DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ClientCommonApplication.getInstance().getXmppService()
												.declineSubscription(inviter);
										dismissDialog();
										showNext(foregroundActivity);
									}
								};
								// Cancelling the dialog is treated the same as declining.
								DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										ClientCommonApplication.getInstance().getXmppService()
												.declineSubscription(inviter);
										dismissDialog();
										showNext(foregroundActivity);
									}
								};
								name = TextUtils.isEmpty(name) ? inviter : name;
								// Kept in the dialog field so removeInvite can close it if the
								// request is withdrawn.
								dialog = builder
										.setMessage(
												foregroundActivity
														.getString(
																R.string.buddy_request_dialog_message,
																name))
										.setCancelable(true)
										.setTitleResId(
												R.string.presence_request_title)
										.setPositiveButton(R.string.accept,
												acceptListener)
										.setNegativeButton(R.string.decline,
												declineListener)
										.setOnCancelListener(cancelListener)
										.create();

								dialog.show();
							}
							break;
						case 1: // room invite
							name = latest.getName();
							final String inv = latest.getInviter();
							final String room = latest.getRoom();
							CustomAlertDialog.AlertDialogBuilder builder1 = new CustomAlertDialog.AlertDialogBuilder(
									foregroundActivity);
							DialogInterface.OnClickListener acceptListener1 = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Accepting joins the room without calling showNext.
									// currentInvite is cleared, so the next addInvite or
									// addRoomInvite notifies the listener again; remaining invites
									// stay queued until then.
									ClientCommonApplication.getInstance().getXmppService()
											.acceptRoomInvite(room);
									// Room dialogs are never stored in the dialog field, so they
									// are closed through the callback's own handle and
									// dismissDialog cannot reach them.
									dialog.dismiss();
									synchronized (invites) {
										currentInvite = null;
									}
								}
							};

							DialogInterface.OnClickListener declineListener1 = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ClientCommonApplication.getInstance().getXmppService()
											.declineRoomInvite(room, inv);
									dialog.dismiss();
									showNext(foregroundActivity);

								}
							};

							DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									ClientCommonApplication.getInstance().getXmppService()
											.declineRoomInvite(room, inv);
									dialog.dismiss();
									showNext(foregroundActivity);
								}
							};

							name = TextUtils.isEmpty(name) ? inv : name;
							String title;
							String message;
							XmppContact roomContact = ClientCommonApplication
									.getInstance().getContactManager().getRoomContact(room);
							String myRoom = ChatManager.getInstance().getMyRoomJid();
							// An unknown room that is not the user's own gets the group chat
							// wording. A room already in the contacts, or equal to getMyRoomJid,
							// gets the my-room wording.
							if (roomContact == null && !room.equals(myRoom)) {
								message = foregroundActivity.getString(
										R.string.group_chat_invite_dialog_message,
										name);
								title = foregroundActivity
										.getString(R.string.group_chat_title);
							} else {
								message = foregroundActivity.getString(
										R.string.my_room_invite_dialog_message,
										name);
								title = foregroundActivity
										.getString(R.string.my_room_title);
							}
							builder1.setMessage(message)
									.setCancelable(true)
									.setTitle(title)
									.setPositiveButton(R.string.accept,
											acceptListener1)
									.setNegativeButton(R.string.group_chat_decline,
											declineListener1)
									.setOnCancelListener(cancelListener1);

							CustomAlertDialog alert1 = builder1.create();
							alert1.show();
							break;
						default:
							break;
						}
					}
				});
			} else {
				if (latest != null) {
					invites.add(latest);
				}
				// Also covers the empty-queue end of a drain, so the next add notifies the
				// listener.
				currentInvite = null;
			}
		}
	}

	/**
	 * Dismiss dialog.
	 */
	final void dismissDialog() {
		// The field is cleared after dismissing, so a second call does nothing.
		if (dialog != null) {
			dialog.dismiss();

			dialog = null;
		}
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 *            the new listener
	 */
	public final void setListener(final InviteListener listener) {
		synchronized (invites) {
			this.listener = listener;
		}
	}

	/**
	 * Checks for invites.
	 * 
	 * @return true, if successful
	 */
	public final boolean hasInvites() {
		// Counts only queued invites; the one on screen was removed by popLatest and is not
		// included.
		return invites.size() > 0;
	}

	/**
	 * Gets the invite count.
	 * 
	 * @return the invite count
	 */
	public final int getInviteCount() {
		return invites.size();
	}
}
