/*
 * Fetches a user's account data from a login service as sectioned text and parses its sections.
 * requestLogin returns the raw response, either from an HTTP GET or from sampleResponse when fake
 * is set. The caller then passes that text to parseLoginStatus, parseFeatures and parseServices,
 * which do not depend on each other. Each section lies between --_BeginX_ and --_EndX_ markers,
 * with pipe-separated columns and CRLF-separated rows. parseLoginStatus records the server's error
 * text for getErrorMessage, parseServices appends ExchangeEntry objects to the list that
 * getServices returns, and parseFeatures returns its map directly.
 */
package com.valrotia.android.stock.login;

import com.valrotia.android.stock.connect.HttpHelper;
import com.valrotia.android.stock.connect.N2nUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ExchangeFetcher {
	
	/**
	 * Stays empty unless parseLoginStatus sees a non-zero status that has a second column.
	 */
	private String errorMessage = "";
	
	/**
	 * The only constructor overwrites these three defaults.
	 */
	private String baseUrl = "http://lms.example/lmstemp/websub/authen";
	private String sponsorId = "9";
	private String product = "TCiPhone"; 
	/**
	 * Shared across parseServices calls: each call appends and nothing clears the list, so parsing
	 * the same response twice duplicates every entry.
	 */
	private ArrayList<ExchangeEntry> services = new ArrayList<ExchangeEntry>();
	
	public ExchangeFetcher(String baseUrl, String sponsorId, String product){
		this.baseUrl = baseUrl;
		this.sponsorId = sponsorId;
		this.product = product; 
	}

	/**
	 * A canned response in the expected format, returned by requestLogin when fake is true.
	 */
	public static String sampleResponse = "--_BeginData_\r\n" +
			"0|success|\r\n" +
			"--_EndData_\r\n" +
			"--_BeginPackage_\r\n" +
			"1|P16|Acme TCiPhone & TCAndroid|Acme TCiPhone End User Package|-|-|-|-|2|\r\n" +
			"--_EndPackage_\r\n" +
			"--_BeginAllService_\r\n" +
			"P16|60|02|M'sia Derivatives|Bursa Derivative|R|MY|RM|1|5|-|-|-|-|0|1|0:feed.example:20000:80:|MY||\r\n" +
			"P16|60|01|M'sia Equities|Bursa Equity|R|KL|RM|1|5|-|-|-|-|0|1|0:feed.example:20000:80:|KL|Pw==|\r\n" +
			"--_EndAllService_\r\n" +
			"--_BeginCart_\r\n" +
			"12844|2012-04-06|2012-04-06|\r\n" +
			"--_EndCart_\r\n" +
			"--_BeginFeatures_\r\n" +
			"MD-MY-05|AQ==|\r\n" +
			"MD-KL-03|AQ==|\r\n" +
			"--_EndFeatures_\r\n" +
			"--_BeginDownloader_\r\n" +
			"--_EndDownloader_";
	
	public String requestLogin(String userName, boolean fake) throws Exception{
		try {
			if (fake){
				return this.sampleResponse;
			}
			else{
				// Only userName is URL-encoded, while sponsorId and product go in as given; the
				// query is appended straight to baseUrl, so baseUrl must end with the separator
				// the service expects.
				String query = "identifier=" + URLEncoder.encode(userName, "UTF-8") + "&sponsor=" + sponsorId + "&prod=" + product;
				String httpResponse = new HttpHelper().get(baseUrl + query);
				return httpResponse;
			}			
		}
		catch(IOException e){
			e.printStackTrace();
			// A network failure becomes an IOException carrying a user-facing message, and the
			// original exception is only printed.
			throw new IOException("Network/Server Not Reachable. Please check your network connection and try again!\nIf problem persist, may contact our support for further assistance.\nThanks. (9998)");
		}
		catch(Exception e){
			e.printStackTrace();
			// Any other failure becomes a plain Exception with a different user-facing message.
			throw new Exception("ERROR_1045-LMS Login, process failure. \nPlease try again.\nIf problem persist, may contact our support for further assistance.");
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public ArrayList<ExchangeEntry> getServices() {
		return services;
	}

	public boolean parseLoginStatus(String txt){		
		int pos1 = -1, pos2 = -1;
		try{
			// 13 is the length of --_BeginData_, so pos1 points just past the marker; with a null
			// txt, indexOf throws, both positions stay -1, and the method returns false.
			pos1 = txt.indexOf("--_BeginData_") + 13;
			pos2 = txt.indexOf("--_EndData_");
		}
		catch(Exception e){}
		if (pos1 != -1 && pos2 != -1){
			// Example: the sample's data section trims to 0|success|, which splits to [0,
			// success]; status 0 returns true and leaves errorMessage untouched.
			String[] ticks = txt.substring(pos1,pos2).trim().split("\\|");
			if (ticks.length > 0){
				String status = ticks[0];
				if ("0".equalsIgnoreCase(status)) return true;
				else if (ticks.length > 1) this.errorMessage = ticks[1];
			}
		}
		// Any other status, and a missing section, returns false.
		return false;
	}
	
	public HashMap<String, Integer> parseFeatures(String txt){
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		int pos1 = -1, pos2 = -1;
		try{
			// 17 is the length of --_BeginFeatures_.
			pos1 = txt.indexOf("--_BeginFeatures_") + 17;
			pos2 = txt.indexOf("--_EndFeatures_");
		}
		catch(Exception e){}
		if (pos1 != -1 && pos2 != -1){
			txt = txt.substring(pos1,pos2).trim();
			if (txt.length()>0){
				// Rows must be separated by CRLF.
				String[] rows = txt.split("\r\n");
				for (String line : rows){
					String[] ticks = line.split("\\|");
					if (ticks.length > 1){
						String feature = ticks[0];   //feature=MD-MY-05|bitMode=AQ==|
						String bitMode = ticks[1];
						try{
							// Only a row whose name starts with MD and whose second column passes
							// N2nUtil.isBitSet at bit 0 counts; every other row is skipped.
							if (N2nUtil.isBitSet(bitMode, 0) && feature.startsWith("MD")){
								// Example: MD-KL-03 splits to [MD, KL, 03], giving key KL and
								// level 3. A name with fewer than three parts or a non-numeric
								// level throws, the handlers below catch it, and only that row is
								// skipped.
								String[] features = feature.split("-");
								String exchangeCode = features[1];
								Integer level = new Integer(features[2]);
								// If a later row gives KL level 5, it replaces 3, while a later
								// level 2 is ignored, so each exchange keeps its highest level.
								Integer existingLevel = result.get(exchangeCode);
								if (existingLevel == null || level.intValue() > existingLevel.intValue()){   //only populate the higher marketDepth level
									result.put(exchangeCode, level);
								}
							}	
						}catch(NumberFormatException e){
							e.printStackTrace();
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}
				}
			}
		}
		return result;
	}
	
	public void parseServices(String txt){
		int pos1 = -1, pos2 = -1;
		try{
			// 19 is the length of --_BeginAllService_.
			pos1 = txt.indexOf("--_BeginAllService_") + 19;
			pos2 = txt.indexOf("--_EndAllService_");
		}
		catch(Exception e){}
		if (pos1 != -1 && pos2 != -1){
			String[] rows = txt.substring(pos1,pos2).trim().split("\r\n");
			for (String line : rows){
				ExchangeEntry entry = null;
				String[] ticks = line.split("\\|");
				// split drops trailing empty columns: the first sample row ends in || and yields
				// 18 ticks, indexes 0 to 17, so case 18 is never reached and fcBitMode stays null.
				for (int i=0; i<ticks.length; i++){
					String value = ticks[i];
					// The first column decides the row: a blank product ID leaves entry null and
					// the break skips the whole row, which is also what happens to the single
					// empty row of an empty section.
					if (entry == null){
						if (i == 0 && value != null && value.trim().length() > 0){
							entry = new ExchangeEntry();
						}
						else{
							break;
						}
					}
					if (value != null) value = value.trim();
					
					// Columns 13 to 15 have no case and are dropped.
					switch (i){
					case 0: // ProductID
						entry.setProductId(value);
						break;
					case 1: // CountryCode    e.g. 60 == MY
						entry.setCountryCode(value);
						break;
					case 2: // ExchangeID
						entry.setExchangeId(value);
						break;
					case 3: // ExchangeName
						entry.setExchangeName(value);
						break;
					case 4: // ExchangeDescription 
						entry.setExchangeDescription(value);
						break;
					case 5: // ExchangeType
						entry.setExchangeType(value);
						break;
					case 6: // ExchangeCode
						entry.setExchangeCode(value);
						break;
					case 7: // Currency
						entry.setCurrency(value);
						break;
					case 8: // BitMode
						entry.setBitMode(value);
						break;
					case 9: // MarketDepthLevel, at least 1
						// Example: 5 stays 5, 0 becomes 1, and a dash fails parseInt and also
						// becomes 1.
						try{
							int level = Integer.parseInt(value);
							if (level == 0) level = 1;
							entry.setMarketDepthLevel(level);
						}catch(Exception e){
							entry.setMarketDepthLevel(1);
						}
						break;
					case 10: // ExpiryDate 
						entry.setExpiryDate(value);
						break;
					case 11: // ExpiryDays
						entry.setExpiryDays(value);
						break;
					case 12: // SubscriptionFlag
						entry.setSubscriptionFlag(value);
						break;
					case 16: // FeedURL
						entry.setFeedUrl(value);
						break;
					case 17: // TradeExchangeCode    
						entry.setTradeExchangeCode(value);
						break;
					case 18: // FCBitMode
						if (value == null) value = "";
						entry.setFcBitMode(value);
						break;
					}
				}
				// Entries are added in row order.
				if (entry!=null) this.services.add(entry);
			}
		}
	}
}
