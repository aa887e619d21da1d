/*
 * Shows the broker's terms-and-conditions page in a WebView and records the user's acceptance with
 * the trading server. Tapping Agree starts a background task that builds a request from the intent
 * extras, the stored user name and document type "3", then sends it through
 * AtpConnectUtil.updateTncInfo, resending while the reply is null. A status code of "0" opens the
 * home screen chosen in preferences; any other status, or an exception, is shown in a dialog.
 * Cancel opens the home screen without sending anything, and Back only shows a reminder dialog.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.LoadingWebViewClient;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.Map;

public class TncInfoActivity extends CustomWindow {
	
	/**
	 * Counts resends within one fetch; it is reset to zero after the loop so the next Agree tap
	 * gets the full number of retries again.
	 */
	private int retryCount = 0;
	private WebView webView;
	private ProgressDialog progressDialog;
	private Button agreeButton;
	private Button cancelButton;
	
	private String senderCode;
	private String userParam;
	
	/**
	 * Runs the update request off the UI thread and keeps the raw reply in response so
	 * onPostExecute can parse it; the returned Exception is null when no call threw.
	 */
	private class TncFetchTask extends AsyncTask<Void, Void, Exception>{
		private String response = null;
		private Exception exception;
		
		@Override
		protected Exception doInBackground(Void... paramArrayOfParams) {
			Map<String, Object> param01 = new HashMap<String, Object>();
			
			// With AES encryption on, the shared key replaces the plain user parameter from the
			// intent.
			if (BrokerConfig.tradeOptions.isAesEncryption()) {				
				param01.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			}
			else {
				param01.put("USERPARAM", userParam);
			}
			param01.put("SENDER_CODE", senderCode);
			param01.put("USERNAME", prefs.getString("USER_NAME", null));
			param01.put("DOC_TYPE", "3");
			
			try {
				response = AtpConnectUtil.updateTncInfo(param01);
				
				// retry until a response arrives or the retry limit is reached
				while (retryCount < BrokerConfig.maxRetries){
					if (response != null) 
						break;
					
					retryCount++;
					response = AtpConnectUtil.updateTncInfo(param01);
				}
				retryCount = 0;
			}
			catch (Exception e) {
				// Returning the exception lets onPostExecute show its message instead of parsing a
				// reply.
				return (exception = e);
			}
			return exception;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			String statusCode = null;
			String statusDesc = null;
			super.onPostExecute(result);
			
			if(!isFinishing() && progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result != null){
				showMessage(result.getMessage());
			}
			else if(response != null && !response.isEmpty()){
				Map<String, String> statusElement = StockResponseParser.parseStatusMessages(response);
				statusCode = statusElement.get("STATUS_CODE");
				statusDesc = statusElement.get("STATUS_MSG");
				
				if(statusCode != null && statusCode.equalsIgnoreCase("0")){
					navigateToHomeScreen();
				}
				else {
					showMessage(statusDesc);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(progressDialog != null && !isFinishing()){
				progressDialog.setMessage("updating...");
				progressDialog.show();
			}
		}
		
	}
	
	/**
	 * CHOOSE_HOME_SCREEN maps 1 to indices, 2 to watchlist and 3 to market summary; any other
	 * value, including the default 0, opens the quote screen.
	 */
	private void navigateToHomeScreen() {
		Intent intent = new Intent();
		intent.putExtra("FROM_LOGIN", true);
		
		int homeScreen = prefs.getInt("CHOOSE_HOME_SCREEN", 0);

		if (homeScreen == 2) // Home Screen is watchlist
			intent.setClass(TncInfoActivity.this, WatchlistActivity.class);
		else if (homeScreen == 3)
			intent.setClass(TncInfoActivity.this, MarketSummaryActivity.class); // Home is market activity page
		else {
			if (homeScreen == 1) // Home Screen is indices
				intent.setClass(TncInfoActivity.this, IndicesActivity.class);
			else
				intent.setClass(TncInfoActivity.this, QuoteActivity.class);
		}

		startActivity(intent);
	}
	
	/**
	 * The OK button only closes the dialog; any error while building it is printed rather than
	 * thrown, and nothing is shown once the activity is finishing.
	 */
	public void showMessage(String message) {
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					return;
				}
			});
			AlertDialog alert = builder.create();

			if(!isFinishing())
				alert.show();
		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back never leaves this screen; the user must choose Agree or Cancel.
		showMessage("Please click \"OK\" to accept the terms & conditions.");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tnc_info);

		titleText.setText(getResources()
				.getString(R.string.terms_n_conditions_title));
		iconImage.setImageResource(R.drawable.disclaimer);
		
		//procDialog
		progressDialog = new ProgressDialog(this);
			
		//webview
		webView = (WebView) findViewById(R.id.wv_tnc_info);		
		
		//action button
		agreeButton = (Button) findViewById(R.id.btn_agree_tnc);
		cancelButton = (Button) findViewById(R.id.btn_cancel_tnc);
		
		//load params
		if (getIntent() != null) {
			Bundle getData = getIntent().getExtras();
			senderCode = getData.getString("SENDER_CODE");
			userParam = getData.getString("USERPARAM");
		}
	
		//webview
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new LoadingWebViewClient(this));
		webView.setWebChromeClient(new WebChromeClient());
	    webView.loadUrl(BrokerConfig.tradeOptions.getTosUrl());
		
		//button event
		agreeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new TncFetchTask().execute();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateToHomeScreen();
				
			}
		});
	}
}
