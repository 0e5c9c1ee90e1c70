/*
 * Hosts an AssistantFragment, found by its tag or added once, and sends back presses through that
 * fragment's child back stack before the default handling.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class PersonalAssistantActivity extends RequireSessionActivity
{
    private AssistantFragment assistantFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.personal_assitant_layout);
        // The fragment manager restores the existing fragment on recreation.
        assistantFragment = (AssistantFragment) getSupportFragmentManager().findFragmentByTag("PERSONAL_ASSISTANT_FRAGMENT_TAG");
        if (assistantFragment == null)
        {
            assistantFragment = new AssistantFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame,
                    assistantFragment, "PERSONAL_ASSISTANT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    /**
     * Each back press pops one child back stack entry; the activity itself goes back only when
     * that stack is empty.
     */
    @Override
    public void onBackPressed()
    {
        if (assistantFragment == null)
        {
            super.onBackPressed();
        }
        else
        {
            // Pop the fragment's own back stack first, if it has entries
            boolean consumed;
            // Counting first means a single press never both pops a child entry and leaves the
            // activity.
            if (assistantFragment.getChildFragmentManager().getBackStackEntryCount() > 0)
            {
                assistantFragment.getChildFragmentManager().popBackStack();
                consumed = true;
            }
            else
            {
                consumed = false;
            }
            if (!consumed)
            {
                super.onBackPressed();
            }
        }
    }
}
