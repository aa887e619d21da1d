/*
 * Holds a quote snapshot: a code, an int count, and a price and change kept as doubles.
 */
package com.valrotia.android.stock.model;

public class QuoteSnapshot {
	
	private String code;
	private int count;
	/**
	 * price and change are doubles here, unlike the float prices used by HoldingPosition.
	 */
	private double price;
	private double change;
	
	public void setLabel(String label) {
	}
	
	public void setComment(String comment) {
	}
	
	public void setRemark(String remark) {
	}
	
	public void setCode(String stockCode) {
		this.code = stockCode;
	}
	
	public void setPrice(double lastPrice) {
		this.price = lastPrice;
	}
	
	public void setChange(double priceRise) {
		this.change = priceRise;
	}
	
	public void setCount(int volume) {
		this.count = volume;
	}
	
	public double getChange() {
		return this.change;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public double getPrice() {
		return this.price;
	}

	public String getCode() {
		return this.code;		
	}

}
