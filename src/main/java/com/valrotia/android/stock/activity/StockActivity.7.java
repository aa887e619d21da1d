package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.NewsUpdateAdapter;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.StockDetail;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.VolumeStats;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stock detail screen. Quote and news updates arrive from background threads through onPortfolio
 * and onResult and are handed to quoteHandler and newsHandler, so every view change happens on the
 * main thread.
 */
public class StockActivity extends CustomWindow implements OnTouchListener, PortfolioThread.PortfolioListener, PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {
	private StockApplication stockApplication;
	private PollingThread dataFeed;
	private StockRefreshTask dataLoadTask;
	private boolean tradeEnabled = false;
	private boolean autoRotate = false;
	private View businessDoneView = null;
	private PortfolioThread loadedListener;
	private OrientationEventListener orientationListener;

	private int initialPage;
	private ChartPagerAdapter pagerAdapter;
	private ImageView refreshImage;
	private ImageView arrowImage;
	private ViewPager viewPager;
	private TextView turnoverText;
	private TextView averageLabel;
	private TextView highView;
	private TextView lowText;
	private TextView bidText;
	private TextView lacpLabel;
	private TextView changeLabel;
	private TextView closeLabel;
	private TextView lastPriceLabel;
	private TextView changeText;
	private TextView changeLabel2;
	private TextView companyNameLabel;
	private TextView dividendLabel;
	private TextView vwapLabel;
	private TextView headerText;
	private TextView researchTabView;

	private List<TextView> quoteLabels;
	private List<TextView> priceViews;
	private List<TextView> buyVolumeViews;
	private List<TextView> buyVolumePercentViews;
	private List<TextView> sellVolumeViews;
	private List<TextView> sellVolumePercentViews;
	private List<TextView> totalVolumeViews;
	private List<TextView> totalValueViews;

	private LinearLayout elasticLayout;
	private LinearLayout elasticNewsTitleLayout;
	private LinearLayout emptyRatingLayout;
	private LinearLayout bidAskLayout;
	private LinearLayout layoutRight;
	private LinearLayout iBillionaireLayout;
	private LinearLayout ratingLayout;
	private LinearLayout contentLayout2;
	private TextView noNewsLabel;
	private ListView elasticNewsListView;

	private String accountCode;

	private StockDetail stockDetail;
	private StockInfo stock;
	private ImageView riskIcon;
	private ImageView askTrendIconSmall;
	private ImageView bidTrendIconSmall;

	private String companyCode;

	private LinearLayout bottomLayout;
	private View headerView;
	private View footerView;
	private float chartScale;

	private RelativeLayout contentLayout;
	private ScrollView newsScrollView;
	private WebView webView;

	private StockChartTask dialogTask;
	private ChartTask chartTask;
	private ChartLoadTask chartTask2;

	private TimeSalesTask loadTask2;
	private BusinessDoneTask businessDoneTask;
	private ProgressDialog progressDialog2;
	private StockNewsTask addToWatchlistTask;
	private QuoteLoadTask stockLoadTask;
	private String chartUrl;

	final Handler quoteHandler;
	final Handler newsHandler;

