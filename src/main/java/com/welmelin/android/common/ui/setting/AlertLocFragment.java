package com.welmelin.android.common.ui.setting;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smartucone.android.R;

/**
 * Shows the anywhere location that BroadWorksAnywhereFragment stored under the alertloc_ keys:
 * its number (the "alertloc_tn" argument) and description.
 */
public class AlertLocFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.broadworksanywhere_entry, container, false);
        view.findViewById(R.id.featureenabled).setVisibility(View.GONE);
        Bundle args = getArguments();
        if (args != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ((TextView) view.findViewById(R.id.label)).setText(args.getString("alertloc_tn"));
            ((TextView) view.findViewById(R.id.label2)).setText(prefs.getString("alertloc_description", ""));
        }
        return view;
    }
}
