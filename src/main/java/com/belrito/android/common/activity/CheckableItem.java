package com.belrito.android.common.activity;

/**
 * Class to manage the state of checkable items within a list.
 */
public final class CheckableItem {

	/**
	 * the characterSequence or text associated with the item that is on the
	 * list.
	 */
	private CharSequence text;

	/**
	 * a flag that represents whether the item on the list is being toggled or
	 * not.
	 */
	private boolean checked;

	/**
	 * Constructor that intializes the item with a CharSequence.
	 * 
	 * @param text
	 *            the text of the item.
	 */
	public CheckableItem(CharSequence text) {
		// Items always start unchecked. No method clears the flag, so once checked, an item stays
		// checked.
		checked = false;
		this.text = text;
	}

	/**
	 * Get the member text variable.
	 * 
	 * @return text represents the member text variable.
	 */
	public CharSequence getText() {
		return text;
	}

	/**
	 * Determine if the checked member variable is true or false.
	 * 
	 * @return a boolean that states true if the checked member variable is
	 *         true and false if false.
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Set the member variable checked to true.
	 */
	public void check() {
		// This only ever sets the flag. If only one entry should look chosen, callers must check
		// just that one item.
		this.checked = true;
	}
}
