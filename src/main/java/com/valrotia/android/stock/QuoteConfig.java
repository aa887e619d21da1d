/*
 * Holds static strings and one mutable sector code. Callers pick array entries by index, so each
 * array's order is part of its meaning. Positions in a field list count from 0: in list 1,
 * position 12 is 135 (sector) and position 21 is 48 (high limit, shown as Ceiling). The [SORT]
 * templates use field ids as sort keys where those ids are listed above, such as 101 (volume) for
 * most active, 102 (value) for top value and 38 (short name) for by name.
 */
package com.valrotia.android.stock;

/**
 * Path templates and field lists of the quote (QC) server requests built by QcHttpConnectUtil.
 * Field ids: 33 symbol code, 34 depth levels, 38 short name, 39 long name, 40 sequence, 41/42 number of the last trade, 43 unit divisor,
 * 44 trade status, 45 status flags, 46 board lot, 47 price step, 48/49 high/low limit, 50 open,
 * 51 previous close, 55 average price, 56/57 high/low, 58-62 bid price and 68-72 bid volume of
 * depth levels 1-5, 78-82 ask price and 88-92 ask volume, 98 last price, 101 volume, 102 value,
 * 103/104 buy/sell volume, 105/106 buy/sell value, 132 time (HHmmss), 133 time text, 134 board,
 * 135 sector, 136 currency, 137 par value, 138 EPS, 139 P/E ratio, 140 NTA, 141 shares issued,
 * 160-179 the last five trades (time, price, volume, value each).
 */
public class QuoteConfig {

	/** Chart image requests, by chart type; the symbol code follows. */
	public static String[] chartPaths = {
		"?type=0&code=",	// intraday
		"?type=1&code=",	// history, with &d=<duration>
		"?type=2&code=",	// intraday, small
		"?type=3&code=",	// history, small
		"?type=4&code="		// market index
	};

	/** [FIELD] lists of Image?[LSQUOTE] by parser: 0 parseTickers, 1 parseSecurityInfo, 2 parseDailyPrices, 3 parseSingleQuote.
	 * parseSecurityInfo's positions 12-21 are what the stock detail page shows under Sector, Lot Size,
	 * Shares Issued, NTA, Par Value, EPS, P/E Ratio, (name), Floor and Ceiling. */
	public static String[] quoteFields = {
		"33,56,57,98,101,102,132,160,161,162,163,50,51,164,165,166,167,168,169,170,171,172,173,174,175,176,177,178,179,38,40,42,135",
		"33,134,133,58,78,55,48,49,47,101,102,46,135,46,141,140,137,138,139,39,49,48,45,104,103,105,106,135,41,36,37,42",
		"33,68,58,88,78,69,59,89,79,70,60,90,80,71,61,91,81,72,62,92,82",
		"33,38,39,50,51,56,57,98,101,102,132,68,58,88,78,69,59,89,79,70,60,90,80,136,38,40,44,45,34"
	};

	/**
	 * Image?[SORT] templates by quote-list type: 0 most active, 1 top gainers, 2 top losers,
	 * 3 gainers by percent, 4 losers by percent, 5 top value, 6 by name, 7 portfolio.
	 * [SORT]=0,<sort key>,<1 descending/0 ascending>,<count>,<page>,0,<exchange>,1,<sector>.
	 */
	public static String[] sortTemplates2 = {
		"Image?[SORT]=0,101,1,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR",
		"Image?[SORT]=0,1,1,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR",
		"Image?[SORT]=0,1,0,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR",
		"Image?[SORT]=0,2,1,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR",
		"Image?[SORT]=0,2,0,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR",
		"Image?[SORT]=0,102,1,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR",
		"Image?[SORT]=0,38,0,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR",
		"Image?[SORT]=0,33,0,%COUNT,%PAGE,0,%EXCHANGE,1,%SECTOR"
	};

	/**
	 * Static, so it is shared by every caller. It stays empty until set, and getSectorPath then
	 * ends in "=" with no code.
	 */
	private static String sectorCode = "";

	public static void setSectorCode(String code) {
		sectorCode = code;
	}

	/** Sector tree of an exchange: lines of code, name, parent code (0 at the top), number of stocks. */
	public static String getSectorPath() {
		// After setSectorCode("E1") the path is "Sector?[EXCHANGE]=E1"; the value is appended as
		// given, without encoding.
		return "Sector?[EXCHANGE]=" + sectorCode;
	}
}
