/*
 * Shows the current trading account's positions and gains in two paged tabs, and uses a separate
 * two-page layout when the account's exchange is one of the configured derivative exchanges. Each
 * onResume starts TradeLimitTask, which fills the account header, picks the layout, installs that
 * layout's pager adapter once and starts PortfolioLoadTask or DerivativePortfolioTask. Those tasks
 * fetch positions and quotes on a background thread with bounded retries, keep them in shared
 * fields such as holdings, visibleHoldings, quotes and derivativeModel, and draw rows on the UI
 * thread. A PollingThread reports session status through messageHandler, and a PortfolioThread
 * pushes fresh derivative quotes that summaryHandler redraws.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.ExchangeListWindow;
import com.valrotia.android.stock.custom.PaymentTypeFilterMenu;
import com.valrotia.android.stock.model.HoldingPosition;
import com.valrotia.android.stock.model.PortfolioSummary;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity listens to the polling thread for session status and to the portfolio thread for
 * derivative quotes. It also receives the exchange popup's selection, the payment-type popup's
 * choice and, when localization is on, locale changes. Every data callback re-filters or redraws
 * from the shared fields declared below rather than keeping state of its own.
 */
public class PortfolioActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener, ExchangeListWindow.ExchangeSelectionListener, PaymentTypeFilterMenu.OnPaymentTypeSelectedListener, LocaleManager.LocaleListener {
	
	/**
	 * Code list taken from the application in onCreate. When it is empty, the payment-type button
	 * is hidden, the selected type stays null, and the currency and portfolio-type fields are left
	 * out of the detail rows and the order-detail extras.
	 */
	private List<String> paymentTypes;
	
	/**
	 * Application object, cached in onCreate. TradeLimitTask and onResume fall back to its current
	 * stock when BrokerConfig has no current account.
	 */
	private StockApplication stockApp;

	/**
	 * Polling thread shared through StockApplication. It is reused when the application already
	 * holds one, otherwise created, started and stored back. onPause pauses it and onResume
	 * resumes it and re-registers this activity as its listener.
	 */
	private PollingThread priceStream;
	
	/**
	 * Both values are read from preferences in each onResume and sent with every request.
	 * userParam is only sent when AES encryption is off; with it on, the encryption key is sent in
	 * its place.
	 */
	private String userParam;
	private String senderCode;

	/**
	 * Equity pager. Page 0 is the unrealized table and page 1 the realized table. The render
	 * methods reach the pages through getChildAt(0) and getChildAt(1), so they rely on both pages
	 * having been added by the adapter.
	 */
	private ViewPager portfolioPager;
	private PagerAdapter portfolioAdapter;

	/**
	 * Derivative pager. Page 0 holds the virtual P/L value table filled by renderSummary, and page
	 * 1 the per-position table filled by renderDerivativeSummary.
	 */
	private ViewPager derivativePager;
	private PagerAdapter derivativeAdapter;

	/**
	 * Recreated in every onResume. Each task shows it in onPreExecute and dismisses it when done,
	 * and the render helpers only dismiss it if they were the ones that showed it.
	 */
	private ProgressDialog progressDialog;
	
	private TextView accountLabel;
	private TextView clientNameLabel;
	private TextView leftLabel;
	private TextView rightLabel;
	/**
	 * Shared error dialog built in onCreate with a plain dismiss button. PortfolioLoadTask
	 * replaces that button with one that also finishes the activity, and the replacement stays in
	 * place for later errors.
	 */
	private AlertDialog messageDialog;
	private ImageButton refreshButton;
	private Button paymentTypeButton;
	
	private ExchangeListWindow exchangePopup;
	private Button exchangeButton;
	private PaymentTypeFilterMenu paymentTypePopup;
	
	/**
	 * The account's getters are mapped onto request fields throughout: getWebsite is sent as
	 * broker code, getIndustry as account number, getPhone as branch code, getRegion as exchange
	 * code and getCompanyName as client code.
	 */
	private com.valrotia.android.stock.model.CompanyProfile account;
	/**
	 * Every position from the last equity load, before filtering. visibleHoldings is the filtered
	 * and sorted view, and row ids, rowExpanded and quantityButtons are all indexed by position in
	 * visibleHoldings.
	 */
	private List<com.valrotia.android.stock.model.Holding> holdings;
	/**
	 * Latest quote list, written by both load tasks and by onPortfolio. ProfitLossTask matches
	 * visibleHoldings against it, so it must be loaded before the unrealized table is drawn.
	 */
	private List<com.valrotia.android.stock.model.StockQuote> quotes = null;
	/**
	 * Shared retry counter. A null response is retried up to BrokerConfig.maxRetries more times;
	 * for example, with maxRetries 3 a request is sent at most 4 times. Every loop sets the
	 * counter back to 0 when it ends, so the next request starts fresh.
	 */
	private int retryCount = 0;

	/**
	 * Row whose detail screen was opened last. On return, onResume collapses it if its holding is
	 * still marked as expanded.
	 */
	private LinearLayout selectedRowLayout;
	private int selectedRowIndex;
	
	/**
	 * Label-to-value map and label order handed to OrderDetailActivity. Both are rebuilt on every
	 * row tap. The separate list carries the display order because a HashMap keeps none.
	 */
	private HashMap<String, String> orderDetails;
	private ArrayList<String> orderDisplaySeq;

	private TableLayout portfolioTable;
	private PortfolioThread refreshThread;
	
	/**
	 * Derivative symbols in position order, plus a map from each symbol to its position index. A
	 * repeated symbol maps to its last index, and applyQuotes uses the map to write each quote
	 * back to its position.
	 */
	private String[] stockCodes;
	private Map<String, Integer> stockIndexes;

	/**
	 * Cover view shown in onPause and hidden again in onResume.
	 */
	private View whiteBackground;
	
	/**
	 * Built by DerivativePortfolioTask, then updated in place by onPortfolio for every quote push,
	 * so the handlers always draw the latest prices.
	 */
	private com.valrotia.android.stock.model.Portfolio derivativeModel = null;
	private List<com.valrotia.android.stock.model.Holding> visibleHoldings;
	/**
	 * Resource string used as the code of the "all exchanges" entry. A filter equal to it,
	 * ignoring case, lets every holding pass the exchange test in filterHoldings.
	 */
	private String allTypeKey = null;
	private String exchangeFilter;
	private String selectedPaymentType;
	/**
	 * Selected popup entry, a map with keys PARAM_STR_TRD_EXCHG_CODE, PARAM_STR_EXCHG_NAME and
	 * PARAM_INT_EXCHG_IMAGE_ID. onResume defaults it to the "all" entry when nothing has been
	 * chosen yet.
	 */
	private Map<String, Object> selectedExchange;
	/**
	 * Set by any task that catches ServiceException. While it is true, each task's onPostExecute
	 * shows the session-timeout dialog instead of its results.
	 */
	private boolean sessionExpired;
	private boolean hasLoaded;
	private com.valrotia.android.stock.model.Holding selectedHolding;

	private int viewMode = 1; // 1 = Unrealized, 0 = Realized
	private boolean isDerivativeAccount = false;
	private ArrayList<HoldingPosition> derivativePositions;
	private PortfolioSummary derivativeSummary;
	private String unrealisedLabel = "Unrealized G/L";
	private String realisedLabel = "Realized G/L";
	private String virtualPlLabel = "Virtual P/L";
	private String summaryLabel = "Summary";
	private String lastLabel = "Last";
	private String avgPriceLabel = "Avg. Price";
	// derivative render modes: full refresh of values, price-only refresh, full rebuild
	private int realisedSummaryType = 123;
	private int unrealisedSummaryType = 756;
	private int derivativeSummaryType = 345;

	/**
	 * G/L buttons of the unrealized rows, in visibleHoldings order. toggleQuantityDisplay walks
	 * this list and reads visibleHoldings by the same running index.
	 */
	private List<Button> quantityButtons;
	private String marketValueLabel = "Mkt. Val.";
	private String glLabel = "G/L";
	private String glPercentLabel = "G/L%";

	// summary keys
	private int colOpeningBalance = 1;
	private int colPurchaseAmount = 2;
	private int colSellAmount = 3;
	private int colAdjustment = 4;
	private int colAccountValue = 5;
	private int colHoldingsValue = 6;
	private int colTotalValue = 7;
	private int colCash = 8;
	private int colDeposit = 9;
	private int colNetAssets = 10;
	private int colDebt = 11; 
	private int colEquity = 12;
	private int colProfitLoss = 13;
	private int colSellTotal = 14;
	private int colDebtRatio = 15;
	private int colBuyTotal = 16;

	// sort modes: 1/2 = by name, 3/4 = by G/L
	private int holdingSortMode = 1;
	private int derivativeSortMode = 1; 
	private boolean showQuantity = true; // true = show G/L%, false = show G/L
	/**
	 * Written by sortHoldings in the unrealized G/L modes. toggleQuantityDisplay reads it to
	 * decide whether the G/L sort arrow stays visible.
	 */
	private boolean sortDescending = false;
	/**
	 * Expand flags by row id. Every access checks the index against the length, because rows past
	 * the end of the array are simply not tracked. onResume sets 10 entries, and PortfolioLoadTask
	 * resizes the array to the full holdings count after each load.
	 */
	private boolean[] rowExpanded;
	/**
	 * Set in onActivityResult and cleared by PortfolioLoadTask's onPostExecute. While it is true,
	 * selecting the unrealized tab does not start another load.
	 */
	private boolean isLoading = false;

