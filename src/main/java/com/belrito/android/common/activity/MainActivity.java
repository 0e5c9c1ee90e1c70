/*
 * Runs the signed-in main screen. It has a toolbar with tabs over a view pager (contacts, dialer,
 * chat list, call history, rooms), a navigation drawer with the user's own presence and a settings
 * menu, and panels for contact cards, a contact chooser and a communication view, which sit side
 * by side on tablets. onCreate checks the session, builds the views, drawer and tabs, wires the
 * badge and message listeners, and last passes its launch intent through onNewIntent. Callbacks
 * from the chat, connection, call and contact components come in through the implemented listener
 * interfaces and become tab, badge, banner or panel changes, often posted to the UI thread or to
 * chatHandler. tabsAdapter, panelManager and chooserMode are shared by most methods; while a
 * number is being requested for a call, chooser mode drops the chat and rooms tabs and sends
 * contact picks to a chooser fragment instead of detail cards.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapters.DrawerListAdapter;
import com.belrito.android.common.adapters.TabPagerAdapter;
import com.belrito.android.common.callbacks.ActionListener;
import com.belrito.android.common.callbacks.CallLogChangedListener;
import com.belrito.android.common.callbacks.CallStateListener;
import com.belrito.android.common.callbacks.ConditionCheck;
import com.belrito.android.common.callbacks.ConnectionEventListener;
import com.belrito.android.common.callbacks.ErrorTextListener;
import com.belrito.android.common.callbacks.ExtendedListener;
import com.belrito.android.common.callbacks.InitListener;
import com.belrito.android.common.callbacks.ListListener;
import com.belrito.android.common.callbacks.ObjectListener;
import com.belrito.android.common.callbacks.ObserverRegistry;
import com.belrito.android.common.callbacks.PairDispatcher;
import com.belrito.android.common.callbacks.RefreshListener;
import com.belrito.android.common.callbacks.ServiceResultListener;
import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.callbacks.StringCallback;
import com.belrito.android.common.callbacks.StringSink;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.fragments.CallFragment;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ChatHost;
import com.belrito.android.common.fragments.ColorizedToolbar;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactCardFragment;
import com.belrito.android.common.fragments.ContactChooserFragment;
import com.belrito.android.common.fragments.FragmentPanelManager;
import com.belrito.android.common.fragments.GuestFragment;
import com.belrito.android.common.invite.InviteListener;
import com.belrito.android.common.invite.InviteManager;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.invite.UrlSchemeCallEvent;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.avatar.UserAvatar;
import com.belrito.android.common.notifications.NotificationCenter;
import com.belrito.android.common.settings.AppConfig;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.PrioritizedItem;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.common.view.listener.CallEventListener;
import com.belrito.android.contacts.ContactFactory;
import com.belrito.android.contacts.GuestListener;
import com.belrito.android.contacts.LogoutListener;
import com.belrito.android.contacts.NoOpChatListener;
import com.belrito.android.contacts.PresenceManager;
import com.belrito.android.contacts.WakeListener;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.badge.BadgeFactory;
import com.belrito.android.log.Logger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.DeferredHandler;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.iq.Room;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.welmelin.android.common.dialer.CallLogFragment;
import com.welmelin.android.common.dialer.ChatListFragment;
import com.welmelin.android.common.dialer.ContactsFragment;
import com.welmelin.android.common.dialer.DialerFragment;
import com.welmelin.android.common.dialer.RoomsFragment;
import com.welmelin.android.common.dialer.TabFragment;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.util.AppInitializer;
import com.welmelin.android.common.util.ContactNames;
import com.welmelin.android.common.util.IconUtils;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The many listener interfaces let the chat, call, connection, contact and invite components call
 * straight into this screen. Most of these callbacks use tabsAdapter, panelManager or views that
 * onCreate assigns, and they read them without null checks, so they rely on onCreate having
 * completed its full path rather than its early return.
 */
