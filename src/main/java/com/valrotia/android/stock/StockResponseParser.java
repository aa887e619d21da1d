/*
 * Turns server reply text into model objects, string maps and static settings. Most replies are
 * tables. A "(=" line lists '|'-separated column tokens, and each ")=" line is a row whose cells
 * are matched to those tokens by position. Each token becomes a key in one of three ways: its
 * first character's code, the token itself, or a tag number from a ReferenceData map; a switch on
 * that key picks the setter. Other replies are line-based settings such as "[Key]=value", read
 * inline or through parseKeyLines. Every method is static and the class keeps no state, but
 * applyConfigSettings and parseOrders write BrokerConfig's static fields; some methods catch every
 * exception and return null or an empty array, others let it reach the caller.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.LookupEntry;
import com.valrotia.android.stock.model.NoticeInfo;
import com.valrotia.android.stock.model.QuoteSnapshot;
import com.valrotia.android.stock.model.MarketSettings;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockFlags;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.StockFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StockResponseParser {

	/**
	 * Builds one StockQuote2 per ")=" row. A header token becomes the decimal string of its first
	 * character's code, and only keys present in the ReferenceData.getCountryCodes() map are used;
	 * the map's tag number picks the field. Any exception, such as a malformed number or a row
	 * with more cells than header tokens, is printed and makes the whole result null. So null
	 * means the reply could not be read, while an empty list means it held no rows.
	 */
	public static List<com.valrotia.android.stock.model.StockQuote2> parseQuoteList(String response) {
		List<com.valrotia.android.stock.model.StockQuote2> entries = null;
		try{
			entries = new ArrayList<com.valrotia.android.stock.model.StockQuote2>();
			com.valrotia.android.stock.model.StockQuote2 StockQuote2 = null;
			List<String> headers = new ArrayList<String>();
			// StringTokenizer treats '\r' and '\n' each as a delimiter and skips empty tokens, so
			// CRLF, LF and blank lines all separate lines the same way.
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			Map<String, Integer> tagMap = ReferenceData.getCountryCodes();
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					// Drops the two-character marker and the line's one final character, whatever
					// it is: for "(=A|B#" the header text is "A|B".
					String headerStr = line.substring(2, line.length() - 1);
					// Header tokens accumulate across header lines, so a second "(=" line appends
					// columns instead of replacing them, and later rows still pair their cells
					// with the first header's tokens.
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						String h = headerTokens.nextToken();
						// header keys are the numeric character codes, e.g. "65"
						headers.add(String.valueOf(h.length() > 0 ? (int)h.charAt(0) : 32));
					}
				} else if (line.startsWith(")=")) {
					StockQuote2 = new com.valrotia.android.stock.model.StockQuote2();
					// Same trimming as the header line: the marker and the last character are
					// dropped before the cells are split.
					String dataStr = line.substring(2, line.length() - 1);
					// split drops trailing empty cells, so a row ending in empty cells leaves
					// those fields at their defaults, while interior empty cells reach the cases
					// below as "".
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						// Cell i pairs with header token i; a row with more cells than header
						// tokens throws IndexOutOfBoundsException here, which the catch turns into
						// a null result.
						String key = headers.get(i);
						String value = vals[i];
						// Columns whose key is absent from the map are ignored, and tag numbers
						// without a case, such as 11, fall to the default branch.
						if (tagMap.containsKey(key)) {
							Integer tagNum = tagMap.get(key);
							if (tagNum != null) {
								switch(tagNum) {
									case 0:
										StockQuote2.setName(value);
										break;
									case 1:
										StockQuote2.setCode(value);
										break;
									case 2:
										if (value.length() == 0) {
											StockQuote2.setEpsilon(0.0d);
										} else {
											StockQuote2.setEpsilon(Double.parseDouble(value));
										}
										break;
									case 3:
										// Unlike the neighbouring cases there is no empty check,
										// so an empty target price cell throws
										// NumberFormatException and the whole list becomes null.
										StockQuote2.setTargetPrice(Double.parseDouble(value));
										break;
									case 4:
										// Stored in hundredths: a cell of "125" gives 1.25. An
										// empty cell throws NumberFormatException and makes the
										// whole result null.
										StockQuote2.setBeta(Float.parseFloat(value) / 100);
										break;
									case 5:
										StockQuote2.setVolume(value.length() == 0 ? 0 : Long.parseLong(value));
										break;
									case 6:
										if (value.length() == 0) {
											StockQuote2.setPrice(0f);
										} else {
											StockQuote2.setPrice(Float.parseFloat(value));
										}
										break;
									case 7:
										if (value.length() == 0) {
											StockQuote2.setHigh(0f);
										} else {
											StockQuote2.setHigh(Float.parseFloat(value));
										}
										break;
									case 8:
										StockQuote2.setTotalVolume(value.length() == 0 ? 0 : Long.parseLong(value));
										break;
									case 9:
										StockQuote2.setTotalAmount(value.length() == 0 ? 0 : Long.parseLong(value));
										break;
									case 10:
										if (value.length() == 0) {
											StockQuote2.setChange(0f);
										} else {
											StockQuote2.setChange(Float.parseFloat(value));
										}
										break;
									case 12:
										if (value.length() == 0) {
											StockQuote2.setChangePercent(0f);
										} else {
											StockQuote2.setChangePercent(Float.parseFloat(value));
										}
										break;
									case 13:
										StockQuote2.setBidPrice(value.length() == 0 ? 0 : Long.parseLong(value));
										break;
									case 14:
										StockQuote2.setAskPrice(value.length() == 0 ? 0 : Long.parseLong(value));
										break;
									case 15:
										if (value.length() == 0) {
											// This column drives two fields: an empty bid volume
											// also sets lot size 1, while a present one sets lot
											// size 0 along with the parsed volume.
											StockQuote2.setLotSize(1);
											StockQuote2.setBidVolume(0l);
										} else {
											StockQuote2.setLotSize(0);
											StockQuote2.setBidVolume(Long.parseLong(value));
										}
										break;
									case 16:
										if(value.length() == 0){
											StockQuote2.setAskVolume(0f);
										}else{
											StockQuote2.setAskVolume(Float.parseFloat(value));
										}
										break;
									case 17:
										if(value.length() == 0){
											StockQuote2.setMarketCapValue(0d);
										}else{
											StockQuote2.setMarketCapValue(Double.parseDouble(value));
										}
										break;
									case 18:
										if (value.length() == 0) {
											StockQuote2.setPeRatio(0f);
										} else {
											// Also divided by 100: "1530" gives a P/E of 15.3,
											// while an empty cell gives 0.
											StockQuote2.setPeRatio(Float.parseFloat(value) / 100);
										}
										break;
									case 19:
										// A blank or whitespace-only status becomes "0" and other
										// text is trimmed, so " 2 " gives 2; text that is not an
										// integer throws and nulls the list.
										if(value != null){
											if(value.trim().length() != 0)
												value = value.trim();
											else
												value = "0";
										}else{
											value = "0";
										}
										StockQuote2.setTradeStatus(Integer.parseInt(value));
										break;
									case 20:
										if (value.length() == 0) {
											StockQuote2.setMarket("");
										} else {
											StockQuote2.setMarket(value);
										}
										break;
									case 21:
										if (value.length() == 0) {
											StockQuote2.setRemark("");
										} else {
											StockQuote2.setRemark(value);
										}
										break;
									case 22:
										if (value.length() == 0) {
											StockQuote2.setDividend(0f);
										} else {
											StockQuote2.setDividend(Float.parseFloat(value));
										}
										break;
									case 23:
										// Parsed as a double and then cast, which truncates toward
										// zero: "1700.9" gives 1700.
										StockQuote2.setLastUpdateTime(value.length() == 0 ? 0 : (long)Double.parseDouble(value));
										break;
									case 24:
										StockQuote2.setServerTime(value.length() == 0 ? 0 : (long)Double.parseDouble(value));
										break;
									default:
										break;
								}
							}
						}
					}
					// Every ")=" row adds an entry, even when none of its columns matched the map.
					entries.add(StockQuote2);
				}
			}
		}catch (Exception e) {
			// The stack trace goes to standard error; callers only see the null.
			e.printStackTrace();
			return null;
		}
		return entries;
	}

	/**
	 * Same table layout as parseQuoteList, but each header key stays an int, the first character's
	 * code (a token "+" gives 43), and is switched on directly without a lookup map. Numeric cells
	 * are parsed without empty checks, so an empty or malformed number throws, and the catch
	 * returns null for the whole list.
	 */
	public static ArrayList<com.valrotia.android.stock.model.HoldingPosition> parseDepthList(String response) {
		ArrayList<com.valrotia.android.stock.model.HoldingPosition> entries = null;
		try{
			entries = new ArrayList<com.valrotia.android.stock.model.HoldingPosition>();
			com.valrotia.android.stock.model.HoldingPosition HoldingPosition = null;
			List<Integer> headers = new ArrayList<Integer>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length() - 1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						String h = headerTokens.nextToken();
						headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
					}
				} else if (line.startsWith(")=")) {
					HoldingPosition = new com.valrotia.android.stock.model.HoldingPosition();
					String dataStr = line.substring(2, line.length() - 1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						int key = headers.get(i);
						String value = vals[i];
						// Columns whose code has no case are ignored; each row still adds a
						// HoldingPosition.
						switch (key) {
							case 43:
								HoldingPosition.setName(value);
								break;
							case 44:
								HoldingPosition.setSymbol(value);
								break;
							case 42:
								HoldingPosition.setVolumeLegacy(Integer.parseInt(value));
								break;
							case 82:
								HoldingPosition.setAvgPrice(Float.parseFloat(value));
								break;
							case 111:
								// "<product type>~<last price>": F future, O option (calcProfitLoss)
								HoldingPosition.setOrderType(value.substring(0, Math.max(value.indexOf('~'), 0)));
								// For "F~12.5" the order type above is "F" while the whole text is
								// kept here; with no '~' indexOf gives -1, Math.max turns it into
								// 0, and the order type is "".
								HoldingPosition.setCurrentPriceText(value);
								break;
							case 118:
								HoldingPosition.setMultiplier(Float.parseFloat(value));
								break;
							case 125:
								HoldingPosition.setTotalAmount(Float.parseFloat(value));
								break;
							case 78:
								HoldingPosition.setCostPrice(Float.parseFloat(value));
								break;
							case 95:
								HoldingPosition.setTotalQuantity(Integer.parseInt(value));
								break;
							case 96:
								HoldingPosition.setFilledQuantity(Integer.parseInt(value));
								break;
							case 97:
								HoldingPosition.setInitialQuantity(Integer.parseInt(value));
								break;
							case 98:
								HoldingPosition.setTradedQuantity(Integer.parseInt(value));
								break;
							case 99:
								HoldingPosition.setBuyVolume(Integer.parseInt(value));
								break;
							case 100:
								HoldingPosition.setSellVolume(Integer.parseInt(value));
								break;

							case 153:
								HoldingPosition.setBrokerCode(value);
								break;
							case 154:
								HoldingPosition.setMarketValue(Float.parseFloat(value));
								break;
							case 155:
								HoldingPosition.setExchangeCode(value);
								break;

						}
					}
					entries.add(HoldingPosition);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return entries;
	}

	/**
	 * Fills a single PortfolioSummary from every ")=" row, overwriting fields as it goes, so with
	 * several rows the last value of each column wins. With no row the summary keeps its default
	 * fields; any parse error, including an empty numeric cell, returns null instead.
	 */
	public static com.valrotia.android.stock.model.PortfolioSummary parseMarginLimits(String response) {
		com.valrotia.android.stock.model.PortfolioSummary _pf = null;
		try{
			_pf = new com.valrotia.android.stock.model.PortfolioSummary();
			List<Integer> headers = new ArrayList<Integer>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length() - 1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						String h = headerTokens.nextToken();
						headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
					}
				} else if (line.startsWith(")=")) {
					String dataStr = line.substring(2, line.length() - 1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						int key = headers.get(i);
						String value = vals[i];
						switch (key) {
							case 99:
								_pf.setCash(Float.parseFloat(value));
								break;
							case 100:
								_pf.setMarginPercent(Float.parseFloat(value));
								break;
							case 125:
								_pf.setMarginAmount(Float.parseFloat(value));
								break;

							case 103://Opening Balance
								_pf.setOpeningBalance(Float.parseFloat(value));
								break;
							case 104:/*Purchase Amount*/
								_pf.setPurchaseAmount(Float.parseFloat(value));
								break;
							case 105://Sell Amount
								_pf.setSellAmount(Float.parseFloat(value));
								break;
							case 106://Debt
								_pf.setDebt(Float.parseFloat(value));
								break;
							case 107:/*Equity*/
								_pf.setEquity(Float.parseFloat(value));
								break;
							case 108://Buy Total
								_pf.setBuyTotal(Float.parseFloat(value));
								break;
							case 109://Sell Total
								_pf.setSellTotal(Float.parseFloat(value));
								break;


						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return _pf;
	}

	/**
	 * One TradeResult per row, keyed by first-character codes as in parseDepthList. Float.valueOf
	 * and Float.parseFloat both throw on empty text, so an empty numeric cell makes the whole
	 * result null.
	 */
	public static ArrayList<com.valrotia.android.stock.model.TradeResult> parseHoldingList(String response) {
		ArrayList<com.valrotia.android.stock.model.TradeResult> entries = null;
		try{
			entries = new ArrayList<com.valrotia.android.stock.model.TradeResult>();
			com.valrotia.android.stock.model.TradeResult trade = null;
			List<Integer> headers = new ArrayList<Integer>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length() - 1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						String h = headerTokens.nextToken();
						headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
					}
				} else if (line.startsWith(")=")) {
					trade = new com.valrotia.android.stock.model.TradeResult();
					String dataStr = line.substring(2, line.length() - 1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						int key = headers.get(i);
						String value = vals[i];
						switch (key) {
							case 42:
								trade.setLotSize(Integer.parseInt(value));
								break;
							case 114:
								trade.setSide(value);
								break;
							case 116:
								trade.setQuantity(Integer.parseInt(value));
								break;
							case 117:
								trade.setCostPrice(Float.valueOf(value));
								break;
							case 118:
								trade.setRate(Float.valueOf(value));
								break;
							case 153:
								trade.setExchange(value);
								break;
							case 154:
								trade.setProfit(Float.parseFloat(value));
								break;
							case 155:
								trade.setCurrency(value);
								break;
						}
					}
					entries.add(trade);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return entries;
	}

	/**
	 * Reads order rows into StockDetail. Header tokens are kept whole, not turned into character
	 * codes, and mapped to tag numbers through ReferenceData.getSpecialCharMap(). After each row
	 * its volume is recomputed and the row is inserted at the front, so the list comes back in
	 * reverse row order. Any exception not caught inside a case makes the result null.
	 */
	public static List<com.valrotia.android.stock.model.StockDetail> parseTradeList(String response) {
		List<com.valrotia.android.stock.model.StockDetail> entries = null;
		try{
			entries = new ArrayList<com.valrotia.android.stock.model.StockDetail>();
			com.valrotia.android.stock.model.StockDetail stockDetail = null;
			List<String> headers = new ArrayList<String>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			Map<String, Integer> tagMap = ReferenceData.getSpecialCharMap();
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length() - 1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens())
						headers.add(headerTokens.nextToken());
				} else if (line.startsWith(")=")) {
					stockDetail = new com.valrotia.android.stock.model.StockDetail();
					String dataStr = line.substring(2, line.length() - 1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						String key = headers.get(i);
						String value = vals[i];

						if (tagMap.containsKey(key)) {
							Integer tagNum = tagMap.get(key);
							if (tagNum != null) {

								switch (tagNum) {
									case 0:
										stockDetail.setOrderNo(value);
										break;
									case 1:
										stockDetail.setAccountNo(value);
										break;
									case 2:
										stockDetail.setAction(value);
										break;
									case 3:
										stockDetail.setSymbol(value);
										break;
									case 4:
										stockDetail.setName(value);
										break;
									case 5:
										// Thousands separators are removed first: "1,200" gives
										// 1200, an empty cell 0.
										stockDetail.setQuantity(value.length() == 0 ? 0 : Long.parseLong(value.replace(",", "")));
										break;
									case 6:
										// A "-" or empty price reads as 0; otherwise commas are
										// removed, so "2,350.5" gives 2350.5.
										stockDetail.setOrderPrice((value.equals("-") || value == null || value.isEmpty()) ? 0 : Float.parseFloat(value.replace(",", "")));
										break;
									case 7:
										// Commas are not removed for this column, so a value with
										// a thousands separator throws and the whole list becomes
										// null.
										stockDetail.setOrderValue(value.length() == 0 ? 0 : Double.parseDouble(value));
										break;
									case 8:
										stockDetail.setStatusText(value);
										break;
									case 9:
										stockDetail.setType(value);
										break;
									case 10:
										stockDetail.setValidity(value);
										break;
									case 11:
										stockDetail.setPaymentType(value);
										break;
									case 12:
										stockDetail.setVolume(value.length() == 0 ? 0l : Long.parseLong(value));
										break;
									case 13:
										// A non-numeric matched quantity is caught here and read
										// as 0, so unlike the other numeric columns it does not
										// fail the whole list.
										try{
										stockDetail.setMatchedQuantity(value.length() == 0 ? 0l : Long.parseLong(value));
										}catch(NumberFormatException nfe){
											stockDetail.setMatchedQuantity(0l);
										}
										break;
									case 14:
										stockDetail.setMatchedPrice(value.length() == 0 ? 0 : Float.parseFloat(value));
										break;
									case 15:
										stockDetail.setMatchedValue(value.length() == 0 ? 0 : Double.parseDouble(value));
										break;
									case 16:
										stockDetail.setCurrency(value);
										break;
									case 17:
										stockDetail.setOrderDate(StockFormatter.parseDate(value, "yyyyMMddHHmmss.S"));
										break;
									case 18:
										stockDetail.setRemark(value);
										break;
									case 19:
										stockDetail.setStatusCode(value);
										break;
									case 20:
										// An empty update date leaves the field unset.
										if(!value.isEmpty()) {
											// a date-only value gets a zero time so it fits the pattern
											if(value.length() == 8)
												value = value.concat("000000.000");

											stockDetail.setUpdateDate(StockFormatter.parseDate(value, "yyyyMMddHHmmss.S"));
										}

										break;
									case 21:
										// An empty cell or "0" is not stored, so lastUpdated keeps
										// its previous value.
										if (value.length() > 0 && !value.equals("0")) {
											stockDetail.setLastUpdated(value);
										}
										break;
									case 22:
										stockDetail.setPaymentCurrency(value);
										break;
									case 23:
										stockDetail.setVisibleIndex(value);
										break;
									case 24:
										float amount = 0;
										// An empty stop-limit cell leaves the price unset rather
										// than storing 0.
										if(!value.equals("")){
											amount = Float.parseFloat(value);
											stockDetail.setStopLimitPrice(amount);
										}
										break;
									case 25://Ticket
										stockDetail.setTicketNo(value);
										// Each ticket number is also written to the debug log.
										ReferenceData.debugLog("parseTradeStatus: ticketNumber=" + value);
										break;

									case 26:
										stockDetail.setAmount(value.length() == 0 ? 0l : Long.parseLong(value));
										break;
									case 29:
									{
										// Commas and surrounding spaces are removed, and an empty
										// cell or the literal text "null" reads as 0: " 12,500 "
										// gives 12500.
										value = value.replace(",", "").trim();
										if (value.length() == 0 || value.equals("null"))
											value = "0";

										stockDetail.setTradedAmount(Long.parseLong(value));
									} break;
									case 28:
									{
										value = value.replace(",", "").trim();
										if (value.length() == 0 || value.equals("null"))
											value = "0";

										stockDetail.setAmendAmount(Long.parseLong(value));
									} break;

									case 27:
									{
										// A blank cancellable flag reads as 0; any other text is
										// trimmed and has to be an integer.
										if(value != null && value.trim().length() != 0)
											value = value.trim();
										else
											value = "0";

										stockDetail.setCancellable(Integer.parseInt(value));
									} break;

									case 30:
										stockDetail.setOrderSource(value.trim());
										break;

									case 31://Exchange
										stockDetail.setExchange(value.trim());
										break;

									case 32:
										stockDetail.setBranchCode(value.trim());
										break;

									case 33:
										stockDetail.setReference(value.trim());
										break;
								}
							}
						}
					}
					// Runs after all cells so it uses the row's final quantities, and it overrides
					// any volume set by tag 12: quantity 1000, matched 300 and cancelled 200 give
					// 500.
					stockDetail.setVolume(stockDetail.getQuantity() - stockDetail.getMatchedQuantity() - stockDetail.getCancelledQuantity());
					// Inserting at index 0 reverses the order, so the reply's last row comes
					// first.
					entries.add(0, stockDetail);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return entries;
	}

	/**
	 * Logs the input, then returns the text after the first '=' of the first '|' cell that
	 * contains "M=" anywhere, or null when no cell does. For "S=0|M=Done" it returns "Done"; a
	 * cell such as "XM=1" also matches and gives "1".
	 */
	public static String extractMessageValue(String stockDetail) {
		String value = null;
		ReferenceData.debugLog("debug=== parseTradeTicket:" + stockDetail);
		String[] vals = stockDetail.split("\\|");
		for (int i = 0; i < vals.length; i++) {

			if (vals[i].indexOf("M=") != -1) {
				// The limit of 2 keeps any further '=' inside the message: "M=a=b" gives "a=b".
				value = vals[i].split("\\=", 2)[1];
				break;
			}
		}
		return value;
	}

	/**
	 * Reads the status code and message from the columns keyed 45 and 46, the header tokens
	 * starting with '-' and '.'. Later rows overwrite earlier ones, and a missing column leaves
	 * its key absent. There is no try block, so a row with more cells than header tokens throws
	 * IndexOutOfBoundsException to the caller.
	 */
	public static Map<String, String> parseStatusMessages(String response) {
		Map<String, String> entries = new HashMap<String, String>();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		List<Integer> headers = new ArrayList<Integer>();
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith("(=")) {
				String headerStr = line.substring(2, line.length() - 1);
				StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
				while (headerTokens.hasMoreTokens()) {
					String h = headerTokens.nextToken();
					headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
				}
			} else if (line.startsWith(")=")) {
				String dataStr = line.substring(2, line.length() - 1);
				String[] vals = dataStr.split("\\|");
				for (int i = 0; i < vals.length; i++) {
					int key = headers.get(i);
					String value = vals[i];
					switch (key) {
						case 45:
							entries.put("STATUS_CODE", value);
							break;
						case 46:
							entries.put("STATUS_MSG", value);
							break;
					}
				}
			}
		}
		return entries;
	}



	/**
	 * Same reading as parseStatusMessages, but the code and message come from the columns keyed 50
	 * and 51; keys stay absent when their column is missing.
	 */
	public static Map<String, String> parseStatusResponse(String response) {
		Map<String, String> entries = new HashMap<String, String>();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		List<Integer> headers = new ArrayList<Integer>();
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith("(=")) {
				String headerStr = line.substring(2, line.length() - 1);
				StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
				while (headerTokens.hasMoreTokens()) {
					String h = headerTokens.nextToken();
					headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
				}
			} else if (line.startsWith(")=")) {
				String dataStr = line.substring(2, line.length() - 1);
				String[] vals = dataStr.split("\\|");
				for (int i = 0; i < vals.length; i++) {
					int key = headers.get(i);
					String value = vals[i];
					switch (key) {
						case 50:
							entries.put("STATUS_CODE", value);
							break;
						case 51:
							entries.put("STATUS_MSG", value);
							break;
					}
				}
			}
		}
		return entries;
	}

	/**
	 * Like parseStatusResponse, with column 50 holding the pre-login token and the status code and
	 * message moved to 51 and 52.
	 */
	public static Map<String, String> parsePreLoginResponse(String response) {
		Map<String, String> entries = new HashMap<String, String>();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		List<Integer> headers = new ArrayList<Integer>();
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith("(=")) {
				String headerStr = line.substring(2, line.length() - 1);
				StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
				while (headerTokens.hasMoreTokens()) {
					String h = headerTokens.nextToken();
					headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
				}
			} else if (line.startsWith(")=")) {
				String dataStr = line.substring(2, line.length() - 1);
				String[] vals = dataStr.split("\\|");
				for (int i = 0; i < vals.length; i++) {
					int key = headers.get(i);
					String value = vals[i];
					switch (key) {
						case 50:
							entries.put("PRE_LOGIN_TOKEN", value);
							break;
						case 51:
							entries.put("STATUS_CODE", value);
							break;
						case 52:
							entries.put("STATUS_MSG", value);
							break;
					}
				}
			}
		}
		return entries;
	}

	/**
	 * Maps tag numbers from ReferenceData.getDigitCodes() to fixed one-character output keys. Only
	 * tags 0 to 3 are stored, a later row overwrites an earlier one, and any exception returns
	 * null instead of a partial map.
	 */
	public static Map<String, String> parseExchangeCodes(String response) {
		Map<String, String> entries = null;
		try {
			List<String> headers = new ArrayList<String>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			Map<String, Integer> tagMap = ReferenceData.getDigitCodes();
			entries = new HashMap<String, String>();
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length()-1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						headers.add(headerTokens.nextToken());
					}
				} else if (line.startsWith(")=")) {
					String dataStr = line.substring(2, line.length() - 1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						String key = headers.get(i);
						String value = vals[i];

						if (tagMap.containsKey(key)) {
							Integer tagNum = tagMap.get(key);
							if (tagNum != null) {
								switch(tagNum) {
									case 0:
										entries.put("9", value);
										break;
									case 1:
										entries.put(":", value);
										break;
									case 2:
										entries.put("P", value);
										break;
									case 3:
										entries.put("E", value);
										break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return entries;
	}

	/**
	 * Like parseExchangeCodes, with the ReferenceData.getSymbolCodes() map and only tags 0 and 1,
	 * stored under "+" and "/".
	 */
	public static Map<String, String> parseSignCodes(String response) {
		Map<String, String> entries = null;
		try {
			List<String> headers = new ArrayList<String>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			Map<String, Integer> tagMap = ReferenceData.getSymbolCodes();
			entries = new HashMap<String, String>();
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length()-1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						headers.add(headerTokens.nextToken());
					}
				} else if (line.startsWith(")=")) {
					String dataStr = line.substring(2, line.length() - 1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						String key = headers.get(i);
						String value = vals[i];

						if (tagMap.containsKey(key)) {
							Integer tagNum = tagMap.get(key);
							if (tagNum != null) {
								switch(tagNum) {
									case 0:
										entries.put("+", value);
										break;
									case 1:
										entries.put("/", value);
										break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return entries;
	}

	//Configuration Code
	public static void applyConfigSettings(String response) {
		// Applies "[Key]=value" lines to the static BrokerConfig fields, so the settings are
		// shared with every reader of BrokerConfig and a later call overwrites earlier values.
		// Keys match case-insensitively; unknown keys and lines without "]=" are ignored.
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		String strLine = null;
		while (lines.hasMoreTokens()) {
			strLine = lines.nextToken();
			// Only the text between the first and any second "]=" becomes the value: "[Email]=a"
			// gives key "[Email]" and value "a". An empty value such as "[Mobile]=" leaves a
			// one-element split, so the line is skipped and the old setting stays.
			String[] split = strLine.split("]=");
			String key = split[0]+"]";
			String value = (split.length > 1 ? split[1] : null);
			boolean flag = false;
			if (value != null) {
				if(key.equalsIgnoreCase("[Email]")) {
					BrokerConfig.email = value;
				}else if(key.equalsIgnoreCase("[Mobile]")) {
					BrokerConfig.mobile = value;
				}else if(key.equalsIgnoreCase("[SenderName]")) {
					BrokerConfig.senderName = value;
				}
				else if(key.equalsIgnoreCase("[IDSSEnabled]")) {
					// Only "1" enables it; any other value disables it.
					if(value.equals("1")) {
						BrokerConfig.idssEnabled = true;
					} else {
						BrokerConfig.idssEnabled = false;
					}
				}else if (key.equalsIgnoreCase("[IDSSOption]")) {
					// 0 enables both methods, 1 only the first and 2 only the second; any other
					// value leaves both flags as they were.
					if(value.equals("0")) {
						BrokerConfig.idssFirstMethodEnabled = true;
						BrokerConfig.idssSecondMethodEnabled = true;
					}
					else if(value.equals("1")) {
						BrokerConfig.idssFirstMethodEnabled = true;
						BrokerConfig.idssSecondMethodEnabled = false;
					}
					else if (value.equals("2")) {
						BrokerConfig.idssFirstMethodEnabled = false;
						BrokerConfig.idssSecondMethodEnabled = true;
					}
				}
				else if (key.equalsIgnoreCase("[FrontendBitwise]")) {
					try {
						// Tests bit 0x20: "33" gives 33 & 32 = 32, so true, while "31" gives 0, so
						// false. Non-numeric text is caught, and the flag keeps its old value.
						if((Integer.parseInt(value) & 0x20) != 0) {
							flag = true;
						}
						else {
							flag = false;
						}
						BrokerConfig.frontendBitwiseFlag = flag;
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Keeps the last cell seen in the columns keyed 157 and 158 across all rows; each stays ""
	 * when its column is absent. There is no try block, so a row with more cells than header
	 * tokens throws to the caller.
	 */
	public static String parseValueForType(String response, int type) {
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		List<Integer> headers = new ArrayList<Integer>();
		String primaryValue = "";
		String secondaryValue = "";
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith("(=")) {
				String headerStr = line.substring(2, line.length() - 1);
				StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
				while (headerTokens.hasMoreTokens()) {
					String h = headerTokens.nextToken();
					headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
				}
			} else if (line.startsWith(")=")) {
				String dataStr = line.substring(2, line.length() - 1);
				String[] vals = dataStr.split("\\|");
				for (int i = 0; i < vals.length; i++) {
					int key = headers.get(i);
					String value = vals[i];
					switch (key) {
						case 157:
							primaryValue = value;
							break;
						case 158:
							secondaryValue = value;
							break;
					}
				}
			}
		}
		// type 19 takes the value of column 158, every other type that of column 157
		if (type == 19) {
			return secondaryValue;
		}
		return primaryValue;
	}

	/**
	 * Fills one PriceStats from every row, a later row overwriting an earlier one. Numeric cells
	 * are parsed without empty checks and there is no try block, so an empty or malformed number
	 * throws NumberFormatException to the caller. With no rows the object keeps its defaults.
	 */
	public static com.valrotia.android.stock.model.PriceStats parseQuoteDetail(String response){
		com.valrotia.android.stock.model.PriceStats _d = new com.valrotia.android.stock.model.PriceStats();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		List<Integer> headers = new ArrayList<Integer>();
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith("(=")) {
				String headerStr = line.substring(2, line.length() - 1);
				StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
				while (headerTokens.hasMoreTokens()) {
					String h = headerTokens.nextToken();
					headers.add(h.length() > 0 ? (int)h.charAt(0) : 32);
				}
			} else if (line.startsWith(")=")) {
				String dataStr = line.substring(2, line.length() - 1);
				String[] vals = dataStr.split("\\|");
				for (int vi = 0; vi < vals.length; vi++) {
					int key = headers.get(vi);
					String value = vals[vi];
					switch (key) {
						case 43:
							_d.setStockCode(value);
							break;
						case 47:
							_d.setLastPrice(Double.parseDouble(value));
							break;
						case 48:
							_d.setRatio(Float.parseFloat(value));
							break;
						case 49:
							_d.setDeltaRatio(Float.parseFloat(value));
							break;
						case 50:
							_d.setFluctuationLimit(Float.parseFloat(value));
							break;
						case 51:
							_d.setAvg(Double.parseDouble(value));
							break;
						case 52:
							_d.setDoneBuy(Double.parseDouble(value));
							break;
						case 53:
							_d.setDoneSell(Double.parseDouble(value));
							break;
						case 54:
							// Same setter as column 47; when both columns are present, the one
							// later in the row wins.
							_d.setLastPrice(Double.parseDouble(value));
							break;
						case 55:
							_d.setBid(Double.parseDouble(value));
							break;
						case 56:
							_d.setUpperBound(Double.parseDouble(value));
							break;
						case 57:
							_d.setBidPrice(Double.parseDouble(value));
							break;
						case 58:
							_d.setBidVolume(Double.parseDouble(value));
							break;
						case 59:
							_d.setAskVolume(Double.parseDouble(value));
							break;
						case 60:
							_d.setChangeValue(Double.parseDouble(value));
							break;
						case 62:
							_d.setTotalValue(Double.parseDouble(value));
							break;
						case 63:
							_d.setSettle(Double.parseDouble(value));
							break;
						case 64:
							// An empty timestamp leaves lastUpdate unset; any other text goes
							// through StockFormatter.parseDate with the same pattern as the other
							// dates here.
							if (value.length() > 0) {
								_d.setLastUpdate(StockFormatter.parseDate(value, "yyyyMMddHHmmss.S"));
							}
							break;
						case 65:
							_d.setOpen(Double.parseDouble(value));
							break;
						case 66:
							_d.setHigh(Double.parseDouble(value));
							break;
						case 67:
							_d.setLow(Double.parseDouble(value));
							break;
						case 68:
							_d.setClose(Double.parseDouble(value));
							break;
						case 69:
							_d.setPreClose(Double.parseDouble(value));
							break;
						case 70:
							_d.setAsk(Double.parseDouble(value));
							break;
						case 71:
							_d.setLimitUp(Double.parseDouble(value));
							break;
						case 72:
							_d.setAmount(Double.parseDouble(value));
							break;
						case 73:
							_d.setPrevSettle(Double.parseDouble(value));
							break;
						case 74:
							_d.setTurnover(Double.parseDouble(value));
							break;
					}
				}
			}
		}
		return _d;
	}

	/**
	 * Collects "[ClientLimitOption]=<name>,<number>" lines, the key matched exactly, case
	 * included. "[ClientLimitOption]=Cash,2" maps "Cash" to 2, and a repeated name keeps the last
	 * number. A value without a comma, or with a second part that is not an integer, throws to the
	 * caller.
	 */
	public static Map<String, Integer> parseClientLimitOptions(String response) {
		Map<String, Integer> entries = new HashMap<String, Integer>();
		String strLine = null;
		String[] split = null;
		String key, value;
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		while (lines.hasMoreTokens()) {
			strLine = lines.nextToken();
			split = strLine.split("]=");
			key = split[0] + "]";
			value = (split.length > 1 ? split[1] : null);
			if(value != null && key.equals("[ClientLimitOption]") && !value.equals("")){
				String[] split2 = value.split(",");
				entries.put(split2[0], Integer.parseInt(split2[1]));
			}
		}
		return entries;
	}

	/**
	 * Reads the currency rates: uses only the text after the first "]=", split into ';' records.
	 * Fields 1 (from currency), 2 (to currency), 4 (sell rate), 5 (buy rate) and 6 (units) are
	 * used, so a record with fewer than 7 fields throws.
	 */
	public static List<MarketSettings> parseQuoteEntries(String response) {
		List<MarketSettings> entries = new ArrayList<MarketSettings>();
		// Only the text up to any second "]=" is read, because only split[1] is used.
		String[] split = response.split("]=");
		// A reply without "]=", or with nothing after it, gives an empty list.
		if (split.length <= 1) {
			return entries;
		}
		// Empty records between ';' separators are skipped by StringTokenizer, and each record's
		// fields are split on ','.
		StringTokenizer records = new StringTokenizer(split[1], ";");
		while (records.hasMoreTokens()) {
			String[] fields = records.nextToken().split(",");
			MarketSettings entry = new MarketSettings();
			entry.setHost(fields[1]);
			entry.setToken(fields[2]);
			entry.setMinPrice(Double.parseDouble(fields[4]));
			entry.setMaxPrice(Double.parseDouble(fields[5]));
			entry.setInterval(Long.parseLong(fields[6]));
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Turns each row's first two cells into "<exchange>.<code>". It chooses between the code as
	 * given and a variant with a trailing 'D' toggled, whichever ReferenceData.getPendingIds()
	 * contains, preferring the original. Header lines are ignored and rows with a single cell are
	 * skipped. Any exception yields an empty array.
	 */
	public static String[] parseSymbolCodes(String response) {
		String[] entries = null;
		try {
			List<String> tempArray = new ArrayList<String>();
			String strLine = null;
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			while (lines.hasMoreTokens()) {
				strLine = lines.nextToken();
				if (strLine.startsWith(")=")) {
					String dataStr = strLine.substring(2, strLine.length() - 1);
					String[] vals = dataStr.split("\\|");
					String exchange = vals[0];
					String code = "";
					if(vals.length > 1){
						code = vals[1];
						String newRicCode = exchange + "." + code;
						if (ReferenceData.getPendingIds().contains(code)) {
							tempArray.add(newRicCode);
						} else {
							// Toggles a trailing 'D', ignoring case: "1234" becomes "1234D" and
							// "1234d" becomes "1234". A one-character code always gains a 'D', so
							// "D" becomes "DD", and an empty code is unchanged.
							if (code.length() > 1 && !code.toUpperCase().endsWith("D")) {
								code += "D";
							} else if (code.length() == 1) {
								code += "D";
							} else if (code.toUpperCase().endsWith("D")) {
								code = code.substring(0, code.length() - 1);
							}
							// The variant is used only when it is pending; otherwise the original
							// is added. With "EX|1234" and "1234D" pending the entry is
							// "EX.1234D", and with neither pending it is "EX.1234".
							if (ReferenceData.getPendingIds().contains(code)) {
								tempArray.add(exchange + "." + code);
							} else {
								tempArray.add(newRicCode);
							}
						}
					}
				}
			}
			if (tempArray.size() == 0) {
				entries = new String[0];
			} else {
				// With a non-empty list, toArray returns an array of exactly the list's size, so
				// no null slot is left.
				entries = tempArray.toArray(new String[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
		return entries;
	}

	/**
	 * Reads two-factor settings into a new SessionState, matching keys case-insensitively. The
	 * scan stops once five recognised lines have been counted, so a repeated key counts again and
	 * can end the scan before the other keys are seen. Device ids and tags are set after the loop,
	 * as empty lists when there is no "[DeviceList]" line.
	 */
	public static SessionState parseTwoFactorInfo(String response) {
		String strLine = null;
		String[] split = null;
		String key, value;
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		List<String> ids = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		SessionState state = new SessionState();
		int count = 0;
		while (lines.hasMoreTokens()) {
			strLine = lines.nextToken();
			split = strLine.split("]=");
			key = split[0] + "]";
			value = (split.length > 1 ? split[1] : null);
			if (value != null) {
				if(key.equalsIgnoreCase("[Is2FARequired]")) {
					state.setActive(value.equalsIgnoreCase("Y"));
					count++;
				} else if(key.equalsIgnoreCase("[DeviceList]")) {
					// "a|x,b" gives ids [a, b] and tags [x, ""], so the two lists keep the same
					// length and stay index-aligned.
					StringTokenizer vals = new StringTokenizer(value, ",");
					while (vals.hasMoreTokens()) {
						String[] sub = vals.nextToken().split("\\|");
						ids.add(sub[0]);
						tags.add(sub.length > 1 ? sub[1] : "");
					}
					count++;
				} else if (key.equalsIgnoreCase("[2FAbypass]")) {
					// "YES" sets paused and "ALL" sets retrying, each in any case; any other value
					// clears both.
					state.setPaused(value.equalsIgnoreCase("YES"));
					state.setRetrying(value.equalsIgnoreCase("ALL"));
					count++;
				} else if (key.equalsIgnoreCase("[2FAMobPhone]")) {
					state.setMessage(split[1]);
					count++;
				} else if (key.equalsIgnoreCase("[2FASMSOTPInterval]")) {
					// A non-integer interval throws NumberFormatException to the caller.
					state.onCodeReceived(Integer.parseInt(split[1]));
					count++;
				}
			}
			if (count==5)
				break;
		}
		state.setSymbols(ids);
		state.onSymbolsChanged(tags);
		return state;
	}

	/**
	 * Builds one StockDetail2 per "[Action]" line from the key lines that follow it, up to the
	 * next "[Action]" or the end. Every key except "[TNCInfo]" and "[CurrencyRate]" writes to the
	 * current entry, so those lines need an "[Action]" line before them. Most list keys skip their
	 * first two comma tokens. "[TNCInfo]" sets the shared BrokerConfig.tncInfo, and
	 * "[CurrencyRate]" lines go into the caller's exchangeSB.
	 */
	public static List<com.valrotia.android.stock.model.StockDetail2> parseOrders(String response, StringBuffer exchangeSB) {
		List<com.valrotia.android.stock.model.StockDetail2> orderParams = new ArrayList<com.valrotia.android.stock.model.StockDetail2>();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		String strLine = null;
		String[] split = null;
		String key, value, s;
		com.valrotia.android.stock.model.OptionItem optionItem;
		// set once the entries of the current action were cleared by its first [OrderCtrl2]
		boolean has20 = false;
		StockDetail2 currentOrderParam = null;
		while (lines.hasMoreTokens()) {
			strLine = lines.nextToken();
			split = strLine.split("]=");
			key = split[0] + "]";
			value = (split.length > 1 ? split[1] : null);
			// A line without "]=", or with nothing after it, has a null value and is skipped.
			if (value == null)
				continue;
			else if (key.equals("[Action]")) {
				// Storing the previous entry here, and the last one after the loop, adds each
				// section exactly once in reply order.
				if(currentOrderParam != null) {
					orderParams.add(currentOrderParam);
				}
				currentOrderParam = new com.valrotia.android.stock.model.StockDetail2();
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					// Token 0 is the market code, token 1 is skipped, and tokens from 2 on are
					// sector names: "M1,x,A,B" gives market "M1" and sectors A and B.
					if (i == 0)
						currentOrderParam.setMarketCode(str.trim());
					if (i >= 2) {
						currentOrderParam.addSectorName(str);
					}
					i++;
				}
				// Resetting has20 lets the first "[OrderCtrl2]" of this new section clear its
				// entries again.
				has20 = false;
			} else if (key.equals("[OrderType]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					if (i >= 2) {
						currentOrderParam.addTag(str.trim());
					}
					i++;
				}
			} else if (key.equals("[Validity]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					if (i >= 2) {
						currentOrderParam.addCategory(str.trim());
					}
					i++;
				}
			} else if (key.equals("[Payment]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					if (i>1) {
						// A token holding "=+" becomes a StockFlags row; any other token is added
						// as a plain flag.
						if (str.indexOf("=+") == -1) {
							currentOrderParam.addFlag(str.trim());
						} else {
							// The split pattern is the regex "=+", one or more '=', so
							// "CASH=+Buy/Sell" splits into "CASH" and "+Buy/Sell". The second part
							// contains both words, so selected and checked are both true.
							String[] sub = str.split("=+");
							StockFlags pRequestRow = new StockFlags();
							pRequestRow.setLabel(sub[0].trim());
							pRequestRow.setSelected(sub[1].trim().contains("Buy"));
							pRequestRow.setChecked(sub[1].trim().contains("Sell"));
							currentOrderParam.addRow(pRequestRow);
						}
					}
					i++;
				}
			} else if (key.equals("[Currency]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					s = vals.nextToken();
					if (i >= 2) {
						currentOrderParam.addHeader(s.trim());
						// The token is compared before trimming, so only an exact "+" sets halted.
						if (s.equals("+")) {
							currentOrderParam.setHalted(true);
						}
					}
					i++;
				}
			} else if (key.equals("[Revise]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					if (i >= 2) {
						currentOrderParam.addNote(str.trim());
					}
					i++;
				}
			} else if (key.equals("[ReviseV]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					if (i >= 2) {
						currentOrderParam.addRef(str.trim());
					}
					i++;
				}
			} else if (key.equals("[ReviseOT]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					if (i >= 2) {
						currentOrderParam.addLink(str.trim());
					}
					i++;
				}
			} else if (key.equals("[CurrencyNotSupported]")) {
				StringTokenizer vals = new StringTokenizer(value, ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					String str = vals.nextToken();
					if (i >= 2) {
						// Each token from index 2 on overwrites the previous one, so only the last
						// remains.
						currentOrderParam.setPriceType(str.trim());
					}
					i++;
				}
			} else if (key.equals("[TNCInfo]")) {
				// Written to shared static state, not to the current entry, so this key works
				// before any "[Action]" line.
				BrokerConfig.tncInfo = value;
			}
			else if(key.equals("[TriggerPriceType]")) {
				// The trigger keys skip only their first token, and their tokens are stored
				// untrimmed.
				if(value.length() > 0) {
					StringTokenizer vals = new StringTokenizer(value, ",");
					int i = 0;
					while (vals.hasMoreTokens()) {
						String str = vals.nextToken();
						if(i > 0)
							currentOrderParam.addWarning(str);
						i++;
					}
				}
			}
			else if(key.equals("[TriggerPriceDirection]")) {
				if(value.length() > 0) {
					StringTokenizer vals = new StringTokenizer(value, ",");
					int i = 0;
					while (vals.hasMoreTokens()) {
						String str = vals.nextToken();
						if(i > 0)
							currentOrderParam.addNotice(str);
						i++;
					}
				}
			}
			else if (key.equals("[OrderCtrl]")) {
				optionItem = new com.valrotia.android.stock.model.OptionItem();
				// Rejoins the pieces that split("]=") cut off, with '=' between them, so settings
				// after a further "]=" are kept, though that "]=" comes back as "=".
				for (int i = 2; i < split.length; i++) {
					value += "=" + split[i];
				}
				// Before the first ';' come the title (token 1) and the labels (tokens 2 on);
				// after it come the comma-separated settings. Text after a second ';' is not read.
				String[] subs = value.split("\\;");
				StringTokenizer vals = new StringTokenizer(subs[0], ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					s = vals.nextToken().trim();
					if (i == 1) {
						optionItem.setTitle(s);
					} else if (i >= 2) {
						optionItem.addLabel(s);
					}
					i++;
				}
				if (subs.length > 1) {
					vals = new StringTokenizer(subs[1], ",");
					while (vals.hasMoreTokens()) {
						s = vals.nextToken().trim();
						// The contains tests run in this order, so "TriggerPriceType" and
						// "TriggerPriceDirection" are caught before the broader "Price" test. Any
						// setting containing "Qty" is caught first of all, and one such as
						// "MinPrice=5" counts as Price, not Min.
						if (s.contains("Qty")) {
							optionItem.setSelected(true);
						} else if (s.contains("TriggerPriceType")) {
							optionItem.setPinned(true);
						} else if (s.contains("TriggerPriceDirection")) {
							optionItem.setLocked(true);
						} else if (s.contains("Price")) {
							optionItem.setExpanded(true);
						} else if (s.contains("Min")) {
							optionItem.setEnabled(true);
							String[] arrDefaultValue = s.split("=");
							if (arrDefaultValue.length > 1) {
								// the default values are '.'-separated
								StringTokenizer defaults = new StringTokenizer(arrDefaultValue[1], "\\.");
								// The delimiter string holds the two characters '\' and '.', and
								// either one splits: "Min=1.10.100" gives the options 1, 10 and
								// 100.
								while (defaults.hasMoreTokens()) {
									optionItem.addOption(defaults.nextToken().trim());
								}
							}
						} else if (s.contains("StopLimit")) {
							optionItem.setChecked(true);
						} else if (s.contains("Disclosed")) {
							optionItem.setVisible(true);
							String[] arrDefaultValue = s.split("=");
							if (arrDefaultValue.length > 1) {
								StringTokenizer defaults = new StringTokenizer(arrDefaultValue[1], "\\.");
								while (defaults.hasMoreTokens()) {
									optionItem.addValue(defaults.nextToken().trim());
								}
							}
						}
					}
				}
				// Appended to the entries, which a later first "[OrderCtrl2]" in the same section
				// clears.
				currentOrderParam.addEntry(optionItem);
			} else if (key.equals("[OrderCtrl2]")) {
				// Parsed exactly like "[OrderCtrl]"; the difference is the clearing step before
				// the item is added.
				optionItem = new com.valrotia.android.stock.model.OptionItem();
				for (int i = 2; i < split.length; i++) {
					value += "=" + split[i];
				}
				String[] subs = value.split("\\;");

				StringTokenizer vals = new StringTokenizer(subs[0], ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					s = vals.nextToken().trim();
					if (i == 1) {
						optionItem.setTitle(s);
					} else if (i >= 2) {
						optionItem.addLabel(s);
					}
					i++;
				}
				if (subs.length > 1) {
					vals = new StringTokenizer(subs[1], ",");
					while (vals.hasMoreTokens()) {
						s = vals.nextToken().trim();
						if (s.contains("Qty")) {
							optionItem.setSelected(true);
						} else if (s.contains("TriggerPriceType")) {
							optionItem.setPinned(true);
						} else if (s.contains("TriggerPriceDirection")) {
							optionItem.setLocked(true);
						} else if (s.contains("Price")) {
							optionItem.setExpanded(true);
						} else if (s.contains("Min")) {
							optionItem.setEnabled(true);
							String[] arrDefaultValue = s.split("=");
							if (arrDefaultValue.length > 1) {
								StringTokenizer defaults = new StringTokenizer(arrDefaultValue[1], "\\.");
								while (defaults.hasMoreTokens()) {
									optionItem.addOption(defaults.nextToken().trim());
								}
							}
						} else if (s.contains("StopLimit")) {
							optionItem.setChecked(true);
						} else if (s.contains("Disclosed")) {
							optionItem.setVisible(true);
							String[] arrDefaultValue = s.split("=");
							if (arrDefaultValue.length > 1) {
								StringTokenizer defaults = new StringTokenizer(arrDefaultValue[1], "\\.");
								while (defaults.hasMoreTokens()) {
									optionItem.addValue(defaults.nextToken().trim());
								}
							}
						}
					}
				}
				// The first "[OrderCtrl2]" of a section discards every entry added before it,
				// "[OrderCtrl]" ones included. Entries from "[OrderCtrl]" lines that come after it
				// in the same section are kept.
				if (!has20) {
					has20 = true;
					currentOrderParam.getEntries().clear();
				}
				currentOrderParam.addEntry(optionItem);
			} else if (key.equals("[ReviseCtrl]")) {
				// The same parsing again, but the item goes to the details list, which nothing
				// here clears.
				optionItem = new com.valrotia.android.stock.model.OptionItem();
				for (int i = 2; i < split.length; i++) {
					value += "=" + split[i];
				}
				String[] subs = value.split("\\;");
				StringTokenizer vals = new StringTokenizer(subs[0], ",");
				int i = 0;
				while (vals.hasMoreTokens()) {
					s = vals.nextToken().trim();
					if (i == 1) {
						optionItem.setTitle(s);
					} else if (i >= 2) {
						optionItem.addLabel(s);
					}
					i++;
				}
				if (subs.length > 1) {
					vals = new StringTokenizer(subs[1], ",");
					while (vals.hasMoreTokens()) {
						s = vals.nextToken().trim();
						if (s.contains("Qty")) {
							optionItem.setSelected(true);
						} else if (s.contains("TriggerPriceType")) {
							optionItem.setPinned(true);
						} else if (s.contains("TriggerPriceDirection")) {
							optionItem.setLocked(true);
						} else if (s.contains("Price")) {
							optionItem.setExpanded(true);
						} else if (s.contains("Min")) {
							optionItem.setEnabled(true);
							String[] arrDefaultValue = s.split("=");
							if (arrDefaultValue.length > 1) {
								StringTokenizer defaults = new StringTokenizer(arrDefaultValue[1], "\\.");
								while (defaults.hasMoreTokens()) {
									optionItem.addOption(defaults.nextToken().trim());
								}
							}
						} else if (s.contains("StopLimit")) {
							optionItem.setChecked(true);
						} else if (s.contains("Disclosed")) {
							optionItem.setVisible(true);
							String[] arrDefaultValue = s.split("=");
							if (arrDefaultValue.length > 1) {
								StringTokenizer defaults = new StringTokenizer(arrDefaultValue[1], "\\.");
								while (defaults.hasMoreTokens()) {
									optionItem.addValue(defaults.nextToken().trim());
								}
							}
						}
					}
				}
				currentOrderParam.addDetail(optionItem);
			} else if (key.equals("[CurrencyRate]")) {
				// The whole line, key included, is appended with no separator, so several rate
				// lines run together in the buffer.
				exchangeSB.append(strLine);
			}
		}

		// Adds the final section, which no following "[Action]" line stored.
		if(currentOrderParam != null) {
			orderParams.add(currentOrderParam);
		}

		return orderParams;
	}

	/**
	 * Reads CompanyProfile rows; header tokens are kept whole and mapped through
	 * ReferenceData.getCharMap(). Tags 7 to 9 and 17 have no empty check, so an empty cell there
	 * throws and the whole result is null. Tag 18 and tags above 20 are ignored.
	 */
	public static List<CompanyProfile> parseNamedEntries(String response) {
		List<CompanyProfile> list = null;
		try {
			list = new ArrayList<CompanyProfile>();
			CompanyProfile cn = null;
			List<String> headers = new ArrayList<String>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			Map<String, Integer> tagMap = ReferenceData.getCharMap();
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length()-1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						headers.add(headerTokens.nextToken());
					}
				} else if (line.startsWith(")=")) {
					cn = new CompanyProfile();
					String dataStr = line.substring(2, line.length()-1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						String key = headers.get(i);
						String value = vals[i];
						
						if (tagMap.containsKey(key)) {
							Integer tagNum = tagMap.get(key);
							if (tagNum != null) {
								switch(tagNum) {
									case 0:
										cn.setCompanyName(value);
										break;
									case 1:
										cn.setIndustry(value);
										break;
									case 2:
										cn.setRegion(value);
										break;
									case 3:
										cn.setAccountType(value);
										break;
									case 4:
										cn.setSenderCode(value);
										break;
									case 5:
										cn.setWebsite(value);
										break;
									case 6:
										cn.setPhone(value);
										break;
									case 7:
										cn.setMarketCap(Double.parseDouble(value));
										break;
									case 8:
										cn.setRevenue(Double.parseDouble(value));
										break;
									case 9:
										cn.setProfit(Double.parseDouble(value));
										break;
									case 10:
										cn.setTicker(value);
										break;
									case 11:
										cn.setListingDate(value);
										break;
									case 12:
										cn.setAddress(value);
										break;
									case 13:
										cn.setSummary(value);
										break;
									case 14:
										cn.setFlagged(N2nUtil.isEnabledFlag(value));
										break;
									case 15:
									{
										// "a,,b" gives the tags a and b, since StringTokenizer
										// skips empty tokens; an empty cell gives an empty list.
										StringTokenizer vals2 = new StringTokenizer(value, ",");
										List<String> tags = new ArrayList<String>();
										while (vals2.hasMoreTokens()) {
											tags.add(vals2.nextToken());
										}
										cn.setTags(tags);
									} break;
									case 16:
										cn.setActive(N2nUtil.isEnabledFlag(value));
										break;
									case 17:
										// Any integer above 0 means listed: "2" gives true, "0" or
										// "-1" false.
										cn.setListed((Integer.parseInt(value) > 0 ? true : false));
										break;
									case 19:
										cn.setEmail(value);
										break;
									case 20:
										cn.setFullName(value);
										break;
								}
							}
						}
					}
					list.add(cn);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Reads RankedItem rows through ReferenceData.getCharCodes(). It calls get directly instead of
	 * checking containsKey first, with the same result: unmapped columns are skipped. Any
	 * exception returns null.
	 */
	public static List<RankedItem> parseRecordList(String response) {
		List<RankedItem> rankedItemList = null;
		try {
			rankedItemList = new ArrayList<RankedItem>();
			RankedItem rankedItem = null;
			List<String> headers = new ArrayList<String>();
			StringTokenizer lines = new StringTokenizer(response, "\r\n");
			Map<String, Integer> tagMap = ReferenceData.getCharCodes();
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("(=")) {
					String headerStr = line.substring(2, line.length() - 1);
					StringTokenizer headerTokens = new StringTokenizer(headerStr, "|");
					while (headerTokens.hasMoreTokens()) {
						headers.add(headerTokens.nextToken());
					}
				} else if (line.startsWith(")=")) {
					rankedItem = new RankedItem();
					String dataStr = line.substring(2, line.length() - 1);
					String[] vals = dataStr.split("\\|");
					for (int i = 0; i < vals.length; i++) {
						
						String key = headers.get(i);
						String value = vals[i];
						Integer tagNum = tagMap.get(key);
						
						if (tagNum != null) {
							switch(tagNum) {
								case 0:
									rankedItem.setExtra(value);
									break;
									
								case 1:
									rankedItem.setRank(value);
									break;
									
								case 2:
									rankedItem.setLabel(value);
									break;
									
								case 3:
									// Tags 1 and 3 both set the rank, so when both columns are
									// present the one later in the row wins.
									rankedItem.setRank(value);
									break;
									
								case 4:
									rankedItem.setValue(value);
									break;
									
								case 5:
									rankedItem.setName(value);
									break;
									
								case 6:
									rankedItem.setDescription(value);
									break;
									
							}
						}
					}
					rankedItemList.add(rankedItem);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rankedItemList;
	}

	public static String[] parseSymbolCodesUnused() {
		return null;
	}

	/**
	 * Reads the data rows of a one-table reply, each into a map from header token to value in
	 * column order ("(=" header line and ")=" row lines, each ending in one trailing character).
	 */
	private static List<Map<String, String>> parseRows(String response) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		List<String> headers = new ArrayList<String>();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith("(=")) {
				// A new header line replaces the columns, so rows after it are read with the new
				// header.
				headers.clear();
				// The limit -1 keeps trailing empty tokens, so an empty last header or cell still
				// keeps its position.
				String[] tokens = line.substring(2, line.length() - 1).split("\\|", -1);
				for (String token : tokens) {
					headers.add(token);
				}
			} else if (line.startsWith(")=")) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				String[] vals = line.substring(2, line.length() - 1).split("\\|", -1);
				// Cells past the last header are dropped, and a short row leaves the missing
				// columns out of its map rather than throwing.
				for (int i = 0; i < vals.length && i < headers.size(); i++) {
					// The LinkedHashMap keeps column order; a header token used twice keeps the
					// later cell's value.
					row.put(headers.get(i), vals[i]);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The last data row of a one-table reply (see parseRows), or an empty map when it holds no row. */
	private static Map<String, String> parseLastRow(String response) {
		List<Map<String, String>> rows = parseRows(response);
		// The empty fallback map makes every lookup by callers return null.
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(rows.size() - 1);
	}

	/**
	 * Reads the "[Key]=value" lines of a reply into a map from the key without its brackets to
	 * the value; a repeated key keeps the last value.
	 */
	private static Map<String, String> parseKeyLines(String response) {
		Map<String, String> entries = new HashMap<String, String>();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			// Only the first "]=" ends the key, so "[A]=x]=y" gives key "A" and value "x]=y"; an
			// empty value is stored as "".
			int end = line.indexOf("]=");
			// Lines not starting with '[' or lacking "]=" are ignored, and keys stay
			// case-sensitive.
			if (line.startsWith("[") && end > 0) {
				entries.put(line.substring(1, end), line.substring(end + 2));
			}
		}
		return entries;
	}

	/**
	 * Reads the RSA public key reply: "[public_key]=", "[public_ip]=", "[private_ip]=" and
	 * "[secondary_port]=" lines, values Base64 as sent, under the keys public_key, public_ip,
	 * private_ip and secondary_port.
	 */
	public static Map<String, String> parseIpServerInfo(String response) {
		// The keys come back without brackets, exactly as parseKeyLines stores them, and values
		// are not decoded here.
		return parseKeyLines(response);
	}

	/**
	 * Reads the E2EE challenge, a one-row table whose columns are, in order: RSA modulus,
	 * exponent and key format (each Base64), random number, and the encoder's name and code.
	 */
	public static StockInfo parseE2eeInfo(String response) {
		StockInfo info = new StockInfo();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			// Header lines are ignored and cells are taken by position; with several rows, the
			// last one wins.
			if (line.startsWith(")=")) {
				String[] vals = line.substring(2, line.length() - 1).split("\\|", -1);
				// A row with fewer than four cells throws ArrayIndexOutOfBoundsException to the
				// caller; the name and code are optional and null when absent.
				info.setPublicKeyModulus(vals[0]);
				info.setPublicKeyExponent(vals[1]);
				info.setPublicKeyFormat(vals[2]);
				info.setRandomNumber(vals[3]);
				info.setName(vals.length > 4 ? vals[4] : null);
				info.setCode(vals.length > 5 ? vals[5] : null);
			}
		}
		return info;
	}

	/**
	 * Reads the login reply's "[MapPaymentCode]=" line into its comma-separated codes.
	 */
	public static List<String> parsePaymentCodes(String response) {
		List<String> codes = new ArrayList<String>();
		// The key is matched case-sensitively, and a missing line gives an empty list.
		String value = parseKeyLines(response).get("MapPaymentCode");
		if (value != null) {
			StringTokenizer tokens = new StringTokenizer(value, ",");
			while (tokens.hasMoreTokens()) {
				// Tokens are trimmed and empty ones are skipped: "A, B,,C" gives A, B and C.
				codes.add(tokens.nextToken().trim());
			}
		}
		return codes;
	}

	/**
	 * Reads the login reply's password flags: [0] "[ChangePassword]=Y" (password change
	 * required), [1] "[ChangePIN]=Y" (PIN change required), [2] "[TCPlusChangeHint]=Y" (change
	 * through TC Plus first), [3] "[PasswordExpired]=Y" (show the expiry message). A missing
	 * line reads as N.
	 */
	public static boolean[] parseLoginStatus(String response) {
		Map<String, String> entries = parseKeyLines(response);
		String[] keys = {"ChangePassword", "ChangePIN", "TCPlusChangeHint", "PasswordExpired"};
		boolean[] status = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// "y" counts as Y through equalsIgnoreCase, and a missing key gives false, because the
			// literal is the receiver of the call.
			status[i] = "Y".equalsIgnoreCase(entries.get(keys[i]));
		}
		return status;
	}

	/**
	 * False only when the login reply says "[EContractAccepted]=N", so the e-contract is shown.
	 */
	public static boolean parseEContractAccepted(String response) {
		// A missing line, or any value other than N in either case, gives true.
		return !"N".equalsIgnoreCase(parseKeyLines(response).get("EContractAccepted"));
	}

	/**
	 * True when the login reply says "[TNCInfoRequired]=Y".
	 */
	public static boolean parseTncInfoRequired(String response) {
		// A missing line, or any value other than Y in either case, gives false.
		return "Y".equalsIgnoreCase(parseKeyLines(response).get("TNCInfoRequired"));
	}

	/**
	 * Reads the payment settings that follow the "[PaymentCfg_Payment]" line: one line per
	 * market and name, "<market>|<name>=<payment code>,<value>,<value>…", keyed "<market>|<name>"
	 * (e.g. "MY|B", "MY|Def"). Lines starting with "[" are other settings and are skipped.
	 */
	public static Map<String, LookupEntry> parsePaymentConfig(String response) {
		Map<String, LookupEntry> entries = new HashMap<String, LookupEntry>();
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			int eq = line.indexOf("=");
			// Any line that does not start with '[' and whose '=' comes after its first character
			// is read, wherever it sits in the reply. For example, "MY|B=C,1,2" gives an entry
			// named "MY|B" with payment code "C" and values 1 and 2.
			if (line.startsWith("[") || eq <= 0) {
				continue;
			}
			// split drops trailing empty fields but keeps inner ones as "", so "MY|B=C,,2" adds
			// the values "" and "2".
			String[] vals = line.substring(eq + 1).split(",");
			LookupEntry entry = new LookupEntry();
			entry.setName(line.substring(0, eq));
			entry.setKey(vals[0].trim());
			for (int i = 1; i < vals.length; i++) {
				entry.addValue(vals[i].trim());
			}
			// A repeated name replaces the earlier entry.
			entries.put(line.substring(0, eq), entry);
		}
		return entries;
	}

	/**
	 * Reads the login reply's risk-disclosure state: "[UserInfo]=<Y|N>,<code>,<code>…", Y meaning
	 * orders need the accepted risk disclosure, and the codes (markets, symbols or client codes)
	 * for which it is accepted; "[RDSUrl]=" the page of the disclosure. Without the lines nothing
	 * is blocked.
	 */
	public static NoticeInfo parseUserInfo(String response) {
		NoticeInfo info = new NoticeInfo();
		Map<String, String> entries = parseKeyLines(response);
		// Without "[RDSUrl]" the text keeps NoticeInfo's default.
		if (entries.get("RDSUrl") != null) {
			info.setText(entries.get("RDSUrl"));
		}
		String value = entries.get("UserInfo");
		if (value != null) {
			String[] vals = value.split(",");
			// Only Y in either case enables it: "Y,A,,B" enables it and adds A, "" and B, while
			// trailing empty codes are dropped by split.
			info.setEnabled("Y".equalsIgnoreCase(vals[0].trim()));
			for (int i = 1; i < vals.length; i++) {
				info.addLine(vals[i].trim());
			}
		}
		return info;
	}

	/**
	 * Reads the portfolio table, one holding per row; blank numeric cells read as 0. Columns:
	 * "+" symbol code, "," name, "-" quantity on hand, "." quantity available, "/" average buy
	 * price, "0" average sell price, "1" lot size, "2" currency, "3" payment type, "4" settled
	 * quantity, "5" settled quantity available, "6" quantity queued to sell, "7" short
	 * quantity, "8" sold quantity, "9" quantity from holding, ":" aggregated buy price, ";"
	 * aggregated sell price, "<" brokerage, "=" realized P/L, ">" realized P/L fraction, "?"
	 * holding type, "A" reference price.
	 */
	public static List<com.valrotia.android.stock.model.Holding> parsePositionList(String response) {
		List<com.valrotia.android.stock.model.Holding> holdings = new ArrayList<com.valrotia.android.stock.model.Holding>();
		for (Map<String, String> row : parseRows(response)) {
			com.valrotia.android.stock.model.Holding holding = new com.valrotia.android.stock.model.Holding();
			for (Map.Entry<String, String> column : row.entrySet()) {
				String key = column.getKey();
				// Cells are trimmed before use and read in the row's column order.
				String value = column.getValue().trim();
				// Commas are removed and a blank cell reads as "0": "1,250" gives "1250". Any
				// other non-numeric text still throws NumberFormatException to the caller.
				String number = value.replace(",", "").length() == 0 ? "0" : value.replace(",", "");
				// Only a header's first character picks the field; an empty header maps to ' ',
				// which has no case.
				switch (key.length() > 0 ? key.charAt(0) : ' ') {
					case '+': holding.setCode(value); break;
					case ',': holding.setName(value); break;
					case '-': holding.setQuantityOnHand(Long.parseLong(number)); break;
					case '.': holding.setQuantityAvailable(Long.parseLong(number)); break;
					case '/': holding.setAvgBuyPrice(Float.parseFloat(number)); break;
					case '0': holding.setAvgSellPrice(Float.parseFloat(number)); break;
					case '1': holding.setLotSize(Integer.parseInt(number)); break;
					case '2': holding.setCurrency(value); break;
					case '3': holding.setPaymentType(value); break;
					case '4': holding.setSettledQuantity(Long.parseLong(number)); break;
					case '5': holding.setSettledQuantityAvailable(Long.parseLong(number)); break;
					case '6': holding.setQuantityQueuedSell(Long.parseLong(number)); break;
					case '7': holding.setQuantityShort(Long.parseLong(number)); break;
					case '8': holding.setQuantitySold(Long.parseLong(number)); break;
					case '9': holding.setQuantityFromHolding(Long.parseLong(number)); break;
					case ':': holding.setAggrBuyPrice(Float.parseFloat(number)); break;
					case ';': holding.setAggrSellPrice(Float.parseFloat(number)); break;
					case '<': holding.setBrokerage(Float.parseFloat(number)); break;
					case '=': holding.setRealizedProfitLoss(Double.parseDouble(number)); break;
					case '>': holding.setRealizedProfitPercent(Float.parseFloat(number)); break;
					case '?': holding.setType(Integer.parseInt(number)); break;
					case 'A': holding.setReferencePrice(Float.parseFloat(number)); break;
				}
			}
			holdings.add(holding);
		}
		return holdings;
	}

	/**
	 * Reads the client limit table's last row into a map from column title to value, e.g.
	 * "Trading Limit", "Cash", "Buy Limit", "Sell Limit".
	 */
	public static Map<String, String> parseTradingLimits(String response) {
		// Header tokens are the keys, so a column absent from the reply reads as null from the
		// returned map.
		return parseLastRow(response);
	}

	/**
	 * The first column of the client limit table's last row (the trading limit), or null when
	 * there is no row.
	 */
	public static String parseFieldAtIndex(String response) {
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		String value = null;
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.startsWith(")=")) {
				// Split with limit -1 always has an element 0, so a row starting with '|' gives
				// ""; later rows overwrite, so the last row's first cell is returned.
				value = line.substring(2, line.length() - 1).split("\\|", -1)[0];
			}
		}
		return value;
	}

	/**
	 * Reads the OAuth reply table: "-" status code, "." message, "/" access token, under
	 * STATUS_CODE, STATUS_MSG and AccessToken.
	 */
	public static Map<String, String> parseAccessTokenResponse(String response) {
		Map<String, String> row = parseLastRow(response);
		Map<String, String> entries = new HashMap<String, String>();
		// A missing column stores null under its key, which HashMap accepts, so all three keys are
		// always present.
		entries.put("STATUS_CODE", row.get("-"));
		entries.put("STATUS_MSG", row.get("."));
		entries.put("AccessToken", row.get("/"));
		return entries;
	}

	/**
	 * Reads the margin alert table's last row: "+" sales person, "," margin call days (int),
	 * "-" margin ratio, "." current ratio; blank numbers read as 0.
	 */
	public static QuoteSnapshot parseResponseObject(String response) {
		Map<String, String> row = parseLastRow(response);
		QuoteSnapshot snapshot = new QuoteSnapshot();
		snapshot.setCode(row.get("+"));
		// Blank or missing cells read as 0, but the day count has to be an integer: "2.5" throws
		// NumberFormatException.
		snapshot.setCount(parseIntOrZero(row.get(",")));
		snapshot.setChange(parseDoubleOrZero(row.get("-")));
		snapshot.setPrice(parseDoubleOrZero(row.get(".")));
		return snapshot;
	}

	/**
	 * Trims before parsing, so " 7 " gives 7; null or blank gives 0, and other text throws
	 * NumberFormatException.
	 */
	private static int parseIntOrZero(String value) {
		return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * Same rule for doubles: " 1.5 " gives 1.5, null or blank gives 0, and non-numeric text
	 * throws.
	 */
	private static double parseDoubleOrZero(String value) {
		return (value == null || value.trim().length() == 0) ? 0 : Double.parseDouble(value.trim());
	}
}
