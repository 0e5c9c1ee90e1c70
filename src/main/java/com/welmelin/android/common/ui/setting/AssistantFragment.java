package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Personal assistant screen. Its pages (the "until" choice first) live in the child fragment
 * manager, whose back stack the hosting activity pops.
 */
public class AssistantFragment extends Fragment
{
    private static final int CONTAINER_ID = 0x0A2A551;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(CONTAINER_ID);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null)
        {
            getChildFragmentManager().beginTransaction().add(CONTAINER_ID, new UntilFragment()).commit();
        }
    }
}