	/**
	 * Rebuilds the business-done table from scratch on each call. It does nothing when the view is
	 * null. Any exception is logged and leaves the table partly filled, and the drawing cache is
	 * released in every case.
	 */
	private void populateBusinessDone(View v, List<VolumeStats> volumeStatsList) {
		if(v == null) return;

		TableLayout doneTable = null;
		try {
			LinearLayout doneLayout = (LinearLayout)(v.findViewById(R.id.noRecords));
			doneTable = (TableLayout)(v.findViewById(R.id.doneTable));
			doneTable.removeAllViews();

			// New lists are created on each call, so they hold only the labels of the rows built
			// in this pass and never stale views from a previous table.
			priceViews = new ArrayList<>();
			buyVolumeViews = new ArrayList<>();
			buyVolumePercentViews = new ArrayList<>();
			sellVolumeViews = new ArrayList<>();
			sellVolumePercentViews = new ArrayList<>();
			totalVolumeViews = new ArrayList<>();
			totalValueViews = new ArrayList<>();

			int rowCount = 0;
			for(VolumeStats volumeStats : volumeStatsList) {
				TableRow tableRow = new TableRow(this);
				// Row ids are the zero-based position in volumeStatsList, so the first row gets id
				// 0 and the third gets id 2.
				tableRow.setId(rowCount);
				tableRow.setLayoutParams(new TableLayout.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));
				tableRow.setWeightSum(1f);

				View businessDoneView = getLayoutInflater().inflate(R.layout.businessdone_row, null);

				// Price
				TextView priceLabel = businessDoneView.findViewById(R.id.priceLabel);
				priceLabel.setText(StockFormatter.formatFloat(volumeStats.getRatio()));
				// The price is coloured against the stock's reference price: red when lower, green
				// when higher, black when equal. For example, with a reference of 1.50, a price of
				// 1.48 shows red.
				if(volumeStats.getRatio() < stock.getReferencePrice()) {
					priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
				}
				else if(volumeStats.getRatio() > stock.getReferencePrice()) {
					priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
				}
				else {
					priceLabel.setTextColor(Color.BLACK);
				}
				priceViews.add(priceLabel);

				long buyVolume;

				TextView buyVolumeLabel = businessDoneView.findViewById(R.id.bVolLabel);
				// Buy, sell and net volume are all read with the same volume option and volume
				// factor, so the percentages below compare values in the same unit.
				buyVolume = volumeStats.getBuyVolume(BrokerConfig.tradeOptions.getVolumeOption(), stock.getVolumeFactor());
				buyVolumeLabel.setText(StockFormatter.formatCompactAmount(buyVolume, "0"));
				buyVolumeViews.add(buyVolumeLabel);

				TextView buyVolumePercentLabel = businessDoneView.findViewById(R.id.bVolPercentLabel);
				long totalVolume = volumeStats.getNetVolume(BrokerConfig.tradeOptions.getVolumeOption(), stock.getVolumeFactor());

				// share of the buy volume in the total volume, in percent
				double buyVolumePercent = ((double)buyVolume / (double)totalVolume) * 100;

				buyVolumePercentLabel.setText(StockFormatter.formatPercentage(buyVolumePercent));
				buyVolumePercentViews.add(buyVolumePercentLabel);

				TextView sellVolumeLabel = businessDoneView.findViewById(R.id.sVolLabel);
				long sellVolume = volumeStats.getSellVolume(BrokerConfig.tradeOptions.getVolumeOption(), stock.getVolumeFactor());
				sellVolumeLabel.setText(StockFormatter.formatCompactAmount(sellVolume, "0"));
				sellVolumeViews.add(sellVolumeLabel);

				TextView sellVolumePercentLabel = businessDoneView.findViewById(R.id.sVolPercentLabel);

				double sellVolumePercent = ((double)sellVolume / (double)totalVolume) * 100;

				sellVolumePercentLabel.setText(StockFormatter.formatPercentage(sellVolumePercent));
				sellVolumePercentViews.add(sellVolumePercentLabel);

				// Total Volume
				TextView totalVolumeLabel = businessDoneView.findViewById(R.id.totalVolumeLabel);
				totalVolumeLabel.setText(StockFormatter.formatCompactAmount(totalVolume, "0"));
				totalVolumeViews.add(totalVolumeLabel);

				// Total Value
				TextView totalValueLabel = businessDoneView.findViewById(R.id.totalValueLabel);
				// Unlike the other columns, the value column is formatted from getTotalVolume, not
				// from the factored net volume.
				totalValueLabel.setText(StockFormatter.formatVolumeByFlag(volumeStats.getTotalVolume()));
				totalValueViews.add(totalValueLabel);

				tableRow.addView(businessDoneView);
				doneTable.addView(tableRow,
						new TableLayout.LayoutParams(
								TableLayout.LayoutParams.FILL_PARENT,
								TableLayout.LayoutParams.WRAP_CONTENT));

				rowCount++;
			}

			// The "no records" layout is only ever shown here, never hidden. A later call with
			// data therefore relies on the layout's starting visibility.
			if(volumeStatsList.isEmpty()) doneLayout.setVisibility(View.VISIBLE);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(doneTable != null) doneTable.destroyDrawingCache();
		}
	}

	/**
	 * Switches the news panel to the list-based layout and fills it with the given announcements.
	 * noNewsLabel is not looked up here, so it must already be bound before this runs.
	 */
	private void populateNewsTabs(View newsView, final ArrayList<Announcement> announcements) {
		researchTabView = newsView.findViewById(R.id.tv_research_reports_tab);
		headerText = newsView.findViewById(R.id.tv_news_tab);
		elasticNewsListView = newsView.findViewById(R.id.lv_elastic_news);
		newsScrollView = newsView.findViewById(R.id.newsScrollView);
		bottomLayout = newsView.findViewById(R.id.ll_news_title);
		elasticNewsTitleLayout = newsView.findViewById(R.id.ll_elastic_news_title);
		elasticLayout = newsView.findViewById(R.id.ll_elastic);

		bottomLayout.setVisibility(View.GONE);
		elasticNewsTitleLayout.setVisibility(View.VISIBLE);
		newsScrollView.setVisibility(View.GONE);
		elasticLayout.setVisibility(View.VISIBLE);

		if(announcements.size() > 0){
			noNewsLabel.setVisibility(View.GONE);
			NewsUpdateAdapter adapter = new NewsUpdateAdapter(this, announcements);
			elasticNewsListView.setAdapter(adapter);
			elasticNewsListView.setVisibility(View.VISIBLE);
		}else{
			elasticNewsListView.setVisibility(View.GONE);
			noNewsLabel.setVisibility(View.VISIBLE);
			// The empty-state message depends on which source companyCode currently holds: the
			// news source gets the "no news" text, and any other source gets the "no research"
			// text.
			if(companyCode.equalsIgnoreCase(BrokerConfig.tradeOptions.getNewsSource())) {
				noNewsLabel.setText(getResources().getString(R.string.stock_no_news));
			} else {
				noNewsLabel.setText(getResources().getString(R.string.stock_no_research));
			}
		}

		elasticNewsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the announcements list captured when this method was
				// called, so the list must stay the one backing the adapter.
				Announcement announcement = announcements.get(position);
				Intent intent = new Intent();
				intent.setClass(StockActivity.this, ElasticNewsDetailsActivity.class);
				// The extras are named NEWS_SOURCE and NEWS_ID but carry the image URL and the URL
				// respectively. Receivers read them under these keys.
				intent.putExtra("NEWS_SOURCE", announcement.getImageUrl());
				intent.putExtra("NEWS_ID", announcement.getUrl());
				startActivity(intent);
			}
		});

		headerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				headerText.setBackgroundResource(R.drawable.rounded_edge);
				researchTabView.setBackgroundResource(0);
				// Switching tabs changes companyCode first. The reload task and the empty-state
				// check above then use the newly selected source.
				companyCode = BrokerConfig.tradeOptions.getNewsSource();
				elasticNewsListView.setVisibility(View.GONE);
				HistoryLoadTask historyLoadTask = new HistoryLoadTask();
				historyLoadTask.execute(newsView);
			}
		});

		researchTabView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				headerText.setBackgroundResource(0);
				researchTabView.setBackgroundResource(R.drawable.rounded_edge);
				companyCode = BrokerConfig.tradeOptions.getResearchSource();
				elasticNewsListView.setVisibility(View.GONE);
				HistoryLoadTask researchLoadTaskTask = new HistoryLoadTask();
				researchLoadTaskTask.execute(newsView);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// The locale listener is registered before setContentView, and only when languages are
			// enabled. onDestroy removes it, and a locale change recreates the activity.
			if(BrokerConfig.tradeOptions.isLanguageEnabled()) {
				localeManager.addListener(this);
				loadLanguage();
			}

			setContentView(R.layout.stock_info);

			titleText.setText(getResources().getString(R.string.stock_info_module_title));
			iconImage.setImageResource(R.drawable.menuicon_stockinfo);

			// The result of this read is discarded.
			prefs.getString("USER_NAME", "");

			// A failure anywhere during setup closes the activity rather than leaving a half-built
			// screen.
			setupStockView(getIntent());
		}
		catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(localeManager != null) localeManager.removeListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// reset the idle timer on each back navigation
			if(idleTimer != null && !CustomWindow.idleDialogShowing) {
				idleTimer.reset();
			}

			if(menuManager.isShowing()) {
				menuManager.hide();
			}
			else {
				finish();
			}
			// Back is always consumed here: it either closes the open menu or finishes the
			// activity, and never reaches the default handling.
			return true;	// always eat it!
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);

			// The view is only rebuilt when the sender sets RESTART_ACTIVITY. Other new intents
			// are otherwise ignored.
			if(intent.getBooleanExtra("RESTART_ACTIVITY", false)) {
				setupStockView(intent);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();

			if(loadedListener != null) {
				loadedListener.pause();
			}

			if(viewPager != null) {
				// The current chart page is saved so it can be restored when the screen is shown
				// again.
				initialPage = viewPager.getCurrentItem();
			}
		
			if(menuManager.isShowing()) {
				menuManager.hide();
			}

			// Polling is paused rather than stopped. The same thread is kept in StockApplication
			// and resumed in onResume.
			if(dataFeed != null) {
				dataFeed.pausePolling();
			}
			
			if(progressDialog2 != null && progressDialog2.isShowing()) {
				progressDialog2.dismiss();
			}

			// Every loader started by this screen is cancelled so none of them touches views after
			// the activity leaves the foreground.
			if(chartTask2 != null) {
				chartTask2.cancel(true);
			}

			if(dialogTask != null) {
				dialogTask.cancel(true);
			}

			if(chartTask != null) {
				chartTask.cancel(true);
			}

			if(loadTask2 != null) {
				loadTask2.cancel(true);
			}

			if(businessDoneTask != null) {
				businessDoneTask.cancel(true);
			}

			if(dataLoadTask != null) {
				dataLoadTask.cancel(true);
			}

			if(stockLoadTask != null) {
				stockLoadTask.cancel(true);
			}

			if(addToWatchlistTask != null) {
				addToWatchlistTask.cancel(true);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		ReferenceData.debugLog("onResume()");

		try {
			super.onResume();

			stockApplication = (StockApplication)getApplication();

			// The account and feed are re-read on every resume, so a change made on another screen
			// is picked up here.
			stockDetail = stockApplication.getCurrentAccount();

			accountCode = stockDetail.getMarketCode();

			dataFeed = ((StockApplication)getApplication()).getRefreshThread();

			if(dataFeed == null) {
				// When the broker requires an existing feed, finish is called but execution
				// continues. The code after this point still dereferences the null dataFeed and
				// ends in the catch block below.
				if(BrokerConfig.requireExistingFeed) {
					finish();
				}
				else {
					// A new feed is started with the stored user name and parameter, and it is
					// registered with the application so that later screens reuse it instead of
					// starting another.
					dataFeed = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
					if(BrokerConfig.tradeOptions.isEncryptionEnabled()) {
						dataFeed.setUserParamBytes(BrokerConfig.encryptionKey);
					}
					dataFeed.start();
					((StockApplication) getApplication()).setRefreshThread(dataFeed);
				}
			}
			else {
				if(dataFeed.isPaused()) {
					// The listener is set before resuming so that results produced right after
					// resuming reach this activity.
					dataFeed.setListener(this);
					dataFeed.resumePolling();
				}
			}

			// This is set again for feeds that were not paused, so the running feed reports to
			// this activity instead of the previous screen.
			dataFeed.setListener(this);

			appContext = this;

			if(idleTimer != null && idleTimer.isSuspended()) {
				idleTimer.setSuspended(false);
			}

			BrokerConfig.isPriceVisible = true;

			lastPriceLabel = findViewById(R.id.openInfoLabel);
			lacpLabel = findViewById(R.id.lacpInfoLabel);
			closeLabel = findViewById(R.id.highInfoLabel);
			bidText = findViewById(R.id.lowInfoLabel);
			changeLabel2 = findViewById(R.id.previousInfoLabel);
			averageLabel = findViewById(R.id.volumeInfoLabel);
			turnoverText = findViewById(R.id.valueInfoLabel);
			lowText = findViewById(R.id.stockNameLabel);
			companyNameLabel = findViewById(R.id.companyNameLabel);

			arrowImage = findViewById(R.id.arrowImage);

			changeLabel = findViewById(R.id.lastDoneLabel);
			changeText = findViewById(R.id.priceChangeLabel);

			dividendLabel = findViewById(R.id.pricePercentLabel);

			bidAskLayout = (LinearLayout)findViewById(R.id.lacpInfoLayout);
			layoutRight = (LinearLayout)findViewById(R.id.topPriceLayout);
			highView = findViewById(R.id.topPriceLabel);

			contentLayout2 = (LinearLayout)findViewById(R.id.vwapLayout);
			vwapLabel = findViewById(R.id.vwapLabel);

			emptyRatingLayout = (LinearLayout) findViewById(R.id.top_right_blank_layout);
			askTrendIconSmall = (ImageView) findViewById(R.id.imgScreenerStarRating);
			riskIcon = (ImageView) findViewById(R.id.imgScreenerRiskRating);
			ratingLayout = (LinearLayout)findViewById(R.id.screenerLayout);
			iBillionaireLayout = (LinearLayout) findViewById(R.id.iBillionaireLayout);
			bidTrendIconSmall = (ImageView) findViewById(R.id.imgiBillionaire);
			
			// Placeholder values are shown until QuoteLoadTask fills the labels, so stale figures
			// from an earlier stock never stay visible.
			lastPriceLabel.setText("0.000");
			lacpLabel.setText("0.000");
			closeLabel.setText("0.000");
			bidText.setText("0.000");
			changeLabel2.setText("0.000");
			averageLabel.setText("0.000");
			turnoverText.setText("0.000");
			lowText.setText("-");
			companyNameLabel.setText("-");
			
			arrowImage.setImageDrawable(null);

			changeLabel.setText("0.000");
			changeText.setText("0.00");

			dividendLabel.setText("0.00%");

			progressDialog2 = new ProgressDialog(this);

			stockLoadTask = new QuoteLoadTask();
			// This runs on the thread pool so the quote load is not queued behind other AsyncTasks
			// that use the default serial executor.
			stockLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onPortfolio(List<StockQuote> updatedQuotes) {
		// This is called on the portfolio thread. The list is handed to the main thread through
		// the handler instead of updating views here.
		Message msg = quoteHandler.obtainMessage();
		msg.obj = updatedQuotes;
		quoteHandler.sendMessage(msg);
	}

	@Override
	public void onResult(List<String> results) {
		Message msg = newsHandler.obtainMessage();
		msg.obj = results;
		newsHandler.sendMessage(msg);
	}

	@Override
	public void onEditCancelled(EditText invoker) {
		InputMethodManager inputManager =
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(invoker.getWindowToken(), 0);
	}

	@Override
	public void onAddRequested() {
		InputMethodManager inputManager =
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public void onLocaleChanged(Locale newLocale) {
		// Recreating the activity reloads every string in the new locale.
		recreate();
	}

	@Override
	public void onStop() {
		try {
			super.onStop();

			// orientationListener is not assigned in this class. If it is still null, the
			// exception is caught and only logged.
			orientationListener.disable();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// This gives the fraction of screen height left after the header and footer. For example,
		// on a 1920-pixel screen with a 200-pixel header and a 120-pixel footer, the value is
		// 1600/1920, about 0.83.
		chartScale = (float)(metrics.heightPixels - headerView.getHeight() - footerView.getHeight()) / (float)metrics.heightPixels;
	}
}
