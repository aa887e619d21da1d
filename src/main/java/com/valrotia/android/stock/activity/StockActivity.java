/*
 * Shows one stock's quote header above a swipeable pager of pages: detail, market depth, chart,
 * time and sales, business done, news, and optionally fundamentals and a personal note.
 * setupStockView inflates the page views into tabViews. onResume resets the header and starts
 * QuoteLoadTask, which parses the quote, binds the header, attaches the PortfolioThread and
 * PollingThread held by StockApplication, and only then creates the ViewPager. Each page's load
 * starts from ChartPagerAdapter.instantiateItem as an AsyncTask whose onPostExecute fills that
 * page's views. Streamed quotes and session results arrive through onPortfolio and onResult and
 * reach the UI thread through two Handlers. The tasks share the retryCount counter, the stock and
 * pendingStock records, and one alertDialog and one loadingDialog.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ConnectivityReceiver;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AppPreferences;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.NewsFetcher;
import com.valrotia.android.stock.connect.NewsLoader;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.LoadingWebViewClient;
import com.valrotia.android.stock.custom.NewsUpdateAdapter;
import com.valrotia.android.stock.custom.TimeSalesPullToRefresh;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.LotType;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockDetail;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockNote;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeRecord;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.android.stock.model.VolumeStats;
import com.valrotia.iTradeCIMB.stock.R;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The listener interfaces let the shared PortfolioThread, PollingThread, WatchlistMenu and
 * LocaleManager call back into this activity. The two thread callbacks do no UI work themselves;
 * they only post their lists to quoteHandler and newsHandler.
 */
