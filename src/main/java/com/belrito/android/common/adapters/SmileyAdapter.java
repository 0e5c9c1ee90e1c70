/*
 * Supplies one cell per entry in an array of smileys. Each cell is an ImageView built in code, not
 * inflated, and shows the smiley's image with a content description. A view passed in for reuse is
 * kept only if it is already an ImageView.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.smileys.Smiley;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

public final class SmileyAdapter extends BaseAdapter
{

    private Context context;

    private Smiley[] smileys;

    public SmileyAdapter(final Context c, final Smiley[] smileys)
    {
        this.context = c;
        this.smileys = smileys;
    }

    @Override
    public final int getCount()
    {
        return smileys.length;
    }

    @Override
    public final Object getItem(final int position)
    {
        return smileys[position];
    }

    @Override
    public final long getItemId(final int position)
    {
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
        ImageView imageView;
        // Only an ImageView can be reused, because the cast below requires one.
        if (convertView == null || !(convertView instanceof ImageView))
        {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(false);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Padding is applied evenly on all four sides, and only to newly created views; reused
            // views keep the padding they already have.
            int padding = LoginSetupChecks.getDimensionPixels(context, R.dimen.viewOffsetSmall);
            imageView.setPadding(padding, padding, padding, padding);
        }
        else
        {
            imageView = (ImageView) convertView;
        }

        // The image is set on every call, so a reused view always shows the smiley at its new
        // position.
        imageView.setImageResource(smileys[position].getImageResId());

        // The description key is looked up by name as a string resource in the app's own package,
        // and getIdentifier returns 0 when there is no match.
        int resourceId = context.getResources().getIdentifier(smileys[position].getDescriptionKey(), "string",
            context.getPackageName());
        // A missing key falls back to the generic smile string, so every cell still gets a
        // description.
        if (resourceId == 0)
        {
            resourceId = R.string.smiley_smile;
        }
        imageView.setContentDescription(context.getString(resourceId));

        return imageView;
    }
}
