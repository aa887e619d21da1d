/*
 * Holds a keyed entry with a title and a name, plus two growable string lists, keywords and
 * values, that are filled one item at a time through addKeyword and addValue.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

public class LookupEntry {

	private List<String> keywords = new ArrayList<String>();

	private List<String> values = new ArrayList<String>();

	private String title;

	private String name;

	private String key;

	/**
	 * The getters return the live lists, so a caller's changes show up in this entry; both lists
	 * start empty and are never null.
	 */
	public List<String> getKeywords() {
		return this.keywords;
	}

	public List<String> getValues() {
		return this.values;
	}

	public String getTitle() {
		return this.title;
	}

	public String getName() {
		return this.name;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void addKeyword(String keyword) {
		this.keywords.add(keyword);
	}

	public void addValue(String value) {
		this.values.add(value);
	}
}
