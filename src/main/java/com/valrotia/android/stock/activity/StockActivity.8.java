package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.NewsFetcher;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.LotType;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.TradeRecord;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ConnectivityReceiver;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StockActivity extends CustomWindow 
	implements OnTouchListener, PortfolioThread.PortfolioListener, PollingThread.OnResultListener,
	WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener  {
	
	public static int chartDuration;
	public static boolean isLandscape;

	private View containerLayout;
	private ScrollView newsScrollView;
	private View footerView;
	private TextView titleLabel;
	private LinearLayout progressLayout;
	private Button actionButton;
	private LayoutInflater inflater;
	private int fundamentalsPeriod;
	private int businessDoneRevision;
	private OrientationEventListener orientationListener;
	private ImageView pagerDot1;
	private ImageView pagerDot2;
	private ImageView pagerDot3;
	private ImageView pagerDot4;
	private String stockCode;
	private ImageView pagerDot5;
	private String displaySymbol;
	private int screenWidth;
	private ImageView corporateActionIcon;
	public String baseSymbol;
	private int screenHeight;
	private ImageView extraTabDot;
	private StockDetail3 stock;
	private int initialPage;
	private ImageView refreshImage;
	private boolean chartOpened;
	private ImageView askTrendIcon;
	private List<View> tabViews;
	private TextView symbolLabel;
	private List<RankedItem> watchlistItems;
	private String chartUrl;
	private int pagerId;
	private List<TextView> tabLabels;
	private StockDetail2 stockDetail;
	private List<Announcement> newsItems;
	private List<TradeStatistics> priceHistory;
	private int newsIndex;
	private ImageView statusIcon;
	private AlertDialog alertDialog;
	private LinearLayout detailLayout;
	private PageLoadTask pageLoadTask;
	private LinearLayout noteLayout;
	private Button callButton;
	private ImageView pagerDot8;
	private TextView lastUpdateLabel;
	private TextView noNewsLabel;
	private ImageView watchIcon;
	private View headerView;
	private View emptyView = null;	
	private View selectedView = null;
	private View marketDepthView = null;
	private View stockChartView = null;
	private View timeSalesView = null;
	private View businessDoneView = null;
	private View newsUpdateView = null;
	private View fundamentalView = null;
	private View trailingEmptyView = null;
	private boolean tradeEnabled = false;
	private boolean finishRequested = false;
	private int retryCount = 0;
	private ArrayList<TradeRecord> loadedItems = new ArrayList<TradeRecord>();
	private boolean hasPagerId;
	private View pendingView;
	private String companyCode;

	public enum DataVersion {
		NEW,
		OLD
	}
	
	public void setupStockView(Intent intent) {
		try {
			headerView = (View)findViewById(R.id.viewStockInfo);
	        footerView = (View)findViewById(R.id.viewPagerIndicator);			
	        List<String> pendingSymbolList = ReferenceData.getPendingNames();

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				stockCode = bundle.getString("SYMBOL_CODE");
				if (bundle.containsKey("STOCK_PAGER_ID")) {
					hasPagerId = true;
					pagerId = bundle.getInt("STOCK_PAGER_ID");
				}
			}

			priceHistory = null;

	        pagerDot1 = (ImageView)findViewById(R.id.pagerDot1);
	        pagerDot2 = (ImageView)findViewById(R.id.pagerDot2);
	        pagerDot3 = (ImageView)findViewById(R.id.pagerDot3);
	        pagerDot4 = (ImageView)findViewById(R.id.pagerDot4);
	        pagerDot5 = (ImageView)findViewById(R.id.pagerDot5);
	        corporateActionIcon = (ImageView)findViewById(R.id.pagerDot6);
	        extraTabDot = (ImageView)findViewById(R.id.pagerDot7);
	        pagerDot8 = (ImageView)findViewById(R.id.pagerDot8);

	        refreshImage = (ImageView)findViewById(R.id.imgStkRefresh);
	        askTrendIcon = (ImageView)findViewById(R.id.imgOrientation);
	        
	        loadedItems.clear();
	        
	        // Takes the part after the last '.', for example "1155.KL" gives "KL". With no '.',
	        // lastIndexOf returns -1 and the whole code is kept. stockCode comes only from the
	        // "SYMBOL_CODE" extra, so an intent without it makes this line throw, and the catch
	        // below rethrows.
	        baseSymbol = stockCode.substring((stockCode.lastIndexOf(".")) + 1, stockCode.length());
	        displaySymbol = baseSymbol;

	        List<StockDetail2> tickerList = ((StockApplication)getApplication()).getTickerList();
	        Iterator<StockDetail2> iterator = tickerList.iterator();
	        
	        StockDetail2 pendingItem = null;
	        
	        // The first ticker whose market code or stock name equals the suffix wins, and
	        // displaySymbol becomes that ticker's stock name. Items with a null stock name are
	        // skipped. If nothing matches, pendingItem stays null and the trade button is hidden
	        // further down.
	        while (iterator.hasNext()) {
	        	StockDetail2 item = iterator.next();
	        	if (item.getStockName() != null) {
	        		if (displaySymbol.equals(item.getMarketCode()) || displaySymbol.equals(item.getStockName())) {
					    pendingItem = item;
					    displaySymbol = pendingItem.getStockName();
					    break;
	        		}
	        	}
		    }

		    // isLandscape is static, so the last stock opened sets it for every instance. Either
		    // the flag list or fundamental support turns it on, and the second check can only set
		    // it to true, never back to false.
		    if (containsFlag(BrokerConfig.textValues, baseSymbol))
		    	isLandscape = true;
		    else
		    	isLandscape = false;
		    if (BrokerConfig.tradeOptions.isFundamentalSupported(baseSymbol))
		    	isLandscape = true;

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;	
			screenWidth = metrics.widthPixels;

	        inflater = getLayoutInflater();
	        
			// Only pager ids 3 and 6 highlight a dot here. Any other supplied id still becomes
			// initialPage, but no dot is highlighted for it.
			if (hasPagerId) {
				initialPage = pagerId;
				if (pagerId == 3) {
					highlightPagerDot(pagerDot3, 3);
                } else if (pagerId == 6) {
                 	highlightPagerDot(corporateActionIcon, 6);
                }
			} else {
				initialPage = 1;
			}
			
			actionButton = (Button)findViewById(R.id.tradeButton);
	    	
			tabViews = new ArrayList<View>();
			
			emptyView = inflater.inflate(R.layout.empty_view, null);
			selectedView = inflater.inflate(R.layout.stock_detail, null);
			marketDepthView = inflater.inflate(R.layout.market_depth, null);
			stockChartView = inflater.inflate(R.layout.stock_chart, null);
			timeSalesView = inflater.inflate(R.layout.time_sales, null);
			businessDoneView = inflater.inflate(R.layout.business_done, null);
			newsUpdateView = inflater.inflate(R.layout.news_update, null);

			if (isLandscape) {
				fundamentalView = inflater.inflate(R.layout.fundamental_capital_icq_menu, null);
 			}
			trailingEmptyView = inflater.inflate(R.layout.empty_view, null);
			pendingView = inflater.inflate(R.layout.stock_note, null);

	        // The order of tabViews matters. Index 0 and the last entry are empty spacer views.
	        // Index 6 is the news view, which NewsLoadTask reads with tabViews.get(6). The
	        // fundamentals and note views are added only when enabled, so any index past 6 moves
	        // depending on the configuration.
	        tabViews.add(emptyView);
	        tabViews.add(selectedView);
	        tabViews.add(marketDepthView);
	        tabViews.add(stockChartView);
	        tabViews.add(timeSalesView);
	        tabViews.add(businessDoneView);
	        tabViews.add(newsUpdateView);
			if (isLandscape) {
				tabViews.add(fundamentalView);
  			}
			if (BrokerConfig.tradeOptions.isStockNoteEnabled()) {
				tabViews.add(pendingView);
			}
	        tabViews.add(trailingEmptyView);
	        
			// The eighth dot is shown only when both optional tabs exist. With just one of them,
			// the list grows by one view but no extra dot appears.
			if (isLandscape && BrokerConfig.tradeOptions.isStockNoteEnabled()) {
				pagerDot8.setVisibility(View.VISIBLE);
			}
	        		
			alertDialog = new AlertDialog.Builder(this)
				.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {				
					    try {
					    	dialog.dismiss();
					    }
					    catch (Exception e) {
					    	e.printStackTrace();
						}
					}
			    }).create();
			
			// The trade button is visible only when all of these hold: not demo mode, trading
			// enabled, the display symbol in the pending-name list, and a matching ticker found.
			// Every other path hides it and clears tradeEnabled.
			if (!BrokerConfig.isDemoMode && (BrokerConfig.tradeOptions.isTradingEnabled())) {
				if (pendingSymbolList.contains(displaySymbol)) {
		        	if (pendingItem != null) { // Only show button if instrument is valid
						actionButton.setVisibility(View.VISIBLE);
						tradeEnabled = true;
		        	}
		        	else {
		        		actionButton.setVisibility(View.INVISIBLE);
		        		tradeEnabled = false;
		        	}
				} else {
					actionButton.setVisibility(View.INVISIBLE);
					tradeEnabled = false;
				}
			} else {
				tradeEnabled = false;
				actionButton.setVisibility(View.INVISIBLE);
			}
				
			actionButton.setOnClickListener(new OnClickListener() {		
				public void onClick(View v) {	
					// A blocked sector stops the trade with a dialog. The sector's name is looked
					// up among the board lots. If no lot code matches, the message ends with an
					// empty name.
					if (BrokerConfig.tradeOptions.getNonTradableSectors().contains(BrokerConfig.defaultQuantity)) {
						String message = "";
				    	// Look up sector name
				    	String sectorCode = BrokerConfig.defaultQuantity;
			    		for (LotType item: stockDetail.getBoardLots()) {
				    		if (item.getCode().equalsIgnoreCase(sectorCode)) {
				    			message = item.getName();
				    			break;
				    		}
			    		}
			    		
						alertDialog.setMessage(getResources().getString(R.string.sector_no_trading_msg) + " " + message + ".");
						alertDialog.show();
						return;
					}				
					try {
				        if (idleTimer != null && !idleDialogShowing) {
					    	idleTimer.resetTimer();
				        }	
				        // A user blocked by RDS who has not accepted this symbol goes to the
				        // disclosure screen first, with request code 2, and the order pad is not
				        // opened.
				        if (BrokerConfig.getUserInfo().isRdsBlocked()) {
				        	if (!BrokerConfig.getUserInfo().getRdsAcceptedSymbols().contains(displaySymbol)) {
								Intent tempIntent= new Intent();
								tempIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								tempIntent.putExtra("RDS_URL_TAG", BrokerConfig.getUserInfo().getRdsUrl());
								tempIntent.putExtra("IS_BLOCK_BY_RDS_TAG", BrokerConfig.getUserInfo().isRdsBlocked());
								tempIntent.setClass(StockActivity.this, RiskDisclosureStatementActivity.class);
								startActivityForResult(tempIntent, 2);
								return;
				        	}
				        }	

				        // selectedItems is filled but never passed on. The order pad receives only
				        // the extras below. stock must be non-null here, or the exception is
				        // caught and only logged.
				        List<StockDetail3> selectedItems = new ArrayList<StockDetail3>();
				        selectedItems.add(stock);

						Intent intent = new Intent();
						intent.putExtra("SYMBOL_CODE", stockCode);
				        intent.putExtra("LOT_SIZE", Integer.toString(stock.getUnitDivisor()));
				        intent.putExtra("INSTRUMENT", stock.getCategory());
				        intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isHalted());
				        
				        intent.putExtra("ORDER_PAD_TYPE", 0);
				        intent.putExtra("ORDER_DETAIL_TYPE", 1);
				        intent.setClass(StockActivity.this, TradeActivity.class);
				        startActivity(intent);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	
			findViewById(R.id.watchButton).setOnClickListener(new OnClickListener() {		
				public void onClick(View v) {
				    if (idleTimer != null && !idleDialogShowing) {
				    	idleTimer.resetTimer();
				    }			
					DataTask task = new DataTask();
					task.execute();
				}
			});

			callButton = (Button)findViewById(R.id.callButton);
			callButton.setVisibility(View.GONE);
			// For call-trade exchanges, the dial button replaces the trade button: GONE rather
			// than INVISIBLE, so it takes no space. A smaller text size is used for the SZD and
			// SSD exchange codes.
			if (BrokerConfig.tradeOptions.getCallTradeExchanges().contains(N2nUtil.removeDSuffix(baseSymbol))) {
				actionButton.setVisibility(View.GONE);
				callButton.setVisibility(View.VISIBLE);
				String EXCHANGECODE = BrokerConfig.loadBrokerPref(StockActivity.this, prefs, "EXCHANGE_CODE");
				ReferenceData.debugLog("StockActivity" + EXCHANGECODE);
				if (EXCHANGECODE.equalsIgnoreCase("SZD") || EXCHANGECODE.equalsIgnoreCase("SSD"))
				{
					callButton.setTextSize(14);
				}
				callButton.setOnClickListener(new OnClickListener() {	
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + BrokerConfig.tradeOptions.getHotlineNumber()));
							startActivity(intent);
					}
				});
			}
	
			containerLayout = (LinearLayout)findViewById(R.id.containerLayout);
			containerLayout.setOnTouchListener(this);
			
			// The sensor reports degrees from 0 to 359. Readings strictly between 90 and 270 count
			// as turned, which opens the chart once and disables the connectivity receiver.
			// chartOpened resets only after the device returns to the other range, so repeated
			// readings do not stack chart screens.
			orientationListener = new OrientationEventListener(StockActivity.this, SensorManager.SENSOR_DELAY_UI)
	    	{
	            public void onOrientationChanged(int orientation)
	            {
	                if(orientation > 90 && orientation < 270)
	                { //270>orientation>90 == landscape mode
	                	if (!chartOpened) {
	                		chartOpened = true;
	                		ConnectivityReceiver.enabled = false;
							Intent intent = new Intent();
							intent.putExtra("CHART_DURATION", chartDuration);	
							intent.putExtra("SYMBOL_CODE", stockCode);	
					        intent.setClass(StockActivity.this, ChartActivity.class);
					        startActivity(intent);	        		
		    			}
	                	
	                }else { //0<=orientation<=90 && 270<=orientation<=360 == potrait mode
	                	chartOpened = false;
	                }
	            }
	        };
	        
	        // The listener is created disabled. It does nothing until enable() is called.
	        orientationListener.disable();
	        
	        watchlistItems = new ArrayList<RankedItem>();
	        
        	// Both periods start from the same configured default.
        	fundamentalsPeriod = BrokerConfig.tradeOptions.getDefaultPeriod();
        	businessDoneRevision = BrokerConfig.tradeOptions.getDefaultPeriod();
        	
        	askTrendIcon.setOnClickListener(new OnClickListener() {		
				public void onClick(View v) {
					Intent intent = new Intent(StockActivity.this, ChartActivity.class);
					intent.putExtra("CHART_DURATION", chartDuration);	
					intent.putExtra("SYMBOL_CODE", stockCode);
					intent.putExtra("CHANGE_POTRAIT_LANDSCAPE_CHART", "Orientation");
			        startActivity(intent);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			// Logged, then passed on to the caller
			throw e;
		}		
	}


	/**
	 * Loads one month of news for the part of stockCode before the first '.'. Up to 100 items are
	 * requested at offset 0, with period "2".
	 */
	private class HistoryLoadTask extends AsyncTask<View, Void, Exception> {
		
		private View view;
		private String symbol; 
		private String startDate; 
		private String endDate;
		private String period = "2";
		private String exchange = "";
		private String filter = "";
		private int pageSize = 100; 
		private int offset = 0;
		
		private Exception error;
		private String response;		
		
		@Override
        protected Exception doInBackground(View... views) {
			// Only the first view is used. Executing with no argument throws
			// ArrayIndexOutOfBoundsException on the background thread.
			this.view = views[0];
			try {
				response = QcHttpConnectUtil.getV2News(symbol, period, exchange, filter, companyCode, startDate, endDate, pageSize, offset);
			}
			catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			// Returns null on success. A non-null error leaves the progress hidden and the tabs
			// unchanged, with no message shown.
			return error;
		}
		
		@Override
        protected void onPostExecute(Exception error) { 
			super.onPostExecute(error);			
			progressLayout.setVisibility(View.GONE);
			if (error == null) {
				ArrayList<Announcement> contentList = StockFeedParser.parseMarketRecordList(response);
				populateNewsTabs(view, contentList);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			noNewsLabel.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);	
	    	// Sets the range to the last 30 days, ending today, both in yyyy-MM-dd format. This
	    	// runs on the UI thread before the request starts.
	    	String date = N2nUtil.getCurrentDate("yyyy-MM-dd");
			endDate = "" + date;
			startDate = N2nUtil.addDays(date, -30);
			startDate = "" + startDate;
			
			// Default get one month news

			String[] tokens = stockCode.split("\\.");
			symbol = tokens[0];
		}
		
	}
	

	private class NewsLoadTask extends AsyncTask<View, Void, String> {
		
		View newsView; 
		
		@Override
		protected String doInBackground(View... views) {
	
			newsView = views[0];	

			String startDate = NewsFetcher.getLastMonthDate();
			String endDate = NewsFetcher.getTodayDate(); 
			String content = NewsFetcher.fetchArchiveNews(chartUrl, displaySymbol, startDate, endDate);
					
			return content;
		}

		@Override
		protected void onPostExecute(String content) {
			super.onPostExecute(content);
			progressLayout.setVisibility(View.GONE);
			newsScrollView = (ScrollView)newsView.findViewById(R.id.newsScrollView);
			// Takes the no-results label from tab index 6, which is the news view given the order
			// of tabViews.
			noNewsLabel = (TextView)tabViews.get(6).findViewById(R.id.noResultsFoundView);
			
			// A null or empty response, or one with no parsed items, shows the no-results label.
			// Otherwise the table is rebuilt from scratch.
			if (content != null && (content.length() > 0)) {
							
				ArrayList<Announcement> newsList = new ArrayList<Announcement>();
				newsList.addAll(NewsFetcher.parseNewsItems(content));
	
				if (newsList.size() > 0) {	
					noNewsLabel.setVisibility(View.GONE);
					
					TableLayout newsTable = (TableLayout)newsView.findViewById(R.id.newsTable);
					newsTable.removeAllViews();
					
					for (newsIndex = 0; newsIndex < newsList.size(); newsIndex++){
						 // create a row view for each news item
						 LayoutInflater newsInflater = (LayoutInflater) getApplicationContext()
			                      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			            View newsRowView = newsInflater.inflate(R.layout.news_archive, null);
					
			            TextView tv_news_title  = (TextView) newsRowView.findViewById(R.id.tv_news_title);
			            String title = newsList.get(newsIndex).getSource();
			            // A source carrying Origin markup has all tags stripped and is
			            // upper-cased. A null source would throw here.
			            if (title.contains("</Origin>") || title.contains("</origin>"))
			            {
			            	title =  title.replaceAll("<[^>]*>", "").toUpperCase();
			            }
			            tv_news_title.setText(title);		    
			            TextView tv_date = (TextView) newsRowView.findViewById(R.id.tv_date);
			            tv_date.setText(StockFormatter.formatDateWithPattern(newsList.get(newsIndex).getDate(), "yyyy-MM-dd HH:mm:ss"));
			            LinearLayout linear_main = (LinearLayout)newsRowView.findViewById(R.id.linear_main);
			            linear_main.setOnClickListener(new OnClickListener() {		
							// The listener copies the loop index when it is created. newsIndex is
							// a field and equals newsList.size() once the loop ends, so reading it
							// inside onClick would point past the list.
							int index = newsIndex;
			            	@Override
							public void onClick(View v) {
		
								Intent intent = new Intent();
						    	intent.putExtra("NEWS_ID", newsList.get(index).getUrl());	
						        intent.setClass(StockActivity.this, NewsActivity.class);
						        startActivity(intent);	
							}
						});
			            
			           newsTable.addView(newsRowView);
					}    
				} else {
					noNewsLabel.setVisibility(View.VISIBLE);		
				}
			} else {
				noNewsLabel.setVisibility(View.VISIBLE);
			}	
		}	
		

	}

    @Override
    public void onItemSelected(RankedItem item) {
    }
    
	@Override
	public void onArticleSelected(String articleID) {
	}
    
       
    @Override
    public void onNameSaved(String name, String code, boolean isRename) {
	    // Saving a name counts as user activity, unless the idle dialog is already up.
	    if (idleTimer != null && !idleDialogShowing) {
	    	idleTimer.resetTimer();
	    }
		UpdateWatchlistTask task = null;
		String str = name;      
		try {
			task = new UpdateWatchlistTask();
			task.execute(str);
		}
		catch (Exception e) {
			e.printStackTrace();
		}        	
    }

	@Override		
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the container's children still receive
		// events.
		return false;
	}
	
	

}
