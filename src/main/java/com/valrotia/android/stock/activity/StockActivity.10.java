package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.TradeRecord;
import com.valrotia.android.stock.model.VolumeStats;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockActivity extends CustomWindow implements View.OnTouchListener, PortfolioThread.PortfolioListener,
		PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {

	public enum FetchDirection {
		NEW,
		OLD
	}
	
	private StockDetail2 stockDetail;
	private StockDetail3 stock;
	private StockDetail3 pendingStock;
	private String stockCode;
	private TextView bidText, changeText, highView;
	private LinearLayout progressLayout, bidAskLayout;
	private RelativeLayout contentLayout;
	private ImageView arrowImage, askTrendIcon;
	private View selectedView = null;
	private View newsUpdateView = null;
	private List<View> tabViews;
	private List<Announcement> newsItems;
	private List<TextView> bidPriceLabels;
	private List<TextView> askPriceLabels;
	private List<TextView> countLabels;
	private PollingThread dataFeed;
	private StockNewsTask addToWatchlistTask;
	private TimeSalesTask loadTask2;
	private BusinessDoneTask businessDoneTask;
	private ChartTask chartTask;
	private TextView fundamentalNewsLabel;
	private TextView changeLabel;
	private PortfolioThread loadedListener;
	private ProgressDialog progressDialog2;
	private AlertDialog alertDialog;
	private RankedItem selectedWatchlistItem;
	private boolean finishRequested = false;
	private int retryCount = 0;
	private String chartUrl;
	private int fundamentalsPeriod;
	private int businessDoneRevision;
	private List<RankedItem> watchlistItems;
	private boolean isLoading;
	private ArrayList<TradeRecord> loadedItems = new ArrayList<>(); 
	private boolean pullToRefreshEnabled = false;
	private View pendingView;

	/**
	 * to retrieve the watchlists of the user
	 */
	private class DataTask extends AsyncTask<Void, Void, Exception> {

		String userParam = null;
		String senderCode = null;
		private boolean progressShowing = false;

		@Override
		protected Exception doInBackground(Void... arg0) {
			Map<String, Object> map = new HashMap<>();

			// The user parameter goes either as the encryption key or as the stored
			// ATP_USER_PARAM, depending on broker options.
			if(BrokerConfig.tradeOptions.isUserParamInByte())
				map.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			else
				map.put("USERPARAM", userParam);

			map.put("SENDER_CODE", senderCode);

			try {

				String response = AtpConnectUtil.getFavListInfo(map);

				//retry for number of times based on configuration set
				while (retryCount < BrokerConfig.maxRetries && response == null){
					retryCount++;
					response = AtpConnectUtil.getFavListInfo(map);
				}
				retryCount = 0;

				if (response == null) {
					throw new Exception("ERROR_1022-Fail To Retrieve Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				} else {
					watchlistItems = StockResponseParser.parseRecordList(response);
					return null;
				}
			} catch (ServiceException e) {
				e.printStackTrace();
				return e;
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			} 

		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			try{
				if (result != null) {
					if(progressDialog2!=null && progressDialog2.isShowing() && progressShowing){
						progressDialog2.dismiss();
						progressShowing = false;
					}
					// A ServiceException stops the portfolio, polling and quote threads before
					// forcing a logout, so none of them keep polling after the session ends.
					if(result instanceof ServiceException){

						if(loadedListener!=null)
							loadedListener.requestStop();

						if(dataFeed!=null)
							dataFeed.stop();

						//also stop the quoteThread
						if(LoginActivity.quoteThread!=null)
							LoginActivity.quoteThread.stop();

						forceLogout();

					}else{
						// Any other failure shows the message, and pressing OK closes this screen.
						alertDialog.setMessage(result.getMessage());
						alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								finish();
							}
						});
						if(!isFinishing())
							alertDialog.show();						
					}					
					return;
				}

				// The progress dialog is dismissed only when this task showed it, so a dialog
				// opened by another task stays up.
				if(!isFinishing()){
					if(progressDialog2!=null && progressDialog2.isShowing() && progressShowing){
						progressDialog2.dismiss();
						progressShowing = false;
					}
				}

				// With no watchlists, the menu opens to create one; otherwise the user picks from
				// the watchlist labels.
				if (watchlistItems.isEmpty()) {
					WatchlistMenu watchlistMenu = new WatchlistMenu(StockActivity.this, StockActivity.this, getLayoutInflater());
					watchlistMenu.setDismissOnSelect(true);
					try {	
						watchlistMenu.setItems(watchlistItems);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					watchlistMenu.showNewDialog("0", true);
				} else {
					String[] arItems = new String[watchlistItems.size()];
					int i = 0;
					for (RankedItem ri : watchlistItems) {
						arItems[i] = ri.getLabel();
						i++;
					}
					showWatchlistPicker(arItems);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try{
				if(!progressDialog2.isShowing()){
					progressDialog2.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));
					if(!isFinishing()){
						progressDialog2.show();
						progressShowing = true;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				// Preferences are read on the UI thread before the background call uses them.
				userParam = prefs.getString("ATP_USER_PARAM", null);
				senderCode = prefs.getString("SENDER_CODE", null);

				if(!progressDialog2.isShowing()){
					progressDialog2.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));
					if(!isFinishing()){
						progressDialog2.show();
						progressShowing = true;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * to check the selected watchlist for its size limit and duplicates
	 * before adding the stock to it
	 * 
	 */
	private class AddStockCheckTask extends AsyncTask<List<String[]>, Void, String[]> {

		private Exception error = null;
		private String watchlistCode;
		private String[] stringsToCheck;

		@Override
		protected String[] doInBackground(List<String[]>... arg) {
			// arg[0] holds the picker labels at index 0 and the target watchlist code at index 1.
			watchlistCode = arg[0].get(1)[0];

			try {
				stringsToCheck = fetchWatchlistDetails(selectedWatchlistItem.getCode());
			} catch (Exception e) {
				error = e;
			}

			return arg[0].get(0);
		}

		@Override
		protected void onPostExecute(String[] arg) {
			super.onPostExecute(arg);
			try {
				// If a logout was requested while the check ran, the result is dropped and the
				// logout goes ahead.
				if (finishRequested) {
					forceLogout();
				} else {
					if (error != null) {
						alertDialog.setMessage(error.getMessage());
						if(!isFinishing())
							alertDialog.show();		
					} else {
						// The limit is checked against the number of codes already in the
						// watchlist, so a full list blocks the add before duplicates are checked.
						if(BrokerConfig.tradeOptions.isWatchlistLimitEnabled() & (stringsToCheck.length >= BrokerConfig.tradeOptions.getMaxStockPerWatchlist())){
							AlertDialog dialog = new AlertDialog.Builder(StockActivity.this).setTitle(getResources().getString(R.string.max_stock_per_watchlist_title))
									.setMessage(getResources().getString(R.string.max_stock_per_watchlist_msg) + " :" + BrokerConfig.tradeOptions.getMaxStockPerWatchlist())
									.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create();
							if(!isFinishing())
								dialog.show();		
							return;
						}
						
						for (int i = 0; i < stringsToCheck.length; ++i) {
							// A stock already in the watchlist shows a notice and then reopens the
							// picker with the same labels.
							if (stringsToCheck[i].equals(stockCode)) {
								AlertDialog dialog = new AlertDialog.Builder(StockActivity.this).setTitle(getResources().getString(R.string.watchlist_duplicate_title))
										.setMessage(getResources().getString(R.string.watchlist_duplicate_msg))
										.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												showWatchlistPicker(arg); // loop back
											}
										}).create();
								if(!isFinishing())
									dialog.show();		
								return;
							}
						}

						// The order is the selected item code, the watchlist code, then the stock
						// code, matching addToWatchlist's parameters.
						String[] result = { selectedWatchlistItem.getCode(), watchlistCode, stockCode };
						new AddToWatchlistTask().execute(result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * send watchlist add request
	 * 
	 */
	private class AddToWatchlistTask extends AsyncTask<String, Void, String> {

		private Exception error = null;

		@Override
		protected String doInBackground(String... arg) {
			try {
				addToWatchlist(arg[0], arg[1], arg[2]);
			} catch (Exception e) {
				error = e;
			}
			// The watchlist code is returned so the toast can name the watchlist it was added to.
			return arg[1];
		}

		@Override
		protected void onPostExecute(String arg) {
			super.onPostExecute(arg);
			try {
				if (finishRequested) {
					forceLogout();
				} else {
					if (error != null) {
						alertDialog.setMessage(error.getMessage());
						if(!isFinishing())
							alertDialog.show();		
					} else {
						Toast.makeText(StockActivity.this.getApplicationContext(), getResources().getString(R.string.added_to_watchlist) + " " + arg, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * to retrieve Latest News item of the stock
	 * 
	 */
	private class StockNewsTask extends AsyncTask<View, Void, View> {
		private Exception error = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected View doInBackground(View... params) {
			String response = null;
			try {
				response = QcHttpConnectUtil.getNewsUpdate(stockCode);

				//retry for number of times based on configuration set
				while (retryCount < BrokerConfig.maxRetries && response == null){
					retryCount++;
					response = QcHttpConnectUtil.getNewsUpdate(stockCode);
				}
				retryCount = 0;
			} catch (Exception e) {
				error = e;
			}
			// newsItems is cleared first so a failed fetch shows no news rather than the previous
			// stock's items.
			newsItems = null;
			if (response != null) {
				newsItems = StockFeedParser.parseMarketRecords(response);
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(View result) {
			super.onPostExecute(result);
			try {
				progressLayout.setVisibility(View.GONE);
				if (error != null) {
					alertDialog.setMessage(error.getMessage());
					alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					if(!isFinishing())
						alertDialog.show();		
					error = null;
				}
				// News is shown even after an error, and then holds no items.
				showNews(result);
				// The news task is kept in addToWatchlistTask, which is cleared here and on cancel
				// so a new fetch can start.
				addToWatchlistTask = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			addToWatchlistTask = null;
			ReferenceData.debugLog("StockActivity===StockNewsTask cancelled");
		}

	}

	/**
	 * to retrieve time and sales of the stock
	 * 
	 */
	private class TimeSalesTask extends AsyncTask<View, Void, View> {
		private Exception error = null;
		private FetchDirection direction = FetchDirection.NEW; 
		private List<TradeRecord> fetchedRecords = new ArrayList<>();
		String[] codeParts = null;
		
		TimeSalesTask(FetchDirection fetchOldValues) {
			direction = fetchOldValues;
		}
		
		@Override
		protected void onPreExecute() {
			ReferenceData.debugLog("debug: timesales");
			// fundamentalsPeriod is set to the refresh rate each time a time-sales fetch starts.
			fundamentalsPeriod = BrokerConfig.tradeOptions.getRefreshRate();
		}

		@Override
		protected View doInBackground(View... params) {
			try {
				// Pull-to-refresh is off while a fetch runs and is turned back on only after a
				// request was sent or the result was shown.
				pullToRefreshEnabled = false;
				isLoading = false;
				codeParts = stock.getCode().split("\\.");
				int start = 0;
				int end = 0;
				if (loadedItems.size() > 0) {
					if (direction == FetchDirection.NEW) {
						// Counts run newest first in loadedItems, so a NEW fetch starts one past
						// the newest loaded count and asks for a window of 100 (e.g. newest 250
						// gives 251..350).
						start = (loadedItems.get(0).getCount() + 1);
						end = start + 99;
					}else if (direction == FetchDirection.OLD) {
						// An OLD fetch ends one below the oldest loaded count and reaches back at
						// most 100 records, clamped at 0 (e.g. oldest 40 gives 0..39; oldest 300
						// gives 200..299).
						end = loadedItems.get(loadedItems.size() - 1).getCount() - 1;
						if (end > 99) {
							start = end - 99;
						} else {
							start = 0;
						}
					}
				} else { 
					// With nothing loaded, the larger of the stock's trade type and counterA is
					// used as the last record index; -1 from both means no index is known yet.
					if (stock.getTradeType() > BrokerConfig.counterA ) {
						end = stock.getTradeType();
					} else {
						end = BrokerConfig.counterA;
					}

					if (end == -1) {
						// getTradeCount() minus one is the index of the newest trade; a count of 0
						// gives -1 again, which falls back to 99 so the first window is 0..99.
						end = (int) (stock.getTradeCount() - 1L);
						ReferenceData.debugLog("DevInvestigate: " + String.valueOf(end));
						if (end == -1) {
							end = 99;
						}
					}

					if (end > 99) {
						start = end - 99;
					} else {
						start = 0;
					}
				}

				// A window with end below start (e.g. oldest loaded count 0 gives end -1) means
				// nothing older exists, so no request is sent and pull-to-refresh stays off.
				if(end >= start){
					String response = QcHttpConnectUtil.getTransactionTimeSales(stockCode,
							start, end);

					// Only foreign-market stocks with time-sales detail turned off use the plain
					// tick parser; all others use the detailed parser and set isLoading.
					if (!codeParts[1].equals(BrokerConfig.defaultCountry) && !BrokerConfig.tradeOptions.isTimeSalesDetailEnabled()) {
						fetchedRecords = StockFeedParser.parseTradeTicks(response);
					} else {
						fetchedRecords = StockFeedParser.parseTradeTicksDetailed(response);
						isLoading  =true;
					}
					if(fetchedRecords.size()>0){
						if (loadedItems.size() > 0) {  
							// The first fetched record has the highest count, so counterB holds
							// the newest count of this batch before the list is reversed.
							BrokerConfig.counterB = fetchedRecords.get(0).getCount();
							Collections.reverse(fetchedRecords);
							
							// Fetched records newer than the current head are put in front; older
							// ones are appended, so loadedItems keeps its order.
							if (loadedItems.get(0).getCount() < BrokerConfig.counterB) {
								loadedItems.addAll(0, fetchedRecords);
							} else {
								loadedItems.addAll(loadedItems.size(), fetchedRecords);
							}
						} else {
							BrokerConfig.counterB = fetchedRecords.get(0).getCount();
							Collections.reverse(fetchedRecords);
							loadedItems.addAll(fetchedRecords);
						}
					}
					pullToRefreshEnabled = true;
				}
				// counterC takes the newest loaded count, or 0 when the list is still empty.
				BrokerConfig.counterC = loadedItems.size() > 0? loadedItems.get(0).getCount() : 0;
				
			} catch (Exception e) {
				error = e;
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(View result) {
			super.onPostExecute(result);

			progressLayout.setVisibility(View.GONE);
			if (error != null) {
				alertDialog.setMessage(error.getMessage());
				alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				if(!isFinishing())
					alertDialog.show();		
				error = null;
				// On error the task field is not cleared and the loaded list is not redrawn.
				return;
			}
			populateTimeSales(result, loadedItems);
			pullToRefreshEnabled = true;
			loadTask2 = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			ReferenceData.debugLog("StockActivity===TimeSalesTask cancelled");
			loadTask2 = null;
		}

	}

	/**
	 * to retrieve business done records of the stock
	 * 
	 */
	private class BusinessDoneTask extends AsyncTask<View, Void, View> {

		private Exception error = null;
		private List<VolumeStats> businessDoneRecords = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			businessDoneRevision = BrokerConfig.tradeOptions.getRefreshRate();
		}

		@Override
		protected View doInBackground(View... params) {
			try {
				String response = QcHttpConnectUtil.getBusinessDoneFeed(stockCode);
				businessDoneRecords = StockFeedParser.parseIntradayBars(response);
			} catch (Exception e) {
				error = e;
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(View result) {
			super.onPostExecute(result);
			if (error != null) {
				alertDialog.setMessage(error.getMessage());
				alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				if(!isFinishing())
					alertDialog.show();		
				error = null;
				return;
			}
			populateBusinessDone(result, businessDoneRecords);
			businessDoneTask = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			ReferenceData.debugLog("StockActivity===BusinessDoneTask cancelled");
			businessDoneTask = null;
		}

	}

	/**
	 * to retrieve Latest Quote details of the stock
	 * 
	 */
	private class StockRefreshTask extends AsyncTask<View, Void, String[]> {
		private View targetView;
		private Exception error = null;
		private boolean dialogShowing = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ReferenceData.debugLog("StockRefreshImage6Task()");
			try {
				if(!progressDialog2.isShowing()){
					progressDialog2.setMessage(getResources().getString(R.string.fetching_stock_info_msg));
					if(!isFinishing()){
						progressDialog2.show();
						dialogShowing = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String[] doInBackground(View... _targetView) {
			targetView = _targetView[0];
			String response = null;

			try {
				response = QcHttpConnectUtil.getImageQuote6(stockCode);

				//retry for number of times based on configuration set
				while (retryCount < BrokerConfig.maxRetries && response == null){
					retryCount++;
					response = QcHttpConnectUtil.getImageQuote6(stockCode);
				}
				retryCount = 0;

				// A null reply after all retries becomes an error, which closes the screen once
				// the user presses OK.
				if (response == null) 
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");

			} catch (Exception e) {
				error = e;
			}
			if (response != null) {
				// The parsed quote goes into pendingStock; the view is bound only when there is no
				// error.
				pendingStock = StockFeedParser.parseSecurityDetail(response, stockCode);
			}
			// The result is unused; targetView carries the view to bind.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			if(!isFinishing()){
				if(progressDialog2!=null && progressDialog2.isShowing() && dialogShowing){
					progressDialog2.dismiss();
					dialogShowing = false;
				}
			}
			if (error != null) {
				alertDialog.setMessage(error.getMessage());
				alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				});
				if(!isFinishing())
					alertDialog.show();		
				error = null;
			}else{
				if (targetView != null) {
					bindStockDetail(targetView);
				}
			}
		}

	}
}
