/*
 * Callbacks for showing a chat's screen share, updating the remote aspect ratio, and reporting
 * chat and invite changes.
 */
package com.belrito.android.common.screensharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.uss.IUssCallbacksListener;

public interface ScreenSharingCallbacks {

    void showSharing(IUssCallbacksListener screenSharingListener, ChatBean chat);

    void setAspectRatio(double aspectRatio);

    void onChatChanged(int pendingInvites, ChatBean chat);
}
