package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.belrito.android.common.R;

/**
 * Button of the in-call grid: icon over title, with a bar shown for toggle buttons. A button made
 * with -1 resources is an empty spacer. The function id tells the grid what the button does.
 */
public class IncallButton extends LinearLayout {

	private final int functionId;
	private final ImageView iconView;
	private final TextView titleView;
	private final View toggleView;

	public IncallButton(Context context, int iconResId, int titleResId, int functionId, boolean toggle) {
		super(context);
		this.functionId = functionId;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		iconView = new ImageView(context);
		addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(ContextCompat.getColor(context, R.color.call_white));
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		toggleView = new View(context);
		toggleView.setBackgroundColor(ContextCompat.getColor(context, R.color.CallPrimaryButton));
		addView(toggleView, new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (3 * context.getResources().getDisplayMetrics().density)));

		setIconRes(iconResId);
		setTitleRes(titleResId);
		setToggle(toggle);
		setFocusable(functionId != -1);
	}

	public final int getFunctionId() {
		return functionId;
	}

	/** -1 shows no icon. */
	public final void setIconRes(int resId) {
		if (resId == -1) {
			iconView.setImageDrawable(null);
		} else {
			iconView.setImageResource(resId);
		}
	}

	/** -1 shows no title. The title is also the spoken description until one is set. */
	public final void setTitleRes(int resId) {
		titleView.setText(resId == -1 ? "" : getContext().getString(resId));
		setContentDescription(titleView.getText());
	}

	public final void setDescriptionRes(int resId) {
		if (resId != -1) {
			setContentDescription(getContext().getString(resId));
		}
	}

	/** Toggle buttons show the bar while selected. */
	public final void setToggle(boolean toggle) {
		toggleView.setVisibility(toggle ? (isSelected() ? VISIBLE : INVISIBLE) : GONE);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (toggleView != null && toggleView.getVisibility() != GONE) {
			toggleView.setVisibility(selected ? VISIBLE : INVISIBLE);
		}
	}
}
