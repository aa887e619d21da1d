package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.NewsLoader;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockActivity extends CustomWindow
        implements View.OnTouchListener, PortfolioThread.PortfolioListener, BackgroundTaskThread.OnResultListener,
        WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {

    public static int chartDuration;
    public static boolean singleTabMode;
    private ImageView chartImage;
    private ScrollView newsScrollView;
    private View selectedView;
    private LinearLayout progressLayout;
    private ProgressDialog progressDialog2;
    private List<TextView> sellVolumeViews;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private String stockCode;
    public String baseSymbol;
    private StockDetail3 stock;
    private boolean chartOpened;
    private ImageView logoImage;
    private List<View> tabViews;
    private RelativeLayout contentLayout;
    private TextView bidText;
    private List<RankedItem> watchlistItems;
    private WebView webView;
    private String chartUrl;
    private List<TextView> askPriceLabels;
    private List<TextView> askSizeLabels;
    private StockDetail2 stockDetail;
    private List<TradeStatistics> priceHistory;
    private ImageView alertImage;
    private AlertDialog alertDialog;
    private StockChartTask dialogTask;
    private ChartTask chartTask;
    private TextView highView;
    private BusinessDoneTask businessDoneTask;
    private StockRefreshTask dataLoadTask;
    private TextView infoText;
    private TextView noNewsLabel;
    private StockNewsTask addToWatchlistTask;
    private TextView bidLabel;
    private Button actionButton;
    private ImageView arrowImage;
    private View timeSalesView = null;
    private int retryCount = 0;

    /**
     * Fetches market depth for stockCode on a background thread and hands back the tab view it was
     * given, so onPostExecute can fill that same view.
     */
    private class ChartTask extends AsyncTask<View, Void, View> {

        private Exception error = null;
        private List<TradeStatistics> history = new ArrayList<>();

        @Override
        protected View doInBackground(View... params) {
            String requestString[] = {stockCode};

            try {
                String fileName;
                // get market depth
                if (BrokerConfig.tradeOptions.isDepthFeedEnabled()) {
                    fileName = QcHttpConnectUtil.getImageDepth(stockCode, BrokerConfig.getIntValue(baseSymbol));
                    // Makes up to BrokerConfig.maxRetries extra attempts after the first, so with
                    // maxRetries 3 the server is asked at most 4 times before giving up.
                    while (retryCount < BrokerConfig.maxRetries && fileName == null) {
                        retryCount++;
                        fileName = QcHttpConnectUtil.getImageDepth(stockCode, BrokerConfig.getIntValue(baseSymbol));
                    }
                    // Reset so that the next request starts with a full set of retries.
                    retryCount = 0;
                    if (fileName != null) {
                        priceHistory = StockFeedParser.parseDailyPriceRows(fileName);
                    } else {
                        // The message text is shown as is in the alert dialog by onPostExecute, so
                        // its line breaks matter.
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
                        // Unlike the depth branch, this parser also takes the value derived from
                        // baseSymbol.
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
                // On error the old priceHistory stays on the stock and chartTask stays set; only a
                // successful load clears it.
                if (error != null) {
                    alertDialog.setMessage(error.getMessage());
                    alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    // Showing a dialog on a finishing activity would fail, so the alert is skipped
                    // then.
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                    // Cleared so that a later onPostExecute of this instance does not show the
                    // same message again.
                    error = null;
                } else {
                    stock.setPriceHistory(priceHistory);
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
            // Runs on the UI thread before doInBackground replaces priceHistory, so history keeps
            // a snapshot of the previous rows to compare against the new ones in
            // updateBidAskTable.
            if (priceHistory != null) {
                for (TradeStatistics x : priceHistory) {
                    history.add(x);
                }
            }
        }

    }

    /**
     * Loads chart data for the duration chosen in the static chartDuration and then shows the
     * chart in the view it was given.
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
            // Runs even when no data was loaded, so showChart must cope with a value of
            // chartDuration outside 0 to 5.
            showChart(result);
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
     * Builds the stock detail tabs from tabViews and starts the loading task of a tab each time
     * the pager instantiates it.
     */
    private class ChartPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView(tabViews.get(position));
        }

        @Override
        public int getCount() {
            // Seven tabs normally, eight in singleTabMode, plus one more when the note tab is
            // enabled; tabViews must hold at least this many views or get() will throw.
            int count = 7;
            if (singleTabMode) {
                count = 8;
            }
            if (BrokerConfig.tradeOptions.isNoteTabEnabled()) {
                count++;
            }
            return count;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            ((ViewPager) pager).addView(tabViews.get(position), 0);
            // A new task is started every time a tab is instantiated, so swiping away and back
            // reloads its data and replaces the task field.
            switch (position) {
                case 1:
                    dataLoadTask = new StockRefreshTask();
                    dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));
                    break;
                case 2: // market depth tab
                    chartTask = new ChartTask();
                    chartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));
                    break;
                case 3: // chart tab
                    contentLayout = (RelativeLayout) tabViews.get(position).findViewById(R.id.rl_image_chart);
                    webView = tabViews.get(position).findViewById(R.id.stockChartWebView);
                    chartImage = (ImageView) tabViews.get(position).findViewById(R.id.chartImageView);
                    bidLabel = (TextView) tabViews.get(position).findViewById(R.id.noChartFoundView);
                    progressBar = (ProgressBar) tabViews.get(position).findViewById(R.id.chartProgressBar);

                    chartImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The chart tab always opens on the 90 day chart, whatever duration was chosen
                    // before.
                    chartDuration = 2;

                    dialogTask = new StockChartTask();
                    dialogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));

                    break;
                case 5: // business done summary tab
                    businessDoneTask = new BusinessDoneTask();
                    businessDoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabViews.get(position));
                    break;
                case 6: // news tab

                    noNewsLabel = tabViews.get(position).findViewById(R.id.noResultsFoundView);
                    progressLayout = tabViews.get(position).findViewById(R.id.linearProgressBar);
                    progressLayout.setVisibility(View.VISIBLE);
                    noNewsLabel.setVisibility(View.GONE);

                    if (BrokerConfig.tradeOptions.isAnnouncementEnabled()) {
                        new HistoryLoadTask().execute(tabViews.get(position));
                    } else if (BrokerConfig.tradeOptions.isStockNewsEnabled()) {
                        // Only the part of the code before the first dot is used for news; a code
                        // without a dot is used whole.
                        String stockCo[] = stockCode.split("\\.");
                        chartUrl = stockCo[0];
                        new NewsLoadTask().execute(tabViews.get(position));
                    } else if (BrokerConfig.tradeOptions.isKontanNewsEnabled()) {
                        final View newsView = tabViews.get(position);
                        String strCode = stockCode.split("\\.")[0];
                        NewsLoader.searchNews(strCode, 0, 10, new NewsLoader.NewsListCallback() {
                            @Override
                            public void onNewsListLoaded(List<NewsLoader.NewsSummary> newsList) {
                                progressLayout.setVisibility(View.GONE);
                                newsScrollView = newsView.findViewById(R.id.newsScrollView);
                                // Looked up again because the callback may run after noNewsLabel
                                // has been set by another instantiation of the news tab.
                                noNewsLabel = tabViews.get(6).findViewById(R.id.noResultsFoundView);
                                // A null list shows the empty label, while an empty non-null list
                                // clears the table and leaves the label hidden.
                                if (newsList != null) {
                                    noNewsLabel.setVisibility(View.GONE);

                                    TableLayout tableLayout = newsView.findViewById(R.id.newsTable);
                                    // Cleared first so that reloading the tab does not add the
                                    // same news rows twice.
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
                    // Tab 7 holds the fundamental menu in singleTabMode and the note view when
                    // notes are enabled; otherwise the pager is moved back one tab.
                    if (singleTabMode) {
                        if (BrokerConfig.tradeOptions.getFundamentalSource().length() > 0) {
                            initFundamentalMenu(tabViews.get(position));
                        } else {
                            setupFundamentalMenu(tabViews.get(position));
                        }
                    } else if (BrokerConfig.tradeOptions.isNoteTabEnabled()) {
                        bindNoteView(tabViews.get(position));
                    } else {
                        // Always true here, since the branch above already handled the enabled
                        // case.
                        if (!BrokerConfig.tradeOptions.isNoteTabEnabled()) {
                            viewPager.setCurrentItem(position - 1, true);
                        }
                    }
                    break;
                case 8:
                    // Tab 8 exists only when singleTabMode and the note tab are both on, so this
                    // check matches getCount.
                    if (BrokerConfig.tradeOptions.isNoteTabEnabled()) {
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
            // Pages are the tab views themselves, as instantiateItem returns
            // tabViews.get(position).
            return pager == view;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Renames the watchlist given by favoriteId to the name in params[0], then adds stockCode to
     * it.
     */
    private class UpdateWatchlistTask extends AsyncTask<String, Void, String> {

        Exception error = null;
        /**
         * Always the first watchlist; this task never changes this value.
         */
        String favoriteId = "1";

        @Override
        protected String doInBackground(String... params) {
            String name = params[0];
            String userParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);
            String paramString = prefs.getString("ATP_PARAM_STRING", null);

            Map<String, Object> updateFavListParams = new HashMap<String, Object>();
            updateFavListParams.put("FAVORATE_ID", favoriteId);
            // Depending on the broker setting, the request carries either
            // BrokerConfig.encryptionKey or the stored user parameter, never both.
            if (BrokerConfig.tradeOptions.isUserParamInByte()) {
                updateFavListParams.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                updateFavListParams.put("USERPARAM", userParam);
            }
            updateFavListParams.put("SENDER_CODE", senderCode);
            updateFavListParams.put("FAVORATE_NAME", name);
            updateFavListParams.put("PARAM_STRING", paramString);

            try {
                boolean updated = AtpConnectUtil.updateFavListName(updateFavListParams);
                // Same retry rule as the chart task: at most maxRetries calls after the first,
                // sharing the activity's retryCount.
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

            // Reached only on failure, with error set, so onPostExecute shows the alert instead of
            // adding to the list.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissed before the next step so that AddToWatchlistTask can show its own
                // progress.
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                }

                if (error != null) {
                    alertDialog.setMessage(error.getMessage());
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                } else {
                    // The stock is added only after the rename succeeded, using the same list id
                    // and the returned name.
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
                // progressDialog2 must be created before this task runs; a null dialog ends up in
                // the catch and no progress is shown.
                if (!progressDialog2.isShowing()) {
                    progressDialog2.setMessage(getResources().getString(R.string.dialog_progress_loading));
                    if (!isFinishing()) {
                        progressDialog2.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public enum FetchDirection {
        NEW, OLD
    }

}
