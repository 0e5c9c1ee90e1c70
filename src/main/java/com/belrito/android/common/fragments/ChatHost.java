package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.call.CallControllerFragment;
import com.belrito.android.common.callbacks.FragmentListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.screensharing.ScreenSharingCallbacks;
import com.belrito.android.common.screensharing.ScreenSharingController;
import com.belrito.android.common.screensharing.ScreenSharingFragment;
import com.belrito.android.log.Logger;
import com.belrito.uss.IUssCallbacksListener;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The communication panel: a pager with the current chat, its call, screen sharing and the
 * XSI call page (CallChatPagerAdapter). Arguments "init_chat", "handle_xsi_call" and
 * "handle_current_call" (+ "is_all_focus") say what to show when it is created. The screen
 * sharing of the chat shown is run by a ScreenSharingController, which calls back from its threads.
 */
public final class ChatHost extends Fragment implements FragmentListener, ScreenSharingCallbacks {

    /**
     * A list of conversations shown beside the pager.
     */
    public interface ConversationsPanel {
        void refreshUnreadCounts();
    }

    private ViewPager pager;
    private CallChatPagerAdapter adapter;
    private boolean fullScreen;
    private final ScreenSharingController sharing = new ScreenSharingController(this);
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(getActivity());
        pager.setId(View.generateViewId());
        adapter = new CallChatPagerAdapter(getChildFragmentManager(), pager, this);
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("handle_xsi_call")) {
                handleXsiCall();
            } else if (args.getBoolean("handle_current_call")) {
                showCurrentCall(args.getBoolean("is_all_focus"));
            } else if (args.getBoolean("init_chat")) {
                initChat();
            }
        }
    }

    /**
     * Shows ChatManager's current chat, with its call when it has one, and focuses the chat; when
     * the sharing controller takes the chat on, it shows the chat with its sharing.
     */
    public void initChat() {
        if (adapter != null) {
            ChatBean chat = ChatManager.getInstance().getCurrentChat();
            adapter.focusChat();
            if (sharing.handleCurrentChat(chat)) {
                adapter.showChatAndCall(chat, callOf(chat));
            }
        }
    }

    public void showCurrentCall(boolean focusOnCall) {
        if (adapter != null) {
            if (focusOnCall) {
                adapter.focusCall();
            }
            adapter.showChatAndCall(ChatManager.getInstance().getCurrentChat(),
                    ClientCommonApplication.getInstance().getCallController().getCurrentCall());
        }
    }

    public void handleXsiCall() {
        if (adapter != null) {
            adapter.showXsiFragment();
        }
    }

    public void closeXsiCall() {
        if (adapter != null) {
            adapter.removeXsiCallFragment();
        }
    }

    /**
     * The chat reported a share: it becomes the current chat, and the sharing controller stops the
     * shares of other chats and shows this one's; a chat already sharing is shown with its page.
     */
    public void showScreenSharing(ChatBean chat) {
        if (adapter != null && chat != null) {
            ChatManager.getInstance().setCurrentChat(chat);
            if (sharing.handleCurrentChat(chat)) {
                adapter.focusScreenSharing();
                adapter.showChatAndCall(chat, callOf(chat));
            }
        }
    }

    /**
     * Shows the chat with its sharing page, or without one when the listener is null.
     */
    @Override
    public void showSharing(final IUssCallbacksListener listener, final ChatBean chat) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && getView() != null) {
                    adapter.showChatWithScreenSharing(chat, callOf(chat), listener);
                }
            }
        });
    }

    @Override
    public void setAspectRatio(final double aspectRatio) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                ScreenSharingFragment page = adapter == null ? null : adapter.getScreenSharingFragment();
                if (page != null && page.getView() != null) {
                    page.setAspectRatio(aspectRatio);
                }
            }
        });
    }

    /**
     * The chat's share ended with an error (the reason); the controller then takes its page away.
     */
    @Override
    public void onChatChanged(int reason, ChatBean chat) {
        Logger.logError("ChatHost", "[screen-sharing] " + chat.getId() + " ended, reason " + reason);
    }

    /**
     * Takes the chat's page away when it shows that chat.
     */
    public void onChatClosed(ChatBean chat) {
        ChatFragment chatFragment = getChatFragment();
        if (adapter != null && chatFragment != null && chat != null && chat.equals(chatFragment.getChatBean())) {
            adapter.showChatAndCall(null, ClientCommonApplication.getInstance().getCallController().getCurrentCall());
        }
    }

    public ChatFragment getChatFragment() {
        return adapter == null ? null : adapter.getChatFragment();
    }

    public CallControllerFragment getCallController() {
        return adapter == null ? null : adapter.getCallFragment();
    }

    /**
     * This panel shows no conversation list beside the pager, so there is none to refresh.
     */
    public ConversationsPanel getConversationsPanel() {
        return null;
    }

    /**
     * A chat page is shown and in focus.
     */
    public boolean isChatActive() {
        ChatFragment chatFragment = getChatFragment();
        return chatFragment != null && chatFragment.isInFocus();
    }

    public void refreshMessages() {
        ChatFragment chatFragment = getChatFragment();
        if (chatFragment != null) {
            chatFragment.refreshMessages();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Switches between full screen (no header) and normal view; the activity redraws its menu.
     */
    public void toggleControls() {
        fullScreen = !fullScreen;
        invalidateMenu();
    }

    @Override
    public void onFragmentIndex(int index) {
        if (pager != null) {
            pager.setCurrentItem(index);
        }
    }

    @Override
    public void onFragmentAdded(Fragment fragment) {
        invalidateMenu();
    }

    @Override
    public void onFragmentRemoved(Fragment fragment) {
        invalidateMenu();
    }

    private void invalidateMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    private static Call callOf(ChatBean chat) {
        return chat == null ? null : ClientCommonApplication.getInstance().getCallRegistry().getCallForChat(chat);
    }
}
