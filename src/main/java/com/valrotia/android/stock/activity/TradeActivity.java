package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.LookupEntry;
import com.valrotia.android.stock.model.OptionItem;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener, EventEditText.ImeBackListener, PollingThread.OnResultListener, LocaleManager.LocaleListener{
	private String lotSizeText;
	private String settlementCurrency;
	private int orderMode;
	private String orderSource;
	private int decimalPlaces;
	private float lastPrice;
	private String priceText;
	private CheckBox privateOrderCheckBox;
	private String quantityText;
	private float priceStep;
	private long orderQuantity;
	private long matchedQuantity;
	private String formattedOrderQty;
	private long balanceQuantity;
	private long minQuantity;
	private long disclosedQuantity;
	private int expiryYear;
	private int expiryMonth;
	private int expiryDay;
	private EditText dateInput;
	private String orderNo;
	private String initialSide;
	private String initialValidity;
	private String initialCurrency;
	private boolean isAmendMode;
	private Spinner orderTypeSpinner;
	private Spinner validitySpinner;
	private String exchangeCode;
	private Spinner accountSpinner;
	TableLayout quantityTable;
	private String currencyCode;
	private Spinner currencySpinner;
	private Calendar calendar;
	private String stockCode;
	private String triggerType;
	private List<LookupEntry> accountEntries;
	private String stockName;
	private String triggerDirection;
	private StockQuote stockQuote;
	private String baseCurrency;
	private TextView stockNameLabel;
	private String paymentType;
	private ImageView arrowImage;
	private int orderTypeIndex;
	private TextView lastPriceLabel;
	private int validityIndex;
	private TextView changeLabel;
	private int currencyIndex;
	String pin;
	private TextView changePercentLabel;
	private int accountIndex;
	private Spinner triggerTypeSpinner;
	private TextView volumeLabel;
	private PortfolioThread portfolioThread;
	private Spinner triggerDirectionSpinner;
	private TextView highLabel;
	private PollingThread pollingThread;
	private LinearLayout bidSpinnerLayout;
	private TextView lowLabel;
	private ProgressDialog progressDialog;
	private LinearLayout offerSpinnerLayout;
	private EventEditText priceField;
	private String clientRef;
	private EventEditText quantityField;
	private String senderCode;
	private EventEditText stopPriceField;
	private String sessionId;
	private String companyCode;
	private EventEditText amountInput;
	private String timeFrame;
	private EventEditText minQtyField;
	private AlertDialog alertDialog;
	private List<String> validityOptions;
	private StockDetail2 accountData;
	private List<String> quoteCodes;
	private String orderType;
	private RelativeLayout validityLayout;
	private String validity;
	private RelativeLayout revisePriceLayout;
	private String currency;
	private RelativeLayout tncRelativeLayout;
	private String accountNo;
	private String accountName;
	private String userParam;
	private boolean isShortSell;
	private String accountFilter;
	private CompanyProfile companyProfile;
	private ImageView accountImage;
	private String accountSubtype;
	private String brokerCode;
	private CheckBox shortSellCheckBox;
	private String exchangeName;
	private int lotSize;
	private CheckBox acceptTncCheckBox;
	private String lastTradePrice;
	private List<LookupEntry> lookupEntries = new ArrayList<>();
	private boolean isLoading = false;
	private boolean isPriceLoaded = false;
	private int retryCount = 0;
	private String triggerPrice = null;
	private String stopLimitPrice = null;
	private String disclosedQty = null;
	private String minQty = null;
	private String orderRemark = null;
	private boolean tradeAllowed = true;
	private long lotQuantity = 1L;
	private String marketCode = null;
	private long boardLot = 1L;
	private boolean dirty = false;
	private boolean hasQuantityTrigger = false;
	private boolean canReviseOrderType = false;
	private boolean canReviseCurrency = false;
	private boolean hasVolumeTrigger = false;
	private boolean amountChanged = false;
	private boolean hasMarketTrigger = false;
	private boolean isMarketOpen = false;
	private boolean isDerivative = false;
	private boolean isOddLot = false;
	private boolean isTPlus1 = false;
	private boolean isPinVerified = false;
	private boolean isConfirmShown = false;
	private boolean isAgree = false;
	private boolean isSettlementEnabled = false;
	private boolean isTriggerEnabled = false;
	private boolean isLocaleChanged = false;
	private double accruedInterest = 0.0;
	private String stopPrice = null;
	private String limitPrice = null;
	private Map<String, String> paramMap = new HashMap<>();
	boolean isPortfolio = false;
	private String pendingRemark = null;
	private List<TextView> depthCountLabels = new ArrayList<>();
	private List<TextView> bidQtyLabels = new ArrayList<>();
	private List<TextView> bidPriceLabels = new ArrayList<>();
	private List<TextView> askPriceLabels = new ArrayList<>();
	private List<TextView> askQtyLabels = new ArrayList<>();
	private Double cashLimit = 0.0;
	private String idssOrderType = "IDSS";
	private boolean isBuyBranch = false;
	private String privateOrderText = "Private Order";
	private String termCondLink = null;
	private int paymentIndex = 0;
	private String[] validityTexts = null;

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Stores the chosen date so refreshValidityState can show it again later. The month is
			// kept zero-based, as DatePicker delivers it.
			expiryYear = year;
			expiryMonth = monthOfYear;
			expiryDay = dayOfMonth;
			showExpiryDate(dateInput, expiryDay, expiryMonth, expiryYear);
		}
	};

	final Handler watchlistHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is cast to a list of quotes without checking its type, so senders must post
			// a List<StockQuote>.
			List<StockQuote> reply = (List<StockQuote>) msg.obj;
			onQuoteReceived(reply);
		}
	};

	// Stops all background work and shows the logout message when the server reports a non-zero status
	final Handler logoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List reply = (List) msg.obj;
			// The reply is read as a list with the status at index 2 and the message at index 1.
			// Lists shorter than three items, or a status of "0", are ignored.
			if (reply != null && reply.size() > 2 && !((String) reply.get(2)).equals("0")) {
				if (idleThread.isRunning()) {
					idleThread.stopRequest();
				}
				if (portfolioThread != null) {
					portfolioThread.stopRequest();
				}
				if (pollingThread != null) {
					pollingThread.stopRequest();
				}
				BackgroundTaskThread backgroundTaskThread = LoginActivity.backgroundTaskThread;
				if (backgroundTaskThread != null) {
					backgroundTaskThread.stopRequest();
				}
				// No dialog is shown while the activity is finishing, because showing one then
				// would fail against a window that is going away.
				if (!TradeActivity.this.isFinishing()) {
					showLogoutDialog((String) reply.get(1));
				}
			}
		}
	};

	private void startLoadTask(){
		new OrderSubmitTask().execute();
	}

	/**
	 * Turns the amount field off first. It is turned back on only when the entry is visible and
	 * either its value list is empty (every validity allowed) or the list contains the trimmed
	 * validity code. A null or blank code returns early and leaves the field untouched.
	 */
	private void applyBoardLotRule(OptionItem optionItem, String targetCode) {
		if (optionItem == null || targetCode == null || (targetCode != null && targetCode.trim().length() < 1))
		return;
		amountInput.setEnabled(false);
		if (optionItem.isVisible()) {if (optionItem.getValues().size() > 0){amountInput.setEnabled(optionItem.getValues().contains(targetCode.trim()));}else {amountInput.setEnabled(true);}}
	}

	/**
	 * Same rule as applyBoardLotRule, applied to the minimum-quantity field. It uses isEnabled()
	 * and getOptions() instead of isVisible() and getValues().
	 */
	private void applyTickRule(OptionItem optionItem, String targetCode) {
		if (optionItem == null || targetCode == null || (targetCode != null && targetCode.trim().length() < 1))
			return;
		minQtyField.setEnabled(false);
		if (optionItem.isEnabled()) {
			if (optionItem.getOptions().size() > 0){minQtyField.setEnabled(optionItem.getOptions().contains(targetCode.trim()));}
			else {minQtyField.setEnabled(true);}
		}
	}

	private void refreshFieldStates() {
		if (orderType == null) return;
		// Amend mode (orderMode 1) reads the order-type rules from getDetails(); every other mode
		// reads them from getEntries().
		List<OptionItem> orderBranches = orderMode == 1 ? accountData.getDetails() : accountData.getEntries();
		// With no rule entries, only the stop price and trigger controls are turned off. The
		// price, quantity, amount and limit fields keep their current state.
		if (orderBranches.size() == 0) { stopPriceField.setEnabled(false); triggerTypeSpinner.setEnabled(false); triggerDirectionSpinner.setEnabled(false);}
		else {
		for (OptionItem orderBranch : orderBranches) {
			// Order types are matched case-insensitively against the entry title, and only the
			// first match is applied. If nothing matches, every field keeps its previous enabled
			// state.
			if (orderType.equalsIgnoreCase(orderBranch.getTitle())) {
				priceField.setEnabled(orderBranch.isExpanded());
				quantityField.setEnabled(orderBranch.isSelected());
				stopPriceField.setEnabled(orderBranch.isChecked());
				populateValiditySpinner(orderBranch.getLabels(), hasVolumeTrigger);
				// The tick and board-lot rules run after the validity spinner is refilled, so they
				// check against the current validity.
				applyTickRule(orderBranch, validity);
				applyBoardLotRule(orderBranch, validity);
				triggerTypeSpinner.setEnabled(orderBranch.isPinned());
				triggerDirectionSpinner.setEnabled(orderBranch.isLocked());
				break;
			}
		}
		}
		// In amend mode a field stays editable only if the order-type entry allows it and the
		// matching revise flag is also set. A field the entry already disabled stays disabled.
		if (orderMode == 1) {
			priceField.setEnabled(priceField.isEnabled() == true ? dirty : priceField.isEnabled());
			quantityField.setEnabled(quantityField.isEnabled() == true ? hasQuantityTrigger : quantityField.isEnabled());
			amountInput.setEnabled(amountInput.isEnabled() ? amountChanged : amountInput.isEnabled());
			minQtyField.setEnabled(minQtyField.isEnabled()? hasMarketTrigger : minQtyField.isEnabled());
		}
		// For a new order, each enabled field is refilled with its default and each disabled field
		// is cleared, so no value from the previous order type is left showing. Focus goes to
		// price if price is editable, otherwise to quantity.
		if (orderMode == 0) {
			if (priceField.isEnabled()) {
					updatePriceField();
					priceField.requestFocus();
			} else {
					priceField.setText("");
					quantityField.requestFocus();
			}
				
			if (stopPriceField.isEnabled()) {updateStopPriceField();} else {stopPriceField.setText("");}
			if (quantityField.isEnabled()) {updateQuantityField();} else {quantityField.setText("");}
			if (amountInput.isEnabled()) {initAmountField();} else {amountInput.setText("");}
			if (minQtyField.isEnabled()) {initLimitField();} else {minQtyField.setText("");}
		}
		
	}

	private void refreshValidityState() {
		if (!(validity == null)) {
			// A GTD expiry date can always be edited for a new order. In amend mode it can be
			// edited only when hasVolumeTrigger is set. For any other validity the date field is
			// turned off.
			if (validity.equals("GTD")) {
				if (orderMode == 0) dateInput.setEnabled(true); 
				else if (orderMode == 1) {
					if (hasVolumeTrigger) {dateInput.setEnabled(true);} 
					else {dateInput.setEnabled(false);}}
			showExpiryDate(dateInput, expiryDay, expiryMonth, expiryYear);
			} else {dateInput.setEnabled(false);}
			// With no order type selected, the board-lot rule is not reapplied after a validity
			// change.
			if (orderType == null) return;
			// This always looks in getEntries(), whatever the order mode.
			for (OptionItem orderBranch : accountData.getEntries()) {if (orderType.equalsIgnoreCase(orderBranch.getTitle())) {applyBoardLotRule(orderBranch, validity);break;}}
		}
	}

	// Maps a button label (English, Chinese or localized) to 0 = buy, 1 = sell, 2 = revise, 3 = cancel
	private int getTradeAction(String action) {
		if (action.equalsIgnoreCase("Buy") || action.equalsIgnoreCase("\u4e70\u8fdb")) {
			return 0;
		}
		if (action.equalsIgnoreCase("Sell") || action.equalsIgnoreCase("\u5356\u51fa")) {
			return 1;
		}
		if (action.equalsIgnoreCase("Revise") || action.equals(getResources().getString(R.string.orderpad_btn_revise))
				|| action.equalsIgnoreCase("\u8c03\u6574")) {
			return 2;
		}
		if (action.equalsIgnoreCase("Cancel") || action.equals(getResources().getString(R.string.orderpad_btn_cancel))
				|| action.equalsIgnoreCase("\u53d6\u6d88")) {
			return 3;
		}
		// Any label that is not recognised is treated as buy.
		return 0;
	}

    private void showExpiryDate(EditText editText, int day, int month,
			int year) {
		// DatePicker months start at 0, so one is added for display. For example, day 5 with month
		// index 0 shows as "5-1-" followed by the year.
		editText.setText(new StringBuilder()
				.append(day).append("-").append(month + 1).append("-")
				.append(year));
	}

