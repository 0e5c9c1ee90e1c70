/*
 * Owns the process-wide state of the app. onCreate sets the static instance, applies the logging
 * preferences, builds the managers and, when a session was saved, rebuilds it without asking the
 * server. A session lives in the volatile xsiClient and userProfile fields together with
 * SessionUtils: startSession fills them, and endSession clears them along with calls, push,
 * presence and licences. Screens reach everything through getInstance, and many getters are
 * aliases that return the same object. Foreground tracking combines MainActivity's flag with
 * UiStateTracker's set of visible screens and tells ReconnectManager only when the combined state
 * flips.
 */
package org.belrito.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.avatar.ContactAvatarLoader;
import com.belrito.android.common.avatar.StoredAvatarLoader;
import com.belrito.android.common.avatar.UserAvatar;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.invite.UrlSchemeCallEvent;
import com.belrito.android.common.notifications.ChatNotifications;
import com.belrito.android.common.notifications.NotificationCenter;
import com.belrito.android.common.push.PushMessageHandler;
import com.belrito.android.common.push.PushNotificationManager;
import com.belrito.android.common.push.PushRegistrar;
import com.belrito.android.common.settings.AppConfig;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.AvatarStore;
import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.contacts.ContactFactory;
import com.belrito.android.contacts.PresenceManager;
import com.belrito.android.contacts.ReconnectManager;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.log.CrashHandler;
import com.belrito.android.log.Logger;
import com.belrito.android.log.VersionInfo;
import com.belrito.android.screen.ScreenReceiver;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.model.JwtToken;
import com.belrito.uss.UssClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The application: creates the process-wide managers in onCreate and hands them out, holds the
 * signed-in user's XSI client and profile, and answers the session and feature questions of the
 * screens from SessionUtils, AppSettings and the managers.
 */
public class ClientCommonApplication extends Application
{
    private static final String TAG = Logger.getClassTag(ClientCommonApplication.class);

    /**
     * Set first in onCreate; static helpers such as isXmppEnabled and initActivity dereference it,
     * so they need onCreate to have run.
     */
    private static ClientCommonApplication instance;
    /**
     * Weak, so a destroyed MainActivity can still be collected; it holds nothing until
     * registerActivity.
     */
    private static WeakReference<MainActivity> mainActivity = new WeakReference<MainActivity>(null);

    /**
     * Volatile because endSession swaps in a new AppSettings object, and other threads must see
     * the new reference.
     */
    private volatile AppSettings settings = new AppSettings();
    private final UiStateTracker uiStateTracker = new UiStateTracker();

    private ConnectionManager connectionManager;
    private ContactFactory contactFactory;
    private XmppManager xmppManager;
    private PresenceManager presenceManager;
    private ReconnectManager reconnectManager;
    private NotificationCenter notificationCenter;
    private final ChatNotifications chatNotifications = new ChatNotifications();
    private PushNotificationManager pushNotificationManager;
    private PushMessageHandler pushMessageHandler;
    private AvatarStore avatarStore;
    private ContactAvatarLoader contactAvatarLoader;
    private StoredAvatarLoader storedAvatarLoader;
    private UserAvatar userAvatar;

    private final UssClient ussClient = new UssClient();

    /**
     * Both are null outside a session; isServiceReady and isLoggedIn test them.
     */
    private volatile XsiClient xsiClient;
    private volatile UserProfileData userProfile;
    private UrlSchemeCallEvent pendingUrlSchemeEvent;
    /**
     * inBackground is MainActivity's own state, and appInBackground is the last combined state
     * reported to ReconnectManager. Both start true, so the first visible screen counts as a
     * change.
     */
    private volatile boolean inBackground = true;
    private boolean appInBackground = true;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before anything else, so code reached from the steps below can already use
        // getInstance.
        instance = this;

