/*
 * Builds the account settings screen from several short lists and rows whose visibility follows
 * BrokerConfig switches, and routes every row click through openSettingItem, which launches a
 * sub-screen, opens a URL or shows a choice dialog. The screen also attaches to the application's
 * shared PollingThread, creating and registering one if none exists. Its results come in through
 * onResult, which hands them to messageHandler so that a logout response can stop polling and show
 * the session-expired dialog. Refresh-rate and language choices are written to the shared
 * preferences: the rate is also pushed to the session's PortfolioThread, while a language change
 * reloads resources and recreates the activity. Polling is paused in onPause and resumed in
 * onResume, with this activity as listener again.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.LanguageEntry;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnResultListener to receive polling results and PortfolioListener, whose callback
 * does nothing on this screen.
 */
public class SettingsActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener
{
	////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////
	
	public static final int[] refreshRateValues = {0, 5, 30, 60};
	
	////////////////////////////////////////////////////////////////////////////////
	// Instance variables
	////////////////////////////////////////////////////////////////////////////////
	
	private String[] passwordTitles;
	/**
	 * Title and subtitle arrays are filled in pairs in onCreate and read by the same index, so
	 * each subtitle array must be as long as its title array. infoTitles is also read by position
	 * in the info list's click handler to tell which item was clicked.
	 */
	private String[] passwordSubtitles;
	private String[] pinTitles;
	private String[] pinSubtitles;
	private String[] refreshTitles;
	private String[] refreshSubtitles;
	private String[] infoTitles;
	private String[] infoSubtitles;
	private String[] tradePrefTitles;
	private String[] tradePrefSubtitles;
	private String[] viewPrefTitles;
	private String[] viewPrefSubtitles;
	/**
	 * Kept as a field so the confirmation dialog in openSettingItem can hide this row right after
	 * the stored credentials are cleared.
	 */
	private LinearLayout touchIdLayout;

	private PollingThread streamClient;		//Live Streaming thread
	
	/**
	 * Filled each time the language dialog opens and read by changeLanguage with the chosen index,
	 * so changeLanguage can only run after that dialog has loaded these arrays.
	 */
	private String[] languageCodes;
	private String[] languageNames;
	/**
	 * Keeps the last matched language across dialog openings. When the stored code matches none of
	 * the codes, the old index is passed as the checked item, or -1 (nothing checked) the first
	 * time.
	 */
	private int selectedLanguageIndex = -1;
	
	/**
	 * Row layout shared by every list. Each row binds a title and a subtitle, and the refresh row
	 * also binds an icon.
	 */
	private int itemLayoutId = R.layout.settings_list_item;
	
	////////////////////////////////////////////////////////////////////////////////
	// Event handlers
	////////////////////////////////////////////////////////////////////////////////
	
