package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.belrito.android.common.settings.AppConfig;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.common.util.LoginMenu;
import com.smartucone.android.R;

/**
 * What the login setup asks for (phone number, e-mail), how it keeps a typed server, and the small
 * screen helpers (keyboard, dimensions, terms of use) that the login and main screens share.
 */
public final class LoginSetupChecks
{
    private LoginSetupChecks()
    {
    }

    /**
     * The login setup asks for the user's phone number when the build says so.
     */
    public static boolean hasPhoneNumber(Context context)
    {
        return AppConfig.showPhoneNumberOnLogin;
    }

    /**
     * The login setup asks for an e-mail address when there is no provisioned SSO context, since
     * the e-mail domain then serves as one.
     */
    public static boolean hasEmail(Context context)
    {
        return isProvisioningLess(context);
    }

    public static boolean isProvisioningLess(Context context)
    {
        return Boolean.parseBoolean(context.getString(R.string.provisioning_less));
    }

    /**
     * Called once the setup values are in SessionUtils: a server that no menu entry names becomes
     * the user-defined entry, and the keyboard closes.
     */
    public static void applyLoginSetup(Activity activity, Button button)
    {
        String serverUrl = SessionUtils.getServerUrl();
        if (!TextUtils.isEmpty(serverUrl) && !LoginMenu.containsUrl(serverUrl))
        {
            SessionUtils.setUserDefinedUrl(serverUrl);
            SessionUtils.setUserDefinedXsiActions(SessionUtils.getXsiPath());
            LoginMenu.refreshUserDefinedEntry();
        }
        hideSoftKeyboard(activity, button);
    }

    public static void handleBackPressed(Activity activity, View view)
    {
        hideSoftKeyboard(activity, view);
    }

    public static boolean isCellularCapable(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static int getDimensionPixels(Context context, int dimenId)
    {
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    public static void hideSoftKeyboard(Activity activity, View view)
    {
        if (activity == null)
        {
            return;
        }
        View target = view != null ? view : activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (target != null && imm != null)
        {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Opens the provisioned terms-of-use page in the browser.
     */
    public static void showTermsOfUse(Activity activity)
    {
        String termsUrl = SessionUtils.getTermsUrl();
        if (TextUtils.isEmpty(termsUrl))
        {
            return;
        }
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(activity, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
    }
}
