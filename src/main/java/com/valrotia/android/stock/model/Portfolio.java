package com.valrotia.android.stock.model;

import java.util.ArrayList;

public class Portfolio
{
	private ArrayList<HoldingPosition> items;
	private PortfolioSummary summary;
	private int count;
	/**
	 * The portfolio kind the screen shows (its tab index).
	 */
	private int type;

	/**
	 * Each holding is updated before the summary, so the summary sums fresh values; items and
	 * summary must both be set or this throws.
	 */
	public void recalculate()
	{
		for(HoldingPosition item:items)
		{
			item.recalcRemainingQuantity();
			item.calcProfitLoss();
			item.calcNetAmount();
		}
		
		summary.calcAccountValue();
		summary.sumHoldingsValue(items);
		summary.calcTotalValue();
		summary.calcNetAssets();
		summary.calcProfitLoss();
		summary.calcDebtRatio();
		summary.sumBuyTotal(items);
		summary.sumSellTotal(items);
	}

	/**
	 * @return the items
	 */
	public ArrayList<HoldingPosition> getItems()
	{
		return items;
	}

	/**
	 * @return the summary
	 */
	public PortfolioSummary getSummary()
	{
		return summary;
	}
	
	/**
	 * 
	 * @return count
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(ArrayList<HoldingPosition> items)
	{
		this.items = items;
	}

	/**
	 * @param summary
	 *            the summary to set
	 */
	public void setSummary(PortfolioSummary summary)
	{
		this.summary = summary;
	}
	
	public void setCount(int count)
	{
		this.count = count;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