public class MainActivity extends BaseActivity implements
        CallActivityCallbacks, ErrorTextListener,
        ServiceResultListener, ObserverRegistry, SessionListener,
        RefreshListener, ConnectionEventListener,
        ObjectListener, StringCallback, ListListener, CallStateListener,
        InitListener, ExtendedListener, PairDispatcher,
        StringSink, GuestFragment.Listener, CallEventListener,
        GuestListener, WakeListener, LogoutListener, ContactsFragment.Listener, InviteListener
{
    static final String logTag = Logger.getClassTag(MainActivity.class);

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private View leftDrawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * These views belong to the own-presence row at the top of the drawer list;
     * updatePresenceHeader fills them from the presence manager and the user profile.
     */
    private ImageView avatarView;
    private TextView nameView;
    private TextView statusView;
    private TextView locationView;
    private TextView messageView;
    private View signOutView;

    /**
     * The header views are assigned only in the tablet branch of onCreate, from the custom view
     * inside the tablet toolbar, so on phones they stay null and the setHeader* methods must not
     * be used there.
     */
    private TextView headerCount;
    private TextView headerTitle;
    private TextView headerStatusText;
    private ImageView headerBadge;
    /**
     * This button is tablet only; it toggles full screen by hiding the left panel, and
     * onPrepareOptionsMenu and showDialpad keep its icon and spoken state in step.
     */
    private ImageButton fullScreenButton;
    private RelativeLayout headerLayout;
    /**
     * Both dialogs have package access; dismissProgressDialogs closes and clears each one, but
     * only when it is showing.
     */
    ProgressDialog progressDialog;
    ProgressDialog secondaryProgressDialog;
    /**
     * This is the tag of the tab that rebuildTabs selects at the end. It starts as the login tab
     * from the settings and is replaced by defaultTab when that tab is not added.
     */
    private String currentTab;
    /**
     * This is the tag of the first tab that rebuildTabs actually added, and it serves as the
     * fallback for currentTab. It is reset to null at the start of each rebuild.
     */
    private String defaultTab;
    private ListView drawerList;
    private DrawerListAdapter drawerAdapter;
    /**
     * This flag is false while rebuildTabs adds tabs. TabChangeListener reads it to hold back the
     * rooms tab's onTabSelected when TabLayout selects that tab automatically during the rebuild.
     */
    private boolean tabsReady;
    /**
     * This is the call request mode taken from the call controller. isChooserMode tests it, and
     * resetChooserMode replaces it with a fresh ChooserMode before rebuilding the tabs.
     */
    private ICallRequestMode chooserMode;
    /**
     * This is an optional hook that gets the first say on Back. When its check() returns true,
     * onBackPressed does nothing more, not even the chooser reset or the menu invalidation.
     */
    private ConditionCheck backPressListener;
    /**
     * The panel manager shows, stacks and closes the welcome, contact detail, contact chooser and
     * communication fragments in the left and right panels, each looked up by its string tag.
     */
    private FragmentPanelManager panelManager;
    /**
     * The call surface manager starts and stops listening with onPostResume and onPause, is
     * registered with the call controller in onResume, and is removed in onDestroy.
     */
    private CallSurfaceManager activityCallsHelper;
    /**
     * The current-calls strip is shown by the what == 13 path of chatHandler only when calls exist
     * outside chooser mode. callsAdapter is created on the first refresh that finds calls.
     */
    LinearLayout currentCallsLayout;
    ListView currentCallsList;
    CurrentCallsAdapter callsAdapter;
    private NotificationCenter.MessageListener messageListener;
    private RelativeLayout connectivityBar;
    private TextView connectivityLabel;
    /**
     * Each rebuildTabs replaces this adapter. Lookups by tag (getFragment, getTabByTag) go through
     * it, so callers that run before onCreate reaches rebuildTabs check it for null.
     */
    TabPagerAdapter tabsAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * These singletons are read once, when the activity instance is constructed, and are kept for
     * its lifetime.
     */
    ClientCommonApplication app = ClientCommonApplication.getInstance();
    private ConnectionManager connectionManager = app.getConnectionManager();
    private UserAvatar photoLoader = app.getUserAvatar();
    private PresenceManager presenceManager = app.getPresenceManager();
    /**
     * A Handler created in a field initializer binds to the looper of the constructing thread,
     * which is the main thread for an activity; focusLogger is its only user.
     */
    private Handler handler = new Handler();

    /* Focus debug logger */
    private Runnable focusLogger = new Runnable() {
        @Override
        public void run() {
            final View v = getCurrentFocus();
            if (v != null) {
                Logger.logVerbose("CURRENT FOCUS", v.toString());
            }
            // The runnable reposts itself every second, so once posted it keeps logging the
            // focused view until it is removed from handler.
            handler.postDelayed(MainActivity.this.focusLogger, 1000);
        }
    };

    /**
     * This DeferredHandler carries chat and call UI work. Its pause() and resume() are called from
     * onPause and onPostResume. openChat and the tablet path of onNewIntent send 5, onXsiError
     * sends 19, refreshCalls sends 13, and onChatViewClosed sends 10.
     */
    private DeferredHandler chatHandler = new DeferredHandler() {
        @Override
        protected boolean shouldQueue(Message message) {
            // Every what value except 13 may be queued by the DeferredHandler. The call refresh
            // that refreshCalls sends as 13 never is.
            boolean toQueue = true;


            if (message.what == 13) {
                //dispatch immediately
                toQueue = false;
            }

            return toQueue;
        }

        @Override
        protected void processMessage(Message msg) {
            // Dispatch by what: 5 opens the chat whose session id is in obj, 8 and 10 both switch
            // to the chat tab, 19 shows screen sharing, and 13 refreshes call and chooser state.
            // Any other value is ignored.
            if (msg.what == 5) {
                String sipUri = (String) msg.obj;
                openChatForUri(sipUri);
            } else if (msg.what == 8) {
                selectChatTab();
            } else if (msg.what == 10) {
                showChatTab();
            } else if (msg.what == 19) {
                String sessionID = (String) msg.obj;
                // A message 19 that arrives while XMPP is not connected is dropped, not retried.
                if (app.isXmppConnected()) {
                    onScreenSharingInfoReceived(sessionID);
                }
            } else if (msg.what == 13) {
                // The body touches views and fragments, so it is wrapped in runOnUiThread, which
                // runs it immediately when processing is already on the main thread and posts it
                // otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current chooser flag is pushed to each of the contacts, dialer and
                        // history fragments that exists, so all three switch between chooser and
                        // normal presentation together.
                        boolean chooser = isChooserMode();
                        ContactsFragment contactsFragment = (ContactsFragment) tabsAdapter.getFragment("contacts");
                        if (contactsFragment != null) {
                            contactsFragment.setChooserMode(chooser);
                        }
                        DialerFragment dialerFragment = (DialerFragment) tabsAdapter.getFragment("call");
                        if (dialerFragment != null) {
                            dialerFragment.updateMode(chooser);
                        }
                        CallLogFragment historyFragment = (CallLogFragment) tabsAdapter.getFragment("history");
                        if (historyFragment != null) {
                            historyFragment.setChooserMode(chooser);
                        }

                        // The strip needs at least one active call and is hidden in chooser mode.
                        // The adapter is built lazily on the first refresh that finds calls and is
                        // reloaded on later ones.
                        ArrayList<Call> activeCalls = app.getCallController().getAllCalls();
                        if (!activeCalls.isEmpty()) {
                            if (callsAdapter == null) {
                                callsAdapter = new CurrentCallsAdapter(MainActivity.this);
                                currentCallsList.setAdapter(callsAdapter);
                            } else {
                                callsAdapter.reloadCalls();
                            }

                            if (!chooser) {
                                currentCallsLayout.setVisibility(View.VISIBLE);
                            } else {
                                currentCallsLayout.setVisibility(View.GONE);
                            }
                        } else {
                            currentCallsLayout.setVisibility(View.GONE);
                        }
                        // The communication panel's own call controller, when there is one,
                        // refreshes as well, so an open call view follows the same change.
                        ChatHost host = getCommunicationFragment();
                        if (host != null && host.getCallController() != null) {
                            host.getCallController().refresh();
                        }

                        // A chooser for call type 2 is abandoned when its target no longer fits.
                        // For request type 1 that happens once more than one call exists; for any
                        // other request type it happens once the call it was started for is no
                        // longer current. Example: request type 1 with two active calls sets
                        // check1 and resets.
                        if (chooser && chooserMode.getCallType() == 2) {
                            boolean check1 = false;
                            boolean check2 = false;
                            if (chooserMode.getRequestType() == 1 &&
                                    activeCalls.size() > 1) {
                                check1 = true;
                            }
                            if (chooserMode.getRequestType() != 1) {
                                if (app.getCallController().isCurrentCall(
                                        chooserMode.getCallId()) ==
                                        false) {
                                    check2 = true;
                                }
                            }
                            if (check1 || check2) {
                                resetChooserMode();
                                // Tablets close the chooser panel. Phones dismiss the chooser and,
                                // if a current call remains, set the in-call flags and reopen that
                                // call's view without focus.
                                if (app.isTablet()) {
                                    panelManager.closeFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                                } else {
                                    ContactChooserFragment.dismissChooser();
                                    Call call = app.getCallController().getCurrentCall();
                                    if (call != null) {
                                        activityCallsHelper.setInCallFlags();
                                        showCall(call, false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };
    /**
     * Each pair of what values drives one tab badge: 0 and 1 the chat tab, 2 and 3 the dialer's
     * voicemail, 4 and 5 the history's missed calls. The count is read again from its source when
     * the message is handled, so repeated or out-of-order messages only redraw the current value.
     */
    private Handler badgeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 || msg.what == 1) { // unread state change
                int unreads = ChatManager.getInstance().getUnreadCount();
                updateChatBadge(unreads);
            } else if (msg.what == 2 || msg.what == 3) { // voicemail
                int unreadCount = app.getUnreadVoicemailCount();
                updateVoicemailBadge(unreadCount);
            } else if (msg.what == 4 || msg.what == 5) { // call log
                int unreadCount = app.getMissedCallCount();
                updateMissedCallBadge(unreadCount);
            }
        }
    };

    /**
     * This shows screen sharing for the chat found by sessionId, but only if the communication
     * panel is already visible and its fragment exists; otherwise it does nothing. A session id
     * with no chat passes a null bean to showScreenSharing.
     */
    private void onScreenSharingInfoReceived(String sessionId) {
        ChatBean chatBean = ChatManager.getInstance().getChatBySessionId(sessionId);
        Logger.logDebug(logTag, "[screen-sharing] onScreenSharingInfoReceived " + sessionId);
        if (panelManager.isFragmentVisible("COMMUNICATION_FRAGMENT_TAG")) {
            ChatHost communicationFragment = getCommunicationFragment();
            if (communicationFragment != null) {
                panelManager.showFragment("COMMUNICATION_FRAGMENT_TAG");
                communicationFragment.showScreenSharing(chatBean);
            }
        }
    }

    /**
     * Signing out first posts cleanUp for every current tab fragment, then opens LoginActivity
     * with the logout action on a clear-top intent and finishes this activity. The cleanup is
     * queued on the UI thread, so it runs after finish() has been called.
     */
    private void disconnectFromServer() {
        Logger.logDebug(logTag, "[reconnect] disconnectFromServer");
        if (tabsAdapter != null) {
            refreshTabs(tabsAdapter);
        }
        Intent intent = IntentFactory.createClearTopIntent(this, LoginActivity.class);
        intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
        startActivity(intent);
        finish();
        Logger.logDebug(logTag, "[reconnect] disconnectFromServer finish");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.logInfo(logTag, "onCreate()#started this=" + toString());
        // Passing null instead of savedInstanceState keeps the support library from restoring
        // saved fragments, so the panels and tabs are always built fresh below; the empty
        // onRestoreInstanceState matches this.
        super.onCreate(null);

        // Without a usable session there are two outcomes. With no saved session, the launcher
        // replaces this screen and nothing else is built. With one, the activity listens for
        // connection events, asks for a reconnect, and builds the UI anyway.
        if (!app.isLoggedIn() || !app.isServiceReady()) {
            if (!SessionUtils.hasSavedSession()) {
                Intent intent = IntentFactory.createClearTopIntent(this,
                        LauncherActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            connectionManager.addListener(this);
            connectionManager.reconnect();
        }

        ClientCommonApplication.registerActivity(this);

        getWindow().setFormat(2);
        connectionManager.addListener(this);
        // Chat service callbacks come to this activity until onDestroy installs NoOpChatListener
        // in its place.
        app.getChatService().setChatListener(this);

        // App initialization runs on its own thread alongside the layout work below; an exception
        // there is logged and does not stop the activity.
        new BackgroundInitThread().start();
        // Queued dialogs are shown by DialogActivity on top of this screen; SINGLE_TOP reuses an
        // instance that is already at the top.
        if (DialogActivity.hasDialogs()) {
            Logger.logDebug(logTag, "MainActivity:start dialog activity");
            Intent intent = new Intent(this, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent
                    .FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        setContentView(R.layout.main);
        // The call surface manager has to exist before onNewIntent, onResume, onPostResume and
        // onPause use it, all of which run after this point.
        activityCallsHelper = new CallSurfaceManager(this);
        // init variables
        chooserMode = app.getCallController().getChooserMode();
        // init panel manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        View leftPanel = findViewById(R.id.left_panel);
        View rightPanel = findViewById(R.id.right_panel);
        // Phones ask the panel manager to add space on startup and tablets do not. The flag is
        // read from the application singleton, not from the app field.
        boolean addSpaceOnStartup = !ClientCommonApplication.getInstance().isTablet();
        panelManager = new FragmentPanelManager(fragmentManager, leftPanel,
                rightPanel, addSpaceOnStartup);
        // Tablets show the right panel with the welcome fragment. Phones hide both the right panel
        // and its separator.
        if (app.isTablet()) {
            findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
            panelManager.showFragment("WELCOME_FRAGMENT_TAG");
        } else {
            findViewById(R.id.right_separator).setVisibility(View.GONE);
            findViewById(R.id.right_panel).setVisibility(View.GONE);
        }
        ChatManager.getInstance().addListener(this);

        connectivityBar = (RelativeLayout) findViewById(R.id
                .connectivity_bar);
        connectivityLabel = (TextView) findViewById(R.id
                .connectivity_label);

        currentCallsLayout = (LinearLayout) findViewById(R.id.current_calls_layout);
        currentCallsList = (ListView) findViewById(R.id.current_calls);

        // setup action bar and tabs
        View toolbarCustomView = null;
        // Tablets hide the phone toolbar and tab strip. They host the tabs, the full-screen button
        // and the conversation header inside a custom view that fills the tablet toolbar.
        if (app.isTablet()) {
            findViewById(R.id.main_tool_bar).setVisibility(View.GONE);
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            toolbar = (Toolbar) findViewById(R.id.main_tablet_tool_bar);
            toolbar.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            toolbarCustomView = inflater.inflate(R.layout.tablet_action_bar_custom_view, null);
            Toolbar.LayoutParams params =
                    new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                            Toolbar.LayoutParams.MATCH_PARENT);
            toolbar.addView(toolbarCustomView, params);
            tabLayout = (TabLayout) toolbarCustomView.findViewById(R.id.tab_layout);
            fullScreenButton = (ImageButton) toolbarCustomView.findViewById(R.id.full_screen_button);
            // The initial spoken state follows the left panel: when it is visible, full screen is
            // off.
            if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
                fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen ) + "\n" + getString(R.string
                        .accessibility_off));
            } else {
                fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string
                        .accessibility_on));
            }
            // Each click toggles full screen by hiding or showing the left panel and its
            // separator, swapping the icon and setting the spoken on or off state to match the new
            // layout.
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View leftView = findViewById(R.id.left_panel);
                    if (leftView.getVisibility() == View.VISIBLE) {
                        leftView.setVisibility(View.GONE);
                        findViewById(R.id.right_separator).setVisibility(View.GONE);
                        fullScreenButton.setImageResource(R.drawable
                                .action_shrink_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen ) + "\n" + getString(R.string
                                .accessibility_on));
                    } else {
                        leftView.setVisibility(View.VISIBLE);
                        findViewById(R.id
                                .right_separator).setVisibility(View.VISIBLE);
                        fullScreenButton.setImageResource(R.drawable
                                .action_expand_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen ) + "\n" + getString(R.string
                                .accessibility_off));
                    }
                }
            });
            // A long press gives haptic feedback and shows the button's label in a toast placed
            // next to it; returning true stops the press from also acting as a click.
            fullScreenButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    showContentDescriptionToast(v, getString(R.string.accessibility_fullscreen));
                    return true;
                }
            });

            headerLayout = (RelativeLayout) toolbarCustomView.findViewById(R.id.header);
            headerStatusText = (TextView) headerLayout.findViewById(com.google.android.gms.R.id.status_text);
            headerBadge = (ImageView) headerLayout.findViewById(R.id.header_badge);
            headerTitle = (TextView) headerLayout.findViewById(R.id.header_title);
            headerCount = (TextView) headerLayout.findViewById(R.id.header_count);
        } else {
            // On phones the tabs share the strip's full width in fixed mode.
            toolbar = (Toolbar) findViewById(R.id.main_tool_bar);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        tabLayout.addOnTabSelectedListener(new TabChangeListener());

        // action bar
        setSupportActionBar(toolbar);
        // The title is hidden and home-as-up is enabled so that the drawer toggle can show and
        // handle the navigation icon.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // navigation drawer panel
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        // Sign out shows the progress screen, then a short-lived thread queues
        // disconnectFromServer on the UI thread, so the sign-out runs after this handler has also
        // closed the drawer.
        findViewById(R.id.left_drawer_sigout_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressActivity.show(MainActivity.this);
                new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disconnectFromServer();
                            }
                        });
                    }
                }.start();

                drawerLayout.closeDrawer(leftDrawer);
            }
        });
        // The same sign-out view is looked up again to style its background, icon and text colour.
        signOutView = findViewById(R.id.left_drawer_sigout_view);
        signOutView.setBackgroundResource(R.drawable.drawer_signout_background);


        ((ImageView)signOutView.findViewById(R.id.icon)).setImageResource(R.drawable
                .sidebar_sign_out);
        TextView signOutTextView = ((TextView)signOutView.findViewById(R.id.title));
        signOutTextView.setTextColor(ContextCompat.getColorStateList
                (MainActivity.this, R.drawable.drawer_signout_text_color));
        signOutTextView.setText(R.string.signout);

        // The own-presence row is inflated without a parent and later placed in a LinearLayout
        // that becomes the drawer list's header.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.own_presence_row, null);
        avatarView = (ImageView) row.findViewById(R.id.avatar);
        nameView = (TextView) row.findViewById(R.id.name_view);
        statusView = (TextView) row.findViewById(com.google.android.gms.R.id.status_text);
        locationView = (TextView) row.findViewById(R.id.location_text);
        locationView.setCompoundDrawablesWithIntrinsicBounds(IconUtils.getTintedDrawable(R.drawable
                .profile_location, R.color.SecondaryText), null, null, null);
        messageView = (TextView) row.findViewById(R.id.own_message);
        row.findViewById(R.id.buddy_triangle).setVisibility(View.INVISIBLE);


        // Without chat, the status, location and message lines are hidden and the row gets no
        // click listener; updatePresenceHeader is not called here in that case.
        if (!ClientCommonApplication.isChatEnabled()) {
            statusView.setVisibility(View.GONE);
            locationView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        } else {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this,
                            PresenceEditActivity.class);
                    startActivity(i);
                    drawerLayout.closeDrawer(leftDrawer);
                }
            });
            // The header is filled at once so that the drawer shows the current presence before
            // its first menu preparation.
            updatePresenceHeader(true);
        }

        // The registration with the avatar loader is removed again in onDestroy.
        photoLoader.addListener(this);

        // setup own presence header
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new
                AbsListView.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(row);
        View view = new View(this);
        int height = new BadgeFactory(this).dpToPx(4);
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, height));
        view.setBackgroundColor(ContextCompat.getColor(this, R
                .color.PrimaryButton));
        linearLayout.addView(view);

        drawerList = (ListView) findViewById(R.id.left_drawer_list_view);
        // getRootView of a layout with no parent returns the layout itself. The header is
        // selectable only when presence editing is licensed, which matches the position 0 check in
        // DrawerItemClickListener.
        drawerList.addHeaderView(linearLayout.getRootView(), null, LicenseManager
                .getInstance().isPresenceEditAllowed());

        drawerList.setItemsCanFocus(true);
        drawerList.setHeaderDividersEnabled(true);
        drawerLayout.closeDrawers();

        ArrayList<Integer> menuItems = new ArrayList<>();
        AppSettings ucsettings = app.getSettings();
        boolean hasCallForwarding = false;
        // The call settings entry appears when at least one of these settings pages is shown or My
        // Room is available.
        hasCallForwarding = ucsettings.isBroadworksAnywhereShown() ||
                ucsettings.isBroadworksMobilityShown() ||
                ucsettings.isDefaultCallTypeShown() ||
                ucsettings.isRemoteOfficeShown() ||
                ucsettings.isCallForwardingAlwaysSShown() ||
                ucsettings.isCallForwardingBusyESShown() ||
                ucsettings.isCallForwardingNotReachableEShown() ||
                ucsettings.isCallForwardingNoAnswerShown() ||
                ucsettings.isCallingLineIdDeliveryBlockingShown() ||
                ucsettings.isDoNotDisturbShown() ||
                ucsettings.isSimultaneousRingPersonalShown() ||
                ucsettings.isConnectedLineIdentificationPresentationShown() ||
                ucsettings.isConnectedLineIdentificationRestrictionShown() ||
                ucsettings.isMyRoomAvailable();
        // drawer menu item ids, handled in DrawerItemClickListener
        if (hasCallForwarding) {
            // Entries are listed in the order they are added: call settings, preferences,
            // emergency location, call center, test call, external link, about and terms. Only
            // preferences and about are always present.
            menuItems.add(4);
        }
        menuItems.add(5);
        if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
            menuItems.add(9);
        }
        if (app.getSettings().isCallCenterEnabled() &&
                LicenseManager.getInstance()
                .hasCallCenterLicense()) {
            menuItems.add(6);
        }
        if (app.getSettings().hasTestNumbers()) {
            menuItems.add(3);
        }
        if (app.getSettings().hasExternalLink()) {
            menuItems.add(10);
        }
        menuItems.add(7);
        // The terms entry needs a non-empty terms URL from the session.
        if (!TextUtils.isEmpty(SessionUtils.getTermsUrl())) {
            menuItems.add(8);
        }


        drawerAdapter = new DrawerListAdapter(this, menuItems);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        drawerList.setAdapter(drawerAdapter);

        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again and updates the drawer lock and the navigation icon.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MainActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                MainActivity.this.supportInvalidateOptionsMenu();
                // The soft keyboard is hidden as the drawer opens.
                LoginSetupChecks.hideSoftKeyboard(MainActivity.this, drawerLayout);
                // After 300 ms off the UI thread, the header layout gets a view-focused
                // accessibility event on the UI thread. An interrupted sleep only sends it sooner.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(300);
                        } catch (InterruptedException ignored) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                linearLayout.sendAccessibilityEvent(AccessibilityEvent
                                        .TYPE_VIEW_FOCUSED);
                            }
                        });
                    }
                }.start();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // On tablets the custom toolbar view takes the left and right focus targets; on phones the
        // tab strip moves focus left to the home button.
        if (app.isTablet() && toolbarCustomView != null) {
            toolbarCustomView.setNextFocusLeftId(android.R.id.home);
            toolbarCustomView.setNextFocusRightId(R.id.main_tablet_tool_bar);
        } else {
            tabLayout.setNextFocusLeftId(android.R.id.home);
        }

        // init pager and inflate fragments
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setBackgroundResource(R.color.white);
        // With at most five tabs, an offscreen limit of 4 keeps every tab page alive in the pager,
        // so switching tabs never destroys another tab's fragment.
        viewPager.setOffscreenPageLimit(4);

        // rebuildTabs needs tabLayout and viewPager, both assigned above.
        rebuildTabs();

        app.getPresenceManager().addListener(this);
        // The orientation is fixed: sensor landscape on tablets and portrait on phones.
        if (app.isTablet()) {
            setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_PORTRAIT);
        }

        // The Wi-Fi sleep policy warning is shown at most once, tracked by this preference;
        // showWifiPolicyDialog sets it.
        boolean hasWifiPolicyShown = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean
                ("IS_WIFI_POLICY_DIALOG_SHOWN", false);

        if (AppConfig.showWifiWarningDialog && !hasWifiPolicyShown) {
            try {
                // The dialog appears when the Wi-Fi sleep policy is anything but "never", and also
                // when the setting cannot be read.
                if (Settings.System.getInt
                        (getContentResolver(), Settings.System
                        .WIFI_SLEEP_POLICY) != Settings.System
                        .WIFI_SLEEP_POLICY_NEVER) {
                    showWifiPolicyDialog();
                }
            } catch (Settings.SettingNotFoundException e) {
                showWifiPolicyDialog();
            }
        }

        // Badges start from the current counts. badgeHandler reads each count again when it
        // handles the message, so msg.obj carries nothing the handler uses.
        int unreadVoicemails = app.getUnreadVoicemailCount();
        if (unreadVoicemails > 0) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = unreadVoicemails;
            badgeHandler.sendMessage(msg);
        }

        int unreadLogs = app.getMissedCallCount();
        if (unreadLogs > 0) {
            badgeHandler.sendEmptyMessage(4);
        }

        int unreads = ChatManager.getInstance().getUnreadCount();
        if (unreads > 0) {
            badgeHandler.sendEmptyMessage(0);
        }

        // Notification callbacks become badgeHandler messages, which are handled on the main
        // thread whatever thread the callback came from.
        messageListener = new NotificationCenter.MessageListener() {
            @Override
            public void onMessageArrived() {
                Logger.logDebug(logTag, "onMessageArrived()");
                badgeHandler.sendEmptyMessage(0);
            }

            @Override
            public void onChatUpdated(ChatBean chatBean) {
                // An update to the chat that is open and visible refreshes its messages in place.
                // Any other update marks that chat unread and redraws the chat badge.
                ChatHost communicationFragment = getCommunicationFragment();
                if (communicationFragment == null || chatBean == null) {
                    return;
                }

                if (communicationFragment.isVisible() &&
                        communicationFragment.isChatActive()) {
                    communicationFragment.refreshMessages();
                } else {
                    String jid = chatBean.getId();
                    ChatManager.getInstance().markUnread(jid);
                    badgeHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onMessageRead() {
                Logger.logDebug(logTag, "onMessageRead()");
                badgeHandler.sendEmptyMessage(1);
            }

            @Override
            public void onVoicemailArrived(int unreadCount) {
                Logger.logDebug(logTag, "onVoicemailArrived()");
                Message msg = new Message();
                msg.what = 2;
                msg.obj = unreadCount;
                badgeHandler.sendMessage(msg);
            }

            @Override
            public void onVoicemailRead() {
                Logger.logDebug(logTag, "onVoicemailRead()");
                badgeHandler.sendEmptyMessage(3);
            }

            @Override
            public void onMissedCall() {
                Logger.logDebug(logTag, "onMissedCall()");
                badgeHandler.sendEmptyMessage(4);
            }

            @Override
            public void onMissedCallRead() {
                Logger.logDebug(logTag, "onMissedCallRead()");
                badgeHandler.sendEmptyMessage(5);
            }
        };
        // The listener is removed again in onDestroy.
        app.addMessageListener(messageListener);

        // The launch intent goes through the same code as later intents, which includes a second
        // session check.
        onNewIntent(getIntent());
    }

    /**
     * The method is left empty, so the default restoration of view state from the saved bundle
     * does not run.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Only one back-press hook is held at a time; setting a new one replaces the previous hook.
     */
    public final void setBackPressListener(ConditionCheck check) {
        backPressListener = check;
    }

    public final void clearBackPressListener() {
        backPressListener = null;
    }

    /**
     * Tears down and recreates every tab. Cleanup of the old adapter's fragments is posted to the
     * UI queue, a new adapter is built, tabs are added in the configured order (chat and rooms
     * left out in chooser mode), the login tab or the first added tab is selected, and all three
     * badges are redrawn.
     */
    private void rebuildTabs() {
        tabsReady = false;
        final AppSettings settings = app.getSettings();
        tabLayout.removeAllTabs();
        if (tabsAdapter != null) {
            // The old adapter's page listener is detached before its fragments are cleaned up, so
            // it no longer reacts to page changes while the new adapter takes over.
            tabsAdapter.removePageListener();
            refreshTabs(tabsAdapter);
        }

        tabsAdapter = new TabPagerAdapter(this, tabLayout, viewPager);

        // currentTab starts from the configured login tab; the add* methods and the check below
        // may replace it.
        currentTab = settings.getTabSelectedOnLogin();
        defaultTab = null;
        ArrayList<PrioritizedItem> items = settings.getOrderedTabs();

        if (items != null) {
            // Names outside the five known tags are skipped, and each add* method may still
            // decline to add its tab for licensing or feature reasons.
            for (PrioritizedItem item : items) {
                if ("contacts".equals(item.getName())) {
                    addContactsTab();
                } else if ("call".equals(item.getName())) {
                    addCallTab();
                } else if ("im".equals(item.getName()) &&
                        !isChooserMode()) {
                    addChatTab();
                } else if ("history".equals(item.getName())) {
                    addHistoryTab();
                } else if ("rooms".equals(item.getName()) && !isChooserMode()) {
                    addRoomsTab();
                }
            }
        } else { // If no tab order is configured
            addContactsTab();
            addCallTab();
            if (!isChooserMode()) {
                addChatTab();
            }
            addHistoryTab();
            if (!isChooserMode()) {
                addRoomsTab();
            }
        }

        // From here on TabChangeListener forwards rooms selections as well.
        tabsReady = true;

        // Example: with order [im, contacts], chat disabled and login tab "im", addChatTab sets
        // currentTab to defaultTab, which is still null; addContactsTab then sets defaultTab to
        // "contacts", and this check selects it.
        if (TextUtils.isEmpty(currentTab)) {
            currentTab = defaultTab;
        }

        // The page listener is attached again only after the selection, so the initial select does
        // not go through it.
        tabsAdapter.selectTab(currentTab);
        tabsAdapter.reattachPageListener();
        // The new tab views start with hidden badges; the handler puts the current counts back.
        badgeHandler.sendEmptyMessage(0);
        badgeHandler.sendEmptyMessage(2);
        badgeHandler.sendEmptyMessage(4);
    }

    /**
     * The "shown" flag is stored as soon as the dialog is shown, whichever button is pressed and
     * also if it is dismissed.
     */
    private void showWifiPolicyDialog() {
        CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(this);
        builder.setTitle(getString(R.string.wifi_sleep_policy));
        builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // The Wi-Fi IP settings screen is tried first, with the general Wi-Fi settings
                    // as a fallback; if neither exists, the dialog just closes.
                    Intent intent = new Intent("android.settings.WIFI_IP_SETTINGS");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e_ignored) {
                    }
                }

                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", true);
        editor.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With neither a login nor a saved session, onCreate returned before creating the drawer
        // toggle, so the sync is skipped.
        if (app.isLoggedIn() || SessionUtils.hasSavedSession()) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation or other configuration changes are handled without recreating the activity, and
        // the call surface manager adapts to them.
        activityCallsHelper.handleConfigurationChanged(newConfig);
    }

    /**
     * Each add* method records its tag as defaultTab only if no earlier tab did, so defaultTab
     * ends up as the first tab actually added.
     */
    private void addContactsTab() {
        addTab("contacts", R.string.tabname_contact,
                R.string.accessibility_contact_tab_label,
                R.id.id_tab_contact,
                ContextCompat.getDrawable(this, R
                        .drawable.tab_contacts),
                ContactsFragment.class);
        if (defaultTab == null) {
            defaultTab = "contacts";
        }
    }

    private void addCallTab() {
        addTab("call", R.string.tabname_call, R.string
                .accessibility_call_tab_label,
                R.id.id_tab_call, ContextCompat.getDrawable(this,
                        R.drawable.tab_dialpad), DialerFragment
                .class);
        if (defaultTab == null) {
            defaultTab = "call";
        }
    }

    /**
     * When chat is disabled the tab is skipped, and a login tab of "im" falls back to the default
     * found so far. That may still be null, in which case rebuildTabs fills it in after all tabs
     * are added.
     */
    private void addChatTab() {
        if (ClientCommonApplication.isChatEnabled()) {
            addTab("im", R.string.tabname_chat,
                    R.string.accessibility_chat_tab_label,
                    R.id.id_tab_chat,
                    ContextCompat.getDrawable(this, R
                            .drawable.tab_chat),
                    ChatListFragment.class);
            if (defaultTab == null) {
                defaultTab = "im";
            }
        } else if ("im".equals(currentTab)) {
            currentTab = defaultTab;
        }
    }

    private void addHistoryTab() {
        // The history tab needs at least one call log license; the enhanced license takes
        // precedence only in the log line.
        final boolean basicCalllogs = LicenseManager.getInstance().hasBasicCallLogs();
        final boolean enhancedCalllogs = LicenseManager.getInstance().hasEnhancedCallLogs();
        if (enhancedCalllogs) {
            Logger.logDebug(logTag, "[call-logs] Enhanced call logs will be used.");
        } else if (basicCalllogs) {
            Logger.logDebug(logTag, "[call-logs] Basic call logs will be used.");
        } else {
            Logger.logDebug(logTag, "[call-logs] No call logs.");
        }
        if (basicCalllogs || enhancedCalllogs) {
            addTab("history", R.string.tabname_history, R.string
                            .accessibility_history_tab_label, R
                            .id.id_tab_history,
                    ContextCompat.getDrawable(
                            this, R.drawable.tab_calllog),
                    CallLogFragment.class);
            if (defaultTab == null) {
                defaultTab = "history";
            }
        } else if ("history".equals(currentTab)) {
            currentTab = defaultTab;
        }
    }

    /**
     * The rooms tab needs My Room or project rooms, and it also needs chat for a title. Project
     * rooms give the search title, otherwise My Room's title is used; with chat disabled
     * titleResource stays 0 and no tab is added.
     */
    private void addRoomsTab() {
        if (app.getSettings().isMyRoomAvailable() ||
                app.getSettings().isProjectRoomsAvailable()) {
            AppSettings appSettings = app.getSettings();

            int titleResource = 0;
            if (ClientCommonApplication.isChatEnabled()) {
                if (appSettings.isProjectRoomsAvailable()) {
                    titleResource = R.string.search_chat_rooms;
                } else if (appSettings.isMyRoomAvailable()) {
                    titleResource = R.string.my_room;
                }
            }

            if (titleResource != 0) {
                addTab("rooms", titleResource,
                        R.string.accessibility_my_room_tab_label, R
                                .id.id_tab_myroom,
                        ContextCompat.getDrawable(
                                this, R.drawable.tab_rooms),
                        RoomsFragment.class);
                if (defaultTab == null) {
                    defaultTab = "rooms";
                }
            }

        } else if ("rooms".equals(currentTab)) {
            currentTab = defaultTab;
        }
    }

    /**
     * Registers the fragment class with the adapter, then builds the custom tab view with its id,
     * its tag (the title text), its spoken description and its icon. The Tab object's own tag is
     * the key string ("contacts", "call", "im", "history", "rooms") that the rest of the activity
     * compares against.
     */
    private void addTab(String tag, final int titleId, final int contentDescriptionId,
                                    int tabViewId, Drawable tabViewIcon, final Class<?>
                                            fragmentClass) {
        tabsAdapter.addTab(tag, fragmentClass);

        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout tabView = (RelativeLayout) inflate.inflate(R.layout.tabcontent,
                null);
        tabView.setId(tabViewId);
        tabView.setTag(getString(titleId));
        tabView.setContentDescription(getString(contentDescriptionId));
        ((ImageView) tabView.findViewById(R.id.tab_icon)).setImageDrawable(tabViewIcon);
        tabView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The custom view receives the clicks, so both click and long click are handled here
        // instead of by TabLayout's default tab view.
        final TabLayout.Tab tab = tabLayout.newTab().setTag((Object) tag).setCustomView(tabView);
        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showContentDescriptionToast(v, MainActivity.this.getString
                        (contentDescriptionId));
                return true;
            }
        });
        tab.getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unselected tab is selected and the strip scrolls to it. Tapping the selected
                // rooms tab on a tablet calls its onTabSelected again; other repeat taps only mark
                // the view selected.
                if (!tab.isSelected()) {
                    tab.select();
                    tabLayout.setScrollPosition(tab.getPosition(), 0.0F, true);
                } else if (app.isTablet() && "rooms".equals(tab.getTag())) {
                    TabFragment fragment = (TabFragment) tabsAdapter.getItem(tab.getPosition());
                    if (fragment != null) {
                        fragment.onTabSelected();
                    }
                }
                v.setSelected(true);
            }
        });
        // The first tab added to an empty TabLayout becomes selected automatically, so
        // TabChangeListener fires while rebuildTabs is still running and tabsReady is false.
        tabLayout.addTab(tab);
    }

    /**
     * Shows contentDesc in a short toast near the view and returns true. An empty description
     * shows nothing and returns false.
     */
    public static boolean showContentDescriptionToast(View view, CharSequence contentDesc) {
        int[] location = new int[2];
        boolean result = false;
        if (!TextUtils.isEmpty(contentDesc)) {
            Rect windowDisplayFrame = new Rect();
            view.getLocationOnScreen(location);
            view.getWindowVisibleDisplayFrame(windowDisplayFrame);
            Context context = view.getContext();
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            int viewCenterX = location[0] + viewWidth / 2;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            // The toast height is estimated as 48 dp, for example 96 px at density 2.
            int estimatedToastHeight = (int) (48 * context.getResources()
                    .getDisplayMetrics().density);
            Toast toast = Toast.makeText(context, contentDesc, Toast.LENGTH_SHORT);
            // A view closer to the top of the screen than that estimate gets its toast below it;
            // any other view gets its toast above it. Both offsets are measured from the top of
            // the visible window frame.
            boolean showBelow = location[1] < estimatedToastHeight;
            if (showBelow) {
                int yOffset = location[1] - windowDisplayFrame.top + viewHeight;
                // With CENTER_HORIZONTAL gravity the x offset is measured from the screen centre.
                // Example: screen width 1080, view at x 900 with width 100 gives a centre of 950
                // and an offset of 950 - 540 = 410.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - width / 2, yOffset);
            } else {
                int yOffset = location[1] - windowDisplayFrame.top - estimatedToastHeight;
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - width / 2, yOffset);
            }
            toast.show();
            result = true;
        }
        return result;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // This is the same session gate as in onCreate: with no saved session the launcher takes
        // over, otherwise a reconnect starts and the intent is still handled.
        if (!app.isLoggedIn() || !app.isServiceReady()) {
            if (!SessionUtils.hasSavedSession()) {
                Intent launcherIntent = IntentFactory.createClearTopIntent(this,
                        LauncherActivity.class);
                startActivity(launcherIntent);
                finish();
                return;
            }
            this.connectionManager.addListener(this);
            connectionManager.reconnect();
        }
        final String action = intent.getAction();
        if (activityCallsHelper != null) {
            // Call-related intents go to the call surface manager before the action checks below,
            // whatever the action is.
            activityCallsHelper.handleNewIntent(intent);
        }
        if ("action_xmpp_message".equals(action)) {
            Logger.logDebug(logTag, "onNewIntent#ACTION_MESSAGE");

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String contactURI = bundle.getString(
                        "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI");
                // Tablets open the chat through chatHandler with a 100 ms delay, so it can be
                // queued while the handler is paused; phones open it at once.
                if (app.isTablet()) {
                    Message msg = chatHandler.obtainMessage(5);
                    msg.obj = contactURI;
                    chatHandler.sendMessageDelayed(msg, 100);
                } else {
                    openChatForUri(contactURI);
                }
            }
        } else if ("view_pending_list".equals(action) || "ACTION_ACCEPT_PENDING_GUEST".equals
                (action)) {
            // select rooms tab
            Fragment newFragment = tabsAdapter.getFragment("rooms");
            // Only when the rooms tab exists does the activity switch to it and show the pending
            // guest list.
            if (newFragment != null && newFragment instanceof RoomsFragment) {
                tabsAdapter.switchToTab("rooms");
                RoomsFragment roomsFragment = (RoomsFragment) newFragment;
                roomsFragment.showPendingList();
            }
            // A background thread pops one panel back-stack entry every 100 ms until popBackStack
            // returns false, so the rooms tab is left uncovered.
            new Thread() {
                @Override
                public void run() {
                    while (panelManager.popBackStack()) {
                        try {
                            sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }.start();
        } else if ("ACTION_REQUESTN_NUMBER".equals(action)) {
            // The controller's current request is taken before the rebuild, so the tabs are built
            // with chat and rooms left out.
            chooserMode = app.getCallController().getChooserMode();
            rebuildTabs();
            // An existing chooser panel is reused and given the new request mode; otherwise a new
            // chooser fragment is created for it.
            if (panelManager.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                ((ContactChooserFragment) panelManager.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
                        .setRequestMode(chooserMode);
            } else {
                ContactChooserFragment chooser = ContactChooserFragment.newInstance(chooserMode);
                panelManager.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG", chooser);
            }
            // The current-calls strip stays hidden while a number is being chosen; the kept tabs
            // (a rebuilt adapter reuses their fragments) take the chooser mode as on leaving it.
            currentCallsLayout.setVisibility(View.GONE);
            activityCallsHelper.updateCurrentCalls();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The drawer toggle gets the first look so that the home button opens and closes the
        // drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            consumed = true;
        } else if (item.getItemId() == R.id.new_chat_single) {
            openSingleChatChooser();
            consumed = true;
        } else if (item.getItemId() == R.id.new_chat_group) {
            // A null chat bean asks the chooser for a new group chat rather than adding people to
            // an existing one.
            openGroupChatChooser((ChatBean) null);
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public final void openSingleChatChooser() {
        Intent i = new Intent(this,
                SingleChatChooserActivity.class);
        // The request code 3456 is matched in onActivityResult, which opens the chat for the buddy
        // that was picked.
        startActivityForResult(i, 3456);
    }

    @Override
    public final void openContactGroups() {
        Intent i = new Intent(this, ContactGroupActivity.class);
        startActivity(i);
    }

    @Override
    public final void openGroupChatChooser(ChatBean currentChatBean) {
        Intent intent = GroupChatChooserActivity.createIntent(this, currentChatBean);
        // The request code 2678 is matched in onActivityResult, which passes the session id and
        // the selected buddies to onList.
        startActivityForResult(intent, 2678);
    }

    @Override
    public void onBackPressed() {
        boolean onBackPressHandled = false;
        // The order is: the hook, then the open drawer, then the panel back stack, then tab 0,
        // then the contacts tab, and last sending the task to the background. super.onBackPressed
        // is never called, so Back does not finish this activity.
        if (backPressListener == null || !backPressListener.check()) {
            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            } else if (!panelManager.popBackStack()) {
                // Away from the first tab, Back returns to tab 0 and scrolls the strip there.
                if (tabLayout.getSelectedTabPosition() > 0) {
                    tabLayout.getTabAt(0).select();
                    tabLayout.setScrollPosition(0, 0.0F, true);
                } else {
                    // on the first tab: let the contacts tab handle it before leaving
                    onBackPressHandled = true;
                }

                // On tab 0 the contacts fragment sees Back first. If it returns true, or if it is
                // not added, the task moves to the background.
                if (onBackPressHandled) {
                    Fragment contactTab = tabsAdapter.getFragment("contacts");
                    if (contactTab != null && contactTab.isAdded()) {
                        if (((ContactsFragment) contactTab).onBackPressedInTab()) {
                            moveTaskToBack(true);
                        }
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }

            // Any Back that gets past the hook also leaves chooser mode, which rebuilds the tabs
            // with chat and rooms and updates the current-calls list.
            if (isChooserMode()) {
                resetChooserMode();
                activityCallsHelper.updateCurrentCalls();
            }

            supportInvalidateOptionsMenu();

            // The keyboard is hidden for whichever view now has focus.
            LoginSetupChecks.hideSoftKeyboard(this, getCurrentFocus());
        }
    }

    private void resetChooserMode() {
        // A fresh ChooserMode is not a chooser, so isChooserMode turns false before rebuildTabs
        // runs.
        chooserMode = new ChooserMode();
        rebuildTabs();
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug(logTag, "[reconnect] onDestroy");
        // The call surface manager is removed as an active-calls listener and any incoming-call
        // dialog it shows is dismissed.
        if (this.activityCallsHelper != null) {
            CallSurfaceManager helper = this.activityCallsHelper;
            CallController.getInstance().removeActiveCallsUpdateListener(helper);
            helper.dismissIncomingCallDialog();
        }
        ChatManager.getInstance().removeListener(this);
        // A chooser left with Back leaves its request behind; a later main screen doesn't take it.
        if (!isChooserMode()) {
            app.getCallController().takeChooserMode();
        }

        dismissProgressDialogs();

        // The chat service is given the no-op listener in place of this activity, and this
        // activity is then removed as an extra chat listener.
        app.getChatService().setChatListener(NoOpChatListener.getInstance());
        app.getChatService().removeChatListener(this);
        app.removeMessageListener(messageListener);

        this.connectionManager.removeListener(this);
        this.photoLoader.removeListener(this);
        app.getPresenceManager().removeListener(this);

        // super.onDestroy is guarded so that an exception during teardown is logged instead of
        // propagating.
        try {
            super.onDestroy();
        } catch (Exception e) {
            Logger.logException(logTag, "Handled exception for a crash that happens " +
                    "after another crash.", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application is told it is in the foreground here; onPause sets the flag back.
        ClientCommonApplication.getInstance().setInBackground(false);
        if (!this.app.isLoggedIn() || !this.app.isServiceReady()) {
            if (!SessionUtils.hasSavedSession()) {
                Intent launcherIntent = IntentFactory.createClearTopIntent(this,
                        LauncherActivity.class);
                startActivity(launcherIntent);
                finish();
                return;
            }
            this.connectionManager.addListener(this);
            connectionManager.reconnect();
        }
        CallSurfaceManager helper = this.activityCallsHelper;
        CallController controller = CallController.getInstance();
        // Each resume refreshes the SIP registration, registers the call surface manager for
        // active-call updates and checks voicemail.
        controller.getSipConnectionManager().refreshRegistration();
        controller.addActiveCallsUpdateListener(helper);
        controller.checkVoiceMail();

        // update tabs
        String tab = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        if (tabsAdapter.getTabByTag(tab) != null) {
            TabFragment fragment = (TabFragment) tabsAdapter.getFragment(tab);
            if (fragment != null) {
                fragment.refresh();
            }
        }

        updateRoomsTabBadge();
        ChatManager.getInstance().refresh();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        connectionManager.onAppResumed();
        InviteManager invites = XmppManager.getInviteManager();
        // The invite manager reports to this activity while it is resumed, and pending invites are
        // shown one at a time; onPause clears the listener.
        invites.setListener(this);
        if (invites.hasInvites()) {
            invites.showNext(this);
        }

        UrlSchemeCallEvent urlSchemeMakeCallEvent = app.getPendingUrlSchemeEvent();
        if (urlSchemeMakeCallEvent != null) {
            // The pending URL-scheme call is cleared before it is placed, so it is used only once.
            app.setPendingUrlSchemeEvent((UrlSchemeCallEvent) null);
            new CallHelper(this).makeUrlSchemeCall(urlSchemeMakeCallEvent.getAddress(),
                    urlSchemeMakeCallEvent.getCallType());
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each dialog is marked as shown before it is launched, so a later onStart does not show
        // it again unless SessionUtils says to. Starting an activity from the application context
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (SessionUtils.shouldShowAnywhereDialog() && app.getSettings().isAnywhereDialogEnabled()) {
            SessionUtils.markAnywhereDialogShown();
            Intent intent = new Intent(app, DialogActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            app.startActivity(intent);
        }

        if (SessionUtils.shouldShowWelcomeDialog() && app.getSettings().isWelcomeDialogEnabled()) {
            SessionUtils.markWelcomeDialogShown();
            Intent intent = new Intent(app, DialogActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            app.startActivity(intent);

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This is the same guard as in onPostCreate; with no login and no saved session, onCreate
        // returned before building the panels.
        if (app.isLoggedIn() || SessionUtils.hasSavedSession()) {
            activityCallsHelper.startListening();
            panelManager.resume();

            chatHandler.resume();

            updateConnectivityBanner();

            // The emergency-calling check runs on every resume of a signed-in screen.
            Call911Manager.checkEmergencyCalling(this);
        }
    }

    @Override
    protected void onPause() {
        // This undoes what onPostResume and onResume started: call listening, panel activity, chat
        // message handling, the invite listener and the foreground flag.
        activityCallsHelper.stopListening();
        panelManager.pause();
        // prevents showing chat alert dialog while MainActivity
        // is in background
        chatHandler.pause();
        XmppManager.getInviteManager().setListener(null);
        ClientCommonApplication.getInstance().setInBackground(true);
        super.onPause();
    }

    @Override
    public final void onXsiError(ChatBean chatBean) {
        // The chat's id is sent as what 19; chatHandler shows screen sharing for it only if XMPP
        // is connected when the message is handled.
        Message msg = chatHandler.obtainMessage(19);
        msg.obj = chatBean.getId();
        chatHandler.sendMessage(msg);
    }

    final void dismissProgressDialogs() {
        // A dialog that exists but is not showing keeps its reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (secondaryProgressDialog != null && secondaryProgressDialog
                .isShowing()) {
            secondaryProgressDialog.dismiss();
            secondaryProgressDialog = null;
        }
    }

    private void refreshRoomsState() {
        // Posted to the UI thread because it redraws the banner and dismisses dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectivityBanner();
                dismissProgressDialogs();
                Fragment fragment = tabsAdapter.getFragment("rooms");
                // only refresh the rooms state if the fragment is created
                // and no XMPP sync is running
                if (fragment != null && fragment.isAdded() && !app.isXmppConnected()) {
                    RoomsFragment tabFragment = (RoomsFragment) fragment;
                    tabFragment.refreshRooms();
                }
            }
        });
    }

    @Override
    public final void refreshRooms() {
        // Rooms refresh shares the same path as the XMPP connect results.
        refreshRoomsState();
    }

    @Override
    public final void onConnectionDropped() {
        // Connection changes only redraw the banner and close any progress dialogs; the work is
        // posted to the UI thread, so any thread may call these methods.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectivityBanner();
                dismissProgressDialogs();
            }
        });
    }

    @Override
    public final void onConnectionRestored() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectivityBanner();
                dismissProgressDialogs();
            }
        });
    }

    @Override
    public final void onXmppConnectFailed() {
        refreshRoomsState();
        ToastUtils.showShortToast(this, getString(R
                .string.xmpp_failed_to_connect));
    }

    @Override
    public final void onXmppConnected() {
        refreshRoomsState();
        String connected = getString(R.string.xmpp_connected);
        ToastUtils.showShortToast(this, connected);
    }

    @Override
    public final void onInviteChanged() {
        // A changed invite state shows the next pending invite.
        XmppManager.getInviteManager().showNext(this);
    }

    @Override
    public final void onTabsChanged() {
        // A tab configuration change rebuilds all tabs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rebuildTabs();
            }
        });
    }

    /**
     * Chooses the banner text, if any, from network state, call registration, push availability,
     * XMPP state and token expiry. Call problems outrank chat problems, and the token warning
     * comes last.
     */
    private void updateConnectivityBanner() {
        boolean hasNetworkConnectivity = app.getConnectionManager().hasNetworkConnectivity();
        long expirationTimeInSeconds = SessionUtils.getTokenExpiration();
        // An expiration value of -1 or lower means no token expiry is known.
        boolean hasExpirationTimeSet = expirationTimeInSeconds > -1;
        boolean showTokenExpiredWarning = false;
        long expirationDays = 0;
        if (hasExpirationTimeSet) {
            long milliTime = System.currentTimeMillis();
            long expirationTimeInMillis = expirationTimeInSeconds * 1000;
            long diffMillis = expirationTimeInMillis - milliTime;
            // Whole days left, truncated toward zero. Example: 2.5 days left gives 216,000,000 ms
            // / 86,400,000 = 2, which selects the two-day text. A token already 12 hours past
            // gives 0, and one 2 days past gives -2; both select the "today" text.
            expirationDays = diffMillis / (1000 * 60 * 60 * 24);
            if (expirationDays <= 3) {
                showTokenExpiredWarning = true;
            }
        }

        // The banner is hidden straight away only with network, a full connection and no token
        // warning.
        if (hasNetworkConnectivity && app.isFullyConnected() && showTokenExpiredWarning == false) {
            hideConnectivityWarning();
        } else {
            // Outgoing calls count as unavailable with no network, or when SIP is enabled but not
            // registered.
            boolean callsUnavailable = !hasNetworkConnectivity
                    || (app.isSipEnabled() && app.isSipRegistered() == false);

            // Incoming calls are checked through push only when calls in general work and push
            // notifications are enabled.
            boolean incomingCallsUnavailable = false;
            if (callsUnavailable == false && app.getSettings().isPnEnabled()) {
                if (app.getSettings().isPnEnabled()) {
                    incomingCallsUnavailable = app.getConnectionManager().isPushUnavailable();
                }
            }

            // Chat counts as unavailable with no network, or when chat is enabled but XMPP is
            // neither connected nor connecting.
            boolean chatUnavailable = !hasNetworkConnectivity
                    || (ClientCommonApplication.isChatEnabled()
                    && (app.isXmppConnected() || app.isXmppConnecting()) == false);

            // Example: network up, SIP registered and XMPP down with chat enabled gives the
            // chat-only text, and even a near token expiry is not shown then.
            if (callsUnavailable && chatUnavailable) {
                showConnectivityWarning(R.string.chat_calls_unavailable);
            } else if (callsUnavailable) {
                showConnectivityWarning(R.string.calls_unavailable);
            } else if (incomingCallsUnavailable && chatUnavailable) {
                showConnectivityWarning(R.string.chat_incoming_calls_unavailable);
            } else if (incomingCallsUnavailable) {
                showConnectivityWarning(R.string.incoming_calls_unavailable);
            } else if (chatUnavailable) {
                showConnectivityWarning(R.string.chat_unavailable);
            } else if (showTokenExpiredWarning) {
                int resourceId;
                if (expirationDays == 3) {
                    resourceId = R.string.token_expiration_warning_three_days;
                } else if (expirationDays == 2) {
                    resourceId = R.string.token_expiration_warning_two_days;
                } else if (expirationDays == 1) {
                    resourceId = R.string.token_expiration_warning_one_day;
                } else {
                    resourceId = R.string.token_expiration_warning_today;
                }
                showConnectivityWarning(resourceId);
            } else {
                hideConnectivityWarning();
            }
        }
    }

    private void showConnectivityWarning(int connectivityLabelResource) {
        connectivityBar.setVisibility(View.VISIBLE);
        connectivityLabel.setText(connectivityLabelResource);
    }

    private void hideConnectivityWarning() {
        connectivityBar.setVisibility(View.GONE);
        connectivityLabel.setText("");
    }

    /**
     * The cleanup runs on the UI thread for every fragment the given adapter knows; an exception
     * from one fragment's cleanUp does not stop the others.
     */
    private void refreshTabs(final TabPagerAdapter tabsAdapter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (String tag : tabsAdapter.getTabInfoMap().keySet()) {
                    TabFragment tabFragment = (TabFragment) tabsAdapter.getFragment(tag);
                    if (tabFragment != null) {
                        try {
                            tabFragment.cleanUp();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs super.supportInvalidateOptionsMenu() on a later pass of the view pager's message queue.
     * Before onCreate assigns viewPager this does nothing.
     */
    @Override
    public final void supportInvalidateOptionsMenu() {
        if (viewPager != null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.super.supportInvalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean consumed = false;
        // With no login and no saved session, onCreate returned early and the toolbar and panels
        // do not exist, so nothing is prepared and false is returned.
        if (app.isLoggedIn() || SessionUtils.hasSavedSession()) {
            ((ColorizedToolbar) toolbar).tintIcons();

            // On tablets the full-screen button and the conversation header appear only while the
            // communication panel is visible and its fragment exists.
            if (app.isTablet()) { // Tablets only
                if (panelManager.isFragmentVisible("COMMUNICATION_FRAGMENT_TAG")
                        && getCommunicationFragment() != null) {
                    fullScreenButton.setVisibility(View.VISIBLE);
                    if (findViewById(R.id.left_panel).getVisibility() ==
                            View.VISIBLE) {
                        fullScreenButton.setImageResource(R.drawable
                                .action_expand_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen ) + "\n" + getString(R.string
                                .accessibility_off));

                    } else {
                        fullScreenButton.setImageResource(R.drawable
                                .action_shrink_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string
                                .accessibility_on));
                    }

                    // The conversation header hides while the communication view is in its own
                    // full-screen state.
                    if (getCommunicationFragment().isFullScreen()) {
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        headerLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Without a communication panel the button is hidden and the left panel and
                    // separator are forced back, so full screen does not outlast the conversation.
                    fullScreenButton.setVisibility(View.GONE);
                    findViewById(R.id.left_panel).setVisibility(View
                            .VISIBLE);
                    findViewById(R.id.right_separator).setVisibility
                            (View.VISIBLE);
                    headerLayout.setVisibility(View.GONE);
                }

            } else { // Phones only
                // On phones the drawer is locked closed while a detail panel is shown and either a
                // visible communication view is open or a chooser is active.
                if (panelManager.isDetailShown() && (getCommunicationFragment() != null
                        && getCommunicationFragment().isVisible() ||
                        isChooserMode())) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }

            // In chooser mode the presence icon is not redrawn and any expanded action view is
            // collapsed.
            updatePresenceHeader(!isChooserMode());
            consumed = super.onPrepareOptionsMenu(menu);
        }

        return consumed;
    }

    public final void setHeaderStatus(XmppContact contact) {
        // A null contact, or a status that showPresenceStatus does not show, hides the status
        // text.
        if (contact == null || !IconUtils.showPresenceStatus(contact, headerStatusText, 1, true)) {
            headerStatusText.setVisibility(View.GONE);
        }
    }

    public final void setHeaderBadge(int icon) {
        // The value -1 hides the badge; any other value is used as a drawable resource.
        if (icon != -1) {
            headerBadge.setVisibility(View.GONE);
            headerBadge.setImageResource(icon);
            headerBadge.setVisibility(View.VISIBLE);
        } else {
            headerBadge.setVisibility(View.GONE);
        }
    }

    public final void setHeaderTitle(String title) {
        headerTitle.setVisibility(View.GONE);
        headerTitle.setText(title);
        headerTitle.setVisibility(View.VISIBLE);
    }

    public final void setHeaderCount(String txt) {
        // An empty string hides the count; other text is shown.
        if (txt.isEmpty()) {
            headerCount.setVisibility(View.GONE);
        } else {
            headerCount.setVisibility(View.GONE);
            headerCount.setText(txt);
            headerCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the navigation icon and the drawer's own-presence row. With showPresenceIcon false,
     * the toolbar's action view is collapsed and the icon is left as it is.
     */
    private void updatePresenceHeader(boolean showPresenceIcon) {
        int currentStatus = app.getPresenceManager().getStatus();
        if (showPresenceIcon) {
            Drawable drawable;
            // With chat, the navigation icon layers the presence icon over the tinted menu button;
            // without chat, a plain full menu button is used.
            if (ClientCommonApplication.isChatEnabled()) {
                Drawable presenceIcon = IconUtils.getPresenceIcon(currentStatus, 1);
                Drawable backgroundImage = IconUtils.getTintedDrawable(R.drawable
                        .sidebar_menu_button, R.color.PrimaryMenuButton);
                Drawable[] layers = {backgroundImage, presenceIcon};
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                drawable = layerDrawable;
                int micro = LoginSetupChecks.getDimensionPixels(this, R.dimen
                        .viewOffsetMicro);
                int small = LoginSetupChecks.getDimensionPixels(this, R.dimen
                        .viewOffsetSmall);
                int large = LoginSetupChecks.getDimensionPixels(this, R.dimen
                        .viewOffsetLarge);
                // The presence layer is inset by micro on the left, small plus micro at the top,
                // and large on the right and bottom, which places it in the upper left of the
                // button.
                layerDrawable.setLayerInset(1, micro, small + micro, large, large);
            } else {
                drawable = IconUtils.getTintedDrawable(R.drawable.sidebar_fullmenu_button,
                        R.color.PrimaryMenuButton);
            }
            toolbar.setNavigationIcon(drawable);
        } else {
            toolbar.collapseActionView();
        }

        UserProfileData profile = app.getUserProfileData();

        // Without a profile the name is blanked rather than left showing an earlier value.
        if (profile != null) {
            nameView.setText(ContactNames.getDisplayName(profile));
        } else {
            nameView.setText("");
        }

        photoLoader.showProfileAvatar(avatarView);

        CharSequence text1 = IconUtils.getStatusText(this, currentStatus);
        statusView.setText(text1);
        Drawable presenceIcon = IconUtils.getPresenceIcon(currentStatus, 1);

        statusView.setCompoundDrawablesWithIntrinsicBounds(
                presenceIcon, null, null, null);

        String location = presenceManager.getLocation();

        if (TextUtils.isEmpty(location)) {
            locationView.setVisibility(View.GONE);
        } else {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(location);
            // Screen readers hear a "personal location" label before the location text; the
            // message line below gets the same treatment.
            CharSequence locationText = getString(R.string.personal_location) + "\n" + locationView.getText();
            locationView.setContentDescription(locationText);
        }

        String message = presenceManager.getStatusMessage();
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
            CharSequence msg = getString(R.string.personal_message) + "\n" + messageView.getText();
            messageView.setContentDescription(msg);
        }

    }

    @Override
    public final void onCallCommand(int commandId) {
        // The dialer's overflow menu is closed before any command runs.
        DialerFragment fragment = (DialerFragment) tabsAdapter.getFragment("call");
        if (fragment != null) {
            fragment.hideOverflowMenu();
        }

        switch (commandId) {
            case 0: // call pull
                new CallHelper(this).handleCallPull();
                break;
            case 1: // call park retrieve
                new CallHelper(this).handleCallParkRetrieve();
                break;
            case 2: // VoIP mode switch
                // The VoIP mode switch runs off the UI thread, and the dialer's label refresh
                // follows on that same thread once the switch returns.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        activityCallsHelper.switchVoipMode();
                        DialerFragment f = (DialerFragment) tabsAdapter.getFragment
                                        ("call");
                        if (f != null) {
                            f.refreshVoipLabel();
                        }
                    }
                };
                t.start();
                break;
            default:
                break;
        }
    }

    @Override
    public final void openContact(NamedEntry entry) {
        // XmppContact entries open directly. ExtendedContact entries are matched by their first
        // jid in the contact store, or built from the entry when no match is found. An extended
        // contact with no jids, or any other entry type, opens nothing.
        if (entry != null) {
            if (entry instanceof XmppContact) {
                openContactChat((XmppContact) entry);
            } else if (entry instanceof ExtendedContact) {
                XmppContact contact = null;
                ArrayList<String> jids = ((ExtendedContact) entry).getJids();
                if (!jids.isEmpty()) {
                    String jid = jids.get(0);
                    contact = app.getContactStore().
                            getContactByNumber(jid); // search for contact

                    if (contact == null) {
                        // if not found, make contact
                        app.getContactStore();
                        contact = ContactFactory.fromExtendedContact
                                ((ExtendedContact) entry);
                    }
                }

                // open chat context for contact
                if (contact != null) {
                    openContactChat(contact);

                }
            }
        }
    }

    public final void selectChatTabForRoom() {
        selectChatTab();
    }

    @Override
    public final void invalidateMenuOnUiThread() {
        // Lets callers on any thread invalidate the menu, which is in turn posted through the view
        // pager.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Shows the unread chat count on the chat tab and in its spoken label, then refreshes the
     * unread counts in an open conversations panel. Example: count 1 adds the singular "chat"
     * word, count 3 the plural. A count of 0 makes the badge INVISIBLE, which keeps its layout
     * space.
     */
    public final void updateChatBadge(int count) {
        TabLayout.Tab chatTab = tabsAdapter.getTabByTag("im");
        if (chatTab != null) {
            TextView badge = (TextView) chatTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                String contentDescription = getString(R.string.accessibility_chat_tab_label);
                if (count > 0) {
                    contentDescription += "\n";
                    contentDescription += getString(R.string.accessibility_count_unread_items,
                            countString,
                            count == 1 ? getString(R.string.accessibility_chat)
                                    : getString(R.string.accessibility_chats));
                }
                contentDescription += "\n";
                chatTab.getCustomView().setContentDescription(contentDescription);
            }
        }
        ChatHost communicationFragment = getCommunicationFragment();
        if (communicationFragment != null && communicationFragment.getConversationsPanel() != null) {
            communicationFragment.getConversationsPanel().refreshUnreadCounts();
        }
    }

    /**
     * This works like updateChatBadge for voicemails on the dialer tab, and it also refreshes the
     * dialer's own voicemail count. The panel is not refreshed, and no trailing newline is added
     * to the label.
     */
    public final void updateVoicemailBadge(int count) {
        TabLayout.Tab dialpadTab = tabsAdapter.getTabByTag("call");
        if (dialpadTab != null) {
            TextView badge = (TextView) dialpadTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                String contentDescription = getString(R.string.accessibility_call_tab_label);
                if (count > 0) {
                    contentDescription += "\n";
                    contentDescription += getString(R.string.accessibility_count_new_items,
                            countString,
                            count == 1 ? getString(R.string.accessibility_voicemail)
                                    : getString(R.string.accessibility_voicemails));
                }
                dialpadTab.getCustomView().setContentDescription(contentDescription);
            }
            DialerFragment dialerFragment = (DialerFragment) tabsAdapter.getFragment("call");
            if (dialerFragment != null) {
                dialerFragment.refreshVoicemailCount();
            }
        }
    }

    /**
     * This works like updateChatBadge for missed calls on the history tab; no panel or fragment is
     * refreshed.
     */
    public final void updateMissedCallBadge(int count) {
        TabLayout.Tab calllogsTab = tabsAdapter.getTabByTag("history");
        if (calllogsTab != null) {
            TextView badge = (TextView) calllogsTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                String contentDescription = getString(R.string.accessibility_history_tab_label);
                if (count > 0) {
                    contentDescription += "\n";
                    contentDescription += getString(R.string.accessibility_count_missed_items,
                            countString,
                            count == 1 ? getString(R.string.accessibility_call)
                                    : getString(R.string.accessibility_calls));
                }
                contentDescription += "\n";
                calllogsTab.getCustomView().setContentDescription(contentDescription);
            }
        }
    }

    public final void selectChatTab() {
        // Both this method and showChatTab switch the pager to the chat tab; chatHandler uses them
        // for what 8 and 10.
        tabsAdapter.switchToTab("im");
    }

    public final void showChatTab() {
        tabsAdapter.switchToTab("im");
    }

    @Override
    public final void onString(String number) {
        // Dialed numbers matter only in chooser mode. Tablets reuse or add the chooser panel with
        // the number; phones show the chooser for the number.
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (panelManager.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ((ContactChooserFragment) panelManager.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
                            .setNumber(number);
                } else {
                    panelManager.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                            ContactChooserFragment.newInstanceForNumber(chooserMode, number));
                }
            } else {
                ContactChooserFragment.showForNumber(this, number);
            }
        }
    }

    @Override
    public final void showContact(NamedEntry contact) {
        // In chooser mode a chosen contact goes to the chooser. Otherwise an existing detail panel
        // is updated in place, or a new contact card is added. The two methods below follow the
        // same pattern for directory and call log entries.
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (panelManager.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ((ContactChooserFragment) panelManager.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
                            .setContact(contact);
                } else {
                    panelManager.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                            ContactChooserFragment.newInstanceForContact(chooserMode, contact));
                }
            } else {
                ContactChooserFragment.showForContact(this, contact);
            }
        } else if (panelManager.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ((ContactCardFragment) panelManager.showFragment("CONTACT_DETAIL_FRAGMENT_TAG"))
                    .updateContact(contact);
        } else {
            panelManager.addFragment("CONTACT_DETAIL_FRAGMENT_TAG",
                    ContactCardFragment.newInstanceForContact(contact, this));
        }
    }

    @Override
    public final void showDirectoryEntry(ListDataEntry listDataEntry) {
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (panelManager.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ((ContactChooserFragment) panelManager.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
                            .setDirectoryEntry(listDataEntry);
                } else {
                    panelManager.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                            ContactChooserFragment.newInstanceForDirectoryEntry(chooserMode, listDataEntry));
                }
            } else {
                ContactChooserFragment.showForDirectoryEntry(this, listDataEntry);
            }
        } else if (panelManager.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ((ContactCardFragment) panelManager.showFragment("CONTACT_DETAIL_FRAGMENT_TAG"))
                    .updateDirectoryEntry(listDataEntry);
        } else {
            panelManager.addFragment("CONTACT_DETAIL_FRAGMENT_TAG",
                    ContactCardFragment.newInstanceForDirectoryEntry(listDataEntry, this));
        }
    }

    @Override
    public final void showCallLogEntry(CallLogChangedListener callLogChangedListener, CallLogEntry dataEntry) {
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (panelManager.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ((ContactChooserFragment) panelManager.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
                            .setCallLogEntry(dataEntry);
                } else {
                    panelManager.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                            ContactChooserFragment.newInstanceForCallLog(chooserMode, dataEntry));
                }
            } else {
                ContactChooserFragment.showForCallLog(this, dataEntry);
            }
        } else if (panelManager.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ((ContactCardFragment) panelManager.showFragment("CONTACT_DETAIL_FRAGMENT_TAG"))
                    .updateCallLogEntry(dataEntry, callLogChangedListener);
        } else {
            panelManager.addFragment("CONTACT_DETAIL_FRAGMENT_TAG",
                    ContactCardFragment.newInstanceForCallLog(dataEntry, callLogChangedListener, this));
        }
    }

    private void openContactChat(XmppContact contact) {
        // Nothing opens when the chat manager returns no chat for the contact.
        ChatBean chatBean = ChatManager.getInstance().getChat(contact);
        if (chatBean != null) {
            openChat(chatBean);
        }
    }

    @Override
    public final void onGroupChatJoinFailed(final boolean isRestricted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress screen is hidden through the application context, then the reason
                // is shown: a restricted room gets the private-room error, any other failure the
                // general one.
                ProgressActivity.hide(app);
                if (isRestricted) {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public final void refreshChatAndRooms() {
        // Each list refreshes only if its fragment exists and is added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment newFragment = tabsAdapter.getFragment("im");
                if (newFragment != null && newFragment.isAdded()) {
                    ChatListFragment chatListFragment = (ChatListFragment)
                            newFragment;
                    chatListFragment.refresh();
                }
                newFragment = tabsAdapter.getFragment("rooms");
                if (newFragment != null && newFragment.isAdded()) {
                    RoomsFragment roomsFragment = (RoomsFragment) newFragment;
                    roomsFragment.refreshRooms();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled group chooser does nothing; the selected buddies go to onList only when the
        // list is present.
        if (requestCode == 2678) {
            if (resultCode == Activity.RESULT_OK) {
                String sessionId = data.getStringExtra("SESSION_ID_EXTRA");
                ArrayList<String> selectedBuddies = data.getStringArrayListExtra
                        ("SELECTED_BUDDIES_EXTRA");

                if (selectedBuddies != null) {
                    onList(sessionId, selectedBuddies);
                }
            }
        } else if (requestCode == 3456) {
            // A single chooser result opens the chat for the jid it picked, if that jid is known
            // to the contact store.
            if (resultCode == Activity.RESULT_OK) {
                String selectedBuddy = data.getStringExtra("SELECTED_BUDDY_EXTRA");
                openChatForJid(selectedBuddy);
            }
        }

        // The superclass is called afterwards, so fragments started for a result also receive
        // their results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onList(String sessionId,
                             ArrayList<String> chatBuddies) {
        // A blank session id starts a new group chat with the buddies, or only warns that the
        // connection is lost when XMPP is down. A known session id invites each non-empty buddy to
        // that chat's room. An unknown session id does nothing.
        if (StringUtils.isBlank(sessionId)) {
            if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                Toast.makeText(ClientCommonApplication.getInstance(), R.string
                        .connectionlost, Toast.LENGTH_SHORT).show();
            } else {
                ClientCommonApplication.getInstance().getChatService().startGroupChat
                        ("", chatBuddies);
            }
        } else {
            GroupChatBean chat = (GroupChatBean) ChatManager.getInstance().getChatBySessionId(sessionId);

            if (chat != null) {
                // One invitation extension carrying the room jid is attached to a separate message
                // for each buddy.
                GroupChatInvitation query = new GroupChatInvitation(chat.getRoom().getRoomJid());

                for (String buddy : chatBuddies) {
                    if (!TextUtils.isEmpty(buddy)) {
                        org.jivesoftware.smack.packet.Message invitation =
                                new org.jivesoftware.smack.packet.Message(buddy);
                        invitation.addExtension(query);

                        try {
                            chat.getRoom().getChat().sendMessage(invitation);
                        } catch (Exception ex) {
                            // A failed send is logged and the remaining buddies are still invited.
                            Logger.logException(logTag, "", ex);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void consume(String jid) {
        openChatForJid(jid);
    }

    private void openChatForJid(String jid) {
        // A blank jid, or one with no contact in the store, opens nothing.
        if (!StringUtils.isBlank(jid)) {
            XmppContact contact = app.getContactStore().getContactByNumber(jid);

            if (contact != null) {
                openContactChat(contact);
            }
        }
    }

    @Override
    public final void onXmppAction(ChatBean currentChatBean) {
        openGroupChatChooser(currentChatBean);
    }

    @Override
    public final void openContactAdd(String extra) {
        Intent intent = new Intent(this, ContactAddActivity.class);
        intent.putExtra(ContactAddFragment.EXTRA_ACTION, extra);
        startActivity(intent);
    }

    @Override
    public final void refreshCalls() {
        // what 13 is never queued, so call-list updates take effect even while chatHandler is
        // paused.
        Message msg = chatHandler.obtainMessage(13);
        chatHandler.sendMessage(msg);
    }

    @Override
    public final void showXsiCall() {
        // XSI calls are ignored in chooser mode. An existing communication view handles the call
        // directly; otherwise the panel is created with an argument that asks it to do so.
        if (!isChooserMode()) {
            ChatHost fragment = getCommunicationFragment();
            if (fragment != null) {
                panelManager.showFragment("COMMUNICATION_FRAGMENT_TAG");
                fragment.handleXsiCall();
            } else {
                Bundle args = new Bundle();
                args.putBoolean("handle_xsi_call", true);
                panelManager.showFragmentWithArgs("COMMUNICATION_FRAGMENT_TAG", args);
            }
        }
    }

    @Override
    public final void showCall(Call call, boolean isFocusOnCall) {
        // An existing communication view shows the current call. Otherwise the panel is created
        // with arguments carrying the focus flag and this call's id; only that path reads call, so
        // call may be null only when the view exists.
        ChatHost fragment = getCommunicationFragment();
        if (fragment != null) {
            panelManager.showFragment("COMMUNICATION_FRAGMENT_TAG");
            fragment.showCurrentCall(isFocusOnCall);
        } else {
            Bundle args = new Bundle();
            args.putBoolean("handle_current_call", true);
            args.putBoolean("is_all_focus", isFocusOnCall);
            args.putInt("EXTRA_CALL_ID", call.getId());
            panelManager.showFragmentWithArgs("COMMUNICATION_FRAGMENT_TAG", args);
        }
    }

    @Override
    public final void closeCurrentCallView() {
        if (getCommunicationFragment() != null) {
            // An open call page ends its call view before the messages refresh.
            if (getCommunicationFragment().getChatFragment() != null
                    && getCommunicationFragment().getChatFragment() instanceof CallFragment) {
                ((CallFragment) getCommunicationFragment().getChatFragment()).endCallView();
            }
            getCommunicationFragment().refreshMessages();
            // The XSI call page closes only when the XSI call manager has no call left.
            if (!CallController.getInstance().getXsiCallManager().hasCall()) {
                getCommunicationFragment().closeXsiCall();
            }
            // The call page (and the XSI call page with no XSI call left) leaves the pager; a panel
            // with no chat or call page left closes.
            getCommunicationFragment().showCurrentCall(false);
            if (getCommunicationFragment().getChatFragment() == null
                    && getCommunicationFragment().getCallController() == null) {
                panelManager.closeFragment("COMMUNICATION_FRAGMENT_TAG");
            }
        }
    }

    private ChatHost getCommunicationFragment() {
        // Returns null when no communication panel exists; callers check for that before use.
        return (ChatHost) panelManager.findFragment("COMMUNICATION_FRAGMENT_TAG");
    }

    @Override
    public final void showDialpad() {
        tabsAdapter.switchToTab("call");
        // On a tablet in full screen, the button's click is replayed to bring back the left panel
        // that holds the dialer.
        if (ClientCommonApplication.getInstance().isTablet()
                && findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
            fullScreenButton.performClick();
        }
        DialerFragment dialerFragment = (DialerFragment) tabsAdapter.getFragment("call");
        if (dialerFragment != null) {
            dialerFragment.onDialpadShown();
        }
    }

    @Override
    public final void showMissedCalls() {
        tabsAdapter.switchToTab("history");
    }

    @Override
    public final void onChatViewClosed() {
        // Closing a chat view closes every panel, then switches to the chat tab through
        // chatHandler after 200 ms; while the handler is paused that switch can be queued until it
        // resumes.
        ChatBean currentChatBean = ChatManager.getInstance().getCurrentChat();
        // drop an empty conversation on phones
        if (!ClientCommonApplication.getInstance().isTablet() && currentChatBean != null
                && currentChatBean.getType() != 2
                && ChatManager.getInstance().getMessages(currentChatBean).isEmpty()) {
            ChatManager.getInstance().removeChat(currentChatBean);
        }
        panelManager.closeAll();
        Message msg = chatHandler.obtainMessage(10);
        chatHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * End the call and close the conversation. If no call in progress, just
     * close the conversation.
     */
    @Override
    public final void closeChat(final ChatBean chatBean) {
        final ChatHost communicationFragment = getCommunicationFragment();

        // Contact chats and group chats take the same path except for how they are closed. With a
        // call or active media, a dialog asks first, and OK ends the call before closing. Only the
        // confirmed path calls onChatClosed on the communication view. Other bean types are
        // ignored.
        if (chatBean instanceof ContactChatBean) {
            if (hasActiveCallForChat(chatBean)) {
                CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(this);
                builder.setCancelable(true);
                builder.setTitleResId(R
                        .string.leaving_conversation_title);
                builder.setMessageResId(R.string
                        .leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.call_ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                endCallForChat(chatBean);

                                if (communicationFragment == null) {
                                    closeConversation(chatBean);
                                } else {
                                    communicationFragment.onChatClosed(chatBean);
                                    closeConversationAndRefresh(chatBean, communicationFragment);
                                }

                                dialog.dismiss();
                            }
                        });
                // Cancel leaves the chat and its call untouched.
                builder.setNegativeButton(R.string.call_cancel, null);
                builder.create().show();
            } else {
                if (communicationFragment == null) {
                    closeConversation(chatBean);
                } else {
                    closeConversationAndRefresh(chatBean, communicationFragment);
                }
            }
        } else if (chatBean instanceof GroupChatBean) {
            if (hasActiveCallForChat(chatBean)) {
                CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(this);
                builder.setCancelable(true);
                builder.setTitleResId(R.string.leaving_conversation_title);
                builder.setMessageResId(R.string
                        .leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.call_ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                endCallForChat(chatBean);

                                if (communicationFragment == null) {
                                    closeGroupChat(chatBean);
                                } else {
                                    communicationFragment.onChatClosed(chatBean);
                                    closeGroupChatAndRefresh(chatBean, communicationFragment);
                                }

                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.call_cancel, null);
                builder.create().show();
            } else {
                if (communicationFragment == null) {
                    closeGroupChat(chatBean);
                } else {
                    closeGroupChatAndRefresh(chatBean, communicationFragment);
                }
            }
        }
    }

    private static void endCallForChat(ChatBean chatBean) {
        // The call registry's call for the chat is ended by its id; a chat with no call needs
        // nothing.
        Call call = ClientCommonApplication.getInstance().getCallRegistry().getCallForChat(chatBean);

        if (call != null) {
            int callId = call.getId();
            ClientCommonApplication.getInstance().getCallController().endCall(callId);
        }
    }

    private static boolean hasActiveCallForChat(ChatBean chatBean) {
        Call call = ClientCommonApplication.getInstance().getCallRegistry().getCallForChat(chatBean);
        // A chat counts as active with a registered call or with active media of its own, even
        // when it has no call.
        return call != null || chatBean.hasActiveMedia();
    }

    private void closeConversationAndRefresh(ChatBean chatBean, ChatHost communicationFragment) {
        // The session is closed first, then the communication panel closes if it was showing this
        // same chat.
        closeConversation(chatBean);
        clearActiveChatIfMatches(chatBean, communicationFragment);
    }

    private void closeConversation(final ChatBean chatBean) {
        // While XMPP is connecting, deletion waits for the connection on a background thread
        // behind the progress screen; otherwise it happens at once.
        if (ClientCommonApplication.getInstance().isXmppConnecting()) {
            ProgressActivity.show(this);

            Thread t = new Thread() {
                @Override
                public void run() {
                    ChatManager.getInstance().runWhenConnected(new ActionListener() {
                        @Override
                        public void onAction() {
                            deleteChatSession(chatBean);
                            ProgressActivity.hide(MainActivity.this);
                        }
                    });
                }
            };
            t.start();
        } else {
            deleteChatSession(chatBean);
        }
    }

    private static void deleteChatSession(ChatBean chatBean) {
        // The service session is closed before the chat manager forgets the chat.
        ClientCommonApplication.getInstance().getChatService().closeChatSession(chatBean.getId());
        ChatManager.getInstance().removeChat(chatBean);
    }

    private void closeGroupChatAndRefresh(ChatBean chatBean, ChatHost communicationFragment) {
        closeGroupChat(chatBean);
        clearActiveChatIfMatches(chatBean, communicationFragment);
    }

    private void clearActiveChatIfMatches(ChatBean chatBean,
                                          ChatHost communicationFragment) {
        ChatFragment chatFragment = communicationFragment.getChatFragment();
        // This only matches when the panel's chat fragment holds a bean equal to the one being
        // closed, so closing a background chat leaves the open one alone.
        boolean activeChatMatches = chatFragment != null &&
                chatFragment.getChatBean() != null &&
                chatFragment.getChatBean().equals(chatBean);

        if (activeChatMatches) {
            panelManager.closeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    private void closeGroupChat(final ChatBean chatBean) {
        // Closing My Room's chat resets the stored My Room jid to the user's XMPP user name before
        // the room is closed.
        if (chatBean.getId().equals(ChatManager.getInstance().getMyRoomJid())) {
            ChatManager.getInstance().setMyRoomJid(ClientCommonApplication.getInstance().getSettings().getXmppUserName());
        }
        if (ClientCommonApplication.getInstance().isXmppConnecting()) {
            ProgressActivity.show(this);
            Thread t = new Thread() {
                @Override
                public void run() {
                    ChatManager.getInstance().runWhenConnected(new ActionListener() {
                        @Override
                        public void onAction() {
                            removeGroupChat(chatBean);
                            ProgressActivity.hide(MainActivity.this);
                        }
                    });
                }
            };
            t.start();
        } else {
            removeGroupChat(chatBean);
        }
    }

    private void removeGroupChat(ChatBean chatBean) {
        // The room is closed on the service first and then removed from the chat manager; the
        // rooms tab badge is redrawn when it was My Room.
        ClientCommonApplication.getInstance().getChatService().closeRoom
                (((GroupChatBean) chatBean).getRoom().getRoomJid());
        ChatManager.getInstance().removeGroupChat(chatBean);

        if (((GroupChatBean) chatBean).getRoom().getRoomJid().equals(ChatManager.getInstance().getMyRoomJid())) {
            updateRoomsTabBadge();
        }
    }

    /**
     * This works like closeChat for a group chat, but leaves the room instead of closing it, and
     * afterwards also refreshes the chat tab and the menu.
     */
    @Override
    public final void leaveRoomOrClose(final GroupChatBean chatBean) {
        final ChatHost communicationFragment = getCommunicationFragment();

        if (hasActiveCallForChat(chatBean)) {
            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(this);
            builder.setCancelable(true);
            builder.setTitleResId(R.string.leaving_conversation_title);
            builder.setMessageResId(R.string.leaving_conversation_confirmation);
            builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            endCallForChat(chatBean);

                            if (communicationFragment == null) {
                                leaveRoom(chatBean);
                            } else {
                                communicationFragment.onChatClosed(chatBean);
                                leaveGroupChatAndRefresh(chatBean, communicationFragment);
                            }

                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.call_cancel, null);
            builder.create().show();
        } else {
            if (communicationFragment == null) {
                leaveRoom(chatBean);
            } else {
                leaveGroupChatAndRefresh(chatBean, communicationFragment);
            }
        }
    }

    private void leaveGroupChatAndRefresh(GroupChatBean chatBean, ChatHost communicationFragment) {
        leaveRoom(chatBean);
        ChatFragment chatFragment = communicationFragment.getChatFragment();
        boolean activeChatMatches = chatFragment != null &&
                chatFragment.getChatBean() != null &&
                chatFragment.getChatBean().equals(chatBean);

        if (activeChatMatches) {
            panelManager.closeFragment("COMMUNICATION_FRAGMENT_TAG");
        }

        refreshChatTab();
        supportInvalidateOptionsMenu();
    }

    /**
     * A session update for a group chat ends any call for it without asking, and closes its view
     * if that view is showing.
     */
    @Override
    public final void onSessionUpdated(GroupChatBean chat) {
        closeGroupChatAndRefreshTabs(chat);
    }

    private void closeGroupChatAndRefreshTabs(GroupChatBean chatBean) {
        ChatHost communicationFragment = getCommunicationFragment();

        if (hasActiveCallForChat(chatBean)) {
            endCallForChat(chatBean);
        }

        if (communicationFragment != null) {
            communicationFragment.onChatClosed(chatBean);
            clearActiveChatIfMatches(chatBean, communicationFragment);
        }

        if (chatBean.getRoom().getRoomJid().equals(ChatManager.getInstance().getMyRoomJid())) {
            updateRoomsTabBadge();
        }
    }

    public final void refreshChatTab() {
        Fragment fragment = tabsAdapter.getFragment("im");
        // instanceof is false for null, so a chat tab that does not exist is skipped.
        if (fragment != null && fragment instanceof ChatListFragment) {
            ChatListFragment chatListFragment = (ChatListFragment) fragment;
            chatListFragment.onGroupChatLeft();
        }
    }

    private static void leaveRoom(GroupChatBean chat) {
        // Leaving needs a joined room chat. Leaving My Room resets the stored My Room jid to the
        // user's XMPP user name.
        MultiUserChat multiUserChat = chat.getRoom().getChat();
        if (multiUserChat != null && multiUserChat.isJoined()) {
            chat.leave();
            if (chat.getId().equals(ChatManager.getInstance().getMyRoomJid())) {
                ChatManager.getInstance().setMyRoomJid(ClientCommonApplication.getInstance().getSettings().getXmppUserName());
            }
        }
    }

    private void openChatForUri(String sipUri) {
        ChatBean chatBean = ChatManager.getInstance().getChatBySessionId(sipUri);
        if (chatBean != null) {
            // The chat tab is selected unless the rooms tab is showing, so a chat opened from
            // rooms keeps that tab visible.
            if (!tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("rooms")) {
                selectChatTab();
            }

            ChatManager.getInstance().setCurrentChat(chatBean);
            ChatHost communicationFragment = getCommunicationFragment();
            Bundle bundle;
            // An existing communication view starts the chat directly; otherwise the panel is
            // created with an argument asking it to start the chat.
            if (communicationFragment != null) {
                panelManager.showFragment("COMMUNICATION_FRAGMENT_TAG");
                communicationFragment.initChat();
            } else {
                bundle = new Bundle();
                bundle.putBoolean("init_chat", true);
                panelManager.showFragmentWithArgs("COMMUNICATION_FRAGMENT_TAG", bundle);
            }
        }
    }

    @Override
    public final void openChat(ChatBean bean) {
        // The chat opens through chatHandler what 5 with the bean's id, so it waits while the
        // handler is paused.
        Message msg = chatHandler.obtainMessage(5);
        msg.obj = bean.getId();
        chatHandler.sendMessage(msg);
    }

    @Override
    public final void onRoomChanged(final Room room) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A room that is still pending is joined, and the rooms badge is redrawn if it is
                // My Room. Any other room is opened when it is not My Room, when on a tablet, or
                // when the chat tab is selected. Only rooms other than My Room switch to the chat
                // tab.
                boolean isOwnRoom = room.getRoomJid().equals(ChatManager.getInstance().getMyRoomJid());
                GroupChatBean chat = ChatManager.getInstance().getGroupChat(room);

                if (chat != null) {
                    ArrayList<GroupChatBean> pendingChats = ChatManager.getInstance().getPendingChats();
                    ProgressActivity.hide(app);

                    if (pendingChats.contains(chat)) {
                        ChatManager.getInstance().removePendingChat(chat);
                        chat.join();

                        if (isOwnRoom) {
                            updateRoomsTabBadge();
                        }
                    } else if (!isOwnRoom ||
                            (isOwnRoom && app.isTablet()) ||
                            tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().
                                    equals("im")) {
                        if (!isOwnRoom) {
                            selectChatTabForRoom();
                        }

                        openChat(chat);
                    }
                }
            }
        });
    }

    @Override
    public final void onWake() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On wake only the drawer avatar is reloaded; it is posted to the UI thread.
                photoLoader.showProfileAvatar(avatarView);
            }
        });
    }

    @Override
    public final void startGroupChat(ContactGroup contactGroup) {
        // Each extended contact with at least one jid adds its first jid. Other entries are left
        // out, and an empty list still starts a chat with an empty session id.
        ArrayList<String> sipUris = new ArrayList<>();

        for (NamedEntry entry : contactGroup.getEntries()) {
            if (entry instanceof ExtendedContact &&
                    !((ExtendedContact) entry).getJids().isEmpty()) {
                sipUris.add(((ExtendedContact) entry).getJids().get(0));
            }
        }

        // open chat context for group
        ClientCommonApplication.getInstance().getChatService().startGroupChat
                ("", sipUris);
    }

    @Override
    public final void openContactGroup(ContactGroup contactGroup) {
        // Member ids and the group id go to the group editor as extras.
        ArrayList<Integer> buddies = new ArrayList<>();
        for (NamedEntry entry : contactGroup.getEntries()) {
            buddies.add(entry.getId());
        }

        // opened via "edit", group already exists
        int groupId = contactGroup.getId();
        Intent i = new Intent(this,
                ContactGroupActivity.class);
        i.putExtra("GROUP_ID_EXTRA", groupId);
        i.putExtra("IN_GROUP_BUDDIES",
                buddies);
        startActivity(i);
    }

    @Override
    public final void removeContactGroup(ContactGroup contactGroup) {
        // The group is removed locally first, then the changed address book is published together
        // with the removed group.
        ExtendedContactStore c = ClientCommonApplication.getInstance()
                .getContactStore().getAddressBook();
        c.removeGroup(contactGroup);

        // publish changed addressbook
        ClientCommonApplication.getInstance().getChatService().publishAddressBook
                (contactGroup, c);
    }

    @Override
    public final void updateContactInTab(NamedEntry entry) {
        // These tab updaters skip quietly when tabsAdapter is not built yet or the tab's fragment
        // is missing or of another type, since instanceof is false for null.
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("contacts");

            if (fragment instanceof ContactsFragment) {
                ContactsFragment contactsFragment = (ContactsFragment)
                        fragment;
                contactsFragment.updateContact(entry);
            }
        }
    }

    @Override
    public final void updateContactEntry(ListDataEntry contactInfo) {
        if (tabsAdapter != null) {
            Fragment contactsFragment = tabsAdapter.getFragment("contacts");

            if (contactsFragment instanceof ContactsFragment) {
                ContactsFragment contactFragment =
                        (ContactsFragment) contactsFragment;
                contactFragment.updateDirectoryEntry(contactInfo);
            }
        }
    }

    @Override
    public final void refreshContactsTab() {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("contacts");

            if (fragment instanceof ContactsFragment) {
                ((ContactsFragment) fragment).reloadContacts();
            }
        }
    }

    @Override
    public final void updateChatInTab(ChatBean bean) {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("im");

            if (fragment instanceof ChatListFragment) {
                ((ChatListFragment) fragment).updateChat(bean);
            }
        }
    }

    @Override
    public final void reloadChatTab() {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("im");

            if (fragment instanceof ChatListFragment) {
                ((ChatListFragment) fragment).reloadChats();
            }
        }
    }

    @Override
    public final void onCallUpdated(Call call) {
        // The call list redraws with the given call marked as selected; before the first call
        // refresh there is no adapter and nothing happens.
        if (callsAdapter != null) {
            callsAdapter.setSelectedCall(call);
            callsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void clearSelectedCall() {
        if (callsAdapter != null) {
            callsAdapter.clearSelectedCall();
        }
    }

    @Override
    public final void onXsiEvent(CallLogEntry entry) {
        // New XSI call log entries go to the history list only when the history tab exists.
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("history");
            if (fragment instanceof CallLogFragment) {
                CallLogFragment callLogFragment = (CallLogFragment)
                        fragment;
                callLogFragment.addEntry(entry);
            }
        }
    }

    @Override
    public final void onAllCleared() {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("history");
            if (fragment instanceof CallLogFragment) {
                ((CallLogFragment) fragment).clearEntries();
            }
        }
    }

    @Override
    public final void onObject(Object originalContact) {
        // The detail panel closes only when it is showing the given contact.
        Fragment viewContactFragment = panelManager.findFragment("CONTACT_DETAIL_FRAGMENT_TAG");
        if (viewContactFragment != null && viewContactFragment instanceof ContactCardFragment
                && ((ContactCardFragment) viewContactFragment).isShowingContact(originalContact)) {
            panelManager.closeFragment("CONTACT_DETAIL_FRAGMENT_TAG");
        }
    }

    @Override
    public final void onXmppEvent(NamedEntry contact) {
        // The affected contact's address is its first jid for an extended contact or its jid for
        // an XMPP contact; when it matches the current chat's id, the communication panel closes.
        String uri = "";
        if (contact instanceof ExtendedContact) {
            if (!((ExtendedContact) contact).getJids().isEmpty()) {
                uri = ((ExtendedContact) contact).getJids().get(0);
            }
        } else if (contact instanceof XmppContact) {
            uri = ((XmppContact) contact).getJid();
        }

        // Check whether the contact in current chat has been deleted
        ChatBean currentChat = ChatManager.getInstance().getCurrentChat();
        if (!TextUtils.isEmpty(uri) && currentChat != null && uri.equals
                (currentChat.getId())) {
            panelManager.closeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    @Override
    public final void copyGuestLink(final String guestLinkData, String userName,
            String roomId, final int action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = MainActivity.this;
                final String extraData = guestLinkData;

                // Action 0 puts the guest link text on the clipboard and confirms it with a toast;
                // every other action does nothing.
                ClipboardManager clipboard = (ClipboardManager) ClientCommonApplication.getInstance()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                switch (action) {
                    case 0: // invite guest
                        clipboard.setText(extraData);
                        ToastUtils.showShortToast(context,
                                context.getString(R.string.copied_guest_link_to_clipboard));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public final void onCommunicationClosed() {
        // The menu is invalidated so that tablets hide the full-screen button and bring back the
        // left panel.
        panelManager.closeFragment("COMMUNICATION_FRAGMENT_TAG");
        supportInvalidateOptionsMenu();
    }

    @Override
    public final void onRoomsRefreshed() {
        updateRoomsTabBadge();
        // Pending guests are refreshed only when the rooms fragment is added.
        Fragment fragment = tabsAdapter.getFragment("rooms");
        if (fragment != null && fragment.isAdded()) {
            RoomsFragment roomsFragment = (RoomsFragment) fragment;
            roomsFragment.refreshPendingGuests();
        }
    }

    public final void updateRoomsTabBadge() {
        // The rooms tab's icon shows whether My Room is joined, and the badge counts pending guest
        // requests. Example: 2 pending guests adds "2" with the plural "guest requests" word to
        // the spoken label. The work is posted to the UI thread, so any thread may call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab tab = tabsAdapter.getTabByTag("rooms");
                if (tab != null) {
                    View tabView = tab.getCustomView();
                    if (tabView != null) {
                        // manage the room status icon
                        ImageView tabViewIcon = (ImageView) tabView.findViewById(R.id
                                .tab_icon);
                        String contentDescription = getString(R.string.accessibility_my_room_tab_label);
                        if (ChatManager.getInstance().isMyRoomJoined()) {
                            tabViewIcon.setImageDrawable(ContextCompat.getDrawable
                                            (MainActivity.this,
                                                    R.drawable.tab_rooms_joined)
                            );
                            contentDescription += "\n" + getString(R.string.accessibility_myroom_joined );
                        } else {
                            tabViewIcon.setImageDrawable(
                                    ContextCompat.getDrawable(MainActivity.this,
                                            R
                                                    .drawable.tab_rooms));
                        }

                        int rooms = ClientCommonApplication.getInstance().getChatService().getPendingGuests().size();
                        TextView badge = (TextView) tab.getCustomView().findViewById
                                (R.id.tab_badge);

                        String roomsStr = Integer.toString(rooms);

                        if (badge != null) {
                            if (rooms > 0) {
                                badge.setVisibility(View.VISIBLE);
                            } else {
                                badge.setVisibility(View.INVISIBLE);
                            }
                            badge.setText(roomsStr);
                        }

                        // Handle tab badge content description
                        if (rooms > 0) {
                            contentDescription += "\n";
                            contentDescription += getString(R.string
                                    .accessibility_count_pending_guest_items,
                                    roomsStr,
                                    rooms == 1 ? getString(R.string
                                                    .accessibility_guest_request)
                                            : getString(R.string
                                                            .accessibility_guest_requests)
                                    );
                        }
                        contentDescription += "\n";
                        tabView.setContentDescription(contentDescription);
                    }
                }
            }
        });
    }

    public final boolean isChooserMode() {
        // A null mode counts as not choosing.
        if (chooserMode != null && chooserMode.isModeChooser()) {
            return true;
        }

        return false;
    }

    public final void openNavigationPanel() {
        // Opening unlocks the drawer and turns its indicator on. Closing does the reverse and then
        // redraws the header without the presence icon.
        updatePresenceHeader(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
    }

    public final void closeNavigationPanel() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
        updatePresenceHeader(false);
    }

    private final class DrawerItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Position 0 is the presence header, which acts only when presence editing is allowed
            // and otherwise leaves the drawer open.
            if (position == 0) {

                if (LicenseManager.getInstance().isPresenceEditAllowed())
                {
                    Intent i = new Intent(MainActivity.this,
                            PresenceEditActivity.class);

                    startActivity(i);
                    drawerLayout.closeDrawer(leftDrawer);
                }
            } else {
                // The adapter index excludes the header views. Example: with one header, position
                // 3 gives index 2, the third menu id in the list built in onCreate.
                int menuItem = drawerAdapter
                        .getMenuItem(position - drawerList
                                .getHeaderViewsCount());
                switch (menuItem) {
                    case 4: // call settings
                        Intent callForwardingIntent = new Intent
                                (MainActivity.this,
                                        CallSettingsActivity.class);
                        startActivity(callForwardingIntent);
                        break;
                    case 5: // preferences
                        Intent i = new Intent(MainActivity.this,
                                PreferencesActivity.class);
                        startActivity(i);
                        break;
                    case 6: // call center
                        Intent callCenterIntent = new Intent
                                (MainActivity.this,
                                        CallCenterActivity.class);
                        startActivity(callCenterIntent);
                        break;
                    case 3: // test call
                        new CallHelper(MainActivity.this)
                                .handleTestCall();
                        break;
                    case 7: // about
                        Intent aboutIntent = new Intent(MainActivity.this,
                                AboutActivity.class);
                        startActivity(aboutIntent);
                        break;
                    case 8: // terms of use
                        LoginSetupChecks.showTermsOfUse(MainActivity.this);
                        break;
                    case 9: // emergency location
                        Call911Manager.updateEmeregencyLocationOnDemand
                                (MainActivity.this,
                                        SessionUtils.getEmergencyLocationAddress(),
                                        SessionUtils.getEmergencyLocationId());
                        break;
                    case 10: // external link
                        // The external link is opened with ACTION_VIEW. When no app can handle it,
                        // a "not supported" toast is shown and the drawer still closes.
                        try {
                            Intent browseIntent = new Intent();
                            browseIntent.setData(Uri.parse(app.getSettings()
                                    .getExternalLink()));
                            browseIntent.setAction(Intent
                                    .ACTION_VIEW);
                            startActivity(browseIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this,
                                    R.string.feature_not_supported,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
                drawerLayout.closeDrawer(leftDrawer);
            }
        }
    }

    public final class TabChangeListener<T extends Fragment> implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // A tap on the tab that is already selected only moves the pager to its page, with no
            // onTabSelected call.
            tabsAdapter.setCurrentPage(tab.getPosition());
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // On tablets, picking any tab leaves full screen by bringing back the left panel and
            // its separator.
            if (app.isTablet()) {
                View leftPanel = findViewById(R.id.left_panel);

                if (leftPanel.getVisibility() == View.GONE) {
                    leftPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View
                            .VISIBLE);
                }
            }

            drawerLayout.closeDrawers();
            tabsAdapter.setCurrentPage(tab.getPosition());
            // While rebuildTabs runs, an automatic selection of the rooms tab does not reach its
            // fragment unless rooms is the intended tab.
            if (tabsReady || !tab.getTag().equals("rooms") ||
                    "rooms".equals(currentTab)) {
                TabFragment tabFragment = (TabFragment) tabsAdapter.getItem
                        (tab.getPosition());
                if (tabFragment != null) {
                    tabFragment.onTabSelected();
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            TabFragment tabFragment = (TabFragment) tabsAdapter.getItem(tab
                    .getPosition());
            if (tabFragment != null) {
                tabFragment.onTabUnselected();
            }
        }

    }

    /**
     * Runs AppInitializer off the UI thread. Any exception is logged under this thread class's tag
     * and not rethrown.
     */
    final class BackgroundInitThread extends Thread {
        @Override
        public void run() {
            try {
                AppInitializer.initialize(MainActivity.this);
            } catch (Exception e) {
                Logger.logException(Logger.getClassTag(getClass()), "", e);
            }
        }
    }

}