public class StockActivity extends CustomWindow implements View.OnTouchListener, PortfolioThread.PortfolioListener,
		PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {

	public static int pageLimit;
	/**
	 * Set in setupStockView when the exchange has any of its six fundamentals flags set, or is a
	 * configured fundamentals exchange. When true, the fundamentals page is inflated and added to
	 * tabViews at position 7. Because the field is static, it holds the value for the stock opened
	 * last.
	 */
	public static boolean isLandscape = false;
	private ImageView arrowImage;
	private View headerView;
	private ScrollView scrollView;
	private View pendingView;
	private TimeSalesPullToRefresh timeSalesPullToRefresh;
	/**
	 * Fraction of the screen height left for the pages while the header and footer are visible.
	 * onWindowFocusChanged computes it, and toggleSlidePanel uses it as the vertical scale factor
	 * for its 200 ms animations.
	 */
	private float chartScale;
	private ScrollView newsScrollView;
	/**
	 * True only while the market depth page (position 2) is selected. While it is true,
	 * updateStockQuote starts a new ChartTask for that page on every streamed quote for this
	 * symbol.
	 */
	private boolean autoRotate;
	private LayoutInflater inflater;
	private TextView fundamentalNewsLabel;
	private ProgressDialog progressDialog;
	private LinearLayout elasticLayout;
	/**
	 * Set by TimeSalesTask when it uses the detailed trade parser. populateTimeSales then shows
	 * the BBH and SBH title columns and fills them per row from getCode() and getNote().
	 */
	private boolean isLoading;
	private LinearLayout totalBuyLayout;
	/**
	 * The business done label lists (this one and the other *Views lists nearby) are recreated on
	 * each populateBusinessDone call. Each receives one label per table row, in row order.
	 */
	private List<TextView> totalValueViews;
	private LinearLayout totalSellLayout;
	private List<TextView> totalVolumeViews;
	private TextView noNewsLabel;
	private LinearLayout buyLinearLayout;
	private List<TextView> priceViews;
	private TextView companyNameLabel;
	/**
	 * Shared progress dialog created in onResume. QuoteLoadTask, DataTask, StockRefreshTask and
	 * UpdateWatchlistTask show it only when it is not already showing. The first three track
	 * whether they opened it and dismiss it only in that case.
	 */
	private ProgressDialog loadingDialog;
	private List<TextView> buyVolumeViews;
	private ListView elasticNewsListView;
	private Button actionButton;
	private List<TextView> sellVolumeViews;
	private ChartPagerAdapter pagerAdapter;
	private List<TextView> buyVolumePercentViews;
	private ViewPager viewPager;
	private List<TextView> sellVolumePercentViews;
	private LayoutInflater layoutInflater;
	/**
	 * Volume unit (from getDefaultViewQtyUnit) that the business done table was last requested
	 * with, recorded in BusinessDoneTask.onPreExecute. Selecting page 5 reloads the table only
	 * when the configured unit now differs.
	 */
	private int businessDoneRevision;
	private ProgressBar progressBar;
    /**
     * Static, so ChartActivity and the orientation handler receive the last selected period
     * through the CHART_DURATION extra. instantiateItem resets it to 2 each time the chart page is
     * created.
     */
    public static int chartDuration = 0; //0=1 day; 1=1 month; 2=3 months; 3=6 months; 4=12 months; 5=2 years
	private OrientationEventListener orientationListener;
	String tipString;
	/**
	 * The PortfolioThread kept by StockApplication as the session. QuoteLoadTask creates it when
	 * missing, points it at this stock's code and makes this activity its listener, so updates
	 * reach onPortfolio.
	 */
	private PortfolioThread loadedListener;
	private ImageView pagerDot1;
	/**
	 * The PollingThread kept by StockApplication. Its results go to onResult and then newsHandler,
	 * which stops every feed when the status entry is not "0".
	 */
	private PollingThread dataFeed;
	private ImageView pagerDot2;
	/**
	 * The watchlist picked in showWatchlistPicker. AddStockCheckTask uses its getRank() value as
	 * the watchlist id, and the add request sends the same value.
	 */
	private RankedItem selectedWatchlistItem;
	private ImageView pagerDot3;
	private FundamentalLaunchTask loadTask;
	private ImageView pagerDot4;
	/**
	 * Full code from the SYMBOL_CODE extra, in the form code.exchange. The part after the last dot
	 * becomes baseSymbol, and the full code is what quote, depth, chart, news and trade requests
	 * send.
	 */
	private String stockCode;
	private int screenWidth;
	private ImageView pagerDot5;
	private String stockSymbol;
	private int screenHeight;
	private ImageView pagerDot6;
	public String baseSymbol;
	/**
	 * Page the pager opens on: the STOCK_PAGER_ID extra when present, otherwise 1 (the detail
	 * page). onPause stores the pager's current page here, so a resume returns to it.
	 */
	private int initialPage;
	private ImageView pagerDot7;
	private StockInfo stockInfo;
	private int depthRowCount;
	private ImageView pagerDot8;
    /**
     * Detail record that StockRefreshTask parses from getImageQuote6. bindStockDetail reads it, so
     * it is null until the first StockRefreshTask has finished.
     */
    private StockDetail3 pendingStock;
	private boolean pagerInitialized;
	private ImageView pagerDot9;
	private TextView lastPriceLabel;
	/**
	 * Page views in pager order: 0 empty, 1 detail, 2 market depth, 3 chart, 4 time and sales, 5
	 * business done, 6 news. Then come fundamentals when isLandscape, the note page when notes are
	 * enabled, and a trailing empty view. ChartPagerAdapter uses pager positions as direct indexes
	 * into this list.
	 */
	private List<View> tabViews;
	private RelativeLayout contentLayout;
	private TextView changeLabel;
	private List<RankedItem> watchlistItems;
	private WebView webView;
	private TextView changePercentLabel;
	// List of detail bid/ask table rows
	private List<TextView> countLabels;
	private String chartUrl;
	private TextView openLabel;
	/**
	 * The bid and ask label lists are created when updateBidAskTable receives an empty list of
	 * previous levels. After that they are reused by level index, so index i in every list belongs
	 * to table row i.
	 */
	private List<TextView> bidSizeLabels;
	private int mode;
	private TextView highLabel;
	private List<TextView> bidPriceLabels;
	private TextView lowLabel;
	private List<TextView> askPriceLabels;
	private StockApplication stockApplication;
	private TextView closeLabel;
	private List<TextView> askSizeLabels;
	private StockDetail2 stockDetail;
	private TextView volumeLabel;
	/**
	 * Set by StockNewsTask on its background thread (null when the fetch returned nothing) and
	 * read by showNews on the UI thread.
	 */
	private List<Announcement> newsItems;
	private String accountCode;
	private TextView valueLabel;
	/**
	 * Market depth levels from the latest ChartTask. The next ChartTask copies them in
	 * onPreExecute before replacing this list, and updateBidAskTable compares old and new to
	 * colour the changes.
	 */
	private List<TradeStatistics> priceHistory;
	private int returnMode;
	private TextView vwapLabel;
	/**
	 * Bound to the imgOrientation view. highlightPagerDot shows it only on the chart page (index
	 * 3), and its click opens ChartActivity with the current period.
	 */
	private ImageView askTrendIcon;
	private TextView lacpLabel;
	/**
	 * Bound to the imgiBillionaire view. bindStockValues sets its click handler only when the
	 * stock's exchange is one of the configured iBillionaire exchanges.
	 */
	private ImageView bidTrendIcon;
	/**
	 * Bound to the chart page's noChartFoundView when that page is created. ChartLoadTask shows it
	 * when no chart bitmap was produced, and the period labels hide it before a reload.
	 */
	private TextView bidLabel;
	private LinearLayout layoutRight;
	private TextView askLabel;
	private LinearLayout bottomLayout;
	private TextView dividendLabel;
	private AlertDialog alertDialog;
	private LinearLayout progressLayout;
	private TextView rsiLabel;
	private ImageView riskIcon;
	private LinearLayout ratingLayout;
	private String newsDetail;
	private LinearLayout emptyRatingLayout;
	private LinearLayout timeSalesBar;
	private TextView totalBidSizeLabel;
	private TextView researchTabView;
	private TextView totalAskSizeLabel;
	private BusinessDoneTask businessDoneTask;
	private Button callButton;
	private TextView totalBidValueLabel;
	/**
	 * Refresh icon in the footer. highlightPagerDot shows it only on the business done and news
	 * pages and rebinds its click to reload the page being shown.
	 */
	private ImageView refreshImage;
	private TextView totalAskValueLabel;
	private TextView avgBidPriceLabel;
	private EditText noteEditText;
	private TextView avgAskPriceLabel;
	private Button saveNoteButton;
	private ImageView arrowImage2;
	private View containerLayout;
	private View stockChartView = null;
	private View marketDepthView = null;
	private View businessDoneView = null;
	private View timeSalesView = null;
	private View newsUpdateView = null;
	private View researchView = null;
	private View fundamentalView = null;
	private View emptyView = null;
	private View depthView = null;
	/**
	 * Set when a watchlist request fails with ServiceException. AddStockCheckTask and
	 * AddToWatchlistTask then show the session timeout dialog instead of the error message.
	 * Nothing in this class clears it.
	 */
	private boolean finishRequested = false;
	private boolean isWatchlist = false;
	/**
	 * Makes bindStockDetail prompt about corporate actions at most once per activity instance,
	 * even though the detail page is rebound each time it is recreated.
	 */
	private boolean corporateActionShown = false;
	/**
	 * Shared counter for the retry loops in this class. Each loop counts up to
	 * BrokerConfig.maxRetries and then resets it to 0, so the next request starts with its full
	 * number of retries.
	 */
	private int retryCount = 0;
	/**
	 * Set in setupStockView. It is true only outside demo mode, with trading enabled in the
	 * configuration, when displaySymbol is in the pending names list and a matching ticker entry
	 * was found. Depth price taps open the order pad only when it is true.
	 */
	private boolean tradeEnabled = false;
	/**
	 * Click handler for the enabled buttons in setupFundamentalMenu. FundamentalLaunchTask turns
	 * the tapped button's id into the category extras and starts the fundamentals screen.
	 */
	private View.OnClickListener fundamentalLaunchListener = new View.OnClickListener() {
		public void onClick(View view) {
			// A click counts as user activity, so the idle timeout restarts unless the idle dialog
			// is already on screen.
			if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
				idleTimer.resetTimeout();

			loadTask = new FundamentalLaunchTask(StockActivity.this, view);
			loadTask.execute();
		}
	};

	/**
	 * Click handler for initFundamentalMenu's buttons. The key person, shareholding, announcement
	 * and financial report buttons map to package ids 1, 2, 3 and 4. Synopsis and company info
	 * keep 0, and the id is sent as a string.
	 */
	private View.OnClickListener fundamentalMenuListener = new View.OnClickListener() {
		public void onClick(View button) {
			int packageId = 0;

			switch (button.getId()) {
				case R.id.btnKeyPerson:
					packageId = 1;
					break;
				case R.id.btnShareholdingSummary:
					packageId = 2;
					break;
				case R.id.btnAnnouncement:
					packageId = 3;
					break;
				case R.id.btnFinancialReport:
					packageId = 4;
					break;
			}

			// Broker code and user name come from preferences and default to empty strings when
			// not stored.
			String brokerCode = prefs.getString("BROKER_CODE", "");
			String userName = prefs.getString("USER_NAME", "");

			Intent intent = new Intent();
			intent.setClass(StockActivity.this, FundamentalCapitalIQActivity.class);
			intent.putExtra("STOCK_CODE", stockCode);
			intent.putExtra("BROKER_CODE", brokerCode);
			intent.putExtra("USERNAME", userName);
			intent.putExtra("PACKAGE_ID", Integer.toString(packageId));

			startActivity(intent);
		}
	};

	/**
	 * Time and sales records across fetches, held newest first. TimeSalesTask inserts newer
	 * batches at the front and appends older ones at the end, and setupStockView clears the list
	 * for a new stock.
	 */
	private ArrayList<TradeRecord> loadedItems = new ArrayList<TradeRecord>();
	/**
	 * TimeSalesTask clears this while it fetches and sets it again when it finishes.
	 * populateTimeSales installs the pull-to-refresh listener only when it is true.
	 */
	private boolean pullToRefreshEnabled = false;
	/**
	 * Set by updateStockQuote once the streamed rank passes the count of the newest loaded trade.
	 * The footer pull loads newer trades only when it is set.
	 */
	private boolean refreshRequested = false;
	private boolean chartLoaded = false;
	private View selectedView = null;
	/**
	 * Created with the activity, so it runs messages on the main thread's looper. onPortfolio
	 * posts each quote list here, and updateStockQuote applies it to the header.
	 */
	final Handler quoteHandler = new Handler() {
		public void handleMessage(Message message) {
			List<StockQuote> stockQuotes = (List<StockQuote>) message.obj;
			updateStockQuote(stockQuotes);
		}
	};

	// A non-"0" status in the third entry means the session is no longer valid: stop all feeds and notify the user
	final Handler newsHandler = new Handler() {
		public void handleMessage(Message message) {
			List<String> resultMsg = (List<String>) message.obj;
			if (resultMsg != null) {
				// Entries 1 and 2 are read, so lists with fewer than three entries are ignored.
				// Entry 1 carries the text of the expiry dialog.
				if (resultMsg.size() > 2) {
					if (!resultMsg.get(2).equals("0")) {
						// The menu is dismissed and the portfolio, polling and login quote threads
						// are stopped before the dialog appears. A finishing activity skips the
						// dialog.
						if (menuManager.isShowing())
							menuManager.dismiss();

						if (loadedListener != null)
							loadedListener.requestStop();

						if (dataFeed != null)
							dataFeed.stopPolling();

						if (LoginActivity.quoteThread != null)
							LoginActivity.quoteThread.requestStop();

						if (!isFinishing()) showSessionExpiredDialog(resultMsg.get(1));
					}
				}
			}
		}
	};

	/**
	 * News source code that HistoryLoadTask sends to getV2News. It starts as the research report
	 * source, and the news and research tab headers in populateNewsTabs switch it before each
	 * reload.
	 */
	private String companyCode = BrokerConfig.tradeOptions.getResearchReportSource();

	/**
	 * Builds the fundamentals page when no fundamental source code is configured. The six buttons
	 * and their labels are paired by index with bits 0 to 5 of this exchange's textValues entry. A
	 * set bit attaches fundamentalLaunchListener; a clear bit disables the button and fades it and
	 * its label to alpha 80 of 255. For example, bit 2 controls btnAnnouncement.
	 */
	private void setupFundamentalMenu(View view) {

		List<ImageButton> buttonList = new ArrayList<ImageButton>();
		List<TextView> textViewList = new ArrayList<TextView>();

		try {

			// On a null view the method returns at once; the finally block still runs and clears
			// the empty local lists.
			if (view == null) {
				buttonList.clear();
				textViewList.clear();
				return;
			}

			buttonList.add((ImageButton) view.findViewById(R.id.btnSynopsis));
			buttonList.add((ImageButton) view.findViewById(R.id.btnCompanyInfo));
			buttonList.add((ImageButton) view.findViewById(R.id.btnAnnouncement));
			buttonList.add((ImageButton) view.findViewById(R.id.btnKeyPerson));
			buttonList.add((ImageButton) view.findViewById(R.id.btnShareholdingSummary));
			buttonList.add((ImageButton) view.findViewById(R.id.btnFinancialReport));

			textViewList.add((TextView) view.findViewById(R.id.tvSynopsis));
			textViewList.add((TextView) view.findViewById(R.id.tvCompInfo));
			textViewList.add((TextView) view.findViewById(R.id.tvAnnouncement));
			textViewList.add((TextView) view.findViewById(R.id.tvKeyPerson));
			textViewList.add((TextView) view.findViewById(R.id.tvShareHolding));
			textViewList.add((TextView) view.findViewById(R.id.tvFinancialReport));

			// Flag string for this exchange. isBitSet is asked once per button index, so the order
			// of the lists above must stay in step with the bit layout.
			String textValue = BrokerConfig.textValues.get(baseSymbol);

			for (int i = 0; i < buttonList.size(); i++) {

				ImageButton button = buttonList.get(i);
				TextView textView = textViewList.get(i);

				if (N2nUtil.isBitSet(textValue, i)) {
					button.setOnClickListener(fundamentalLaunchListener);

				} else {
					button.setEnabled(false);
					// Any failure here, such as a missing view, goes to the catch and leaves the
					// remaining buttons untouched.
					button.getBackground().setAlpha(80);
					textView.setTextColor(textView.getTextColors().withAlpha(80));
				}
			}

			// Found through the activity rather than the page. instantiateItem adds the page to
			// the pager before calling this method, so the label is already attached.
			fundamentalNewsLabel = (TextView)findViewById(R.id.txtFundamentalNewsLabel);
			fundamentalNewsLabel.setText(BrokerConfig.tradeOptions.getFundamentalNewsLabel());

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// The lists hold only references to views, so clearing them does not affect the page.
			buttonList.clear();
			textViewList.clear();
		}
	}

	/**
	 * Offers the store page for the package appName. The market: link is tried first; when no
	 * activity handles it, the https store page is opened instead.
	 */
	private void showInstallAppDialog(final String appName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(StockActivity.this);
		builder.setTitle(R.string.title_install_app);
		builder.setMessage(R.string.app_not_installed);

		builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes),	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
					startActivity(appStoreIntent);
				} catch (ActivityNotFoundException anfe) {
					Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
					startActivity(appStoreIntent);
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Builds the fundamentals page when a fundamental source code is configured. All six buttons
	 * go to fundamentalMenuListener without any per-exchange flag check. For source "TRKD", the
	 * second menu row and the tl2 layout are hidden.
	 */
	private void initFundamentalMenu(View view) {

		List<ImageButton> buttonList = new ArrayList<ImageButton>();

		buttonList.add((ImageButton) view.findViewById(R.id.btnSynopsis));
		buttonList.add((ImageButton) view.findViewById(R.id.btnCompanyInfo));
		buttonList.add((ImageButton) view.findViewById(R.id.btnAnnouncement));
		buttonList.add((ImageButton) view.findViewById(R.id.btnKeyPerson));
		buttonList.add((ImageButton) view.findViewById(R.id.btnShareholdingSummary));
		buttonList.add((ImageButton) view.findViewById(R.id.btnFinancialReport));

		for (int i = 0; i < buttonList.size(); i++) {
			ImageButton button = buttonList.get(i);
			button.setOnClickListener(fundamentalMenuListener);
		}

		if (BrokerConfig.tradeOptions.getFundamentalSourceCode().equals("TRKD")) {
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.tlFundamentalCapitalIQMenuRow2);
			LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.tl2);

			linearLayout.setVisibility(View.GONE);
			linearLayout2.setVisibility(View.GONE);
		}

		// The label is only looked up here; its text is not set on this path.
		fundamentalNewsLabel = (TextView)view.findViewById(R.id.txtFundamentalNewsLabel);

	}

	/**
	 * Quote record parsed in QuoteLoadTask and then updated by streamed quotes. Nearly every
	 * binder and click handler reads it, so pages are built only after the pager is created in
	 * that task.
	 */
	private StockDetail3 stock;
	private LinearLayout contentLayout2;
	private LinearLayout bidAskLayout;	
	private ImageView bidTrendIconSmall;
	private ImageView askTrendIconSmall;
	/**
	 * Direction of a time and sales fetch: NEW asks for trades after the newest one held, OLD for
	 * trades before the oldest one held.
	 */
	public enum FetchDirection {
		NEW, OLD
	}

	/**
	 * Update the bid ask table content
	 */
	private void updateBidAskTable(final View rowView, List<TradeStatistics> currentBids, final List<TradeStatistics> currentAsks) {
		// currentAsks is the newly fetched list of levels, and currentBids is the previous list
		// copied by ChartTask. An empty previous list rebuilds the level rows and the summary
		// rows. Otherwise the existing labels are updated by index and briefly coloured for
		// changes. Both sides of a row come from the same level object.
		TableLayout bidTable = null;
		TableLayout bidAskSummaryTable = null;
		try {
		
			if (rowView == null) return;
			
			TextView askTitle = (TextView) rowView.findViewById(R.id.tv_md_ask_title);
			TextView askQtyTitle = (TextView) rowView.findViewById(R.id.tv_md_askqty_title);
			
			// Configured captions replace the layout's ask and ask quantity titles; null leaves
			// the layout text.
			String askNewTitle = BrokerConfig.tradeOptions.getMdAskTitle();
			String askqtyNewTitle = BrokerConfig.tradeOptions.getMdAskQtyTitle();
			if(askNewTitle != null) {
				askTitle.setText(askNewTitle);
			}
			
			if(askqtyNewTitle != null) {
				askQtyTitle.setText(askqtyNewTitle);
			}

			// The exchange code is the text after the last dot of the symbol, e.g. "ABC.XY" gives
			// "XY". The price formatters use it to choose the market format.
			String stockExchange = stock.getSymbol();
			int stockIndex = stock.getSymbol().lastIndexOf(".");
			String exchangeCode = stockExchange.substring(stockIndex + 1, stock.getSymbol().length());
			
			int unitDivisor = 1;
			// First build: bidTable is emptied and all five label lists restart, so row i and
			// index i in each list stay aligned.
			if (currentBids.size() == 0) {
				
				bidTable = (TableLayout) rowView.findViewById(R.id.bidAskTable);
				bidAskSummaryTable = (TableLayout) rowView.findViewById(R.id.bidAskSummaryTable);
				
				bidTable.removeAllViews();
				
				bidSizeLabels = new ArrayList<TextView>();
				bidPriceLabels = new ArrayList<TextView>();
				
				askPriceLabels = new ArrayList<TextView>();
				askSizeLabels = new ArrayList<TextView>();
				
				countLabels = new ArrayList<TextView>();
			}

			// With quantities shown in lots (unit setting 1), sizes are divided by the lot size. A
			// lot size of 0 shows 0 instead of dividing.
			if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1) {

				unitDivisor = stock.getUnitDivisor();				
			}
			
			int i = 0;
			double totalBidValue = 0.0d;
			double totalAskValue = 0.0d;			
			long totalBidQty = 0;
			long totalAskQty = 0;
			
			for (final TradeStatistics quote : currentAsks) {
				
				// oldQuote is the previous level at the same index. When it is null the level has
				// no row yet, so a row is inflated and its labels are appended to the lists. This
				// also covers a refresh that returns more levels than before.
				final TradeStatistics oldQuote = (currentBids.size() > i) ? currentBids.get(i) : null;
				
				// Set bid and ask info
				TableRow row = null;
				View trView = null;
				if (oldQuote == null) {
					if (bidTable == null) {
						bidTable = (TableLayout) rowView.findViewById(R.id.bidAskTable);
					}
					row = new TableRow(this);
					row.setId(i);
					row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						row.setWeightSum(1.0f);
						
					trView = getLayoutInflater().inflate(R.layout.bid_ask_row, null);
				}
				
				TextView countLabel = (TextView) (oldQuote != null ? countLabels.get(i) : trView.findViewById(R.id.countLabel));
				

				countLabel.setText(String.valueOf(i + 1));
				if (oldQuote == null) {
					countLabels.add(countLabel);
				}
				
				
				// The bid size column shows the level's getTimestamp(), and the bid price column
				// shows getRate(). The ask side below uses getVolume() and getAveragePrice().
				final TextView bidSizeLabel = (TextView) (oldQuote != null ? bidSizeLabels.get(i) : trView.findViewById(R.id.bidSizeLabel));
				bidSizeLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : quote.getTimestamp() / unitDivisor, "0"));
				if (oldQuote != null) {
					// Sizes flash a change colour computed from the old and new values. 1500 ms
					// later the label returns to the neutral background and text colours.
					bidSizeLabel.setBackgroundColor(BrokerConfig.getChangeBgColor(this, oldQuote.getTimestamp(), quote.getTimestamp()));				
					bidSizeLabel.setTextColor(BrokerConfig.getChangeFgColor(this, oldQuote.getTimestamp(), quote.getTimestamp()));				
					
					// Restore the neutral colours once the change highlight has been shown
					bidSizeLabel.postDelayed(new Runnable() {                              
		                @Override
		                public void run() {
		                	bidSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
	            			bidSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
		                }
		            }, 1500);
				}else {
					bidSizeLabels.add(bidSizeLabel);
				}				    
				
				
				final TextView bidPriceLabel = (TextView) (oldQuote != null ? bidPriceLabels.get(i) : trView.findViewById(R.id.bidPriceLabel));	
				String bidPrice = BrokerConfig.formatPrice(quote.getRate(), exchangeCode);
				bidPriceLabel.setText(bidPrice);			
				
					
				if (oldQuote != null) {
					bidPriceLabel.setBackgroundColor(BrokerConfig.getUpDownBgColor(this, oldQuote.getRate(), quote.getRate()));
					bidPriceLabel.setTextColor(BrokerConfig.getUpDownFgColor(this, oldQuote.getRate(), quote.getRate(), bidPriceLabel.getCurrentTextColor()));
            		
					// After the 1500 ms flash, the background returns to neutral and the text
					// takes the colour from comparing the price with the previous close.
					bidPriceLabel.postDelayed(new Runnable() {                              
						@Override
						public void run() {
							try {
								bidPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
								bidPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(StockActivity.this, quote.getRate(), stock.getPrevClose()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					}, 1500);		
										
				} else {	
	            	// On first build, the price text is coloured by comparing it with the previous
	            	// close.
	            	bidPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(this, quote.getRate(), stock.getPrevClose()));
				}
				
				// A tap on a bid price opens the order pad prefilled with that price and the
				// summed bid quantity. It acts only outside demo mode, with trading enabled in the
				// configuration and for this stock, and only for a price other than the
				// placeholders "0.000", "0" and "-".
				bidPriceLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
    						CustomWindow.idleTimer.resetTimeout();
						}
    					
						if (!BrokerConfig.isDemoMode) {
							if (BrokerConfig.tradeOptions.isTradeEnabled()) { 
								List<StockDetail3> portStocks = new ArrayList<StockDetail3>();
								portStocks.add(stock);	
	    							
								String selectedPrice = bidPriceLabel.getText().toString().trim();
								if (!selectedPrice.equals("0.000") && !selectedPrice.equals("0")  && !selectedPrice.equals("-")) {

									if (tradeEnabled) {
										Intent intent = new Intent();
    			 					
										intent.putExtra("BID_ASK_PRICE", selectedPrice);
										// Type 0 sums getTimestamp() over the levels from the top
										// whose getRate() is at or above the tapped price.
										intent.putExtra("BID_ASK_QTY", sumQuantities(currentAsks, selectedPrice, 0));
										intent.putExtra("SYMBOL_CODE", stockCode);
										intent.putExtra("LOT_SIZE", Integer.toString(stock.getUnitDivisor()));
										intent.putExtra("INSTRUMENT", stock.getCategory());
										intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isHalted());
										intent.putExtra("ORDER_PAD_TYPE", 0);
    						        	intent.putExtra("ORDER_DETAIL_TYPE", 1);
    						        	
    						        	intent.setClass(StockActivity.this, TradeActivity.class);
    						        	
    						        	startActivity(intent);
        						        	
									}
								}
							}
						}
					}
				});
				
				if (oldQuote == null) {
					bidPriceLabels.add(bidPriceLabel);	
				} 	
				
				
				
				final TextView askSizeLabel = (TextView) (oldQuote != null ? askSizeLabels.get(i) : trView.findViewById(R.id.askSizeLabel));
				askSizeLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : quote.getVolume() / unitDivisor, "0"));
				
				if (oldQuote != null) {
					askSizeLabel.setBackgroundColor(BrokerConfig.getChangeBgColor(this, oldQuote.getVolume(), quote.getVolume()));				
					askSizeLabel.setTextColor(BrokerConfig.getChangeFgColor(this, oldQuote.getVolume(), quote.getVolume()));
					
					askSizeLabel.postDelayed(new Runnable() {                              
		                @Override
		                public void run() {
		                	askSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
	            			askSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
		                }
		            }, 1500);
				} else {
					askSizeLabels.add(askSizeLabel);
				}
				
				
				final TextView askPriceLabel = (TextView) (oldQuote != null ? askPriceLabels.get(i) : trView.findViewById(R.id.askPriceLabel));
				askPriceLabel.setText(BrokerConfig.formatPrice(quote.getAveragePrice(), exchangeCode));
				
				
				if (oldQuote != null) {
					askPriceLabel.setBackgroundColor(BrokerConfig.getUpDownBgColor(this, oldQuote.getAveragePrice(), quote.getAveragePrice()));
					askPriceLabel.setTextColor(BrokerConfig.getUpDownFgColor(this, oldQuote.getAveragePrice(), quote.getAveragePrice(), askPriceLabel.getCurrentTextColor()));
				
					askPriceLabel.postDelayed(new Runnable() {                              
						@Override
						public void run() {
							try {
								askPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
								askPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(StockActivity.this, quote.getAveragePrice(), stock.getPrevClose()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					}, 1500);		
					
				} else {
					askPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(this, quote.getAveragePrice(), stock.getPrevClose()));
				}
				
				
				// Ask taps follow the bid rules. The configuration trade check is absent here, but
				// tradeEnabled is true only when that check passed in setupStockView.
				askPriceLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
    						CustomWindow.idleTimer.resetTimeout();
						}
						
						if (!BrokerConfig.isDemoMode) { 
						
							List<StockDetail3> portStocks = new ArrayList<StockDetail3>();
							portStocks.add(stock);
								
							String selectedPrice = askPriceLabel.getText().toString().trim();
							if (!selectedPrice.equals("0.000") && !selectedPrice.equals("0")  && !selectedPrice.equals("-")) {
								
								if (tradeEnabled) {
									
									Intent intent = new Intent();
									
									intent.putExtra("BID_ASK_PRICE", selectedPrice);
									// Type 1 sums getVolume() over the levels from the top whose
									// getAveragePrice() is at or below the tapped price.
									intent.putExtra("BID_ASK_QTY", sumQuantities(currentAsks, selectedPrice, 1));
									intent.putExtra("SYMBOL_CODE", stockCode);
									intent.putExtra("INSTRUMENT", stock.getCategory());
									intent.putExtra("LOT_SIZE", Integer.toString(stock.getUnitDivisor()));
									intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isHalted());
									intent.putExtra("ORDER_PAD_TYPE", 0);
									intent.putExtra("ORDER_DETAIL_TYPE", 1);
									
									intent.setClass(StockActivity.this, TradeActivity.class);
									
									startActivity(intent);
									
								}
							}							
						}
					}
				});
				 
				if (oldQuote == null) {
					askPriceLabels.add(askPriceLabel);
				}
				
				
				// A new row joins bidTable only after its labels are set and recorded in the
				// lists.
				if (oldQuote == null) {				
					row.addView(trView);			
					bidTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
				} 
				
				// Skip special price values when summing the totals
				if (!BrokerConfig.isSpecialValueHigh(quote.getRate())) {
					if (!BrokerConfig.isSpecialValueLow(quote.getRate())) {
						
	    			    // Bid quantity sums getTimestamp(), and bid value sums getTimestamp() ×
	    			    // getRate(). For levels 100 @ 1.50 and 200 @ 1.48 that gives 300 and 446.
	    			    // The ask totals below use getVolume() and getAveragePrice() the same way.
	    			    totalBidQty = totalBidQty + quote.getTimestamp();
	    			    totalBidValue = totalBidValue + (quote.getTimestamp() * quote.getRate());
						
					}
				} 
				
				if (!BrokerConfig.isSpecialValueHigh(quote.getAveragePrice())) {
					if (!BrokerConfig.isSpecialValueLow(quote.getAveragePrice())) {
					    totalAskQty = totalAskQty + quote.getVolume();
					    totalAskValue = totalAskValue + (quote.getAveragePrice() * quote.getVolume());
					}
				}

				
				i++;
			}
			
			// Summary row: built only on the first build, from the bid_ask_row layout, with its
			// columns turned into total quantities and average prices. Later refreshes only update
			// the stored labels.
			TableRow row = null;
			View trView = null;
			if (currentBids.size() == 0) {
				row = new TableRow(this);
				row.setId(i);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				row.setWeightSum(1.0f);
				
				// Load the layout from bid ask row
				trView = getLayoutInflater().inflate(R.layout.bid_ask_row, null);
				TextView countLabel = (TextView) trView.findViewById(R.id.countLabel);
				countLabel.setText("");				
			} 
			
			
			if (currentBids.size() == 0) {
				// The summary's bid size label is kept in highLabel so later refreshes can write
				// the new total to it.
				highLabel = (TextView) trView.findViewById(R.id.bidSizeLabel);
			} 
			
			// For sum column in bid, based on volume
			highLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : totalBidQty / unitDivisor, "0"));
			
			if (currentBids.size() == 0) {
				avgBidPriceLabel = (TextView) trView.findViewById(R.id.bidPriceLabel);
				avgBidPriceLabel.setTextColor(Color.BLACK);
			} 
			
			// The average bid price is value / quantity, e.g. 446 / 300 ≈ 1.487. It stays 0 when
			// either total is 0, and the formatter is given "-" as its default.
			float avgBidPrice = 0.0F;
			
			if (totalBidValue != 0 && totalBidQty != 0) {
				avgBidPrice = (float) totalBidValue / totalBidQty;
			}

			avgBidPriceLabel.setText(StockFormatter.formatPriceByMarket(avgBidPrice, "-", exchangeCode));
							
			
			if (currentBids.size() == 0) {
				totalAskSizeLabel = (TextView) trView.findViewById(R.id.askSizeLabel);				
			} 
			
			// For sum column in ask, based on volume
			totalAskSizeLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : totalAskQty / unitDivisor, "0"));
			
		
			if (currentBids.size() == 0) {				
				avgAskPriceLabel = (TextView) trView.findViewById(R.id.askPriceLabel);		
				avgAskPriceLabel.setTextColor(Color.BLACK);
			} 
			
			float avgAskPrice = 0.0F;
			
			if (totalAskValue != 0 && totalAskQty != 0) {
				avgAskPrice = (float) totalAskValue / totalAskQty;
			}

			avgAskPriceLabel.setText(StockFormatter.formatPriceByMarket(avgAskPrice, "-", exchangeCode));
			
			
			if (currentBids.size() == 0) {				
				
				LinearLayout linearLayout = (LinearLayout) trView.findViewById(R.id.bidAskLayout);
				linearLayout.setBackgroundResource(R.drawable.selector_table_row);
				row.addView(trView);
				bidAskSummaryTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
				row = new TableRow(this);
				// setId(i++) uses the current i and then advances it, so the sum row and the
				// optional spacer row get different ids.
				row.setId(i++);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
					row.setWeightSum(1.0f);					
					
					trView = getLayoutInflater().inflate(R.layout.sum_depth_row, null);		
				
					totalBidValueLabel = (TextView) trView.findViewById(R.id.totalBidLabel);
					totalAskValueLabel = (TextView) trView.findViewById(R.id.totalAskLabel);

					TextView totalBid = (TextView) trView.findViewById(R.id.totalBid);
					TextView totalAsk = (TextView) trView.findViewById(R.id.totalAsk);
					TextView totalAsk2 = (TextView) trView.findViewById(R.id.totalAsk);
					
					// A configured ask title switches the total label to the "offer" wording
					if (BrokerConfig.tradeOptions.getMdAskTitle() != null) {
						totalAsk2.setText("Total offer:");
					}
					
					// When the default exchange is among the sector codes, both value totals and
					// their captions are hidden.
					if (BrokerConfig.getSectorCodes().contains(BrokerConfig.defaultExchange)) {
						
						totalBidValueLabel.setVisibility(View.GONE);
						totalAskValueLabel.setVisibility(View.GONE);
						totalBid.setVisibility(View.GONE);
						totalAsk.setVisibility(View.GONE);
	
					} else {
						
						totalBidValueLabel.setVisibility(View.VISIBLE);
						totalAskValueLabel.setVisibility(View.VISIBLE);
						totalBid.setVisibility(View.VISIBLE);
						totalAsk.setVisibility(View.VISIBLE);
					}
					((LinearLayout)trView.findViewById(R.id.sumDepthLayout)).setBackgroundResource(R.drawable.selector_table_row);
					row.addView(trView);			
					bidAskSummaryTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	 			
					// A blank spacer row is added on screens over 400 px wide and 800 px tall when
					// fewer than six levels are shown.
					if (screenWidth > 400 && screenHeight > 800 && currentAsks.size() < 6) {
						
						row = new TableRow(this);
						row.setId(i++);
						row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							row.setWeightSum(1.0f);
							
							// Load the layout from bid ask row
							trView = getLayoutInflater().inflate(R.layout.bid_ask_row2, null);
							trView.setBackgroundColor(Color.WHITE);
							 
							TextView countLabel3 = (TextView) trView.findViewById(R.id.countLabel);
							countLabel3.setText("");
							TextView bidSizeLabel3 = (TextView) trView.findViewById(R.id.bidSizeLabel);
							bidSizeLabel3.setText("");
							TextView bidPriceLabel3 = (TextView) trView.findViewById(R.id.bidPriceLabel);
							bidPriceLabel3.setText("");
							TextView askSizeLabel3 = (TextView) trView.findViewById(R.id.askSizeLabel);
							askSizeLabel3.setText("");
							TextView askPriceLabel3 = (TextView) trView.findViewById(R.id.askPriceLabel);
							askPriceLabel3.setText("");
							row.addView(trView);			
							bidAskSummaryTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
									
					}
					
			}
			
			// Value totals are cut to whole numbers before formatting, e.g. 446.9 becomes 446.
			totalBidValueLabel.setText(StockFormatter.formatVolumeByFlag((long)totalBidValue)); 
			totalAskValueLabel.setText(StockFormatter.formatVolumeByFlag((long)totalAskValue)); 
			
		} catch(Exception e) {
			
			e.printStackTrace();
			
		} finally {
			// The tables are set on the first pass or when a refresh adds levels; otherwise this
			// does nothing.
			if (bidTable != null) {
				bidTable.destroyDrawingCache();
			}
			
			if (bidAskSummaryTable != null) {
				bidAskSummaryTable.destroyDrawingCache();
			}
		}
		
	}	

    private ImageView chartImage;
    private int chartDuration2 = 0;//0=1 day; 1=more than 1 day
    private ChartTask chartTask;
    /**
     * Fills the news table from newsItems; with no items, only the no-news label is shown. The two
     * branches build the same rows, except that the first lets titles wrap over several lines with
     * an end ellipsis.
     */
    private void showNews(View mainLayout) {
    	if(mainLayout == null) {
    		return;
    	}
        if (newsItems != null && newsItems.size() > 0) {
        	noNewsLabel.setVisibility(View.GONE);
            // The activity's onTouch returns false, so this listener does not stop the scroll view
            // handling its own touches.
            newsScrollView = (ScrollView) mainLayout.findViewById(R.id.newsScrollView);
            newsScrollView.setOnTouchListener(this);
            
            TableLayout newsTable = (TableLayout) mainLayout.findViewById(R.id.newsTable);
            newsTable.removeAllViews();
            int row = 0;
            
            if(!BrokerConfig.tradeOptions.useDefaultNewsTitleStyle()) {
	            for (final Announcement newsItem : newsItems)  {
	                TableRow tr = new TableRow(this);
	                tr.setId(row);
	                tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	                tr.setWeightSum(1);
	                
	                View updateLayout = getLayoutInflater().inflate(R.layout.news_update_row, null);

	                TextView titlelabel = (TextView) updateLayout.findViewById(R.id.newsTitleLabel);
	                titlelabel.setSingleLine(false);
	                titlelabel.setEllipsize(TextUtils.TruncateAt.END);
	                String source = newsItem.getSource();
	                // Titles carrying origin tags have every tag removed but keep the text, e.g.
	                // "<origin>X</origin> Title" becomes "X Title".
	                if(source.contains("</origin>") || source.contains("</Origin>")) {
	                	source = source.replaceAll("<[^>]*>", "");
	                }
	                titlelabel.setText(source);
	                
	                ((TextView) updateLayout.findViewById(R.id.newsSymbolLabel)).setText(newsItem.getSummary() == null ? newsItem.getId() : newsItem.getSummary());

	                TextView newsDate = (TextView) updateLayout.findViewById(R.id.newsDateLabel);
	                // Without a date, the date label keeps its inflated text.
	                if(newsItem.getDate() != null) {
	                	newsDate.setText(StockFormatter.formatDateWithPattern(newsItem.getDate(), "yyyy-MM-dd HH:mm:ss"));
	                }
	                
	                tr.addView(updateLayout);
	                
	                // A row click restarts the idle timeout, switches ConnectivityReceiver.enabled
	                // off, and opens NewsActivity with the item's URL as NEWS_ID.
	                tr.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							if (idleTimer != null && !idleDialogShowing) {
				    			idleTimer.resetTimeout();
				            }
							ConnectivityReceiver.enabled = false;
							Intent intent = new Intent();
							intent.putExtra("NEWS_ID", newsItem.getUrl());
							intent.setClass(StockActivity.this, NewsActivity.class);
							startActivity(intent);
						}
					});
	                
	                LinearLayout newsUpdateLayout = (LinearLayout) updateLayout.findViewById(R.id.newsUpdateLayout);
	                // Both parities pick the same selector, so every row gets selector_table_row.
	                // The pre-increment also moves row on for the next row's id.
	                newsUpdateLayout.setBackgroundResource(++row % 2 == 0 ? R.drawable.selector_table_row : R.drawable.selector_table_row);
	                
	                newsTable.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	            }
            } else {
            	for (final Announcement newsItem : newsItems)  {
	                TableRow tr = new TableRow(this);
	                tr.setId(row);
	                tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	                tr.setWeightSum(1);
	                
	                View updateLayout = getLayoutInflater().inflate(R.layout.news_update_row, null);

	                TextView titlelabel = (TextView) updateLayout.findViewById(R.id.newsTitleLabel);
	                String source = newsItem.getSource();
	                if(source.contains("</origin>") || source.contains("</Origin>")) {
	                	source = source.replaceAll("<[^>]*>", "");
	                }
	                titlelabel.setText(source);
	                
	                ((TextView) updateLayout.findViewById(R.id.newsSymbolLabel)).setText(newsItem.getSummary() == null ? newsItem.getId() : newsItem.getSummary());

	                TextView newsDate = (TextView) updateLayout.findViewById(R.id.newsDateLabel);
	                if(newsItem.getDate() != null) {
	                	newsDate.setText(StockFormatter.formatDateWithPattern(newsItem.getDate(), "yyyy-MM-dd HH:mm:ss"));
	                }
	                
	                tr.addView(updateLayout);
	                
	                tr.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							if (idleTimer != null && !idleDialogShowing) {
				    			idleTimer.resetTimeout();
				            }
							ConnectivityReceiver.enabled = false;
							Intent intent = new Intent();
							intent.putExtra("NEWS_ID", newsItem.getUrl());
							intent.setClass(StockActivity.this, NewsActivity.class);
							startActivity(intent);
						}
					});
	                
	                LinearLayout newsUpdateLayout = (LinearLayout) updateLayout.findViewById(R.id.newsUpdateLayout);
	                newsUpdateLayout.setBackgroundResource(++row % 2 == 0 ? R.drawable.selector_table_row : R.drawable.selector_table_row);
	                
	                newsTable.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	            }
            }
        } else {
        	noNewsLabel.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Highlights the period label matching chartDuration (0 to 5; any other value highlights none)
	 * and wires each label to reload the chart for its period. One day sends no CHART_DURATION;
	 * the others send 30, 90, 180, 360 or 720 days with chartDuration2 set to 1.
	 */
	private void setupPeriodButtons(final View active) {
		if(active == null) {
			return;
		}
		LinearLayout periodButtonGroup = (LinearLayout) active.findViewById(R.id.linearLayout2);
		final TextView oneDayLabel = (TextView) active.findViewById(R.id.oneDayLabel);
		final TextView oneMonthLabel = (TextView) active.findViewById(R.id.oneMonthLabel);
		final TextView threeMonthLabel = (TextView) active.findViewById(R.id.threeMonthLabel);
		final TextView sixMonthLabel = (TextView) active.findViewById(R.id.sixMonthLabel);
		final TextView oneYearLabel = (TextView) active.findViewById(R.id.oneYearLabel);
		final TextView twoYearLabel = (TextView) active.findViewById(R.id.twoYearLabel);
		
		oneDayLabel.setBackgroundResource(0);								
		oneMonthLabel.setBackgroundResource(0);
		threeMonthLabel.setBackgroundResource(0);
		sixMonthLabel.setBackgroundResource(0);
		oneYearLabel.setBackgroundResource(0);
		twoYearLabel.setBackgroundResource(0);
		
		switch(chartDuration) {
		case 0:
			oneDayLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 1:
			oneMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 2:
			threeMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 3:
			sixMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 4:
			oneYearLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 5:
			twoYearLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		}
		
		oneDayLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.resetTimeout();
	            }
				// Each click hides the no-chart label and the old image and shows the spinner
				// until ChartLoadTask finishes.
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				// chartDuration2 picks intraday (0) or history (1) for the chart image request.
				// chartDuration keeps the period index used for the web chart URL and
				// ChartActivity.
				chartDuration2 = 0;
				chartDuration = 0;
				loadChart(dataMap, chartDuration2);
				
				// The highlight moves at once, before the chart has loaded.
				oneDayLabel.setBackgroundResource(R.drawable.rounded_edge);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		oneMonthLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.resetTimeout();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 30);
				chartDuration2 = 1;
				chartDuration = 1;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		threeMonthLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.resetTimeout();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 90);
				chartDuration2 = 1;
				chartDuration = 2;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		sixMonthLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.resetTimeout();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 180);
				chartDuration2 = 1;
				chartDuration = 3;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		oneYearLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.resetTimeout();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 360);
				chartDuration2 = 1;
				chartDuration = 4;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(R.drawable.rounded_edge);
				twoYearLabel.setBackgroundResource(0);
			}
		});	
		twoYearLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.resetTimeout();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 720);
				chartDuration2 = 1;
				chartDuration = 5;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(R.drawable.rounded_edge);
			}
		});		
	}

    String currencyCode;
    private TextView changeText;
    private TextView changeLabel2;
    private TextView averageLabel;
    private TextView turnoverText;
    private TextView lowText;
    private TextView highView;
    private LinearLayout iBillionaireLayout;
    private TextView bidText;
    private String redirectCode;
    private View trailingEmptyView = null;
    private ImageView corporateActionIcon;
    private boolean isChartVisible;
    private TradeStatistics preMarketMode;
    /**
     * Fills the detail page from stock and pendingStock once StockRefreshTask returns. Several
     * labels are filled from getters with other names: the ceiling label shows getLastPrice(), the
     * floor label getDayLow(), the par value getClosePrice() and the P/E ratio getDayHigh().
     */
    private void bindStockDetail(View stockDetailView) {
        if (stockDetailView == null)
            return; //Safe guard to avoid crash

        // Exchange code after the last dot of the symbol, passed to the price formatters.
        String exchangeCode = stock.getSymbol().substring(
                stock.getSymbol().lastIndexOf(".") + 1, stock.getSymbol().length());

        LinearLayout tabsDetailView = (LinearLayout) stockDetailView
                .findViewById(R.id.linearStockDetail);

        TextView sectorLabel = (TextView) tabsDetailView
                .findViewById(R.id.sectorLabel);

        // A trade status over 24 characters drops to 13 sp.
        if (stock.getTradeStatus().length() > 24) {
            sectorLabel.setTextSize(13.0F);
        }
        sectorLabel.setText(stock.getTradeStatus());

        ((TextView) tabsDetailView.findViewById(R.id.symbolCodeLabel)).setText(stock.getSymbol());
        ((TextView) tabsDetailView.findViewById(R.id.statusLabel)).setText(stock.getTradeTime());
        ((TextView) tabsDetailView.findViewById(R.id.categoryLabel)).setText(pendingStock.getRemarks());

        TextView BVolStatic = (TextView) tabsDetailView.findViewById(R.id.BVolLabel);
        // The configured quantity unit is passed to getBuyVolume and getSellVolume.
        int tradeOption = BrokerConfig.tradeOptions.getDefaultViewQtyUnit();
        BVolStatic.setText(StockFormatter.formatCompactAmount(stock.getBuyVolume(tradeOption), "-"));

        ((TextView) tabsDetailView.findViewById(R.id.SVolLabel)).setText(StockFormatter.formatCompactAmount(stock.getSellVolume(tradeOption),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalBTransLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getBuyValue(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalSTransLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getSellValue(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalTransLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getTrades(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.marketCapLabel)).setText(StockFormatter.formatVolumeWithDefault(Double.valueOf(stock.getTradeValue()).longValue(), true,
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.shareIssueLabel)).setText(StockFormatter.formatCompactAmount(stock.getQuantity(), "-"));

        TextView ceilingView = (TextView) tabsDetailView.findViewById(R.id.ceilingLabel);
        TextView floorView = (TextView) tabsDetailView.findViewById(R.id.floorLabel);
        ceilingView.setText(StockFormatter.formatPriceByMarket(stock.getLastPrice(),
                "-", exchangeCode));
        floorView.setText(StockFormatter.formatPriceByMarket(stock.getDayLow(),
                "-", exchangeCode));
        ((TextView) tabsDetailView.findViewById(R.id.parValueLabel)).setText(StockFormatter.formatPriceByMarket(stock.getClosePrice(),
                "-", exchangeCode));
        ((TextView) tabsDetailView.findViewById(R.id.lotSizeLabel)).setText(StockFormatter.formatIntegerWithDefault(stock.getUnitDivisor(),
                "-"));


        ((TextView) tabsDetailView.findViewById(R.id.peRatioLabel)).setText(StockFormatter.formatFloatTwoDecimalsWithDefault(stock.getDayHigh(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.epsLabel)).setText(StockFormatter.formatFloatWithDefault(stock.getPrevClose2(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.ntaLabel)).setText(StockFormatter.formatFloatWithDefault(stock.getOpenPrice(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalShortSellVolLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getExpiryTime(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.currencyLabel)).setText(stock.getCurrency());

        // For an adjusted stock, a one-time prompt offers to jump to page 6, the news page, and
        // light its dot. Cancel just closes it, and no prompt is shown while finishing.
        if (stock.isAdjusted() && !corporateActionShown) {
            corporateActionShown = true;
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                    StockActivity.this);

            builderSingle
                    .setTitle(R.string.str_corporate_action_msg_title);
            builderSingle.setIcon(android.R.drawable.ic_dialog_info);
            builderSingle.setMessage(R.string.str_corporate_action_msg);

            builderSingle.setPositiveButton(
                    R.string.str_corporate_action_msg_btn1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewPager.setCurrentItem(6, true);
                            highlightPagerDot(corporateActionIcon, 6);
                        }
                    });
            builderSingle.setNegativeButton(
                    R.string.str_corporate_action_msg_btn2,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            if (!isFinishing())
                builderSingle.show();
        }

        TextView boardLabel = (TextView) tabsDetailView.findViewById(R.id.foreignLimitLabel);
        TextView foreignLimitLabel = (TextView) tabsDetailView.findViewById(R.id.foreignOwnershipLimitLabel);

        TextView label52WeekHi = (TextView) tabsDetailView.findViewById(R.id.label52WeekHi);
        TextView label52WeekLo = (TextView) tabsDetailView.findViewById(R.id.label52WeekLo);

        TextView labelDynamicHi = (TextView) tabsDetailView.findViewById(R.id.labelDynamicHi);
        TextView labelDynamicLo = (TextView) tabsDetailView.findViewById(R.id.labelDynamicLo);

        boardLabel.setText(stock.getMarketCode());
        // These five labels are filled only when pendingStock is set; otherwise they keep their
        // inflated text.
        if (pendingStock != null) {
            foreignLimitLabel.setText(pendingStock.getExchangeName());
            label52WeekHi.setText(pendingStock.getSector());
            label52WeekLo.setText(pendingStock.getIndustry2());

            labelDynamicHi.setText(pendingStock.getIsinCode());
            labelDynamicLo.setText(pendingStock.getListingDate());
        }

        LinearLayout layout_idss = (LinearLayout) tabsDetailView.findViewById(R.id.ll_idss);
        // The IDSS row is shown only when IDSS is enabled and only for an account code that
        // isNotKnownSymbol rejects; in every other case it is hidden.
        if (BrokerConfig.idssEnabled && !N2nUtil.isKnownSymbol(accountCode)) {
            layout_idss.setVisibility(View.VISIBLE);
            TextView type = (TextView) tabsDetailView.findViewById(R.id.tv_type);
            TextView vol = (TextView) tabsDetailView.findViewById(R.id.tv_idss_vol);
            TextView val = (TextView) tabsDetailView.findViewById(R.id.tv_idss_val);

            type.setText(stock.getDisplayName());
            // A zero open interest or settlement time leaves that label with its inflated text.
            if (pendingStock.getOpenInterest() != 0L)
                vol.setText(StockFormatter.formatVolumeByFlag(pendingStock.getOpenInterest()));
            if (pendingStock.getSettlementTime() != 0L)
                val.setText(StockFormatter.formatVolumeByFlag(pendingStock.getSettlementTime()));
        } else
            layout_idss.setVisibility(View.GONE);
    }

    /**
     * Binds the note page. It loads the saved note for the stock's display code, collapses the
     * header when the note field is touched, restores it after the keyboard closes, and saves
     * through the button.
     */
    private void bindNoteView(View stockNoteView) {
        noteEditText = (EditText) stockNoteView
                .findViewById(R.id.edtStockNote);
        saveNoteButton = (Button) stockNoteView
                .findViewById(R.id.btnSaveStockNote);

        stock.getDisplayName(true);
        noteEditText.setHint(getResources().getString(
                R.string.stock_note_hint));
        // getStockNote returns "" when no note is saved, so the field starts empty and shows the
        // hint.
        noteEditText.setText(getStockNote());

        if (getStockNote().length() > 0) {
            noteEditText.setText(getStockNote());
        }

        // Runs after every layout pass of the window. When the keyboard is hidden and the header
        // is gone, it flips isChartVisible, and it restores the panel only when the flag was false
        // before the flip.
        noteEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                noteEditText.getWindowVisibleDisplayFrame(r);

                // the visible frame reaches the bottom of the root view: the keyboard is hidden
                if (r.height() + r.top == noteEditText.getRootView().getHeight()) {
                    if ((headerView.getVisibility() == View.GONE)) {
                        if (!isChartVisible)
                            toggleSlidePanel();
                        isChartVisible = !isChartVisible;
                    }
                }
            }
        });

        // A touch-up on the note field collapses the header. Returning false lets the EditText
        // still handle the touch, take focus and open the keyboard.
        noteEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        if (headerView.getVisibility() == View.VISIBLE)
                            toggleSlidePanel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Errors while saving are printed and otherwise ignored.
        saveNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    saveStockNote();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Fills the header from stock after QuoteLoadTask. Field names differ from the views:
     * lastPriceLabel is the open label, closeLabel the high and bidText the low. changeLabel2 and
     * lacpLabel show the previous close, averageLabel the volume and turnoverText the value.
     * lowText is the stock name, changeLabel the last done price, changeText the change and
     * dividendLabel the change percent.
     */
    private void bindStockValues() {
        // currencyCode holds the exchange suffix of the symbol, which the formatters take as the
        // market.
        currencyCode = stock.getSymbol().substring(stock.getSymbol().lastIndexOf(".") + 1, stock.getSymbol().length());


        lastPriceLabel.setText(StockFormatter.formatPriceByMarket(stock.getOpen(), "-", currencyCode));
        changeLabel2.setText(StockFormatter.formatPriceByMarket(stock.getPrevClose(), "-", currencyCode));
        closeLabel.setText(StockFormatter.formatPriceByMarket(stock.getHigh(), "-", currencyCode));
        bidText.setText(StockFormatter.formatPriceByMarket(stock.getLow(), "-", currencyCode));
        lacpLabel.setText(StockFormatter.formatPriceByMarket(stock.getPrevClose(), "-", currencyCode));


        // With the alternate price row, the previous-close row is swapped for a row showing the
        // high.
        if (BrokerConfig.tradeOptions.isAlternatePriceRowEnabled()) {
            bidAskLayout.setVisibility(View.GONE);
            layoutRight.setVisibility(View.VISIBLE);
            highView.setText(StockFormatter.formatPriceByMarket(stock.getHigh(), "-", currencyCode));
        }

        if (BrokerConfig.tradeOptions.isShowVwapValue()) {
            contentLayout2.setVisibility(View.VISIBLE);
            float vwap = 0;
            // VWAP is turnover / volume, e.g. 1,500,000 / 1,000,000 = 1.5. It stays 0 when volume
            // is 0.
            if (stock.getVolume() != 0L) {
                vwap = (float) stock.getTurnover() / stock.getVolume();
            }
            vwapLabel.setText(StockFormatter.formatPriceByMarket(vwap, "-", currencyCode));
        }

        // With the lot unit, the volume is shown in lots, e.g. 25,000 / 100 = 250. A lot size of 0
        // shows 0, and a zero volume shows "-".
        if (stock.getVolume() != 0L) {
            int unitDivisor = 1;
            if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1)
                unitDivisor = stock.getUnitDivisor();

            if (unitDivisor != 0)
                averageLabel.setText(StockFormatter.formatCompactAmount(stock.getVolume() / unitDivisor, "-"));
            else
                averageLabel.setText(StockFormatter.formatCompactAmount(0L, "-"));
        } else {
            averageLabel.setText("-");
        }

        turnoverText.setText(StockFormatter.formatPriceByMarketDouble(stock.getTurnover(), "-", currencyCode));

        // On screens up to 400 × 800 px, names of 16 or more characters drop to 15 sp.
        if ((screenWidth <= 400) && (screenHeight <= 800)) {
            if (stock.getDisplayName(true).length() >= 16)
                lowText.setTextSize(15.0F);
        }
        lowText.setText(stock.getDisplayName(true));

        companyNameLabel.setText(stock.getName());

        if (stock.getChange() > 0) {
            arrowImage.setImageResource(R.drawable.arrow_up);
        } else if (stock.getChange() < 0) {
            arrowImage.setImageResource(R.drawable.arrow_down);
        } else {
            arrowImage.setImageDrawable(null);
        }

        changeLabel.setText(StockFormatter.formatPriceByMarket(stock.getPrice(), "-", currencyCode));

        changeText.setText(StockFormatter.formatSignedPriceByMarket(stock.getChange(), currencyCode));

        dividendLabel.setText(StockFormatter.formatSignedPercent(stock.getChangeRate()));

        // Rising and falling prices use the UpStatus and DownStatus background colours as the text
        // colour for the price, change and percent. No change uses the neutral text colour.
        int color = getResources().getColor(R.color.NoStatus_FgColor);

        if (stock.getChange() > 0)
            color = getResources().getColor(R.color.UpStatus_BgColor);
        else if (stock.getChange() < 0)
            color = getResources().getColor(R.color.DownStatus_BgColor);

        changeLabel.setTextColor(color);
        changeText.setTextColor(color);
        dividendLabel.setTextColor(color);

        // Screener ratings: getRank2() from 0 to 4 picks a star icon, and getDigits() of 1, 0 or
        // -1 picks a low, medium or high risk icon. Other values hide that icon. When both are
        // hidden, the blank layout replaces the rating layout.
        if (BrokerConfig.tradeOptions.isScreenerEnabled()) {
            ratingLayout.setVisibility(View.VISIBLE);

            int rank2 = stock.getRank2();
            int digits = stock.getDigits();
            boolean isRank2Visible = true;
            boolean isDigitsVisible = true;


            ReferenceData.debugLog("screener: " + stock.getCode() + ", star=" + stock.getRank2() + ", risk=" + stock.getDigits());
            switch (rank2) {
                case 1:
                    askTrendIconSmall.setImageResource(R.drawable.star1);
                    break;
                case 2:
                    askTrendIconSmall.setImageResource(R.drawable.star2);
                    break;
                case 3:
                    askTrendIconSmall.setImageResource(R.drawable.star3);
                    break;
                case 4:
                    askTrendIconSmall.setImageResource(R.drawable.star4);
                    break;
                case 0:
                    askTrendIconSmall.setImageResource(R.drawable.star0);
                    break;
                default:
                    askTrendIconSmall.setVisibility(View.GONE);
                    isRank2Visible = false;
                    break;
            }

            switch (digits) {
                case 1:
                    riskIcon.setImageResource(R.drawable.risk_low);
                    break;
                case 0:
                    riskIcon.setImageResource(R.drawable.risk_medium);
                    break;
                case -1:
                    riskIcon.setImageResource(R.drawable.risk_high);
                    break;
                default:
                    riskIcon.setVisibility(View.GONE);
                    isDigitsVisible = false;
                    break;
            }

            if (!isRank2Visible && !isDigitsVisible) {
                ratingLayout.setVisibility(View.GONE);
                emptyRatingLayout.setVisibility(View.VISIBLE);
            }
        }


        // The symbol is split on dots: the first part is the code and the second the exchange. The
        // exchange loses a trailing "D" when it is longer than one letter, e.g. "XYD" becomes
        // "XY".
        if (BrokerConfig.tradeOptions.iBillionaireEnabled) {
            String mCode = null;
            String[] r = stock.getSymbol().split("\\.");

            mCode = r[0];

            if (r[1].length() > 1 && r[1].toUpperCase().endsWith("D")) {
                r[1] = r[1].substring(0, r[1].length() - 1);
            }

            // For a configured exchange, the iBillionaire link is shown with redirect code
            // "code:exchange", e.g. "ABC:XY". Otherwise updateProgressLayout hides it.
            if (BrokerConfig.tradeOptions.getIBillionaireExchanges().contains(r[1])) {

                iBillionaireLayout.setVisibility(View.VISIBLE);
                emptyRatingLayout.setVisibility(View.GONE);
                redirectCode = mCode + ":" + r[1];

                // The research app package is looked up once per binding from this app's package
                // name and captured by the click handler.
                final String appPackage = BrokerConfig.researchNameByPackage.get(getApplicationContext().getPackageName());
                bidTrendIconSmall.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        ReferenceData.debugLog("StockActivity iBillionaire redirecting for stock: " + redirectCode);
                        // Either opens the in-app IBillionaireActivity or, when getApplicationInfo
                        // finds the external app, confirms and opens it. When the lookup throws,
                        // the install dialog is offered instead.
                        if (BrokerConfig.tradeOptions.isLinkIBWebview()) {


                            String exchange = N2nUtil.getAliasFor(stockCode.substring(stockCode.lastIndexOf(".") + 1, stockCode.length()));

                            Intent intent = new Intent();
                            intent.setClass(StockActivity.this, IBillionaireActivity.class);
                            intent.putExtra("INFO_TYPE", "INDIVIDUAL");
                            intent.putExtra("EXCHANGE_CODE", exchange);
                            intent.putExtra("SYMBOL_CODE", stock.getSymbol());
                            intent.putExtra("STOCK_CODE", stock.getCode());
                            intent.putExtra("LOT_SIZE", stock.getLotSize());
                            intent.putExtra("INSTRUMENT", stock.getInstrument());
                            intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isPayableWithCpf());
                            startActivity(intent);

                        } else {
                            try {
                                getPackageManager().getApplicationInfo(appPackage, 0);
                                confirmExternalApp(redirectCode);
                            } catch (Exception e) {
                                showInstallAppDialog(appPackage);
                            }
                        }

                    }
                });

            } else {
                updateProgressLayout();
            }
        } else {
            updateProgressLayout();
        }
    }

    /**
     * When the screener is enabled, both rating icons open the screener for the given stock.
     */
    private void bindRatingButtons(final StockDetail3 stock) {
        if (BrokerConfig.tradeOptions.isScreenerEnabled()) {
            askTrendIconSmall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openScreener(stock);
                }
            });
            riskIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openScreener(stock);
                }
            });
        }
    }

	private ImageView bidImageView;
	/**
	 * Rebuilds the whole time and sales table from tradeList (loadedItems, newest first) and wires
	 * pull-to-refresh: pulling the footer loads newer trades, pulling the header loads older ones.
	 * It runs on the UI thread from TimeSalesTask. A progress dialog left open by a pull is
	 * dismissed first.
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
			// symbolArray[1] is the exchange, used for price formatting and to choose the side
			// colours.
			String[] symbolArray = stock.getSymbol().split("\\.");
			stock.getTimestamp();
			layoutInflater = getLayoutInflater();
			
			LinearLayout refreshViewContainer = (LinearLayout)rootView.findViewById(R.id.timesalesRefreshView);
			View refreshView = layoutInflater.inflate(R.layout.pull_to_refresh_timesales, null);
			refreshView.setPadding(0, -20, 0, 0);
			// A new refresh header is inflated on each call but added only when the container is
			// empty.
			if (refreshViewContainer.getChildCount() == 0) refreshViewContainer.addView(refreshView);
			// These views are found through the activity, so the time and sales page must be
			// attached to the pager when this runs.
			scrollView= (ScrollView)findViewById(R.id.s_ScrollView);
			timeSalesPullToRefresh =(TimeSalesPullToRefresh)findViewById(R.id.s_RefreshableView);
			timeSalesPullToRefresh.footerView = findViewById(R.id.s_RefreshFooter);
			timeSalesPullToRefresh.bottomArrowImage=(ImageView)findViewById(R.id.s_bottom_arrowImageView);
			timeSalesPullToRefresh.bottomProgressBar = (ProgressBar) findViewById(R.id.s_bottom_progressBar);
			timeSalesPullToRefresh.scrollView=this.scrollView;
			timeSalesPullToRefresh.tryRefreshText = (TextView)findViewById(R.id.s_tryrefresh_footer_text);
		    final LinearLayout tapToRefreshLayout = (LinearLayout) rootView.findViewById(R.id.tapToRefresh);
		    tableLayout2 = (TableLayout) rootView.findViewById(R.id.salesTable);
			
			tableLayout2.removeAllViews();
			
			TextView txtBBHTitle = (TextView)rootView.findViewById(R.id.txtBBHTitle);
			TextView txtSBHTitle = (TextView)rootView.findViewById(R.id.txtSBHTitle);
			if(isLoading){
				txtBBHTitle.setVisibility(View.VISIBLE);
				txtSBHTitle.setVisibility(View.VISIBLE);
			}else{
				txtBBHTitle.setVisibility(View.GONE);
				txtSBHTitle.setVisibility(View.GONE);
	       }
			TextView txtBuyerDFTitle = (TextView)rootView.findViewById(R.id.txtBuyerDFTitle);
			TextView txtSellerDFTitle = (TextView)rootView.findViewById(R.id.txtSellerDFTitle);
			if(BrokerConfig.tradeOptions.isShowBuySellBH()){
				txtBuyerDFTitle.setVisibility(View.VISIBLE);
				txtSellerDFTitle.setVisibility(View.VISIBLE);
			}else{
				txtBuyerDFTitle.setVisibility(View.GONE);
				txtSellerDFTitle.setVisibility(View.GONE);
	       }
			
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
	      		
	      		// Side codes are normalised in place (M/m to b, N/n to s, O/o to -), so the change
	      		// remains in loadedItems for later redraws.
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
	      		// Side letters are shown only for Chinese ("ch" or "zh") and English; other
	      		// languages leave the indicator empty.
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
	      		
	      		// On the default exchange, buys are green, sells red and others gold. Elsewhere,
	      		// sells are green, others black, and red goes to the side matching the first
	      		// character of stock_activity_symbol_b.
	      		if(symbolArray[1].equals(BrokerConfig.defaultExchange)){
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
	      		((TextView) v.findViewById(R.id.volumeLabel)).setText(StockFormatter.formatCompactAmount(trade.getVolume(BrokerConfig.tradeOptions.getDefaultViewQtyUnit(), stock.getUnitDivisor()), "0"));
	      		
	      		//BBH and SBH
	      		if(isLoading){
	      			// Detailed parse only: the BBH column shows getCode() and the SBH column
	      			// getNote().
	      			TextView bBHLabel = ((TextView) v.findViewById(R.id.BBHLabel));
	      			bBHLabel.setVisibility(View.VISIBLE);
	      			bBHLabel.setText(trade.getCode());
	      			TextView sBHLabel = ((TextView) v.findViewById(R.id.SBHLabel));
	      			sBHLabel.setVisibility(View.VISIBLE);
	      			sBHLabel.setText(trade.getNote());
	      		}
				
				//Buyer DF Label
				if(BrokerConfig.tradeOptions.isShowBuySellBH()){
					// Buyer and seller flags are shown as characters, red when 'F' and green
					// otherwise.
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
			
			// The listener is replaced on each rebuild, but only after a fetch that reached the
			// server. A skipped window (end before start) leaves the earlier listener in place.
			if (pullToRefreshEnabled)
			{
				timeSalesPullToRefresh.setRefreshListener(new TimeSalesPullToRefresh.RefreshListener() {					
					@Override
					public void onRefresh()
					{						
						// State 4: the footer was pulled far enough to load newer trades
						if (refreshRequested && timeSalesPullToRefresh.bottomState == 4) 
						{
							// The idle timer is restarted, unless the idle dialog is already up,
							// so a user-started load is not cut off as inactivity.
							if(idleTimer!=null && !idleDialogShowing){
								idleTimer.resetTimeout();
							}
							// Newer trades: a progress dialog opens here. It is dismissed at the
							// start of the next populateTimeSales, or by TimeSalesTask on error.
							progressDialog = ProgressDialog.show(refreshViewContainer.getContext(), "", 
									getResources().getString(R.string.dialog_progress_loading));
							loadTask2 = new TimeSalesTask(FetchDirection.NEW);
							loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View [] {rootView}); 
							timeSalesPullToRefresh.completeRefresh();						
						}
						// State 4: the header was pulled far enough to load older trades
						if (timeSalesPullToRefresh.topState == 4) 
						{
							if(idleTimer!=null && !idleDialogShowing){
								idleTimer.resetTimeout();
							}
							progressDialog = ProgressDialog.show(refreshViewContainer.getContext(), "", 
									getResources().getString(R.string.dialog_progress_loading));
							loadTask2 = new TimeSalesTask(FetchDirection.OLD);
							loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View [] {rootView});
							timeSalesPullToRefresh.completeRefresh();	
							// Older trades are appended at the end of the list; the scroll to the
							// bottom is queued on the scroll view.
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
			
			// With no trades, a tap area appears that starts a NEW fetch and shows the page's
			// progress bar.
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
						loadTask2 = new TimeSalesTask(FetchDirection.NEW);
						loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View [] {rootView});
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
            	tableLayout2.destroyDrawingCache();            
            }
		}
	}

	// Method to update stock quote
		private void updateStockQuote(List<StockQuote> stockQuoteList) {
			// Applies a streamed quote for the current symbol; only the first list entry is read.
			// A price or timestamp change flashes the last done label for 1500 ms. The volume,
			// turnover, high and low labels are written only when their values differ.
			try{
				StockQuote stockQuote = stockQuoteList.get(0);

				if (stockQuote.getSymbol().equals(this.stock.getSymbol())) {
					// matches(stock) gates the field updates. The depth reload and the rank check
					// below run for any quote with this symbol.
					if (stockQuote.matches(stock)) {

						if (stockQuote.getPrice() != stock.getPrice() || stockQuote.getTimestamp() != stock.getTimestamp()) {
							// change is the new price minus the old, e.g. 1.52 − 1.50 = +0.02
							// flashes the up colours. A timestamp-only update with an unchanged
							// price flashes the DiffTtl colours when the volume also differs;
							// volume is not yet updated at this point.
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
						        	// After the flash, the text colour follows the sign of
						        	// stockQuote.getChange() rather than the tick computed above.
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


						// The volume label shows lots when the unit setting is 1, e.g. 25,000 /
						// 100 = 250. A lot size of 0 shows 0.
						if (stockQuote.getVolume() != stock.getVolume()) {
							stock.setVolume(stockQuote.getVolume());
							int unitVariable =1 ;
							//Calculate based on Unit Divisor and if trading by Order or Price 
							if(BrokerConfig.tradeOptions.getDefaultViewQtyUnit()==1)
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
											
					// While the depth page is selected, each quote for this symbol also starts a
					// market depth refetch for page 2.
					if (autoRotate)
					{
						chartTask = new ChartTask();
						chartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View[] {tabViews.get(2)});
					}
				        // counterA takes the streamed rank, and counterC holds the count of the
				        // newest loaded trade. A larger rank means newer trades exist, e.g. 1250
				        // against 1240 sets refreshRequested.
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
		 * Saves the note in the STOCK_NOTE preference as a Gson map keyed by display code,
		 * replacing any earlier note for that stock. A blank note only shows a toast. getStockNote
		 * reads the stored JSON back.
		 */
		private void saveStockNote() {
			String stockName;
			String stockMemo;

			if (noteEditText.getText().toString().trim().length() > 0) {
				stockName = stock.getDisplayCode(true);

				stockMemo = noteEditText.getText().toString().trim();
				// The timestamp uses the default locale and a 12-hour clock with AM/PM.
				String timeStamp = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(Calendar.getInstance().getTime());

				StockNote stocknote = new StockNote(stockName, stockMemo, timeStamp, stock.getSymbol());

				// An existing map is parsed, extended and rewritten in full, so notes for other
				// stocks are kept.
				String stockNotesValue = AppPreferences.getInstance().getString("STOCK_NOTE", null);
				if (stockNotesValue == null) {
					HashMap<String, StockNote> map = new HashMap<String, StockNote>();
					map.put(stockName, stocknote);
					String json = new Gson().toJson(map);
					AppPreferences.getInstance().putString( "STOCK_NOTE", json);
				} else {
					Type type = new TypeToken<HashMap<String, StockNote>>() {}.getType();
					HashMap<String, StockNote> map = new Gson().fromJson(stockNotesValue, type);

					map.put(stockName, stocknote);
					String json = new Gson().toJson(map);
					AppPreferences.getInstance().putString( "STOCK_NOTE", json);
				}
				
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				// Hide the keyboard and close the note panel when the header is hidden
				if(headerView.getVisibility() == View.GONE)
				{
					// With the header collapsed, isChartVisible is cleared, the keyboard is hidden
					// and the panel restored.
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

    private View footerView;
    private List<TextView> tabLabels;
    private ImageView extraTabDot;
    private StockDetail3 previousStockDetail;
    private RelativeLayout chartContainer;
    private WebView chartWebView;
    private TextView subtitleText;
    private List<TextView> depthLabels;
    private TextView priceText;
    private TextView statusText;
    private StockNewsTask addToWatchlistTask;
    /**
     * Resets dots 1 to 5 and 8 to red, marks the given dot white, and hides the refresh and
     * orientation icons. Indexes 5 and 6 then show the refresh icon bound to reload that page, and
     * index 3 shows the orientation icon.
     */
    private void highlightPagerDot(ImageView currentPager, int index) {
        pagerDot1.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot2.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot3.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot4.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot5.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot8.setImageResource(R.drawable.bottom_bar_red_dot);
        refreshImage.setVisibility(View.GONE);
        askTrendIcon.setVisibility(View.GONE);

        // The extra tab dot is reset when the fundamentals page exists or the extra tab is
        // enabled.
        if (isLandscape || BrokerConfig.tradeOptions.isExtraTabEnabled()) {
            extraTabDot.setVisibility(View.VISIBLE);
            extraTabDot.setImageResource(R.drawable.bottom_bar_red_dot);
        }

        if (isLandscape && BrokerConfig.tradeOptions.isExtraTabEnabled()) {
            askTrendIconSmall.setVisibility(View.VISIBLE);
            askTrendIconSmall.setImageResource(R.drawable.bottom_bar_red_dot);
        }

        currentPager.setImageResource(R.drawable.bottom_bar_white_dot);

        // tab 5: business done, tab 6: news, tab 3: stock detail
        if(index == 5) {
            // The click starts a new BusinessDoneTask for page 5.
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    businessDoneTask = new BusinessDoneTask();
                    businessDoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(5));
                }
            });
        } else
        if(index == 6) {
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the archive loader is enabled, the code before the first dot is passed
                    // through chartUrl, which NewsLoadTask reads. Otherwise the latest news are
                    // refetched.
                    if(BrokerConfig.tradeOptions.isNewsLoadEnabled()) {
                        String _stockCode = stockCode.split("\\.")[0];
                        chartUrl = _stockCode;
                        new NewsLoadTask().execute(tabViews.get(6));
                    } else {
                        addToWatchlistTask = new StockNewsTask();
                        addToWatchlistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(6));
                    }
                }
            });
        } else if(index == 3) {
            askTrendIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Warns once before leaving the app. Accepting sets BrokerConfig.isCacheValid, after which
     * calls go straight to openExternalApp.
     */
    private void confirmExternalApp(final String stockCode) {
        if (!BrokerConfig.isCacheValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(StockActivity.this);
            String warningMessage = getResources().getString(R.string.open_external_app_warning);
            builder.setMessage(warningMessage);

            builder.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    BrokerConfig.isCacheValid = true;
                    openExternalApp(stockCode);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else
            openExternalApp(stockCode);
    }

    /**
     * Lists the user's watchlist names. Picking one records the item and runs AddStockCheckTask
     * with two arrays: all names, and the chosen name alone.
     */
    private void showWatchlistPicker(final String[] watchlistGroups) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(StockActivity.this);
            builder.setTitle(getResources().getString(R.string.longclick_add_watchlist));

            builder.setItems(watchlistGroups, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (idleTimer != null) {
                        if (!idleDialogShowing)
                            idleTimer.resetTimeout();
                    }
                    // Indexes match because the names were built from watchlistItems in the same
                    // order.
                    selectedWatchlistItem = watchlistItems.get(item);
                    String[] selectedWatchlist = {watchlistGroups[item]};

                    List<String[]> params = new ArrayList<String[]>();
                    params.add(watchlistGroups);
                    params.add(selectedWatchlist);

                    new AddStockCheckTask().execute(params);

                    dialog.dismiss();
                }

            });
            AlertDialog alert = builder.create();

            if(!isFinishing()) alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openExternalApp(String stockCode) {
        String appName = BrokerConfig.researchNameByPackage.get(getApplicationContext().getPackageName());
        try {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appName + "://stock/" + stockCode));
            startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.feature_not_available) + appName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the stock to the screener with the exchange alias from N2nUtil.getAliasFor.
     */
    private void openScreener(StockDetail3 stock) {
        String shareCode = stockCode;
        String exchangeCode = shareCode.substring(shareCode.lastIndexOf(".") + 1, stockCode.length());
        exchangeCode = N2nUtil.getAliasFor(exchangeCode);

        Intent intent = new Intent(StockActivity.this, TheScreenerActivity.class);

        intent.putExtra("INFO_TYPE", "INDIVIDUAL");
        intent.putExtra("EXCHANGE_CODE", exchangeCode);
        intent.putExtra("SYMBOL_CODE", stock.getSymbol());
        intent.putExtra("STOCK_CODE", stock.getCode());
        intent.putExtra("LOT_SIZE", stock.getLotSize());
        intent.putExtra("INSTRUMENT", stock.getInstrument());
        intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isHalted());

        startActivity(intent);
    }

    /**
     * Runs on AddToWatchlistTask's background thread. A ServiceException stops the portfolio,
     * polling and login quote threads, sets finishRequested and is rethrown. Other failures are
     * rethrown as they are, through rethrowUnchecked, since the method declares no checked
     * exceptions.
     */
    private void addToWatchlist(String groupCode, String groupName, String stockCode) {
        try {
            String atpUserParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);

            Map<String, Object> paramMap = new HashMap<String, Object>();
            // With AES encryption, the encryption key replaces the plain user parameter.
            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                paramMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                paramMap.put("USERPARAM", atpUserParam);
            }

            paramMap.put("SENDER_CODE", senderCode);
            paramMap.put("FAVORATE_ID", groupCode);

            // Splits at the last dot: "ABC.XYD" gives symbol "ABC" and exchange "XYD", trimmed
            // below to "XY". Without a dot, the account's market code is the exchange.
            String exchange = ((StockApplication) getApplication()).getCurrentAccount().getMarketCode();
            String symbolCode = "";
            int dotLoc = stockCode.lastIndexOf(".");
            if (dotLoc != -1) {
                symbolCode = stockCode.substring(0, dotLoc);
                exchange = stockCode.substring(dotLoc + 1, stockCode.length());
            } else
                symbolCode = stockCode;

            if (exchange.length() > 1 && exchange.toUpperCase().endsWith("D"))
                exchange = exchange.substring(0, exchange.length() - 1);

            paramMap.put("SYMBOL_CODE", symbolCode);
            paramMap.put("EXCHANGE_CODE", exchange);

            try {
                // The first call plus up to maxRetries retries, e.g. maxRetries 3 allows four
                // attempts. A final failure throws error 1020.
                boolean success = AtpConnectUtil.addFavoriteStock(paramMap);
                while (retryCount < BrokerConfig.maxRetries && !success) {
                    retryCount++;
                    success = AtpConnectUtil.addFavoriteStock(paramMap);
                }
                retryCount = 0;
                if (!success)
                    throw new Exception("ERROR_1020-Fail To Add Selected Stock Into Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
            } catch (ServiceException e) {
                finishRequested = true;
                if (loadedListener != null) {
                    loadedListener.requestStop();
                }
                if (dataFeed != null) {
                    dataFeed.stopPolling();
                }
                BackgroundTaskThread quoteThread = LoginActivity.quoteThread;
                if (quoteThread != null) {
                    quoteThread.requestStop();
                }
                throw e;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Stores the history flag in chartDuration2 and starts ChartLoadTask. It must run on the UI
     * thread, because executeOnExecutor and the task's onPreExecute touch views there.
     */
    private void loadChart(Map<String, Object> chartParams, int chartDuration) {
        chartDuration2 = chartDuration;
        chartTask2 = new ChartLoadTask();
        chartTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Map[]{chartParams});
    }

    /**
     * Called from StockChartTask's background thread: the chart load is started on the UI thread,
     * since ChartLoadTask shows its progress views before it runs.
     */
    private void loadChartData(final Map<String, Object> chartParams, final int chartDuration) {
        runOnUiThread(new Runnable() {
            public void run() {
                loadChart(chartParams, chartDuration);
            }
        });
    }

    /**
     * Lets a checked exception leave a method without a throws clause; callers catch Exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable leaves unchanged; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Sums the quantity from the top of the book down to the tapped price, stopping at the first
     * level outside it. Type 0 uses getRate and getTimestamp and keeps levels at or above the
     * price. Type 1 uses getAveragePrice and getVolume and keeps levels at or below it. Special
     * low prices always count. E.g. bids 1.50×100, 1.49×200 and 1.48×300 tapped at 1.49 give
     * "300".
     */
    private String sumQuantities(List<TradeStatistics> stats, String priceString, int type) {
        if (priceString == null)
            return "0";

        try {
            long sum = 0;
            boolean isAtMarket = false;
            float comparisonPrice = 0;
            // Thousands separators are removed before parsing. Text that is neither a number nor
            // "MP"/"MO" throws, and the catch returns "0".
            priceString = priceString.replaceAll(",", "").trim();

            if (priceString.equalsIgnoreCase("MP")
                    || priceString.equalsIgnoreCase("MO"))
                isAtMarket = true;
            else
                comparisonPrice = Float.parseFloat(priceString);

            // at market only the first level counts; otherwise stop at the first level past the price
            for (Iterator<TradeStatistics> i = stats.iterator(); i.hasNext(); ) {
                TradeStatistics stat = i.next();
                float price = type == 0 ? stat.getRate() : stat.getAveragePrice();
                long qty = type == 0 ? stat.getTimestamp() : stat.getVolume();

                if (isAtMarket) {
                    sum = qty;
                    break;
                }

                // && binds tighter than ||, so this reads as (type 1 and the ask test) or (type 0
                // and the bid test).
                if ((type == 1) && (price <= comparisonPrice || BrokerConfig.isSpecialValueLow(price))
                        || (type == 0) && (price >= comparisonPrice || BrokerConfig.isSpecialValueLow(price)))
                    sum += qty;
                else
                    break;
            }
            return String.valueOf(sum);


        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Builds the interactive chart URL from the configured server and the code.exchange in
     * SYMBOL_CODE, dropping a trailing "D" from the exchange. Duration 999 adds the non-stock
     * history mode and 0 adds mode=d. Any other value needs CHART_DURATION, e.g. 2 with 90 appends
     * "&mode=h&amount=90".
     */
    public static String buildChartUrl(Map<String, Object> chartDownloadMap, int chartDuration) {

        // SYMBOL_CODE must contain a dot, since index 1 of the split is read.
        String symbolCode = chartDownloadMap.get("SYMBOL_CODE").toString();
        String[] symbolCodeSelect = symbolCode.split("\\.");
        String stockCode = symbolCodeSelect[0];
        String market = symbolCodeSelect[1];

        if (market.endsWith("D")) {
            market = market.substring(0, market.length() - 1);
        }

        String url = null;

        ReferenceData.debugLog("getInteractiveChartURL: mChartDuration=" + chartDuration + ", symbolCode=" + symbolCode);

        url = BrokerConfig.tradeOptions.getNewChartServer() + "code=" + stockCode
                + "&exchg=" + market
                + "&color=w&view=m";

        if (chartDuration == 999) {
            url += "&isstock=N&mode=h";
        } else if (chartDuration == 0) {
            url += "&mode=d";
        } else {
            url += "&mode=h&amount=" + ((Integer) chartDownloadMap.get("CHART_DURATION")).intValue();
        }
        ReferenceData.debugLog("getInteractiveChartURL:" + url);

        return url;
    }

    /**
     * Returns the note saved under the stock's display code, or "" when none is stored or the JSON
     * cannot be parsed.
     */
    private String getStockNote() {
        String stockCode = stock.getDisplayCode(true);
        StockNote note;
        String noteString = "";
        try {
            String notesString = AppPreferences.getInstance().getString("STOCK_NOTE", null);
            if (notesString != null) {
                Type type = new TypeToken<HashMap<String, StockNote>>() {
                }.getType();
                Map<String, StockNote> notesFromPref = new Gson().fromJson(notesString, type);

                if ((note = notesFromPref.get(stockCode)) != null)
                    noteString = note.getNote();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return noteString;
    }

    /**
     * Runs on AddStockCheckTask's background thread and returns the symbol codes in the watchlist
     * with id code. Retries and session handling match addToWatchlist, with error 1021 after the
     * last failed attempt.
     */
    private String[] fetchWatchlistDetails(String code) {
        try {
            String atpUserParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);

            Map<String, Object> paramMap = new HashMap<String, Object>();

            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                paramMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                paramMap.put("USERPARAM", atpUserParam);
            }

            paramMap.put("SENDER_CODE", senderCode);
            paramMap.put("FAVORATE_ID", code);
            String response = null;
            try {
                response = AtpConnectUtil.getFavListStockCode(paramMap);
                while (retryCount < BrokerConfig.maxRetries && response == null) {
                    retryCount++;
                    response = AtpConnectUtil.getFavListStockCode(paramMap);
                }
                retryCount = 0;
                if (response == null) {
                    throw new Exception("ERROR_1021-Fail To Retrieve Watchlist Details.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            } catch (ServiceException e) {
                finishRequested = true;
                if (loadedListener != null) {
                    loadedListener.requestStop();
                }
                if (dataFeed != null) {
                    dataFeed.stopPolling();
                }
                BackgroundTaskThread quoteThread = LoginActivity.quoteThread;
                if (quoteThread != null) {
                    quoteThread.requestStop();
                }
                throw e;
            } catch (Exception e) {
                throw e;
            }
            // Data parsing
            return StockResponseParser.parseSymbolCodes(response);
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Collapsing hides the header and footer and scales the container from chartScale to full
     * height. Expanding shows the footer, scales back down, and makes the header visible only when
     * the 200 ms animation ends. Both animations pivot on the parent's bottom edge.
     */
    private void toggleSlidePanel() {
        if (headerView.getVisibility() == View.VISIBLE) {
            headerView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);

            isChartVisible = true;

            ScaleAnimation scale = new ScaleAnimation(1f, 1f, chartScale, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
            scale.setDuration(200); // animation duration in milliseconds
            containerLayout.startAnimation(scale);
        } else {

            footerView.setVisibility(View.VISIBLE);

            ScaleAnimation scale = new ScaleAnimation(1f, 1f, 1f, chartScale, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
            scale.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    headerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            scale.setDuration(200); // animation duration in milliseconds
            containerLayout.startAnimation(scale);

        }

    }

    /**
     * Hides the iBillionaire link and shows the blank rating layout unless that layout is
     * configured hidden.
     */
    private void updateProgressLayout() {
        iBillionaireLayout.setVisibility(View.GONE);

        if (!BrokerConfig.tradeOptions.isEmptyRatingHidden()) {
            emptyRatingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when any of bits 0 to 5 of the map's flag string for value is set. A missing key or any
     * exception gives false.
     */
    private boolean containsFlag(Map<String, String> informationMap, String value) {
        try {
            String byteString = informationMap.get(value);
            if (byteString != null) {
                for (int i = 0; i < 6; i++)
                    if (N2nUtil.isBitSet(byteString, i))
                        return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

	private StockRefreshTask dataLoadTask;
	private TextView headerText;
	private List<TextView> quoteLabels;
	private LinearLayout elasticNewsTitleLayout;
	private StockChartTask dialogTask;
	private ChartLoadTask chartTask2;
	private TimeSalesTask loadTask2;
	private QuoteLoadTask stockLoadTask;
	/**
	 * Rebuilds the business done table with one row per entry: price, buy and sell volume with
	 * their share of the net volume, total volume and total value. Prices are coloured against the
	 * previous close: red below, green above, black when equal.
	 */
	private void populateBusinessDone(View v, List<VolumeStats> volumeStatsList) {
		if(v == null) return;

		TableLayout doneTable = null;
		try {
			LinearLayout doneLayout = (LinearLayout)(v.findViewById(R.id.noRecords));
			doneTable = (TableLayout)(v.findViewById(R.id.doneTable));
			doneTable.removeAllViews();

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
				tableRow.setId(rowCount);
				tableRow.setLayoutParams(new TableLayout.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));
				tableRow.setWeightSum(1f);

				View businessDoneView = getLayoutInflater().inflate(R.layout.businessdone_row, null);

				// Price
				TextView priceLabel = businessDoneView.findViewById(R.id.priceLabel);
				priceLabel.setText(StockFormatter.formatFloat(volumeStats.getRatio()));
				if(volumeStats.getRatio() < stock.getPrevClose()) {
					priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
				}
				else if(volumeStats.getRatio() > stock.getPrevClose()) {
					priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
				}
				else {
					priceLabel.setTextColor(Color.BLACK);
				}
				priceViews.add(priceLabel);

				long buyVolume;

				TextView buyVolumeLabel = businessDoneView.findViewById(R.id.bVolLabel);
				// Volumes are requested in the configured unit with the lot size, so lots or units
				// match the rest of the page.
				buyVolume = volumeStats.getBuyVolume(BrokerConfig.tradeOptions.getDefaultViewQtyUnit(), stock.getUnitDivisor());
				buyVolumeLabel.setText(StockFormatter.formatCompactAmount(buyVolume, "0"));
				buyVolumeViews.add(buyVolumeLabel);

				TextView buyVolumePercentLabel = businessDoneView.findViewById(R.id.bVolPercentLabel);
				long totalVolume = volumeStats.getNetVolume(BrokerConfig.tradeOptions.getDefaultViewQtyUnit(), stock.getUnitDivisor());

				// share of the buy volume in the total volume, in percent
				double buyVolumePercent = ((double)buyVolume / (double)totalVolume) * 100;

				// E.g. a buy of 3,000 in a net 4,000 gives 75. A net volume of 0 makes the double
				// division give NaN or infinity, which is passed to the formatter.
				buyVolumePercentLabel.setText(StockFormatter.formatPercentage(buyVolumePercent));
				buyVolumePercentViews.add(buyVolumePercentLabel);

				TextView sellVolumeLabel = businessDoneView.findViewById(R.id.sVolLabel);
				long sellVolume = volumeStats.getSellVolume(BrokerConfig.tradeOptions.getDefaultViewQtyUnit(), stock.getUnitDivisor());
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
				// The total value column is filled from getTotalVolume().
				totalValueLabel.setText(StockFormatter.formatVolumeByFlag(volumeStats.getTotalVolume()));
				totalValueViews.add(totalValueLabel);

				tableRow.addView(businessDoneView);
				doneTable.addView(tableRow,
						new TableLayout.LayoutParams(
								TableLayout.LayoutParams.FILL_PARENT,
								TableLayout.LayoutParams.WRAP_CONTENT));

				rowCount++;
			}

			// The no-records layout is shown for an empty list; this method does not hide it when
			// a later load has rows.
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
	 * Switches the news page to its list layout and fills it from parsed announcements, with a
	 * no-news or no-research message when empty. The news and research tab headers swap
	 * companyCode and reload the same page through HistoryLoadTask.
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
			// The empty-list message depends on which source companyCode holds at this moment.
			if(companyCode.equalsIgnoreCase(BrokerConfig.tradeOptions.getNewsSource())) {
				noNewsLabel.setText(getResources().getString(R.string.stock_no_news));
			} else {
				noNewsLabel.setText(getResources().getString(R.string.stock_no_research));
			}
		}

		// Item clicks pass getImageUrl() as NEWS_SOURCE and getUrl() as NEWS_ID.
		elasticNewsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Announcement announcement = announcements.get(position);
				Intent intent = new Intent();
				intent.setClass(StockActivity.this, ElasticNewsDetailsActivity.class);
				intent.putExtra("NEWS_SOURCE", announcement.getImageUrl());
				intent.putExtra("NEWS_ID", announcement.getUrl());
				startActivity(intent);
			}
		});

		// The tab listeners are rebound on each call, and each click starts a fresh
		// HistoryLoadTask for the same page view.
		headerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				headerText.setBackgroundResource(R.drawable.rounded_edge);
				researchTabView.setBackgroundResource(0);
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
				companyCode = BrokerConfig.tradeOptions.getResearchReportSource();
				elasticNewsListView.setVisibility(View.GONE);
				HistoryLoadTask researchLoadTaskTask = new HistoryLoadTask();
				researchLoadTaskTask.execute(newsView);
			}
		});
	}

	/**
	 * Sets the layout and inflates the pages; the data loads start in onResume. Any failure here
	 * finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// With localization on, the activity listens for locale changes and loads the saved
			// language before the layout is inflated.
			if(BrokerConfig.tradeOptions.isEnableLocalization()) {
				localeManager.addListener(this);
				loadLanguage();
			}

			setContentView(R.layout.stock_info);

			titleText.setText(getResources().getString(R.string.stock_info_module_title));
			iconImage.setImageResource(R.drawable.menuicon_stockinfo);

			prefs.getString("USER_NAME", "");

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
				idleTimer.resetTimeout();
			}

			// Back closes the menu if it is open; otherwise it finishes the activity.
			if(menuManager.isShowing()) {
				menuManager.dismiss();
			}
			else {
				finish();
			}
			return true;	// always eat it!
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds the pages only when RESTART_ACTIVITY is set; other new intents are ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);

			if(intent.getBooleanExtra("RESTART_ACTIVITY", false)) {
				setupStockView(intent);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the shared threads, remembers the current page, closes the menu and the loading
	 * dialog, and cancels the tasks held in fields. A cancelled task runs onCancelled instead of
	 * onPostExecute.
	 */
	@Override
	protected void onPause() {
		try {
			super.onPause();

			if(loadedListener != null) {
				loadedListener.pause();
			}

			if(viewPager != null) {
				// Saved so that onResume's QuoteLoadTask reopens this page when it rebuilds the
				// pager.
				initialPage = viewPager.getCurrentItem();
			}
		
			if(menuManager.isShowing()) {
				menuManager.dismiss();
			}

			if(dataFeed != null) {
				dataFeed.pause();
			}
			
			if(loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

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

	/**
	 * Makes sure a PollingThread exists and is listening, unpauses the idle timer, resets the
	 * header labels to placeholders and starts QuoteLoadTask. That task finishes the setup and
	 * builds the pager.
	 */
	@Override
	public void onResume() {
		ReferenceData.debugLog("onResume()");

		try {
			super.onResume();

			stockApplication = (StockApplication)getApplication();

			// The current account; its market code becomes accountCode, which bindStockDetail
			// tests for the IDSS row.
			stockDetail = stockApplication.getCurrentAccount();

			accountCode = stockDetail.getMarketCode();

			dataFeed = ((StockApplication)getApplication()).getRefreshThread();

			if(dataFeed == null) {
				// While logging out, finish is called but execution
				// continues. The code after this point still dereferences the null dataFeed and
				// ends in the catch block below.
				if(BrokerConfig.loggingOut) {
					finish();
				}
				else {
					dataFeed = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
					if(BrokerConfig.tradeOptions.isAesEncryption()) {
						dataFeed.setUserParamBytes(BrokerConfig.encryptionKey);
					}
					dataFeed.start();
					((StockApplication) getApplication()).setRefreshThread(dataFeed);
				}
			}
			else {
				// A paused feed gets this listener before it resumes polling.
				if(dataFeed.isPaused()) {
					dataFeed.setListener(this);
					dataFeed.resumePolling();
				}
			}

			dataFeed.setListener(this);

			appContext = this;

			if(idleTimer != null && idleTimer.isPaused()) {
				idleTimer.unpause(false);
			}

			BrokerConfig.isPriceVisible = true;

			// The header views are looked up again on each resume.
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
			
			// Placeholders stay until QuoteLoadTask binds the real values.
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

			// A fresh dialog is created on each resume and shared by the tasks started afterwards.
			loadingDialog = new ProgressDialog(this);

			stockLoadTask = new QuoteLoadTask();
			stockLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Posts the quote list to quoteHandler, so updateStockQuote runs on the main thread.
	 */
	@Override
	public void onPortfolio(List<StockQuote> updatedQuotes) {
		Message msg = quoteHandler.obtainMessage();
		msg.obj = updatedQuotes;
		quoteHandler.sendMessage(msg);
	}

	/**
	 * Posts the result list to newsHandler, which checks the session status on the main thread.
	 */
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

	/**
	 * Forces the soft keyboard open for the add request.
	 */
	@Override
	public void onAddRequested() {
		InputMethodManager inputManager =
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Recreates the activity so its resources and text reload for the new locale.
	 */
	@Override
	public void onLocaleChanged(Locale newLocale) {
		recreate();
	}

	/**
	 * The orientation listener is disabled when the activity stops; onPageSelected enables it
	 * again on the chart page.
	 */
	@Override
	public void onStop() {
		try {
			super.onStop();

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
		// E.g. a 1920 px screen with a 400 px header and an 80 px footer gives (1920 − 400 − 80) /
		// 1920 = 0.75.
		chartScale = (float)(metrics.heightPixels - headerView.getHeight() - footerView.getHeight()) / (float)metrics.heightPixels;
	}

	private TextView titleLabel;
	private int fundamentalsPeriod;
	private String displaySymbol;
	private boolean chartOpened;
	private TextView symbolLabel;
	private int pagerId;
	private int newsIndex;
	private ImageView statusIcon;
	private LinearLayout detailLayout;
	private LinearLayout noteLayout;
	private TextView lastUpdateLabel;
	private ImageView watchIcon;
	private boolean hasPagerId;
	/**
	 * Reads SYMBOL_CODE and an optional STOCK_PAGER_ID, decides which pages exist, inflates them
	 * into tabViews, and wires the trade, watchlist, call and orientation controls. It loads no
	 * data; QuoteLoadTask builds the pager later. Exceptions are printed and passed on.
	 */
	public void setupStockView(Intent intent) {
		try {
			headerView = (View)findViewById(R.id.viewStockInfo);
	        footerView = (View)findViewById(R.id.viewPagerIndicator);			
	        List<String> pendingSymbolList = ReferenceData.getPendingNames();

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				stockCode = bundle.getString("SYMBOL_CODE");
				// Once any intent carried STOCK_PAGER_ID, hasPagerId stays set for later calls.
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
	        
	        // baseSymbol is the exchange suffix, e.g. "ABC.XY" gives "XY". A code without a dot
	        // gives the whole code.
	        baseSymbol = stockCode.substring((stockCode.lastIndexOf(".")) + 1, stockCode.length());
	        displaySymbol = baseSymbol;

	        List<StockDetail2> tickerList = ((StockApplication)getApplication()).getTickerList();
	        Iterator<StockDetail2> iterator = tickerList.iterator();
	        
	        StockDetail2 pendingItem = null;
	        
	        // Finds the ticker entry whose market code or stock name equals the suffix, and
	        // displaySymbol becomes that entry's stock name. Without a match, pendingItem stays
	        // null, which hides the trade button below.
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

		    if (containsFlag(BrokerConfig.textValues, baseSymbol))
		    	isLandscape = true;
		    else
		    	isLandscape = false;
		    if (BrokerConfig.tradeOptions.isFundamentalExchange(baseSymbol))
		    	isLandscape = true;
		    // The fundamentals page is in the pager exactly when isLandscape adds its view.
		    singleTabMode = isLandscape;

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;	
			screenWidth = metrics.widthPixels;

	        inflater = getLayoutInflater();
	        
			// An explicit page id of 3 or 6 highlights its dot now, before the pager exists.
			if (hasPagerId) {
				initialPage = pagerId;
				if (pagerId == 3) {
					highlightPagerDot(pagerDot3, 3);
                } else if (pagerId == 6) {
                 	highlightPagerDot(corporateActionIcon, 6);
                }
			} else {
				// The default page is 1, the detail page, because position 0 is an empty lead
				// page.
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

	        // The add order fixes the page positions used everywhere else, e.g. 2 for market depth
	        // and 6 for news.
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
			if (BrokerConfig.tradeOptions.isEnableStockNote()) {
				tabViews.add(pendingView);
			}
	        tabViews.add(trailingEmptyView);
	        
			// The note dot is shown only when both the fundamentals page and the note page exist.
			if (isLandscape && BrokerConfig.tradeOptions.isEnableStockNote()) {
				pagerDot8.setVisibility(View.VISIBLE);
			}
	        		
			// One shared OK dialog; the tasks later change its message and button and show it for
			// their errors.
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
			
			if (!BrokerConfig.isDemoMode && (BrokerConfig.tradeOptions.isTradeEnabled())) {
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
					// If the current sector (BrokerConfig.defaultQuantity) allows no trading, a
					// message naming the sector from the account's board lots is shown instead of
					// the order pad.
					if (BrokerConfig.tradeOptions.getSectorNoTradingList().contains(BrokerConfig.defaultQuantity)) {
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
					    	idleTimer.resetTimeout();
				        }	
				        // When a risk disclosure is required and displaySymbol is not in its
				        // accepted lines, the disclosure screen opens with request code 2 instead
				        // of the order pad.
				        if (BrokerConfig.getUserInfo().isVisible()) {
				        	if (!BrokerConfig.getUserInfo().getLines().contains(displaySymbol)) {
								Intent tempIntent= new Intent();
								tempIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								tempIntent.putExtra("RDS_URL_TAG", BrokerConfig.getUserInfo().getText());
								tempIntent.putExtra("IS_BLOCK_BY_RDS_TAG", BrokerConfig.getUserInfo().isVisible());
								tempIntent.setClass(StockActivity.this, RiskDisclosureStatementActivity.class);
								startActivityForResult(tempIntent, 2);
								return;
				        	}
				        }	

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
	
			// The watch button fetches the user's watchlists through DataTask, which then opens
			// the picker or the create dialog.
			findViewById(R.id.watchButton).setOnClickListener(new OnClickListener() {		
				public void onClick(View v) {
				    if (idleTimer != null && !idleDialogShowing) {
				    	idleTimer.resetTimeout();
				    }			
					DataTask task = new DataTask();
					task.execute();
				}
			});

			callButton = (Button)findViewById(R.id.callButton);
			callButton.setVisibility(View.GONE);
			// For call-to-trade exchanges, the trade button is replaced by a button that dials the
			// global desk number.
			if (BrokerConfig.tradeOptions.getExchgCallToTrade().contains(N2nUtil.removeDSuffix(baseSymbol))) {
				actionButton.setVisibility(View.GONE);
				callButton.setVisibility(View.VISIBLE);
				String EXCHANGECODE = BrokerConfig.loadBrokerPref(StockActivity.this, prefs, "EXCHANGE_CODE");
				ReferenceData.debugLog("StockActivity" + EXCHANGECODE);
				// Exchange codes SZD and SSD get a 14 sp button label.
				if (EXCHANGECODE.equalsIgnoreCase("SZD") || EXCHANGECODE.equalsIgnoreCase("SSD"))
				{
					callButton.setTextSize(14);
				}
				callButton.setOnClickListener(new OnClickListener() {	
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + BrokerConfig.tradeOptions.getGlobalDeskNumber()));
							startActivity(intent);
					}
				});
			}
	
			containerLayout = (LinearLayout)findViewById(R.id.containerLayout);
			containerLayout.setOnTouchListener(this);
			
			// Opens ChartActivity once when the device turns past 90° and before 270°, and re-arms
			// when it turns back. onPageSelected enables it only on the chart page.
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
	        
	        // Disabled until the chart page is selected.
	        orientationListener.disable();
	        
	        watchlistItems = new ArrayList<RankedItem>();
	        
        	// Both start from the configured volume unit (lots or units).
        	fundamentalsPeriod = BrokerConfig.tradeOptions.getDefaultViewQtyUnit();
        	businessDoneRevision = BrokerConfig.tradeOptions.getDefaultViewQtyUnit();
        	
        	// The orientation icon opens ChartActivity for the current period and symbol.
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
	 * Loads up to 100 news items from the last 30 days for the symbol, from the source in
	 * companyCode, and passes them to populateNewsTabs. On error it only hides the progress bar.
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
			this.view = views[0];
			try {
				response = QcHttpConnectUtil.getV2News(symbol, period, exchange, filter, companyCode, startDate, endDate, pageSize, offset);
			}
			catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			return error;
		}
		
		@Override
        protected void onPostExecute(Exception error) { 
			super.onPostExecute(error);			
			// progressLayout is the news page's bar, set when the page was created.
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
	    	String date = N2nUtil.getCurrentDate("yyyy-MM-dd");
			endDate = "" + date;
			// The window runs from today minus 30 days to today, both as yyyy-MM-dd strings.
			startDate = N2nUtil.addDays(date, -30);
			startDate = "" + startDate;
			
			// Default get one month news

			String[] tokens = stockCode.split("\\.");
			// The symbol is the code before the first dot.
			symbol = tokens[0];
		}
		
	}

	/**
	 * Fetches archive news for the last month using the code in chartUrl and displaySymbol, then
	 * rebuilds the news table; each row opens NewsActivity.
	 */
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
			// The no-news label is taken from page 6 each time, so it follows the current news
			// view.
			noNewsLabel = (TextView)tabViews.get(6).findViewById(R.id.noResultsFoundView);
			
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
			            if (title.contains("</Origin>") || title.contains("</origin>"))
			            {
			            	// Titles with origin tags are stripped of their tags and uppercased.
			            	title =  title.replaceAll("<[^>]*>", "").toUpperCase();
			            }
			            tv_news_title.setText(title);		    
			            TextView tv_date = (TextView) newsRowView.findViewById(R.id.tv_date);
			            tv_date.setText(StockFormatter.formatDateWithPattern(newsList.get(newsIndex).getDate(), "yyyy-MM-dd HH:mm:ss"));
			            LinearLayout linear_main = (LinearLayout)newsRowView.findViewById(R.id.linear_main);
			            linear_main.setOnClickListener(new OnClickListener() {		
							// index copies the newsIndex field when the listener is created.
							// Reading the field at click time would give the list size instead.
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
	public void onDeleteRequested(String id) {
	}

    /**
     * Reached from the new-watchlist dialog that DataTask opens when the user has no watchlists.
     * UpdateWatchlistTask names watchlist "1" and then adds the stock to it.
     */
    @Override
    public void onNameSaved(String name, String code, boolean isRename) {
	    if (idleTimer != null && !idleDialogShowing) {
	    	idleTimer.resetTimeout();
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

	/**
	 * Returns false, so touches still reach the views' own handlers.
	 */
	@Override		
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Set from isLandscape in setupStockView, so it is true exactly when the fundamentals page is
	 * in the pager. getCount, instantiateItem and onPageSelected use it to decide what positions 7
	 * to 9 hold.
	 */
	public static boolean singleTabMode;
	private TextView lastTradedLabel;
	private ImageView fundamentalImage;
	/**
	 * Loads the chart page. A WebView chart is used on KitKat and later when the chart type is not
	 * IMAGE, the exchange is supported and the TradingView chart is off. Otherwise a chart image
	 * URL is fetched with retries and decoded into a bitmap.
	 */
	private class ChartLoadTask extends AsyncTask<Map<String, Object>, Void, Bitmap> {
		private String url;
		private Exception error = null;
		private String exchangeCode;
		private boolean useImage = true;

		@Override
		protected void onPreExecute() {
			chartImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// exchangeCode comes from N2nUtil.getLastSegment(stockCode) and is read on the UI
			// thread before the background step.
			exchangeCode = N2nUtil.getLastSegment(stockCode);
		}

		@Override
		protected Bitmap doInBackground(Map<String, Object>... params) {
			Bitmap output = null;
			String chartImageUrl = "";

			try {
				// A web chart is shown where the exchange supports it, else a chart image.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!BrokerConfig.tradeOptions.getChartType().equalsIgnoreCase("IMAGE")) && 
						N2nUtil.isSupportedExchange(exchangeCode) && (!BrokerConfig.tradeOptions.isTradingViewChartEnabled())) {
					useImage = false;
					// The web URL uses chartDuration (the period index) with the map's
					// CHART_DURATION, e.g. index 2 with 90 ends in "&mode=h&amount=90". The image
					// request uses chartDuration2 (0 intraday, 1 history).
					url = buildChartUrl(params[0], chartDuration);
				} else {
					useImage = true;
					chartImageUrl = QcHttpConnectUtil.getChartImage(
							params[0], chartDuration2);

					while ((retryCount < BrokerConfig.maxRetries)
							&& (chartImageUrl == null)) {
						retryCount++;
						chartImageUrl = QcHttpConnectUtil.getChartImage(
								params[0], chartDuration2);
					}

					retryCount = 0;

					if (chartImageUrl == null) {
						throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again.\nThanks.");
					}

					// An empty image URL is not an error: the bitmap stays null and the no-chart
					// label is shown.
					if (chartImageUrl.trim().length() > 0) {
						try {
							output = QcHttpConnectUtil.loadBitmap(chartImageUrl);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				error = e;
			}

			return output;
		}

		@Override
		protected void onPostExecute(Bitmap output) {
			try {
				if (useImage) {
					progressBar.setVisibility(View.GONE);

					if (error != null) {
						alertDialog.setMessage(error.getMessage());
						alertDialog.setButton(
								getResources()
										.getString(
												R.string.dialog_button_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						if (!isFinishing()) {
							alertDialog.show();
						}

						error = null;
					}

					if (output != null) {
						chartImage.setVisibility(View.VISIBLE);
						chartImage.setScaleType(ImageView.ScaleType.FIT_XY);
						chartImage.setImageResource(0);
						chartImage.setImageBitmap(output);
					} else {
						chartImage.setVisibility(View.GONE);
						bidLabel.setVisibility(View.VISIBLE);
					}
				} else {
					// Web path: the image layout is hidden and the WebView loads the URL with
					// JavaScript and DOM storage on.
					contentLayout.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setDomStorageEnabled(true);
					webView.setWebViewClient(new LoadingWebViewClient(
							StockActivity.this));
					webView.loadUrl(url);
				}
				
				// Clearing the field lets onPause skip cancelling a finished task.
				chartTask2 = null;
				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			chartTask2 = null;
			ReferenceData.debugLog("StockActivity===DisplayCharttask cancelled");
		}
	}

	/**
	 * Builds the intent for FundamentalCapitalIQActivity from the tapped button's id. The
	 * background step only sets extras; onPostExecute adds the exchange, symbol and source code
	 * and starts the screen.
	 */
	private class FundamentalLaunchTask extends AsyncTask<String, Void, Boolean> {
		private Intent intent = new Intent();
		private Context context;
		private int buttonId;
		private View view = null;
        
		public FundamentalLaunchTask(StockActivity context, View view) {
			this.context = context;
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			buttonId = view.getId();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			intent.putExtra("PARAM_FC_SELECTED_VIEW", 1);

			switch (buttonId) {
			case R.id.btnCompanyInfo:
				intent.putExtra("PARAM_FC_CATEGORY", "Info");
				break;
			case R.id.btnKeyPerson:
				intent.putExtra("PARAM_FC_CATEGORY", "KeyPerson");
				break;
			case R.id.btnShareholdingSummary:
				intent.putExtra("PARAM_FC_CATEGORY", "ShareHolders");
				break;
			case R.id.btnSynopsis:
				intent.putExtra("PARAM_FC_CATEGORY", "Synopsis");
				break;
			case R.id.btnAnnouncement:
				intent.putExtra("PARAM_FC_CATEGORY", "Announcement");
				break;
			case R.id.btnFinancialReport:
				// The financial report view is 2, and it gets the default report code as both the
				// report type and the period.
				intent.putExtra("PARAM_FC_SELECTED_VIEW", 2);
				intent.putExtra("PARAM_FC_RPT_TYPE", BrokerConfig.tradeOptions.getFundamentalDefaultReportCode());
				intent.putExtra("PARAM_FC_RPT_PERIOD", BrokerConfig.tradeOptions.getFundamentalDefaultReportCode());
				break;
			default:
				break;
			}

			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean output) {
			if (output) {
				StockApplication stockApplication = (StockApplication) getApplication();
				intent.putExtra("EXCHANGE_CODE",stockApplication.getCurrentAccount().getMarketCode());
				intent.putExtra("SYMBOL_CODE",stock.getSymbol());
				intent.setClass(StockActivity.this, FundamentalCapitalIQActivity.class);
				intent.putExtra("PARAM_FC_SRC_CD", BrokerConfig.tradeOptions.getFundamentalSourceCode());

				context.startActivity(intent);
			}
		}
	}

	/**
	 * The core load. It fetches the stock's quote (type 1) with retries and overlays open, high,
	 * low, price and previous close from a type 0 quote. Then, on the UI thread, it binds the
	 * header, attaches the portfolio and polling threads and builds the pager. An error shows a
	 * dialog whose OK finishes the activity.
	 */
	private class QuoteLoadTask extends AsyncTask<View, Void, String[]> {
		private Exception error = null;
		private boolean progressShowing = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				if (!loadingDialog.isShowing()) {
					loadingDialog.setMessage(getResources().getString(R.string.refreshing_stock_details));

					if (!isFinishing()) {
						loadingDialog.show();
						progressShowing = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String[] doInBackground(View... params) {
			String[] codes = { stockCode };
			String quoteData = null;

			try {
				// The first call plus up to maxRetries retries; a final null throws error 1035,
				// which is kept in error.
				quoteData = QcHttpConnectUtil.getImageQuote(codes, 1);

				while ((retryCount < BrokerConfig.maxRetries)
						&& (quoteData == null)) {
					retryCount++;
					quoteData = QcHttpConnectUtil.getImageQuote(codes, 1);
				}

				retryCount = 0;

				if (quoteData == null) {
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
				}
			} catch (Exception e) {
				error = e;
			}

			if (quoteData != null) {
				stock = StockFeedParser.parseSecurityInfo(quoteData);
				// The header's open, high, low, last price and previous close come with the stock's
				// streamed quote (type 0); the detail quote's positions hold the detail page's figures.
				try {
					for (StockQuote quote : StockFeedParser.parseTickers(QcHttpConnectUtil.getImageQuote(codes, 0))) {
						// Each returned quote overwrites these fields, so with several quotes the
						// last one wins.
						stock.setOpen(quote.getOpen()); stock.setHigh(quote.getHigh()); stock.setLow(quote.getLow());
						stock.setPrice(quote.getPrice()); stock.setPrevClose(quote.getPrevClose());
					}
				} catch (Exception e) {
					error = e;
				}
			}

			// codes is returned even after an error; onPostExecute checks error first.
			return codes;
		}

		@Override
		protected void onPostExecute(String[] codes) {
			super.onPostExecute(codes);

			try {
				if (error != null) {
					if (loadingDialog != null && loadingDialog.isShowing() && progressShowing) {
						loadingDialog.dismiss();
						progressShowing = false;
					}

					alertDialog.setMessage(error.getMessage());
					alertDialog.setButton(getResources()
							.getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});

					if (!isFinishing()) {
						alertDialog.show();
					}
					error = null;
					return;
				}

				// The symbol's exchange suffix is looked up in pendingIds. pendingIds and
				// pendingNames are parallel lists, and no match leaves code null for saveExchange.
				String getSymbol = stock.getSymbol().substring(stock.getSymbol().lastIndexOf(".")+1,stock.getSymbol().length());
				String code = null;

				// Find the name that belongs to the symbol's suffix.
				for(int i = 0; i < ReferenceData.getPendingIds().size(); i++){

					String symbolCode = (String) ReferenceData.getPendingIds().get(i);

					if(getSymbol.equals(symbolCode)){
						code = (String) ReferenceData.getPendingNames().get(i);
						break;
					}
				}

				BrokerConfig.saveExchange(StockActivity.this, prefs, code);

				bindStockValues();

				loadedListener = ((StockApplication) getApplication()).getSession();

				if (loadedListener == null) {
					if (BrokerConfig.loggingOut) {
						finish();
					} else {
						// The refresh rate comes from preferences, default 5.
						int refreshRate = prefs.getInt("REFRESH_RATE", 5);
						loadedListener = new PortfolioThread(
								BrokerConfig.sessionState.getCode(),
								codes, refreshRate);
						loadedListener.start();
						((StockApplication) getApplication()).setSession(loadedListener);
					}
				}

				// The thread is pointed at this activity and this stock's code whether it was new
				// or reused.
				loadedListener.setListener(StockActivity.this);
				loadedListener.setCodes(codes);

				if (loadedListener.isPaused()) {
					loadedListener.resumeRequest();
				}

				dataFeed = ((StockApplication) getApplication()).getRefreshThread();

				if (dataFeed == null) {
					if (BrokerConfig.loggingOut) {
						finish();
					} else {
						dataFeed = new PollingThread(prefs.getString("USER_NAME",""), prefs.getString("ATP_USER_PARAM",""));

						if (BrokerConfig.tradeOptions.isAesEncryption()) {
							dataFeed.setUserParamBytes(BrokerConfig.encryptionKey);
						}

						dataFeed.start();
						((StockApplication) getApplication()).setRefreshThread(dataFeed);
					}
				}

				dataFeed.setListener(StockActivity.this);
				bindRatingButtons(stock);

				// The pager is created only here, after stock is set, because its pages read stock
				// when they bind.
				pagerAdapter = new ChartPagerAdapter();
				viewPager = (ViewPager) findViewById(R.id.mypager);
				viewPager.setAdapter(pagerAdapter);
				// Opens on initialPage; instantiateItem starts the load of each page it creates.
				viewPager.setCurrentItem(initialPage, true);

				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						boolean restartIdleTimer = false;
						ReferenceData.debugLog("debug: onpageSelected, position=" + position);

						// Position 0 is a blank lead page that moves the user on to 1. Only the
						// chart page enables the orientation listener, and only the depth page
						// sets autoRotate to true.
						switch(position) {
						case 0:
							viewPager.setCurrentItem(position + 1, true);
							restartIdleTimer = true;
							break;
						case 1:
							highlightPagerDot(pagerDot1, 1);
							orientationListener.disable();
							autoRotate = false;
							restartIdleTimer = true;
							break;
						case 2:

							highlightPagerDot(pagerDot2, 2);
							orientationListener.disable();
							autoRotate = true;
							restartIdleTimer = true;
							break;
						case 3:

							highlightPagerDot(pagerDot3, 3);
							orientationListener.enable();
							autoRotate = false;
							restartIdleTimer = true;

							break;
						case 4:

							highlightPagerDot(pagerDot4, 4);
							orientationListener.disable();
							restartIdleTimer = true;

							// Time and sales load on the first visit, or again when the volume
							// unit has changed since the last fetch recorded in
							// fundamentalsPeriod.
							if (loadedItems.size() == 0) {
								progressLayout = (LinearLayout) tabViews.get(position).findViewById(R.id.linearProgressBar);
								progressLayout.setVisibility(View.VISIBLE);

								loadTask2 = new TimeSalesTask(FetchDirection.NEW);
								loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,tabViews.get(position));
							} else {

								if(fundamentalsPeriod != BrokerConfig.tradeOptions.getDefaultViewQtyUnit()) {

									loadTask2 = new TimeSalesTask(FetchDirection.NEW);
									loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,tabViews.get(position));

								}
							}
							break;
						case 5:

							highlightPagerDot(pagerDot5, 5);
							orientationListener.disable();
							autoRotate = false;
							restartIdleTimer = true;

							// Business done reloads only when the unit has changed since
							// BusinessDoneTask last recorded it.
							if(businessDoneRevision != BrokerConfig.tradeOptions.getDefaultViewQtyUnit()) {

								businessDoneTask = new BusinessDoneTask();
								businessDoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,tabViews.get(position));
							}
							break;
						case 6:

							highlightPagerDot(corporateActionIcon, 6);
							orientationListener.disable();
							autoRotate = false;
							restartIdleTimer = true;

							break;
						// With the fundamentals page, 7 is that page; otherwise, without advanced
						// tabs, 7 moves back to 6.
						case 7:  
							if(singleTabMode) {
								highlightPagerDot(extraTabDot, 7);
								orientationListener.disable();
								autoRotate = false;
								restartIdleTimer = true;

							} else {

								if(!BrokerConfig.tradeOptions.hasAdvancedTabs()) {
									viewPager.setCurrentItem(position - 1, true);
								}
								restartIdleTimer = true;
							}
							break;
						case 8:

							// Page 8 is highlighted with advanced tabs; otherwise it moves back to
							// 7.
							if(BrokerConfig.tradeOptions.hasAdvancedTabs()) {

								highlightPagerDot(pagerDot8, 8);
								orientationListener.disable();


							} else {
								viewPager.setCurrentItem(position - 1, true);
							}


							break;
						case 9:

							// With the fundamentals page, 9 moves back to 8.
							if(singleTabMode) {
								viewPager.setCurrentItem(position - 1, true);
								restartIdleTimer = true;

							} else {

								restartIdleTimer = true;

							}

							break;
						default:
							break;
						}

						// Every handled position except 8 restarts the idle timeout.
						if(restartIdleTimer) {
							if ((idleTimer != null) && (!idleDialogShowing)) {
								idleTimer.resetTimeout();
							}
						}

					}


				});

				// The dialog is closed only when this task opened it.
				if (loadingDialog.isShowing() && progressShowing) {
					loadingDialog.dismiss();
					progressShowing = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!loadingDialog.isShowing()) {
					loadingDialog.setMessage(getResources().getString(R.string.refreshing_stock_details));

					if (!isFinishing()) {
						loadingDialog.show();
						progressShowing = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * to retrieve the watchlists of the user
	 */
	private class DataTask extends AsyncTask<Void, Void, Exception> {

		/**
		 * userParam and senderCode are read from preferences in onPreExecute, on the UI thread,
		 * before doInBackground uses them.
		 */
		String userParam = null;
		String senderCode = null;
		private boolean progressShowing = false;

		@Override
		protected Exception doInBackground(Void... arg0) {
			Map<String, Object> map = new HashMap<>();

			if(BrokerConfig.tradeOptions.isAesEncryption())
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
					// watchlistItems is replaced from the background thread and read in
					// onPostExecute.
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
					if(loadingDialog!=null && loadingDialog.isShowing() && progressShowing){
						loadingDialog.dismiss();
						progressShowing = false;
					}
					// A ServiceException stops the shared threads and shows the session timeout
					// dialog. Other errors show their message and finish the activity on OK.
					if(result instanceof ServiceException){

						if(loadedListener!=null)
							loadedListener.requestStop();

						if(dataFeed!=null)
							dataFeed.stopPolling();

						//also stop the quoteThread
						if(LoginActivity.quoteThread!=null)
							LoginActivity.quoteThread.requestStop();

						showSessionTimeoutDialog();

					}else{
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

				if(!isFinishing()){
					if(loadingDialog!=null && loadingDialog.isShowing() && progressShowing){
						loadingDialog.dismiss();
						progressShowing = false;
					}
				}

				// With no watchlists, the create dialog opens through WatchlistMenu; otherwise the
				// names go to the picker in list order.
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
				if(!loadingDialog.isShowing()){
					loadingDialog.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));
					if(!isFinishing()){
						loadingDialog.show();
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
				userParam = prefs.getString("ATP_USER_PARAM", null);
				senderCode = prefs.getString("SENDER_CODE", null);

				if(!loadingDialog.isShowing()){
					loadingDialog.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));
					if(!isFinishing()){
						loadingDialog.show();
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
			// arg[0] holds all watchlist names at index 0 and the chosen name alone at index 1.
			watchlistCode = arg[0].get(1)[0];

			try {
				stringsToCheck = fetchWatchlistDetails(selectedWatchlistItem.getRank());
			} catch (Exception e) {
				error = e;
			}

			// All names are returned so the picker can be shown again after a duplicate.
			return arg[0].get(0);
		}

		@Override
		protected void onPostExecute(String[] arg) {
			super.onPostExecute(arg);
			try {
				if (finishRequested) {
					showSessionTimeoutDialog();
				} else {
					if (error != null) {
						alertDialog.setMessage(error.getMessage());
						if(!isFinishing())
							alertDialog.show();		
					} else {
						// The single & evaluates both sides. With a limit of 20, a watchlist
						// already holding 20 codes is rejected.
						if(BrokerConfig.tradeOptions.hasMaxNoOfStkInWatchlist() & (stringsToCheck.length >= BrokerConfig.tradeOptions.getMaxNoOfStkInWatchlist())){
							AlertDialog dialog = new AlertDialog.Builder(StockActivity.this).setTitle(getResources().getString(R.string.max_stock_per_watchlist_title))
									.setMessage(getResources().getString(R.string.max_stock_per_watchlist_msg) + " :" + BrokerConfig.tradeOptions.getMaxNoOfStkInWatchlist())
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
						
						// A code already in the watchlist shows a duplicate message and then the
						// picker again.
						for (int i = 0; i < stringsToCheck.length; ++i) {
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

						// The order matches addToWatchlist's groupCode, groupName and stockCode.
						String[] result = { selectedWatchlistItem.getRank(), watchlistCode, stockCode };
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
				// Exceptions from addToWatchlist, including ServiceException, are kept for
				// onPostExecute.
				addToWatchlist(arg[0], arg[1], arg[2]);
			} catch (Exception e) {
				error = e;
			}
			// The watchlist name is returned for the success toast.
			return arg[1];
		}

		@Override
		protected void onPostExecute(String arg) {
			super.onPostExecute(arg);
			try {
				if (finishRequested) {
					showSessionTimeoutDialog();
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
		/**
		 * Fetches the latest news for stockCode with retries into newsItems and redraws through
		 * showNews. The task is stored in the addToWatchlistTask field so onPause can cancel it.
		 */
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
			// newsItems is cleared before parsing, so a failed fetch leaves the page showing the
			// no-news label.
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
				// progressLayout is the bar of the page that started the fetch.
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
				showNews(result);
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
		/**
		 * Fetches a window of up to 100 trades by trade index and merges it into loadedItems,
		 * newest first; onPostExecute redraws the whole table.
		 */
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
			// fundamentalsPeriod is set to the volume unit shown each time a time-sales fetch starts.
			fundamentalsPeriod = BrokerConfig.tradeOptions.getDefaultViewQtyUnit();
		}

		@Override
		protected View doInBackground(View... params) {
			try {
				pullToRefreshEnabled = false;
				isLoading = false;
				codeParts = stock.getCode().split("\\.");
				int start = 0;
				int end = 0;
				// NEW starts one past the newest held count, e.g. newest 540 asks for 541 to 640.
				// OLD ends one before the oldest, e.g. oldest 300 asks for 200 to 299 and oldest
				// 50 asks for 0 to 49.
				if (loadedItems.size() > 0) {
					if (direction == FetchDirection.NEW) {
						start = (loadedItems.get(0).getCount() + 1);
						end = start + 99;
					}else if (direction == FetchDirection.OLD) {
						end = loadedItems.get(loadedItems.size() - 1).getCount() - 1;
						if (end > 99) {
							start = end - 99;
						} else {
							start = 0;
						}
					}
				} else { 
					// First load: end is the larger of getTradeType() and counterA, the last
					// streamed rank. The window is the 100 indexes ending there, e.g. 1250 asks
					// for 1151 to 1250 and 40 asks for 0 to 40.
					if (stock.getTradeType() > BrokerConfig.counterA ) {
						end = stock.getTradeType();
					} else {
						end = BrokerConfig.counterA;
					}

					if (end == -1) {
						// getTrades() minus one is the index of the newest trade; a count of 0
						// gives -1 again, which falls back to 99 so the first window is 0..99.
						end = (int) (stock.getTrades() - 1L);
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

				// A window whose end is before its start, e.g. OLD when the oldest held count is
				// 0, sends no request.
				if(end >= start){
					String response = QcHttpConnectUtil.getTransactionTimeSales(stockCode,
							start, end);

					// The detailed parser is used on the default exchange or when time sales
					// detail is enabled, and it turns on the broker columns.
					if (!codeParts[1].equals(BrokerConfig.defaultExchange) && !BrokerConfig.tradeOptions.isTimeSalesDetailEnabled()) {
						fetchedRecords = StockFeedParser.parseTradeTicks(response);
					} else {
						fetchedRecords = StockFeedParser.parseTradeTicksDetailed(response);
						isLoading  =true;
					}
					if(fetchedRecords.size()>0){
						if (loadedItems.size() > 0) {  
							// The server lists a batch oldest first, so counterB holds the oldest count of
							// this batch; reversed, the batch runs newest first as loadedItems does.
							BrokerConfig.counterB = fetchedRecords.get(0).getCount();
							Collections.reverse(fetchedRecords);
							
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
				// counterC is the count of the newest held trade, or 0 when none is held;
				// updateStockQuote compares the streamed rank with it.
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
				// A pull's progress dialog is closed here on error, since populateTimeSales will
				// not run.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			}
			// The full list is redrawn, not just the new batch.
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
			// Recorded before the fetch, so onPageSelected reloads only after the unit changes
			// again.
			businessDoneRevision = BrokerConfig.tradeOptions.getDefaultViewQtyUnit();
		}

		@Override
		protected View doInBackground(View... params) {
			try {
				// No retries here; any failure shows the shared dialog and leaves the table as it
				// was.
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
		/**
		 * Fetches the detail quote through getImageQuote6 with retries into pendingStock and binds
		 * the detail page. On error, the dialog's OK finishes the activity.
		 */
		private View targetView;
		private Exception error = null;
		private boolean dialogShowing = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ReferenceData.debugLog("StockRefreshImage6Task()");
			try {
				if(!loadingDialog.isShowing()){
					loadingDialog.setMessage(getResources().getString(R.string.fetching_stock_info_msg));
					if(!isFinishing()){
						loadingDialog.show();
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

				if (response == null) 
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");

			} catch (Exception e) {
				error = e;
			}
			if (response != null) {
				pendingStock = StockFeedParser.parseSecurityDetail(response, stockCode);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			if(!isFinishing()){
				if(loadingDialog!=null && loadingDialog.isShowing() && dialogShowing){
					loadingDialog.dismiss();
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

    private ImageView logoImage;
    private ImageView alertImage;
    private TextView infoText;
    /**
     * Loads the market depth levels into priceHistory. With market depth enabled they come from
     * getImageDepth and parseDailyPriceRows; otherwise from a type 2 quote and parseDailyPrices.
     * Both use BrokerConfig.getIntValue for this exchange.
     */
    private class ChartTask extends AsyncTask<View, Void, View> {

        private Exception error = null;
        /**
         * The previous levels, copied in onPreExecute on the UI thread before the fetch replaces
         * priceHistory.
         */
        private List<TradeStatistics> history = new ArrayList<>();

        @Override
        protected View doInBackground(View... params) {
            String requestString[] = {stockCode};

            try {
                String fileName;
                // get market depth
                if (BrokerConfig.tradeOptions.isMarketDepthEnabled()) {
                    fileName = QcHttpConnectUtil.getImageDepth(stockCode, BrokerConfig.getIntValue(baseSymbol));
                    while (retryCount < BrokerConfig.maxRetries && fileName == null) {
                        retryCount++;
                        fileName = QcHttpConnectUtil.getImageDepth(stockCode, BrokerConfig.getIntValue(baseSymbol));
                    }
                    retryCount = 0;
                    if (fileName != null) {
                        priceHistory = StockFeedParser.parseDailyPriceRows(fileName);
                    } else {
                        throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
                    }
                } else {
                    fileName = QcHttpConnectUtil.getImageQuote(requestString, 2);
                    while (retryCount < BrokerConfig.maxRetries && fileName == null) {
                        retryCount++;
                        fileName = QcHttpConnectUtil.getImageQuote(requestString, 2);
                    }
                    retryCount = 0;
                    if (fileName != null) {
                        priceHistory = StockFeedParser.parseDailyPrices(fileName, BrokerConfig.getIntValue(baseSymbol));
                    } else {
                        throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
                    }
                }
            } catch (Exception e) {
                error = e;
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(View result) {
            super.onPostExecute(result);

            try {
                if (error != null) {
                    alertDialog.setMessage(error.getMessage());
                    alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                    error = null;
                } else {
                    stock.setEvents(priceHistory);
                    // The copy is the old list and priceHistory the new one; an empty copy makes
                    // updateBidAskTable build the rows.
                    updateBidAskTable(result, history, priceHistory);
                    chartTask = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ReferenceData.debugLog("StockActivity===MarketDepthTask cancelled");

            chartTask = null;
        }

        @Override
        protected void onPreExecute() {
            if (priceHistory != null) {
                for (TradeStatistics x : priceHistory) {
                    history.add(x);
                }
            }
        }

    }

    /**
     * Maps chartDuration to request parameters and hands them to loadChartData, which starts
     * ChartLoadTask on the UI thread; onPostExecute then wires the period labels. Index 2, for
     * example, sends CHART_DURATION 90 with the history flag 1.
     */
    private class StockChartTask extends AsyncTask<View, Void, View> {

        @Override
        protected View doInBackground(View... params) {
            View view = params[0];
            Map<String, Object> chartParams = new HashMap<String, Object>();
            chartParams.put("SYMBOL_CODE", stockCode);
            ReferenceData.debugLog("StockChartTask chartDuration:" + chartDuration);
            // duration 0 loads the intraday chart, the others a history of the given days
            switch (chartDuration) {
                case 0:
                    loadChartData(chartParams, 0);
                    break;
                case 1:
                    chartParams.put("CHART_DURATION", 30);
                    loadChartData(chartParams, 1);
                    break;
                case 2:
                    chartParams.put("CHART_DURATION", 90);
                    loadChartData(chartParams, 1);
                    break;
                case 3:
                    chartParams.put("CHART_DURATION", 180);
                    loadChartData(chartParams, 1);
                    break;
                case 4:
                    chartParams.put("CHART_DURATION", 360);
                    loadChartData(chartParams, 1);
                    break;
                case 5:
                    chartParams.put("CHART_DURATION", 720);
                    loadChartData(chartParams, 1);
                    break;
                default:
                    break;
            }
            return view;
        }

        @Override
        protected void onPostExecute(View result) {
            super.onPostExecute(result);
            // Runs even when no data was loaded, so setupPeriodButtons must cope with a value of
            // chartDuration outside 0 to 5.
            setupPeriodButtons(result);
            dialogTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ReferenceData.debugLog("StockActivity===StockChartTask cancelled");

            dialogTask = null;
        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * Serves the prebuilt tabViews. instantiateItem adds the page view and starts that page's load
     * each time the pager creates it, so a page rebuilt after leaving the offscreen range loads
     * again.
     */
    private class ChartPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView(tabViews.get(position));
        }

        @Override
        public int getCount() {
            // Seven base pages (0 to 6), plus the fundamentals page in singleTabMode, plus the
            // note page. With both on there are 9 pages, positions 0 to 8.
            int count = 7;
            if (singleTabMode) {
                count = 8;
            }
            if (BrokerConfig.tradeOptions.isEnableStockNote()) {
                count++;
            }
            return count;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            ((ViewPager) pager).addView(tabViews.get(position), 0);
            switch (position) {
                case 1:
                    // Page 1 loads the detail quote, and page 2 the market depth.
                    dataLoadTask = new StockRefreshTask();
                    dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));
                    break;
                case 2: // market depth tab
                    chartTask = new ChartTask();
                    chartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));
                    break;
                case 3: // chart tab
                    // The chart page's views are stored in fields for ChartLoadTask and the period
                    // labels.
                    contentLayout = (RelativeLayout) tabViews.get(position).findViewById(R.id.rl_image_chart);
                    webView = tabViews.get(position).findViewById(R.id.stockChartWebView);
                    chartImage = (ImageView) tabViews.get(position).findViewById(R.id.chartImageView);
                    bidLabel = (TextView) tabViews.get(position).findViewById(R.id.noChartFoundView);
                    progressBar = (ProgressBar) tabViews.get(position).findViewById(R.id.chartProgressBar);

                    chartImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Each creation of the chart page opens it on three months.
                    chartDuration = 2;

                    dialogTask = new StockChartTask();
                    dialogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));

                    break;
                case 5: // business done summary tab
                    businessDoneTask = new BusinessDoneTask();
                    businessDoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));
                    break;
                case 6: // news tab

                    // News source order: announcements, then the stock news archive, then Kontan
                    // news, else the latest news feed.
                    noNewsLabel = tabViews.get(position).findViewById(R.id.noResultsFoundView);
                    progressLayout = tabViews.get(position).findViewById(R.id.linearProgressBar);
                    progressLayout.setVisibility(View.VISIBLE);
                    noNewsLabel.setVisibility(View.GONE);

                    if (BrokerConfig.tradeOptions.isAnnouncementEnabled()) {
                        new HistoryLoadTask().execute(tabViews.get(position));
                    } else if (BrokerConfig.tradeOptions.isStockNewsEnabled()) {
                        String stockCo[] = stockCode.split("\\.");
                        chartUrl = stockCo[0];
                        new NewsLoadTask().execute(tabViews.get(position));
                    } else if (BrokerConfig.tradeOptions.isKontanNews()) {
                        final View newsView = tabViews.get(position);
                        String strCode = stockCode.split("\\.")[0];
                        NewsLoader.searchNews(strCode, 0, 10, new NewsLoader.NewsListCallback() {
                            @Override
                            public void onNewsListLoaded(List<NewsLoader.NewsSummary> newsList) {
                                progressLayout.setVisibility(View.GONE);
                                newsScrollView = newsView.findViewById(R.id.newsScrollView);
                                noNewsLabel = tabViews.get(6).findViewById(R.id.noResultsFoundView);
                                // A null list shows the no-news label. A non-null list, even an
                                // empty one, hides it and rebuilds the table.
                                if (newsList != null) {
                                    noNewsLabel.setVisibility(View.GONE);

                                    TableLayout tableLayout = newsView.findViewById(R.id.newsTable);
                                    tableLayout.removeAllViews();
                                    for (final NewsLoader.NewsSummary newsSummary : newsList) {
                                        View newsLayout = ((LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.news_archive, null);
                                        ((TextView) newsLayout.findViewById(R.id.tv_news_title)).setText(newsSummary.title);
                                        ((TextView) newsLayout.findViewById(R.id.tv_date)).setText(newsSummary.postingDate);
                                        LinearLayout layout = newsLayout.findViewById(R.id.linear_main);
                                        layout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent newInter = new Intent();
                                                newInter.putExtra("NEWS_ID", newsSummary.urlTitle);
                                                newInter.setClass(StockActivity.this, KontanNewsDetailsActivity.class);
                                                startActivity(newInter);
                                            }
                                        });
                                        tableLayout.addView(newsLayout);
                                    }
                                } else {
                                    noNewsLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        addToWatchlistTask = new StockNewsTask();
                        addToWatchlistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));
                    }
                    break;
                case 7: // fundamental info tab
                    // With the fundamentals page, 7 is that menu, built by initFundamentalMenu
                    // when a fundamental source code is configured and by setupFundamentalMenu
                    // otherwise. Without it, 7 is the note page or moves back to 6.
                    if (singleTabMode) {
                        if (BrokerConfig.tradeOptions.getFundamentalSourceCode().length() > 0) {
                            initFundamentalMenu(tabViews.get(position));
                        } else {
                            setupFundamentalMenu(tabViews.get(position));
                        }
                    } else if (BrokerConfig.tradeOptions.isEnableStockNote()) {
                        bindNoteView(tabViews.get(position));
                    } else {
                        if (!BrokerConfig.tradeOptions.isEnableStockNote()) {
                            viewPager.setCurrentItem(position - 1, true);
                        }
                    }
                    break;
                case 8:
                    // Position 8 exists only with both the fundamentals and note pages; the note
                    // is bound when notes are enabled.
                    if (BrokerConfig.tradeOptions.isEnableStockNote()) {
                        bindNoteView(tabViews.get(position));
                    }
                    break;
                default:
                    break;
            }
            return tabViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View pager, Object view) {
            // The first argument is a page view despite its name. instantiateItem returns the view
            // itself, so identity tells whether they match.
            return pager == view;
        }

        @Override
        public Parcelable saveState() {
            // No state is saved; the pages come back from tabViews.
            return null;
        }

    }

    /**
     * Names watchlist id "1" with the given name, retrying on failure, then adds the stock to it
     * through AddToWatchlistTask.
     */
    private class UpdateWatchlistTask extends AsyncTask<String, Void, String> {

        Exception error = null;
        String favoriteId = "1";

        @Override
        protected String doInBackground(String... params) {
            String name = params[0];
            String userParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);
            String paramString = prefs.getString("ATP_PARAM_STRING", null);

            Map<String, Object> updateFavListParams = new HashMap<String, Object>();
            updateFavListParams.put("FAVORATE_ID", favoriteId);
            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                updateFavListParams.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                updateFavListParams.put("USERPARAM", userParam);
            }
            updateFavListParams.put("SENDER_CODE", senderCode);
            updateFavListParams.put("FAVORATE_NAME", name);
            updateFavListParams.put("PARAM_STRING", paramString);

            try {
                boolean updated = AtpConnectUtil.updateFavListName(updateFavListParams);
                while (retryCount < BrokerConfig.maxRetries && !updated) {
                    retryCount++;
                    updated = AtpConnectUtil.updateFavListName(updateFavListParams);
                }
                retryCount = 0;
                if (!updated) {
                    throw new Exception("ERROR_1019-Fail To Update Selected Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                } else {
                    return name;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            // null reaches onPostExecute, which shows the error kept in error.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The shared dialog is closed whichever task opened it.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (error != null) {
                    alertDialog.setMessage(error.getMessage());
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                } else {
                    new AddToWatchlistTask().execute(favoriteId, result, stockCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // loadingDialog must be created before this task runs; a null dialog ends up in
                // the catch and no progress is shown.
                if (!loadingDialog.isShowing()) {
                    loadingDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                    if (!isFinishing()) {
                        loadingDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
