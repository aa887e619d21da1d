package com.valrotia.android.stock;

/**
 * The quote server's request templates: chart image paths by chart type, the field lists of the
 * Image quote request by reply type, the sort templates by sort type and the sector list path.
 */
public class QuoteConfig
{
	/**
	 * By chart type: 0 intraday, 1 historical (a duration follows), 2 intraday small, 3 historical
	 * small (a duration follows), 4 market summary. The symbol code is appended.
	 */
	public static String[] chartPaths = {
		"/intraday?t=0&c=",
		"/historical?t=1&c=",
		"/intraday?t=2&c=",
		"/historical?t=3&c=",
		"/intraday?t=4&c="
	};

	/**
	 * By reply type: 0 tickers (33 positions), 1 security info (34), 2 daily prices (depth),
	 * 3 single quote (29). The reply lists the fields in this order.
	 */
	public static String[] quoteFields = {
		"33,56,57,98,101,102,132,58,59,60,61,50,51,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77,38,40,134,39",
		"33,38,39,50,51,55,56,57,98,101,102,132,134,40,58,59,60,61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77",
		"58,59,60,61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,91,92,93,94,95,96,97",
		"33,38,39,50,51,55,56,57,98,101,102,132,134,40,58,59,60,61,62,63,64,65,66,67,68,69,70,71,72"
	};

	/**
	 * By sort type (7 = the portfolio list); %SECTOR, %EXCHANGE, %COUNT and %PAGE are filled in
	 * by the caller.
	 */
	public static String[] sortTemplates2 = {
		"Image?[SORT]=0,101,1,%COUNT,%PAGE,%SECTOR,%EXCHANGE",
		"Image?[SORT]=0,105,1,%COUNT,%PAGE,%SECTOR,%EXCHANGE",
		"Image?[SORT]=0,105,0,%COUNT,%PAGE,%SECTOR,%EXCHANGE",
		"Image?[SORT]=0,106,1,%COUNT,%PAGE,%SECTOR,%EXCHANGE",
		"Image?[SORT]=0,106,0,%COUNT,%PAGE,%SECTOR,%EXCHANGE",
		"Image?[SORT]=0,102,1,%COUNT,%PAGE,%SECTOR,%EXCHANGE",
		"Image?[SORT]=0,38,0,%COUNT,%PAGE,%SECTOR,%EXCHANGE",
		"Image?[SORT]=0,38,0,%COUNT,%PAGE,%SECTOR,%EXCHANGE"
	};

	private static String sectorCode = "10";

	public static void setSectorCode(String code)
	{
		sectorCode = code;
	}

	/**
	 * The sector list request for the sector set last given; the reply lists code, name, parent
	 * code and level per line.
	 */
	public static String getSectorPath()
	{
		return "Image?[SECTOR]=" + sectorCode;
	}
}
