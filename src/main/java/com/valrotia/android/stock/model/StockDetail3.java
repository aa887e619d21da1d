/*
 * Holds the detailed view of one instrument on top of the inherited StockQuote data: session
 * prices, traded quantity, buy and sell volumes and values, reference details such as sector,
 * ISIN, expiry, strike price and settlement time, and order-book prices and limits. Almost every
 * member just stores or returns a value set by the code that fills the object. The few that derive
 * a result are getTradeValue, which multiplies quantity by the inherited price, the volume
 * getters, which can scale by unitDivisor, and setBoardLot, which forwards to the inherited
 * lot-size setter. The trade status is kept in symbol2.
 */
package com.valrotia.android.stock.model;

import java.util.List;

public class StockDetail3 extends StockQuote
{
  /**
   * Session price fields are floats and default to 0 until set, so a quote that was never filled
   * reads as 0 rather than as missing.
   */
  private float prevClose2;
  private float openPrice;
  private float closePrice;
  private float dayHigh;
  private float dayLow;
  private float lastPrice;
  private long quantity;
  private String tradeTime;
  private long buyVolume;
  private long sellVolume;
  private long buyValue;
  private long sellValue;
  private String sector;
  private String industry2;

  
  public float getPrevClose2()
  {
    return prevClose2;
  }

  
  public float getOpenPrice()
  {
    return openPrice;
  }


  public float getClosePrice()
  {
    return closePrice;
  }
  
  
  public float getDayHigh()
  {
    return dayHigh;
  }

  
  public void setPrevClose2(float prevClose2)
  {
    this.prevClose2 = prevClose2;
  }

  
  public float getDayLow()
  {
    return dayLow;
  }

  
  public void setLastPrice(float lastPrice)
  {
    this.lastPrice = lastPrice;
  }

  
  public void setEvents(List<TradeStatistics> events)
  {
    // do nothing
  }

  
  public String getSector()
  {
    return sector;
  }
  
  
  public String getIndustry2()
  {
    return industry2;
  }
  
  
  public float getLastPrice()
  {
    return lastPrice;
  }

  
  public String getTradeTime()
  {
    return tradeTime;
  }

  
  public long getQuantity()
  {
    return quantity;
  }

  
  /**
   * Multiplies the stored quantity by the inherited getPrice, so 200 units at 1.5 give 300.0; the
   * result is 0 until setQuantity is called.
   */
  public double getTradeValue()
  {
    return quantity * getPrice();
  }

  
  public void setQuantity(long quantity)
  {
    this.quantity = quantity;
  }

  
  public long getBuyValue()
  {
    return buyValue;
  }

  
  public void setBuyValue(long buyValue)
  {
    this.buyValue = buyValue;
  }

  
  public long getSellValue()
  {
    return sellValue;
  }

  
  public void setSellValue(long sellValue)
  {
    this.sellValue = sellValue;
  }

  
  // a mode of 0 gives the raw volume, any other mode divides it by the unit divisor
  public long getBuyVolume(int unitMode)
  {
    // Integer division truncates, so a buyVolume of 2500 with a unitDivisor of 1000 gives 2 in any
    // non-zero mode. unitDivisor is 0 until setUnitDivisor runs, and a non-zero mode then throws
    // ArithmeticException.
    return (unitMode == 0) ? buyVolume : (buyVolume / unitDivisor);
  }

  
  public long getSellVolume(int unitMode)
  {
    // Same rule as getBuyVolume: a sell volume of 1999 with a divisor of 1000 gives 1 for any mode
    // other than 0.
    return (unitMode == 0) ? sellVolume : (sellVolume / unitDivisor);
  }

  
  public void setOpenPrice(float openPrice)
  {
    this.openPrice = openPrice;
  }

  
  public void setClosePrice(float closePrice)
  {
    this.closePrice = closePrice;
  }

  
  public void setDayHigh(float dayHigh)
  {
    this.dayHigh = dayHigh;
  }

  
  public void setDayLow(float dayLow)
  {
    this.dayLow = dayLow;
  }

  
  /**
   * Writes this class's own marketCode field, which getMarketCode reads back.
   */
  public void setMarketCode(String marketCode)
  {
    this.marketCode = marketCode;
  }

  
  public void setSector(String sector)
  {
    this.sector = sector;
  }

  
  public void setIndustry2(String industry2)
  {
    this.industry2 = industry2;
  }

  
  /**
   * Unboxes into the int field, so passing null throws NullPointerException.
   */
  public void setTradeType(Integer tradeType)
  {
    this.tradeType = tradeType;
  }

  
  public void setBuyVolume(long buyVolume)
  {
    this.buyVolume = buyVolume;
  }

  
  public void setSellVolume(long sellVolume)
  {
    this.sellVolume = sellVolume;
  }


