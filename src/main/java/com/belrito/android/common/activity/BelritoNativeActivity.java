/*
 * Receives a privileged call intent, pulls a dialable number out of it and relaunches the launcher
 * activity with that number, then finishes without showing anything of its own. Any other action,
 * or a missing intent, data or number, just finishes.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.log.Logger;
import com.belrito.android.util.IntentFactory;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Forwards privileged call intents from the system dialer to the launcher.
 */ 
public class BelritoNativeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Logger.logVerbose("BelriToNativeActivity", "BelriToNativeActivity onCreate  intent=" + this.getIntent());
        Intent intent = this.getIntent();
        
        if (intent == null) {
            finish();
            return;
        }
        
        String action = intent.getAction();
        if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
            Uri data = intent.getData();
            if (data == null) {
                finish();
                return;
            }

            String phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
            if (TextUtils.isEmpty(phoneNumber)) {
                // When the platform helper yields nothing, the text after the first colon of the
                // URI is used, so "tel:5551234" gives "5551234"; with no colon, indexOf returns -1
                // and the whole string is kept.
                String scheme = data.toString();
                phoneNumber = scheme.substring(scheme.indexOf(':')+1);
            }
            
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Separators are dropped, so "555-123 4567" becomes "5551234567".
                phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
                
                Logger.logVerbose("BelriToNativeActivity", "BelriToNativeActivity onCreate  phoneNumber:::" + phoneNumber);

                Bundle extras = intent.getExtras();
                if (extras != null) {
                        extras.get("videocall");    
                }

                // A clear-top intent brings the launcher forward, carrying the same action and the
                // number in the remote contact URI extra for it to act on.
                Intent i = IntentFactory.createClearTopIntent(ClientCommonApplication.getInstance(), LauncherActivity.class);
                i.setAction("android.intent.action.CALL_PRIVILEGED");
                i.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI", phoneNumber);
                startActivity(i);
            }
        }

        finish();
    }
}
