/*
 * Holds the settings of a price alert on top of the quote fields it inherits from StockQuote: a
 * step, a quantity, a price and upper and lower limits, each stored as an int and read back
 * through its own getter.
 */
package com.valrotia.android.stock.model;

public class AlertSetting extends StockQuote {
	
	private int status;
	private int step;
	private int quantity;
	private int price2;
	private int lowerLimit;
	private int upperLimit;
	
	public int getQuantity() {
		return this.quantity;
	}

	public void setRemark(String remark) {
	}

	/**
	 * The price is kept in price2 and is read back in this class only through getPrice2.
	 */
	public void setPrice(int price) {
		this.price2 = price;		
	}

	public void setStep(int step) {
		this.step = step;
	}
	
	public void setUpperLimit(int upperLimit) {
		this.upperLimit = upperLimit;		
	}

	public void setLowerLimit(int lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * The inherited lot-size accessors are overridden to write and read the status field, so
	 * getLotSize returns whatever setLotSize last stored.
	 */
	@Override
	public void setLotSize(int status) {
		this.status = status;
	}
	
	@Override
	public int getLotSize() {
		return this.status;
	}
	
	public int getPrice2() {
		return this.price2;
	}
	
	public int getStep() {
		return this.step;
	}
	
	public int getUpperLimit() {
		return this.upperLimit;
	}
	
	public int getLowerLimit() {
		return this.lowerLimit;
	}

}
