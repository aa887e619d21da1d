/*
 * Holds a code and a price. QcHttpConnectUtil.createSession returns this type as the session
 * state, and its code is read as a user parameter elsewhere.
 */
package com.valrotia.android.stock;

public class PriceInfo 
{
	private String code = null;
	private double price = 0.0;

	/**
	 * Both update hooks are empty here.
	 */
	public void onNameUpdate(String value)
	{
	}
	public void onSymbolUpdate(String symbol)
	{
	}
	/**
	 * Restores the initial values: code null and price 0.0.
	 */
	public void reset() {
		this.code = null;
		this.price = 0.0;;
	}
	public double getPrice() {
		return price;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
