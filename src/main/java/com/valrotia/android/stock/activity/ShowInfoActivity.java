/*
 * Shows one of several information screens picked by the INFO_TYPE extra. Type 0 builds an about
 * page from broker config, types 1 to 4 fill a list of text lines, and types 5 and 6 load a
 * subscription web page. It also makes sure the shared PollingThread held by StockApplication
 * exists and registers itself as its listener. Poll results reach onResult and are posted through
 * messageHandler, whose handleMessage ends the session when the status is not "0". The lifecycle
 * methods pause and resume polling with the activity, and a locale change rebuilds the whole
 * screen when localization is enabled.
 */
package com.valrotia.android.stock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;
import java.util.Locale;

public class ShowInfoActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener, LocaleManager.LocaleListener {
	
	private TextView versionText;
	private ArrayAdapter<String> termsAdapter;
	private PollingThread pollingThread;
	
	private TableLayout keyFeaturesTable;
	private TextView requirementText;
	
	@Override
	public void onPortfolio(List<StockQuote> portfolio) {
	}
	
	@Override
	public void onResult(List<String> langItems) {
		// onResult does no UI work itself. It wraps the list in a Message, so the checks in
		// handleMessage run on the looper of the thread that built messageHandler, which is the
		// thread that constructed this activity.
		Message msg = messageHandler.obtainMessage();
		msg.obj = langItems;
		messageHandler.sendMessage(msg);
	}
	
	@Override 
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==ShowInfoActivity onLocaleChange listener fired");

		// recreate() runs onCreate again, so every text read through localeManager.getLocale() is
		// fetched again in the new language.
		recreate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
	
			// The listener is registered only when localization is on, while onDestroy removes it
			// every time.
			if(BrokerConfig.brokerConfig.isEnableLocalization()){
				localeManager.addListener(this);
				loadLanguage();
			}
			
			final Bundle extras = getIntent().getExtras();
			// getInt returns 0 when the key is absent, so a missing INFO_TYPE shows the About
			// screen.
			int infoType = extras.getInt("INFO_TYPE");
			boolean bLoginInfo = extras.getBoolean("FROM_LOGIN", false);
			
			if (bLoginInfo)
				menuButton.setVisibility(View.GONE);
			else
				menuButton.setVisibility(View.VISIBLE);
			
			BrokerConfig.isPriceVisible = true;
			
			// The codes are 0 for About, 1 to 4 for list screens and 5 or 6 for web pages. Any
			// other value builds no content in this method.
			if (infoType == 0) { // About
				titleText.setText(getResources().getString(R.string.settings_info_about));
				
				setContentView(R.layout.about);
				
				versionText = (TextView)findViewById(R.id.Version);
				versionText.setText(R.string.version_tag);
				
				TextView textview01 = (TextView) findViewById(R.id.app_intro);
				String introMsg = BrokerConfig.brokerConfig.getAppIntro(localeManager.getLocale());
				// With a null or blank intro, the view gets new full-width, wrap-content params
				// with zero margins, so the empty intro leaves no gap.
				if(introMsg == null || (introMsg !=null && introMsg.trim().length() == 0)){
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, 0, 0);
					textview01.setLayoutParams(layoutParams);
				}
				
				textview01.setText(introMsg);
				TextView textview02 = (TextView) findViewById(R.id.app_conclude);
				String concludeMsg = BrokerConfig.brokerConfig.getAppConclude(localeManager.getLocale());
				textview02.setText(concludeMsg);
				
				TextView tKeyFeatures = (TextView)findViewById(R.id.keyFeatures);
				tKeyFeatures.setText(BrokerConfig.brokerConfig.getKeyFeaturesTitle(localeManager.getLocale()));

				// add key features
				keyFeaturesTable = (TableLayout)findViewById(R.id.listKeyFeatures);
				// The table is cleared first, so after a rebuild it holds only the current
				// key-feature rows.
				keyFeaturesTable.removeAllViews();	// first, re-init the table
				View layoutItem;
				
