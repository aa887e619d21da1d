/*
 * Holds one stock record that combines listing data (symbol, names, market, sector, ISIN, prices,
 * volumes, dates) with order data (order numbers, prices, quantities, status, trigger and
 * validity). The accessors store and return fields without checks, and Date fields are kept as the
 * caller's objects. The nested comparators sort records by dateKey, by symbol or by name. The two
 * date comparators parse every record's dateKey on each comparison, so a single malformed key in a
 * list makes the whole sort throw.
 */
package com.valrotia.android.stock.model;

import java.util.Comparator;
import java.util.Date;

public class StockDetail
{
	private String type;
	private String category;
	private String industry;
	private String summary;
	/**
	 * For the date comparators, dateKey must contain at least two dot-separated groups of digits;
	 * parseDateKey describes exactly what it accepts.
	 */
	private String dateKey;
	private String url;
	private long time;
	private String name;
	private String shortName;
	private String market;
	private String remark;
	private String note;
	private String image;
	private String reference;
	private String currency;
	private long updateTime;
	private String symbol;
	private String fullName;
	private String tagline;
	private long quantity;
	private long volume;
	private float ratio;
	private long amount;
	private String sector;
	private String isin;
	private boolean active;
	private double rate;
	/**
	 * lotCount and lotSize (declared below) are separate fields; setting one leaves the other
	 * unchanged.
	 */
	private int lotCount;
	private float changePercent;
	private float change;
	private double closePrice;
	private long count;
	/**
	 * Stored as the caller's Date object, so later changes the caller makes to that object show up
	 * in this record.
	 */
	private Date expiry;
	private String exchange;
	private Date publishDate;

	public Date getPublishDate()
	{
		return publishDate;
	}

	public void setPublishDate(Date publishDate)
	{
		this.publishDate = publishDate;
	}

	public String getExchange()
	{
		return exchange;
	}

	public void setExchange(String exchange)
	{
		this.exchange = exchange;
	}

	public Date getExpiry()
	{
		return expiry;
	}

