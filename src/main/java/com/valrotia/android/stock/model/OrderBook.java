/*
 * Aggregates two lists of TradeResult entries, main and extra, into per-side quantity counts,
 * amounts and average prices, and sums the profit of the extra entries. The getters return only
 * what the last recalculate call stored, so call recalculate after setMainEntries or
 * setExtraEntries and before reading. Both lists must be non-null when recalculate runs, or its
 * loops throw NullPointerException.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;

public class OrderBook
{
	private int buyCount;
	private int extraBuyCount;
	private int sellCount;
	private int extraSellCount;
	private float avgBuyPrice;
	private float avgSellPrice;
	private float extraAvgBuyPrice;
	private float extraAvgSellPrice;

	private float buyAmount;
	private float sellAmount;
	private float extraBuyAmount;
	private float extraSellAmount;
	private float totalExtra;

	private ArrayList<TradeResult> mainEntries;
	private ArrayList<TradeResult> extraEntries;

	/**
	 * Resets all totals, then adds each entry's quantity and cost times quantity to its side. The
	 * side is matched to "S" or "B" ignoring case; any other side is skipped, and a null side
	 * throws. Example: buys of 100 at 2.0 and 50 at 2.6 give buyCount 150, buyAmount 330 and
	 * avgBuyPrice 2.2.
	 */
	public void recalculate(HoldingPosition p)
	{
		// Main Entry
		buyCount = 0;
		sellCount = 0;
		buyAmount = 0;
		sellAmount = 0;
		avgBuyPrice = 0;
		avgSellPrice = 0;

		for (TradeResult entry : mainEntries)
		{
			if (entry.getSide().equalsIgnoreCase( "S" ))
			{
				sellCount += entry.getQuantity();
				sellAmount += entry.getCostPrice() * entry.getQuantity();
			}
			else if (entry.getSide().equalsIgnoreCase( "B" ))
			{
				buyCount += entry.getQuantity();
				buyAmount += entry.getCostPrice() * entry.getQuantity();
			}
		}

		// The average stays 0 unless both the amount and the count are nonzero. Dividing by a zero
		// count would yield Infinity or NaN instead.
		if (buyAmount != 0 && buyCount != 0)
			avgBuyPrice = buyAmount / buyCount;

		if (sellAmount != 0 && sellCount != 0)
			avgSellPrice = sellAmount / sellCount;

		// Extra Entry
		extraBuyCount = 0;
		extraSellCount = 0;
		extraBuyAmount = 0;
		extraSellAmount = 0;
		extraAvgBuyPrice = 0;
		extraAvgSellPrice = 0;
		totalExtra = 0;

		for (TradeResult entry : extraEntries)
		{
			if (entry.getSide().equalsIgnoreCase( "S" ))
			{
				extraSellCount += entry.getQuantity();
				extraSellAmount += entry.getCostPrice() * entry.getQuantity();
			}
			else if (entry.getSide().equalsIgnoreCase( "B" ))
			{
				extraBuyCount += entry.getQuantity();
				extraBuyAmount += entry.getCostPrice() * entry.getQuantity();
			}

			// calculateProfit runs before getProfit is read, so each extra entry adds a profit
			// freshly computed for position p. Main entries contribute nothing to totalExtra.
			entry.calculateProfit( p );
			totalExtra += entry.getProfit();
		}

		if (extraBuyAmount != 0 && extraBuyCount != 0)
			extraAvgBuyPrice = extraBuyAmount / extraBuyCount;

		if (extraSellAmount != 0 && extraSellCount != 0)
			extraAvgSellPrice = extraSellAmount / extraSellCount;

	}

	public float getAvgBuyPrice()
	{
		return avgBuyPrice;
	}

	public float getExtraAvgBuyPrice()
	{
		return extraAvgBuyPrice;
	}

	public float getAvgSellPrice()
	{
		return avgSellPrice;
	}

	public float getExtraAvgSellPrice()
	{
		return extraAvgSellPrice;
	}

	public ArrayList<TradeResult> getMainEntries()
	{
		return mainEntries;
	}

	public ArrayList<TradeResult> getExtraEntries()
	{
		return extraEntries;
	}

	public int getBuyCount()
	{
		return buyCount;
	}

	public int getExtraBuyCount()
	{
		return extraBuyCount;
	}

	public int getSellCount()
	{
		return sellCount;
	}

	public int getExtraSellCount()
	{
		return extraSellCount;
	}

	public float getTotalExtra()
	{
		return totalExtra;
	}

	public void setMainEntries(ArrayList<TradeResult> mainEntries)
	{
		this.mainEntries = mainEntries;
	}

	public void setExtraEntries(ArrayList<TradeResult> extraEntries)
	{
		this.extraEntries = extraEntries;
	}
}
