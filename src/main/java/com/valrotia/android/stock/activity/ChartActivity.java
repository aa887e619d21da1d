/*
 * Shows one stock's price chart in landscape, either as a downloaded image or, on KitKat and later
 * with a non-IMAGE chart setting and a supported exchange, as a web page built by buildChartUrl.
 * onCreate reads the symbol and duration index from the intent, attaches to the polling thread
 * held by the application, wires six duration labels and then clicks the label matching the index,
 * or loads the default chart for 999. Each label click fills a parameter map and runs
 * ChartLoadTask, which fetches the image or URL in the background and shows it on the main thread.
 * An orientation listener closes the screen when the device turns back toward portrait unless a
 * portrait button is shown instead. Session expiry from polling results and idle timeouts from the
 * static session timer both lead to dialogs with delayed forced calls to logout, which clears
 * application state and opens the login screen.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.IdleTimeoutThread;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.model.LanguageEntry;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Landscape chart screen for a single stock. The chart is shown either as an
 * image or, for supported exchanges and chart servers, as an interactive
 * chart in a web view.
 */
public class ChartActivity extends Activity implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener, IdleTimeoutThread.TimeoutListener {

	private SharedPreferences preferences;
	private String exchangeCode;
	private String symbolCode;
	private ImageView chartImage;
	private ImageView portraitButton;
	private AnimationDrawable loadingAnimation;
	private TextView noChartView;
	private TextView oneDayLabel;
	private TextView oneMonthLabel;
	private TextView threeMonthLabel;
	private TextView sixMonthLabel;
	private TextView oneYearLabel;
	private TextView twoYearLabel;
	private LinearLayout chartTitleLayout;
	private RelativeLayout orientationControl;
	private AlertDialog errorDialog;
	private AlertDialog idleDialog;
	private AlertDialog expiredDialog;
	private ProgressDialog progressDialog;
	private WebView chartWebView;
	private OrientationEventListener orientationListener;
	/**
	 * Main-thread handler that carries the delayed sessionExpiredRunnable, so the OK button and
	 * the runnable itself can cancel it.
	 */
	private Handler handler = new Handler();
	/**
	 * Counts extra image fetch attempts in ChartLoadTask; it is set back to 0 after each fetch
	 * loop so the next load starts with the full retry budget.
	 */
	private int retryCount = 0;

	/**
	 * Static, so every instance of this screen shares one idle timer; onStop stops and nulls it
	 * and onResume starts a new one when it is null.
	 */
	public static IdleTimeoutThread sessionTimer;
	private Handler idleHandler = new Handler();
	/**
	 * Set in onResume so the idle dialog is built on whichever instance of this screen was resumed
	 * last.
	 */
	public static Context currentContext;
	/**
	 * True while the idle dialog is up; label taps then skip resetting the timer, and a second
	 * timeout in that state logs out at once.
	 */
	public static boolean idleDialogShowing;

	/**
	 * Polling thread shared through StockApplication; this screen only sets itself as listener and
	 * pauses, resumes or stops it.
	 */
	private PollingThread streamSession;

	/**
	 * Written by ChartLoadTask in the background and read in onPostExecute to choose between the
	 * image view and the web view.
	 */
	private boolean isImageChart = true;
	/**
	 * Duration index from the intent: 0 to 5 match the six labels and 999 the default chart;
	 * buildChartUrl receives this value.
	 */
	private int chartDuration;
	/**
	 * Chart type number passed to QcHttpConnectUtil.getChartImage; loadChart sets it before each
	 * task starts.
	 */
	private int chartType;
	/**
	 * A null or empty value keeps the auto-close orientation listener on; any other value shows
	 * the portrait button instead.
	 */
	private String landscapeChartFlag = "";

