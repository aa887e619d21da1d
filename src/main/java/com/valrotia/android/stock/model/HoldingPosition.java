/*
 * Models one holding or order line for a symbol and works out its profit or loss from cost price,
 * current price, remaining quantity and a multiplier. The caller fills the fields through the
 * setters. It must set the default price before the current price, so that a zero quote can fall
 * back to it. It then refreshes remainingQuantity with recalcRemainingQuantity and runs
 * calcProfitLoss. PortfolioSummary later reads the stored profit, market value, exchange and
 * broker codes and the buy and sell volumes when it totals a list of positions.
 */
package com.valrotia.android.stock.model;

import com.valrotia.android.stock.connect.N2nUtil;

public class HoldingPosition {
	
	private String symbol;
	private float costPrice;
	/**
	 * Scale applied to every profit-or-loss product in calcProfitLoss.
	 */
	private float multiplier;
	private float totalAmount;
	private String name;
	private float profitLoss;
	private String orderType;
	
	/**
	 * Used by PortfolioSummary.sumHoldingsValue as a factor on profitLoss when the exchange and
	 * broker codes differ.
	 */
	private float marketValue;
	private int totalQuantity;
	private int filledQuantity;
	private int remainingQuantity;
	private String brokerCode;
	private boolean active;
	/**
	 * Starts at zero, and is replaced by defaultPrice whenever a zero price is set through
	 * setCurrentPrice.
	 */
	private float currentPrice = 0.00f;
	private float defaultPrice = 0.00f;
	private int buyVolume;
	private int sellVolume;
	private String exchangeCode;
	private int initialQuantity;
	
	private int tradedQuantity;
	

	/**
	 * 
	 * Calculates the profit/loss of the remaining quantity according to the order type
	 *  
	 */
	public void calcProfitLoss() {
		
		// With a null order type, or one other than F or O, the stored profitLoss is left as it
		// was.
		if (this.orderType != null) {
		
			if (orderType.equalsIgnoreCase("F")) {
		
				//Last price would be the close price
				float closePrice = this.currentPrice;				
				// Example: cost 10, current 12, remaining 100, multiplier 1 gives (12 - 10) * 100
				// * 1 = 200; a negative remaining quantity turns the same rise into a loss.
				setProfitLoss((closePrice - this.costPrice) * this.remainingQuantity * multiplier);
				
			} else if (orderType.equalsIgnoreCase("O")) {

				float profitLoss = 0;

				// The option case splits on N2nUtil.isCall for the symbol and on the sign of
				// remainingQuantity; any path that assigns nothing leaves profitLoss at 0.
				if (N2nUtil.isCall(this.symbol)) {

					if (this.remainingQuantity < 0) {

						//Capped at the cost price
						if (this.costPrice - this.currentPrice < this.costPrice) {
							
							// The test costPrice - currentPrice < costPrice holds whenever
							// currentPrice is above zero. Example: cost 5, current 3, remaining
							// -10, multiplier 100 gives 2 * 10 * 100 = 2000, while a current price
							// of 0 takes the else branch for 5 * 10 * 100 = 5000.
							profitLoss = (this.costPrice - this.currentPrice) * Math.abs(this.remainingQuantity) * multiplier;
							
						} else {

							profitLoss = this.costPrice * Math.abs(this.remainingQuantity) * multiplier;
							
						}

					} else {
					
						// Only a current price above cost counts here; otherwise the result stays
						// 0.
						if (this.currentPrice - this.costPrice > 0) {
							
							profitLoss = (this.currentPrice - this.costPrice) * this.remainingQuantity * multiplier;

						}
						
					}				
					
				} else {
					
					if (this.remainingQuantity >= 0) {

						// Mirror of the call case: only a current price below cost counts, e.g.
						// cost 8, current 6, remaining 50, multiplier 1 gives 2 * 50 = 100.
						if (this.currentPrice - this.costPrice < 0) {
							
							profitLoss = (this.costPrice - this.currentPrice) * this.remainingQuantity * multiplier;
							
						}
						
					} else {
														
						//Capped at the cost price
						if (this.currentPrice - this.costPrice < this.costPrice) {
							
							// The test holds while currentPrice is below twice costPrice. Example
							// with cost 4, remaining -5, multiplier 1: current 6 gives 2 * 5 = 10,
							// while current 9 fails the test and gives 4 * 5 = 20.
							profitLoss = (this.currentPrice - this.costPrice) * Math.abs(this.remainingQuantity) * multiplier;
							
						} else {
							
							profitLoss = this.costPrice * Math.abs(this.remainingQuantity) * multiplier;
							
						}
						
					}
					
				}

				setProfitLoss(profitLoss);
				
			}
						
		}
		
	}

