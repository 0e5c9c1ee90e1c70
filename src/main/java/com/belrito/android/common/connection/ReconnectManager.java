/*
 * Tracks the XMPP connection and chat push registration as two small integer states and moves them
 * through login, logout, pause, resume and reconnection. Public calls such as connect, reconnect,
 * disconnect, logout, onStop and onResume set the state and start background threads that log in
 * or out through the application's XMPP manager. That manager reports back through the
 * ConnectionStateListener callbacks implemented here, and each callback picks the next state from
 * the current one. A network broadcast receiver, registered after the first successful login, and
 * a retry thread that backs off both lead into checkConnectivityState. The listener lists given to
 * the constructor are notified on transitions.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.callbacks.ConnectionEventListener;
import com.belrito.android.common.callbacks.NavigationListener;
import com.belrito.android.common.push.UmsPushRegistrar;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.log.Logger;
import com.belrito.ums.UmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class ReconnectManager
  implements ConnectionStateListener
{
  private static final String TAG = Logger.getClassTag(ReconnectManager.class);
  /**
   * Delay in ms passed to XMPP login. It doubles on each failed connection up to 60000 and resets
   * to 10000 on connect or disconnect, so 10000 becomes 20000, 40000, then 60000.
   */
  private int reconnectDelay = 10000;
  /**
   * isConnected reports 1, isDisconnected reports 3 and isInitial reports 0, while 0, 5, 9 and 13
   * count as connecting. It is volatile because the login, logout, receiver and retry threads all
   * read it.
   */
  private volatile int state = 3;
  /**
   * isChatPnEnabled reports 1, and checkConnectivityState treats 3 as needing re-registration. The
   * values 5 and 0 are set right after a push deregistration is started.
   */
  private volatile int chatPnState = 3;
  /**
   * Guarded by synchronizing on the list itself.
   */
  private final ArrayList<ReconnectListener> listeners = new ArrayList<ReconnectListener>();
  private ClientCommonApplication application = ClientCommonApplication.getInstance();
  /**
   * Fetched once at construction and used for active-network checks.
   */
  private ConnectivityManager connectivityManager = (ConnectivityManager)this.application.getSystemService("connectivity");
  private NetworkChangeReceiver networkReceiver;
  /**
   * Keeps the network receiver from being registered more than once.
   */
  private boolean networkReceiverRegistered = false;
  /**
   * Non-null only while a retry loop runs. It is started and stopped under this manager's lock, so
   * at most one exists at a time.
   */
  private ReconnectThread reconnectThread;
  private ArrayList<ConnectionEventListener> connectionEventListeners;
  private CopyOnWriteArrayList<NavigationListener> loginListeners;
  
  /**
   * Called from the reconnect thread: reconnects XMPP and/or chat push
   * when the network is up, or stops the thread when nothing is left to do.
   */
  private void checkConnectivityState()
  {
    // Starts true and is cleared when chat push is off or its state is anything other than 3.
    boolean areChatPnDisconnected = true;
    Logger.logDebug(TAG, "[reconnect] checkConnectivityState");
    NetworkInfo localNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
    boolean hasNetwork = (localNetworkInfo != null) && (localNetworkInfo.isConnected());
    Logger.logVerbose(TAG, "[reconnect] hasNetwork " + hasNetwork);
    if (hasNetwork)
    {
      ClientCommonApplication.getInstance().ensureInitialized();
      Logger.logDebug(TAG, "[reconnect] hasNetwork");
      // XMPP needs a reconnect only if it is enabled and not connected, and the state is none of
      // 19, 15, 17 or 11. Those values are reached only through onStop, disconnect and their
      // callback paths.
      boolean isXmppDisconnected = (!this.application.isXmppConnected()) && (ClientCommonApplication.isXmppEnabled()) && (this.state != 19) && (this.state != 15) && (this.state != 17) && (this.state != 11);
      if ((!this.application.getConfig().isPnForChatEnabled()) || (this.chatPnState != 3)) {
        areChatPnDisconnected = false;
      }
      Logger.logDebug(TAG, "[reconnect] checkConnectivityState isXMPPDisconnected " + isXmppDisconnected + " areChatPNDisconnected " + areChatPnDisconnected);
      // When both sides are fine, the loop has nothing left to do and stops itself. Without a
      // network nothing happens and the thread keeps polling.
      if ((!isXmppDisconnected) && (!areChatPnDisconnected))
      {
        stopReconnectThread();
      }
      else
      {
        if (isXmppDisconnected) {
          reconnectXmpp();
        }
        if ((areChatPnDisconnected) && (this.application.getConfig().isPnForChatEnabled()) && (this.chatPnState == 3))
        {
          Logger.logDebug(TAG, "[reconnect] reconnectPNChat");
          // Moving off 3 before starting deregistration keeps the next poll from starting another
          // one.
          this.chatPnState = 5;
          UmsPushRegistrar.deregisterPushAsync();
        }
      }
    }
  }
  
  /**
   * The caller's lists are kept as given, so listeners the caller adds later are seen here. The
   * receiver is created now but only registered in handleConnected.
   */
  public ReconnectManager(ArrayList<ConnectionEventListener> paramArrayList, CopyOnWriteArrayList<NavigationListener> paramCopyOnWriteArrayList)
  {
    this.connectionEventListeners = paramArrayList;
    this.loginListeners = paramCopyOnWriteArrayList;
    this.networkReceiver = new NetworkChangeReceiver();
  }
  
  /**
   * Logs in on its own thread with this manager as the listener for the outcome callbacks. The
   * first flag is login's argument: false from connect and true from every reconnect path. The
   * second flag says whether presence aggregation is enabled.
   */
  private void loginXmpp(final boolean paramBoolean1, final boolean paramBoolean2)
  {
    new Thread("loginXMPPThread")
    {
      @Override
      public final void run()
      {
        Logger.logVerbose(ReconnectManager.TAG, "[reconnect] loginXMPP");
        ReconnectManager.this.application.getXmppManager().login(ReconnectManager.this, ReconnectManager.this.reconnectDelay, paramBoolean1, paramBoolean2);
      }
    }.start();
  }
  
  /**
   * Duplicates are ignored, so each listener is notified once per event.
   */
  public final void addListener(ReconnectListener paramReconnectListener)
  {
    synchronized (this.listeners)
    {
      if (!this.listeners.contains(paramReconnectListener)) {
        this.listeners.add(paramReconnectListener);
      }
      return;
    }
  }
  
  public final void removeListener(ReconnectListener paramReconnectListener)
  {
    synchronized (this.listeners)
    {
      this.listeners.remove(paramReconnectListener);
    }
  }
  
  /**
   * With XMPP disabled no login is tried. onConnectionFailed runs directly, doubling the delay
   * and, from state 0, moving to 3 and calling handleConnected.
   */
  public final void connect()
  {
    if (ClientCommonApplication.isXmppEnabled()) {
      login(false);
    } else {
      onConnectionFailed();
    }
  }
  
  /**
   * Before logging in, asks UMS for its version to read the "presence aggregation" feature. If UMS
   * is disabled, getVersion returns false or an exception is thrown, it logs an error and logs in
   * with aggregation off.
   */
  private void login(final boolean paramBoolean)
  {
    ClientCommonApplication.getInstance().ensureInitialized();
    if (ClientCommonApplication.getInstance().getConfig().isUmsEnabled()) {
      try
      {
        UmsManager localUmsManager = ClientCommonApplication.getInstance().getUmsProvider().getUmsManager();
        UmsManager.ResultCallback local1 = new UmsManager.ResultCallback()
        {
          @Override
          public final void onResult(int paramAnonymousInt, UmsManager.Status paramAnonymousStatus, final Object paramAnonymousObject)
          {
            new Thread()
            {
              @Override
              public final void run()
              {
                UmsManager.Features.FeatureEntry localFeature = null;
                boolean bool = false;
                // Aggregation is true only when the result is a Features object whose "system"
                // list holds an entry named "presence aggregation" with enabled set. Any other
                // result still logs in, with false.
                if ((paramAnonymousObject instanceof UmsManager.Features))
                {
                  UmsManager.Features localFeatures = (UmsManager.Features)paramAnonymousObject;
                  List<UmsManager.Features.FeatureEntry> localList;
                  if (localFeatures.featureMap != null) {
                    localList = localFeatures.featureMap.get("system");
                  } else {
                    localList = null;
                  }
                  if (localList != null) {
                    for (UmsManager.Features.FeatureEntry localFeatureEntry : localList) {
                      if (localFeatureEntry.featureName.equals("presence aggregation"))
                      {
                        localFeature = localFeatureEntry;
                        break;
                      }
                    }
                  }
                  if ((localFeature != null) && (localFeature.enabled)) {
                    bool = true;
                  } else {
                    bool = false;
                  }
                }
                ReconnectManager.this.loginXmpp(paramBoolean, bool);
              }
            }.start();
          }
        };
        // True means the callback will start the login, so the fallback below must be skipped to
        // avoid a second login.
        if (localUmsManager.getVersion(local1)) {
          return;
        }
      }
      catch (Exception localException) {}
    }
    Logger.logError(TAG, "[reconnect] loginXMPP - can't check for presence aggregation");
    loginXmpp(paramBoolean, false);
  }
  
  public final void resetState()
  {
    // Sets 3 without notifying anyone or touching the retry thread.
    this.state = 3;
  }
  
  public final void disconnect()
  {
    // True when a login was in progress (0, 5, 13 or 9). logoutXmpp then skips its direct
    // onDisconnected call when XMPP is not connected.
    boolean bool = (this.state == 0) || (this.state == 5) || (this.state == 13) || (this.state == 9);
    
    // From 11, later failure and disconnect callbacks settle to 17 instead of retrying, and
    // reconnectXmpp refuses to run.
    this.state = 11;
    for (ConnectionEventListener localConnectionEventListener : this.connectionEventListeners) {
      localConnectionEventListener.onConnectionDropped();
    }
    logoutXmpp(bool);
  }
  
  public final void reconnect()
  {
    // State 9 makes onConnected call onXmppConnected and onConnectionFailed call
    // onXmppConnectFailed on the event listeners.
    this.state = 9;
    for (ConnectionEventListener localConnectionEventListener : this.connectionEventListeners) {
      localConnectionEventListener.onConnectionRestored();
    }
    login(true);
  }
  
  /**
   * Chooses by state: 1 moves to 15 and logs out, 3 moves to 19, and the connecting states 13, 9
   * and 5 move to 15 so their pending result is handled as paused. Other states stay as they are.
   */
  public final synchronized void onStop()
  {
    if (this.state == 1)
    {
      this.state = 15;
      logoutXmpp(false);
    }
    else if (this.state == 3)
    {
      this.state = 19;
    }
    else if ((this.state == 13) || (this.state == 9) || (this.state == 5))
    {
      this.state = 15;
    }
  }
  
  /**
   * From 19 the manager was paused while down, so it logs in again through 13. From 15 it only
   * switches to 13, and the pending callback then decides: onDisconnected logs in again,
   * onConnected reaches 1, and onConnectionFailed reaches 3 and starts the retry loop.
   */
  public final synchronized void onResume()
  {
    if (this.state == 19)
    {
      this.state = 13;
      login(true);
    }
    else if (this.state == 15)
    {
      this.state = 13;
    }
  }
  
  public final void logout()
  {
    boolean bool = (this.state == 0) || (this.state == 5) || (this.state == 13) || (this.state == 9);
    
    // State 7 makes onConnectionLost go to onDisconnected, which clears contacts and calls
    // onLoggedOut on each listener.
    this.state = 7;
    logoutXmpp(bool);
    ChatManager.getInstance().onLogout();
    // With chat push on, the stored token is cleared and push is unregistered. Otherwise the UMS
    // manager is cleared from the provider and released, and exceptions are ignored.
    if (this.application.getConfig().isPnForChatEnabled())
    {
      SessionUtils.clearPushToken();
      
      stopPush();
    }
    else
    {
      try
      {
        UmsManager localUmsManager = this.application.getUmsProvider().getUmsManager();
        if (localUmsManager != null)
        {
          this.application.getUmsProvider().clearUmsManager();
          localUmsManager.release();
        }
      }
      catch (Exception localException) {}
    }
  }
  
  private void logoutXmpp(final boolean paramBoolean)
  {
    // The retry loop is stopped first so it cannot start another login while logging out.
    stopReconnectThread();
    new Thread("logoutXMPPThread")
    {
      @Override
      public final void run()
      {
        Logger.logDebug(ReconnectManager.TAG, "[reconnect] logoutXMPP");
        XmppManager localXmppManager = ReconnectManager.this.application.getXmppManager();
        // If connected, the XMPP manager's disconnect leads to the next callback. If not connected
        // and no login was in progress, onDisconnected is called directly so the state still
        // settles.
        if (ReconnectManager.this.application.isXmppConnected()) {
          localXmppManager.disconnect();
        } else if (!paramBoolean) {
          ReconnectManager.this.onDisconnected();
        }
      }
    }.start();
  }
  
  private synchronized void reconnectXmpp()
  {
    // Does nothing in 7, 15 or 11. State 9 is kept so reconnect's listener calls still happen on
    // the result; any other state is marked 5.
    if ((ClientCommonApplication.isXmppEnabled()) && (this.state != 7) && (this.state != 15) && (this.state != 11))
    {
      Logger.logDebug(TAG, "[reconnect] reconnectXMPP");
      if (this.state != 9) {
        this.state = 5;
      }
      login(true);
    }
  }
  
  @Override
  public final void onConnectionLost()
  {
    Logger.logVerbose(TAG, "[reconnect] onXMPPConnectionLost");
    // From 1 the state drops to 3, listeners are notified and the retry loop starts. From a
    // connecting state the loss counts as a failed attempt, and from 7 it completes the logout.
    // Other states ignore it.
    if (this.state == 1)
    {
      this.state = 3;
      ChatManager.getInstance().onConnectionLost();
      
      notifyStateChanged();
      if (ClientCommonApplication.isXmppEnabled()) {
        ClientCommonApplication.getInstance().getContactManager().onConnectionLost();
      }
      startReconnectThread();
    }
    else if ((this.state == 0) || (this.state == 5) || (this.state == 13) || (this.state == 9))
    {
      onConnectionFailed();
    }
    else if (this.state == 7)
    {
      onDisconnected();
    }
  }
  
  @Override
  public final void onReconnected()
  {
    Logger.logVerbose(TAG, "[reconnect] onXMPPReconnected");
    // Sets 1 whatever the prior state, without resetting the delay or calling the connection event
    // listeners.
    this.state = 1;
    this.application.getConnectionNotifier().onConnected();
    ChatManager.getInstance().onConnected();
  }
  
  @Override
  public final void onConnected()
  {
    Logger.logVerbose(TAG, "[reconnect] onXMPPConnected");
    
    // A success resets the delay, so the next failure doubles it to 20000.
    this.reconnectDelay = 10000;
    // State 0 is the first login: it also marks chat push as enabled when a token is stored, and
    // it runs handleConnected.
    if (this.state == 0)
    {
      this.state = 1;
      Logger.logVerbose(TAG, "[reconnect] onXMPPConnected - connected");
      if ((this.application.getConfig().isPnForChatEnabled()) && (!TextUtils.isEmpty(SessionUtils.getPushToken()))) {
        this.chatPnState = 1;
      }
      handleConnected();
    }
    else if (this.state == 5)
    {
      Logger.logDebug(TAG, "[reconnect] xmpp reconnected");
      this.state = 1;
      ChatManager.getInstance().onConnected();
    }
    else if (this.state == 9)
    {
      this.state = 1;
      for (ConnectionEventListener localConnectionEventListener : this.connectionEventListeners) {
        localConnectionEventListener.onXmppConnected();
      }
      ChatManager.getInstance().onConnected();
    }
    else if (this.state == 13)
    {
      this.state = 1;
      ChatManager.getInstance().onConnected();
    }
    else if ((this.state == 15) || (this.state == 3) || (this.state == 7) || (this.state == 11) || (this.state == 17))
    {
      logout();
      return;
    }
    for (ConnectionEventListener localConnectionEventListener : this.connectionEventListeners) {
      localConnectionEventListener.onConnectionRestored();
    }
    this.application.onXmppConnected();
    
    this.application.getConnectionNotifier().onConnected();
  }
  
  @Override
  public final void onConnectionFailed()
  {
    // For example, 10000 becomes 20000, then 40000, then stays at 60000.
    this.reconnectDelay *= 2;
    if (this.reconnectDelay > 60000) {
      this.reconnectDelay = 60000;
    }
    Logger.logVerbose(TAG, "[reconnect] onXMPPConnectionFailed");
    // After the first login fails, state 3 means handleConnected only calls onLoginFinished on the
    // listeners.
    if (this.state == 0)
    {
      this.state = 3;
      handleConnected();
    }
    else if (this.state == 5)
    {
      Logger.logDebug(TAG, "[reconnect] xmpp reconnect failed");
      this.state = 3;
      startReconnectThread();
    }
    else if (this.state == 9)
    {
      this.state = 3;
      for (ConnectionEventListener localConnectionEventListener : this.connectionEventListeners) {
        localConnectionEventListener.onXmppConnectFailed();
      }
      startReconnectThread();
    }
    else if (this.state == 13)
    {
      this.state = 3;
      startReconnectThread();
    }
    else if (this.state == 15)
    {
      this.state = 19;
    }
    else if (this.state == 11)
    {
      this.state = 17;
    }
    // Runs for every state, including ones no branch matches.
    notifyStateChanged();
  }
  
  @Override
  public final void onUnauthorised()
  {
    Logger.logVerbose(TAG, "[reconnect] onConnectionUnauthorised");
    if (this.state == 0)
    {
      this.state = 3;
      handleConnected();
      for (NavigationListener localNavigationListener : this.loginListeners) {
        localNavigationListener.onNavigateHome();
      }
    }
    else if (this.state == 5)
    {
      Logger.logDebug(TAG, "[reconnect] xmpp reconnect failed");
      this.state = 3;
    }
    // This is a separate if. After the branch from 5 to 3, none of the following branches match.
    // No branch in this method starts the retry loop.
    if (this.state == 9)
    {
      this.state = 3;
      for (ConnectionEventListener localConnectionEventListener : this.connectionEventListeners) {
        localConnectionEventListener.onXmppConnectFailed();
      }
    }
    else if (this.state == 13)
    {
      this.state = 3;
    }
    else if (this.state == 15)
    {
      this.state = 19;
    }
    notifyStateChanged();
  }
  
  @Override
  public final void onDisconnected()
  {
    Logger.logVerbose(TAG, "[reconnect] onXMPPDisconnected");
    
    this.reconnectDelay = 10000;
    // Cleanup runs on every disconnect before the next state is chosen.
    this.application.getXmppManager().cleanup();
    if (this.state == 11)
    {
      this.state = 17;
    }
    else if (this.state == 15)
    {
      this.state = 19;
    }
    else if (this.state == 13)
    {
      // State 13 means a resume happened while a logout was pending, so it logs in again.
      login(true);
    }
    else
    {
      // Any state other than 7 is treated as a connection loss and returns early, leaving the
      // calls below to onConnectionLost's own path.
      if (this.state != 7)
      {
        onConnectionLost();
        return;
      }
      this.state = 3;
      this.application.getContactManager().clear();
      synchronized (this.listeners)
      {
        for (ReconnectListener localReconnectListener : this.listeners) {
          localReconnectListener.onLoggedOut();
        }
      }
    }
    ChatManager.getInstance().onDisconnected();
    notifyStateChanged();
  }
  
  private synchronized void handleConnected()
  {
    // Only in state 1 does it register the network receiver and restart chat push. onLoginFinished
    // listeners are called whatever the state, including after a failed first login.
    if (this.state == 1)
    {
      if (!this.networkReceiverRegistered)
      {
        this.application.registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.networkReceiverRegistered = true;
      }
      if (this.application.getConfig().isPnForChatEnabled())
      {
        // The 3 or 1 chosen here only decides whether the UMS manager is fetched, with exceptions
        // ignored. It is then overwritten with 0 once deregistration is started.
        this.chatPnState = (TextUtils.isEmpty(SessionUtils.getPushToken()) ? 3 : 1);
        if (this.chatPnState == 1) {
          try
          {
            this.application.getUmsProvider().getUmsManager();
          }
          catch (Exception localException1) {}
        }
        UmsPushRegistrar.deregisterPushAsync();
        
        this.chatPnState = 0;
      }
    }
    synchronized (this.listeners)
    {
      for (ReconnectListener localReconnectListener : this.listeners) {
        localReconnectListener.onLoginFinished();
      }
    }
  }
  
  public final boolean isConnecting()
  {
    return (this.state == 5) || (this.state == 13) || (this.state == 9) || (this.state == 0);
  }
  
  /**
   * Tells the connection notifier and the chat manager, then calls onConnectionRestored on each
   * connection event listener.
   */
  private void notifyStateChanged()
  {
    this.application.getConnectionNotifier().onConnectionStateChanged();
    
    ChatManager.getInstance().onConnectionStateChanged();
    for (ConnectionEventListener localConnectionEventListener : this.connectionEventListeners) {
      localConnectionEventListener.onConnectionRestored();
    }
  }
  
  public final boolean isChatPnEnabled()
  {
    return this.chatPnState == 1;
  }
  
  public final void enableChatPn()
  {
    this.chatPnState = 1;
  }
  
  public final void disableChatPn()
  {
    // State 3 marks push for re-registration, and the retry loop's checkConnectivityState picks it
    // up if reconnects are allowed.
    this.chatPnState = 3;
    startReconnectThread();
  }
  
  public final boolean isInitial()
  {
    return this.state == 0;
  }
  
  public final boolean isDisconnected()
  {
    return this.state == 3;
  }
  
  public final boolean isConnected()
  {
    return this.state == 1;
  }
  
  public final void setConnecting()
  {
    this.state = 0;
  }
  
  public final void stopPush()
  {
    // Also sets 3 but does not start the retry loop.
    this.chatPnState = 3;
    UmsPushRegistrar.unregisterPushAsync();
  }
  
  private synchronized void startReconnectThread()
  {
    Logger.logVerbose(TAG, "[reconnect] startReconnectThread");
    // At most one loop runs, and none runs when the application does not allow reconnects.
    if ((this.reconnectThread == null) && (this.application.isReconnectAllowed()))
    {
      this.reconnectThread = new ReconnectThread();
      this.reconnectThread.start();
    }
  }
  
  private synchronized void stopReconnectThread()
  {
    Logger.logVerbose(TAG, "[reconnect] stopReconnectThread");
    if (this.reconnectThread != null)
    {
      // The reference is dropped at once. The old thread sees its flag after its current sleep or
      // check.
      this.reconnectThread.requestStop();
      this.reconnectThread = null;
    }
  }
  
  /**
   * Runs the receiver's check directly only when no loop is running and XMPP is enabled but not
   * connected. checkNetworkState takes this same lock again, which is allowed because the lock is
   * reentrant.
   */
  public final void triggerNetworkCheck()
  {
    synchronized (this)
    {
      if ((this.reconnectThread == null) && (ClientCommonApplication.isXmppEnabled()) && (!this.application.isXmppConnected())) {
        this.networkReceiver.checkNetworkState();
      }
    }
  }
  
  private final class NetworkChangeReceiver
    extends BroadcastReceiver
  {
    /**
     * Last network identity seen. It starts null, so the first check always counts as a change.
     */
    private String networkId = null;
    private boolean networkConnected = false;
    
    public NetworkChangeReceiver()
    {
      ClientCommonApplication.getInstance().ensureInitialized();
    }
    
    @Override
    public final void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      // Handled on a new thread because checkNetworkState takes the manager's lock and may
      // disconnect XMPP.
      if ("android.net.conn.CONNECTIVITY_CHANGE".equals(str))
      {
        new Thread()
        {
          @Override
          public final void run()
          {
            ReconnectManager.NetworkChangeReceiver.this.checkNetworkState();
          }
        }.start();
      }
    }
    
    public final void checkNetworkState()
    {
      synchronized (ReconnectManager.this)
      {
        Logger.logVerbose(ReconnectManager.TAG, "[reconnect] onNetwork State change Receive");
        
        boolean bool1 = false;
        
        NetworkInfo localNetworkInfo = ReconnectManager.this.connectivityManager.getActiveNetworkInfo();
        if ((localNetworkInfo != null) && (localNetworkInfo.isConnected())) {
          bool1 = true;
        }
        // The identity is "type:extra" for the active network, or empty when there is none. Moving
        // between two networks of the same type with different extra info counts as a change even
        // though connected stays true.
        String str = "";
        localNetworkInfo = ReconnectManager.this.connectivityManager.getActiveNetworkInfo();
        if ((localNetworkInfo != null) && (localNetworkInfo.isConnected())) {
          str = new StringBuilder().append(localNetworkInfo.getTypeName()).append(':').append(localNetworkInfo.getExtraInfo()).toString();
        }
        boolean bool2 = (!str.equals(this.networkId)) || (bool1 != this.networkConnected);
        
        Logger.logVerbose(ReconnectManager.TAG, "[reconnect] updateNetworkState -> isConnected: " + bool1 + ", previousNetworkConnectedState: " + this.networkConnected + ", networkID: " + str + ", previousNetworkID: " + this.networkId);
        if (bool2)
        {
          Logger.logVerbose(ReconnectManager.TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
          // Losing the network forces an XMPP disconnect. In either case the retry loop starts
          // unless the state is 7.
          if (!bool1)
          {
            if (ClientCommonApplication.isXmppEnabled()) {
              ClientCommonApplication.getInstance().getXmppManager().disconnect();
            }
          }
          if (ReconnectManager.this.state != 7) {
            ReconnectManager.this.startReconnectThread();
          }
          // Stored only after acting, so a repeated broadcast with the same network does nothing.
          this.networkId = str;
          this.networkConnected = bool1;
        }
      }
    }
  }
  
  /**
   * Polling loop that sleeps, calls checkConnectivityState, then doubles the wait: 5000, 10000,
   * 20000, 40000, then 60000 from there on.
   */
  private final class ReconnectThread
    extends Thread
  {
    private int timeoutMs = 5000;
    private boolean stopped = false;
    
    private ReconnectThread() {}
    
    public final void requestStop()
    {
      Logger.logVerbose(ReconnectManager.TAG, "[reconnect] stopReconnectThread");
      // The interrupt cuts the sleep short. The flag is checked after the sleep and after the
      // check, so a stopped thread does no more work.
      this.stopped = true;
      interrupt();
    }
    
    @Override
    public final void run()
    {
      while (!this.stopped)
      {
        Logger.logVerbose(ReconnectManager.TAG, "[reconnect] runReconnectThread loop");
        try
        {
          sleep(this.timeoutMs);
        }
        catch (InterruptedException localInterruptedException) {}
        if (this.stopped) {
          return;
        }
        // May call stopReconnectThread itself, which sets this thread's flag, so the next check
        // returns.
        ReconnectManager.this.checkConnectivityState();
        if (this.stopped) {
          return;
        }
        if (this.timeoutMs < 60000)
        {
          Logger.logDebug(ReconnectManager.TAG, "[reconnect] ReconnectThread - increment timeout");
          this.timeoutMs *= 2;
          if (this.timeoutMs > 60000) {
            this.timeoutMs = 60000;
          }
        }
      }
    }
  }
}
