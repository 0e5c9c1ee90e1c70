package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.belrito.android.common.invite.CallGridConfig;

import org.belrito.android.common.R;

/**
 * Tablet call control grid that reuses fixed views from its layout instead of creating buttons.
 * There are four function buttons, a fifth button used for overflow and the end-call button tagged
 * 14. setupOverflowButton fills the inherited map from the tablet grid configuration and then sets
 * the fifth button to overflow function 13. addButton maps positions 1 to 4 onto the four fixed
 * views and updates them in place. buildButtons just runs that setup again.
 */
public class TabletCallControlGrid extends CallControlGridBase
{
    private CallControlGridButton firstButton;
    private CallControlGridButton secondButton;
    private CallControlGridButton thirdButton;
    private CallControlGridButton fourthButton;
    private CallControlGridButton overflowButton2;

    public TabletCallControlGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tablet_call_control_grid, this, true);

        overflowButton = (ImageButton) findViewById(R.id.btn_endcall);
        overflowButton.setTag(14);
        firstButton = (CallControlGridButton) findViewById(R.id.button1);
        secondButton = (CallControlGridButton) findViewById(R.id.button2);
        thirdButton = (CallControlGridButton) findViewById(R.id.button3);
        fourthButton = (CallControlGridButton) findViewById(R.id.button4);
        overflowButton2 = (CallControlGridButton) findViewById(R.id.button5);

        setupOverflowButton();
    }

    private void setupOverflowButton()
    {
        // Populate the function buttons using tablet configuration
        super.populateButtons(CallGridConfig.getInstance().getTabletGridConfig());

        // The overflow button is made focusable explicitly, and its title is -1 because it shows
        // only an icon with a content description.
        overflowButton2.setFocusable(true);
        overflowButton2.updateButton(
                R.drawable.incall_overflow,
                false,
                13,
                -1,
                R.string.accessibility_moreoptions,
                R.id.video_call_control_overflow);
    }

    @Override
    protected final void addButton(int currentButton, int currentLocation, int defaultIconRes, int defaultToggledIconRes, int functionId, boolean toggled, int titleRes, int contentDescriptionRes)
    {
        CallControlGridButton imageButton = null;

        // A currentButton outside 1 to 4 leaves imageButton null, so the entry is dropped.
        switch (currentButton)
        {
            case 1:
                imageButton = firstButton;
                break;

            case 2:
                imageButton = secondButton;
                break;

            case 3:
                imageButton = thirdButton;
                break;

            case 4:
                imageButton = fourthButton;
                break;
        }

        if (imageButton != null)
        {
            // Only function 18 is made focusable here; overflow function 13 is handled by
            // setupOverflowButton.
            if (functionId == 18)
            {
                imageButton.setFocusable(true);
            }

            imageButton.updateButton(defaultIconRes, toggled, functionId, titleRes, contentDescriptionRes, defaultToggledIconRes);
            // The map holds the fixed views by location, so each setup pass overwrites the same
            // entries.
            buttons.put(currentLocation, imageButton);
        }
    }

    @Override
    public final void buildButtons()
    {
        setupOverflowButton();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        // The listener is set on all six fixed views directly instead of through the buttons map.
        overflowButton.setOnClickListener(listener);
        firstButton.setOnClickListener(listener);
        secondButton.setOnClickListener(listener);
        thirdButton.setOnClickListener(listener);
        fourthButton.setOnClickListener(listener);
        overflowButton2.setOnClickListener(listener);
    }
}
