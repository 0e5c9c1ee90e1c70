/*
 * Stores a chat client's contacts, vcards, rooms, room guests, one-to-one messages and room
 * messages in a SQLCipher database file, with most rows scoped by a login_name column. open must
 * succeed before any data method runs. It builds the DatabaseHelper, recovers the password from
 * shared preferences through CryptoHelper, and if the file cannot be opened it deletes the file
 * and starts again with a new password. enableEncryption sets the owner that open and
 * generatePassword pass to CryptoHelper, which stays null until then, and it converts an existing
 * plain file once. The save methods update first and insert only when no row matched, because the
 * tables have no unique keys. The retention readers delete rows older than retentionCutoff, then
 * return the remaining rows ordered by date.
 */
package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.iq.Room;
import com.belrito.xmpp.android.iq.XmppVCard;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher-encrypted storage for chat contacts, vcards, rooms, room guests
 * and messages, kept per login name.
 */
public final class ChatDatabase {
    /**
     * Log tag shared by every debug and exception log in this class.
     */
    private static final String TAG = "com.belrito.xmpp.android.database"; //$NON-NLS-1$

    /**
     * The same name goes to the helper and to context.getDatabasePath, so the file that open and
     * enableEncryption delete, migrate or replace is the file the helper opens.
     */
    private static final String DATABASE_NAME = "chat_database"; //$NON-NLS-1$
    /**
     * Schema version handed to the helper. Raising it makes the helper call onUpgrade with the
     * stored version, so each raise needs a matching step there and the same resulting schema in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * set once the database file no longer needs migrating to an encrypted one
     */
    private static final String PREF_ENCRYPTED = "shared_pref_encrypted"; //$NON-NLS-1$
    /**
     * the database password, encrypted
     */
    private static final String PREF_ENCRYPTED_PASS = "shared_pref_encrypted_pass"; //$NON-NLS-1$

    /**
     * Holds the owner and the plain password in memory for the life of this object. Later calls to
     * open reuse the password here instead of decrypting the stored copy again.
     */
    private final Secrets secrets = new Secrets();

    /**
     * Null until open succeeds. Every data method dereferences it, so open has to run first, and
     * each successful open replaces it with the helper's writable handle.
     */
    private SQLiteDatabase database;

    /**
     * Null before the first open. open keeps the helper while reopening with it works and replaces
     * it with a new one otherwise.
     */
    private DatabaseHelper helper;

    /**
     * Source of the shared preferences, the database path, the cache directory and the ClientInfo
     * lookup.
     */
    private Context context;

    /**
     * creates the Chat database
     */
    public ChatDatabase(Context context) {
        // Only stores the context; nothing is opened, created or decrypted until open or
        // enableEncryption runs.
        this.context = context;
    }

    /**
     * Opens the encrypted database; if it can't be opened, it is recreated
     * with a new password.
     *
     * @return this
     * @throws SQLException
     */
    public ChatDatabase open() throws SQLException {
        // Fast path for repeated calls: the existing helper reopens with the password already in
        // memory. Any exception, not only SQLException, falls through to the full procedure below
        // instead of propagating.
        if (helper != null) {
            // try using the old connection
            try {
                database = helper.getWritableDatabase(secrets.password);
                return this;
            } catch (Exception e) {
                // this connection is broken; open a new one below
            }
        }

        // create a new connection helper
        helper = new DatabaseHelper(context);

        // load the stored password if it hasn't been set yet
        if (TextUtils.isEmpty(secrets.password)) {
            // The stored text is what generatePassword produced with CryptoHelper.encryptForUser.
            // It is decrypted with secrets.owner, so a result comes back only when that owner
            // matches the one in use when the password was stored.
            SharedPreferences sh_Pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String sh_pref_encrypted_pass = sh_Pref.getString(
                    PREF_ENCRYPTED_PASS, null);
            // A missing or empty preference leaves the password empty, which makes the next step
            // discard the file.
            if (!TextUtils.isEmpty(sh_pref_encrypted_pass)) {
                secrets.password = CryptoHelper.decryptForUser(secrets.owner,
                        sh_pref_encrypted_pass);
            }
        }

        // without a password the existing file can't be opened
        if (TextUtils.isEmpty(secrets.password)) {
            // Reached on first use, or when the preference is missing or decrypts to nothing. An
            // existing file cannot be read without its key, so it is deleted and a new password is
            // created and persisted, and the helper then builds an empty file through onCreate.
            File db_file = context.getDatabasePath(DATABASE_NAME);
            if (db_file.exists()) {
                // this file is corrupted, or it's a plain text database
                // either way, we don't want it anymore
                db_file.delete();
            }
            // generate a new password and store it in shared preferences
            secrets.password = generatePassword();
        }

        // open the database with the password; if that fails, start over
        // with a new file and a new password
        try {
            // Opening also runs onCreate or onUpgrade as the helper requires. A wrong password, a
            // damaged or plain file, or a failing schema step all end in the catch below.
            database = helper.getWritableDatabase(secrets.password);
        } catch (Exception e) {
            // Recovery throws away every stored row. The file is deleted and rebuilt under a new
            // password, which generatePassword also writes to preferences so that the next open
            // decrypts the same key.
            File db_file = context.getDatabasePath(DATABASE_NAME);
            if (db_file.exists()) {
                // this file is corrupted, or it's a plain text database
                // either way, we don't want it anymore
                db_file.delete();
            }
            // generate a new password and store it in shared preferences
            secrets.password = generatePassword();
            // Nothing catches this retry. If the fresh file also fails to open, the exception
            // leaves open and the database field keeps its earlier value.
            database = helper.getWritableDatabase(secrets.password);
        }

        return this;
    }

