/*
 * Shows a list of contact-add commands and reports the command of a tapped row to the listener
 * given to setEventListener. onViewCreated builds four rows only when ClientCommonApplication
 * reports contact adding as enabled; otherwise the list is empty. The rows go through a
 * CallMenuAdapter, and the click handler looks up the tapped row's command by position. The
 * listener is read at click time, so it can be set or replaced at any point, and while it is null
 * clicks do nothing. The list view takes focus when the view is created and again whenever the
 * fragment is shown.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.activity.CallMenuAdapter;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.callbacks.IntListener;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public final class ContactAddMenuFragment extends ListFragment
{
    /**
     * Read on each click rather than captured, so a listener set after the view is built still
     * receives commands; null means clicks are ignored.
     */
    private IntListener eventListener = null;
    public final void setEventListener(IntListener n)
    {
        eventListener = n;
    }
    @Override
    public final View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflator, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        FragmentActivity activity = this.getActivity();

        List<CallMenuItem> menuList = new ArrayList<>();

        ClientCommonApplication.getInstance();
        // With contact adding disabled the list stays empty, so no row can be tapped and the
        // listener is never called from this fragment.
        if (ClientCommonApplication.isContactAddEnabled())
        {
            // the second argument is the command reported to the event listener
            menuList.add(new CallMenuItem(getString(R.string.add_contact),                 0,            (byte)0));
            // Commands 0 to 3 follow row order, so tapping the third row (position 2) reports 2.
            menuList.add(new CallMenuItem(getString(R.string.contact_add_conf),            1,        (byte)0));
            menuList.add(new CallMenuItem(getString(R.string.contact_add_local),           2,             (byte)0));
            menuList.add(new CallMenuItem(getString(R.string.contact_add_group),           3,             (byte)0));
        }

        // we use the CallMenuAdapter as the basis for this.
        final CallMenuAdapter adapter = new CallMenuAdapter(activity, menuList, false);

        // we set up various things here - dividers between items, cache color, selectors, etc.
        this.getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        this.getListView().setDividerHeight(1);
        this.getListView().setCacheColorHint(ContextCompat.getColor(getContext(),android.R.color.transparent));
        this.getListView().setSelector(android.R.color.transparent);

        // connect up the adapter to the view
        this.setListAdapter(adapter);

        // add our listener for item selection
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // pull the command from the pressed item
                final int cmd = adapter.getListItem(position).getCommand();

                if (eventListener != null)
                {
                    eventListener.onIntValue(cmd);
                }
            }
        });

        adapter.notifyDataSetChanged();

        getListView().requestFocus();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Focus is requested only when the fragment becomes visible again, matching the focus
        // request made when the view was first created.
        if(!hidden)
        {
            getListView().requestFocus();
        }
    }
}
