package com.welmelin.android.common.ui.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Content of the My Room call bridge credentials screen. It holds no edits of its own, so
 * leaving the screen has nothing to save.
 */
public class CredentialsFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new FrameLayout(inflater.getContext());
    }

    public void onActivityBackPressed()
    {
    }
}
