/*
 * Feeds a spinner of login regions. getView builds the closed spinner face, which shows the region
 * name and, when allowed, its hostname. getDropDownView builds a name-only row for each entry in
 * the open list. Counts and lookups read the same regions list that is also handed to the
 * ArrayAdapter superclass.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.invite.LoginMenuItem;
import com.belrito.android.common.settings.AppConfig;
import com.smartucone.android.R;

import java.util.List;

public final class RegionAdapter extends ArrayAdapter
{
    private LayoutInflater	 inflater;

    private List<LoginMenuItem> regions;

    @Override
    public final Object getItem(int position)
    {
        return getRegion(position);
    }

    public RegionAdapter(Context context, List<LoginMenuItem> regions)
    {
        // Resource id 0 is passed because both view methods inflate their own layouts instead of
        // relying on the superclass.
        super(context, 0, regions);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.regions = regions;

    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Drop-down rows are inflated fresh on every call, and convertView is ignored.
        View row = inflater.inflate(R.layout.login_regions_row, parent, false);
        TextView label = (TextView) row.findViewById(R.id.textView);
        label.setText(regions.get(position).getRegionName());
        return row;
    }

    @Override
    public final int getCount()
    {
        return regions.size();
    }

    public final LoginMenuItem getRegion(int position)
    {
        return regions.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // The spinner layout is inflated only when there is no view to reuse; the lookups below
        // run on every call.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.login_regions_spinner_layout, parent, false);

        }
        TextView name = (TextView)convertView.findViewById(R.id.regionName);
        name.setText(regions.get(position).getRegionName());

        TextView url = (TextView)convertView.findViewById(R.id.regionUrl);
        // The hostname is shown only when the app-wide AppConfig flag is on and the item does not
        // hide its URL.
        if (AppConfig.showRegionUrl && !regions.get(position).isUrlHidden())
        {
            url.setText(regions.get(position).getHostname());
            url.setVisibility(View.VISIBLE);
        }
        else
        {
        	// The text is cleared and the view set to GONE, so a reused view that once showed a
        	// hostname neither keeps it nor reserves space for it.
        	url.setText("");
        	url.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public final int getItemViewType(int position)
    {
        // With a single view type, any reused view can be rebound by getView.
        return 0;
    }

    @Override
    public final int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public final boolean hasStableIds()
    {
        return false;
    }

    @Override
    public final boolean isEmpty()
    {
        // Reports non-empty even when the regions list is empty and getCount returns 0.
        return false;
    }
}
