/*
 * Shows the eWealth web page and watches the app's shared polling thread for a session error.
 * onResume takes the polling thread from StockApplication and, if it is paused, sets this activity
 * as its listener and resumes it; onPause pauses it again. onResult hands each result to a
 * main-thread Handler. A nonzero error code there stops polling and quotes and shows the
 * session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.LoadingWebViewClient;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;
import java.util.Locale;

public class CgsCimbEWealthActivity extends CustomWindow implements LocaleManager.LocaleListener, PollingThread.OnResultListener{

    private PollingThread ewealthHelper;
    private WebView webView;

    /**
     * Expects a list of at least three items, with the error code at index 2 and the dialog
     * message at index 1. Shorter or null lists are ignored.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            List<String> args = (List<String>) message.obj;
            if ((args != null) && (args.size() > 2)) {
                String errorCode = args.get(2);
                // Any code other than "0" ends the session. It stops the polling thread and
                // LoginActivity's quote thread and closes the menu before the dialog appears.
                if (!errorCode.equals("0")) {
                    if (ewealthHelper != null)
                        ewealthHelper.stop();
                    final BackgroundTaskThread quote = LoginActivity.quoteThread;
                    if (quote != null) {
                        quote.requestStop();
                    }
                    if (menuManager.isShowing()) {
                        menuManager.dismiss();
                    }
                    if (!isFinishing()) {
                        showSessionExpiredDialog(args.get(1));
                    }
                }
            }
        }
    };

    /**
     * May be called off the main thread, so the result is passed through the handler rather than
     * touching views here.
     */
    @Override
    public void onResult(List<String> result) {
        Message message = this.handler.obtainMessage();
        message.obj = result;
        this.handler.sendMessage(message);
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        recreate(); // Automatically called when language is changed
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(BrokerConfig.tradeOptions.isEnableLocalization()) {
            // Register this activity to receive update
            localeManager.addListener(this);

            // Load the saved language
            loadLanguage();
        }
        this.titleText.setText(getResources().getString(R.string.menu_ewealth));
        this.iconImage.setImageResource(R.drawable.menuicon_ewealth);
        setContentView(R.layout.activity_cgs_cimb_ewealth);
        this.webView = findViewById(R.id.wv_ewealth);
        webView = findViewById(R.id.wv_ewealth);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new LoadingWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient());
        // LoadingWebViewClient handles page events, and the default WebChromeClient is set so the
        // page gets standard browser UI callbacks.
        webView.loadUrl(BrokerConfig.tradeOptions.getEWealthUrl());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localeManager != null)
            localeManager.removeListener(this); // Unregister the activity
    }

    @Override
    public void onPause() {
        // Any exception while pausing is caught and printed, so a failure in the pause step does
        // not crash the activity.
        try {
            super.onPause();
            if (ewealthHelper != null)
                ewealthHelper.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (idleTimer != null) {
            if (idleTimer.isPaused()) {
                idleTimer.unpause(false);
            }
        }
        ewealthHelper = ((StockApplication)getApplication()).getRefreshThread();
        // The listener is only set, and the thread only resumed, when the thread exists and is
        // paused. A running thread keeps its current listener.
        if ((ewealthHelper != null) && (ewealthHelper.isPaused())) {
            this.ewealthHelper.setListener(this);
            this.ewealthHelper.resume();
        }
    }
}
