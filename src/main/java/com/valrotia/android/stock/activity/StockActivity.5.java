package com.valrotia.android.stock.activity;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.connect.AppPreferences;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.TimeSalesPullToRefresh;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.StockNote;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeRecord;
import com.valrotia.iTradeCIMB.stock.R;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class StockActivity extends CustomWindow implements View.OnTouchListener, PortfolioThread.PortfolioListener,
		PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {
	
	private TimeSalesPullToRefresh timeSalesPullToRefresh;
	private ScrollView scrollView;
	private boolean isChartVisible;
	private LayoutInflater layoutInflater;
	private ProgressDialog progressDialog;
	/**
	 * Holds the bid/ask depth rows. When this is rebuilt, the views it contains must be created
	 * again as well.
	 */
	private LinearLayout bidAskLayout;
	private boolean isLoading;
	private LinearLayout progressLayout;
	private OrientationEventListener orientationListener;
	String currencyCode;
	private StockDetail3 stock;
	private StockDetail3 pendingStock;
	private ImageView bidImageView;
	private TextView closeLabel;
	private List<View> tabViews;
	private TextView bidText;
	private WebView webView;
	private TextView averageLabel;
	private String chartUrl;
	private TextView turnoverText;
	private List<TextView> bidPriceLabels;
	private int depthRowCount;
	private TextView changeLabel;
	private TextView changeText;
	private TextView dividendLabel;
	private StockDetail2 stockDetail;
	private ImageView askTrendIcon;
	private LinearLayout bottomLayout;
	private ChartTask chartTask;
	private LinearLayout contentLayout2;
	private TextView lowText;
	private TimeSalesTask timeSalesTask;
	private TextView highView;
	private TextView changeLabel2;
	private EditText noteEditText;
	private TextView bidLabel;
	private ImageView arrowImage;
	private View headerView;
	private boolean autoRotate = false;
	private boolean pullToRefreshEnabled = false;
	private boolean refreshRequested = false;
	
	public enum FETCH_DIRECTION {
		NEW,
		OLD
	}
	
	/**
	 * Rebuilds the time-and-sales table from tradeList. The refresh footer view is added to the
	 * container again on every call. A null rootView returns at once. Any exception is printed and
	 * swallowed, so a partly built table can stay on screen.
	 */
	private void populateTimeSales(View rootView, List<TradeRecord> tradeList) {
		if (rootView == null)
		{
			return;
		}
		
		TableLayout tableLayout2 = null;
		try{
			
			// Dismiss the progress dialog when it is shown
			if(progressDialog !=null ){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			// The symbol must contain a dot. symbolArray[1] is read later as the market suffix, so
			// a symbol without one throws and is caught below.
			String[] symbolArray = stock.getSymbol().split("\\.");
			stock.getTimestamp();
			layoutInflater = getLayoutInflater();
			
			LinearLayout refreshViewContainer = (LinearLayout)rootView.findViewById(R.id.timesalesRefreshView);
			View refreshView = layoutInflater.inflate(R.layout.pull_to_refresh_timesales, null);
			// The negative top padding pulls the refresh view 20 pixels up into the space above
			// it.
			refreshView.setPadding(0, -20, 0, 0);
			refreshViewContainer.addView(refreshView);
			scrollView= (ScrollView)findViewById(R.id.s_ScrollView);
			timeSalesPullToRefresh =(TimeSalesPullToRefresh)findViewById(R.id.s_RefreshableView);
			// The pull-to-refresh view gets its footer, arrow, progress bar and scroll view
			// assigned here. It needs them before any pull gesture is handled.
			timeSalesPullToRefresh.footerView = findViewById(R.id.s_RefreshFooter);
			timeSalesPullToRefresh.bottomArrowImage=(ImageView)findViewById(R.id.s_bottom_arrowImageView);
			timeSalesPullToRefresh.bottomProgressBar = (ProgressBar) findViewById(R.id.s_bottom_progressBar);
			timeSalesPullToRefresh.scrollView=this.scrollView;
			timeSalesPullToRefresh.tryRefreshText = (TextView)findViewById(R.id.s_tryrefresh_footer_text);
		    final LinearLayout tapToRefreshLayout = (LinearLayout) rootView.findViewById(R.id.tapToRefresh);
		    tableLayout2 = (TableLayout) rootView.findViewById(R.id.salesTable);
			
			// Clears the rows left from the previous call, so the table only shows the trades in
			// this tradeList.
			tableLayout2.removeAllViews();
			
			TextView txtBBHTitle = (TextView)rootView.findViewById(R.id.txtBBHTitle);
			TextView txtSBHTitle = (TextView)rootView.findViewById(R.id.txtSBHTitle);
			// Broker-house titles and per-row BBH/SBH labels are shown only while isLoading is
			// true. The title visibility here must match the row logic further down.
			if(isLoading){
				txtBBHTitle.setVisibility(View.VISIBLE);
				txtSBHTitle.setVisibility(View.VISIBLE);
			}else{
				txtBBHTitle.setVisibility(View.GONE);
				txtSBHTitle.setVisibility(View.GONE);
	       }
			TextView txtBuyerDFTitle = (TextView)rootView.findViewById(R.id.txtBuyerDFTitle);
			TextView txtSellerDFTitle = (TextView)rootView.findViewById(R.id.txtSellerDFTitle);
			if(BrokerConfig.tradeOptions.isDealerFlagEnabled()){
				txtBuyerDFTitle.setVisibility(View.VISIBLE);
				txtSellerDFTitle.setVisibility(View.VISIBLE);
			}else{
				txtBuyerDFTitle.setVisibility(View.GONE);
				txtSellerDFTitle.setVisibility(View.GONE);
	       }
			
			// Each row gets its position as its view id. The first trade is id 0.
			int rowIndex = 0;
			
			// Populate new timesales
			for (TradeRecord trade : tradeList)
			{
				TableRow row = new TableRow(this);
				row.setId(rowIndex);
	      		row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	      		row.setWeightSum(1.0f);
						
	      		View v = getLayoutInflater().inflate(R.layout.timesales_row, null);
	      		
				//Time of trade
	      		TextView tradetimeLabel = ((TextView) v.findViewById(R.id.timeLabel));
	      		tradetimeLabel.setText(StockFormatter.formatDateWithPattern(trade.getDate(), "HH:mm:ss"));
	      		
	      		String extra ="";
	      		
	      		// Rewrites the trade's side in place to one of 'b', 's' or '-'. Because the same
	      		// record objects are changed, a later pass sees the rewritten value.
	      		if(trade.getSide() =='M'||trade.getSide() =='m'){
	      			trade.setSide('b');
	      		}	
	      		else if(trade.getSide() =='N' ||trade.getSide() =='n' ){
	      			trade.setSide('s');
	      		}
	      		else if(trade.getSide() =='O' ||trade.getSide() =='o' ){
	      			trade.setSide('-');
	      		}
	      		
	      		//Buy Sell Indicator
	      		TextView tradeDateLabel = ((TextView) v.findViewById(R.id.tradedatLabel));
	      		// Only zh/ch and en produce a side marker. For any other language code, extra
	      		// stays empty and the cell is blank.
	      		String langCode = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
	      		if(langCode.equalsIgnoreCase("ch")||langCode.equalsIgnoreCase("zh")){
	      			if(trade.getSide() =='b'){
		      			extra = "买";
		      		}
		      		else if(trade.getSide() =='s'){
		      			extra = "卖";
		      		}
		      		else if(trade.getSide() =='-'){
			      			extra = "-";
			      		}
		      		
	      		}else if(langCode.equalsIgnoreCase("en")){
	      			if(trade.getSide() =='b'){
		      			extra = "b";
		      		}
		      		else if(trade.getSide() =='s'){
		      			extra = "s";
		      		}
		      		else if(trade.getSide() =='-'){
			      			extra = "-";
			      		}
	      		}
	      			
	      		tradeDateLabel.setText(Html.fromHtml(extra));
	      		
	      		// Home-market stocks show buys green and sells red, with anything else gold. Other
	      		// markets reverse this: buys red, sells green, anything else black. On that
	      		// branch, a buy is recognised by the first character of a string resource, not by
	      		// the literal 'b'.
	      		if(symbolArray[1].equals(BrokerConfig.defaultCountry)){
	      			if(trade.getSide() =='b'){
		      			tradeDateLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
		      		}
		      		else if(trade.getSide() =='s'){
		      			tradeDateLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
		      		}
		      		else	{
		      			tradeDateLabel.setTextColor(getResources().getColor(R.color.timeSales_Gold));			
		      		}				
	      		}
	      		else{
	      			if(trade.getSide()== getResources().getString(R.string.stock_activity_symbol_b).charAt(0)){
		      			tradeDateLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
		      		}
		      		else if(trade.getSide() =='s'){
		      			tradeDateLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
		      		}
		      		else	{
		      			tradeDateLabel.setTextColor(Color.BLACK);			
		      		}
	      		}
				
				//Price
	      		((TextView) v.findViewById(R.id.priceLabel)).setText(StockFormatter.formatPriceByMarket(trade.getPrice(), "-", symbolArray[1]));
				
				//Calculate based on Unit Divisor and if trading by Order or Price 
	      		((TextView) v.findViewById(R.id.volumeLabel)).setText(StockFormatter.formatCompactAmount(trade.getVolume(BrokerConfig.tradeOptions.isOrderEnabled(), stock.getUnitDivisor()), "0"));
	      		
	      		//BBH and SBH
	      		if(isLoading){
	      			TextView bBHLabel = ((TextView) v.findViewById(R.id.BBHLabel));
	      			bBHLabel.setVisibility(View.VISIBLE);
	      			bBHLabel.setText(trade.getCode());
	      			TextView sBHLabel = ((TextView) v.findViewById(R.id.SBHLabel));
	      			sBHLabel.setVisibility(View.VISIBLE);
	      			sBHLabel.setText(trade.getNote());
	      		}
				
				//Buyer DF Label
				if(BrokerConfig.tradeOptions.isDealerFlagEnabled()){
					// A flag of 'F' is drawn red and every other flag green. A zero char is shown
					// as-is, in green.
					char pFlag = trade.getFlag();
					TextView buyerDFLabel = ((TextView) v.findViewById(R.id.buyerDFLabel));
					buyerDFLabel.setVisibility(View.VISIBLE);
					buyerDFLabel.setText(String.valueOf(pFlag));
					buyerDFLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
					if (pFlag!=0x0000 && pFlag == 'F')  		
					buyerDFLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
					
				//Seller DF Label
					char kindFlag = trade.getKind();
					TextView sellerDFLabel = ((TextView) v.findViewById(R.id.sellerDFLabel));
					sellerDFLabel.setVisibility(View.VISIBLE);
					sellerDFLabel.setText(String.valueOf(kindFlag));
					sellerDFLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
					if(kindFlag!=0x0000 && kindFlag == 'F' )  		
					sellerDFLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
				}
				
				row.addView(v);
				tableLayout2.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				rowIndex++;
		}
			
			// The refresh listener is attached only when pullToRefreshEnabled is set. Without it,
			// pulling does nothing.
			if (pullToRefreshEnabled)
			{
				timeSalesPullToRefresh.setRefreshListener(new TimeSalesPullToRefresh.RefreshListener() {					
					@Override
					public void onRefresh()
					{						
						// State 4: the footer was pulled far enough to load newer trades
						if (refreshRequested && timeSalesPullToRefresh.bottomState == 4) 
						{
							// The idle timer is cancelled, unless the idle dialog is already up,
							// so a user-started load is not cut off as inactivity.
							if(idleTimer!=null && !idleDialogShowing){
								idleTimer.cancelTimer();
							}
							// This replaces any earlier progressDialog reference. The next
							// populateTimeSales call dismisses whichever dialog is stored here.
							progressDialog = ProgressDialog.show(refreshViewContainer.getContext(), "", 
									getResources().getString(R.string.dialog_progress_loading));
							timeSalesTask = new TimeSalesTask(FETCH_DIRECTION.NEW);
							timeSalesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View [] {rootView}); 
							timeSalesPullToRefresh.completeRefresh();						
						}
						// State 4: the header was pulled far enough to load older trades
						if (timeSalesPullToRefresh.topState == 4) 
						{
							if(idleTimer!=null && !idleDialogShowing){
								idleTimer.cancelTimer();
							}
							progressDialog = ProgressDialog.show(refreshViewContainer.getContext(), "", 
									getResources().getString(R.string.dialog_progress_loading));
							timeSalesTask = new TimeSalesTask(FETCH_DIRECTION.OLD);
							timeSalesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View [] {rootView});
							timeSalesPullToRefresh.completeRefresh();	
							// The scroll is posted so it runs after layout. Scrolling to the
							// bottom keeps the footer area in view once older rows arrive.
							scrollView.post(new Runnable() {
								@Override
							    public void run() {
							    	 scrollView.fullScroll(ScrollView.FOCUS_DOWN);
							    }
							});
						}					
					}
				});
			}
			
			// With no trades, a transparent tap target is shown that starts a NEW fetch. This
			// gives the user a way to retry without pulling.
			if(tradeList.isEmpty())
			{
				tapToRefreshLayout.setVisibility(View.VISIBLE);
				tapToRefreshLayout.setBackgroundResource(R.color.trans);
				tapToRefreshLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view)
					{
						progressLayout = (LinearLayout)findViewById(R.id.linearProgressBar);
						progressLayout.setVisibility(View.VISIBLE);
						timeSalesTask = new TimeSalesTask(FETCH_DIRECTION.NEW);
						timeSalesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View [] {rootView});
					}
				});
			}
			else
			{
				tapToRefreshLayout.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {			
			if (tableLayout2 != null)
            {
            	// Runs even after an exception, so the table's cached drawing is always released
            	// once a table was found.
            	tableLayout2.destroyDrawingCache();            
            }
		}
	}
	
	// Method to update stock quote
		private void updateStockQuote(List<StockQuote> stockQuoteList) {
			try{
				StockQuote stockQuote = stockQuoteList.get(0);

				if (stockQuote.getSymbol().equals(this.stock.getSymbol())) {
					if (stockQuote.matchesQuote(stock)) {

						if (stockQuote.getPrice() != stock.getPrice() || stockQuote.getTimestamp() != stock.getTimestamp()) {
							// change is worked out before the price is overwritten. For example,
							// an old price of 1.20 and a new price of 1.25 give +0.05 and the up
							// highlight.
							float change = stockQuote.getPrice() - stock.getPrice();
							stock.setPrice(stockQuote.getPrice());
							stock.setTimestamp(stockQuote.getTimestamp());
							changeLabel.setText(StockFormatter.formatPriceByMarket(stock.getPrice(), null , currencyCode));
							changeText.setText(StockFormatter.formatSignedPriceByMarket(stock.getChange(), currencyCode));
							dividendLabel.setText(StockFormatter.formatSignedPercent(stock.getChangeRate()));
							if(change>0){
								changeLabel.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
								changeLabel.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
							}
							else if(change<0){
								changeLabel.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
								changeLabel.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
							}
							else if(change==0&&stockQuote.getVolume() != stock.getVolume()){
								changeLabel.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
								changeLabel.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
							}
							// Reset the highlight after a short delay
							changeLabel.postDelayed( new Runnable() { 
								@Override
						        public void run() { 
						        	changeLabel.setBackgroundColor(0x0000000);
						        	int color = getResources().getColor(R.color.NoStatus_FgColor);
						        	if(stockQuote.getChange()>0)
						        		color = getResources().getColor(R.color.UpStatus_BgColor);
						        	else if(stockQuote.getChange()<0)
						        		color = getResources().getColor(R.color.DownStatus_BgColor);
						        	
						        	changeLabel.setTextColor(color);
						            changeText.setTextColor(color);
						            dividendLabel.setTextColor(color);
						        } 
						    }, 1500L ); 
							
							if(this.stock.getChange() > 0)
							{
								arrowImage.setImageResource(R.drawable.arrow_up);
							}
							else if(this.stock.getChange() < 0)
							{
								arrowImage.setImageResource(R.drawable.arrow_down);
							}
							else
							{
								arrowImage.setImageDrawable(null);
							}
						}


						if (stockQuote.getVolume() != stock.getVolume()) {
							stock.setVolume(stockQuote.getVolume());
							// The divisor is applied only in order mode. A divisor of 0 shows 0
							// instead of dividing. For example, a volume of 5000 with divisor 100
							// shows 50.
							int unitVariable =1 ;
							//Calculate based on Unit Divisor and if trading by Order or Price 
							if(BrokerConfig.tradeOptions.isOrderEnabled()==1)
								 unitVariable = stock.getUnitDivisor();
	
							
							if(unitVariable==0)
								averageLabel.setText(StockFormatter.formatCompactAmount(0L, "-"));
							else 
								averageLabel.setText(StockFormatter.formatCompactAmount(stock.getVolume()/unitVariable, "-"));
						}														
							
						if (stockQuote.getTurnover() != stock.getTurnover()) {
							stock.setTurnover(stockQuote.getTurnover());
							turnoverText.setText(StockFormatter.formatPriceByMarketDouble(stock.getTurnover(), null , currencyCode));
						}
						
						if (stockQuote.getHigh() != stock.getHigh()) {
							stock.setHigh(stockQuote.getHigh());
							closeLabel.setText(StockFormatter.formatPriceByMarket(stock.getHigh(), "-" , currencyCode));
						}
						
						if (stockQuote.getLow() != stock.getLow()) {
							stock.setLow(stockQuote.getLow());
							bidText.setText(StockFormatter.formatPriceByMarket(stock.getLow(), "-", currencyCode));
						}													
					}
											
					// When autoRotate is set, every quote for this symbol reloads the chart in the
					// third tab, even if no fields changed.
					if (autoRotate)
					{
						chartTask = new ChartTask();
						chartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View[] {tabViews.get(2)});
					}
				        // Stores the quote's rank globally. A rank above counterC unlocks the
				        // newer-trades pull in populateTimeSales.
				        BrokerConfig.counterA = stockQuote.getRank();
				        if(BrokerConfig.counterA>BrokerConfig.counterC){
				        	refreshRequested = true;
				        } 
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Saves the note, keyed by the stock's display code, into a JSON map under STOCK_NOTE. A
		 * second note for the same stock replaces the first. Blank or whitespace-only text shows a
		 * warning and saves nothing.
		 */
		private void saveStockNote() {
			String stockName;
			String stockMemo;

			if (noteEditText.getText().toString().trim().length() > 0) {
				stockName = stock.getDisplayCode(true);

				stockMemo = noteEditText.getText().toString().trim();
				// The timestamp uses a 12-hour clock with an AM/PM marker, for example 2:05:09 PM.
				String timeStamp = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(Calendar.getInstance().getTime());

				StockNote stocknote = new StockNote(stockName, stockMemo, timeStamp, stock.getSymbol());

				String stockNotesValue = AppPreferences.getInstance().getString("STOCK_NOTE", null);
				if (stockNotesValue == null) {
					HashMap<String, StockNote> map = new HashMap<String, StockNote>();
					map.put(stockName, stocknote);
					String json = new Gson().toJson(map);
					AppPreferences.getInstance().putString( "STOCK_NOTE", json);
				} else {
					// The TypeToken-style anonymous subclass keeps the generic map type, so the
					// stored JSON comes back as a HashMap of StockNote objects.
					Type type = new TypeToken<HashMap<String, StockNote>>() {}.getType();
					HashMap<String, StockNote> map = new Gson().fromJson(stockNotesValue, type);

					map.put(stockName, stocknote);
					String json = new Gson().toJson(map);
					AppPreferences.getInstance().putString( "STOCK_NOTE", json);
				}
				
				Intent intent = new Intent();
				// RESULT_OK with an empty intent only tells the caller that a note changed.
				setResult(Activity.RESULT_OK, intent);
				// Hide the keyboard and close the note panel when the header is hidden
				if(headerView.getVisibility() == View.GONE)
				{
					isChartVisible = false;
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
					toggleSlidePanel();
				}
				Toast.makeText(StockActivity.this, R.string.alert_stocknote_added, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(StockActivity.this, R.string.alert_stocknote_empty, Toast.LENGTH_SHORT).show();
			}
		}
}