	public void calcNetAmount() {
		setNetAmount(this.totalAmount + this.profitLoss);		
	}
	
	public void recalcRemainingQuantity() {
		
		// Example: total 1000 and filled 300 give 700. Filling more than the total makes the value
		// negative, which sends calcProfitLoss into its negative-quantity branches. This must run
		// before calcProfitLoss, which reads only the stored value.
		this.setRemainingQuantity(this.totalQuantity - this.filledQuantity);
		
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the symbol
	 */
	public String getSymbol() {
		return this.symbol;
	}

	/**
	 * @return the currentPrice
	 */
	public float getCurrentPrice() {
		return this.currentPrice;
	}

	/**
	 * @return the profitLoss
	 */
	public float getProfitLoss() {
		return this.profitLoss;
	}

	/**
	 * @return the totalQuantity
	 */
	public int getTotalQuantity() {
		return this.totalQuantity;
	}

	/**
	 * @return the filledQuantity
	 */
	public int getFilledQuantity() {
		return this.filledQuantity;
	}

	/**
	 * @return the remainingQuantity
	 */
	public int getRemainingQuantity() {
		return this.remainingQuantity;
	}

	public void setTotalAmount(float totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setNetAmount(float netAmount) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setProfitLoss(float profitLoss) {
		this.profitLoss = profitLoss;
	}

	public void setTotalQuantity(int totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public void setFilledQuantity(int filledQuantity) {
		this.filledQuantity = filledQuantity;
	}

	public void setRemainingQuantity(int remainingQuantity) {
		this.remainingQuantity = remainingQuantity;
	}

	public void setVolumeLegacy(int quantityLegacy) {
	}

	public void setMultiplier(float multiplier) {
		this.multiplier = multiplier;
	}

	public float getMultiplier() {
		return this.multiplier;
	}
	
	public float getTotalAmount() {
		return this.totalAmount;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setCurrentPriceText(String priceText) {
		// Takes the text after the first '~', or the whole string when there is none, since
		// indexOf then returns -1; e.g. "X~12.5" gives 12.5. Float.valueOf throws
		// NumberFormatException for non-numeric text, and null text throws NullPointerException.
		setCurrentPrice(Float.valueOf(priceText.substring(priceText.indexOf('~') + 1)));
	}

	public void setCurrentPrice(float currentPrice) {
		// A zero price is replaced by the defaultPrice held at this moment. A later
		// setDefaultPrice does not change currentPrice, so set the default first.
		if (currentPrice == 0)	{
			this.currentPrice = this.defaultPrice;
		} else {
			this.currentPrice = currentPrice;
		}
	}

	public void setDefaultPrice(float defaultPrice) {
		this.defaultPrice = defaultPrice;
	}

	public void setBrokerCode(String brokerCode) {
		this.brokerCode = brokerCode;
	}

	public String getBrokerCode() {
		return this.brokerCode;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setMarketValue(float marketValue) {
		this.marketValue = marketValue;
	}

	public float getMarketValue() {
		return this.marketValue;
	}

	public void setCostPrice(float costPrice) {
		this.costPrice = costPrice;
	}

	public float getCostPrice() {
		return this.costPrice;
	}

	/**
	 * PortfolioSummary adds buyVolume to initialQuantity and sellVolume to tradedQuantity when it
	 * builds its buy and sell totals.
	 */
	public void setBuyVolume(int buyVolume) {
		this.buyVolume = buyVolume;
	}

	public void setSellVolume(int sellVolume) {
		this.sellVolume = sellVolume;
	}

	public int getBuyVolume() {
		return this.buyVolume;
	}

	public int getSellVolume() {
		return this.sellVolume;
	}

	/**
	 * Compared with brokerCode, ignoring case, in PortfolioSummary.sumHoldingsValue, which throws
	 * if exchangeCode is null.
	 */
	public void setExchangeCode(String exchangeCode) {
		this.exchangeCode = exchangeCode;
	}

	public String getExchangeCode() {
		return this.exchangeCode;
	}

	public void setTradedQuantity(int tradedQuantity) {
		this.tradedQuantity = tradedQuantity;
	}

	public void setInitialQuantity(int initialQuantity) {
		this.initialQuantity = initialQuantity;
	}

	public int getInitialQuantity() {
		return this.initialQuantity;
	}

	public int getTradedQuantity() {
		return this.tradedQuantity;
	}

	public String getOrderType() {
		return this.orderType;
	}

	private float avgPrice;
	private float closePrice;
	private boolean expanded;

	public float getAvgPrice()
	{
		return avgPrice;
	}

	public void setAvgPrice(float avgPrice)
	{
		this.avgPrice = avgPrice;
	}

	public void setClosePrice(float closePrice)
	{
		this.closePrice = closePrice;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
}
