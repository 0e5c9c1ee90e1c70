package com.belrito.android.common.fragments;

/**
 * Conversation page of a room.
 */
public final class GroupChatFragment extends ChatFragment {
}
