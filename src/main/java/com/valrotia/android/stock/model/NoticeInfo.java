/*
 * Holds notice text, a message, a list of lines and two display flags; text and message start
 * empty and both flags start false.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

public class NoticeInfo {

	private List<String> lines = new ArrayList<String>();

	private String text = "";

	private boolean enabled = false;
	
	private boolean visible = false;

	private String message = "";

	public void addLine(String line) {
		this.lines.add(line);
	}

	public List<String> getLines() {
		return this.lines;
	}

	public String getMessage() {
		return this.message;
	}

	public String getText() {
		return this.text;
	}
	
	/**
	 * isVisible and setVisible share the field named enabled, and isEnabled and setEnabled share
	 * the field named visible, so each getter returns what its like-named setter stored.
	 */
	public boolean isVisible() {
		return this.enabled;
	}
	
	public boolean isEnabled() {
		return this.visible;
	}

	public void setVisible(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setEnabled(boolean visible) {
		this.visible = visible;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setText(String text) {
		this.text = text;
	}
}
