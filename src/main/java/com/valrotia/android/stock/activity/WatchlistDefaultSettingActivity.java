/*
 * Lists the user's watchlists and stores the tapped entry's rank as WATCHLIST_FAV_ID in APP_DATA,
 * then closes. onCreate sets up the window and calls loadWatchlist, which reads the current
 * favourite id and starts WatchlistLoadTask. The task's background step fills watchlistItems
 * through fetchWatchlist, and its post-execute step builds the adapter from that list and the
 * favourite id on the main thread. When localization is enabled, a locale change recreates the
 * activity.
 */
package com.valrotia.android.stock.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.WatchlistAdapter;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WatchlistDefaultSettingActivity extends CustomWindow implements WatchlistAdapter.OnItemClickListener,LocaleManager.LocaleListener {

    private RecyclerView watchlistView;
    private WatchlistAdapter adapter;
    private List<RankedItem> watchlistItems = new ArrayList<>();
    private String favoriteId;
    private SharedPreferences appDataPrefs;
    /**
     * Counts extra fetch attempts within one fetchWatchlist call; it is reset to 0 after the loop
     * so the next call starts from zero.
     */
    private int retryCount = 0;

    private void loadWatchlist(){
        appDataPrefs = getSharedPreferences("APP_DATA", MODE_PRIVATE);
        favoriteId = appDataPrefs.getString("WATCHLIST_FAV_ID", "");

        new WatchlistLoadTask().execute();
    }

    private void bindViews() {
        watchlistView = (RecyclerView) findViewById(R.id.rcvWatchlistDefault);
    }

    /**
     * Sends the encryption key bytes when AES is on and the plain ATP_USER_PARAM otherwise,
     * together with SENDER_CODE. Returns true only after a response has been parsed and throws in
     * every other case.
     */
    private boolean fetchWatchlist() throws Exception {
        String response = null;
        String userParam = appDataPrefs.getString("ATP_USER_PARAM", null);
        String senderCode = appDataPrefs.getString("SENDER_CODE", null);
        final Map<String, Object> params = new HashMap<String, Object>();

        if (BrokerConfig.tradeOptions.isAesEncryption())
            params.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
        else
            params.put("USERPARAM", userParam);
        params.put("SENDER_CODE", senderCode);

        try {

            response = AtpConnectUtil.getFavListInfo(params);
            // Both BrokerConfig counters are zeroed after the first attempt; if every retry fails,
            // whichever of them has reached maxRetries chooses which exception is thrown.
            BrokerConfig.maxPriceIndex = 0;
            BrokerConfig.minPriceIndex = 0;

            // retry until a response arrives or the retry limit is reached
            while (retryCount < BrokerConfig.maxRetries) {

                // A null response is retried up to maxRetries extra times. With maxRetries 3, for
                // example, there are at most four calls, and the first non-null response ends the
                // loop.
                if (response == null) {
                    retryCount++;
                    response = AtpConnectUtil.getFavListInfo(params);
                } else {
                    break;
                }
            }

            retryCount = 0; //reset

            // check retry
            if (response == null) {

                if (BrokerConfig.maxPriceIndex >= BrokerConfig.maxRetries){
                    throw new Exception("Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks. ("+"9983"+")");
                } else if (BrokerConfig.minPriceIndex >= BrokerConfig.maxRetries) {
                    throw new Exception("ERROR_9982-Sorry. We have lost your session, please try to login again");
                } else {
                    throw new Exception("ERROR_1022-Fail To Retrieve Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            }

            // The parsed list replaces watchlistItems on the background thread; onPostExecute
            // reads it only after doInBackground returns.
            watchlistItems = StockResponseParser.parseRecordList(response);

            return true;
        } catch (Exception ex){
            throw ex;
        }
    }

    /**
     * position indexes watchlistItems, the list the adapter was built with; the chosen rank is
     * committed before the activity closes.
     */
    @Override
    public void onItemClick(int position) {
        SharedPreferences.Editor editor = appDataPrefs.edit();
        editor.putString("WATCHLIST_FAV_ID", watchlistItems.get(position).getRank());
        editor.commit();
        
        finish();
    }

    @Override
    public void onLocaleChanged(Locale newLocale) {
        // Recreating the activity reloads its resources in the new locale.
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BrokerConfig.tradeOptions.isEnableLocalization()) {
            localeManager.addListener(this);
            loadLanguage();
        }

        titleText.setText(getResources().getString(R.string.view_pref_module_title));
        menuButton.setVisibility(View.INVISIBLE);
        iconImage.setImageResource(R.drawable.selector_back_button);

        // The back icon simply finishes the activity.
        iconImage.setOnClickListener(v -> finish());

        setContentView(R.layout.activity_watchlist_default);

        bindViews();
        loadWatchlist();
        setupViews();
    }

    private void setupViews() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(localeManager != null)
            localeManager.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes only the field; the adapter keeps the id it was given when it was built.
        favoriteId = appDataPrefs.getString("WATCHLIST_FAV_ID", "");
    }

    /**
     * Runs the network fetch off the main thread and binds the adapter on the main thread
     * afterwards.
     */
    private class WatchlistLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Failures are only logged; onPostExecute still runs, so the adapter is built from
                // whatever watchlistItems holds, the initial empty list if no fetch succeeded.
                fetchWatchlist();
            } catch (Exception ex) {
                ReferenceData.debugLog("WatchlistDefaultA: " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            adapter = new WatchlistAdapter(WatchlistDefaultSettingActivity.this, watchlistItems, WatchlistDefaultSettingActivity.this, favoriteId);
            watchlistView.setLayoutManager(new LinearLayoutManager(WatchlistDefaultSettingActivity.this));
            watchlistView.setAdapter(adapter);
        }
    }

}
