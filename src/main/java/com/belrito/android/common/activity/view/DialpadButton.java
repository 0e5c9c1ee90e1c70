/*
 * Draws one dialpad key as a large number with an optional row of letters. In place of the letters
 * it can show a voicemail icon. The number comes from the view's tag and the letters from the
 * styled letters attribute. On tablets, a change in height can move the letters beside the number
 * or back below it.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ButtonDrawables;
import com.belrito.android.util.StringUtils;

import org.belrito.android.common.R;

/**
 * Dialpad button with numbers
 * 
 */
public class DialpadButton extends RelativeLayout {
	private TextView numberText, letterText;
	private CharSequence letters;
	private RelativeLayout letterLayout;
	private TintableImageView voicemailIcon;
	private Context context;
	/**
	 * Built on the thread that runs the constructor. It is used only to defer the layout request
	 * made in onSizeChanged.
	 */
	Handler handler;

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		handler = new Handler();

		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.dialpad_button, this, true);
		letterLayout = (RelativeLayout) findViewById(R.id.letterLayout);
		numberText = (TextView) findViewById(R.id.numberText);
		letterText = (TextView) findViewById(R.id.letterText);
		letterText.setTextColor(ButtonDrawables.getTextColors(getContext()));

		voicemailIcon = (TintableImageView) findViewById(R.id.voicemailIcon);
		voicemailIcon.setTintStateList(ButtonDrawables.getTextColors(getContext()));

		// A missing letters attribute hides the letter row but keeps its space, so keys without
		// letters still line up with keys that have them.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton, 0, 0);
		letters = a.getString(R.styleable.DialpadButton_letters);
		if (letters == null) {
			letterLayout.setVisibility(View.INVISIBLE);
		}
		a.recycle();
		
		// Needs a tag set on the view; the tag's text becomes the digit shown.
		numberText.setText(getTag().toString());
		letterText.setText(letters);
		if (!TextUtils.isEmpty(letters)) {
			letterLayout.setVisibility(View.VISIBLE);
			// letter portion of voicemail button
			if (letters.equals("vm")) {
				letterText.setVisibility(View.GONE);
				voicemailIcon.setVisibility(View.VISIBLE);
			}
			else {
				letterText.setVisibility(View.VISIBLE);
				voicemailIcon.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first layout also counts as a change, because oldh is 0 then.
		if (CallController.getInstance().isTabletSpecific() && (oldh - h != 0)) {
			// The child heights come from the previous layout. With a number 40px high and letters
			// 20px high, a new height of 55 gives 55 <= 60, so the label turns horizontal.
			boolean visible = h <= numberText.getHeight() + letterLayout.getHeight();
			LinearLayout layout = (LinearLayout) findViewById(R.id.button_label);
			if (visible) {
				layout.setOrientation(LinearLayout.HORIZONTAL);
				letterText.setPadding(StringUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetMedium), 0, 0, 0);
				voicemailIcon.setPadding(StringUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetMedium), 0, 0, 0);
				// In the horizontal layout an empty letter row is removed entirely, so the number
				// alone is laid out.
				if (TextUtils.isEmpty(letters)) {
					letterLayout.setVisibility(View.GONE);
				}
			}
			else {
				// Undoes the horizontal changes and sets letter visibility again by the same rules
				// as the constructor.
				layout.setOrientation(LinearLayout.VERTICAL);
				letterText.setPadding(0, 0, 0, 0);
				voicemailIcon.setPadding(0, 0, 0, 0);
				if (letters == null) {
					letterLayout.setVisibility(View.INVISIBLE);
				}
				if (!TextUtils.isEmpty(letters)) {
					letterLayout.setVisibility(View.VISIBLE);
					// letter portion of voicemail button
					if (letters.equals("vm")) {
						letterText.setVisibility(View.GONE);
						voicemailIcon.setVisibility(View.VISIBLE);
					}
					else {
						letterText.setVisibility(View.VISIBLE);
						voicemailIcon.setVisibility(View.GONE);
					}
				}
			}
			// The layout request is posted to run after the current size pass rather than being
			// made during it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

}
