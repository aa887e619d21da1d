/*
 * Converts text responses from the quote feed into model objects: lines are split on CR/LF, fields
 * on commas (pipes for news categories), and a switch on each field's position sends it to a
 * setter. Every method is static and stands alone, taking the raw response and returning a new
 * object or list. The only shared state touched is BrokerConfig.sectorNames, which is read for
 * localized sector names, and StockQuote's static history lists, which parseTickers clears before
 * parsing. Several parsers stop at marker lines such as [END], [SUMMARY] or [TOTAL], or skip
 * header lines by count. Error handling differs by method: some catch per line, some per response,
 * and others let parse exceptions reach the caller.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.model.AlertSetting;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.CategoryNode;
import com.valrotia.android.stock.model.StockCategory;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeRecord;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.android.stock.model.VolumeStats;

import org.apache.commons.lang.WordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

// Parses the line-based, comma-separated feed responses into model objects.
public class StockFeedParser {

	/**
	 * Returns the number after "=" on the first line containing "[TOTAL]", e.g. "[TOTAL]=25" gives
	 * 25. Scanning stops at that line even when it has no "=" part. The result stays 0 in that
	 * case and when no such line exists. A non-numeric count throws NumberFormatException to the
	 * caller.
	 */
	public static int parseTotalCount(String value) {
		int result = 0;
		StringTokenizer token = new StringTokenizer(value, "\r\n");
		while (token.hasMoreTokens()) {
			String s = token.nextToken();
			if (s.contains("[TOTAL]")) {
				String[] total = s.split("\\=");
				if (total.length > 1) {
					result = Integer.parseInt(total[1]);
				}
				break;
			}
		}
		return result;
	}
	
	/**
	 * True for an empty or whitespace-only string; the field parsers below use it to turn blank
	 * fields into zero or a placeholder.
	 */
	private static boolean isBlank(String value) {
		return value.trim().equals("");
	}
	
	/**
	 * Builds one VolumeStats per data line from ratio, buy, sell, total and net volume in that
	 * order; extra fields are ignored. Any parse error is caught and printed, and the bars read
	 * before the bad line are returned. The failing line itself is not added, because add() runs
	 * after its field loop.
	 */
	public static List<VolumeStats> parseIntradayBars(String value) {
		List<VolumeStats> result = new ArrayList<VolumeStats>();
		try {
			StringTokenizer token = new StringTokenizer(value, "\r\n");
			String s;
			VolumeStats VolumeStats = null;
			// count goes up for every line read, including short ones, so the test count>0 only
			// ever skips the very first line as a header.
			int count = 0;
			int index = 0;
			while (token.hasMoreTokens()) {
				s = token.nextToken();
				// [END] ends the data even when it is the first line, since it is tested before
				// the header check.
				if (s.equals("[END]")) {
					break;
				}
				if (count>0 && s.length()>1) {
					VolumeStats = new VolumeStats();
					// [TOTAL] or [SUMMARY] also ends the data; the instance created just above is
					// never added.
					if (s.equals("[TOTAL]") || s.equals("[SUMMARY]")) {
						break;
					}
					StringTokenizer msg = new StringTokenizer(s, ",");
					index = 0;
					while (msg.hasMoreTokens()) {
						s = msg.nextToken();
						switch (index) {
							case 0: VolumeStats.setRatio(Float.parseFloat(s)); break;
							case 1: VolumeStats.setBuyVolume(Long.parseLong(s)); break;
							case 2: VolumeStats.setSellVolume(Long.parseLong(s)); break;
							case 3: VolumeStats.setTotalVolume(Long.parseLong(s)); break;
							case 4: VolumeStats.setNetVolume(Long.parseLong(s)); break;
						}
						index++;
					}
					result.add(VolumeStats);
				}
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds a map from exchange code to StockDetail2 out of key=value lines. [Exchange] lines
	 * create the entries, [Sector] lines add a CategoryNode to an existing exchange, and [Indices]
	 * lines set an exchange's sector. Sector and index lines only look up existing entries, so the
	 * [Exchange] line must come before them or they have no effect. Lines with nothing after "="
	 * are ignored, and split("=") keeps only the text between the first and a second "=".
	 */
	public static Map<String, StockDetail2> parseExchangeMap(String data) {
		int index = 0;
		String s;
		String value;
		String symbol;
		StockDetail2 item = null;
		StockDetail2 item2 = null;
		CategoryNode category = null;
		Map<String, StockDetail2> map = new HashMap<String, StockDetail2>();
		StringTokenizer token = new StringTokenizer(data, "\r\n");
		while (token.hasMoreTokens()) {
			s = token.nextToken();
			String[] line = s.split("=");
			value = line[0];
			symbol = null;
			if (line.length > 1) {
				symbol = line[1];
				if (value.equals("[Exchange]")) {
					// Each comma-separated exchange code gets a fresh StockDetail2; a repeated
					// code replaces the earlier entry in the map.
					StringTokenizer e = new StringTokenizer(symbol, ",");
					while (e.hasMoreTokens()) {
						symbol = e.nextToken();
						item = new StockDetail2();
						item.setMarketCode(symbol);
						map.put(symbol, item);
					}
				} else if (value.equals("[Sector]")) {
					StringTokenizer v = new StringTokenizer(symbol, ",");
					index = 0;
					item2 = null;
					category = new CategoryNode();
					while (v.hasMoreTokens()) {
						symbol = v.nextToken();
						if (index == 0) {
							item2 = map.get(symbol);
						} else if (index == 1) {
							category.setCode(symbol);
							// setLocalizedName is called only when BrokerConfig.sectorNames has
							// the code.
							if (BrokerConfig.sectorNames.containsKey(symbol)) {
								category.setLocalizedName(BrokerConfig.sectorNames.get(symbol));
							}
						} else if (index == 2) {
							symbol = symbol.replace("[", "");
							symbol = symbol.replace("]", "");
							category.setName(symbol.toUpperCase());
						}
						index++;
					}
					if (item2 != null) {
						item2.addItem(category);
					}
				} else if (value.equals("[Indices]")) {
					StringTokenizer v = new StringTokenizer(symbol, ",");
					index = 0;
					// Only values with exactly two fields, exchange code then sector, are applied;
					// any other count leaves the map unchanged.
					if (v.countTokens() == 2) {
						while (v.hasMoreTokens()) {
							symbol = v.nextToken();
							if (index == 0) {
								item2 = map.get(symbol);
							} else if (index == 1) {
								if (item2 != null) {
									item2.setSector(symbol);
								}
							}
							index++;
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Returns the first line that is not blank and contains neither "[]" nor "[END]", trimmed, or
	 * null if no line qualifies. A line holding "[END]" is skipped rather than ending the scan.
	 */
	public static String firstValidLine(String str) {
		String result = null;
		StringTokenizer tokens = new StringTokenizer(str, "\r\n");
		while (tokens.hasMoreTokens()) {
			String s = tokens.nextToken();
			if (s != null && s.trim().length() > 0 && s.indexOf("[]") == -1 && s.indexOf("[END]") == -1) {
				result = s.trim();
				break;
			}
		}
		return result;
	}

	/**
	 * Parses one StockQuote per line until [SUMMARY], reading symbol, code, open, previous close,
	 * price, market value, high, low and timestamp. Every line before the marker, header or not,
	 * yields a quote, and fields past the ninth are ignored. Parse errors are not caught, so one
	 * bad number aborts the whole call.
	 */
	public static List<StockQuote> parseStockQuotes(String stocks) {
		String value = stocks;
		// StringTokenizer drops empty fields, which would shift later fields into the wrong
		// positions. Padding a trailing or leading comma and turning ",," into ", ," keeps a token
		// in each slot, e.g. "A,,1" becomes "A, ,1". The end padding applies to the whole
		// response, not to each line.
		if (value.lastIndexOf(",") == value.length() - 1) {
			value += " ";
		}
		if (value.indexOf(",") == 0) {
			value = " " + value;
		}
		value = value.replaceAll(",,", ", ,");

		StockQuote quote;
		List<StockQuote> result = new ArrayList<StockQuote>();
		StringTokenizer token = new StringTokenizer(value, "\r\n");
		while (token.hasMoreTokens()) {
			value = token.nextToken();
			if (value.equals("[SUMMARY]")) {
				break;
			}
			StringTokenizer ticker = new StringTokenizer(value, ",");
			quote = new StockQuote();
			int index = 0;
			while (ticker.hasMoreTokens()) {
				String s = ticker.nextToken();
				switch (index) {
					case 0:	quote.setSymbol(s); break;
					case 1:	quote.setCode(s); break;
					case 2:	quote.setOpen(Float.parseFloat(s)); break;
					case 3:	quote.setPrevClose(Float.parseFloat(s)); break;
					case 4:	quote.setPrice(Float.parseFloat(s)); break;
					case 5:	quote.setMarketValue(Float.parseFloat(s)); break;
					case 6:	quote.setHigh(Float.parseFloat(s)); break;
					case 7:	quote.setLow(Float.parseFloat(s)); break;
					// Only the timestamp tolerates a blank slot; a padded " " in any float field
					// reaches Float.parseFloat and throws NumberFormatException.
					case 8:	if (!s.equals(" ") && s != null) { quote.setTimestamp(Long.parseLong(s)); } break;
				}
				index++;
			}
			result.add(quote);
		}
		return result;
	}

	/**
	 * Reads at most size records from one comma-separated line, each made of timestamp, rate,
	 * volume and average price. A record is added only when its average price is read, so an
	 * incomplete last group is dropped. A size of 0 or less returns an empty list.
	 */
	public static List<TradeStatistics> parseDailyPrices(String value, int size) {
		int line = 1;
		int limit = 0;
		TradeStatistics item = new TradeStatistics();
		List<TradeStatistics> result = new ArrayList<TradeStatistics>();

		// The first field is skipped; each following group of four fields forms one record.
		StringTokenizer tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreTokens() && line <= size) {
			String s = tokens.nextToken();
			int position = limit - (line - 1) * 4;
			switch (position) {
				case 1: item.setTimestamp(Long.parseLong(s)); break;
				case 2: item.setRate(Float.parseFloat(s)); break;
				case 3: item.setVolume(Long.parseLong(s)); break;
				case 4: item.setAveragePrice(Float.parseFloat(s));
					result.add(item);
					item = new TradeStatistics();
					line++;
					break;
			}
			limit++;
		}
		return result;
	}
	
	/**
	 * Parses one TradeStatistics per line, taking timestamp, rate, average price and volume from
	 * fields 2 to 5; this order differs from parseDailyPrices, where volume comes before average
	 * price. Lines with fewer than seven fields still produce a record with every value zeroed, so
	 * the list has one entry per non-empty line. Number errors are not caught.
	 */
	public static List<TradeStatistics> parseDailyPriceRows(String value) {
		TradeStatistics item;
		List<TradeStatistics> result = new ArrayList<TradeStatistics>();
		StringTokenizer token = new StringTokenizer(value, "\r\n");
		while (token.hasMoreTokens()) {
			String[] tokens = token.nextToken().split(",");
			item = new TradeStatistics();
			if (tokens.length>6) {
				item.setTimestamp(Long.parseLong(tokens[2]));
				item.setRate(Float.parseFloat(tokens[3]));
				item.setAveragePrice(Float.parseFloat(tokens[4]));
				item.setVolume(Long.parseLong(tokens[5]));
			} else {
				item.setTimestamp(0);
				item.setRate(0.0f);
				item.setAveragePrice(0.0f);
				item.setVolume(0);
			}
			result.add(item);
		}
		return result;
	}
	
	/**
	 * Builds one AlertSetting from the line after [INSERT] and the line after [SUMMARY], wherever
	 * they appear; if a marker repeats, the later one wins. The insert line is applied first and
	 * the summary line second, so the summary's price replaces the insert price. A marker on the
	 * very last line makes nextToken() throw NoSuchElementException, and number errors are not
	 * caught.
	 */
	public static AlertSetting parseOrderSummary(String data) {
		String value = data;
		if (value.lastIndexOf(",") == value.length()-1) {
			value += " ";
		}
		if (value.indexOf(",") == 0) {
			value = " "+value;
		}
		value = value.replaceAll(",,", ", ,");
		
		String s = null;
		AlertSetting alert = new AlertSetting();
		StringTokenizer token = new StringTokenizer(value, "\r\n");
		String insert = null;
		String summary = null;
		while (token.hasMoreTokens()) {
			s = token.nextToken();
			if (s.equals("[INSERT]")) {
				// The line after the marker is consumed here, so the loop never tests it as a
				// marker itself.
				insert = token.nextToken();
			}
			if (s.equals("[SUMMARY]")) {
				summary = token.nextToken();
			}
		}
		
		int index = 0;
		if (insert != null) {
			StringTokenizer ticker = new StringTokenizer(insert, ",");
			index = 0;
			while (ticker.hasMoreTokens()) {
				s = ticker.nextToken();
				switch (index) {
					case 0: alert.setSymbol(s); break;
					case 1: alert.setCode(s); break;
					case 2: alert.setPrevClose(Float.parseFloat(s)); break;
					case 3: alert.setPrice(Float.parseFloat(s)); break;
					case 4: alert.setLow(Float.parseFloat(s)); break;
					case 5: alert.setHigh(Float.parseFloat(s)); break;
					// Field 6 is the sequence; a blank slot, such as the padded " ", defaults to
					// 1.
					case 6: 
						if (s == null || (s != null && s.trim().length() == 0)) {
							s = "1";
						} else {
							s = s.trim();
						}
						alert.setSequence(Integer.parseInt(s));
						break;
				}
				index++;
			}
		}
		if (summary != null) {
			StringTokenizer ticker = new StringTokenizer(summary, ",");
			index = 0;
			while (ticker.hasMoreTokens()) {
				s = ticker.nextToken();
				// Summary field 0 is a remark and field 1 is skipped. Fields 2 to 6, including the
				// price, go through Integer.parseInt, so each must be a whole number.
				if (index == 0) {
					alert.setRemark(s);
				} else {
					switch (index) {
						case 2: alert.setQuantity(Integer.parseInt(s)); break;
						case 3: alert.setPrice(Integer.parseInt(s)); break;
						case 4: alert.setUpperLimit(Integer.parseInt(s)); break;
						case 5: alert.setLowerLimit(Integer.parseInt(s)); break;
						case 6: alert.setStep(Integer.parseInt(s)); break;
						case 7: alert.setVolume(Long.parseLong(s)); break;
						case 8: alert.setTurnover(Double.parseDouble(s)); break;
						case 9: if (!s.equals(" ") && s != null) alert.setTrades(Long.parseLong(s)); break;
					}
				}
				index++;
			}
		}
		return alert;
	}

	/**
	 * Parses pipe-separated news category lines, logging the raw input first. Fields 0 to 3 are
	 * category, short name, English name and weight, but the last piece of each split line is
	 * never read, and split() drops trailing empty pieces. So "A|B|C|2|x" sets the weight, while
	 * "A|B|C|2" and "A|B|C|2|" do not. Every non-empty line yields a StockCategory even when
	 * fields are missing, and a non-numeric weight throws.
	 */
	public static List<StockCategory> parseNewsCategory(String value) {
		StockCategory category;
		ReferenceData.debugLog("parseNewsCategory="+value);
		List<StockCategory> result = new ArrayList<StockCategory>();
		if (value.length() > 0) {
			StringTokenizer token = new StringTokenizer(value, "\r\n");
			while (token.hasMoreTokens()) {
				String s = token.nextToken();
				String[] values = s.split("\\|");
				category = new StockCategory();
				if (values.length > 0) {
					for (int i = 0; i < values.length - 1; i++) {
						s = values[i];
						switch (i) {
							case 0:
								category.setCategory(s);
								// One fixed category code, matched ignoring case, also gets a
								// fixed Chinese display name.
								if (s.equalsIgnoreCase("TRKD")) {
									category.setChineseName("路透社");
								}
								break;
							case 1:
								// A dotted value is split on "."; the text before the first dot
								// becomes the note and the next piece the short name, e.g.
								// "News.Daily" gives note "News" and short name "Daily". Only
								// undotted names are checked against the three known values for a
								// Chinese name.
								if (s.indexOf('.') != -1) {
									String[] text = s.split("\\.");
									category.setNote(text[0]);
									category.setShortName(text[1]);
								} else {
									category.setShortName(s);
									if (s.equalsIgnoreCase("DayBreak")) {
										category.setChineseName("当日要闻");
									} else if (s.equalsIgnoreCase("CompanyWriteUp")) {
										category.setChineseName("公司");
									} else if (s.equalsIgnoreCase("Sector")) {
										category.setChineseName("行业");
									}
								}
								break;
							case 2:
								// For the English name, only the piece after the first dot is
								// kept.
								if (s.indexOf('.') != -1) {
									String[] text = s.split("\\.");
									category.setEnglishName(text[1]);
								} else {
									category.setEnglishName(s);
								}
								break;
							case 3:
								category.setWeight(Float.parseFloat(s));
								break;
						}
					}
				}
				result.add(category);
			}
		}
		return result;
	}

	/**
	 * Parses comma-separated announcement lines and returns them sorted by Announcement's natural
	 * order. A record is kept only if it has a date, and records are keyed by URL, so when several
	 * lines share a URL only the last one survives. Each line runs in its own try block: a line
	 * that throws is printed and skipped, and the rest still parse.
	 */
	public static List<Announcement> parseMarketRecords(String message) {
		String s;
		Announcement obj = null;
		Map<String, Announcement> map = new HashMap<String, Announcement>();
		StringTokenizer records = new StringTokenizer(message, "\r\n");
		while (records.hasMoreTokens()) {
			try {
				s = records.nextToken().trim();
				// Fields 0 to 4 are placeholder, id, URL, source and date, 7 is the title and 11
				// the summary; other positions are ignored.
				String[] v = s.split(",");
				obj = new Announcement();
				for (int i=0; i<v.length; i++) {
					s = v[i];
					switch (i) {
						case 0: obj.setPlaceholder(s); break;
						case 1: obj.setId(s); break;
						case 2: obj.setUrl(s); break;
						// capitalizeFully lower-cases each word and then upper-cases its first
						// letter, so "MARKET NEWS" becomes "Market News".
						case 3: obj.setSource(WordUtils.capitalizeFully(s)); break;
						case 4: 
							// Only values of length 22 or 19 are parsed, both with the same
							// pattern; any other length leaves the date unset.
							if (s.length()==22) {
								obj.setDate(StockFormatter.parseDate(s, "yyyy-MM-dd HH:mm:ss"));
							} else if (s.length()==19)
								obj.setDate(StockFormatter.parseDate(s, "yyyy-MM-dd HH:mm:ss"));
							break;
						case 7: 
							// A blank title becomes "-1"; the check after the loop applies the
							// same default when the line has no field 7 at all.
							if (s == null || (s != null && s.trim().length() == 0)) {
								s = "-1";
							} else {
								s = s.trim();
							}
							obj.setTitle(s); 
							break;
						case 11: obj.setSummary(s); break;
					}
				}
				if (obj.getDate() != null) {
					if (obj.getTitle() == null || 
							(obj.getTitle() != null && obj.getTitle().trim().length()==0)) {
						obj.setTitle("-1");
					}
					map.put(obj.getUrl(), obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// HashMap values come out in no fixed order, so the sort gives the caller an order defined
		// by Announcement's compareTo.
		List<Announcement> list = new ArrayList<Announcement>();
		list.addAll(map.values());
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Builds a two-level sector tree from lines of code, name, parent code and level, and returns
	 * only the top-level nodes, sorted. A child is attached only when its parent is a top-level
	 * node, so deeper levels and children of unknown parents are dropped. The first child attached
	 * to a parent is preceded by a synthetic "All" node that copies the parent's code and level.
	 * For example, "01,Finance,0,1" and "0101,Banks,01,2" give root 01 with children All and
	 * Banks.
	 */
	public static List<CategoryNode> parseSectors(String object) {
		int i = 0;
		String s;
		CategoryNode category;
		List<CategoryNode> list = new ArrayList<CategoryNode>();
		StringTokenizer token = new StringTokenizer(object, "\r\n");
		while (token.hasMoreTokens()) {
			s = token.nextToken();
			i = 0;
			StringTokenizer values = new StringTokenizer(s, ",", false);
			category = new CategoryNode();
			while (values.hasMoreTokens()) {
				s = values.nextToken();
				switch (i) {
					case 0: 
						category.setCode(s);
						if (BrokerConfig.sectorNames.containsKey(s)) {
							category.setLocalizedName(BrokerConfig.sectorNames.get(s));
						}
						break;
					case 1: category.setName(s); break;
					case 2: category.setDescription(s); break;
					case 3: 
						// A bad level is printed and setLevel is not called; the node is still
						// added to the list.
						try { category.setLevel(Integer.parseInt(s)); } catch (Exception e) { e.printStackTrace(); } 
						break;
				}
				i++;
			}
			list.add(category);
		}
		
		// Top-level sectors have "0" as parent code; the others are attached to their parent.
		Map<String, CategoryNode> map = new HashMap<String, CategoryNode>();
		for (CategoryNode e : list) {
			if (e.getDescription().equals("0")) {
				// If a top-level code repeats, only the later node stays in the map, so only that
				// node receives children and is returned.
				map.put(e.getCode(), e);
			}
		}
		for (CategoryNode e : list) {
			if (!e.getDescription().equals("0")) {
				CategoryNode p = map.get(e.getDescription());
				if (p != null) {
					if (p.getChildren().size() == 0) {
						CategoryNode o = new CategoryNode();
						o.setCode(p.getCode());
						o.setName("All");
						// The synthetic node's localized name is the sectorNames entry under key
						// "0".
						o.setLocalizedName(BrokerConfig.sectorNames.get("0"));
						o.setDescription(p.getCode());
						o.setLevel(p.getLevel());
						p.addChild(o);
						o.setParent(p);
					}
					p.addChild(e);
					e.setParent(p);
				}
			}
		}
		List<CategoryNode> result = new ArrayList<CategoryNode>();
		result.addAll(map.values());
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Parses one comma-separated security record by position into a StockDetail3. Most numeric
	 * fields turn blank or "0" into 0 and parse anything else, so a non-numeric value throws
	 * NumberFormatException out of the method. Field 2's trade time is later replaced by a status
	 * description when field 22 holds a known status letter.
	 */
	public static StockDetail3 parseSecurityInfo(String securityInfo) {
		StockDetail3 obj = null;
		// split() drops trailing empty strings, so appending ",0" keeps empty trailing fields in
		// place: "A,B," becomes "A,B,,0", giving ["A","B","","0"]. The extra "0" lands at the
		// index after the last real field, and most cases read it as zero.
		String[] value = (securityInfo + ",0").split("\\,");
		obj = new StockDetail3();
		for (int i=0; i<=value.length-1; i++) {
			String s = value[i].trim();
			switch (i) {
				// Field 0 fills both symbol and code.
				case 0: obj.setSymbol(s); obj.setCode(s); break;
				case 1: obj.setMarketCode(s); break;
				case 2: obj.setTradeTime(s); break;
				case 3:
					if (isBlank(s)) {
						obj.setBidPrice(0);
					} else if(s.equals("0")){
						obj.setBidPrice(0);
					}
					else{
					obj.setBidPrice(Float.parseFloat(s)); } 
					break;
				case 4:
					if (isBlank(s)) {
						obj.setAskPrice(0);
					} else if (s.equals("0")){
						obj.setAskPrice(0);
					}else {
					obj.setAskPrice(Float.parseFloat(s)); }
					break;
				case 5:
					if (isBlank(s)) {
						obj.setAvgPrice(0);
					}else if(s.equals("0")){
						obj.setAvgPrice(0);
					} else {
					obj.setAvgPrice(Float.parseFloat(s)); }
					break;
				case 6:
					if (isBlank(s)) {
						obj.setHighLimit(0);
					}else if(s.equals("0")){
						obj.setHighLimit(0);
					} else {
					obj.setHighLimit(Float.parseFloat(s)); }
					break;
				case 7:
					if (isBlank(s)) {
						obj.setLowLimit(0);
					}else if(s.equals("0")){
						obj.setLowLimit(0);
					}else {
					obj.setLowLimit(Float.parseFloat(s)); }
					break;
				case 8:
					if (isBlank(s)) {
						obj.setPriceStep(0);
					}else if(s.equals("0")){
						obj.setPriceStep(0);
					} else {
					obj.setPriceStep(Float.parseFloat(s)); }
					break;
				case 9:
					if (isBlank(s)) {
						obj.setVolume(0);
					}else if(s.equals("0")){
						obj.setVolume(0);
					} else {
					obj.setVolume(Long.parseLong(s)); }
					break;
				case 10:
					if (isBlank(s)) {
						obj.setTurnover(0);
					}else if(s.equals("0")){
						obj.setTurnover(0);
					} else {
					obj.setTurnover(Double.parseDouble(s)); }
					break;
				case 11:
					if (isBlank(s)) {
						obj.setBoardLot(0);
					}else if(s.equals("0")){
						obj.setBoardLot(0);
					} else {
					obj.setBoardLot(Integer.parseInt(s)); }
					break;
				case 12:
					obj.setTradeStatus(s);
					break;
				case 13:
					if (isBlank(s)) {
						obj.setUnitDivisor(0);
					}else if(s.equals("0")){
						obj.setUnitDivisor(0);
					} else {
					obj.setUnitDivisor(Integer.parseInt(s)); }
					break;
				case 14:
					if (isBlank(s)) {
						obj.setQuantity(0);
					}else if(s.equals("0")){
						obj.setQuantity(0);
					} else {
					obj.setQuantity(Long.parseLong(s)); }					
					break;
				case 15:
					if (isBlank(s)) {
						obj.setOpenPrice(0);
					}else if(s.equals("0")){
						obj.setOpenPrice(0);
					} else {
					obj.setOpenPrice(Float.parseFloat(s)); }					
					break;
				case 16:
					if (isBlank(s)) {
						obj.setClosePrice(0);
					}else if(s.equals("0")){
						obj.setClosePrice(0);
					} else {
					obj.setClosePrice(Float.parseFloat(s)); }
					break;
				case 17:
					if (isBlank(s)) {
						obj.setPrevClose2(0);
					}else if(s.equals("0")){
						obj.setPrevClose2(0);
					} else {
					obj.setPrevClose2(Float.parseFloat(s)); }					
					break;
				case 18:
					if (isBlank(s)) {
						obj.setDayHigh(0);
					}else if(s.equals("0")){
						obj.setDayHigh(0);
					} else {
					obj.setDayHigh(Float.parseFloat(s)); }
					break;
				case 19:
					// A blank issuer sets the issuer to "" and leaves the name unset; otherwise
					// the value fills both issuer and name.
					if (isBlank(s)) {
						obj.setIssuer("");
					} else {
					obj.setIssuer(s); obj.setName(s);
					}					
					break;
				case 20:
					if (isBlank(s)) {
						obj.setDayLow(0);
					}else if(s.equals("0")){
						obj.setDayLow(0);
					} else {
					obj.setDayLow(Float.parseFloat(s)); }
					break;
				case 21:
					if (isBlank(s)) {
						obj.setLastPrice(0);
					}else if(s.equals("0")){
						obj.setLastPrice(0);
					} else { 
					obj.setLastPrice(Float.parseFloat(s)); }
					break;
				case 22:
					// Status flags: position 0 board type, 1 trading status, 4 adjustment, 8 yes/no flag.
					if (s.equals("") || s.length()<=1) {
						break;
					}
					// For example, "IA..X...Y" sets adjusted to true, currency to "YES", trade
					// time to "(A) ACTIVE" and display name to "IDSS". A position-8 character
					// other than Y, N or "." leaves the currency unset.
					if (s.charAt(4) == 'X') {
						obj.setAdjusted(true);
					} else {
						obj.setAdjusted(false);
					}
					if (s.charAt(8) == 'Y') {
						obj.setCurrency("YES");
					} else if (s.charAt(8) == 'N') {
						obj.setCurrency("NO");
					} else if (s.charAt(8) == '.') {
						obj.setCurrency("-");
					}
					
					// An unlisted status letter leaves the trade time from field 2 in place.
					switch (s.charAt(1)) {
						case 'A': obj.setTradeTime("(A) ACTIVE"); break;
						case 'B': obj.setTradeTime("(B) RESTRICTED TO BUY IN"); break;
						case 'C': obj.setTradeTime("(C) CONDITIONAL TRADING"); break;
						case 'D': obj.setTradeTime("(D) DELISTED"); break;
						case 'E': obj.setTradeTime("(E) EXPIRED"); break;
						case 'F': obj.setTradeTime("(F) CIRCUIT BREAKER"); break;
						case 'G': obj.setTradeTime("(G) FROZEN"); break;
						case 'H': obj.setTradeTime("(H) HALTED"); break;
						case 'I': obj.setTradeTime("(I) IMMEDIATE DELIVERY"); break;
						case 'L': obj.setTradeTime("(L) PENDING LISTING"); break;
						case 'M': obj.setTradeTime("(M) PENDING ANNOUNCEMENT"); break;
						case 'N': obj.setTradeTime("(N) NEW"); break;
						case 'P': obj.setTradeTime("(P) SUSPEND WITH INVESTOR ALERT"); break;
						case 'Q': obj.setTradeTime("(Q) DESIGNATED"); break;
						case 'R': obj.setTradeTime("(R) READY"); break;
						case 'S': obj.setTradeTime("(S) SUSPENDED"); break;
						case 'T': obj.setTradeTime("(T) ACTIVE WITH INVESTOR ALERT"); break;
						case 'U': obj.setTradeTime("(U) CONDITIONAL WHEN ISSUE"); break;
						case 'V': obj.setTradeTime("(V) RESERVE"); break;
						case 'W': obj.setTradeTime("(W) NEW WITH INVESTOR ALERT"); break;
						case 'X': obj.setTradeTime("(X) SHUTTING DOWN"); break;
						case 'Y': obj.setTradeTime("(Y) DELAYED"); break;
						case 'Z': obj.setTradeTime("(Z) WHEN ISSUE"); break;
					}
					
					// The first character maps to a display label; any unlisted character gives
					// "-".
					switch (s.charAt(0)) {
						case 'I': obj.setDisplayName("IDSS"); break;
						case 'R': obj.setDisplayName("RSS"); break;
						case 'P': obj.setDisplayName("PDT"); break;
						case '2': obj.setDisplayName("PDT, RSS"); break;
						case '3': obj.setDisplayName("PDT, IDSS"); break;
						case '4': obj.setDisplayName("RSS, IDSS"); break;
						case '5': obj.setDisplayName("RSS, PDT, IDSS"); break;
						default: obj.setDisplayName("-");
					}
					break;
				case 23:
					if (isBlank(s)) {
						obj.setSellVolume(0);
					}else if(s.equals("0")){
						obj.setSellVolume(0);
					} else {
					obj.setSellVolume(Long.parseLong(s)); }					
					break;
				case 24: 
					if (isBlank(s)) {
						obj.setBuyVolume(0);
					}else if(s.equals("0")){
						obj.setBuyVolume(0);
					} else {
					obj.setBuyVolume(Long.parseLong(s)); }
					break;
				case 25:
					if (isBlank(s)) {
						obj.setBuyValue(0);
					}else if(s.equals("0")){
						obj.setBuyValue(0);
					} else {
					obj.setBuyValue(Long.parseLong(s)); }
					break;
				case 26:
					if (isBlank(s)) {
						obj.setSellValue(0);
					}else if(s.equals("0")){
						obj.setSellValue(0);
					} else {
					obj.setSellValue(Long.parseLong(s)); }
					break;
				case 27: 
					obj.setCategory(s); 
					break;
				// Fields 28 to 30 are parsed with no blank check, so an empty value there throws
				// NumberFormatException.
				case 28: 
					obj.setTradeType(Integer.parseInt(s)); 
					break;
				case 29: 
					obj.setExpiryTime(Long.parseLong(s)); 
					break;
				case 30: 
					obj.setStrikePrice(Float.parseFloat(s)); 
					break;
				case 31: 
					// An empty rank or digits field becomes 999 instead of failing.
					if (s.length()>0) { 
						obj.setRank2(Integer.parseInt(s)); 
					} else { 
						obj.setRank2(999); 
					}
					break;
				case 32: 
					if (s.length()>0) { 
						obj.setDigits(Integer.parseInt(s)); 
					} else { 
						obj.setDigits(999); 
					}
					break;
				// Any element at index 33 sets halted, whatever its value; with the appended "0",
				// an input of exactly 33 fields also reaches this case.
				case 33: 
					obj.setHalted(true); 
					break;
			}
		}
		return obj;
	}
	
	/**
	 * Fills a StockDetail3 from the first line whose first field equals stockCode, ignoring case;
	 * later matching lines are ignored, and with no match only the "-" defaults are returned.
	 * Fields 1 to 4 are numbers formatted through StockFormatter for the market taken from the
	 * code suffix, and field 5 uses the double variant. Fields 6 and 7 are longs with blank read
	 * as 0, and field 8 is the remarks.
	 */
	public static StockDetail3 parseSecurityDetail(String securityDetail, String stockCode) {
		// The market code is the text after the last "."; "ABC.XY" gives "XY", and a code without
		// a dot yields the whole code because lastIndexOf returns -1.
		String marketCode = stockCode.substring(stockCode.lastIndexOf(".")+1, stockCode.length());
		
		StockDetail3 obj = new StockDetail3();
		// The "-" defaults stay for any field the matching line does not supply, including
		// trailing empty fields that split() drops.
		obj.setSector("-");
		obj.setIndustry2("-");
		obj.setIsinCode("-");
		obj.setListingDate("-");
		obj.setExchangeName("-");
		obj.setRemarks("-");
		StringTokenizer token = new StringTokenizer(securityDetail, "\r\n");
		while (token.hasMoreTokens()) {
			String[] v = token.nextToken().split("\\,");
			String s;
			// Lines for other codes are skipped before any number is parsed, so a malformed line
			// for another code cannot fail the call.
			if (!stockCode.equalsIgnoreCase(v[0])) {
				continue;
			}
			for (int i=0; i<=v.length-1; i++) {
			    s = v[i].trim();
				switch (i) {
					case 0: obj.setSymbol(s); break;
					case 1: 
						if (isBlank(s)) {
							obj.setSector("-");
						} else {
							obj.setSector(StockFormatter.formatPriceByMarket(Float.parseFloat(s), "-", marketCode)); 
						}
						break;
					case 2: 
						if (isBlank(s)) { 
							obj.setIndustry2("-"); 
						} else { 
							obj.setIndustry2(StockFormatter.formatPriceByMarket(Float.parseFloat(s), "-", marketCode)); 
						}
						break;
					case 3: 
						if (isBlank(s)) {
							obj.setIsinCode("-");
						} else {
							obj.setIsinCode(StockFormatter.formatPriceByMarket(Float.parseFloat(s), "-", marketCode)); 
						}
						break;
					case 4: 
						if (isBlank(s)) {
							obj.setListingDate("-");
						} else { 
							obj.setListingDate(StockFormatter.formatPriceByMarket(Float.parseFloat(s), "-", marketCode)); 
						}
						break;
					case 5: 
						if (isBlank(s)) {
							obj.setExchangeName("-");
						} else {
							obj.setExchangeName(StockFormatter.formatPriceByMarketDouble(Float.parseFloat(s), "-", marketCode)); 
						}
						break;
					case 6: 
						if (isBlank(s)) {
							obj.setSettlementTime(0);
						} else {
							obj.setSettlementTime(Long.parseLong(s)); 
						}
						break;
					case 7: 
						if (isBlank(s)) {
							obj.setOpenInterest(0);
						}else {
							obj.setOpenInterest(Long.parseLong(s)); 
						}
						break; 
					case 8: 
						if (s!=null) {
							obj.setRemarks(s); 
						}
						break;
				}
			}
			break;
		}
		return obj;
	}
	
	/**
	 * Joins the lines by removing each CR/LF pair and returns the trimmed text between the first
	 * "[]" and the first "[END]"; "H[]\r\nabc\r\n[END]" gives "abc". A response without "[END]"
	 * makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String extractBody(String value) {
		value = value.replaceAll("\r\n", "");
		return value.substring(value.indexOf("[]") + 2, value.indexOf("[END]")).trim();
	}
	
	/**
	 * Parses announcement lines into a list in input order, with no de-duplication or sorting, and
	 * returns an empty list for null input. split with limit -1 keeps every empty field, so
	 * positions never shift. Lines need more than two fields, and the last field is never read.
	 * The fields used are 0 URL, 2 author, 3 title, 4 id, 5 source, 8 image URL in upper case and
	 * 9 summary; id, image URL and summary are set only when non-empty.
	 */
	public static ArrayList<Announcement> parseMarketRecordList(String records) {
		Announcement obj = null;
		ArrayList<Announcement> result = new ArrayList<Announcement>();
		if (records != null) {
			StringTokenizer token = new StringTokenizer(records, "\r\n");
			while (token.hasMoreTokens()) {
				String s = token.nextToken();
				obj = new Announcement();
				String[] v = s.split("\\,", -1);
				if (v.length>2) {
					for (int i=0; i<v.length-1; i++) {
						s = v[i];
						switch (i) {
							case 0: obj.setUrl(s); break;
							case 2: obj.setAuthor(s); break;
							case 3: obj.setTitle(s); break;
							case 4: if (s.length()>0) { obj.setId(s); } break;
							case 5: obj.setSource(s); break;
							case 8: if (s.length()>0) { obj.setImageUrl(s.toUpperCase()); } break;
							case 9: if (s.length()>0) { obj.setSummary(s); } break;
						}
					}
					result.add(obj);
				}
			}
		}
		return result;
	}
	
	/**
	 * Parses one StockQuote per line, with no marker check, into quote fields plus five groups of
	 * time, price, volume and value. StockQuote's shared static history lists are cleared before
	 * any line is parsed, so history from an earlier call is discarded. Any exception stops
	 * parsing, is printed, and returns the quotes completed so far; the failing line's quote is
	 * not added.
	 */
	public static List<StockQuote> parseTickers(String stocks) {
		List<StockQuote> result = new ArrayList<StockQuote>();
		try {
			String value = stocks;
			if (value.lastIndexOf(",") == value.length() - 1) {
				value += " ";
			}
			if (value.indexOf(",") == 0) {
				value = " " + value;
			}
			value = value.replaceAll(",,", ", ,");

			StockQuote quote;
			StringTokenizer token = new StringTokenizer(value, "\r\n");
			
			StockQuote.priceHistory.clear();
			StockQuote.timeHistory.clear();
			StockQuote.valueHistory.clear();
			StockQuote.volumeHistory.clear();
			
			while (token.hasMoreTokens()) {
				value = token.nextToken();
				StringTokenizer ticker = new StringTokenizer(value, ",");
				quote = new StockQuote();
				int index = 0;
				while (ticker.hasMoreTokens()) {
					String s = ticker.nextToken();
					switch (index) {
						case 0:	quote.setSymbol(s); break;
						case 1:	quote.setHigh(Float.parseFloat(s)); break;
						case 2:	quote.setLow(Float.parseFloat(s)); break;
						case 3:	quote.setPrice(Float.parseFloat(s)); break;
						case 4:	quote.setVolume(Long.parseLong(s)); break;
						case 5:	quote.setTurnover(Double.parseDouble(s)); break;
						// Unlike parseStockQuotes, the timestamp here is parsed as an int, so a
						// value outside the int range throws.
						case 6:	if (!s.equals(" ") && s != null) { quote.setTimestamp(Integer.parseInt(s)); } break;
						// Fields 7 to 10, 13 to 16, 17 to 20, 21 to 24 and 25 to 28 each hold
						// time, price, volume and value, which go in that order to addTime,
						// addPrice, addVolume and addValue. The first three groups are also passed
						// to the ignoreLong and ignoreFloat setters.
						case 7:	quote.ignoreLong4(Long.parseLong(s)); quote.addTime(Long.parseLong(s)); break;
						case 8:	quote.ignoreFloat4(Float.parseFloat(s)); quote.addPrice(Float.parseFloat(s)); break;
						case 9:	quote.ignoreLong1(Long.parseLong(s)); quote.addVolume(Long.parseLong(s)); break;
						case 10: quote.ignoreFloat1(Float.parseFloat(s)); quote.addValue(Float.parseFloat(s)); break;
						case 11: quote.setOpen(Float.parseFloat(s)); break;
						case 12: quote.setPrevClose(Float.parseFloat(s)); break;
						
						case 13: quote.ignoreLong5(Long.parseLong(s)); quote.addTime(Long.parseLong(s)); break;
						case 14: quote.ignoreFloat5(Float.parseFloat(s)); quote.addPrice(Float.parseFloat(s)); break;
						case 15: quote.ignoreLong2(Long.parseLong(s)); quote.addVolume(Long.parseLong(s)); break;
						case 16: quote.ignoreFloat2(Float.parseFloat(s)); quote.addValue(Float.parseFloat(s)); break;
						
						case 17: quote.ignoreLong6(Long.parseLong(s)); quote.addTime(Long.parseLong(s)); break;
						case 18: quote.ignoreFloat6(Float.parseFloat(s)); quote.addPrice(Float.parseFloat(s)); break;
						case 19: quote.ignoreLong3(Long.parseLong(s)); quote.addVolume(Long.parseLong(s)); break;
						case 20: quote.ignoreFloat3(Float.parseFloat(s)); quote.addValue(Float.parseFloat(s)); break;
						
						case 21: quote.addTime(Long.parseLong(s)); break;
						case 22: quote.addPrice(Float.parseFloat(s)); break;
						case 23: quote.addVolume(Long.parseLong(s)); break;
						case 24: quote.addValue(Float.parseFloat(s)); break;
						
						case 25: quote.addTime(Long.parseLong(s)); break;
						case 26: quote.addPrice(Float.parseFloat(s)); break;
						case 27: quote.addVolume(Long.parseLong(s)); break;
						case 28: quote.addValue(Float.parseFloat(s)); break;
						
						case 29: quote.setNote(s); break;
						// A blank sequence defaults to 0, unlike parseOrderSummary, where it
						// defaults to 1.
						case 30: 
							if (s == null || (s != null && s.trim().length() == 0)) {
								s = "0";
							} else {
								s = s.trim();
							}
							quote.setSequence(Integer.parseInt(s)); 
							break;
						case 31: quote.setRank(Integer.parseInt(s)); break;
						case 32: quote.setIndustry(s); break;
					}
					index++;
				}
				result.add(quote);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Parses one StockQuote per trimmed line. split() keeps inner empty fields as "" but drops
	 * trailing ones, so missing trailing fields are simply not set. Each line has its own try
	 * block, so a line with a bad number is printed and skipped while the remaining lines still
	 * parse.
	 */
	public static List<StockQuote> parseQuoteRecords(String stocks) {
		List<StockQuote> result = new ArrayList<StockQuote>();
		StringTokenizer token = new StringTokenizer(stocks, "\r\n");
		while (token.hasMoreTokens()) {
			try {
				String s = token.nextToken();
				String[] tokens = s.trim().split(",");
				StockQuote obj = new StockQuote();
				for (int i=0; i<tokens.length; i++) {
					s = tokens[i];
					switch (i) {
						case 0: obj.setSymbol(s); break;
						case 1: obj.setCode(s); break;
						case 2: obj.setName(s); break;
						case 3: obj.setOpen(Float.parseFloat(s)); break;
						case 4: obj.setPrevClose(Float.parseFloat(s)); break;
						case 5: obj.setMarketValue(Float.parseFloat(s)); break;
						case 6: obj.setHigh(Float.parseFloat(s)); break;
						case 7: obj.setLow(Float.parseFloat(s)); break;
						case 8: obj.setPrice(Float.parseFloat(s)); break;
						case 9:
							// An empty volume is skipped, and setVolume is not called.
							if (s!=null && s.trim().length()>0) {
								obj.setVolume(Long.parseLong(s));
							}
							break;
						case 10: if (s!=null) { obj.setTurnover(Double.parseDouble(s)); } else { obj.setTurnover(0); } break;
						case 11: 
							// An empty timestamp becomes 0; a non-numeric one throws and drops the
							// whole line.
							if (s!=null && !s.equals("")) { 
								obj.setTimestamp(Integer.parseInt(s)); 
							} else {
								obj.setTimestamp(0);
							}
							break;
						case 12: obj.setMarket(s); break; 
						case 13: 
							if (s == null || (s != null && s.trim().length() == 0)) {
								s = "0";
							} else {
								s = s.trim();
							}
							obj.setSequence(Integer.parseInt(s)); break;
					}
				}
				result.add(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Parses a single comma-separated quote and returns null for null input. A trailing comma is
	 * padded so split() keeps the last field as " ". Inner ",," is not rewritten here, because
	 * split() already keeps inner empty fields as "". Fields 11 to 22 go only to the ignore
	 * setters, and number errors in any field except the depth level propagate.
	 */
	public static StockQuote parseSingleQuote(String stocks) {
		StockQuote q = null;
		if (stocks != null) {
			String value = stocks;
			if (value.lastIndexOf(",") == value.length() - 1) {
				value += " ";
			}
			if (value.indexOf(",") == 0) {
				value = " " + value;
			}
			String[] v = value.split(",");
			String s;
			q = new StockQuote();
			for (int i=0; i<v.length; i++) {
				s = v[i];
				switch (i) {
					case 0: q.setSymbol(s); break;
					case 1: q.setCode(s); break;
					case 2: q.setName(s); break;
					case 3: q.setOpen(Float.parseFloat(s));	break;
					case 4: q.setPrevClose(Float.parseFloat(s)); break;
					case 5: q.setHigh(Float.parseFloat(s)); break;
					case 6: q.setLow(Float.parseFloat(s)); break;
					case 7: q.setPrice(Float.parseFloat(s)); break;
					case 8: q.setVolume(Long.parseLong(s)); break;
					case 9: q.setTurnover(Double.parseDouble(s)); break;
					// The timestamp is skipped when it is the padded " " left by a trailing comma.
					case 10: if (!s.equals(" ") && s != null) { q.setTimestamp(Integer.parseInt(s)); } break;
					case 11: q.ignoreLong4(Long.parseLong(s)); break;
					case 12: q.ignoreFloat4(Float.parseFloat(s)); break;
					case 13: q.ignoreLong1(Long.parseLong(s)); break;
					case 14: q.ignoreFloat1(Float.parseFloat(s)); break;
					case 15: q.ignoreLong5(Long.parseLong(s)); break;
					case 16: q.ignoreFloat5(Float.parseFloat(s)); break;
					case 17: q.ignoreLong2(Long.parseLong(s)); break;
					case 18: q.ignoreFloat2(Float.parseFloat(s)); break;
					case 19: q.ignoreLong6(Long.parseLong(s)); break;
					case 20: q.ignoreFloat6(Float.parseFloat(s)); break;
					case 21: q.ignoreLong3(Long.parseLong(s)); break;
					case 22: q.ignoreFloat3(Float.parseFloat(s)); break;
					case 23: q.setMarket(s); break;
					case 24: q.setNote(s); break;
					case 25: 
						if (s == null || (s != null && s.trim().length() == 0)) {
							s = "0";
						} else {
							s = s.trim();
						}
						q.setSequence(Integer.parseInt(s));
						break;
					case 26: q.setTradeStatus(s == null ? "-" : s.trim().toString()); break;
					case 27: 			
						if (!isBlank(s)){
							// Favorite is true for '3', '4', '5' and 'I', exactly the first
							// characters that parseSecurityInfo labels with IDSS, and false for
							// any other character; a blank field leaves it unset.
							switch (s.charAt(0)) {
								case '2':q.setFavorite(false); break;
								case '3':q.setFavorite(true);  break;
								case '4':q.setFavorite(true);  break;
								case '5':q.setFavorite(true);  break;
								case 'I':q.setFavorite(true);  break;
								case 'R':q.setFavorite(false); break;
								case 'P':q.setFavorite(false); break;	
								default :q.setFavorite(false); break;
							}
						}
						break;
					case 28:
						// A non-numeric value, including the padded " ", falls back to 10; if the
						// line has no field 28, the depth level is not set here.
						try {
							q.setDepthLevel(Integer.parseInt(s)); 
						}catch(Exception e) {
							q.setDepthLevel(10); 
						}
						break;
				}
			}
		}
		return q;
	}
	
	/**
	 * Reads only symbol and code from each line. StringTokenizer skips empty fields, so a line
	 * such as ",X" gives symbol "X" and no code.
	 */
	public static List<StockQuote> parseCodeNames(String stocks) {
		StockQuote quote;
		List<StockQuote> result = new ArrayList<StockQuote>();
		StringTokenizer token = new StringTokenizer(stocks, "\r\n");
		while (token.hasMoreTokens()) {
			String s = token.nextToken();
			StringTokenizer ticker = new StringTokenizer(s, ",");
			quote = new StockQuote();
			int index = 0;
			while (ticker.hasMoreTokens()) {
				s = ticker.nextToken();
				switch (index) {
					case 0: quote.setSymbol(s); break;
					case 1: quote.setCode(s); break;
				}
				index++;
			}
			result.add(quote);
		}
		return result;
	}
	
	/**
	 * Parses trade ticks until [END]; the first two lines are headers, and lines of one character
	 * or less are skipped. The fields are time as HHmmss, side as its first character, price,
	 * volume, a value passed to ignoreInt, and count. The try block wraps the whole loop, so one
	 * bad line stops parsing and returns only the ticks before it, unlike parseQuoteRecords, which
	 * skips just the bad line.
	 */
	public static List<TradeRecord> parseTradeTicks(String ticks) {
		List<TradeRecord> result = new ArrayList<TradeRecord>();
		try {
			String s;
			int index = 0;
			TradeRecord t = null;
			StringTokenizer token = new StringTokenizer(ticks, "\r\n");
			while (token.hasMoreTokens()) {
				s = token.nextToken();
				if (s.equals("[END]")) {
					break;
				}
				// index counts every line, short ones included, so the two header lines skipped
				// are the first two lines whatever their length.
				if (index>1 && s.length()>1) {
					StringTokenizer msg = new StringTokenizer(s, ",");
					t = new TradeRecord();
					int position = 0;
					while (msg.hasMoreTokens()) {
						s = msg.nextToken();
						switch (position) {
							case 0: t.setDate(StockFormatter.parseDate(s, "HHmmss")); break;
							case 1: t.setSide(s.charAt(0)); break;
							case 2: t.setPrice(Float.parseFloat(s)); break;
							case 3: t.setVolume(Long.parseLong(s)); break;
							case 4: t.ignoreInt(Integer.parseInt(s));; break;
							case 5: t.setCount(Integer.parseInt(s));; break;
						}
						position++;
					}
					result.add(t);
				}
				index++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Handles lines the same way as parseTradeTicks, plus optional fields 6 to 9 for flag, code,
	 * kind and note. Those four are first set to "-", so lines with only the basic six fields
	 * still carry placeholders.
	 */
	public static List<TradeRecord> parseTradeTicksDetailed(String ticks) {
		List<TradeRecord> result = new ArrayList<TradeRecord>();
		try {
			String s;
			int index = 0;
			TradeRecord t = null;
			StringTokenizer token = new StringTokenizer(ticks, "\r\n");
			while (token.hasMoreTokens()) {
				s = token.nextToken();
				if (s.equals("[END]")) {
					break;
				}
				if (index>1 && s.length()>1) {
					StringTokenizer msg = new StringTokenizer(s, ",");
					t = new TradeRecord();
					t.setFlag('-');
					t.setCode("-");
					t.setKind('-');
					t.setNote("-");
					int position = 0;
					while (msg.hasMoreTokens()) {
						s = msg.nextToken();
						switch (position) {
							case 0: t.setDate(StockFormatter.parseDate(s, "HHmmss")); break;
							case 1: t.setSide(s.charAt(0)); break;
							case 2: t.setPrice(Float.parseFloat(s)); break;
							case 3: t.setVolume(Long.parseLong(s)); break;
							case 4: t.ignoreInt(Integer.parseInt(s));; break;
							case 5: t.setCount(Integer.parseInt(s));; break;
							case 6: if (s != null && s.length()>0) { t.setFlag(s.charAt(0)); } break;
							case 7: if (s != null && s.length()>0) { t.setCode(s); } break;
							case 8: if (s != null && s.length()>0) { t.setKind(s.charAt(0)); } break;
							case 9: if (s != null && s.length()>0) { t.setNote(s); } break;
						}
						position++;
					}
					result.add(t);
				}
				index++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
