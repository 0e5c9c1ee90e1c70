package com.belrito.android.common.avatar;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.contacts.WakeListener;
import com.belrito.android.log.BitmapUtils;
import com.belrito.android.log.ToastUtils;
import com.belrito.xmpp.android.b.session.AvatarUtils;
import com.welmelin.android.common.util.ContactNames;
import com.belrito.android.util.StringUtils;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class wraps operations on the current user's avatar. It holds the
 * <em>current session</em> avatar and saves the <em>encoded avatar</em>.
 * Listeners are woken whenever the avatar changes. The avatar can be set, but
 * also reset.
 */
public class UserAvatar {

    /**
     * Null means no avatar, and the show methods then draw initials from the display name.
     */
    private Bitmap avatar; // avatar for current session

    private ArrayList<WakeListener> listeners =
            new ArrayList<WakeListener>();

    /**
     * Add a wakeable listener for changes in this view. The listener will be
     * updated on any changes.
     *
     * @param w The wakable listener to add
     */
    public final void addListener(final WakeListener w) {
        // There is no duplicate check, so a listener added twice is woken twice.
        listeners.add(w);
    }

    /**
     * Remove a wakeable listener that no longer needs updates.
     *
     * @param w The wakeable listener to remove from list
     */
    public final void removeListener(final WakeListener w) {
        // ArrayList.remove(Object) removes only the first occurrence.
        listeners.remove(w);
    }

    /**
     * Removes the avatar and the encoded avatar if XMPP is available,
     * otherwise shows a toast.
     */
    public final void refresh() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The reset only happens when XMPP is available. Otherwise the avatar and saved value are
        // left unchanged.
        if (app.isXmppAvailable()) {
            avatar = null;
            saveEncodedAvatar("");
            // Listeners are iterated directly, so adding or removing one from inside onWake throws
            // ConcurrentModificationException.
            for (WakeListener listener : listeners) {
                listener.onWake();
            }
        } else {
            ToastUtils.showShortToast(app,
                    app.getString(R.string.xmpp_not_available));
        }
    }

    /**
     * Set the avatar using a byte array.
     * Note: encoded avatar is never set in this method.
     *
     * @param avatarbytes The byte array which encodes the graphic to set.
     */
    public final void setAvatarBytes(final byte[] avatarbytes) {
        // The saved encoded avatar is left as it was, so it can differ from the session avatar
        // after this call.
        avatar = AvatarUtils.decodeScaledBitmap(avatarbytes);
        for (WakeListener listener : listeners) {
            listener.onWake();
        }
    }

    /**
     * Set the bitmap explicitly. The encoded avatar is saved as well.
     *
     * @param bmap to set explicitly
     */
    public final void setAvatar(final Bitmap bmap) {
        avatar = bmap;
        // bmap must not be null, because toBase64 calls compress on it.
        saveEncodedAvatar(DefaultAvatars.toBase64(bmap));
        for (WakeListener listener : listeners) {
            listener.onWake();
        }
    }

    /**
     * Save the encoded avatar to application preferences.
     *
     * @param avatarStrBase64 encoded avatar to be saved
     */
    private static void saveEncodedAvatar(final String avatarStrBase64) {
        ClientCommonApplication.getInstance().getPreferences().setEncodedAvatar(avatarStrBase64);
    }

    /**
     * Show the avatar within given imageview to show the profile avatar of the
     * current user.
     *
     * @param view The image view for the avatar to be shown in.
     */
    public final void showProfileAvatar(final ImageView view) {

        if (avatar == null) {
            DefaultAvatars.setProfileDefaultAvatar(view, StringUtils.getInitials(ContactNames.getDisplayName()));
        } else {
            // prepareForDisplay runs on every show, and its result is not kept.
            view.setImageBitmap(BitmapUtils.prepareForDisplay(avatar, null));
        }
    }

    /**
     * Show the avatar within given imageview.
     *
     * @param view The image view for the avatar to be shown in.
     */
    public final void showAvatar(final ImageView view) {

        if (avatar == null) {
            DefaultAvatars.setDefaultAvatar(view, StringUtils.getInitials(ContactNames.getDisplayName()));
        } else {
            view.setImageBitmap(BitmapUtils.prepareForDisplay(avatar, null));
        }
    }
}
