/*
 * Shows the exchange-rate web page in the user's language inside a WebView with JavaScript enabled
 * and a loading client. It registers for locale changes only when localization is enabled,
 * rebuilds itself on a change and unregisters on destroy.
 */
package com.valrotia.android.stock.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.LoadingWebViewClient;
import com.valrotia.android.stock.model.LanguageEntry;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.Locale;

public class ExchangeRateActivity extends CustomWindow implements LocaleManager.LocaleListener {
    
    private WebView webView;
    
    @Override
    public void onLocaleChanged(Locale newLocale) {
        // Recreating the activity rebuilds the URL so the page reloads in the new language.
        recreate();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        if (BrokerConfig.tradeOptions.isEnableLocalization()) {
            localeManager.addListener(this);
            loadLanguage();
        }
        
        titleText.setText(getResources().getString(R.string.settings_exchg_rate_title));
        iconImage.setImageResource(R.drawable.menuicon_curr_exchg);
        setContentView(R.layout.activity_exchange_rate);
        
        String lang = LanguageEntry.getCodeForLocale(localeManager.getLocale());
         
        // The language goes into the query string, with "zh" replaced by "cn"; a zh locale appends
        // "?lang=cn&color=w" to the configured URL.
        if (lang.equalsIgnoreCase("zh")) {
            lang = "cn";
            
        }

        String sbUrl = BrokerConfig.tradeOptions.getExchgRateUrl() + "?lang=" + lang + "&color=w";
        
        ReferenceData.debugLog("ExchangeRate URL: " + sbUrl);
        
        webView = (WebView) findViewById(R.id.wv_exchg_rate);        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoadingWebViewClient(this));
        webView.loadUrl(sbUrl);
        
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        if (localeManager != null) {
            localeManager.removeListener(this);
        }
    }
    
}
