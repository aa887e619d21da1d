/*
 * Holds process-wide state in static fields that screens read and write directly, with a few
 * private session fields behind getters and setters. The per-exchange maps are filled through the
 * put and store methods from feed addresses and values. reset() clears the login session and
 * leaves the loaded configuration, appKey and preferences as they are. The preference helpers
 * prefix keys with appKey, and trade preferences also with the saved trade exchange, so each
 * broker and exchange keeps its own values in the SharedPreferences passed in. The remaining
 * helpers sort quote lists, choose price colours and convert currency amounts with rate settings.
 */
package com.valrotia.android.stock;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.Holding;
import com.valrotia.android.stock.model.HoldingPosition;
import com.valrotia.android.stock.model.LanguageEntry;
import com.valrotia.android.stock.model.MarketSettings;
import com.valrotia.android.stock.model.NoticeInfo;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration and session state: the broker configurations loaded from the config
 * plists, the values of the current login session, and the keys and defaults the screens share.
 * Everything is static; one process holds one session.
 */
public class BrokerConfig
{
	// ---- configuration ----

	/** Where the config plists are fetched from (the plist configuration server). */
	public static String settingServerUrl = "http://127.0.0.1:18080/plist/";

	/** The app-level configuration, loaded by the splash screen from the app's own plist. */
	public static com.valrotia.android.stock.model.BrokerConfig brokerConfig;

	/** The configuration of the broker logged in to, loaded by the login screen; its defaults until then. */
	public static com.valrotia.android.stock.model.BrokerConfig tradeOptions = new com.valrotia.android.stock.model.BrokerConfig();

	/** Package name of the chosen broker's config plist. */
	public static String appKey;
	public static String appVersion;

	/** ATP server and port as read from the plist ("ATPServer", "intAtpPort" or the SSL port). */
	public static String atpServer = "";
	public static int atpPort;

	/** Set when the ATP link runs over SSL (plist "isATPEnabledSSL"). */
	public static boolean isAlertEnabled = false;

	/** Default trade quantity unit (plist "DefaultTradePrefQtyUnit"). */
	public static int logLevel = 0;

	/** Report type code a new broker configuration starts with (the plist may set its own). */
	public static String defaultType;

	/**
	 * Fallback language code. CustomWindow.loadLanguage uses it when no LANGUAGE_CODE preference
	 * is stored, so it must be a code that method knows ("en", "ch" or "zh"); any other code
	 * applies no locale.
	 */
	public static String languageSetting = "en";
	public static String languageCode;

	/** Number of extra tries after a request that returned nothing. */
	public static int maxRetries = 3;

	// ---- QC (quote server) session ----

	/** Host and port of the quote server of the current exchange. */
	public static String senderCode;
	public static int pageSize = 80;

	/** Per exchange: quote server host and port (from the feed address), text value. */
	public static Map<String, String> symbolNames = new HashMap<String, String>();
	/**
	 * Per-exchange HTTP port, written only by storeCodeLimit; textValues is written only by
	 * putTextValue. reset() empties both, and symbolNames with them.
	 */
	public static Map<String, Integer> defaultFlags = new HashMap<String, Integer>();
	public static Map<String, String> textValues = new HashMap<String, String>();

	/**
	 * reset() sets this back to null, so readers must expect null once the user has logged out.
	 */
	public static PriceInfo sessionState;
	public static int refreshInterval = 5;
	public static boolean isChartEnabled = false;

	// ---- ATP (trading) session ----

	private static String brokerCode;
	/**
	 * The private session fields are reached only through the getters and setters below, and
	 * reset() puts them back to null or false.
	 */
	private static String sessionToken;
	private static boolean busy;
	private static boolean ready;
	private static NoticeInfo userInfo;

	/**
	 * No method in this class assigns it except reset(), which nulls it; unlike hashKey it is not
	 * derived from the broker code.
	 */
	public static byte[] encryptionKey;
	/** AES key of the app links (deep links in, verification links out): SHA-256 of the broker code, as the ATP requests derive it. */
	public static byte[] hashKey;
	public static CompanyProfile currentAccount;
	public static HoldingPosition selectedPosition;
	public static SessionState cacheState;
	/**
	 * Per-exchange int values read through getIntLevel, which gives 0 for an exchange with no
	 * entry; reset() clears the map.
	 */
	public static Map<String, Integer> levelValues = new HashMap<String, Integer>();
	/** "Y" when the login reply says the user has not yet accepted the DMA agreement. */
	public static String dmaAgreementRequired;
	/** Remark of an order kept for the next order screen. */
	public static String pendingMessage;
	public static String tncInfo;

