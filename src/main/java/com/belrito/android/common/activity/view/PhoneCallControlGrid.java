/*
 * Builds a single-row call control bar for phones on CallControlGridBase. The constructor inflates
 * the layout and tags the fixed transfer-complete and end-call buttons with function codes. It
 * then fills the inherited buttons map from the phone grid configuration and lays the buttons out
 * with buildButtons. addButton creates a button per configured function and stores it by location.
 * buildButtons adds up to five of them to the row. setTransferTalkFirst swaps the
 * transfer-complete button with the side spacers.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.invite.CallGridConfig;

import org.belrito.android.common.R;

public class PhoneCallControlGrid extends CallControlGridBase
{
    private View spacerLeft;
    private View spacerRight;
    private Button transferCompleteButton;

    public PhoneCallControlGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        inflater.inflate(
                R.layout.phone_call_control_grid,
                this,
                true);

        spacerLeft = findViewById(R.id.spacer_left);
        spacerRight = findViewById(R.id.spacer_right);
        transferCompleteButton = (Button) findViewById(R.id.btn_transfer_complete);
        // Fixed tags of 9 and 14 give these buttons the same kind of function-code tag that
        // buildButtons gives the configured buttons.
        transferCompleteButton.setTag(9);

        overflowButton = (ImageButton) findViewById(R.id.btn_endcall);
        overflowButton.setTag(14);
        overflowButton.setContentDescription(this.context.getString(R.string.accessibility_endcall));

        // Populate the function buttons using phone configuration
        super.populateButtons(CallGridConfig.getInstance().getPhoneGridConfig());
        buildButtons();
    }

    @Override
    protected final void addButton(int currentButton, int currentLocation, int defaultIconRes, int defaultToggledIconRes, int functionId, boolean toggled, int titleRes, int contentDescriptionRes)
    {
        CallControlGridButton imageButton = null;

        // An icon of -1 creates no button, so that location stays empty in the map.
        if (defaultIconRes != -1)
        {
            imageButton = new CallControlGridButton(this.context, defaultIconRes, functionId, toggled, titleRes, contentDescriptionRes);
        }

        if (imageButton != null)
        {
            // Only functions 18 and 13 are made focusable here.
            if (functionId == 18 ||
                functionId == 13)
            {
                imageButton.setFocusable(true);
            }

            imageButton.updateButton(defaultIconRes, toggled, functionId, titleRes, contentDescriptionRes, defaultToggledIconRes);
            // Stored by location, so repopulating replaces the button at the same location.
            buttons.put(currentLocation, imageButton);
        }
    }

    @Override
    public final void buildButtons()
    {
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Running on the UI thread lets buildButtons be called from any thread, since it
                // removes and adds views.
                LinearLayout phoneRow = (LinearLayout) findViewById(R.id.dynamic_row);
                phoneRow.removeAllViews();

                int buttonsLoaded = 0;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                // Every button shares the same weight, so the row splits its width evenly among
                // the buttons added.
                params.weight = 2;

                for (int key : buttons.keySet())
                {
                    CallControlGridButton button = buttons.get(key);
                    int functionId = button.getFunctionId();

                    button.setTag(functionId);

                    // Only the first five buttons in location order are added; the rest stay in
                    // the map but are not shown.
                    if (buttonsLoaded < 5)
                    {
                        phoneRow.addView(button, params);
                        buttonsLoaded++;
                    }
                }
            }
        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        // The listener reaches the fixed buttons and those in the map at call time; a button
        // created later by addButton has no listener until this is called again.
        transferCompleteButton.setOnClickListener(listener);
        overflowButton.setOnClickListener(listener);
        for (int key : buttons.keySet())
        {
            buttons.get(key).setOnClickListener(listener);
        }
    }

    public final void setTransferTalkFirst(final boolean talkFirstEnabled)
    {
        // The spacers are shown exactly when the button is hidden: true shows the button and hides
        // both spacers, false hides it and shows both.
        transferCompleteButton.setVisibility(talkFirstEnabled ? View.VISIBLE : View.GONE);
        spacerLeft.setVisibility(talkFirstEnabled ? View.GONE : View.VISIBLE);
        spacerRight.setVisibility(!talkFirstEnabled ? View.VISIBLE : View.GONE);
    }

    public final void setTransferCompleteEnabled(boolean enabled)
    {
        transferCompleteButton.setEnabled(enabled);
    }
}