private void populateCurrencySpinner(List<String> currencyCodes, boolean isEnabled) {
	ReferenceData.debugLog("---constructCurrencyTableView: " + Arrays.toString(currencyCodes.toArray()));
	// The session token is put at the front of the list unless it is already there, the account is
	// a buy branch, or the market is MY. This changes the caller's list.
	if (!currencyCodes.contains(BrokerConfig.getSessionToken()) && !isBuyBranch && !marketCode.equalsIgnoreCase("MY")) {currencyCodes.add(0, BrokerConfig.getSessionToken());}
	String[] currencies = currencyCodes.toArray(new String[currencyCodes.size()]);
	String[] txtArray = new String[] {baseCurrency};
	// In amend mode the only choice offered is baseCurrency, and only when it is not blank.
	// Otherwise the spinner gets an empty array.
	if (orderMode == 1) {
		List<String> tempLinkList = new ArrayList<String>();
		for (int i = 0; i < txtArray.length; i++) {if (txtArray[i] != null && txtArray[i].trim().length() > 0) {tempLinkList.add(txtArray[i]);}}
		currencies = tempLinkList.toArray(new String[tempLinkList.size()]);
	}else{
		List<String> tempCurrList = new ArrayList<String>();
			int i = 0;
			for(String item: currencyCodes){
				if (item != null && item.trim().length() > 0){
			      // A "+" entry stands for currencyCode. It is swapped in only when currencyCode
			      // is not already in the source list. Blank and null entries are dropped.
			      if (item.equals("+")){
			    	  if (!currencyCodes.contains(currencyCode)) tempCurrList.add(i++, currencyCode);
				  }else {tempCurrList.add(i++, item);}				  
				}
			}		   	
			// For the MY market, currencyCode is always offered, appended at the end if it is
			// missing.
			if (marketCode.equalsIgnoreCase("MY")){if (!tempCurrList.contains(currencyCode)){tempCurrList.add(i++, currencyCode);}}
			// Any currency equal to the account's price type is taken out of the choices.
			if(accountData.getPriceType() != null){
				String priceType = accountData.getPriceType();				
				Iterator<String> iterator = tempCurrList.iterator();
				while (iterator.hasNext()) {
					String temp = iterator.next();	        
					if (temp.equals(priceType)){iterator.remove();}
				}
			}
		currencies = tempCurrList.toArray(new String[tempCurrList.size()]);
	}
    currencySpinner = (Spinner) findViewById(R.id.spinnerCurrency);
	ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, currencies);
	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	currencySpinner.setAdapter(spinnerAdapter);
	for (int i = 0; i < currencies.length; i++) {
		// If currency is null or blank, the item at currencyIndex is selected. Otherwise the first
		// item equal to currency, ignoring case, is selected. If nothing matches, no selection is
		// made and currency and currencyIndex keep their old values.
		if (((currency != null && currency.trim().length() != 0) || i != currencyIndex) && (currency == null || !currencies[i].equalsIgnoreCase(currency))) {continue;}else {currencySpinner.setSelection(i);currency = currencies[i];currencyIndex = i;break;}
	}
	final String[] itemValues = currencies;
	currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// The selected item id is used as an index into itemValues, which relies on
			// ArrayAdapter returning the position as the id. A selection change starts a
			// CutCheckTask every time, including the first selection callback.
			currency = itemValues[(int) currencySpinner.getSelectedItemId()];
			currencyIndex = (int) currencySpinner.getSelectedItemId();
			new CutCheckTask().execute();
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	});
	if (orderMode == 1) {currencySpinner.setEnabled(isEnabled);}
	currencySpinner.setEnabled(currencies.length > 0 ? true : false);
}
private void populateOrderTypeSpinner(List<String> orderForms, boolean isEnabled) {
    String[] orderFormArray = orderForms.toArray(new String[orderForms.size()]);
	String[] li = new String[]{initialSide};
	String[] txtArray = new String[] {"Limit"};
	if (orderMode == 1) {
		// In amend mode, only the original side is offered unless revising is enabled and the
		// links contain that side.
		if (isEnabled == false || !accountData.getLinks().contains(initialSide)) {
			orderFormArray = li; 
		} else {
			orderFormArray = orderForms.toArray(new String[accountData.getLinks().size()]);
		}
	} else {
		// A new order with no order types falls back to the single choice "Limit".
		if (orderFormArray == null || (orderFormArray != null && orderFormArray.length == 0)) {orderFormArray = txtArray;}
	}
 	orderTypeSpinner = (Spinner) findViewById(R.id.spinnerOrdType);
	ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, orderFormArray);
	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	orderTypeSpinner.setAdapter(spinnerAdapter);
	for (int i = 0; i < orderFormArray.length; i++) {
		// Same selection rule as the currency spinner. With no current order type, the item at
		// orderTypeIndex is picked. Otherwise the first case-insensitive name match is picked, and
		// with no match the selection is left alone.
		if ((orderType == null && i != orderTypeIndex)||(orderType != null && !(orderType == null) && !(orderType != null && orderFormArray[i].equalsIgnoreCase(orderType)))) {continue;}
		else {orderTypeSpinner.setSelection(i);orderType = orderFormArray[i];orderTypeIndex = i;break;}
	}
	final String[] itemValues = orderFormArray;
	orderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			orderType = itemValues[(int) orderTypeSpinner.getSelectedItemId()];
			orderTypeIndex = (int) orderTypeSpinner.getSelectedItemId();
			refreshFieldStates();
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	});
	if (orderMode == 1) {orderTypeSpinner.setEnabled(isEnabled);}
}
}
