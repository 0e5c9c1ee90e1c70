/*
 * Shows alert dialogs requested by intent, keeps them in a static map keyed by dialog type, and
 * finishes itself once no dialog is left. Each new intent builds one dialog, shows it and
 * registers it; each button or cancel handler removes its own entry and calls showPendingDialogs,
 * which either re-shows the remaining dialogs or finishes. The wifi dialog's OK button also places
 * a VoIP call to the last emergency number held by Call911Manager, and its other exits clear that
 * number. onDestroy dismisses and drops every entry.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.log.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.belrito.library.resources.R;

/**
 * This activity is used to show alert dialogs requested through an intent.
 */ 
public class DialogActivity extends Activity 
{    
    // Define an application TAG used for logging
    private static final String logTag = Logger.getClassTag(DialogActivity.class);
    
    /**
     * This map is static, so hasDialogs can be queried without an activity instance. It is keyed by
     * dialog type and holds at most one entry per type.
     */
    static HashMap<String, CustomAlertDialog> dialogs = new HashMap<String, CustomAlertDialog>();
    /**
     * Static, so a value set before the activity starts applies to the next instance; it is read
     * only in onCreate, so an instance already running keeps its window flags.
     */
    private static boolean screenshotsDisabled;

    /**
     * True while any dialog is registered, which lasts from its creation in handleIntent until its
     * button, cancel or onDestroy cleanup.
     */
    public static boolean hasDialogs() {
        return !dialogs.isEmpty();
    }
    
    public static void setScreenshotsDisabled(boolean disableScreenshots) {
        screenshotsDisabled = disableScreenshots;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Logger.logDebug(logTag, "DialogActivity:onCreate");
        if (screenshotsDisabled) {
            // FLAG_SECURE keeps the dialog window out of screenshots and screen recordings.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        handleIntent(this.getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        Logger.logDebug(logTag, "DialogActivity:onNewIntent");

        // Stored so later getIntent calls see this intent rather than the one the activity was
        // started with.
        setIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    protected void onResume() {
       super.onResume();
       // Returning to the foreground re-shows registered dialogs, or finishes if none remain.
       showPendingDialogs();
    }
    
    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();

        // The action match ignores case; any other action, or a blank dialog type, only re-shows
        // what is already registered.
        if ("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG".equalsIgnoreCase(action)) {
            final String dialogType = intent.getStringExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE");
            
            if (!TextUtils.isEmpty(dialogType)) {
                CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(this);
                
                // Each known type sets its own texts, and the type string also stays the map key
                // used for cleanup.
                if (dialogType.equals("ANYWHERE DIALOG")) {
                    String title;
                    String message;
                    // Each text is first built with the feature name filled into the string; if
                    // formatting throws, the plain string is used instead.
                    try {
                        String prefName = getString(R.string.callsettings_broadworks_anywhere);
                        title = getString(R.string.broadworks_anywhere_reminder_title, prefName);
                    } catch (Exception ex) {
                        title = getString(R.string.broadworks_anywhere_reminder_title);
                    }

                    try {
                        String prefName = getString(R.string.callsettings_broadworks_anywhere);
                        message = getString(R.string.broadworks_anywhere_reminder, prefName );
                    } catch (Exception ex) {
                        message = getString(R.string.broadworks_anywhere_reminder);
                    }

                    builder.setTitle(title).setMessage(message);
                } else if (dialogType.equals("EMERGENCY_DIALOG")) {
                    builder.setMessageResId(R.string.emergency_warning_text_short)
                           .setTitleResId(R.string.emergency_warning_title);
                } else if (dialogType.equals("WELCOME_DIALOG")) {
                    builder.setMessageResId(R.string.welcome_text_short)
                           .setTitleResId(R.string.welcome_title);
                } else if (dialogType.equals("WIFI_DIALOG")) {
                    builder.setMessageResId(R.string.wifi_text_short);
                }
                
                // An unknown type still gets this OK button and cancel handling, but no title or
                // message from the branches above.
                if (!(dialogType.equals("WIFI_DIALOG"))) {
                    builder.setPositiveButton(R.string.call_ok, 
                                              new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            // Removing the entry before re-showing lets showPendingDialogs finish
                            // the activity when this was the last dialog.
                            dialogs.remove(dialogType);                                
                            // An IllegalArgumentException from dismiss is swallowed so that the
                            // entry removal above still leads to showPendingDialogs.
                            try {
                                dialog.dismiss();
                            }
                            catch (IllegalArgumentException ex) {
                            }
                            
                            showPendingDialogs();
                        }
                    });

                    // Cancelling the dialog drops this type the same way, without an explicit
                    // dismiss.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
                    {
                        public final void onCancel(DialogInterface dialog) 
                        {
                            dialogs.remove(dialogType);
                            showPendingDialogs();
                        }
                    });
                }
                else {
                    builder.setPositiveButton(R.string.wifi_btn_ok, 
                                              new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            // user apparently wants to acknowledge WIFI 911 and call
                            String number = Call911Manager.getLastEmergencyNumber();
                            
                            // The stored number is cleared before dialing so it is used at most
                            // once, and the call goes through the path that bypasses the emergency
                            // check.
                            if (!TextUtils.isEmpty(number)) {
                                Call911Manager.setLastEmergencyNumber(null);
                                CallHelper ch = new CallHelper(DialogActivity.this);
                                ch.makeVoIPCallBypassEmergencyCheck(number);
                            }
                            
                            dialogs.remove(dialogType);                                
                            try {
                                dialog.dismiss();
                            }
                            catch (IllegalArgumentException ex) {
                            }
                            
                            showPendingDialogs();
                        }
                    });
                    
