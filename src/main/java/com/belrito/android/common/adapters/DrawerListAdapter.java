/*
 * Turns a list of integer menu codes into navigation drawer rows, each with an icon and a
 * localized title. getItem and getView both read through getMenuItem, so a position maps to a code
 * and the code alone decides what the row shows. Rows are recycled, with their icon and title
 * views cached in a holder stored in the row's tag.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.smartucone.android.R;

import java.util.List;

public final class DrawerListAdapter extends BaseAdapter
{
    private Context context;

    /**
     * Menu codes in display order. Codes 2 to 10 each map to a known row, and any other code
     * leaves the row's views as they were.
     */
    private List<Integer> items;

    private LayoutInflater inflater;

    private static final class DrawerItemHolder
    {
        ImageView           icon;
        TextView            title;
    }

    @Override
    public final Object getItem(final int position)
    {
        return getMenuItem(position);
    }

    public DrawerListAdapter(final Context context, final List<Integer> items)
    {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount()
    {
        return items.size();
    }

    @Override
    public final long getItemId(final int position)
    {
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView,
        final ViewGroup parent)
    {
        View row;
        DrawerItemHolder holder = null;
        // A new row is inflated only when there is no view to reuse, and its holder is attached
        // through setTag so later reuse skips the findViewById lookups.
        if (convertView == null)
        {
            row = inflater.inflate(R.layout.drawer_list_item_layout, parent, false);
            holder = new DrawerItemHolder();
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.title = (TextView) row.findViewById(R.id.title);
            row.setTag(holder);
        }
        else
        {
            holder = (DrawerItemHolder) convertView.getTag();
            row = convertView;
        }
        // The switch unboxes the Integer, so a null entry in the list throws NullPointerException
        // here.
        switch (getMenuItem(position))
        {
            case 2:
                // Code 2 clears the icon rather than leaving it unset, so a reused row does not
                // keep the drawable of the item it showed before.
                holder.icon.setImageDrawable(null);
                holder.title.setText(context.getString(R.string.web_links));
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.sidebar_test_call);
                holder.title.setText(context.getString(R.string.test_call));
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.sidebar_call_settings);
                holder.title.setText(context.getString(R.string.pre_call_settings));
                break;
            case 5:
                holder.icon.setImageResource(R.drawable.sidebar_preferences);
                holder.title.setText(context.getString(R.string.preferences));
                break;
            case 6:
                holder.icon.setImageResource(R.drawable.sidebar_queues);
                holder.title.setText(context.getString(R.string.queues));
                break;
            case 7:
                holder.icon.setImageResource(R.drawable.sidebar_about);
                holder.title.setText(context.getString(R.string.pre_about));
                break;
            case 8:
                holder.icon.setImageResource(R.drawable.sidebar_help);
                holder.title.setText(context.getString(R.string.help));
                break;
            case 9:
                holder.icon.setImageResource(R.drawable.sidebar_911);
                holder.title.setText(context.getString(R.string.update_911_location));
                break;
            case 10:
                holder.icon.setImageResource(R.drawable.sidebar_external_link);
                holder.title.setText(context.getString(R.string.pre_external_link));
                break;
            // Any other code sets nothing. A reused row then keeps the previous item's icon and
            // title, and a new row keeps the layout defaults.
            default:
                break;
        }
        return row;
    }

    /**
     * Returns the code at the given position and throws IndexOutOfBoundsException for positions
     * outside the list.
     */
    public final Integer getMenuItem(final int position)
    {
        return items.get(position);
    }
}
