/*
 * Feeds a list view with a room's pending guests followed by its participants. The adapter holds
 * the given participant list and guest stack by reference, and getCount and getItem treat the two
 * as one sequence with the guests first. getView checks the type of each item and binds either a
 * participant row with avatar, status and label, or a guest row whose accept and decline buttons
 * hand the guest to the XMPP manager. setGuests swaps the guest stack and asks the list to redraw.
 */
package com.belrito.android.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.avatar.DefaultAvatars;
import com.belrito.android.common.avatar.StoredAvatarLoader;
import com.belrito.android.util.StringUtils;
import com.belrito.xmpp.android.iq.GuestQueryIq;
import com.welmelin.android.common.util.ContactNames;
import com.welmelin.android.common.util.IconUtils;
import com.smartucone.android.R;

import java.util.List;
import java.util.Stack;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adapter for the participants
 */
public final class ParticipantAdapter extends BaseAdapter {

    /**
     * List of participants
     */
    private List<RoomParticipant> participants;

    /**
     * List of guests
     */
    private Stack<GuestQueryIq> guests;

    /**
     * Loader takes care of loading images into their view
     */
    private StoredAvatarLoader imageLoader;

    /**
     * Layout inflater
     */
    private LayoutInflater inflater;

    /**
     * View holder pattern
     */
    private static final class ViewHolder {
        ImageView avatar;

        TextView statusText;

        TextView contactName;

        TextView messageText;

        View guestButtons;

        View acceptButton;

        View declineButton;
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param participants
     *            participants
     */
    public ParticipantAdapter(Context context, List<RoomParticipant> participants) {
        // The list is kept as given, not copied, and must not be null because getCount reads its
        // size.
        this.participants = participants;
        imageLoader = ClientCommonApplication.getInstance().getAvatarLoader();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sets the guest list
     * 
     * @param guests
     *            A stack of guests
     */
    public void setGuests(Stack<GuestQueryIq> guests) {
        // Passing null or an empty stack hides all guest rows. The redraw request makes the list
        // query getCount and getItem again.
        this.guests = guests;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object entity = getItem(position);

        ViewHolder viewHolder = null;
        // A row is inflated and its child views looked up only when no recycled row is offered.
        // The holder stored in the tag lets recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.messageText = (TextView) (convertView.findViewById(R.id.message_text_view));
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            viewHolder.contactName = (TextView) convertView.findViewById(R.id.contactname);
            viewHolder.guestButtons = convertView.findViewById(R.id.guest_buttons);
            viewHolder.acceptButton = convertView.findViewById(R.id.guest_accept);
            viewHolder.declineButton = convertView.findViewById(R.id.guest_decline);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        // Rows are recycled between the two item types, so each branch sets the visibility of the
        // status text, guest buttons and message text itself. Otherwise a row that last showed a
        // guest could keep its buttons.
        if (entity instanceof RoomParticipant) {
            final RoomParticipant participant = ((RoomParticipant) entity);
            String fullName = ContactNames.getFullName(participant);
            String jid = participant.getJid();
            viewHolder.avatar.setTag(jid);
            imageLoader.loadAvatar(jid, viewHolder.avatar, StringUtils.getInitials(fullName));
            if (participant.hasStatus()) {
                IconUtils.showStatus(participant.getStatus(), viewHolder.statusText);
            } else {
                viewHolder.statusText.setVisibility(View.GONE);
            }
            viewHolder.contactName.setText(participant.getDisplayName());
            viewHolder.guestButtons.setVisibility(View.GONE);
            viewHolder.messageText.setVisibility(View.VISIBLE);
            viewHolder.messageText.setText(R.string.participant);
            viewHolder.messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myroom_participant_badge, 0, 0, 0);

        } else if (entity instanceof GuestQueryIq) {
            final GuestQueryIq guest = (GuestQueryIq) entity;
            DefaultAvatars.setDefaultAvatar(viewHolder.avatar, StringUtils.getInitials(guest.getDisplayName()));
            viewHolder.statusText.setVisibility(View.GONE);
            viewHolder.contactName.setText(guest.getDisplayName());
            viewHolder.guestButtons.setVisibility(View.VISIBLE);
            viewHolder.messageText.setVisibility(View.GONE);
            // New listeners are attached on every bind, so a recycled row acts on the guest it now
            // shows; the anonymous classes capture that guest as a final local.
            viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientCommonApplication.getInstance().getXmppManager().acceptGuest(guest);
                }
            });
            viewHolder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientCommonApplication.getInstance().getXmppManager().declineGuest(guest);
                }
            });
            // The spoken description joins the localized action word and the guest's name with a
            // space, so screen readers can tell apart the buttons of several guests.
            viewHolder.acceptButton.setContentDescription((ClientCommonApplication.getInstance().getString(R.string.accept)) + " " + guest.getDisplayName());
            viewHolder.declineButton.setContentDescription((ClientCommonApplication.getInstance().getString(R.string.decline)) + " " + guest.getDisplayName());

        }

        return convertView;
    }

    @Override
    public int getCount() {
        int total = participants.size();
        // Guests add to the count only when a non-empty stack is set. For example, 2 guests and 3
        // participants give a count of 5.
        if (guests != null && !guests.empty()) {
            total += guests.size();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // Positions below the guest count map into the stack in insertion order, because Stack.get
        // indexes from the bottom, and later positions are shifted back by that count. With 2
        // guests and 3 participants, position 1 gives the second guest pushed and position 3 gives
        // participants.get(1).
        return (guests == null || guests.empty()) ? participants.get(position) : ((position < guests.size()) ? guests.get(position) : participants.get(position
                - guests.size()));
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when guests are added or removed.
        return position;
    }

}
