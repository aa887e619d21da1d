/*
 * Shows the broker's announcement page in a WebView and keeps a progress dialog up while the page
 * loads. When opened with FROM_LOGIN set to true, the menu button is hidden. With localization
 * enabled, the screen registers for locale changes, recreates itself when one happens, and
 * unregisters in onDestroy.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.Locale;

public class AnnouncementActivity extends CustomWindow implements LocaleManager.LocaleListener{

	WebView webView;
	ProgressDialog progressDialog;

	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==AnnouncementActivity onLocaleChange listener fired");
		recreate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);
		if(BrokerConfig.tradeOptions.isEnableLocalization()){
			localeManager.addListener(this);
			loadLanguage();
		}
		setContentView(R.layout.announcement);
		titleText.setText(getResources().getString(R.string.announcement_module_title));
		iconImage.setImageResource(BrokerConfig.tradeOptions.getAnnouncementIconBgImg());

		if(getIntent()!=null){
			// FROM_LOGIN defaults to false, so the menu stays visible unless the caller sets it.
			fromLogin = getIntent().getExtras().getBoolean("FROM_LOGIN",false);

			if(fromLogin){
				menuButton.setVisibility(View.INVISIBLE);
			}
		}

		webView = (WebView)findViewById(R.id.webview); 
		progressDialog = new ProgressDialog(this);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress)
			{
				// Every progress callback shows the dialog again, and it is dismissed only when
				// progress reaches 100.
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing()){
					progressDialog.show();
				}
				if(progress == 100){
					if(progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});

		// load URL
		webView.loadUrl(BrokerConfig.tradeOptions.getAnnouncementUrl());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(localeManager != null){
			localeManager.removeListener(this);
		}
	}
}
