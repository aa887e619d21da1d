/*
 * Holds one announcement's text fields and date as a plain bean. compareTo orders items newest
 * first, so sorting a list puts the latest date at the top. Being Serializable, a whole item can
 * be passed around as one object.
 */
package com.valrotia.android.stock.model;

import java.io.Serializable;
import java.util.Date;

public class Announcement  implements Comparable<Announcement>,Serializable {

	private String title, author, id, url, imageUrl, source,summary;
	private Date date;

	/**
	 * Reverses date order. An item dated later than a returns -1 and sorts before it, and equal
	 * dates give 0. Both dates must be set, because getDate() is dereferenced on each side.
	 */
	public int compareTo(Announcement a) {
		if (this.getDate().after(a.getDate()))
			return -1;
		else if (this.getDate().before(a.getDate()))
			return 1;
		else
			return 0;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getSource() {
		return source;
	}

	public String getId() {
		return id;
	}

	public String getSummary() {
		return summary;
	}

	// Accepts a value but stores nothing.
	public void setPlaceholder(String inString) {

	}


	public void setTitle(String inString) {
		this.title = inString;
	}

	public void setAuthor(String inString) {
		this.author = inString;
	}

	public void setDate(Date inString) {
		this.date = inString;
	}

	public void setUrl(String inString) {
		this.url = inString;
	}

	public void setImageUrl(String inString) {
		this.imageUrl = inString;
	}

	public void setSource(String inString) {
		this.source = inString;
	}

	public void setId(String inString) {
		this.id = inString;
	}

	public void setSummary(String inString) {
		this.summary = inString;
	}

}