  private int rank2;
  private int digits;
  private String displayName;
  private float strikePrice;
  private long expiryTime;
  /**
   * Read by both volume getters whenever the unit mode is non-zero; as an int field it starts at
   * 0, so it must be set before those calls.
   */
  private int unitDivisor;
  private String exchangeName;
  private long openInterest;
  private long settlementTime;
  private int tradeType;
  private String currency;
  private String isinCode;
  private String listingDate;
  private boolean halted;
  private boolean adjusted;
  private String marketCode;
  private String remarks;
  private String symbol2;
  
  
  public int getDigits()
  {
    return digits;
  }

  
  public String getRemarks()
  {
    return remarks;
  }


  public void setRemarks(String remarks)
  {
    this.remarks = remarks;
  }


  public String getMarketCode()
  {
    return marketCode;
  }

  
  public String getListingDate()
  {
    return listingDate;
  }

  
  public int getRank2()
  {
    return rank2;
  }

  
  public String getIsinCode()
  {
    return isinCode;
  }

  
  /**
   * Stays false unless setHalted(true) has been called; nothing here derives it from the trade
   * status.
   */
  public boolean isHalted()
  {
    return halted;
  }

  
  public int getUnitDivisor()
  {
    return unitDivisor;
  }
  
  
  public void setUnitDivisor(int unitDivisor)
  {
    this.unitDivisor = unitDivisor;
  }

  
  public boolean isAdjusted()
  {
    return adjusted;
  }
  
  
  public void setAdjusted(boolean adjusted)
  {
    this.adjusted = adjusted;
  }

  
  public float getStrikePrice()
  {
    return strikePrice;
  }

  
  public long getOpenInterest()
  {
    return openInterest;
  }
  
  
  public int getTradeType()
  {
    return tradeType;
  }
  
  
  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  
  /**
   * The status is stored in symbol2, which only getTradeStatus reads, so these two methods act as
   * a plain pair for this value.
   */
  public void setTradeStatus(String tradeStatus)
  {
    symbol2 = tradeStatus;
  }
  
  
  public void setTradeTime(String tradeTime)
  {
    this.tradeTime = tradeTime;
  }
  
  
  public void setDigits(int digits)
  {
    this.digits = digits;
  }
  
  
  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }
  
  
  public void setStrikePrice(float strikePrice)
  {
    this.strikePrice = strikePrice;
  }
  
  
  public void setHalted(boolean halted)
  {
    this.halted = halted;
  }
  
  
  public void setRank2(int rank2)
  {
    this.rank2 = rank2;
  }
  
  
  public void setListingDate(String listingDate)
  {
    this.listingDate = listingDate;
  }
  
  
  public long getExpiryTime()
  {
    return expiryTime;
  }
  
  
  public void setExpiryTime(long expiryTime)
  {
    this.expiryTime = expiryTime;
  }
  
  
  public long getSettlementTime()
  {
    return settlementTime;
  }
  
  
  public void setSettlementTime(long settlementTime)
  {
    this.settlementTime = settlementTime;
  }
  
  
  public void setOpenInterest(long openInterest)
  {
    this.openInterest = openInterest;
  }
  
  
  public void setIsinCode(String isinCode)
  {
    this.isinCode = isinCode;
  }
  
  
  public void setExchangeName(String exchangeName)
  {
    this.exchangeName = exchangeName;
  }
  
  
  /**
   * Returns only what setDisplayName stored, with no fallback to another name, so it is null until
   * set.
   */
  public String getDisplayName()
  {
    return displayName;
  }
  
  
  public String getCurrency()
  {
    return currency;
  }

  
  public String getExchangeName()
  {
    return exchangeName;
  }

  
  public String getTradeStatus()
  {
    return symbol2;
  }

  private float bidPrice;
  private float askPrice;
  private float avgPrice;
  private float highLimit;
  private float lowLimit;
  private float priceStep;
  private String issuer;
  private String instrument;
  private boolean payableWithCpf;

  public float getBidPrice()
  {
    return bidPrice;
  }

  public void setBidPrice(float bidPrice)
  {
    this.bidPrice = bidPrice;
  }

  public void setAskPrice(float askPrice)
  {
    this.askPrice = askPrice;
  }

  public void setAvgPrice(float avgPrice)
  {
    this.avgPrice = avgPrice;
  }

  public void setHighLimit(float highLimit)
  {
    this.highLimit = highLimit;
  }

  public void setLowLimit(float lowLimit)
  {
    this.lowLimit = lowLimit;
  }

  public void setPriceStep(float priceStep)
  {
    this.priceStep = priceStep;
  }

  /**
   * This class has no board-lot field; the value goes to the inherited setLotSize.
   */
  public void setBoardLot(int boardLot)
  {
    setLotSize(boardLot);
  }

  public void setIssuer(String issuer)
  {
    this.issuer = issuer;
  }

  public String getInstrument()
  {
    return instrument;
  }

  public boolean isPayableWithCpf()
  {
    return payableWithCpf;
  }
}
