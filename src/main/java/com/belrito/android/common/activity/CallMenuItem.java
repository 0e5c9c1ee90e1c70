/*
 * Holds one menu entry's display text, command code, enabled flag and id. When a constructor does
 * not set them, command and id default to -1 and enabled defaults to true.
 */
package com.belrito.android.common.activity;

public final class CallMenuItem {

	private CharSequence text;
	private int command = -1;
	private boolean enabled = true;
	private int id = -1;

	public CallMenuItem(CharSequence text) {
		this.text = text;
	}

	public CallMenuItem(CharSequence text, int command) {
		this.text = text;
		this.command = command;
	}

	public CallMenuItem(CharSequence text, int command, boolean enabled, int id) {
		this.text = text;
		this.command = command;
		this.enabled = enabled;
		this.id = id;
	}

	/**
	 * The byte argument is not read, and id keeps its default of -1.
	 */
	public CallMenuItem(CharSequence text, int command, byte unused) {
		this.text = text;
		this.command = command;
		this.enabled = true;
	}

	public CharSequence getText() {
		return text;
	}

	public int getCommand() {
		return command;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getId() {
		return id;
	}
}
