/*
 * Holds one snapshot of price statistics for an instrument: open, high, low and close, bid and
 * ask, limits, VWAP, settlement prices, and done buy and sell values. Every setter overwrites one
 * field and every getter returns it. No method derives one value from another, so the fields are
 * only as consistent as the code that fills them. The ignore* methods accept a value and store
 * nothing.
 */
package com.valrotia.android.stock.model;

import java.util.Date;

public class PriceStats
{
	private double open;
	private double high;
	private double low;
	private double close;
	private double preClose;
	private double avg;

	/**
	 * bid and bidPrice are separate fields with separate setters; setting one leaves the other
	 * unchanged.
	 */
	private double bid;
	private double ask;
	private double bidPrice;
	/**
	 * ratio and deltaRatio are floats, while the prices and volumes around them are doubles.
	 */
	private float ratio;
	private double bidVolume;
	private double askVolume;
	private double changeValue;
	private double turnover;
	private double limitUp;
	private double limitDown;
	private double vwap;
	private double lastPrice;
	private double amount;
	private double upperBound;
	private double totalValue;
	private float deltaRatio;
	private double settle;
	private double prevSettle;

	public void setHigh(double high)
	{
		this.high = high;
	}

	public void setLow(double low)
	{
		this.low = low;
	}

	public void setClose(double close)
	{
		this.close = close;
	}

	public void setPreClose(double preClose)
	{
		this.preClose = preClose;
	}

	public void setAvg(double avg)
	{
		this.avg = avg;
	}

	public void setBid(double bid)
	{
		this.bid = bid;
	}

	/**
	 * Accepts a value and stores nothing, as ignoreDouble, ignoreDate and ignoreString2 also do.
	 */
	public void ignoreString(String symbol)
	{}

	public void ignoreDouble(double last)
	{}

	/**
	 * Stores its argument into ask, the field that getAsk returns.
	 */
	public void setAsk(double offer)
	{
		this.ask = offer;
	}

	public void setBidPrice(double bidPrice)
	{
		this.bidPrice = bidPrice;
	}

	public void setRatio(float ratio)
	{
		this.ratio = ratio;
	}

	public void setBidVolume(double bidVolume)
	{
		this.bidVolume = bidVolume;
	}

	public void setAskVolume(double askVolume)
	{
		this.askVolume = askVolume;
	}

	/**
	 * The change is stored as given. It is not computed from close and preClose here, so it can
	 * disagree with them.
	 */
	public void setChangeValue(double chg)
	{
		this.changeValue = chg;
	}

	public void setTurnover(double turnover)
	{
		this.turnover = turnover;
	}

	public void ignoreDate(Date date)
	{}

	public void setLimitUp(double limitUp)
	{
		this.limitUp = limitUp;
	}

	public void setLimitDown(double limitDown)
	{
		this.limitDown = limitDown;
	}

	public void setVwap(double vwap)
	{
		this.vwap = vwap;
	}

	public void setLastPrice(double lastPrice)
	{
		this.lastPrice = lastPrice;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setUpperBound(double upperbound)
	{
		this.upperBound = upperbound;
	}

	public void setTotalValue(double totalValue)
	{
		this.totalValue = totalValue;
	}

	public void setDeltaRatio(float deltaRatio)
	{
		this.deltaRatio = deltaRatio;
	}

	public void setSettle(double settlePrice)
	{
		this.settle = settlePrice;
	}

	public void setPrevSettle(double prevSettle)
	{
		this.prevSettle = prevSettle;
	}

	public double getOpen()
	{
		return this.open;
	}

	public double getHigh()
	{
		return this.high;
	}

	public double getLow()
	{
		return this.low;
	}

	public double getClose()
	{
		return this.close;
	}

	public double getPreClose()
	{
		return this.preClose;
	}

	public double getAvg()
	{
		return this.avg;
	}

	public double getBid()
	{
		return this.bid;
	}

	public double getAsk()
	{
		return this.ask;
	}

	public double getBidPrice()
	{
		return this.bidPrice;
	}

	public float getRatio()
	{
		return this.ratio;
	}

	public double getBidVolume()
	{
		return this.bidVolume;
	}

	public double getAskVolume()
	{
		return this.askVolume;
	}

	public double getChangeValue()
	{
		return this.changeValue;
	}

	public double getTurnover()
	{
		return this.turnover;
	}

	public double getLimitUp()
	{
		return this.limitUp;
	}

	public double getLimitDown()
	{
		return this.limitDown;
	}

	public double getVwap()
	{
		return this.vwap;
	}

	public double getLastPrice()
	{
		return this.lastPrice;
	}

	public double getAmount()
	{
		return this.amount;
	}

	public double getUpperBound()
	{
		return this.upperBound;
	}

	public double getTotalValue()
	{
		return this.totalValue;
	}

	public float getDeltaRatio()
	{
		return this.deltaRatio;
	}

	public double getSettle()
	{
		return this.settle;
	}

	public double getPrevSettle()
	{
		return this.prevSettle;
	}

	public void setOpen(double open)
	{
		this.open = open;
	}

	public void ignoreString2(String string)
	{}

	/**
	 * These fields start as null or 0 until their setters run.
	 */
	private String stockCode;
	private float fluctuationLimit;
	private Date lastUpdate;
	private double doneBuy;
	private double doneSell;

	public void setStockCode(String stockCode)
	{
		this.stockCode = stockCode;
	}

	public void setFluctuationLimit(float fluctuationLimit)
	{
		this.fluctuationLimit = fluctuationLimit;
	}

	/**
	 * Keeps the caller's Date object itself. Date is mutable, so later changes the caller makes to
	 * it also change this snapshot.
	 */
	public void setLastUpdate(Date lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	public void setDoneBuy(double doneBuy)
	{
		this.doneBuy = doneBuy;
	}

	public void setDoneSell(double doneSell)
	{
		this.doneSell = doneSell;
	}

	/**
	 * Returns 0.0 until setDoneBuy has run; getDoneSell behaves the same way.
	 */
	public double getDoneBuy()
	{
		return doneBuy;
	}

	public double getDoneSell()
	{
		return doneSell;
	}
}
