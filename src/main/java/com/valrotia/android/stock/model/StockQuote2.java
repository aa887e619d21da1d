/*
 * Holds a quote snapshot for one instrument: identity (code, name, market), server and update
 * times, price and change figures, volumes and amounts, bid and ask data, and derived values such
 * as PE ratio, VWAP, NAV and market cap. All state sits in plain fields that are set and read
 * through accessors; lotSize starts at 1 and the other numbers at 0. Sorting comes from the
 * natural order on name and from nested comparator pairs, where each descending comparator is its
 * ascending one with the arguments swapped. Three setters ignore their argument.
 */
package com.valrotia.android.stock.model;

import java.util.Comparator;

public class StockQuote2 implements Comparable<StockQuote2>
{
  private String code;
  private String name;
  private String market;
  private long serverTime;
  private long lastUpdateTime;
  private float peRatio;
  private float price;
  private float change;
  private float changePercent;
  private float dividend;
  private long totalVolume;
  private long volume;
  private long totalAmount;
  private long bidVolume;
  /**
   * askVolume is a float while bidVolume is a long, and bidPrice and askPrice are long while
   * price, high and low are float; nothing here converts between them.
   */
  private float askVolume;
  private long bidPrice;
  private long askPrice;
  private float high;
  private float low;
  private double marketCapValue;  
  /**
   * Initialized with the float literal 0f, which widens to 0.0; getWeightedAverage returns that
   * until setWeightedAverage is called.
   */
  private double weightedAverage = 0f;  
  private double vwap = 0f;
  private float nav = 0f;
  private int tradeStatus;
  /**
   * Starts at 1 rather than 0, so getLotSize returns 1 when setLotSize was never called.
   */
  private int lotSize = 1;
  private String remark;
  