	public static String email;
	public static String mobile;
	public static String senderName;
	/**
	 * These start as empty strings and reset() does not touch them, so they outlive a logout
	 * within the process.
	 */
	public static String lastUser = "";
	public static String lastPassword = "";

	public static boolean frontendBitwiseFlag;
	/** Intraday short selling (IDSS) for the account, and which of its two methods buy and sell may use. */
	public static boolean idssEnabled;
	public static boolean idssFirstMethodEnabled;
	public static boolean idssSecondMethodEnabled;

	// ---- screens and flags ----

	public static String defaultExchange;
	public static String defaultQuantity;
	/** Market code the quote screens start with (the one an exchange switch goes back to). */
	public static String defaultLotSize = "020000000.KL";
	public static String defaultLotType;

	public static List<LanguageEntry> marketList = new ArrayList<LanguageEntry>();
	public static List<String> presetValues = new ArrayList<String>();
	/**
	 * Has no initializer: it is null until assigned, and reset() sets it back to null, so readers
	 * must check for null.
	 */
	public static Map<String, String> brokerNames;
	public static Map<String, String> sectorNames = new HashMap<String, String>();
	public static Map<String, String> newsSourceNames = new HashMap<String, String>();
	public static Map<String, String> researchNameByPackage = new HashMap<String, String>();
	static {
		newsSourceNames.put("EXCHANGE", "Exchange");
		newsSourceNames.put("RESEARCH", "Research Reports");
		newsSourceNames.put("NEWS", "News");
		newsSourceNames.put("OTHERS", "Others");
		researchNameByPackage.put("com.valrotia.iTradeCIMB.stock", "com.valrotia.ibillionaire");
	}
	public static Map<String, Holding> exchangeRates = new HashMap<String, Holding>();
	/**
	 * getSectorCodes and getDerivativeExchanges return these lists themselves, so a caller's edits
	 * change the shared state. reset() empties only derivativeExchanges.
	 */
	private static List<String> sectorCodes = new ArrayList<String>();
	private static List<String> derivativeExchanges = new ArrayList<String>();

	/** Set while the app logs out: screens finish instead of starting new refresh threads. */
	public static boolean loggingOut = false;

	/** Set when the app lists several brokers (the app plist has a BrokerList; preference HAS_MULTI_LOGIN). */
	public static boolean isTradeEnabled;
	public static boolean isDemoMode;
	public static boolean isDirty;
	public static boolean isLocked;
	public static boolean isMarketOpen;
	public static boolean isNoticeEnabled;
	public static boolean isOffline;
	public static boolean isOrderEnabled;
	public static boolean isPortfolioEnabled;
	public static boolean isPriceVisible;
	public static boolean isPushRegistered;
	public static boolean isQuoteEnabled;
	public static boolean isTutorialShown;
	public static boolean isWatchEnabled;
	public static boolean isDebugMode;
	public static boolean isDelayedFeed;
	public static boolean isCacheValid;
	public static boolean isNewsEnabled;
	public static boolean hasLoggedIn;
	public static boolean screenActive;
	public static boolean pushNotificationDisabled;
	public static boolean tradePreferenceDisabled;
	public static boolean viewPreferenceEnabled = true;

	public static int counterA;
	public static int counterB;
	public static int counterC;
	public static int maxPriceIndex;
	public static int minPriceIndex;
	public static int networkErrorCount;
	public static int sessionErrorCount;

	// ---- session values ----

	public static String getSettingUrl(String plistName) {
		// Plain concatenation with no separator added, so the server URL must end in "/" for
		// plistName "app.plist" to come out as the base followed by app.plist.
		return settingServerUrl + plistName;
	}

	public static String getBrokerCode() {
		return brokerCode;
	}

	public static void setBrokerCode(String code) {
		brokerCode = code;
		// Keeps hashKey in step with the broker code: every change derives it again, and null
		// clears both. This is how reset() drops the key.
		hashKey = code == null ? null : CryptoUtils.sha256(code);
	}

	/** The session's base currency (the broker's default currency). */
	public static String getSessionToken() {
		return sessionToken;
	}

	public static void setSessionToken(String token) {
		sessionToken = token;
	}

