/*
 * Lets the user choose buddies for a group chat and returns the choice to the caller as an
 * activity result. createIntent packs either a contact's id or a group chat's session id and
 * members into extras; onCreate reads them back to pick how the chooser fragment is built, and
 * registers itself as the fragment's list listener. When the fragment reports a selection through
 * onList, the session id and buddies go into the result intent and the activity finishes.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.callbacks.ListListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.fragments.GroupChatChooserFragment;
import com.belrito.android.util.StringUtils;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class GroupChatChooserActivity extends BaseActivity 
implements ListListener
{
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Without a connection it shows a toast and backs out, leaving no fragment and no result
        // set, so the caller gets the default cancelled result.
        if (!ClientCommonApplication.getInstance().isConnected()) 
        {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            onBackPressed();
        } 
        else 
        {
            ClientCommonApplication.initActivity(this);
            // The fragment manager restores the existing fragment on recreation; only its
            // listener is set again.
            if (savedInstanceState != null) {
                ((GroupChatChooserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).setListListener(this);
                return;
            }

            final FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

            final Bundle extras = getIntent().getExtras();
            
            GroupChatChooserFragment fragment;
            if (extras != null) 
            {
                final String buddyJID = 
                        extras.getString("BUDDY_JID_EXTRA");
                 
                final String sessionId = 
                        extras.getString("SESSION_ID_EXTRA");
                 
                final ArrayList<String> buddies = 
                        extras.getStringArrayList("IN_CHAT_BUDDIES");
                 
                // A contact id takes precedence; a session id is used only when the contact id is
                // blank, and buddies may be null.
                if (!StringUtils.isBlank(buddyJID)) {
                    fragment = GroupChatChooserFragment.newInstanceForBuddy(buddyJID);
                }
                else if (!StringUtils.isBlank(sessionId)) {
                    fragment = GroupChatChooserFragment.newInstanceForSession(sessionId, buddies);
                }
                else {
                    fragment = new GroupChatChooserFragment();
                }
            } 
            else {
                fragment = new GroupChatChooserFragment();
            }
            
            // Registering here is what routes the fragment's selection to onList.
            fragment.setListListener(this);
            fm.add(android.R.id.content, fragment);
            fm.commit();
        }
    }

    @Override
    public final void onList(final String sessionId, final ArrayList<String> buddies)
    {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("SESSION_ID_EXTRA", sessionId);
        returnIntent.putExtra("SELECTED_BUDDIES_EXTRA", buddies);
        
        // RESULT_OK with these two extras is the only result this activity sets.
        setResult(RESULT_OK, returnIntent);
        
        finish();
    }
    
    public static Intent createIntent(final Context ctx, final ChatBean chatBean) {
        final Intent intent = new Intent(ctx, GroupChatChooserActivity.class);
        
        // A null or other bean type matches neither branch, so the intent carries no extras and
        // onCreate builds a plain chooser.
        if (chatBean instanceof ContactChatBean) {
            final ContactChatBean cbean = (ContactChatBean)chatBean;
            intent.putExtra("BUDDY_JID_EXTRA", cbean.getId());
        }
        else if (chatBean instanceof GroupChatBean) {
            final GroupChatBean gbean = (GroupChatBean)chatBean;
            intent.putExtra("SESSION_ID_EXTRA", gbean.getId());
            intent.putExtra("IN_CHAT_BUDDIES", gbean.getBuddies());
        }
        
        return intent;
    }
}
