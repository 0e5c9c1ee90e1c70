/*
 * Backs a list of hosted multi-user chat rooms with one text row per room, showing each room name
 * either plainly or with the current search text highlighted through SearchHighlighter.
 * updateRooms replaces the list and the search text together and then tells the list to redraw.
 * The adapter keeps the list reference it is given and does not copy it.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.text.SearchHighlighter;
import com.smartucone.android.R;

import java.util.ArrayList;

public final class ChatRoomSearchAdapter extends BaseAdapter
{
	private LayoutInflater inflater;

	private ArrayList<org.jivesoftware.smackx.muc.HostedRoom> rooms;

	private SearchHighlighter highlighter;

	private String searchText;

	private static final class ChatRoomItemHolder
	{
		TextView title;
	}

	public ChatRoomSearchAdapter(final Context context,
		final ArrayList<org.jivesoftware.smackx.muc.HostedRoom> objects)
	{
		rooms = objects;
		highlighter = new SearchHighlighter(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final View getView(int position, View paramView, ViewGroup paramViewGroup)
	{
		ChatRoomItemHolder holder;
		org.jivesoftware.smackx.muc.HostedRoom currentChatRoom = rooms.get(position);

		// A null room entry produces a null row, not a bound one.
		if (currentChatRoom == null)
		{
			paramView = null;
		}
		else
		{
			// The row is inflated and its TextView cached in a holder only when no view is passed
			// in for reuse; a reused view from this adapter already carries that holder in its
			// tag.
			if (paramView == null)
			{
				paramView = inflater.inflate(R.layout.chat_room_item, paramViewGroup, false);
				holder = new ChatRoomItemHolder();
				holder.title = (TextView) paramView.findViewById(R.id.search_room_name);
				paramView.setTag(holder);
			}
			else
			{
				holder = (ChatRoomItemHolder) paramView.getTag();
			}
			String name = currentChatRoom.getName();
			// A null or empty search text shows the bare name; anything else is passed to the
			// highlighter along with the name.
			if (TextUtils.isEmpty(searchText))
			{
				holder.title.setText(name);
			}
			else
			{
				holder.title.setText(highlighter.highlight(name, searchText));
			}
		}

		return paramView;
	}

	public final void updateRooms(ArrayList<org.jivesoftware.smackx.muc.HostedRoom> rooms, String searchText)
	{
		this.rooms = rooms;
		this.searchText = searchText;
		notifyDataSetChanged();
	}

	public final int getCount()
	{
		return rooms.size();
	}

	public final Object getItem(int position)
	{
		return rooms.get(position);
	}

	public final long getItemId(int position)
	{
		// Ids are plain positions, so they change whenever updateRooms supplies a list in a
		// different order.
		return position;
	}
}
