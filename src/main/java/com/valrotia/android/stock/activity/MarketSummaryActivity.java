/*
 * Shows a market index summary screen. onResume reads the account's index symbol, starts or
 * resumes a market refresher and a shared polling session, and then runs MarketDataTask to fetch
 * and parse the first quote off the main thread. When that succeeds, it builds a ViewPager with a
 * line chart page, a pie chart of the quote's counts and an optional breakdown page. Empty pages
 * sit at both ends and bounce the user back to content. Later quotes and polling status arrive
 * through callbacks that forward them to two Handlers, so views change on the main thread. The
 * chart page either loads a web chart or chains ChartLoadTask and BitmapLoadTask to fetch an
 * image.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ConnectivityReceiver;
import com.valrotia.android.stock.MarketRefreshThread;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.LoadingWebViewClient;
import com.valrotia.android.stock.custom.PieSlice;
import com.valrotia.android.stock.custom.PieView;
import com.valrotia.android.stock.model.AlertSetting;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives polling status in onResult, market quotes in onMarketData, and locale changes. The
 * first two only wrap their argument in a Message for the matching Handler.
 */
public class MarketSummaryActivity extends CustomWindow implements PollingThread.OnResultListener, MarketRefreshThread.MarketListener, LocaleManager.LocaleListener{

	private MarketPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	/**
	 * Pager pages in display order: leading empty page, line chart, pie chart, breakdown page when
	 * enabled, then trailing empty page. Adapter positions index straight into this list.
	 */
	private List<View> pageViews;
	private View emptyView1 = null;
	private View emptyView2 = null;	
	private View lineChartView = null;
	private View pieChartView = null;
	private View breakdownView = null;

	private StockApplication app;
	private LayoutInflater inflater;
	/**
	 * currentPage is the position last passed to instantiateItem. retryCount is shared by
	 * MarketDataTask and ChartLoadTask. The screen size drives the long-price text shrink in
	 * updateQuoteViews.
	 */
	private int currentPage,retryCount = 0, screenWidth, screenHeight;
	/**
	 * Set when a landscape reading starts ChartActivity and cleared once a reading leaves that
	 * range, so one turn opens the chart only once.
	 */
	private boolean landscapeRequested = false;
	private OrientationEventListener orientationListener;
	private PollingThread streamSession;
	private AnimationDrawable loadingAnimation;
	/**
	 * Latest accepted quote: first parsed by MarketDataTask, then replaced by quoteHandler only
	 * when a newer quote passes its checks.
	 */
	private AlertSetting quote;
	private ImageView dot1,dot2,dot3, rotateImage;
	/**
	 * Shared dialog whose OK handler is swapped by showErrorAndFinish and ChartLoadTask, depending
	 * on whether the screen should close after OK.
	 */
	private AlertDialog messageDialog;
	/* Market screen */
	private TextView totalValueView, stockNameView,tradeCountView, volumeView, valueView, lastDoneView, priceChangeView, percentChangeView;
	private ImageView arrowView;
	private ProgressDialog progressDialog;
	/**
	 * Key looked up in ReferenceData.getInfo() for the total-value caption; set in MarketDataTask.
	 */
	private String exchangeCode;

	/* Chart variables */
	private TextView noChartView;
	private WebView chartWebView;
	/**
	 * Lives across pause and resume; created once in onResume and stopped only in onDestroy or on
	 * a session error in statusHandler.
	 */
	private MarketRefreshThread refresher;
	/**
	 * Rebuilt on each initChartView call, holding the symbol code under SYMBOL_CODE.
	 */
	private Map<String, Object> chartParams;
	private String symbolCode;
	private String chartType;
	private String chartId;
	private ImageView chartImageView;
	private RelativeLayout chartImageContainer;
	private String currencyCode;

	/**
	 * Builds the page views and the shared dialog only; data loading, threads and the pager
	 * adapter are set up later in onResume and MarketDataTask.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
            // Pairs with removeListener in onDestroy; a locale change then recreates the activity.
            if(BrokerConfig.tradeOptions.isEnableLocalization()) {
                localeManager.addListener(this);
                loadLanguage();
            }
			setContentView(R.layout.market_summary);

			// Raw pixel size of the display, kept for the long-price text shrink in
			// updateQuoteViews.
			DisplayMetrics metrics = new DisplayMetrics();
			MarketSummaryActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;

			// Show market summary title
			titleText.setText(getResources().getString(R.string.mkt_summ_module_title));
			iconImage.setImageResource(BrokerConfig.tradeOptions.getMktSumIconBgImg());

			inflater = getLayoutInflater();

			/* Bind dot images view */
			dot1 = (ImageView) this.findViewById(R.id.marketSummaryDot1);
			dot2 = (ImageView) this.findViewById(R.id.marketSummaryDot2);
			dot3 = (ImageView) this.findViewById(R.id.marketSummaryDot3);
			/* Rotate image view */
			rotateImage = (ImageView) this.findViewById(R.id.imgRotate);