				// The feature list is fetched from config again for the loop test and for each
				// row's text. Each row's id is its index, so three features give rows with ids 0,
				// 1 and 2.
				for(int i=0; i<BrokerConfig.brokerConfig.getKeyFeatures(localeManager.getLocale()).size(); i++){
					TableRow row = new TableRow(this);
					row.setId(i);
					row.setLayoutParams(new TableLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					row.setWeightSum(1);

					LayoutInflater li = getLayoutInflater();
					layoutItem = li.inflate(R.layout.list_item_1, null);
					TextView tv = (TextView) layoutItem.findViewById(R.id.tvItem);
					
					// If the inflated item has no tvItem, the row is still added, but with no
					// text.
					if (tv != null) 
						tv.setText(BrokerConfig.brokerConfig.getKeyFeatures(localeManager.getLocale()).get(i));
					
					row.addView(layoutItem);
					
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
			        		LayoutParams.WRAP_CONTENT);
					keyFeaturesTable.addView(row, params);
				}
				
				// add requirement
				requirementText = (TextView)findViewById(R.id.textrequirement);
				requirementText.setText(BrokerConfig.brokerConfig.getAppRequirement(localeManager.getLocale()));
				
				// The background image and the powered-by line are set only when trading is
				// disabled.
				if (!BrokerConfig.isTradeEnabled) {
					TextView tv = (TextView) findViewById(R.id.tvAboutPoweredBy);
	
					LinearLayout llAbout = (LinearLayout) findViewById(R.id.ll_about);
					llAbout.setBackgroundResource(BrokerConfig.brokerConfig.getBgImg());
					tv.setVisibility(BrokerConfig.brokerConfig.isShowPoweredByStatement() ? View.VISIBLE : View.GONE);
				}
				
			} else if (infoType == 1) { // Terms & Conditions
				
				// Types 1 to 4 share the terms_conditions layout and list_item_1 rows. They differ
				// only in the title, in whether tvTitle shows, and in which config list backs the
				// adapter.
				setContentView(R.layout.terms_conditions);
				
				titleText.setText(getResources().getString(R.string.terms_module_title));
				
				TextView tv = (TextView) findViewById(R.id.tvTitle);		

				tv.setVisibility(View.GONE);
				iconImage.setImageResource(BrokerConfig.brokerConfig.getStkInfoIconBgImg());
				
				// The list handed to the adapter sets the item count. getView then reads the text
				// again from config by position, for the current locale.
				termsAdapter = new ArrayAdapter<String>(this, R.layout.list_item_1, R.id.tvItem, BrokerConfig.brokerConfig.getTermsNConditions(localeManager.getLocale())){
					@Override
			    	public View getView(int position, View convertView, ViewGroup parent) {
			    		// A recycled row is reused as it is, and only its text is replaced.
			    		if (convertView == null) {
			    	        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	        convertView = li.inflate(R.layout.list_item_1, null);
			    	    }
			    		
			    		TextView tv = (TextView) convertView.findViewById(R.id.tvItem);
					
			    		if (tv != null) 
			    	        tv.setText(BrokerConfig.brokerConfig.getTermsNConditions(localeManager.getLocale()).get(position));
					
			    		return convertView;
			    	}
				};
				
				ListView lvTerms = (ListView) findViewById(R.id.lvTermsNConditions);
				lvTerms.setAdapter(termsAdapter);

			} else if (infoType == 2) { // Privacy Policy
				
				titleText.setText(getResources().getString(R.string.settings_info_privacy));
				
				setContentView(R.layout.terms_conditions);
				
				TextView tv = (TextView) findViewById(R.id.tvTitle);		

				tv.setVisibility(View.GONE);
				iconImage.setImageResource(BrokerConfig.brokerConfig.getStkInfoIconBgImg());
				
				termsAdapter = new ArrayAdapter<String>(this, R.layout.list_item_1, R.id.tvItem, BrokerConfig.brokerConfig.getPrivacyPolicy(localeManager.getLocale())){
					@Override
			    	public View getView(int position, View convertView, ViewGroup parent) {
			    		if (convertView == null) {
			    	        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	        convertView = li.inflate(R.layout.list_item_1, null);
			    	    }
			    		
			    		TextView tv = (TextView) convertView.findViewById(R.id.tvItem);
					
			    		if (tv != null) 
			    	        tv.setText(BrokerConfig.brokerConfig.getPrivacyPolicy(localeManager.getLocale()).get(position));
					
			    		return convertView;
			    	}
				};
				
				ListView lvTerms = (ListView) findViewById(R.id.lvTermsNConditions);
				lvTerms.setAdapter(termsAdapter);
				
			} else if (infoType == 3) { // Disclaimers of warranty
				
				titleText.setText(getResources().getString(R.string.settings_info_disclaimer));
				
				setContentView(R.layout.terms_conditions);
				
				iconImage.setImageResource(BrokerConfig.brokerConfig.getStkInfoIconBgImg());
				
				TextView tv = (TextView) findViewById(R.id.tvTitle);
				// Only the disclaimer screen keeps tvTitle visible, with the further_warranty
				// text.
				tv.setText(getResources().getString(R.string.further_warranty));
				
				termsAdapter = new ArrayAdapter<String>(this, R.layout.list_item_1, R.id.tvItem, BrokerConfig.brokerConfig.getDisclaimerOfWarranty(localeManager.getLocale())){
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							convertView = li.inflate(R.layout.list_item_1, null);
						}
						
						TextView tv = (TextView) convertView.findViewById(R.id.tvItem);
						
						if (tv != null) 
							tv.setText(BrokerConfig.brokerConfig.getDisclaimerOfWarranty(localeManager.getLocale()).get(position));
						
						return convertView;
					}
				};
				
				ListView lvTerms = (ListView) findViewById(R.id.lvTermsNConditions);
				lvTerms.setAdapter(termsAdapter);
				
			} else if (infoType == 4) { // Terms of Service
				
				titleText.setText(getResources().getString(R.string.settings_info_terms));
				
				setContentView(R.layout.terms_conditions);
				
				TextView tv = (TextView) findViewById(R.id.tvTitle);	
				tv.setVisibility(View.GONE);
				
				iconImage.setImageResource(BrokerConfig.brokerConfig.getStkInfoIconBgImg());
				
				termsAdapter = new ArrayAdapter<String>(this, R.layout.list_item_1, R.id.tvItem, BrokerConfig.brokerConfig.getTermsOfService(localeManager.getLocale())){
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							convertView = li.inflate(R.layout.list_item_1, null);
						}
						
						TextView tv = (TextView) convertView.findViewById(R.id.tvItem);
						
						if (tv != null) 
							tv.setText(BrokerConfig.brokerConfig.getTermsOfService(localeManager.getLocale()).get(position));
						
						return convertView;
					}
				};
				
				ListView lvTerms = (ListView) findViewById(R.id.lvTermsNConditions);
				lvTerms.setAdapter(termsAdapter);
			} else if (infoType == 5) { // LMS Subscribe Services
				
				titleText.setText(getResources().getString(R.string.settings_info_subcr_services));
				
				setContentView(R.layout.subscription_service_webview);
				
				WebView lmsPage = (WebView) this.findViewById(R.id.webSubscriptionService);
				// The query is built by plain concatenation, so a missing USER_NAME becomes the
				// text "null". The result has the shape of the URL followed by
				// ?identifier=…&sponsor=…&prod=…&showallsubsp=1.
				lmsPage.loadUrl(BrokerConfig.brokerConfig.getLmsSubscriptionUrl() +
						"?identifier=" + prefs.getString("USER_NAME", null) + 
						"&sponsor="+BrokerConfig.brokerConfig.getLmsSponsor()+
						"&prod="+BrokerConfig.brokerConfig.getLmsProduct()+
						"&showallsubsp="+ 1);
								
				// On this screen the menu button closes the page and opens LoginActivity instead.
				menuButton.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						
			        	Intent i = new Intent();
			        	i.setClass(ShowInfoActivity.this, LoginActivity.class);
			        	
			        	startActivity(i);						
					}
				});
				
			} else if (infoType ==6) { // LMS Subscription Status
				
				titleText.setText(getResources().getString(R.string.settings_info_subcr_status));
				
				setContentView(R.layout.subscription_service_webview);
				
				WebView lmsPage = (WebView) this.findViewById(R.id.webSubscriptionService);
				lmsPage.loadUrl(BrokerConfig.brokerConfig.getLmsSubscriptionStatusUrl() +
						"?identifier=" + prefs.getString("USER_NAME", null) + 
						"&sponsor="+BrokerConfig.brokerConfig.getLmsSponsor()+
						"&prod="+BrokerConfig.brokerConfig.getLmsProduct()+
						"&showallsubsp="+ 1);
			}
						
			// This runs after every branch, so it replaces any icon a branch set earlier.
			iconImage.setImageResource(BrokerConfig.brokerConfig.getAccSettingIconBgImg());
			
			// The polling thread lives in StockApplication, so all activities share one instance,
			// and a new one is made only when none is stored.
			pollingThread = ((StockApplication)this.getApplication()).getRefreshThread();
		
			if (pollingThread == null) { // start one
				// While logging out, the activity closes without starting a new thread.
				if (BrokerConfig.loggingOut) {
					finish();
				} else {
					pollingThread = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));	
					// The encryption key is set before start(), so the thread has it from its
					// first poll.
					if(BrokerConfig.brokerConfig.isAesEncryption()){
						pollingThread.setUserParamBytes(BrokerConfig.encryptionKey);
					}
					pollingThread.start();					
					((StockApplication)this.getApplication()).setRefreshThread(pollingThread);
				}
			}
			
			// This covers both a thread that already existed and one just created.
			if (pollingThread != null)
				pollingThread.setListener(this);
			
		} catch (Exception e) {
	        e.printStackTrace();
		}
	}
	
    // a status other than "0" ends the session
    final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// The list must hold at least three entries. Index 2 is the status and index 1 is the
        	// message shown in the dialog. For example, ["a", "Session ended", "1"] shows "Session
        	// ended", and a status of "0" or a shorter list does nothing.
        	List<String> sessionInfo = (List<String>)msg.obj;

        	if(sessionInfo != null && sessionInfo.size() > 2){
        		if(!sessionInfo.get(2).equals("0")){
					// The menu is dismissed and the background work stopped before the dialog
					// opens. The dialog is skipped if the activity is already finishing.
					if(menuManager.isShowing()){
						menuManager.dismiss();
					}
					if(pollingThread != null){
						pollingThread.stopPolling();
					}
					ReferenceData.shutdownWorkers();
					if(!isFinishing()) showSessionExpiredDialog(sessionInfo.get(1));
        		}
        	}
        }
    };
	
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			if (menuManager.isShowing()){
				menuManager.dismiss();
			}
			
			localeManager.removeListener(this);
		} catch (Exception e) {
	        e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		try {
			super.onPause();
			// Polling stops while the screen is not in the foreground.
			if (pollingThread != null)
				pollingThread.pause();
		} catch (Exception e) {
	        e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();
			appContext = this;
	        
	        if (idleTimer != null && idleTimer.isPaused())
	        	idleTimer.unpause(false);
			
			// The listener is registered again before resumePolling, so results after resuming
			// come back to this activity.
			if (pollingThread != null && pollingThread.isPaused()) {
				pollingThread.setListener(this);

				pollingThread.resumePolling();
			}
		} catch (Exception e) {
	        e.printStackTrace();
		}
	}
	
}
