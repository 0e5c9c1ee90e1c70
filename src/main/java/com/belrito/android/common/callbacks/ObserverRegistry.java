package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.ChatBean;

/**
 * allows for different implementions to register chat beans
 */

public interface ObserverRegistry {

    /**
     * Registers the given chat bean with whichever implementation receives it.
     */
    void registerObserver(ChatBean chatBean);
}