    /**
     * Selection arguments for the given values; a null value is matched as
     * the text "null".
     */
    private static String[] whereArgs(String... values) {
        // Returns a new array of the same length, so each '?' in a selection is filled in order.
        // For example, whereArgs(roomId, login) binds roomId to the first marker and login to the
        // second. String.valueOf picks the Object overload because each element is typed String.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Updates the room, or inserts it for the current account if it isn't
     * stored yet.
     *
     * @param login_name
     * @param room_id
     * @param room_name
     * @param room_type
     */
    public void saveRoom(String login_name, String room_id, String room_name,
            String room_type) {
        // Only name and type are written; room id and login act as the match keys.
        ContentValues args = new ContentValues();
        args.put("key_room_name", room_name);
        args.put("key_room_type", room_type);
        // update returns the number of rows changed. Zero means no row exists for this room and
        // login, so one is inserted; without this check, repeated saves would add duplicate rows,
        // because rooms has no unique key.
        if (database.update("rooms", args,
                "key_room_id=? AND login_name=?", //$NON-NLS-1$
                whereArgs(room_id, login_name)) <= 0) {
            // The inserted row takes its login from ClientInfo's current account, not from the
            // login_name argument. When that account name is empty nothing is inserted, and the
            // room stays unsaved.
            String account_id = ClientInfo.getInstance(context).getAccount().getLoginName();
            if (!TextUtils.isEmpty(account_id)) {
                ContentValues values = new ContentValues();
                values.put("key_room_id", room_id);
                values.put("key_room_name", room_name);
                values.put("key_room_type", room_type);
                values.put("login_name", account_id);
                database.insert("rooms", null, values);
            }
        }
    }

    /**
     * @param login_name
     * @param room_id
     */
    public void deleteRoom(String login_name, String room_id) {
        // Removes only the room row. Its room_messages and room_guests rows stay in their own
        // tables; deleteRoomMessages clears the messages separately.
        database.delete("rooms",
                "key_room_id=? AND login_name=?", //$NON-NLS-1$
                whereArgs(room_id, login_name));
    }

    /**
     * creates a new room message in the database
     *
     * @param login_name
     * @param message
     * @param room_id
     */
    public long insertRoomMessage(String login_name,
            ChatMessage message, String room_id) {

        // Maps the ChatMessage onto one room_messages row. The two booleans become 1 or 0, the
        // archived time is stored as message_date, and the read flag is stored as given.
        ContentValues values = new ContentValues();
        values.put("key_room_id", room_id);
        values.put("user_id", message.getUserId());
        values.put("flag_message_received",
                message.isReceived() ? 1 : 0);
        values.put("flag_message_system",
                message.isSystem() ? 1 : 0);
        values.put("message_system_type", message.getSystemType());
        values.put("message_body", message.getMessage());
        values.put("message_id", message.getMsgId());
        values.put("message_date", message.getArchivedTime());
        values.put("flag_message_read", message.getReadFlag());
        values.put("login_name", login_name);

        // Returns the new row id, or -1 when the insert fails. The message id is not checked, so
        // inserting the same message twice stores two rows.
        return database.insert("room_messages",
                null, values);
    }

    /**
     * @param login_name
     * @param room_id
     */
    public void deleteRoomMessages(String login_name, String room_id) {
        // Removes every message of the room for this login, system and regular alike. After this,
        // getRoomGuests finds no messages for the room's guests and deletes their rows.
        database.delete("room_messages",
                "key_room_id=? AND login_name=?", //$NON-NLS-1$
                whereArgs(room_id, login_name));
    }

    /**
     * @param login_name
     * @param room_id
     */
    public void deleteRoomSystemMessages(String login_name, String room_id) {
        // System messages were stored with flag_message_system 1. SQLite reads the double-quoted 1
        // as a text literal because no column has that name, and the integer affinity of the
        // column makes it compare as the number 1.
        database.delete("room_messages",
                "key_room_id=? AND flag_message_system=\"1\" AND login_name=?", //$NON-NLS-1$
                whereArgs(room_id, login_name));
    }
    
    /**
     * @param login_name
     */
    public void deleteAllSystemRoomMessages(String login_name) {
        // Same flag test as deleteRoomSystemMessages, but applied to every room of the login at
        // once.
        database.delete("room_messages",
                "flag_message_system=\"1\" AND login_name=?", //$NON-NLS-1$
                whereArgs(login_name));
    }

    /**
     * @param login_name
     * @param room_id
     * @param user_id
     * @param guest_client_name
     * @param guest_client_last_name
     */
    public void saveRoomGuest(String login_name, String room_id, String user_id, String guest_client_name, String guest_client_last_name) {
        // One ContentValues serves both the update and the insert, so an inserted guest row
        // carries all five columns, match keys included.
        ContentValues args = new ContentValues();
        args.put("key_room_id", room_id);
        args.put("user_id", user_id);
        args.put("key_guest_client_name", guest_client_name);
        args.put("key_guest_client_last_name", guest_client_last_name);
        args.put("login_name", login_name);
        // Guests are keyed by room, login and user. A zero update count means the guest is new in
        // this room, so the row is inserted.
        if (database.update("room_guests", args,
                "key_room_id=? AND login_name=? AND user_id=?", //$NON-NLS-1$
                whereArgs(room_id, login_name, user_id)) <= 0) {
            database.insert("room_guests", null,
                    args);
        }
    }

    /**
     * Updates the contact, or inserts it for the current account if it isn't
     * stored yet.
     *
     * @param login_name
     * @param contact
     */
    public void saveContact(String login_name, ContactInfo contact) {

        // The update writes login_name again with the value it already matched on, so in effect
        // only name, status and type change.
        ContentValues args = new ContentValues();
        args.put("user_name", contact.getUserName());
        args.put("user_status", contact.getStatus());
        args.put("user_type", contact.getType());
        args.put("login_name", login_name);

        // contacts has no unique key, so this update-then-insert is what keeps a single row per
        // user and login.
        if (database.update("contacts", args,
                "user_id=? AND login_name=?", //$NON-NLS-1$
                whereArgs(contact.getUserId(), login_name)) <= 0) {
            // As in saveRoom, the new row's login comes from ClientInfo's account rather than
            // login_name, and an empty account name skips the insert. user_id is written only on
            // this insert path.
            String account_id = ClientInfo.getInstance(context).getAccount().getLoginName();
            if (!TextUtils.isEmpty(account_id)) {
                ContentValues values = new ContentValues();
                values.put("user_id", contact.getUserId());
                values.put("user_name", contact.getUserName());
                values.put("user_status", contact.getStatus());
                values.put("user_type", contact.getType());
                values.put("login_name", account_id);
                database.insert("contacts", null,
                        values);
            }
        }
    }

    /**
     * @param contact
     * @param xmppcard
     * @param blob
     */
    public void saveVcard(String contact, XmppVCard xmppcard, byte[] blob) {
        // Vcards are keyed by user id alone and have no login column, so all logins on the device
        // share one vcard row per user.
        ContentValues args = new ContentValues();
        // The avatar bytes go into a column declared text. SQLite keeps a blob value as a blob
        // there, and getAvatar reads it back with getBlob.
        args.put("user_avatar", blob);
        args.put("user_sip_uri", xmppcard.getSipUri());
        args.put("user_room_id", xmppcard.getOwnRoomId());
        args.put("user_call_id", xmppcard.getOwnCallId());

        // A zero update count inserts a row holding user_id plus the same four values.
        if (database.update("vcards", args,
                "user_id=?", whereArgs(contact)) <= 0) { //$NON-NLS-1$
            ContentValues values = new ContentValues();
            values.put("user_id", contact);
            values.put("user_avatar", blob);
            values.put("user_sip_uri", xmppcard.getSipUri());
            values.put("user_room_id", xmppcard.getOwnRoomId());
            values.put("user_call_id", xmppcard.getOwnCallId());
            database.insert("vcards", null, values);
        }
    }

    /**
     * @param login_name
     * @param contact
     */
    public void deleteUserMessages(String login_name, String contact) {
        // Clears the whole conversation with that user for this login, system messages included.
        database.delete("messages",
                "user_id=? AND login_name=?", //$NON-NLS-1$
                whereArgs(contact, login_name));
    }

    /**
     * @param login_name
     */
    public void deleteSystemMessages(String login_name) {
        // Covers one-to-one messages only; room system messages are cleared by
        // deleteAllSystemRoomMessages or deleteRoomSystemMessages.
        database.delete("messages",
                "flag_message_system=\"1\" AND login_name=?", //$NON-NLS-1$
                whereArgs(login_name));
    }

    /**
     * @param login_name
     * @param contact
     */
    public void deleteContact(String login_name, String contact) {
        // Only the contact row is removed. Its messages and the shared vcard row stay.
        database.delete("contacts",
                "user_id=? AND login_name=?", //$NON-NLS-1$
                whereArgs(contact, login_name));
    }

    /**
     * @param user
     * @param subscription_type
     */
    public void updateContactType(String user, String subscription_type) {
        // Writes only user_type. When no row matches, nothing changes, because no insert follows.
        ContentValues args = new ContentValues();
        args.put("user_type", subscription_type);

        database.update("contacts", args,
                "user_id=?", whereArgs(user)); //$NON-NLS-1$
    }

    /**
     * @param login_name
     * @return
     */
    public ArrayList<Room> getRooms(String login_name) {
        // Returns an empty list, never null, when the login has no rooms.
        ArrayList<Room> rooms = new ArrayList<Room>();

        Cursor mCursor = database.query("rooms",
                new String[] { "_id",
                        "key_room_id",
                        "key_room_name",
                        "key_room_type" },
                        "login_name=?", whereArgs(login_name), null, null,
                        null);
        // moveToFirst is false for an empty result, so the do-while body runs only when at least
        // one row exists. The cursor is closed on both paths before the list is returned.
        if (mCursor.moveToFirst()) {
            do {
                Room room = new Room();
                // The stored key_room_id becomes the room's JID.
                room.setRoomJid(mCursor.getString(mCursor
                        .getColumnIndex("key_room_id")));
                room.setRoomName(mCursor.getString(mCursor
                        .getColumnIndex("key_room_name")));
                room.setRoomType(mCursor.getString(mCursor
                        .getColumnIndex("key_room_type")));
                rooms.add(room);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return rooms;
    }

    /**
     * @param login_name
     * @param userid
     * @return the room, or null if it isn't stored
     */
    public Room getRoom(String login_name, String userid) {
        // Stays null unless a row matches. If several rows match, only the first is read.
        Room room = null;

        String selection_query = "key_room_id=? AND login_name=?";
        
        // The userid argument is matched against key_room_id, so callers pass the room's id in it.
        Cursor mCursor = database.query("rooms",
                new String[] { "_id",
                        "key_room_id",
                        "key_room_name",
                        "key_room_type" }, selection_query,
                        whereArgs(userid, login_name), null, null, null);
        if (mCursor.moveToFirst()) {
            room = new Room();
            room.setRoomJid(mCursor.getString(mCursor
                    .getColumnIndex("key_room_id")));
            room.setRoomName(mCursor.getString(mCursor
                    .getColumnIndex("key_room_name")));
            room.setRoomType(mCursor.getString(mCursor
                    .getColumnIndex("key_room_type")));
        }
        mCursor.close();
        return room;
    }

    /**
     * @param login_name
     * @return
     */
    public ArrayList<ContactInfo> getContacts(String login_name) {
        // Contact rows are read first. Vcard details are filled in after the contacts cursor is
        // closed, with one vcard query per contact.
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

        Cursor mCursor = database.query("contacts",
                new String[] { "_id",
                        "user_id",
                        "user_name",
                        "user_type",
                        "user_status" },
                        "login_name=?", whereArgs(login_name), null, null,
                        null);
        if (mCursor.moveToFirst()) {
            do {
                ContactInfo contact = new ContactInfo();
                contact.setUserId(mCursor.getString(mCursor
                        .getColumnIndex("user_id")));
                contact.setUserName(mCursor.getString(mCursor
                        .getColumnIndex("user_name")));
                contact.setStatus(mCursor.getString(mCursor
                        .getColumnIndex("user_status")));
                contact.setType(mCursor.getString(mCursor
                        .getColumnIndex("user_type")));
                contacts.add(contact);
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        // load additional data for all the contacts
        for (ContactInfo contact : contacts) {
            // A contact without a vcard row keeps the values it already had, because loadVcardInto
            // sets nothing when no row matches.
            loadVcardInto(contact);
        }

        return contacts;
    }

    /**
     * Copies the SIP URI, room id and call id of the contact's vcard into it.
     *
     * @param contact
     */
    private void loadVcardInto(ContactInfo contact) {
        // Reads only the first matching vcard row. The avatar column comes back from queryVcard
        // but is not copied into the contact.
        Cursor mVCard = queryVcard(contact.getUserId());

        if (mVCard.moveToFirst()) {
            contact.setSipUri(mVCard.getString(mVCard
                    .getColumnIndex("user_sip_uri")));
            contact.setRoomId(mVCard.getString(mVCard
                    .getColumnIndex("user_room_id")));
            contact.setCallId(mVCard.getString(mVCard
                    .getColumnIndex("user_call_id")));
        }
        mVCard.close();
    }

    /**
     * @param userid
     * @return
     */
    public XmppVCard getVcard(String userid) {
        // These defaults stay null when no vcard row exists, so the method always returns an
        // XmppVCard, possibly with all three values null.
        String sipuri = null;
        String room = null;
        String call = null;

        Cursor mVCard = queryVcard(userid);
        if (mVCard.moveToFirst()) {
            sipuri = mVCard.getString(mVCard
                    .getColumnIndex("user_sip_uri"));
            room = mVCard.getString(mVCard
                    .getColumnIndex("user_room_id"));
            call = mVCard.getString(mVCard
                    .getColumnIndex("user_call_id"));
        }
        mVCard.close();

        return new XmppVCard(sipuri, room, call);
    }

    /**
     * Returns the room's guests that still have messages in the room, mapped
     * to their name and last name; guests without messages are removed.
     * 
     * @param login_name
     * @param roomid
     * @return
     */
    public HashMap<String, ArrayList<String>> getRoomGuests(String login_name, String roomid) {

        // guests maps a user id to a two-item list: name first, then last name. expiredGuests
        // collects the ids to delete once reading is done.
        HashMap<String, ArrayList<String>> guests = new HashMap<String, ArrayList<String>>();
        ArrayList<String> expiredGuests = new ArrayList<String>();

        String selection_query = "key_room_id=? AND login_name=?";

        Logger.logDebug(TAG, selection_query);

        Cursor mGuestsCursor = database.query(
                "room_guests", new String[] {
                        "_id",
                        "user_id",
                        "key_guest_client_name",
                        "key_guest_client_last_name"}, selection_query,
                        whereArgs(roomid, login_name), null, null, null);
        if (mGuestsCursor.moveToFirst()) {
            do {
                String user_id = mGuestsCursor.getString(mGuestsCursor
                        .getColumnIndex("user_id"));
                // Reassigns selection_query for the per-guest message lookup. The outer guest
                // cursor was already built with the earlier text, so the reuse does not affect it.
                selection_query = "key_room_id=? AND login_name=? AND user_id=?";
                Logger.logDebug(TAG, selection_query);
                // Only existence matters here, so just _id is fetched and moveToFirst gives the
                // answer.
                Cursor mMessageCursor = database.query("room_messages", new String[]{
                        "_id"
                }, selection_query, whereArgs(roomid, login_name, user_id), null, null, null);
                if (mMessageCursor.moveToFirst()) {
                    // the user has messages associated with the room
                    String client_name = mGuestsCursor
                            .getString(mGuestsCursor
                                    .getColumnIndex("key_guest_client_name"));
                    String client_last_name = mGuestsCursor
                            .getString(mGuestsCursor
                                    .getColumnIndex("key_guest_client_last_name"));
                    // The last name may be null because its column allows null; the list still
                    // holds two entries.
                    ArrayList<String> guestname = new ArrayList<String>();
                    guestname.add(client_name);
                    guestname.add(client_last_name);
                    guests.put(user_id, guestname);
                } else {
                    // no messages are associated with the user in this room
                    expiredGuests.add(user_id);
                }
                // Closed on each pass, so no per-guest cursor stays open.
                mMessageCursor.close();
            } while (mGuestsCursor.moveToNext());
        }
        mGuestsCursor.close();

        // clear the listed guests which are not included in the messages
        for (String guest: expiredGuests){
            // Deleting only after the guest cursor is closed leaves its rows unchanged while they
            // are walked. For example, if guests A and B are listed and only A has messages in the
            // room, A appears in the map and B's row is removed.
            database.delete("room_guests",
                    "key_room_id=? AND login_name=? AND user_id=?",
                    whereArgs(roomid, login_name, guest));
        }

        return guests;
    }

    /**
     * @param contactId
     * @return
     */
    public byte[] getAvatar(String contactId) {
        // Stays null when the user has no vcard row or when the avatar column holds null.
        byte[] vcard_buffer = null;

        Cursor mVCard = queryVcard(contactId);
        if (mVCard != null) {
            if (mVCard.moveToFirst()) {
                vcard_buffer = mVCard
                        .getBlob(mVCard
                                .getColumnIndex("user_avatar"));
            }
            mVCard.close();
        }

        return vcard_buffer;
    }

    /**
     * @param login_name
     * @param userid
     * @return the contact, or null if it isn't stored
     */
    public ContactInfo getContact(String login_name, String userid) {
        // Reads only the first matching row. A vcard is queried only when a contact was found;
        // otherwise null is returned.
        ContactInfo contact = null;

        String selection_query = "user_id=? AND login_name=?";
        Cursor mCursor = database
                .query("contacts", new String[] {
                        "_id",
                        "user_id",
                        "user_name",
                        "user_type",
                        "user_status" },
                        selection_query, whereArgs(userid, login_name), null, null,
                        null);
        if (mCursor.moveToFirst()) {
            contact = new ContactInfo();
            contact.setUserId(mCursor.getString(mCursor
                    .getColumnIndex("user_id")));
            contact.setUserName(mCursor.getString(mCursor
                    .getColumnIndex("user_name")));
            contact.setStatus(mCursor.getString(mCursor
                    .getColumnIndex("user_status")));
            contact.setType(mCursor.getString(mCursor
                    .getColumnIndex("user_type")));
        }
        mCursor.close();

        if (null != contact) {
            // load additional data
            loadVcardInto(contact);
        }
        return contact;
    }

    /**
     * creates a new chat message in the database
     *
     * @param login_name
     * @param message
     */
    public long insertMessage(String login_name, ChatMessage message) {
        // Same column mapping as insertRoomMessage, minus the room id. The message id is not
        // checked here, so hasMessage can tell beforehand whether that id is already stored.
        ContentValues values = new ContentValues();
        values.put("user_id", message.getUserId());
        values.put("flag_message_received",
                message.isReceived() ? 1 : 0);
        values.put("flag_message_system",
                message.isSystem() ? 1 : 0);
        values.put("message_system_type", message.getSystemType());
        values.put("message_body", message.getMessage());
        values.put("message_id", message.getMsgId());
        values.put("message_date", message.getArchivedTime());
        values.put("flag_message_read", message.getReadFlag());
        values.put("login_name", login_name);

        return database
                .insert("messages", null, values);
    }
    
    /**
     * @param login_name
     * @param msg_id
     */
    public void markMessageRead(String login_name, String msg_id) {
        // 2 is the value that all four read-marking methods write and exclude. Skipping rows
        // already at 2 means the logged count shows only rows that actually changed.
        ContentValues update = new ContentValues();
        update.put("flag_message_read", 2);

        String selection_query = "message_id=? AND login_name=? AND flag_message_read!=\"2\"";
        int updated = database.update("messages",
                update, selection_query, whereArgs(msg_id, login_name));

        Logger.logDebug(TAG, "flagged as read: " + updated);

    }

    /**
     * @param login_name
     * @param userid
     * @return ids of the messages that were flagged as read
     */
    public ArrayList<String> markUserMessagesRead(String login_name, String userid) {
        // The query and the update use the same selection and arguments, so the returned ids are
        // exactly the unread rows that the update then flags.
        String selection_query = "user_id=? AND login_name=? AND flag_message_read!=\"2\"";
        String[] selection_args = whereArgs(userid, login_name);
        
        ArrayList<String> messages = new ArrayList<String>();
        // The ids are collected before the update, because afterwards the flag clause would no
        // longer match these rows.
        Cursor cursor = database.query(
                "messages",
                new String[] { 
                        "message_id" 
                },
                selection_query, selection_args, null, null, 
                null);
        
        if (cursor.moveToFirst()) {
            int id_colum = cursor.getColumnIndex("message_id");
            do {
                messages.add(cursor.getString(id_colum));
            } while (cursor.moveToNext());
        }
        cursor.close();        

        ContentValues update = new ContentValues();
        update.put("flag_message_read", 2);

        int updated = database.update("messages",
                update, selection_query, selection_args);

        // The log shows the update count next to the list size. The two agree unless rows change
        // between the query and the update.
        Logger.logDebug(TAG, "flagged as read: " + updated + " check:" + messages.size());
        
        return messages;
    }

    /**
     * @param login_name
     * @param msg_id
     */
    public void markRoomMessageRead(String login_name, String msg_id) {
        // Room counterpart of markMessageRead. The message id matches in any room of the login,
        // since no room id is given.
        ContentValues update = new ContentValues();
        update.put("flag_message_read", 2);

        String selection_query = "message_id=? AND login_name=? AND flag_message_read!=\"2\"";
        int updated = database.update("room_messages",
                update, selection_query, whereArgs(msg_id, login_name));

        Logger.logDebug(TAG, "flagged as read: " + updated);

    }

    /**
     * @param login_name
     * @param room_id
     * @return ids of the messages that were flagged as read
     */
    public ArrayList<String> markRoomMessagesRead(String login_name, String room_id) {
        // Same query-then-update sequence as markUserMessagesRead, scoped to one room in
        // room_messages.
        String selection_query = "key_room_id=? AND login_name=? AND flag_message_read!=\"2\"";
        String[] selection_args = whereArgs(room_id, login_name);
        
        ArrayList<String> messages = new ArrayList<String>();
        Cursor cursor = database.query(
                "room_messages",
                new String[] { 
                        "message_id" 
                },
                selection_query, selection_args, null, null, 
                null);
        
        if (cursor.moveToFirst()) {
            int id_colum = cursor.getColumnIndex("message_id");
            do {
                messages.add(cursor.getString(id_colum));
            } while (cursor.moveToNext());
        }
        cursor.close();        

        ContentValues update = new ContentValues();
        update.put("flag_message_read", 2);

        int updated = database.update("room_messages",
                update, selection_query, selection_args);

        Logger.logDebug(TAG, "flagged as read: " + updated + " check:" + messages.size());
        
        return messages;
    }

    /**
     * @param login_name
     * @param control_id
     * @return
     */
    public boolean hasMessage(String login_name, String control_id) {
        // True as soon as any row has this message id for the login. The ordering passed to the
        // query does not change the answer.
        boolean has_message = false;

        String selection_query = "message_id=? AND login_name=?";
        Logger.logDebug(TAG, selection_query);

        Cursor cursor = database.query(
                "messages",
                new String[] { "_id" },
                selection_query, whereArgs(control_id, login_name), null, null,
                "message_date ASC");
        if (cursor.moveToFirst()) {
            has_message = true;
        }
        cursor.close();
        return has_message;
    }

    /**
     * @param login_name
     * @param control_id
     * @return the message, or null if it isn't stored
     */
    public ChatMessage getMessage(String login_name, String control_id) {
        // When several rows share the message id, ascending message_date makes the earliest one
        // the result.
        ChatMessage message = null;
        String selection_query = "message_id=? AND login_name=?";
        Logger.logDebug(TAG, selection_query);
        Cursor mCursor = database.query(
                "messages", new String[] {
                        "_id",
                        "user_id",
                        "flag_message_received",
                        "flag_message_system",
                        "message_system_type",
                        "message_body",
                        "message_id",
                        "message_date",
                        "flag_message_read" },
                selection_query, whereArgs(control_id, login_name), null, null,
                "message_date ASC");

        if (mCursor.moveToFirst()) {
            message = new ChatMessage();
            message.setUserId(mCursor.getString(mCursor
                    .getColumnIndex("user_id")));
            // Flags were stored as 1 or 0, so only 1 reads back as true.
            message.setReceived(mCursor.getLong(mCursor
                    .getColumnIndex("flag_message_received")) == 1L);
            message.setSystem(mCursor.getLong(mCursor
                    .getColumnIndex("flag_message_system")) == 1L);
            message.setSystemType(mCursor.getInt(mCursor
                    .getColumnIndex("message_system_type")));
            message.setMessage(mCursor.getString(mCursor
                    .getColumnIndex("message_body")));
            message.setMsgId(mCursor.getString(mCursor
                    .getColumnIndex("message_id")));
            message.setArchivedTime(mCursor.getLong(mCursor
                    .getColumnIndex("message_date")));
            message.setReadFlag(mCursor.getInt(mCursor
                    .getColumnIndex("flag_message_read")));
        }
        mCursor.close();

        return message;
    }

    /**
     * Deletes the room's messages older than the retention period, then
     * returns the unread ones and the ones within the period.
     *
     * @param login_name
     * @param room_id
     * @param retentionDays
     * @return
     */
    public ArrayList<ChatMessage> getRetainedRoomMessages(String login_name, String room_id, int retentionDays) {
        // The cutoff is placed into the SQL text as digits rather than bound as an argument.
        // retentionCutoff is evaluated separately for the delete and for the select, so the two
        // statements use values computed moments apart.
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

        // delete 'expired' messages first
        int deleted = database.delete(
                "room_messages",
                "key_room_id=? AND login_name=? AND message_date<\""
                        + retentionCutoff(retentionDays) + "\"", whereArgs(room_id, login_name));
        // The delete count is only logged; the caller does not receive it.
        Logger.logDebug(TAG, "deleted " + deleted
                + " messages; retention time = " + retentionDays);

        // unread messages are flagged '0'
        String selection_query = "key_room_id=? AND login_name=? AND "
                + "(flag_message_read=\"0\" OR message_date>\""
                + retentionCutoff(retentionDays) + "\")";
        Logger.logDebug(TAG, selection_query);
        // A row survives the delete when its message_date is not below the cutoff. The select then
        // keeps rows dated after the cutoff, plus rows whose read flag is 0. For example, with 7
        // retention days, a message from three days ago is returned, and one from ten days ago was
        // deleted first.
        Cursor mCursor = database.query(
                "room_messages", new String[] {
                        "_id",
                        "user_id",
                        "flag_message_received",
                        "flag_message_system",
                        "message_system_type",
                        "message_body",
                        "message_id",
                        "message_date",
                        "flag_message_read" },
                selection_query, whereArgs(room_id, login_name), null, null,
                "message_date ASC");
        // Rows come back oldest first; an empty result leaves the list empty.
        if (mCursor.moveToFirst()) {

            do {
                ChatMessage message = new ChatMessage();
                message.setUserId(mCursor.getString(mCursor
                        .getColumnIndex("user_id")));
                message.setReceived(mCursor.getLong(mCursor
                        .getColumnIndex("flag_message_received")) == 1L);
                message.setSystem(mCursor.getLong(mCursor
                        .getColumnIndex("flag_message_system")) == 1L);
                message.setSystemType(mCursor.getInt(mCursor
                        .getColumnIndex("message_system_type")));
                message.setMessage(mCursor.getString(mCursor
                        .getColumnIndex("message_body")));
                message.setMsgId(mCursor.getString(mCursor
                        .getColumnIndex("message_id")));
                message.setArchivedTime(mCursor.getLong(mCursor
                        .getColumnIndex("message_date")));
                message.setReadFlag(mCursor.getInt(mCursor
                        .getColumnIndex("flag_message_read")));
                Logger.logDebug(TAG, "ArchivedTime: " + message.getArchivedTime()
                        + "; isRead=" + message.getReadFlag());
                messages.add(message);
            } while (mCursor.moveToNext());

        }
        mCursor.close();

        return messages;
    }

    /**
     * Deletes the user's messages older than the retention period, then
     * returns the remaining ones.
     *
     * @param login_name 
     * @param userid
     * @param retentionDays
     * @return
     */
    public ArrayList<ChatMessage> getRetainedUserMessages(String login_name, String userid, int retentionDays) {
        // Unlike the room version, the select has no read-flag or date clause. Every row of the
        // conversation left after the delete is returned, oldest first.
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

        // delete 'expired' messages first
        int deleted = database.delete(
                "messages",
                "user_id=? AND login_name=? AND message_date<\""
                        + retentionCutoff(retentionDays) + "\"", whereArgs(userid, login_name));
        Logger.logDebug(TAG, "deleted " + deleted
                + " messages; retention time = " + retentionDays);

        String selection_query = "user_id=? AND login_name=?";
        Logger.logDebug(TAG, selection_query);
        Cursor mCursor = database.query("messages",
                new String[] { "_id",
                        "user_id",
                        "flag_message_received",
                        "flag_message_system",
                        "message_system_type",
                        "message_body",
                        "message_id",
                        "message_date",
                        "flag_message_read" },
                        selection_query, whereArgs(userid, login_name), null, null,
                        "message_date ASC");
        if (mCursor.moveToFirst()) {

            do {
                ChatMessage message = new ChatMessage();
                message.setUserId(mCursor.getString(mCursor
                        .getColumnIndex("user_id")));
                message.setReceived(mCursor.getLong(mCursor
                        .getColumnIndex("flag_message_received")) == 1L);
                message.setSystem(mCursor.getLong(mCursor
                        .getColumnIndex("flag_message_system")) == 1L);
                message.setSystemType(mCursor.getInt(mCursor
                        .getColumnIndex("message_system_type")));
                message.setMessage(mCursor.getString(mCursor
                        .getColumnIndex("message_body")));
                message.setMsgId(mCursor.getString(mCursor
                        .getColumnIndex("message_id")));
                message.setArchivedTime(mCursor.getLong(mCursor
                        .getColumnIndex("message_date")));
                message.setReadFlag(mCursor.getInt(mCursor
                        .getColumnIndex("flag_message_read")));
                Logger.logDebug(TAG, "ArchivedTime: " + message.getArchivedTime() + "; isRead=" + message.getReadFlag());
                messages.add(message);
            } while (mCursor.moveToNext());

        }
        mCursor.close();

        return messages;
    }

    /**
     * Deletes the login's messages older than the retention period, then
     * returns the remaining ones.
     *
     * @param login_name 
     * @param retentionDays
     * @return
     */
    public ArrayList<ChatMessage> getRetainedMessages(String login_name, int retentionDays) {
        // Applies retention to all one-to-one messages of the login at once. It then returns every
        // remaining message across all users in one date-ordered list, without grouping by user.
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

        // delete 'expired' messages first
        int deleted = database.delete(
                "messages",
                "login_name=? AND message_date<\""
                        + retentionCutoff(retentionDays) + "\"", whereArgs(login_name));
        Logger.logDebug(TAG, "deleted " + deleted
                + " messages; retention time = " + retentionDays);

        String selection_query = "login_name=?";
        Logger.logDebug(TAG, selection_query);
        Cursor mCursor = database.query("messages",
                new String[] { "_id",
                        "user_id",
                        "flag_message_received",
                        "flag_message_system",
                        "message_system_type",
                        "message_body",
                        "message_id",
                        "message_date",
                        "flag_message_read" },
                        selection_query, whereArgs(login_name), null, null,
                        "message_date ASC");
        if (mCursor.moveToFirst()) {

            do {
                ChatMessage message = new ChatMessage();
                message.setUserId(mCursor.getString(mCursor
                        .getColumnIndex("user_id")));
                message.setReceived(mCursor.getLong(mCursor
                        .getColumnIndex("flag_message_received")) == 1L);
                message.setSystem(mCursor.getLong(mCursor
                        .getColumnIndex("flag_message_system")) == 1L);
                message.setSystemType(mCursor.getInt(mCursor
                        .getColumnIndex("message_system_type")));
                message.setMessage(mCursor.getString(mCursor
                        .getColumnIndex("message_body")));
                message.setMsgId(mCursor.getString(mCursor
                        .getColumnIndex("message_id")));
                message.setArchivedTime(mCursor.getLong(mCursor
                        .getColumnIndex("message_date")));
                message.setReadFlag(mCursor.getInt(mCursor
                        .getColumnIndex("flag_message_read")));
                Logger.logDebug(TAG, "ArchivedTime: " + message.getArchivedTime() + "; isRead=" + message.getReadFlag());
                messages.add(message);
            } while (mCursor.moveToNext());

        }
        mCursor.close();

        return messages;
    }

    /**
     * Shared lookup for the vcard readers; each caller owns the returned cursor and closes it. It
     * filters on user_id only, because vcards have no login column.
     */
    private Cursor queryVcard(String userid) {
        return database.query("vcards", new String[] {
                "_id", "user_id",
                "user_avatar",
                "user_sip_uri",
                "user_room_id",
                "user_call_id" },
                "user_id=?", whereArgs(userid),
                null, null, null);
    }

    /**
     * @param retentionDays
     * @return the retention cutoff in milliseconds since the epoch
     */
    public static long retentionCutoff(int retentionDays) {
        // Starts from now, subtracts the hours and minutes already elapsed in the local day, then
        // subtracts whole days. For example, at 14:30 local with retentionDays 7: 870 minutes give
        // 52,200,000 ms, which lands on local midnight plus the current seconds and milliseconds.
        // Another 604,800,000 ms then moves it back seven days. With retentionDays 0, the result
        // is the start of today.
        long cutoffTime = System.currentTimeMillis();

        // adjust the time from this instant back towards the start of the day
        // (hours and minutes only) based on the user's local time
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // At most 23*60+59 = 1439 minutes, so the int product on the next line peaks at 86,340,000
        // and stays within int range.
        int minutesToModify = (hour * 60) + minute;
        long modifyTime = minutesToModify * 60 * 1000;

        cutoffTime -= modifyTime;

        // back the retention period in days (24-hour periods)
        long daysRetained = retentionDays * 86400000L;
        // The L suffix makes the day product a long. An int product would overflow beyond 24 days,
        // since 25 days is 2,160,000,000 ms.
        cutoffTime -= daysRetained;

        return cutoffTime;
    }

    /**
     * Encrypts an existing plain-text database once, with a newly generated
     * password.
     *
     * @param ownerClsName
     *            the package executing the task; use to protect the database
     */
    @SuppressWarnings("boxing")
    public void enableEncryption(String ownerClsName) {

        // The owner is recorded even when no migration runs, because generatePassword and open
        // pass secrets.owner to CryptoHelper.
        secrets.owner = ownerClsName;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // This preference makes the conversion one-shot. Once it is true, later calls only record
        // the owner.
        if (!prefs.getBoolean(PREF_ENCRYPTED, false)) {

            // find the database and encrypt it
            File dbFile = context.getDatabasePath(DATABASE_NAME);
            // Only an existing file needs converting. With no file, the flag is set and open later
            // creates an encrypted file from scratch.
            if (dbFile.exists()) {
                // migrate the file
                secrets.password = generatePassword();
                // generatePassword has already persisted the new password before the copy starts,
                // so the helper's next open uses the same key for the migrated file.
                try {
                    // create a temporary file for the encrypted copy
                    File tempFile = File.createTempFile("sqlcipherutils",
                            "tmp", context.getCacheDir());

                    // open the unencrypted database
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(
                            dbFile.getAbsolutePath(), "", null,
                            SQLiteDatabase.OPEN_READWRITE);

                    // attach the temporary file as an encrypted database
                    String attachSql = String
                            .format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                                    tempFile.getAbsolutePath(), secrets.password); //$NON-NLS-1$
                    // The new password is written into the ATTACH statement, so the temporary file
                    // is keyed with it and the export fills it under that key.
                    db.rawExecSQL(attachSql);

                    // create a copy of the database, encrypted with the new
                    // password
                    db.rawExecSQL("SELECT sqlcipher_export('encrypted')"); //$NON-NLS-1$

                    // close the temporary attached database
                    db.rawExecSQL("DETACH DATABASE encrypted;"); //$NON-NLS-1$

                    // read the database version
                    int version = db.getVersion();
                    // The version is read from the plain database before it is closed, because the
                    // export does not carry it over. The helper compares the stored version with
                    // DATABASE_VERSION to choose onCreate, onUpgrade or neither.
                    db.close();

                    // update the version of the encrypted database
                    db = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(),
                            secrets.password, null,
                            SQLiteDatabase.OPEN_READWRITE);
                    // Writes the copied version into the encrypted file, opened with the new
                    // password.
                    db.setVersion(version);
                    db.close();

                    // replace the original database with the encrypted database
                    dbFile.delete();
                    // The encrypted copy takes over the original path, which is where the helper
                    // and getDatabasePath look.
                    tempFile.renameTo(dbFile);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(PREF_ENCRYPTED, true);
                    // The flag is set only after the file swap. If an IOException is thrown
                    // earlier, the flag stays false and the next call repeats the migration.
                    editor.commit();
                } catch (IOException e) {
                    Logger.logException(TAG,
                            "failed to encrypt database!", e); //$NON-NLS-1$
                }
            } else {
                // otherwise just note that it has been handled
                SharedPreferences.Editor editor = prefs.edit();
                // Nothing needed converting, so the flag is set directly.
                editor.putBoolean(PREF_ENCRYPTED, true);
                editor.commit();
            }
        }
    }

    /**
     * Generates a new database password and stores it encrypted in the shared
     * preferences.
     *
     * @return the new password
     */
    private String generatePassword() {
        // 130 random bits give a non-negative number below 2^130. In base 32 each digit carries 5
        // bits, so the text has at most 26 characters, all digits or lowercase letters.
        SecureRandom random = new SecureRandom();
        String newPassword = new BigInteger(130, random).toString(32);

        // The password is persisted only in encrypted form, tied to secrets.owner. The plain value
        // is returned, and the caller keeps it in secrets.password.
        String encryptedPasswordString = CryptoHelper.encryptForUser(context,
                secrets.owner, newPassword);

        SharedPreferences sh_Pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sh_Pref.edit();
        editor.putString(PREF_ENCRYPTED_PASS, encryptedPasswordString);
        // commit writes synchronously, so the encrypted password is on disk before the new key is
        // used to create or encrypt the file.
        editor.commit();
        return newPassword;
    }

    /**
     * Builds and upgrades the schema. getWritableDatabase with a password opens the file through
     * SQLCipher, then calls onCreate for a new file or onUpgrade when the stored version is below
     * DATABASE_VERSION.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * @param context
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the full version-11 schema at once for a new file. None of the tables has a
            // unique constraint, so the save methods' update-then-insert is what keeps each key to
            // a single row. A column added here also needs an onUpgrade step.
            db.execSQL("create table contacts (" //$NON-NLS-1$
                    + "_id integer primary key autoincrement, " //$NON-NLS-1$
                    + "user_id text not null, " //$NON-NLS-1$
                    + "login_name text not null, " //$NON-NLS-1$
                    + "user_status text, " //$NON-NLS-1$
                    + "user_type text, " //$NON-NLS-1$
                    + "user_name text" //$NON-NLS-1$
                    + ");"); //$NON-NLS-1$

            // message_date is the integer that the retention methods compare with
            // retentionCutoff's millisecond value.
            db.execSQL("create table messages (" //$NON-NLS-1$
                    + "_id integer primary key autoincrement, " //$NON-NLS-1$
                    + "user_id text not null, " //$NON-NLS-1$
                    + "login_name text not null, " //$NON-NLS-1$
                    + "message_body text not null, " //$NON-NLS-1$
                    + "message_id text, " //$NON-NLS-1$
                    + "message_date integer not null, " //$NON-NLS-1$
                    + "flag_message_received integer not null, " //$NON-NLS-1$
                    + "flag_message_system integer not null, " //$NON-NLS-1$
                    + "message_system_type integer not null, " //$NON-NLS-1$
                    + "flag_message_read integer not null" //$NON-NLS-1$
                    + ");"); //$NON-NLS-1$

            db.execSQL("create table rooms (" //$NON-NLS-1$
                    + "_id integer primary key autoincrement, " //$NON-NLS-1$
                    + "login_name text not null, " //$NON-NLS-1$
                    + "key_room_name text, " //$NON-NLS-1$
                    + "key_room_type text, " //$NON-NLS-1$
                    + "key_room_id text not null" //$NON-NLS-1$
                    + ");"); //$NON-NLS-1$

            db.execSQL("create table room_messages (" //$NON-NLS-1$
                    + "_id integer primary key autoincrement, " //$NON-NLS-1$
                    + "key_room_id text not null, " //$NON-NLS-1$
                    + "user_id text not null, " //$NON-NLS-1$
                    + "login_name text not null, " //$NON-NLS-1$
                    + "message_body text not null, " //$NON-NLS-1$
                    + "message_id text, " //$NON-NLS-1$
                    + "message_date integer not null, " //$NON-NLS-1$
                    + "flag_message_received integer not null, " //$NON-NLS-1$
                    + "flag_message_system integer not null, " //$NON-NLS-1$
                    + "message_system_type integer not null, " //$NON-NLS-1$
                    + "flag_message_read integer not null" //$NON-NLS-1$
                    + ");"); //$NON-NLS-1$

            db.execSQL("create table vcards (" //$NON-NLS-1$
                    + "_id integer primary key autoincrement, " //$NON-NLS-1$
                    + "user_id text not null, " //$NON-NLS-1$
                    + "user_avatar text, " //$NON-NLS-1$
                    + "user_room_id text, " //$NON-NLS-1$
                    + "user_call_id text, " //$NON-NLS-1$
                    + "user_sip_uri text" //$NON-NLS-1$
                    + ");"); //$NON-NLS-1$

            // key_guest_client_name must not be null, while the last name may be.
            db.execSQL("create table room_guests (" //$NON-NLS-1$
                    + "_id integer primary key autoincrement, " //$NON-NLS-1$
                    + "key_room_id text not null, " //$NON-NLS-1$
                    + "user_id text not null, " //$NON-NLS-1$
                    + "login_name text not null, " //$NON-NLS-1$
                    + "key_guest_client_last_name text, " //$NON-NLS-1$
                    + "key_guest_client_name text not null" //$NON-NLS-1$
                    + ");"); //$NON-NLS-1$
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logDebug(
                    TAG,
                    "Upgrading database from version " //$NON-NLS-1$
                    + oldVersion
                    + " to " //$NON-NLS-1$
                    + newVersion
                    + ", which will destroy all old data"); //$NON-NLS-1$
            // Files older than version 5 are rebuilt from scratch and lose their rows; onCreate
            // then also creates room_guests.
            if (oldVersion < 5) {
                db.execSQL("DROP TABLE IF EXISTS contacts"); //$NON-NLS-1$
                db.execSQL("DROP TABLE IF EXISTS messages"); //$NON-NLS-1$
                db.execSQL("DROP TABLE IF EXISTS rooms"); //$NON-NLS-1$
                db.execSQL("DROP TABLE IF EXISTS room_messages"); //$NON-NLS-1$
                db.execSQL("DROP TABLE IF EXISTS vcards"); //$NON-NLS-1$
                onCreate(db);
            } else {
                // Each step raises oldVersion to the next number, so the chain falls through from
                // any starting version. From 8, for example, the steps for 8, 9 and 10 run in
                // order and reach version 11.
                if (5 == oldVersion) {
                    db.execSQL("ALTER TABLE vcards ADD COLUMN user_room_id TEXT DEFAULT NULL"); //$NON-NLS-1$
                    db.execSQL("ALTER TABLE vcards ADD COLUMN user_call_id TEXT DEFAULT NULL"); //$NON-NLS-1$
                    oldVersion = 6;
                }
                if (6 == oldVersion) {
                    // Rooms that already exist get a null name.
                    db.execSQL("ALTER TABLE rooms ADD COLUMN key_room_name TEXT DEFAULT NULL"); //$NON-NLS-1$
                    db.execSQL("ALTER TABLE rooms ADD COLUMN key_room_type TEXT DEFAULT add_hoc_room_type"); //$NON-NLS-1$
                    oldVersion = 7;
                }
                if (7 == oldVersion) {
                    // room_guests is created here without the last-name column. The step for 10
                    // adds that column, which also runs for files that started at 7.
                    db.execSQL("create table room_guests (" //$NON-NLS-1$
                                    + "_id integer primary key autoincrement, " //$NON-NLS-1$
                                    + "key_room_id text not null, " //$NON-NLS-1$
                                    + "user_id text not null, " //$NON-NLS-1$
                                    + "login_name text not null, " //$NON-NLS-1$
                                    + "key_guest_client_name text not null" //$NON-NLS-1$
                                    + ");"); //$NON-NLS-1$
                    oldVersion = 8;
                }
                if (8 == oldVersion) {
                    // Existing messages receive 0, so they count as non-system messages.
                    db.execSQL("ALTER TABLE room_messages ADD COLUMN flag_message_system INTEGER DEFAULT 0"); //$NON-NLS-1$
                    db.execSQL("ALTER TABLE messages ADD COLUMN flag_message_system INTEGER DEFAULT 0"); //$NON-NLS-1$
                    oldVersion = 9;
                }
                if (9 == oldVersion) {
                    db.execSQL("ALTER TABLE room_messages ADD COLUMN message_system_type INTEGER DEFAULT 0"); //$NON-NLS-1$
                    db.execSQL("ALTER TABLE messages ADD COLUMN message_system_type INTEGER DEFAULT 0"); //$NON-NLS-1$
                    oldVersion = 10;
                }
                if (10 == oldVersion) {
                    // Final step: room_guests now has the same columns as in onCreate, in a
                    // different order. Column order does not matter, because every query reads
                    // columns by name.
                    db.execSQL("ALTER TABLE room_guests ADD COLUMN key_guest_client_last_name TEXT DEFAULT NULL");
                }
            }
        }
    }

    /**
     * Plain holder for the two values. The password sits here unencrypted in memory while this
     * ChatDatabase lives.
     */
    private static final class Secrets {

        /**
         * class or package name of the app managing this database
         */
        String owner;

        /**
         * password for locking the database
         */
        String password;
    }
}
