/*
 * Holds a saved note for one stock. It is filled either by the four-argument constructor or by
 * Gson through the no-argument constructor and the @SerializedName keys, and it offers getters
 * only.
 */
package com.valrotia.android.stock.model;

import com.google.gson.annotations.SerializedName;

public class StockNote {

	@SerializedName("stockName")
	private String stockName;
	@SerializedName("note")
	private String note;
	/**
	 * Gson matches the key "modifieDate" exactly as written here, not the field name modifiedDate.
	 */
	@SerializedName("modifieDate")
	private String modifiedDate;
	@SerializedName("symbolCode")
	private String symbolCode;

	public StockNote(String stockName, String note, String modifiedDate, String symbolCode) {
		super();
		this.stockName = stockName;
		this.note = note;
		this.modifiedDate = modifiedDate;
		this.symbolCode = symbolCode;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public String getNote() {
		return note;
	}

	public String getStockName() {
		return stockName;
	}

	public String getSymbolCode() {
		return symbolCode;
	}

	public StockNote() {
	}

}
