/*
 * Lets the user choose how quantities are shown (lots or units), whether the menu is horizontal or
 * vertical, and which screen opens first, and stores these choices in the APP_DATA shared
 * preferences. onCreate binds the radios, attaches the app-wide polling thread and wires one
 * change listener per group. Each listener resets the idle timer and then records its choice;
 * changing the orientation restarts the activity. onResume restores the home screen and quantity
 * unit through loadSettings, and onPause writes the quantity unit back through saveSettings and
 * pauses polling. Poll results arrive through onResult and are posted to messageHandler, which
 * stops polling and shows the session-expired dialog when the third value is not "0".
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPreferenceActivity extends CustomWindow implements PollingThread.OnResultListener {
	private ProgressDialog progressDialog;
	private TextView qtyMeasurementDesc;
	private RadioButton qtyInLotRadio;
	private RadioButton qtyInUnitRadio;
	private RadioGroup qtyMeasurementGroup;
	private TextView menuMeasurementDesc;
	private RadioButton menuHorizontalRadio;
	private RadioButton menuVerticalRadio;
	private RadioGroup menuMeasurementGroup;
	private RadioGroup chooseMenuMeasurementGroup;
	private RadioButton chooseMenuQuoteRadio;
	private RadioButton chooseMenuIndicesRadio;
	private RadioButton chooseMenuWatchlistRadio;
	private RadioButton chooseMenuMarketSummaryRadio;
	/**
	 * Polling thread shared through StockApplication; this activity only registers itself as the
	 * listener and pauses or resumes it.
	 */
	private PollingThread serverRequest;
	/**
	 * Orientation read from CHECK_MENU_HORIZONTAL_VERTICAL in onCreate, defaulting to true
	 * (horizontal) when the key is absent.
	 */
	private boolean horizontalMenu;

	/**
	 * Clears all four home-screen radios and then checks one, so at most one stays checked. Ids 0,
	 * 1 and 2 map to Quote, Indices and Watchlist; any other value, such as 3 or -1, checks Market
	 * Summary.
	 */
	private void selectHomeScreen(int screenId){
		chooseMenuQuoteRadio.setChecked(false);
		chooseMenuIndicesRadio.setChecked(false);
		chooseMenuWatchlistRadio.setChecked(false);
		chooseMenuMarketSummaryRadio.setChecked(false);
		if (screenId == 0)
			chooseMenuQuoteRadio.setChecked(true);
		else if (screenId == 1)
			chooseMenuIndicesRadio.setChecked(true);
		else if (screenId == 2)
			chooseMenuWatchlistRadio.setChecked(true);
		else
			chooseMenuMarketSummaryRadio.setChecked(true);

		// The id is written back on every call, including the restore from loadSettings; commit
		// writes synchronously before returning.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CHOOSE_HOME_SCREEN", screenId);
		editor.commit();
	}

	/**
	 * Updates the label and the radios for the chosen orientation and stores it under
	 * CHECK_MENU_HORIZONTAL_VERTICAL.
	 */
	private void applyMenuOrientation(boolean isHorizontal) {
		boolean horizontalMenu;
		if (isHorizontal) {
			menuMeasurementDesc.setText(R.string.view_menu_in_horizontal);
			menuHorizontalRadio.setChecked(true);
			menuVerticalRadio.setChecked(false);
			horizontalMenu = true;
		} else {
			menuMeasurementDesc.setText(R.string.view_menu_in_vertical);
			menuHorizontalRadio.setChecked(false);
			menuVerticalRadio.setChecked(true);
			horizontalMenu = false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("CHECK_MENU_HORIZONTAL_VERTICAL", horizontalMenu);
		editor.commit();
		// The activity finishes and relaunches with its own intent, with transitions turned off on
		// both sides so no animation plays; the new instance's onCreate reads the stored
		// orientation.
		finish();
		overridePendingTransition( 0, 0);
		startActivity( getIntent()) ;
		overridePendingTransition( 0, 0);
	}
	
	/**
	 * Reads the lot radio, stores 1 for lot or 0 for unit in the global tradeOptions, and persists
	 * that value through BrokerConfig.saveBrokerPrefs; onPause calls it.
	 */
	public void saveSettings() {
		
		Map<String,String> preferenceMap = new HashMap<String,String>();
		SharedPreferences appData;
		
		try {
					
			appData = getSharedPreferences("APP_DATA", MODE_PRIVATE);
						
			RadioButton qtyInLot = (RadioButton) findViewById(R.id.rbViewQtyInLot);
			// Save measurement preference
			BrokerConfig.tradeOptions.setDefaultViewQtyUnit(qtyInLot.isChecked() ? 1 : 0);	

			// The unit goes into the map as the string "1" or "0" because the map passed to
			// saveBrokerPrefs holds strings.
			preferenceMap.put("VIEW_QUANTITY_MEASUREMENT", String.valueOf(BrokerConfig.tradeOptions.getDefaultViewQtyUnit()));
			
			BrokerConfig.saveBrokerPrefs(this, appData, preferenceMap);
		

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The map is cleared in finally, so this runs whether the save succeeded or threw.
			preferenceMap.clear();
		}
	}
	
	/**
	 * Reassigns prefs to APP_DATA before restoring the home screen and syncing the quantity
	 * radios; failures are only printed.
	 */
	public void loadSettings() {
				
		
		try {	
			prefs = getSharedPreferences("APP_DATA", MODE_PRIVATE);	
			// A missing key defaults to 0, the Quote radio.
			selectHomeScreen(prefs.getInt("CHOOSE_HOME_SCREEN",0));
			updateQtyMeasurementText();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the global tradeOptions value, not the current radio state: 1 checks the lot radio
	 * and any other value checks the unit radio. The quantity listener calls it after changing
	 * that value.
	 */
	public void updateQtyMeasurementText() {
		
		if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1) {
			qtyMeasurementDesc.setText(R.string.view_qty_in_lot_desc);
			qtyInLotRadio.setChecked(true);
		} else {
			qtyMeasurementDesc.setText(R.string.view_qty_in_unit_desc);
			qtyInUnitRadio.setChecked(true);
		}
	}

	/**
	 * Called by the polling thread; posting the list to messageHandler makes handleMessage run on
	 * the thread that created the handler, which is the main thread since the field is initialised
	 * with the activity.
	 */
	@Override
	public void onResult(List<String> fidValueList)  {

		Message msg = messageHandler.obtainMessage();
		msg.obj = fidValueList;
		messageHandler.sendMessage(msg);
	}
	
	final Handler messageHandler = new Handler() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			List<String> fidValueList = (List<String>) msg.obj;
				
			if (fidValueList != null) {
				
				 // Only lists with at least three values are checked. For example ["a", "Expired",
				 // "1"] dismisses the menu, stops polling, shuts down the ReferenceData workers
				 // and shows "Expired", while ["a", "b", "0"] does nothing.
				 if (fidValueList.size() > 2) {
					 
					if (!fidValueList.get(2).equals("0")) {
						
						// Close menu if it's showing
						if (menuManager.isShowing())
							menuManager.dismiss();
						
						// Stop refresh thread
						if (serverRequest != null)
							serverRequest.stopPolling();
						
						ReferenceData.shutdownWorkers();
						
						// Display logout UI
						if (!isFinishing()) {
							// The isFinishing check keeps the dialog from being attached to an
							// activity that is already closing.
							showSessionExpiredDialog(fidValueList.get(1));
						}
						 
					}
					 
				 }
				
			}
		}
	};
	
	/**
	 * Builds the window, gets or recreates the shared polling thread, binds the views, restores
	 * the orientation radios and attaches the listeners; any exception is printed rather than
	 * rethrown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {		
			
			super.onCreate(savedInstanceState);
									
			setContentView(R.layout.view_preferences);      
	        	        	        	        	        
	        titleText.setText(getResources().getString(R.string.view_pref_module_title));
	        iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());

	        // Get server refresh thread
	 		serverRequest = ((StockApplication)getApplication()).getRefreshThread();
		
	 		// When no thread is registered and a logout is in progress, the activity just closes.
	 		// Otherwise a new thread is built from USER_NAME and ATP_USER_PARAM (empty strings if
	 		// missing), given the encryption key bytes when AES is on, started, and stored in the
	 		// application so other screens reuse it.
	 		if (serverRequest == null) {
	 			
	 			if (BrokerConfig.loggingOut) {
	            	finish();
	            	
	            } else {
	 			
		 			// Recreate server refresh since it is null
		 			serverRequest = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
		 			if (BrokerConfig.tradeOptions.isAesEncryption())
		 			    serverRequest.setUserParamBytes(BrokerConfig.encryptionKey);
		 			serverRequest.start();
		 			((StockApplication)getApplication()).setRefreshThread(serverRequest);
	 			} 
	 		}
						
			// Refresh thread
			serverRequest.setListener(this);
			
			progressDialog = new ProgressDialog(this);
				        	        	                
	        qtyMeasurementDesc = (TextView)findViewById(R.id.tvViewQtyMeasurementDesc);
	        qtyInLotRadio = (RadioButton)findViewById(R.id.rbViewQtyInLot);
	        qtyInUnitRadio = (RadioButton)findViewById(R.id.rbViewQtyInUnit);
	        qtyMeasurementGroup = (RadioGroup)findViewById(R.id.rgViewQtyMeasurement);

	        menuMeasurementDesc = (TextView)findViewById(R.id.tvViewMenuMeasurementDesc);
	        menuHorizontalRadio = (RadioButton)findViewById(R.id.rbViewMenuInHorizontal);
	        menuVerticalRadio = (RadioButton)findViewById(R.id.rbViewMenuInVertical);
	        menuMeasurementGroup = (RadioGroup)findViewById(R.id.rgViewMenuMeasurement);

	        chooseMenuMeasurementGroup = (RadioGroup)findViewById(R.id.rgChooseMenuMeasurement);
	        chooseMenuQuoteRadio = (RadioButton)findViewById(R.id.rbChooseMenuQuote);
	        chooseMenuIndicesRadio = (RadioButton)findViewById(R.id.rbChooseMenuIndices);
	        chooseMenuWatchlistRadio = (RadioButton)findViewById(R.id.rbChooseMenuWatchlist);
	        chooseMenuMarketSummaryRadio = (RadioButton)findViewById(R.id.rbChooseMenuMarketSummary);

			// Indices and Market Summary are shown only when BrokerConfig.isDirty is true; GONE
			// radios stay children of the group, so the child positions used as home-screen ids do
			// not shift.
			chooseMenuIndicesRadio.setVisibility(BrokerConfig.isDirty ? View.VISIBLE : View.GONE);
			chooseMenuMarketSummaryRadio.setVisibility(BrokerConfig.isDirty ? View.VISIBLE : View.GONE);

			prefs.edit();
			horizontalMenu = prefs.getBoolean("CHECK_MENU_HORIZONTAL_VERTICAL",true);
			ReferenceData.debugLog("ViewPreferencecheckToggle1: "+ horizontalMenu);

			// The radios are set directly rather than through applyMenuOrientation, which would
			// finish and relaunch the activity; the group listener is not attached yet, so no
			// change callback fires here.
			if(horizontalMenu==true) {
				menuMeasurementDesc.setText(R.string.view_menu_in_horizontal);
				menuHorizontalRadio.setChecked(true);
				menuVerticalRadio.setChecked(false);

			} else {
				menuMeasurementDesc.setText(R.string.view_menu_in_vertical);
				menuHorizontalRadio.setChecked(false);
				menuVerticalRadio.setChecked(true);

			}
			
			// A check on the lot radio stores 1 and any other id stores 0 in tradeOptions; the
			// value reaches storage only when onPause calls saveSettings.
			qtyMeasurementGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			    public void onCheckedChanged(RadioGroup group, int checkedId) {
			    	
			    	if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
		        		CustomWindow.idleTimer.resetTimeout();
			    	// Save measurement preference
			    	BrokerConfig.tradeOptions.setDefaultViewQtyUnit(checkedId == R.id.rbViewQtyInLot ? 1 : 0);
			    		
			    	updateQtyMeasurementText();
			    }
			});

			menuMeasurementGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
						CustomWindow.idleTimer.resetTimeout();

					// The checked radio's position in the group decides the orientation: position
					// 0 means horizontal and any other position means vertical.
					int index = group.indexOfChild(findViewById(checkedId));
					applyMenuOrientation(index == 0); // if its the first radio, set horizontal menu

				}
			});

			chooseMenuMeasurementGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
						CustomWindow.idleTimer.resetTimeout();

					// The checked radio's child position becomes the stored home-screen id; for
					// example the third child gives 2, which is Watchlist.
					int index = group.indexOfChild(findViewById(checkedId));

					selectHomeScreen(index);

				}
			});

			// A tap on Watchlist also opens WatchlistDefaultSettingActivity to pick the default
			// watchlist, even when that radio is already checked.
			chooseMenuWatchlistRadio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(ViewPreferenceActivity.this, WatchlistDefaultSettingActivity.class);
					ViewPreferenceActivity.this.startActivity(i);
				}
			});

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Back dismisses the menu if it is showing and otherwise finishes the activity; returning true
	 * consumes the key so the default handling does not run.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
        		CustomWindow.idleTimer.resetTimeout();
			
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			} else {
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
		
			// Settings are saved before polling is paused, and both steps run on every pause.
			saveSettings();
			
			// Pause refresh thread
			if (serverRequest != null)
				serverRequest.pause();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		
		try {
			
			super.onResume();
			
			// Registers this activity as the current context held in CustomWindow.
			CustomWindow.appContext = this;
			
			if (CustomWindow.idleTimer != null && CustomWindow.idleTimer.isTimedOut()) {
				CustomWindow.idleTimer.setTimedOut(false);
			}
			
			// Resume refresh thread
			if (serverRequest != null && serverRequest.isPaused()) {
				serverRequest.setListener(this);
				serverRequest.resumePolling();
			}
						
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			
			// The loading dialog is shown only when no idle dialog is up, and it is dismissed
			// right after the synchronous loadSettings call.
			if (CustomWindow.idleTimer == null || 
					(CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)) {
				if (!isFinishing())
					progressDialog.show();
			}
			
			loadSettings();							
	
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
