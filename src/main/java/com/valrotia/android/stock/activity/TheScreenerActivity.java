/*
 * Builds the screener address from the configured base URL plus the stock extras, then loads it in
 * a JavaScript-enabled WebView with a loading client. The title shows the stock code. This screen
 * only resumes a paused idle timer and never starts one.
 */
package com.valrotia.android.stock.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.LoadingWebViewClient;
import com.valrotia.iTradeCIMB.stock.R;

/**
 * The external screener's page (configured theScreenerUrl) for one stock, opened from the stock
 * screen; the stock's details go to the page as query parameters named like the extras.
 */
public class TheScreenerActivity extends CustomWindow {
	private static final String[] STRING_EXTRAS = { "INFO_TYPE", "EXCHANGE_CODE", "SYMBOL_CODE", "STOCK_CODE", "INSTRUMENT" };

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_the_screener);

		Bundle extras = getIntent().getExtras();
		Uri.Builder url = Uri.parse(BrokerConfig.tradeOptions.getScreenerUrl()).buildUpon();
		if (extras != null) {
			// Only the string extras that are present are appended, so a missing one adds no
			// parameter; Uri.Builder encodes each value.
			for (String key : STRING_EXTRAS) {
				if (extras.get(key) != null)
					url.appendQueryParameter(key, String.valueOf(extras.get(key)));
			}
			// LOT_SIZE is appended even when absent, and then carries the text "null"; the CPF
			// flag defaults to false.
			url.appendQueryParameter("LOT_SIZE", String.valueOf(extras.get("LOT_SIZE")));
			url.appendQueryParameter("IS_PAYABLE_WITH_CPF", String.valueOf(extras.getBoolean("IS_PAYABLE_WITH_CPF", false)));
			titleText.setText(extras.getString("STOCK_CODE"));
		}
		iconImage.setImageResource(R.drawable.menuicon_stockinfo);

		ReferenceData.debugLog("Screener URL: " + url.build().toString());
		webView = (WebView) findViewById(R.id.wv_screener);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new LoadingWebViewClient(this));
		webView.loadUrl(url.build().toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes a timer that an idle timeout paused; with no timer, nothing happens.
		if (idleTimer != null && idleTimer.isPaused())
			idleTimer.unpause(false);
	}
}
