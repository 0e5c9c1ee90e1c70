/*
 * Shows a mute button that inflates its own layout, tints its icon with the shared toggle colours,
 * and draws the selected state as a different background on a separate toggle view below the icon.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.util.ButtonDrawables;

import org.belrito.android.common.R;

public class CurrentCallMuteButton extends RelativeLayout {

	private TintableImageView icon;
	private View toggleView;
	private Context context;

	public CurrentCallMuteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.current_call_mute_button, this, true);
		bindViews();
	}

	/**
	 * Builds the same view as the XML constructor, inflating the shared layout and binding the
	 * icon and toggle view in the same way.
	 */
	public CurrentCallMuteButton(Context context, int openingPageIcon, int title, int functionId, boolean isToggle) {
		super(context);
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.current_call_mute_button, this, true);
		bindViews();
	}

	/**
	 * Must run after the layout is inflated into this view, because both views are looked up by id
	 * among the inflated children.
	 */
	private void bindViews() {
		// Bind button icon
		icon = (TintableImageView) findViewById(R.id.icon);
		icon.setTintStateList(ButtonDrawables.getToggleColors(context));

		// bind toggle view
		toggleView = findViewById(R.id.toggle);
	}

	/**
	 * When selected, the toggle view gets the themed underline drawable; otherwise it returns to
	 * the fixed underbar resource.
	 */
	public final void updateSelection(boolean selected) {
		if (selected) {
			toggleView.setBackground(ButtonDrawables.getUnderlineDrawable(context));
		}
		else {
			toggleView.setBackgroundResource(R.drawable.current_call_button_underbar);
		}
	}

}
