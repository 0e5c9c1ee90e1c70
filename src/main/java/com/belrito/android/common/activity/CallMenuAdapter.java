package com.belrito.android.common.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.client.common.R;

import java.util.List;

/**
 * Adapter for Call Menu
 */
public final class CallMenuAdapter extends ArrayAdapter {

    /**
     * Items in the menu list.
     */
    private List<CallMenuItem> items;

    /**
     * Flag to indicate when call menu is in a call.
     */
    private boolean inCall;

    /**
     * Builds a new Menu Adapter with the items.
     *
     * @param context
     *            The context to create the adapter in.
     *
     * @param menuItems
     *            List of menu items to populate the menu with.
     *
     * @param isInCall
     *            Indicates if the menu is being displayed during a active call.
     */
    public CallMenuAdapter(Context context, List<CallMenuItem> menuItems, boolean isInCall) {
        // getView below inflates its own overflow layouts and does not use the layout passed here.
        super(context, R.layout.list_item_general, menuItems);
        // This is the same list the superclass holds, and getCount and getView read it directly,
        // so both always see the same items.
        items = menuItems;
        inCall = isInCall;
    }

    /**
     * Return a view that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;

        // Only a newly inflated row gets a holder and a background selector. A recycled row
        // already carries both, and its layout still matches because inCall is fixed when the
        // adapter is built.
        if (convertView == null) {
            holder = new ItemViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (inCall) {
                convertView = inflater.inflate(R.layout.list_item_overflow, null);
            } else {
                convertView = inflater.inflate(R.layout.list_item_overflow_main_screen, null);
            }

            // Update background color of the overflow menu items
            Context context = convertView.getContext();
            CallController.getInstance().getColorProvider();
            // StateListDrawable uses the first state set that matches. When the row is enabled and
            // also selected, pressed or focused, it shows the selected cell color.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_selected },
                    new ColorDrawable(ContextCompat.getColor(context, R.color.CallMenuCellSelected)));
            selector.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
                    new ColorDrawable(ContextCompat.getColor(context, R.color.CallMenuCellSelected)));
            selector.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                    new ColorDrawable(ContextCompat.getColor(context, R.color.CallMenuCellSelected)));
            // WILD_CARD matches every state, so it must stay the last entry or it would hide the
            // entries above it.
            selector.addState(StateSet.WILD_CARD,
                    new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
            // Each row gets its own selector, because a drawable's state is tied to the view that
            // draws it.
            convertView.setBackground(selector);

            holder.label = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        CallMenuItem item = items.get(position);
        holder.label.setText(item.getText());
        // The label only looks disabled here; isEnabled(position) is what stops the list from
        // treating the row as clickable.
        holder.label.setEnabled(item.isEnabled());

        // Set the id for each menu item so that clicks can identify it
        // rather than relying on index each time.
        if (item.getId() != 0) {
            // A zero id leaves the view's id as it was, and on a recycled row that is the id set
            // for an earlier item.
            convertView.setId(item.getId());
        }

        return convertView;
    }

    /**
     * Indicates whether the item at the specified position is enabled or disabled.
     *
     * @param position
     *            the position of the item on the list.
     * @return true if we should consider this item enabled.
     * @see android.widget.Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // The position must be in range, because items.get throws otherwise. A false result makes
        // the list skip the row for clicks and selection.
        CallMenuItem item = items.get(position);
        return item.isEnabled();
    }

    /**
     * Get the count.
     * @return count of list.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Get the call menu list item.
     * @param position of the list item.
     * @return list item.
     */
    public CallMenuItem getListItem(int position) {
        return items.get(position);
    }

    /**
     * Get the menu list item.
     * @param position of the list item.
     * @return the menu list item.
     */
    @Override
    public Object getItem(int position) {
      // This returns the same MenuItem as getListItem, typed as Object to fit the Adapter
      // contract.
      return getListItem(position);
    }

    /**
     * Holds layout widgets for each list item to avoid the expense of repeated
     * calls to findViewById.
     */
    private static final class ItemViewHolder {
        /**
         * Textview of the label for a adapter menu item.
         */
        TextView label;

    }
}
