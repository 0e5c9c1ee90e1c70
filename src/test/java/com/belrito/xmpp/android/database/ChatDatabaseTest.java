package com.belrito.xmpp.android.database;

import static org.junit.Assert.assertEquals;

import com.belrito.android.common.chat.ChatManager;
import com.smartucone.android.stubs.AndroidKeyStoreProvider;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message store opens as ChatManager opens it, keeps a message and gives it back. */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    @BeforeClass
    public static void installKeyStore() {
        // Installed before any test runs, so the keystore provider is there when enableEncryption
        // needs it.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void storedMessageIsReadBack() {
        // SQLCipher's native libraries have to be loaded before any database is opened.
        SQLiteDatabase.loadLibs(RuntimeEnvironment.getApplication());
        ChatDatabase db = new ChatDatabase(RuntimeEnvironment.getApplication());
        // Encryption is turned on before open, with ChatManager's class name as its argument, as
        // ChatManager does.
        db.enableEncryption(ChatManager.class.getName());
        db.open();
        ChatMessage message = new ChatMessage();
        message.setUserId("bob@example.com");
        message.setReceived(true);
        message.setMessage("hello alice");
        message.setMsgId("m1");
        // The message is archived at the current time, so it is as recent as any message can be.
        message.setArchivedTime(System.currentTimeMillis());
        db.insertMessage("alice@example.com", message);

        // The message was stored under alice as owner with bob as its user, and is read back with
        // the same pair.
        List<ChatMessage> stored = db.getRetainedUserMessages("alice@example.com", "bob@example.com", 7);
        assertEquals(1, stored.size());
        assertEquals("hello alice", stored.get(0).getMessage());
        assertEquals("m1", stored.get(0).getMsgId());
        assertEquals(true, stored.get(0).isReceived());
    }
}
