/*
 * Builds a two-row grid of in-call function buttons. bindFunctionManager must run first: it shows
 * or hides the side and bottom margins for tablets and creates one IncallButton per recognised
 * function code into allButtons, keyed by the manager's keys. layoutButtons then copies the
 * manager's visible functions into visibleButtons and lays out at most six, three per row, padding
 * the second row with placeholders and restoring focus. showButton and hideButton only edit
 * visibleButtons, so they show only after the next layoutButtons. Clicks forward the button's
 * function id to the listener.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.CallFunctionManager;
import com.belrito.android.util.StringUtils;

import org.belrito.android.common.R;

import java.util.Map;
import java.util.TreeMap;

public class IncallGrid extends LinearLayout implements View.OnClickListener
{
    private CallFunctionManager functionManager;
    /**
     * Every button that could be shown, keyed by the function manager's key; TreeMap ordering
     * makes the key order the on-screen order.
     */
    private TreeMap<Integer, IncallButton> allButtons = new TreeMap<Integer, IncallButton>();
    /**
     * The subset currently laid out, rebuilt by layoutButtons and edited by showButton and
     * hideButton.
     */
    TreeMap<Integer, IncallButton> visibleButtons = new TreeMap<Integer, IncallButton>();

    private Context context;
    private CallActionListener callFunctionListener;
    /**
     * These three margins are visible only when the controller reports a tablet layout.
     */
    private final View leftMarginView;
    private final View rightMarginView;
    private final View bottomMarginView;

    public IncallGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                                                           .inflate(R.layout.incall_grid, this, true);

        leftMarginView = layout.findViewById(R.id.leftMargin);
        rightMarginView = layout.findViewById(R.id.rightMargin);
        bottomMarginView = layout.findViewById(R.id.bottomMargin);
    }

    public final void bindFunctionManager(CallFunctionManager functionManager)
    {
        if (CallController.getInstance().isTabletSpecific())
        {
            leftMarginView.setVisibility(VISIBLE);
            rightMarginView.setVisibility(VISIBLE);
            bottomMarginView.setVisibility(VISIBLE);
        }
        else
        {
            leftMarginView.setVisibility(GONE);
            rightMarginView.setVisibility(GONE);
            bottomMarginView.setVisibility(GONE);
        }

        this.functionManager = functionManager;

        Map<Integer, Integer> sourceButtons = functionManager.getAllFunctions();
        for (Map.Entry<Integer, Integer> entry : sourceButtons.entrySet())
        {
            // -1 is a sentinel; a function code not in the switch leaves titleResId at -1 and gets
            // no button.
            int imgResId = -1, titleResId = -1, id = -1;
            boolean toggle = false;

            Integer val = entry.getValue();
            switch (val)
            {
                case 8:
                    imgResId = R.drawable.call_btn_add_participant;
                    titleResId = R.string.btn_call_add_participant;
                    id = R.id.audio_call_control_add_participant;
                    break;

                case 10:
                    imgResId = R.drawable.call_btn_conference;
                    titleResId = R.string.conference;
                    id = R.id.audio_call_control_conference;
                    break;

                case 9:
                    imgResId = R.drawable.call_btn_transfer;
                    titleResId = R.string.transfer;
                    id = R.id.audio_call_control_transfer;
                    break;

                case 4:
                    imgResId = R.drawable.call_btn_dialpad;
                    titleResId = R.string.btn_call_keypad_value;
                    id = R.id.audio_call_control_dialpad;
                    break;

                case 1:
                    imgResId = R.drawable.call_btn_hold;
                    titleResId = R.string.btn_call_hold_value;
                    id = R.id.audio_call_control_hold;
                    break;

                case 7:
                    imgResId = R.drawable.call_btn_merge;
                    titleResId = R.string.btn_call_merge_value;
                    id = R.id.audio_call_control_merge;
                    break;

                case 0:
                    imgResId = R.drawable.call_btn_mute;
                    titleResId = R.string.btn_call_mute_value;
                    id = R.id.audio_call_control_mute;
                    // Mute (0) and speaker (2) are the only functions created as toggle buttons.
                    toggle = true;
                    break;

                case 5:
                    imgResId = R.drawable.call_btn_add;
                    titleResId = R.string.new_call;
                    id = R.id.audio_call_control_newcall;
                    break;

                case 2:
                    imgResId = R.drawable.call_btn_speaker;
                    titleResId = R.string.btn_call_speaker_value;
                    id = R.id.audio_call_control_speaker;
                    toggle = true;
                    break;

                case 6:
                    imgResId = R.drawable.call_btn_swapcall;
                    titleResId = R.string.swap;
                    id = R.id.audio_call_control_swapcall;
                    break;

                case 3:
                    imgResId = R.drawable.call_btn_addvideo;
                    titleResId = R.string.btn_call_add_video;
                    id = R.id.audio_call_control_addvideo;
                    break;

                // Code 12 reuses the add-video drawable, with a voice-only title and its own id.
                case 12:
                    imgResId = R.drawable.call_btn_addvideo;
                    titleResId = R.string.video_menu_title_voiceonly;
                    id = R.id.audio_call_control_voiceonly;
                    break;
            }

            if (titleResId != -1)
            {
                IncallButton iv = new IncallButton(context, imgResId, titleResId, val, toggle);

                if (id != -1)
                {
                    iv.setId(id);
                }

                // Stored under the map key, not the function code; layoutButtons looks buttons up
                // by the same keys that getVisibleFunctions returns. Calling bind again adds to
                // the map without clearing it, and entries with the same key are replaced.
                allButtons.put(entry.getKey(), iv);
            }
        }
    }

    public final void layoutButtons()
    {
        final int previouslyFocusedButtonFunctionId;
        // Casting the context requires the grid to live in an Activity; the focused function id is
        // recorded before the rows are cleared so it can be restored afterwards.
        View v = ((Activity) context).getCurrentFocus();
        if (v instanceof IncallButton)
        {
            previouslyFocusedButtonFunctionId = ((IncallButton) v).getFunctionId();
        }
        else
        {
            previouslyFocusedButtonFunctionId = -1;
        }

        // Fill the local treemap that holds the visible buttons
        TreeMap<Integer, Integer> sourceButtons = functionManager.getVisibleFunctions();
        visibleButtons.clear();

        for (int key : sourceButtons.keySet())
        {
            // The button is fetched by the visible function's key, so visible keys must be keys
            // that bindFunctionManager created a button for.
            visibleButtons.put(key, allButtons.get(key));
        }

        LinearLayout topRowLL = (LinearLayout) this.findViewById(R.id.gridTopRow);
        LinearLayout bottomRowLL = (LinearLayout) this.findViewById(R.id.gridBottomRow);

        // Remove any existing buttons from the rows, in order to reset them
        topRowLL.removeAllViews();
        bottomRowLL.removeAllViews();

        // Spacers are 1dp wide and separate the buttons within a row.
        int spacerSize = StringUtils.dpToPx(context, 1.0),
            buttonsLoaded = 0;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // Weight 1 on one shared params object makes every button in a row take an equal share of
        // its width.
        params.weight = 1;

        // Populate the rows of buttons
        for (int key : visibleButtons.keySet())
        {
            IncallButton iv = visibleButtons.get(key);

            // Tagging with the function id lets setButtonEnabled and setButtonSelected find the
            // button through findViewWithTag.
            iv.setTag(iv.getFunctionId());
            iv.setOnClickListener(this);

            // The first three buttons go to the top row, with a spacer before every one except the
            // first.
            if (buttonsLoaded < 3)
            {
                if (buttonsLoaded > 0)
                {
                    View spacer = new View(context);
                    spacer.setLayoutParams(new LinearLayout.LayoutParams(spacerSize, LayoutParams.MATCH_PARENT));

                    topRowLL.addView(spacer);
                }

                topRowLL.addView(iv, params);

                buttonsLoaded++;
            }
            else if (buttonsLoaded < 6)
            {
                if (buttonsLoaded > 3)
                {
                    View spacer = new View(context);
                    spacer.setLayoutParams(new LinearLayout.LayoutParams(spacerSize, LayoutParams.MATCH_PARENT));

                    bottomRowLL.addView(spacer);
                }

                bottomRowLL.addView(iv, params);

                buttonsLoaded++;
            }
        }

        // Ensure entire second row is populated with dummy buttons
        if (buttonsLoaded > 3)
        {
            bottomRowLL.setVisibility(View.VISIBLE);
            // Placeholders with -1 ids fill the bottom row up to three, so its buttons get the
            // same widths as the top row's. With four buttons, i runs 4 and 5 and adds two spacer
            // and placeholder pairs.
            for (int i = buttonsLoaded; i < 6; i++)
            {
                View spacer = new View(context);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(spacerSize, LayoutParams.MATCH_PARENT));

                bottomRowLL.addView(spacer);
                bottomRowLL.addView(new IncallButton(context, -1, -1, -1, false), params);
            }
        }
        else
        {
            // With three or fewer buttons, the bottom row is hidden rather than left empty.
            bottomRowLL.setVisibility(View.GONE);
        }

        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Restore focus to the previously focused button if it is still usable
                for (Map.Entry<Integer, IncallButton> entry : visibleButtons.entrySet())
                {
                    IncallButton btn = entry.getValue();

                    // Focus returns only to the same function, and only if it is still enabled or
                    // selected.
                    if (previouslyFocusedButtonFunctionId == btn.getFunctionId() &&
                        (btn.isEnabled() || btn.isSelected()))
                    {
                        btn.requestFocus();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Forward the function id of the clicked button to the listener
        if (v instanceof IncallButton)
        {
            IncallButton button = (IncallButton) v;
            int functionId = button.getFunctionId();

            if (callFunctionListener != null)
            {
                callFunctionListener.onFunctionSelected(functionId);
            }
        }
    }

    public final void setButtonEnabled(int functionId, boolean enabled)
    {
        // findViewWithTag matches the boxed function id by equality, so only buttons already
        // tagged by layoutButtons are found; a missing button is ignored.
        IncallButton button = (IncallButton) this.findViewWithTag(functionId);
        if (button != null)
        {
            button.setEnabled(enabled);
            // Focusability follows the enabled state, which keeps disabled buttons out of focus
            // navigation.
            button.setFocusable(enabled);
        }
    }

    public final void setButtonSelected(int functionId, boolean selected)
    {
        IncallButton button = (IncallButton) this.findViewWithTag(functionId);
        if (button != null)
        {
            button.setSelected(selected);
        }
    }

    public final void showButton(int functionId)
    {
        // Adds the button back under its original allButtons key, so its position follows key
        // order. Nothing happens if it is already visible or no button has that function id.
        boolean contained = false;

        for (Map.Entry<Integer, IncallButton> entry : visibleButtons.entrySet())
        {
            IncallButton b = entry.getValue();
            if (functionId == b.getFunctionId())
            {
                contained = true;
                break;
            }
        }

        if (!contained)
        {
            for (Map.Entry<Integer, IncallButton> entry : allButtons.entrySet())
            {
                IncallButton b = entry.getValue();
                if (functionId == b.getFunctionId())
                {
                    visibleButtons.put(entry.getKey(), entry.getValue());
                    break;
                }
            }
        }
    }

    public final void hideButton(int functionId)
    {
        for (Map.Entry<Integer, IncallButton> entry : visibleButtons.entrySet())
        {
            IncallButton b = entry.getValue();
            if (functionId == b.getFunctionId())
            {
                // The method returns immediately after removing the entry, so the iteration never
                // continues over the changed map and cannot throw a
                // ConcurrentModificationException.
                visibleButtons.remove(entry.getKey());
                return;
            }
        }
    }

    public final void setSpeakerIcon(int iconId)
    {
        for (Map.Entry<Integer, IncallButton> entry : visibleButtons.entrySet())
        {
            IncallButton b = entry.getValue();
            // Function code 2 is the speaker button. Like the other setters below, this affects
            // only buttons in visibleButtons.
            if (2 == b.getFunctionId())
            {
                b.setIconRes(iconId);
                return;
            }
        }
    }

    public final void setButtonTitle(int functionId, int titleRes)
    {
        for (Map.Entry<Integer, IncallButton> entry : visibleButtons.entrySet())
        {
            IncallButton b = entry.getValue();
            if (functionId == b.getFunctionId())
            {
                b.setTitleRes(titleRes);
                return;
            }
        }
    }

    public final void setSpeakerDescription(int descriptionRes)
    {
        for (Map.Entry<Integer, IncallButton> entry : visibleButtons.entrySet())
        {
            IncallButton b = entry.getValue();
            if (2 == b.getFunctionId())
            {
                b.setDescriptionRes(descriptionRes);
                return;
            }
        }
    }

    public final void setSpeakerToggle(boolean toggle)
    {
        for (Map.Entry<Integer, IncallButton> entry : visibleButtons.entrySet())
        {
            IncallButton b = entry.getValue();
            if (2 == b.getFunctionId())
            {
                b.setToggle(toggle);
                return;
            }
        }
    }

    /**
     * While the listener is null, clicks are silently dropped.
     */
    public final void setCallFunctionListener(CallActionListener listener)
    {
        callFunctionListener = listener;
    }
}