	public void setExpiry(Date expiry)
	{
		this.expiry = expiry;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount(long count)
	{
		this.count = count;
	}

	public double getClosePrice()
	{
		return closePrice;
	}

	public void setClosePrice(double closePrice)
	{
		this.closePrice = closePrice;
	}

	public float getChange()
	{
		return change;
	}

	public void setChange(float change)
	{
		this.change = change;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public float getChangePercent()
	{
		return changePercent;
	}

	public void setChangePercent(float changePercent)
	{
		this.changePercent = changePercent;
	}

	public int getLotCount()
	{
		return lotCount;
	}

	public void setLotCount(int lotCount)
	{
		this.lotCount = lotCount;
	}

	public double getRate()
	{
		return rate;
	}

	public void setRate(double rate)
	{
		this.rate = rate;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public long getVolume()
	{
		return volume;
	}

	public void setVolume(long volume)
	{
		this.volume = volume;
	}

	public long getAmount()
	{
		return amount;
	}

	public void setAmount(long amount)
	{
		this.amount = amount;
	}

	public float getRatio()
	{
		return ratio;
	}

	public void setRatio(float ratio)
	{
		this.ratio = ratio;
	}

	public String getDateKey()
	{
		return dateKey;
	}

	public void setDateKey(String dateKey)
	{
		this.dateKey = dateKey;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getShortName()
	{
		return shortName;
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	/**
	 * Returns the value stored by setIsin.
	 */
	public String getIsinCode()
	{
		return isin;
	}

	public void setIsin(String isin)
	{
		this.isin = isin;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getMarket()
	{
		return market;
	}

	public void setMarket(String market)
	{
		this.market = market;
	}

	public String getSector()
	{
		return sector;
	}

	public void setSector(String sector)
	{
		this.sector = sector;
	}

	public String getIndustry()
	{
		return industry;
	}

	public void setIndustry(String industry)
	{
		this.industry = industry;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}

	public String getTagline()
	{
		return tagline;
	}

	public void setTagline(String tagline)
	{
		this.tagline = tagline;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(long updateTime)
	{
		this.updateTime = updateTime;
	}

	/**
	 * Splits on literal dots; the regex escapes the dot because a bare "." would match every
	 * character. It then joins the first two parts and parses them as one number, e.g. "12.34.56"
	 * gives 1234, and any parts after the second are dropped. Because the parts are joined without
	 * padding, "1.23" and "12.3" both give 123 and therefore compare equal. A key with no dot
	 * throws ArrayIndexOutOfBoundsException, a non-numeric part throws NumberFormatException, and
	 * a null key throws NullPointerException.
	 */
	public static long parseDateKey(String dateKey)
	{
		String[] arr = dateKey.split("\\.");
		return Long.parseLong(arr[0] + arr[1]);
	}

	/**
	 * Sorts larger parsed keys first: it returns 1 when arg1's key is greater, so arg0 goes after
	 * arg1. For example, keys parsing to 1234 and 1299 sort as 1299, then 1234. It compares the
	 * two longs rather than subtracting them, so the result cannot overflow.
	 */
	public static class DateKeyDescComparator implements Comparator<StockDetail>
	{
		@Override
		public int compare(StockDetail arg0, StockDetail arg1)
		{
			long d1 = StockDetail.parseDateKey(arg0.dateKey);
			long d2 = StockDetail.parseDateKey(arg1.dateKey);
			return d2 > d1 ? 1 : (d2 < d1 ? -1 : 0);
		}
	}

	/**
	 * The mirror of the descending comparator: smaller parsed keys come first, and equal keys
	 * return 0, leaving their order to the sort's stability.
	 */
	public static class DateKeyAscComparator implements Comparator<StockDetail>
	{
		@Override
		public int compare(StockDetail arg0, StockDetail arg1)
		{
			long d1 = StockDetail.parseDateKey(arg0.dateKey);
			long d2 = StockDetail.parseDateKey(arg1.dateKey);
			return d1 > d2 ? 1 : (d1 < d2 ? -1 : 0);
		}
	}

	/**
	 * Reverse lexical order of the symbol (stock code); a null symbol throws.
	 */
	public static class UrlDescComparator implements Comparator<StockDetail>
	{
		@Override
		public int compare(StockDetail arg0, StockDetail arg1)
		{
			return arg1.symbol.compareTo(arg0.symbol);
		}
	}

	/**
	 * Uses String.compareTo on symbol, which compares character codes, so uppercase letters sort
	 * before lowercase ones. A null symbol on either side throws.
	 */
	public static class UrlAscComparator implements Comparator<StockDetail>
	{
		@Override
		public int compare(StockDetail arg0, StockDetail arg1)
		{
			return arg0.symbol.compareTo(arg1.symbol);
		}
	}

	/**
	 * Lexical order of the name; a null name throws.
	 */
	public static class ImageComparator implements Comparator<StockDetail>
	{
		@Override
		public int compare(StockDetail arg0, StockDetail arg1)
		{
			return arg0.name.compareTo(arg1.name);
		}
	}

	private String accountNo;
	private String action;
	private String branchCode;
	private int cancellable;
	private long disclosedQuantity;
	private String fixedOrderNo;
	/**
	 * matchedPrice and orderPrice are floats, while matchedValue and orderValue are doubles.
	 */
	private float matchedPrice;
	private long matchedQuantity;
	private double matchedValue;
	private long minimumQuantity;
	private Date orderDate;
	private String orderNo;
	private float orderPrice;
	private String orderSource;
	private double orderValue;
	private String paymentCurrency;
	private String paymentType;
	private long tradedAmount;
	private long amendAmount;
	private String statusCode;
	private String statusText;
	private float stopLimitPrice;
	private String ticketNo;
	private String triggerDirection;
	private String triggerPriceType;
	private String validity;
	private Date updateDate;
	private String visibleIndex;
	private boolean expanded;
	private int lotSize;
	private long cancelledQuantity;
	private String orderSubType;

	public String getAccountNo()
	{
		return accountNo;
	}

	public void setAccountNo(String accountNo)
	{
		this.accountNo = accountNo;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setBranchCode(String branchCode)
	{
		this.branchCode = branchCode;
	}

	public void setCancellable(int cancellable)
	{
		this.cancellable = cancellable;
	}

	public long getDisclosedQuantity()
	{
		return disclosedQuantity;
	}

	public void setDisclosedQuantity(long disclosedQuantity)
	{
		this.disclosedQuantity = disclosedQuantity;
	}

	public String getFixedOrderNo()
	{
		return fixedOrderNo;
	}

	public void setFixedOrderNo(String fixedOrderNo)
	{
		this.fixedOrderNo = fixedOrderNo;
	}

	/**
	 * Returns dateKey, the same field that getDateKey returns, and setLastUpdated overwrites it.
	 * The date comparators therefore see whichever of setDateKey or setLastUpdated ran last.
	 */
	public String getLastUpdated()
	{
		return dateKey;
	}

	public void setLastUpdated(String lastUpdated)
	{
		this.dateKey = lastUpdated;
	}

	public float getMatchedPrice()
	{
		return matchedPrice;
	}

	public void setMatchedPrice(float matchedPrice)
	{
		this.matchedPrice = matchedPrice;
	}

	public long getMatchedQuantity()
	{
		return matchedQuantity;
	}

	public void setMatchedQuantity(long matchedQuantity)
	{
		this.matchedQuantity = matchedQuantity;
	}

	public double getMatchedValue()
	{
		return matchedValue;
	}

	public void setMatchedValue(double matchedValue)
	{
		this.matchedValue = matchedValue;
	}

	public long getMinimumQuantity()
	{
		return minimumQuantity;
	}

	public void setMinimumQuantity(long minimumQuantity)
	{
		this.minimumQuantity = minimumQuantity;
	}

	/**
	 * Returns the stored Date object itself, so a caller that modifies it also changes this
	 * record.
	 */
	public Date getOrderDate()
	{
		return orderDate;
	}

	public void setOrderDate(Date orderDate)
	{
		this.orderDate = orderDate;
	}

	public String getOrderNo()
	{
		return orderNo;
	}

	public void setOrderNo(String orderNo)
	{
		this.orderNo = orderNo;
	}

	public float getOrderPrice()
	{
		return orderPrice;
	}

	public void setOrderPrice(float orderPrice)
	{
		this.orderPrice = orderPrice;
	}

	public String getOrderSource()
	{
		return orderSource;
	}

	public void setOrderSource(String orderSource)
	{
		this.orderSource = orderSource;
	}

	public double getOrderValue()
	{
		return orderValue;
	}

	public void setOrderValue(double orderValue)
	{
		this.orderValue = orderValue;
	}

	public String getPaymentCurrency()
	{
		return paymentCurrency;
	}

	public void setPaymentCurrency(String paymentCurrency)
	{
		this.paymentCurrency = paymentCurrency;
	}

	public String getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(String paymentType)
	{
		this.paymentType = paymentType;
	}

	public void setTradedAmount(long tradedAmount)
	{
		this.tradedAmount = tradedAmount;
	}

	public void setAmendAmount(long amendAmount)
	{
		this.amendAmount = amendAmount;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public float getStopLimitPrice()
	{
		return stopLimitPrice;
	}

	public void setStopLimitPrice(float stopLimitPrice)
	{
		this.stopLimitPrice = stopLimitPrice;
	}

	public String getTicketNo()
	{
		return ticketNo;
	}

	public void setTicketNo(String ticketNo)
	{
		this.ticketNo = ticketNo;
	}

	public String getTriggerDirection()
	{
		return triggerDirection;
	}

	public String getTriggerPriceType()
	{
		return triggerPriceType;
	}

	public String getValidity()
	{
		return validity;
	}

	public void setValidity(String validity)
	{
		this.validity = validity;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public void setVisibleIndex(String visibleIndex)
	{
		this.visibleIndex = visibleIndex;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	public int getLotSize()
	{
		return lotSize;
	}

	public long getCancelledQuantity()
	{
		return cancelledQuantity;
	}

	public String getOrderSubType()
	{
		return orderSubType;
	}
}
