package com.belrito.android.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

/**
 * Avatars kept on the device, Base64-encoded in the "avatars" preferences and keyed by JID. The
 * user's own avatar is kept under the user's XMPP name.
 */
public final class AvatarStore
{
    private final Context context;

    public AvatarStore(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs()
    {
        return context.getSharedPreferences("avatars", Context.MODE_PRIVATE);
    }

    /**
     * The stored avatar for the key, or null when there is none.
     */
    public byte[] getAvatarBytes(String key)
    {
        String encoded = key == null ? null : prefs().getString(key, null);
        if (TextUtils.isEmpty(encoded))
        {
            return null;
        }
        try
        {
            return Base64.decode(encoded, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Stores the user's own avatar; an empty value removes it.
     */
    public void setEncodedAvatar(String avatarBase64)
    {
        String key = org.belrito.common.application.ClientCommonApplication.getInstance().getSettings().getXmppUserName();
        if (TextUtils.isEmpty(key))
        {
            return;
        }
        if (TextUtils.isEmpty(avatarBase64))
        {
            prefs().edit().remove(key).apply();
        }
        else
        {
            prefs().edit().putString(key, avatarBase64).apply();
        }
    }
}
