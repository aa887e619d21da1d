/*
 * Holds one trade: code, price, count, volume, side, kind, flag, note and date, with plain
 * accessors. getVolume returns the stored volume unchanged when its first argument is 0, and
 * divides it by its second argument otherwise.
 */
package com.valrotia.android.stock.model;

import java.util.Date;

public class TradeRecord
{
	private String code;
	private char flag;
	private float price;
	private int count;
	private long volume;
	private String note;
	private char kind;

	private Date date;
	private char side;

	public String getCode()
	{
		return this.code;
	}

	public char getFlag()
	{
		return this.flag;
	}

	public float getPrice()
	{
		return this.price;
	}

	public int getCount()
	{
		return this.count;
	}

	public String getNote()
	{
		return this.note;
	}

	public char getKind()
	{
		return this.kind;
	}

	public Date getDate()
	{
		return date;
	}

	public char getSide()
	{
		return side;
	}

	/**
	 * For account 0, returns the raw volume. Otherwise it divides by deviceType using long
	 * division, which truncates toward zero, e.g. volume 1050 with deviceType 100 gives 10. A
	 * deviceType of 0 with a nonzero account throws ArithmeticException.
	 */
	public long getVolume(int account, int deviceType)
	{
		if( account == 0 )
		{
			return volume;
		}
		else
		{
			return volume / deviceType;
		}
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setFlag(char flag)
	{
		this.flag = flag;
	}

	public void setPrice(float price)
	{
		this.price = price;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setKind(char kind)
	{
		this.kind = kind;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setSide(char side)
	{
		this.side = side;
	}

	/**
	 * Accepts a value and stores nothing.
	 */
	public void ignoreInt(int defaultQuantity)
	{}

	public void setVolume(long volume)
	{
		this.volume = volume;
	}
}
