/*
 * Shows the broker's terms and conditions for the current locale as a list with an agree button.
 * Two intent extras steer it: FROM_LOGIN hides the menu button, and IS_PROCEED_TOUCHID makes
 * agreeing open ActivateTouchIDActivity instead of closing this screen. It registers for locale
 * changes when localization is enabled, recreates itself on a change and unregisters in onDestroy.
 */
package com.valrotia.android.stock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Locale;

public class TermsActivity extends CustomWindow implements LocaleManager.LocaleListener {

	
	private ArrayList<String> termsList = new ArrayList<String>();
	private ArrayAdapter<String> termsAdapter;

	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==TermsActivity onLocaleChange listener fired");
		recreate();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if (BrokerConfig.tradeOptions.isEnableLocalization()) {
			localeManager.addListener(this);
			loadLanguage();
		}

        this.setContentView(R.layout.terms_conditions);
        titleText.setText(getResources().getString(R.string.terms_n_conditions_title));
        iconImage.setImageResource(R.drawable.menuicon_acc_setting);
        
        Bundle extras = getIntent().getExtras();
    	// getExtras is used without a null check, so callers must start this activity with an
    	// extras bundle.
    	boolean fromLogin = extras.getBoolean("FROM_LOGIN", false);
    	
    	if (fromLogin) {
    		menuButton.setVisibility(View.GONE);
    	} else {
    		menuButton.setVisibility(View.VISIBLE);
    	}
    	
    	// Declared final so the click listener below can read it.
    	final boolean isProceedTouchId = extras.getBoolean("IS_PROCEED_TOUCHID", false);
    	
    	final Button agreeButton = (Button) findViewById(R.id.btnAgreeTerms);
    	
		// The terms are fetched for localeManager's current locale, so a recreate after a locale
		// change shows them in the new language.
		termsList = BrokerConfig.tradeOptions.getTermsNConditions(localeManager.getLocale());
		TextView txvTitle = (TextView)findViewById(R.id.tvTitle);
		txvTitle.setVisibility(View.GONE);
		
		termsAdapter = new ArrayAdapter<String>(this, 
				R.layout.list_item_1, R.id.tvItem, termsList) {
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	            // A row passed back by the list view is reused; only new rows are inflated.
	            if (convertView == null) {
	                LayoutInflater inflater = (LayoutInflater) 
	                			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(R.layout.list_item_1, null);
	            }

	            TextView tv = (TextView) convertView.findViewById(R.id.tvItem);
	        	if (tv != null) {
	        		// Reads termsList, the same list given to the adapter, so position indexes the
	        		// items shown.
	        		tv.setText(termsList.get(position));
	    	    }
	        	
	            return convertView;
	    	}
		};
		
        ListView lv = (ListView) findViewById(R.id.lvTermsNConditions);
        lv.setAdapter(termsAdapter);
        
    	agreeButton.setVisibility(View.VISIBLE);
    	agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In the Touch ID flow, agreeing opens the activation screen and leaves this one
				// on the back stack; otherwise agreeing just closes it.
				if (isProceedTouchId) {
					Intent intent = new Intent();
					intent.setClass(TermsActivity.this, ActivateTouchIDActivity.class);
					startActivity(intent);
				} else {
					finish();
				}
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
