/*
 * Holds identifying text for an instrument (code, name, currency, exchange and remark), plus four
 * strings for a public key's modulus, exponent and format and a random number, all stored and
 * returned exactly as given.
 */
package com.valrotia.android.stock.model;

public class StockInfo {

	private String code;
	private String name;
	private String currency;
	private String remark;
	private String exchange;

	public String getName() {
		return this.name;
	}

	public String getCode() {
		return this.code;
	}

	public String getCurrency() {
		return this.currency;
	}

	public String getExchange() {
		return this.exchange;
	}

	public String getRemark() {
		return this.remark;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMemo(String remark) {
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	/**
	 * getRemark returns only what setRemark stored.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * The key parts and random number stay as text; nothing in this class checks, parses or
	 * converts them.
	 */
	private String publicKeyModulus;
	private String publicKeyExponent;
	private String publicKeyFormat;
	private String randomNumber;

	public String getPublicKeyModulus()
	{
		return publicKeyModulus;
	}

	public void setPublicKeyModulus(String publicKeyModulus)
	{
		this.publicKeyModulus = publicKeyModulus;
	}

	public String getPublicKeyExponent()
	{
		return publicKeyExponent;
	}

	public void setPublicKeyExponent(String publicKeyExponent)
	{
		this.publicKeyExponent = publicKeyExponent;
	}

	public String getPublicKeyFormat()
	{
		return publicKeyFormat;
	}

	public void setPublicKeyFormat(String publicKeyFormat)
	{
		this.publicKeyFormat = publicKeyFormat;
	}

	public String getRandomNumber()
	{
		return randomNumber;
	}

	public void setRandomNumber(String randomNumber)
	{
		this.randomNumber = randomNumber;
	}
}
