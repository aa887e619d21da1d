/*
 * Holds one instrument quote (code, symbol, name, prices, volume, rank and flags) and derives
 * change figures from the current price and the previous close. getPrice falls back to prevClose
 * when no price is set, and getChange and getChangeRate are built on it, so a quote with no price
 * counts as unchanged. Four static lists collect price, value, time and volume samples shared by
 * all instances. Static helpers read and write string preferences in the "MyPref"
 * SharedPreferences file.
 */
package com.valrotia.android.stock.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StockQuote implements Comparable<StockQuote>
{
	/**
	 * These lists are static, so addPrice, addValue, addTime and addVolume append to the same
	 * lists whichever instance calls them. They are plain ArrayLists with no synchronization.
	 */
	public static List<Float> priceHistory = new ArrayList<Float>();
	public static List<Float> valueHistory = new ArrayList<Float>();
	public static List<Long> timeHistory = new ArrayList<Long>();
	public static List<Long> volumeHistory = new ArrayList<Long>();

	public String getTradeStatus()
	{
		return tradeStatus;
	}

	public String getCode()
	{
		return this.code;
	}

	/**
	 * When truncated is true, drops everything from the last dot onward, e.g. "ABC.X.Y" becomes
	 * "ABC.X". A code without a dot, or a call with truncated false, returns the code unchanged. A
	 * null code throws only when truncated is true.
	 */
	public String getDisplayCode(boolean truncated)
	{
		if (truncated)
		{
			if (code.indexOf(".") != -1)
			{
				return code.substring(0, code.lastIndexOf("."));
			}
		}
		return this.code;
	}

	public String getSymbol()
	{
		return this.symbol;
	}

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public double getTurnover()
	{
		return this.turnover;
	}

	public long getVolume()
	{
		return volume;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public boolean isFavorite()
	{
		return favorite;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMarket(String market)
	{
		this.market = market;
	}

	public void setIndustry(String industry)
	{
		this.industry = industry;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public void setHigh(float high)
	{
		this.high = high;
	}

	public void setFavorite(boolean favorite)
	{
		this.favorite = favorite;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public void setLotSize(int lotSize)
	{
		this.lotSize = lotSize;
	}

	public void setPrevClose(float previousClose)
	{
		this.prevClose = previousClose;
	}

	public void ignoreFloat1(float templateHigh)
	{}

	public void ignoreFloat2(float templateLow)
	{}

	public void ignoreFloat3(float templateOpen)
	{}

	public void ignoreLong1(long templateTime)
	{}

	public void ignoreLong2(long sequence)
	{}

	public void ignoreLong3(long template)
	{}

	public void ignoreFloat4(float templateRate)
	{}

	public void ignoreFloat5(float templateTrend)
	{}

	public void ignoreFloat6(float templateTurnover)
	{}

	public void ignoreLong4(long templateVolume)
	{}

	public void ignoreLong5(long template)
	{}

	public void ignoreLong6(long template)
	{}

	public void setPrice(float price)
	{
		this.price = price;
	}

	public void setRank(int rank)
	{
		this.rank = rank;
	}

	public void setLow(float low)
	{
		this.low = low;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * Returns a fraction, not a percent: a price of 11 over a prevClose of 10 gives 0.1. A
	 * prevClose of 0 returns 0 instead of dividing by zero.
	 */
	public float getChangeRate()
	{
		if (prevClose != 0)
			return (getPrice() - prevClose) / prevClose;
		else
			return 0.0f;
	}

	public void addValue(float value)
	{
		valueHistory.add(value);
	}

	public String getName()
	{
		return this.name;
	}

	public void addVolume(long volume)
	{
		volumeHistory.add(volume);
	}

	public String getMarket()
	{
		return this.market;
	}

	public void addPrice(float price)
	{
		priceHistory.add(price);
	}

	public void addTime(long time)
	{
		timeHistory.add(time);
	}

	public String getIndustry()
	{
		return this.industry;
	}

	public void setMarketValue(float marketCapital)
	{
		this.marketValue = marketCapital;
	}

	public float getHigh()
	{
		return high;
	}

	public void setOpen(float open)
	{
		this.open = open;
	}

	public String getCategory()
	{
		return category;
	}

	public void setTradeStatus(String tradeStatus)
	{
		this.tradeStatus = tradeStatus;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getLotSize()
	{
		return lotSize;
	}

	public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}

	public float getPrevClose()
	{
		return prevClose;
	}

	/**
	 * A price of exactly 0 means no price has been set, so prevClose is returned instead. For
	 * example, price 0 with prevClose 10 gives 10, and getChange then reports 0.
	 */
	public float getPrice()
	{
		if (price != 0)
			return price;
		else
			return prevClose;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public int getRank()
	{
		return rank;
	}

	public void setTurnover(double turnover)
	{
		this.turnover = turnover;
	}

	public float getLow()
	{
		return low;
	}

	public void setVolume(long volume)
	{
		this.volume = volume;
	}

	public int getSequence()
	{
		return sequence;
	}

	public float getMarketValue()
	{
		return marketValue;
	}

	public float getOpen()
	{
		return open;
	}

	private String symbol;
	private String name;
	private String code;
	private String market;
	private long timestamp;
	private float high;
	private float low;
	private float open;
	private float price;
	private int rank;
	private long volume;
	private double turnover;
	private float marketValue;
	private float prevClose;
	private int lotSize;
	private String category;
	private boolean suspended;
	private String tradeStatus;
	private int sequence;
	private boolean favorite = false;

	private String industry;

	/**
	 * Uses getPrice, so the previous-close fallback applies here too. A prevClose of 0 gives 0.
	 */
	public float getChange()
	{
		if (prevClose != 0)
			return getPrice() - prevClose;
		else
			return 0.0f;
	}

	/**
	 * Compares the effective price (after the fallback), high, low and timestamp using exact != on
	 * floats. Volume, name and all other fields are ignored. other must be non-null.
	 */
	public boolean hasChanged(StockQuote other)
	{
		return getPrice() != other.getPrice() || high != other.getHigh() || low != other.getLow() || timestamp != other.getTimestamp();
	}

	/**
	 * Orders quotes by symbol in case-sensitive string order; a null symbol on either side throws.
	 */
	@Override
	public int compareTo(StockQuote o)
	{
		return symbol.compareTo(o.symbol);
	}

	/**
	 * Each comparison computes the rate again, so both the order and the ties follow getPrice's
	 * fallback. The Desc variants below swap the operands so that larger values come first.
	 */
	public static class ChangeRateAscComparator implements Comparator<StockQuote>
	{
		public int compare(StockQuote o1, StockQuote o2)
		{
			return o1.getChangeRate() > o2.getChangeRate() ? 1 : (o1.getChangeRate() < o2.getChangeRate() ? -1 : 0);
		}
	}

	public static class ChangeRateDescComparator implements Comparator<StockQuote>
	{

		public int compare(StockQuote o1, StockQuote o2)
		{
			return o2.getChangeRate() > o1.getChangeRate() ? 1 : (o2.getChangeRate() < o1.getChangeRate() ? -1 : 0);
		}
	}

	public static class ChangeAscComparator implements Comparator<StockQuote>
	{

		public int compare(StockQuote o1, StockQuote o2)
		{
			return o1.getChange() > o2.getChange() ? 1 : (o1.getChange() < o2.getChange() ? -1 : 0);
		}
	}

	public static class ChangeDescComparator implements Comparator<StockQuote>
	{

		public int compare(StockQuote o1, StockQuote o2)
		{
			return o2.getChange() > o1.getChange() ? 1 : (o2.getChange() < o1.getChange() ? -1 : 0);
		}
	}

	/**
	 * Puts the highest volume first, because it returns 1 when arg1's volume is larger.
	 */
	public static class VolumeComparator implements Comparator<StockQuote>
	{
		@Override
		public int compare(StockQuote arg0, StockQuote arg1)
		{
			return arg1.volume > arg0.volume ? 1 : (arg1.volume < arg0.volume ? -1 : 0);
		}
	}

	/**
	 * Orders by name, not by code, in case-sensitive string order; a null name throws.
	 */
	public static class CodeComparator implements Comparator<StockQuote>
	{
		@Override
		public int compare(StockQuote lhs, StockQuote rhs)
		{
			return lhs.name.compareTo(rhs.name);
		}
	}

	/**
	 * Returns "" both when the key is absent and when "" is the stored value. A key stored with a
	 * non-String value makes getString throw ClassCastException.
	 */
	public static String getPref(Context context, String keyName)
	{
		SharedPreferences prefs = context.getSharedPreferences("MyPref", context.MODE_PRIVATE);
		if (prefs.contains(keyName))
		{
			return prefs.getString(keyName, "");
		}
		return "";
	}

	/**
	 * The value comes before the key in this method's parameters. commit writes the preference to
	 * storage on the calling thread before it returns.
	 */
	public static void setPref(Context context, String value, String keyName)
	{
		SharedPreferences prefs = context.getSharedPreferences("MyPref", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyName, value);
		editor.commit();
	}

	/**
	 * Compares the full codes from getDisplayCode(false), ignoring case, rather than names.
	 * nameDescending swaps the two operands.
	 */
	public static final Comparator<StockQuote> nameAscending = new Comparator<StockQuote>()
	{
		public int compare(StockQuote x, StockQuote y)
		{
			return x.getDisplayCode(false).compareToIgnoreCase(y.getDisplayCode(false));
		}
	};

	public static final Comparator<StockQuote> nameDescending = new Comparator<StockQuote>()
	{
		public int compare(StockQuote x, StockQuote y)
		{
			return y.getDisplayCode(false).compareToIgnoreCase(x.getDisplayCode(false));
		}
	};

	private long trades;
	private int depthLevel;
	private String note;
	private boolean expanded;

	public long getTrades()
	{
		return trades;
	}

	public void setTrades(long trades)
	{
		this.trades = trades;
	}

	public void setDepthLevel(int depthLevel)
	{
		this.depthLevel = depthLevel;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	/**
	 * The name to show, or the code (without its market suffix when truncated) when the quote
	 * carries no name.
	 */
	public String getDisplayName(boolean truncated)
	{
		if (name != null && name.length() > 0)
			return name;
		return getDisplayCode(truncated);
	}

	/**
	 * True when both quotes are for the same symbol code (the streamed quotes carry no other code);
	 * prices are not compared.
	 */
	public boolean matches(StockQuote other)
	{
		return other != null && symbol != null && symbol.equals(other.symbol);
	}
}