	{
		// Session timeout message handler; created but never kept
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if ((Boolean) msg.obj)
					showSessionTimeout();
			}
		};
	}

	/**
	 * Built during construction of the activity, which happens on the main thread, so messages
	 * sent from onResult are handled there and can show dialogs.
	 */
	final Handler sessionExpiredHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			List<String> repValues = (List<String>) msg.obj;
			// The reply counts as expired only with at least three values and a third value other
			// than "0"; the second value is the text shown in the dialog.
			if (repValues != null && repValues.size() > 2 && !repValues.get(2).equals("0")) {
				// Trigger session shutdown
				if (streamSession != null)
					streamSession.stopPolling();
				// Workers are shut down before the dialog appears, so nothing polls while the user
				// reads the expiry message.
				ReferenceData.shutdownWorkers();
				if (!isFinishing())
					showSessionExpired(repValues.get(1));
			}
		}
	};

	/**
	 * Callback from the polling thread; it only wraps the reply in a Message so the expiry check
	 * and dialog run on the main thread.
	 */
	@Override
	public void onResult(List<String> repValues) {
		// Pass the result to the worker thread handler
		Message msg = sessionExpiredHandler.obtainMessage();
		msg.obj = repValues;
		sessionExpiredHandler.sendMessage(msg);
	}

	/**
	 * The stop flag is ignored; every timeout starts an IdleTimeoutTask, whose onPostExecute
	 * decides between showing the idle dialog and logging out.
	 */
	@Override
	public void onTimeout(boolean stop) {
		new IdleTimeoutTask().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// Hide the price
			BrokerConfig.isPriceVisible = false;

			// Must come before setContentView, since window features can't be requested once
			// content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Sensor landscape allows both landscape directions, so turning the device over
			// between them doesn't close the chart.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			preferences = getSharedPreferences("APP_DATA", MODE_PRIVATE);

			// Runs before setContentView so the layout is inflated with strings for the chosen
			// locale.
			if (BrokerConfig.tradeOptions.isEnableLocalization())
				applyLanguage();

			setContentView(R.layout.landscape_chart_window);
			noChartView = (TextView) findViewById(R.id.noChartFoundView);
			chartWebView=(WebView)findViewById(R.id.stockChartWebView);
			chartTitleLayout = (LinearLayout) findViewById(R.id.layoutChartTitleChoice);

			orientationControl = (RelativeLayout) findViewById(R.id.rlOrientationPotraitControl);
			portraitButton = (ImageView) findViewById(R.id.imgOrientationPotrait);
			progressDialog = new ProgressDialog(this);

			// Reuse or create the refresh thread
			streamSession = ((StockApplication) this.getApplication()).getRefreshThread();
			// With no shared thread, a logout in progress finishes the screen; otherwise a new
			// thread is created from the stored user values and saved on the application for other
			// screens.
			if (streamSession == null) {
				if (BrokerConfig.loggingOut) {
					finish();
				}
				else {
					streamSession = new PollingThread(preferences.getString("USER_NAME", ""),
							preferences.getString("ATP_USER_PARAM", ""));
					// With AES enabled the thread also gets the encryption key bytes, and this is
					// done before start().
					if (BrokerConfig.tradeOptions.isAesEncryption())
						streamSession.setUserParamBytes(BrokerConfig.encryptionKey);
					streamSession.start();
					((StockApplication) this.getApplication()).setRefreshThread(streamSession);
				}
			}
			// Registers this screen so polling replies reach onResult and then
			// sessionExpiredHandler.
			streamSession.setListener(this);

			Bundle bundle = getIntent().getExtras();
			// Bundle.getInt gives 0 for a missing key, so an intent without CHART_DURATION opens
			// the one-day chart; a missing extras bundle raises an exception caught below.
			chartDuration = bundle.getInt("CHART_DURATION");
			symbolCode = bundle.getString("SYMBOL_CODE");
			landscapeChartFlag = bundle.getString("CHANGE_POTRAIT_LANDSCAPE_CHART");
			// Get the pure exchange code for checking later
			exchangeCode = (symbolCode.split("\\.")[1]);

			// Prepare the error dialog
			errorDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();

			// Prepare the session expired dialog
			expiredDialog = new AlertDialog.Builder(this).create();

			// Close the chart when the device turns away from landscape
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					// Degrees run from 0 with the device upright; readings within 70 degrees of
					// upright, for example 30 or 330, close the screen, and so does the unknown
					// reading of -1 reported when the device lies flat.
					if (orientation < 70 || orientation > 290) {
						finish();
					}
				}
			};

			// Check whether need to enable or disbale landscape chart
			if (landscapeChartFlag != null) {
				// A non-empty flag shows the portrait button and turns the listener off so only
				// the button closes the chart; null or empty leaves the button hidden and the
				// listener on.
				if (!landscapeChartFlag.isEmpty()) {
					orientationControl.setVisibility(View.VISIBLE);
					orientationListener.disable();
				}
				else {
					orientationControl.setVisibility(View.GONE);
					orientationListener.enable();
				}
			}
			else {
				orientationControl.setVisibility(View.GONE);
				orientationListener.enable();
			}

			// Finishing returns to the screen that launched this chart.
			portraitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			chartImage = (ImageView) findViewById(R.id.chartImageWinView);
			oneDayLabel = (TextView) findViewById(R.id.oneDayWinLabel);
			oneMonthLabel = (TextView) findViewById(R.id.oneMonthWinLabel);
			threeMonthLabel = (TextView) findViewById(R.id.threeMonthWinLabel);
			sixMonthLabel = (TextView) findViewById(R.id.sixMonthWinLabel);
			oneYearLabel = (TextView) findViewById(R.id.oneYearWinLabel);
			twoYearLabel = (TextView) findViewById(R.id.twoYearWinLabel);

			// The one-day handler differs from the other five by sending no CHART_DURATION and by
			// using chart type 2; the timer is reset both before and after the load.
			oneDayLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset the session timer
					if (sessionTimer != null && !idleDialogShowing)
						sessionTimer.resetTimeout();

					noChartView.setVisibility(View.GONE);
					chartImage.post(new LoadingAnimationRunnable());
					Map<String, Object> imageParams = new HashMap<String, Object>();
					imageParams.put("SYMBOL_CODE", symbolCode);

					// Only the tapped label gets the rounded background; the other five are
					// cleared with resource 0.
					oneDayLabel.setBackgroundResource(R.drawable.rounded_edge);
					oneMonthLabel.setBackgroundResource(0);
					threeMonthLabel.setBackgroundResource(0);
					sixMonthLabel.setBackgroundResource(0);
					oneYearLabel.setBackgroundResource(0);
					twoYearLabel.setBackgroundResource(0);

					// Each handler writes its own index, 0 to 5, into StockActivity.chartDuration,
					// the same numbering the switch at the end of onCreate uses.
					StockActivity.chartDuration = 0;

					loadChart(imageParams, 2);

					// Reset the session timer
					if (sessionTimer != null && !idleDialogShowing)
						sessionTimer.resetTimeout();
				}
			});

			// The five longer-range handlers share one pattern: reset the timer, show the loading
			// animation, send SYMBOL_CODE plus a CHART_DURATION value, highlight the label and
			// load with chart type 3.
			oneMonthLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset the session timer
					if (sessionTimer != null && !idleDialogShowing)
						sessionTimer.resetTimeout();

					noChartView.setVisibility(View.GONE);
					chartImage.post(new LoadingAnimationRunnable());
					Map<String, Object> imageParams = new HashMap<String, Object>();
					imageParams.put("SYMBOL_CODE", symbolCode);
					// This CHART_DURATION value is what buildChartUrl appends as amount for a web
					// chart with an index other than 0 or 999.
					imageParams.put("CHART_DURATION", 30);

					oneDayLabel.setBackgroundResource(0);
					oneMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
					threeMonthLabel.setBackgroundResource(0);
					sixMonthLabel.setBackgroundResource(0);
					oneYearLabel.setBackgroundResource(0);
					twoYearLabel.setBackgroundResource(0);

					StockActivity.chartDuration = 1;

					loadChart(imageParams, 3);
				}
			});

			threeMonthLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset the session timer
					if (sessionTimer != null && !idleDialogShowing)
						sessionTimer.resetTimeout();

					noChartView.setVisibility(View.GONE);
					chartImage.post(new LoadingAnimationRunnable());
					Map<String, Object> imageParams = new HashMap<String, Object>();
					imageParams.put("SYMBOL_CODE", symbolCode);
					imageParams.put("CHART_DURATION", 90);

					oneDayLabel.setBackgroundResource(0);
					oneMonthLabel.setBackgroundResource(0);
					threeMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
					sixMonthLabel.setBackgroundResource(0);
					oneYearLabel.setBackgroundResource(0);
					twoYearLabel.setBackgroundResource(0);

					StockActivity.chartDuration = 2;

					loadChart(imageParams, 3);
				}

			});

			sixMonthLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset the session timer
					if (sessionTimer != null && !idleDialogShowing)
						sessionTimer.resetTimeout();

					noChartView.setVisibility(View.GONE);
					chartImage.post(new LoadingAnimationRunnable());

					Map<String, Object> imageParams = new HashMap<String, Object>();
					imageParams.put("SYMBOL_CODE", symbolCode);
					imageParams.put("CHART_DURATION", 180);

					oneDayLabel.setBackgroundResource(0);
					oneMonthLabel.setBackgroundResource(0);
					threeMonthLabel.setBackgroundResource(0);
					sixMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
					oneYearLabel.setBackgroundResource(0);
					twoYearLabel.setBackgroundResource(0);

					StockActivity.chartDuration = 3;

					loadChart(imageParams, 3);
				}

			});

			oneYearLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset the session timer
					if (sessionTimer != null && !idleDialogShowing)
						sessionTimer.resetTimeout();

					noChartView.setVisibility(View.GONE);
					chartImage.post(new LoadingAnimationRunnable());

					Map<String, Object> imageParams = new HashMap<String, Object>();
					imageParams.put("SYMBOL_CODE", symbolCode);
					imageParams.put("CHART_DURATION", 360);

					oneDayLabel.setBackgroundResource(0);
					oneMonthLabel.setBackgroundResource(0);
					threeMonthLabel.setBackgroundResource(0);
					sixMonthLabel.setBackgroundResource(0);
					oneYearLabel.setBackgroundResource(R.drawable.rounded_edge);
					twoYearLabel.setBackgroundResource(0);

					StockActivity.chartDuration = 4;

					loadChart(imageParams, 3);
				}

			});

			twoYearLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset the session timer
					if (sessionTimer != null && !idleDialogShowing)
						sessionTimer.resetTimeout();

					noChartView.setVisibility(View.GONE);
					chartImage.post(new LoadingAnimationRunnable());

					Map<String, Object> imageParams = new HashMap<String, Object>();
					imageParams.put("SYMBOL_CODE", symbolCode);
					imageParams.put("CHART_DURATION", 720);

					oneDayLabel.setBackgroundResource(0);
					oneMonthLabel.setBackgroundResource(0);
					threeMonthLabel.setBackgroundResource(0);
					sixMonthLabel.setBackgroundResource(0);
					oneYearLabel.setBackgroundResource(0);
					twoYearLabel.setBackgroundResource(R.drawable.rounded_edge);

					StockActivity.chartDuration = 5;

					loadChart(imageParams, 3);
				}

			});

			// Clicking the label programmatically runs the same handler as a tap, so the first
			// chart load also sets the highlight; an index outside 0 to 5 and 999 loads nothing.
			switch (chartDuration) {
			case 0: oneDayLabel.performClick(); break;
			case 1: oneMonthLabel.performClick(); break;
			case 2: threeMonthLabel.performClick(); break;
			case 3: sixMonthLabel.performClick(); break;
			case 4: oneYearLabel.performClick(); break;
			case 5: twoYearLabel.performClick(); break;
			case 999: loadDefaultChart(); break;
			}

		}
		catch (Exception e) {
			// Any exception during setup is printed and the activity stays open with whatever
			// views were already bound.
			e.printStackTrace();
		}
	}

	/**
	 * Stops and drops the shared idle timer and the orientation listener whenever this screen
	 * leaves view.
	 */
	@Override
	public void onStop() {
		try {
			super.onStop();
			orientationListener.disable();
			if (sessionTimer != null) {
				sessionTimer.requestStop();
			}
			// Leaving the field null makes onResume create a fresh timer instead of unpausing a
			// stopped one.
			sessionTimer = null;

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the shared polling thread and closes the web page progress dialog, which
	 * onProgressChanged may have left open.
	 */
	@Override
	public void onPause() {
		try {
			super.onPause();
			if (streamSession != null)
				streamSession.pause();
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Records this instance before the timer starts, so an idle dialog raised afterwards
			// attaches to this screen.
			currentContext = this;

			// Initiate the session timer or unpause it
			if (sessionTimer == null)
				startSessionTimer();
			else if (sessionTimer.isPaused())
				sessionTimer.unpause(false);

			// The listener is set again before resuming because the thread is held by the
			// application rather than by this screen.
			if (streamSession != null && streamSession.isPaused()) {
				streamSession.setListener(this);
				streamSession.resumePolling();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * chartType is stored in a field that doInBackground reads, so it must be set before execute
	 * starts the task.
	 */
	private void loadChart(Map<String, Object> imageParams, int chartType) {
		this.chartType = chartType;
		new ChartLoadTask().execute(imageParams);
	}

	/**
	 * Used for index 999: hides the duration labels and loads the symbol with chart type 2 and no
	 * CHART_DURATION.
	 */
	private void loadDefaultChart() {
		noChartView.setVisibility(View.GONE);
		chartImage.post(new LoadingAnimationRunnable());

		chartTitleLayout.setVisibility(View.GONE);
		Map<String, Object> imageParams = new HashMap<String, Object>();
		imageParams.put("SYMBOL_CODE", symbolCode);

		loadChart(imageParams,2);
	}

	/**
	 * Posted to the image view so it runs on the main thread; it swaps in the loading drawable and
	 * starts it, and onPostExecute stops it through loadingAnimation.
	 */
	class LoadingAnimationRunnable implements Runnable {
		@Override
		public void run() {
			chartImage.setScaleType(ScaleType.CENTER);
			chartImage.setImageResource(R.drawable.loading);
			// The cast requires R.drawable.loading to be an animation drawable.
			loadingAnimation = (AnimationDrawable) chartImage.getDrawable();
			loadingAnimation.start();
		}
	}

	/**
	 * Loads one chart: chooses web or image in the background, and in onPostExecute shows any
	 * error, then the bitmap, the no-chart text or the web page.
	 */
	private class ChartLoadTask extends AsyncTask<Map<String,Object>, Void, Bitmap> {
		Exception loadError = null;
		String defaultChartType;
		String chartURL="";

		@Override
		protected void onPreExecute() {
			// Reads the configured chart type on the main thread before the background step uses
			// it.
			defaultChartType = BrokerConfig.tradeOptions.getChartType();
		}

		@Override
		protected Bitmap doInBackground(Map<String, Object>... params) {
			Bitmap chartBitmap = null;
			try {
				// The web chart needs all three: API 19 or later, a chart type other than IMAGE in
				// any letter case, and an exchange accepted by N2nUtil.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT
						&& !defaultChartType.equalsIgnoreCase("IMAGE") && N2nUtil.isSupportedExchange(exchangeCode)){

					isImageChart=false;
					// The URL is built from the chartDuration field read in onCreate, with the map
					// carrying SYMBOL_CODE and any CHART_DURATION.
					chartURL=buildChartUrl(defaultChartType,params[0], chartDuration);
				}
				else {

					isImageChart = true;
					// One first attempt plus up to maxRetries more while the URL stays null; with
					// maxRetries 3 that is at most 4 calls, and with 0 or less just one.
					String chartImageURL = QcHttpConnectUtil.getChartImage(params[0], chartType);
					// Retry fetching image if image not available.
					while (retryCount < BrokerConfig.maxRetries && chartImageURL == null) {
						chartImageURL = QcHttpConnectUtil.getChartImage(params[0] , chartType);
						retryCount++;
					}
					// Cleared whatever the outcome, so the next task gets its full retry count.
					retryCount = 0;
					if (chartImageURL == null) {
						throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again.\nThanks.");
					}
					else {
						try {
							// A failed bitmap download is only printed, leaving the bitmap null,
							// so the user sees the no-chart text without an error dialog.
							chartBitmap = QcHttpConnectUtil.loadBitmap(chartImageURL);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
			catch (Exception e) {
				// Kept so onPostExecute can show the message on the main thread; the bitmap
				// returned is then null.
				loadError = e;
			}
			return chartBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap chartBitmap) {
			try {
				if (loadingAnimation != null)
					loadingAnimation.stop();

				// The error dialog is shown first, and the image branch below still runs, so a
				// failed image load shows both the dialog and the no-chart text.
				if (loadError != null) {
					errorDialog.setMessage(loadError.getMessage());
					errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if (!isFinishing())
						errorDialog.show();
					loadError = null;
				}

				// FIT_XY stretches the bitmap to the view, replacing the CENTER scale the loading
				// animation used.
				if(isImageChart){
					if (chartBitmap != null) {
						chartImage.setScaleType(ScaleType.FIT_XY);
						chartImage.setImageResource(0);
						chartImage.setImageBitmap(chartBitmap);
					}
					else {
						chartImage.setImageResource(0);
						noChartView.setVisibility(View.VISIBLE);
					}
				}
				else{

					// The web branch hides the duration labels and the image view, so no further
					// label taps are possible once a web chart is shown.
					chartTitleLayout.setVisibility(View.GONE);
					chartWebView.setVisibility(View.VISIBLE);
					chartImage.setVisibility(View.GONE);
					chartWebView.getSettings().setJavaScriptEnabled(true);
					chartWebView.getSettings().setDomStorageEnabled(true);
					chartWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Loading the link in the same view and returning true keeps
							// navigation inside the chart view.
							view.loadUrl(url);
							return true;
						}
					});
					chartWebView.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onProgressChanged(WebView view, int progress) {
							// The progress dialog opens on the first progress callback and closes
							// at 100; if the first callback already reports 100 it opens and
							// closes in the same call.
							if(!isFinishing() && !progressDialog.isShowing()) {
								progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
								progressDialog.show();
							}
							if (progress == 100 && !isFinishing() && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					});

					ReferenceData.debugLog("chartURL: "+chartURL);
					// An empty chartURL, as returned for server types other than MODULUS, is still
					// passed to loadUrl.
					chartWebView.loadUrl(chartURL);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Used to launch a dialog for a session expired event, once the dialog
	 * has been dismissed we force the close of all open activities and
	 * return to the login page.
	 */
	private void showSessionExpired(String message) {
		// Two paths lead to logout: the OK button, which also cancels the pending runnable, or
		// sessionExpiredRunnable firing after 5000 ms, so each path runs logout once.
		try {
			// Delay the force logout in case dialog is not dismisse by the user
			handler.postDelayed(sessionExpiredRunnable, 5000);
			// A new dialog replaces the one made in onCreate, so sessionExpiredRunnable dismisses
			// the one that is actually showing.
			expiredDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.session_expired_title)).setMessage(message)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
								handler.removeCallbacks(sessionExpiredRunnable);
							}
							catch (Exception e) {
								e.printStackTrace();
							}

							// Shut down and return to the login activity
							logout();
						}
					}).create();
			if (!isFinishing())
				expiredDialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forced logout path: closes the expiry dialog if it is still up, then logs out.
	 */
	Runnable sessionExpiredRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (expiredDialog != null && expiredDialog.isShowing())
					expiredDialog.dismiss();
				handler.removeCallbacks(sessionExpiredRunnable);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			logout();
		}
	};

	/**
	 * Used to force a logout from the activity and return to the main activity
	 * for login. Clears out any information that persists in the
	 * application namespace such as session instance and application settings.
	 */
	public void logout() {
		// Setting loggingOut first makes any new instance of this screen finish in onCreate
		// instead of creating a new polling thread.
		BrokerConfig.loggingOut = true;

		// Clear out any active threads
		if (streamSession != null)
			streamSession.stopPolling();
		ReferenceData.shutdownWorkers();

		// Clear out application stash
		((StockApplication) this.getApplication()).setObserver(null);
		((StockApplication) this.getApplication()).setSession(null);
		((StockApplication) this.getApplication()).setRefreshThread(null);
		((StockApplication) this.getApplication()).setSettings(null);
		((StockApplication) this.getApplication()).setAppConfig(null);
		((StockApplication) this.getApplication()).setTickerList(null);
		((StockApplication) this.getApplication()).setBookmarkList(null);
		((StockApplication) this.getApplication()).setTradeList(null);
		((StockApplication) this.getApplication()).setLoggedIn(false);
		((StockApplication) this.getApplication()).setReady(false);
		((StockApplication) this.getApplication()).setCurrentStock(null);
		((StockApplication) this.getApplication()).setCurrentAccount(null);
		((StockApplication) this.getApplication()).setToken(null);
		((StockApplication) this.getApplication()).setStockList(null);
		((StockApplication) this.getApplication()).setUserName(null);

		// The static idle state is cleared too, so the next screen starts a fresh timer with no
		// dialog flagged.
		sessionTimer = null;
		idleDialogShowing = false;

		// Mark the app as exited
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the exit flag is stored before the login screen starts.
		editor.putBoolean("IsAppExit", true);
		editor.commit();

		// Reset BrokerConfig values
		BrokerConfig.reset();
		// Options are reloaded after the reset so later screens read fresh trade options.
		BrokerConfig.tradeOptions = BrokerConfig.tradeOptions.reload();

		// Return to login page
		Intent intent = new Intent();
		intent.putExtra("REVERT_LOGIN", true);
		intent.setClass(this, LoginActivity.class);
		// Starts the login screen with REVERT_LOGIN set; this method doesn't finish the current
		// activity itself.
		startActivity(intent);
	}

	/**
	 * Shows the session timeout dialog.
	 */
	public void showSessionTimeout() {
		// Plain informational dialog; OK only closes it and skipping isFinishing avoids showing a
		// window on a closing screen.
		try {
			AlertDialog timeoutDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.session_timeout_title))
					.setMessage(getResources().getString(R.string.session_timeout_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			if (!isFinishing())
				timeoutDialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPortfolio(List<StockQuote> portfolioStockList) {
		// Not used in the chart view
	}

	/**
	 * The listener is set after start and the timer is registered with the application before
	 * resetTimeout begins the countdown.
	 */
	public void startSessionTimer() {
		sessionTimer = new IdleTimeoutThread();
		sessionTimer.start();
		sessionTimer.setListener(this);
		((StockApplication) this.getApplication()).setCallback(sessionTimer);
		sessionTimer.resetTimeout();
	}

	private class IdleTimeoutTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread so the timer is paused before the dialog logic in
			// onPostExecute runs.
			sessionTimer.pause();
		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A timeout while the idle dialog is already up counts as no answer, so the
				// pending forced logout is cancelled and logout runs at once.
				if (idleDialogShowing) {
					idleHandler.removeCallbacks(idleTimeoutRunnable);
					logout();
				}
				else {
					//Number of seconds before forced logout
					int waitTimeout = 30;
					// 30 seconds times 1000 gives a 30000 ms delay before idleTimeoutRunnable
					// forces logout.
					idleHandler.postDelayed(idleTimeoutRunnable, waitTimeout * 1000);
					Time now = new Time();
					now.setToNow();
					// Built on currentContext rather than this task's outer activity, so it
					// appears on the screen resumed last; the message ends with the time the
					// dialog appeared, for example 14:05:09.
					idleDialog = new AlertDialog.Builder(currentContext).setTitle(getResources().getString(R.string.session_idle_title))
							.setMessage(getResources().getString(R.string.session_idle_msg) + " " + now.format("%H:%M:%S"))
							.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									idleDialogShowing = false;
									idleHandler.removeCallbacks(idleTimeoutRunnable);
									// OK cancels the forced logout and unpauses the timer with
									// true, letting the session continue.
									sessionTimer.unpause(true);
								}
							}).setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									idleDialogShowing = false;
									idleHandler.removeCallbacks(idleTimeoutRunnable);
									// Cancel logs out immediately instead of waiting for the 30
									// seconds.
									logout();
								}
							}).create();
					// The showing flag is set here, which is what makes the next timeout take the
					// immediate-logout branch.
					if (idleDialog != null && !idleDialog.isShowing()) {
						if (!((Activity) currentContext).isFinishing())
							idleDialog.show();
						idleDialogShowing = true;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runnable to finalise and dismiss the idle timeout dialog after a defined
	 * period.
	 */
	Runnable idleTimeoutRunnable = new Runnable() {
		// Fires 30 seconds after the idle dialog appears with no answer; it closes the dialog and
		// logs out.
		@Override
		public void run() {
			try {
				if (idleDialog != null && idleDialog.isShowing())
					idleDialog.dismiss();
				idleHandler.removeCallbacks(idleTimeoutRunnable);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			logout();
		}
	};

	private void applyLanguage() {
		// Uses the stored LANGUAGE_CODE, falling back to BrokerConfig.languageSetting when none is
		// saved.
		Locale locale = LanguageEntry.getLocaleForCode(preferences.getString("LANGUAGE_CODE", BrokerConfig.languageSetting));

		Configuration config = new Configuration();
		config.setLocale(locale);

		Context context = getBaseContext();
		// Updating the base context's resources makes later resource lookups in this activity use
		// the new locale.
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	/**
	 * Builds the web chart URL from a symbol such as "123.XD": the part before the dot becomes
	 * code and the part after it becomes exchg; SYMBOL_CODE must contain a dot or the split
	 * indexing throws.
	 */
	public static String buildChartUrl(String chartServerType,Map<String,Object> params, int chartDuration){
		String chartURL="";

		String code = params.get("SYMBOL_CODE").toString();
		String[] sbcode = code.split("\\.");
		String exCode = sbcode[0];
		String sbCode = sbcode[1];

		ReferenceData.debugLog("getInteractiveChartURL: chartServerType="+chartServerType +", mChartDuration="+chartDuration+", symbolCode="+code);

		// Drop a trailing "D" from the exchange code
		if (sbCode.endsWith("D"))
			sbCode = sbCode.substring(0,sbCode.length()-1);

		// Matched without regard to case; the base is the configured chart server followed
		// directly by the query, for example server + "code=123&exchg=X&color=w&view=l".
		if(chartServerType.equalsIgnoreCase("MODULUS")){

			chartURL = BrokerConfig.tradeOptions.getNewChartServer()
					+ "code="+exCode
					+ "&exchg="+sbCode
					+ "&color=w&view=l";
			// Index 999 adds isstock=N&mode=h with no amount, so the default chart needs no
			// CHART_DURATION in the map.
			if(chartDuration==999){

				chartURL=chartURL+"&isstock=N&mode=h";

			}else if(chartDuration==0){

				// Index 0 adds mode=d; any other index, for example 3 with CHART_DURATION 180,
				// adds mode=h&amount=180, and the cast fails if the map has no CHART_DURATION.
				chartURL=chartURL+"&mode=d";

			}else{

				// Historical chart over the requested duration
				chartURL=chartURL+"&mode=h&amount="+(int) params.get("CHART_DURATION");

			}
		}else if(chartServerType.equalsIgnoreCase("TELETRADER")){

			// No chart URL for this server type

		}

		// TELETRADER and any other server type fall through with the empty string.
		ReferenceData.debugLog("ChartActivity: chartURL:"+chartURL);
		return chartURL;
	}
}
