/*
 * Coordinates screen sharing between chats so that only the chat on screen keeps sharing.
 * handleCurrentChat stops every active room on a background executor and, while those stops are
 * pending, parks the new chat in currentChat. The state callback of UssCallbackListener removes
 * each ended room from stoppedRoomIds and starts the parked chat once none remain.
 * initSharingForChat hands a fresh listener to the ScreenSharingCallbacks owner and marks the
 * chat's sharing system messages read on its own thread. The executor tasks that touch
 * stoppedRoomIds and currentChat lock on the controller.
 */
package com.belrito.android.common.screensharing;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.log.Logger;
import com.belrito.uss.IUssCallbacksListener;
import com.belrito.xmpp.android.database.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;

public class ScreenSharingController
{
    private static final String TAG = Logger.getClassTag(ScreenSharingController.class);

    /**
     * Ten core threads, up to thirty, one-second keep-alive for extra threads, and a queue of ten;
     * under the default abort policy, execute throws once thirty tasks are running and ten are
     * queued.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10));

    private ScreenSharingCallbacks listener;

    /**
     * Rooms asked to stop whose end has not yet been reported; guarded by the controller's lock in
     * the executor tasks.
     */
    private ArrayList<String> stoppedRoomIds = new ArrayList<String>();

    /**
     * Chat waiting to start sharing after every room in stoppedRoomIds has ended; null when
     * nothing waits.
     */
    private ChatBean currentChat;

    public ScreenSharingController(ScreenSharingCallbacks listener)
    {
        this.listener = listener;
    }