	private void openSettingItem(int which) {
        // Maps an item code to its action. Codes 0 and 1 open ChangePasswordActivity with
        // PASSWORD_TYPE 0 or 1, 2 opens the forgot-PIN screen and 3 the refresh dialog. Codes 4 to
        // 7, 10 and 11 open information pages, 8 and 9 the preference screens, 13 push
        // notifications, 14 removal of the stored pre-login credentials and 15 the language
        // dialog; any other code does nothing. Codes are independent of list positions, because
        // each list translates its own click position. Exceptions are printed and swallowed,
        // leaving the user on this screen.
        try{
			Intent intent = new Intent();

			switch (which) {
				case 0 :
					intent.putExtra("PASSWORD_TYPE", 0);
					intent.setClass(this, ChangePasswordActivity.class);
					startActivity(intent);
					break;

				case 1:
					intent.putExtra("PASSWORD_TYPE", 1);
					intent.setClass(this, ChangePasswordActivity.class);
					startActivity(intent);
					break;

				case 2:
					intent.setClass(this, ForgetPinActivity.class);
					startActivity(intent);
					break;

				case 3:
					String[] refreshRates = {getResources().getString(R.string.settings_refresh_rate_no),
							getResources().getString(R.string.settings_refresh_rate_5sec),
							getResources().getString(R.string.settings_refresh_rate_30sec),
							getResources().getString(R.string.settings_refresh_rate_60sec)};

					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(getResources().getString(R.string.settings_refresh_rate_dialog_title));

					// With nothing stored the rate defaults to 5, which is index 1 in
					// refreshRateValues, so that option starts checked. A stored value that is not
					// in the array leaves checkedItem at -1, so no option is checked.
					int currentRate = prefs.getInt("REFRESH_RATE", 5);
					int checkedItem = -1;

					// Find which item to check
					for (int i = 0; i < refreshRateValues.length; i++) {
						if (currentRate == refreshRateValues[i]) {
							checkedItem = i;
							break;
						}
					}

					builder.setSingleChoiceItems(refreshRates, checkedItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int index) {
							// Every user action on this screen resets the idle timeout, except
							// while the idle dialog is already showing.
							if (idleTimer != null && !idleDialogShowing) {
								idleTimer.resetTimeout();
							}

							SharedPreferences.Editor editor = prefs.edit();
							// The dialog index lines up with refreshRateValues, so picking the
							// third label stores 30 (index 2).
							editor.putInt("REFRESH_RATE", refreshRateValues[index]);
							editor.commit();
							dialog.dismiss();

							// Sync refresh rate
							PortfolioThread portfolioThread = ((StockApplication) getApplication()).getSession();
							if (portfolioThread != null) {
								// The new rate goes to the running session at once; with no
								// session, only the stored preference changes.
								portfolioThread.setInterval(refreshRateValues[index]);
							}
						}
					});

					AlertDialog alert = builder.create();
					// Showing a dialog on an activity whose window is going away can fail, so each
					// dialog here is shown only while the activity is not finishing.
					if (!isFinishing()) {
						alert.show();
					}
					break;

				case 4:
					// Get URL from config
					String aboutUrl = BrokerConfig.tradeOptions.getAboutUrl();

					// Open system browser if URL is present, else show in-app webview
					if (aboutUrl != null && aboutUrl.trim().length() > 0) {
						openUrl(aboutUrl);
					} else {
						intent.putExtra("INFO_TYPE", 0);
						intent.setClass(this, ShowInfoActivity.class);
						startActivity(intent);
					}
					break;

				case 5:
					// Get URL from config
					String termsUrl = BrokerConfig.tradeOptions.getTosUrl();

					// Open system browser if URL is present, else show in-app webview
					if (termsUrl != null && termsUrl.trim().length() > 0) {
						openUrl(termsUrl);
					} else {
						intent.putExtra("INFO_TYPE", 4);
						intent.setClass(this, ShowInfoActivity.class);
						startActivity(intent);
					}
					break;

				case 6:
					// Get URL from config
					String privacyUrl = BrokerConfig.tradeOptions.getPpUrl();

					// Open system browser if URL is present, else show in-app webview
					if (privacyUrl != null && privacyUrl.trim().length() > 0) {
						openUrl(privacyUrl);
					} else {
						intent.putExtra("INFO_TYPE", 2);
						intent.setClass(this, ShowInfoActivity.class);
						startActivity(intent);
					}
					break;

				case 7:
					// Get URL from config
					String disclaimerUrl = BrokerConfig.tradeOptions.getDwUrl();

					// Open system browser if URL is present, else show in-app webview
					if (disclaimerUrl != null && disclaimerUrl.trim().length() > 0) {
						openUrl(disclaimerUrl);
					} else {
						intent.putExtra("INFO_TYPE", 3);
						intent.setClass(this, ShowInfoActivity.class);
						startActivity(intent);
					}
					break;

				case 8:
					intent.setClass(this, TradePreferenceActivity.class);
					startActivity(intent);
					break;

				case 9:
					intent.setClass(this, ViewPreferenceActivity.class);
					startActivity(intent);
					break;

				case 10:
					// Only this case also passes PreviousClass, naming this activity to
					// ShowInfoActivity.
					intent.putExtra("PreviousClass", "SettingsActivity");
					intent.putExtra("INFO_TYPE", 5);
					intent.setClass(this, ShowInfoActivity.class);
					startActivity(intent);
					break;

				case 11:
					intent.putExtra("INFO_TYPE", 6);
					intent.setClass(this, ShowInfoActivity.class);
					startActivity(intent);
					break;

				case 13:
					Intent i = new Intent();
					i.setClass(SettingsActivity.this, SettingsPushNotiActivity.class);
					startActivity(i);
					break;

				case 14:
					AlertDialog.Builder cancelAlert = new AlertDialog.Builder(this);
					cancelAlert.setMessage(getResources().getString(R.string.deactivate_touchid_confirmation))
							.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									SharedPreferences.Editor editor = prefs.edit();
									// Removing all four keys also clears the flag that onCreate
									// checks before showing this row, so the row stays hidden on
									// later visits; hiding touchIdLayout updates the current
									// screen immediately.
									editor.remove("isPreLoginValidated");
									editor.remove("EncryptedPassword");
									editor.remove("EncryptedPasswordIV");
									editor.remove("TOUCHID_USERNAME");
									editor.commit();
									touchIdLayout.setVisibility(View.GONE);
									Toast.makeText(SettingsActivity.this, getResources().getString(R.string.deactivate_touchid_success_msg), Toast.LENGTH_LONG).show();
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog cancelTradeDialog = cancelAlert.create();
					if (!isFinishing()) {
						cancelTradeDialog.show();
					}
					break;

				case 15:
					languageCodes = LanguageEntry.getAllCodes();
					languageNames = LanguageEntry.getAllNames();
					// Falls back to BrokerConfig.languageSetting when no code is stored. The
					// comparison ignores case, so a stored code in a different case still selects
					// its entry.
					String currentCode = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
					
					// Find which code to check
					for (int j = 0; j < languageCodes.length; j++) {
						if (currentCode.equalsIgnoreCase(languageCodes[j])) {
							selectedLanguageIndex = j;
							break;
						}
					}
					
					AlertDialog.Builder langAlert = new AlertDialog.Builder(this);
					langAlert.setTitle(getResources().getString(R.string.language_dialog_title));
					langAlert.setSingleChoiceItems(languageNames, selectedLanguageIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The index points into languageNames, and the code at the same index
							// in languageCodes is the one saved, so the two arrays from
							// LanguageEntry must be in the same order.
							changeLanguage(which);
							dialog.dismiss();
						}
					});
					AlertDialog langDialog = langAlert.create();
					if (!isFinishing()) {
						langDialog.show();
					}
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}	
	
	// Open URL in System Browser
	private void openUrl(String url) {
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			url = "http://" + url;
		}
		
		Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(ii);
	}
	
	/**
	 * Saves the code chosen in the language dialog, reloads the language through
	 * CustomWindow.loadLanguage and recreates the activity, so onCreate runs again and rebuilds
	 * every label. That dialog is only reachable with localization enabled, so the new onCreate
	 * also calls loadLanguage.
	 */
	private void changeLanguage(int which) {
		// Update language preference
		ReferenceData.debugLog("updateLanguage "+ languageCodes[which]);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LANGUAGE_CODE", languageCodes[which]);
		editor.commit();

		// Update and recreate the current activity
		super.loadLanguage();
		recreate();
	}
	
	@Override
	public void onResult(List<String> resultData) {
		// Results arrive through PollingThread's listener callback. Instead of touching views
		// here, the list is passed as the message object and handled by messageHandler on the
		// thread the handler was created on.
		Message message = messageHandler.obtainMessage();
		message.obj = resultData;
		messageHandler.sendMessage(message);
		
	}

	/**
	 * Required by PortfolioListener; portfolio updates need no handling on this screen.
	 */
	@Override
	public void onPortfolio(List<StockQuote> portfolio) {
		
	}

    /**
     * Created with the no-argument constructor while the activity is being built, so it binds to
     * that thread's looper and handleMessage runs there.
     */
    final Handler messageHandler = new Handler() {
    	@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<String> result = (List<String>) msg.obj;		//Checking for the result from live streaming
			// The list needs at least three entries: index 2 holds the status and index 1 the text
			// for the dialog. Null or shorter lists, and a status of "0", are ignored. Any other
			// status is treated as a logout: the menu closes, polling stops, shared workers shut
			// down, and then the session-expired dialog appears.
			if (result != null && result.size() > 2) {
				if (!result.get(2).equals("0")) {				//If successfully received the logout response 
					if (menuManager.isShowing()) {
						menuManager.dismiss();
					}
					if (streamClient != null) {
						streamClient.stopPolling();			//Stop live streaming thread
					}
					ReferenceData.shutdownWorkers();

					if(!isFinishing()) showSessionExpiredDialog(result.get(1));
				}
			}
		};
	};
	
	////////////////////////////////////////////////////////////////////////////////
	// Life cycle
	////////////////////////////////////////////////////////////////////////////////
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			// Loading the language after super.onCreate but before setContentView lets the layout
			// inflate with the selected language's strings.
			super.onCreate(savedInstanceState);

			if (BrokerConfig.tradeOptions.isEnableLocalization()) {
				loadLanguage();
			}

			BrokerConfig.isPriceVisible = true;

			// Each list gets a fixed height of its row count times rowHeight, so all of its rows
			// are laid out inside the screen. For example, if toPixels returns 116 for 58, a
			// three-row list is 348 pixels tall.
			int rowHeight = Math.round(N2nUtil.toPixels(58.0F, this));

			setContentView(R.layout.account_settings_2);

			// The polling thread lives on the application object so other screens can share it.
			// One is created here only when none exists and the app is not logging out. It is
			// built from the stored USER_NAME and ATP_USER_PARAM, given the encryption key when
			// AES is on, started, and then registered on the application.
			streamClient = ((StockApplication)getApplication()).getRefreshThread();

			if(streamClient == null) {
				String userName = prefs.getString("USER_NAME", "");
				String atpUserParam = prefs.getString("ATP_USER_PARAM", "");

				if(BrokerConfig.loggingOut){
					finish();
				}else{
					streamClient = new PollingThread(userName, atpUserParam);
					if (BrokerConfig.tradeOptions.isAesEncryption()) streamClient.setUserParamBytes (BrokerConfig.encryptionKey);
					streamClient.start();

					((StockApplication) getApplication()).setRefreshThread(streamClient);
				}
			}

			// Makes this activity the receiver of polling results, whether the thread was reused
			// or just created.
			streamClient.setListener(this);
			
			// Initialize titlebar
			titleText.setText(getResources().getString(R.string.settings_module_title));
			iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());
			
			// Set up changing password items
			passwordTitles = new String[] {getResources().getString(R.string.settings_change_passwd_title)};
			passwordSubtitles = new String[] {getResources().getString(R.string.settings_change_passwd_sub_title)};
			pinTitles = new String[] {getResources().getString(R.string.settings_change_pin_title), getResources().getString(R.string.settings_forgot_pin_title)};
			pinSubtitles = new String[] {getResources().getString(R.string.settings_change_pin_sub_title), getResources().getString(R.string.settings_forgot_pin_sub_title)};

			// Set up refresh rate items
			refreshTitles = new String[] {getResources().getString(R.string.settings_refresh_rate_title)};
			refreshSubtitles = new String[] {getResources().getString(R.string.settings_refresh_rate_sub_title)};
			
			// Set up information items
			infoTitles = new String[] {getResources().getString(R.string.settings_info_about), 
				getResources().getString(R.string.settings_info_terms), getResources().getString(R.string.settings_info_privacy), 
				getResources().getString(R.string.settings_info_disclaimer), getResources().getString(R.string.settings_info_subcr_services), getResources().getString(R.string.settings_info_subcr_status)};
			infoSubtitles = new String[] {getResources().getString(R.string.settings_info_about_sub), 
					getResources().getString(R.string.settings_info_terms_sub), getResources().getString(R.string.settings_info_privacy_sub), 
					getResources().getString(R.string.settings_info_disclaimer_sub), getResources().getString(R.string.settings_info_subcr_services_sub), getResources().getString(R.string.settings_info_subcr_status_sub)};
			
			tradePrefTitles = new String[]{getResources().getString(R.string.settings_trade_pref_title)};
			tradePrefSubtitles = new String[]{getResources().getString(R.string.settings_trade_pref_sub_title)};
			
			viewPrefTitles = new String[]{getResources().getString(R.string.settings_view_pref_title)};
			viewPrefSubtitles = new String[]{getResources().getString(R.string.settings_view_pref_sub_title)};
			
			// Populate list
			String[] paramString = new String[] {"title", "subtitle"};
			int[] paramInt = new int[] {R.id.titleLabel, R.id.subtitleLabel};
			ListView listView;
			SimpleAdapter adapter;
			
			// Password
			listView = (ListView) findViewById(R.id.passwordList);
			List<Map<String, String>> passwordData = new ArrayList<Map<String, String>>();
			// Rows are appended in a fixed order: change password, then change PIN and forgot PIN,
			// which the shifted switch in the click handler relies on. If both features are off,
			// the list is empty, gets zero height and its heading is hidden.
			if (BrokerConfig.tradeOptions.isPasswordEnabled()){
				for (int j = 0; j < passwordTitles.length; j++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", passwordTitles[j]);
					map.put("subtitle", passwordSubtitles[j]);
					passwordData.add(map);
				}
			}
			if (BrokerConfig.tradeOptions.isPinFeaturesEnabled()){
				for (int j = 0; j < pinTitles.length; j++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", pinTitles[j]);
					map.put("subtitle", pinSubtitles[j]);
					passwordData.add(map);
				}
			}
			
			((TextView)findViewById(R.id.tvPwdPinTitle)).setVisibility((passwordData.size() == 0) ? View.GONE : View.VISIBLE);
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, passwordData.size() * rowHeight));
			adapter = new SimpleAdapter(this, passwordData, itemLayoutId, paramString, paramInt);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					boolean flag = false;
					// The position indexes passwordData, which holds the password row only when
					// change-password is enabled. With it off, position 0 is the change-PIN row,
					// so the position is shifted by one to reach item 1.
					switch(BrokerConfig.tradeOptions.isPasswordEnabled() ? arg2 : arg2 + 1) {
						case 0:
							openSettingItem(0);
							flag = true;
							break;
						case 1:
							openSettingItem(1);
							flag = true;
							break;
						case 2:
							openSettingItem(2);
							flag = true;
							break;
							default:
								break;
					}
					// The idle timer is reset only when a case matched, which covers every row
					// this list can hold.
					if (flag) {
						if (idleTimer != null && !idleDialogShowing) {
							idleTimer.resetTimeout();
						}
					}
				}
			});
			
			//Push Notification Setting
			LinearLayout ll_push_notification = (LinearLayout)findViewById(R.id.ll_push_notification);
			// The row gets a click listener only when push notifications are enabled globally and
			// stock alerts are on; otherwise the whole push-notification section is hidden.
			if (!BrokerConfig.pushNotificationDisabled && BrokerConfig.tradeOptions.isStockAlertEnabled()){
				LinearLayout ll_row_push_noti = (LinearLayout)findViewById(R.id.ll_row_push_notification);
				ll_row_push_noti.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						if (idleTimer != null && !idleDialogShowing) {
							idleTimer.resetTimeout();
						}
						openSettingItem(13);
					}
				});
				
			}else{
				ll_push_notification.setVisibility(View.GONE);
			}
			
			//TouchID 
			boolean isValidated = prefs.getBoolean("isPreLoginValidated", false);
			
			touchIdLayout = (LinearLayout)findViewById(R.id.ll_touchid);
			// The row appears only when the feature is enabled and the isPreLoginValidated
			// preference is set.
			if (BrokerConfig.tradeOptions.isTouchIdEnabled() && isValidated) {
				LinearLayout ll_row_touchid = (LinearLayout)findViewById(R.id.ll_row_touchid);
				ll_row_touchid.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						if (idleTimer != null && !idleDialogShowing) {
							idleTimer.resetTimeout();
						}
						openSettingItem(14);
					}
				});

			}else{
				touchIdLayout.setVisibility(View.GONE);
			}
			
			// Refresh rate
			String[] paramString2 = new String[] {"title", "subtitle", "iconImage"};
			int[] paramInt2 = new int[] {R.id.titleLabel, R.id.subtitleLabel, R.id.iconImage};
			
			listView = (ListView) findViewById(R.id.refreshList);
			List<Map<String, Object>> refreshData = new ArrayList<Map<String, Object>>();
			
			for (int j = 0; j < refreshTitles.length; j++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", refreshTitles[j]);
				map.put("subtitle", refreshSubtitles[j]);
				// Unlike the other lists, this row binds a third key, iconImage, so the dropdown
				// icon is drawn in the row.
				map.put("iconImage", R.drawable.dropdown_icon);
				refreshData.add(map);
			}
			
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, refreshData.size() * rowHeight));
			adapter = new SimpleAdapter(this, refreshData, itemLayoutId, paramString2, paramInt2);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					openSettingItem(3);
				}
			});
			
			// Information
			listView = (ListView) findViewById(R.id.infoList);
			List<Map<String, String>> infoData = new ArrayList<Map<String, String>>();
			List<Map<String, String>> tmp = null;
			boolean isVisible = true;
			
			for (int i = 0; i < infoTitles.length; i++){
				isVisible = true;
				// Each info item after the first is kept only when it has content. Terms, privacy
				// and disclaimer need either in-app text from tradeOptions or a non-blank URL; the
				// two subscription items need a non-blank URL. For example, no terms text and a
				// URL made of spaces hides item 1.
				switch(i){
					case 0 : 
						isVisible = true;
						break;
					case 1 : 
						if (BrokerConfig.tradeOptions.getTermsOfService().size() == 0
								&& (BrokerConfig.tradeOptions.getTosUrl() == null
								|| BrokerConfig.tradeOptions.getTosUrl() != null
								&& BrokerConfig.tradeOptions.getTosUrl().trim().length() == 0))
							isVisible = false;
						break;
					case 2 :
						if (BrokerConfig.tradeOptions.getPrivacyPolicy().size() == 0
								&& (BrokerConfig.tradeOptions.getPpUrl() == null
								|| BrokerConfig.tradeOptions.getPpUrl() != null
								&& BrokerConfig.tradeOptions.getPpUrl().trim().length() == 0))
							isVisible = false;
						break;
					case 3 :
						if (BrokerConfig.tradeOptions.getDisclaimerOfWarranty().size() == 0
								&& (BrokerConfig.tradeOptions.getDwUrl() == null
								|| BrokerConfig.tradeOptions.getDwUrl() != null
								&& BrokerConfig.tradeOptions.getDwUrl().trim().length() == 0))
							isVisible = false;
						break;
					case 4 :
						if (BrokerConfig.tradeOptions.getLmsSubscriptionUrl() == null
								|| BrokerConfig.tradeOptions.getLmsSubscriptionUrl() != null
								&& BrokerConfig.tradeOptions.getLmsSubscriptionUrl().trim().length() == 0)
							isVisible = false;
						break;
					case 5 :
						if (BrokerConfig.tradeOptions.getLmsSubscriptionStatusUrl() == null
								|| BrokerConfig.tradeOptions.getLmsSubscriptionStatusUrl() != null
								&& BrokerConfig.tradeOptions.getLmsSubscriptionStatusUrl().trim().length() == 0)
							isVisible = false;
						break;
					default : break;
				}
				if( isVisible ) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", infoTitles[i]);
					map.put("subtitle", infoSubtitles[i]);
					infoData.add(map);
				}
			}
			
			adapter = new SimpleAdapter(this, infoData, itemLayoutId, paramString, paramInt);
			// Keep a copy of the visible rows to map clicks back to items
			tmp = new ArrayList<Map<String,String>>();
			tmp.addAll(infoData);
			
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, infoData.size() * rowHeight));
			listView.setAdapter(adapter);
			
			final List<Map<String, String>> infoCopy = tmp;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					try{
						boolean flag = false;
						// Hidden items shift row positions, so a click is resolved by comparing
						// the clicked row's title with infoTitles rather than by position. If
						// terms and privacy are hidden, position 1 holds the disclaimer title and
						// opens code 7. The first case-insensitive match wins, so the titles must
						// stay distinct.
						if (infoTitles[0].equalsIgnoreCase(String.valueOf(infoCopy.get(arg2).get("title")))) {
							openSettingItem(4);
							flag = true;
						}else if(infoTitles[1].equalsIgnoreCase(String.valueOf(infoCopy.get(arg2).get("title")))) {
							openSettingItem(5);
							flag = true;
						}else if (infoTitles[2].equalsIgnoreCase(String.valueOf(infoCopy.get(arg2).get("title")))) {
							openSettingItem(6);
							flag = true;
						}else if (infoTitles[3].equalsIgnoreCase(String.valueOf(infoCopy.get(arg2).get("title")))) {
							openSettingItem(7);
							flag = true;
						}else if (infoTitles[4].equalsIgnoreCase(String.valueOf(infoCopy.get(arg2).get("title")))) {
							openSettingItem(10);
							flag = true;
						}else if (infoTitles[5].equalsIgnoreCase(String.valueOf(infoCopy.get(arg2).get("title")))) {
							openSettingItem(11);
							flag = true;
						}
						if (flag) {
							if (idleTimer != null && !idleDialogShowing) {
								idleTimer.resetTimeout();
							}
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
			//Trade Preference
			LinearLayout trade_pref_Layout = (LinearLayout)findViewById(R.id.ll_trade_preference);
			
			// Shown only when trade preference is not disabled globally and trading is enabled; in
			// that case the section is made visible explicitly.
			if(!BrokerConfig.tradePreferenceDisabled && BrokerConfig.tradeOptions.isTradeEnabled()){
				trade_pref_Layout.setVisibility(View.VISIBLE);
				listView = (ListView) findViewById(R.id.tradePreferenceList);
				List<Map<String, String>> tradePrefData = new ArrayList<Map<String, String>>();
				
				for (int h = 0; h < tradePrefTitles.length; h++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", tradePrefTitles[h]);
					map.put("subtitle", tradePrefSubtitles[h]);
					tradePrefData.add(map);
				}
				
				listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, tradePrefData.size() * rowHeight));
				adapter = new SimpleAdapter(this, tradePrefData, itemLayoutId, paramString, paramInt);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View v,
							int p, long id) {
						if (idleTimer != null && !idleDialogShowing) {
							idleTimer.resetTimeout();
						}
						openSettingItem(8);
					}
				});
				
			}else{
				trade_pref_Layout.setVisibility(View.GONE);
			}
			
			//View preference
			if(BrokerConfig.viewPreferenceEnabled){
				listView = (ListView) findViewById(R.id.viewPreferenceList);
				
				List<Map<String, String>> viewPrefData = new ArrayList<Map<String, String>>();
				
				for (int k = 0; k < viewPrefTitles.length; k++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", viewPrefTitles[k]);
					map.put("subtitle", viewPrefSubtitles[k]);
					viewPrefData.add(map);
				}
				
				listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, viewPrefData.size() * rowHeight));
				adapter = new SimpleAdapter(this, viewPrefData, itemLayoutId, paramString, paramInt);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View v,
							int p, long id) {
						if (idleTimer != null && !idleDialogShowing) {
							idleTimer.resetTimeout();
						}
						openSettingItem(9);
					}
				});
			}else{
				LinearLayout ll_view_preference = (LinearLayout)findViewById(R.id.ll_view_preference);
				ll_view_preference.setVisibility(View.GONE);
			}
			
			LinearLayout ll_languages_setting = (LinearLayout)findViewById(R.id.ll_languages_setting);
			// The language row is offered only with localization enabled, the same switch that
			// makes onCreate load the language, so a language picked here is applied when the
			// activity recreates.
			if(BrokerConfig.tradeOptions.isEnableLocalization()){
				ll_languages_setting.setVisibility(View.VISIBLE);
				RelativeLayout rl_row_language = (RelativeLayout)findViewById(R.id.rl_row_languages);
				rl_row_language.setOnClickListener(new View.OnClickListener()  {
					
					@Override
					public void onClick(View v) {
						if (idleTimer != null && !idleDialogShowing) {
							idleTimer.resetTimeout();
						}
						openSettingItem(15);
						
					}
				});
				
			}else{
				ll_languages_setting.setVisibility(View.GONE);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onDestroy() {
    	try{
			super.onDestroy();
			// The menu is dismissed after super.onDestroy if it is still showing, so it is not
			// left attached to the destroyed window.
			if (menuManager.isShowing()) menuManager.dismiss();
		}catch (Exception e){
			e.printStackTrace();
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back resets the idle timer, then closes the menu if it is open and otherwise finishes
		// the activity. The key is consumed in both cases, and other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (idleTimer != null && !idleDialogShowing) {
				idleTimer.resetTimeout();
			}
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			}
			else {
				finish();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			// Polling is paused while this screen is not in front; onResume resumes it only if the
			// thread reports being paused.
			if (streamClient != null) {
				streamClient.pause();
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();

			// Stores this activity in CustomWindow's static appContext field on every resume.
			CustomWindow.appContext = this;
			// Check if locked
			if (idleTimer != null && idleTimer.isPaused()) {
				idleTimer.unpause(false);
			}

			if (streamClient != null) {
				if (streamClient.isPaused()) {
					// The listener is set again before resuming, so results reach this activity
					// even if another screen registered itself on the shared thread in the
					// meantime.
					streamClient.setListener(this);
					streamClient.resumePolling();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
