/*
 * Shows one DTI event in a WebView and lets the user go from it to the order pad for that event's
 * stock. Event fields come from the launching intent in onCreate, but the page is built and loaded
 * in onResume, and only once the shared watch flag is on; otherwise the terms screen is opened and
 * the next onResume does the setup. A trade request, from either trade button or a link with the
 * custom scheme, first maps the exchange. StockInfoTask then resolves the symbol, fetches a quote
 * into stockInfo and opens TradeActivity or a not-found dialog. Polling results reach
 * messageHandler through onResult and can end the session.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.HttpHelper;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.IOException;
import java.util.List;

public class DtiDetailsActivity extends CustomWindow implements PollingThread.OnResultListener {

    private PollingThread streamManager;
    private WebView webView;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    /**
     * Shared with StockInfoTask, which resets it to zero before and after its quote retries.
     */
    private int retryCount = 0;
    private String eventId;
    private String url;

    private String symbol;
    private String exchange;
    private String isin;
    private char tradeType;

    /**
     * Written by StockInfoTask on its background thread only when a quote arrived, then read in
     * onPostExecute on the main thread.
     */
    private StockDetail3 stockInfo;

    private Button tradeButton;

    /**
     * The configured base is followed directly by page=event, so it must already end with the
     * character that starts or continues a query string; the event fields are appended exactly as
     * they came from the intent.
     */
    private String buildUrl() {
        final String baseUrl = BrokerConfig.tradeOptions.getDtiUrl();

        return baseUrl +
                "page=event" +
                "&name=stocks" +
                "&eid=" + this.eventId +
                "&symbol=" + this.symbol +
                "&exchange=" + this.exchange +
                "&isin=" + this.isin +
                "&trade_type=" + this.tradeType +
                "&lang=en" +
                "&delivery=mobile";
    }

    /**
     * The dialog is kept in alertDialog, where StockInfoTask can later reuse it for error text;
     * finishOnClose decides whether OK also closes this activity, which page load failures rely
     * on.
     */
    private void showMessage(String message, final boolean finishOnClose) {
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnClose) {
                            finish();
                        }
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Also replaces alertDialog, so a later lookup error reuses this titled dialog with only its
     * message changed.
     */
    private void showNotFoundDialog() {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.stock_not_found_dti_title))
                .setMessage(getResources().getString(R.string.stock_not_found_dti))
                .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so handleMessage runs there
     * rather than on whatever thread delivered the result.
     */
    final Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            @SuppressWarnings("unchecked")
            List<String> result = (List<String>) msg.obj;

            // A list with more than two entries whose third entry is not "0" counts as a session
            // end: [a, msg, 1] stops both polling threads, closes the menu and shows msg, while
            // [a, msg, 0] or a two-entry list is ignored.
            if((result != null) && (result.size() > 2)){
                if(!result.get(2).equals("0")){
                    if(streamManager != null) streamManager.stop();
                    if (LoginActivity.quoteThread != null) LoginActivity.quoteThread.stop();

                    if (menuManager.isShowing()) menuManager.dismiss();

                    if(!isFinishing()) showSessionExpiredDialog(result.get(1));

                }
            }
        }
    };

    /**
     * unitDivisor travels as the LOT_SIZE string and category as INSTRUMENT; ORDER_PAD_TYPE,
     * ORDER_DETAIL_TYPE and EXTERNAL_ORDER_SOURCE are fixed for every order started from this
     * screen.
     */
    private void openOrderPad(final String symbolCode, final String unitDivisor, final String category, final boolean payableWithCpf){

        Intent intent = new Intent();
        intent.putExtra("SYMBOL_CODE", symbolCode);
        intent.putExtra("LOT_SIZE", unitDivisor);
        intent.putExtra("INSTRUMENT", category);
        intent.putExtra("IS_PAYABLE_WITH_CPF", payableWithCpf);
        intent.putExtra("ORDER_PAD_TYPE", 0);
        intent.putExtra("ORDER_DETAIL_TYPE", 1);
        intent.putExtra("EXTERNAL_ORDER_SOURCE", "DTI");
        intent.setClass(DtiDetailsActivity.this, TradeActivity.class);

        DtiDetailsActivity.this.startActivity(intent);
    }

    /**
     * Demo mode and an exchange with no mapping each end in a message. Otherwise the lookup code
     * is the symbol, a dot and the mapped exchange, so symbol ABC with mapped exchange X gives
     * ABC.X for StockInfoTask. The custom-scheme branch of DtiWebViewClient repeats these steps.
     */
    public void startTrade() {
        if (BrokerConfig.isDemoMode) {
            showMessage("You do not have a trading account", false);
        }
        else {
            String mappedExchange = N2nUtil.getMappedExchange(exchange);
            if (mappedExchange == null) {
                showMessage(getResources().getString(R.string.dti_activate_cross_border_account), false);
            }
            else {
                String symbolCode = symbol + "." + mappedExchange;

                StockInfoTask stockInfoTask = new StockInfoTask();
                stockInfoTask.execute(symbolCode);
            }
        }
    }

    /**
     * Sends one GET to the usage log address on each onResume that gets past the terms check; a
     * failed request is only printed and does not affect the screen.
     */
    private class UsageLogTask extends AsyncTask<Void, Void, Void> {

        private String logUrl;

        @Override
        protected Void doInBackground(Void... nah) {
            HttpHelper nh = new HttpHelper();

            try {
                nh.get(logUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The address is built in onPreExecute, on the main thread, from the configured log
            // base, fixed query fields and the current senderName.
            this.logUrl = BrokerConfig.tradeOptions.getDtiUsageLogUrl() +
                    "cid=YOUR_CLIENT_ID" +
                    "&uid=admin" +
                    "&pwd=YOUR_PASSWORD" +
                    "&tuid=" + BrokerConfig.senderName + "" +
                    "&page=dti_detail_mobile";
        }
    }

    /**
     * Only hands the list to messageHandler, so the session check and its dialog run on the
     * handler's thread whatever thread calls this.
     */
    @Override
    public void onResult(final List<String> result) {
        Message msg = messageHandler.obtainMessage();
        msg.obj = result;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText.setText(getResources().getString(R.string.dti_module_title));

        setContentView(R.layout.activity_dti_details);

        // These keys match the extras DtiActivity puts on a row click; with no extras every string
        // field stays null and tradeType keeps its zero default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            eventId = extras.getString("id");
            symbol = extras.getString("symbol_COMMON");
            exchange = extras.getString("exchange_symbol");
            isin = extras.getString("isin");
            tradeType = extras.getChar("trade_type");
        }

        iconImage.setImageResource(R.drawable.selector_back_button);
        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    public class DtiWebViewClient extends WebViewClient {

        /**
         * Any load error offers only OK, which closes the activity because finishOnClose is true.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            showMessage(getResources().getString(R.string.dti_not_available), true);
        }

        /**
         * Returning true keeps the WebView from handling the link itself. The custom scheme runs
         * the same checks as startTrade, tel: opens the dialer and reloads the page, and any other
         * address is loaded into this same WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ReferenceData.debugLog("[DtiDetailsActivity] ShouldOverrideUrlLoading:" + url);
            if (url.startsWith("itradecimbdti:")) {
                if (BrokerConfig.isDemoMode) {
                    showMessage("You do not have a trading account", false);
                }
                else {
                    String mappedExchange = N2nUtil.getMappedExchange(exchange);
                    if (mappedExchange == null) {
                        showMessage(getResources().getString(R.string.dti_activate_cross_border_account), false);
                    }
                    else {
                        String symbolCode = symbol + "." + mappedExchange;

                        StockInfoTask stockInfoTask = new StockInfoTask();
                        stockInfoTask.execute(symbolCode);
                    }
                }

                return true;
            }
            else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                view.reload();
                return true;
            }
            else {
                view.loadUrl(url);
                return false;
            }
        }
    }

    /**
     * Resolves a lookup code to a quote off the main thread; errors are caught into the error
     * field, and onPostExecute ignores the returned array and reads error and stockInfo instead.
     */
    private class StockInfoTask extends AsyncTask<String, Void, String[]> {

        private String lookupCode = null;
        private Exception error = null;

        @Override
        protected String[] doInBackground(String... symbolCodes) {
            String[] stockInfoQuote = {symbolCodes[0]};
            String priceResponse = null;

            try{
                lookupCode = symbolCodes[0];
                // The code must hold a dot; without one data[1] throws and the exception becomes
                // the task's error. A market ending in D, in either case, loses that letter for
                // the symbol search only, so ABC.XD searches ABC in X, and a search result DEF.X
                // becomes lookup code DEF.XD, keeping the original suffix.
                String[] data = symbolCodes[0].split("\\.");
                String code = data[0];
                String market = data[1];

                if (market.toUpperCase().endsWith("D")) {
                    market = market.substring(0, market.length() - 1);
                }

                String result = QcHttpConnectUtil.searchSymbolCode(code, market);
                // A null or empty search result leaves lookupCode as the code that was passed in.
                if (result != null && result.length() > 0) {
                    String[] parts = result.split("\\.");
                    lookupCode = parts[0] + "." + data[1];
                }

                String[] quoteCodes = {lookupCode};
                retryCount = 0;

                // One first attempt plus up to maxRetries further ones; with maxRetries 3, at most
                // four quote requests are made before giving up.
                priceResponse = QcHttpConnectUtil.getImageQuote(quoteCodes, 1);

                while (retryCount < BrokerConfig.maxRetries && priceResponse == null){
                    retryCount++;
                    priceResponse = QcHttpConnectUtil.getImageQuote(quoteCodes, 1);
                }

                retryCount = 0 ;

                // The message of this exception is what the user sees in onPostExecute.
                if (priceResponse == null){
                    throw new Exception ("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
                }
            }catch (Exception e){
                error = e;
            }

            // stockInfo is only replaced when a quote arrived, so after an error it keeps whatever
            // an earlier run stored.
            if (priceResponse != null) {
                stockInfo = StockFeedParser.parseSecurityInfo(priceResponse);
            }
            return stockInfoQuote;
        }

        @Override
        protected void onPostExecute(String[] params) {
            super.onPostExecute(params);

            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            if(error != null){
                // The first error builds a new dialog. Later ones reuse the stored dialog with the
                // new message, and it keeps its first title and its OK behaviour, so an error
                // shown on a dialog first built by a page load failure closes the activity on OK.
                if (alertDialog == null) {
                    if(!isFinishing()) showMessage(error.getMessage(), false);
                } else {
                    alertDialog.setMessage(error.getMessage());
                    if(!isFinishing()) alertDialog.show();
                }
            }else{
                // An empty or missing symbol in the parsed quote means the stock was not found,
                // which is handled apart from errors.
                if(stockInfo.getSymbol() == null || stockInfo.getSymbol().isEmpty()){
                    showNotFoundDialog();
                }else{
                    openOrderPad(stockInfo.getSymbol() ,Integer.toString(stockInfo.getUnitDivisor()), stockInfo.getCategory(), stockInfo.isPayableWithCpf());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("DtiDetailsActivity", "FetchStockInfo Task");
            super.onPreExecute();
            if(!isFinishing()) {
                progressDialog.setMessage("fetching StockInfo");
                progressDialog.show();
            }
        }
    }

    /**
     * Back first walks the WebView history, and each handled back press restarts the idle timeout
     * unless the idle dialog is up. With no history, back finishes the activity and the event
     * still goes on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing){
                CustomWindow.idleTimer.resetTimeout();
            }

            if (menuManager.isShowing()) menuManager.dismiss();

            webView.goBack();

            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing){
                CustomWindow.idleTimer.resetTimeout();
            }
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        try {
            // Pausing the shared polling thread here pairs with the resume in onResume; any
            // exception is printed and not rethrown.
            super.onPause();
            if (streamManager != null) streamManager.pause();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CustomWindow.idleTimer != null && CustomWindow.idleTimer.isPaused()){
            CustomWindow.idleTimer.unpause(false);
        }

        // The polling thread belongs to the application; this screen only takes it over as
        // listener and resumes it when it was paused.
        StockApplication application = (StockApplication) getApplication();
        streamManager = application.getRefreshThread();

        if (streamManager != null && streamManager.isPaused()){
            streamManager.setListener(this);
            streamManager.resume();
        }

        // Terms are started without a result; when that screen closes, this activity resumes again
        // and, with the flag now set, continues past this check. Returning early skips page setup
        // and usage logging.
        if (!BrokerConfig.isWatchEnabled) {
            Intent intent = new Intent();
            intent.putExtra("IS_FROM_DTI", true);
            intent.setClass(DtiDetailsActivity.this, DtiTermsActivity.class);
            startActivity(intent);
            return;
        }

        url = buildUrl();
        ReferenceData.debugLog("DtiDetailsActivity Url: " + this.url);
        // A new progress dialog is made on each resume that loads the page.
        progressDialog = new ProgressDialog(this);

        webView = (WebView) findViewById(R.id.web_view_dti_details);
        tradeButton = (Button) findViewById(R.id.btn_trade_now);
        webView.getSettings().setJavaScriptEnabled(true);

        // Hardware layer on KitKat and later, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.loadUrl(url);
        // Called repeatedly as the page loads; each call shows the dialog again, and the call at
        // 100 percent closes it.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (!isFinishing()) {
                    progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                    progressDialog.show();
                }

                if (progress == 100 && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        webView.setWebViewClient(new DtiWebViewClient());

        // The header's menu button gives way to a submit button labelled for trading; it and the
        // layout's trade button both call startTrade.
        menuButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText(getResources().getString(R.string.dti_trade_button));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrade();
            }
        });

        tradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrade();
            }
        });

        UsageLogTask usageLogTask = new UsageLogTask();
        usageLogTask.execute();
    }
}
