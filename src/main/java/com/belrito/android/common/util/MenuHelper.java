/*
 * Sets whether a chat menu's voice and video call items are visible and handles their selection by
 * calling the chat partner. prepareChatMenu shows them only when calls are allowed and the chat is
 * a ContactChatBean, and video also needs video enabled in the call settings.
 * onChatMenuItemSelected works out an address, then places the call through CallHelper.
 */
package com.belrito.android.common.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.contacts.XmppContact;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The call items of a chat's options menu: shown for one-to-one chats, they call the chat partner.
 */
public final class MenuHelper {

    private MenuHelper() {
    }

    public static void prepareChatMenu(Menu menu, ChatBean chat, boolean callsAllowed, Context context) {
        boolean visible = callsAllowed && chat instanceof ContactChatBean;
        MenuItem voice = menu.findItem(R.id.action_call_voice);
        // A menu without either item is left unchanged instead of failing.
        if (voice != null) {
            voice.setVisible(visible);
        }
        MenuItem video = menu.findItem(R.id.action_call_video);
        if (video != null) {
            video.setVisible(visible && ClientCommonApplication.getInstance().getCallSettings().isVideoEnabled());
        }
    }

    public static void onChatMenuItemSelected(MenuItem item, ChatBean chat, FragmentActivity activity) {
        // Non-contact chats and a missing activity ignore the selection.
        if (!(chat instanceof ContactChatBean) || activity == null) {
            return;
        }
        // The chat id is the fallback address; a known contact replaces it only when its JID is
        // not empty.
        String address = chat.getId();
        XmppContact contact = ClientCommonApplication.getInstance().getContactManager().getXmppContact(address);
        if (contact != null && !TextUtils.isEmpty(contact.getJid())) {
            address = contact.getJid();
        }
        // Any other item id places no call.
        if (item.getItemId() == R.id.action_call_voice) {
            new CallHelper(activity).makeVoiceCall(address);
        } else if (item.getItemId() == R.id.action_call_video) {
            new CallHelper(activity).makeVideoCall(address);
        }
    }
}
