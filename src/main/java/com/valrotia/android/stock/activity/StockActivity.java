package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.TimeSalesPullToRefresh;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockDetail;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeRecord;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.List;

public class StockActivity extends CustomWindow implements View.OnTouchListener, PortfolioThread.PortfolioListener,
		PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {

	public static int pageLimit;
	public static boolean isLandscape = false;
	private ImageView arrowImage;
	private View headerView;
	private ScrollView scrollView;
	private View pendingView;
	private TimeSalesPullToRefresh timeSalesPullToRefresh;
	private float chartScale;
	private ScrollView newsScrollView;
	private boolean autoRotate;
	private LayoutInflater inflater;
	private TextView fundamentalNewsLabel;
	private ProgressDialog progressDialog;
	private LinearLayout elasticLayout;
	private boolean isLoading;
	private LinearLayout totalBuyLayout;
	private List<TextView> totalValueViews;
	private LinearLayout totalSellLayout;
	private List<TextView> totalVolumeViews;
	private TextView noNewsLabel;
	private LinearLayout buyLinearLayout;
	private List<TextView> priceViews;
	private TextView companyNameLabel;
	private ProgressDialog progressDialog2;
	private List<TextView> buyVolumeViews;
	private ListView elasticNewsListView;
	private Button actionButton;
	private List<TextView> sellVolumeViews;
	private ChartPagerAdapter pagerAdapter;
	private List<TextView> buyVolumePercentViews;
	private ViewPager viewPager;
	private List<TextView> sellVolumePercentViews;
	private LayoutInflater layoutInflater;
	private int businessDoneRevision;
	private ProgressBar progressBar;
	private int chartDuration;
	private OrientationEventListener orientationListener;
	String tipString;
	private PortfolioThread loadedListener;
	private ImageView pagerDot1;
	private PollingThread dataFeed;
	private ImageView pagerDot2;
	private RankedItem selectedWatchlistItem;
	private ImageView pagerDot3;
	private FundamentalLaunchTask loadTask;
	private ImageView pagerDot4;
	private String stockCode;
	private int screenWidth;
	private ImageView pagerDot5;
	private String stockSymbol;
	private int screenHeight;
	private ImageView pagerDot6;
	public String baseSymbol;
	private int initialPage;
	private ImageView pagerDot7;
	private StockInfo stockInfo;
	private int depthRowCount;
	private ImageView pagerDot8;
	private StockInfo pendingStock;
	private boolean pagerInitialized;
	private ImageView pagerDot9;
	private TextView lastPriceLabel;
	private List<View> tabViews;
	private RelativeLayout contentLayout;
	private TextView changeLabel;
	private List<RankedItem> watchlistItems;
	private WebView webView;
	private TextView changePercentLabel;
	private List<TextView> countLabels;
	private String chartUrl;
	private TextView openLabel;
	private List<TextView> bidSizeLabels;
	private int mode;
	private TextView highLabel;
	private List<TextView> bidPriceLabels;
	private TextView lowLabel;
	private List<TextView> askPriceLabels;
	private StockApplication stockApplication;
	private TextView closeLabel;
	private List<TextView> askSizeLabels;
	private StockDetail stockDetail;
	private TextView volumeLabel;
	private List<Announcement> newsItems;
	private String accountCode;
	private TextView valueLabel;
	private List<TradeStatistics> priceHistory;
	private int returnMode;
	private TextView vwapLabel;
	private ImageView askTrendIcon;
	private TextView lacpLabel;
	private ImageView bidTrendIcon;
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
	private StockSummaryTask summaryTask;
	private String newsDetail;
	private LinearLayout emptyRatingLayout;
	private MarketDepthTask marketDepthTask;
	private LinearLayout timeSalesBar;
	private TextView totalBidSizeLabel;
	private TimeSalesTask timeSalesTask;
	private TextView researchTabView;
	private TextView totalAskSizeLabel;
	private BusinessDoneTask businessDoneTask;
	private Button callButton;
	private TextView totalBidValueLabel;
	private NewsListTask newsListTask;
	private ImageView refreshImage;
	private TextView totalAskValueLabel;
	private ResearchListTask researchListTask;
	private TextView avgBidPriceLabel;
	private ChartViewTask chartViewTask;
	private EditText noteEditText;
	private TextView avgAskPriceLabel;
	private ChartImageTask chartImageTask;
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
	private boolean finishRequested = false;
	private boolean isWatchlist = false;
	private boolean corporateActionShown = false;
	private int retryCount = 0;
	private boolean tradeEnabled = false;
	private View.OnClickListener fundamentalLaunchListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Each launch counts as user activity, so the idle timer is restarted unless the idle
			// dialog is already up.
			if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
				idleTimer.restart();

			// A new task is created on every click and replaces loadTask, because an
			// AsyncTask-style task can only be executed once.
			loadTask = new FundamentalLaunchTask(StockActivity.this, view);
			loadTask.execute();
		}
	};
	private View.OnClickListener fundamentalMenuListener = new View.OnClickListener() {
		public void onClick(View button) {
			int packageId = 0;

			// The package id follows the order key person 1, shareholding 2, announcement 3,
			// financial report 4; any other button, such as synopsis or company info, sends 0.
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

			// Missing preferences fall back to empty strings, so the receiving activity always
			// gets non-null broker code and user name extras.
			String brokerCode = prefs.getString("BROKER_CODE", "");
			String userName = prefs.getString("USER_NAME", "");

			Intent intent = new Intent();
			intent.setClass(StockActivity.this, FundamentalCapitalIQActivity.class);
			intent.putExtra("STOCK_CODE", stockCode);
			intent.putExtra("BROKER_CODE", brokerCode);
			intent.putExtra("USERNAME", userName);
			// The package id is sent as a string, so the receiver must read it with getStringExtra
			// rather than getIntExtra.
			intent.putExtra("PACKAGE_ID", Integer.toString(packageId));

			startActivity(intent);
		}
	};
	private ArrayList<TradeRecord> loadedItems = new ArrayList<TradeRecord>();
	private boolean pullToRefreshEnabled = false;
	private boolean refreshRequested = false;
	private boolean chartLoaded = false;
	private View selectedView = null;

	/**
	 * The message obj must be a List of StockQuote; the unchecked cast fails at the next use if
	 * another type is posted.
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
				// The list needs at least three entries, because index 1 holds the message shown
				// to the user and index 2 holds the status code.
				if (resultMsg.size() > 2) {
					// Any status other than "0", including an empty string, is treated as an
					// expired session.
					if (!resultMsg.get(2).equals("0")) {
						if (menuManager.isShowing())
							menuManager.hide();

						// All three feeds are stopped before the dialog is shown so no further
						// quote or portfolio updates arrive against an ended session.
						if (loadedListener != null)
							loadedListener.requestStop();

						if (dataFeed != null)
							dataFeed.stop();

						if (LoginActivity.quoteThread != null)
							LoginActivity.quoteThread.stop();

						// The dialog is skipped while the activity is finishing, because showing a
						// dialog over a closing window fails.
						if (!isFinishing()) showSessionExpiredDialog(resultMsg.get(1));
					}
				}
			}
		}
	};

	/**
	 * This field is set once when the activity is constructed, so a company code changed in
	 * tradeOptions after that is not seen here.
	 */
	private String companyCode = BrokerConfig.tradeOptions.getCompanyCode();

	private void setupFundamentalMenu(View view) {

		List<ImageButton> buttonList = new ArrayList<ImageButton>();
		List<TextView> textViewList = new ArrayList<TextView>();

		// Any failure while wiring the menu is printed and swallowed, leaving the buttons
		// processed so far as they are and the rest untouched.
		try {

			// A null view means there is no menu to set up, so the method returns without touching
			// any button.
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

			// This value is looked up by baseSymbol, so baseSymbol must be assigned before this
			// runs or every button is treated by whatever isBitSet returns for that lookup.
			String textValue = BrokerConfig.textValues.get(baseSymbol);

			// buttonList and textViewList must stay in the same order and length, because the loop
			// reads textViewList with the index from buttonList.
			for (int i = 0; i < buttonList.size(); i++) {

				ImageButton button = buttonList.get(i);
				TextView textView = textViewList.get(i);

				// Button i is enabled only when bit i of the per-symbol text value is set, so the
				// order of buttonList fixes which bit controls which button: bit 0 is synopsis and
				// bit 5 is financial report.
				if (N2nUtil.isBitSet(textValue, i)) {
					button.setOnClickListener(fundamentalLaunchListener);

				} else {
					button.setEnabled(false);
					// Disabled buttons are dimmed by setting their background and text alpha to 80
					// of 255, so they stay visible but read as unavailable.
					button.getBackground().setAlpha(80);
					textView.setTextColor(textView.getTextColors().withAlpha(80));
				}
			}

			// This reads from the activity's own layout rather than from the given view, unlike
			// initFundamentalMenu, so the label must be present in the current content view.
			fundamentalNewsLabel = (TextView)findViewById(R.id.txtFundamentalNewsLabel);
			fundamentalNewsLabel.setText(BrokerConfig.tradeOptions.getFundamentalNewsLabel());

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			buttonList.clear();
			textViewList.clear();
		}
	}

	private void showInstallAppDialog(final String appName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(StockActivity.this);
		builder.setTitle(R.string.title_install_app);
		builder.setMessage(R.string.app_not_installed);

		builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes),	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The market scheme opens the store app directly; if no activity handles it,
					// the handler falls back to the web store URL below.
					Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
					startActivity(appStoreIntent);
				} catch (ActivityNotFoundException anfe) {
					// If no browser is installed either, this second startActivity throws
					// ActivityNotFoundException, which is not caught.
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

	private void initFundamentalMenu(View view) {

		List<ImageButton> buttonList = new ArrayList<ImageButton>();

		buttonList.add((ImageButton) view.findViewById(R.id.btnSynopsis));
		buttonList.add((ImageButton) view.findViewById(R.id.btnCompanyInfo));
		buttonList.add((ImageButton) view.findViewById(R.id.btnAnnouncement));
		buttonList.add((ImageButton) view.findViewById(R.id.btnKeyPerson));
		buttonList.add((ImageButton) view.findViewById(R.id.btnShareholdingSummary));
		buttonList.add((ImageButton) view.findViewById(R.id.btnFinancialReport));

		// Every button gets the same listener, which tells the buttons apart by view id.
		for (int i = 0; i < buttonList.size(); i++) {
			ImageButton button = buttonList.get(i);
			button.setOnClickListener(fundamentalMenuListener);
		}

		// The TRKD provider hides the second row of the menu and the tl2 layout, so only the first
		// row's buttons stay reachable.
		if (BrokerConfig.tradeOptions.getFundamentalProvider().equals("TRKD")) {
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.tlFundamentalCapitalIQMenuRow2);
			LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.tl2);

			linearLayout.setVisibility(View.GONE);
			linearLayout2.setVisibility(View.GONE);
		}

		// Unlike setupFundamentalMenu, this looks the label up inside the given view and leaves
		// its text unchanged.
		fundamentalNewsLabel = (TextView)view.findViewById(R.id.txtFundamentalNewsLabel);

	}

}
