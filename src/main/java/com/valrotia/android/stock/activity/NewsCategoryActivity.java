/*
 * Lists the news categories that currently have items and opens the item list for the chosen one.
 * loadNews runs LoadNewsTask, which gets the news feed off the UI thread and parses it. The feed
 * comes from the copy cached in BrokerConfig.brokerNames unless a refresh was requested. The task
 * then draws one row for each category that has at least one item. Tapping a row filters the
 * parsed items into selectedNews, hands them to the application and starts NewsItemActivity.
 * onResume fetches or starts the shared polling connection, and messageHandler reacts to
 * session-expired results.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PollingThread.OnResultListener;
import com.valrotia.android.stock.PortfolioThread.PortfolioListener;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsCategoryActivity extends CustomWindow implements OnResultListener, PortfolioListener {
	private TableLayout categoryTable;
	/**
	 * The same list is reused on every tap: it is cleared, refilled, and then that same object is
	 * handed to the application.
	 */
	private List<Announcement> selectedNews = new ArrayList<Announcement>();
	/**
	 * Stays null until a load has parsed data, and a row tap then treats it as an empty list.
	 */
	private List<Announcement> newsItems = null;
	private int selectedCategory;
	private String newsData;
	private ProgressDialog progressDialog = null;
	private PollingThread connection;
	/**
	 * Once the refresh button sets this, nothing here clears it, so every later load also skips
	 * the cache.
	 */
	private boolean refreshRequested = false;
	private boolean	skipNextRender;

	private void loadNews() {
		// Nothing loads while the idle timer reports a time-out, and with no idle timer the load
		// always runs.
		if (CustomWindow.idleTimer == null || (CustomWindow.idleTimer != null && !CustomWindow.idleTimer.isTimedOut()))
			new LoadNewsTask().execute();
	}

	private class LoadNewsTask extends AsyncTask<Void, Void, String> {
		/**
		 * Runs off the UI thread and only fills fields; all work on views waits for onPostExecute.
		 */
		protected String doInBackground(Void... v) {
			loadCategories(refreshRequested);
			return null;
		}

		protected void onPostExecute(String s) {
			try {
				if (progressDialog != null)
					if (progressDialog.isShowing())
						progressDialog.dismiss();

				// Rendering happens even when loading failed. newsItems then keeps its earlier
				// value, and if it is still null only the "-1" row appears.
				renderCategories();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (progressDialog != null)
					if (!progressDialog.isShowing()) {
						// The message says "refreshing" for a refresh and "loading" otherwise. The
						// dialog is left alone if it is already up or the activity is finishing.
						progressDialog.setMessage(refreshRequested ? NewsCategoryActivity.this.getResources().getString(R.string.dialog_progress_refreshing) : NewsCategoryActivity.this.getResources().getString(R.string.dialog_progress_loading));
						if (!isFinishing())
							progressDialog.show();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadCategories(boolean isRefresh) {
		try {
			String brokerId;
			// The exchange "MY" uses "KL" as its feed key, and any other exchange code is used as
			// it is, so "SG" stays "SG".
			if (BrokerConfig.defaultExchange.equalsIgnoreCase("MY"))
				brokerId = "KL";
			else
				brokerId = BrokerConfig.defaultExchange;

			if (!isRefresh) {
				// On a cache hit the stored feed text is used. On a miss the feed is fetched and
				// the cache is replaced by a new map holding only this key, so the entry for any
				// other exchange is dropped.
				if (BrokerConfig.brokerNames != null
						&& BrokerConfig.brokerNames.get(brokerId) != null)
					newsData = BrokerConfig.brokerNames.get(brokerId);
				else {
					newsData = QcHttpConnectUtil.getNewsAll(brokerId);
					Map<String, String> brokerNameMap = new HashMap<String, String>();
					brokerNameMap.put(brokerId, newsData);
					BrokerConfig.brokerNames = brokerNameMap;
				}
				if (newsData != null)
					newsItems = StockFeedParser.parseMarketRecords(newsData);
			} else {
				// A refresh always fetches and replaces the cache in the same way.
				newsData = QcHttpConnectUtil.getNewsAll(brokerId);
				Map<String, String> brokerNameMap = new HashMap<String, String>();
				brokerNameMap.put(brokerId, newsData);
				BrokerConfig.brokerNames = brokerNameMap;
				if (newsData != null)
					newsItems = StockFeedParser.parseMarketRecords(newsData);
			}

			// A null newsData means the fetch failed, and newsItems then keeps its previous
			// contents.
			if (newsData == null)                // connection failed
				return;
		} catch (Exception e) {
			// The exception is only logged, so onPostExecute still runs and renders.
			Log.v("NEWS", "error", e);
		}
	}

	private void renderCategories() {
		categoryTable.removeAllViews();

		// getNumericCodes maps each category code to its row index, and this array keeps one "has
		// news" flag for each index.
		boolean categoryWithNews[] = new boolean[ReferenceData.getNumericCodes().size()];

		for (String categoryCode : ReferenceData.getNumericCodes().keySet()) {
			if (ReferenceData.getNumericCodes().get(categoryCode) == null) continue;
			int categoryCodeValue = ReferenceData.getNumericCodes().get(categoryCode);

			//assume that "-1" is "all News"
			if(categoryCode.equals("-1")) {
				categoryWithNews[categoryCodeValue] = true;
			} else {
				if (newsItems != null) {
					for (Announcement newsItem : newsItems) {
						if (newsItem.getTitle() != null) {
							if (categoryCode.equals(newsItem.getTitle())) {
								categoryWithNews[categoryCodeValue] = true;
								break;
							}
						}
					}
				}
			}
		}

		// Each row id is set to the category index, so the click handler can read the category
		// back with getId.
		for (int i = 0; i < ReferenceData.categories.length; i++) {
			if (!categoryWithNews[i]) continue;
			final TableRow row = new TableRow(this);
			row.setId(i);
			String code = ReferenceData.categories[i];
			TableLayout.LayoutParams param = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(param);
			row.setWeightSum(1);
			LayoutInflater inflater = getLayoutInflater();
			View cell = inflater.inflate(R.layout.search_row, null);

			((TextView) cell.findViewById(R.id.nameLabel)).setText(code);
			((TextView) cell.findViewById(R.id.codeLabel)).setText("");
			LinearLayout l = (LinearLayout) cell.findViewById(R.id.rowLayout);

			row.addView(cell);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Perform action on click

					if (CustomWindow.idleTimer != null) {
						if (!CustomWindow.idleDialogShowing)
							CustomWindow.idleTimer.resetTimeout();
					}

					// Clearing first means the list reflects only the row just tapped.
					if (selectedNews.size() != 0) selectedNews.clear();

					Intent intent = new Intent();
					selectedCategory = row.getId();
					intent.putExtra("CATEGORY_NAME", ReferenceData.categories[selectedCategory]);
					if (newsItems == null)
						newsItems = new ArrayList<Announcement>();

					// For the "-1" row every item is taken. For any other row an item is taken
					// when its title maps to the selected index, and titles with no mapping are
					// skipped.
					for (Announcement newsItem : newsItems) {
						int showAllCategoryId = ReferenceData.getNumericCodes().get("-1");
						if (showAllCategoryId == selectedCategory) {
							selectedNews.add(newsItem);
							continue;
						}
						if (ReferenceData.getNumericCodes().get(newsItem.getTitle()) == null) continue;
						if (ReferenceData.getNumericCodes().get(newsItem.getTitle()) == selectedCategory) {
							selectedNews.add(newsItem);
						}
					}
					List<Announcement> tempNews = selectedNews;
					StockApplication application = (StockApplication) getApplication();
					// The filtered items reach NewsItemActivity through the application object;
					// the intent itself carries only the category name.
					application.setTradeList(tempNews);

					intent.setClass(NewsCategoryActivity.this, NewsItemActivity.class);
					startActivity(intent);
				}
			});
			categoryTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}


	@Override
	public void onResult(List<String> result) {
		Message msg = messageHandler.obtainMessage();
		msg.obj = result;
		messageHandler.sendMessage(msg);
	}

	final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			List<String> result = (List<String>) msg.obj;

			if (result != null && result.size() > 2)
				if (!result.get(2).equals("0")) {

					if (menuManager.isShowing())
						menuManager.dismiss();

					if (connection != null)
						connection.stop();

					// Background workers are shut down through ReferenceData before the
					// session-expired dialog appears.
					ReferenceData.shutdownWorkers();

					if (!isFinishing())
						showSessionExpiredDialog(result.get(1));
				}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.news_category);

			titleText.setText(getResources().getString(R.string.news_module_title));
			iconImage.setImageResource(BrokerConfig.tradeOptions.getNewsIconBgImg());

			progressDialog = new ProgressDialog(this);

			categoryTable = (TableLayout) findViewById(R.id.categoryTable);

			loadNews();

			ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshButton);
			refreshButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {

					if (CustomWindow.idleTimer != null) {
						if (!CustomWindow.idleDialogShowing)
							CustomWindow.idleTimer.resetTimeout();
					}

					refreshRequested = true;
					loadNews();
				}
			});

			// Set at the end of onCreate so that the onResume which follows skips rendering, and
			// the first render is left to LoadNewsTask.
			skipNextRender = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPause() {
		try {
			super.onPause();
			if (connection != null)
				connection.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		try {
			super.onResume();

			CustomWindow.appContext = this;

			if (CustomWindow.idleTimer != null) {
				if (CustomWindow.idleTimer.isPaused())
					CustomWindow.idleTimer.unpause(false);
			}

			BrokerConfig.saveExchange(this, prefs, null);

			// If there is connection initialize, resume and set listener. Else start and prepare listener.
			connection = ((StockApplication) getApplication()).getRefreshThread();

			if (connection == null) {
				if (BrokerConfig.loggingOut)
					finish();
				else {
					connection = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));

					if (BrokerConfig.tradeOptions.isAesEncryption())
						connection.setUserParamBytes(BrokerConfig.encryptionKey);

					connection.start();

					((StockApplication) getApplication()).setRefreshThread(connection);
				}
			} else
				if (connection.isPaused()) {
					connection.setListener(this);
					connection.resume();
				}
			connection.setListener(this);
			BrokerConfig.isPriceVisible = true;

			// Later resumes redraw from the items already in memory without fetching again.
			if (skipNextRender) {
				skipNextRender = false;
			} else {
				renderCategories();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Needed for PortfolioListener; portfolio updates are ignored on this screen.
	 */
	@Override
	public void onPortfolio(List<StockQuote> tickerList) {
	}
}
