/*
 * Shows the bonds web page in a WebView once an access token has been fetched. onCreate builds the
 * screen and starts FetchTokenTask. The task asks the backend for a token off the main thread,
 * parses the reply, builds a signed URL with buildBondsUrl and passes it to loadBondsPage.
 * Failures at any step go through postError, whose Handler shows an error dialog. The
 * progressDialog field is shared by the token task and BondsWebViewClient, so it is reused for
 * both the authenticating and the page-loading messages.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.push.RegistrationApi;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registers as a locale listener in onCreate when localization is enabled and unregisters in
 * onDestroy, so a language change recreates the screen.
 */
public class CgsCimbBondsActivity extends CustomWindow implements LocaleManager.LocaleListener {

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private String url;

    private WebView webView;
    /**
     * Returns any exception from doInBackground instead of throwing it, so onPostExecute can
     * report it on the main thread.
     */
    private class FetchTokenTask extends AsyncTask<Void, Void, Exception> {
        private String responseBody;
        private String accessToken = "";
        private String userParam, senderCode;

        @Override
        protected Exception doInBackground(Void... params) {
            Map<String, Object> inputParams = new HashMap<>();

            // With AES encryption on, the broker encryption key is sent under USERPARAMINBYTE;
            // otherwise the user parameter read in onPreExecute is sent under USERPARAM.
            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                inputParams.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                inputParams.put("USERPARAM", userParam);
            }
            inputParams.put("SENDER_CODE", senderCode);

            try {
                responseBody = AtpConnectUtil.getOAuthAccessToken(inputParams);
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        /**
         * A null or empty body with no exception only dismisses the progress dialog; no page is
         * loaded and no error is shown.
         */
        @Override protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != null) {
                postError(result);
            } else if (responseBody != null && !responseBody.isEmpty()) {
                final Map<String, String> resultMap = StockResponseParser.parseAccessTokenResponse(responseBody);
                String statusCode = resultMap.get("STATUS_CODE");
                String statusMsg = resultMap.get("STATUS_MSG");
                accessToken = resultMap.get("AccessToken");
                if (statusCode != null) {
                    // Only status "0" counts as success; any other code shows the backend's
                    // STATUS_MSG, and a reply with no status code shows the fixed ERROR_9993 text.
                    if (statusCode.equals("0")) {
                        // Kept in the url field so the activity holds the last URL that was built.
                        url = buildBondsUrl(accessToken);
                        // The query carries the access token and signature, so only the base is logged
                        ReferenceData.debugLog("Bonds link: " + url.split("\\?")[0]);
                        loadBondsPage(url);
                    } else {
                        postError(new Exception(statusMsg));
                    }
                } else {
                    postError(new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
                }
            }
        }

        /**
         * Preferences are read here on the main thread before doInBackground runs, so both fields
         * are set by the time the request is built.
         */
        @Override protected void onPreExecute() {
            super.onPreExecute();
            userParam = prefs.getString("ATP_USER_PARAM", null);
            senderCode = prefs.getString("SENDER_CODE", null);
            progressDialog.setMessage(getResources().getString(R.string.dialog_progress_authenticating));
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Has no Looper argument, so it is bound to the thread that creates the activity (the main
     * thread). This lets postError be called from any thread while the dialog is still shown on
     * the UI thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            N2nUtil.showErrorDialog((Exception) message.obj, CgsCimbBondsActivity.this);
        }
    };