        Logger.initAppInfo(getString(R.string.app_name), VersionInfo.getVersionName(this), "");
        // Crash files are kept when the build asks for it or the user has allowed crash reporting.
        CrashHandler.getInstance().setSaveToFile(AppConfig.saveCrashesLocally || CallPreferences.isCrashReportingEnabled());
        // The logging the user switched on in the preferences.
        if (CallPreferences.isLoggingEnabled())
        {
            Logger.enableDebug();
        }
        if (CallPreferences.isLogWritingEnabled())
        {
            Logger.enableFileLogging();
        }
        // Packet logging of the XMPP client follows its own preference, separate from the debug
        // and file logging above.
        ClientInfo.getInstance(this).getConfig().setLogPackets(CallPreferences.isPacketLoggingEnabled());
        // The managers must exist before the screen receiver is given reconnectManager on the next
        // lines.
        ensureInitialized();
        ScreenReceiver.getInstance().register(this);
        ScreenReceiver.getInstance().addListener(reconnectManager);

        // A session saved by an earlier login is taken over at process start, so a restarted
        // process comes back signed in.
        if (SessionUtils.hasSavedSession())
        {
            restoreSession();
        }
    }

    /**
     * Creates the managers that are not there yet; safe to call again.
     */
    public final synchronized void ensureInitialized()
    {
        // Each manager is created only when its field is still null, so repeated calls keep the
        // existing ones. The method is synchronized so that two threads cannot each create one.
        if (connectionManager == null)
        {
            connectionManager = new ConnectionManager();
        }
        if (contactFactory == null)
        {
            contactFactory = new ContactFactory();
        }
        if (xmppManager == null)
        {
            xmppManager = new XmppManager();
        }
        if (presenceManager == null)
        {
            presenceManager = new PresenceManager();
        }
        if (reconnectManager == null)
        {
            reconnectManager = new ReconnectManager();
        }
        if (notificationCenter == null)
        {
            notificationCenter = new NotificationCenter();
        }
        if (pushNotificationManager == null)
        {
            pushNotificationManager = new PushNotificationManager();
        }
        if (pushMessageHandler == null)
        {
            pushMessageHandler = new PushMessageHandler(this);
        }
        if (avatarStore == null)
        {
            avatarStore = new AvatarStore(this);
        }
        if (contactAvatarLoader == null)
        {
            contactAvatarLoader = new ContactAvatarLoader(this);
        }
        if (storedAvatarLoader == null)
        {
            storedAvatarLoader = new StoredAvatarLoader();
        }
        if (userAvatar == null)
        {
            userAvatar = new UserAvatar();
        }
    }

    // ---- session ----

    /**
     * Takes over a session the login just opened: the XSI client and profile of the user, the
     * client settings and licences the server provisioned; with push on, the token is registered for
     * calls. SessionUtils already holds the user.
     */
    public final void startSession(XsiClient client, UserProfileData profile, Map<String, String> clientSettings,
            List<String> licenses)
    {
        // Client settings are applied first, because the push and XMPP checks below read them.
        settings.applyClientSettings(clientSettings);
        LicenseManager.getInstance().provision(licenses);
        // Profile and client are in place before push and XMPP start, so code reacting to those
        // finds the user's client and profile set.
        userProfile = profile;
        xsiClient = client;
        if (settings.isPnEnabled())
        {
            // The push token is refreshed only when the provisioned settings turn push on.
            CallController.getInstance().refreshPushToken();
        }
        if (isXmppEnabled())
        {
            // XMPP connects only when the provisioned settings enable it.
            connectionManager.connect();
        }
    }

    /**
     * Rebuilds the session stored by an earlier login, without asking the server.
     */
    private void restoreSession()
    {
        Logger.logDebug(TAG, "Restoring the saved session");
        // A stored login token is preferred; without one, the client is built from the stored
        // password.
        JwtToken token = SessionUtils.getLoginToken();
        XsiClient client = token != null
                ? new XsiClient(this, SessionUtils.getXsiActionsUrl(), SessionUtils.getUserName(), token)
                : new XsiClient(this, SessionUtils.getXsiActionsUrl(), SessionUtils.getUserName(),
                SessionUtils.getPassword());
        // Goes through startSession like a fresh login, with the client settings and licences
        // saved alongside the session.
        startSession(client, SessionUtils.getUserProfile(), SessionUtils.getClientSettings(), SessionUtils.getLicenses());
    }

    /**
     * Signs the user out: XMPP and push log out, the stored session and everything provisioned
     * with it are dropped.
     */
    public final void endSession()
    {
        if (connectionManager != null)
        {
            connectionManager.logout();
        }
        // Read before settings is replaced further down, so the push registration is reset only
        // when this session used push.
        if (settings.isPnEnabled())
        {
            PushRegistrar.resetRegistration();
        }
        // The own presence belongs to the user signed out; the next user's comes with its login.
        presenceManager.clear();
        // Drops the stored session, so the next process start does not restore it.
        SessionUtils.clearSession();
        Call911Manager.onSessionEnded();
        // Sets the voicemail count to zero, so no count from the user who signed out remains.
        CallController.getInstance().notifyVoiceMailMessageCountChanged(0);
        // The calls of the user who signs out end with the session, as when the user ends them.
        for (Call call : CallController.getInstance().getAllCalls()) {
            CallController.getInstance().endCall(call.getId());
        }
        CallController.getInstance().getSipCallManager().register(null);
        LicenseManager.getInstance().clear();
        // A new AppSettings drops everything provisioned, so isXmppEnabled and the other feature
        // checks answer as a fresh object does.
        settings = new AppSettings();
        xsiClient = null;
        userProfile = null;
    }

    public final boolean isLoggedIn()
    {
        // Needs both the stored session and a profile that startSession has set.
        return SessionUtils.isSessionActive() && userProfile != null;
    }

    public final boolean isSessionActive()
    {
        return SessionUtils.isSessionActive();
    }

    public final boolean hasStoredCredentials()
    {
        return SessionUtils.hasSavedSession();
    }

    /**
     * True once the signed-in user's XSI client is in place.
     */
    public final boolean isServiceReady()
    {
        return xsiClient != null;
    }

    public final boolean isReconnectAllowed()
    {
        return isLoggedIn();
    }

    public final XsiClient getXsiClient()
    {
        return xsiClient;
    }

    public final UserProfileData getUserProfile()
    {
        return userProfile;
    }

    public final UserProfileData getUserProfileData()
    {
        return userProfile;
    }

    // ---- statics ----

    public static ClientCommonApplication getInstance()
    {
        return instance;
    }

    public static Context getAppContext()
    {
        return instance;
    }

    /**
     * Phones keep the app's screens in portrait; tablets turn freely.
     */
    public static void initActivity(Activity activity)
    {
        if (!instance.isTablet())
        {
            // Any screen narrower than the 600 dp tablet limit is locked to portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void prepareActivity(Activity activity)
    {
        initActivity(activity);
    }

    public static void registerActivity(MainActivity activity)
    {
        // Replaces any earlier registration, so only the newest MainActivity is held.
        mainActivity = new WeakReference<MainActivity>(activity);
    }

    public static boolean isXmppEnabled()
    {
        return instance.settings.isXmppEnabled();
    }

    public static boolean isChatEnabled()
    {
        // Chat needs XMPP on and the chat type "xmpp", compared without regard to case, so "XMPP"
        // counts and a null type does not.
        return isXmppEnabled() && "xmpp".equalsIgnoreCase(instance.settings.getChatType());
    }

    public static boolean isImEnabled()
    {
        return isChatEnabled();
    }

    public static boolean isContactAddEnabled()
    {
        return isXmppEnabled();
    }

    // ---- device and screens ----

    public final boolean isTablet()
    {
        // The smallest width does not change with rotation, so a 360 dp phone stays below 600 in
        // both orientations.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public final boolean isDualPane()
    {
        // Read anew on each call, so turning a tablet changes the answer.
        return isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * MainActivity tells when it goes to or comes from the background; the idle logout
     * (ReconnectManager) hears when the app as a whole (no screen of it showing) changes.
     */
    public final void setInBackground(boolean background)
    {
        // Stored first, then combined with the visible screens in updateForeground.
        inBackground = background;
        updateForeground();
    }

    public final UiStateTracker getUiStateTracker()
    {
        return uiStateTracker;
    }

    public final void onUiStopped(Object screen)
    {
        uiStateTracker.onStopped(screen);
    }

    private synchronized void updateForeground()
    {
        // The app is in the background only when MainActivity is and no other tracked screen is
        // visible. For example, MainActivity in the background with one settings screen resumed
        // gives false.
        boolean background = inBackground && uiStateTracker.visibleScreens.isEmpty();
        // Nothing is reported when the combined state did not change, or while reconnectManager
        // does not exist yet.
        if (background == appInBackground || reconnectManager == null)
        {
            return;
        }
        // Recorded before notifying, so a repeat call with the same state returns early above.
        appInBackground = background;
        if (background)
        {
            // ReconnectManager hears only the transitions, with one call per flip.
            reconnectManager.notifyBackground();
        }
        else
        {
            reconnectManager.notifyUsage();
        }
    }

    // ---- managers ----

    public final AppSettings getSettings()
    {
        return settings;
    }

    public final AppSettings getAppSettings()
    {
        return settings;
    }

    public final AppSettings getUcConfiguration()
    {
        return settings;
    }

    public final AppSettings getConfig()
    {
        return settings;
    }

    public final AppSettings getConfiguration()
    {
        return settings;
    }

    public final CallController getCallController()
    {
        return CallController.getInstance();
    }

    public final CallController getCallManager()
    {
        return CallController.getInstance();
    }

    public final CallController getCallRegistry()
    {
        return CallController.getInstance();
    }

    public final CallSettings getCallSettings()
    {
        return CallSettings.getInstance();
    }

    public final CallSettings getCallSettingsCache()
    {
        return CallSettings.getInstance();
    }

    public final ChatManager getChatService()
    {
        return ChatManager.getInstance();
    }

    public final ChatManager getMessageStore()
    {
        return ChatManager.getInstance();
    }

    public final ChatNotifications getChatNotifier()
    {
        return chatNotifications;
    }

    public final NotificationCenter getNotificationHelper()
    {
        return notificationCenter;
    }

    public final void addMessageListener(NotificationCenter.MessageListener listener)
    {
        notificationCenter.addMessageListener(listener);
    }

    public final void removeMessageListener(NotificationCenter.MessageListener listener)
    {
        notificationCenter.removeMessageListener(listener);
    }

    public final ContactFactory getContactManager()
    {
        return contactFactory;
    }

    public final ContactFactory getContactService()
    {
        return contactFactory;
    }

    public final ContactFactory getContactStore()
    {
        return contactFactory;
    }

    public final XmppManager getXmppManager()
    {
        return xmppManager;
    }

    public final XmppManager getXmppService()
    {
        return xmppManager;
    }

    public final XmppManager getXmppConnector()
    {
        return xmppManager;
    }

    public final ConnectionManager getConnectionManager()
    {
        return connectionManager;
    }

    public final ConnectionManager getConnectionNotifier()
    {
        return connectionManager;
    }

    public final ConnectionManager getUmsProvider()
    {
        return connectionManager;
    }

    public final PresenceManager getPresenceManager()
    {
        return presenceManager;
    }

    public final PresenceManager getPresenceTracker()
    {
        return presenceManager;
    }

    public final ClientInfo.Account getAccount()
    {
        return ClientInfo.getInstance(this).getAccount();
    }

    public final PushNotificationManager getPushHandler()
    {
        return pushNotificationManager;
    }

    /** The calls push registration: its refreshPushToken registers the token with XSI again. */
    public final CallController getPushManager()
    {
        return CallController.getInstance();
    }

    public final PushMessageHandler getPushMessageHandler()
    {
        return pushMessageHandler;
    }

    public final UssClient getUssClient()
    {
        return ussClient;
    }

    public final UssClient getScreenSharingEngine()
    {
        return ussClient;
    }

    public final AvatarStore getPreferences()
    {
        return avatarStore;
    }

    public final AvatarStore getAvatarStore()
    {
        return avatarStore;
    }

    public final ContactAvatarLoader getImageLoader()
    {
        return contactAvatarLoader;
    }

    public final ContactAvatarLoader getContactAvatarLoader()
    {
        return contactAvatarLoader;
    }

    public final StoredAvatarLoader getAvatarLoader()
    {
        return storedAvatarLoader;
    }

    public final StoredAvatarLoader getStoredAvatarLoader()
    {
        return storedAvatarLoader;
    }

    public final UserAvatar getUserAvatar()
    {
        return userAvatar;
    }

    // ---- connection state ----

    public final boolean isXmppConnected()
    {
        // False while the XMPP manager does not exist yet.
        return xmppManager != null && xmppManager.isConnected();
    }

    public final boolean isXmppLoggedIn()
    {
        return isXmppConnected();
    }

    public final boolean isXmppAvailable()
    {
        return isXmppConnected();
    }

    public final boolean isConnected()
    {
        return isXmppConnected();
    }

    public final boolean isXmppConnecting()
    {
        return connectionManager != null && connectionManager.isConnecting();
    }

    public final boolean isSipEnabled()
    {
        return CallController.getInstance().isAudioEnabled();
    }

    public final boolean isSipRegistered()
    {
        return CallController.getInstance().getSipConnectionManager().isConnected();
    }

    /**
     * Calls (when SIP is used) and chat (when enabled) are both up.
     */
    public final boolean isFullyConnected()
    {
        // A disabled service never blocks the answer: with SIP off only XMPP matters, with chat
        // off only SIP matters, and with both off the result is true.
        return (!isSipEnabled() || isSipRegistered()) && (!isChatEnabled() || isXmppConnected());
    }

    public final void onXmppConnected()
    {
        Logger.logDebug(TAG, "XMPP connected");
    }

    public final boolean isPresenceTrackingEnabled()
    {
        return settings.isCustomPresenceRulesEnabled();
    }

    // ---- calls ----

    public final boolean isInCall()
    {
        return CallController.getInstance().isCurrentlyCalling();
    }

    public final boolean isCallInProgress()
    {
        return isInCall();
    }

    public final boolean isCallUiEnabled()
    {
        return LicenseManager.getInstance().isCallingAllowed();
    }

    /**
     * The chooser panel beside the tabs (tablets) follows each digit typed; on a phone the number
     * is handed over by the call button, as MainActivity.onString places it at once.
     */
    public final boolean isLiveNumberChooser()
    {
        return isTablet();
    }

    public final boolean isVoipEnabled()
    {
        return settings.isVoipModeEnabled();
    }

    public final boolean isVoipModeAvailable()
    {
        return settings.isVoipModeEnabled();
    }

    public final boolean isVoipOverCellularSupported()
    {
        // Needs VoIP mode on and a cellular state other than "disabled", compared without regard
        // to case; a null state counts as supported.
        return settings.isVoipModeEnabled() && !"disabled".equalsIgnoreCase(settings.getVoipOverCellularState());
    }

    public final boolean isAutoDomainEnabled()
    {
        // Any non-empty XMPP domain in the settings turns this on; a null or empty domain turns it
        // off.
        return !TextUtils.isEmpty(settings.getXmppDomain());
    }

    public final int getMissedCallCount()
    {
        return CallController.getInstance().getMissedCallCount();
    }

    public final int getVoicemailCount()
    {
        return CallController.getInstance().getVoicemailCount();
    }

    /**
     * The voicemail count the server reports is the count of new (unheard) messages.
     */
    public final int getUnreadVoicemailCount()
    {
        return CallController.getInstance().getVoicemailCount();
    }

    public final UrlSchemeCallEvent getPendingUrlSchemeEvent()
    {
        return pendingUrlSchemeEvent;
    }

    public final void setPendingUrlSchemeEvent(UrlSchemeCallEvent event)
    {
        // Holds a single event; a later one replaces it.
        pendingUrlSchemeEvent = event;
    }

    /**
     * Holds the app's screens other than the main one that are on screen, so that the app does
     * not count as in the background while one of them shows. A screen resumed again without a
     * stop (a dialog-style screen covered it) is held once.
     */
    public final class UiStateTracker
    {
        /**
         * Guarded by the application's monitor, the same lock that updateForeground takes, so the
         * set is not read while it changes.
         */
        private final Set<Object> visibleScreens = new HashSet<Object>();

        public void onResumed(Object screen)
        {
            synchronized (ClientCommonApplication.this)
            {
                // A set holds a screen once, even if it resumes twice without a stop.
                visibleScreens.add(screen);
            }
            // Called outside the block; updateForeground takes the same lock itself.
            updateForeground();
        }

        void onStopped(Object screen)
        {
            synchronized (ClientCommonApplication.this)
            {
                // Removing a screen that was never added changes nothing, but the combined state
                // is still re-checked.
                visibleScreens.remove(screen);
            }
            updateForeground();
        }
    }
}
