package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener,
		EventEditText.ImeBackListener, LocaleManager.LocaleListener,
		PollingThread.OnResultListener {

	private int orderMode;
	private StockQuote stockQuote;
	private EventEditText priceField;
	private EventEditText quantityField;
	private EventEditText amountInput;
	private EventEditText minQtyField;
	private ProgressDialog progressDialog43;
	private EventEditText stopPriceField;
	private String orderPrice, orderQtyLabel, clientRef, errorCode = null;
	private float priceStep;
	private float lastPrice;
	private long pendingQty;
	private int expiryYear, expiryMonth, expiryDay;
	private String initialType, paymentType, lotQtyKey, instrument;
	private long lotSize3 = 1;
	private String lastPriceText = null;
	private String lastTriggerPriceText = null;
	private String currency;
	private String accountName;
	private CheckBox shortSellCheckBox, privateOrderCheckBox, acceptTermsCheck;
	private boolean confirmed;
	private CompanyProfile account;
	private String marketCode = null;
	private Map<String, String> fieldValues = new HashMap<String, String>();
	private Double cashLimit = 0.0;
	private List<String> askOptions;
	private String priceText;
	private String feeText;
	private String discloseQtyLabel;
	private String discloseQtyHint;
	private int marketType;
	private int pendingQuantity = 0;
	boolean isPriceValid = false;
	private List<TradeStatistics> quotes;
	TableLayout limitTable;
	String accountLabel;
	private StockDetail2 accountData;



	private void updatePriceField() {
		if (orderMode == 0) {
			// A price already typed by the user takes precedence over any auto-fill.
			if (lastPriceText != null) {
				priceField.setText(lastPriceText);
			} else {
				if (BrokerConfig.AppPreferences.isPriceAutoFill()) {
					if (orderPrice != null) {
						// Market-price codes "MP" and "MO" carry no numeric price, so the field is
						// set to "0".
						if (orderPrice.equalsIgnoreCase("MP")
								|| orderPrice.equalsIgnoreCase("MO")) {
							priceField.setText("0");
						} else {
							priceField.setText(orderPrice);
						}
					} else {
						float askPrice = 0;
						TradeStatistics _tradeStat5 = null;
						if (quotes != null && quotes.size() > 0) {
							_tradeStat5 = quotes.get(0);
							askPrice = _tradeStat5.getAveragePrice();
							// When the first entry's average price is zero, or for market type 2,
							// the entry's rate is used instead.
							if (askPrice == 0 || marketType == 2) {
								askPrice = _tradeStat5.getRate();
							}
						}
						// Falls back to the quote's own price when there are no entries or both
						// values were zero.
						if (askPrice == 0) {
							askPrice = stockQuote.getPrice();
						}
						// Values flagged as special high or low by BrokerConfig are not real
						// prices, so the field shows "0" rather than a formatted number.
						if (BrokerConfig.isSpecialValueHigh(askPrice) || BrokerConfig.isSpecialValueLow(askPrice)) {
							priceField.setText("0");
						} else {
							priceField.setText(StockFormatter.formatPriceByMarket(askPrice, "", marketCode));
						}
					}
				} else {
					priceField.setText("0");
				}
			}
		} else if (orderMode == 1) {
			if (lastPriceText != null) {
				priceField.setText(lastPriceText);
			} else {
				priceField.setText(String.valueOf(lastPrice));
			}
		}
		priceField.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// For known symbols whose instrument contains "|", negative prices are allowed by adding
		// the signed flag; this assumes instrument is non-null.
		if ((N2nUtil.isKnownSymbol(marketCode))
				&& instrument.indexOf("|") != -1) {
			priceField
					.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}
	
	

	private void updateQuantityField() {
		if (orderMode == 0) {
			if (errorCode != null) {
				// retain user's previous entry
				quantityField.setText(errorCode);
			} else {

				if (!BrokerConfig.AppPreferences.isQuantityAutoFill()) {
					quantityField.setText(String.valueOf(BrokerConfig.AppPreferences.getDefaultQuantity()));
				} else {

			long bidVolume = 0;
			if (quotes != null && quotes.size() > 0) {
				TradeStatistics firstBid = quotes.get(0);
				// When priceText is set it is parsed as the volume, and a non-numeric value throws
				// NumberFormatException.
				if (priceText == null) {
					// For market type 2, or when the first entry's volume is zero, the entry's
					// timestamp value is used as the volume.
					if (firstBid.getVolume() != 0
							&& marketType != 2) {
						bidVolume = firstBid.getVolume();
					} else {
						bidVolume = firstBid.getTimestamp();
					}
				} else {
					bidVolume = Long.parseLong(priceText);
				}
			}
			// Converts shares to lots with integer division, so 1500 shares with a lot size of 100
			// gives 15 and the remainder is dropped; a zero lot size yields 0 instead of dividing
			// by zero.
			quantityField.setText(String.valueOf(lotSize3 == 0 ? 0: bidVolume / lotSize3));
				}

			// A positive pending quantity overrides both the default and the auto-filled value,
			// whichever branch ran.
			if (pendingQuantity > 0) {
				quantityField.setText(String.valueOf(lotSize3 == 0 ? 0
						: pendingQuantity / lotSize3));
			}
			}
		} else if (orderMode == 1) {
			if (errorCode != null) {
				// retain user's previous entry
				quantityField.setText(errorCode);
			} else {
				// Uses the same lot conversion as mode 0, for example 2500 with a lot size of 1000
				// gives 2.
				quantityField.setText(String.valueOf(lotSize3 == 0 ? 0
						: pendingQty / lotSize3));
			}
		}
		quantityField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void updateStopPriceField() {
		if (orderMode == 0) {
			if (lastTriggerPriceText != null) {
				stopPriceField.setText(lastTriggerPriceText);
			} else {
				stopPriceField.setText("0");
			}
		} else if (orderMode == 1) {
			if (lastTriggerPriceText != null) {
				stopPriceField.setText(lastTriggerPriceText);
			} else {
				// With no stored trigger price in mode 1, the field starts at the price step
				// value.
				stopPriceField.setText(String.valueOf(priceStep));
			}
		}
		stopPriceField.setRawInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	private void initViews() {
		java.util.Calendar currentDate = java.util.Calendar.getInstance();

		// Default the order expiry date to today when no date is set yet
		if (expiryYear == 0 && expiryMonth == 0 && expiryDay == 0) {
			expiryYear = currentDate.get(java.util.Calendar.YEAR);
			expiryMonth = currentDate.get(java.util.Calendar.MONTH);
			expiryDay = currentDate.get(java.util.Calendar.DAY_OF_MONTH);
		}

		progressDialog43 = new ProgressDialog(this);

		priceField = (EventEditText) findViewById(R.id.priceField);
		priceField.setOnImeBackListener(this);

		quantityField = (EventEditText) findViewById(R.id.quantityField);
		quantityField.setOnImeBackListener(this);
		// Quantity mode 1 caps input at 4 characters and every other mode at 6.
		if (BrokerConfig.AppPreferences.isQuantityLengthLimited()) {
			InputFilter[] filters;
			if (BrokerConfig.AppPreferences.getQuantityMode() == 1) {
				filters = new InputFilter[] { new InputFilter.LengthFilter(4) };
			} else {
				filters = new InputFilter[] { new InputFilter.LengthFilter(6) };

			}

			quantityField.setFilters(filters);
		}
		amountInput = (EventEditText) findViewById(R.id.discloseQtyEditText);
		amountInput.setOnImeBackListener(this);

		minQtyField = (EventEditText) findViewById(R.id.minQtyEditText);
		minQtyField.setOnImeBackListener(this);

		stopPriceField = (EventEditText) findViewById(R.id.stoplimitField);
		stopPriceField.setOnImeBackListener(this);

		// Skip-confirmation checkbox
		acceptTermsCheck = (CheckBox) findViewById(R.id.skipConfirmCheckBox);

		if (!BrokerConfig.AppPreferences.isSkipConfirmEnabled()) {
			acceptTermsCheck.setVisibility(View.GONE);
		} else {
			acceptTermsCheck.setVisibility(View.VISIBLE);			
			// The checkbox mirrors and writes the application-wide ready flag, so its state
			// carries across screens.
			acceptTermsCheck.setChecked(((StockApplication) getApplication())
					.isReady());
			acceptTermsCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Any toggle counts as user activity and resets the idle timeout,
							// unless the idle dialog is already showing.
							if (idleTimer != null && !idleDialogShowing)
								idleTimer.resetTimeout();
							((StockApplication) getApplication())
									.setReady(isChecked);
						}
					});
		}

		// Short sell checkbox mechanism
		shortSellCheckBox = (CheckBox) findViewById(R.id.shortSellCheckBox);
		shortSellCheckBox.setChecked(false);

		// Short sell is offered only for new orders (mode 0) in the configured markets; it is
		// always reset to unchecked.
		if (BrokerConfig.AppPreferences.isShortSellEnabled()
				&& BrokerConfig.AppPreferences.getShortSellMarkets().contains(marketCode)
				&& orderMode == 0) {
			shortSellCheckBox.setVisibility(View.VISIBLE);
		} else {
			shortSellCheckBox.setVisibility(View.GONE);
		}
		
		privateOrderCheckBox = (CheckBox) findViewById(R.id.privateOrderCheckbox);
		privateOrderCheckBox.setChecked(false);

		if (BrokerConfig.AppPreferences.getPrivateOrderMarkets().contains(marketCode)
				&& orderMode == 0) {
			privateOrderCheckBox.setVisibility(View.VISIBLE);
		} else {
			privateOrderCheckBox.setVisibility(View.GONE);
		}

		// Quotes load only when there is no idle timer or the session has not timed out.
		if (idleTimer == null
				|| (idleTimer != null && !idleTimer.isTimedOut())) {
			new QuoteLoadTask2().execute();
		}
	}

	private void showTradeLimits() {
		limitTable = (TableLayout) findViewById(R.id.limitTable);
		// Calls getRegion().toUpperCase(), so a null region throws here.
		accountLabel = account.getPhone() + " - " + account.getIndustry() + "-"+ account.getRegion().toUpperCase();
		// Rows are cleared first so repeated calls do not duplicate the limit rows.
		limitTable.removeAllViews();
		addLimitRow(getResources().getString(R.string.trade_limit_account),accountLabel);
		if (!N2nUtil.isKnownSymbol(marketCode)) {
			// For "CUT" payment only the trading limit is shown, and it is also kept in cashLimit.
			if (paymentType != null && paymentType.equalsIgnoreCase("CUT")) {
				// Double.parseDouble throws if the "Trading Limit" key is missing or not numeric;
				// the same holds for every lookup below.
				cashLimit = Double.parseDouble(fieldValues.get("Trading Limit"));
				addLimitRow(
						getResources().getString(R.string.trade_limit_inv_power),
						currency + " " + StockFormatter.formatFineAmount(cashLimit,"0.00"));
				// isPriceValid is true only where a single trading limit is shown, and false where
				// buy and sell limits are shown instead.
				isPriceValid = true;
			} else {
				// The integer level chooses the display: 1 shows a single trading limit, 2 shows
				// buy and sell limits, and 3 chooses between them by whether the account is
				// listed.
				int marketUtil = BrokerConfig.getIntLevel(marketCode);
				switch (marketUtil) {
				case 1:
					addLimitRow(getResources().getString(R.string.trade_limit_trading),
									BrokerConfig.getSessionToken() + " "+ StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Trading Limit")),"0.00"));
					isPriceValid = true;
					break;

				case 2:
					addLimitRow(getResources().getString(R.string.trade_limit_buy),
									BrokerConfig.getSessionToken() + " "+ StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Buy Limit")),"0.00"));
					addLimitRow(getResources().getString(R.string.trade_limit_sell),
									BrokerConfig.getSessionToken() + " "+ StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Sell Limit")),"0.00"));
					isPriceValid = false;
					break;

				case 3:
					if (account.isListed()) {
						addLimitRow(getResources().getString(R.string.trade_limit_trading),
										BrokerConfig.getSessionToken() + " "+ StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Trading Limit")),"0.00"));
						isPriceValid = true;
					} else {
						addLimitRow(getResources().getString(R.string.trade_limit_buy),
										BrokerConfig.getSessionToken() + " "+ StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Buy Limit")),"0.00"));
						addLimitRow(getResources().getString(R.string.trade_limit_sell),
										BrokerConfig.getSessionToken() + " "+ StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Sell Limit")),"0.00"));
						isPriceValid = false;
					}
					break;

				default:
					// Without a level, markets "SG" and "SI" show buy and sell limits and all
					// others show the trading limit.
					if (marketCode.equals("SG") || marketCode.equals("SI")) {
						addLimitRow(getResources().getString(R.string.trade_limit_buy),
										BrokerConfig.getSessionToken() + " "+ StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Buy Limit")),"0.00"));
						addLimitRow(getResources().getString(R.string.trade_limit_sell),
										BrokerConfig.getSessionToken() + " "+StockFormatter.formatFineAmount (Double.parseDouble(fieldValues.get("Sell Limit")),"0.00"));
						isPriceValid = false;
					} else {
						addLimitRow(getResources().getString(R.string.trade_limit_trading),
										BrokerConfig.getSessionToken() + " "+StockFormatter.formatAmountWithDefault (Double.parseDouble(fieldValues.get("Trading Limit")),"0.00"));
						isPriceValid = true;
					}
					break;
				}
				// The net cash row is added after the level-specific rows and reads the "Cash"
				// value.
				if (BrokerConfig.AppPreferences.isNetCashEnabled()) {
						addLimitRow(getResources().getString(R.string.trade_limit_net_cash), BrokerConfig.getSessionToken() + " "+ StockFormatter.formatAmountWithDefault (Double.parseDouble(fieldValues.get("Cash")),"0.00"));
				}
			}

		}
	}

	private void addLimitRow(String key, String value) {
		TableRow limitRow = new TableRow(this);
		limitRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		limitRow.setWeightSum(1.0f);

		View view = getLayoutInflater().inflate(R.layout.limit_row, null);

		TextView typeLabel = (TextView) view.findViewById(R.id.limitTypeLabel);
		if(key.equalsIgnoreCase("account")){
			typeLabel.setSingleLine (true);
		}
		TextView valueLabel = (TextView) view
				.findViewById(R.id.accountBalanceLabel);
		ReferenceData.debugLog("TradeActivitycode: " + account.getPhone());
		String language = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);

		// Visibility changes only for accounts with email "D", where the buy and sell limit rows
		// are hidden; the keys compared match the labels in English or Chinese, and other
		// languages keep the layout's default visibility.
		if (!account.getEmail().isEmpty()) {
			if (account.getEmail().equalsIgnoreCase("D")) {
				if (language.equalsIgnoreCase("en")) {
					if (key.equalsIgnoreCase("Buy Limit") || key.equalsIgnoreCase("Sell Limit")) {
						valueLabel.setVisibility(View.GONE);
						typeLabel.setVisibility(View.GONE);
					} else {
						valueLabel.setVisibility(View.VISIBLE);
						typeLabel.setVisibility(View.VISIBLE);
					}
				} else if (language.equalsIgnoreCase("ch")||language.equalsIgnoreCase("zh")) {
					if (key.equalsIgnoreCase("\u4e70\u5165\u9650\u989d") || key.equalsIgnoreCase("\u5356\u51fa\u9650\u989d")) {
						valueLabel.setVisibility(View.GONE);
						typeLabel.setVisibility(View.GONE);
					} else {
						valueLabel.setVisibility(View.VISIBLE);
						typeLabel.setVisibility(View.VISIBLE);
					}
				}
			} else {
				valueLabel.setVisibility(View.VISIBLE);
				typeLabel.setVisibility(View.VISIBLE);
			}
		}

		valueLabel.setText(value);
		typeLabel.setText(key+ ":");

		limitRow.addView(view);

		limitTable.addView(limitRow, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
	}
	
	private void loadLabels() {
		feeText = getResources().getString(R.string.trade_label_qty_der);
		orderQtyLabel = getResources().getString(
				R.string.trade_label_order_qty_der);
		// Several labels are loaded from the same resource, so they always hold identical text.
		lotQtyKey = getResources().getString(R.string.trade_label_order_qty_der);
		discloseQtyLabel = getResources().getString(
				R.string.trade_label_dis_qty_der);
		discloseQtyHint = getResources().getString(
				R.string.trade_label_dis_qty_der);
		accountName = getResources().getString(R.string.trade_label_min_qty_der);
		clientRef = getResources().getString(R.string.trade_label_min_qty_der);
		
	}

}