                    builder.setNegativeButton(R.string.call_cancel, 
                                              new DialogInterface.OnClickListener() 
                    {
                        public final void onClick(DialogInterface dialog, int which) 
                        {
                            // Declining also clears the stored number, so no later OK can dial it.
                            Call911Manager.setLastEmergencyNumber(null);
                            
                            dialogs.remove(dialogType);                                
                            try {
                                dialog.dismiss();
                            }
                            catch (IllegalArgumentException ex) {
                            }
                            
                            showPendingDialogs();
                         }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
                    {
                        public final void onCancel(DialogInterface dialog) 
                        {
                            // Cancelling behaves like the negative button.
                            Call911Manager.setLastEmergencyNumber(null);
                            
                            dialogs.remove(dialogType);                                
                            try {
                                dialog.dismiss();
                            }
                            catch (IllegalArgumentException ex) {
                            }
                            
                            showPendingDialogs();
                        }
                    });
                }
                
                // Created with this activity as its context, the dialog is tied to this instance.
                CustomAlertDialog dialog = builder.create();
                dialog.show();
                // The dialog is registered after it is shown. A type already present has its map
                // entry replaced and its earlier dialog dismissed.
                CustomAlertDialog previous = dialogs.put(dialogType, dialog);
                if (previous != null && previous != dialog && previous.isShowing()) {
                    previous.dismiss();
                }
            }
            else {
                showPendingDialogs();
            }
        } else {
            showPendingDialogs();
        }
    }
    
    final void showPendingDialogs()  
    {  
        // An empty map means nothing is left to show, so the activity closes.
        if (dialogs.isEmpty()) {
           finish();
        } else {
            // show a pending dialog
            boolean shown = false;
            
            Set<String> keys = dialogs.keySet();
            // Every registered dialog that is not on screen is shown, not just one; since the map
            // is keyed by type, at most one exists per type.
            for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
                String key = iterator.next();
                CustomAlertDialog dialog = dialogs.get(key);
                if (dialog != null) {
                    shown = true;
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
            
            // Entries with null values do not count, so a map holding only nulls also finishes the
            // activity.
            if (!shown) {
                finish();
            }
       } 
    }  

    @Override
    protected void onDestroy()  
    {  
        Logger.logDebug(logTag, "DialogActivity:onDestroy");
        
        // This dismisses the windows and drops the entries, since the dialogs are bound to this
        // instance and cannot be shown by another one.
        Collection<CustomAlertDialog> all = dialogs.values();
        for (Iterator<CustomAlertDialog> iterator = all.iterator(); iterator.hasNext();) {
            CustomAlertDialog dialog = iterator.next();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // Clearing also makes hasDialogs false once no instance is alive.
        dialogs.clear();
        
       super.onDestroy();
    }  
}
