/*
 * Keeps a list of entries that a subclass loads, titles and handles, and shows one two-line row
 * per entry. The adapter is built in onActivityCreated over the shared entries list, so every
 * change to that list is made in place and then announced through notifyChanged. refresh reloads
 * from loadEntries, selecting the tab calls refresh, and cleanUp empties the list. Until the
 * adapter exists, notifyChanged does nothing, so refresh and replaceEntry may run earlier without
 * failing.
 */
package com.welmelin.android.common.dialer;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab that shows a plain two-line list of entries taken from a manager. The list is empty when
 * the manager has no data.
 */
abstract class EntryListFragment<T> extends ListFragment implements TabFragment {

    /**
     * The adapter reads this same list, so changes made here appear once notifyChanged runs.
     */
    protected final ArrayList<T> entries = new ArrayList<T>();

    private ArrayAdapter<T> adapter;

    /** The entries the manager holds now, or null. */
    protected abstract List<? extends T> loadEntries();

    protected abstract String getTitle(T entry);

    protected abstract String getSubtitle(T entry);

    protected abstract void onEntryClicked(T entry);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The stock row fills text1 with the entry's toString; getView then overwrites both lines
        // with getTitle and getSubtitle.
        adapter = new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                T entry = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getTitle(entry));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getSubtitle(entry));
                return row;
            }
        };
        setListAdapter(adapter);
        refresh();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter is backed by entries, so a row position is also the index into this list.
        onEntryClicked(entries.get(position));
    }

    @Override
    public void refresh() {
        // Cleared first, so a null load leaves an empty list rather than the old entries.
        entries.clear();
        List<? extends T> loaded = loadEntries();
        if (loaded != null) {
            entries.addAll(loaded);
        }
        notifyChanged();
    }

    @Override
    public void onTabSelected() {
        refresh();
    }

    @Override
    public void onTabUnselected() {
    }

    @Override
    public void cleanUp() {
        entries.clear();
        notifyChanged();
    }

    /** Replaces an equal entry in place; returns false when the list has none. */
    protected final boolean replaceEntry(T entry) {
        // indexOf matches by equals, so the first equal entry is swapped for the given object.
        int index = entries.indexOf(entry);
        if (index >= 0) {
            entries.set(index, entry);
            notifyChanged();
        }
        return index >= 0;
    }

    protected final void notifyChanged() {
        // Null until onActivityCreated builds the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
