/*
 * Fetches news or research announcements over HTTP and lists them, either as a category browse or
 * as a keyword search whose parameters arrive in the launch intent extras. onCreate reads the
 * extras and works out the date range, page size and title, then starts a NewsSearchTask: it shows
 * a progress dialog, calls getV2News with retries on a background thread, and parses the response
 * into the list, whose item clicks open the details screen. The application's refresh thread,
 * attached in onResume, reports results to onResult, which hands them to sessionHandler. There, a
 * failing status code stops polling and shows the session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.NewsUpdateAdapter;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ElasticNewsSearchActivity extends CustomWindow implements PollingThread.OnResultListener, LocaleManager.LocaleListener {

    private ListView newsListView;
    private ProgressDialog progressDialog;
    private TextView titleView, noResultView;
    private String screenTitle;
    private String categoryName;
    /**
     * Counts repeat attempts after the first request returned null; reset to 0 once the loop ends
     * so the next task gets the full retry budget.
     */
    private int retryCount = 0;
    private ArrayList<Announcement> newsList;
    /**
     * pageSize is replaced in onCreate for browse mode; pageOffset is never advanced here, so only
     * the first page is requested. totalCount is filled from each response.
     */
    private int totalCount, pageSize = 100, pageOffset = 0;
    /**
     * filterValue stays empty; the searchTarget default is overwritten by either branch in
     * onCreate whenever extras are present.
     */
    private String newsSource, newsCategory, keyword, filterValue = "", searchTarget = "3", fromDate, toDate;
    private boolean isSearch = false;
    private PollingThread pushManager;
    private NewsSearchTask newsSearchTask;



    /**
     * Posts the list to sessionHandler so the session check runs on the thread that created the
     * handler rather than on the caller's thread.
     */
    @Override
    public void onResult(List<String> result) {

        Message msg = sessionHandler.obtainMessage();
        msg.obj = result;
        sessionHandler.sendMessage(msg);
    }

    /**
     * Recreating runs onCreate again, so titles are reloaded in the new language and the search is
     * repeated.
     */
    @Override
    public void onLocaleChanged(Locale newLocale) {
        ReferenceData.debugLog("debug==ElasticNewsSearchActivity onLocaleChange listener fired");
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale listener is only registered when elastic news is enabled; onDestroy removes
        // it.
        if(BrokerConfig.tradeOptions.isElasticNews()) {
            localeManager.addListener(this);
            loadLanguage();
        }

        if(BrokerConfig.tradeOptions.isChangeNewsTitleToResearch())
            titleText.setText(this.getResources().getString(R.string.research_module_title));
        else
            titleText.setText(this.getResources().getString(R.string.news_module_title));

        iconImage.setImageResource(R.drawable.selector_back_button);
        iconImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });
        menuButton.setVisibility(View.INVISIBLE);

        setContentView(R.layout.activity_elastic_news_search);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("NEWS_SOURCE")) newsSource = bundle.getString("NEWS_SOURCE");
            if (bundle.containsKey("NEWS_CATEGORY")) newsCategory = bundle.getString("NEWS_CATEGORY");
            if (bundle.containsKey("NEWS_CATEGORY_NAME")) categoryName = bundle.getString("NEWS_CATEGORY_NAME");
            // Assigns and tests the flag at once; a missing key reads as false. In browse mode the
            // search parameters are emptied, and the dates are set again below.
            if (isSearch = bundle.getBoolean("NEWS_IS_SEARCH")) {
                keyword = bundle.getString("NEWS_KEYWORD");
                searchTarget = bundle.getString("NEWS_TARGET");
                fromDate = bundle.getString("NEWS_FROM_DATE");
                toDate = bundle.getString("NEWS_TO_DATE");
            } else {
                keyword = "";
                searchTarget = "";
                fromDate = "";
                toDate = "";
            }
        }

        newsListView = (ListView) findViewById(R.id.lv_elastic_news);
        titleView = (TextView) findViewById(R.id.tv_search_results_title);
        noResultView = (TextView) findViewById(R.id.tv_news_noresult);

        progressDialog = new ProgressDialog(this);
        newsList = new ArrayList<Announcement>();

        //Determine date range, page size and title depending on the news source
        if (!isSearch) {
            String currentDate = N2nUtil.getCurrentDate("yyyy-MM-dd");
            toDate = currentDate;
            if (newsSource.equalsIgnoreCase(BrokerConfig.tradeOptions.getResearchReportSource())) {
                fromDate = N2nUtil.addDays(currentDate, -30);
                pageSize = 100;
                screenTitle = this.getResources().getString(R.string.elastic_research_title) + ": " + categoryName;
            } else if (newsSource.equalsIgnoreCase(BrokerConfig.tradeOptions.getNewsSource())) {
                fromDate = N2nUtil.addDays(currentDate, -30);
                pageSize = 100;
                screenTitle = categoryName;
            } else {
                fromDate = N2nUtil.addDays(currentDate, -1);
                pageSize = 300;
                screenTitle = categoryName;
            }
        } else {
            screenTitle = this.getResources().getString(R.string.elastic_search_results);
        }
        //Add screen title
        titleView.setText(screenTitle);

        //Start task to perform search
        newsSearchTask = new NewsSearchTask();
        // execute runs onPreExecute on the UI thread, doInBackground on a worker thread, then
        // onPostExecute back on the UI thread.
        newsSearchTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (newsSearchTask != null)
            newsSearchTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();

        if(localeManager!=null)
            localeManager.removeListener(this);
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (pushManager != null)
                pushManager.pause();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(CustomWindow.idleTimer!=null && CustomWindow.idleTimer.isPaused()) {

            CustomWindow.idleTimer.unpause(false);
        }

        pushManager = ((StockApplication)getApplication()).getRefreshThread();
        if (pushManager != null){
            if(pushManager.isPaused()){
                pushManager.setListener(this);
                pushManager.resume();
            }
        }
    }

    /**
     * Returns the caught exception instead of throwing, so onPostExecute can tell success (null)
     * from failure.
     */
    private class NewsSearchTask extends AsyncTask<Void, Void, Exception> {

        private String response;
        private Exception error;

        @Override
        protected Exception doInBackground(Void... params) {

            try {
                // A null response is retried until it is non-null or the retry budget runs out.
                // With maxRetries of 3, this makes at most 4 calls. An exception ends the loop at
                // once.
                response = QcHttpConnectUtil.getV2News(keyword, searchTarget, filterValue, newsCategory, newsSource, fromDate, toDate, pageSize, pageOffset);
                while (response == null && retryCount < BrokerConfig.maxRetries) {
                    retryCount++;
                    response = QcHttpConnectUtil.getV2News(keyword, searchTarget, filterValue, newsCategory, newsSource, fromDate, toDate, pageSize, pageOffset);
                }
                retryCount = 0;

            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception e) {

            super.onPostExecute(e);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Only a run without an exception updates the list; after a failure just the dialog is
            // dismissed.
            if (e == null) {
                totalCount = StockFeedParser.parseTotalCount(response);
                newsList = StockFeedParser.parseMarketRecordList(response);

                // An empty parse result shows the no-result text and hides the list.
                if (newsList.size() > 0) {
                    noResultView.setVisibility(View.GONE);
                    newsListView.setVisibility(View.VISIBLE);

                    NewsUpdateAdapter adapter = new NewsUpdateAdapter(ElasticNewsSearchActivity.this, newsList);
                    newsListView.setAdapter(adapter);

                    // The click handler reads newsList at click time by position. That is the same
                    // list instance given to the adapter, so positions line up.
                    newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Announcement newUp = newsList.get(position);
                            Intent intent = new Intent();
                            intent.setClass(ElasticNewsSearchActivity.this, ElasticNewsDetailsActivity.class);
                            // The details screen gets the source from the announcement's imageUrl
                            // field and the id from its url field.
                            intent.putExtra("NEWS_SOURCE", newUp.getImageUrl());
                            intent.putExtra("NEWS_ID", newUp.getUrl());
                            startActivity(intent);
                        }
                    });

                } else {
                    noResultView.setVisibility(View.VISIBLE);
                    newsListView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skipped when the activity is finishing, since a dialog cannot be shown for a window
            // that is going away.
            if (progressDialog != null && !isFinishing()) {
                progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                progressDialog.show();
            }
            ReferenceData.debugLog("debugElastic==source="+newsSource+", category="+newsCategory+", keyword="+keyword+", target="+searchTarget+", fromDate="+fromDate+", toDate="+toDate);
        }
    }

    /**
     * Acts only on a payload with more than two entries whose third entry is not "0". For example,
     * three strings ending in "1" trigger it, while a third entry of "0" or a two-entry list is
     * ignored. It then stops the refresh and quote threads, closes the menu and shows the second
     * entry in the session-expired dialog.
     */
    final Handler sessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List<String> payload = (List<String>)msg.obj;

            if(payload!=null && payload.size()>2 && !payload.get(2).equals("0")) {
                if (pushManager != null)
                    pushManager.stop();
                if(LoginActivity.quoteThread!=null)
                    LoginActivity.quoteThread.requestStop();

                if(menuManager.isShowing())
                    menuManager.dismiss();
                if(!isFinishing()) {
                    showSessionExpiredDialog(payload.get(1));
                }
            }
        }
    };
}
