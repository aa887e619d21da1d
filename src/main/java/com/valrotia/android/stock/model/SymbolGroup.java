/*
 * Pairs a group name with a list of tag strings. The constructor and setTags keep the caller's
 * list object itself, so later edits to that list show through getTags.
 */
package com.valrotia.android.stock.model;

import java.util.List;

public class SymbolGroup
{
	private String		name;
	private List<String>tags;

	public SymbolGroup(String name, List<String> tags)
	{
		this.name = name;
		this.tags = tags;
	}

	public List<String> getTags()
	{
		return this.tags;
	}

	public String getName()
	{
		return this.name;
	}

	public void setTags(List<String> tags)
	{
		this.tags = tags;
	}

}
