/*
 * Extends StockQuote2 with the quantities, prices, profit figures and display state of one
 * position. Most members only store and return a value. Three profit setters also copy their value
 * into an inherited field, so those inherited fields match the profit figures only while the
 * figures are set through these setters. Quantities are longs, prices and percentages floats, and
 * money totals doubles.
 */
package com.valrotia.android.stock.model;

/**
 * A portfolio position: the quote it is for (code, name, last done, lot size, and the sort
 * orders of StockQuote2's comparators) plus the quantities and prices of the holding.
 */
public class Holding extends StockQuote2
{
	/**
	 * Held as a double, while the quantity fields declared below are longs.
	 */
	private double quantity;

	/**
	 * @return the quantity
	 */
	public double getQuantity()
	{
		return quantity;
	}

	private float referencePrice;
	private double marketValue;
	private double profitLoss;
	private float profitPercent;
	private double realizedProfitLoss;
	private float realizedProfitPercent;
	private float aggrBuyPrice;
	private float aggrSellPrice;
	private float avgBuyPrice;
	private float avgSellPrice;
	private float brokerage;
	private String currency;
	private String paymentType;
	/**
	 * The long quantity fields are independent: no setter here keeps them consistent with each
	 * other, for example available within on-hand.
	 */
	private long quantityOnHand;
	private long quantityAvailable;
	private long quantityFromHolding;
	private long quantityQueuedSell;
	private long quantityShort;
	private long quantitySold;
	private long settledQuantity;
	private long settledQuantityAvailable;
	private int type;
	private boolean expanded;

	public float getReferencePrice()
	{
		return referencePrice;
	}

	public void setReferencePrice(float referencePrice)
	{
		this.referencePrice = referencePrice;
	}

	public double getMarketValue()
	{
		return marketValue;
	}

	public void setMarketValue(double marketValue)
	{
		this.marketValue = marketValue;
	}

	public double getProfitLoss()
	{
		return profitLoss;
	}

	public void setProfitLoss(double profitLoss)
	{
		this.profitLoss = profitLoss;
		setVwap(profitLoss); // the G/L sort (AskPrice comparators) orders by vwap
	}

	public float getProfitPercent()
	{
		return profitPercent;
	}

	public void setProfitPercent(float profitPercent)
	{
		this.profitPercent = profitPercent;
		setNav(profitPercent); // the G/L% sort (BidPrice comparators) orders by nav
	}

	public double getRealizedProfitLoss()
	{
		return realizedProfitLoss;
	}

	public void setRealizedProfitLoss(double realizedProfitLoss)
	{
		this.realizedProfitLoss = realizedProfitLoss;
		// The cast to float rounds large values. For example, 1234567.891 becomes 1234567.875, so
		// two realised totals that differ only in their cents can sort as equal.
		setPeRatio((float) realizedProfitLoss); // the realised G/L sort (PeRatio comparators)
	}

	public float getRealizedProfitPercent()
	{
		return realizedProfitPercent;
	}

	public void setRealizedProfitPercent(float realizedProfitPercent)
	{
		// Only stores the value. Unlike the other three profit setters, it writes no inherited
		// field, so changing it leaves every inherited value as it was.
		this.realizedProfitPercent = realizedProfitPercent;
	}

	public float getAggrBuyPrice()
	{
		return aggrBuyPrice;
	}

	public void setAggrBuyPrice(float aggrBuyPrice)
	{
		this.aggrBuyPrice = aggrBuyPrice;
	}

	public float getAggrSellPrice()
	{
		return aggrSellPrice;
	}

	public void setAggrSellPrice(float aggrSellPrice)
	{
		this.aggrSellPrice = aggrSellPrice;
	}

	public float getAvgBuyPrice()
	{
		return avgBuyPrice;
	}

	public void setAvgBuyPrice(float avgBuyPrice)
	{
		this.avgBuyPrice = avgBuyPrice;
	}

	public float getAvgSellPrice()
	{
		return avgSellPrice;
	}

	public void setAvgSellPrice(float avgSellPrice)
	{
		this.avgSellPrice = avgSellPrice;
	}

	public float getBrokerage()
	{
		return brokerage;
	}

	public void setBrokerage(float brokerage)
	{
		this.brokerage = brokerage;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public String getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(String paymentType)
	{
		this.paymentType = paymentType;
	}

	public long getQuantityOnHand()
	{
		return quantityOnHand;
	}

	public void setQuantityOnHand(long quantityOnHand)
	{
		this.quantityOnHand = quantityOnHand;
	}

	public long getQuantityAvailable()
	{
		return quantityAvailable;
	}

	public void setQuantityAvailable(long quantityAvailable)
	{
		this.quantityAvailable = quantityAvailable;
	}

	public long getQuantityFromHolding()
	{
		return quantityFromHolding;
	}

	public void setQuantityFromHolding(long quantityFromHolding)
	{
		this.quantityFromHolding = quantityFromHolding;
	}

	public long getQuantityQueuedSell()
	{
		return quantityQueuedSell;
	}

	public void setQuantityQueuedSell(long quantityQueuedSell)
	{
		this.quantityQueuedSell = quantityQueuedSell;
	}

	public long getQuantityShort()
	{
		return quantityShort;
	}

	public void setQuantityShort(long quantityShort)
	{
		this.quantityShort = quantityShort;
	}

	public long getQuantitySold()
	{
		return quantitySold;
	}

	public void setQuantitySold(long quantitySold)
	{
		this.quantitySold = quantitySold;
	}

	public long getSettledQuantity()
	{
		return settledQuantity;
	}

	public void setSettledQuantity(long settledQuantity)
	{
		this.settledQuantity = settledQuantity;
	}

	public long getSettledQuantityAvailable()
	{
		return settledQuantityAvailable;
	}

	public void setSettledQuantityAvailable(long settledQuantityAvailable)
	{
		this.settledQuantityAvailable = settledQuantityAvailable;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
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
