/*
 * Shows the account statement page in a WebView once a sign-in token has been fetched.
 * StatementLoadTask runs when the activity is created: it shows a progress dialog, fetches an
 * OAuth access token in the background, and on success loads a signed statement URL built from
 * that token. Errors from the task go through reportError to the Handler, which shows them in a
 * dialog on the main thread. Web load failures instead show a dialog that closes the activity. The
 * activity also recreates itself when the locale changes, as long as localization is turned on.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.push.RegistrationApi;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AccountStatementActivity extends CustomWindow implements LocaleManager.LocaleListener {

    private WebView webView;
    private String statementUrl;
    private ProgressDialog progressDialog;
    private AlertDialog messageDialog;

    /**
     * Receives the Exception that reportError puts in msg.obj and shows it as an error dialog on
     * the thread that created this Handler.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            N2nUtil.showErrorDialog((Exception) msg.obj, AccountStatementActivity.this);
        }
    };

    /**
     * The signature is the md5 of the token, then the timestamp, then a fixed string, so it is
     * tied to this request's timestamp. The language comes from the saved LANGUAGE_CODE preference
     * and falls back to the broker default.
     */
    private String buildStatementUrl(String accessToken) {
        String timestamp = N2nUtil.getTimestamp();
        String signature = RegistrationApi.md5(accessToken + timestamp + "SIGNATURE_SECRET");
        String lang = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
        return BrokerConfig.tradeOptions.getAccStatementUrl() + "?code=" + accessToken
                + "&client_id=" + "CLIENT_ID"
                + "&timestamp=" + timestamp
                + "&signature=" + signature
                + "&lang=" + lang;
    }

    private void loadStatementPage(String url) {
        // Only the part before the first '?' is logged, so the token and signature in the query
        // string are left out; for example "a/b?code=x&lang=en" logs "a/b".
        ReferenceData.debugLog("Account Statement URL:" + url.split("\\?")[0]);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new StatementWebViewClient());

        // Hardware layer from KitKat on, software layer below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The dialog is shown again on every progress callback. It is dismissed only when
                // progress reaches 100, and nothing is shown once the activity is finishing.
                if (!isFinishing()) {
                    progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                    progressDialog.show();
                }
                if (newProgress == 100 && !isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        webView.loadUrl(url);
    }

    private class StatementWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error shows the timeout message with finishActivity set to true, so pressing
            // OK closes the whole screen.
            showMessageDialog(getResources().getString(R.string.err_network_timeout), true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ReferenceData.debugLog("AccountStatement url:" + url);

            // Moving to another page counts as user activity. It resets the idle timeout, but not
            // while the idle dialog is already showing.
            if (idleTimer != null && !idleDialogShowing) {
                idleTimer.resetTimeout();
            }

            view.loadUrl(url);
            return false;
        }
    }

    /**
     * Fetches the access token off the main thread. It returns any failure as its result instead
     * of throwing it, so that onPostExecute can report the error on the UI thread.
     */
    private class StatementLoadTask extends AsyncTask<Void, Void, Exception> {

        private String senderCode;
        private String userParam;
        private String response;
        private String accessToken = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The preferences are read here on the UI thread, before doInBackground runs, so the
            // background step only uses these copied fields.
            userParam = prefs.getString("ATP_USER_PARAM", null);
            senderCode = prefs.getString("SENDER_CODE", null);

            progressDialog.setMessage(getResources().getString(R.string.dialog_progress_authenticating));
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Void... arg0) {
            Map<String, Object> params = new HashMap<String, Object>();

            // When AES encryption is enabled, the request carries the configured encryption key
            // under USERPARAMINBYTE. Otherwise it carries the saved plain user parameter.
            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                params.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                params.put("USERPARAM", userParam);
            }
            params.put("SENDER_CODE", senderCode);

            try {
                response = AtpConnectUtil.getOAuthAccessToken(params);

            } catch (Exception ex) {
                ex.printStackTrace();
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Exception result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A thrown exception takes priority. If there was no exception and the response is
            // null or empty, nothing is loaded and no error is shown.
            if (result != null) {
                reportError(result);

            } else if (response != null && !response.isEmpty()) {
                Map<String, String> accessTokenResp = StockResponseParser.parseAccessTokenResponse(response);

                String statusCode = accessTokenResp.get("STATUS_CODE");
                String statusMessage = accessTokenResp.get("STATUS_MSG");
                accessToken = accessTokenResp.get("AccessToken");

                // Only status "0" counts as success. Any other status reports the server's
                // STATUS_MSG, and a missing status reports a generic backend failure.
                if (statusCode != null) {
                    if (statusCode.equals("0")) {
                        statementUrl = buildStatementUrl(accessToken);
                        ReferenceData.debugLog("AccStatement: "+statementUrl.split("\\?")[0]);
                        loadStatementPage(statementUrl);

                    } else {
                        reportError(new Exception(statusMessage));
                    }
                } else {
                    reportError(new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
                }
            }
        }
    }

    /**
     * When finishActivity is true, the OK button also closes the activity. The dialog is skipped
     * if the activity is already finishing.
     */
    private void showMessageDialog(String message, final boolean finishActivity) {
        messageDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishActivity) {
                            finish();
                        }
                    }
                })
                .create();

        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    /**
     * Errors are posted through the Handler so that the dialog is always created from the
     * Handler's thread.
     */
    public void reportError(Exception ex) {
        Message msg = handler.obtainMessage();
        msg.obj = ex;
        handler.sendMessage(msg);
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BrokerConfig.tradeOptions.isEnableLocalization()) {
            localeManager.addListener(this);
            loadLanguage();
        }

        titleText.setText(getResources().getString(R.string.acc_statement_module_title));
        iconImage.setImageResource(R.drawable.menuicon_acc_stmt);
        setContentView(R.layout.activity_acc_mgmt);

        // The progress dialog and the WebView must exist before the task starts, because
        // onPreExecute and loadStatementPage both use them.
        progressDialog = new ProgressDialog(this);
        webView = (WebView) findViewById(R.id.wv_acc_mgmt);

        new StatementLoadTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed so that a later locale change does not try to recreate this
        // destroyed activity.
        if (localeManager != null) {
            localeManager.removeListener(this);
        }
    }
}