	/** The user's trading notice from the login reply ([UserInfo]). */
	public static NoticeInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(NoticeInfo info) {
		userInfo = info;
	}

	public static boolean isBusy() {
		return busy;
	}

	public static void setBusy(boolean value) {
		busy = value;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean value) {
		ready = value;
	}

	public static void setDefaultExchange(String exchangeCode) {
		defaultExchange = exchangeCode;
	}

	public static List<String> getSectorCodes() {
		return sectorCodes;
	}

	public static List<String> getDerivativeExchanges() {
		return derivativeExchanges;
	}

	/** Clears the values of the login session. */
	public static void reset() {
		// Going through setBrokerCode(null) rather than assigning the field also nulls hashKey.
		// These stay set: brokerConfig, tradeOptions, appKey, lastUser and lastPassword,
		// loggingOut, and every flag other than isOrderEnabled.
		setBrokerCode(null);
		setSessionToken(null);
		setUserInfo(null);
		setBusy(false);
		setReady(false);
		encryptionKey = null;
		sessionState = null;
		senderCode = null;
		currentAccount = null;
		selectedPosition = null;
		cacheState = null;
		levelValues.clear();
		symbolNames.clear();
		defaultFlags.clear();
		// intValues is declared further down, but its initializer runs at class load like every
		// other static field, before reset() can be called.
		intValues.clear();
		textValues.clear();
		derivativeExchanges.clear();
		brokerNames = null;
		defaultExchange = null;
		defaultQuantity = null;
		appVersion = null;
		isOrderEnabled = false;
	}

	// ---- per-exchange values from the subscription list ----

	private static Map<String, Integer> intValues = new HashMap<String, Integer>();

	public static void putIntValue(String exchangeCode, int value) {
		// Replaces any earlier value for the exchange.
		intValues.put(exchangeCode, Integer.valueOf(value));
	}

	public static int getIntValue(String exchangeCode) {
		Integer value = intValues.get(exchangeCode);
		// An exchange with no stored value reads as 0, so a stored 0 cannot be told apart from a
		// missing entry.
		return value == null ? 0 : value.intValue();
	}

	public static void putTextValue(String exchangeCode, String value) {
		textValues.put(exchangeCode, value);
	}

	// The feed address of an exchange reads "flag:host:port:httpPort:"; a plain host name is kept as is.
	private static String[] feedParts(String feedUrl) {
		// String.split drops the trailing empty piece, so "1:qc:8000:8080:" gives four parts [1,
		// qc, 8000, 8080]. A null address gives an empty array.
		return feedUrl == null ? new String[0] : feedUrl.split(":");
	}

	/** Stores the quote server host of an exchange's feed address. */
	public static void putParsedValue(String exchangeCode, String feedUrl) {
		String[] parts = feedParts(feedUrl);
		// With that example the host is parts[1], "qc". An address with no colon is stored whole,
		// and a null address maps the exchange to null.
		symbolNames.put(exchangeCode, parts.length > 1 ? parts[1] : feedUrl);
	}

	/** Stores the quote server (HTTP) port of an exchange's feed address. */
	public static void storeCodeLimit(String exchangeCode, String feedUrl) {
		String[] parts = feedParts(feedUrl);
		// Prefers the fourth part (8080 in the example) and falls back to the third when there are
		// only three, so "1:qc:8000" gives 8000. With fewer parts nothing is stored.
		String port = parts.length > 3 ? parts[3] : (parts.length > 2 ? parts[2] : null);
		// A blank port is skipped. Any other non-numeric text makes Integer.valueOf throw
		// NumberFormatException to the caller.
		if (port != null && port.trim().length() > 0)
			defaultFlags.put(exchangeCode, Integer.valueOf(port.trim()));
	}

	public static int getIntLevel(String exchangeCode) {
		// A null map and a missing exchange both read as 0.
		Integer value = levelValues == null ? null : levelValues.get(exchangeCode);
		return value == null ? 0 : value.intValue();
	}

	// ---- preferences ----

	// Broker preferences are kept per broker: the key is prefixed with the broker's app key.
	private static String brokerKey(String key) {
		// With appKey "p", the key "X" becomes "p_X"; with no appKey the key is used bare.
		return (appKey == null ? "" : appKey + "_") + key;
	}

	public static String loadBrokerPref(Context context, SharedPreferences prefs, String key) {
		return prefs.getString(brokerKey(key), null);
	}

