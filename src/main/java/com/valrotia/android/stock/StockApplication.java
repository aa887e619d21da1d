/*
 * Keeps session state for the whole process. onCreate saves the application context in a static
 * field. Everything else is plain set and get accessors for the login flag, user name, token,
 * current stock and account, data lists and references to background worker threads. The context
 * and the two callback holders are static, so they can be read without an instance, while all
 * other state lives on the single Application instance. Nothing here starts or stops the threads;
 * it only keeps references to them.
 */
package com.valrotia.android.stock;

import android.app.Application;
import android.content.Context;

import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.MarketSettings;
import com.valrotia.android.stock.model.StockCategory;
import com.valrotia.android.stock.model.StockDetail2;

import java.util.ArrayList;
import java.util.List;

public class StockApplication extends Application {

    /**
     * Null until onCreate runs; the application context lives as long as the process, so holding
     * it statically does not hold on to any Activity.
     */
    private static Context appContext;
    private static ResultCallbackHolder dataStore;
    private BackgroundTaskThread appConfig;
    private List<CompanyProfile> stockList;
    private TradeStatusThread settings;
    private PortfolioThread session;
    private PollingThread refreshThread;
    private CompanyProfile currentStock;
    private StockDetail2 currentAccount;
    private List<StockDetail2> tickerList;
    private List<Announcement> tradeList;
    private List<String> codeList;
    private String lastUpdate;
    private List<StockCategory> quoteList;
    private List<MarketSettings> bookmarkList;
    private List<com.valrotia.android.stock.login.ExchangeEntry> exchangeInfos;

    private boolean loggedIn;
    private boolean ready;
    private String userName;
    private String token;

    /**
     * Static although it is set through an instance method, so the last value set is seen by every
     * caller of getCacheStore.
     */
    private static StatusCallbackHolder cacheStore;

    public static Context getAppContext() {
        return appContext;
    }

    public static ResultCallbackHolder getDataStore() {
        return dataStore;
    }

    public static StatusCallbackHolder getCacheStore() {
        return cacheStore;
    }

    public void setTradeList(List<Announcement> tradeList) {
        this.tradeList = tradeList;
    }

    public void setDataStore(ResultCallbackHolder dataStore) {
        StockApplication.dataStore = dataStore;
    }

    public void setCacheStore(StatusCallbackHolder cacheStore) {
        StockApplication.cacheStore = cacheStore;
    }

    public void setCodeList(List<String> code) {
        this.codeList = code;
    }

    public void setAppConfig(BackgroundTaskThread appConfig) {
        this.appConfig = appConfig;
    }

    public void setSession(PortfolioThread session) {
        this.session = session;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setCurrentStock(CompanyProfile currentStock) {
        this.currentStock = currentStock;
    }

    public void setCurrentAccount(StockDetail2 currentAccount) {
        this.currentAccount = currentAccount;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setStockList(List<CompanyProfile> stockList) {
        this.stockList = stockList;
    }

    public void setSettings(TradeStatusThread settings) {
        this.settings = settings;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<MarketSettings> getBookmarkList() {
        // Returns a new list so callers can add or remove entries without changing the stored one,
        // though the elements themselves are shared; setBookmarkList must have been given a
        // non-null list first.
        List<MarketSettings> list = new ArrayList<>();
        for(int i = 0; i < bookmarkList.size(); i++) {
            // At step i the new list holds exactly i elements, so add(i, ...) appends and keeps
            // the original order.
            list.add(i, bookmarkList.get(i));
        }
        return list;
    }

    public PollingThread getRefreshThread() {
        return refreshThread;
    }

    public List<StockDetail2> getTickerList() {
        // Unlike getBookmarkList and getStockList, this returns the stored list itself, so changes
        // a caller makes show up here.
        return tickerList;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public List<StockCategory> getQuoteList() {
        return quoteList;
    }

    public List<Announcement> getTradeList() {
        return tradeList;
    }

    public List<String> getCodeList() {
        return codeList;
    }

    public BackgroundTaskThread getAppConfig() {
        return appConfig;
    }

    public PortfolioThread getSession() {
        return session;
    }

    public CompanyProfile getCurrentStock() {
        return currentStock;
    }

    public StockDetail2 getCurrentAccount() {
        return currentAccount;
    }

    public String getToken() {
        return token;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public List<CompanyProfile> getStockList() {
        List<CompanyProfile> list = new ArrayList<>();
        // Makes the same kind of copy as getBookmarkList; the loop fails if setStockList has not
        // yet supplied a list.
        for(CompanyProfile item : stockList) {
            list.add(item);
        }
        return list;
    }

    public TradeStatusThread getSettings() {
        return settings;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isReady() {
        return ready;
    }

    public void setBookmarkList(List<MarketSettings> bookmarkList) {
        this.bookmarkList = bookmarkList;
    }

    public void setRefreshThread(PollingThread refreshThread) {
        this.refreshThread = refreshThread;
    }

    public void setTickerList(List<StockDetail2> tickerList) {
        this.tickerList = tickerList;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setQuoteList(List<StockCategory> quoteList) {
        this.quoteList = quoteList;
    }

    public void setObserver(BaseThread baseThread) {
    }

    public void setCallback(IdleTimeoutThread idleTimeoutThread) {
    }

    /**
     * The exchanges the user subscribes to, as the subscription server listed them at login.
     */
    public List<com.valrotia.android.stock.login.ExchangeEntry> getExchangeInfos() {
        // Returns the stored list itself, not a copy.
        return exchangeInfos;
    }

    public void setExchangeInfos(List<com.valrotia.android.stock.login.ExchangeEntry> exchangeInfos) {
        this.exchangeInfos = exchangeInfos;
    }
}
