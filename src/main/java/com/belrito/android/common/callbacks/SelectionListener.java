/*
 * Callback told when a group chat selection is cleared or changes.
 */
package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.GroupChatBean;

public interface SelectionListener {

    void onSelectionCleared();

    void onSelectionChanged(GroupChatBean chatSession);
}
