/*
 * Holds a rank, a label and extra text, plus a value, name and description, and orders instances
 * by rank. The rank is held as a String, but compareTo parses it as a decimal int, so ranks sort
 * numerically. For example, "10" sorts after "9", whereas string order would put it first.
 */
package com.valrotia.android.stock.model;

public class RankedItem implements Comparable<RankedItem>
{
	private String	rank;
	private String	label;
	private String	extra;

	/**
	 * Both ranks must parse as ints: a null or non-numeric rank throws NumberFormatException.
	 * Ranks with equal numeric values compare as 0 even when their strings differ, for example
	 * "07" and "7".
	 */
	@Override
	public int compareTo(RankedItem rankedStringItem)
	{
		if( Integer.parseInt(this.rank) == Integer.parseInt(rankedStringItem.getRank()) )
		{
			return 0;
		}
		else if( Integer.parseInt(this.rank) > Integer.parseInt(rankedStringItem.getRank()) )
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}

	public String getExtra()
	{
		return extra;
	}

	public String getRank()
	{
		return rank;
	}

	public String getLabel()
	{
		return label;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	/**
	 * Accepts a string and stores nothing, as do ignoreString2, ignoreString3 and ignoreString4.
	 */
	public void ignoreString1(String object)
	{}

	public void ignoreString2(String object)
	{}

	public void setRank(String object)
	{
		this.rank = object;
	}

	public void setLabel(String object)
	{
		this.label = object;
	}

	public void ignoreString3(String object)
	{}

	public void ignoreString4(String object)
	{}

	private String value;

	public void setValue(String value)
	{
		this.value = value;
	}

	private String name;
	private String description;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
