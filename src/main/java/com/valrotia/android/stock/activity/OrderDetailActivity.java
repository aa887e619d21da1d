/*
 * Shows one stock order, a confirmation or a portfolio position: a quote header loaded in the
 * background and a two-column table of order fields passed in through the launching intent, with a
 * button that leads to the trade screen or confirms. onCreate reads the extras and attaches to the
 * polling thread the application holds, starting one if none exists. It then picks a layout and
 * button behaviour by ORDER_DETAIL_TYPE (0, 1 or 2). QuoteLoadTask runs loadQuote off the main
 * thread, and its onPostExecute fills the header and calls populateOrderRows, which hands keys
 * longer than three words to addOrderRows. Poller results reach messageHandler through onResult, a
 * nonzero status code ends the session, and onPause and onResume pause and restart the shared
 * poller.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderDetailActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener, LocaleManager.LocaleListener {
	
	/**
	 * Parsed quote, written by loadQuote on the background thread and read by the display methods
	 * and button listeners afterwards; null until the load finishes.
	 */
	private StockQuote quote;
	private ProgressDialog progressDialog;
	/**
	 * Poller shared through StockApplication so it outlives this screen; this activity only makes
	 * itself the listener and pauses or resumes it.
	 */
	private PollingThread quoteStreamer;
	/**
	 * Order field values keyed by the labels listed in displaySequence; for type 1 the order type
	 * and action entries are also read for the trigger price reminder.
	 */
	private Map<String, String> orderDetails;
	/**
	 * Keys of orderDetails in the order they are shown; populateOrderRows walks it to build the
	 * table.
	 */
	private List<String> displaySequence;
	/**
	 * One dialog reused for the trade permission block and for the quote load error; each use
	 * replaces its message and its OK button listener.
	 */
	private AlertDialog alertDialog;
	private Button submitButton3;
	private StockDetail2 stockInfo;
	
	/**
	 * Symbol from the intent, converted by N2nUtil.toInternalCode before use; the text after its
	 * last dot becomes displayStockCode.
	 */
	private String symbolCode;
	private String stockCode;
	/**
	 * Picks the screen: 0 shows an order with a revise or trade button, 1 shows a confirmation
	 * whose button returns RESULT_OK, 2 shows a portfolio position with a trade button.
	 */
	private int orderDetailType;
	/**
	 * Exchange part of symbolCode, later replaced by the matching ticker's stock name; never set
	 * for type 1, so no exchange is saved in that case.
	 */
	private String displayStockCode;
	
	// Variables between Order List Activity, Order Detail Activity & Order Pad Activity
	private String lotSize;
	private String orderNo;
	private String orderFixedNo;
    private float orderPrice;
    private long orderQuantity;
    private long matchedQuantity;
    private long unmatchedQuantity;
    private String paymentType;
	private String orderType;
	private String orderValidity;
	private String goToDate;
	private String paymentCurrency;
	private float stopLimit;
	private long disclosedQuantity;
	private long minimumQuantity;
	private String oriActionType;
	private String triggerPriceType;
	private String triggerPriceDirection;
	private String ticketNo;
	
	// Variable for retries
	private int retryCount = 0;
	
	/**
	 * The whole body is one try, so a failure such as a missing extra is only printed and the
	 * screen keeps whatever was set up before it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try 
		{
			super.onCreate(savedInstanceState);
			
			// Registering Locale Listener
			if(BrokerConfig.tradeOptions.isEnableLocalization())
			{
				localeManager.addListener(this);
				loadLanguage();
			}
			
			// getExtras returns null when the intent carries no extras, and the reads below would
			// then throw into the catch.
			Bundle extras = getIntent().getExtras();
			progressDialog = new ProgressDialog(OrderDetailActivity.this);
			
			symbolCode = extras.getString("SYMBOL_CODE");
			orderDetailType = extras.getInt("ORDER_DETAIL_TYPE");
			stockCode = extras.getString("STOCK_CODE");
			orderDetails = (Map<String, String>) extras.getSerializable("ORDER_DETAILS");
			displaySequence = (List<String>) extras.getSerializable("ORDER_DISPLAY_SEQ");

			for (int i = 0; i < displaySequence.size(); i++) {
				ReferenceData.debugLog("OrderDetail" + i + ": " + displaySequence.get(i));
			}

			/***************************************************/
			/* Take the QuoteStreamer instance from the application */
			/***************************************************/
			quoteStreamer = ((StockApplication)this.getApplication()).getRefreshThread();
			
			if (quoteStreamer == null)
			{
				// During logout no new poller is started and the screen is closed.
				if(BrokerConfig.loggingOut)
				{
					finish();
				}
				else
				{
					// Otherwise a new poller is built from the stored user name and parameter,
					// given the encryption key when AES is on, started, and stored in the
					// application so later screens reuse it.
					quoteStreamer = new PollingThread(
							prefs.getString("USER_NAME", ""), 
							prefs.getString("ATP_USER_PARAM", "")
					);
					
					if(BrokerConfig.tradeOptions.isAesEncryption())
					{
						quoteStreamer.setUserParamBytes(BrokerConfig.encryptionKey);
					}

					// Launching quote refresher thread.
					quoteStreamer.start();
					
					((StockApplication)this.getApplication()).setRefreshThread(quoteStreamer);
				}
			}
			
			// Directs the poller's results to this screen; onResume sets it again after a pause.
			quoteStreamer.setListener(this);
			
			/***************************************************/
			alertDialog = new AlertDialog.Builder(this)
			.setPositiveButton(
					getResources().getString(R.string.dialog_button_ok),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
			).create();
			
			// Convert to internal code
			symbolCode = N2nUtil.toInternalCode(symbolCode);
			
			// The quote is fetched only when there is no idle timer or it has not timed out, so an
			// expired session leaves the layout without a quote header or order rows.
			if(idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut()))
			{
				new QuoteLoadTask().execute();
			}

			// Show a trigger price reminder for stop and if-touched orders
			if(orderDetailType == 1 && BrokerConfig.tradeOptions.isStockAlertEnabled())
			{
				// Stop and StopLimit orders get one wording and LimitIfTouched and MarketIfTouched
				// the opposite inequality; for example, a Buy Stop needs a trigger above the
				// reference prices while a Buy If-Touched needs one below. The checks ignore case
				// and read both entries from orderDetails.
				boolean showAlert = false;
				String stopMessage = null;
				StringBuilder sb = new StringBuilder();
				String actionType;
				
				String orderTypeTxt = orderDetails.get(getResources().getString(R.string.order_param_order_type));
				actionType = orderDetails.get(getResources().getString(R.string.order_param_action));
				
				if(orderTypeTxt.equalsIgnoreCase("Stop") ||
							orderTypeTxt.equalsIgnoreCase("StopLimit"))
				{
					if(actionType.equalsIgnoreCase("Buy"))
					{
						sb.append("To submit a Buy Stop Order, ");
						sb.append("Trigger Price should be > Trigger (LastTrade, *BestBid, *BestOffer) ");
						sb.append("Note: *SG market only.");
	
						stopMessage= sb.toString();
					}
					else if(actionType.equalsIgnoreCase("Sell"))
					{
						sb.append("To submit a Sell Stop Order, ");
						sb.append("Trigger Price should be < Trigger (LastTrade, *BestBid, *BestOffer) ");
						sb.append("Note: *SG market only");
	
						stopMessage= sb.toString();
					}
					showAlert = true;
				}
				else if(orderTypeTxt.equalsIgnoreCase("LimitIfTouched") || 
						orderTypeTxt.equalsIgnoreCase("MarketIfTouched") )
				{
					if(actionType.equalsIgnoreCase("Buy"))
					{
						sb.append("To submit a Buy If-Touch Order, ");
						sb.append("Trigger Price should be < Trigger (LastTrade, BestBid, BestOffer).");

						stopMessage= sb.toString();
					}
					else if(actionType.equalsIgnoreCase("Sell"))
					{
						sb.append("To submit a Sell If-Touch Order, ");
						sb.append("Trigger Price should be > Trigger (LastTrade, BestBid, BestOffer).");

						stopMessage= sb.toString();
					}
					showAlert = true;
				}
				if(showAlert)
				{
					new AlertDialog.Builder(this)
							.setMessage(stopMessage)
							.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
				}
			}
			
			// Initializing page
			if(orderDetailType == 0)
			{
				// Type 0 takes the full order state from the extras so it can be passed unchanged
				// to the trade screen for a revision; LOT_SIZE arrives as an int here, while type
				// 2 reads it as a string.
				lotSize = Integer.toString(extras.getInt("LOT_SIZE"));
				
				orderNo = extras.getString("ORDER_NO");
				orderFixedNo = extras.getString("ORDER_FIXED_NO");
				orderPrice = extras.getFloat("ORDER_PRICE");
				orderQuantity = extras.getLong("ORDER_QUANTITY");
				matchedQuantity = extras.getLong("ORDER_MATCHED_QTY");
				unmatchedQuantity = extras.getLong("ORDER_UNMATCH_QTY");
				paymentType = extras.getString("PAYMENT_TYPE");
				orderType = extras.getString("ORDER_TYPE");
				orderValidity = extras.getString("ORDER_VALIDITY");
				goToDate = extras.getString("GO_TO_DATE");
				paymentCurrency = extras.getString("PAYMENT_CURRENCY");
				stockCode = extras.getString("STOCK_CODE");
				stopLimit = extras.getFloat("ORDER_STOPLIMIT");
				String orderStatus = extras.getString("ORDER_STATUS");
				disclosedQuantity = extras.getLong("DISCLOSED_QUANTITY");
				minimumQuantity = extras.getLong("MINIMUM_QUANTITY");
				oriActionType = extras.getString("ORI_ACTION_TYPE");
				triggerPriceType = extras.getString("TRIGGER_PRICE_TYPE");
				triggerPriceDirection = extras.getString("TRIGGER_PRICE_DIRECTION");
				ticketNo = extras.getString("TICKET_NO");
				
				setContentView(R.layout.order_detail_view);
				
				titleText.setText(getResources().getString(R.string.order_detail_module_title));
				iconImage.setImageResource(BrokerConfig.tradeOptions.getOrdBookIconBgImg());
				
				// Exchange part of the symbol code
				displayStockCode = symbolCode.substring(symbolCode.lastIndexOf(".") + 1, symbolCode.length());

				// Re-trieval StockInfo from tickerList
				StockApplication stockApp = (StockApplication)this.getApplication();
				// Looks for the ticker whose market code or stock name equals the exchange part;
				// for example, symbol "ABC.XY" gives "XY". On a match displayStockCode becomes
				// that ticker's stock name and stockInfo keeps the ticker; with no match stockInfo
				// stays null and the exchange part is kept.
				List<StockDetail2> tickerList = stockApp.getTickerList();
				stockInfo = null;
				for(StockDetail2 stockTicker : tickerList)
				{
					if(stockTicker.getStockName() != null &&
							(displayStockCode.equals(stockTicker.getMarketCode()) ||
							displayStockCode.equals(stockTicker.getStockName())))
					{
						displayStockCode = stockTicker.getStockName(); // for saving the lasExchange
						stockInfo = stockTicker; // for onClick
						break;
					}
				}
				
				submitButton3 = (Button)findViewById(R.id.submitButton);
				// For these four status values the button becomes a trade button that opens a new
				// order pad (ORDER_PAD_TYPE 0) for the same symbol; any other status opens the
				// order pad in revise mode (ORDER_PAD_TYPE 1) with every stored order field.
				if(orderStatus.equals("8") || orderStatus.equals("2") || orderStatus.equals("4") || orderStatus.equals("C"))
				{
					submitButton3.setText(getResources().getString(R.string.trade_btn));
					submitButton3.setOnClickListener(new Button.OnClickListener() 
					{
						public void onClick(View arg0) 
						{
							Intent TradeActivity = new Intent();
							TradeActivity.putExtra("SYMBOL_CODE", symbolCode);
							TradeActivity.putExtra("LOT_SIZE", lotSize);
							// quote is set only after QuoteLoadTask succeeds; a tap before then
							// does nothing, since this listener has no catch.
							if(quote == null)
							{
								return;
							}
							TradeActivity.putExtra("INSTRUMENT", quote.getCategory());
							TradeActivity.putExtra("ORDER_PAD_TYPE", 0);
							TradeActivity.putExtra("ORDER_DETAIL_TYPE", 1);
							TradeActivity.setClass(OrderDetailActivity.this, TradeActivity.class);
							startActivity(TradeActivity);
						}
					});
				} else 
				{
					submitButton3.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View arg0) {
							try {

								// A tap counts as user activity unless the idle dialog is already
								// showing.
								if(idleTimer != null && !idleDialogShowing)
								{
									idleTimer.resetTimeout();
								}

								// Added for Trade Permission
								if(BrokerConfig.getUserInfo().isEnabled() && 
										!BrokerConfig.getUserInfo().getLines().contains(displayStockCode))
								{

									// When the user's permission list is enabled and lacks this
									// exchange, the block dialog is shown instead of the trade
									// screen.
									alertDialog.setTitle(getResources().getString(R.string.trade_outbound_block_title));
									alertDialog.setMessage(getResources().getString(R.string.trade_outbound_block_msg));
									alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),
										new OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												dialog.dismiss();
												
											}

										}
									);

									if(!isFinishing())
									{
										alertDialog.show();
									}
								} else
								{
									Intent TradeActivity = new Intent();
									TradeActivity.putExtra("SYMBOL_CODE", symbolCode);
									TradeActivity.putExtra("ORDER_PAD_TYPE", 1);
									TradeActivity.putExtra("ORDER_NO", orderNo);
									TradeActivity.putExtra("ORDER_FIXED_NO", orderFixedNo);
									TradeActivity.putExtra("ORDER_PRICE", orderPrice);
									TradeActivity.putExtra("ORDER_QUANTITY", orderQuantity);
									TradeActivity.putExtra("ORDER_MATCHED_QTY", matchedQuantity);
									TradeActivity.putExtra("ORDER_UNMATCH_QTY", unmatchedQuantity);
									TradeActivity.putExtra("PAYMENT_TYPE", paymentType);
									TradeActivity.putExtra("ORDER_TYPE", orderType);
									TradeActivity.putExtra("ORDER_VALIDITY", orderValidity);
									TradeActivity.putExtra("GO_TO_DATE", goToDate);
									TradeActivity.putExtra("PAYMENT_CURRENCY", paymentCurrency);
									
									// Take the lot size from the loaded quote
									if(orderDetailType == 0)
									{
										// Inside the type 0 branch this check always holds, so the
										// lot size from the extras is replaced by the quote's; if
										// the quote has not loaded, the exception goes to the
										// catch below and the tap does nothing.
										lotSize = String.valueOf(quote.getLotSize());
									}
									
									TradeActivity.putExtra("LOT_SIZE", lotSize);

									TradeActivity.putExtra("ORDER_STOPLIMIT", stopLimit);
									TradeActivity.putExtra("INSTRUMENT", quote.getCategory());
									TradeActivity.putExtra("DISCLOSED_QUANTITY", disclosedQuantity);
									TradeActivity.putExtra("MINIMUM_QUANTITY", minimumQuantity);
									TradeActivity.putExtra("ORI_ACTION_TYPE", oriActionType);
									TradeActivity.putExtra("ORDER_DETAIL_TYPE", orderDetailType);
									TradeActivity.putExtra("TRIGGER_PRICE_TYPE", triggerPriceType);
									TradeActivity.putExtra("TRIGGER_PRICE_DIRECTION", triggerPriceDirection);
									TradeActivity.putExtra("TICKET_NO", ticketNo);
									
									TradeActivity.setClass(OrderDetailActivity.this, TradeActivity.class);
									startActivity(TradeActivity);
									// Finishing takes this screen off the back stack, so backing
									// out of the order pad skips it.
									finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} else if(orderDetailType == 1)
			{
				// The confirmation result reaches the caller only if it started this screen for a
				// result.
				setContentView(R.layout.order_confirm_view);
				titleText.setText("");
				iconImage.setImageResource(BrokerConfig.tradeOptions.getOrdBookIconBgImg());

				submitButton3 = (Button)findViewById(R.id.submitButton);
				submitButton3.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {

						if(idleTimer != null && !idleDialogShowing)
						{
							idleTimer.resetTimeout();
						}
						
						// The button is disabled and hidden before finishing so a second tap
						// cannot act again.
						v.setEnabled(false); // set to false to disable button
						v.setVisibility(View.GONE);
						setResult(RESULT_OK);					
						finish();

					}
				});

			} else if(orderDetailType == 2) {
				// Type 2 shows a portfolio position and uses the same exchange lookup as type 0;
				// its trade button opens a new order pad and forwards the lot size string as
				// received.
				setContentView(R.layout.order_detail_view);
				titleText.setText(getResources().getString(R.string.portfolio_detail_module_title));
				iconImage.setImageResource(BrokerConfig.tradeOptions.getPortfolioIconBgImg());
				lotSize = extras.getString("LOT_SIZE");
				
				// Exchange part of the symbol code
				displayStockCode = symbolCode.substring(symbolCode.lastIndexOf(".") + 1, symbolCode.length());
				
				// Re-trieval StockInfo from tickerList
				StockApplication stockApp = (StockApplication)this.getApplication();
				List<StockDetail2> tickerList = stockApp.getTickerList();
				stockInfo = null;
				for(StockDetail2 stockTicker : tickerList)
				{
					if(stockTicker.getStockName() != null &&
							(displayStockCode.equals(stockTicker.getMarketCode()) ||
							displayStockCode.equals(stockTicker.getStockName())))
					{
						displayStockCode = stockTicker.getStockName(); // for saving the lasExchange
						stockInfo = stockTicker; // for onClick
						break;
					}
				}
				submitButton3 = (Button)findViewById(R.id.submitButton);
				submitButton3.setText(getResources().getString(R.string.trade_btn));
				submitButton3.setOnClickListener(new Button.OnClickListener()
				{
					public void onClick(View arg0) 
					{
						try
						{
							if(idleTimer != null && !idleDialogShowing)
							{
								idleTimer.resetTimeout();
							}	
							// Added for Trade Permission
							if(BrokerConfig.getUserInfo().isEnabled() 
									&& !BrokerConfig.getUserInfo().getLines().contains(displayStockCode))
							{
								alertDialog.setTitle(getResources().getString(R.string.trade_outbound_block_title));
								alertDialog.setMessage(getResources().getString(R.string.trade_outbound_block_msg));
								alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),
									new OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											dialog.dismiss();
										}
									}
								);

								if(!isFinishing())
								{
									alertDialog.show();
								}
							}
							else
							{
								Intent TradeActivity = new Intent();
								TradeActivity.putExtra("SYMBOL_CODE", symbolCode);
								TradeActivity.putExtra("ORDER_PAD_TYPE", 0);
								TradeActivity.putExtra("ORDER_DETAIL_TYPE", orderDetailType);
								TradeActivity.putExtra("LOT_SIZE", lotSize);
								TradeActivity.setClass(OrderDetailActivity.this, TradeActivity.class);
								startActivity(TradeActivity);
							
								finish();
							}	
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				
				// Only show the trade button if this portfolio belongs to one of the pending names
				if(ReferenceData.getPendingNames().contains(displayStockCode) && stockInfo!=null)
				{
					submitButton3.setVisibility(View.VISIBLE);
				}
				else
				{
					submitButton3.setVisibility(View.GONE) ;
				}
				
			}
			
			// Save last exchange used
			if(displayStockCode != null && !displayStockCode.isEmpty())
			{
				BrokerConfig.saveExchange(this, prefs, displayStockCode);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Adds a long key over several rows, three words per row; the value goes on the last row
	private int addOrderRows(String[] orderKey, String orderValue, int id, int index)
	{
		// Recurses down to index 0 first, so rows are appended top to bottom: row 0 holds words 0
		// to 2, row 1 words 3 to 5, and so on. For a five-word key the caller passes index 1. Row
		// 0 gets the first three words, each followed by a space. Row 1 gets the last two words
		// with no trailing space, then ":" and the value. Earlier rows get an empty value cell so
		// both tables stay aligned.
		if(index > 0)
		{
			addOrderRows(orderKey, orderValue, id, (index - 1));
		}
		
		TableLayout orderKeyTable = (TableLayout)this.findViewById(R.id.orderKeyTable);
		TableLayout orderValueTable = (TableLayout)this.findViewById(R.id.orderValueTable);

		TableRow orderKeyRow = new TableRow(this);
		TableRow orderValueRow = new TableRow(this);
		
		View orderKeyView = this.getLayoutInflater().inflate(R.layout.order_list_item, null);
		View orderValueView = this.getLayoutInflater().inflate(R.layout.order_list_item, null);
		
		// All rows of one key share the id the caller passed.
		orderKeyRow.setId(id);
		orderKeyRow.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		orderValueRow.setId(id);
		orderValueRow.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView orderKeyText = (TextView) orderKeyView.findViewById(R.id.orderItemLabel);
		
		
		int wordsPerLine = 3;
		int lineIndex = wordsPerLine * index;
		int maxLength = orderKey.length;
		// Takes at most three words starting at 3 × index and never reads past the end of the
		// array.
		for(int i = (0 + lineIndex); i < maxLength && i < (lineIndex + wordsPerLine - 1 + 1); i++)
		{
			if(i == (maxLength - 1))
			{
				// Append last word without adding space
				orderKeyText.setText(orderKeyText.getText() + orderKey[i]);
				
			}
			else
			{
				orderKeyText.setText(orderKeyText.getText() + orderKey[i] + " ");
			}
		}
		
		TextView orderValueText = (TextView) orderValueView.findViewById(R.id.orderItemLabel);
		
		// orderKey.length / wordsPerLine is integer division; 6 words give 6/3 − 1 = 1 and 7 words
		// give 7/3 = 2, which in each case is the index of the row holding the last word.
		int lastLineIndex;
		int remainder = orderKey.length % wordsPerLine;
		if(remainder == 0)
		{
			lastLineIndex = (int)Math.ceil(orderKey.length / wordsPerLine) - 1;
		}
		else
		{
			lastLineIndex = (int)Math.ceil(orderKey.length / wordsPerLine);
		}
		
		if(index == lastLineIndex)
		{
			orderKeyText.setText(orderKeyText.getText() + ":");
			orderValueText.setText(orderValue);
		}
		
		orderKeyRow.addView(orderKeyText);
		orderValueRow.addView(orderValueText);
		
		orderKeyTable.addView(orderKeyRow, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		orderValueTable.addView(orderValueRow, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Returns the id unchanged; the caller ignores it.
		return id;		
	}
	
	/**
	 * Full-width line one pixel high in the separator colour, placed above each short key row.
	 */
	private View createSeparatorView()
	{
		View view = new View(this);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 1));
		view.setBackgroundColor(getResources().getColor(R.color.separator_view_color));
		
		return view;
	}
	
	// Used when orderDetailType is 1
	private void showStockHeader() {
		// Runs only from onPostExecute after loadQuote returned, when quote has been assigned.
		TextView stockNameLabel = (TextView) findViewById(R.id.stockNameLabel);
		TextView companyNameLabel = (TextView) findViewById(R.id.companyNameLabel);

		stockNameLabel.setText(quote.getDisplayCode(true));
		companyNameLabel.setText(quote.getName());
	}
	
	// Used when orderDetailType is 0 or 2
	private void showQuoteDetails() 
	{	
		TextView stockNameLabel = 	(TextView) findViewById(R.id.stockNameLabel);
		TextView companyNameLabel = (TextView) findViewById(R.id.companyNameLabel);
		TextView priceLabel = 		(TextView) findViewById(R.id.priceLabel);
		ImageView arrowImage = 		(ImageView) findViewById(R.id.arrowImage);
		TextView priceChangeLabel = (TextView) findViewById(R.id.priceChangeLabel);
		TextView pricePercentLabel = (TextView) findViewById(R.id.pricePercentLabel);
		TextView sectorLabel = (TextView) findViewById(R.id.sectorLabel);
				
		// When quote is null, the else branch shows the code with zeroed price placeholders.
		if(quote != null) {
			if(quote.getCode() != null)
			{
				// Display codes longer than 10 characters get a smaller font.
				if(quote.getDisplayCode(true).length() > 10) {
					stockNameLabel.setTextSize(17);  
					stockNameLabel.setGravity(Gravity.CENTER_VERTICAL); 
				}

				// The portfolio view shows the display code with the argument false and puts the
				// trade status in the sector label; with isSetDefaultStockCode on, the plain
				// symbol replaces either form.
				if (orderDetailType == 2) {
					stockNameLabel.setText(quote.getDisplayCode(false));				    
					sectorLabel.setVisibility(View.VISIBLE);
					sectorLabel.setText(quote.getTradeStatus());
				} else stockNameLabel.setText(quote.getDisplayCode(true));
				
				if (BrokerConfig.tradeOptions.isSetDefaultStockCode()) 
				{
					stockNameLabel.setText(quote.getSymbol());
				}

			}
			else {
				// With no quote code, the intent's stock code is shown (or symbolCode when that is
				// absent) and the trade button is disabled.
				String stockCdTxt = stockCode==null?symbolCode:stockCode;		
				if(stockCdTxt.length() > 15) stockNameLabel.setTextSize(12);
				stockNameLabel.setText(stockCdTxt); // quote.getCode() is null
				submitButton3.setBackgroundResource(R.drawable.button_trd_disabled);
				submitButton3.setEnabled(false);
			}
			companyNameLabel.setText(quote.getName()==null?"":quote.getName());
			priceLabel.setText(StockFormatter.formatPriceByMarket(quote.getPrice(), null, displayStockCode));

			// The sign of the change sets the arrow and colour: positive shows up, negative shows
			// down, and zero shows no arrow in the no-status colour.
			if(quote.getChange() > 0) 
				arrowImage.setImageResource(R.drawable.arrow_up);
			else if(quote.getChange() < 0) 
				arrowImage.setImageResource(R.drawable.arrow_down);
			else arrowImage.setImageDrawable(null);
			
			priceChangeLabel.setText(StockFormatter.formatSignedPriceByMarket(quote.getChange(), displayStockCode));
			pricePercentLabel.setText(StockFormatter.formatSignedPercent(quote.getChangeRate()));

			int color = getResources().getColor(R.color.NoStatus_FgColor);
			if(quote.getChange() > 0) 
				color = getResources().getColor(R.color.UpStatus_BgColor);
			else if(quote.getChange() < 0) 
				color = getResources().getColor(R.color.DownStatus_BgColor);
			priceLabel.setTextColor(color);
			priceChangeLabel.setTextColor(color);
			pricePercentLabel.setTextColor(color);
		} 
		else
		{
			// Type 0 shows the intent's stock code here, the other types the internal symbol code.
			stockNameLabel.setText(orderDetailType==0?stockCode:symbolCode);
			arrowImage.setImageDrawable(null);
			companyNameLabel.setText("Null");
			priceLabel.setText("0.000");		
			priceLabel.setTextColor(Color.BLACK);

			priceChangeLabel.setTextColor(Color.BLACK);
			pricePercentLabel.setTextColor(Color.BLACK);
			priceChangeLabel.setText("0.000");
			pricePercentLabel.setText("0.00%");
		}	
	}	
	
	// Fills the key and value tables in displaySequence order
	private void populateOrderRows() {
		TableLayout orderKeyTable = (TableLayout) this.findViewById(R.id.orderKeyTable);
		TableLayout orderValueTable = (TableLayout) this.findViewById(R.id.orderValueTable);
		int count = 0;

		// Each key makes one row in both tables; a key missing from the map leaves the value cell
		// null.
		for (String key : displaySequence) {

			String value = orderDetails.get(key);
			TableRow orderKeyRow = new TableRow(this);
			TableRow orderValueRow = new TableRow(this);

			orderKeyRow.setId(count);
			orderKeyRow.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			orderKeyRow.setGravity(Gravity.RIGHT);

			orderValueRow.setId(count);
			orderValueRow.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			View orderKeyView = this.getLayoutInflater().inflate(R.layout.order_list_item, null);
			View orderValueView = this.getLayoutInflater().inflate(R.layout.order_list_item, null);
			
			TextView orderKeyText = (TextView) orderKeyView.findViewById(R.id.orderItemLabel);
			TextView orderValueText = (TextView) orderValueView.findViewById(R.id.orderItemLabel);

			String[] splitKey = key.split(" ");
			
			// Keys of more than three words go to addOrderRows, which spreads them over rows of
			// three; a seven-word key gives lastLineIndex 2 and three rows. These keys get no
			// separator and do not advance count.
			if(splitKey.length > 3)
			{
				int lastLineIndex;
				int remainder = splitKey.length % 3;
				if(remainder == 0)
				{
					lastLineIndex = (int)Math.ceil(splitKey.length / 3) - 1;
				}
				else
				{
					lastLineIndex = (int)Math.ceil(splitKey.length / 3);
				}

				this.addOrderRows(splitKey, value, count, lastLineIndex);
			}
			else
			{
				orderKeyText.setText(key + ":");
				orderKeyText.setGravity(Gravity.RIGHT);

				orderKeyRow.addView(orderKeyText);						
				
				orderValueText.setText(value);

				

				// The action value is bold and coloured by whether it is Buy, with any other value
				// taking the sell colour; isReverseBuySellColor swaps the two colours.
				if (key.equalsIgnoreCase("action")) {
					// To interchange color for buy and sell orders
					if(BrokerConfig.tradeOptions.isReverseBuySellColor()) {
						
						orderValueText.setTextColor((value.equalsIgnoreCase("Buy") ? 
								getResources().getColor(R.color.SellActionColor): 
									getResources().getColor(R.color.BuyActionColor)));
					}
					else {

						orderValueText.setTextColor((value.equalsIgnoreCase("Buy") ? 
								getResources().getColor(R.color.BuyActionColor): 
									getResources().getColor(R.color.SellActionColor)));
					}
					
					// Localized action labels for the JK market
					if(BrokerConfig.tradeOptions.getPrimaryExchg().equalsIgnoreCase("JK"))
					{
						if (value.equalsIgnoreCase("Buy"))
							orderValueText.setText(getResources().getString(R.string.orderpad_btn_buy));
						else if (value.equalsIgnoreCase("Sell"))
							orderValueText.setText(getResources().getString(R.string.orderpad_btn_sell));
						else if (value.equalsIgnoreCase("Revise"))
							orderValueText.setText(getResources().getString(R.string.orderpad_btn_revise));
						else if (value.equalsIgnoreCase("Cancel"))
							orderValueText.setText(getResources().getString(R.string.orderpad_btn_cancel));
					}
					
					orderValueText.setTypeface(null, Typeface.BOLD);
				}

				orderValueRow.addView(orderValueText);

				// A separator goes above each short row in both tables so the left and right
				// columns line up.
				orderKeyTable.addView(this.createSeparatorView());
				orderKeyTable.addView(orderKeyRow, new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				orderValueTable.addView(this.createSeparatorView());
				orderValueTable.addView(orderValueRow, new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				count++;
			}			
		}
	}
	
	/**
	 * Built when the activity is constructed, so it handles messages on the main thread. In the
	 * status list, index 1 is the message and index 2 the code. Lists with fewer than three
	 * entries and code "0" are ignored. Any other code closes the menu, stops polling, shuts the
	 * background workers and shows the session expired dialog with that message.
	 */
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<String> statusList;			
			String errorCode;
			String errorMessage;
			statusList = (List<String>) msg.obj;

			if (statusList != null && statusList.size() > 2) {
				errorCode = statusList.get(2);
				errorMessage = statusList.get(1);

				if (errorCode.equals("0"))
					; // Do nothing.
				else {
					if(menuManager.isShowing()) {
						menuManager.dismiss();
					}

					if(quoteStreamer != null) quoteStreamer.stopPolling();

					ReferenceData.shutdownWorkers();

					if (!isFinishing()) showSessionExpiredDialog(errorMessage);
				}
			}
		}
	};		

	//--------------------------------------------------------------------------
	@Override
	public void onResult(List<String> statusList) {
		// Hands the status list to messageHandler so the view work runs on the main thread.
		Message msg = messageHandler.obtainMessage();
		msg.obj = statusList;
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onPortfolio(List<StockQuote> paramList) {
		// Portfolio updates are not shown on this screen.
	}

	/**
	 * onPreExecute shows the progress dialog, and doInBackground runs loadQuote and stores any
	 * exception instead of throwing it. onPostExecute either shows that exception's message with
	 * an OK button that closes the screen, or fills the header by type and builds the order rows.
	 */
	private class QuoteLoadTask extends AsyncTask<Void, Void, String> {
		Exception error = null;
		@Override
		protected String doInBackground(Void... params) {			
			try {
				loadQuote(); // No need to pass back anything, quote is set.
			} catch (Exception e) {
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (error != null) {
					alertDialog.setMessage(error.getMessage());
					alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),
							new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							finish();
						}
					});

					if(!isFinishing()) alertDialog.show();
					error = null;
				} else {					
					// Types 0 and 2 get the full quote header, type 1 only the code and company
					// name; all three then get the order table.
					if(orderDetailType == 0)
					{
						showQuoteDetails();
					}
					else if(orderDetailType == 1)
					{
						showStockHeader();
					}
					else if(orderDetailType == 2)
					{
						showQuoteDetails();
					}
										
					populateOrderRows();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {					
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if(!isFinishing()) progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Retries while the reply is null, up to BrokerConfig.maxRetries extra attempts; with
	 * maxRetries 3 it makes at most four calls. retryCount is reset so the next load starts from
	 * zero. A reply still null after that throws, and QuoteLoadTask shows the exception's text.
	 */
	public void loadQuote()	throws Exception 
	{
		String listCodeList[] = {symbolCode};
		String imageResponse = QcHttpConnectUtil.getImageQuote(listCodeList, 3);//Full

		while (retryCount < BrokerConfig.maxRetries && imageResponse == null) {
			retryCount++;
			imageResponse = QcHttpConnectUtil.getImageQuote(listCodeList, 3);//Full
		}
		retryCount = 0;

		if (imageResponse == null)
			throw new Exception(
					"ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");

		quote = StockFeedParser.parseSingleQuote(imageResponse);

	}	
	
	// Listen for Locale Changes
	@Override
	public void onLocaleChanged(Locale locale) 
	{
		ReferenceData.debugLog("debug==OrderDetailActivity onLocaleChange listener fired");
		// recreate rebuilds the activity so resources load in the new locale; onDestroy removes
		// this listener and the new instance registers again in onCreate.
		this.recreate();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Unregistering Locale Listener
		if(localeManager != null)
		{
			// Matches the registration in onCreate so the manager stops calling back this
			// destroyed screen.
			localeManager.removeListener(this);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back closes the menu if it is open and otherwise closes the screen; returning true stops
    	// the default back handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
			if(idleTimer != null && !idleDialogShowing)
			{
				idleTimer.resetTimeout();
			}
    		if (menuManager.isShowing()) 
    			menuManager.dismiss();
    		else 
    			finish();
    		
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onPause()
	{
		try
		{
			super.onPause();
			if(quoteStreamer != null)
			{
				// Pausing leaves the shared poller alive while this screen is hidden.
				quoteStreamer.pause();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onResume()
	{
		ReferenceData.debugLog("tradeDebug==OrderDetailActivity, onResume()");
		try
		{
			super.onResume();

			// Makes this activity the current context in CustomWindow's shared static field.
			CustomWindow.appContext  = this;
	
			if(CustomWindow.idleTimer != null && CustomWindow.idleTimer.isPaused())
			{
				// Resume idleTimer
				CustomWindow.idleTimer.unpause(false);
			}
	
			// Only a paused poller is touched, and the listener is set again because the shared
			// poller may have been directed to another screen in the meantime.
			if (quoteStreamer != null && quoteStreamer.isPaused())
			{
				quoteStreamer.setListener(this);
				quoteStreamer.resumePolling();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
