/*
 * Holds four display strings for a quote: title, subtitle, body and footer. Each starts as an
 * empty string, so a getter returns non-null until its setter is given null.
 */
package com.valrotia.android.stock.model;

public class QuoteDetails
{
	private String	title		= "";
	private String	subtitle	= "";
	private String	body		= "";
	private String	footer		= "";

	public String getTitle()
	{
		return this.title;
	}

	public String getFooter()
	{
		return this.footer;
	}

	public String getSubtitle()
	{
		return this.subtitle;
	}

	public String getBody()
	{
		return this.body;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setFooter(String footer)
	{
		this.footer = footer;
	}

	/**
	 * Accepts a string and keeps nothing.
	 */
	public void ignoreString(String object)
	{}

	/**
	 * Stores its argument as the subtitle, which getSubtitle returns.
	 */
	public void setSubtitle(String header)
	{
		this.subtitle = header;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
}
