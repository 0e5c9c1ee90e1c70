package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.util.StringUtils;

import org.belrito.client.common.R;

import java.util.List;

/**
 * Adapter for conference participants.
 */
public final class ConferenceParticipantAdapter extends ArrayAdapter<ParticipantData> {
    /**
     * List of conference participants.
     */
    private List<ParticipantData> participants;

    /**
     * The inflater.
     */
    private LayoutInflater inflater;

    /**
     * Constructor.
     *
     * @param context
     *            Context.
     *
     * @param participants
     *            List of conference participants.
     */
    public ConferenceParticipantAdapter(Context context, List<ParticipantData> participants) {
        super(context, R.layout.conference_participant_item, participants);

        this.participants = participants;
        // The inflater is looked up once and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Get a view that displays the data at the specified position in the data set. In this case, each
     * view is a conference participant entry.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the XML root's layout params
            // without adding the view to the list yet.
            convertView = inflater.inflate(R.layout.conference_participant_item, parent, false);
        }

        ParticipantData participant = participants.get(position);

        // No holder is kept, so both lookups run on every bind, whether the row is new or
        // recycled.
        TextView text = (TextView) convertView.findViewById(R.id.label);
        final String label = participant.getLabel();
        // getNumber() must not be null here. A null label compares unequal and is shown as is.
        // When the label equals the number, only its user part is shown.
        if (participant.getNumber().equals(label)) {
            text.setText(StringUtils.getUserPart(label));
        } else {
            text.setText(label);
        }

        text = (TextView) convertView.findViewById(R.id.number);
        text.setText(StringUtils.getUserPart(participant.getNumber()));

        return convertView;
    }
}
