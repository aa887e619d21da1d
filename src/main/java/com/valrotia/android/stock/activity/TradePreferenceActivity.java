/*
 * Lets the user set trade defaults for each trading exchange: auto-fill price, auto-fill or custom
 * quantity, and lot or unit measurement. Widget listeners write straight into
 * BrokerConfig.tradeOptions, savePreferences turns those values into strings for storage, and
 * loadPreferences reads the current exchange code, finds its exchange map, reloads the settings
 * and refreshes the widgets. onResume must build the exchange list from ReferenceData before
 * loadPreferences, because the exchange lookup searches that list. The activity also listens to
 * the application's shared PollingThread; a status other than "0" stops polling and shows the
 * session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.ExchangeListWindow;
import com.valrotia.android.stock.model.CategoryNode;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trade preferences per trading exchange; values are kept in BrokerConfig.tradeOptions and saved
 * under the selected exchange on pause and on exchange change.
 */
public class TradePreferenceActivity extends CustomWindow implements PollingThread.OnResultListener, ExchangeListWindow.ExchangeSelectionListener { 

	/**
	 * Text from just before the latest edit; afterTextChanged skips text equal to it, which ends
	 * the chain of calls started by its own s.replace. Example: typing gives "007", which is
	 * replaced by "7"; the nested call sees "007" then "7" and rewrites "7" as "7"; the next
	 * nested call sees "7" on both sides and stops.
	 */
	private String previousText = null;
	
	private TextView priceDesc;
	private TextView quantityDesc;
	private TextView measurementDesc;

	private EditText customQtyInput;
	
	private RadioButton lotRadio;
	private RadioButton unitRadio;
	private RadioButton autoFillQtyRadio;
	private RadioButton customQtyRadio;
	
	private ToggleButton autoFillPriceToggle;
	
	private RadioGroup quantityGroup;
	private RadioGroup measurementGroup;
	private ProgressDialog progressDialog;
	
	/**
	 * Shared with other screens through StockApplication; this activity only registers as its
	 * listener and pauses or resumes it.
	 */
	private PollingThread priceStreamer;
	
	/**
	 * Map for the exchange in use, keyed like the entries built in onResume; it stays null until
	 * loadPreferences finds a matching code.
	 */
	private Map<String, Object> selectedExchange;
	private Button exchangeTypeButton;
	private ExchangeListWindow exchangeSelector;

	/**
	 * onResult arrives on the polling thread, and this handler replays the messages on the thread
	 * that created the activity. Index 2 holds the status code and index 1 its description, so
	 * lists with fewer than three entries are ignored.
	 */
	final Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			String statusCode = null;
			String statusDesc = null;
			List<String> messages = (List<String>) msg.obj;