    /**
     * The signature is the md5 of the token, then the timestamp, then a fixed string, in that
     * order. The same timestamp goes in the query, so the server can check both. The language
     * falls back to BrokerConfig.languageSetting when no LANGUAGE_CODE preference is saved.
     */
    private String buildBondsUrl(String accessToken) {
        String timestamp = N2nUtil.getTimestamp();
        String signature = RegistrationApi.md5(accessToken + timestamp + "SIGNATURE_SALT_PLACEHOLDER");
        String userPreferredLanguage = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
        ReferenceData.debugLog("Bonds" + userPreferredLanguage);
        String url = BrokerConfig.tradeOptions.getBondsUrl() + "?code=" + accessToken + "&client_id=CLIENT_ID_PLACEHOLDER&timestamp=" + timestamp + "&signature=" + signature + "&lang=" + userPreferredLanguage;
        return url;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void loadBondsPage(String bondsUrl) {
        // The query carries the access token and signature, so only the base is logged
        ReferenceData.debugLog("Bonds URL:" + bondsUrl.split("\\?")[0]);
        // API 21 and above need third-party cookies allowed for this WebView. Older versions only
        // have the global accept-cookie switch.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new BondsWebViewClient());
        // Hardware layers are used from API 19 onward; older versions draw the WebView in
        // software.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.loadUrl(bondsUrl);
    }

    /**
     * When finish is true, pressing OK also closes the activity. The dialog is not shown if the
     * activity is already finishing.
     */
    private void showErrorDialog(String message, boolean finish) {
        alertDialog = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish) finish();
                    }
                }).create();
        if (!isFinishing())
            alertDialog.show();
    }

    /**
     * Called from the token task and other callers; the exception is sent as the message object
     * and shown by the handler.
     */
    public void postError(Exception exception) {
        Message message = this.handler.obtainMessage();
        message.obj = exception;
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
        this.titleText.setText(getResources().getString(R.string.bonds_module_title));
        this.iconImage.setImageResource(R.drawable.menuicon_bonds);
        setContentView(R.layout.activity_cgs_cimb_bonds);
        this.progressDialog = new ProgressDialog(this);
        this.webView = findViewById(R.id.wv_bonds);
        new FetchTokenTask().execute();
    }

    private class BondsWebViewClient extends WebViewClient {

        /**
         * Set on the first intercepted navigation. After that, onPageStarted stops showing the
         * loading dialog, so in-page navigation does not pop it up again.
         */
        private boolean urlOverridden = false;
        /**
         * Starts true and becomes false at the first onPageFinished. It is never set back, so
         * later timeouts never fire their toast.
         */
        boolean pageLoadPending = true;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ReferenceData.debugLog("onPageFinished");
            pageLoadPending = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!progressDialog.isShowing() && !urlOverridden && !isFinishing()) {
                progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                progressDialog.show();
            }

            // Each page start posts a 15000 ms check. If no page has finished by then, it closes
            // the dialog and shows a network-timeout toast.
            Runnable runnable = () -> {
                if (pageLoadPending) {
                    if (getActivity().progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(CgsCimbBondsActivity.this,
                            getResources().getString(R.string.err_network_timeout),
                            Toast.LENGTH_LONG).show();
                }
            };
            Handler webviewTimeoutHandler = new Handler(Looper.myLooper());
            webviewTimeoutHandler.postDelayed(runnable, 15000L);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error shows the timeout message with finish set to true, so dismissing it
            // closes the screen.
            showErrorDialog(getResources().getString(R.string.err_network_timeout), true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ReferenceData.debugLog("Bonds url:" + url);
            urlOverridden = true;

            // Navigation counts as user activity and restarts the idle timeout, except while the
            // idle dialog is already up.
            if (idleTimer != null && !idleDialogShowing) idleTimer.resetTimeout();
            // Return true if the host application wants to leave the current WebView
            // and handle the url itself, otherwise return false.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", "https://bonds.broker.example/app");
            // Only URLs whose lower-cased form contains /bondweb/login get the extra Referer
            // header; all others load with no extra headers.
            if (url.toLowerCase().contains("/bondweb/login")) {
                view.loadUrl(url, extraHeaders);
                ReferenceData.debugLog("Adding referer as extraHeader:" + url);
            } else {
                view.loadUrl(url);
            }
            // Returns true after calling loadUrl itself, so the WebView does not start its own
            // load of the same URL.
            return true;
        }

        final CgsCimbBondsActivity getActivity() {
            return CgsCimbBondsActivity.this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localeManager != null)
            localeManager.removeListener(this); // Unregister the activity
    }
}
