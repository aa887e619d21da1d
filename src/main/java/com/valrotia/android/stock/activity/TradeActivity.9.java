package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ResultCallbackHolder;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StatusCallbackHolder;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener,
        EventEditText.ImeBackListener, PollingThread.OnResultListener, LocaleManager.LocaleListener {
    private int orderMode;
    private String currencyCode;
    private int maxQty;
    private float priceStep;
    private EditText dateInput;
    private String stockCode;
    private String clientRef;
    private String senderCode;
    private List<TradeStatistics> quotes;
    private String userParam;
    private StockQuote stockQuote;
    private TextView tvFee;
    private Spinner triggerTypeSpinner;
    private PortfolioThread orderManager;
    private Spinner triggerDirectionSpinner;
    private PollingThread confirmDialog;
    private LinearLayout bidSpinnerSection;
    private ProgressDialog progressDialog43;
    private LinearLayout askSpinnerSection;
    private String lastTitle;
    private AlertDialog alertDialog;
    private List<String> bidOptions;
    private StockDetail2 accountData;
    private List<String> askOptions;
    private RelativeLayout triggerDate;
    private String currency;
    private String paymentType;
    private String feeText;
    private CompanyProfile account;
    private ImageView accountSwitchIcon;
    private int actionType;
    private List<TradeStatistics> orderItems = new ArrayList<>();
    private int retryCount = 0;
    private String lastMessage = null;
    // true until the first resume has completed
    private boolean enabled = true;
    private long lotSize3 = 1L;
    private String marketCode = null;
    private boolean dirty = false;
    private boolean hasQuantityTrigger = false;
    private boolean hasEntryTrigger = false;
    private boolean buyLimitsVisible = false;
    private boolean hasVolumeTrigger = false;
    private boolean amountChanged = false;
    private boolean hasMarketTrigger = false;
    private boolean hasYieldTrigger = false;
    private boolean hasTimeTrigger = false;
    private boolean hasPriceAbove = false;
    private boolean hasPriceBelow = false;
    private boolean hasQuantityAbove = false;
    private boolean hasQuantityBelow = false;
    private boolean hasDurationAbove = false;
    private boolean hasDurationBelow = false;
    private boolean hasRTrigger = false;
    private boolean hasSTrigger = false;
    private String alternateClientCode = null;
    private String accountKey = null;
    private Map<String, String> fieldValues = new HashMap<>();
    private List<TextView> detailLabels = new ArrayList<>();
    private List<TextView> bidPriceLabels = new ArrayList<>();
    private List<TextView> countLabels = new ArrayList<>();

    /**
     * Loads market depth or a plain quote for stockCode off the UI thread, then redraws the
     * bid/ask table. Errors are caught in doInBackground and shown as an alert on the UI thread.
     */
    private class QuoteLoadTask extends AsyncTask<View, Void, Boolean> {
        private Exception error = null;
        private List<TradeStatistics> quotes = new ArrayList<>();
        private boolean dialogShown = false;

        @Override
        protected void onPreExecute() {
            // Keep a copy of the previous quotes to compare against the new ones
            if (TradeActivity.this.quotes != null) {
                for (TradeStatistics tradeStatistics : TradeActivity.this.quotes) {
                    this.quotes.add(tradeStatistics);
                }
            }
            // Only a progress dialog that was already showing when the task started gets dismissed
            // on completion. A dialog opened later by another task is left for that task to close.
            if (TradeActivity.this.progressDialog43 != null && TradeActivity.this.progressDialog43.isShowing()) {
                this.dialogShown = true;
            }
        }

        @Override
        protected Boolean doInBackground(View... viewArr) {
            String[] strArr = {TradeActivity.this.stockCode};
            try {
                if (BrokerConfig.tradeOptions.isDepthQuoteEnabled()) {
                    String imageDepth = QcHttpConnectUtil.getImageDepth(TradeActivity.this.stockCode, BrokerConfig.getIntValue(TradeActivity.this.accountKey));
                    // Retry loop: one call, then up to BrokerConfig.maxRetries more while the
                    // result is null. With maxRetries 3 that is at most 4 requests. retryCount is
                    // a field shared with CutCheckTask, so both tasks running together count
                    // against the same budget.
                    while (TradeActivity.this.retryCount < BrokerConfig.maxRetries && imageDepth == null) {
                        TradeActivity.this.retryCount++;
                        imageDepth = QcHttpConnectUtil.getImageDepth(TradeActivity.this.stockCode, BrokerConfig.getIntValue(TradeActivity.this.accountKey));
                    }
                    // The shared counter is reset after every loop so the next request starts with
                    // a full retry budget. It is reset whether or not a response arrived.
                    TradeActivity.this.retryCount = 0;
                    if (imageDepth == null) {
                        // A null after all retries becomes an exception. onPostExecute then shows
                        // its message in the alert dialog instead of refreshing the tables.
                        throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
                    }
                    // The depth path parses with parseDailyPriceRows, and the quote path parses
                    // with parseDailyPrices plus the market key. Both replace the activity's
                    // quotes list, and the copy taken in onPreExecute keeps the old rows for
                    // comparison.
                    TradeActivity.this.quotes = StockFeedParser.parseDailyPriceRows(imageDepth);
                } else {
                    String imageQuote = QcHttpConnectUtil.getImageQuote(strArr, 2);
                    while (TradeActivity.this.retryCount < BrokerConfig.maxRetries && imageQuote == null) {
                        TradeActivity.this.retryCount++;
                        imageQuote = QcHttpConnectUtil.getImageQuote(strArr, 2);
                    }
                    TradeActivity.this.retryCount = 0;
                    if (imageQuote == null) {
                        throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
                    }
                    TradeActivity.this.quotes = StockFeedParser.parseDailyPrices(imageQuote, BrokerConfig.getIntValue(TradeActivity.this.accountKey));
                }
            } catch (Exception e) {
                this.error = e;
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            try {
                Exception exc = this.error;
                if (exc != null) {
                    TradeActivity.this.alertDialog.setMessage(exc.getMessage());
                    TradeActivity.this.alertDialog.setButton(TradeActivity.this.getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    if (!TradeActivity.this.isFinishing()) {
                        TradeActivity.this.alertDialog.show();
                    }
                    // The error is cleared so a reused task object would not report a stale
                    // failure.
                    this.error = null;
                    return;
                }
                // refreshView runs only when this task took over an already visible progress
                // dialog. A normal background refresh skips it and only updates the bid/ask table.
                if (TradeActivity.this.progressDialog43 != null && TradeActivity.this.progressDialog43.isShowing() && this.dialogShown) {
                    TradeActivity.this.refreshView();
                    TradeActivity.this.progressDialog43.dismiss();
                    this.dialogShown = false;
                }
                TradeActivity.this.refreshBidAskTable(this.quotes, TradeActivity.this.quotes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the client's trade limit for the current account and payment settings. It fills
     * fieldValues and the limit rows, or shows an error, and on a ServiceException hands over to
     * session-expiry handling.
     */
    private class CutCheckTask extends AsyncTask<Void, Void, String> {
        private boolean sessionExpired = false;
        private Exception error = null;
        private boolean progressShown = false;

        @Override
        protected void onProgressUpdate(Void... voidArr) {
            try {
                if (!TradeActivity.this.progressDialog43.isShowing()) {
                    TradeActivity.this.progressDialog43.setMessage(TradeActivity.this.getResources().getString(R.string.trade_progress_refresh_client));
                    if (!TradeActivity.this.isFinishing()) {
                        TradeActivity.this.progressDialog43.show();
                        this.progressShown = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (!TradeActivity.this.progressDialog43.isShowing()) {
                    TradeActivity.this.progressDialog43.setMessage(TradeActivity.this.getResources().getString(R.string.trade_progress_refresh_client));
                    if (!TradeActivity.this.isFinishing()) {
                        TradeActivity.this.progressDialog43.show();
                        this.progressShown = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voidArr) {
            Map<String, Object> hashMap = new HashMap<>();
            // Exactly one of USERPARAMINBYTE or USERPARAM is sent, chosen by the broker option.
            if (BrokerConfig.tradeOptions.isUserParamInByte()) {
                hashMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                hashMap.put("USERPARAM", TradeActivity.this.userParam);
            }
            hashMap.put("SENDER_CODE", TradeActivity.this.senderCode);
            // The request keys map onto CompanyProfile getters whose names differ from the keys
            // (ACCOUNT_NO comes from getIndustry, and so on). Keep this mapping as it stands when
            // editing.
            hashMap.put("ACCOUNT_NO", TradeActivity.this.account.getIndustry());
            hashMap.put("CLIENT_CODE", TradeActivity.this.account.getCompanyName());
            hashMap.put("BROKER_CODE", TradeActivity.this.account.getWebsite());
            hashMap.put("BRANCH_CODE", TradeActivity.this.account.getPhone());
            hashMap.put("EXCHANGE_CODE", TradeActivity.this.account.getAddress());
            hashMap.put("PAYMENT_TYPE", TradeActivity.this.paymentType);
            hashMap.put("PAYMENT_CURRENCY", TradeActivity.this.currency);
            if (BrokerConfig.tradeOptions.isStockCodeRequired()) {
                hashMap.put("STOCK_CODE", TradeActivity.this.stockQuote.getCode());
            }
            String tradeLimit = null;
            try {
                tradeLimit = AtpConnectUtil.tradeClientLimit(hashMap);
                while (TradeActivity.this.retryCount < BrokerConfig.maxRetries && tradeLimit == null) {
                    TradeActivity.this.retryCount++;
                    tradeLimit = AtpConnectUtil.tradeClientLimit(hashMap);
                }
                TradeActivity.this.retryCount = 0;
                if (tradeLimit == null) {
                    // When no limit arrives, the message is chosen in order: network error 9983
                    // first, then lost session 9982, then generic 1014. onPostExecute matches the
                    // exact 9982 text to change the dialog button, so that string must stay
                    // identical in both places.
                    if (BrokerConfig.maxPriceIndex >= BrokerConfig.maxRetries) {
                        throw new Exception("Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks. (9983)");
                    }
                    if (BrokerConfig.minPriceIndex >= BrokerConfig.maxRetries) {
                        throw new Exception("ERROR_9982-Sorry. We have lost your session, please try to login again");
                    }
                    throw new Exception("ERROR_1014-Fail To Get Trade Limit.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            } catch (ServiceException e) {
                // The session is no longer valid: stop the login threads before signing out
                this.sessionExpired = true;
                BackgroundTaskThread backgroundTask = LoginActivity.backgroundTask;
                if (backgroundTask != null) {
                    backgroundTask.stopThread();
                }
                PortfolioThread portfolioThread = LoginActivity.portfolioThread;
                if (portfolioThread != null) {
                    portfolioThread.stopThread();
                }
                this.error = e;
            } catch (Exception e) {
                this.error = e;
            }
            return tradeLimit;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            try {
                if (TradeActivity.this.progressDialog43 != null && TradeActivity.this.progressDialog43.isShowing() && this.progressShown) {
                    TradeActivity.this.progressDialog43.dismiss();
                    this.progressShown = false;
                }
                if (this.sessionExpired) {
                    TradeActivity.this.handleSessionExpired();
                } else {
                    // A null result always comes with a set error, because every failure path in
                    // doInBackground either records one or has already set sessionExpired. That is
                    // why error.getMessage() is read without a null check.
                    if (str == null || this.error != null) {
                        boolean equalsIgnoreCase = this.error.getMessage().equalsIgnoreCase("ERROR_9982-Sorry. We have lost your session, please try to login again");
                        TradeActivity tradeActivity = TradeActivity.this;
                        tradeActivity.setDialogButton(tradeActivity.alertDialog, this.error.getMessage(), equalsIgnoreCase);
                        // The alert is not shown while the activity is finishing or the app is
                        // exiting. Any progress dialog still up is dismissed first, so the alert
                        // is not hidden behind it.
                        if (!TradeActivity.this.isFinishing() && !BrokerConfig.isExiting) {
                            TradeActivity.this.alertDialog.setCanceledOnTouchOutside(false);
                            if (TradeActivity.this.progressDialog43.isShowing()) {
                                TradeActivity.this.progressDialog43.dismiss();
                            }
                            TradeActivity.this.alertDialog.show();
                        }
                        this.error = null;
                        return;
                    }
                    TradeActivity tradeActivity2 = TradeActivity.this;
                    tradeActivity2.fieldValues = StockResponseParser.parseTradingLimits(str);
                    TradeActivity.this.showTradeLimits();
                    // Extra quantity rows appear only in test mode and for accounts whose getEmail
                    // flag is not "F". The value is picked by the quote's sequence number.
                    if (BrokerConfig.isTestMode && !TradeActivity.this.account.getEmail().equalsIgnoreCase("F")) {
                        int sequence = TradeActivity.this.stockQuote.getSequence();
                        String pickResponseValue = StockResponseParser.pickResponseValue(str, sequence);
                        if (pickResponseValue.length() > 0) {
                            try {
                                // A numeric value is truncated to an int for display, for example
                                // "1500.0" becomes "1500". Text that is not a number is kept as it
                                // was.
                                pickResponseValue = String.valueOf((int) Double.parseDouble(pickResponseValue));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Sequences 10 and 16 show the value as QtyAvail and 19 as QtySettAvail.
                        // Any other sequence adds no row.
                        if (sequence == 10 || sequence == 16) {
                            TradeActivity.this.addLimitRow("QtyAvail", pickResponseValue);
                        } else if (sequence == 19) {
                            TradeActivity.this.addLimitRow("QtySettAvail", pickResponseValue);
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity is unregistered from locale changes so the manager does not keep calling a
        // destroyed activity.
        LocaleManager localeManager = this.localeManager;
        if (localeManager != null) {
            localeManager.removeListener(this);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            if (this.menuManager.isShowing()) {
                this.menuManager.hide();
            }
            // The shared threads are paused rather than stopped, so onResume can resume the same
            // instances.
            PortfolioThread portfolioThread = this.orderManager;
            if (portfolioThread != null) {
                portfolioThread.pause();
            }
            PollingThread pollingThread = this.confirmDialog;
            if (pollingThread != null) {
                pollingThread.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The activity registers itself as the current context and resumes the idle timer, if
            // one was paused, before any other setup.
            appContext = this;
            if (idleTimer != null && idleTimer.isPaused()) {
                idleTimer.unpause(false);
            }
            this.userParam = this.prefs.getString("ATP_USER_PARAM", null);
            this.senderCode = this.prefs.getString("SENDER_CODE", null);
            String[] strArr = {this.stockCode};
            List<CompanyProfile> stockList = ((StockApplication) getApplication()).getStockList();
            if (stockList == null) {
                showDialog(5);
            } else {
                // BrokerConfig.currentAccount takes priority, and the first entry of the stock
                // list is the fallback. An empty list would throw here and end up in the catch at
                // the bottom.
                this.account = BrokerConfig.currentAccount == null ? stockList.get(0) : BrokerConfig.currentAccount;
                if (this.account == null) {
                    showDialog(5);
                }
            }
            List<StockDetail2> tickerList = ((StockApplication) getApplication()).getTickerList();
            // The last matching ticker wins when several match. If none match, accountData keeps
            // its earlier value and may be null, in which case the getNotes call below throws and
            // the rest of resume is skipped.
            for (StockDetail2 stockDetail2 : tickerList) {
                if ((stockDetail2.getStockName() != null && (stockDetail2.getStockName().equals(this.marketCode) || stockDetail2.getStockName().equals(this.alternateClientCode))) || (stockDetail2.getMarketCode() != null && stockDetail2.getMarketCode().equals(this.accountKey))) {
                    this.accountData = stockDetail2;
                }
            }
            // All trigger flags are cleared before the notes are scanned, so a flag from a
            // previously selected market never carries over.
            this.dirty = false;
            this.hasQuantityTrigger = false;
            this.hasEntryTrigger = false;
            this.buyLimitsVisible = false;
            this.hasVolumeTrigger = false;
            this.amountChanged = false;
            this.hasMarketTrigger = false;
            this.hasYieldTrigger = false;
            this.hasTimeTrigger = false;
            this.hasPriceAbove = false;
            this.hasPriceBelow = false;
            this.hasQuantityAbove = false;
            this.hasQuantityBelow = false;
            this.hasDurationAbove = false;
            this.hasDurationBelow = false;
            this.hasRTrigger = false;
            this.hasSTrigger = false;
            // Work out which trigger kinds the selected market supports
            String[] strArr2 = this.accountData.getNotes().toArray(new String[this.accountData.getNotes().size()]);
            // Each note is tested in the order P, Q, D, M, O, V, Y, T, and only the first letter
            // found counts. A note holding both P and Q sets only the price flags. The +/-
            // variants additionally set the direction flags, for example "P+" sets dirty and
            // hasPriceAbove.
            for (int i = 0; i < strArr2.length; i++) {
                if (strArr2[i].contains("P")) {
                    this.dirty = true;
                    if (strArr2[i].equals("P+")) {
                        this.hasPriceAbove = true;
                    } else if (strArr2[i].equals("P-")) {
                        this.hasPriceBelow = true;
                    }
                } else if (strArr2[i].contains("Q")) {
                    this.hasQuantityTrigger = true;
                    if (strArr2[i].equals("Q+")) {
                        this.hasQuantityAbove = true;
                    } else if (strArr2[i].equals("Q-")) {
                        this.hasQuantityBelow = true;
                    }
                } else if (strArr2[i].contains("D")) {
                    this.amountChanged = true;
                    if (strArr2[i].equals("D+")) {
                        this.hasDurationAbove = true;
                    } else if (strArr2[i].equals("D-")) {
                        this.hasDurationBelow = true;
                    }
                } else if (strArr2[i].contains("M")) {
                    this.hasMarketTrigger = true;
                } else if (strArr2[i].contains("O")) {
                    this.buyLimitsVisible = true;
                } else if (strArr2[i].contains("V")) {
                    this.hasVolumeTrigger = true;
                } else if (strArr2[i].contains("Y")) {
                    this.hasYieldTrigger = true;
                } else if (strArr2[i].contains("T")) {
                    this.hasTimeTrigger = true;
                }
            }
            PollingThread refreshThread = ((StockApplication) getApplication()).getRefreshThread();
            this.confirmDialog = refreshThread;
            // The shared polling thread is reused when it exists and is created and stored on the
            // application otherwise. While exiting, finish() is called, but setListener below
            // still runs on a null confirmDialog, throws, and is swallowed by the catch.
            if (refreshThread == null) {
                if (BrokerConfig.isExiting) {
                    finish();
                } else {
                    this.confirmDialog = new PollingThread(this.prefs.getString("USER_NAME", ""), this.prefs.getString("ATP_USER_PARAM", ""));
                    if (BrokerConfig.tradeOptions.isUserParamInByte()) {
                        this.confirmDialog.setUserParamBytes(BrokerConfig.encryptionKey);
                    }
                    this.confirmDialog.start();
                    ((StockApplication) getApplication()).setRefreshThread(this.confirmDialog);
                }
            } else if (refreshThread.isPaused()) {
                this.confirmDialog.setListener(this);
                this.confirmDialog.resume();
            }
            // The listener is set on every resume, not only when resuming a paused thread, so this
            // activity always receives the results.
            this.confirmDialog.setListener(this);
            PortfolioThread session = ((StockApplication) getApplication()).getSession();
            this.orderManager = session;
            if (session == null) {
                if (BrokerConfig.isExiting) {
                    finish();
                } else {
                    // The refresh rate defaults to 5 when no preference has been saved.
                    int i2 = this.prefs.getInt("REFRESH_RATE", 5);
                    this.orderManager = new PortfolioThread(BrokerConfig.sessionState.getUrl(), strArr, i2);
                    this.orderManager.start();
                    ((StockApplication) getApplication()).setSession(this.orderManager);
                }
            }
            this.orderManager.setListener(this);
            // The shared portfolio thread is re-pointed at this activity's single stock code on
            // every resume.
            this.orderManager.setCodes(strArr);
            if (this.orderManager.isPaused()) {
                this.orderManager.resume();
            }
            if (StockApplication.getDataStore() == null) {
                if (BrokerConfig.isExiting) {
                    finish();
                } else {
                    ((StockApplication) getApplication()).setDataStore(new ResultCallbackHolder());
                }
            }
            StockApplication.getDataStore().addListener(this);
            if (StockApplication.getCacheStore() == null) {
                if (BrokerConfig.isExiting) {
                    finish();
                } else {
                    ((StockApplication) getApplication()).setCacheStore(new StatusCallbackHolder());
                }
            }
            StockApplication.getCacheStore().addListener(this);
            new CutCheckTask().execute(new Void[0]);
            List<CompanyProfile> stockList2 = ((StockApplication) getApplication()).getStockList();
            // Switching accounts is offered only when orderMode is not 1 and there is more than
            // one account (visibility 0 is VISIBLE, 8 is GONE).
            if (this.orderMode != 1 && stockList2.size() > 1) {
                this.accountSwitchIcon.setVisibility(0);
            } else {
                this.accountSwitchIcon.setVisibility(8);
            }
            if (this.orderMode == 0) {
                // Input type 0 stops the soft keyboard from opening for the date field in mode 0.
                this.dateInput.setInputType(0);
            }
            this.bidOptions = this.accountData.getWarnings();
            this.askOptions = this.accountData.getNotices();
            this.bidSpinnerSection = (LinearLayout) findViewById(R.id.triggerTypeLayout);
            this.askSpinnerSection = (LinearLayout) findViewById(R.id.triggerDirectionLayout);
            this.triggerTypeSpinner = (Spinner) findViewById(R.id.spnTriggerType);
            this.triggerDirectionSpinner = (Spinner) findViewById(R.id.spnTriggerDirection);
            restoreTypeSelection();
            refreshFieldStates();
            refreshValidityState();
            ((TextView) findViewById(R.id.tvQuantityLabel)).setText(this.feeText + "(x" + this.lotSize3 + ")");
            updateSectionVisibility();
            // On the first resume the view is not refreshed, because the flag is cleared instead.
            // Every later resume refreshes it.
            if (this.enabled) {
                this.enabled = false;
            } else {
                refreshView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the action code to its label (0 Buy, 1 Sell, 2 Revise, 3 Cancel). Any other code gives
     * null.
     */
    private String getActionDisplayName(int i) {
        if (i == 0) {
            return "Buy";
        }
        if (i == 1) {
            return "Sell";
        }
        if (i == 2) {
            return "Revise";
        }
        if (i == 3) {
            return "Cancel";
        }
        return null;
    }

    @Override
    public void onImeBack(EventEditText text, String value) {}

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is the Back key. It resets the idle timeout unless the idle dialog is up,
        // then closes the menu if it is open and finishes the activity otherwise, consuming the
        // event either way.
        if (i == 4) {
            if (idleTimer != null && !idleDialogShowing) {
                idleTimer.resetTimeout();
            }
            if (this.menuManager.isShowing()) {
                this.menuManager.hide();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }
}
