/*
 * Plain holder for a traded volume, an average price, a rate and a timestamp, with volume and
 * timestamp kept as long.
 */
package com.valrotia.android.stock.model;

public class TradeStatistics {
	
	/**
	 * No field is derived from another; each getter returns what its setter last stored.
	 */
	private long volume;
	private float averagePrice;
	private float rate;
	private long timestamp;
	
	public float getAveragePrice() {
		return this.averagePrice;
	}

	public long getVolume() {
		return this.volume;
	}

	public float getRate() {
		return this.rate;
	}

	public long getTimestamp() {
		return this.timestamp;
	}
	
	public void setAveragePrice(float averagePrice) {
		this.averagePrice = averagePrice;
	}
	
	public void setVolume(long volume) {
		this.volume = volume;
	}
	
	public void setRate(float rate) {
		this.rate = rate;
	}
	
	public void setTimestamp(long timestamp) {		
		this.timestamp = timestamp;
	}

}
