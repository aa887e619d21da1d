package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.DebugLogger;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener, EventEditText.ImeBackListener, PollingThread.OnResultListener, LocaleManager.LocaleListener
{
	private boolean enabled = true;

	private ImageView  accountSwitchIcon;
	private Spinner tradeTypeSpinner;

	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private String dialogMessage;

	private List<TradeStatistics> orderItems = new ArrayList<TradeStatistics>();

	private String stockCode;
	private String marketCode = null;
	private String lotSize2;
	private float lastPrice;
	private String lastPriceText = null;
	private float priceStep;
	private String lastTriggerPriceText = null;

	private int currencyIndex;
	private String currencyCode2 = null;

	private int marketType;
	private boolean confirmed;
	private long lotSize = 1L;
	private long lotSize3 = 1L;
	private boolean paymentLocked;

	private long availableQty;
	private long pendingQty;
	private long initialAmount;
	private long buyAvailableValue;
	private long matchedQuantity;

	private String feeText;
	private String orderQtyLabel;
	private String lotQtyKey;
	private String discloseQtyLabel;
	private String discloseQtyHint;
	private String accountName;
	private String clientRef;

	private String alternateClientCode = null;
	private String accountKey = null;
	private String orderPrice;
	private String priceText;
	private String brokerCode;
	private String pendingRemark = null;

	private StockDetail2 accountData;

	private List<TextView> detailLabels = new ArrayList<TextView>();

	private int orderMode;
	private String lastCode;
	private String exchangeCode;

	private int pendingQuantity = 0;
	private RelativeLayout buyRow;
	private RelativeLayout changeSection;
	private RelativeLayout validityRow;
	private TextView buyPriceLabel;
	private EventEditText qtyInput;
	private EditText dateInput;
	private CheckBox shortSellCheckBox;
	private String paymentType;
	private String currency;
	private String orderType;
	private int brokerIndex;
	private String accountFilter;
	private String orderSide;
	private String validity;
	private String initialSide;
	private String initialValidity;
	private int sideIndex;
	private String errorCode = null;
	private String errorMessage = null;
	private String baseCurrency;
	private int orderTypeIndex;
	private int expiryDay;
	private int expiryMonth;
	private int expiryYear;
	private String lastMessage;
	private String currentType;
	private String currentSubtype;
	private String initialType;
	private String initialSubtype;
	private Calendar calendar;
	private String externalOrderSource = null;
	private CompanyProfile account;
	private String limitText;

    private static final int DATE_DIALOG_ID = 6;

	/**
	 * Fills at most three quote slots in list order, and any items after the third are ignored.
	 * With an empty list only the first two slots are zeroed, and the third keeps its previous
	 * values.
	 */
	public StockQuote applyPositions(StockQuote data)
	{
		// Copies up to three order items onto the quote; with no items the first two slots are cleared.
		if (orderItems.size() > 0) {
			int index = 0;
			for (TradeStatistics item : orderItems) {
				switch(index) {
					case 0:
						data.ignoreFloat1(item.getAveragePrice());
						data.ignoreFloat4(item.getRate());
						data.ignoreLong1(item.getVolume());
						data.ignoreLong4(item.getTimestamp());
						break;
					case 1:
						data.ignoreFloat2(item.getAveragePrice());
						data.ignoreFloat5(item.getRate());
						data.ignoreLong2(item.getVolume());
						data.ignoreLong5(item.getTimestamp());
						break;
					case 2:
						data.ignoreFloat3(item.getAveragePrice());
						data.ignoreFloat6(item.getRate());
						data.ignoreLong3(item.getVolume());
						data.ignoreLong6(item.getTimestamp());
						break;
				}
				index++;
			}
		} else {
			data.ignoreFloat1(0.0f);
			data.ignoreFloat4(0.0f);
			data.ignoreLong1(0L);
			data.ignoreLong4(0L);
			data.ignoreFloat2(0.0f);
			data.ignoreFloat5(0.0f);
			data.ignoreLong2(0L);
			data.ignoreLong5(0L);
		}

		return data;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try {
			// Request code 0 reloads on success, 1 is the account picker started from
			// accountSwitchIcon, and 2 leads into the PIN or 2FA checks. Every handled code
			// returns, and any exception is only printed.
			if (requestCode == 0) {
				if (resultCode == RESULT_OK) {
					startLoadTask();
				}
				return;
			}

			if (requestCode == 1) {
				if (resultCode == RESULT_OK) {
					boolean dialogShown = false;
					// A loading dialog is shown only when the idle timer is not running and no
					// dialog is already up. dialogShown makes sure only a dialog opened here is
					// dismissed below.
					if ((idleTimer == null || (idleTimer != null && !idleTimer.isRunning())) && !progressDialog.isShowing()) {
						progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
						if(!isFinishing()) {
							progressDialog.show();
							dialogShown = true;
						}
					}

					Bundle bundle = data.getExtras();
					String accountNumber = bundle.getString("ACCOUNT_NO");
					String branchCode = bundle.getString("BRANCH_CODE");

					StockApplication application = (StockApplication)getApplication();
					List<CompanyProfile> company = application.getStockList();

					for (CompanyProfile customer: company) {
						// The picker's account number is compared with getIndustry() and its
						// branch code with getPhone(). Only the first match is applied.
						if (customer.getIndustry().equals(accountNumber) && customer.getPhone().equals(branchCode)) {
							account = customer;
							application.setCurrentStock(customer);
							BrokerConfig.currentAccount = customer;

							String stockName = null;
							String marketCode = null;
							// Looks for the ticker whose stock name equals the account's address.
							// Without a match, null exchange values are written to the
							// preferences.
							for (StockDetail2 ticker: application.getTickerList()) {
								if (ticker.getStockName() == null) {
									continue;
								}
								if (customer.getAddress().equals(ticker.getStockName())) {
									marketCode = ticker.getMarketCode();
									stockName = ticker.getStockName();
									break;
								}
							}

							Map<String, String> data2 = new HashMap<String, String>();
							data2.put("EXCHANGE_CODE", marketCode);
							data2.put("ACCOUNT_NO", customer.getIndustry());
							data2.put("BranchCode", customer.getPhone());
							data2.put("TRADE_PREFERENCE_EXCHG_CODE", stockName);
							data2.put("TRADE_EXCHANGE_CODE", stockName);
							BrokerConfig.saveBrokerPrefs(this, prefs, data2);
							data2.clear();
							break;
						}
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						if (dialogShown) {
							progressDialog.dismiss();
						}
					}

					// Clears the payment type so it is chosen again for the newly selected
					// account.
					paymentType = "";
				}
				return;
			}

			if (requestCode == 2) {
				if (resultCode == RESULT_OK) {
					// The login flag is cleared before the PIN checks, so each path must confirm
					// again.
					BrokerConfig.getUserInfo().setLoggedIn(false);
					StockApplication application = (StockApplication)getApplication();

					// A loaded cache that is neither expired nor stale goes to 2FA.
					if (BrokerConfig.cacheState.isLoaded() &&
							!BrokerConfig.cacheState.isExpired() &&
							!BrokerConfig.cacheState.isStale()) {
						showTradePin2FADialog();
						return;
					}

					// A stale cache, or a fresh one that is not loaded, goes to 1FA. Otherwise a
					// PIN is asked only when required and the user is not logged in, and the
					// detail opens directly in all other cases.
					if (BrokerConfig.cacheState.isStale() ||
							(!BrokerConfig.cacheState.isLoaded() &&
							 BrokerConfig.cacheState.isFresh())) {
						showTradePin1FADialog();
					} else {
						if (BrokerConfig.tradeOptions.isPinRequired() && !application.isLoggedIn()) {
							showPinDialog();
						} else {
							limitText = application.getUserName();
							openOrderDetail();
						}
					}
				}
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Hiding the keyboard resets confirmed, so a confirmation must be given again afterwards.
		if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			if(confirmed) {
		        confirmed = !confirmed;	        	
	        }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);

			// The listener is registered only when language selection is enabled.
			if (BrokerConfig.tradeOptions.isLanguageSelectable()) {
				localeManager.addListener(this);
				loadLanguage();
			}

			setContentView(R.layout.order_pad);

			titleText.setText(getResources().getString(R.string.trade_module_title));
			iconImage.setImageResource(BrokerConfig.tradeOptions.getTitleIconRes());

			Bundle bundle = getIntent().getExtras();
			stockCode = bundle.getString("SYMBOL_CODE");
			// A missing symbol becomes empty so the substring calls below do not throw.
			if (stockCode == null) {
				stockCode = "";
			}
			orderMode = bundle.getInt("ORDER_PAD_TYPE");
			marketType = bundle.getInt("ORDER_DETAIL_TYPE");

            // Takes the text after the last "." as the market code. With no "." the whole symbol
            // is used, and an empty symbol gives an empty code.
            marketCode = stockCode.substring(stockCode.lastIndexOf(".")+1, stockCode.length());
			// accountKey keeps the suffix before the trailing "D" is dropped below, so the ticker
			// lookup in new-order mode matches on the unstripped code.
			accountKey = marketCode;

			// A trailing "D" on the exchange suffix is dropped.
			if (marketCode.length() > 1) {
                if (marketCode.toUpperCase().endsWith("D")) {
                    marketCode = marketCode.substring(0, marketCode.length() - 1);
                }
            }
			alternateClientCode = marketCode;

			paymentLocked = bundle.getBoolean("IS_PAYABLE_WITH_CPF");
			feeText = getResources().getString(R.string.trade_label_qty);
			orderQtyLabel = getResources().getString(R.string.trade_label_order_qty_unit);
			lotQtyKey = getResources().getString(R.string.trade_label_order_qty_lot);
			discloseQtyLabel = getResources().getString(R.string.trade_label_dis_qty_unit);
			discloseQtyHint = getResources().getString(R.string.trade_label_dis_qty_lot);
			accountName = getResources().getString(R.string.trade_label_min_qty_unit);
			clientRef = getResources().getString(R.string.trade_label_min_qty_lot);

			// Mode 0 is a new order prefilled from bid/ask data. Mode 1 revises an existing order
			// using its saved values.
			if (orderMode == 0) {
				lotSize2 = bundle.getString("LOT_SIZE");
				orderPrice = bundle.getString("BID_ASK_PRICE");
				lastMessage = bundle.getString("INSTRUMENT");
				priceText = bundle.getString("BID_ASK_QTY");

				if (bundle.containsKey("EXTERNAL_ORDER_SOURCE")) {
					externalOrderSource = bundle.getString("EXTERNAL_ORDER_SOURCE");
				}

				if (bundle.containsKey("ORDER_QUANTITY")) {
					// The quantity arrives as a string, and a non-numeric value throws here and
					// aborts the rest of setup in this block.
					pendingQuantity = Integer.parseInt(bundle.getString("ORDER_QUANTITY"));
				}

				if (bundle.containsKey("ACTION_CODE")) {
					brokerCode = bundle.getString("ACTION_CODE");
				}

				List<StockDetail2> tickers = ((StockApplication)getApplication()).getTickerList();
				for (StockDetail2 ticker: tickers) {
					if (ticker.getStockName() == null) {
						continue;
					}
					// Only tickers with a stock name are compared. If none matches,
					// alternateClientCode keeps the stripped market code.
					if (accountKey.equals(ticker.getMarketCode())) {
						alternateClientCode = ticker.getStockName();
						break;
					}
				}

				orderTypeIndex = 0;
				sideIndex = 0;
				brokerIndex = 0;
				currencyIndex = 0;

			} else if (orderMode == 1) {
				lastCode = bundle.getString("ORDER_NO");
				exchangeCode = bundle.getString("ORDER_FIXED_NO");
				DebugLogger.log("strReviseOrderNo="+lastCode);
				DebugLogger.log("strReviseOrdFixedNo="+exchangeCode);

				lastPrice = bundle.getFloat("ORDER_PRICE");
				buyAvailableValue = bundle.getLong("ORDER_QUANTITY");
				initialAmount = bundle.getLong("DISCLOSED_QUANTITY");
				availableQty = bundle.getLong("MINIMUM_QUANTITY");
				matchedQuantity = bundle.getLong("ORDER_MATCHED_QTY");
				pendingQty = bundle.getLong("ORDER_UNMATCH_QTY");

				accountFilter = bundle.getString("PAYMENT_TYPE");
				initialSide = bundle.getString("ORDER_TYPE");
				initialValidity = bundle.getString("ORDER_VALIDITY");
				pendingRemark = bundle.getString("TICKET_NO");

				try {
					calendar = Calendar.getInstance();
					// The date extra must be dd-MM-yyyy. A value that cannot be parsed sets day,
					// month and year to 0. Calendar months are zero-based, so March is stored as
					// 2.
					calendar.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(bundle.getString("GO_TO_DATE")));

					expiryDay = calendar.get(Calendar.DATE);
					expiryMonth = calendar.get(Calendar.MONTH);
					expiryYear = calendar.get(Calendar.YEAR);
				} catch (ParseException e) {
					expiryDay = 0;
					expiryMonth = 0;
					expiryYear = 0;
				}

				baseCurrency = bundle.getString("PAYMENT_CURRENCY");
				lotSize2 = bundle.getString("LOT_SIZE");
				priceStep = bundle.getFloat("ORDER_STOPLIMIT");
				lastMessage = bundle.getString("INSTRUMENT");

				orderSide = bundle.getString("ORI_ACTION_TYPE");
				// The current values start equal to the initial ones, so changes can be detected
				// against the initial* fields.
				orderType = initialSide;
				validity = initialValidity;
				paymentType = accountFilter;
				currency = baseCurrency;
				currentType = bundle.getString("TRIGGER_PRICE_TYPE");
				currentSubtype = bundle.getString("TRIGGER_PRICE_DIRECTION");
				initialType = currentType;
				initialSubtype = currentSubtype;
			}

			// The exchange is saved only when a non-empty code was resolved.
			if (alternateClientCode != null && !alternateClientCode.isEmpty()) {
				BrokerConfig.saveExchange(this, prefs, alternateClientCode);
			}

			// A missing or blank lot size becomes "0" so the parses below get a number. A
			// non-numeric value still throws and skips the rest of this try block, including
			// initViews().
			lotSize2 = (lotSize2 == null || lotSize2.trim().length() == 0) ? "0" : lotSize2.trim();
			// lotSize3 divides the revised-order quantities below. It holds the real lot size only
			// in lot-size mode 1 and is 1 otherwise.
			lotSize3 = (BrokerConfig.tradeOptions.getLotSizeMode() == 1) ? Long.parseLong(lotSize2) : 1;
			lotSize = (BrokerConfig.tradeOptions.getQtyMode() == 1) ? Long.parseLong(lotSize2) : 1;

			if (orderMode == 1) {
				lastPriceText = String.valueOf(lastPrice);
				lastTriggerPriceText = String.valueOf(priceStep);
				// Quantities are shown in lots. For example, a disclosed quantity of 2500 with a
				// lot size of 100 gives "25". A lot size of 0 shows 0 instead of dividing by zero.
				errorMessage = String.valueOf(lotSize3 == 0 ? 0 : initialAmount / lotSize3);
				currencyCode2 = String.valueOf(lotSize3 == 0 ? 0 : availableQty / lotSize3);
				// The ORDER_QUANTITY extra read above is replaced here by the unmatched quantity,
				// so a revision starts from what is still open.
				buyAvailableValue = pendingQty;
				errorCode = String.valueOf(lotSize3 == 0 ? 0 : buyAvailableValue / lotSize3);
			}

			dialogMessage = "";
			alertDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create();

			enabled = true;

	        initViews();

			accountSwitchIcon = (ImageView)findViewById(R.id.detailViewImage);
			accountSwitchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The idle timer is left running while its dialog is showing.
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.stop();
					}

					Intent i = new Intent();
					i.putExtra("FILTER_BY_EXCHG", true);
					i.putExtra("EXCHANGE_CODE",
							accountData.getStockName());
					i.setClass(TradeActivity.this,
							SelectAccountActivity.class);
					startActivityForResult(i, 1);
				}
			});

			dateInput = (EditText)findViewById(R.id.dateField);
			if (orderMode == 1) {
				// The expiry date stays fixed when revising an order.
				dateInput.setEnabled(false);
			}
			dateInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DATE_DIALOG_ID);
				}
			});
			// Gaining focus also opens the date picker, so keyboard navigation reaches it without
			// a click.
			dateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						showDialog(DATE_DIALOG_ID);
					}
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}

		// These lookups and everything below run outside the try block, so they still run when
		// setup above failed partway.
		buyRow = (RelativeLayout)findViewById(R.id.stopLimitLayout);
		changeSection = (RelativeLayout)findViewById(R.id.discloseQtyLayout);
		validityRow = (RelativeLayout)findViewById(R.id.minQtyLayout);

		// The extra labels are loaded only for market codes that N2nUtil recognises.
		if (N2nUtil.isKnownSymbol(marketCode)) {
			loadLabels();
		}

		TextView askTitle = (TextView) findViewById(R.id.tv_ordermd_ask_title);
		TextView askQtyTitle = (TextView) findViewById(R.id.tv_ordermd_askqty_title);

		String askLabel = BrokerConfig.tradeOptions.getAskLabel();
		String askQtyLabel = BrokerConfig.tradeOptions.getAskQtyLabel();

		// Broker-specific ask labels replace the layout defaults only when they are configured.
		if (askLabel != null) {
			askTitle.setText(askLabel);
		}
		if (askQtyLabel != null) {
			askQtyTitle.setText(askQtyLabel);
		}
	}
}