			pageViews = new ArrayList<View>();
			/* Create layout for the ViewPager */
			emptyView1 = inflater.inflate(R.layout.empty_view, null);
			lineChartView = inflater.inflate(R.layout.market_line_chart, null);
			pieChartView = inflater.inflate(R.layout.market_pie_chart, null);
			emptyView2 = inflater.inflate(R.layout.empty_view, null);

			/* Add all views to the list */
			pageViews.add(emptyView1);
			pageViews.add(lineChartView);
			pageViews.add(pieChartView);

			// The same flag decides getCount, so the list size and the adapter count agree: 5
			// pages with the breakdown, 4 without.
			if (BrokerConfig.tradeOptions.isMktSummaryBreakdown()) {
				dot3.setVisibility(View.VISIBLE);
				/* Create and add breakdown view as the 4th layout */
				breakdownView = inflater.inflate(R.layout.mkt_summ_breakdown, null);
				pageViews.add(breakdownView);
			}

			pageViews.add(emptyView2);

			chartType = BrokerConfig.tradeOptions.getChartType();
			// Default OK only dismisses; showErrorAndFinish and ChartLoadTask replace this handler
			// before showing the dialog.
			messageDialog = new AlertDialog.Builder(this).
					setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).
					create();

		} catch (Exception e) {
			// Any failure is only logged, leaving the activity open with whatever views were set
			// up so far.
			e.printStackTrace();
		}
	}

	/**
	 * Called from instantiateItem for the line-chart page. It dereferences noChartView and
	 * orientationListener, so the first must be bound and the second already created in onResume.
	 */
	private void initChartView(View layoutView) {

		chartImageView = (ImageView) layoutView.findViewById( R.id.chartImageView );
		chartWebView = (WebView) layoutView.findViewById( R.id.mktSummaryWebView );
		chartImageContainer = (RelativeLayout) layoutView.findViewById( R.id.rl_image_chart );

		chartParams = new HashMap<String, Object>();
		// chart parameters for the current symbol
		chartParams.put("SYMBOL_CODE", symbolCode);

		// Hides a no-chart message left by an earlier failed image load when the page is rebuilt.
		if(noChartView.isShown()) {
			noChartView.setVisibility(View.GONE);
		}

		// While the chart page is in place, turning the device may open ChartActivity;
		// onPageSelected disables this on the other pages.
		orientationListener.enable();

		chartId = N2nUtil.getLastSegment(symbolCode);

		// The web chart is used unless chartType is IMAGE (any case) or the symbol's last segment
		// is not a supported exchange. For example, chartType "image" always takes the image
		// branch.
		if ( ! chartType.equalsIgnoreCase( "IMAGE" ) && N2nUtil.isSupportedExchange( chartId ) ) {
			/* Hide image chart */
			chartImageContainer.setVisibility(View.GONE);
			/* Show webview */
			chartWebView.setVisibility(View.VISIBLE);

			String url = StockActivity.buildChartUrl( chartParams, 999 );

			// The web chart page is loaded with JavaScript and DOM storage enabled;
			// LoadingWebViewClient gets this activity as its context.
			chartWebView.getSettings().setJavaScriptEnabled(true);
			chartWebView.getSettings().setDomStorageEnabled(true);
			chartWebView.setWebViewClient( new LoadingWebViewClient( this ) );
			chartWebView.loadUrl(url);
		} else {
			/* Hide webview */
			chartWebView.setVisibility(View.GONE);
			/* Show image chart */
			chartImageContainer.setVisibility(View.VISIBLE);
			// Image path: ChartLoadTask fetches a chart URL, then hands it to BitmapLoadTask to
			// download and display.
			new ChartLoadTask().execute(chartParams);
		}
	}

	/**
	 * Greys all three dots and then whitens the given one, so exactly one dot stands out; dot3 is
	 * reset even while hidden.
	 */
	private void highlightDot(ImageView imageView) {
		dot1.setImageResource(R.drawable.bottom_bar_grey_dot);
		dot2.setImageResource(R.drawable.bottom_bar_grey_dot);
		dot3.setImageResource(R.drawable.bottom_bar_grey_dot);
		imageView.setImageResource(R.drawable.bottom_bar_white_dot);
	}

	/**
	 * Replaces the dialog's OK handler so that dismissing it also finishes the activity. Used when
	 * a load fails and there is nothing to show.
	 */
	private void showErrorAndFinish(String errorMessage) {
		messageDialog.setMessage(errorMessage);
		messageDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				finish();
			}
		});

		// Showing a dialog on a finishing activity can throw a window error, so the show is
		// skipped then; the handler is still replaced.
		if (!MarketSummaryActivity.this.isFinishing()) {
			messageDialog.show();
		}
	}

	/**
	 * Looks up the summary and quote views in the activity layout. updateQuoteViews calls this
	 * only when it has no old quote, and later updates rely on these fields already being set.
	 */
	private void bindSummaryViews() {
		/* Summary fields */
		totalValueView = (TextView) findViewById( R.id.totalValueLabel );
		stockNameView = (TextView) findViewById( R.id.stockNameLabel );
		tradeCountView = (TextView) findViewById( R.id.tradeLabel );
		volumeView = (TextView) findViewById( R.id.volumeLabel );
		valueView = (TextView) findViewById( R.id.valueLabel );

		/* Quote fields */
		arrowView = (ImageView) findViewById(R.id.arrowImage);
		lastDoneView = (TextView) findViewById( R.id.lastDoneLabel );
		priceChangeView = (TextView) findViewById( R.id.priceMarketLabel );
		percentChangeView = (TextView) findViewById( R.id.percentMarketLabel );
	}

	/**
	 * Turns the quote's counts into percentages of getStep(). getQuantity, getPrice2 and
	 * getUpperLimit become the slices drawn in the up, down and unchanged colours, and the rest of
	 * 100 is untraded. For example, step 1000, quantity 400, price2 300 and upperLimit 200 give
	 * 40, 30, 20 and 10 percent.
	 */
	private void bindPieChart(View layoutView, AlertSetting quote) {
		try {
			int shareTotal = quote.getStep();
			// Float division: a step of zero does not throw but yields infinity, or NaN when the
			// count is also zero.
			float upPercent = (float) quote.getQuantity()/shareTotal*100;
			float downPercent = (float) quote.getPrice2()/shareTotal*100;
			float unchangedPercent = (float) quote.getUpperLimit()/shareTotal*100;
			// Untraded is the remainder, so the four slices sum to 100 whenever the three counts
			// together do not exceed the step.
			float untradedPercent = (float) 100 - (upPercent+downPercent+unchangedPercent);

			ReferenceData.debugLog("PieValues(%): "+upPercent+","+ downPercent+","+unchangedPercent+","+untradedPercent);

			PieView pieView = layoutView.findViewById( R.id.pie_view );

			ArrayList<PieSlice> data = new ArrayList<PieSlice>();
			data.add( new PieSlice( upPercent, getResources().getColor( R.color.UpStatus_BgColor )) );
			data.add( new PieSlice( downPercent, getResources().getColor( R.color.DownStatus_BgColor )) );
			data.add( new PieSlice( unchangedPercent, getResources().getColor( R.color.market_summary_unchanged )) );
			data.add( new PieSlice( untradedPercent, getResources().getColor( R.color.market_summary_untraded )) );

			pieView.setShowLabels(false);
			pieView.setData(data);

			TextView upLabel = (TextView) layoutView.findViewById( R.id.upLabel );
			TextView downLabel = (TextView) layoutView.findViewById( R.id.downLabel );
			TextView unchangedLabel = (TextView) layoutView.findViewById( R.id.unchangedLabel );
			TextView untradedLabel = (TextView) layoutView.findViewById( R.id.untradedLabel );

			// Labels show raw counts rather than percentages; the untraded label reads
			// getLowerLimit directly instead of the derived remainder.
			upLabel.setText(String.valueOf(quote.getQuantity()));
			downLabel.setText(String.valueOf(quote.getPrice2()));
			unchangedLabel.setText(String.valueOf(quote.getUpperLimit()));
			untradedLabel.setText(String.valueOf(quote.getLowerLimit()));

		} catch (Exception e) {
			// A null quote or a missing view ends here, logged, leaving the pie and labels as they
			// were.
			e.printStackTrace();
		}
	}

	private void bindBreakdownViews(View layoutView) {
		// Define the components for Regular Board.
		TextView regularValue = (TextView) layoutView.findViewById( R.id.tv_regular_val );
		TextView regularVolume = (TextView) layoutView.findViewById( R.id.tv_regular_vol );
		TextView regularTrades = (TextView) layoutView.findViewById( R.id.tv_regular_trades );

		// Define the components for Crossing Board.
		TextView crossingValue = (TextView) layoutView.findViewById( R.id.tv_crossing_val );
		TextView crossingVolume = (TextView) layoutView.findViewById(R.id.tv_crossing_vol);
		TextView crossingTrades = (TextView) layoutView.findViewById(R.id.tv_crossing_trades);

		// Define the components for NEGO Board.
		TextView negoValue = (TextView) layoutView.findViewById(R.id.tv_nego_val);
		TextView negoVolume = (TextView) layoutView.findViewById(R.id.tv_nego_vol);
		TextView negoTrades = (TextView) layoutView.findViewById(R.id.tv_nego_trades);

		// Define the components for CASH Board.
		TextView cashValue = (TextView) layoutView.findViewById(R.id.tv_cash_val);
		TextView cashVolume = (TextView) layoutView.findViewById(R.id.tv_cash_vol);
		TextView cashTrades = (TextView) layoutView.findViewById(R.id.tv_cash_trades);

		// Define the components for TOTAL Board.
		TextView totalValue = (TextView) layoutView.findViewById(R.id.tv_total_val);
		TextView totalVolume = (TextView) layoutView.findViewById(R.id.tv_total_vol);
		TextView totalTrades = (TextView) layoutView.findViewById(R.id.tv_total_trades);

		// Define the components for Foreign (FBUY) Board.
		TextView fbuyValue = (TextView) layoutView.findViewById(R.id.tv_fbuy_val);
		TextView fbuyVolume = (TextView) layoutView.findViewById(R.id.tv_fbuy_vol);
		TextView fbuyTrades = (TextView) layoutView.findViewById(R.id.tv_fbuy_trades);

		// Define the components for Foreign (FSELL) Board.
		TextView fsellValue = (TextView) layoutView.findViewById(R.id.tv_fsell_val);
		TextView fsellVolume = (TextView) layoutView.findViewById(R.id.tv_fsell_vol);
		TextView fsellTrades = (TextView) layoutView.findViewById(R.id.tv_fsell_trades);

		// Define the components for Foreign (Total) Board.
		TextView ftotalValue = (TextView) layoutView.findViewById(R.id.tv_ftotal_val);
		TextView ftotalVolume = (TextView) layoutView.findViewById(R.id.tv_ftotal_vol);
		TextView ftotalTrades = (TextView) layoutView.findViewById(R.id.tv_ftotal_trades);
	}

	/**
	 * Fills the summary and quote views from alertSetting. Without an oldQuote, it binds the views
	 * first and colours the texts at once. With an oldQuote, it flashes the last-done background
	 * by the price move and, after 1.5 seconds, clears the flash and applies the change colour.
	 */
	private void updateQuoteViews(AlertSetting oldQuote, AlertSetting alertSetting, String exchangeCode) {
		if (oldQuote == null) {
			this.bindSummaryViews();
		}

		// Caption is the total-value label followed, in brackets, by the exchange name from
		// ReferenceData, or by "-" when no exchange code is known.
		totalValueView.setText(getResources().getString(R.string.mkt_summ_total_val)
				+ " (" + ((exchangeCode != null) ?
						(String) ReferenceData.getInfo().get(exchangeCode)
						: "-") + ")" );
		stockNameView.setText( alertSetting.getCode() );
		tradeCountView.setText( StockFormatter.formatVolumeByMarket(alertSetting.getTrades(), "-") );
		volumeView.setText( StockFormatter.formatCompactAmount( alertSetting.getVolume(), "-" ) );
		valueView.setText( StockFormatter.formatAmountWithDefault( alertSetting.getTurnover(), "-" ) );

		// Arrow follows the sign of the change; no arrow is shown when the change is exactly zero.
		if (alertSetting.getChange() > 0.0f) {
			arrowView.setImageResource( R.drawable.arrow_up );
		}else if (alertSetting.getChange() < 0.0f) {
			arrowView.setImageResource( R.drawable.arrow_down );
		} else {
			arrowView.setImageDrawable( null );
		}

        // On a small screen, for example 480 by 800 pixels, a price whose formatted text is longer
        // than 8 characters gets text size 25. That size stays for later updates.
        if (screenHeight < 900 && (screenWidth < 500 && StockFormatter.formatFloat(alertSetting.getPrice()).length() > 8)){
            lastDoneView.setTextSize(25);
        }
		lastDoneView.setText(StockFormatter.formatPriceByMarket(alertSetting.getPrice(), null, currencyCode ));
		priceChangeView.setText(StockFormatter.formatSignedPriceByMarket(alertSetting.getChange(), currencyCode) );
		percentChangeView.setText(StockFormatter.formatSignedPercent(alertSetting.getChangeRate()) );

		if (oldQuote != null) {
			// Sign of the price move picks the flash: up colours for a rise, down colours for a
			// fall. An equal price sets no flash colour.
			float diff = alertSetting.getPrice() - oldQuote.getPrice();

			if (diff > 0.0f) {
				lastDoneView.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
				lastDoneView.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
			} else if (diff < 0.0f) {
				lastDoneView.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
				lastDoneView.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
			}

			// Runs on the main thread 1500 ms later and reads the alertSetting captured now; each
			// accepted quote schedules its own reset.
			lastDoneView.postDelayed(new Runnable() {
				public void run() {
					lastDoneView.setBackgroundColor(Color.TRANSPARENT);
					int color = getResources().getColor(R.color.NoStatus_FgColor);

					if (alertSetting.getChange() > 0.0f) {
						color = getResources().getColor(R.color.UpStatus_BgColor);
					} else if (alertSetting.getChange() < 0.0f) {
						color = getResources().getColor(R.color.DownStatus_BgColor);
					}

					lastDoneView.setTextColor(color);
					priceChangeView.setTextColor(color);
					percentChangeView.setTextColor(color);
				}
			}, 1500);
		} else {
			// First fill: there is no previous price to compare, so the texts take the change
			// colour straight away: up for positive, down for negative, neutral for zero.
			int color = getResources().getColor(R.color.NoStatus_FgColor);

			if (alertSetting.getChange() > 0.0f) {
				color = getResources().getColor(R.color.UpStatus_BgColor);
			} else if (alertSetting.getChange() < 0.0f) {
				color = getResources().getColor(R.color.DownStatus_BgColor);
			}

			lastDoneView.setTextColor(color);
			priceChangeView.setTextColor(color);
			percentChangeView.setTextColor(color);
		}
	}

	/**
	 * Handles polling status lists from onResult. A list of at least three entries whose third
	 * entry is not "0" is a session error. The menu closes; the refresher, the polling session and
	 * LoginActivity's quote thread are stopped; and the second entry is shown in the
	 * session-expired dialog.
	 */
	final Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<String> errors = (List<String>) msg.obj;

			// Null lists, lists shorter than three entries, and a "0" third entry are ignored.
			if (errors != null && errors.size() > 2 && ! errors.get(2).equals("0")) {
				if (menuManager.isShowing()) {
					menuManager.dismiss();
				}

				if (refresher != null) {
					refresher.requestStop();
				}

				if (streamSession != null) {
					streamSession.stopPolling();
				}

				BackgroundTaskThread quoteThread = LoginActivity.quoteThread;
				if (quoteThread != null) {
					quoteThread.requestStop();
				}

				// Threads are stopped regardless; only the dialog is skipped once the activity is
				// finishing.
				if (! MarketSummaryActivity.this.isFinishing()) {
					showSessionExpiredDialog(errors.get(1));
				}
			}
		}
	};

	/**
	 * Accepts a market update only when both quotes exist, the symbols are equal,
	 * newQuote.matches(quote) holds and the price differs. An unchanged price causes no redraw.
	 */
	final Handler quoteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				AlertSetting newQuote = (AlertSetting) msg.obj;

				if (newQuote != null && quote != null) {
					if (newQuote.getSymbol() != null &&
							newQuote.getSymbol().equals( quote.getSymbol() ) &&
							newQuote.matches( quote ) &&
							newQuote.getPrice() != quote.getPrice()) {
						AlertSetting oldQuote = quote;

						quote = newQuote;
						updateQuoteViews(oldQuote, quote, exchangeCode);

						// currentPage is the last position the adapter instantiated. ViewPager
						// also instantiates neighbouring pages, so this test reflects that value
						// rather than the page on screen.
						if (currentPage == 3) {
							bindPieChart(pageViews.get(2), quote);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Hands the status list to statusHandler, which was created with the activity and so handles
	 * it on the main thread.
	 */
	@Override
	public void onResult(List<String> obj) {
		Message message = statusHandler.obtainMessage();
		message.obj = obj;
		statusHandler.sendMessage(message);
	}

	/**
	 * recreate reruns onCreate and onResume, so every string reloads in the new language.
	 */
	@Override
	public void onLocaleChanged(Locale newLocale) {
		ReferenceData.debugLog( "debug==MarketSummaryActivity onLocaleChange listener fired" );
		recreate();
	}

	/**
	 * Hands the quote to quoteHandler so the view updates happen on the main thread.
	 */
	@Override
	public void onMarketData(AlertSetting obj) {
		Message message = quoteHandler.obtainMessage();
		message.obj = obj;
		quoteHandler.sendMessage(message);
	}

	/**
	 * Serves views straight from pageViews. A position's view is added when instantiated and
	 * removed when destroyed, and the view itself is returned as the key object, hence the
	 * identity test in isViewFromObject.
	 */
	private class MarketPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			if (BrokerConfig.tradeOptions.isMktSummaryBreakdown()) {
				// Empty, line chart, pie chart, breakdown and empty pages
				return 5;
			} else {
				// Empty, line chart, pie chart and empty pages
				return 4;
			}
		}

		/**
		 * Adds the page and then binds data by position: breakdown at 3 only when enabled
		 * (otherwise 3 is the trailing empty page), the pie at 2, the line chart at 1. Empty pages
		 * need nothing.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);

			switch (position) {
				case 3:
					if (BrokerConfig.tradeOptions.isMktSummaryBreakdown()) {
						bindBreakdownViews(pageViews.get(position));
					}
					break;

				case 2: {
					bindPieChart(pageViews.get(position), quote);
					break;
				}
				case 1: {
					// noChartView must be set before initChartView, which reads it.
					noChartView = (TextView) pageViews.get(position).findViewById(R.id.noChartFoundView);
					initChartView(pageViews.get(position));
					break;
				}
				default:
					break;
			}

			currentPage = position;
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View collection, Object object) {
			return collection == object;
		}

		/**
		 * No pager state is saved, so a restored pager starts from freshly instantiated pages.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Run when the breakdown page is selected. It shows the loading dialog before the background
	 * step and dismisses it afterwards; a non-null result would be passed to showErrorAndFinish.
	 */
	private class ProgressLoadTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));

				if (progressDialog != null && !MarketSummaryActivity.this.isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception error = null;

			return error;
		}

		@Override
		protected void onPostExecute(Exception error) {
			super.onPostExecute(error);

			if (progressDialog != null && progressDialog.isShowing() && !MarketSummaryActivity.this.isFinishing())
				progressDialog.dismiss();
			/* Error occurred */
			if (error != null) {
				showErrorAndFinish(error.getMessage());
			}
		}
	}

	/**
	 * Fetches the market summary for symbolCode off the main thread and parses it into quote; on
	 * success it builds the pager. Errors travel through the error field rather than the result,
	 * which doInBackground returns as null.
	 */
	private class MarketDataTask extends AsyncTask<View, Void, String[]> {
		Exception error = null;

		@Override
		protected String[] doInBackground(final View... params) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("SYMBOL_CODE", symbolCode);
			exchangeCode = BrokerConfig.defaultExchange;

			if (symbolCode.equals("020000000.KL")) {
				exchangeCode = BrokerConfig.defaultExchange;
			}

			parameters.put("EXCHANGE_CODE", exchangeCode);

			String result = null;

			try {
				result = QcHttpConnectUtil.getImageMarket( parameters );

				// Retries while the response is null. With maxRetries 3, that is up to four
				// requests in all. An exception from a request skips the remaining retries and
				// goes to the catch.
				while (retryCount < BrokerConfig.maxRetries && result == null) {
					retryCount++;
					result = QcHttpConnectUtil.getImageMarket( parameters );
				}

				// Resets the shared counter so the next retry loop, here or in ChartLoadTask,
				// starts from zero.
				retryCount = 0;

				if( result == null ) {
					throw new Exception("ERROR_1032-Fail To Get Market Details.\nPlease try again.\nThanks.");
				}
			} catch( Exception ex ) {
				error = ex;
			}

			if( result != null ) {
				// quote is written on the background thread and first read in onPostExecute, which
				// AsyncTask runs after doInBackground completes.
				quote = StockFeedParser.parseOrderSummary(result);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog.setMessage( getResources().getString( R.string.dialog_progress_loading ) );

				if( ! MarketSummaryActivity.this.isFinishing() )
					progressDialog.show();

			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(final String[] result) {
			try {
				if( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
				// On failure, OK closes the activity and no pager is built.
				if( error != null ) {
					showErrorAndFinish(error.getMessage());
					error = null;
					return;
				}

				// The pager is built only after a quote exists, since instantiateItem binds the
				// pie from quote.
				pagerAdapter = new MarketPagerAdapter();
				viewPager = (ViewPager)findViewById(R.id.mypager);
				viewPager.setAdapter(pagerAdapter);
				// Starts on the line chart, skipping the leading empty page.
				viewPager.setCurrentItem(1);

				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int i, float v, int i1) {
					}

					@Override
					public void onPageSelected(int i) {
						// Any page change counts as user activity for the idle timer, unless the
						// idle dialog is already up.
						if (idleTimer != null && ! idleDialogShowing) {
							idleTimer.resetTimeout();
						}

						// Position 1 is the line chart (rotation allowed) and 2 is the pie.
						// Position 3 is the breakdown or, without a breakdown, the trailing empty
						// page, which bounces back to 2.
						switch (i) {
							case 1: {
								highlightDot(dot1);
								rotateImage.setVisibility(View.VISIBLE);
								orientationListener.enable();
								break;
							}
							case 2: {
								highlightDot(dot2);
								rotateImage.setVisibility(View.GONE);
								orientationListener.disable();
								break;
							}
							case 3: {
								orientationListener.disable();
								if (BrokerConfig.tradeOptions.isMktSummaryBreakdown()) {
									highlightDot(dot3);
									// Uses the thread pool so it does not queue behind other
									// AsyncTasks on the default serial executor.
									new ProgressLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									viewPager.setCurrentItem(i-1);
								}

								break;
							}
							case 4: {
								// Trailing empty page: step back to the last content page
								viewPager.setCurrentItem(i-1);
								orientationListener.disable();
								break;
							}
							case 0: {
								// Leading empty page: step forward to the first content page
								viewPager.setCurrentItem(i+1);
								orientationListener.disable();
								break;
							}
						}
					}

					@Override
					public void onPageScrollStateChanged(int i) {
					}
				});

				// A null oldQuote makes this first call bind the summary views and colour them
				// without a flash.
				updateQuoteViews(null, quote, exchangeCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Asks the server for a chart image URL, retrying while none comes back, and then always hands
	 * the URL, possibly null, to BitmapLoadTask.
	 */
	private class ChartLoadTask extends AsyncTask<Map<String, Object>, Void, String> {
		Exception error = null;

		@Override
		protected String doInBackground(final Map<String, Object>... params) {
			Map<String, Object> parameters = params[0];
			String url = null;

			try {
				url = QcHttpConnectUtil.getChartImage( parameters, 4 );

				while (retryCount < BrokerConfig.maxRetries && url == null) {
					retryCount++;
					url = QcHttpConnectUtil.getChartImage( parameters, 4 );
				}

				retryCount = 0;

				if (url == null) {
					throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again.\nThanks.");
				}
			} catch (Exception ex) {
				error = ex;
			}

			return url;
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading drawable centred and starts its animation while the URL is
			// fetched; BitmapLoadTask stops it.
			chartImageView.setScaleType(ImageView.ScaleType.CENTER);
			chartImageView.setImageResource(R.drawable.loading);
			loadingAnimation = (AnimationDrawable) chartImageView.getDrawable();
			loadingAnimation.start();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final String url) {
			super.onPostExecute(url);

			try {
				// A failure shows the message but keeps the screen open. The OK handler is set
				// back to dismiss-only, overriding a finish handler left by showErrorAndFinish.
				if (error != null) {
					loadingAnimation.stop();
					messageDialog.setMessage( error.getMessage() );
					messageDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

					if (!MarketSummaryActivity.this.isFinishing())
						messageDialog.show();

					error = null;
				}

				// Runs even after a failure: with a null URL, BitmapLoadTask returns no bitmap and
				// the no-chart label is shown.
				new BitmapLoadTask().execute(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads the chart bitmap for a non-blank URL; a null or blank URL, or a failed download,
	 * gives null.
	 */
	class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {	super.onPreExecute(); }

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap bitmap = null;

			if (url != null && url.trim().length() > 0) {
				try {
					bitmap = QcHttpConnectUtil.loadBitmap(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			try {
				loadingAnimation.stop();

				// Clears the loading drawable, then shows the chart stretched to the view; without
				// a bitmap, the no-chart label appears instead.
				if (result != null) {
					chartImageView.setImageResource(0);
					chartImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					chartImageView.setImageBitmap(result);
				}
				else {
					chartImageView.setImageResource(0);
					noChartView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Back counts as user activity; it closes the menu if open and otherwise finishes the
	 * activity, consuming the event either way. Other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (idleTimer != null && ! idleDialogShowing) {
				idleTimer.resetTimeout();
			}

			if (menuManager.isShowing()) {
				menuManager.dismiss();
			} else {
				finish();
			}

			return( true );
		}

		return( super.onKeyDown( keyCode, event ) );
	}

	/**
	 * Stops the refresher for good; the polling session, kept on StockApplication, is not stopped
	 * here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		localeManager.removeListener(this);
		if (refresher != null) {
			refresher.requestStop();
		}
	}

	/**
	 * Pauses rather than stops the refresher and polling session, so onResume can continue them.
	 */
	@Override
	protected void onPause() {
		try {
			super.onPause();

			if (menuManager.isShowing()){
				menuManager.dismiss();
			}

			if (refresher != null){
				refresher.pause();
			}

			if (streamSession != null) {
				streamSession.pause();
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs setup each time the screen comes forward. It reads the account symbol, recreates the
	 * orientation listener, resumes or starts the refresher and the polling session, and reloads
	 * the summary with MarketDataTask.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
			appContext = this;

			/* Start/resume the idle timer */
			if (idleTimer != null && idleTimer.isPaused()){
				idleTimer.unpause(false);
			}

			BrokerConfig.isPriceVisible = true;
			app = (StockApplication) getApplication();
			// The account's sector holds its exchange's index code (QC [Indices]); its market code
			// picks the price format.
			symbolCode = app.getCurrentAccount().getSector();
			currencyCode = app.getCurrentAccount().getMarketCode();

			/* Fall back to the default symbol code */
			if (symbolCode == null) {
				symbolCode = "020000000.KL";
			}

			/* Monitor orientation changes */
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					if(orientation > 70 && orientation < 290) {
						if(!landscapeRequested) {
							landscapeRequested = true;
							ConnectivityReceiver.enabled = false;

							Intent chartIntent = new Intent();
							chartIntent.putExtra("CHART_DURATION", 999);
							chartIntent.putExtra( "SYMBOL_CODE", symbolCode);
							chartIntent.setClass(MarketSummaryActivity.this, ChartActivity.class);

							startActivity( chartIntent );
						}
					} else
						landscapeRequested = false;
				}
			};

			// Starts disabled; initChartView and selecting the chart page enable it.
			orientationListener.disable();

			// A reused refresher picks up the current symbol. A new one starts with REFRESH_RATE
			// from prefs, defaulting to 5.
			if (refresher != null) {
				refresher.resumeRequest();
				refresher.setSymbolCode(symbolCode);
			} else {
				int refreshRate = prefs.getInt("REFRESH_RATE", 5);
				refresher = new MarketRefreshThread(symbolCode, refreshRate);
				refresher.start();
			}
			refresher.setListener(this);
            // The polling session is shared through StockApplication. An existing one is reused;
            // otherwise one is created from the stored user name and parameter and registered
            // back, except while logging out, when the screen finishes instead.
            streamSession = ((StockApplication) getApplication()).getRefreshThread();
            if(streamSession == null) {

                if (BrokerConfig.loggingOut) {
                    finish();
                } else {
                    streamSession = new PollingThread(prefs.getString("USER_NAME", ""),
                            prefs.getString("ATP_USER_PARAM", ""));
                    if(BrokerConfig.tradeOptions.isAesEncryption())
                        streamSession.setUserParamBytes(BrokerConfig.encryptionKey);
                    streamSession.start();
                    ((StockApplication) getApplication()).setRefreshThread(streamSession);
                }
            }
            else{
                // A paused session is resumed; the listener is set again below in every case so
                // results reach this instance.
                if(streamSession.isPaused()){
                    streamSession.setListener(this);
                    streamSession.resumePolling();
                }
            }

            streamSession.setListener(this);

			// A new dialog is created on each resume and used by MarketDataTask and
			// ProgressLoadTask.
			progressDialog = new ProgressDialog(this);
			// Loading is skipped once the idle timer has timed out.
			if (idleTimer == null || (idleTimer != null && ! idleTimer.isTimedOut())) {
				new MarketDataTask().execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Disables rotation detection while the screen is hidden, so a turn cannot open ChartActivity
	 * from the background.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		ReferenceData.debugLog("debug22==MarketSummaryActivity onstop");
		orientationListener.disable();
	}
}
