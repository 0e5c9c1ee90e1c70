/*
 * Shows a call that is not in the foreground as a row with a name, the user part of its number, an
 * "on hold" label and an avatar. bindCall fills the row from a Call and prefers a room call name,
 * hiding the avatar when one exists. bindDetails fills it from raw values and always shows the
 * avatar. Both write the shared name, number and state fields and then call updateViews, which
 * renders those fields into the inflated child views.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ButtonDrawables;
import com.belrito.android.util.StringUtils;

import org.belrito.android.common.R;

public final class BackgroundCallView extends LinearLayout
{
    private TextView nameView;
    private TextView mobileView;
    private TextView stateView;
    private ImageView avatarView;

    /**
     * Start empty so updateViews never sets null text if it runs before a bind.
     */
    private String displayName = "";
    private String formattedNumber = "";
    /**
     * Starts at 3, which updateViews shows as the on-hold label; bindCall never changes it, so
     * only bindDetails can set another state.
     */
    private int callState = 3;

    public BackgroundCallView(Context context)
    {
        super(context);
        LayoutInflater.from(context)
                      .inflate(R.layout.call_background_item, this, true);

        this.setBackground(ButtonDrawables.getSecondaryStateDrawable(context));

        nameView = (TextView) this.findViewById(R.id.name);
        mobileView = (TextView) this.findViewById(R.id.mobile);
        stateView = (TextView) this.findViewById(R.id.state);
        avatarView = (ImageView) this.findViewById(R.id.avatar_view);
    }

    public final void bindCall(Call backgroundCall)
    {
        boolean fromRoom = false;
        this.setTag(backgroundCall.getId());

        // A non-empty room name marks this as a room call; TextUtils.isEmpty treats null as empty,
        // so a null result falls back to the call's own display name.
        displayName = CallController.getInstance().getRoomCallName(backgroundCall);
        formattedNumber = StringUtils.getUserPart(backgroundCall.getDisplayNumber());

        if (!TextUtils.isEmpty(displayName))
        {
            fromRoom = true;
        }
        else
        {
            displayName = backgroundCall.getDisplayName();
        }

        // The avatar is hidden for room calls
        updateViews(fromRoom);
    }

    public final void bindDetails(String currentName, String currentNumber, int state)
    {
        displayName = currentName;
        formattedNumber = StringUtils.getUserPart(currentNumber);
        callState = state;

        updateViews(false);
    }

    private void updateViews(boolean fromRoom)
    {
        nameView.setText(displayName);
        mobileView.setText(formattedNumber);

        // Only state 3 gets a label; every other state clears the text so a reused row shows
        // nothing stale.
        switch (callState)
        {
            case 3:
                stateView.setText(R.string.onhold_uppercase);
                break;

            default:
                stateView.setText("");
                break;
        }

        if (fromRoom)
        {
            avatarView.setVisibility(GONE);
        }
        else
        {
            avatarView.setVisibility(VISIBLE);
            // The avatar is looked up from the same name and trimmed number that are displayed.
            CallController.getInstance().displayImage(displayName, formattedNumber, avatarView);
        }
    }
}
