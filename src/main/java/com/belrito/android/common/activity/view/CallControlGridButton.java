package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.util.ButtonDrawables;

import org.belrito.android.common.R;

public class CallControlGridButton extends RelativeLayout {

	private StateListDrawable icon;
	private int badgeCount = 0;
	private TextView badgeView;
	private boolean isToggle;
	private View toggleView;
	private int functionId = -1;
	private ImageView iconView;
	private Context context;
	private String baseDescription;
	private String descriptionText = "";

	public CallControlGridButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		baseDescription = "";
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.call_control_grid_button, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CallControlGridButton, 0, 0);

		icon = (StateListDrawable) a.getDrawable(R.styleable.CallControlGridButton_buttonIcon);
		isToggle = a.getBoolean(R.styleable.CallControlGridButton_buttonIsToggle, false);
		a.recycle();

		bindViews();

		refreshView();
	}

	/**
	 * The title and description are stored here, but refreshView is not called, so content
	 * description and toggle visibility are applied on the next update.
	 */
	public CallControlGridButton(Context context, int icon, int functionId, boolean isToggle, int title, int description) {
		super(context);
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.call_control_grid_button, this, true);
		bindViews();
		loadIcon(icon);
		this.functionId = functionId;
		this.isToggle = isToggle;
		setTitle(title);
		setDescription(description);
	}

	@Override
	public void setContentDescription(CharSequence contentDescription) {
		// The remembered base text is reapplied by refreshView. Any descriptionText is appended on
		// its own line, for example "Audio source\nBluetooth".
		baseDescription = contentDescription.toString();
		super.setContentDescription(contentDescription+(TextUtils.isEmpty(descriptionText) ? "" : "\n"+descriptionText));
	}
	
	private void bindViews() {
		// bind view controls
		iconView = (ImageView) findViewById(R.id.icon);

		badgeView = (TextView) findViewById(R.id.badge);
		toggleView = findViewById(R.id.toggle);
		toggleView.setBackground(ButtonDrawables.getSelectableDrawable(context));
		setBackground(ButtonDrawables.getTransparentStateDrawable(context));
	}

	/**
	 * The tag is set to the function id so that findViewWithTag(functionId) in the grid finds this
	 * button. For title, description and tagId, -1 keeps the current value.
	 */
	public final void updateButton(int icon, boolean isToggle, int functionId, int title, int description, int tagId) {
		loadIcon(icon);
		this.isToggle = isToggle;
		this.functionId = functionId;
		setTag(functionId);
		if (title != -1)
			setTitle(title);

		if (description != -1) {
			setDescription(description);
		}

		if (tagId != -1)
			setId(tagId);

		refreshView();
	}

	/**
	 * Changes only appearance. The function id, tag and view id stay as they were.
	 */
	public final void updateButton(int icon, boolean isToggle, int title, int description) {
		loadIcon(icon);
		this.isToggle = isToggle;
		if (title != -1)
			setTitle(title);

		if (description != -1) {
			setDescription(description);
		}

		refreshView();
	}

	/**
	 * Posted to the UI thread, so context must be an Activity. The badge count and the other
	 * fields are read when the Runnable runs, not when it is posted.
	 */
	private void refreshView() {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Icon
				if (icon == null) {
					iconView.setVisibility(View.INVISIBLE);
				}
				iconView.setImageDrawable(icon);

				String badgeDescription = "";
				badgeView.setText(String.valueOf(badgeCount));

				// Badge
				if (badgeCount != 0) {
					badgeView.setVisibility(View.VISIBLE);

					// Nonzero counts show the badge. Only positive counts get a spoken
					// description, with a singular or plural noun chosen by count == 1.
					if (badgeCount > 0) {
						badgeDescription += "\n";
						badgeDescription += context.getString(R.string.accessibility_count_unread_items, "" + badgeCount, (badgeCount == 1 ? context
								.getString(R.string.accessibility_chat) : context.getString(R.string.accessibility_chats)));
					}
					badgeView.setContentDescription(badgeDescription);
				}
				else {
					badgeView.setVisibility(View.INVISIBLE);
					badgeView.setContentDescription("");
				}

				// Toggle
				if (isToggle) {
					toggleView.setVisibility(View.VISIBLE);
				}
				else {
					toggleView.setVisibility(View.INVISIBLE);
				}
				
				setContentDescription(baseDescription);
			}
		});

	}

	/**
	 * -1 keeps the previous icon. Any other resource must load as a StateListDrawable.
	 */
	private void loadIcon(int resourceId) {
		if (resourceId != -1) {
			icon = (StateListDrawable) ContextCompat.getDrawable(context, resourceId);
		}
	}

	public final void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
		refreshView();
	}

	public final int getFunctionId() {
		return functionId;
	}

	private void setTitle(int title) {
		baseDescription = context.getString(title);
	}

	private void setDescription(int description) {
		if (description == -1) {
			descriptionText = "";
		}
		else {
			descriptionText = context.getString(description);
		}
	}
}
