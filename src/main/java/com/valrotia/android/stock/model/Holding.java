package com.valrotia.android.stock.model;

/**
 * Has no setters, so name and quantity stay at null and 0 unless set elsewhere.
 */
public class Holding
{
	private String	name;
	private double quantity;

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the quantity
	 */
	public double getQuantity()
	{
		return quantity;
	}

}
