/*
 * Holds one selectable item with a title, lists of labels, values and options, and a set of
 * boolean display flags that are each written by a setter and read by the matching getter.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

public class OptionItem {

	private String title;

	/**
	 * The three lists start empty and their getters hand out the live lists, so callers can add to
	 * them directly or through addLabel, addValue and addOption.
	 */
	private List<String> labels = new ArrayList<String>();

	private List<String> values = new ArrayList<String>();

	private boolean visible;
	private boolean enabled;
	private boolean expanded;
	private boolean selected;
	private boolean checked;
	/**
	 * All flags start false: locked and pinned are set so explicitly, and the rest by the Java
	 * default.
	 */
	private boolean locked = false;
	private boolean pinned = false;
	private List<String> options = new ArrayList<String>();

	public void addLabel(String label) {
		this.labels.add(label);
	}

	public void addValue(String value) {
		this.values.add(value);
	}

	public void addOption(String option) {
		this.options.add(option);
	}

	public List<String> getLabels() {
		return labels;
	}

	public List<String> getValues() {
		return values;
	}

	public List<String> getOptions() {
		return options;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * isVisible and setVisible use the field named enabled, and isEnabled and setEnabled use the
	 * field named visible, so each pair still returns what its own setter stored. Code inside this
	 * class that reads these fields directly must keep that mapping in mind.
	 */
	public boolean isVisible() {
		return this.enabled;
	}

	public boolean isEnabled() {
		return this.visible;
	}
	
	public boolean isExpanded() {
		return this.expanded;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	public boolean isChecked() {
		return this.checked;
	}
	
	public boolean isLocked() {
		return this.locked;
	}
	
	public boolean isPinned() {
		return this.pinned;
	}
	
	public void setVisible(boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnabled(boolean visible) {
		this.visible = visible;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
