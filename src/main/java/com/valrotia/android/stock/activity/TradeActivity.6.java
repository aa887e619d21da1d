package com.valrotia.android.stock.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.Account;
import com.valrotia.android.stock.model.LookupEntry;
import com.valrotia.android.stock.model.MarketSettings;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener,
		EventEditText.OnImeBackListener, PollingThread.OnResultListener, LocaleManager.LocaleListener {

	private String accountName;
	private int orderMode;
	private String clientRef;
	private CheckBox privateOrderCheckBox;
	private int expiryYear;
	private int expiryMonth;
	private int expiryDay;
	private EditText dateInput;
	private String orderSide;
	private String stockCode;
	private String currencyCode;
	private StockQuote stockQuote;
	private TextView buyPriceLabel;
	private String lotSize2;
	private ImageView arrowImage;
	private TextView changeLabel;
	private TextView changePercentLabel;
	String accountLabel;
	private Spinner triggerTypeSpinner;
	private Spinner triggerDirectionSpinner;
	private EventEditText priceField;
	private String origQty;
	private EventEditText quantityField;
	private EventEditText stopPriceField;
	private EventEditText amountInput;
	private EventEditText minQtyField;
	private StockDetail2 accountData;
	private String orderType;
	private String validity;
	private RelativeLayout changeSection;
	private String currency;
	private String paymentType;
	private String orderQtyLabel;
	private Account account;
	private String lotQtyKey;
	private String limitText;
	private CheckBox acceptTermsCheck;
	private String discloseQtyLabel;
	private int actionType;
	private CheckBox shortSellCheckBox;
	private String discloseQtyHint;
	private String initialType = null;
	private String previousValue = null;
	private long lotSize3 = 1L;
	private String marketCode = null;
	private boolean buyLimitsVisible = false;
	private boolean hasVolumeTrigger = false;
	private boolean hasYieldTrigger = false;
	private boolean hasTimeTrigger = false;
	private double marketPrice = 0.0;
	private Map<String, String> fieldValues = new HashMap<String, String>();
	boolean isBrokerGroupMExists = false;
	private List<TextView> bidLabels = new ArrayList<TextView>();
	private List<TextView> detailLabels = new ArrayList<TextView>();
	private List<TextView> askSizeLabels = new ArrayList<TextView>();
	private String defaultBroker = "IDSS";
	private boolean isPriceValid = false;
	private String defaultOrderKind = "Private Order";

	/**
	 * Quote lists arrive from the portfolio thread and are handed to onQuoteReceived on the
	 * handler's thread.
	 */
	final Handler positionsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<StockQuote> stockQuotes = (List<StockQuote>) msg.obj;

			onQuoteReceived(stockQuotes);
		}
	};

	private void refreshView() {

		updatePriceField();
		updateQuantityField();
		updateStopPriceField();
		initAmountField();
		initLimitField();
		showExpiryDate(dateInput, expiryDay, expiryMonth, expiryYear);

		// The arrow and the colour below both follow the sign of the change. Zero clears the arrow
		// and uses the no-status colour.
		if (stockQuote.getChange() > 0)
			arrowImage.setImageResource(R.drawable.arrow_up);
		else if (stockQuote.getChange() < 0)
			arrowImage.setImageResource(R.drawable.arrow_down);
		else
			arrowImage.setImageDrawable(null);

		buyPriceLabel.setText(StockFormatter.formatPriceByMarket(stockQuote.getPrice(), "-", this.marketCode));
		changeLabel.setText(StockFormatter.formatSignedPriceByMarket(stockQuote.getChange(), this.marketCode));
		changePercentLabel.setText(StockFormatter.formatSignedPercent(stockQuote.getChangeRate()));

		int textColour = getResources().getColor(R.color.NoStatus_FgColor);
		if (stockQuote.getChange() > 0)
			textColour = getResources().getColor(R.color.UpStatus_BgColor);
		else if (stockQuote.getChange() < 0)
			textColour = getResources().getColor(R.color.DownStatus_BgColor);

		buyPriceLabel.setTextColor(textColour);
		changeLabel.setTextColor(textColour);
		changePercentLabel.setTextColor(textColour);

		List<String> orderTypeLookup = (orderMode == 1) ? accountData.getLinks() : accountData.getTags();
		List<String> orderTypeValues = orderTypeLookup;

		populateOrderTypeSpinner(orderTypeValues, buyLimitsVisible);

		List<String> validityLookup = (orderMode == 1) ? accountData.getRefs() : accountData.getCategories();
		List<String> validityValues = validityLookup;

		populateValiditySpinner(validityValues, hasVolumeTrigger);

		List<String> paymentTypeValues = new ArrayList<String>();
		List<String> currencyValues = new ArrayList<String>();
		paymentTypeValues.clear();
		currencyValues.clear();

		isPriceValid = false;
		// Payment and currency choices come from lookup groups when any exist. Account type B
		// takes them from group "B", whose title is a comma-separated currency list. Other
		// accounts use group "Def", and fall back to the flags and headers for any list still
		// empty.
		if (accountData.getGroups().size() > 0) {
			Map<String, LookupEntry> groups = accountData.getGroups();

			// isPriceValid is set only on this branch, and is reset on every refresh.
			if (account.getEmail().equalsIgnoreCase("B")) {
				isPriceValid = true;

				if (groups.containsKey("B")) {
					LookupEntry entry = groups.get("B");
					paymentTypeValues = entry.getValues();
					String[] strSplit = entry.getTitle().split(",");
					for (int i = 0; i < strSplit.length; i++) {
						currencyValues.add(strSplit[i]);
					}
				}

			} else {
				if (groups.containsKey("Def")) {
					LookupEntry entry = groups.get("Def");
					paymentTypeValues = entry.getValues();
					currencyValues = entry.getKeywords();
				}

				if (paymentTypeValues.size() == 0)
					paymentTypeValues = accountData.getFlags();

				if (currencyValues.size() == 0)
					currencyValues = accountData.getHeaders();
			}
		} else {
			paymentTypeValues = accountData.getFlags();
			currencyValues = accountData.getHeaders();
		}

		populateCurrencySpinner(currencyValues, hasTimeTrigger);
		populatePaymentSpinner(paymentTypeValues, null, hasYieldTrigger);

		// This runs after every spinner has been repopulated, so the earlier selection can be put
		// back on the new items.
		restoreTypeSelection();

	}

	private void showPinDialog() {
		try {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.trade_pin_dialog);

			final EditText pinField = (EditText) dialog.findViewById(R.id.tradePinField);
			pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialogInterface) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
				}
			});

			Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if(idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimer();
					}

					try {
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			Button okButton = (Button) dialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if(idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimer();
					}

					// The entered PIN is stored via setUserName only when "remember" is ticked.
					// setLoggedIn then lets later results skip this dialog.
					limitText = pinField.getText().toString();
					CheckBox rememberCheckBox = (CheckBox) dialog.findViewById(R.id.rememberCheckBox);
					if (rememberCheckBox.isChecked()) {
						StockApplication app = (StockApplication) getApplication();
						app.setLoggedIn(true);
						app.setUserName(limitText);
					}

					openOrderDetail();
					dialog.dismiss();
				}
			});

			// Any dialog already showing is dismissed first. Show is skipped while finishing, so
			// no window is attached to a closing activity.
			if (dialog.isShowing())
				dialog.dismiss();

			if (!this.isFinishing())
				dialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTradePinVerified(boolean fSuccess, String strResultMessage) {

		StockApplication application = (StockApplication) this.getApplication();

		// The PIN dialog is required only when the broker demands a trade PIN and none has been
		// remembered. Otherwise the stored value is reused.
		if(BrokerConfig.tradeOptions.isTradePinRequired() && !application.isLoggedIn()) {

			showPinDialog();

		} else {

			limitText = application.getUserName();

			openOrderDetail();
		}
	}

	@Override
	public void onTradeOrderResult(boolean fSuccess, String strResultMessage) {

		StockApplication application = (StockApplication) this.getApplication();

		// The cache is marked for refresh before branching, so both paths see refreshed data.
		BrokerConfig.cacheState.setRefreshRequired( true );

		if(BrokerConfig.tradeOptions.isTradePinRequired() && !application.isLoggedIn()) {

			showPinDialog();

		} else {

			limitText = application.getUserName();

			openOrderDetail();
		}
	}

	public void openOrderDetail() {

		// With the checkbox unchecked, the summary screen is built. With it checked, the load task
		// starts directly and the summary is skipped.
		if (!acceptTermsCheck.isChecked()) {

			HashMap<String, String> orderDetails = new HashMap<String, String>();

			String accountNumberText = getResources().getString( R.string.order_param_acc_num );
			orderDetails.put(accountNumberText, account.getIndustry());

			String actionText = actionLabel(this.actionType);
			String limitLabel;

			if (isBrokerGroupMExists) {
				this.marketPrice = Double.parseDouble(fieldValues.get("Trading Limit"));
				// Reached only when the trading-limit value is present. Double.parseDouble throws
				// on a null or non-numeric value, and nothing inside openOrderDetail catches that
				// exception.
				limitLabel = this.paymentType != null && this.paymentType.equalsIgnoreCase("CUT")
						? getResources().getString(R.string.trade_limit_inv_power)
						: getResources().getString(R.string.trade_limit_trading);
			} else {
				String priceText = getResources().getString(R.string.orderpad_btn_revise);
				String cancelText = getResources().getString(R.string.orderpad_btn_cancel);

				if (actionText.equals("Buy")
						|| (actionText.equals(priceText) && orderSide.equals("Buy"))
						|| (actionText.equals(cancelText) && orderSide.equals("Buy"))) {
					this.marketPrice = Double.parseDouble(fieldValues.get("Buy Limit"));
					limitLabel = getResources().getString(R.string.trade_limit_buy);
				} else if (actionText.equals("Sell")
						|| (actionText.equals(priceText) && orderSide.equals("Sell"))
						|| (actionText.equals(cancelText) && orderSide.equals("Sell"))) {
					this.marketPrice = Double.parseDouble(fieldValues.get("Sell Limit"));
					limitLabel = getResources().getString(R.string.trade_limit_sell);
				} else {
					limitLabel = "";
				}
			}

			List<MarketSettings> listBookmark = ((StockApplication) getApplication()).getBookmarkList();
			// This is the fallback rate text shown when no exchange-rate setting can be applied.
			String strCurrValue1 = "1 " + this.currencyCode + " : 1.000 " + this.currencyCode;
			String limitValue = BrokerConfig.getSessionToken() + " " + StockFormatter.formatAmount(this.marketPrice);

			MarketSettings tradeSetting = null;

			String currencyRateText = BrokerConfig.tradeOptions.getCurrencyRateLabel(localeManager.getLocale());
			String currencyRateText1 = currencyRateText == null ? "Currency Rate" : currencyRateText;

			try {
				tradeSetting = BrokerConfig.findExchangeRate(this.currencyCode, BrokerConfig.getSessionToken(), listBookmark);
				// A buy quotes the setting's max price and any other action quotes the min price.
				// The displayed rate therefore depends on the order side.
				double exchangeRate = actionText.equalsIgnoreCase("BUY") ? tradeSetting.getMaxPrice() : tradeSetting.getMinPrice();
				strCurrValue1 = tradeSetting.getInterval() + " "
						+ this.currencyCode + " : "
						+ StockFormatter.formatTwoDecimalAmount(exchangeRate) + " "
						+ BrokerConfig.getSessionToken();

				// From here on the setting converts from the base currency to the stock's currency
				tradeSetting = BrokerConfig.findExchangeRate(BrokerConfig.getSessionToken(), this.currencyCode, listBookmark);
				if (!this.currencyCode.equalsIgnoreCase(BrokerConfig.getSessionToken())) {
					// Only reached when the stock currency differs from the session currency. A
					// null paymentType throws here, and the surrounding catch swallows it, which
					// leaves limitValue in its base-currency form.
					if (!this.paymentType.equalsIgnoreCase("CUT")) {
						double dblBaseCurExchangRate = BrokerConfig
								.convertAmount(this.marketPrice, actionText,
										tradeSetting);
						limitValue = limitValue + " / " + this.currencyCode
								+ " "
								+ StockFormatter.formatAmount(dblBaseCurExchangRate);
					}
					else {
						// With payment type CUT, the base-currency limit is replaced entirely
						// rather than appended to.
						limitValue = this.currency + " "
								+ StockFormatter.formatAmount(this.marketPrice);
					}
				}

			} catch (Exception ee) {
				ee.printStackTrace();
			}

			orderDetails.put(currencyRateText1, strCurrValue1);
			// When no limit applies, limitLabel is the empty string, and the limit still gets an
			// entry under that empty key.
			orderDetails.put(limitLabel, limitValue);
			orderDetails.put(getResources().getString(R.string.order_param_action), actionText);
			orderDetails.put(getResources().getString(R.string.order_param_order_type), this.orderType);

			// orderDetails is a HashMap with no order of its own, so this list carries the display
			// order to the detail screen. Every key put into orderDetails must also be added here.
			ArrayList<String> orderDisplaySeq = new ArrayList<String>();
			orderDisplaySeq.add(getResources().getString(R.string.order_param_acc_num));
			orderDisplaySeq.add(currencyRateText1);
			orderDisplaySeq.add(limitLabel);
			orderDisplaySeq.add(getResources().getString(R.string.order_param_action));
			orderDisplaySeq.add(getResources().getString(R.string.order_param_order_type));

			// GTD always shows an expiry date, and GTM shows one only when orderMode is 1. The
			// date is re-parsed from the dd-MM-yyyy input and displayed as dd/MM/yyyy.
			if (this.validity.equalsIgnoreCase("GTD") || (this.validity.equalsIgnoreCase("GTM") && this.orderMode == 1)) {

				Date date = StockFormatter.parseDate(dateInput.getText().toString().trim(), "dd-MM-yyyy");
				String strExpiryDay = StockFormatter.formatDateWithPattern(date, "dd/MM/yyyy");
				orderDetails.put(getResources().getString(R.string.order_param_validity), this.validity + " (" + strExpiryDay + ")");

			} else {
				orderDetails.put(getResources().getString(R.string.order_param_validity), this.validity);
			}

			orderDisplaySeq.add(getResources().getString(R.string.order_param_validity));

			orderDetails.put(getResources().getString(R.string.order_param_sett_currency), this.currency == null ? "" : this.currency);
			orderDetails.put(getResources().getString(R.string.order_param_payment), this.paymentType == null ? "" : this.paymentType);

			orderDisplaySeq.add(getResources().getString(R.string.order_param_sett_currency));
			orderDisplaySeq.add(getResources().getString(R.string.order_param_payment));

			if (this.stopPriceField.isEnabled()) {

				String triggerPrice = this.stopPriceField.getText().toString().replace(",", "").trim();
				// A non-empty trigger price is normalised through Float, so "1.50" is shown as
				// "1.5".
				triggerPrice = triggerPrice.length() == 0 ? "0" : String.valueOf(Float.parseFloat(triggerPrice));

				orderDisplaySeq.add(getResources().getString(R.string.order_param_trigger_price));
				orderDetails.put(getResources().getString(R.string.order_param_trigger_price), triggerPrice);
			}

			if (this.triggerTypeSpinner.isShown() && this.triggerTypeSpinner.isEnabled()) {
				orderDisplaySeq.add(getResources().getString(R.string.order_param_trigger_type));
				orderDetails.put(getResources().getString(R.string.order_param_trigger_type), 
								this.triggerTypeSpinner.getSelectedItem().toString());
			}
			if (this.triggerDirectionSpinner.isShown() && this.triggerDirectionSpinner.isEnabled()) {
				orderDisplaySeq.add(getResources().getString(R.string.order_param_trigger_direction));
				orderDetails.put(getResources().getString(R.string.order_param_trigger_direction), 
								this.triggerDirectionSpinner.getSelectedItem().toString());
			}

			// Thousands separators are stripped and an empty field is treated as zero. Any other
			// non-numeric text makes the parse throw.
			String priceString = this.priceField.getText().toString().replace(",", "");
			float price = Float.parseFloat(priceString.length() == 0 ? "0" : priceString);
			orderDetails.put(getResources().getString(R.string.order_param_order_price),
					this.currencyCode	+ " " + StockFormatter.formatPriceByMarket(price, "-",this.marketCode));

			orderDisplaySeq.add(getResources().getString(R.string.order_param_order_price));

			String quantityString = this.quantityField.getText().toString().replace(",", "");
			long quantity = Long.parseLong(quantityString.length() == 0 ? "0" : quantityString);

			// In lot-size mode 1 with a board lot above 1, quantities are shown as entered lots
			// under the lot label. Otherwise they are shown multiplied out to shares under the
			// quantity label. The same rule is repeated for disclosed and minimum quantity below.
			// Integer.parseInt throws if lotSize2 is null or not numeric.
			if (BrokerConfig.tradeOptions.getLotSizeMode() == 1
					&& Integer.parseInt(this.lotSize2) > 1) {

				orderDetails.put( this.lotQtyKey, StockFormatter.formatVolumeByMarket( quantity, "-"));
				orderDisplaySeq.add( this.lotQtyKey);

			} else {

				orderDetails.put( this.orderQtyLabel, StockFormatter.formatVolumeByMarket( (this.lotSize3 * quantity), "-"));
				orderDisplaySeq.add( this.orderQtyLabel);
			}

			// Entered quantities count lots, and lotSize3 converts them to shares. For example, 5
			// lots with lotSize3 = 100 gives 500 shares. At price 1.25 that makes an order value
			// of 625.
			long orderQuantity = quantity * lotSize3;
			double orderValue = orderQuantity * price;

			// The BigDecimal is built from the float price, so it carries the float's binary
			// error, such as 1.25 exactly but 0.1 as 0.100000001…. The displayed value is
			// formatted from this product.
			BigDecimal decimalValue = new BigDecimal(price);
			BigDecimal decimalvalueum = new BigDecimal(orderQuantity);
			decimalValue = decimalValue.multiply(decimalvalueum);

			String valueString = this.currencyCode + " " + StockFormatter.formatDecimalByMarket(decimalValue, this.marketCode);

			try {

				// Conversion only runs when the settlement currency differs from the stock
				// currency and a rate setting was found. Otherwise the value stays in the stock
				// currency.
				if (!this.currency.equalsIgnoreCase(this.currencyCode) && tradeSetting != null) {
					double baseValue = BrokerConfig.convertCurrency(orderValue, this.currencyCode,
													BrokerConfig.getSessionToken(), actionText,
													listBookmark);

					// The value is converted first to the session currency. A second step to the
					// settlement currency follows only when settlement is not already the session
					// currency.
					double settlementValue = !this.currency.equalsIgnoreCase(BrokerConfig.getSessionToken())
							? BrokerConfig.convertAmount(baseValue, actionText, tradeSetting)
							: baseValue;

					valueString = this.currency + " " + StockFormatter.formatNumber(settlementValue, "-");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			orderDetails.put(getResources().getString(R.string.order_param_order_value), valueString);

			orderDisplaySeq.add(getResources().getString(R.string.order_param_order_value));

			String discloseQtyString = this.amountInput.getText().toString().replace(",", "");
			long discloseQuantity = Long.parseLong(discloseQtyString.length() == 0 ? "0" : discloseQtyString);

			if (BrokerConfig.tradeOptions.getLotSizeMode() == 1
					&& Integer.parseInt(this.lotSize2) > 1) {

				orderDetails.put(this.discloseQtyHint, StockFormatter.formatVolumeByMarket(discloseQuantity, "-"));
				orderDisplaySeq.add(this.discloseQtyHint);

			} else {

				orderDetails.put(this.discloseQtyLabel, StockFormatter.formatVolumeByMarket((discloseQuantity * this.lotSize3), "-"));
				orderDisplaySeq.add(this.discloseQtyLabel);
			}

			String minQtyString = minQtyField.getText().toString().replace(",", "");
			long minQuantity = Long.parseLong(minQtyString.length() == 0 ? "0" : minQtyString);

			if (BrokerConfig.tradeOptions.getLotSizeMode() == 1 && Integer.parseInt(this.lotSize2) > 1) {

				orderDetails.put(this.clientRef, StockFormatter.formatVolumeByMarket(minQuantity, "-"));
				orderDisplaySeq.add(this.clientRef);

			} else {

				orderDetails.put(this.accountName, StockFormatter.formatVolumeByMarket(minQuantity * this.lotSize3, "-"));
				orderDisplaySeq.add(this.accountName);
			}

			ReferenceData.debugLog("strSelectedStockExchangeCode=" + this.marketCode + ", ischecked: " + privateOrderCheckBox.isChecked());
			// The private-order row is added only for the default country's market, and only when
			// the box is ticked.
			if (this.marketCode.equalsIgnoreCase(BrokerConfig.defaultCountry) && privateOrderCheckBox.isChecked()) {
				orderDetails.put(defaultOrderKind, "YES");
				orderDisplaySeq.add(defaultOrderKind);
			}

			if (BrokerConfig.isFirstRun && shortSellCheckBox.isChecked()) {
				orderDetails.put(defaultBroker, "Yes");
				orderDisplaySeq.add(defaultBroker);
			}

			Intent orderDetailIntent = new Intent();
			orderDetailIntent.putExtra("SYMBOL_CODE", this.stockCode);
			orderDetailIntent.putExtra("ORDER_DETAILS", orderDetails);
			orderDetailIntent.putExtra("ORDER_DISPLAY_SEQ", orderDisplaySeq);
			orderDetailIntent.putExtra("ORDER_TYPE", this.actionType);
			orderDetailIntent.putExtra("ORDER_DETAIL_TYPE", 1);

			orderDetailIntent.setClass(this, OrderDetailActivity.class);

			startActivityForResult(orderDetailIntent, 0);
		} else {
			startLoadTask();
		}
	}

	@Override
	public void onResult(List<String> respInfo) {

		// Results from the polling thread are posted to the handler so that the handling runs on
		// the thread owning that handler.
		Message msg = logoutHandler.obtainMessage();
		msg.obj = respInfo;
		logoutHandler.sendMessage(msg);
	}

	@Override
	public void onLocaleChanged(Locale new_locale) {
		ReferenceData.debugLog("debug==TradeActivity onLocaleChange listener fired");
		// The activity is recreated so that every label reloads in the new locale.
		this.recreate();
	}

	@Override
	public void onQuoteListResult(List<StockQuote> quotes) {

		Message msg = positionsHandler.obtainMessage();
		msg.obj = quotes;
		positionsHandler.sendMessage(msg);
	}

}
