/*
 * Builds intents that bring an activity to the front or place a phone call.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A factory class for {@link Intent}s.
 *
 */
public final class IntentFactory {
    
    public static Intent createClearTopIntent(Context ctx, 
                                              Class<?> reciever) {
       Intent intent = new Intent(ctx, reciever);
       // CLEAR_TOP removes activities above an existing instance, SINGLE_TOP hands it the intent
       // instead of recreating it, and NEW_TASK lets a non-activity context start it.
       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                       | Intent.FLAG_ACTIVITY_SINGLE_TOP 
                       | Intent.FLAG_ACTIVITY_NEW_TASK);
       return intent;               
    }
    
    public static Intent createCallIntent(String phoneNumber) {
        // ACTION_CALL dials without user confirmation and requires the CALL_PHONE permission.
        return new Intent(Intent.ACTION_CALL, 
                          Uri.fromParts("tel", phoneNumber, null));
    }
}