    /**
     * Returns true when there is nothing to do (feature off, null chat, or the chat already
     * sharing) and false once the asynchronous stop-and-start is scheduled; the start itself
     * happens later on the executor.
     */
    public final boolean handleCurrentChat(final ChatBean chatBean)
    {
        if (LicenseManager.getInstance().isScreenSharingEnabled() && chatBean != null)
        {
            Logger.logDefault(TAG, "[screen-sharing] handleScreenSharingOnCurrentChat " + chatBean.getDisplayName());

            if (!chatBean.isSharingActive())
            {
                executor.execute(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        synchronized (ScreenSharingController.this)
                        {
                        List<ChatBean> chats = ChatManager.getInstance().getChats();
                        for (ChatBean chat : chats)
                        {
                            if (chat.isSharingActive())
                            {
                                String roomName = chat.getSharingInfo().getRoomId();
                                Logger.logDebug(TAG, "[screen-sharing] stop room: " + roomName);

                                // Recorded before the stop, whose end may be reported at once.
                                if (!stoppedRoomIds.contains(roomName))
                                {
                                    stoppedRoomIds.add(roomName);
                                }
                                ClientCommonApplication.getInstance().getUssClient().stop(roomName);
                            }
                        }

                        // With no room to wait for, sharing starts at once; otherwise the callback
                        // for the last ended room starts it. For example, with rooms A and B
                        // stopped, A ending leaves B pending, and only B's end starts the parked
                        // chat.
                        if (stoppedRoomIds.isEmpty())
                        {
                            initSharingForChat(chatBean);
                            currentChat = null;
                        }
                        else
                        {
                            currentChat = chatBean;
                        }
                        }
                    }

                });

                return false;
            }
        }

        return true;
    }

    public final void initSharingForChat(final ChatBean chatBean)
    {
        if (LicenseManager.getInstance().isScreenSharingEnabled())
        {
            Logger.logDefault(TAG, "[screen-sharing] initSharingForChat " + chatBean.getDisplayName());

            if (!chatBean.isSharingAvailable())
            {
                stopSharingForChat(chatBean);
            }
            else
            {
                // Each start gets a fresh callback bound to this chat, so state changes are
                // reported against the chat that started them.
                UssCallbackListener listener = new UssCallbackListener(chatBean);
                Logger.logDefault(TAG, "[screen-sharing] registerUssCallback " + listener.hashCode());
                this.listener.showSharing(listener, chatBean);
                // Reading messages and updating the store run off the caller's thread.
                new Thread("MarkUssStartedMessagesAsRead")
                {
                    @Override
                    public void run()
                    {
                        ChatManager manager = ChatManager.getInstance();
                        List<ChatMessage> list = null;
                        if (chatBean instanceof ContactChatBean)
                        {
                            list = manager.getContactChatMessages(chatBean);
                        }
                        else if (chatBean instanceof GroupChatBean)
                        {
                            list = manager.getGroupChatMessages(chatBean);
                        }

                        // This uss started system message should be marked as read when users enter into chat room or chat fragment is show
                        ArrayList<ChatMessage> ussStartedMessagesList = new ArrayList<ChatMessage>();

                        if (list != null && !list.isEmpty())
                        {
                            for (ChatMessage msg : list)
                            {
                                // Each matching message (system type 4, delivery status other than
                                // 2) lowers the chat's unread count by one as it is collected.
                                if (msg.getSystemType() == 4
                                        && msg.getDeliveryStatus() != 2)
                                {
                                    ussStartedMessagesList.add(msg);
                                    chatBean.decrementUnreadCount();
                                    Logger.logDefault(TAG, "[screen-sharing] list has USS msg");
                                }
                            }

                            if (!ussStartedMessagesList.isEmpty())
                            {
                                if (chatBean instanceof ContactChatBean)
                                {
                                    ClientCommonApplication.getInstance().getMessageStore().markContactMessagesRead(chatBean.getId(), ussStartedMessagesList);
                                }
                                else if (chatBean instanceof GroupChatBean)
                                {
                                    ClientCommonApplication.getInstance().getMessageStore().markGroupMessagesRead(chatBean.getId(), ussStartedMessagesList);
                                }

                                // At zero unread the chat is marked read and its notification
                                // cancelled; otherwise updateNotification reposts it silently with
                                // the new count.
                                if (chatBean.getUnreadCount() == 0)
                                {
                                    manager.markChatRead(chatBean.getId());
                                    ClientCommonApplication.getInstance().getChatNotifier().cancelNotification(chatBean.getId());
                                }
                                else
                                {
                                    ClientCommonApplication.getInstance().getChatNotifier().updateNotification(chatBean);
                                }

                                // Listeners are told about the change only when at least one
                                // message was marked.
                                manager.notifyChatsChanged();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    public final void stopSharingForChat(final ChatBean chatBean)
    {
        Logger.logDefault(TAG, "[screen-sharing] stopSharingforChat " + chatBean.getDisplayName());

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Only an active chat with a non-empty room id is stopped; unlike
                // handleCurrentChat, the room is not added to stoppedRoomIds.
                if (chatBean.isSharingActive())
                {
                    String roomName = chatBean.getSharingInfo().getRoomId();
                    if (!TextUtils.isEmpty(roomName))
                    {
                        Logger.logDebug(TAG, "[screen-sharing] stop room: " + roomName);
                        ClientCommonApplication.getInstance().getUssClient().stop(roomName);
                    }
                }
            }
        });

        // The sharing view is cleared at once on the caller's thread, without waiting for the
        // queued stop to run.
        listener.showSharing(null, chatBean);
    }

    private final class UssCallbackListener implements IUssCallbacksListener
    {
        private ChatBean chat;

        public UssCallbackListener(ChatBean chat)
        {
            this.chat = chat;
        }

        @Override
        public void onStateChanged(final int state, final int reason, final String roomName)
        {
            // State changes are handled on the executor under the controller's lock, so they do
            // not interleave with handleCurrentChat's stop loop.
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.logDebug(TAG, "[screen-sharing] onStateChanged chat: " + chat.getDisplayName() + " room: " + roomName + 
                            " state: " + state + " error: " + reason); 

                    synchronized (ScreenSharingController.this)
                    {
                    // With a state other than 9 and no error, states 6 and 1 keep sharing only for
                    // the current chat and stop it otherwise, states 0 and 8 fall through to the
                    // cleanup below, and every other state is ignored. State 9 or any error ends
                    // the sharing first and then runs the same cleanup.
                    if (state != 9 && reason == 0)
                    {
                        if (state == 6 || state == 1)
                        {
                            if (ChatManager.getInstance().isCurrentChat(chat))
                            {
                                chat.setSharingActive(true);
                                return;
                            }

                            // Recording the room before stopping it keeps a repeated state from
                            // issuing a second stop.
                            if (!stoppedRoomIds.contains(roomName))
                            {
                                stoppedRoomIds.add(roomName);
                                ClientCommonApplication.getInstance().getUssClient().stop(roomName);
                            }
                            return;
                        }

                        if (state != 0 && state != 8)
                        {
                            return;
                        }
                    }
                    else
                    {
                        if (reason != 0)
                        {
                            // A non-zero reason is passed to the owner together with the chat.
                            listener.onChatChanged(reason, chat);
                        }

                        ChatManager.getInstance().onSharingEnded(chat);
                        chat.clearSharingInfo();
                    }

                    // The room is no longer pending and the chat is marked inactive.
                    stoppedRoomIds.remove(roomName);
                    chat.setSharingActive(false);

                    // A parked chat starts only once no stop is pending; otherwise the ended
                    // chat's view is cleared if it is still the current chat.
                    if (stoppedRoomIds.isEmpty() && currentChat != null)
                    {
                        initSharingForChat(currentChat);
                        currentChat = null;
                    }
                    else
                    {
                    	if ( ChatManager.getInstance().isCurrentChat(chat))
                    	listener.showSharing(null, chat);
                    }
                    }
                }
            });
        }

        @Override
        public void onRatioUpdated(final double ratio, final String roomName)
        {
            Logger.logDebug(TAG, "[screen-sharing] onRatioUpdated " + " chat: " + chat.getDisplayName() + " room: " + roomName); 
            // Ratio updates bypass the executor and the lock and go straight to the owner on the
            // calling thread.
            listener.setAspectRatio(ratio);
        }

        @Override
        public void onSharerInfoUpdate(final int state, final String roomName, final String name)
        {
        }
    }

}
