/*
 * Builds a twelve-key dialpad from an inflated layout and passes each pressed key to one
 * registered listener as a single character. Every key gets the primary state background and this
 * view as its click listener. Only the 0, 1, # and * keys also get long-press handling.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.util.ButtonDrawables;

import org.belrito.android.common.R;

/**
 * Dialpad with number buttons, * and #
 * 
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * interface to listen for a dialpad digit
	 */
	public interface DialpadListener {
		/** Press digit */
		void onDigit(char digit);

		/** Press and hold digit */
		boolean onDigitLongPress(char digit);
	}

	private DialpadListener listener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.dialpad, this, true);
	}

	/**
	 * Runs after the constructor has inflated the dialpad layout, so every key id looked up here
	 * is already a child of this view.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// set button drawables
		setupButton(R.id.button1);
		setupButton(R.id.button2);
		setupButton(R.id.button3);
		setupButton(R.id.button4);
		setupButton(R.id.button5);
		setupButton(R.id.button6);
		setupButton(R.id.button7);
		setupButton(R.id.button8);
		setupButton(R.id.button9);
		setupButton(R.id.buttonstar);
		setupButton(R.id.button0);
		setupButton(R.id.buttonpound);

		// Long-click handler for special-case
		findViewById(R.id.button0).setOnLongClickListener(this);
		findViewById(R.id.button1).setOnLongClickListener(this);
		findViewById(R.id.buttonpound).setOnLongClickListener(this);
		findViewById(R.id.buttonstar).setOnLongClickListener(this);
	}

	/**
	 * A fresh state drawable is created for each key, so each key keeps its own pressed and
	 * focused state.
	 */
	private void setupButton(int resourceId) {
		View button = findViewById(resourceId);
		button.setBackground(ButtonDrawables.getPrimaryStateDrawable(getContext()));
		button.setOnClickListener(this);
	}

	/**
	 * Sets the listener
	 * 
	 * @param listener
	 *            listener notified of dialpad digits
	 */
	public final void setListener(DialpadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped until setListener is called. Each key's tag must be a non-empty
		// String; the tag "5", for example, is sent as the char '5'.
		if (listener != null)
			listener.onDigit(((String) v.getTag()).charAt(0));
	}

	/**
	 * Returns the listener's answer only for the four long-press keys with a listener set. Any
	 * other case returns false, which leaves the press unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		int view_id = v.getId();
		return (view_id == R.id.button0 || view_id == R.id.button1 || view_id == R.id.buttonpound || view_id == R.id.buttonstar) && listener != null ? listener
				.onDigitLongPress(((String) v.getTag()).charAt(0)) : false;
	}
}