	/**
	 * Stores the choice and re-filters the full holdings list by exchange, view mode and payment
	 * type, then redraws the active tab. A null choice leaves the button text as it was but still
	 * clears the filter, because filterHoldings treats null as "all".
	 */
	@Override
	public void onPaymentTypeSelected(String paymentType) {
		selectedPaymentType = paymentType; 
		
		if(paymentType != null){
			paymentTypeButton.setText(paymentType);
		}
		// Before the first load has stored holdings there is nothing to filter, so the selection
		// is only remembered for later.
		if (holdings == null)
			return;
		
		visibleHoldings = filterHoldings(holdings, exchangeFilter, viewMode, selectedPaymentType);
		if (viewMode == 1) {
			// Redraws are skipped once the idle timer has timed out, so a timed-out screen starts
			// no new work.
			if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
				renderPortfolioTable(visibleHoldings);			
			}
		} else {
			if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
				renderHoldingsList(visibleHoldings);			
			}				
		}
	}

	/**
	 * Resets the idle timer, then takes the map's PARAM_STR_TRD_EXCHG_CODE as the filter. In the
	 * maps built by onResume that value is either allTypeKey or an exchange name from
	 * ReferenceData, which filterHoldings compares with the last segment of each holding code.
	 */
	@Override
	public void onSelectionChanged(Map<String, Object> exchange, com.valrotia.android.stock.model.CategoryNode node) {
		if (idleTimer != null && !idleDialogShowing)
			idleTimer.resetTimeout();
		
		selectedExchange = exchange;
		exchangeFilter = String.valueOf(exchange.get("PARAM_STR_TRD_EXCHG_CODE"));
		exchangeButton.setText(String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME")));
		if (holdings == null)
			return;
		
		visibleHoldings = filterHoldings(holdings, exchangeFilter, viewMode, selectedPaymentType);
		if (viewMode == 1) {
			if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
				renderPortfolioTable(visibleHoldings);			
			}
		} else {
			if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
				renderHoldingsList(visibleHoldings);			
			}				
		}		
		
	}

	/**
	 * Called from the polling thread. The header list is posted to messageHandler, which was
	 * created on the main thread with the activity, so the dialog work runs there.
	 */
	@Override
	public void onResult(List<String> messages) {
		Message message = messageHandler.obtainMessage();
		message.obj = messages;
		messageHandler.sendMessage(message);
	}

	/**
	 * Quote push from PortfolioThread, used only for derivative accounts. Prices are copied into
	 * the positions and the totals are recomputed on the calling thread, and only the redraw is
	 * posted to summaryHandler.
	 */
	@Override
	public void onPortfolio(List<com.valrotia.android.stock.model.StockQuote> quotes) {
		if (isDerivativeAccount) {
			this.quotes = quotes;
			applyQuotes(quotes);
			derivativeModel.recalculate();
			Message message = summaryHandler.obtainMessage();
			message.obj = quotes;
			summaryHandler.sendMessage(message);
		}
	}

	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<String> headers = (List<String>)msg.obj;
			// The third header is read as a status code. Any value other than "0" stops the
			// login-level price and quote threads and this screen's polling, then shows the second
			// header as the expiry message. Lists with fewer than three entries are ignored.
			if (headers != null && headers.size() > 2 && !headers.get(2).equals("0")) {
				if (menuManager.isShowing()) 
					menuManager.dismiss();
				
				if (LoginActivity.priceThread != null)
					LoginActivity.priceThread.requestStop();
				
				if (priceStream != null)
					priceStream.stopPolling();
				
				if (LoginActivity.quoteThread != null)
					LoginActivity.quoteThread.requestStop();
				
				if (!isFinishing()) {
					String message = headers.get(1);
					showSessionExpiredDialog(message);
				}
			}
		}
	};

	final Handler summaryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Forces price-only mode before drawing, so a pushed quote refreshes only the
			// price-driven cells of the tables already built instead of rebuilding them.
			derivativeModel.setType(unrealisedSummaryType);
			
			renderSummary(derivativeModel);
			renderDerivativeSummary(derivativeModel);
		}
	};	
	
	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==PortfolioActivity onLocaleChange listener fired");
		// Rebuilding the activity reloads every resource string, including the labels that
		// onCreate copies into fields.
		recreate();
	}	
	
	/**
	 * Equity load for one view mode. It fetches the position list, then quotes for every code, and
	 * copies name, last price and previous close into each matching holding. On the UI thread it
	 * then filters, attaches to the polling thread and draws the tab.
	 */
	private class PortfolioLoadTask extends AsyncTask<Object, Void, List<com.valrotia.android.stock.model.Holding>> {
		Exception error = null;
		int mode;
		
		@Override
		protected List<com.valrotia.android.stock.model.Holding> doInBackground(Object... params) {
			// The request itself sends the viewMode field; this mode value only decides which tab
			// onPostExecute draws.
			mode = (Integer)params[0]; // 1 = Unrealized, 0 = Realized
			
			Map<String, Object> paramMap = new HashMap<String, Object>();

			// Without an account, no request is sent and the task yields null.
			if (account != null) {
				// With AES on, the encryption key travels as USERPARAMINBYTE in place of the plain
				// user parameter.
				if (BrokerConfig.tradeOptions.isAesEncryption()) {
					paramMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
				} else {
					paramMap.put("USERPARAM", userParam);				
				}	
				paramMap.put("SENDER_CODE", senderCode);
				paramMap.put("BROKER_CODE", account.getWebsite());
				paramMap.put("ACCOUNT_NO", account.getIndustry());
				paramMap.put("BRANCH_CODE", account.getPhone());
				paramMap.put(GlobalParams.portfolioTypeTag, viewMode);
			
				try{
					String portfolioData = AtpConnectUtil.tradePortfolio(paramMap);
					// A null response counts as a failed attempt. Once the retries run out, a
					// fixed message is thrown, caught below and shown by onPostExecute.
					while (retryCount < BrokerConfig.maxRetries && portfolioData == null) {
						retryCount++;
						portfolioData = AtpConnectUtil.tradePortfolio(paramMap);
					}
					retryCount = 0;
					if (portfolioData == null)
						throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\n"
	            				+ "Please try again.\n"
	            				+ "If problem persist, kindly relogin. If further assistance needed, may contact our support."
	            				+ "\nThanks." );

					holdings = StockResponseParser.parsePositionList(portfolioData);
					// Codes are converted to the quote service's internal form by N2nUtil before
					// the quote request is sent.
					String[] stockCodes = extractSymbols(holdings);
					
					// Any running derivative refresh thread is paused before the quote request.
					if(refreshThread != null && refreshThread.isAlive()){
						refreshThread.pause();
					}
					
					String quoteData = QcHttpConnectUtil.getImageQuote(stockCodes, 0);
					while (retryCount < BrokerConfig.maxRetries && quoteData == null) {
						retryCount++;
						quoteData = QcHttpConnectUtil.getImageQuote(stockCodes, 0);
					}
					retryCount = 0;
					if (quoteData == null)
						throw new Exception("ERROR_1035-Fail To Get Quote Details.\n" 
	            				+ "Please try again.\n"
	            				+ "Thanks." );
					
					// retrieve quotes data
					if(quoteData != null){
						quotes = StockFeedParser.parseTickers(quoteData);
					}
					
					// inject quote values into orders
					for(com.valrotia.android.stock.model.Holding holding:holdings){
						// A holding matches a quote whose symbol equals its code as given, or
						// equals it after a trailing D is stripped. The first match wins, and
						// holdings with no match keep the name and prices they had.
						String orderSymbol = holding.getCode();
						for(com.valrotia.android.stock.model.StockQuote quote:quotes){
							if(orderSymbol.equals(quote.getSymbol()) || orderSymbol.equals(com.valrotia.android.stock.connect.StockFormatter.stripTrailingD(quote.getSymbol()))){
								holding.setName(quote.getName());
								holding.setPrice(quote.getPrice());
								holding.setReferencePrice(quote.getPrevClose());
								break;
							}
						}
					}
					
					return holdings;
					
				} catch (ServiceException e) {
					// Treated as a lost session. The flag is set and the login-level quote and
					// price threads are stopped, and onPostExecute then shows the timeout dialog.
					sessionExpired = true;		 
					
					if (LoginActivity.quoteThread != null)
						LoginActivity.quoteThread.requestStop();
				    
					if (LoginActivity.priceThread != null)
						LoginActivity.priceThread.requestStop();
					error = e;			

				} catch (Exception e) {
					error = e;
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(List<com.valrotia.android.stock.model.Holding> holdings) {
			super.onPostExecute(holdings);
			
			// Cleared first, so a failed load does not block the next unrealized tab selection.
			isLoading = false;
			
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();	
					
				// Session expiry is checked before errors, and both end the method before any
				// drawing takes place.
				if (sessionExpired) {
					showSessionTimeoutDialog();
					return;
				}
				
				if (error != null) {
					messageDialog.setMessage(error.getMessage());
					// This replaces the shared dialog's button, so after a load failure, pressing
					// OK also closes the screen.
					messageDialog.setButton(getResources().getString(R.string.dialog_button_ok),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
					if (!isFinishing()) {
						messageDialog.show();				
					}
					error = null;
					return;
				}
				
				// Filters the full list by the current exchange, view mode and payment type.
				visibleHoldings = filterHoldings(holdings, exchangeFilter, viewMode, selectedPaymentType);

				// One flag per loaded holding, so every row starts collapsed after a reload. The
				// array is sized from the full list, which is never shorter than the filtered one.
				rowExpanded = new boolean[holdings.size()];

				priceStream = ((StockApplication)getApplication()).getRefreshThread();
			
				// No shared polling thread exists yet. While logging out the screen closes
				// instead; otherwise a thread is built from the stored user name and parameter,
				// given the key bytes when AES is on, started, and stored in the application for
				// other screens.
				if (priceStream == null){	
					if(BrokerConfig.loggingOut)
					{
						finish();
					}else
					{	
						priceStream = new PollingThread(prefs.getString("USER_NAME", ""),prefs.getString("ATP_USER_PARAM", ""));
		 
						if (BrokerConfig.tradeOptions.isAesEncryption()) {
							priceStream.setUserParamBytes(BrokerConfig.encryptionKey);	
						}
						priceStream.start();
						((StockApplication)getApplication()).setRefreshThread(priceStream);
					}
				}
				
				// This activity becomes the listener, so session status arrives through onResult.
				priceStream.setListener(PortfolioActivity.this);
				
				if (holdings != null) {
					hasLoaded = true;
					
					// Mode 1 draws the unrealized table through ProfitLossTask, and any other mode
					// draws the realized list directly.
					if (mode == 1) {
						if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
							renderPortfolioTable(visibleHoldings);			
						}
					} else {
						if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
							renderHoldingsList(visibleHoldings);			
						}				
					}
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();			
				}
				
				if (refreshButton != null) {
					refreshButton.setEnabled(true);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				refreshButton.setEnabled(false);
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if(!isFinishing()){
					progressDialog.show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Computes market value and unrealized gain or loss for each visible holding against the
	 * latest quotes, sorts the list by holdingSortMode, then rebuilds the unrealized rows on the
	 * UI thread. The totals are kept as task fields and reused for each holding.
	 */
	private class ProfitLossTask extends AsyncTask<Void, Void, Void> {
		double marketValue = 0;
		double profitLoss = 0;
		float profitPercent = 0;
		
		@Override
		protected Void doInBackground(Void... args) {
			for (int i = 0; i < visibleHoldings.size(); i++) {
				com.valrotia.android.stock.model.Holding holding = visibleHoldings.get(i);
				for (com.valrotia.android.stock.model.StockQuote quote : quotes) {
					// Quote symbols are compared with any trailing D removed.
					String symbol = com.valrotia.android.stock.connect.StockFormatter.stripTrailingD(quote.getSymbol());
					if (!holding.getCode().equals(symbol))
						continue;

					// market value = quantity * last done, or the reference price when there is no last done
					if ((holding.getQuantityOnHand() != 0) && (quote.getPrice() != 0 || quote.getPrevClose() != 0)) {
						marketValue = (quote.getPrice() == 0 ? quote.getPrevClose() : quote.getPrice()) * holding.getQuantityOnHand();                            				
					} else {
						marketValue = 0;
					}					
					
					// Gain is zero when there is no position, when the position's own side has no
					// average price, or when there is no price at all. Example: 1,000 units bought
					// at 1.20 with a last price of 1.50 gives P/L (1.50 − 1.20) × 1,000 = 300 and
					// a percent of 300 / 1,200 = 0.25 before fees.
					if (((holding.getQuantityOnHand() > 0) && (holding.getAvgBuyPrice() == 0)) || ((holding.getQuantityOnHand() < 0) && (holding.getAvgSellPrice() == 0)) ||(holding.getQuantityOnHand() == 0 ) || (quote.getPrice() == 0 && quote.getPrevClose() == 0)) {
						profitLoss = 0;
						profitPercent = 0;
					} else {
						if (holding.getQuantityOnHand() > 0) {
							double buyCalSizeAmount = (holding.getAvgBuyPrice() * holding.getQuantityOnHand());                            				
							profitLoss = ((quote.getPrice() == 0 ? quote.getPrevClose() : quote.getPrice()) - holding.getAvgBuyPrice()) * holding.getQuantityOnHand();
							profitPercent = (float)(profitLoss / buyCalSizeAmount);     
							// When fee calculation is on, a buy fee computed on the market value
							// is taken off the gain, and the percent is recomputed against the
							// same cost.
							if (BrokerConfig.tradeOptions.isCalculateTrxFeesInPortfolio()) {
								double buyFee = N2nUtil.calculateBuyFee(marketValue); 
								profitLoss = profitLoss - buyFee;
								profitPercent = (float)(profitLoss / (buyCalSizeAmount));								
							}
                        
						} else {
							// A negative quantity is a short position and gains when the price
							// falls. Example: short 500 at 2.00 with a last price of 1.80 gives
							// (2.00 − 1.80) × 500 = 100, and 100 / 1,000 = 0.1.
							double sellCalSizeAmount = holding.getAvgSellPrice() * Math.abs(holding.getQuantityOnHand());
							profitLoss = (holding.getAvgSellPrice() - (quote.getPrice() == 0 ? quote.getPrevClose() : quote.getPrice())) * Math.abs(holding.getQuantityOnHand());
							profitPercent = (float)(profitLoss / sellCalSizeAmount );
							
							// deduct fee sell 
							if (BrokerConfig.tradeOptions.isCalculateTrxFeesInPortfolio()) {
								// The sell fee is computed on the absolute market value, because a
								// short position's market value is negative.
								double sellFee = N2nUtil.calculateSellFee(Math.abs(marketValue)); 
								profitLoss = profitLoss - sellFee;
								profitPercent = (float)(profitLoss / sellCalSizeAmount);								
							}
						}
					}
					
					visibleHoldings.get(i).setMarketValue(marketValue);
					visibleHoldings.get(i).setProfitPercent(profitPercent);
					visibleHoldings.get(i).setProfitLoss(profitLoss);
					// Only the first matching quote is applied. Holdings without a quote keep
					// their previous market value and gain.
					break;
				}
			}
				
			// Sorting runs on the background thread. Row building touches views, so it is posted
			// to the UI thread.
			visibleHoldings = sortHoldings(visibleHoldings, holdingSortMode, 1);			
			
			PortfolioActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					populateHoldingRows();	
				}
			});
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Shown only if another step has not already shown it, so a load followed by a sort
			// keeps one dialog.
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_sorting));
				if(!isFinishing()){
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}
	
	/**
	 * Rebuilds page 0's table from visibleHoldings. Each row shows the code, the market value and
	 * a G/L button, plus an expandable detail view. Row ids equal list positions and every
	 * listener reads visibleHoldings by that id, so the list order must match the rows until the
	 * next redraw.
	 */
	private void populateHoldingRows() {
		portfolioTable = (TableLayout)portfolioPager.getChildAt(0).findViewById(R.id.portfolioTable);
		portfolioTable.removeAllViews();
		quantityButtons = new ArrayList<Button>();
		for(int i = 0; i < visibleHoldings.size(); i++) {
			selectedHolding = visibleHoldings.get(i);
			
			// create entry row
			final TableRow row = new TableRow(this);			
			// The id is the list position, which the click listeners use to find the holding
			// again.
			row.setId(i);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			View rowView = getLayoutInflater().inflate(R.layout.order_row, null);
			
			final LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.rowLayout);
			
			final TextView nameLabel = (TextView)rowView.findViewById(R.id.nameLabel);
			if(BrokerConfig.tradeOptions.isSetDefaultStockCode()) {
				nameLabel.setText(selectedHolding.getCode());				
			} else {
				nameLabel.setText(selectedHolding.getCode());
			}
			
			final TextView priceLabel = (TextView)rowView.findViewById(R.id.priceLabel);
			priceLabel.setText(com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(selectedHolding.getMarketValue(),"-"));
			// Tapping the value opens OrderDetailActivity with the holding's fields in the order
			// built by the matching fill method. It also remembers the row so onResume can
			// collapse it on return.
			priceLabel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					selectedRowLayout = rowLayout;
					selectedRowIndex = row.getId();

					int index = row.getId();
					
					com.valrotia.android.stock.model.Holding stock = visibleHoldings.get(row.getId());
					
					orderDetails = new HashMap<String, String>();
					orderDisplaySeq = new ArrayList<String>();
					
					if (viewMode == 1) {
						fillUnrealisedOrderDetails(stock,index);
					} else {
						fillRealisedOrderDetails(stock,index);							
					}
					
					Intent intent = new Intent();
					
					intent.putExtra("SYMBOL_CODE", stock.getCode());
					intent.putExtra("STOCK_CODE", stock.getCode());
					intent.putExtra("ORDER_DETAILS", orderDetails);
					intent.putExtra("ORDER_DISPLAY_SEQ",orderDisplaySeq);
					intent.putExtra("ORDER_DETAIL_TYPE",2);
					intent.putExtra("LOT_SIZE", String.valueOf(stock.getLotSize()));								
					
					intent.setClass(PortfolioActivity.this, OrderDetailActivity.class);
					startActivity(intent);
				}
			});
			
			final Button quantityButton = (Button)rowView.findViewById(R.id.quantityButton);
			
			// The column header and every button show the same measure. When showQuantity is true
			// they show the percent, otherwise the amount.
			if (showQuantity) {
				// title
				TextView title = (TextView)portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
				title.setText(glPercentLabel);	        	
				quantityButton.setText(com.valrotia.android.stock.connect.StockFormatter.formatSignedPercent(selectedHolding.getProfitPercent()));
			} else {
				// title
				TextView title = (TextView)portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
				title.setText(glLabel);  					
				quantityButton.setText(com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(selectedHolding.getProfitLoss(), null));
			}
			// The colour is chosen from the formatted text: any minus sign gives the red
			// background.
			if (quantityButton.getText().toString().indexOf("-") != -1) {
				quantityButton.setBackgroundResource(R.drawable.buttonchg_red70x28);
			} else {
				quantityButton.setBackgroundResource(R.drawable.buttonchg_grn70x28);
			}
			
			quantityButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					toggleQuantityDisplay();
				}
			});
			quantityButtons.add(quantityButton);
			
			row.addView(rowView);
			
			final View expandRow = getLayoutInflater().inflate(R.layout.portfolio_expand_row, null);
			
			// A tap on the expanded detail opens the same detail screen as a tap on the value.
			expandRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					priceLabel.performClick();
				}
			});
			
			bindUnrealisedRow(expandRow,selectedHolding);
			
			// add row click listener (expand/unexpand)
			row.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					// The expanded state lives both on the holding and in rowExpanded. The
					// child-count checks keep the detail view from being added twice and the main
					// row from being removed.
					com.valrotia.android.stock.model.Holding holding = visibleHoldings.get(row.getId());
					
					if (!holding.isExpanded()) {
						if (rowLayout.getChildCount() == 1) {
							rowLayout.addView(expandRow);
						}
						if (row.getId() < rowExpanded.length) {
							rowExpanded[row.getId()] = true;						
						}
						holding.setExpanded(true);
					} else {
						if (rowLayout.getChildCount() != 1)
							rowLayout.removeViewAt(1);
						holding.setExpanded(false);
						if (row.getId() < rowExpanded.length) {
							rowExpanded[row.getId()] = false;						
						}
					}
				}
			});			

			// Rows that were open before the redraw open again, so expansion survives a re-sort or
			// refresh for as long as the row index stays the same.
			if (i < rowExpanded.length) {
				if (rowExpanded[i]) {
					selectedHolding.setExpanded(true);						
					rowLayout.addView(expandRow);
				}				
			}
			
			portfolioTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}	
	}
	
	private class RealiseRowTask extends AsyncTask<View, Void, String> {
		/**
		 * All view work happens in this constructor, on the thread that creates the task. The row
		 * mirrors the unrealized rows but shows realized G/L and G/L% from the holding, and both
		 * labels open the detail screen.
		 */
		public RealiseRowTask(final com.valrotia.android.stock.model.Holding stock, int index) {
			
			// create entry row
			final TableRow row = new TableRow(PortfolioActivity.this);
			row.setId(index);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			View rowView = getLayoutInflater().inflate(R.layout.realise_row, null);
			
			final LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.rowLayout);
			
			final TextView nameLabel = (TextView)rowView.findViewById(R.id.nameLabel);
			nameLabel.setText(stock.getCode());
			
			final TextView plLabel = (TextView)rowView.findViewById(R.id.realise_pl);
			final TextView plPercentLabel = (TextView)rowView.findViewById(R.id.realise_plPercent);
			
			plPercentLabel.setText("" + com.valrotia.android.stock.connect.StockFormatter.formatSignedPercent(stock.getRealizedProfitPercent()));
			// Same detail action as the amount label below. Both read the holding through the row
			// id instead of the captured one, so they follow any later change to visibleHoldings.
			plPercentLabel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					selectedRowLayout = rowLayout;
					selectedRowIndex = row.getId();

					int index = row.getId();
					com.valrotia.android.stock.model.Holding stock = visibleHoldings.get(index);
					
					orderDetails = new HashMap<String, String>();
					orderDisplaySeq = new ArrayList<String>();
					
					if (viewMode == 1) {
						fillUnrealisedOrderDetails(stock,index);
					} else {						
						fillRealisedOrderDetails(stock,index);							
					}
					
					Intent intent = new Intent();
					
					intent.putExtra("SYMBOL_CODE", stock.getCode());
					intent.putExtra("STOCK_CODE", stock.getCode());
					intent.putExtra("ORDER_DETAILS", orderDetails);
					intent.putExtra("ORDER_DISPLAY_SEQ",orderDisplaySeq);
					intent.putExtra("ORDER_DETAIL_TYPE",2);
					intent.putExtra("LOT_SIZE", String.valueOf(stock.getLotSize()));								
					
					intent.setClass(PortfolioActivity.this, OrderDetailActivity.class);
					startActivity(intent);
				}
			});
			
			plLabel.setText("" + com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(stock.getRealizedProfitLoss(),null));
			plLabel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					selectedRowLayout = rowLayout;
					selectedRowIndex = row.getId();

					int index = row.getId();
					com.valrotia.android.stock.model.Holding stock = visibleHoldings.get(index);
					
					orderDetails = new HashMap<String, String>();
					orderDisplaySeq = new ArrayList<String>();
					
					if (viewMode == 1) {
						fillUnrealisedOrderDetails(stock,index);
					} else {						
						fillRealisedOrderDetails(stock,index);							
					}
					
					Intent intent = new Intent();
					
					intent.putExtra("SYMBOL_CODE", stock.getCode());
					intent.putExtra("STOCK_CODE", stock.getCode());
					intent.putExtra("ORDER_DETAILS", orderDetails);
					intent.putExtra("ORDER_DISPLAY_SEQ",orderDisplaySeq);
					intent.putExtra("ORDER_DETAIL_TYPE",2);
					intent.putExtra("LOT_SIZE", String.valueOf(stock.getLotSize()));								
					
					intent.setClass(PortfolioActivity.this, OrderDetailActivity.class);
					startActivity(intent);
				}
			});			
			
			row.addView(rowView);
			
			final View expandRow = getLayoutInflater().inflate(R.layout.portfolio_expand_row, null);
			
			expandRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					plLabel.performClick();
				}
			});
			
			bindRealisedRow(expandRow,stock);
			
			// add row click listener (expand/unexpand)
			row.setOnClickListener(new OnClickListener() {
				// Expands or collapses the detail view, using the same checks as the unrealized
				// rows.
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					com.valrotia.android.stock.model.Holding stock = visibleHoldings.get(row.getId());
					
					if (!stock.isExpanded()) {
						if (rowLayout.getChildCount() == 1) {
							rowLayout.addView(expandRow);
						}
						if (row.getId() < rowExpanded.length) {
							rowExpanded[row.getId()] = true;
						}
						stock.setExpanded(true);
					} else {
						if (rowLayout.getChildCount() > 1)
							rowLayout.removeViewAt(1);
						if (row.getId() < rowExpanded.length) {
							rowExpanded[row.getId()] = false;
						}
						stock.setExpanded(false);
					}
				}
			});			

			// Reopens rows that were expanded before the redraw, keyed by row index.
			if (index < rowExpanded.length) {
				if (rowExpanded[index]) {
					stock.setExpanded(true);
					rowLayout.addView(expandRow);
				}				
			}
			// Appends to whatever table portfolioTable points at; renderHoldingsList sets it to
			// page 1's table first.
			portfolioTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));						
		}

		@Override
		protected String doInBackground(View... params) {

			return null;
		}
		
	}

	/**
	 * Flips every G/L button between amount and percent, branching on the value showQuantity had
	 * before the flip, and inverts the flag only at the end. With no buttons, only the flag
	 * changes.
	 */
	private void toggleQuantityDisplay() {
		int index = 0;
		for (Button qButton : quantityButtons) {
			com.valrotia.android.stock.model.Holding stock = visibleHoldings.get(index);
			if (showQuantity) {
				// title
				TextView title = (TextView)portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
				title.setText(glLabel);     	
				qButton.setText(com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(stock.getProfitLoss(),null));
			} else {
				// title
				TextView title = (TextView)portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
				title.setText(glPercentLabel);	        	
				qButton.setText(com.valrotia.android.stock.connect.StockFormatter.formatSignedPercent(stock.getProfitPercent()));
			}
			// In the G/L sort modes the arrow stays visible only when sortDescending differs from
			// the pre-flip showQuantity.
			if (holdingSortMode == 3 || holdingSortMode == 4) {
				if ((sortDescending && !showQuantity) || (!sortDescending && showQuantity)) {
					((ImageView)portfolioPager.getChildAt(0).findViewById(R.id.imgSortPortfolioByGL)).setVisibility(View.VISIBLE);
				} else {
					((ImageView)portfolioPager.getChildAt(0).findViewById(R.id.imgSortPortfolioByGL)).setVisibility(View.INVISIBLE);
				}
			}
			index++;
		}
		
		showQuantity = !showQuantity;
	}
		
	/**
	 * Derivative load. It fetches position detail, quotes for every position symbol and then the
	 * margin summary, each with the shared retry rule, and collects them in derivativeModel. The
	 * mode argument becomes the model type, which picks a full rebuild or an in-place refresh when
	 * drawing.
	 */
	private class DerivativePortfolioTask extends AsyncTask<Integer, Void, com.valrotia.android.stock.model.Portfolio> {
		int mode;
		Exception error = null;

		@Override
		protected com.valrotia.android.stock.model.Portfolio doInBackground(Integer... params) {
			mode = params[0];
			Map<String, Object> paramMap = new HashMap<String, Object>();
			// Replaced on every run, so it always matches the current position list.
			stockIndexes = new HashMap<String, Integer>();			

			if (account != null) {
				if (BrokerConfig.tradeOptions.isAesEncryption()) {
					paramMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
				} else {
					paramMap.put("USERPARAM", userParam);				
				}	
				paramMap.put("SENDER_CODE", senderCode);
				paramMap.put("BROKER_CODE", account.getWebsite());
				paramMap.put("ACCOUNT_NO", account.getIndustry());
				paramMap.put("BRANCH_CODE", account.getPhone());
				paramMap.put("EXCHANGE_CODE", account.getRegion());
				
				try { 
					// A new model is assigned to the shared field before any fetch, so onPortfolio
					// and the handlers see it as soon as this line runs.
					derivativeModel = new com.valrotia.android.stock.model.Portfolio();

					// get portfolio sub detail
					String derivativePortfolioData = AtpConnectUtil.fetchTradePortfolioSubDetail(paramMap);
					while (retryCount < BrokerConfig.maxRetries && derivativePortfolioData == null) {
						retryCount++;
						derivativePortfolioData = AtpConnectUtil.fetchTradePortfolioSubDetail(paramMap);
					}
					retryCount = 0;
					if (derivativePortfolioData == null) {
						throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\n"
			            				+ "Please try again.\n"
			            				+ "If problem persist, kindly relogin. If further assistance needed, may contact our support."
			            				+ "\nThanks." );
					}
					
					derivativePositions = StockResponseParser.parseDepthList(derivativePortfolioData);
					derivativeModel.setItems(derivativePositions);
					stockCodes = new String[derivativePositions.size()];
					// Fills the symbol array sent to the quote service and the index map that
					// applyQuotes uses.
					for(int i = 0; i<derivativePositions.size(); i++) {
						stockCodes[i] = derivativePositions.get(i).getSymbol();
						stockIndexes.put(derivativePositions.get(i).getSymbol(), i);
					}					

					if(refreshThread != null && refreshThread.isAlive()){
						refreshThread.pause();
					}
					
					String quoteData = QcHttpConnectUtil.getImageQuote(stockCodes, 0);
					while (retryCount < BrokerConfig.maxRetries && quoteData == null) {
						retryCount++;
						quoteData = QcHttpConnectUtil.getImageQuote(stockCodes, 0);
					}
					retryCount = 0;
					if (quoteData == null)
						throw new Exception("ERROR_1035-Fail To Get Quote Details.\n" 
			            				+ "Please try again.\n"
			            				+ "Thanks." );
					
					// An empty quote response skips the price update, but the summary is still
					// fetched.
					if(quoteData.length() > 0){
						quotes = StockFeedParser.parseTickers(quoteData);
						applyQuotes(quotes);
					}
			
					// get portfolio summary
					String portfolioSummary = AtpConnectUtil.fetchPortfolioSummary(paramMap);
					while (retryCount < BrokerConfig.maxRetries && portfolioSummary == null) {
						retryCount++;
						portfolioSummary = AtpConnectUtil.fetchPortfolioSummary(paramMap);
					}
					retryCount = 0;
					if (portfolioSummary == null) {
						throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\n"
			            				+ "Please try again.\n"
			            				+ "If problem persist, kindly relogin. If further assistance needed, may contact our support."
			            				+ "\nThanks." );
					}
					
					// Totals are recomputed only after both positions and summary are in the
					// model.
					derivativeSummary = StockResponseParser.parseMarginLimits(portfolioSummary);
					derivativeModel.setSummary(derivativeSummary);
					derivativeModel.recalculate();

					return derivativeModel;
						
				} catch (ServiceException e) {
					// The session is flagged without storing an error. The task yields null and
					// onPostExecute shows the timeout dialog.
					sessionExpired = true;		 
					
					if (LoginActivity.quoteThread != null)
						LoginActivity.quoteThread.requestStop();
				    
					if (LoginActivity.priceThread != null)
						LoginActivity.priceThread.requestStop();

				} catch (Exception e) {
					error = e;
					return null;
				}
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(com.valrotia.android.stock.model.Portfolio derivativeModel) {
			super.onPostExecute(derivativeModel);
			// On failure, a paused refresh thread is resumed before the error is shown, so pushes
			// continue with the previous symbols.
			if (sessionExpired || error != null) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (sessionExpired) {
					showSessionTimeoutDialog();
				} else {
					if (refreshThread != null && refreshThread.isPaused())
						refreshThread.resumeRequest();
					messageDialog.setMessage(error.getMessage());
					if (!isFinishing())
						messageDialog.show();
					error = null;
				}
				return;
			}
			// The parameter is the same object the task stored in the field. Its type is set to
			// the requested mode before drawing.
			if (derivativeModel != null){	
				derivativeModel.setType(mode);
								
				renderSummary(derivativeModel);
				renderDerivativeSummary(derivativeModel);
			}

			// The shared PortfolioThread is reused when it exists. Otherwise it is created with
			// the session code, the current symbols and the refresh rate from preferences (default
			// 5), unless the app is logging out.
			refreshThread = ((StockApplication)getApplication()).getSession();
			
			if (refreshThread == null) {
				if(BrokerConfig.loggingOut)
				{
					finish();
				}else
				{	
					int refreshrate = prefs.getInt("REFRESH_RATE", 5);
					refreshThread = new PortfolioThread(BrokerConfig.sessionState.getCode(), stockCodes,refreshrate);
					refreshThread.start();
					((StockApplication)getApplication()).setSession(refreshThread);
				}
			}
			
			if (refreshThread == null)
				return;
			refreshThread.setListener(PortfolioActivity.this);
			// Points an existing thread at the symbols just loaded and resumes it, since the quote
			// step paused it.
			refreshThread.setCodes(stockCodes);

			if (refreshThread.isPaused()) {
				refreshThread.resumeRequest();					
			}

			if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the payment popup anchored to the main container, passing the current choice and
	 * closing the menu first. A second tap closes the popup.
	 */
	private void togglePaymentPopup(){
		if(paymentTypePopup.isShowing()){
			paymentTypePopup.dismiss();
		} else {
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			}
			paymentTypePopup.show(findViewById(R.id.linearLayoutContainer), selectedPaymentType);
		}
	}	
	
	/**
	 * Same toggle for the exchange popup, anchored to the top bar and passed the current exchange
	 * map.
	 */
	private void toggleExchangePopup(){
		if(exchangePopup.isShowing()){
			exchangePopup.dismiss();
		} else {
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			}
			exchangePopup.show(findViewById(R.id.rl_pv_TopNavBar), selectedExchange);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set before the account reload so a tab selection during that reload does not start a
		// second load. PortfolioLoadTask clears it.
		isLoading = true;

		// Request 1 is the account picker. On OK, the account with the same account number and
		// branch becomes current here, in the application and in BrokerConfig. Its exchange codes
		// are saved to preferences and the view goes back to the first tab. The reload itself
		// comes from onResume, which Android calls after this method.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras(); 
				String accountNo = extras.getString("ACCOUNT_NO");
				String branchCode = extras.getString("BRANCH_CODE");
				
				StockApplication app = (StockApplication)getApplication();
				
				Iterator<com.valrotia.android.stock.model.CompanyProfile> iterator = app.getStockList().iterator();
				while (iterator.hasNext()) {
					com.valrotia.android.stock.model.CompanyProfile acc = iterator.next();
					if (acc.getIndustry().equals(accountNo) && acc.getPhone().equals(branchCode)) {
						String exchangeCode = null;
						String exchange2Code = null;
						
						account = acc;
						app.setCurrentStock(acc);
						BrokerConfig.currentAccount = acc;
	
						Iterator<com.valrotia.android.stock.login.ExchangeEntry> iterator2 = app.getExchangeInfos().iterator();
						while (iterator2.hasNext()) {
							com.valrotia.android.stock.login.ExchangeEntry exchangeInfo = iterator2.next();
							// The first exchange entry whose trade exchange code equals the
							// account's region supplies both codes. If none matches, both are
							// saved as null.
							if (exchangeInfo.getTradeExchangeCode() != null && account.getRegion().equals(exchangeInfo.getTradeExchangeCode())) {
								exchangeCode = exchangeInfo.getExchangeCode();
								exchange2Code = exchangeInfo.getTradeExchangeCode();
								break;
							}
						}
						
						Map<String, String> accountInfo = new HashMap<String, String>();
						accountInfo.put("EXCHANGE_CODE", exchangeCode);
						accountInfo.put("ACCOUNT_NO", account.getIndustry());
						accountInfo.put("BranchCode", account.getPhone());
						accountInfo.put("TRADE_PREFERENCE_EXCHG_CODE", exchange2Code);
						accountInfo.put("TRADE_EXCHANGE_CODE", exchange2Code);
						
						BrokerConfig.saveAccountPreferences(this, prefs, accountInfo);	
						accountInfo.clear();
						
						viewMode = 1;
						highlightTab(leftLabel);
						
						portfolioPager.setCurrentItem(0);
						derivativePager.setCurrentItem(0);
						
						return;
					}
				}
			}
		}
	}

	/**
	 * Builds only the static parts of the screen: pagers, tab handlers, dialogs, filter popups and
	 * localized labels. Data loading starts in onResume. Any exception is printed and the screen
	 * is left partly built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			if (BrokerConfig.tradeOptions.isEnableLocalization()) {
				localeManager.addListener(this);
				
				loadLanguage();
			}
			
			setContentView(R.layout.portfolio_view);
			titleText.setText(getResources().getString(R.string.portfolio_module_title));
			iconImage.setImageResource(BrokerConfig.tradeOptions.getPortfolioIconBgImg());

			stockApp = (StockApplication)getApplication();
			
			whiteBackground = findViewById(R.id.white_background);
			
			refreshButton = (ImageButton)findViewById(R.id.btn_refresh);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Refresh does nothing once the idle timer has timed out. Equity accounts
					// reload holdings, and derivative accounts reload derivatives with a value-only
					// refresh.
					if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
						if (!isDerivativeAccount) {
							new PortfolioLoadTask().execute(viewMode);					 
						} else {
							new DerivativePortfolioTask().execute(realisedSummaryType);
						}
					}						
				}
			});	
			
			portfolioTable = new TableLayout(this);
			
		    portfolioPager = (ViewPager) findViewById(R.id.pager);
		    // Swiping the equity pager changes the view mode and reloads that mode.
		    portfolioPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {		    	
		        public void onPageScrollStateChanged(int position) {
		        }
		        public void onPageSelected(int position) {
		        	if (position == 0) {
		        		selectUnrealisedTab();	
					} else {
						selectRealisedTab();							
					}		        	
		        }
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
		    });

		    derivativePager = (ViewPager) findViewById(R.id.pager_derivative);
		    // Swiping the derivative pager only moves the highlight, because both of its pages are
		    // filled by the same load.
		    derivativePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {		    	
		        public void onPageScrollStateChanged(int position) {
		        }
		        public void onPageSelected(int position) {
		        	if (position == 0) {
		        		selectLeftTab();	
					} else {
						selectRightTab();							
					}		        	
		        }
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
		    });
		    
			// set up dialogs
			accountLabel = (TextView)findViewById(R.id.accountNoLabel);
			clientNameLabel = (TextView)findViewById(R.id.clientNameLabel);
			accountLabel.setText("-");
			clientNameLabel.setText("-");
			
			messageDialog = new AlertDialog.Builder(this).
				setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).
					create();

			leftLabel = (TextView)findViewById(R.id.leftLabel);
			rightLabel = (TextView)findViewById(R.id.rightLabel);

			LinearLayout leftLayout = (LinearLayout)findViewById(R.id.leftLayout);
			LinearLayout rightLayout = (LinearLayout)findViewById(R.id.rightLayout);

			leftLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// In equity mode the page-change listener does the work whenever the page
					// actually changes. In derivative mode the tab is highlighted here directly.
					if (portfolioPager.getVisibility() == View.VISIBLE) {
						portfolioPager.setCurrentItem(0);
						portfolioPager.performClick();										
					} else {
						selectLeftTab();
						derivativePager.setCurrentItem(0);
					}
				}
			});			

			rightLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (portfolioPager.getVisibility() == View.VISIBLE) {
						portfolioPager.setCurrentItem(1);
						portfolioPager.performClick();					
					} else {
						selectRightTab();		
						derivativePager.setCurrentItem(1);
					}
				}
			});			
			
			if (viewMode == 1) {
				highlightTab(leftLabel);				
			} else {
				highlightTab(rightLabel);			
			}
			
			allTypeKey = getResources().getString(R.string.all_type_key);
			
			exchangeButton = (Button)findViewById(R.id.btnExchangeType);
			
			refreshButton = (ImageButton)findViewById(R.id.btn_refresh);	
			
			// The popup closes itself on selection and reports back through onSelectionChanged.
			exchangePopup = new ExchangeListWindow(this, this, this.getLayoutInflater(), null);
			exchangePopup.setDismissOnSelect(true);		
			
			exchangeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					toggleExchangePopup();
				}
			});			
			
			paymentTypeButton = (Button)findViewById(R.id.btnPaymentType);
			StockApplication app = (StockApplication)getApplication();
			paymentTypes = app.getCodeList();
			// The payment filter is offered only when the application has at least one code.
			if (paymentTypes.size() > 0) { 
				paymentTypeButton.setVisibility(View.VISIBLE);
				paymentTypePopup = new PaymentTypeFilterMenu(this, this, this.getLayoutInflater());				
				try {
					paymentTypePopup.setItems(paymentTypes);
				} catch (Exception e) {
					e.printStackTrace();
				}
				paymentTypeButton.setOnClickListener(paymentTypeClickListener);			
			} else {
				selectedPaymentType = null;
				paymentTypeButton.setVisibility(View.GONE);
			}
			
			// Resource strings replace the English defaults in the label fields, so any later
			// recreate picks up the new locale.
			unrealisedLabel = getResources().getString(R.string.derivative_unrealized_pl);
			realisedLabel = getResources().getString(R.string.derivative_realized_pl);
			virtualPlLabel = getResources().getString(R.string.portfolio_param_virtual_pl);
			summaryLabel = getResources().getString(R.string.portfolio_param_summary);
			lastLabel = getResources().getString(R.string.title_last);
			avgPriceLabel = getResources().getString(R.string.derivative_avg_price);
			marketValueLabel = getResources().getString(R.string.portf_title_mkt_val);
			glLabel = getResources().getString(R.string.portf_title_gl);
			glPercentLabel = getResources().getString(R.string.portf_title_gl_percent);
		} 
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the locale manager so a later locale change does not call recreate on a
		// destroyed activity.
		if (localeManager != null)
			localeManager.removeListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back closes the menu first, then the exchange popup, and only after that the screen.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (idleTimer != null && !idleDialogShowing) {
				idleTimer.resetTimeout();
			}
			
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			} else if (exchangePopup != null && exchangePopup.isShowing()) {
				exchangePopup.dismiss();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);		
		}
	}
	
	@Override
	protected void onPause() {
		if(whiteBackground != null){
			whiteBackground.setVisibility(View.VISIBLE);
		}		
		
		try {
			super.onPause();
	
			// Both background threads are paused while the screen is hidden; onResume resumes or
			// recreates them.
			if (refreshThread != null) {
				refreshThread.pause();
			}
			
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			}
			
			if(priceStream != null){
				priceStream.pause();
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		if(whiteBackground != null){
			whiteBackground.setVisibility(View.GONE);
		}		
		try {
			super.onResume();
	
			// Brings back the polling thread and the session data, then starts TradeLimitTask,
			// which drives the whole data load. The progress dialog, user parameter, sender code
			// and account are all set before that task starts, because the load tasks read them.
			priceStream = ((StockApplication)getApplication()).getRefreshThread();
			
			if(priceStream == null){	
				if(BrokerConfig.loggingOut)
				{
					finish();
				}else
				{
					priceStream = new PollingThread(prefs.getString("USER_NAME", ""),prefs.getString("ATP_USER_PARAM", ""));
	 
					if (BrokerConfig.tradeOptions.isAesEncryption()) {
						priceStream.setUserParamBytes(BrokerConfig.encryptionKey);	
					}
					priceStream.start();
					((StockApplication)getApplication()).setRefreshThread(priceStream);
				}
			} else {
				// A paused thread gets this listener and resumes. A running one is only given the
				// listener on the next line.
				if(priceStream.isPaused()){
					priceStream.setListener(this);
					priceStream.resumePolling();
				}
			}
			priceStream.setListener(PortfolioActivity.this);
			
			CustomWindow.appContext = PortfolioActivity.this;
			if (idleTimer != null && idleTimer.isPaused()) {
				idleTimer.unpause(false);	
			}
			
			userParam = prefs.getString("ATP_USER_PARAM", null);
			senderCode = prefs.getString("SENDER_CODE", null);
			
			progressDialog = new ProgressDialog(PortfolioActivity.this); 
			BrokerConfig.screenActive = true;

			// BrokerConfig's account wins; otherwise the application's current stock is used and
			// stored in BrokerConfig.
			if (BrokerConfig.currentAccount == null) {
				account = stockApp.getCurrentStock();	
				BrokerConfig.currentAccount = account;
			} else {
				account = BrokerConfig.currentAccount;				
			}

			// Collapses the row whose detail screen was opened, provided it is still inside the
			// visible list.
			if (selectedRowLayout != null && visibleHoldings != null && visibleHoldings.size() > selectedRowIndex) {
				com.valrotia.android.stock.model.Holding stock = visibleHoldings.get(selectedRowIndex);
				if (stock.isExpanded()) {
					if (selectedRowLayout.getChildCount() != 1)
						selectedRowLayout.removeViewAt(1);
					stock.setExpanded(false);
				}
			}

			if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut()))
				new TradeLimitTask().execute();
			
			List<com.valrotia.android.stock.model.CompanyProfile> accountList = ((StockApplication)getApplication()).getStockList();
			ImageView detailViewImage = (ImageView)findViewById(R.id.detailViewImage);
			// With one or no accounts, the account-switch image is hidden.
			if (accountList.size() <= 1) {
				detailViewImage.setVisibility(View.GONE);
			}
			detailViewImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (idleTimer != null && !idleDialogShowing) {
						idleTimer.resetTimeout();
					}
					
					if (menuManager.isShowing()) {
						menuManager.dismiss();
					}
					
					Intent intent = new Intent();
					intent.putExtra("FILTER_BY_EXCHG", false);
					intent.putExtra("ACCOUNT_NO", account.getIndustry());
					intent.setClass(PortfolioActivity.this, SelectAccountActivity.class);
					startActivityForResult(intent, 1);								
				}
			});						
			
			// Starts with 10 expand slots. PortfolioLoadTask resizes the array once a load
			// completes.
			rowExpanded = new boolean[10];
			
			List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
			
			try{
			
				// The "all" entry comes first and carries allTypeKey as its code.
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("PARAM_STR_TRD_EXCHG_CODE", allTypeKey);
				m.put("PARAM_STR_EXCHG_NAME",getResources().getString(R.string.all_exchange_type_label));
				m.put("PARAM_INT_EXCHG_IMAGE_ID", null);
				listData.add(m); 
				
				Map<String, Integer> imgIdMap = ReferenceData.getFlagResources();
				
				final List<String> pendingExchangesIsoList = ReferenceData.getPendingIds();
				
				// Pending names and ids are parallel lists read by index. The display name comes
				// from the alias map keyed by exchange id, and the image id is null when no flag
				// resource exists.
				for (int i = 0; i < pendingExchangesIsoList.size(); ++ i) {
					final String exchangeName = (String) ReferenceData.getPendingNames().get(i);
					final String exchangeCode = pendingExchangesIsoList.get(i);
					final String exchangeAlias = (String) ReferenceData.getAliases().get(exchangeCode);

					final Map<String, Object> m2 = new HashMap<String, Object>();
					m2.put("PARAM_STR_TRD_EXCHG_CODE", exchangeName);
					m2.put("PARAM_STR_EXCHG_NAME", exchangeAlias);

					if (imgIdMap.get(exchangeCode) == null) {
						m2.put("PARAM_INT_EXCHG_IMAGE_ID", null);						
					} else {
						m2.put("PARAM_INT_EXCHG_IMAGE_ID", imgIdMap.get(exchangeCode));										
					} 				
					listData.add(m2);
				}
				exchangePopup.setExchangeMaps(listData);
			
			}catch(Exception e){
				
				e.printStackTrace();
			}	
			// With no earlier choice, the entry whose code equals allTypeKey, ignoring case,
			// becomes the selection.
			if(selectedExchange == null){
				for (Map <String, Object> hash : exchangePopup.getExchangeMaps()) {
					String code = String.valueOf(hash.get("PARAM_STR_TRD_EXCHG_CODE"));
					if(code.equalsIgnoreCase(allTypeKey)){
						selectedExchange = hash;
						break;
					}					
				}
			}

			exchangeButton.setText(String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME")));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the client's trade limit for the current account. On success it fills the account
	 * header, chooses the equity or derivative layout, creates that layout's pager adapter once
	 * and starts the matching load task, so every data load on this screen flows through here.
	 */
	private class TradeLimitTask extends AsyncTask<Void, Void, String> {
		Exception error = null;
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				Map<String, Object> paramMap = new HashMap<String, Object>();
				String responseText = null;
				
				if (BrokerConfig.tradeOptions.isAesEncryption()) {
					paramMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
				} else {
					paramMap.put("USERPARAM", userParam);				
				}
				
				paramMap.put("SENDER_CODE", senderCode);

				// Same account fallback as onResume, for when the field is still empty.
				if (account == null) {
					if (BrokerConfig.currentAccount == null) {
						account = stockApp.getCurrentStock();	
						BrokerConfig.currentAccount = account;
					} else {
						account = BrokerConfig.currentAccount;				
					}															
				}
				
				paramMap.put("ACCOUNT_NO", account.getIndustry());
				paramMap.put("CLIENT_CODE", account.getCompanyName());
				paramMap.put("BROKER_CODE", account.getWebsite());
				paramMap.put("BRANCH_CODE", account.getPhone());
				paramMap.put("EXCHANGE_CODE", account.getRegion());
				
				// Type B accounts, matched in any case, also send payment type CUT and the session
				// token as the currency.
				if (account.getAccountType().equalsIgnoreCase("B")) {
					paramMap.put("PAYMENT_TYPE", "CUT");
					paramMap.put("PAYMENT_CURRENCY", BrokerConfig.getSessionToken());				
				}
				 
				try {
					// Error counters are zeroed after the first attempt, and the checks below pick
					// their message from the counters' values once the retries end.
					responseText = AtpConnectUtil.tradeClientLimit(paramMap);
					BrokerConfig.networkErrorCount = 0;					
					BrokerConfig.sessionErrorCount = 0;
					
					while (retryCount < BrokerConfig.maxRetries) {
						if (responseText != null)
							break;
						responseText = AtpConnectUtil.tradeClientLimit(paramMap);
						retryCount++;
					}
					retryCount = 0;
					// When every attempt failed, the message comes from the network error count
					// first, then the session error count, then a generic limit error.
					if (responseText == null) {
						if (BrokerConfig.networkErrorCount >= BrokerConfig.maxRetries)
							throw new Exception("Network connection interrupted, please check your network and try again."
			            				+ "\nIf problem persist, kindly relogin. If further assistance needed, may contact our support."
			            				+ "\nThanks. (9983)");
						
						else if (BrokerConfig.sessionErrorCount >= BrokerConfig.maxRetries)
							throw new Exception("ERROR_9982-Sorry. We have lost your session, please try to login again");
						
						else throw new Exception("ERROR_1014-Fail To Get Trade Limit.\n"
			            				+ "Please try again.\n"
			            				+ "If problem persist, kindly relogin. If further assistance needed, may contact our support."
			            				+ "\nThanks." );
					}
				} catch (ServiceException e) {
					sessionExpired = true;					
					
					LoginActivity.quoteThread.requestStop();
					LoginActivity.priceThread.requestStop();
				} catch (Exception e) {
					error = e;
				}
				return responseText;
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String responseText) {
			super.onPostExecute(responseText);
			try {
				// A lost session takes priority over everything else.
				if (sessionExpired) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					showSessionTimeoutDialog();
					return;
				}

				if (responseText == null || error != null) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					boolean data = false;
					// The session-lost message, matched exactly in any case, is flagged to
					// prepareErrorDialog.
					if("ERROR_9982-Sorry. We have lost your session, please try to login again".equalsIgnoreCase(error.getMessage()))
					{
						data = true;
					}
					prepareErrorDialog(messageDialog,error.getMessage(), data);
					if (!isFinishing()) {
						messageDialog.setCanceledOnTouchOutside(false);
						messageDialog.show();						
					}
					error = null;
				} else {
					String accText = null;
		            				
					if (account != null) {
						accText = account.getPhone() + " - " + account.getIndustry();				

						// check if derivative account
						isDerivativeAccount = isDerivativeExchange(account.getRegion());

						// Equity accounts get the limit in the header. Without credit-limit mode,
						// one amount is parsed from the response and shown as "branch - account
						// (token amount)". With it, trading limit and net cash are read from the
						// parsed map by key.
						if (!isDerivativeAccount) {
							if (!BrokerConfig.tradeOptions.isCreditLimitPortfolio()) {
								String text = StockResponseParser.parseFieldAtIndex(responseText);
								double d = Double.parseDouble(text);
								accText += " ("+BrokerConfig.getSessionToken()+" " + com.valrotia.android.stock.connect.StockFormatter.formatFineAmount(d,"0.00") + ")";
							} else {
								Map<String, String> limits = new HashMap<String, String>();
								limits = StockResponseParser.parseTradingLimits(responseText);
								
								accText += "\n(" + getResources().getString(R.string.trade_limit_trading_short) + ": "+BrokerConfig.getSessionToken()+" " + com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(Double.parseDouble(limits.get("Trading Limit")),"0.00") 
									+ ", " + getResources().getString(R.string.trade_limit_net_cash) + ": "+BrokerConfig.getSessionToken()+" " + com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(Double.parseDouble(limits.get("Cash")),"0.00") + ")";
							}			            					
						}
						
						accountLabel.setText(accText);
						clientNameLabel.setText(account.getFullName());
					}				
					
					// Derivative accounts hide both filter buttons, rename the tabs, and show only
					// the derivative pager.
					if (isDerivativeAccount) {
						exchangeButton.setVisibility(View.GONE);
						paymentTypeButton.setVisibility(View.GONE);
						leftLabel.setText(virtualPlLabel);
						rightLabel.setText(summaryLabel);
						derivativePager.setVisibility(View.VISIBLE);
						portfolioPager.setVisibility(View.GONE);

						// The adapter is created once. Later resumes reuse the pages already in
						// the pager and only reload the data.
						if (derivativePager.getAdapter() == null) {
							derivativeAdapter = new PagerAdapter() {
								@Override
								public int getCount() {
									return 2;
								}
						
								@Override
								public boolean isViewFromObject(View view, Object object) {
									return view == (LinearLayout) object;
								}						
						
								@Override
								public Object instantiateItem(ViewGroup container, int pos) {
									View layout = null;
									
									if (pos == 0) {
										layout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.derivative_virtual_pl, container, false);
					                
										TableLayout keyTable = (TableLayout)layout.findViewById(R.id.keyTable);

										// Page 0 gets one label row per entry of the virtual P/L
										// field list. Matching value rows are added to the
										// neighbouring table by renderSummary in the same order.
										String[] labels = getResources().getStringArray(R.array.virtualpl_field_list);	
										
										for (int i=0; i<labels.length; i++) {
											TableRow row = new TableRow(PortfolioActivity.this);
											row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
											View itemRow = getLayoutInflater().inflate(R.layout.order_list_item, null);
											TextView label = (TextView)itemRow.findViewById(R.id.orderItemLabel);
											label.setText(labels[i]);
											row.addView(itemRow);
											keyTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
										}
							    	} else if (pos == 1) {
										layout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.derivative_summary_table, container, false);
							    	}
									
									((ViewPager)container).addView(layout);							
									return layout;
								}
						    };
					    
						    derivativePager.setAdapter(derivativeAdapter);
					    }			
						
						if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
							// The first load uses full-rebuild mode, so the rows exist before any
							// in-place refresh looks them up by tag.
							new DerivativePortfolioTask().execute(derivativeSummaryType);
						}
					} else {
						exchangeButton.setVisibility(View.VISIBLE);
						leftLabel.setText(unrealisedLabel);
						rightLabel.setText(realisedLabel);
						portfolioPager.setVisibility(View.VISIBLE);
						derivativePager.setVisibility(View.GONE);
					
						if (portfolioPager.getAdapter() == null) {
							portfolioAdapter = new PagerAdapter() {
								@Override
								public int getCount() {
									return 2;
								}
						
								@Override
								public boolean isViewFromObject(View view, Object object) {
									return view == (LinearLayout) object;
								}						
						
								@Override
								public Object instantiateItem(ViewGroup container, int pos) {
									ReferenceData.debugLog("instantiateItem: " + pos);
									
									// Both equity pages share one layout and differ only in the
									// second column header.
									View layout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.portfolio_table, container, false);

					                if (BrokerConfig.tradeOptions.isSetDefaultStockCode()) {
										TextView nameLabel = (TextView)layout.findViewById(R.id.tv_namelabel);
										nameLabel.setText(getResources().getString(R.string.ord_title_code));
					                }
					                
									if (pos == 0) {
										TextView quantityHeader = (TextView)layout.findViewById(R.id.titleSecondColumn);
										quantityHeader.setText(marketValueLabel);
					                } else {
										TextView quantityHeader = (TextView)layout.findViewById(R.id.titleSecondColumn);
										quantityHeader.setText(glLabel);
					                }

									TextView quantityHeader = (TextView)layout.findViewById(R.id.titleThirdColumn);
									quantityHeader.setText(glPercentLabel);
									
					                ((ViewPager)container).addView(layout);
					                
					                // Listeners are bound just after the page is added, because
					                // bindSortListeners finds the page by its child index.
					                bindSortListeners(pos);
									
									return layout;
								}
								
						    };
					    
						    portfolioPager.setAdapter(portfolioAdapter);
					    }			
						
						if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
							new PortfolioLoadTask().execute(viewMode);
						}
					}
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
				if (!isFinishing()) {
					progressDialog.show();			
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void bindSortListeners(final int position) {
		// The name header toggles between modes 1 and 2, and the G/L header between modes 3 and 4.
		// Page 0 uses holdingSortMode and page 1 uses derivativeSortMode. Each click redraws that
		// page and moves the sort arrow to the header clicked.
		LinearLayout portfolioNameLayout = (LinearLayout)portfolioPager.getChildAt(position).findViewById(R.id.portfolioNameLayout);
		portfolioNameLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (position == 0) {
					if (holdingSortMode == 1) {
						holdingSortMode = 2;
					} else {
						holdingSortMode = 1;
					}
					renderPortfolioTable(visibleHoldings);
				} else {
					if (derivativeSortMode == 1) {
						derivativeSortMode = 2;
					} else {
						derivativeSortMode = 1;
					}
					renderHoldingsList(visibleHoldings);						
				}
				
				((ImageView)portfolioPager.getChildAt(position).findViewById(R.id.imgSortPortfolioByName)).setVisibility(View.VISIBLE);				
				((ImageView)portfolioPager.getChildAt(position).findViewById(R.id.imgSortPortfolioByGL)).setVisibility(View.INVISIBLE);
			}
		});
		
		LinearLayout portfolioGLLayout = (LinearLayout)portfolioPager.getChildAt(position).findViewById(R.id.portfolioGLLayout);
		portfolioGLLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (position == 0) {
					if (holdingSortMode == 3) {
						holdingSortMode = 4;
					} else {
						holdingSortMode = 3;
					}
					renderPortfolioTable(visibleHoldings);
				} else {
					if (derivativeSortMode == 3) {
						derivativeSortMode = 4;
					} else {
						derivativeSortMode = 3;
					}
					renderHoldingsList(visibleHoldings);
				}
				
				((ImageView)portfolioPager.getChildAt(position).findViewById(R.id.imgSortPortfolioByGL)).setVisibility(View.VISIBLE);				
				((ImageView)portfolioPager.getChildAt(position).findViewById(R.id.imgSortPortfolioByName)).setVisibility(View.INVISIBLE);
			}
		});
	}
	
	// exchange matching always uses the current exchange filter
	private List<com.valrotia.android.stock.model.Holding> filterHoldings(List<com.valrotia.android.stock.model.Holding> holdings, String exchangeCode, int type, String paymentType){
		// A holding passes with a score of 2, one point from the exchange test and one from the
		// payment test, and its type must also equal the requested view mode. A null payment type,
		// or the "all payment types" label, passes every holding.
		List<com.valrotia.android.stock.model.Holding> filteredHoldings = new ArrayList<com.valrotia.android.stock.model.Holding>();
		
		for (com.valrotia.android.stock.model.Holding holding : holdings) {
			int typeisAvailable = 0;
			
			if (exchangeFilter != null && !exchangeFilter.equalsIgnoreCase(allTypeKey)) {
				// The segment after the last dot loses one trailing D before matching. For
				// example, code 1234.KLD gives KL, which matches filter KL in any case. A code
				// with no dot is used whole.
				String lastseg = holding.getCode().substring(holding.getCode().lastIndexOf(".") + 1, holding.getCode().length());
	 
				if (lastseg.length() > 1  && lastseg.toUpperCase().endsWith("D"))
					lastseg = lastseg.substring(0, lastseg.length() - 1);
				
				if (exchangeFilter.equalsIgnoreCase(lastseg)) {
					typeisAvailable = 1;
				}
			} else {
				typeisAvailable = 1;
			}
			
			if(paymentType == null || paymentType.equalsIgnoreCase(getResources().getString(R.string.all_pymt_type_label))
					|| paymentType.equalsIgnoreCase(holding.getPaymentType())){	
				typeisAvailable++;			
			}
			
			if(typeisAvailable != 2){
				holding = null;
			}
			if (holding != null && holding.getType() == type) {
				filteredHoldings.add(holding);
			}
		}
		return filteredHoldings;
	}
	
	private void selectUnrealisedTab() {
		ReferenceData.debugLog("unrealiseSelected");
		viewMode = 1;
		if (idleTimer != null && !idleDialogShowing) {
			idleTimer.resetTimeout();
		}
		
		highlightTab(leftLabel);
		
		// Reloads unless the idle timer has timed out or a load is already running.
		if ((idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) && !isLoading) {
			new PortfolioLoadTask().execute(viewMode);
		}
	}
	
	private void selectRealisedTab() {
		ReferenceData.debugLog("realiseSelected");
		
		viewMode = 0;
		if (idleTimer != null && !idleDialogShowing) {
			idleTimer.resetTimeout();
		}
		
		highlightTab(rightLabel);
		
		// Reloads the realized list unless the idle timer has timed out.
		if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
			new PortfolioLoadTask().execute(viewMode);
		}		
	}

	private void selectLeftTab() {
		if (idleTimer != null && !idleDialogShowing) {
			idleTimer.resetTimeout();
		}
		
		highlightTab(leftLabel);
	}

	private void selectRightTab() {
		if (idleTimer != null && !idleDialogShowing) {
			idleTimer.resetTimeout();
		}
		
		highlightTab(rightLabel);
	}

	private void highlightTab(TextView selectedLabel) {
		// Both tabs are reset to the grey style before the chosen one is highlighted, so exactly
		// one tab ever looks selected.
		leftLabel.setBackgroundResource(R.drawable.selector_grey);
		rightLabel.setBackgroundResource(R.drawable.selector_grey);
		leftLabel.setTextColor(getResources().getColor(R.color.order_row_key_text_color));
		rightLabel.setTextColor(getResources().getColor(R.color.order_row_key_text_color));
		selectedLabel.setBackgroundColor(getResources().getColor(R.color.light_grey_bg));
		selectedLabel.setTextColor(getResources().getColor(android.R.color.black));
	}
	
	/**
	 * Draws page 1, the realized list, from the given list. The list is sorted in place by
	 * derivativeSortMode with the realized comparators, then one row per holding is built by
	 * RealiseRowTask. The progress dialog is dismissed only if this call showed it.
	 */
	private void renderHoldingsList(final List<com.valrotia.android.stock.model.Holding> holdings) {
		boolean progressShown = false;		
		try {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing())
					progressDialog.show();
				progressShown = true;
			}
			
			portfolioTable = (TableLayout)portfolioPager.getChildAt(1).findViewById(R.id.portfolioTable);
			
			portfolioTable.removeAllViews();
			
			sortHoldings(holdings, derivativeSortMode, 0);
			
			int rowIndex = 0;
			for(com.valrotia.android.stock.model.Holding holding : holdings) {
				new RealiseRowTask(holding, rowIndex).execute(new View[0]);
				rowIndex++;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (progressShown)
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the derivative table's third column between last price and average price, using the
	 * header text to tell the current state. Buttons are found by row position, so the table rows
	 * must line up with the list.
	 */
	private void toggleDerivativeLastColumn(ArrayList<HoldingPosition> holdings) {
		TextView title = (TextView)derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn);
		TableLayout holdingTable = (TableLayout)derivativePager.getChildAt(1).findViewById(R.id.derivativeSummaryTable);

		if (((String)title.getText()).equalsIgnoreCase(lastLabel)) {
			title.setText(avgPriceLabel);
			for (int i=0;i<holdings.size(); i++) {
				Button holdButton = (Button)holdingTable.getChildAt(i).findViewById(R.id.buttonLastDone);
				holdButton.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holdings.get(i).getAvgPrice()));				
			}	    										
		} else {
			title.setText(lastLabel);
			for (int i=0;i<holdings.size(); i++) {
				Button holdButton = (Button)holdingTable.getChildAt(i).findViewById(R.id.buttonLastDone);
				holdButton.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holdings.get(i).getCurrentPrice()));				
			}				
		}	    										
	}

	/**
	 * Full-rebuild mode recreates every row, tagged 0 to n−1. The two refresh modes then look rows
	 * up by those tags, so they need an earlier rebuild that covered every index.
	 */
	private void renderDerivativeSummary(final com.valrotia.android.stock.model.Portfolio derivativeModel) {
		final ArrayList<HoldingPosition> list = derivativeModel.getItems();
		boolean progressShown = false;		
	    try {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
				progressShown = true;
			}

	    	portfolioTable = (TableLayout)derivativePager.getChildAt(1).findViewById(R.id.derivativeSummaryTable);

			if (derivativeModel.getType() == derivativeSummaryType) {
		    	portfolioTable.removeAllViews();
		    	((TextView)derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn)).setText(lastLabel);
				for (int i=0; i<list.size(); i++) {
					final HoldingPosition holding = (HoldingPosition) derivativeModel.getItems().get(i);
					
					// create entry row
					final TableRow row = new TableRow(PortfolioActivity.this);			
					row.setTag(Integer.valueOf(i));
					row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					View rowView = getLayoutInflater().inflate(R.layout.derivative_summary_row, null);

					final LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.derivativeSummaryRowLayout);
					
					final TextView symbolLabel = (TextView)rowView.findViewById(R.id.labelSymbol);
					symbolLabel.setText(holding.getSymbol());
					
					final TextView netPositionLabel = (TextView)rowView.findViewById(R.id.labelNettPosition);
					netPositionLabel.setText(String.valueOf(holding.getRemainingQuantity()));
					netPositionLabel.setTag(Integer.valueOf(i));
					netPositionLabel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent mIntent = new Intent();
							
							// The chosen position is handed to the detail screen through
							// BrokerConfig rather than the intent.
							BrokerConfig.selectedPosition = list.get((Integer)v.getTag());

							mIntent.setClass(PortfolioActivity.this, DerivativeDetailActivity.class);
							startActivityForResult(mIntent, 2);
						}
					});				
			
					final Button holderButton = (Button)rowView.findViewById(R.id.buttonLastDone);
					holderButton.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holding.getCurrentPrice()));

					// Tapping any last-price button switches the column for every row.
					holderButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							toggleDerivativeLastColumn(list);	    										
						}
					});					
																
					final View expandRow = getLayoutInflater().inflate(R.layout.derivative_summary_expand_row, null);

					expandRow.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (idleTimer != null && !idleDialogShowing) {
								idleTimer.resetTimeout();
							}
							
							netPositionLabel.performClick();
						}
					});
												
					bindDerivativeDetails(derivativeModel.getType(),expandRow, holding);
					
					// add row click listener (expand/unexpand)
					row.setOnClickListener(new OnClickListener() {
						// Expansion state lives on the position itself, so it survives both
						// refresh modes, which redraw details only for expanded rows.
						public void onClick(View v) {
							if (idleTimer != null && !idleDialogShowing) {
								idleTimer.resetTimeout();
							}
							
							if (!holding.isExpanded()) {
								if (rowLayout.getChildCount() == 1) {
									rowLayout.addView(expandRow);
								}
								holding.setExpanded(true);
							} else {
								if (rowLayout.getChildCount() != 1)
									rowLayout.removeViewAt(1);
								holding.setExpanded(false);
							}
						}
					});			
	
					row.addView(rowView);
					
					portfolioTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));											  	
				}			
	    	} else if (derivativeModel.getType() == realisedSummaryType) {
				// Value-refresh mode rewrites symbol, net position and the third column in place,
				// matching the column's current heading. Expanded details are refreshed through
				// the row layout, which contains the detail view.
				for (int i=0; i<list.size(); i++) {
					final HoldingPosition holding = (HoldingPosition) derivativeModel.getItems().get(i);	
					TextView ns = (TextView)portfolioTable.findViewWithTag(i).findViewById(R.id.labelSymbol);
					ns.setText(holding.getSymbol());

					TextView np = (TextView)portfolioTable.findViewWithTag(i).findViewById(R.id.labelNettPosition);
					np.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holding.getRemainingQuantity()));									
					
					TextView title = (TextView)derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn);
					if (((String)title.getText()).equalsIgnoreCase(lastLabel)) {
						TextView tv1 = (TextView)portfolioTable.findViewWithTag(i).findViewById(R.id.buttonLastDone);
						tv1.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(list.get(i).getCurrentPrice()));
					} else {
						TextView tv1 = (TextView)portfolioTable.findViewWithTag(i).findViewById(R.id.buttonLastDone);
						tv1.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(list.get(i).getAvgPrice()));
					}

					if (holding.isExpanded()) {
						LinearLayout rowLayout = (LinearLayout)portfolioTable.findViewWithTag(i).findViewById(R.id.derivativeSummaryRowLayout);
						bindDerivativeDetails(derivativeModel.getType(),rowLayout, holding);
					}
				}    		
	    	} else if (derivativeModel.getType() == unrealisedSummaryType) {
				for (int i=0; i<list.size(); i++) {
					final HoldingPosition holding = (HoldingPosition) derivativeModel.getItems().get(i);	
					TextView title = (TextView)derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn);
					if (((String)title.getText()).equalsIgnoreCase(lastLabel)) {
						TextView tv1 = (TextView)portfolioTable.findViewWithTag(i).findViewById(R.id.buttonLastDone);
						tv1.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(list.get(i).getCurrentPrice()));
					}

					if (holding.isExpanded()) {
						LinearLayout rowLayout = (LinearLayout)portfolioTable.findViewWithTag(i).findViewById(R.id.derivativeSummaryRowLayout);
						bindDerivativeDetails(derivativeModel.getType(),rowLayout, holding);
					}
				}			
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    try {
			if (progressShown)
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears page 0 and the button list. Computing, sorting and building the rows are left to
	 * ProfitLossTask.
	 */
	private void renderPortfolioTable(final List<com.valrotia.android.stock.model.Holding> holdings) {
		try {
			portfolioTable = (TableLayout)portfolioPager.getChildAt(0).findViewById(R.id.portfolioTable);
			portfolioTable.removeAllViews();
			
			double profitLosses[] = new double[holdings.size()]; 
		
			quantityButtons = new ArrayList<Button>();

			new ProfitLossTask().execute();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	View.OnClickListener paymentTypeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (idleTimer != null && !idleDialogShowing) {
				idleTimer.resetTimeout();
			}
			togglePaymentPopup();
		}
	};
	
	/**
	 * The array is sized from the argument but filled by iterating the holdings field. The only
	 * caller passes that field, so the two lengths agree.
	 */
	private String[] extractSymbols(List<com.valrotia.android.stock.model.Holding> portfolios){
		String[] symbols = new String[portfolios.size()];
			
		int counter = 0;
		for(com.valrotia.android.stock.model.Holding holding:holdings){
			final String symbolCode = N2nUtil.toInternalCode(holding.getCode());
			symbols[counter++] = symbolCode;
		}
		
		return symbols;
	}

	/**
	 * Case-insensitive check against the configured derivative exchange list. An exchange not in
	 * the list counts as equity.
	 */
	private boolean isDerivativeExchange(String exchange) {
		for (int i=0; i<BrokerConfig.getDerivativeExchanges().size(); i++) {
			if (exchange.equalsIgnoreCase((String) BrokerConfig.getDerivativeExchanges().get(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds localized label/value pairs for the unrealized detail screen, and appends each label to
	 * orderDisplaySeq in the same step so the detail screen shows them in this order. Prices are
	 * formatted for the market taken from the code's last segment.
	 */
	private void fillUnrealisedOrderDetails(com.valrotia.android.stock.model.Holding stock, int index) {
		String product = N2nUtil.getLastSegment(stock.getCode());

		String qtyOnHandLabel = getResources().getString(R.string.portfolio_param_qty_on_hand);
		String qtyAvailLabel = getResources().getString(R.string.portfolio_param_qty_available);
		String qtyQueuedSellLabel = getResources().getString(R.string.portfolio_param_qty_queued_sell);
		String avgBuyPriceLabel = getResources().getString(R.string.portfolio_param_avg_buy_price);
		String avgSellPriceLabel = getResources().getString(R.string.portfolio_param_avg_sell_price);
		String mktValLabel = getResources().getString(R.string.portfolio_param_mkt_value);
		String unrealizedGLLabel = getResources().getString(R.string.portfolio_param_unrealized_gl);
		String unrealizedGLPercentLabel = getResources().getString(R.string.portfolio_param_unrealized_gl_percent);				
		String lotSizeLabel = getResources().getString(R.string.order_param_lot_size);

		orderDetails.put(qtyOnHandLabel, com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantityOnHand()));
		orderDisplaySeq.add(qtyOnHandLabel);
		orderDetails.put(qtyAvailLabel, com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantityAvailable()));
		orderDisplaySeq.add(qtyAvailLabel);
		orderDetails.put(qtyQueuedSellLabel, com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantityQueuedSell()));
		orderDisplaySeq.add(qtyQueuedSellLabel);
		// Settled quantities are added only when the primary exchange is JK; they use fixed
		// English labels.
		if (BrokerConfig.tradeOptions.getPrimaryExchg().equalsIgnoreCase("JK")) {		
			orderDetails.put("Settled Qty", com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getSettledQuantity()));
			orderDisplaySeq.add("Settled Qty");
			orderDetails.put("Settled Qty Available", com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getSettledQuantityAvailable()));
			orderDisplaySeq.add("Settled Qty Available");
		}
		orderDetails.put(avgBuyPriceLabel, com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getAvgBuyPrice(), null, product));
		orderDisplaySeq.add(avgBuyPriceLabel);
		orderDetails.put(avgSellPriceLabel, com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getAvgSellPrice(), null, product));
		orderDisplaySeq.add(avgSellPriceLabel);
		orderDetails.put(mktValLabel, com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(stock.getMarketValue(), null));
		orderDisplaySeq.add(mktValLabel);
		orderDetails.put(unrealizedGLLabel, com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(stock.getProfitLoss(), null));
		orderDisplaySeq.add(unrealizedGLLabel);
		orderDetails.put(unrealizedGLPercentLabel, com.valrotia.android.stock.connect.StockFormatter.formatSignedPercent(stock.getProfitPercent()));
		orderDisplaySeq.add(unrealizedGLPercentLabel);
		orderDetails.put(lotSizeLabel, com.valrotia.android.stock.connect.StockFormatter.formatIntWithDefault(stock.getLotSize(), null));
		orderDisplaySeq.add(lotSizeLabel);

		// Currency and portfolio type appear only when payment types exist.
		if (paymentTypes.size() > 0) {
			String currencyLabel = getResources().getString(R.string.portfolio_param_currency);
			String portfolioTypeLabel = getResources().getString(R.string.portfolio_param_inv_portfolio);
			
			orderDetails.put(currencyLabel, stock.getCurrency());
			orderDisplaySeq.add(currencyLabel);
			orderDetails.put(portfolioTypeLabel, stock.getPaymentType());
			orderDisplaySeq.add(portfolioTypeLabel);
		}
	}
	
	/**
	 * Realized counterpart: aggregated prices, quantities, brokerage and realized gain, added in
	 * display order in the same way.
	 */
	private void fillRealisedOrderDetails(com.valrotia.android.stock.model.Holding stock, int index) {
		String product = N2nUtil.getLastSegment(stock.getCode());

 		String aggBuyPriceLabel = getResources().getString(R.string.portfolio_param_aggr_buy_price);
		String aggSellPriceLabel = getResources().getString(R.string.portfolio_param_aggr_sell_price);
		String qtyFromHoldingUnitLabel = getResources().getString(R.string.portfolio_param_qty_from_holding_unit);
		String qtyShortUnitLabel = getResources().getString(R.string.portfolio_param_qty_short_unit);
		String qtySoldLabel = getResources().getString(R.string.portfolio_param_qty_sold_unit);
		String brokerageLabel = getResources().getString(R.string.portfolio_param_brokerage);
		String realizedGLLabel = getResources().getString(R.string.portfolio_param_realized_gl);
 		String realizedGLPercentLabel = getResources().getString(R.string.portfolio_param_realized_gl_percent);
		String lotSizeLabel = getResources().getString(R.string.order_param_lot_size);

		orderDetails.put(aggBuyPriceLabel, com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getAggrBuyPrice(), null, product));
		orderDisplaySeq.add(aggBuyPriceLabel);
		orderDetails.put(aggSellPriceLabel, com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getAggrSellPrice(), null, product));
		orderDisplaySeq.add(aggSellPriceLabel);
		orderDetails.put(qtyFromHoldingUnitLabel, com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantityFromHolding()));
		orderDisplaySeq.add(qtyFromHoldingUnitLabel);
		orderDetails.put(qtyShortUnitLabel, com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantityShort()));
		orderDisplaySeq.add(qtyShortUnitLabel);
		orderDetails.put(qtySoldLabel, com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantitySold()));
		orderDisplaySeq.add(qtySoldLabel);
		orderDetails.put(brokerageLabel, com.valrotia.android.stock.connect.StockFormatter.formatFloatTwoDecimals(stock.getBrokerage()));
		orderDisplaySeq.add(brokerageLabel);
		orderDetails.put(realizedGLLabel, com.valrotia.android.stock.connect.StockFormatter.formatAmountWithDefault(stock.getRealizedProfitLoss(), null));
		orderDisplaySeq.add(realizedGLLabel);
		orderDetails.put(realizedGLPercentLabel, com.valrotia.android.stock.connect.StockFormatter.formatSignedPercent(stock.getRealizedProfitPercent()));
		orderDisplaySeq.add(realizedGLPercentLabel);
		orderDetails.put(lotSizeLabel, com.valrotia.android.stock.connect.StockFormatter.formatIntWithDefault(stock.getLotSize(), null));
		orderDisplaySeq.add(lotSizeLabel);

		if (paymentTypes.size() > 0) {
			String currencyLabel = getResources().getString(R.string.portfolio_param_currency);
			String portfolioTypeLabel = getResources().getString(R.string.portfolio_param_inv_portfolio);
			
			orderDetails.put(currencyLabel, stock.getCurrency());
			orderDisplaySeq.add(currencyLabel);
			orderDetails.put(portfolioTypeLabel, stock.getPaymentType());
			orderDisplaySeq.add(portfolioTypeLabel);
		}
	}
	
	private void applyQuotes(List<com.valrotia.android.stock.model.StockQuote> quotes) {
		for(int i=0; i<quotes.size(); i++){
			// For each quote, the position found through stockIndexes takes the previous close as
			// its default and close price and the last price as its current price. A quote symbol
			// missing from the map throws here.
			derivativePositions.get(stockIndexes.get(quotes.get(i).getSymbol())).setDefaultPrice(quotes.get(i).getPrevClose());
			derivativePositions.get(stockIndexes.get(quotes.get(i).getSymbol())).setCurrentPrice(quotes.get(i).getPrice());
			derivativePositions.get(stockIndexes.get(quotes.get(i).getSymbol())).setClosePrice(quotes.get(i).getPrevClose());
		}
		derivativeModel.setItems(derivativePositions);
	}

	private void bindDerivativeDetails(int type, View rowView, HoldingPosition holding) {
		// The rebuild and value-refresh modes fill every detail field. Price-only mode updates
		// just the unrealized P/L.
		if (type == derivativeSummaryType || type == realisedSummaryType) {
			((TextView)rowView.findViewById(R.id.valueUnrealisedPL)).setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holding.getProfitLoss()));
			((TextView)rowView.findViewById(R.id.valueRealisedPL)).setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holding.getTotalAmount()));
			((TextView)rowView.findViewById(R.id.valueGrossBuy)).setText(String.valueOf(holding.getTotalQuantity()));
			((TextView)rowView.findViewById(R.id.valueGrossSell)).setText(String.valueOf(holding.getFilledQuantity()));
			((TextView)rowView.findViewById(R.id.valueBfBuy)).setText(String.valueOf(holding.getInitialQuantity()));
			((TextView)rowView.findViewById(R.id.valueBfSell)).setText(String.valueOf(holding.getTradedQuantity()));
			((TextView)rowView.findViewById(R.id.valueDayBuy)).setText(String.valueOf(holding.getBuyVolume()));
			((TextView)rowView.findViewById(R.id.valueDaySell)).setText(String.valueOf(holding.getSellVolume()));
			((TextView)rowView.findViewById(R.id.valueCurr)).setText(holding.getExchangeCode());
			((TextView)rowView.findViewById(R.id.valueCurrRate)).setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holding.getMultiplier()));
		} else if (type == unrealisedSummaryType) {
			((TextView)rowView.findViewById(R.id.valueUnrealisedPL)).setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(holding.getProfitLoss()));
		}
	}
	
	/**
	 * The realized detail view reuses the unrealized layout's fields with new captions: aggregated
	 * buy price, aggregated sell price and quantity sold.
	 */
	private void bindRealisedRow(View rowView, com.valrotia.android.stock.model.Holding stock) {
		String product = N2nUtil.getLastSegment(stock.getCode());

		TextView label1 = (TextView)rowView.findViewById(R.id.lbl_topleft);
		label1.setText(getResources().getString(R.string.portfolio_param_aggr_buy_price) + ":");
		TextView val1 = (TextView)rowView.findViewById(R.id.quantityLabel);
		val1.setText(com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getAggrBuyPrice(), null, product));
		
		TextView label2 = (TextView)rowView.findViewById(R.id.lbl_bottomleft);
		label2.setText(getResources().getString(R.string.portfolio_param_aggr_sell_price) + ":");
		TextView val2 = (TextView)rowView.findViewById(R.id.purchaseLabel);
		val2.setText(com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getAggrSellPrice(), null, product));

		TextView label3 = (TextView)rowView.findViewById(R.id.lbl_bottomright);
		label3.setText(getResources().getString(R.string.portfolio_param_qty_sold) + ":");
		TextView val3 = (TextView)rowView.findViewById(R.id.lastDoneLabel);
		if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1) {
			stock.getLotSize();
		}
		val3.setText(com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantitySold()));
		
		LinearLayout typeLayout = (LinearLayout)rowView.findViewById(R.id.tblRowPaymentType);
		TextView currencyLabel = (TextView)rowView.findViewById(R.id.currencyLabel);
		TextView invPortLabel = (TextView)rowView.findViewById(R.id.invPortfolioLabel);
		
		if(paymentTypes.size() > 0){
			typeLayout.setVisibility(View.VISIBLE);
			currencyLabel.setText(stock.getCurrency());
			invPortLabel.setText(stock.getPaymentType());
		}
		else{
			typeLayout.setVisibility(View.GONE);
		}
	}

	private void bindUnrealisedRow(View rowView, com.valrotia.android.stock.model.Holding stock) {
		String product = N2nUtil.getLastSegment(stock.getCode());
		
		TextView val1 = (TextView)rowView.findViewById(R.id.quantityLabel);
		if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1) {
			stock.getLotSize();
		}
		val1.setText(com.valrotia.android.stock.connect.StockFormatter.formatLongGrouped(stock.getQuantityOnHand()));
		TextView val2 = (TextView)rowView.findViewById(R.id.purchaseLabel);
		val2.setText(com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getAvgBuyPrice(), null, product));
		TextView val3 = (TextView)rowView.findViewById(R.id.lastDoneLabel);
		// A zero last price falls back to the reference price, so a stock with no trades yet still
		// shows a price.
		if (stock.getPrice() == 0.0f) {
			val3.setText(com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getReferencePrice(), null, product));
		} else {
			val3.setText(com.valrotia.android.stock.connect.StockFormatter.formatPriceByMarket(stock.getPrice(), null, product));
		}
		
		LinearLayout typeLayout = (LinearLayout)rowView.findViewById(R.id.tblRowPaymentType);
		TextView currencyLabel = (TextView)rowView.findViewById(R.id.currencyLabel);
		TextView invPortLabel = (TextView)rowView.findViewById(R.id.invPortfolioLabel);
		// The currency and portfolio-type row is shown only when payment types exist.
		if(paymentTypes.size() > 0){
			typeLayout.setVisibility(View.VISIBLE);
			currencyLabel.setText(stock.getCurrency());
			invPortLabel.setText(stock.getPaymentType());
		}
		else{
			typeLayout.setVisibility(View.GONE);
		}
	}

	private void renderSummary(com.valrotia.android.stock.model.Portfolio derivativeModel) {
		TableLayout summaryTable = (TableLayout)derivativePager.getChildAt(0).findViewById(R.id.valueTable); 							

		// reset
		if (derivativeModel.getType() == derivativeSummaryType)
			summaryTable.removeAllViews();
		
		// In rebuild mode, rows are appended in the order of these calls, not by column number,
		// and that order must match the label list on the same page. The refresh modes find each
		// value by its column tag.
		updateSummaryValue(derivativeModel.getType(),colOpeningBalance, summaryTable, derivativeModel.getSummary().getOpeningBalance());		

		updateSummaryValue(derivativeModel.getType(),colPurchaseAmount,summaryTable, derivativeModel.getSummary().getPurchaseAmount());

		updateSummaryValue(derivativeModel.getType(),colSellAmount,summaryTable, derivativeModel.getSummary().getSellAmount());

		updateSummaryValue(derivativeModel.getType(),colAdjustment,summaryTable, derivativeModel.getSummary().getAdjustment());

		updateSummaryValue(derivativeModel.getType(),colAccountValue,summaryTable, derivativeModel.getSummary().getAccountValue());		

		updateSummaryValue(derivativeModel.getType(),colHoldingsValue,summaryTable, derivativeModel.getSummary().getHoldingsValue());

		updateSummaryValue(derivativeModel.getType(),colTotalValue,summaryTable, derivativeModel.getSummary().getTotalValue());

		updateSummaryValue(derivativeModel.getType(),colCash,summaryTable, derivativeModel.getSummary().getCash());

		updateSummaryValue(derivativeModel.getType(),colDeposit,summaryTable, derivativeModel.getSummary().getDeposit());

		updateSummaryValue(derivativeModel.getType(),colNetAssets,summaryTable, derivativeModel.getSummary().getNetAssets());

		updateSummaryValue(derivativeModel.getType(),colDebt,summaryTable, derivativeModel.getSummary().getDebt());

		updateSummaryValue(derivativeModel.getType(),colEquity,summaryTable, derivativeModel.getSummary().getEquity());								

		updateSummaryValue(derivativeModel.getType(),colBuyTotal,summaryTable, derivativeModel.getSummary().getBuyTotal());

		updateSummaryValue(derivativeModel.getType(),colProfitLoss,summaryTable, derivativeModel.getSummary().getProfitLoss());

		updateSummaryValue(derivativeModel.getType(),colSellTotal,summaryTable, derivativeModel.getSummary().getSellTotal());

		updateSummaryValue(derivativeModel.getType(),colDebtRatio,summaryTable, derivativeModel.getSummary().getDebtRatio());
	}

	private void updateSummaryValue(int type, int column, TableLayout table, float value) {
		// Rebuild mode adds a new row and tags its label with the column key. The refresh modes
		// look the label up by that tag.
		if (type == derivativeSummaryType) {
			TableRow row;
			row = new TableRow(PortfolioActivity.this);			
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			View rowView = getLayoutInflater().inflate(R.layout.order_list_item, null);
			
			final TextView valueLabel = (TextView)rowView.findViewById(R.id.orderItemLabel);
			valueLabel.setTag(Integer.valueOf(column));
			valueLabel.setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(value));
			valueLabel.setGravity(Gravity.RIGHT);

			row.addView(rowView);
			
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));										
		} else if (type == realisedSummaryType) {
			((TextView)table.findViewWithTag(column)).setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(value));
		} else if (type == unrealisedSummaryType) {
			// Price-only mode updates just account value, holdings value, total value, net assets,
			// profit/loss and debt ratio; the other figures keep their last full value.
			if ((column == colAccountValue) || (column == colHoldingsValue) || (column == colTotalValue) || (column == colNetAssets) ||(column == colProfitLoss) ||(column == colDebtRatio)) {
			  ((TextView)table.findViewWithTag(column)).setText(com.valrotia.android.stock.connect.StockFormatter.formatFloatGrouped(value));				
			} 			
		}
	}

	private List<com.valrotia.android.stock.model.Holding> sortHoldings(List<com.valrotia.android.stock.model.Holding> targetHoldings, int sortMode, int setRelative) {
		// Sorts the list in place and returns it. Modes 1 and 2 sort by name or by code, depending
		// on isSetDefaultStockCode. Any other mode leaves the list as it is.
		if (sortMode == 1) {
			if (BrokerConfig.tradeOptions.isSetDefaultStockCode()) {					
				Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.NameAscendingComparator());
			} else {
				Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.CodeAscendingComparator());						
			}
		} else if (sortMode == 2) {
			if (BrokerConfig.tradeOptions.isSetDefaultStockCode()) {					
				Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.NameDescendingComparator());
			} else {
				Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.CodeDescendingComparator());										
			}
		} else if (sortMode == 3) {
			// In modes 3 and 4 the realized list (setRelative 0) and the unrealized list use
			// different comparators. For the unrealized list the choice follows showQuantity,
			// which also sets sortDescending for the sort arrow.
			if (setRelative == 0) {
				Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.PeRatioAscendingComparator());				
			} else {
				if (showQuantity) {
					sortDescending = true;
					Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.BidPriceAscendingComparator());
				} else {
					sortDescending = false;
					Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.AskPriceAscendingComparator());
				}										
			}
		} else if (sortMode == 4) {
			if (setRelative == 0) {
				Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.PeRatioDescendingComparator());				
			} else {
				if (showQuantity) {
					sortDescending = true;
					Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.BidPriceDescendingComparator());
				} else {
					sortDescending = false;
					Collections.sort(targetHoldings, new com.valrotia.android.stock.model.Holding.AskPriceDescendingComparator());
				}										
			}
		}	

		return targetHoldings;
	}
	
}
