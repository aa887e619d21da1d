/*
 * Holds one trade's side, quantity, cost price, currency and rate. calculateProfit values the
 * trade against a HoldingPosition's current price, using the same futures and option rules as
 * HoldingPosition.calcProfitLoss, with rate in place of the multiplier.
 */
package com.valrotia.android.stock.model;

import com.valrotia.android.stock.connect.N2nUtil;

public class TradeResult {

	private String currency;
	private float rate;
	private float costPrice;
	private int quantity;
	private float profit;
	private String side;

	/**
	 * 
	 * Calculate profit of this trade against the current price of the position
	 * 
	 * @param pos
	 */
	public void calculateProfit(HoldingPosition pos) {

		float currentPrice = pos.getCurrentPrice();
		int quantity = 0;
		// The cost price is this trade's own, while the current price, symbol and order type come
		// from the position.
		float costPrice = this.costPrice;
		String symbol = pos.getSymbol();
		String direction = pos.getOrderType();
		
		//Signed quantity according to trade side, sell is negative
		if (this.side.equalsIgnoreCase("S"))	{

			// Example: a sell of 100 gives -100. A side other than S or B leaves 0, so every
			// branch yields 0, and a null side throws.
			quantity = -1 * this.quantity;

		} else if (this.side.equalsIgnoreCase("B"))	{

			quantity = this.quantity;

		}

		// A null order type leaves profit unchanged; any other unrecognised type sets it to 0,
		// whereas HoldingPosition keeps its old value in that case.
		if (direction != null) {

			float profit = 0;

			if (direction.equalsIgnoreCase("F")) {

				// Example: sold 100 at cost 10, current 8, rate 1 gives (8 - 10) * -100 * 1 = 200.
				profit = (currentPrice - costPrice) * quantity * this.rate;

			} else if (direction.equalsIgnoreCase("O")) {

				if (N2nUtil.isCall(symbol)) {

					if (quantity >= 0) {

						if (currentPrice - costPrice > 0) {

							// Example: bought 10 at cost 2, current 3, rate 100 gives 1000; at or
							// below cost the profit stays 0.
							profit = (currentPrice - costPrice) * quantity * this.rate;

						}

					} else {

						//Capped at the cost price
						if (costPrice - currentPrice < costPrice) {

							// The test holds while currentPrice is above zero; otherwise the full
							// cost price times quantity and rate is used.
							profit = (costPrice - currentPrice) * Math.abs(quantity) * this.rate;

						} else {

							profit = costPrice * Math.abs(quantity) * this.rate;

						}

					}

				} else {

					if (quantity >= 0) {

						if (currentPrice - costPrice < 0) {

							profit = (costPrice - currentPrice) * quantity * this.rate;

						}

					} else {

						//Capped at the cost price
						if (currentPrice - costPrice < costPrice) {

							// The test holds while currentPrice is below twice costPrice; e.g.
							// cost 4, current 9, sold 5, rate 1 fails it and gives 4 * 5 = 20.
							profit = (currentPrice - costPrice) * Math.abs(quantity) * this.rate;

						} else {

							profit = costPrice * Math.abs(quantity) * this.rate;

						}

					}

				}

			}

			this.profit = profit;

		}

	}

	public String getCurrency() {
		return currency;
	}

	public float getCostPrice() {
		return costPrice;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getSide() {
		return side;
	}

	public float getProfit() {
		return profit;
	}

	public void setLotSize(int lotSize) {
	}

	public void setExchange(String exchange) {
	}

	public void setProfit(float profit) {
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setCostPrice(float costPrice) {
		this.costPrice = costPrice;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}
}
