/*
 * Shows the stock alert web page in a WebView after getting a signed token, and watches a shared
 * polling thread for a status that ends the session. On each resume it re-binds to the
 * application's polling thread and starts StockAlertTokenTask. That task's onPreExecute reads
 * stored codes and shows a progress dialog, its background step fetches a public key and signs
 * account claims into jwtToken, and its onPostExecute sets up the WebView and loads the alert URL
 * with that token. Polling results reach alertHandler on the main thread, and a non-"0" status
 * stops polling and the quote thread and shows the session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import android.net.http.SslError;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.push.PublicKeySet;
import com.valrotia.android.stock.push.RegistrationApi;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class StockAlertActivity extends CustomWindow implements PollingThread.OnResultListener, LocaleManager.LocaleListener {

	private WebView webView;

	private SharedPreferences prefs;

	/**
	 * Set on the token task's background thread and read in its onPostExecute; it stays null until
	 * the first signing succeeds.
	 */
	private String jwtToken;
	private ProgressDialog progressDialog;

	/**
	 * Taken from the application on each resume rather than created here, so the same polling
	 * thread outlives this activity; onPause pauses it and onResume resumes it only if it reports
	 * being paused.
	 */
	private PollingThread alertService;

	@Override
	public void onResult(List<String> result) {
		// onResult may be called off the main thread; sending the list as a Message lets
		// handleMessage touch dialogs and menus on the thread that created the Handler.
		Message m = alertHandler.obtainMessage();
		m.obj = result;

		alertHandler.sendMessage(m);
	}

	final Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<String> result = (List<String>)msg.obj;

			// Needs at least three entries, since index 2 holds the status and index 1 the text
			// given to the session-expired dialog; null or shorter results are ignored.
			if (result != null && result.size() > 2) {
				String status = result.get(2);

				// Any status other than "0", e.g. "1", ends the session: polling and the login
				// quote thread are stopped before the dialog, so no further results arrive behind
				// it.
				if (!status.equals("0")) {
					if (alertService != null)
						alertService.stopPolling();

					BackgroundTaskThread quoteThread = LoginActivity.quoteThread;
					if (quoteThread != null)
						quoteThread.requestStop();

					if (menuManager.isShowing())
						menuManager.dismiss();

					// No dialog is shown once the activity is finishing.
					if (!StockAlertActivity.this.isFinishing())
						showSessionExpiredDialog(result.get(1));
				}
			}
		}
	};

	private void dismissBusyIndicator() {
		// The idle timeout is reset only while the idle dialog is not showing, so a dialog already
		// on screen is left as it is.
		if (idleTimer != null && !idleDialogShowing) {
			idleTimer.resetTimeout();
		}
	}

	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==StockAlertActivity onLocaleChange listener fired");
		recreate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The locale listener is added only when localization is enabled; onDestroy removes it
		// whenever localeManager exists.
		if (BrokerConfig.tradeOptions.isEnableLocalization()) {
			localeManager.addListener(this);
			loadLanguage();
		}

		setContentView(R.layout.stockalert_page);
		titleText.setText(getResources().getString(R.string.stock_alert_module_title));
		iconImage.setImageResource(R.drawable.menuicon_stock_alert);

		// The "APP_DATA" preferences supply SENDER_CODE and BROKER_CODE to the token task's
		// onPreExecute.
		prefs = getSharedPreferences("APP_DATA", MODE_PRIVATE);
		
		webView = (WebView) findViewById(R.id.web_views);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (localeManager != null) {
			localeManager.removeListener(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
    	if (this.webView.canGoBack() && (keyCode == KeyEvent.KEYCODE_BACK)) {
    		// Any back press counts as user activity and resets the idle timeout, unless the idle
    		// dialog is showing.
    		if (idleTimer != null && !idleDialogShowing) {
    			idleTimer.resetTimeout();
    		}
    		
    		if (menuManager.isShowing())
         		menuManager.dismiss();
    		this.webView.goBack();
    		
    		return true;
    	} else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (idleTimer != null && !idleDialogShowing) {
    			idleTimer.resetTimeout();
    		}
			// With no page history, back closes the activity, and the event still falls through to
			// super.onKeyDown below.
			finish();
    	}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			
			if (alertService != null)
				alertService.pause();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		appContext = StockAlertActivity.this;

		if (idleTimer != null && idleTimer.isPaused()) {
			idleTimer.unpause(false);
		}

		StockApplication stockApp = (StockApplication)this.getApplication();
		alertService = stockApp.getRefreshThread();

		// The listener is attached again only when the thread reports being paused, which onPause
		// arranges.
		if (alertService != null && alertService.isPaused()) {
			alertService.setListener(this);
			alertService.resumePolling();
		}

		// A new task runs on every resume, so coming back to this screen signs a fresh token and
		// reloads the page.
		StockAlertTokenTask stockAlertTokenTask = new StockAlertTokenTask();
		stockAlertTokenTask.execute();
	}

	private class StockAlertTokenTask extends AsyncTask<Void, Void, Exception> {
		PublicKeySet publicKey;
		String senderCode;
		String brokerCode;
		String deviceId;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
			    // brokerCode here is the stored BROKER_CODE from onPreExecute. The configured
			    // alert broker code replaces it only later, in onPostExecute, so the signed claims
			    // and the "bh" URL parameter can carry different codes.
			    publicKey = RegistrationApi.fetchPublicKeySet(brokerCode);

				if (publicKey == null)
					throw new Exception("Error getting public key for stock alert.");

				// set fields for JWT
				JSONObject jsonAccountInfo = RegistrationApi.buildAccountJson(StockAlertActivity.this, brokerCode, senderCode, deviceId);

				// encrypt to JWT
				jwtToken = RegistrationApi.signClaims(publicKey, StockAlertActivity.this, brokerCode, jsonAccountInfo);

				if (jwtToken == null)
					throw new Exception("Failed to generate JWT Token");

			} catch (Exception ex) {
				ex.printStackTrace();

				// Every failure, including a null key or token, is returned rather than thrown, so
				// onPostExecute runs on the main thread either way.
				return ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

		    if (progressDialog != null && progressDialog.isShowing()) {
		    	progressDialog.dismiss();
		    }

		    // A non-empty configured code replaces the stored broker code for the URL; null or ""
		    // keeps the stored one.
		    String alertBrokerCode = BrokerConfig.tradeOptions.getStockAlertBhCode();

		    if (alertBrokerCode != null && alertBrokerCode.length() > 0)
		    	brokerCode = alertBrokerCode;

		    if (result != null) {
				ReferenceData.debugLog("GetPublicKeyTask, Exception:" + result.getMessage());
			} else {
			    webView.getSettings().setJavaScriptEnabled(true);
			    webView.getSettings().setDomStorageEnabled(true);
			    webView.getSettings().setAllowFileAccess(true);

			    // The base URL is joined as is, so it must already end in "?" or "&" for "jwt=" to
			    // start a parameter; a base ending in "?" gives
			    // "...?jwt=<token>&bh=<code>&appId=MA".
			    String callUrl = BrokerConfig.tradeOptions.getStockAlertUrl() + "jwt=" + jwtToken + "&bh=" + brokerCode + "&appId=MA";

			    // KitKat and later draw the page on a hardware layer; older versions fall back to
			    // a software layer.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			    } else {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			    }

			    webView.loadUrl(callUrl);
			    webView.setWebViewClient(new StockAlertWebClient());
			    webView.setWebChromeClient(new WebChromeClient());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		    progressDialog = new ProgressDialog(StockAlertActivity.this);
		    // Preferences are read here on the main thread before doInBackground runs; a missing
		    // sender code stays null and a missing broker code becomes "".
		    senderCode = prefs.getString("SENDER_CODE", null);
		    brokerCode = prefs.getString("BROKER_CODE", "");
		    deviceId = N2nUtil.getScreenResolution(StockAlertActivity.this);

		    if (progressDialog != null) {
		    	progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
		    }

		    if (!progressDialog.isShowing())
		    	progressDialog.show();
		}

	}

	public class StockAlertWebClient extends WebViewClient {

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        // Log without the query string, which carries the JWT
	        int queryStart = url != null ? url.indexOf('?') : -1;
	        // Only the part before "?" is logged, so the jwt parameter never reaches the debug
	        // log; a URL without "?" is logged whole.
	        ReferenceData.debugLog("onPageFinished:" + (queryStart >= 0 ? url.substring(0, queryStart) : url));

	        // progressDialog is created in onPreExecute, which runs before this client is attached
	        // to the WebView.
	        if (!isFinishing() && progressDialog.isShowing())
	        	progressDialog.dismiss();
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        Toast.makeText(StockAlertActivity.this, "Error:" + description, Toast.LENGTH_SHORT).show();
	    }

		/**
		 * The dialog has only a cancel button, which cancels the request, and setCancelable(false)
		 * means it can't be dismissed any other way.
		 */
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(StockAlertActivity.this);
			alertDialog.setMessage(R.string.notification_error_ssl_cert_invalid);
			alertDialog.setCancelable(false);

			alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});

			final AlertDialog dialog = alertDialog.create();
			dialog.show();
		}

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Links with the "stockalert:" scheme are handled here and only reset the idle
	    	// timeout; every other URL is loaded into the same WebView.
	    	if (url.startsWith("stockalert:")) {
	    		dismissBusyIndicator();
	    		return true;
	    	}

	    	view.loadUrl(url);
	    	return false;
	    }

	}

}
