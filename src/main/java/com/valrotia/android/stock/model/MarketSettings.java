/*
 * Holds a price range, an interval, and host and token strings, each with a plain getter and
 * setter. A new instance has both price bounds at 1.0 and an interval of 1.
 */
package com.valrotia.android.stock.model;

import com.valrotia.android.stock.BrokerConfig;

public class MarketSettings
{
	/**
	 * Both bounds default to 1.0, so a new instance has a zero-width range. The setters do not
	 * check that minPrice stays at or below maxPrice.
	 */
	private double	minPrice	= 1.0;
	private double maxPrice	= 1.0;
	private long interval = 1;
	/**
	 * Both initializers call BrokerConfig.getSessionToken() once when the instance is constructed,
	 * so host and token start with whatever that call returned at that moment. setHost and
	 * setToken replace these values.
	 */
	private String host = BrokerConfig.getSessionToken();
	private String token = BrokerConfig.getSessionToken();

	public double getMinPrice()
	{
		return minPrice;
	}

	public double getMaxPrice()
	{
		return maxPrice;
	}

	public long getInterval()
	{
		return interval;
	}

	public String getHost()
	{
		return host;
	}

	public String getToken()
	{
		return token;
	}

	public void setMinPrice(double minPrice)
	{
		this.minPrice = minPrice;
	}

	public void setMaxPrice(double maxPrice)
	{
		this.maxPrice = maxPrice;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setToken(String token)
	{
		this.token = token;
	}
}
