package com.belrito.android.common.fragments;

/**
 * Conversation page of a contact chat.
 */
public final class OneOnOneChatFragment extends ChatFragment {
}
