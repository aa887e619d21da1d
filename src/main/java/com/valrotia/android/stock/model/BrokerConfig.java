/*
 * Holds one broker's app settings, including feature switches, server addresses, menu icon
 * drawable ids, legal texts and trade preferences, each kept in a field with accessors.
 * loadBrokerConfig fills the object from a plist file named for the package under
 * SplashScreenActivity.dataDirPath. It records the plist version and the last used package in the
 * APP_DATA shared preferences and copies some values into static fields of
 * com.valrotia.android.stock.BrokerConfig. A key absent from the plist is handled in one of three
 * ways: a containsKey guard keeps the field initializer, readBoolean falls back through
 * flagForKey, or readString and readInt fail. Locale-taking getters choose CN variants, and reload
 * repeats the last load on a fresh object.
 */
package com.valrotia.android.stock.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.activity.SplashScreenActivity;
import com.valrotia.android.stock.connect.PlistFileUtil;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BrokerConfig {

	/**
	 * Session idle limit in milliseconds. The initializer 1800000 equals 1800 seconds, or 30
	 * minutes. loadBrokerConfig replaces it only when the plist has MaxIdleTime, which is given in
	 * seconds and multiplied by 1000 there.
	 */
	private int maxIdleTimeMs = 1800000;
	private String phoneContact;
	private String emailContact;
	private String announcementUrl;

	/**
	 * The icon fields hold drawable resource ids that readDrawableId resolves by name from the
	 * plist. A value of 0 means the plist had no such key or the app package has no drawable with
	 * that name. These fields are never loaded from a number directly.
	 */
	private int topNavBarBgImg;
	private int accSettingIconBgImg;
	private int exchgIconBgImg;
	private int homeIconBgImg;
	private int indiciesIconBgImg;
	private int newsIconBgImg;
	private int ordBookIconBgImg;
	private int portfolioIconBgImg;
	private int searchIconBgImg;
	private int stkInfoIconBgImg;
	private int mktSumIconBgImg;
	private int tradeIconBgImg;
	private int watchlistIconBgImg;
	private int announcementIconBgImg;

	/**
	 * Background drawable id for the order pad screen, resolved from the plist key intBgImg. It is
	 * 0 when that key is absent or the name matches no drawable.
	 */
	private int bgImg;

	/**
	 * These switches are all listed in flagForKey. If their plist key is absent, readBoolean hands
	 * back the current value, which is the initializer shown here unless a setter ran earlier.
	 */
	private boolean tradeEnabled = false;
	private boolean registrationEnabled = false;
	private boolean termsOnLoginPage = false;
	private boolean pfDisclaimerEnabled = false;
	private boolean showPoweredByStatement = false;
	private boolean rememberMe = false;
	/**
	 * This flag only takes effect while rememberMe is true. Both setCacheUsername and
	 * isCacheUsername force false otherwise, so rememberMe has to be set before this flag for a
	 * stored true to hold.
	 */
	private boolean cacheUsername = false;
	/**
	 * Stays null unless the plist supplies PFDisclaimerWebViewURL. That key is read without a
	 * guard, so it must be present for the load to continue.
	 */
	private String pfDisclaimerWebViewUrl = null;

	/**
	 * Server and product settings are read with readString without a containsKey guard. Each of
	 * these keys must therefore exist in the plist, and the null initializers only show before a
	 * load.
	 */
	private String lmsSponsor = null;
	private String lmsServer = null;
	private String lmsProduct = null;
	private String lmsSubscriptionUrl = null;
	private String lmsSubscriptionStatusUrl = null;
	private String atpServer = null;
	private String newsServer = null;

	private String appName = null;
	private String appIntro = null;
	private String appConclude = null;
	private String keyFeaturesTitle = null;
	/**
	 * Starts with the built-in entries that the constructor adds through initKeyFeatures. An
	 * alKeyFeatures array in the plist replaces this list as a whole rather than adding to it.
	 */
	private ArrayList<String> alKeyFeatures = new ArrayList<String>();
	/**
	 * Legal text lists stay empty unless the plist has an array for them. The setters keep the
	 * list object taken from the plist map, not a copy.
	 */
	private ArrayList<String> alTermsNConditions = new ArrayList<String>();
	private ArrayList<String> alTermsOfService = new ArrayList<String>();
	private ArrayList<String> alPrivacyPolicy = new ArrayList<String>();
	private ArrayList<String> alDisclaimerOfWarranty = new ArrayList<String>();

	// Trade Page Preferences
	private boolean defaultAutoFillTradePrice = true;
	/**
	 * resetTradePreferences restores the default* values. No method in this class assigns them, so
	 * they keep these initializers for the life of the object.
	 */
	private boolean defaultAutoFillTradeQuantity = false;
	private int defaultCustomTradeQuantity = 0;
	/**
	 * Live trade page settings. loadBrokerConfig overwrites them from the plist, and
	 * resetTradePreferences sets them back from the default* fields.
	 */
	private boolean autoFillTradePrice = true;
	private boolean autoFillTradeQuantity = false;
	private int customTradeQuantity = 0;
	/**
	 * Copied from the static logLevel of the package-level BrokerConfig when the object is built.
	 * loadBrokerConfig first sets that static field from DefaultTradePrefQtyUnit and then sets
	 * this field from intTradeQtyMeasurement. The two can therefore differ until
	 * resetTradePreferences copies logLevel back in.
	 */
	private int defaultTradeQtyUnit = com.valrotia.android.stock.BrokerConfig.logLevel;
	private String defaultCurrency = null;
	private String primaryExchg = null;
	private String secondaryExchg = null;
	/**
	 * Payment type codes from lstPymtTypeToBeFilter. The list is replaced only when the plist
	 * holds an array for that key, and otherwise stays empty.
	 */
	private List<String> paymentTypesToFilter = new ArrayList<String>();

	// Default Parameters Under Lab Menu
	private boolean javaQcEnabled = true;
	/**
	 * Every lab flag here is listed in flagForKey. When its key is absent, readBoolean returns the
	 * value the field already holds. For example, a plist without AES_Encryption keeps
	 * aesEncryption at true.
	 */
	private boolean qcGetNewKey = true;
	private boolean e2eeEncryption = false;
	private boolean aesEncryption = true;
	private boolean pinFeaturesEnabled = false;
	private boolean passwordEnabled = false;
	private boolean marketDepthEnabled = false;
	private boolean tradeSkipConfirmation = false;
	private boolean showShortSell = false;
	/**
	 * Exchange codes from lstExchgShowShortSell. The list is replaced only when the plist holds an
	 * array under that key.
	 */
	private List<String> exchgShowShortSell = new ArrayList<String>();

	// broker URL
	private String aboutUrl = null;
	/**
	 * URLs read from AboutURL, TOSURL, PPURL and DWURL without a guard. Each of those keys must be
	 * present for the load to go on past them.
	 */
	private String tosUrl = null;
	private String ppUrl = null;
	private String dwUrl = null;

	/**
	 * imposeMaxLenOnQty and the three credit limit flags are listed in flagForKey. A plist lacking
	 * their keys therefore leaves them at their true initializers.
	 */
	private boolean imposeMaxLenOnQty = true;

	private boolean creditLimitOrdPad = true;
	private boolean creditLimitPortfolio = true;
	private boolean creditLimitOrdBook = true;

	/**
	 * Limits read from the plist with readInt. The hasMaxNo* methods report a limit only when the
	 * value is above 0, so the default 0 and any negative number both count as no limit.
	 */
	private int maxNoOfWatchlist;
	private int maxNoOfStkInWatchlist;

	// DMA
	private boolean dmaAgreement = false;
	/**
	 * Read from DMAWebViewURL without a guard. The empty initializer therefore only shows before a
	 * load.
	 */
	private String dmaWebViewUrl = "";

	// RestrictionToViewMY
	private boolean restrictionToViewMY = false;

	/**
	 * This flag is also listed in flagForKey, so a missing ATPLoadBalance key keeps it false.
	 */
	private boolean atpLoadBalance = false;

	// Profile Settings
	private int defaultViewQtyUnit;

	/**
	 * English label kept unless the plist has currencyRateLabel. The CN variant is stored
	 * separately in currencyRateLabelCN.
	 */
	private String currencyRateLabel = "Currency Rate";

	/**
	 * Replaced only when the plist has strAppRequirement, so this text stays for plists without
	 * that key.
	 */
	private String appRequirement = "Compatible with Android Mobile Phones. Supported OS Version: Android 2.3.3 and above.";
	/**
	 * Set from intAtpPort during a load. When SSL applies, loadBrokerConfig then overwrites it
	 * with intAtpPortSSL or with 443.
	 */
	private int atpPort;

	/**
	 * Market filter from the filterShowMarket array. The list stays empty when the plist lacks
	 * that key or its value is null.
	 */
	private ArrayList<String> filterShowMarket = new ArrayList<String>();

	/**
	 * Chart server addresses keep "" unless the plist has HistoricalChartServer or
	 * IntradayChartServer.
	 */
	private String historicalChartServer = "";
	private String intradayChartServer = "";
	private String tradeValueLabel;
	private boolean msgPromptForStopNIfTouchOrdType = false;

	/**
	 * Each fundamental setting keeps its initializer unless the plist has the matching
	 * Fundamental* key.
	 */
	private String fundamentalNewsServer = "http://plc.broker.example/plc/";
	private String fundamentalSourceCode = "CPIQ";
	private String fundamentalNewsLabel = "S&P Capital IQ";
	/**
	 * Copied from the static defaultType of the package-level BrokerConfig when the object is
	 * built. FundamentalDefaultReportCode overrides it.
	 */
	private String fundamentalDefaultReportCode = com.valrotia.android.stock.BrokerConfig.defaultType;

	private boolean stockAlertEnabled = false;

	private ArrayList<String> sectorNoTradingList = new ArrayList<String>();
	private String moversLabelOnQuoteScreen;

	private boolean hasBottomTextOnLoginPage = false;
	private boolean archiveNews = false;

	private boolean screenerEnabled = false;
	private String screenerUrl = "";

	/**
	 * Chart type text defaults to "IMAGE". Only a plist chartType key changes it.
	 */
	private String chartType = "IMAGE";
	private String newChartServer = null;
	private String archiveNewsUrl = "";

	private boolean tutorialAvailable = false;
	
	/**
	 * Set from isATPEnabledSSL during a load. The SSL port choice later in loadBrokerConfig
	 * depends on this value being read first.
	 */
	private boolean atpEnabledSSL = false;
	
	private String exchgRateUrl = null;
	
	/**
	 * Exchange codes checked by isFundamentalExchange. The list is replaced from
	 * lstFundamentalExchg when that key holds a non-null array.
	 */
	private ArrayList<String> fundamentalExchanges = new ArrayList<String>();
	
	private boolean showVwapValue = false;
	
	private boolean accStatementMenuEnabled = false;
	private String accStatementUrl;

	private boolean showPopUpAnnouncement = false;
	private String popUpAnnouncementMsg;

	/**
	 * These public fields are also reachable through getters and setters. loadBrokerConfig writes
	 * them only when their plist keys exist.
	 */
	public String stockAlertPublicKey;
	public String stockAlertJwt;
	public String registerPushLink;
	/**
	 * The registration and usage log URLs keep these initializers unless the plist has
	 * registrationUrl or DtiUsageLogUrl. dtiUsageLogUrl has no setter, so the load assigns it
	 * directly.
	 */
	private String registrationUrl = "https://broker.example/gc/acctReg.jsp?";
	private String dtiUsageLogUrl = "https://api.recognia.com/api/logusage?";
	public String stockAlertUrl;
	public String stkAlertDisclaimer = "";
	public boolean iBillionaireEnabled = false;
	
	private boolean isIBillionaireMenuEnabled = false;
	private int orderHistoryDuration;
	
	/**
	 * These exchange lists change only when the plist array under their key has at least one
	 * entry. An empty array leaves the current list in place.
	 */
	private List<String> iBillionaireExchanges = new ArrayList<String>();
	private List<String> supportedModulusExchanges = new ArrayList<String>();
	private List<String> privateOrderExchanges = new ArrayList<String>();
	private String stockAlertBhCode;
	private String newFundamentalSourceCode = "";
	private String newFundamentalNewsServer = "";
	private boolean dtiEnabled = false;
	private String dtiUrl = "";
	private String dtiApi = "";
	private String globalDeskNumber = "";
	private String brokerCode = null;
	/**
	 * Disclaimer lines from DtiDisclaimer, replaced only when that key holds a non-null array.
	 */
	private ArrayList<String> dtiDisclaimer = new ArrayList<String>();
	private boolean showDtiPopUp = false;
	private boolean touchIdEnabled = false;
	private boolean showTopAtLacp = false;
	private boolean elasticNews = false;
	private String elasticResearchReportsUrl;
	private String elasticReuterNewsUrl;
	private boolean enableContraAlert = false;
	private boolean enableSgxAppIntegration = false;
	private boolean showResearchReportNote = false;
	private boolean contactUsOnLoginPage = false;
	private boolean showPortfolioDelayFeed = false;
	/**
	 * Exchange codes from lstPortfolioDelayFeedExchg, stored as the list object taken from the
	 * plist map.
	 */
	private ArrayList<String> portfolioDelayFeedExchanges = new ArrayList<String>(); 
	
	private boolean linkIBWebview = false;
	private String iBMainUrl;
	private boolean requireLoginTcPlusToChangeHint = false;
	private String tcPlusLink;
	private boolean enableLocalization = false;
	private boolean setDefaultStockCode = false;
	
	private String openAccountUrl = "";
	private boolean calculateTrxFeesInPortfolio = false;
	private boolean changeNewsTitleToResearch = false;
	/**
	 * Simplified Chinese variants of the texts and lists. The Locale-taking getters return them
	 * only when enableLocalization is true.
	 */
	private String appIntroCN = "";
	private String appConcludeCN = "";
	private String keyFeaturesTitleCN = "";
	private String appRequirementCN = "";
	private String currencyRateLabelCN = "";
	private ArrayList<String> keyFeaturesCN = new ArrayList<String>();
	private ArrayList<String> termsNConditionsCN = new ArrayList<String>();
	private ArrayList<String> termsOfServiceCN = new ArrayList<String>();
	private ArrayList<String> privacyPolicyCN = new ArrayList<String>();
	private ArrayList<String> disclaimerOfWarrantyCN = new ArrayList<String>();
	/**
	 * Exchange lists from lstExchgCallToTrade, lstExchgDisclaimer and strExchgDisclaimer. Each is
	 * replaced only when its key holds a non-null array.
	 */
	private ArrayList<String> exchgCallToTrade = new ArrayList<String>();
	private ArrayList<String> exchgDisclaimer = new ArrayList<String>();
	private ArrayList<String> strExchgDisclaimer = new ArrayList<String>();

	private boolean enableStockNote = false;

	private boolean bondsMenuEnabled = false;

	private boolean eWealthMenuEnabled = false;

	private String qcServer = "";

	private String bondsUrl;

	private String eWealthUrl;

	private String researchReportSource; // ATP News source code

	private String newsSource;

	private String othersSource;

	private boolean showNetCashLimit = false;
	
	private boolean showBuySellBH = false;
	
	private boolean showDFIndicator = false;
	
	private String mdAskTitle;
	private String mdAskQtyTitle;
	
	private boolean reverseBuySellColor = false;

	private boolean mktSummaryBreakdown = false;

	private boolean tradingLimitPerStock = false;

	private boolean hasJKReports = false;

	private boolean kontanNews = false;
	private String kontanNewsUrl = "";
	private String kontanNewsDetailsUrl = "";

	private boolean marginAlertEnabled = false;

	private boolean enableSwitchUnitLot = true;

	private boolean enableExchgSelection = true;

	/**
	 * Document links keep these initializers unless the plist has onlineTnCPdfLink or
	 * econtractPdfLink.
	 */
	private String onlineTnCPdfLink = "https://uat.trading.example/doc/OnlineTermCond_v1.0.pdf";
	private String eContractPdfLink = "https://uat.trading.example/doc/eContractTermCond_v1.0.pdf";
	private boolean checkOnlineTnC = false;
	private boolean checkSharesConsolidateTnc = false;
	private String shareConsolidateTncLink = "";

	/**
	 * Defaults to true and changes only when the plist has IsBypassLmsIfFailed.
	 */
	private boolean bypassLmsIfFailed = true;

	private boolean showImageChartPortraitMode = true;

	// Switches read from the plist keys named in loadBrokerConfig
	private boolean textOnlySearchEnabled = false;
	private boolean emptyRatingHidden = false;
	private boolean extraTabEnabled = false;
	private boolean advancedTabs = false;
	private boolean alternatePriceRowEnabled = false;
	private boolean timeSalesDetailEnabled = false;
	private boolean newsLoadEnabled = false;
	private boolean field17Enabled = false;
	private boolean showAllNews = false;
	private boolean rnNewsLayout = false;
	private boolean checkDebugAccount = false;
	private boolean rawMode = false;
	private boolean filterExchangeList = false;
	private boolean announcementEnabled = false;
	private boolean stockNewsEnabled = false;
	private boolean tradingViewChartEnabled = false;
	private boolean defaultNewsTitleStyle = false;
	/**
	 * Fundamentals texts from FundamentalDataItemType and FundamentalDefaultReportPeriod. Both
	 * stay null when the plist lacks those keys.
	 */
	private String dataItemType = null;
	private String defaultReportPeriod = null;
	/**
	 * Replaced by the list found under lstUserHoldings, which is the list object from the plist
	 * map itself.
	 */
	private List<String> userInfo = new ArrayList<String>();

	// The package and context of the last load, for reload
	private String loadedPackage;
	/**
	 * Set at the very start of loadBrokerConfig, before the file check. As a result, reload
	 * repeats a load even if the plist file did not exist the first time.
	 */
	private Context loadedContext;

	/**
	 * Only adds the built-in key features. All other fields keep their initializers until
	 * loadBrokerConfig or a setter runs.
	 */
	public BrokerConfig() {
		initKeyFeatures();
	}

	/**
	 * Returns a new object with default values. It is unrelated to this instance's loaded state,
	 * so nothing is copied from it.
	 */
	public BrokerConfig newInstance() {
		return new BrokerConfig();
	}

	// Restores the trade page preferences to their defaults
	public void resetTradePreferences() {
		defaultTradeQtyUnit = com.valrotia.android.stock.BrokerConfig.logLevel;
		customTradeQuantity = defaultCustomTradeQuantity;
		autoFillTradePrice = defaultAutoFillTradePrice;
		autoFillTradeQuantity = defaultAutoFillTradeQuantity;
	}

	public int getMaxIdleTimeMs() {
		return maxIdleTimeMs;
	}

	public void setMaxIdleTimeMs(int maxIdleTimeMs) {
		this.maxIdleTimeMs = maxIdleTimeMs;
	}

	public boolean isMsgPromptForStopNIfTouchOrdType() {
		return msgPromptForStopNIfTouchOrdType;
	}

	public void setMsgPromptForStopNIfTouchOrdType(boolean _msgPromptForStopNIfTouchOrdType) {
		this.msgPromptForStopNIfTouchOrdType = _msgPromptForStopNIfTouchOrdType;
	}

	public void setBrokerHouseBtnName(String brokerHouseBtnName) {
	}

	public String getAnnouncementUrl() {
		return announcementUrl;
	}

	public void setAnnouncementUrl(String announcementUrl) {
		this.announcementUrl = announcementUrl;
	}

	public void setBrokerHouseBtnImg(int brokerHouseBtnImg) {
	}

	public void setLoginBgImg(int loginBgImg) {
	}

	public void setLoginBtnBgImg(int loginBtnBgImg) {
	}

	public void setTextColor(int textColor) {
	}

	public void setLinkTextColor(int linkTextColor) {
	}

	public int getTopNavBarBgImg() {
		return topNavBarBgImg;
	}

	public void setTopNavBarBgImg(int topNavBarBgImg) {
		this.topNavBarBgImg = topNavBarBgImg;
	}

	public void setTopNavBarBtnBgImg(int topNavBarBtnBgImg) {
	}

	public int getAccSettingIconBgImg() {
		return accSettingIconBgImg;
	}

	public void setAccSettingIconBgImg(int accSettingIconBgImg) {
		this.accSettingIconBgImg = accSettingIconBgImg;
	}

	public int getExchgMenuIconBgImg() {
		return exchgIconBgImg;
	}

	public void setExchgMenuIconBgImg(int exchgIconBgImg) {
		this.exchgIconBgImg = exchgIconBgImg;
	}

	public int getHomeIconBgImg() {
		return homeIconBgImg;
	}

	public void setHomeIconBgImg(int homeIconBgImg) {
		this.homeIconBgImg = homeIconBgImg;
	}

	public int getIndiciesIconBgImg() {
		return indiciesIconBgImg;
	}

	public void setIndiciesIconBgImg(int indiciesIconBgImg) {
		this.indiciesIconBgImg = indiciesIconBgImg;
	}

	public void setLogoutIconBgImg(int logoutIconBgImg) {
	}

	public int getNewsIconBgImg() {
		return newsIconBgImg;
	}

	public void setNewsIconBgImg(int newsIconBgImg) {
		this.newsIconBgImg = newsIconBgImg;
	}

	public int getOrdBookIconBgImg() {
		return ordBookIconBgImg;
	}

	public void setOrdBookIconBgImg(int ordBookIconBgImg) {
		this.ordBookIconBgImg = ordBookIconBgImg;
	}

	public int getPortfolioIconBgImg() {
		return portfolioIconBgImg;
	}

	public void setPortfolioIconBgImg(int portfolioIconBgImg) {
		this.portfolioIconBgImg = portfolioIconBgImg;
	}

	public int getSearchIconBgImg() {
		return searchIconBgImg;
	}

	public void setSearchIconBgImg(int searchIconBgImg) {
		this.searchIconBgImg = searchIconBgImg;
	}

	public int getStkInfoIconBgImg() {
		return stkInfoIconBgImg;
	}

	public void setStkInfoIconBgImg(int stkInfoIconBgImg) {
		this.stkInfoIconBgImg = stkInfoIconBgImg;
	}

	public int getMktSumIconBgImg() {
		return mktSumIconBgImg;
	}

	public void setMktSumIconBgImg(int mktSumIconBgImg) {
		this.mktSumIconBgImg = mktSumIconBgImg;
	}

	public int getTradeIconBgImg() {
		return tradeIconBgImg;
	}

	public void setTradeIconBgImg(int tradeIconBgImg) {
		this.tradeIconBgImg = tradeIconBgImg;
	}

	public int getWatchlistIconBgImg() {
		return watchlistIconBgImg;
	}

	public void setWatchlistIconBgImg(int watchlistIconBgImg) {
		this.watchlistIconBgImg = watchlistIconBgImg;
	}

	public int getBgImg() {
		return bgImg;
	}

	public void setBgImg(int bgImg) {
		this.bgImg = bgImg;
	}

	public int getAnnouncementIconBgImg() {
		return announcementIconBgImg;
	}

	public void setAnnouncementIconBgImg(int announcementIconBgImg) {
		this.announcementIconBgImg = announcementIconBgImg;
	}

	public boolean isTradeEnabled() {
		return tradeEnabled;
	}

	public void setTradeEnabled(boolean tradeEnabled) {
		this.tradeEnabled = tradeEnabled;
	}

	public boolean isRegistrationEnabled() {
		return registrationEnabled;
	}

	public void setRegistrationEnabled(boolean registrationEnabled) {
		this.registrationEnabled = registrationEnabled;
	}

	public boolean isTermsOnLoginPage() {
		return termsOnLoginPage;
	}

	public void setTermsOnLoginPage(boolean _termsOnLoginPage) {
		this.termsOnLoginPage = _termsOnLoginPage;
	}

	public boolean isPfDisclaimerEnabled() {
		return pfDisclaimerEnabled;
	}

	public void setPfDisclaimerEnabled(boolean pfDisclaimerEnabled) {
		this.pfDisclaimerEnabled = pfDisclaimerEnabled;
	}

	public boolean isShowPoweredByStatement() {
		return showPoweredByStatement;
	}

	public void setShowPoweredByStatement(boolean showPoweredByStatement) {
		this.showPoweredByStatement = showPoweredByStatement;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	// Caching the username only applies when "remember me" is on
	public boolean isCacheUsername() {
		return !rememberMe ? false : cacheUsername;
	}

	public void setCacheUsername(boolean cacheUsername) {
		// Checks rememberMe at the moment of the call. Passing true while rememberMe is false
		// stores false, and a later setRememberMe(true) does not restore it, so callers set
		// rememberMe first.
		this.cacheUsername = !rememberMe ? false : cacheUsername;
	}

	public String getPfDisclaimerWebViewUrl() {
		return pfDisclaimerWebViewUrl;
	}

	public void setPfDisclaimerWebViewUrl(String pfDisclaimerWebViewUrl) {
		this.pfDisclaimerWebViewUrl = pfDisclaimerWebViewUrl;
	}

	public void setRiskDisclosureStatementUrl(String riskDisclosureStatementUrl) {
	}

	public String getLmsSponsor() {
		return lmsSponsor;
	}

	public void setLmsSponsor(String lmsSponsor) {
		this.lmsSponsor = lmsSponsor;
	}

	public String getLmsServer() {
		return lmsServer;
	}

	public void setLmsServer(String lmsServer) {
		this.lmsServer = lmsServer;
	}

	public String getLmsProduct() {
		return lmsProduct;
	}

	public void setLmsProduct(String lmsProduct) {
		this.lmsProduct = lmsProduct;
	}

	public String getLmsSubscriptionUrl() {
		return lmsSubscriptionUrl;
	}

	public void setLmsSubscriptionUrl(String lmsSubscriptionUrl) {
		this.lmsSubscriptionUrl = lmsSubscriptionUrl;
	}

	public String getLmsSubscriptionStatusUrl() {
		return lmsSubscriptionStatusUrl;
	}

	public void setLmsSubscriptionStatusUrl(String lmsSubscriptionStatusUrl) {
		this.lmsSubscriptionStatusUrl = lmsSubscriptionStatusUrl;
	}

	public String getAtpServer() {
		return atpServer;
	}

	public void setAtpServer(String _atpServer) {
		this.atpServer = _atpServer;
	}

	public int getAtpPort() {
		return atpPort;
	}

	public void setAtpPort(int atpPort) {
		this.atpPort = atpPort;
	}

	public String getNewsServer() {
		return newsServer;
	}

	public void setNewsServer(String newsServer) {
		this.newsServer = newsServer;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String _appName) {
		this.appName = _appName;
	}

	public String getAppIntro() {
		return appIntro;
	}

	/**
	 * Uses the Chinese text only when the locale is equal to Locale.SIMPLIFIED_CHINESE
	 * and localization is enabled. In every other case the default text is
	 * returned.
	 */
	public String getAppIntro(Locale loc) {
		// Locale.SIMPLIFIED_CHINESE is zh_CN. A plain Chinese locale without the country, or a
		// null loc, takes the default branch.
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getAppIntroCN();
		} else {
			return getAppIntro();
		}
	}

	public void setAppIntro(String _appIntro) {
		this.appIntro = _appIntro;
	}

	public String getAppIntroCN() {
		return appIntroCN;
	}

	public void setAppIntroCN(String appIntroCN) {
		this.appIntroCN = appIntroCN;
	}

	public String getAppConclude() {
		return appConclude;
	}

	public String getAppConclude(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getAppConcludeCN();
		} else {
			return getAppConclude();
		}
	}

	public void setAppConclude(String appConclude) {
		this.appConclude = appConclude;
	}

	public String getAppConcludeCN() {
		return appConcludeCN;
	}

	public void setAppConcludeCN(String appConcludeCN) {
		this.appConcludeCN = appConcludeCN;
	}

	public String getKeyFeaturesTitle() {
		return keyFeaturesTitle;
	}

	public String getKeyFeaturesTitle(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getKeyFeaturesTitleCN();
		} else {
			return getKeyFeaturesTitle();
		}
	}

	public void setKeyFeaturesTitle(String keyFeaturesTitle) {
		this.keyFeaturesTitle = keyFeaturesTitle;
	}

	public String getKeyFeaturesTitleCN() {
		return keyFeaturesTitleCN;
	}

	public void setKeyFeaturesTitleCN(String keyFeaturesTitleCN) {
		this.keyFeaturesTitleCN = keyFeaturesTitleCN;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes entries changes this
	 * configuration.
	 */
	public ArrayList<String> getKeyFeatures() {
		return alKeyFeatures;
	}

	public ArrayList<String> getKeyFeatures(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getKeyFeaturesCN();
		} else {
			return getKeyFeatures();
		}
	}

	public void setKeyFeatures(ArrayList<String> alKeyFeatures) {
		this.alKeyFeatures = alKeyFeatures;
	}

	public ArrayList<String> getKeyFeaturesCN() {
		return keyFeaturesCN;
	}

	public void setKeyFeaturesCN(ArrayList<String> keyFeaturesCN) {
		this.keyFeaturesCN = keyFeaturesCN;
	}

	public ArrayList<String> getTermsNConditions() {
		return alTermsNConditions;
	}

	public ArrayList<String> getTermsNConditions(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getTermsNConditionsCN();
		} else {
			return getTermsNConditions();
		}
	}

	public void setTermsNConditions(ArrayList<String> alTermsNConditions) {
		this.alTermsNConditions = alTermsNConditions;
	}

	public ArrayList<String> getTermsNConditionsCN() {
		return termsNConditionsCN;
	}

	public void setTermsNConditionsCN(ArrayList<String> termsNConditionsCN) {
		this.termsNConditionsCN = termsNConditionsCN;
	}

	public ArrayList<String> getTermsOfService() {
		return alTermsOfService;
	}

	public ArrayList<String> getTermsOfService(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getTermsOfServiceCN();
		} else {
			// Returns the field directly instead of calling getTermsOfService(), which yields the
			// same list.
			return alTermsOfService;
		}
	}

	public void setTermsOfService(ArrayList<String> alTermsOfService) {
		this.alTermsOfService = alTermsOfService;
	}

	public ArrayList<String> getTermsOfServiceCN() {
		return termsOfServiceCN;
	}

	public void setTermsOfServiceCN(ArrayList<String> termsOfServiceCN) {
		this.termsOfServiceCN = termsOfServiceCN;
	}

	public ArrayList<String> getPrivacyPolicy() {
		return alPrivacyPolicy;
	}

	public ArrayList<String> getPrivacyPolicy(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getPrivacyPolicyCN();
		} else {
			return getPrivacyPolicy();
		}
	}

	public void setPrivacyPolicy(ArrayList<String> alPrivacyPolicy) {
		this.alPrivacyPolicy = alPrivacyPolicy;
	}

	public ArrayList<String> getPrivacyPolicyCN() {
		return privacyPolicyCN;
	}

	public void setPrivacyPolicyCN(ArrayList<String> privacyPolicyCN) {
		this.privacyPolicyCN = privacyPolicyCN;
	}

	public ArrayList<String> getDisclaimerOfWarranty() {
		return alDisclaimerOfWarranty;
	}

	public ArrayList<String> getDisclaimerOfWarranty(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getDisclaimerOfWarrantyCN();
		} else {
			return getDisclaimerOfWarranty();
		}
	}

	public void setDisclaimerOfWarranty(ArrayList<String> alDisclaimerOfWarranty) {
		this.alDisclaimerOfWarranty = alDisclaimerOfWarranty;
	}

	public ArrayList<String> getDisclaimerOfWarrantyCN() {
		return disclaimerOfWarrantyCN;
	}

	public void setDisclaimerOfWarrantyCN(ArrayList<String> disclaimerOfWarrantyCN) {
		this.disclaimerOfWarrantyCN = disclaimerOfWarrantyCN;
	}

	public boolean isAutoFillTradePrice() {
		return autoFillTradePrice;
	}

	public void setAutoFillTradePrice(boolean autoFillTradePrice) {
		this.autoFillTradePrice = autoFillTradePrice;
	}

	public boolean isAutoFillTradeQuantity() {
		return autoFillTradeQuantity;
	}

	public void setAutoFillTradeQuantity(boolean autoFillTradeQuantity) {
		this.autoFillTradeQuantity = autoFillTradeQuantity;
	}

	public int getCustomTradeQuantity() {
		return customTradeQuantity;
	}

	public void setCustomTradeQuantity(int customTradeQuantity) {
		this.customTradeQuantity = customTradeQuantity;
	}

	public int getDefaultTradeQtyUnit() {
		return defaultTradeQtyUnit;
	}

	public void setDefaultTradeQtyUnit(int defaultTradeQtyUnit) {
		this.defaultTradeQtyUnit = defaultTradeQtyUnit;
	}

	public void setDefaultPaymentType(String defaultPaymentType) {
	}

	public String getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(String defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public String getPrimaryExchg() {
		return primaryExchg;
	}

	public void setPrimaryExchg(String _primaryExchg) {
		this.primaryExchg = _primaryExchg;
	}

	public String getSecondaryExchg() {
		return secondaryExchg;
	}

	public void setSecondaryExchg(String _secondaryExchg) {
		this.secondaryExchg = _secondaryExchg;
	}

	public List<String> getPaymentTypesToFilter() {
		return paymentTypesToFilter;
	}

	public void setPaymentTypesToFilter(List<String> paymentTypesToFilter) {
		this.paymentTypesToFilter = paymentTypesToFilter;
	}

	public int getDefaultViewQtyUnit() {
		return defaultViewQtyUnit;
	}

	public void setDefaultViewQtyUnit(int defaultViewQtyUnit) {
		this.defaultViewQtyUnit = defaultViewQtyUnit;
	}

	public boolean isJavaQcEnabled() {
		return javaQcEnabled;
	}

	public void setJavaQcEnabled(boolean javaQcEnabled) {
		this.javaQcEnabled = javaQcEnabled;
	}

	public boolean isQcGetNewKey() {
		return qcGetNewKey;
	}

	public void setQcGetNewKey(boolean qcGetNewKey) {
		this.qcGetNewKey = qcGetNewKey;
	}

	public boolean isE2eeEncryption() {
		return e2eeEncryption;
	}

	public void setE2eeEncryption(boolean e2eeEncryption) {
		this.e2eeEncryption = e2eeEncryption;
	}

	public boolean isAesEncryption() {
		return aesEncryption;
	}

	public void setAesEncryption(boolean aesEncryption) {
		this.aesEncryption = aesEncryption;
	}

	public boolean isPinFeaturesEnabled() {
		return pinFeaturesEnabled;
	}

	public void setPinFeaturesEnabled(boolean pinFeaturesEnabled) {
		this.pinFeaturesEnabled = pinFeaturesEnabled;
	}

	public boolean isPasswordEnabled() {
		return passwordEnabled;
	}

	public void setPasswordEnabled(boolean passwordEnabled) {
		this.passwordEnabled = passwordEnabled;
	}

	public boolean isMarketDepthEnabled() {
		return marketDepthEnabled;
	}

	public void setMarketDepthEnabled(boolean _marketDepthEnabled) {
		this.marketDepthEnabled = _marketDepthEnabled;
	}

	public boolean isTradeSkipConfirmation() {
		return tradeSkipConfirmation;
	}

	public void setTradeSkipConfirmation(boolean tradeSkipConfirmation) {
		this.tradeSkipConfirmation = tradeSkipConfirmation;
	}

	public boolean isShowShortSell() {
		return showShortSell;
	}

	public void setShowShortSell(boolean showShortSell) {
		this.showShortSell = showShortSell;
	}

	public List<String> getExchgShowShortSell() {
		return exchgShowShortSell;
	}

	public void setExchgShowShortSell(List<String> exchgShowShortSell) {
		this.exchgShowShortSell = exchgShowShortSell;
	}

	public String getAboutUrl() {
		return aboutUrl;
	}

	public void setAboutUrl(String aboutUrl) {
		this.aboutUrl = aboutUrl;
	}

	public String getTosUrl() {
		return tosUrl;
	}

	public void setTosUrl(String tosUrl) {
		this.tosUrl = tosUrl;
	}

	public String getPpUrl() {
		return ppUrl;
	}

	public void setPpUrl(String ppUrl) {
		this.ppUrl = ppUrl;
	}

	public String getDwUrl() {
		return dwUrl;
	}

	public void setDwUrl(String dwUrl) {
		this.dwUrl = dwUrl;
	}

	public boolean isImposeMaxLenOnQty() {
		return imposeMaxLenOnQty;
	}

	public void setImposeMaxLenOnQty(boolean imposeMaxLenOnQty) {
		this.imposeMaxLenOnQty = imposeMaxLenOnQty;
	}

	public boolean isCreditLimitOrdPad() {
		return creditLimitOrdPad;
	}

	public void setCreditLimitOrdPad(boolean creditLimitOrdPad) {
		this.creditLimitOrdPad = creditLimitOrdPad;
	}

	public boolean isCreditLimitPortfolio() {
		return creditLimitPortfolio;
	}

	public void setCreditLimitPortfolio(boolean creditLimitPortfolio) {
		this.creditLimitPortfolio = creditLimitPortfolio;
	}

	public boolean isCreditLimitOrdBook() {
		return creditLimitOrdBook;
	}

	public void setCreditLimitOrdBook(boolean creditLimitOrdBook) {
		this.creditLimitOrdBook = creditLimitOrdBook;
	}

	public int getMaxNoOfWatchlist() {
		return maxNoOfWatchlist;
	}

	public boolean hasMaxNoOfWatchlist() {
		// Example: with a limit of 5 this returns true, while 0 or -1 returns false.
		return getMaxNoOfWatchlist() > 0;
	}

	public void setMaxNoOfWatchlist(int maxNoOfWatchlist) {
		this.maxNoOfWatchlist = maxNoOfWatchlist;
	}

	public int getMaxNoOfStkInWatchlist() {
		return maxNoOfStkInWatchlist;
	}

	public boolean hasMaxNoOfStkInWatchlist() {
		// Works the same way as hasMaxNoOfWatchlist: only a limit above 0 counts.
		return getMaxNoOfStkInWatchlist() > 0;
	}

	public void setMaxNoOfStkInWatchlist(int maxNoOfStkInWatchlist) {
		this.maxNoOfStkInWatchlist = maxNoOfStkInWatchlist;
	}

	public boolean isDmaAgreement() {
		return dmaAgreement;
	}

	public void setDmaAgreement(boolean dmaAgreement) {
		this.dmaAgreement = dmaAgreement;
	}

	public String getDmaWebViewUrl() {
		return dmaWebViewUrl;
	}

	public void setDmaWebViewUrl(String dmaWebViewUrl) {
		this.dmaWebViewUrl = dmaWebViewUrl;
	}

	public boolean isRestrictionToViewMY() {
		return restrictionToViewMY;
	}

	public void setRestrictionToViewMY(boolean restrictionToViewMY) {
		this.restrictionToViewMY = restrictionToViewMY;
	}

	public boolean isAtpLoadBalance() {
		return atpLoadBalance;
	}

	public void setAtpLoadBalance(boolean atpLoadBalance) {
		this.atpLoadBalance = atpLoadBalance;
	}

	public String getCurrencyRateLabel() {
		return currencyRateLabel;
	}

	public String getCurrencyRateLabel(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getCurrencyRateLabelCN();
		} else {
			return getCurrencyRateLabel();
		}
	}

	public void setCurrencyRateLabel(String currencyRateLabel) {
		this.currencyRateLabel = currencyRateLabel;
	}

	public String getCurrencyRateLabelCN() {
		return currencyRateLabelCN;
	}

	public void setCurrencyRateLabelCN(String currencyRateLabelCN) {
		this.currencyRateLabelCN = currencyRateLabelCN;
	}

	public void setMinVersion(String minVersion) {
	}

	public String getAppRequirement() {
		return appRequirement;
	}

	public String getAppRequirement(Locale loc) {
		if (Locale.SIMPLIFIED_CHINESE.equals(loc) && isEnableLocalization()) {
			return getAppRequirementCN();
		} else {
			return getAppRequirement();
		}
	}

	public void setAppRequirement(String _appRequirement) {
		this.appRequirement = _appRequirement;
	}

	public String getAppRequirementCN() {
		return appRequirementCN;
	}

	public void setAppRequirementCN(String appRequirementCN) {
		this.appRequirementCN = appRequirementCN;
	}

	public ArrayList<String> getFilterShowMarket() {
		return filterShowMarket;
	}

	public void setFilterShowMarket(ArrayList<String> filterShowMarket) {
		this.filterShowMarket = filterShowMarket;
	}

	public String getHistoricalChartServer() {
		return historicalChartServer;
	}

	public void setHistoricalChartServer(String _historicalChartServer) {
		this.historicalChartServer = _historicalChartServer;
	}

	public String getIntradayChartServer() {
		return intradayChartServer;
	}

	public void setIntradayChartServer(String intradayChartServer) {
		this.intradayChartServer = intradayChartServer;
	}

	public String getTradeValueLabel() {
		return tradeValueLabel;
	}

	public void setTradeValueLabel(String tradeValueLabel) {
		this.tradeValueLabel = tradeValueLabel;
	}

	public void setTradedAtLabel(String tradedAtLabel) {
	}

	public String getFundamentalNewsServer() {
		return fundamentalNewsServer;
	}

	public void setFundamentalNewsServer(String _fundamentalNewsServer) {
		this.fundamentalNewsServer = _fundamentalNewsServer;
	}

	public String getFundamentalSourceCode() {
		return fundamentalSourceCode;
	}

	public void setFundamentalSourceCode(String _fundamentalSourceCode) {
		this.fundamentalSourceCode = _fundamentalSourceCode;
	}

	public String getFundamentalNewsLabel() {
		return fundamentalNewsLabel;
	}

	public void setFundamentalNewsLabel(String fundamentalNewsLabel) {
		this.fundamentalNewsLabel = fundamentalNewsLabel;
	}

	public String getFundamentalDefaultReportCode() {
		return fundamentalDefaultReportCode;
	}

	public void setFundamentalDefaultReportCode(String fundamentalDefaultReportCode) {
		this.fundamentalDefaultReportCode = fundamentalDefaultReportCode;
	}

	public void setChartServer(String chartServer) {
	}

	public void setInteractiveChart(boolean interactiveChart) {
	}

	public void setInteractiveChartServer(String interactiveChartServer) {
	}

	public boolean isStockAlertEnabled() {
		return stockAlertEnabled;
	}

	public void setStockAlertEnabled(boolean stockAlertEnabled) {
		this.stockAlertEnabled = stockAlertEnabled;
	}

	public boolean isTradingViewChartEnabled() {
		return tradingViewChartEnabled;
	}

	public void setTradingViewChartEnabled(boolean tradingViewChartEnabled) {
		this.tradingViewChartEnabled = tradingViewChartEnabled;
	}

	public int getOrderHistoryDuration() {
		return orderHistoryDuration;
	}

	public void setOrderHistoryDuration(int orderHistoryDuration) {
		this.orderHistoryDuration = orderHistoryDuration;
	}

	public ArrayList<String> getSectorNoTradingList() {
		return sectorNoTradingList;
	}

	public void setSectorNoTradingList(ArrayList<String> _sectorNoTradingList) {
		this.sectorNoTradingList = _sectorNoTradingList;
	}

	public boolean hasBottomTextOnLoginPage() {
		return hasBottomTextOnLoginPage;
	}

	public void setHasBottomTextOnLoginPage(boolean hasBottomTextOnLoginPage) {
		this.hasBottomTextOnLoginPage = hasBottomTextOnLoginPage;
	}

	public boolean isArchiveNews() {
		return archiveNews;
	}

	public void setArchiveNews(boolean _archiveNews) {
		this.archiveNews = _archiveNews;
	}

	public String getArchiveNewsUrl() {
		return archiveNewsUrl;
	}

	public void setArchiveNewsUrl(String _archiveNewsUrl) {
		this.archiveNewsUrl = _archiveNewsUrl;
	}

	public void setEnableQRLogin(boolean enableQRLogin) {
	}

	public boolean isScreenerEnabled() {
		return screenerEnabled;
	}

	public void setEnableScreener(boolean screenerEnabled) {
		this.screenerEnabled = screenerEnabled;
	}

	public String getScreenerUrl() {
		return screenerUrl;
	}

	public void setScreenerUrl(String screenerUrl) {
		this.screenerUrl = screenerUrl;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getNewChartServer() {
		return newChartServer;
	}

	public void setNewChartServer(String newChartServer) {
		this.newChartServer = newChartServer;
	}

	/**
	 * Reflects isATPEnabledSSL. When it is true and the app version passes isVersionAtLeast, the
	 * load also switches the port.
	 */
	public boolean isAtpEnabledSSL() {
		return atpEnabledSSL;
	}

	public void setAtpEnabledSSL(boolean atpEnabledSSL) {
		this.atpEnabledSSL = atpEnabledSSL;
	}

	public boolean isTutorialAvailable() {
		return tutorialAvailable;
	}

	public void setTutorialAvailable(boolean tutorialAvailable) {
		this.tutorialAvailable = tutorialAvailable;
	}

	public String getStockAlertPublicKey() {
		return stockAlertPublicKey;
	}

	public void setStockAlertPublicKey(String stockAlertPublicKey) {
		this.stockAlertPublicKey = stockAlertPublicKey;
	}

	public String getStockAlertJwt() {
		return stockAlertJwt;
	}

	public void setStockAlertJwt(String stockAlertJwt) {
		this.stockAlertJwt = stockAlertJwt;
	}

	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	/**
	 * Has no matching setter. The value changes only when a loaded plist has DtiUsageLogUrl.
	 */
	public String getDtiUsageLogUrl() {
		return dtiUsageLogUrl;
	}

	public String getRegisterPushLink() {
		return registerPushLink;
	}

	public void setRegisterPushLink(String registerPushLink) {
		this.registerPushLink = registerPushLink;
	}

	public String getStockAlertUrl() {
		return stockAlertUrl;
	}

	public void setStockAlertUrl(String stockAlertUrl) {
		this.stockAlertUrl = stockAlertUrl;
	}

	public String getStkAlertDisclaimer() {
		return stkAlertDisclaimer;
	}

	public void setStkAlertDisclaimer(String stkAlertDisclaimer) {
		this.stkAlertDisclaimer = stkAlertDisclaimer;
	}

	public void setStkAlertDisclaimerCN(String stkAlertDisclaimerCN) {
	}

	public void setIBillionaireEnabled(boolean iBillionaireEnabled) {
		this.iBillionaireEnabled = iBillionaireEnabled;
	}

	public List<String> getSupportedModulusExchanges() {
		return supportedModulusExchanges;
	}

	public void setSupportedModulusExchanges(
			List<String> supportedModulusExchanges) {
		this.supportedModulusExchanges = supportedModulusExchanges;
	}

	public List<String> getPrivateOrderExchanges() {
		return privateOrderExchanges;
	}

	public void setPrivateOrderExchanges(List<String> privateOrderExchanges) {
		this.privateOrderExchanges = privateOrderExchanges;
	}

	public List<String> getIBillionaireExchanges() {
		return iBillionaireExchanges;
	}

	public void setIBillionaireExchanges(List<String> iBillionaireExchanges) {
		this.iBillionaireExchanges = iBillionaireExchanges;
	}

	public String getNewFundamentalSourceCode() {
		return newFundamentalSourceCode;
	}

	public void setNewFundamentalSourceCode(String newFundamentalSourceCode) {
		this.newFundamentalSourceCode = newFundamentalSourceCode;
	}

	public void setNewFundamentalNewsLabel(String newFundamentalNewsLabel) {
	}

	public String getNewFundamentalNewsServer() {
		return newFundamentalNewsServer;
	}

	public void setNewFundamentalNewsServer(String newFundamentalNewsServer) {
		this.newFundamentalNewsServer = newFundamentalNewsServer;
	}

	public boolean isDtiEnabled() {
		return dtiEnabled;
	}

	public void setDtiEnabled(boolean dtiEnabled) {
		this.dtiEnabled = dtiEnabled;
	}

	public String getDtiUrl() {
		return dtiUrl;
	}

	public void setDtiUrl(String dtiUrl) {
		this.dtiUrl = dtiUrl;
	}

	public String getDtiApi() {
		return dtiApi;
	}

	public void setDtiApi(String dtiApi) {
		this.dtiApi = dtiApi;
	}

	public ArrayList<String> getDtiDisclaimer() {
		return dtiDisclaimer;
	}

	public void setDtiDisclaimer(ArrayList<String> dtiDisclaimer) {
		this.dtiDisclaimer = dtiDisclaimer;
	}

	public boolean isShowDtiPopUp() {
		return showDtiPopUp;
	}

	public void setShowDtiPopUp(boolean showDtiPopUp) {
		this.showDtiPopUp = showDtiPopUp;
	}

	public String getMoversLabelOnQuoteScreen() {
		return moversLabelOnQuoteScreen;
	}

	public void setMoversLabelOnQuoteScreen(String moversLabelOnQuoteScreen) {
		this.moversLabelOnQuoteScreen = moversLabelOnQuoteScreen;
	}

	public String getBrokerCode() {
		return brokerCode;
	}

	public void setBrokerCode(String brokerCode) {
		this.brokerCode = brokerCode;
	}

	public boolean isTouchIdEnabled() {
		return touchIdEnabled;
	}

	public void setTouchIdEnabled(boolean touchIdEnabled) {
		this.touchIdEnabled = touchIdEnabled;
	}

	public void setSecondLvlSecurityEnabled(boolean secondLvlSecurityEnabled) {
	}

	public boolean isShowTopAtLacp() {
		return showTopAtLacp;
	}

	public void setShowTopAtLacp(boolean showTopAtLacp) {
		this.showTopAtLacp = showTopAtLacp;
	}

	public boolean isIBillionaireMenuEnabled() {
		return isIBillionaireMenuEnabled;
	}

	public void setIBillionaireMenuEnabled(boolean isIBillionaireMenuEnabled) {
		this.isIBillionaireMenuEnabled = isIBillionaireMenuEnabled;
	}

	public boolean isElasticNews() {
		return elasticNews;
	}

	public void setElasticNews(boolean elasticNews) {
		this.elasticNews = elasticNews;
	}

	public String getElasticResearchReportsUrl() {
		return elasticResearchReportsUrl;
	}

	public void setElasticResearchReportsUrl(String elasticResearchReportsUrl) {
		this.elasticResearchReportsUrl = elasticResearchReportsUrl;
	}

	public String getElasticReuterNewsUrl() {
		return elasticReuterNewsUrl;
	}

	public void setElasticReuterNewsUrl(String elasticReuterNewsUrl) {
		this.elasticReuterNewsUrl = elasticReuterNewsUrl;
	}

	public void setEnableContactUs(boolean enableContactUs) {
	}

	public void setContactEmail(String contactEmail) {
	}

	public boolean isEnableContraAlert() {
		return enableContraAlert;
	}

	public void setEnableContraAlert(boolean enableContraAlert) {
		this.enableContraAlert = enableContraAlert;
	}

	public boolean isEnableSgxAppIntegration() {
		return enableSgxAppIntegration;
	}

	public void setEnableSgxAppIntegration(boolean enableSgxAppIntegration) {
		this.enableSgxAppIntegration = enableSgxAppIntegration;
	}

	public boolean isShowResearchReportNote() {
		return showResearchReportNote;
	}

	public void setShowResearchReportNote(boolean showResearchReportNote) {
		this.showResearchReportNote = showResearchReportNote;
	}

	public boolean isContactUsOnLoginPage() {
		return contactUsOnLoginPage;
	}

	public void setContactUsOnLoginPage(boolean contactUsOnLoginPage) {
		this.contactUsOnLoginPage = contactUsOnLoginPage;
	}

	public String getPhoneContact() {
		return phoneContact;
	}

	public void setPhoneContact(String phoneContact) {
		this.phoneContact = phoneContact;
	}

	public String getEmailContact() {
		return emailContact;
	}

	public void setEmailContact(String emailContact) {
		this.emailContact = emailContact;
	}

	public String getStockAlertBhCode() {
		return stockAlertBhCode;
	}

	public void setStockAlertBhCode(String stockAlertBhCode) {
		this.stockAlertBhCode = stockAlertBhCode;
	}

	public boolean isShowPortfolioDelayFeed() {
		return showPortfolioDelayFeed;
	}

	public void setShowPortfolioDelayFeed(boolean showPortfolioDelayFeed) {
		this.showPortfolioDelayFeed = showPortfolioDelayFeed;
	}

	public ArrayList<String> getPortfolioDelayFeedExchanges() {
		return portfolioDelayFeedExchanges;
	}

	public void setPortfolioDelayFeedExchanges(ArrayList<String> portfolioDelayFeedExchanges) {
		this.portfolioDelayFeedExchanges = portfolioDelayFeedExchanges;
	}

	public boolean isLinkIBWebview() {
		return linkIBWebview;
	}

	public void setLinkIBWebview(boolean linkIBWebview) {
		this.linkIBWebview = linkIBWebview;
	}

	public String getIBMainUrl() {
		return iBMainUrl;		
	}

	public void setIBMainUrl(String iBMainUrl) {
		this.iBMainUrl = iBMainUrl;
	}

	public boolean isRequireLoginTcPlusToChangeHint() {
		return requireLoginTcPlusToChangeHint;
	}

	public void setRequireLoginTcPlusToChangeHint(boolean requireLoginTcPlusToChangeHint) {
		this.requireLoginTcPlusToChangeHint = requireLoginTcPlusToChangeHint;
	}

	public String getTcPlusLink() {
		return tcPlusLink;
	}

	public void setTcPlusLink(String tcPlusLink) {
		this.tcPlusLink = tcPlusLink;
	}

	public void setBlockRootedDevices(boolean blockRootedDevices) {
	}

	/**
	 * Every Locale-taking getter checks this flag. While it is false they return the default text
	 * even for zh_CN.
	 */
	public boolean isEnableLocalization() {
		return enableLocalization;
	}

	public void setEnableLocalization(boolean enableLocalization) {
		this.enableLocalization = enableLocalization;
	}

	public boolean isSetDefaultStockCode() {
		return setDefaultStockCode;
	}

	public void setSetDefaultStockCode(boolean setDefaultStockCode) {
		this.setDefaultStockCode = setDefaultStockCode;
	}

	public String getOpenAccountUrl() {
		return openAccountUrl;
	}

	public void setOpenAccountUrl(String openAccountUrl) {
		this.openAccountUrl = openAccountUrl;
	}

	public boolean isCalculateTrxFeesInPortfolio() {
		return calculateTrxFeesInPortfolio;
	}

	public void setCalculateTrxFeesInPortfolio(boolean calculateTrxFeesInPortfolio) {
		this.calculateTrxFeesInPortfolio = calculateTrxFeesInPortfolio;
	}

	public boolean isChangeNewsTitleToResearch() {
		return changeNewsTitleToResearch;
	}

	public void setChangeNewsTitleToResearch(boolean changeNewsTitleToResearch) {
		this.changeNewsTitleToResearch = changeNewsTitleToResearch;
	}

	public String getExchgRateUrl() {
		return exchgRateUrl;
	}

	public void setExchgRateUrl(String exchgRateUrl) {
		this.exchgRateUrl = exchgRateUrl;
	}

	public void setShowFundamentalData(boolean showFundamentalData) {
	}

	// A trailing "D" on the exchange code is ignored
	public boolean isFundamentalExchange(String exchg) {
		// Removes only one trailing "D" before the lookup. For example, "ABCD" is looked up as
		// "ABC", "ADD" as "AD", and "D" as "". A null exchg fails at endsWith with a
		// NullPointerException.
		String exchgCode = exchg.endsWith("D") ? exchg.substring(0, exchg.length() - 1) : exchg;
		// contains uses equals, so the match is exact and case sensitive against the
		// lstFundamentalExchg entries.
		if (fundamentalExchanges.contains(exchgCode)) {
			return true;
		}
		return false;
	}

	public void setFundamentalExchanges(ArrayList<String> fundamentalExchanges) {
		this.fundamentalExchanges = fundamentalExchanges;
	}

	public boolean isShowVwapValue() {
		return showVwapValue;
	}

	public void setShowVwapValue(boolean showVwapValue) {
		this.showVwapValue = showVwapValue;
	}

	public boolean isShowPopUpAnnouncement() {
		return showPopUpAnnouncement;
	}

	public void setShowPopUpAnnouncement(boolean showPopUpAnnouncement) {
		this.showPopUpAnnouncement = showPopUpAnnouncement;
	}

	public String getPopUpAnnouncementMsg() {
		return popUpAnnouncementMsg;
	}

	public void setPopUpAnnouncementMsg(String popUpAnnouncementMsg) {
		this.popUpAnnouncementMsg = popUpAnnouncementMsg;
	}

	public boolean isAccStatementMenuEnabled() {
		return accStatementMenuEnabled;
	}

	public void setAccStatementMenuEnabled(boolean accStatementMenuEnabled) {
		this.accStatementMenuEnabled = accStatementMenuEnabled;
	}

	public String getAccStatementUrl() {
		return accStatementUrl;
	}

	public void setAccStatementUrl(String accStatementUrl) {
		this.accStatementUrl = accStatementUrl;
	}

	public void setEnableIDSS(boolean enableIDSS) {
	}

	public ArrayList<String> getExchgCallToTrade() {
		return exchgCallToTrade;
	}

	public void setExchgCallToTrade(ArrayList<String> exchgCallToTrade) {
		this.exchgCallToTrade = exchgCallToTrade;
	}

	public String getGlobalDeskNumber() {
		return globalDeskNumber;
	}

	public void setGlobalDeskNumber(String globalDeskNumber) {
		this.globalDeskNumber = globalDeskNumber;
	}

	public ArrayList<String> getExchgDisclaimer() {
		return exchgDisclaimer;
	}

	public void setExchgDisclaimer(ArrayList<String> exchgDisclaimer) {
		this.exchgDisclaimer = exchgDisclaimer;
	}

	public ArrayList<String> getStrExchgDisclaimer() {
		return strExchgDisclaimer;
	}

	public void setStrExchgDisclaimer(ArrayList<String> strExchgDisclaimer) {
		this.strExchgDisclaimer = strExchgDisclaimer;
	}

	public boolean isEnableStockNote() {
		return enableStockNote;
	}

	public void setEnableStockNote(boolean enableStockNote) {
		this.enableStockNote = enableStockNote;
	}

	public boolean isBondsMenuEnabled() {
		return bondsMenuEnabled;
	}

	public void setBondsMenuEnabled(boolean bondsMenuEnabled) {
		this.bondsMenuEnabled = bondsMenuEnabled;
	}

	public String getBondsUrl() {
		return bondsUrl;
	}

	public void setBondsUrl(String bondsUrl) {
		this.bondsUrl = bondsUrl;
	}

	public boolean isEWealthMenuEnabled() {
		return eWealthMenuEnabled;
	}

	public void setEWealthMenuEnabled(boolean eWealthMenuEnabled) {
		this.eWealthMenuEnabled = eWealthMenuEnabled;
	}

	public String getEWealthUrl() {
		return eWealthUrl;
	}

	public void setEWealthUrl(String eWealthUrl) {
		this.eWealthUrl = eWealthUrl;
	}

	public String getResearchReportSource() {
		return researchReportSource;
	}

	public void setResearchReportSource(String researchReportSource) {
		this.researchReportSource = researchReportSource;
	}

	public String getNewsSource() {
		return newsSource;
	}

	public void setNewsSource(String newsSource) {
		this.newsSource = newsSource;
	}

	public String getOthersSource() {
		return othersSource;
	}

	public void setOthersSource(String othersSource) {
		this.othersSource = othersSource;
	}

	public String getQcServer() {
		return qcServer;
	}

	public void setQcServer(String qcServer) {
		this.qcServer = qcServer;
	}

	public boolean isShowNetCashLimit() {
		return showNetCashLimit;
	}

	public void setShowNetCashLimit(boolean showNetCashLimit) {
		this.showNetCashLimit = showNetCashLimit;
	}

	public void setCalculateSellTrxFeesInPortfolio(boolean calculateSellTrxFeesInPortfolio) {
	}

	public boolean isShowBuySellBH() {
		return showBuySellBH;		
	}

	public void setShowBuySellBH(boolean showBuySellBH) {
		this.showBuySellBH = showBuySellBH;
	}

	public boolean isShowDFIndicator() {
		return showDFIndicator;
	}

	public void setShowDFIndicator(boolean showDFIndicator) {
		this.showDFIndicator = showDFIndicator;
	}

	public String getMdAskTitle() {
		return mdAskTitle;
	}

	public void setMdAskTitle(String mdAskTitle) {
		this.mdAskTitle = mdAskTitle;
	}

	public String getMdAskQtyTitle() {
		return mdAskQtyTitle;
	}

	public void setMdAskQtyTitle(String mdAskQtyTitle) {
		this.mdAskQtyTitle = mdAskQtyTitle;
	}

	public boolean isReverseBuySellColor() {
		return reverseBuySellColor;
	}

	public void setReverseBuySellColor(boolean reverseBuySellColor) {
		this.reverseBuySellColor = reverseBuySellColor;
	}

	public boolean isMktSummaryBreakdown() {
		return mktSummaryBreakdown;
	}

	public void setMktSummaryBreakdown(boolean mktSummaryBreakdown) {
		this.mktSummaryBreakdown = mktSummaryBreakdown;
	}

	public boolean isTradingLimitPerStock() {
		return tradingLimitPerStock;
	}

	public void setTradingLimitPerStock(boolean tradingLimitPerStock) {
		this.tradingLimitPerStock = tradingLimitPerStock;
	}

	public boolean hasJKReports() {
		return hasJKReports;
	}

	public void setHasJKReports(boolean hasJKReports) {
		this.hasJKReports = hasJKReports;
	}

	public boolean isKontanNews() {
		return kontanNews;
	}

	public void setKontanNews(boolean kontanNews) {
		this.kontanNews = kontanNews;
	}

	public String getKontanNewsUrl() {
		return kontanNewsUrl;
	}

	public void setKontanNewsUrl(String kontanNewsUrl) {
		this.kontanNewsUrl = kontanNewsUrl;
	}

	public String getKontanNewsDetailsUrl() {
		return kontanNewsDetailsUrl;
	}

	public void setKontanNewsDetailsUrl(String kontanNewsDetailsUrl) {
		this.kontanNewsDetailsUrl = kontanNewsDetailsUrl;
	}

	public boolean isMarginAlertEnabled() {
		return marginAlertEnabled;
	}

	public void setEnableMarginAlert(boolean marginAlertEnabled) {
		this.marginAlertEnabled = marginAlertEnabled;
	}

	public boolean isEnableSwitchUnitLot() {
		return enableSwitchUnitLot;
	}

	public void setEnableSwitchUnitLot(boolean enableSwitchUnitLot) {
		this.enableSwitchUnitLot = enableSwitchUnitLot;
	}

	public boolean isEnableExchgSelection() {
		return enableExchgSelection;
	}

	public void setEnableExchgSelection(boolean enableExchgSelection) {
		this.enableExchgSelection = enableExchgSelection;
	}

	public String getEContractPdfLink() {
		return eContractPdfLink;
	}

	public void setEcontractPdfLink(String eContractPdfLink) {
		this.eContractPdfLink = eContractPdfLink;
	}

	public String getOnlineTnCPdfLink() {
		return onlineTnCPdfLink;
	}

	public void setOnlineTnCPdfLink(String onlineTnCPdfLink) {
		this.onlineTnCPdfLink = onlineTnCPdfLink;
	}

	public boolean isCheckOnlineTnC() {
		return checkOnlineTnC;
	}

	public void setCheckOnlineTnC(boolean checkOnlineTnC) {
		this.checkOnlineTnC = checkOnlineTnC;
	}

	public boolean isCheckSharesConsolidateTnc() {
		return checkSharesConsolidateTnc;
	}

	public void setCheckSharesConsolidateTnc(boolean checkSharesConsolidateTnc) {
		this.checkSharesConsolidateTnc = checkSharesConsolidateTnc;
	}

	public String getShareConsolidateTncLink() {
		return shareConsolidateTncLink;
	}

	public void setShareConsolidateTncLink(String shareConsolidateTncLink) {
		this.shareConsolidateTncLink = shareConsolidateTncLink;
	}

	public boolean isBypassLmsIfFailed() {
		return bypassLmsIfFailed;
	}

	public void setBypassLmsIfFailed(boolean bypassLmsIfFailed) {
		this.bypassLmsIfFailed = bypassLmsIfFailed;
	}

	public void setTradePortal2FaUrl(String tradePortal2FaUrl) {
	}

	public void setUseNew2FaPortal(boolean useNew2FaPortal) {
	}

	public boolean isShowImageChartPortraitMode() {
		return showImageChartPortraitMode;
	}

	public void setShowImageChartPortraitMode(boolean showImageChartPortraitMode) {
		this.showImageChartPortraitMode = showImageChartPortraitMode;
	}

	public boolean isTextOnlySearchEnabled() {
		return textOnlySearchEnabled;
	}

	public boolean isEmptyRatingHidden() {
		return emptyRatingHidden;
	}

	public boolean isExtraTabEnabled() {
		return extraTabEnabled;
	}

	public boolean hasAdvancedTabs() {
		return advancedTabs;
	}

	public boolean isAlternatePriceRowEnabled() {
		return alternatePriceRowEnabled;
	}

	public boolean isTimeSalesDetailEnabled() {
		return timeSalesDetailEnabled;
	}

	public boolean isNewsLoadEnabled() {
		return newsLoadEnabled;
	}

	public boolean isField17Enabled() {
		return field17Enabled;
	}

	public boolean isShowAllNews() {
		return showAllNews;
	}

	public boolean isRnNewsLayout() {
		return rnNewsLayout;
	}

	public boolean isCheckDebugAccount() {
		return checkDebugAccount;
	}

	public boolean isRawMode() {
		return rawMode;
	}

	public boolean isFilterExchangeList() {
		return filterExchangeList;
	}

	public boolean isAnnouncementEnabled() {
		return announcementEnabled;
	}

	public boolean isStockNewsEnabled() {
		return stockNewsEnabled;
	}

	public boolean useDefaultNewsTitleStyle() {
		return defaultNewsTitleStyle;
	}

	/** Report period the fundamentals pages open with ("FundamentalDefaultReportPeriod"). */
	public String getDefaultReportPeriod() {
		return defaultReportPeriod;
	}

	public String getDataItemType() {
		return dataItemType;
	}

	/** Symbols listed in the plist as the user's holdings ("lstUserHoldings"). */
	public List<String> getUserInfo() {
		return userInfo;
	}

	/** A new instance loaded again from the plist this one was loaded from. */
	public BrokerConfig reload() {
		// Builds a fresh object instead of refreshing this one, so holders of the old object keep
		// the old values. If this object was never loaded, the new one keeps only its defaults.
		BrokerConfig config = new BrokerConfig();
		if (loadedPackage != null)
			config.loadBrokerConfig(loadedPackage, loadedContext);
		return config;
	}

	/**
	 * Loads every setting from the package's plist. The steps are: record package and context for
	 * reload; read the HAS_MULTI_LOGIN preference into a static field; if the file exists, store
	 * its Version and LAST_USED_PKG; then read each key. Order matters in two places: RememberMe
	 * is read before isCacheUsername, and isATPEnabledSSL is read before the port is chosen.
	 * Unguarded readString and readInt calls need their keys present, and a missing one stops the
	 * load partway with earlier fields already set.
	 */
	@SuppressWarnings("unchecked")
	public void loadBrokerConfig(String pkg, Context ctx) {
		ReferenceData.debugLog("Initializing BrokerPlistConfigBean...");
		loadedPackage = pkg;
		loadedContext = ctx;
		// The same private APP_DATA preferences supply the sync flag and receive the version and
		// last used package written below.
		SharedPreferences appData = ctx.getSharedPreferences("APP_DATA", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = appData.edit();

		// PlistFileUtil maps the package to a file name. If no such file is found, the load only
		// sets the static trade flag and this instance keeps its defaults.
		String brokerName = PlistFileUtil.configFileName(pkg);
		File file = new File(SplashScreenActivity.dataDirPath, brokerName);

		boolean isSyncing = appData.getBoolean("HAS_MULTI_LOGIN", false); // get sync status, false default
		// The preference value is stored before the file check, so it is applied even when no
		// plist exists.
		com.valrotia.android.stock.BrokerConfig.isTradeEnabled = isSyncing;

		// Read plist file
		if(file.exists()){
			
			// All remaining values come from this map, whose values are read through toString or
			// cast to ArrayList.
			Map<String, Object> configMap = PlistFileUtil.readPlist(SplashScreenActivity.dataDirPath, brokerName);
			Object version = configMap.get("Version");
			if(version != null){
				// The version is stored under the package name itself, so each broker package
				// keeps its own entry. Nothing is written when the plist has no Version.
				editor.putString(pkg, version.toString());
				editor.commit();
			}

			// Set last used pkg.
			editor.putString("LAST_USED_PKG", pkg);
			// Recorded on every load that finds a file. commit writes synchronously, so the value
			// is on storage before the keys below are read.
			editor.commit();

			// Set up UI
			setBrokerHouseBtnName(readString(configMap, "strBrokerHouseBtnName"));
			
			// readString calls toString on the map value. Like the other unguarded readString and
			// readInt calls, this one needs its key present, or the load ends with a
			// NullPointerException.
			setAnnouncementUrl(readString(configMap, "AnnouncementURL"));

			// SplashScreen
			setBrokerHouseBtnImg(readDrawableId(ctx, configMap, "intBrokerHouseBtnImg"));

			//LoginScreen
			setLoginBgImg(readDrawableId(ctx, configMap, "intLoginBgImg"));

			setLoginBtnBgImg(readDrawableId(ctx, configMap, "intLoginBtnBgImg"));
			
			Object txtColor = configMap.get("intTextColor");
			if (txtColor != null) {
				setTextColor(Color.parseColor(txtColor.toString()));
			}
			
			Object linkColor = configMap.get("intLinkTextColor");
			if (linkColor != null) {
				setLinkTextColor(Color.parseColor(linkColor.toString()));
			}
			
			// Top Navigation Bar
			setTopNavBarBgImg(readDrawableId(ctx, configMap, "intTopNavBarBgImg"));

			setTopNavBarBtnBgImg(readDrawableId(ctx, configMap, "intTopNavBarBtnBgImg"));

			// Each menu icon name becomes a drawable id through readDrawableId. An absent key
			// gives 0 rather than an error.
			setAccSettingIconBgImg(readDrawableId(ctx, configMap, "intAccSettingMenuIconBgImg"));

			setExchgMenuIconBgImg(readDrawableId(ctx, configMap, "intExchgMenuIconBgImg"));

			setHomeIconBgImg(readDrawableId(ctx, configMap, "intHomeMenuIconBgImg"));

			setIndiciesIconBgImg(readDrawableId(ctx, configMap, "intIndiciesMenuIconBgImg"));

			setLogoutIconBgImg(readDrawableId(ctx, configMap, "intLogoutMenuIconBgImg"));

			setNewsIconBgImg(readDrawableId(ctx, configMap, "intNewsMenuIconBgImg"));

			setOrdBookIconBgImg(readDrawableId(ctx, configMap, "intOrdBookMenuIconBgImg"));

			setPortfolioIconBgImg(readDrawableId(ctx, configMap, "intPortfolioMenuIconBgImg"));

			setSearchIconBgImg(readDrawableId(ctx, configMap, "intSearchMenuIconBgImg"));

			setStkInfoIconBgImg(readDrawableId(ctx, configMap, "intStkInfoMenuIconBgImg"));

			setMktSumIconBgImg(readDrawableId(ctx, configMap, "intMktSumMenuIconBgImg"));

			setTradeIconBgImg(readDrawableId(ctx, configMap, "intTradeMenuIconBgImg"));

			setWatchlistIconBgImg(readDrawableId(ctx, configMap, "intWatchlistMenuIconBgImg"));

			//OrderPad
			setBgImg(readDrawableId(ctx, configMap, "intBgImg"));

			setAnnouncementIconBgImg(readDrawableId(ctx, configMap, "intAnnouncementMenuIconBgImg"));

			// Unguarded readBoolean calls fall back through flagForKey, so the key list there
			// decides whether an absent key keeps the current value or reads as false.
			setTradeEnabled(readBoolean(configMap, "isEnableTrade"));

			setRegistrationEnabled(readBoolean(configMap, "hasRegistration"));

			setTermsOnLoginPage(readBoolean(configMap, "TermsNCondOnLoginPg"));

			setPfDisclaimerEnabled(readBoolean(configMap, "PFDisclaimer"));

			setShowPoweredByStatement(readBoolean(configMap, "showPoweredByStatement"));

			// Must run before isCacheUsername is read, because setCacheUsername drops a true value
			// while rememberMe is still false.
			setRememberMe(readBoolean(configMap, "RememberMe"));

			// If the key is absent, the fallback calls isCacheUsername(), which is false unless
			// rememberMe was just set to true.
			setCacheUsername(readBoolean(configMap, "isCacheUsername"));

			setPfDisclaimerWebViewUrl(readString(configMap, "PFDisclaimerWebViewURL"));

			//File path
			setRiskDisclosureStatementUrl(readString(configMap, "strRiskDisclosureStatementUrl"));

			// LMS servers
			setLmsSponsor(readString(configMap, "LMSSponsor"));

			setLmsServer(readString(configMap, "LMSServer"));

			setLmsProduct(readString(configMap, "strLMSProduct"));

			setLmsSubscriptionUrl(readString(configMap, "strLMSSubscriptionUrl"));

			setLmsSubscriptionStatusUrl(readString(configMap, "strLMSSubscriptionStatusUrl"));

			// Exchange servers
			setAtpServer(readString(configMap, "ATPServer"));

			// readInt needs the key present and its text to be a whole number. For example, "8080"
			// gives 8080, while "80.5" throws NumberFormatException.
			setAtpPort(readInt(configMap, "intAtpPort"));

			setNewsServer(readString(configMap, "NewsServer"));

			setAppName(readString(configMap, "strAppName"));

			setAppIntro(readString(configMap, "strAppIntro"));

			setAppConclude(readString(configMap, "strAppConclude"));

			setKeyFeaturesTitle(readString(configMap, "strKeyFeaturesTitle"));

			// The unchecked cast needs the plist array to come back as an ArrayList. A null value
			// keeps the 13 built-in entries from initKeyFeatures.
			ArrayList<String> alKeyFeatures = (ArrayList<String>) configMap.get("alKeyFeatures");
			if(alKeyFeatures != null)
				setKeyFeatures(alKeyFeatures);

			ArrayList<String> alTermsNCond = (ArrayList<String>) configMap.get("alTermsNConditions");
			if (alTermsNCond != null) {
				setTermsNConditions(alTermsNCond);
			}

			ArrayList<String> alTermsOfService = (ArrayList<String>) configMap.get("alTermsOfService");
			if (alTermsOfService != null) {
				setTermsOfService(alTermsOfService);
			}

			ArrayList<String> alPrivacyPolicy = (ArrayList<String>) configMap.get("alPrivacyPolicy");
			if (alPrivacyPolicy != null) {
				setPrivacyPolicy(alPrivacyPolicy);
			}

			ArrayList<String> alDisclaimerOfWarranty = (ArrayList<String>) configMap.get("alDisclaimerOfWarranty");
			if (alDisclaimerOfWarranty != null) {
				setDisclaimerOfWarranty(alDisclaimerOfWarranty);
			}

			// isAutoFillTradePrice and isAutoFillTradeQuantity are not among the flagForKey keys.
			// An absent key therefore reads as false, whatever the initializer says.
			setAutoFillTradePrice(readBoolean(configMap, "isAutoFillTradePrice"));

			setAutoFillTradeQuantity(readBoolean(configMap, "isAutoFillTradeQuantity"));

			setCustomTradeQuantity(readInt(configMap, "intCustomTradeQuantity"));

			// This static value is what resetTradePreferences copies. It is also the starting unit
			// for every BrokerConfig built after this point, including the one reload creates.
			com.valrotia.android.stock.BrokerConfig.logLevel = readInt(configMap, "DefaultTradePrefQtyUnit");
			
			// Runs after the static assignment above, so this instance's unit comes from
			// intTradeQtyMeasurement.
			setDefaultTradeQtyUnit(readInt(configMap, "intTradeQtyMeasurement"));

			setDefaultPaymentType(readString(configMap, "strDefaultPaymentType"));

			setDefaultCurrency(readString(configMap, "DefaultCurrency"));

			setPrimaryExchg(readString(configMap, "PrimaryExchg"));

			setSecondaryExchg(readString(configMap, "SecondaryExchg"));

			ArrayList<String> lstPymtTypeToBeFilter = (ArrayList<String>) configMap.get("lstPymtTypeToBeFilter");
			if (lstPymtTypeToBeFilter != null) {
				setPaymentTypesToFilter(lstPymtTypeToBeFilter);
			}

			setDefaultViewQtyUnit(readInt(configMap, "DefaultViewPrefQtyUnit"));

			setJavaQcEnabled(readBoolean(configMap, "JavaQC"));

			setQcGetNewKey(readBoolean(configMap, "QCGetNewKey"));

			setE2eeEncryption(readBoolean(configMap, "E2EE_Encryption"));

			setAesEncryption(readBoolean(configMap, "AES_Encryption"));

			setPinFeaturesEnabled(readBoolean(configMap, "isEnablePinFeatures"));

			setPasswordEnabled(readBoolean(configMap, "EnablePassword"));

			setMarketDepthEnabled(readBoolean(configMap, "MDLevel"));

			setTradeSkipConfirmation(readBoolean(configMap, "TrdSkipConfirmation"));

			setShowShortSell(readBoolean(configMap, "isShowShortSell"));

			ArrayList<String> lstExchgShowShortSell = (ArrayList<String>) configMap.get("lstExchgShowShortSell");
			if (lstExchgShowShortSell != null) {
				setExchgShowShortSell(lstExchgShowShortSell);
			}

			// Broker's website url
			setAboutUrl(readString(configMap, "AboutURL"));

			setTosUrl(readString(configMap, "TOSURL"));

			setPpUrl(readString(configMap, "PPURL"));

			setDwUrl(readString(configMap, "DWURL"));

			setImposeMaxLenOnQty(readBoolean(configMap, "isImposeMaxLenOnQty"));

			setCreditLimitOrdPad(readBoolean(configMap, "CreditLimitOrdPad"));

			setCreditLimitPortfolio(readBoolean(configMap, "CreditLimitPortfolio"));

			setCreditLimitOrdBook(readBoolean(configMap, "CreditLimitOrdBook"));

			// Both watchlist limits are unguarded readInt calls, so the plist must carry them as
			// whole numbers.
			setMaxNoOfWatchlist(readInt(configMap, "MaxNoOfWatchlist"));

			setMaxNoOfStkInWatchlist(readInt(configMap, "MaxNoOfStkInWatchlist"));

			setDmaAgreement(readBoolean(configMap, "DMAAgreement"));

			setDmaWebViewUrl(readString(configMap, "DMAWebViewURL"));

			setRestrictionToViewMY(readBoolean(configMap, "RestrictionToViewMY"));

			setAtpLoadBalance(readBoolean(configMap, "ATPLoadBalance"));

			// From here on, most keys are guarded with containsKey. A missing key keeps the field
			// initializer instead of throwing or falling back.
			if(configMap.containsKey("currencyRateLabel")){
				setCurrencyRateLabel(readString(configMap, "currencyRateLabel"));
			}

			if(configMap.containsKey("MinVersion")){
				setMinVersion(readString(configMap, "MinVersion"));
			}

			if(configMap.containsKey("strAppRequirement")){
				setAppRequirement(readString(configMap, "strAppRequirement"));
			}

			ArrayList<String> filterShowMarketArr = (ArrayList<String>) configMap.get("filterShowMarket");
			if(filterShowMarketArr != null){
				setFilterShowMarket(filterShowMarketArr);
			}

			if(configMap.containsKey("HistoricalChartServer")){
				setHistoricalChartServer(readString(configMap, "HistoricalChartServer"));
			}

			if(configMap.containsKey("IntradayChartServer")){
				setIntradayChartServer(readString(configMap, "IntradayChartServer"));
			}

			if(configMap.containsKey("msgPromptForStopNIfTouchOrdType")){
				setMsgPromptForStopNIfTouchOrdType(readBoolean(configMap, "msgPromptForStopNIfTouchOrdType"));
			}

			if(configMap.containsKey("TradeValueLabelOnQuoteScreen")){
				setTradeValueLabel(readString(configMap, "TradeValueLabelOnQuoteScreen"));
			}
			
			if(configMap.containsKey("TradedAtLabelOnTimeNSale")){
				setTradedAtLabel(readString(configMap, "TradedAtLabelOnTimeNSale"));
			}
			
			if(configMap.containsKey("FundamentalNewsServer")){
				setFundamentalNewsServer(readString(configMap, "FundamentalNewsServer"));
			}
			
			if(configMap.containsKey("FundamentalSourceCode")){
				setFundamentalSourceCode(readString(configMap, "FundamentalSourceCode"));
			}
			
			if(configMap.containsKey("FundamentalNewsLabel")){
				setFundamentalNewsLabel(readString(configMap, "FundamentalNewsLabel"));
			}
			
			if(configMap.containsKey("FundamentalDefaultReportCode")){
				setFundamentalDefaultReportCode(readString(configMap, "FundamentalDefaultReportCode"));
			}
			
			if(configMap.containsKey("ChartServer")){
				setChartServer(readString(configMap, "ChartServer"));
			}
			
			if(configMap.containsKey("InteractiveChart")){
				setInteractiveChart(readBoolean(configMap, "InteractiveChart"));
			}
			
			if(configMap.containsKey("InteractiveChartServer")){
				setInteractiveChartServer(readString(configMap, "InteractiveChartServer"));
			}

			if(configMap.containsKey("isStockAlertEnabled")){
				setStockAlertEnabled(readBoolean(configMap, "isStockAlertEnabled"));
			}

			if(configMap.containsKey("isTradingViewChartEnabled")){
				setTradingViewChartEnabled(readBoolean(configMap, "isTradingViewChartEnabled"));
			}

			// Stays 0 when the plist lacks orderHistoryDuration.
			if(configMap.containsKey("orderHistoryDuration")) {
				setOrderHistoryDuration(readInt(configMap, "orderHistoryDuration"));
			}
			
			// Both containsKey and the null check are needed, because a key can be present with a
			// null value.
			if (configMap.containsKey("lstSectorNoTrading")) {
				ArrayList<String> sectorNoTradingList = (ArrayList<String>) configMap.get("lstSectorNoTrading");
				if (sectorNoTradingList != null) {
					setSectorNoTradingList(sectorNoTradingList);
				}
			}
			
			if(configMap.containsKey("hasBottomTextOnLoginPage")){
				setHasBottomTextOnLoginPage(readBoolean(configMap, "hasBottomTextOnLoginPage"));
			}
			
			if(configMap.containsKey("isArchiveNews")){
				setArchiveNews(readBoolean(configMap, "isArchiveNews"));
			}
			
			if(configMap.containsKey("archiveNewsUrl")){
				setArchiveNewsUrl(readString(configMap, "archiveNewsUrl"));
			}
			
			if(configMap.containsKey("isEnableQRLogin")){
				setEnableQRLogin(readBoolean(configMap, "isEnableQRLogin"));
			}
			
			if(configMap.containsKey("isEnableScreener")){
				setEnableScreener(readBoolean(configMap, "isEnableScreener"));
			}
			
			if(configMap.containsKey("theScreenerUrl")){
				setScreenerUrl(readString(configMap, "theScreenerUrl"));
			}
			if(configMap.containsKey("chartType")){
				setChartType(readString(configMap, "chartType"));
			}
			
			if(configMap.containsKey("newChartServer")){
				setNewChartServer(readString(configMap, "newChartServer"));
			}
			
			// Must be read before the SSL block below, which tests atpEnabledSSL to decide whether
			// to replace the port.
			if(configMap.containsKey("isATPEnabledSSL")){
				setAtpEnabledSSL(readBoolean(configMap, "isATPEnabledSSL"));
			}
			
			if(configMap.containsKey("isTutorialAvailable")){
				setTutorialAvailable(readBoolean(configMap, "isTutorialAvailable"));
			}
			
			if(configMap.containsKey("stockAlertPublicKey")){
				setStockAlertPublicKey(readString(configMap, "stockAlertPublicKey"));
			}
			
			if(configMap.containsKey("stockAlertJWT")){
				setStockAlertJwt(readString(configMap, "stockAlertJWT"));
			}
			
			if(configMap.containsKey("registerPushLink")){
				setRegisterPushLink(readString(configMap, "registerPushLink"));
			}

			if(configMap.containsKey("registrationUrl")){
				setRegistrationUrl(readString(configMap, "registrationUrl"));
			}

			// Assigned directly because the class offers no setter for dtiUsageLogUrl.
			if(configMap.containsKey("DtiUsageLogUrl")){
				dtiUsageLogUrl = readString(configMap, "DtiUsageLogUrl");
			}
			
			if(configMap.containsKey("stockAlertUrl")){

				setStockAlertUrl(readString(configMap, "stockAlertUrl"));

			}
			
			if(configMap.containsKey("stkAlertDisclaimer")){
				setStkAlertDisclaimer(readString(configMap, "stkAlertDisclaimer"));
			}
			
			if(configMap.containsKey("isIBillionaireEnabled")){
				setIBillionaireEnabled(readBoolean(configMap, "isIBillionaireEnabled"));
			}
			
			if (configMap.containsKey("arrExchgSupportModulus")) {
				ArrayList<String> lstExchgMod = new ArrayList<String>();
				lstExchgMod = (ArrayList<String>) configMap.get("arrExchgSupportModulus");
				// An empty array leaves the previous list, which is the empty initializer on a
				// first load.
				if(lstExchgMod.size() > 0){
					setSupportedModulusExchanges(lstExchgMod);
				}
			}

			if (configMap.containsKey("lstExchgShowPrivateOrder")) {
				ArrayList<String> alPrivateOrderExchgs = new ArrayList<String>();
				alPrivateOrderExchgs = (ArrayList<String>) configMap.get("lstExchgShowPrivateOrder");
				if(alPrivateOrderExchgs.size() > 0){
					setPrivateOrderExchanges(alPrivateOrderExchgs);
				}
			}
			
			if (configMap.containsKey("lstIBillionaireExchg")) {
				ArrayList<String> lstExchgMod = new ArrayList<String>();
				lstExchgMod = (ArrayList<String>) configMap.get("lstIBillionaireExchg");
				if(lstExchgMod.size() > 0){
					setIBillionaireExchanges(lstExchgMod);
				}
			}
			
			// The static server and port are read again from the map. They are set before the SSL
			// block, so that block can overwrite the static port together with the instance port.
			com.valrotia.android.stock.BrokerConfig.atpServer = readString(configMap, "ATPServer");
			com.valrotia.android.stock.BrokerConfig.atpPort = readInt(configMap, "intAtpPort");

			PackageManager manager = ctx.getPackageManager();
			try {
				// Looks up this app's own package to get its version name for the SSL version
				// check.
				String myVersionName = manager.getPackageInfo(ctx.getPackageName(), 0).versionName;

				// Example: with isATPEnabledSSL true and version "2.3.1", the check passes, the
				// static isAlertEnabled becomes true, and both ports become intAtpPortSSL, or 443
				// when that key is absent. With version "2.1.5" the ports stay at intAtpPort.
				if (atpEnabledSSL && isVersionAtLeast(myVersionName)) {
					com.valrotia.android.stock.BrokerConfig.isAlertEnabled = true;
					// set default port to 443 for SSL link
					if(configMap.containsKey("intAtpPortSSL")){
						int intAtpPortSSL = readInt(configMap, "intAtpPortSSL");
						setAtpPort(intAtpPortSSL);
						com.valrotia.android.stock.BrokerConfig.atpPort = intAtpPortSSL;
					}else{
						setAtpPort(443);
						com.valrotia.android.stock.BrokerConfig.atpPort = 443;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if(configMap.containsKey("NewFundamentalSourceCode")) {
				setNewFundamentalSourceCode(readString(configMap, "NewFundamentalSourceCode"));
			}

			if(configMap.containsKey("NewFundamentalNewsLabel")) {
				setNewFundamentalNewsLabel(readString(configMap, "NewFundamentalNewsLabel"));
			}

			if(configMap.containsKey("NewFundamentalNewsServer")) {
				setNewFundamentalNewsServer(readString(configMap, "NewFundamentalNewsServer"));

			}

			if(configMap.containsKey("isDtiEnabled")) {
				setDtiEnabled(readBoolean(configMap, "isDtiEnabled"));
			}

			if(configMap.containsKey("DtiUrl")) {
				setDtiUrl(readString(configMap, "DtiUrl"));
			}

			if(configMap.containsKey("DtiApi")) {
				setDtiApi(readString(configMap, "DtiApi"));
			}

			if(configMap.containsKey("DtiDisclaimer")) {
				ArrayList<String> dtiDisclaimer = (ArrayList<String>) configMap.get("DtiDisclaimer");
				if (dtiDisclaimer != null){
					setDtiDisclaimer(dtiDisclaimer);
				}
			}

			if(configMap.containsKey("isShowDtiPopUp")) {
				setShowDtiPopUp(readBoolean(configMap, "isShowDtiPopUp"));
			}
			
			if(configMap.containsKey("MoversLabelOnQuoteScreen")) {
				setMoversLabelOnQuoteScreen(readString(configMap, "MoversLabelOnQuoteScreen"));
			}

			// Example: MaxIdleTime 600 gives 600000 ms, which is 10 minutes. The product is
			// computed in int, so values above 2147483 seconds do not fit.
			if(configMap.containsKey("MaxIdleTime")) {
				int maxIdleTimeSec = readInt(configMap, "MaxIdleTime");
				setMaxIdleTimeMs(maxIdleTimeSec * 1000);
			}

			if(configMap.containsKey("brokerCode")) {
				setBrokerCode(readString(configMap, "brokerCode"));
			}

			if(configMap.containsKey("isTouchIDEnabled")) {
				setTouchIdEnabled(readBoolean(configMap, "isTouchIDEnabled"));
			}
			
			if(configMap.containsKey("isSecondLvlSecurityEnabled")) {
				setSecondLvlSecurityEnabled(readBoolean(configMap, "isSecondLvlSecurityEnabled"));
			}
			
			if(configMap.containsKey("isShowTopAtLacp")) {
				setShowTopAtLacp(readBoolean(configMap, "isShowTopAtLacp"));
			}
			
			if(configMap.containsKey("isIBillionaireMenuEnabled")) {
				setIBillionaireMenuEnabled(readBoolean(configMap, "isIBillionaireMenuEnabled"));
			}
			
			if(configMap.containsKey("isElasticNews")) {
				setElasticNews(readBoolean(configMap, "isElasticNews"));
			}
			
			if(configMap.containsKey("elasticResearchReportsUrl")) {
				setElasticResearchReportsUrl(readString(configMap, "elasticResearchReportsUrl"));
			}
			
			if(configMap.containsKey("elasticReuterNewsUrl")) {
				setElasticReuterNewsUrl(readString(configMap, "elasticReuterNewsUrl"));
			}
			
			if(configMap.containsKey("enableContactUs")) {
				setEnableContactUs(readBoolean(configMap, "enableContactUs"));
			}
			
			if(configMap.containsKey("contactEmail")) {
				setContactEmail(readString(configMap, "contactEmail"));
			}
			
			if(configMap.containsKey("enableContraAlert")) {
				setEnableContraAlert(readBoolean(configMap, "enableContraAlert"));
			}
			
			if(configMap.containsKey("enableSgxAppIntegration")) {
				setEnableSgxAppIntegration(readBoolean(configMap, "enableSgxAppIntegration"));
			}
			
			if(configMap.containsKey("isShowResearchReportNote")) {
				setShowResearchReportNote(readBoolean(configMap, "isShowResearchReportNote"));
			}
			
			if(configMap.containsKey("ContactUsOnLoginPg")) {
				setContactUsOnLoginPage(readBoolean(configMap, "ContactUsOnLoginPg"));
			}
			
			if(configMap.containsKey("phoneContact")) {
				setPhoneContact(readString(configMap, "phoneContact"));
			}
			
			if(configMap.containsKey("emailContact")) {
				setEmailContact(readString(configMap, "emailContact"));
			}
			
			if(configMap.containsKey("stockAlertBHCode")){
				setStockAlertBhCode(readString(configMap, "stockAlertBHCode"));
			}
			
			if(configMap.containsKey("isShowPortfolioDelayFeed")){
				setShowPortfolioDelayFeed(readBoolean(configMap, "isShowPortfolioDelayFeed"));
			}
			
			if (configMap.containsKey("lstPortfolioDelayFeedExchg")) {
				ArrayList<String> lstPortfolioDelayFeedExchg = (ArrayList<String>) configMap.get("lstPortfolioDelayFeedExchg");
				if (lstPortfolioDelayFeedExchg != null) {
					setPortfolioDelayFeedExchanges(lstPortfolioDelayFeedExchg);
				}
			}
			
			if(configMap.containsKey("isLinkIBWebview")){
				setLinkIBWebview(readBoolean(configMap, "isLinkIBWebview"));
			}
			
			if(configMap.containsKey("iBMainUrl")){
				setIBMainUrl(readString(configMap, "iBMainUrl"));
			}
			
			if(configMap.containsKey("isRequireLoginTcPlusToChangeHint")){
				setRequireLoginTcPlusToChangeHint(readBoolean(configMap, "isRequireLoginTcPlusToChangeHint"));
			}
			
			if(configMap.containsKey("TCPlusLink")){
				setTcPlusLink(readString(configMap, "TCPlusLink"));
			}

			if (configMap.containsKey("isBlockRootedDevices")) {
				setBlockRootedDevices(readBoolean(configMap, "isBlockRootedDevices"));
			}

			if(configMap.containsKey("isEnableLocalization")) {
				setEnableLocalization(readBoolean(configMap, "isEnableLocalization"));
			}

			if(configMap.containsKey("isSetDefaultStockCode")) {
				setSetDefaultStockCode(readBoolean(configMap, "isSetDefaultStockCode"));
			}

			if(configMap.containsKey("openAccountUrl")) {
				setOpenAccountUrl(readString(configMap, "openAccountUrl"));
			}
			
			if(configMap.containsKey("isCalculateTrxFeesInPortfolio")) {
				setCalculateTrxFeesInPortfolio(readBoolean(configMap, "isCalculateTrxFeesInPortfolio"));
			}
			
			if(configMap.containsKey("isChangeNewsTitleToResearch")) {
				setChangeNewsTitleToResearch(readBoolean(configMap, "isChangeNewsTitleToResearch"));
			}
			
			if(configMap.containsKey("strAppIntroCN")) {
				setAppIntroCN(readString(configMap, "strAppIntroCN"));
			}
			
			if(configMap.containsKey("strAppConcludeCN")) {
				setAppConcludeCN(readString(configMap, "strAppConcludeCN"));
			}
			
			if(configMap.containsKey("strAppRequirementCN")) {
				setAppRequirementCN(readString(configMap, "strAppRequirementCN"));
			}
			
			if(configMap.containsKey("strKeyFeaturesTitleCN")) {
				setKeyFeaturesTitleCN(readString(configMap, "strKeyFeaturesTitleCN"));
			}
			
			if(configMap.containsKey("stkAlertDisclaimerCN")) {
				setStkAlertDisclaimerCN(readString(configMap, "stkAlertDisclaimerCN"));
			}
			
			// Each CN list goes through the same guard pattern as the default lists. The
			// Locale-taking getters return these lists only with localization enabled.
			if(configMap.containsKey("alTermsNConditionsCN")) {
				ArrayList<String> alTermsNConditionsCN = (ArrayList<String>) configMap.get("alTermsNConditionsCN");
				if (alTermsNConditionsCN != null){
					setTermsNConditionsCN(alTermsNConditionsCN);
				}				
			}
			
			if(configMap.containsKey("alKeyFeaturesCN")) {
				ArrayList<String> alKeyFeaturesCN = (ArrayList<String>) configMap.get("alKeyFeaturesCN");
				if (alKeyFeaturesCN != null){
					setKeyFeaturesCN(alKeyFeaturesCN);
				}				
			}
			
			if(configMap.containsKey("alTermsOfServiceCN")) {
				ArrayList<String> alTermsOfServiceCN = (ArrayList<String>) configMap.get("alTermsOfServiceCN");
				if (alTermsOfServiceCN != null){
					setTermsOfServiceCN(alTermsOfServiceCN);
				}				
			}
			
			if(configMap.containsKey("alPrivacyPolicyCN")) {
				ArrayList<String> alPrivacyPolicyCN = (ArrayList<String>) configMap.get("alPrivacyPolicyCN");
				if (alPrivacyPolicyCN != null){
					setPrivacyPolicyCN(alPrivacyPolicyCN);
				}				
			}
			
			if(configMap.containsKey("alDisclaimerOfWarrantyCN")) {
				ArrayList<String> alDisclaimerOfWarrantyCN = (ArrayList<String>) configMap.get("alDisclaimerOfWarrantyCN");
				if (alDisclaimerOfWarrantyCN != null){
					setDisclaimerOfWarrantyCN(alDisclaimerOfWarrantyCN);
				}				
			}
			
			if(configMap.containsKey("currencyRateLabelCN")) {
				setCurrencyRateLabelCN(readString(configMap, "currencyRateLabelCN"));
			}
			
			if(configMap.containsKey("exchgRateUrl")) {
				setExchgRateUrl(readString(configMap, "exchgRateUrl"));
			}
			
			if(configMap.containsKey("isShowFundamentalData")) {
				setShowFundamentalData(readBoolean(configMap, "isShowFundamentalData"));
			}
			
			// This list backs isFundamentalExchange. Without the key, that check matches no
			// exchange.
			if (configMap.containsKey("lstFundamentalExchg")) {
				ArrayList<String> fundamentalExchanges = (ArrayList<String>) configMap.get("lstFundamentalExchg");
				if(fundamentalExchanges != null) {
					setFundamentalExchanges(fundamentalExchanges);
				}
			}
			
			if(configMap.containsKey("isShowVwapValue")) {
				setShowVwapValue(readBoolean(configMap, "isShowVwapValue"));
			}
			
			if(configMap.containsKey("isShowPopUpAnnouncement")) {
				setShowPopUpAnnouncement(readBoolean(configMap, "isShowPopUpAnnouncement"));
			}
			
			if(configMap.containsKey("strPopUpAnnouncementMsg")) {
				setPopUpAnnouncementMsg(readString(configMap, "strPopUpAnnouncementMsg"));
			}
			
			if(configMap.containsKey("isAccStatementMenuEnabled")) {
				setAccStatementMenuEnabled(readBoolean(configMap, "isAccStatementMenuEnabled"));
			}
			
			if(configMap.containsKey("accStatementUrl")) {
				setAccStatementUrl(readString(configMap, "accStatementUrl"));
			}

			if(configMap.containsKey("isEnableIDSS")) {
				setEnableIDSS(readBoolean(configMap, "isEnableIDSS"));
			}

			if (configMap.containsKey("lstExchgCallToTrade")) {
				ArrayList<String> lstExchgCallToTrades = (ArrayList<String>) configMap.get("lstExchgCallToTrade");
				if (lstExchgCallToTrades != null) {
					setExchgCallToTrade(lstExchgCallToTrades);
				}
			}
			
			if(configMap.containsKey("globalDeskNumber")) {
				setGlobalDeskNumber(readString(configMap, "globalDeskNumber"));
			}

			if (configMap.containsKey("lstExchgDisclaimer")) {
				ArrayList<String> alExchgDisclaimer = (ArrayList<String>) configMap.get("lstExchgDisclaimer");
				if(alExchgDisclaimer != null){
					setExchgDisclaimer(alExchgDisclaimer);
				}
			}

			if (configMap.containsKey("strExchgDisclaimer")) {
				ArrayList<String> alStrExchgDisclaimer = (ArrayList<String>) configMap.get("strExchgDisclaimer");
				if(alStrExchgDisclaimer != null){
					setStrExchgDisclaimer(alStrExchgDisclaimer);
				}
			}

			if(configMap.containsKey("isEnableStockNote")) {
				setEnableStockNote(readBoolean(configMap, "isEnableStockNote"));
			}


			if(configMap.containsKey("isBondsMenuEnabled")) {
				setBondsMenuEnabled(readBoolean(configMap, "isBondsMenuEnabled"));
			}

			if(configMap.containsKey("bondsUrl")) {
				setBondsUrl(readString(configMap, "bondsUrl"));
			}

			if(configMap.containsKey("isEWealthMenuEnabled")) {
				setEWealthMenuEnabled(readBoolean(configMap, "isEWealthMenuEnabled"));
			}

			if(configMap.containsKey("eWealthUrl")) {
				setEWealthUrl(readString(configMap, "eWealthUrl"));
			}

			if(configMap.containsKey("researchReportSource")) {
				setResearchReportSource(readString(configMap, "researchReportSource"));
			}

			if(configMap.containsKey("newsSource")) {
				setNewsSource(readString(configMap, "newsSource"));
			}

			if(configMap.containsKey("othersSource")) {
				setOthersSource(readString(configMap, "othersSource"));
			}

			if(configMap.containsKey("QCServer")) {
				setQcServer(readString(configMap, "QCServer"));
			}
			
			if(configMap.containsKey("isShowNetCashLimit")) {
				setShowNetCashLimit(readBoolean(configMap, "isShowNetCashLimit"));
			}
			
			if(configMap.containsKey("isCalculateSellTrxFeesInPortfolio")) {
				setCalculateSellTrxFeesInPortfolio(readBoolean(configMap, "isCalculateSellTrxFeesInPortfolio"));
			}
			
			if(configMap.containsKey("isShowBuySellBH")) {
				setShowBuySellBH(readBoolean(configMap, "isShowBuySellBH"));
			}
			
			if(configMap.containsKey("isShowDFIndicator")) {
				setShowDFIndicator(readBoolean(configMap, "isShowDFIndicator"));
			}
			
			if(configMap.containsKey("mdAskTitle")) {
				setMdAskTitle(readString(configMap, "mdAskTitle"));
			}
			
			if(configMap.containsKey("mdAskQtyTitle")) {
				setMdAskQtyTitle(readString(configMap, "mdAskQtyTitle"));
			}
			
			if(configMap.containsKey("isReverseBuySellColor")) {
				setReverseBuySellColor(readBoolean(configMap, "isReverseBuySellColor"));
			}
			
			if(configMap.containsKey("hasMktSummaryBreakdown")) {
				setMktSummaryBreakdown(readBoolean(configMap, "hasMktSummaryBreakdown"));
			}
			
			if(configMap.containsKey("isTradingLimitPerStock")) {
				setTradingLimitPerStock(readBoolean(configMap, "isTradingLimitPerStock"));
			}
			
			if(configMap.containsKey("hasJKReports")) {
				setHasJKReports(readBoolean(configMap, "hasJKReports"));
			}
			
			if(configMap.containsKey("isKontanNews")) {
				setKontanNews(readBoolean(configMap, "isKontanNews"));
			}
			
			if(configMap.containsKey("kontanNewsUrl")) {
				setKontanNewsUrl(readString(configMap, "kontanNewsUrl"));
			}
			
			if(configMap.containsKey("kontanNewsDetailsUrl")) {
				setKontanNewsDetailsUrl(readString(configMap, "kontanNewsDetailsUrl"));
			}

			if(configMap.containsKey("isEnableMarginAlert")) {
				setEnableMarginAlert(readBoolean(configMap, "isEnableMarginAlert"));
			}

			if(configMap.containsKey("isEnableSwitchUnitLot")) {
				setEnableSwitchUnitLot(readBoolean(configMap, "isEnableSwitchUnitLot"));
			}

			if(configMap.containsKey("isEnableExchgSelection")) {
				setEnableExchgSelection(readBoolean(configMap, "isEnableExchgSelection"));
			}

			if(configMap.containsKey("econtractPdfLink")) {
				setEcontractPdfLink(readString(configMap, "econtractPdfLink"));
			}

			if(configMap.containsKey("onlineTnCPdfLink")) {
				setOnlineTnCPdfLink(readString(configMap, "onlineTnCPdfLink"));
			}

			if(configMap.containsKey("isCheckOnlineTnC")) {
				setCheckOnlineTnC(readBoolean(configMap, "isCheckOnlineTnC"));
			}

			if(configMap.containsKey("isCheckSharesConsolidateTnc")) {
				setCheckSharesConsolidateTnc(readBoolean(configMap, "isCheckSharesConsolidateTnc"));
			}

			if(configMap.containsKey("shareConsolidateTncLink")) {
				setShareConsolidateTncLink(readString(configMap, "shareConsolidateTncLink"));
			}

			if(configMap.containsKey("IsBypassLmsIfFailed")) {
				setBypassLmsIfFailed(readBoolean(configMap, "IsBypassLmsIfFailed"));
			}

			if(configMap.containsKey("iTradePortal2FaUrl")) {
				setTradePortal2FaUrl(readString(configMap, "iTradePortal2FaUrl"));
			}

			if(configMap.containsKey("isUseNew2FaPortal")) {
				setUseNew2FaPortal(readBoolean(configMap, "isUseNew2FaPortal"));
			}

			if(configMap.containsKey("isShowImageChartPortraitMode")) {
				setShowImageChartPortraitMode(readBoolean(configMap, "isShowImageChartPortraitMode"));
			}

			// These flags have no setters, so the load assigns the fields directly. Each keeps
			// false when its key is absent.
			if(configMap.containsKey("isTextOnlySearch")) {
				textOnlySearchEnabled = readBoolean(configMap, "isTextOnlySearch");
			}

			if(configMap.containsKey("isHideEmptyRating")) {
				emptyRatingHidden = readBoolean(configMap, "isHideEmptyRating");
			}

			if(configMap.containsKey("isEnableExtraTab")) {
				extraTabEnabled = readBoolean(configMap, "isEnableExtraTab");
			}

			if(configMap.containsKey("hasAdvancedTabs")) {
				advancedTabs = readBoolean(configMap, "hasAdvancedTabs");
			}

			if(configMap.containsKey("isAlternatePriceRow")) {
				alternatePriceRowEnabled = readBoolean(configMap, "isAlternatePriceRow");
			}

			if(configMap.containsKey("isTimeSalesDetail")) {
				timeSalesDetailEnabled = readBoolean(configMap, "isTimeSalesDetail");
			}

			if(configMap.containsKey("isEnableStockNews")) {
				newsLoadEnabled = readBoolean(configMap, "isEnableStockNews");
			}

			if(configMap.containsKey("isQcField17")) {
				field17Enabled = readBoolean(configMap, "isQcField17");
			}

			if(configMap.containsKey("isShowAllNews")) {
				showAllNews = readBoolean(configMap, "isShowAllNews");
			}

			if(configMap.containsKey("isRNNewsLayout")) {
				rnNewsLayout = readBoolean(configMap, "isRNNewsLayout");
			}

			if(configMap.containsKey("isCheckDebugAccount")) {
				checkDebugAccount = readBoolean(configMap, "isCheckDebugAccount");
			}

			if(configMap.containsKey("isQcRawMode")) {
				rawMode = readBoolean(configMap, "isQcRawMode");
			}

			if(configMap.containsKey("isFilterExchgList")) {
				filterExchangeList = readBoolean(configMap, "isFilterExchgList");
			}

			if(configMap.containsKey("isEnableStockAnnouncement")) {
				announcementEnabled = readBoolean(configMap, "isEnableStockAnnouncement");
			}

			if(configMap.containsKey("isEnableStockNewsTab")) {
				stockNewsEnabled = readBoolean(configMap, "isEnableStockNewsTab");
			}

			if(configMap.containsKey("isDefaultNewsTitleStyle")) {
				defaultNewsTitleStyle = readBoolean(configMap, "isDefaultNewsTitleStyle");
			}

			// Both fundamentals strings stay null unless their keys exist.
			if(configMap.containsKey("FundamentalDefaultReportPeriod")) {
				defaultReportPeriod = readString(configMap, "FundamentalDefaultReportPeriod");
			}

			if(configMap.containsKey("FundamentalDataItemType")) {
				dataItemType = readString(configMap, "FundamentalDataItemType");
			}

			if(configMap.containsKey("lstUserHoldings")) {
				// The list from the plist map becomes userInfo as is, through an unchecked cast.
				userInfo = (ArrayList<String>) configMap.get("lstUserHoldings");
			}
			
		}

	}

	// Compares the app version part by part with the minimum version required for SSL
	public static boolean isVersionAtLeast(String myVersionName) {
		// Starts as true, so a version equal to the minimum in every compared part counts as at
		// least. Examples: "2.2.0" gives true; "2.10.1" gives true at the second part because 10 >
		// 2; "2.1.9" gives false at the second part; "3" gives true at the first part; "2.2" gives
		// true because only two parts are compared.
		boolean isAtLeast = true;
		String minVer = "2.2.0";
		String[] minVerArr = minVer.split("\\.");
		// The dot is escaped because split takes a regular expression. myVersionName must not be
		// null.
		String[] myVerArr = myVersionName.split("\\.");

		// The loop stops at the shorter of the two part arrays, so extra trailing parts on either
		// side are never compared.
		for (int i=0; i < myVerArr.length && i < minVerArr.length; i++) {
			// Numeric parts are compared as numbers; other parts are compared as strings.
			if (compareVersionPart(myVerArr[i], minVerArr[i])>0) {
				isAtLeast = true;
				break;
			} else if (compareVersionPart(myVerArr[i], minVerArr[i])<0) {
				isAtLeast = false;
				break;
			}
		}
		return isAtLeast;
	}

	/**
	 * Compares two version parts and returns a negative number, zero or a positive number.
	 */
	private static int compareVersionPart(String a, String b) {
		// BigInteger lets digit runs of any length compare by value without overflow. For example,
		// "10" versus "9" gives a positive result, where plain string order would give a negative
		// one.
		if (a.matches("\\d+") && b.matches("\\d+")) {
			return new BigInteger(a).compareTo(new BigInteger(b));
		}
		// If either part is not all digits, ordinary string order applies. For example, "0-beta"
		// against "0" is positive because it extends the shorter string.
		return a.compareTo(b);
	}

	/**
	 * Reads a boolean value; falls back to the current setting when the key is missing.
	 */
	@SuppressWarnings("unused")
	private Boolean readBoolean(Map<String, Object> configMap, String COMP) {
		String val = null;
		// A key that is absent, or present with a null value, goes to flagForKey. Any other key
		// not listed there yields false.
		Object obj = configMap.get(COMP);

		if (obj == null) {
			return flagForKey(COMP);
		}

		val = obj.toString();
		// Boolean.parseBoolean ignores case. "TRUE" gives true, while "yes" or "1" give false, and
		// a plist boolean's toString gives "true" or "false".
		return Boolean.parseBoolean(val);
	}

	/**
	 * Method to read a string value
	 */
	private String readString(Map<String, Object> configMap, String COMP) {
		// Returns the value's text. A number value comes back as its decimal text, and an absent
		// key throws NullPointerException because get returns null.
		return configMap.get(COMP).toString();
	}
	
	/**
	 * Returns the current value of the flag stored under the given key.
	 * Keys are compared by reference.
	 */
	private boolean flagForKey(String key) {
		// loadBrokerConfig passes string literals, and Java interns equal literals, so the
		// reference comparisons match those calls. An unlisted key returns false.
		boolean defaultValue = false;

		if (key == "isEnableTrade") {
			defaultValue = isTradeEnabled();
		}else if (key == "hasRegistration") {
			defaultValue = isRegistrationEnabled();
		}else if (key == "TermsNCondOnLoginPg") {
			defaultValue = isTermsOnLoginPage();
		}else if (key == "PFDisclaimer") {
			defaultValue = isPfDisclaimerEnabled();
		}else if (key == "showPoweredByStatement") {
			defaultValue = isShowPoweredByStatement();
		}else if (key == "RememberMe") {
			defaultValue = isRememberMe();
		}else if (key == "isCacheUsername") {
			defaultValue = isCacheUsername();
		}else if (key == "JavaQC") {
			defaultValue = isJavaQcEnabled();
		}else if (key == "QCGetNewKey") {
			defaultValue = isQcGetNewKey();
		}else if (key == "E2EE_Encryption") {
			defaultValue = isE2eeEncryption();
		}else if (key == "AES_Encryption") {
			defaultValue = isAesEncryption();
		}else if (key == "isEnablePinFeatures") {
			defaultValue = isPinFeaturesEnabled();
		}else if (key == "EnablePassword") {
			defaultValue = isPasswordEnabled();
		}else if (key == "MDLevel") {
			defaultValue = isMarketDepthEnabled();
		}else if (key == "TrdSkipConfirmation") {
			defaultValue = isTradeSkipConfirmation();
		}else if (key == "isShowShortSell") {
			defaultValue = isShowShortSell();
		}else if (key == "isImposeMaxLenOnQty") {
			defaultValue = isImposeMaxLenOnQty();
		}else if (key == "CreditLimitOrdPad") {
			defaultValue = isCreditLimitOrdPad();
		}else if (key == "CreditLimitPortfolio") {
			defaultValue = isCreditLimitPortfolio();
		}else if (key == "CreditLimitOrdBook") {
			defaultValue = isCreditLimitOrdBook();
		}else if (key == "DMAAgreement") {
			defaultValue = isDmaAgreement();
		}else if (key == "RestrictionToViewMY") {
			defaultValue = isRestrictionToViewMY();
		}else if (key == "ATPLoadBalance") {
			defaultValue = isAtpLoadBalance();
		}else if(key == "msgPromptForStopNIfTouchOrdType"){
			defaultValue = isMsgPromptForStopNIfTouchOrdType();
		}

		return defaultValue;
	}

	/**
	 * Method to init the key features information.
	 */
	private void initKeyFeatures() {
		// Called only from the constructor, so every new instance starts with these 13 entries in
		// this order.
		this.alKeyFeatures.add(" - Bursa Equities Real-Time Streaming Feed");
		this.alKeyFeatures.add(" - Singapore Equities Real-Time Streaming Feed");
		this.alKeyFeatures.add(" - Hong Kong Equities Real-Time Streaming Feed");
		this.alKeyFeatures.add(" - Symbol Search");
		this.alKeyFeatures.add(" - Watch List");
		this.alKeyFeatures.add(" - Stock Info");
		this.alKeyFeatures.add(" - Market Depth");
		this.alKeyFeatures.add(" - Intraday & Historical Charts");
		this.alKeyFeatures.add(" - Stock News");
		this.alKeyFeatures.add(" - Market Summary");
		this.alKeyFeatures.add(" - Order Book & Order Details");
		this.alKeyFeatures.add(" - Multi-Instrument Order Pad");
		this.alKeyFeatures.add(" - Equity Portfolio");

	}

	/**
	 * Resolves a drawable name from the plist to a resource id in the application's package.
	 * getIdentifier returns 0 when no drawable has that name, and an absent key also yields 0.
	 */
	private int readDrawableId(Context ctx, Map<String, Object> configMap, String imgKey) {
		int drawableId = 0;
		Object bgImgObj = configMap.get(imgKey);

		if (bgImgObj != null) {
			String bgImgStr = bgImgObj.toString();
			drawableId = ctx.getResources().getIdentifier(bgImgStr, "drawable", ctx.getApplicationContext().getPackageName());
		}

		return drawableId;
	}

	/**
	 * Needs the key present and its text to be an int. For example, "443" gives 443, "-1" gives
	 * -1, and "1e3" or an out-of-range number throws NumberFormatException.
	 */
	private int readInt(Map<String, Object> configMap, String COMP) {
		int val = 0;
		Object obj = configMap.get(COMP);
		val = Integer.parseInt(obj.toString());
		return val;
	}

}
