/*
 * Shows a selected derivative position's day and overnight trades on two swipeable pages. onCreate
 * reuses or starts the application-wide polling thread, registers this screen as its listener, and
 * builds a two-page ViewPager with arrow indicators. onResume reads the stored credentials and the
 * selected position's symbol, then runs PortfolioLoadTask. That task makes two portfolio-detail
 * requests (MODE 1, then MODE 2) off the main thread and retries null replies. It merges the two
 * replies into an OrderBook and fills each page's table on the UI thread. Polling results reach
 * handler through onResult; a non-zero error code there stops the background threads and shows a
 * session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.OrderBook;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeResult;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DerivativeDetailActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener {
	
	//UI variables
	private ProgressDialog progressDialog;
	
	/**
	 * Arrow indicators beside the page headers; at most one shows the arrow image at a time. They
	 * are assigned later in onCreate than the page-change listener that uses them, which reads
	 * them only when a page change fires.
	 */
	private ImageView leftArrow = null;
	private ImageView rightArrow = null;
	
	private ViewPager viewPager;
	private ImageButton refreshButton;
	
	/**
	 * Written by PortfolioLoadTask on its background thread and read in onPostExecute. dayTrades
	 * comes from the MODE 2 reply and overnightTrades from the MODE 1 reply.
	 */
	private ArrayList<TradeResult> dayTrades;
	private ArrayList<TradeResult> overnightTrades;
	
	//Logic variables
	private PollingThread dataLoader;
	
	/**
	 * Re-read on every onResume, before the load task runs, so each request uses the current
	 * stored values and selected symbol.
	 */
	private String atpUserParam;
	private String senderCode;
	private String stockCode;
	
	/**
	 * Shared by both retry loops in doInBackground and reset to 0 after each one, so the second
	 * request gets the full retry budget. With maxRetries 3, each request is attempted at most 4
	 * times.
	 */
	private int retryCount = 0;
	
	/**
	 * Update handler
	 */
	final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message message) {
			// message.obj is the list handed to onResult; the cast is unchecked.
			List<String> response = (List<String>) message.obj;
			
			// Index 2 holds the error code and index 1 the text for the dialog. The size check
			// makes sure both indexes exist, so a null list or one with two or fewer items is
			// ignored.
			if (response != null && response.size() > 2) {
				String errorCode = response.get(2);
				// Any code other than "0" is treated as an ended session.
				if (!errorCode.equals("0")) {
					//stop all thread
					if (idleTimer.isAlive()) {
						// All polling stops before the dialog appears, so no further requests go
						// out for the ended session.
						idleTimer.requestStop();
					} 
					if (LoginActivity.priceThread != null) {
						LoginActivity.priceThread.requestStop();
					}
					if (dataLoader != null) {
						dataLoader.stopPolling();
					}
					if (LoginActivity.quoteThread != null) {
						LoginActivity.quoteThread.requestStop();
					}
					
					//alert session expired
					if (!isFinishing()) {
						// The isFinishing check keeps the dialog from opening on a window that is
						// already closing.
						showSessionExpiredDialog(response.get(1));
					}
				} 
			}
		}
	};
	
	/**
	 * [IMPLEMENTATION] OnResultListener
	 * @param response
	 */
	@Override
	public void onResult(List<String> response) {
		// onResult is called from the polling thread. The Handler was created with the activity on
		// the main thread, so posting the reply moves all UI work onto that thread.
		Message message = handler.obtainMessage();
		message.obj = response;
		handler.sendMessage(message);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The polling thread is shared through the application object, so moving between screens
		// does not start a second one.
		dataLoader = ((StockApplication) getApplication()).getRefreshThread();
		//check data loader
		if (dataLoader == null) {
			// While logging out, the screen closes right away, before any layout or listeners are
			// set.
			if (BrokerConfig.loggingOut) {
				//no data loader, close the screen
				finish();
				return;
			} else {
				//if data loader is not available, create new instance
				dataLoader = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
				if (BrokerConfig.tradeOptions.isAesEncryption()) {
					// With AES enabled, the thread also gets the key bytes.
					dataLoader.setUserParamBytes(BrokerConfig.encryptionKey);
				}
				dataLoader.start();
				//set global variable
				((StockApplication) getApplication()).setRefreshThread(dataLoader);
			}
		} else {
			//check thread status
			if (dataLoader.isPaused()) {
				//resume
				dataLoader.setListener(this);
				// The listener is set before resuming so the first results after the pause reach
				// this screen.
				dataLoader.resumePolling();
			}
		}
		// Set on every path, including an already running thread, so results from the shared
		// thread always come here while this screen is open.
		dataLoader.setListener(this);

		// Resume the idle timer
		appContext = this;
		if (idleTimer != null && idleTimer.isPaused()) {
			// The idle timer is resumed only if it exists and is paused; appContext is pointed at
			// this screen first.
			idleTimer.unpause(false);
		}  
		
		setContentView(R.layout.derivative_detail_view);
		
		titleText.setText(getResources().getString(R.string.derivative_detail_module_title));		 
		
		//attach event & load data
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		// A manual refresh is skipped once the idle timer has timed out; a null timer counts as
		// not timed out.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				//check time out
				if (idleTimer == null || !idleTimer.isTimedOut()) {
					//load data
					PortfolioLoadTask loadTask = new PortfolioLoadTask();
					loadTask.execute();
				}
			}
		});
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		// Fixed two pages: position 0 is the day view and position 1 is the overnight view.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// This works because instantiateItem returns the inflated view itself as the page
				// key.
				return view == (LinearLayout) object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View retView = null;
				if (position == 0) {
					LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        
					retView = inflator.inflate(R.layout.derivative_detail_day_view, container, false);
				} else if (position == 1) {
					LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        
					retView = inflator.inflate(R.layout.derivative_detail_overnight_view, container, false);
				}
				((ViewPager) container).addView(retView);
				return retView;
			}
		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the arrow next to the active page's header when the user swipes.
				if (position == 0) {
					leftArrow.setImageResource(R.drawable.indicator_arrow);
					rightArrow.setImageDrawable(null);
				} else {
					leftArrow.setImageDrawable(null);
					rightArrow.setImageResource(R.drawable.indicator_arrow);
				}
			}
		});
		
		leftArrow = (ImageView) findViewById(R.id.leftImage);
		rightArrow = (ImageView) findViewById(R.id.rightImage);
		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		LinearLayout rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		
		// Tapping a header selects its page and moves the arrow, the same way a swipe does.
		leftLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				leftArrow.setImageResource(R.drawable.indicator_arrow);
				rightArrow.setImageDrawable(null);
				viewPager.setCurrentItem(0);
			}
		});

		rightLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				leftArrow.setImageDrawable(null);
				rightArrow.setImageResource(R.drawable.indicator_arrow);
				viewPager.setCurrentItem(1);
			}
		});
		
		// Starts on the day page with its arrow shown.
		leftLayout.performClick();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new dialog is made on each resume and shared by the load task's show and dismiss
		// calls.
		progressDialog = new ProgressDialog(this);
		atpUserParam = prefs.getString("ATP_USER_PARAM", null);
		senderCode = prefs.getString("SENDER_CODE", null);
		// BrokerConfig.selectedPosition must already be set when this screen resumes.
		stockCode = BrokerConfig.selectedPosition.getSymbol();
		
		//check time out
		if (idleTimer == null || !idleTimer.isTimedOut()) {
			//load data
			PortfolioLoadTask loadTask = new PortfolioLoadTask();
			// Loads data on every resume unless the session has idled out.
			loadTask.execute();
		}
	}
	
	/**
	 * The portfolio callback is not used on this screen.
	 */
	@Override
	public void onPortfolio(List<StockQuote> portfolio) {
		//do nothing
	}

	/**
	 * Returns null when nothing could be loaded; onPostExecute then only hides the progress
	 * dialog.
	 */
	private class PortfolioLoadTask extends AsyncTask<Void, Void, OrderBook> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Errors while showing the dialog are only logged, so the load still goes ahead.
			try {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected OrderBook doInBackground(Void... params) {
			OrderBook orderBook = null;
			Map<String, Object> parameters = new HashMap<String, Object>();

			//retrieve current account
			CompanyProfile currentAccount = BrokerConfig.currentAccount;
			if(currentAccount == null) {
				// Without a current account no request is made and the result is null.
				return null;
			}
			
			//generate request parameters
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				// The credential goes either as key bytes or as the plain user param, matching how
				// the polling thread was set up.
				parameters.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			} else {
				parameters.put("USERPARAM", atpUserParam);
			}
			parameters.put("SENDER_CODE", senderCode);
			// The account, broker, branch and exchange codes are taken from the CompanyProfile
			// getters as mapped here.
			parameters.put("ACCOUNT_NO", currentAccount.getIndustry());
			parameters.put("BROKER_CODE", currentAccount.getWebsite());
			parameters.put("BRANCH_CODE", currentAccount.getPhone());
			parameters.put("EXCHANGE_CODE", currentAccount.getRegion());
			parameters.put("STOCK_CODE", stockCode);
			// The same parameter map serves both requests; only MODE changes between them.
			parameters.put("MODE", "1");
			
			try {
				//request atp tunnel
				String portfolioResponse = AtpConnectUtil.fetchTradePortfolioDetail(parameters);
				
				//retry no response
				while (retryCount < BrokerConfig.maxRetries && portfolioResponse == null) {
					retryCount++;
					//request atp tunnel
					portfolioResponse = AtpConnectUtil.fetchTradePortfolioDetail(parameters);
				}
				retryCount = 0;	//reset
				
				// If the first request still fails after its retries, the thrown message is caught
				// below and discarded, so the result is null.
				if (portfolioResponse != null){
					//parse response to portfolio list
					overnightTrades = StockResponseParser.parseHoldingList(portfolioResponse);
					
					// The second request is made only after the overnight list has been filled.
					parameters.put("MODE", "2");
					
					//request atp tunnel
					portfolioResponse = AtpConnectUtil.fetchTradePortfolioDetail(parameters);
					
					//retry no response
					while (retryCount < BrokerConfig.maxRetries && portfolioResponse == null) {
						retryCount++;
						//request atp tunnel
						portfolioResponse = AtpConnectUtil.fetchTradePortfolioDetail(parameters);
					}
					retryCount = 0;	//reset
					
					if (portfolioResponse != null) {
						//parse response to list
						dayTrades = StockResponseParser.parseHoldingList(portfolioResponse);
						
						orderBook = new OrderBook();
						orderBook.setMainEntries(dayTrades);
						orderBook.setExtraEntries(overnightTrades);
						
						// Works out the averages, counts and overnight total that onPostExecute
						// shows, using the selected position.
						orderBook.recalculate(BrokerConfig.selectedPosition);
					} else {
						throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
					}
				} else {
					throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
			} catch (ServiceException e) {
				//stop background threads
				if (LoginActivity.quoteThread != null) {
					LoginActivity.quoteThread.requestStop();
				}
				if (LoginActivity.priceThread != null) {
					LoginActivity.priceThread.requestStop();
				}
			} catch (Exception e) {
				//any other error yields no result
			}
			// Any failure path ends here with orderBook still null.
			return orderBook;
		}
		
		@SuppressLint("InflateParams")
		@Override
		protected void onPostExecute(OrderBook orderBook) {
			super.onPostExecute(orderBook);
			
			//nothing loaded, only hide progress dialog
			if (orderBook == null) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			}
			
			// A page is rewritten only when its list is non-empty, so an empty reply leaves that
			// page showing its earlier contents.
			if (orderBook.getMainEntries().size() != 0) {
				//set day page text
				LinearLayout dayLayout = (LinearLayout) viewPager.getChildAt(0);
				((TextView) dayLayout.findViewById(R.id.avgBuyPrice)).setText(StockFormatter.formatFloatWithDefault(orderBook.getAvgBuyPrice(), "0.000"));
				((TextView) dayLayout.findViewById(R.id.avgSellPrice)).setText(StockFormatter.formatFloatWithDefault(orderBook.getAvgSellPrice(), "0.000"));
				((TextView) dayLayout.findViewById(R.id.totalBuyQty)).setText(String.valueOf(orderBook.getBuyCount()));
				((TextView) dayLayout.findViewById(R.id.totalSellQty)).setText(String.valueOf(orderBook.getSellCount()));
				((TextView) dayLayout.findViewById(R.id.titlePrice)).setText(getString(R.string.derivative_price) + "(" + orderBook.getMainEntries().get(0).getCurrency() + ")");
				
				TableLayout derivativeDayTable = (TableLayout) dayLayout.findViewById(R.id.derivativeDayTable);
				
				// Old rows are cleared first so a reload does not add duplicates.
				derivativeDayTable.removeAllViews();
				// dayTrades is the same list that was set as the order book's main entries.
				for (TradeResult tr : dayTrades) {
					TableRow derivativeDayRow = new TableRow(DerivativeDetailActivity.this);
		            derivativeDayRow.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		            
		            //set child view, from XML to View
		            View v = getLayoutInflater().inflate(R.layout.derivative_detail_day_row, null);
		            
		            TextView buyLabel = (TextView) v.findViewById(R.id.buyLabel);
		            TextView sellLabel = (TextView) v.findViewById(R.id.sellLabel);
		            
		            TextView derivativeDayPriceLabel = (TextView) v.findViewById(R.id.priceLabel); 
		            
		            derivativeDayPriceLabel.setText(StockFormatter.formatFloatGrouped(tr.getCostPrice()));	            
			        
			        // Side "S" fills the sell column and "B" fills the buy column,
			        // case-insensitive; any other side leaves both blank.
			        if (tr.getSide().equalsIgnoreCase("S")) {
			        	sellLabel.setText(String.valueOf(tr.getQuantity()));
			        } else if (tr.getSide().equalsIgnoreCase("B")) {
			        	buyLabel.setText(String.valueOf(tr.getQuantity()));
			        }
			        derivativeDayRow.addView(v);
			        derivativeDayTable.addView(derivativeDayRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
			
			// The overnight page follows the same steps, plus a total unrealised figure and a
			// per-row profit.
			if(orderBook.getExtraEntries().size() != 0) {
				//set overnight page text
				LinearLayout overnightLayout = (LinearLayout) viewPager.getChildAt(1);
				((TextView) overnightLayout.findViewById(R.id.avgBuyPrice)).setText(StockFormatter.formatFloatWithDefault(orderBook.getExtraAvgBuyPrice(), "0.000"));
				((TextView) overnightLayout.findViewById(R.id.avgSellPrice)).setText(StockFormatter.formatFloatWithDefault(orderBook.getExtraAvgSellPrice(), "0.000"));
				((TextView) overnightLayout.findViewById(R.id.totalBuyQty)).setText(String.valueOf(orderBook.getExtraBuyCount()));
				((TextView) overnightLayout.findViewById(R.id.totalSellQty)).setText(String.valueOf(orderBook.getExtraSellCount()));
				((TextView) overnightLayout.findViewById(R.id.totalUnrealised)).setText(StockFormatter.formatFloatGrouped(orderBook.getTotalExtra()));
				((TextView) overnightLayout.findViewById(R.id.titlePrice)).setText(getString(R.string.derivative_price) + "(" + orderBook.getExtraEntries().get(0).getCurrency() + ")");
				
				TableLayout derivativeOvernightTable = (TableLayout) overnightLayout.findViewById(R.id.derivativeOvernightTable);
				
				derivativeOvernightTable.removeAllViews();
				for (TradeResult tr : overnightTrades) {
					TableRow derivativeOvernightRow = new TableRow(DerivativeDetailActivity.this);
		            derivativeOvernightRow.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		            
		            //set child view, from XML to View
		            View v = getLayoutInflater().inflate(R.layout.derivative_detail_overnight_row, null);
		            
		            TextView buyLabel = (TextView) v.findViewById(R.id.buyLabel);
		            TextView sellLabel = (TextView) v.findViewById(R.id.sellLabel);
		            
		            TextView derivativeOvernightPriceLabel = (TextView) v.findViewById(R.id.priceLabel); 
		            TextView derivativeOvernightUnrealisedLabel = (TextView) v.findViewById(R.id.unrealisedLabel);
		            
		            derivativeOvernightPriceLabel.setText(StockFormatter.formatFloatGrouped(tr.getCostPrice()));
		            derivativeOvernightUnrealisedLabel.setText(StockFormatter.formatFloatGrouped(tr.getProfit()));
		            
			        // Rows are split between the buy and sell columns the same way as on the day
			        // page.
			        if (tr.getSide().equalsIgnoreCase("S")) {
			        	sellLabel.setText(String.valueOf(tr.getQuantity()));
			        } else if (tr.getSide().equalsIgnoreCase("B")) {
			        	buyLabel.setText(String.valueOf(tr.getQuantity()));
			        }
			        
			        derivativeOvernightRow.addView(v);
			        derivativeOvernightTable.addView(derivativeOvernightRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
			
			//hide progress dialog
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
		}
	}
}
