/*
 * Shows the configured stock alert disclaimer text. When the user agrees, it turns quotes on and
 * replaces itself with StockAlertActivity. It registers for locale changes only when localization
 * is enabled, recreates itself on a change and unregisters in onDestroy.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.Locale;

public class StockAlertDisclaimerActivity extends CustomWindow implements LocaleManager.LocaleListener {
	
    private TextView disclaimerText;
    private Button agreeButton;

	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==StockAlertDisclaimerActivity onLocaleChange listener fired");
		recreate();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if (BrokerConfig.tradeOptions.isEnableLocalization()) {
			localeManager.addListener(this);
			loadLanguage();
		}

        this.setContentView(R.layout.stock_alert_disclaimer);
        titleText.setText(getResources().getString(R.string.stock_alert_disclaimer_module_title));
        iconImage.setImageResource(R.drawable.disclaimer);

        disclaimerText = (TextView)this.findViewById(R.id.txtStkAlertDisclaimer);
        agreeButton = (Button)this.findViewById(R.id.btnAgreeStkAlertDisclaimer);
        disclaimerText.setText(BrokerConfig.tradeOptions.getStkAlertDisclaimer());
       	
        agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isQuoteEnabled is a shared static flag, so setting it here affects every screen
				// that reads it, not only the alert page.
				BrokerConfig.isQuoteEnabled = true;
				Intent changePageIntent = new Intent();
				changePageIntent.setClass(StockAlertDisclaimerActivity.this, StockAlertActivity.class);
				startActivity(changePageIntent);
				// Finishing after starting the alert page keeps the disclaimer off the back stack,
				// so back from StockAlertActivity doesn't return here.
				StockAlertDisclaimerActivity.this.finish();
			}
		});
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
		if (localeManager != null) {
			localeManager.removeListener(this);
		}
    }
}
