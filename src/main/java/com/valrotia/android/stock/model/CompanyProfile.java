/*
 * Holds one company's descriptive data (names, industry, contacts, address, region, tags, listing
 * flag) together with account fields and financial figures. Each getter returns its field as
 * stored, and each setter overwrites it without checks, so null and empty values pass straight
 * through. The ignore* methods take a value and store nothing, so data sent to them never reaches
 * any getter. Every field without an initializer starts at its Java default until its setter runs.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

public class CompanyProfile
{
	private String companyName;
	private String fullName;
	private String industry;
	private String email;
	private String website;
	private String phone;
	private String address;
	/**
	 * Starts as an empty ArrayList, so getTags returns a non-null list until setTags is given
	 * null. setTags keeps the caller's list object itself rather than a copy, so later changes the
	 * caller makes to that list show through getTags.
	 */
	private List<String> tags = new ArrayList<String>();
	private boolean listed;
	private String region;

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public void setTags(List<String> tags)
	{
		this.tags = tags;
	}

	public String getIndustry()
	{
		return this.industry;
	}

	public String getEmail()
	{
		return this.email;
	}

	public String getPhone()
	{
		return this.phone;
	}

	public String getWebsite()
	{
		return this.website;
	}

	public String getCompanyName()
	{
		return this.companyName;
	}

	public String getRegion()
	{
		return this.region;
	}

	public String getAddress()
	{
		return this.address;
	}

	public String getFullName()
	{
		return this.fullName;
	}

	public List<String> getTags()
	{
		return this.tags;
	}

	public boolean isListed()
	{
		return this.listed;
	}

	public void setIndustry(String industry)
	{
		this.industry = industry;
	}

	/**
	 * Takes a value and drops it; no field changes. The other ignore* methods in this class behave
	 * the same way.
	 */
	public void ignoreString1(String interestRate)
	{}

	/**
	 * Stores its argument into email, the field that getEmail returns, whatever the parameter is
	 * called.
	 */
	public void setEmail(String currency)
	{
		this.email = currency;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public void ignoreString2(String website)
	{}

	public void ignoreDouble2(double freeValue)
	{}

	public void ignoreString3(String statutoryName)
	{}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public void ignoreDouble3(double tangibleAssetValue)
	{}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void ignoreBoolean2(boolean isListed)
	{}

	public void ignoreString4(String address)
	{}

	public void setListed(boolean isListed)
	{
		this.listed = isListed;
	}

	public void ignoreString5(String contactNo)
	{}

	public void ignoreDouble1(double transactionCharge)
	{}

	public void ignoreBoolean1(boolean isOffshore)
	{}

	/**
	 * These fields start as null strings and list, false flags and 0.0 numbers until their setters
	 * run.
	 */
	private String accountType;
	private String senderCode;
	private boolean flagged;
	private List<String> extraExchanges;
	private double marketCap;
	private double revenue;
	private double profit;
	private String ticker;
	private String listingDate;
	private String summary;
	private boolean active;

	public String getAccountType()
	{
		return accountType;
	}

	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}

	public String getSenderCode()
	{
		return senderCode;
	}

	public void setSenderCode(String senderCode)
	{
		this.senderCode = senderCode;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	/**
	 * extraExchanges has no initializer, so this returns null, not an empty list, until the field
	 * has been assigned.
	 */
	public List<String> getExtraExchanges()
	{
		return extraExchanges;
	}

	public void setMarketCap(double marketCap)
	{
		this.marketCap = marketCap;
	}

	public void setRevenue(double revenue)
	{
		this.revenue = revenue;
	}

	public void setProfit(double profit)
	{
		this.profit = profit;
	}

	public void setTicker(String ticker)
	{
		this.ticker = ticker;
	}

	public void setListingDate(String listingDate)
	{
		this.listingDate = listingDate;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