	public static void saveBrokerPrefs(Context context, SharedPreferences prefs, Map<String, String> values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// A null value removes the key instead of storing it; this is how saveExchange with
			// null forgets the exchange.
			if (entry.getValue() == null)
				editor.remove(brokerKey(entry.getKey()));
			else
				editor.putString(brokerKey(entry.getKey()), entry.getValue());
		}
		// commit() writes synchronously; its result is not checked.
		editor.commit();
	}

	public static void saveAccountPreferences(Context context, SharedPreferences prefs, Map<String, String> values) {
		// Uses the same store and key scheme as saveBrokerPrefs, so account preferences share one
		// namespace with the other broker preferences.
		saveBrokerPrefs(context, prefs, values);
	}

	// Trade preferences are kept per broker and per trade exchange.
	private static String exchangeKey(SharedPreferences prefs, String key) {
		// Reads the saved trade exchange under the broker key, then builds a second prefix from
		// it. With appKey "p", saved exchange "E1" and key "X", the result is "p_E1_X"; with no
		// exchange saved it is "p__X". Changing TRADE_PREFERENCE_EXCHG_CODE therefore switches
		// which set of trade preferences is read and written.
		return brokerKey(prefs.getString(brokerKey("TRADE_PREFERENCE_EXCHG_CODE"), "") + "_" + key);
	}

	public static void saveBrokerPrefsByExchange(Context context, SharedPreferences prefs, Map<String, String> values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// Unlike saveBrokerPrefs there is no null check. Every key is resolved against the
			// exchange as saved before this commit.
			editor.putString(exchangeKey(prefs, entry.getKey()), entry.getValue());
		}
		editor.commit();
	}

	/** Applies the trade preferences saved for the current trade exchange to the broker config. */
	public static void loadTradeSettings(Context context, SharedPreferences prefs) {
		// The defaults are restored first, so a preference missing for this exchange does not keep
		// the previous exchange's value.
		tradeOptions.resetTradePreferences();
		String value = prefs.getString(exchangeKey(prefs, "IS_AUTOFILL_TRADE_PRICE"), null);
		if (value != null)
			tradeOptions.setAutoFillTradePrice(Boolean.parseBoolean(value));
		value = prefs.getString(exchangeKey(prefs, "IS_AUTOFILL_TRADE_QUANTITY"), null);
		if (value != null)
			tradeOptions.setAutoFillTradeQuantity(Boolean.parseBoolean(value));
		value = prefs.getString(exchangeKey(prefs, "CUSTOMED_TRADE_QUANTITY"), null);
		if (value != null)
			tradeOptions.setCustomTradeQuantity(Integer.parseInt(value));
		value = prefs.getString(exchangeKey(prefs, "TRADE_QUANTITY_MEASUREMENT"), null);
		if (value != null)
			tradeOptions.setDefaultTradeQtyUnit(Integer.parseInt(value));
	}

	/** Remembers the last exchange used (null forgets it). */
	public static void saveExchange(Context context, SharedPreferences prefs, String exchangeCode) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("LAST_EXCHANGE_CODE", exchangeCode);
		saveBrokerPrefs(context, prefs, values);
	}

	// Preferences kept across brokers and logins (remember-me, user name).
	public static String loadInitPref(Context context, String key) {
		// INIT_PREF keys carry no broker prefix, so these values are the same whichever broker is
		// chosen.
		return context.getSharedPreferences("INIT_PREF", Context.MODE_PRIVATE).getString(key, null);
	}

	public static void saveInitPrefs(Context context, Map<String, String> values) {
		SharedPreferences.Editor editor = context.getSharedPreferences("INIT_PREF", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	// ---- quotes ----

	/**
	 * Sorts quotes the way the quote tabs order them: 0 most active, 1 gainers, 2 losers,
	 * 3 gainers by percent, 4 losers by percent, 6 by name.
	 */
	public static void sortByMode(List<StockQuote> quotes, int mode) {
		// Sorts in place. Modes 5 and 7, and any other mode, leave the list in its current order.
		// Collections.sort is stable, so quotes that compare equal keep their relative order.
		switch (mode) {
			case 0:
				Collections.sort(quotes, new StockQuote.VolumeComparator());
				break;
			case 1:
				Collections.sort(quotes, new StockQuote.ChangeDescComparator());
				break;
			case 2:
				Collections.sort(quotes, new StockQuote.ChangeAscComparator());
				break;
			case 3:
				Collections.sort(quotes, new StockQuote.ChangeRateDescComparator());
				break;
			case 4:
				Collections.sort(quotes, new StockQuote.ChangeRateAscComparator());
				break;
			case 6:
				Collections.sort(quotes, new StockQuote.CodeComparator());
				break;
			default:
				break;
		}
	}

	public static String formatPrice(double price, String marketCode) {
		// A null market code is passed on as an empty string.
		return StockFormatter.formatPrice(price, "-", marketCode == null ? "" : marketCode);
	}

	/** Prices the feed sends in place of a number for market orders (at the open / at market). */
	public static boolean isSpecialValueHigh(double price) {
		// The thresholds are inclusive: 999999 counts as special and 999998.5 does not.
		// isSpecialValueLow mirrors this at -999999.
		return price >= 999999;
	}

	public static boolean isSpecialValueLow(double price) {
		return price <= -999999;
	}

	public static int getChangeBgColor(Context context, double oldValue, double newValue) {
		// Any difference, up or down, gets the changed colour; only an equal value gets the
		// no-status colour.
		return context.getResources().getColor(oldValue != newValue ? R.color.DiffTtlStatus_BgColor : R.color.NoStatus_BgColor);
	}

	public static int getChangeFgColor(Context context, double oldValue, double newValue) {
		return context.getResources().getColor(oldValue != newValue ? R.color.DiffTtlStatus_FgColor : R.color.NoStatus_FgColor);
	}

	public static int getUpDownBgColor(Context context, double oldValue, double newValue) {
		if (newValue > oldValue)
			return context.getResources().getColor(R.color.UpStatus_BgColor);
		if (newValue < oldValue)
			return context.getResources().getColor(R.color.DownStatus_BgColor);
		return context.getResources().getColor(R.color.NoStatus_BgColor);
	}

	public static int getUpDownFgColor(Context context, double oldValue, double newValue, int currentColor) {
		if (newValue > oldValue)
			return context.getResources().getColor(R.color.UpStatus_FgColor);
		if (newValue < oldValue)
			return context.getResources().getColor(R.color.DownStatus_FgColor);
		// An unchanged value keeps the caller's current colour, so a cell keeps its last up or
		// down colour until the value moves again.
		return currentColor;
	}

	/** Text colour of a price against the reference price. */
	public static int getRangeBgColor(Context context, double price, double referencePrice) {
		// Strictly above the reference gives the up colour and strictly below gives the down
		// colour; for example, 1.02 against 1.00 is up.
		if (price > referencePrice)
			return context.getResources().getColor(R.color.UpStatus_BgColor);
		if (price < referencePrice)
			return context.getResources().getColor(R.color.DownStatus_BgColor);
		return context.getResources().getColor(R.color.NoStatus_FgColor);
	}

	// ---- currency ----

	/** The rate setting converting fromCurrency into toCurrency, or null. */
	public static MarketSettings findExchangeRate(String fromCurrency, String toCurrency, List<MarketSettings> rates) {
		// A null list means there is no rate, so convertCurrency returns the amount unchanged.
		if (rates == null)
			return null;
		for (MarketSettings rate : rates) {
			// The first setting whose host matches the source currency and whose token matches the
			// target currency, both ignoring case, wins. A null currency never matches.
			if (fromCurrency != null && fromCurrency.equalsIgnoreCase(rate.getHost())
					&& toCurrency != null && toCurrency.equalsIgnoreCase(rate.getToken()))
				return rate;
		}
		return null;
	}

	/** Converts with a rate setting: a buy uses its max price, any other action its min price, per interval units. */
	public static double convertAmount(double amount, String action, MarketSettings rate) {
		// Any action other than "BUY" (in any case), null included, uses the min price. For
		// example, amount 1000, action "BUY", max price 3.2 and interval 100 give 1000 × 3.2 / 100
		// = 32.
		double price = "BUY".equalsIgnoreCase(action) ? rate.getMaxPrice() : rate.getMinPrice();
		// An interval of zero or less is treated as 1, so the division never divides by zero.
		long units = rate.getInterval() > 0 ? rate.getInterval() : 1;
		return amount * price / units;
	}

	public static double convertCurrency(double amount, String fromCurrency, String toCurrency, String action, List<MarketSettings> rates) {
		MarketSettings rate = findExchangeRate(fromCurrency, toCurrency, rates);
		// With no matching setting the amount passes through unconverted, as if both currencies
		// were the same.
		return rate == null ? amount : convertAmount(amount, action, rate);
	}
}
