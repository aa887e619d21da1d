package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.LoadingWebViewClient;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.TradeRecord;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StockActivity extends CustomWindow implements View.OnTouchListener,
		PortfolioThread.PortfolioListener, PollingThread.OnResultListener,
		WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {

	public static int chartDuration;
	public static boolean singleTabMode;
	private ImageView chartImage;
	private LinearLayout progressLayout;
	private TextView changeLabel2;
	private ProgressDialog progressDialog2;
	private ChartPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private int fundamentalsPeriod;
	private ProgressBar progressBar;
	private int businessDoneRevision;
	private OrientationEventListener orientationListener;
	private PortfolioThread loadedListener;
	private ImageView pagerDot1;
	private PollingThread dataFeed;
	private ImageView pagerDot2;
	private ImageView pagerDot3;
	private ImageView pagerDot4;
	private String stockCode;
	private int chartDuration2;
	private ImageView pagerDot5;
	private ImageView pagerDot6;
	private ImageView extraTabDot;
	private StockDetail3 stock;
	private int initialPage;
	private ImageView refreshImage;
	private ImageView arrowImage;
	private List<View> tabViews;
	private RelativeLayout contentLayout;
	private TextView lastTradedLabel;
	private WebView webView;
	private List<TextView> bidPriceLabels;
	private String chartUrl;
	private List<TextView> bidSizeLabels;
	private StockDetail2 stockDetail;
	private ImageView fundamentalImage;
	private AlertDialog alertDialog;
	private LinearLayout bidAskLayout;
	private TabContentTask tabContentTask;
	private LinearLayout contentLayout2;
	private TextView highView;
	private TimeSalesTask loadTask2;
	private TextView lowText;
	private BusinessDoneTask businessDoneTask;
	private TextView bidText;
	private ImageView pagerDot8;
	private TextView bidLabel;
	private ChartLoadTask chartTask2;
	private ImageView askTrendIcon;
	private boolean autoRotate = false;
	private int retryCount = 0;
	private ArrayList<TradeRecord> loadedItems = new ArrayList<TradeRecord>();

	public enum FetchDirection {
		NEW, OLD
	}

	/**
	 * Loads the stock's chart either as a web page or as a bitmap image, depending on the device,
	 * options and exchange.
	 */
	private class ChartLoadTask extends AsyncTask<Map<String, Object>, Void, Bitmap> {
		private String url;
		private Exception error = null;
		private String exchangeCode;
		private boolean useImage = true;

		@Override
		protected void onPreExecute() {
			// The image is hidden and the spinner shown until either a bitmap or a web chart
			// replaces them.
			chartImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			exchangeCode = N2nUtil.getLastSegment(stockCode);
		}

		@Override
		protected Bitmap doInBackground(Map<String, Object>... params) {
			Bitmap output = null;
			String chartImageUrl = "";

			try {
				// A web chart is shown where the exchange supports it, else a chart image.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!BrokerConfig.tradeOptions.isBusy().equalsIgnoreCase("IMAGE")) && 
						N2nUtil.isKnownExchange(exchangeCode) && (!BrokerConfig.tradeOptions.isWebChartOnly())) {
					useImage = false;
					url = buildChartUrl(params[0], chartDuration);
				} else {
					useImage = true;
					chartImageUrl = QcHttpConnectUtil.getChartImage(
							params[0], chartDuration2);

					if (chartImageUrl == null) {
						throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again.\nThanks.");
					}

					while ((retryCount < BrokerConfig.maxRetries)
							&& (chartImageUrl == null)) {
						retryCount++;
						chartImageUrl = QcHttpConnectUtil.getChartImage(
								params[0], chartDuration2);
					}

					retryCount = 0;

					// An empty URL gives no bitmap, which onPostExecute treats as a missing chart.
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

						// Cleared so the same error is not shown again.
						error = null;
					}

					if (output != null) {
						chartImage.setVisibility(View.VISIBLE);
						chartImage.setScaleType(ImageView.ScaleType.FIT_XY);
						// Clearing the resource first keeps a placeholder from staying under the
						// new bitmap.
						chartImage.setImageResource(0);
						chartImage.setImageBitmap(output);
					} else {
						chartImage.setVisibility(View.GONE);
						bidLabel.setVisibility(View.VISIBLE);
					}
				} else {
					// The web chart takes the place of the content layout.
					contentLayout.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setDomStorageEnabled(true);
					webView.setWebViewClient(new LoadingWebViewClient(
							StockActivity.this));
					webView.loadUrl(url);
				}
				
				// Cleared on completion and on cancel, so a null field means no chart load is
				// running.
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
	 * Builds the intent for the fundamentals screen from the pressed button's id and starts it.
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
			// The id is read on the main thread before doInBackground uses it.
			buttonId = view.getId();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// View 1 is the default; only the financial report button switches it to 2 and adds
			// report type and period.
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
				intent.putExtra("PARAM_FC_SELECTED_VIEW", 2);
				intent.putExtra("PARAM_FC_RPT_TYPE", BrokerConfig.defaultPeriod);
				intent.putExtra("PARAM_FC_RPT_PERIOD", BrokerConfig.tradeOptions.getReportPeriod());
				break;
			// Other ids launch with the default view and no category.
			default:
				break;
			}

			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean output) {
			if (output) {
				StockApplication stockApplication = (StockApplication) getApplication();
				// Exchange and symbol are added on the main thread after the background step,
				// using the current account and loaded stock.
				intent.putExtra("EXCHANGE_CODE",stockApplication.getCurrentAccount().getExchangeCode());
				intent.putExtra("SYMBOL_CODE",stock.getSymbol());
				intent.setClass(StockActivity.this, FundamentalCapitalIQActivity.class);
				intent.putExtra("PARAM_FC_SRC_CD", BrokerConfig.tradeOptions.getSourceCode());

				context.startActivity(intent);
			}
		}
	}

	/**
	 * Loads the quote for stockCode, binds it, attaches this screen to the shared polling threads
	 * and builds the chart pager.
	 */
	private class QuoteLoadTask extends AsyncTask<View, Void, String[]> {
		private Exception error = null;
		private boolean progressShowing = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				// The dialog is reused across refreshes, so it is shown only when not already
				// visible and never on a finishing activity.
				if (!progressDialog2.isShowing()) {
					progressDialog2.setMessage(getResources().getString(R.string.refreshing_stock_details));

					if (!isFinishing()) {
						progressDialog2.show();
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
				quoteData = QcHttpConnectUtil.getImageQuote(codes, 1);

				// Retries while the quote is null, up to BrokerConfig.maxRetries extra calls;
				// retryCount is a field shared with the chart task and is reset to 0 afterward.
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
				// stock is replaced only when data arrived; on failure the earlier value is kept
				// and onPostExecute returns on the error.
				stock = StockFeedParser.parseSecurityInfo(quoteData);
			}

			return codes;
		}

		@Override
		protected void onPostExecute(String[] codes) {
			super.onPostExecute(codes);

			try {
				if (error != null) {
					// On error the progress dialog is closed before the alert, and OK on the alert
					// finishes the activity, since the screen cannot be shown without quote data.
					if (progressDialog2 != null && progressDialog2.isShowing() && progressShowing) {
						progressDialog2.dismiss();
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

				// Takes the text after the last '.' of the symbol; with no '.', lastIndexOf gives
				// -1 and the whole symbol is kept.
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

				// code stays null when no pending id matches the suffix, and is saved as it is.
				BrokerConfig.saveExchange(StockActivity.this, prefs, code);

				bindStockValues();

				loadedListener = ((StockApplication) getApplication()).getSession();

				// With no shared session thread, auto-logout ends the activity; otherwise a new
				// thread is started and stored on the application so later screens reuse it.
				if (loadedListener == null) {
					if (BrokerConfig.autoLogout) {
						finish();
					} else {
						int refreshRate = prefs.getInt("REFRESH_RATE", 5);
						loadedListener = new PortfolioThread(
								BrokerConfig.sessionState.getTimeout(),
								codes, refreshRate);
						loadedListener.start();
						((StockApplication) getApplication()).setSession(loadedListener);
					}
				}

				// The listener and codes are set each time, so an existing shared thread reports
				// quotes for this stock to this screen.
				loadedListener.setListener(StockActivity.this);
				loadedListener.setCodes(codes);

				if (loadedListener.isPaused()) {
					loadedListener.resume();
				}

				dataFeed = ((StockApplication) getApplication()).getRefreshThread();

				// The refresh thread follows the same rule: reuse the one on the application, or
				// end the activity under auto-logout, or start and store a new one.
				if (dataFeed == null) {
					if (BrokerConfig.autoLogout) {
						finish();
					} else {
						dataFeed = new PollingThread(prefs.getString("USER_NAME",""), prefs.getString("ATP_USER_PARAM",""));

						if (BrokerConfig.tradeOptions.requiresEncryption()) {
							// The user parameter bytes are set before start() so the thread has
							// them from its first poll.
							dataFeed.setUserParamBytes(BrokerConfig.encryptionKey);
						}

						dataFeed.start();
						((StockApplication) getApplication()).setRefreshThread(dataFeed);
					}
				}

				dataFeed.setListener(StockActivity.this);
				bindRatingButtons(stock);

				pagerAdapter = new ChartPagerAdapter();
				viewPager = (ViewPager) findViewById(R.id.mypager);
				viewPager.setAdapter(pagerAdapter);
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

						switch(position) {
						case 0:
							// Page 0 is never left showing: selecting it moves straight on to page
							// 1, so the first real tab is page 1.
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

							// An empty trade list means time and sales has not been loaded, so the
							// tab's own progress bar is shown before fetching the newest records.
							if (loadedItems.size() == 0) {
								progressLayout = (LinearLayout) tabViews.get(position).findViewById(R.id.linearProgressBar);
								progressLayout.setVisibility(View.VISIBLE);

								loadTask2 = new TimeSalesTask(FetchDirection.NEW);
								loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,tabViews.get(position));
							} else {

								// With records already loaded, a new fetch runs only when the
								// stored value differs from the current trade option value.
								if(fundamentalsPeriod != BrokerConfig.tradeOptions.isOrderEnabled()) {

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

							// Business done is fetched again only when its stored revision differs
							// from the current trade option value.
							if(businessDoneRevision != BrokerConfig.tradeOptions.isOrderEnabled()) {

								businessDoneTask = new BusinessDoneTask();
								businessDoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,tabViews.get(position));
							}
							break;
						case 6:

							highlightPagerDot(pagerDot6, 6);
							orientationListener.disable();
							autoRotate = false;
							restartIdleTimer = true;

							break;
						case 7:  
							if(singleTabMode) {
								highlightPagerDot(extraTabDot, 7);
								orientationListener.disable();
								autoRotate = false;
								restartIdleTimer = true;

							} else {

								if(!BrokerConfig.tradeOptions.hasAdvancedTabs()) {
									// Without advanced tabs this page is skipped by stepping back
									// one page, so a swipe past page 6 returns to page 6.
									viewPager.setCurrentItem(position - 1, true);
								}
								restartIdleTimer = true;
							}
							break;
						case 8:

							if(BrokerConfig.tradeOptions.hasAdvancedTabs()) {

								highlightPagerDot(pagerDot8, 8);
								orientationListener.disable();


							} else {
								// Without advanced tabs, page 8 also steps back one page rather
								// than being shown.
								viewPager.setCurrentItem(position - 1, true);
							}


							break;
						case 9:

							if(singleTabMode) {
								// In single-tab mode page 9 is stepped back to page 8; otherwise
								// it only restarts the idle timer.
								viewPager.setCurrentItem(position - 1, true);
								restartIdleTimer = true;

							} else {

								restartIdleTimer = true;

							}

							break;
						default:
							break;
						}

						// Every page except 8 sets this flag, so changing tabs counts as user
						// activity; the timer is left alone while the idle dialog is up.
						if(restartIdleTimer) {
							if ((idleTimer != null) && (!idleDialogShowing)) {
								idleTimer.restart();
							}
						}

					}


				});

				// The dialog is dismissed only if this task showed it, so a dialog opened
				// elsewhere stays up.
				if (progressDialog2.isShowing() && progressShowing) {
					progressDialog2.dismiss();
					progressShowing = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!progressDialog2.isShowing()) {
					progressDialog2.setMessage(getResources().getString(R.string.refreshing_stock_details));

					if (!isFinishing()) {
						progressDialog2.show();
						progressShowing = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
