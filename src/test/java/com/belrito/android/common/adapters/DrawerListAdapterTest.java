/*
 * Checks under Robolectric that DrawerListAdapter turns a list of menu ids into drawer rows. Each
 * row gets a title from its id's string and an icon, and the adapter reuses a row it is handed
 * back as convertView.
 */
package com.belrito.android.common.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.smartucone.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer rows come from res/layout/drawer_list_item_layout, titled by their menu id. */
@RunWith(RobolectricTestRunner.class)
public class DrawerListAdapterTest {

    @Test
    public void rowsShowTheirMenuEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // Positions follow the list's order, so position 0 is id 7 (the about entry) and position
        // 1 is id 10 (the external link), as getMenuItem(1) confirms at the end.
        DrawerListAdapter adapter = new DrawerListAdapter(context, Arrays.asList(7, 10));
        FrameLayout parent = new FrameLayout(context);

        View about = adapter.getView(0, null, parent);
        assertEquals(context.getString(R.string.pre_about),
                ((TextView) about.findViewById(R.id.title)).getText().toString());
        // This only checks that some drawable was set, not which one.
        assertNotNull(((ImageView) about.findViewById(R.id.icon)).getDrawable());

        // A recycled row is reused and retitled for the new entry.
        View link = adapter.getView(1, about, parent);
        // Passing the first row as convertView must give back the same instance with its title
        // replaced, not a newly inflated row.
        assertSame(about, link);
        assertEquals(context.getString(R.string.pre_external_link),
                ((TextView) link.findViewById(R.id.title)).getText().toString());
        assertEquals(Integer.valueOf(10), adapter.getMenuItem(1));
    }
}
