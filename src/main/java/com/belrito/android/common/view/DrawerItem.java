package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smartucone.android.R;

/**
 * Represents item in the navigation drawer
 */
public final class DrawerItem {

    private String header;

    private String title;

    private int iconRes;

    private boolean checked;

    private int itemId;

    /**
     * Set only by the list constructor; items built with an icon and id keep it null.
     */
    private String listTitle;

    /**
     * Constructor
     *
     * @param header header
     * @param title title
     * @param icon icon resource
     * @param itemId item id
     */
    public DrawerItem(String header, String title, int icon, int itemId) {
        this.header = header;
        this.title = title;
        this.iconRes = icon;
        this.itemId = itemId;
    }

    /**
     * Constructor
     *
     * @param header header
     * @param title title
     * @param listTitle title
     */
    public DrawerItem(String header, String title, String listTitle) {
        this.header = header;
        this.title = title;
        // Items from this constructor always get this icon and item id 4, so they all share one id
        // and callers that branch on getItemId() treat them alike.
        this.iconRes = R.drawable.contacts_filter_local;
        this.itemId = 4;
        this.listTitle = listTitle;
    }

    /**
     * Returns item identifier
     *
     * @return item id
     */
    public int getItemId() {
        return itemId;
    }

    /**
     * Returns item title
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets item checked state
     *
     * @param checked true if checked; false otherwise
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns the title, which may be null, so the item reads as its title wherever it is turned
     * into text.
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * Creates associated view
     *
     * @param context Context
     * @param inflater LayoutInflater
     * @return View
     */
    public View createView(Context context, LayoutInflater inflater) {
        // Inflated without a parent, so the layout root's layout parameters are not applied. Every
        // call builds a new view.
        View view = inflater.inflate(R.layout.drawer_list_item_layout, null);
        LinearLayout headerHolder = (LinearLayout) view.findViewById(R.id.contact_filter_separator_header);
        TextView headerView = (TextView) view.findViewById(R.id.contact_filter_header);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        ImageView checkView = (ImageView) view.findViewById(R.id.check);
        // A null or empty header hides the whole header holder, not just its text.
        if (TextUtils.isEmpty(header)) {
            headerHolder.setVisibility(View.GONE);
        } else {
            headerView.setText(header);
            headerHolder.setVisibility(View.VISIBLE);
        }
        iconView.setImageResource(iconRes);
        titleView.setText(title);
        // The checked state is announced by adding the checked string after the title on a new
        // line. Unchecked items get an empty description instead.
        if (checked) {
            checkView.setVisibility(View.VISIBLE);
            view.setContentDescription(
                titleView.getText() + "\n" + context.getString(R.string.accessibility_checked));
        } else {
            checkView.setVisibility(View.GONE);
            view.setContentDescription("");
        }
        return view;
    }

    /**
     * Returns list title if any
     *
     * @return List title or null if none
     */
    public String getListTitle() {
        return listTitle;
    }

}
