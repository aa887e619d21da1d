/*
 * Holds buy, sell, net and total volumes plus a ratio. The buy, sell and net getters share one
 * rule: account 0 returns the stored value, and any other account divides it by deviceType using
 * integer division. getTotalVolume always returns its value unscaled.
 */
package com.valrotia.android.stock.model;

public class VolumeStats
{
	private long buyVolume;
	private long sellVolume;
	private long netVolume;
	private long totalVolume;
	private float ratio;

	/**
	 * For example, buyVolume 2599 with deviceType 100 and account 1 gives 25. A deviceType of 0
	 * with a nonzero account throws ArithmeticException.
	 */
	public long getBuyVolume(int account, int deviceType)
	{
		if( account == 0 )
		{
			return buyVolume;
		}
		else
		{
			return buyVolume / deviceType;
		}
	}

	public float getRatio()
	{
		return ratio;
	}

	public long getSellVolume(int account, int deviceType)
	{
		if( account == 0 )
		{
			return sellVolume;
		}
		else
		{
			return sellVolume / deviceType;
		}
	}

	/**
	 * Takes no scaling arguments, so with a nonzero account its result can differ in scale from
	 * the buy, sell and net getters.
	 */
	public long getTotalVolume()
	{
		return totalVolume;
	}

	/**
	 * Division truncates toward zero, so a negative net volume of -250 with deviceType 100 gives
	 * -2, not -3.
	 */
	public long getNetVolume(int account, int deviceType)
	{
		if( account == 0 )
		{
			return netVolume;
		}
		else
		{
			return netVolume / deviceType;
		}
	}

	public void setBuyVolume(long buyVolume)
	{
		this.buyVolume = buyVolume;
	}

	public void setRatio(float ratio)
	{
		this.ratio = ratio;
	}

	public void setSellVolume(long sellVolume)
	{
		this.sellVolume = sellVolume;
	}

	public void setTotalVolume(long totalVolume)
	{
		this.totalVolume = totalVolume;
	}

	public void setNetVolume(long netVolume)
	{
		this.netVolume = netVolume;
	}
}
