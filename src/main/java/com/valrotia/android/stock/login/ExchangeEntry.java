/*
 * Holds one service row parsed by ExchangeFetcher.parseServices, with one field per pipe-delimited
 * column, and renders all fields as key=value text in toString.
 */
package com.valrotia.android.stock.login;

public class ExchangeEntry {

	/**
	 * String fields hold column text exactly as parseServices hands it over, trimmed and otherwise
	 * unparsed; a field whose column is missing from the row stays null.
	 */
	private String sponsorId;
	private String productId;
	private String countryCode;
	private String exchangeId;
	private String exchangeName;
	private String exchangeDescription;
	private String exchangeType;
	private String exchangeCode;
	private String currency;
	private String bitMode;
	private String expiryDate;
	private String expiryDays;
	private String subscriptionFlag;
	private String feedUrl;
	private String tradeExchangeCode;
	/**
	 * The only numeric field: it is 0 until set, and parseServices sets it to at least 1 whenever
	 * the row has a column 9.
	 */
	private int marketDepthLevel;
	/**
	 * Filled from column 18; parseServices swaps a null value for an empty string, but the field
	 * stays null when the row has fewer than 19 columns.
	 */
	private String fcBitMode;
	
	/**
	 * Fields are filled one by one through setters, so a new entry starts with every String null
	 * and the depth level at 0.
	 */
	public ExchangeEntry(){
	}

	public String getCurrency() {
		return currency;
	}

	public String getExchangeCode() {
		return exchangeCode;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public String getExchangeName() {
		return exchangeName;
	}

	public String getExchangeType() {
		return exchangeType;
	}
	
	public String getFeedUrl() {
		return feedUrl;
	}

	public int getMarketDepthLevel() {
		return marketDepthLevel;
	}

	public String getFcBitMode() {
		return fcBitMode;
	}

	public String getTradeExchangeCode() {
		return tradeExchangeCode;
	}

	public void setBitMode(String bitMode) {
		this.bitMode = bitMode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public void setExchangeCode(String exchangeCode) {
		this.exchangeCode = exchangeCode;
	}
	
	public void setExchangeDescription(String exchangeDescription) {
		this.exchangeDescription = exchangeDescription;
	}
	
	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}
	
	public void setExchangeName(String exchangeName) {
		this.exchangeName = exchangeName;
	}

	public void setExchangeType(String exchangeType) {
		this.exchangeType = exchangeType;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setExpiryDays(String expiryDays) {
		this.expiryDays = expiryDays;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public void setMarketDepthLevel(int marketDepthLevel) {
		this.marketDepthLevel = marketDepthLevel;
	}



	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setFcBitMode(String fcBitMode) {
		this.fcBitMode = fcBitMode;
	}

	public void setSubscriptionFlag(String subscriptionFlag) {
		this.subscriptionFlag = subscriptionFlag;
	}

	public void setTradeExchangeCode(String tradeExchangeCode) {
		this.tradeExchangeCode = tradeExchangeCode;
	}

	@Override
	public String toString() {
		// StringBuffer.append writes a null field as the text null, so unset fields appear as
		// Key=null, and marketDepthLevel prints as a number.
		StringBuffer sb = new StringBuffer();
		// Keys follow the order of the service row's columns.
		sb.append("SponsorID=").append(sponsorId).append("\r\n")
		.append("ProductID=").append(productId).append("\r\n")
		.append("CountryCode=").append(countryCode).append("\r\n")
		.append("ExchangeID=").append(exchangeId).append("\r\n")
		.append("ExchangeName=").append(exchangeName).append("\r\n")
		.append("ExchangeDescription=").append(exchangeDescription).append("\r\n")
		.append("ExchangeType=").append(exchangeType).append("\r\n")
		.append("ExchangeCode=").append(exchangeCode).append("\r\n")
		.append("Currency=").append(currency).append("\r\n")
		.append("BitMode=").append(bitMode).append("\r\n")
		.append("MarketDepthLvl=").append(marketDepthLevel).append("\r\n")
		.append("ExpiryDate=").append(expiryDate).append("\r\n")
		.append("ExpiryDays=").append(expiryDays).append("\r\n")
		.append("SubscriptionFlag=").append(subscriptionFlag).append("\r\n")
		.append("FeedURL=").append(feedUrl)
		.append("TradeExchangeCode=").append(tradeExchangeCode)
		.append("FCBitMode=").append(fcBitMode);
		return sb.toString();
	}
}