			if (messages != null && messages.size() > 2) {
				statusCode = messages.get(2);
				statusDesc = messages.get(1);

				// Any status other than "0" is handled as a lost session: the menu is closed,
				// polling is stopped, and reference-data workers are shut down before the dialog
				// appears.
				if (!statusCode.equals("0")) {
					if (menuManager.isShowing())
						menuManager.dismiss();
						
					if (priceStreamer != null)
						priceStreamer.stopPolling();
						
					//clear reference data
					ReferenceData.shutdownWorkers();
					
					if (!isFinishing())
						showSessionExpiredDialog(statusDesc);
				}
			}
		}
	};
	
	/**
	 * Opens the selector under the trade-quantity table and passes the current exchange so it can
	 * be marked; a second tap closes it.
	 */
	private void toggleExchangeSelector() {
		if(exchangeSelector.isShowing())
			exchangeSelector.dismiss();
		else {
			if(menuManager.isShowing())
				menuManager.dismiss();
			
			exchangeSelector.show(findViewById(R.id.tl_tradeQty), selectedExchange);
		}
	}
	
	/**
	 * Copies the widget state into tradeOptions and then stores it as strings. Example: lot
	 * measurement with a custom quantity of 100 stores TRADE_QUANTITY_MEASUREMENT "1" and
	 * CUSTOMED_TRADE_QUANTITY "100". Errors are printed, and the map is cleared in any case.
	 */
	public void savePreferences() {
		SharedPreferences appData = null;
		Map<String, String> brokerPrefs = new HashMap<String, String>();
		
		try {
			appData = getSharedPreferences("APP_DATA", MODE_PRIVATE);
			// A blank quantity keeps the one the text watcher last set, so the other fields are
			// still saved.
			if (customQtyInput.length() > 0)
				BrokerConfig.tradeOptions.setCustomTradeQuantity(Integer.parseInt(customQtyInput.getText().toString()));
			BrokerConfig.tradeOptions.setAutoFillTradePrice(autoFillPriceToggle.isChecked());

			// The lot or unit radios are read only when isDirty is set; otherwise their rows are
			// removed in onCreate and the stored unit is left as it is.
			if (BrokerConfig.isDirty){
				BrokerConfig.tradeOptions.setDefaultTradeQtyUnit(((RadioButton) findViewById(R.id.rbTradeQtyInLot)).isChecked()? 1 : 0);
			}
		
			BrokerConfig.tradeOptions.setAutoFillTradeQuantity(((RadioButton) findViewById(R.id.rbAutoFillTradeQty)).isChecked()? true : false);
			
			//save cached fields
			brokerPrefs.put("IS_AUTOFILL_TRADE_PRICE", String.valueOf(BrokerConfig.tradeOptions.isAutoFillTradePrice()));
			brokerPrefs.put("IS_AUTOFILL_TRADE_QUANTITY", String.valueOf(BrokerConfig.tradeOptions.isAutoFillTradeQuantity()));
			brokerPrefs.put("CUSTOMED_TRADE_QUANTITY", String.valueOf(BrokerConfig.tradeOptions.getCustomTradeQuantity()));
			brokerPrefs.put("TRADE_QUANTITY_MEASUREMENT", String.valueOf(BrokerConfig.tradeOptions.getDefaultTradeQtyUnit()));
			
			BrokerConfig.saveBrokerPrefsByExchange(this, appData, brokerPrefs);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			brokerPrefs.clear();
		}

	}

	public void loadPreferences() {
		try {
			//load apppref
			SharedPreferences appData = getSharedPreferences("APP_DATA", MODE_PRIVATE);
			
			//assign Trade Exchange
			String exchangeCode = BrokerConfig.loadBrokerPref(this, appData, "TRADE_PREFERENCE_EXCHG_CODE");
			// The resolved code is written back under TRADE_PREFERENCE_EXCHG_CODE so later loads
			// find it directly.
			if(exchangeCode == null){
				
				//fall back to the trade exchange, then the default exchange
				exchangeCode = BrokerConfig.loadBrokerPref(this, appData, "TRADE_EXCHANGE_CODE");
				if(exchangeCode == null)
					exchangeCode = BrokerConfig.defaultExchange;
				
				Map<String, String> loadPrefs = new HashMap<String, String>();		
				loadPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", exchangeCode);
				BrokerConfig.saveBrokerPrefs(this, appData, loadPrefs);
				loadPrefs.clear();			
			}
			
			// Once set, the selection is kept across calls; onSelectionChanged sets it before
			// reloading. If no map matches, it stays null and the next line throws, which the
			// catch below prints, so the remaining steps are skipped.
			if(selectedExchange == null){
				 for(Map<String, Object> item: exchangeSelector.getExchangeMaps()){
					 if(exchangeCode.equals(String.valueOf(item.get("PARAM_STR_TRD_EXCHG_CODE")))){
						selectedExchange = item;
						break;
					 }
				 }
			}
			
			exchangeTypeButton.setText(getExchangeDisplayName(String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"))));
						
			// Settings must be in tradeOptions before the update methods below copy them into the
			// widgets.
			BrokerConfig.loadTradeSettings(this, appData);
	
			updateQuantityOptions();
			updatePriceOption();
	
			// INVISIBLE keeps the rows' space in the layout, unlike the GONE used in onCreate.
			if (!BrokerConfig.tradeOptions.isEnableSwitchUnitLot()) {
				findViewById(R.id.trTradeQtyMeasurement).setVisibility(View.INVISIBLE);
				findViewById(R.id.trTradeQtyMeasurementDesc).setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updatePriceOption() {
		if (BrokerConfig.tradeOptions.isAutoFillTradePrice()) {
			priceDesc.setText(R.string.autofill_trade_price_desc);
		}
		else {
			priceDesc.setText(R.string.manual_trade_price_desc);
		}

		autoFillPriceToggle.setChecked(BrokerConfig.tradeOptions.isAutoFillTradePrice());
	}

	/**
	 * Checking a radio fires its group listener, which calls this method again; because a radio
	 * that is already checked fires nothing, that re-entry ends after one round.
	 */
	public void updateQuantityOptions() {
		
		if (BrokerConfig.isDirty) {
			if (BrokerConfig.tradeOptions.getDefaultTradeQtyUnit() == 1) { // LOT
				measurementDesc.setText(R.string.trade_qty_in_lot_desc);
				lotRadio.setChecked(true);	
			}
			else { // UNIT
				measurementDesc.setText(R.string.trade_qty_in_unit_desc);
				unitRadio.setChecked(true);				
			}
		}
		
		if (BrokerConfig.tradeOptions.isAutoFillTradeQuantity()) {
			autoFillQtyRadio.setChecked(true);
			customQtyInput.setEnabled(false);
			customQtyInput.setVisibility(View.GONE);

			quantityDesc.setText(R.string.autofill_trade_qty_desc);
		}
		else {
			customQtyRadio.setChecked(true);
			customQtyInput.setEnabled(true);
			customQtyInput.setVisibility(View.VISIBLE);

			if (BrokerConfig.tradeOptions.getDefaultTradeQtyUnit() == 1) { // LOT
				quantityDesc.setText(R.string.custom_trade_qty_in_lot_desc);
			}
			else { // UNIT
				quantityDesc.setText(R.string.custom_trade_qty_in_unit_desc);
			}
		}

		// Setting the text also fires the text watcher, which stores the same number back into
		// tradeOptions.
		customQtyInput.setText(String.valueOf(BrokerConfig.tradeOptions.getCustomTradeQuantity()));
	}

	
	/**
	 * Order matters: the old exchange's settings are saved before the selection changes, then the
	 * new code is recorded and its settings are loaded.
	 */
	@Override
	public void onSelectionChanged(Map<String, Object> selectedExchange, CategoryNode categoryMap) {
		
		if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
			CustomWindow.idleTimer.resetTimeout();
		}
				
		//save current pref
		savePreferences();
			
		//update selection
		this.selectedExchange = selectedExchange;
		exchangeTypeButton.setText(getExchangeDisplayName(String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"))));
			
		//update exchange & load pref
		Map<String, String> loadPrefs = new HashMap<String, String>();		
		loadPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", String.valueOf(this.selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE")));
		BrokerConfig.saveBrokerPrefs(this, prefs, loadPrefs);
		loadPrefs.clear();
			
		//loads pref settings
		loadPreferences();		
	}

	/**
	 * Called on the polling thread; UI work waits for messageHandler.
	 */
	@Override
	public void onResult(List<String> messages) {
		Message msg = messageHandler.obtainMessage();
		msg.obj = messages;
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.trade_preferences);

			titleText.setText(getResources().getString(R.string.trade_pref_module_title));
			iconImage.setImageResource(BrokerConfig.tradeOptions.getTradeIconBgImg());
			
			//start polling thread
			priceStreamer = ((StockApplication) getApplication()).getRefreshThread();

			// With no running thread, a logout in progress closes the screen; otherwise a new
			// thread is built from the stored user name and ATP user parameter, started, and
			// registered with the application for reuse.
			if (priceStreamer == null) {
				if(BrokerConfig.loggingOut)
					finish();
				else{
					priceStreamer = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
					
					if(BrokerConfig.tradeOptions.isAesEncryption())
						priceStreamer.setUserParamBytes(BrokerConfig.encryptionKey);
					
					priceStreamer.start();
					((StockApplication) getApplication()).setRefreshThread(priceStreamer);
				}
			}
			
			priceStreamer.setListener(this);
			progressDialog = new ProgressDialog(this);

			measurementDesc = (TextView) findViewById(R.id.tvTradeQtyMeasurementDesc);
			quantityDesc = (TextView) findViewById(R.id.tvTradeQtyDesc);
			priceDesc = (TextView) findViewById(R.id.tvAutoFillTradePriceDesc);

			customQtyInput = (EditText) findViewById(R.id.etCustomTradeQty);

			lotRadio = (RadioButton) findViewById(R.id.rbTradeQtyInLot);
			unitRadio = (RadioButton) findViewById(R.id.rbTradeQtyInUnit);
			autoFillQtyRadio = (RadioButton) findViewById(R.id.rbAutoFillTradeQty);
			customQtyRadio = (RadioButton) findViewById(R.id.rbCustomTradeQty);

			autoFillPriceToggle = (ToggleButton) findViewById(R.id.tbAutoFillTradePrice);

			measurementGroup = (RadioGroup) findViewById(R.id.rgTradeQtyMeasurement);
			measurementGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
						CustomWindow.idleTimer.resetTimeout();
					}

					// The lot radio maps to unit code 1 and every other choice to 0, the same
					// codes updateQuantityOptions tests.
					BrokerConfig.tradeOptions.setDefaultTradeQtyUnit((checkedId == R.id.rbTradeQtyInLot) ? 1 : 0);
					updateQuantityOptions();
				}
			});

			quantityGroup = (RadioGroup) findViewById(R.id.rgTradeQty);
			quantityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
						CustomWindow.idleTimer.resetTimeout();
					}

					BrokerConfig.tradeOptions.setAutoFillTradeQuantity(checkedId == R.id.rbAutoFillTradeQty);
					updateQuantityOptions();
				}
			});

			autoFillPriceToggle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
						CustomWindow.idleTimer.resetTimeout();
					}

					BrokerConfig.tradeOptions.setAutoFillTradePrice(autoFillPriceToggle.isChecked());
					updatePriceOption();
				}
			});

			customQtyInput.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					int defaultQty = 0;
					
					// Only non-empty text that differs from the pre-edit snapshot is parsed, so
					// clearing the field leaves the last stored quantity unchanged.
					if (s.length() > 0 && !s.toString().equals(previousText)) {
						// Parsing and writing back strips leading zeros, e.g. "007" becomes "7";
						// the field takes at most 9 digits, so the text stays within an int.
						defaultQty = Integer.parseInt(s.toString());
						s.replace(0, s.length(), String.valueOf(defaultQty));
						BrokerConfig.tradeOptions.setCustomTradeQuantity(defaultQty);
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int before, int count) {
					String snapShot = s.toString();

					// This amounts to storing the snapshot whenever it differs from the saved text
					// or nothing is saved yet.
					if (previousText == null || previousText != null && !previousText.equals(snapShot))
						previousText = snapShot;
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			
			exchangeTypeButton = (Button) findViewById(R.id.btnExchangeType);
			exchangeTypeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
						CustomWindow.idleTimer.resetTimeout();
					}
					
					toggleExchangeSelector();
				}
			});
			
			// Built here so that onResume can fill its exchange list and loadPreferences can
			// search it; it closes itself once an exchange is picked.
			exchangeSelector = new ExchangeListWindow(this, this, getLayoutInflater(), null);
			exchangeSelector.setDismissOnSelect(true);
			
			// When isDirty is false, the lot or unit rows are removed, matching savePreferences
			// and updateQuantityOptions, which then ignore the unit.
			if (!BrokerConfig.isDirty) {
				TableRow measureQtyRow = (TableRow) findViewById(R.id.trTradeQtyMeasurement);
				TableRow measureQtyDescRow = (TableRow) findViewById(R.id.trTradeQtyMeasurementDesc); 
				
				measureQtyRow.setVisibility(View.GONE);
				measureQtyDescRow.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back first closes an open menu and only finishes the activity on a press made with no menu
	 * showing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
				CustomWindow.idleTimer.resetTimeout();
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

	/**
	 * Saves the settings under the current exchange before polling pauses, so leaving the screen
	 * keeps the latest edits.
	 */
	@Override
	public void onPause() {
		try {
			super.onPause();

			savePreferences();
			BrokerConfig.saveExchange(this, prefs, null);

			if (priceStreamer != null)
				priceStreamer.pause();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			
			CustomWindow.appContext = this;
			
			// Resets the shared context and idle timer, restarts polling paused in onPause, and
			// shows a loading dialog unless the idle timer has already timed out.
			if(CustomWindow.idleTimer != null && CustomWindow.idleTimer.isPaused())
				CustomWindow.idleTimer.unpause(false);
			
			if (priceStreamer != null && priceStreamer.isPaused()) {
				priceStreamer.setListener(this);
				priceStreamer.resumePolling();
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			
			if((CustomWindow.idleTimer == null) || (CustomWindow.idleTimer != null && !CustomWindow.idleTimer.isTimedOut())){
				if(!isFinishing())
					progressDialog.show();
			}
			
			
			//load data exchanges
			List<Map<String, Object>> exchangeList = new ArrayList<Map<String, Object>>();
			
			// getPendingIds and getPendingNames are read as parallel lists by index: the name at i
			// becomes the exchange code, while the id at i looks up the display name in the
			// aliases and the flag image.
			try {
				final Map<String, Integer> flagIds = ReferenceData.getFlagResources();
				List<String> pendingIds = ReferenceData.getPendingIds();
				
				//populate
				for(int i =0; i < pendingIds.size(); i++){
					Map<String, Object> exchangeItem = new HashMap<String, Object>();
					String itemCode = (String) ReferenceData.getPendingNames().get(i);
					String itemKey = pendingIds.get(i);
					String itemValue = (String) ReferenceData.getAliases().get(itemKey);	
						
					exchangeItem.put("PARAM_STR_TRD_EXCHG_CODE", itemCode);						
					exchangeItem.put("PARAM_STR_EXCHG_NAME", itemValue);
					// Both branches give the same value; a missing flag is stored as null.
					exchangeItem.put("PARAM_INT_EXCHG_IMAGE_ID", flagIds.get(itemKey) == null ? null : flagIds.get(itemKey) );	
											
					exchangeList.add(exchangeItem);
				}
				
				
				exchangeSelector.setExchangeMaps(exchangeList);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// This must come after setExchangeMaps, because the exchange lookup in loadPreferences
			// searches those maps.
			loadPreferences();
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