  private boolean suspended;
  
  
  /**
   * Compares codes ignoring case, so "abc" and "ABC" tie and "b1" sorts after "A9"; a null code on
   * either side throws NullPointerException.
   */
  public static class CodeAscendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return s1.code.compareToIgnoreCase(s2.code);
    }
  }

  
  /**
   * Swaps the arguments of the ascending order, so "Z1" comes before "a1" when case is ignored.
   */
  public static class CodeDescendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return s2.code.compareToIgnoreCase(s1.code);
    }
  }

  
  /**
   * Case-insensitive, unlike compareTo: "apple" comes before "Banana" here but after it in the
   * natural order.
   */
  public static class NameAscendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return s1.name.compareToIgnoreCase(s2.name);
    }
  }


  public static class NameDescendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return s2.name.compareToIgnoreCase(s1.name);
    }
  }
  
  
  /**
   * Orders by peRatio, smallest first, returning only -1, 0 or 1; equal ratios give 0 and keep
   * their relative order in a stable sort.
   */
  public static class PeRatioAscendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return (s1.peRatio > s2.peRatio) ? 1 : (s1.peRatio < s2.peRatio) ? -1 : 0;
    }
  }
  
  
  public static class PeRatioDescendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return (s2.peRatio > s1.peRatio) ? 1 : (s2.peRatio < s1.peRatio) ? -1 : 0;
    }
  }


  /**
   * Compares getVwap values, smallest first, not the askPrice field.
   */
  public static class AskPriceAscendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return (s1.getVwap() > s2.getVwap()) ? 1 : (s1.getVwap() < s2.getVwap()) ? -1 : 0;
    }
  }

  
  /**
   * Reverses AskPriceAscendingComparator by swapping the arguments, so larger VWAP values come
   * first.
   */
  public static class AskPriceDescendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return (s2.getVwap() > s1.getVwap()) ? 1 : (s2.getVwap() < s1.getVwap()) ? -1 : 0;
    }
  }

  
  /**
   * Compares getNav values, smallest first, not the bidPrice field; a quote whose NAV was never
   * set sorts as 0.
   */
  public static class BidPriceAscendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return (s1.getNav() > s2.getNav()) ? 1 : (s1.getNav() < s2.getNav()) ? -1 : 0;
    }
  }

  
  public static class BidPriceDescendingComparator implements Comparator<StockQuote2> 
  {
    @Override
    public int compare(StockQuote2 s1, StockQuote2 s2) 
    {
      return (s2.getNav() > s1.getNav()) ? 1 : (s2.getNav() < s1.getNav()) ? -1 : 0;
    }
  }

  
  public double getMarketCapValue()
  {
    return marketCapValue;
  }

  
  public float getPeRatio()
  {
    return peRatio;
  }

  
  public long getLastUpdateTime()
  {
    return lastUpdateTime;
  }

  
  public long getServerTime()
  {
    return serverTime;
  }

  
  public String getMarket()
  {
    return market;
  }

  
  public String getCode()
  {
    return code;
  }

  
  public String getName()
  {
    return name;
  }

  
  public float getAskVolume()
  {
    return askVolume;
  }

  
  public long getBidPrice()
  {
    return bidPrice;
  }

  
  public long getAskPrice()
  {
    return askPrice;
  }

  
  public long getBidVolume()
  {
    return bidVolume;
  }


  public boolean isSuspended()
  {
    return suspended;
  }

  
  public void setChange(float change)
  {
    this.change = change;
  }


  public void setChangePercent(float changePercent)
  {
    this.changePercent = changePercent;
  }
  
  
  public void setPrice(float price)
  {
    this.price = price;
  }

  
  public void setDividend(float dividend)
  {
    this.dividend = dividend;
  }


  public void setWeightedAverage(double weightedAverage)
  {
    this.weightedAverage = weightedAverage;
  }  
  
  
  public void setNav(float nav)
  {
    this.nav = nav;
  }

  
  public void setVwap(double vwap)
  {
    this.vwap = vwap;
  }

  
  public void setSuspended(boolean suspended)
  {
    this.suspended = suspended;
  }

  
  public void setTargetPrice(double targetPrice)
  {
    // do nothing
  }

  
  public void setEpsilon(double epsilon)
  {
    // do nothing
  }

  
  public void setBeta(float beta)
  {
    // do nothing
  }


  public void setTradeStatus(int tradeStatus)
  {
    this.tradeStatus = tradeStatus;
  }

  
  public void setLotSize(int lotSize)
  {
    this.lotSize = lotSize;
  }


  public void setRemark(String remark)
  {
    this.remark = remark;
  }  
  
  
  public void setLow(float low)
  {
    this.low = low;
  }

  
  public void setHigh(float high)
  {
    this.high = high;
  }

  
  public void setTotalVolume(long totalVolume)
  {
    this.totalVolume = totalVolume;
  }
  
  
  public void setVolume(long volume)
  {
    this.volume = volume;
  }
  

  public void setTotalAmount(long totalAmount)
  {
    this.totalAmount = totalAmount;
  }

  
  public void setMarketCapValue(double marketCapValue)
  {
    this.marketCapValue = marketCapValue;
  }
  
  
  public void setPeRatio(float peRatio)
  {
    this.peRatio = peRatio;
  }

  
  public void setLastUpdateTime(long lastUpdateTime)
  {
    this.lastUpdateTime = lastUpdateTime;
  }

  
  /**
   * Natural order is a case-sensitive comparison of names, so uppercase letters sort before
   * lowercase ones: "Banana" (B is 66) comes before "apple" (a is 97). A null name on this quote
   * or the other throws NullPointerException.
   */
  @Override
  public int compareTo(StockQuote2 another)
  {
    return name.compareTo(another.name);
  }
  
  
  public void setServerTime(long serverTime)
  {
    this.serverTime = serverTime;
  }


  public void setMarket(String market)
  {
    this.market = market;
  }


  public float getChange()
  {
    return change;
  }


  public void setCode(String code)
  {
    this.code = code;
  }


  public float getChangePercent()
  {
    return changePercent;
  }


  public void setName(String name)
  {
    this.name = name;
  }


  public float getPrice()
  {
    return price;
  }


  public void setAskVolume(float askVolume)
  {
    this.askVolume = askVolume;
  }

  
  public void setBidPrice(long bidPrice)
  {
    this.bidPrice = bidPrice;
  }

  
  public void setAskPrice(long askPrice)
  {
    this.askPrice = askPrice;
  }

  
  public float getDividend()
  {
    return dividend;
  }


  public void setBidVolume(long bidVolume)
  {
    this.bidVolume = bidVolume;
  }


  public double getWeightedAverage()
  {
    return weightedAverage;
  }
  
  
  /**
   * Backs both bid-price comparators.
   */
  public float getNav()
  {
    return nav;
  }

  
  /**
   * Backs both ask-price comparators, which read vwap through this getter.
   */
  public double getVwap()
  {
    return vwap;
  }


  public int getTradeStatus()
  {
    return tradeStatus;
  }
 
  
  public int getLotSize()
  {
    return lotSize;
  }
 
  
  public String getRemark()
  {
    return remark;
  }


  public float getLow()
  {
    return low;
  }

  
  public float getHigh()
  {
    return high;
  }

  
  public long getTotalVolume()
  {
    return totalVolume;
  }

  
  public long getVolume()
  {
    return volume;
  }

    
  public long getTotalAmount()
  {
    return totalAmount;
  }

}
