package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AppPreferences;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockData;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.StockNote;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StockActivity extends CustomWindow implements View.OnTouchListener, PortfolioThread.PortfolioListener,
        PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {
    public static boolean isLandscape;
    private View containerLayout;
    private View footerView;
    private float chartScale;
    private boolean isChartVisible;
    private List<TextView> tabLabels;
    private PortfolioThread loadedListener;
    private ImageView pagerDot1;
    private PollingThread dataFeed;
    private ImageView pagerDot2;
    private RankedItem selectedWatchlistItem;
    private ImageView pagerDot3;
    private ImageView pagerDot4;
    private String stockCode;
    private int chartDuration2;
    private ImageView pagerDot5;
    private ImageView pagerDot8;
    private ImageView extraTabDot;
    private StockDetail3 stockDetail;
    private ImageView refreshImage;
    private StockDetail3 previousStockDetail;
    private ImageView askTrendIcon;
    private List<View> tabViews;
    private RelativeLayout chartContainer;
    private List<RankedItem> watchlistItems;
    private WebView chartWebView;
    private String chartUrl;
    private TextView titleText;
    private TextView subtitleText;
    private List<TextView> depthLabels;
    private StockData stockData;
    private ImageView corporateActionIcon;
    private LinearLayout emptyRatingLayout;
    private LinearLayout iBillionaireLayout;
    private DetailLoadTask detailLoadTask;
    private LinearLayout ratingLayout;
    private TextView priceText;
    private TextView changeText;
    private BusinessDoneTask businessDoneTask;
    private StockListTask stockListTask;
    private ImageView askTrendIconSmall;
    private TextView statusText;
    private StockNewsTask addToWatchlistTask;
    private ChartLoadTask chartLoadTask;
    private View headerView;
    private boolean autoRotate = false;
    private boolean finishRequested = false;
    private int retryCount = 0;
    private boolean corporateActionShown = false;

    private void highlightPagerDot(ImageView currentPager, int index) {
        pagerDot1.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot2.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot3.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot4.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot5.setImageResource(R.drawable.bottom_bar_red_dot);
        pagerDot8.setImageResource(R.drawable.bottom_bar_red_dot);
        refreshImage.setVisibility(View.GONE);
        askTrendIcon.setVisibility(View.GONE);

        // The extra tab dot is shown in landscape or when the broker enables the extra tab; the
        // small ask trend icon needs both.
        if (isLandscape || BrokerConfig.tradeOptions.isExtraTabEnabled()) {
            extraTabDot.setVisibility(View.VISIBLE);
            extraTabDot.setImageResource(R.drawable.bottom_bar_red_dot);
        }

        if (isLandscape && BrokerConfig.tradeOptions.isExtraTabEnabled()) {
            askTrendIconSmall.setVisibility(View.VISIBLE);
            askTrendIconSmall.setImageResource(R.drawable.bottom_bar_red_dot);
        }

        // The current page's dot is set white after every dot is reset to red, so exactly one dot
        // is highlighted.
        currentPager.setImageResource(R.drawable.bottom_bar_white_dot);

        // tab 5: business done, tab 6: news, tab 3: stock detail
        if(index == 5) {
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each refresh tap starts a new task on the thread pool, so repeated taps can
                    // run loads in parallel.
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
                    if(BrokerConfig.tradeOptions.isNewsLoadEnabled()) {
                        // Only the part before the first dot is passed to the news loader; the
                        // chartUrl field is reused to carry it.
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

    private void confirmExternalApp(final String stockCode) {
        // The warning shows until the user accepts it once; after that the static flag skips the
        // dialog for later calls.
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

    private void showWatchlistPicker(final String[] watchlistGroups) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(StockActivity.this);
            builder.setTitle(getResources().getString(R.string.longclick_add_watchlist));

            builder.setItems(watchlistGroups, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // A pick counts as user activity and restarts the idle timer, unless the idle
                    // dialog is already up.
                    if (idleTimer != null) {
                        if (!idleDialogShowing)
                            idleTimer.restart();
                    }
                    // watchlistItems must be indexed in the same order as watchlistGroups, since
                    // the tapped position indexes both.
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

            // Showing a dialog on a finishing activity would fail, so the dialog is skipped then.
            if(!isFinishing()) alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openExternalApp(String stockCode) {
        // The URI scheme comes from the research app name mapped to this package; if no app
        // handles it, startActivity throws and a toast names the app instead.
        String appName = BrokerConfig.researchNameByPackage.get(getApplicationContext().getPackageName());
        try {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appName + "://stock/" + stockCode));
            startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.feature_not_available) + appName, Toast.LENGTH_LONG).show();
        }
    }

    private void openScreener(StockDetail3 stock) {
        String shareCode = stockCode;
        // The exchange is the text after the last dot of stockCode; with no dot the whole code is
        // used.
        String exchangeCode = shareCode.substring(shareCode.lastIndexOf(".") + 1, stockCode.length());
        exchangeCode = N2nUtil.getAliasFor(exchangeCode);

        Intent intent = new Intent(StockActivity.this, TheScreenerActivity.class);

        intent.putExtra("INFO_TYPE", "INDIVIDUAL");
        intent.putExtra("EXCHANGE_CODE", exchangeCode);
        intent.putExtra("SYMBOL_CODE", stock.getSymbolCode());
        intent.putExtra("STOCK_CODE", stock.getStockCode());
        intent.putExtra("LOT_SIZE", stock.getLotSize());
        intent.putExtra("INSTRUMENT", stock.getInstrument());
        // The CPF-payable extra is filled from the halted flag.
        intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isHalted());

        startActivity(intent);
    }

    private void addToWatchlist(String groupCode, String groupName, String stockCode) {
        try {
            String atpUserParam = preferenceStore.getString("ATP_USER_PARAM", null);
            String senderCode = preferenceStore.getString("SENDER_CODE", null);

            Map<String, Object> paramMap = new HashMap<String, Object>();
            // The user parameter goes either as the broker's key bytes or as the stored ATP user
            // string, depending on the broker option; only one of the two keys is put.
            if (BrokerConfig.tradeOptions.isUserParamInByte()) {
                paramMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                paramMap.put("USERPARAM", atpUserParam);
            }

            paramMap.put("SENDER_CODE", senderCode);
            paramMap.put("FAVORATE_ID", groupCode);

            String exchange = ((StockApplication) getApplication()).getCurrentAccount().getExchangeCode();
            String symbolCode = "";
            // A code without a dot keeps the current account's exchange; otherwise the text after
            // the last dot replaces it.
            int dotLoc = stockCode.lastIndexOf(".");
            if (dotLoc != -1) {
                symbolCode = stockCode.substring(0, dotLoc);
                exchange = stockCode.substring(dotLoc + 1, stockCode.length());
            } else
                symbolCode = stockCode;

            // A trailing "D" on an exchange code longer than one character is dropped, so "KLD" is
            // sent as "KL" while a lone "D" is kept.
            if (exchange.length() > 1 && exchange.toUpperCase().endsWith("D"))
                exchange = exchange.substring(0, exchange.length() - 1);

            paramMap.put("SYMBOL_CODE", symbolCode);
            paramMap.put("EXCHANGE_CODE", exchange);

            try {
                boolean success = AtpConnectUtil.addFavoriteStock(paramMap);
                // retryCount is a shared field, so retries here and in fetchWatchlistDetails draw
                // on one counter; it is reset to 0 after the loop, whether the call succeeded or
                // not.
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
                    loadedListener.stopRequest();
                }
                if (dataFeed != null) {
                    dataFeed.stopRequest();
                }
                BackgroundTaskThread quoteThread = LoginActivity.quoteThread;
                if (quoteThread != null) {
                    quoteThread.stopRequest();
                }
                throw e;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable undeclared) {
            // Checked exceptions, including the ones raised above, leave this method unchecked, so
            // callers need no throws clause.
            throw rethrowUnchecked(undeclared);
        }
    }

    private void loadChart(Map<String, Object> chartParams, int chartDuration) {
        // The duration is kept in a field for the chart task to read, since only the parameter map
        // is passed to the task.
        chartDuration2 = chartDuration;
        chartLoadTask = new ChartLoadTask();
        chartLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Map[]{chartParams});
    }

    private String sumQuantities(List<TradeStatistics> stats, String priceString, int type) {
        // A missing price yields "0" rather than throwing.
        if (priceString == null)
            return "0";

        try {
            long sum = 0;
            boolean isAtMarket = false;
            float comparisonPrice = 0;
            // Thousands separators are stripped first, so "1,250.5" parses as 1250.5; any text
            // that is neither a number nor MP/MO falls to the catch and yields "0".
            priceString = priceString.replaceAll(",", "").trim();

            if (priceString.equalsIgnoreCase("MP")
                    || priceString.equalsIgnoreCase("MO"))
                isAtMarket = true;
            else
                comparisonPrice = Float.parseFloat(priceString);

            // at market only the first level counts; otherwise stop at the first level past the price
            for (Iterator<TradeStatistics> i = stats.iterator(); i.hasNext(); ) {
                TradeStatistics stat = i.next();
                float price = type == 0 ? stat.getBidPrice() : stat.getAskPrice();
                long qty = type == 0 ? stat.getBidQuantity() : stat.getAskQuantity();

                if (isAtMarket) {
                    sum = qty;
                    break;
                }

                // Ask side (type 1) sums levels priced at or below the order price, bid side (type
                // 0) levels at or above it; special low values always count. The first level that
                // fails ends the sum, so levels are assumed sorted best-first. Example: asks
                // 1.00/500, 1.01/300, 1.03/200 with price "1.02" give "800".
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

    public static String buildChartUrl(Map<String, Object> chartDownloadMap, int chartDuration) {

        String symbolCode = chartDownloadMap.get("SYMBOL_CODE").toString();
        // The symbol must contain a dot; a code without one throws ArrayIndexOutOfBoundsException
        // at symbolCodeSelect[1].
        String[] symbolCodeSelect = symbolCode.split("\\.");
        String stockCode = symbolCodeSelect[0];
        String market = symbolCodeSelect[1];

        // A trailing "D" is dropped from the market so the chart uses the base exchange.
        if (market.endsWith("D")) {
            market = market.substring(0, market.length() - 1);
        }

        String url = null;

        ReferenceData.debugLog("getInteractiveChartURL: mChartDuration=" + chartDuration + ", symbolCode=" + symbolCode);

        url = BrokerConfig.tradeOptions.getInteractiveChartUrl() + "code=" + stockCode
                + "&exchg=" + market
                + "&color=w&view=m";

        // 999 selects the non-stock hourly chart and 0 the daily chart; any other duration uses
        // the CHART_DURATION entry from the map, not the argument, as the hour amount.
        if (chartDuration == 999) {
            url += "&isstock=N&mode=h";
        } else if (chartDuration == 0) {
            url += "&mode=d";
        } else {
            // CHART_DURATION must be an Integer in the map here, or the cast fails.
            url += "&mode=h&amount=" + ((Integer) chartDownloadMap.get("CHART_DURATION")).intValue();
        }
        ReferenceData.debugLog("getInteractiveChartURL:" + url);

        return url;
    }

    private String getStockNote() {
        String stockCode = Announcement.getSelectedStockCode(true);
        StockNote note;
        String noteString = "";
        try {
            String notesString = AppPreferences.getInstance().getString("STOCK_NOTE", null);
            if (notesString != null) {
                // Notes are stored as one JSON object keyed by stock code; a stock with no note,
                // or unparseable JSON, gives an empty string.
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

    private String[] fetchWatchlistDetails(String code) {
        try {
            String atpUserParam = preferenceStore.getString("ATP_USER_PARAM", null);
            String senderCode = preferenceStore.getString("SENDER_CODE", null);

            Map<String, Object> paramMap = new HashMap<String, Object>();

            if (BrokerConfig.tradeOptions.isUserParamInByte()) {
                paramMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else {
                paramMap.put("USERPARAM", atpUserParam);
            }

            paramMap.put("SENDER_CODE", senderCode);
            paramMap.put("FAVORATE_ID", code);
            String response = null;
            try {
                response = AtpConnectUtil.getFavListStockCode(paramMap);
                // Same retry scheme as addToWatchlist: a null response counts as failure, and a
                // null after the last retry becomes an ERROR_1021 exception.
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
                    loadedListener.stopRequest();
                }
                if (dataFeed != null) {
                    dataFeed.stopRequest();
                }
                BackgroundTaskThread quoteThread = LoginActivity.quoteThread;
                if (quoteThread != null) {
                    quoteThread.stopRequest();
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

    private void toggleSlidePanel() {
        // Hiding the header grows the container from chartScale to full height, anchored at the
        // bottom; showing it again shrinks back and only restores the header when the animation
        // ends, so the header does not overlap the animation.
        if (headerView.getVisibility() == View.VISIBLE) {
            headerView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);

            // isChartVisible is only set here; showing the header again does not clear it.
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

    private void updateProgressLayout() {
        // The iBillionaire layout is always hidden; the empty rating layout is shown unless the
        // broker hides it.
        iBillionaireLayout.setVisibility(View.GONE);

        if (!BrokerConfig.tradeOptions.isEmptyRatingHidden()) {
            emptyRatingLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean containsFlag(Map<String, String> informationMap, String value) {
        try {
            String byteString = informationMap.get(value);
            if (byteString != null) {
                // Only bits 0 to 5 of the flag string are checked; any of them set counts as a
                // match, and a missing key or a parsing error gives false.
                for (int i = 0; i < 6; i++)
                    if (N2nUtil.isBitSet(byteString, i))
                        return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }
}
