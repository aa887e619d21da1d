/*
 * Runs the market quote screen. It loads the sector list of the current exchange, fetches one
 * sorted page of quotes for the chosen sector, market type and sort tab, and draws them as
 * expandable table rows. Each row's labels are kept in parallel lists indexed like the rows.
 * Loading is a chain of AsyncTasks: SectorLoadTask leads to SectorQuoteTask, tabs and filters
 * start SortedQuoteTask, and GetTotalCount feeds the paging text. After a load the shared
 * PortfolioThread is pointed at the codes on screen, and its updates come back through
 * quoteHandler into refreshQuoteData. onResume chooses between a full reload and just resuming
 * polling, and parses external links into order or verification requests that
 * processExternalIntent and StockDetailTask carry out.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.push.PublicKeySet;
import com.valrotia.android.stock.push.RegistrationApi;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.HttpHelper;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.MarketTypeFilterWindow;
import com.valrotia.android.stock.custom.SectorMenuPopup;
import com.valrotia.android.stock.custom.TryRefreshableView;
import com.valrotia.android.stock.model.CategoryNode;
import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.android.stock.model.LotType;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The listener interfaces let the sector and market popups, both polling threads, the background
 * task thread and the locale manager call back into this activity. Results from the two pollers
 * are forwarded through the Handler fields declared further down rather than touching views
 * directly.
 */
public class QuoteActivity extends CustomWindow implements SectorMenuPopup.OnSectorSelectedListener,
        MarketTypeFilterWindow.MarketTypeSelectionListener,
        PortfolioThread.PortfolioListener,
        PollingThread.OnResultListener, BackgroundTaskThread.TaskListener,
        LocaleManager.LocaleListener
{
    /**
     * Becomes true once buildQuoteTable has drawn rows. Later loads then go through
     * updateTableRows, which rebuilds the table only when the row count changed.
     */
    private boolean rendered;
    /**
     * Retry counter shared by every network task in this activity. Each retry loop counts up from
     * its current value and sets it back to 0 when it ends.
     */
    private int retryCount = 0;

    private List<CategoryNode> sectors;
    /**
     * Quotes of the page on screen. Row i of quoteTable and entry i of every label list below
     * belong to quotes.get(i), and refreshes rely on that alignment.
     */
    private List<StockQuote> quotes;
    /**
     * Watchlists returned by SelectWatchlistTask, in the same order as the entries of the choice
     * dialog, so the tapped index picks the matching item.
     */
    private List<RankedItem> watchlistItems;
    /**
     * Board lots of the current account. They are reread in every onResume and handed to the
     * market type popup.
     */
    private List<LotType> markets;

    /**
     * Sector whose code is sent with every quote and count request. The all-stocks node at index 0
     * is chosen after a sector load or a market change.
     */
    private CategoryNode sector;
    private SectorMenuPopup sectorPopup;
    private MarketTypeFilterWindow marketPopup;
    private ProgressDialog loadingDialog;
    private AlertDialog messageDialog;

    /**
     * Static, so the chosen sort option outlives a recreate of this activity. It is copied from
     * GlobalParams.pageIndex in onCreate and onResume and read by SectorQuoteTask and
     * BrokerConfig.sortByMode.
     */
    private static int sortType;

    private Button sectorButton;
    private TextView nameTab, moverTab, gainerTab, loserTab, valueTab, gainerPercentTab, loserPercentTab, changeTitle;
    private View nameSeparator;
    private TextView codeOrNameLabel;
    private Button marketButton;
    /**
     * Filled in row order by buildQuoteTable and bindRowDetails, and read by index in
     * refreshQuoteData, updateTableRows and the change-button updates.
     */
    private List<Button> changeButtons;
    private List<TextView> nameLabels, priceLabels, volumeLabels, valueLabels, highLabels, lowLabels, tradeLabels, openLabels;
    /**
     * expandedRow is the row layout last opened to StockActivity through its price label. onResume
     * closes its detail row again when the user comes back.
     */
    private LinearLayout expandedRow, nameLayout;
    private ImageButton bottomMenuButton;

    private StockApplication app;
    /**
     * Application-wide quote refresher from StockApplication.getSession. After each load its code
     * list and listener are reset to this page.
     */
    private PortfolioThread quotePoller;
    /**
     * Application-wide PollingThread. Its record lists reach onResult and then watchlistHandler.
     */
    private PollingThread quoteStreamer;
    private ScrollView scrollView;
    private LayoutInflater inflater;
    private TryRefreshableView refreshView;
    /**
     * Record count of the selected sector, used only for the page-range text and by
     * TryRefreshableView.
     */
    private int totalCount;
    /**
     * True when the change buttons show change rates instead of absolute change. The percent tabs
     * and updateChangeButtons switch it.
     */
    private boolean sortByPercent;
    /**
     * Current account from the application. Its market code selects the price format of every row.
     */
    private StockDetail2 exchange;
    private String exchangeCode;
    private LotType selectedMarket;
    /**
     * When true, the next onResume performs the full sector and quote load instead of just
     * resuming polling. That branch then sets it back to false.
     */
    private boolean fromLogin;
    private StockDetail3 stockDetail;

    /**
     * Set by AddWatchlistTask on a ServiceException and not cleared anywhere here. Any later add
     * in this activity also ends in the session timeout dialog.
     */
    private boolean sessionExpired = false;
    /**
     * Index in quotes of the row whose price label was tapped. onResume uses it to find the quote
     * to collapse.
     */
    private int expandedIndex;
    private TextView disclaimerText;

    /**
     * gcmRegistrationId is the push token just received. previousRegId is the one stored before,
     * and checkGcmRegistration compares the two.
     */
    private String gcmRegistrationId, previousRegId;
    /**
     * Signed device token produced by PublicKeyTask and sent by RegisterDeviceTask.
     */
    private String jwtToken;
    private String username;
    /**
     * Progress dialog of the push registration tasks. startPushSetup or checkPushRegistration
     * creates it before those tasks run.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds the views and wires every tab, popup and pull-to-refresh listener, but loads no data
     * itself; the first load starts in onResume. Any exception during setup is printed and
     * swallowed, so fields assigned after the failing step stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            ReferenceData.debugLog("debug==QuoteActivity onCreate()");

            if (BrokerConfig.tradeOptions.isEnableLocalization())
            {
                // Joins the locale listeners, whose change callback recreates the activity. The
                // saved language is applied before setContentView inflates the layout.
                localeManager.addListener(this);
                loadLanguage();
            }

            setContentView(R.layout.stock_quote);
            if (getIntent() != null) {
                fromLogin = getIntent().getExtras().getBoolean("FROM_LOGIN", false);
            }
            // Set to true whatever the extra said. The first onResume therefore takes the
            // full-load branch, unless it stops earlier on an account without sector items.
            fromLogin = true;

            setupNameLabel();

            initSessionState();

            //setup constant for first load screen
            GlobalParams.portfolioType = 0;
            // portfolioType holds the zero-based page of 20 records, and pageIndex holds the sort
            // option. The first screen starts on page 0 with option 0, or option 6 (the one the
            // name tab uses) for exchanges that N2nUtil.isKnownSymbol accepts.
            GlobalParams.pageIndex = 0;

            if(N2nUtil.isKnownSymbol(BrokerConfig.defaultExchange)) {
                GlobalParams.pageIndex = 6;
            }

            inflater = getLayoutInflater();
            LinearLayout view = (LinearLayout) findViewById(R.id.pullRefreshView);
            View pullRefreshView = inflater.inflate(R.layout.pull_to_refresh_tryscroll, null);
            // Negative top padding of 20 pixels lifts the pull-to-refresh header partly out of
            // view.
            pullRefreshView.setPadding(0, -20, 0, 0);
            view.addView(pullRefreshView);


            //Init view for scrolling table
            quoteTable = (TableLayout) findViewById(R.id.symbolTable);
            // The scroll view is also handed to refreshView below, which needs it to track pulls
            // at either edge.
            scrollView = (ScrollView) findViewById(R.id.trymySv);
            refreshView = (TryRefreshableView) findViewById(R.id.trymyRV);

            // setup phase of footerview
            refreshView.footerView = findViewById(R.id.tryrefresh_footer);
            // Hands the footer and header widgets to TryRefreshableView. updateRecordRange later
            // writes the page range into the two status text views.
            refreshView.footerArrowImageView = (ImageView) findViewById(R.id.bottom_arrowImageView);
            refreshView.footerProgressBar = (ProgressBar) findViewById(R.id.bottom_progressBar);
            refreshView.scrollView = scrollView;
            refreshView.footerTipsTextView = (TextView) findViewById(R.id.tryrefresh_footer_text);
            refreshView.footerStatusTextView = (TextView) findViewById(R.id.head_totalCount);
            refreshView.headerStatusTextView = (TextView) findViewById(R.id.totalCount);

            // Pulling the header or the footer moves one page back or forward
            refreshView.setRefreshListener(new TryRefreshableView.RefreshListener()
            {
                // Header state 4 moves one page back and footer state 4 one page forward.
                // portfolioType changes before SectorQuoteTask starts and before updateRecordRange
                // redraws the range. The range therefore already shows the new page while that
                // page is still loading.
                public void onRefresh()
                {
                    if (refreshView.headerState == 4)
                    {
                        // Every user action in this screen restarts the idle timeout, unless the
                        // idle warning dialog is already showing.
                        if (idleTimer != null && !idleDialogShowing)
                            idleTimer.resetTimeout();
                        GlobalParams.portfolioType = GlobalParams.portfolioType - 1;
                        SectorQuoteTask sectorTask = new SectorQuoteTask();
                        sectorTask.execute();
                        updateRecordRange();
                        // Called right after the task starts, so the pull indicator closes while
                        // the page is still loading under the loading dialog.
                        refreshView.finishRefresh();
                    }
                    if (refreshView.footerState == 4)
                    {
                        if (idleTimer != null && !idleDialogShowing)
                            idleTimer.resetTimeout();
                        GlobalParams.portfolioType = GlobalParams.portfolioType + 1;
                        SectorQuoteTask sectorTask = new SectorQuoteTask();
                        sectorTask.execute();
                        updateRecordRange();
                        refreshView.finishRefresh();
                    }
                }
            });

            app = (StockApplication) getApplication();
            titleText.setText(BrokerConfig.tradeOptions.getAppName());
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            iconImage.setImageResource(BrokerConfig.tradeOptions.getHomeIconBgImg());

            nameTab = (TextView) findViewById(R.id.qNameLabel);
            moverTab = (TextView) findViewById(R.id.moverLabel);
            gainerTab = (TextView) findViewById(R.id.gainerLabel);
            loserTab = (TextView) findViewById(R.id.loserLabel);
            gainerPercentTab = (TextView) findViewById(R.id.gainerPercentLabel);
            loserPercentTab = (TextView) findViewById(R.id.loserPercentLabel);
            valueTab = (TextView) findViewById(R.id.TValueLabel);
            changeTitle = (TextView) findViewById(R.id.tv_quote_title_chg);
            nameLayout = (LinearLayout) findViewById(R.id.nameLayout);
            nameSeparator = findViewById(R.id.imgNameSeparator);

            // Highlights the tab matching the starting sort option: 0 for movers, 6 for names. Any
            // other value leaves all tabs in their layout colours until the user taps one.
            if (GlobalParams.pageIndex == 0)
            {
                highlightTab(moverTab);
            } else if (GlobalParams.pageIndex == 6)
            {
                highlightTab(nameTab);
            }
            // Every tab listener follows the same order: restart the idle timer, highlight, start
            // SortedQuoteTask with the tab's option, then store that option in sortType and
            // GlobalParams.pageIndex. The task reads the option from its parameter. Its
            // onPostExecute runs later on this thread and already sees the new sortType.
            nameLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    highlightTab(nameTab);
                    loadSector(6);
                    sortType = 6;
                    GlobalParams.pageIndex = sortType;
                    // The name, mover, gainer, loser and value tabs show absolute change. Only the
                    // two percent tabs switch the buttons to change rates.
                    sortByPercent = false;
                    updateValueButtons();
                }
            });


            LinearLayout moverLayout = (LinearLayout) findViewById(R.id.moverLayout);
            moverLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    highlightTab(moverTab);
                    loadSector(0);
                    sortType = 0;
                    GlobalParams.pageIndex = sortType;
                    sortByPercent = false;
                    updateValueButtons();
                }
            });

            LinearLayout gainerLayout = (LinearLayout) findViewById(R.id.gainerLayout);
            gainerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    highlightTab(gainerTab);
                    loadSector(1);
                    sortType = 1;
                    GlobalParams.pageIndex = sortType;
                    sortByPercent = false;
                    updateValueButtons();
                }
            });

            LinearLayout loserLayout = (LinearLayout) findViewById(R.id.loserLayout);
            loserLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    highlightTab(loserTab);
                    loadSector(2);
                    sortType = 2;
                    GlobalParams.pageIndex = sortType;
                    sortByPercent = false;
                    updateValueButtons();
                }
            });

            LinearLayout gainerPercentLayout = (LinearLayout) findViewById(R.id.gainerPercentLayout);
            gainerPercentLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    highlightTab(gainerPercentTab);
                    loadSector(3);
                    sortType = 3;
                    GlobalParams.pageIndex = sortType;
                    // The percent tabs rewrite the current buttons at once, before the new page
                    // arrives. The new rows are then drawn with the same flag.
                    sortByPercent = true;
                    updatePercentButtons();
                }
            });

            LinearLayout loserPercentLayout = (LinearLayout) findViewById(R.id.loserPercentLayout);
            loserPercentLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    highlightTab(loserPercentTab);
                    loadSector(4);
                    sortType = 4;
                    GlobalParams.pageIndex = sortType;
                    sortByPercent = true;
                    updatePercentButtons();
                }
            });

            // Broker-specific labels replace the layout text only when they are configured.
            if (BrokerConfig.tradeOptions.getTradeValueLabel() != null)
            {
                valueTab.setText(BrokerConfig.tradeOptions.getTradeValueLabel());
            }

            if (BrokerConfig.tradeOptions.getMoversLabelOnQuoteScreen() != null)
            {
                moverTab.setText(BrokerConfig.tradeOptions.getMoversLabelOnQuoteScreen());
            }

            LinearLayout TValueLayout = (LinearLayout) findViewById(R.id.TValueLayout);
            TValueLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    highlightTab(valueTab);
                    loadSector(5);
                    sortType = 5;
                    GlobalParams.pageIndex = sortType;
                    sortByPercent = false;
                    updateValueButtons();
                }
            });

            // This activity is both the context and the selection listener, so a chosen sector
            // comes back through onSectorSelected.
            sectorPopup = new SectorMenuPopup(this, this, getLayoutInflater(), localeManager.getLocale());
            sectorPopup.setDismissOnTouch(true);

            sectorButton = (Button) findViewById(R.id.sectorButton);
            sectorButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (idleTimer != null && !idleDialogShowing)
                        idleTimer.resetTimeout();
                    // Opening the sector menu resets to the first page, so the next sector load
                    // starts at record 1.
                    GlobalParams.portfolioType = 0;
                    toggleSectorPopup();
                }
            });

            marketButton = (Button) findViewById(R.id.marketButton);

            // Created empty here. buildQuoteTable clears and refills them in row order for each
            // drawn page.
            changeButtons = new ArrayList<Button>();
            nameLabels = new ArrayList<TextView>();
            priceLabels = new ArrayList<TextView>();
            volumeLabels = new ArrayList<TextView>();
            valueLabels = new ArrayList<TextView>();
            highLabels = new ArrayList<TextView>();
            lowLabels = new ArrayList<TextView>();
            tradeLabels = new ArrayList<TextView>();
            openLabels = new ArrayList<TextView>();

            sortType = GlobalParams.pageIndex;

            // loadingDialog and messageDialog are shared by all tasks. Each caller sets its own
            // message, and sometimes its own OK handler, right before show, so the last handler
            // set stays attached for later shows.
            loadingDialog = new ProgressDialog(this);
            messageDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();

            // The market code taken here sets the price format of every row. onNewIntent reloads
            // both after an exchange switch.
            exchange = app.getCurrentAccount();
            exchangeCode = exchange.getMarketCode();

            bottomMenuButton = (ImageButton) findViewById(R.id.bottomMenuButton);
            bottomMenuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The inner listener reaches CustomWindow's toggleMenu through
                    // QuoteActivity.super.
                    QuoteActivity.super.toggleMenu();
                }
            });

            disclaimerText = (TextView) findViewById(R.id.tvDisclaimer);
            // Tapping the disclaimer opens ShowDisclaimerActivity. onResume decides whether the
            // text is visible at all.
            disclaimerText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(QuoteActivity.this, ShowDisclaimerActivity.class);
                    QuoteActivity.this.startActivity(intent);
                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Table with one TableRow per quote. Child i, with id i, is the row of quotes.get(i).
     */
    private TableLayout quoteTable;

    /**
     * Appends one TableRow per quote without removing existing rows, so callers start from an
     * empty table; updateTableRows calls removeAllViews first. The label lists are emptied first
     * because refreshes address labels by the same index as the rows.
     */
    private void buildQuoteTable()
    {
        // Each of the nine lists is cleared, or created if null, so its indexes restart at 0 in
        // step with the new rows.
        if (changeButtons != null)
        {
            if (changeButtons.size() != 0)
            {
                changeButtons.clear();
            }
        } else
        {
            changeButtons = new ArrayList<Button>();
        }
        if (nameLabels != null)
        {
            if (nameLabels.size() != 0)
            {
                nameLabels.clear();
            }
        } else
        {
            nameLabels = new ArrayList<TextView>();
        }
        if (priceLabels != null)
        {
            if (priceLabels.size() != 0)
            {
                priceLabels.clear();
            }
        } else
        {
            priceLabels = new ArrayList<TextView>();
        }
        if (volumeLabels != null)
        {
            if (volumeLabels.size() != 0)
            {
                volumeLabels.clear();
            }
        } else
        {
            volumeLabels = new ArrayList<TextView>();
        }
        if (valueLabels != null)
        {
            if (valueLabels.size() != 0)
            {
                valueLabels.clear();
            }
        } else
        {
            valueLabels = new ArrayList<TextView>();
        }
        if (highLabels != null)
        {
            if (highLabels.size() != 0)
            {
                highLabels.clear();
            }
        } else
        {
            highLabels = new ArrayList<TextView>();
        }
        if (lowLabels != null)
        {
            if (lowLabels.size() != 0)
            {
                lowLabels.clear();
            }
        } else
        {
            lowLabels = new ArrayList<TextView>();
        }
        if (tradeLabels != null)
        {
            if (tradeLabels.size() != 0)
            {
                tradeLabels.clear();
            }
        } else
        {
            tradeLabels = new ArrayList<TextView>();
        }
        if (openLabels != null)
        {
            if (openLabels.size() != 0)
            {
                openLabels.clear();
            }
        } else
        {
            openLabels = new ArrayList<TextView>();
        }

        if (quotes != null)
        {
            // d is the row index. It becomes the TableRow id, and every listener below looks its
            // quote up with quotes.get(id) when fired.
            int d = 0;

            String strItem = "";
            for (final StockQuote s : quotes)
            {
                // every quote gets a row so that the row id matches its index in the list
                final TableRow rowIndicator = new TableRow(this);

                rowIndicator.setId(d);
                rowIndicator.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                rowIndicator.setWeightSum(1);

                View row = getLayoutInflater().inflate(R.layout.symbol_row, null);

                final LinearLayout rowLayout = (LinearLayout) row.findViewById(R.id.rowLayout);
                TextView nameLabel = (TextView) row.findViewById(R.id.nameLabel);

                // The broker default decides code or name for each row. It also resets
                // showStockCode and the column title on every rebuild, replacing a choice the user
                // made through the column title.
                if (BrokerConfig.tradeOptions.isSetDefaultStockCode())
                {
                    strItem = s.getSymbol();
                    nameLabel.setText(strItem);
                    nameLabels.add(nameLabel);

                    codeOrNameLabel.setText(R.string.title_code);
                    this.showStockCode = true;
                } else
                {
                    strItem = s.getDisplayName(false);
                    nameLabel.setText(strItem);
                    nameLabels.add(nameLabel);

                    codeOrNameLabel.setText(R.string.title_name);
                    this.showStockCode = false;
                }


                final TextView priceLabel = (TextView) row.findViewById(R.id.priceLabel);

                // Prices use the exchange's format, with "-" as the fallback text. Text colour
                // follows the sign of the change: up colour above 0, down colour below 0, neutral
                // at exactly 0.
                strItem = StockFormatter.formatPriceByMarket(s.getPrice(), "-", exchangeCode);
                priceLabel.setText(strItem);

                if (s.getChange() > 0)
                {
                    priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
                } else if (s.getChange() < 0)
                {
                    priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
                } else
                {
                    priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                }


                // Remembers this row and its index so onResume can collapse it, then opens
                // StockActivity for the symbol with RESTART_ACTIVITY set.
                priceLabel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (idleTimer != null && !idleDialogShowing)
                            idleTimer.resetTimeout();
                        expandedRow = rowLayout;
                        expandedIndex = rowIndicator.getId();
                        StockQuote clickedRowStock = quotes.get(rowIndicator.getId());
                        Intent intent = new Intent();
                        intent.putExtra("SYMBOL_CODE", clickedRowStock.getSymbol());
                        intent.putExtra("RESTART_ACTIVITY", true);
                        intent.setClass(QuoteActivity.this, StockActivity.class);
                        startActivity(intent);
                    }
                });

                priceLabels.add(priceLabel);

                final Button button1 = (Button) row.findViewById(R.id.changeButton);

                // The background follows the sign, not the mode: red below 0, green for 0 or
                // above.
                if (sortByPercent)
                {
                    button1.setText(StockFormatter.formatSignedPercent(s.getChangeRate()));
                } else
                {
                    button1.setText(StockFormatter.formatSignedPriceByMarket(s.getChange(), exchangeCode));
                }

                if (s.getChange() < 0)
                {
                    button1.setBackgroundResource(R.drawable.buttonchg_red70x28);
                } else
                {
                    button1.setBackgroundResource(R.drawable.buttonchg_grn70x28);
                }

                // Tapping any change button flips every row between absolute and percent through
                // updateChangeButtons.
                button1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (idleTimer != null && !idleDialogShowing)
                            idleTimer.resetTimeout();
                        updateChangeButtons();
                    }
                });
                changeButtons.add(button1);

                rowIndicator.addView(row);

                // The detail row is built now but attached to rowLayout only when the row is
                // tapped. bindRowDetails adds its labels to the lists immediately, so indexes
                // match rows whether or not the detail is visible.
                final View row2 = getLayoutInflater().inflate(R.layout.symbol_expand_row, null);
                // A tap on the open detail behaves like a tap on the price label and opens
                // StockActivity.
                row2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (idleTimer != null && !idleDialogShowing)
                            idleTimer.resetTimeout();
                        priceLabel.performClick();
                    }
                });

                bindRowDetails(row2, s);

                // Toggles the detail row. Opening adds it as child 1 of rowLayout and marks the
                // quote expanded; closing removes child 1 and clears the flag. The flag lives on
                // the StockQuote, so a newly loaded page starts collapsed.
                rowIndicator.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (idleTimer != null && !idleDialogShowing)
                            idleTimer.resetTimeout();
                        StockQuote clickedRowStock = quotes.get(rowIndicator.getId());
                        if (!clickedRowStock.isExpanded())
                        {
                            rowLayout.addView(row2);

                            clickedRowStock.setExpanded(true);
                        } else
                        {
                            if (rowLayout.getChildCount() > 1)
                            {
                                rowLayout.removeViewAt(1);
                            }

                            clickedRowStock.setExpanded(false);
                        }
                    }
                });

                // Long Click Menu - Symbol LongClick Bottom Dialog
                ArrayList<String> arrayList = new ArrayList<>();
                // Entry positions fix the actions in the switch below: 0 news, 1 chart, 2
                // watchlist, 3 trade. The trade entry is added only outside demo mode with trading
                // enabled, so case 3 can be chosen only then.
                arrayList.add(getResources().getString(R.string.longclick_view_stock_news));
                arrayList.add(getResources().getString(R.string.longclick_view_stock_chart));
                arrayList.add(getResources().getString(R.string.longclick_add_watchlist));


                if (!BrokerConfig.isDemoMode && BrokerConfig.tradeOptions.isTradeEnabled())
                {
                    arrayList.add(getResources().getString(R.string.longclick_trade));
                }
                // The adapter holds these labels and picks the icon by position when the dialog
                // draws the list.
                final ForceTouchMenuAdapter forceTouchMenu = new ForceTouchMenuAdapter(QuoteActivity.this, arrayList);

                rowIndicator.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Looks the quote up by row id at press time, so it reflects the page
                        // currently on screen.
                        final StockQuote clickedRowStock = quotes.get(rowIndicator.getId());
                        AlertDialog.Builder forceTouchDialog = new AlertDialog.Builder(QuoteActivity.this);
                        forceTouchDialog.setTitle(clickedRowStock.getDisplayName(false))
                                .setAdapter(forceTouchMenu, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case 0:
                                                // News opens StockActivity on pager id 6 and the
                                                // chart on pager id 3, both for this symbol.
                                                openStock(clickedRowStock.getSymbol(), 6);
                                                break;
                                            case 1:
                                                openStock(clickedRowStock.getSymbol(), 3);
                                                break;
                                            case 2:
                                                // Adding to a watchlist first loads the user's
                                                // watchlists so one can be chosen.
                                                new SelectWatchlistTask().execute(new String[]{clickedRowStock.getSymbol()});
                                                break;
                                            case 3:
                                                // Trading is refused when the selected market type
                                                // code (defaultQuantity, set in onMarketTypeSelected
                                                // and onResume) is in the broker's no-trading list.
                                                // The message names the matching board lot, or ends
                                                // with no name if none matches.
                                                if (BrokerConfig.tradeOptions.getSectorNoTradingList().contains(BrokerConfig.defaultQuantity))
                                                {
                                                    String lotTypeText = "";
                                                    for (LotType item : exchange.getBoardLots())
                                                    {
                                                        if (item.getCode().equalsIgnoreCase(BrokerConfig.defaultQuantity))
                                                        {
                                                            lotTypeText = item.getName();
                                                            break;
                                                        }
                                                    }
                                                    messageDialog.setMessage(getResources().getString(R.string.sector_no_trading_msg) + lotTypeText + ".");
                                                    messageDialog.show();
                                                    return;
                                                }

                                                // Mode 9001 makes StockDetailTask open TradeActivity
                                                // once the details arrive.
                                                String[] params = new String[]{clickedRowStock.getSymbol(), Integer.toString(9001)};
                                                new StockDetailTask().execute(params);
                                                break;
                                        }
                                    }
                                }).setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        forceTouchDialog.show();
                        return false;
                    }
                });

                // the table row, not the inflated row, is added so that the row id works as index
                quoteTable.addView(rowIndicator, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                d++;
            }
            // The table counts as drawn only when quotes was non-null. With null quotes nothing is
            // added and the flag keeps its previous value.
            rendered = true;
        }
    }

    /**
     * Flips every change button to the other format, then flips sortByPercent and the column
     * title. The text is chosen from the old flag: with sortByPercent true the buttons move to
     * absolute change. Index i walks quotes alongside changeButtons, so both lists must hold the
     * same number of entries.
     */
    private void updateChangeButtons()
    {
        if (quotes != null)
        {
            int i = 0;

            for (Button button : this.changeButtons)
            {
                final StockQuote s = quotes.get(i);

                if (sortByPercent)
                {
                    button.setText(StockFormatter.formatSignedPriceByMarket(s.getChange(), exchangeCode));
                } else
                {
                    button.setText(StockFormatter.formatSignedPercent(s.getChangeRate()));
                }

                i++;
            }

            sortByPercent = !sortByPercent;

            if (sortByPercent)
                this.changeTitle.setText(getResources().getString(R.string.title_change_percent));
            else
                this.changeTitle.setText(getResources().getString(R.string.title_change));
        }
    }

    /**
     * Computes the 1-based record range of the current page from totalCount and a page size of 20.
     * For totalCount 45, page 0 gives [1-20]; page 2 has pageCount 2 and remainder 5, so it gives
     * [41-45]. For totalCount 40 the remainder is 0, and page 1 gives [21-40].
     */
    private void updateRecordRange()
    {
        // 20 records per page
        int pageCount = this.totalCount / 20;
        int currentPage = GlobalParams.portfolioType;
        int startRecord = currentPage * 20 + 1;
        int stopRecord = currentPage * 20;

        // Only the last, partly filled page is shortened. Any other page number, including one
        // past the last page, is shown as a full 20 records.
        if (this.totalCount % 20 > 0 && pageCount == currentPage)
        {
            stopRecord += this.totalCount % 20;
        } else
        {
            stopRecord += 20;
        }

        // Header and footer get the same text, so the range is visible at whichever edge the user
        // pulls.
        refreshView.footerStatusTextView.setText(getResources().getString(R.string.pull_refresh_current_record) + ":"
                + "[" + startRecord + "-" + stopRecord + "]" + getResources().getString(R.string.pull_refresh_total_record) + ":" + this.totalCount);
        refreshView.headerStatusTextView.setText(getResources().getString(R.string.pull_refresh_current_record) + ":"
                + "[" + startRecord + "-" + stopRecord + "]" + getResources().getString(R.string.pull_refresh_total_record) + ":" + this.totalCount);
    }

    /**
     * Exchanges in BrokerConfig.getSectorCodes ask the server through GetTotalCount. The rest use
     * the selected sector's level, which SectorLoadTask fills from the feed's all-stocks entry,
     * and redraw the range at once.
     */
    private void fetchTotalCount() {
        if (BrokerConfig.getSectorCodes().contains(BrokerConfig.defaultExchange)) {
            GetTotalCount countTask = new GetTotalCount();
            countTask.execute();
        } else {
            this.totalCount = this.sector.getLevel();
            refreshView.totalCount = this.sector.getLevel();
            updateRecordRange();
        }
    }

    /**
     * Starts a page-0 load with the given sort option unless the idle timer has timed out. The
     * range text is redrawn first with the current totalCount, since changing the sort keeps the
     * sector.
     */
    public void loadSector(int sortOption)
    {
        if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut()))
        {
            GlobalParams.portfolioType = 0;
            updateRecordRange();
            new SortedQuoteTask().execute(sortOption);
        }
    }

    /**
     * Called by PollingThread. The record list is passed to watchlistHandler, which decides
     * whether the session has ended.
     */
    @Override
    public void onResult(List<String> recordList)
    {
        Message msg = watchlistHandler.obtainMessage();
        msg.obj = recordList;
        watchlistHandler.sendMessage(msg);
    }

    /**
     * Closes the market popup if it is open. Otherwise it closes the main menu first, so only one
     * popup is open, and shows the popup anchored on the mover tab with the current market marked.
     */
    private void toggleMarketPopup()
    {
        if (marketPopup.isShowing())
        {
            marketPopup.dismiss();
        } else
        {
            if (this.menuManager.isShowing())
            {
                this.menuManager.dismiss();
            }

            marketPopup.show(findViewById(R.id.moverLayout), selectedMarket);
        }
    }

    /**
     * Same toggle for the sector menu, with the current sector marked.
     */
    private void toggleSectorPopup()
    {
        if (sectorPopup.isShowing())
        {
            sectorPopup.dismiss();
        } else
        {
            if (this.menuManager.isShowing())
            {
                this.menuManager.dismiss();
            }

            sectorPopup.show(findViewById(R.id.moverLayout), sector);
        }
    }

    /**
     * Pending external-link state. onResume fills it, and processExternalIntent and
     * StockDetailTask consume and clear it.
     */
    private boolean ibOrderPending = false;
    private String ibExchangeSymbol = "";
    private String ibExchangeCode = "";
    private boolean isFromExchange = false;
    /**
     * Code taken from a verify link. showVerifiedDialog sends it back inside the encrypted return
     * link.
     */
    private String verifyCode = "";
    private boolean verifyPending = false;
    private Dialog dtiDialog = null;
    private boolean sgxPending = false;
    /**
     * Order fields from a buy/sell link. Each stays null when the link leaves that field out.
     */
    private String orderQuantity, actionCode, priceText;
    /**
     * Set when a buy/sell link also carries the app marker checked in onResume. StockDetailTask
     * then maps the symbol through searchSymbolCode before fetching, and clears the flag.
     */
    private boolean fromItradeApp = false;
    private String sgxStockCode;
    /**
     * Whether rows show the stock code instead of the name. buildQuoteTable resets it from the
     * broker default; the column title click toggles it.
     */
    private boolean showStockCode = false;

    /**
     * Acts on what onResume parsed from the last external link. A verify link shows the
     * confirmation dialog. A symbol link opens the order pad for symbol.exchange after demo-mode
     * and subscription checks, and a buy/sell link does the same for code plus ".SG". Every path
     * ends by clearing the application's last update, even when a check failed.
     */
    private void processExternalIntent()
    {
        if (BrokerConfig.tradeOptions.iBillionaireEnabled)
        {
            if (verifyPending)
            {
                verifyPending = false; // making sure process only once
                showVerifiedDialog(getResources().getString(R.string.verified_msg_ibillionaire));
            } else if (ibOrderPending && ibExchangeSymbol.length() > 0 && ibExchangeCode.length() > 0)
            {
                if (BrokerConfig.isDemoMode)
                {
                    showMessage(getResources().getString(R.string.ibillionaire_no_trading_account));
                } else if (!ReferenceData.getPendingNames().contains(ibExchangeCode))
                {
                    showMessage(getResources().getString(R.string.ibillionaire_exchange_not_subscribed) + ibExchangeSymbol + "." + ibExchangeCode);
                } else
                {
                    // The link's exchange code is translated with N2nUtil.resolveSymbol before it
                    // is appended to the symbol for the detail request.
                    String exchangeCode = N2nUtil.resolveSymbol(ibExchangeCode);
                    String[] params = new String[]{ibExchangeSymbol + "." + exchangeCode, Integer.toString(9001)};
                    new StockDetailTask().execute(params);
                }
            }
        }

        // The buy/sell check does not depend on the branch above and has its own feature switch. A
        // symbol carried by this link always gets the ".SG" suffix.
        if (BrokerConfig.tradeOptions.isEnableSgxAppIntegration() && sgxPending)
        {
            if (BrokerConfig.isDemoMode)
            {
                showMessage(getResources().getString(R.string.ibillionaire_no_trading_account));
            } else
            {
                String sgxStockCode = this.sgxStockCode + "." + "SG";
                String[] params = {sgxStockCode, Integer.toString(9001)};
                new StockDetailTask().execute(params);
            }
        }

        app.setLastUpdate(null); // the external link is handled only once
    }

    /**
     * Consulted only after every retry came back null. It picks between the connection message and
     * the generic failure message.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Fills the six detail labels and appends each to its list, at the same index as the row. When
     * getDefaultViewQtyUnit() returns 1, volume is divided by the lot size: 12,500 with lot size
     * 100 shows as 125. A lot size of 0 shows 0 instead of dividing.
     */
    private void bindRowDetails(View row, StockQuote s)
    {
        TextView textView;

        int lotSize = 1;

        if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1)
        {
            lotSize = s.getLotSize();
        }

        textView = (TextView) row.findViewById(R.id.volumeLabel);
        textView.setText(StockFormatter.formatCompactAmount(lotSize == 0 ? 0L : s.getVolume() / lotSize, "-"));

        this.volumeLabels.add(textView);

        textView = (TextView) row.findViewById(R.id.valueLabel);
        textView.setText(StockFormatter.formatAmountWithDefault(s.getTurnover(), "-"));

        this.valueLabels.add(textView);

        textView = (TextView) row.findViewById(R.id.openLabel);
        textView.setText(StockFormatter.formatPriceByMarket(s.getOpen(), "-", exchangeCode));
        this.openLabels.add(textView);

        textView = (TextView) row.findViewById(R.id.highLabel);
        textView.setText(StockFormatter.formatPriceByMarket(s.getHigh(), "-", exchangeCode));
        this.highLabels.add(textView);

        textView = (TextView) row.findViewById(R.id.lowLabel);
        textView.setText(StockFormatter.formatPriceByMarket(s.getLow(), "-", exchangeCode));
        this.lowLabels.add(textView);

        textView = (TextView) row.findViewById(R.id.tradeLabel);
        textView.setText(StockFormatter.formatVolumeByMarket(s.getTrades(), "-"));

        this.tradeLabels.add(textView);
    }

    /**
     * Refreshes the market button text, then hides the button for exchanges that
     * N2nUtil.isKnownSymbol accepts. For other exchanges it builds a new MarketTypeFilterWindow
     * over the current markets list, which onResume loads before this runs.
     */
    private void setupMarketFilter()
    {
        ReferenceData.debugLog("debug==populateFilterMarketButton()");

        updateMarketButton();

        boolean isGlobalMarket = N2nUtil.isKnownSymbol(exchange.getMarketCode());
        if(isGlobalMarket)
        {
            marketButton.setVisibility(View.GONE);
        }
        else
        {
            marketPopup = new MarketTypeFilterWindow(this, this, getLayoutInflater(), markets, localeManager.getLocale());
            marketButton.setOnClickListener(marketClickListener);
            marketButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped once the idle timer has timed out. SectorLoadTask chains into SectorQuoteTask when
     * it finishes.
     */
    private void loadSectors()
    {
        if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut()))
        {
            SectorLoadTask sectorTask = new SectorLoadTask();
            sectorTask.execute();
        }
    }

    /**
     * Applies a polling update in place, matching entries by position. The update is used only if
     * it has as many entries as quotes. Each entry is used only if its symbol equals, and
     * matches(), the quote at the same index, so a reordered list changes nothing. A changed price
     * or trade count flashes the price cell for 1.5 seconds; the other labels are rewritten only
     * when their value differs.
     */
    private void refreshQuoteData(List<StockQuote> newQuotes)
    {
        ReferenceData.debugLog("debug==refreshStockData()");

        // An empty table is redrawn first from the current quotes, not from newQuotes, before the
        // update is compared.
        if (quoteTable.getChildCount() == 0 && newQuotes != null)
        {
            if (!this.rendered)
            {
                buildQuoteTable();
            } else
            {
                updateTableRows();
            }
        }

        View childTableRow;
        TextView priceLabel, textView;
        Button changeButton;
        int indexOfCurrentSortedStock = 0;

        try
        {
            if (quotes == null || newQuotes == null || (quotes != null && newQuotes != null && quotes.size() != newQuotes.size()))
            {
                return;
            }

            for (StockQuote newQuote : newQuotes)
            {
                int lotSize = 1;
                StockQuote currentQuote = quotes.get(indexOfCurrentSortedStock);

                if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1)
                {
                    lotSize = newQuote.getLotSize();
                }

                if (newQuote.getSymbol().equals(currentQuote.getSymbol()) && newQuote.matches(currentQuote))
                {
                    // Only a price or trade-count change rewrites the price text and change button
                    // and starts a flash.
                    if (newQuote.getPrice() != currentQuote.getPrice() || newQuote.getTrades() != currentQuote.getTrades())
                    {
                        priceLabel = (TextView) priceLabels.get(indexOfCurrentSortedStock);
                        changeButton = (Button) changeButtons.get(indexOfCurrentSortedStock);

                        priceLabel.setText(StockFormatter.formatPriceByMarket(newQuote.getPrice(), "-", exchangeCode));

                        if (sortByPercent)
                        {
                            changeButton.setText(StockFormatter.formatSignedPercent(newQuote.getChangeRate()));
                        } else
                        {
                            changeButton.setText(StockFormatter.formatSignedPriceByMarket(newQuote.getChange(), exchangeCode));
                        }

                        // Flash colours come from the price difference: up colours for a rise,
                        // down colours for a fall. A third colour pair is used when the price is
                        // equal but volume moved. With neither, the cell keeps its colours, and
                        // the reset below just restores them.
                        float diff = newQuote.getPrice() - currentQuote.getPrice();

                        // flash the price cell in the direction of the change
                        if (diff > 0)
                        {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
                        } else if (diff < 0)
                        {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
                        } else if (diff == 0)
                        {
                            if (newQuote.getVolume() != currentQuote.getVolume())
                            {
                                priceLabel.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
                                priceLabel.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
                            }
                        }

                        if (newQuote.getChange() < 0)
                        {
                            changeButton.setBackgroundResource(R.drawable.buttonchg_red70x28);
                        } else
                        {
                            changeButton.setBackgroundResource(R.drawable.buttonchg_grn70x28);
                        }

                        // Restoring the cell uses two runnables. run resets the colours after 1500
                        // ms. holder[0] is a cancel action kept in pendingRunnables, which
                        // highlightTab can call to clear the background and drop run early. run
                        // reaches its own cancel entry through the shared holder array, because
                        // holder[0] is only assigned after run exists.
                        final TextView colorCell = priceLabel;
                        final StockQuote quote = newQuote;
                        final Runnable[] holder = new Runnable[1];

                        Runnable run = new Runnable()
                        {
                            Runnable[] pending = holder;

                            public void run()
                            {
                                // Set cell to original color
                                colorCell.setBackgroundColor(Color.TRANSPARENT);

                                // After the flash, the text colour returns to the same sign-based
                                // colours buildQuoteTable uses.
                                if (quote.getChange() > 0)
                                {
                                    colorCell.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
                                } else if (quote.getChange() < 0)
                                {
                                    colorCell.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
                                } else
                                {
                                    colorCell.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                                }
                                // the reset is done, drop its pending cancel entry
                                pendingRunnables.remove(pending[0]);
                            }
                        };

                        holder[0] = new Runnable()
                        {
                            public void run()
                            {
                                colorCell.setBackgroundColor(Color.TRANSPARENT);
                                colorCell.removeCallbacks(run);
                            }
                        };

                        pendingRunnables.add(holder[0]);
                        colorCell.postDelayed(run, 1500);
                    }

                    // The price is copied on every matched entry, so the next update's difference
                    // is measured from this one.
                    currentQuote.setPrice(newQuote.getPrice());

                    // Volume is copied only after the flash branch above has compared it, so that
                    // branch saw the previous value.
                    if (newQuote.getVolume() != currentQuote.getVolume())
                    {
                        currentQuote.setVolume(newQuote.getVolume());

                        childTableRow = volumeLabels.get(indexOfCurrentSortedStock);
                        textView = (TextView) childTableRow;
                        textView.setText(StockFormatter.formatCompactAmount(lotSize == 0 ? 0L : newQuote.getVolume() / lotSize, "-"));

                    }

                    if (newQuote.getTurnover() != currentQuote.getTurnover())
                    {
                        currentQuote.setTurnover(newQuote.getTurnover());

                        childTableRow = valueLabels.get(indexOfCurrentSortedStock);
                        textView = (TextView) childTableRow;
                        textView.setText(StockFormatter.formatAmountWithDefault(newQuote.getTurnover(), "-"));
                    }

                    if (newQuote.getHigh() != currentQuote.getHigh())
                    {
                        currentQuote.setHigh(newQuote.getHigh());

                        childTableRow = highLabels.get(indexOfCurrentSortedStock);
                        textView = (TextView) childTableRow;
                        textView.setText(StockFormatter.formatPriceByMarket(newQuote.getHigh(), "-", exchangeCode));
                    }

                    if (newQuote.getLow() != currentQuote.getLow())
                    {
                        currentQuote.setLow(newQuote.getLow());

                        childTableRow = lowLabels.get(indexOfCurrentSortedStock);
                        textView = (TextView) childTableRow;
                        textView.setText(StockFormatter.formatPriceByMarket(newQuote.getLow(), "-", exchangeCode));
                    }

                    if (newQuote.getTrades() != currentQuote.getTrades())
                    {
                        currentQuote.setTrades(newQuote.getTrades());

                        childTableRow = tradeLabels.get(indexOfCurrentSortedStock);
                        textView = (TextView) childTableRow;
                        textView.setText(StockFormatter.formatVolumeByMarket(newQuote.getTrades(), "-"));
                    }
                }
                // The index advances for every entry, matched or not, keeping it aligned with
                // quotes and the label lists.
                indexOfCurrentSortedStock++;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the existing rows from the current quotes while the row count still equals
     * quotes.size(). Otherwise it clears the table and calls buildQuoteTable. Any open detail row
     * is closed by removing child 1 of its row layout.
     */
    private void updateTableRows()
    {
        if (this.quotes == null)
        {
            return;
        } else if (quoteTable.getChildCount() != quotes.size())
        {
            quoteTable.removeAllViews();
            buildQuoteTable();
        } else
        {
            TextView nameView;
            int i = 0, lotSize;
            View row;
            LinearLayout rowLayout;
            TextView priceLabel;
            Button changeButton;
            StockQuote stock;

            for (Iterator localIterator = quotes.iterator(); localIterator.hasNext(); )
            {
                stock = (StockQuote) localIterator.next();

                lotSize = 1;

                if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1)
                {
                    lotSize = stock.getLotSize();
                }

                TableRow rowIndicator = (TableRow) this.quoteTable.getChildAt(i);
                row = rowIndicator.getChildAt(0);
                nameView = (TextView) nameLabels.get(i);

                ReferenceData.debugLog("[QuoteActivity][refreshTableView] isSetDefaultStockCode : " + this.showStockCode);

                // Follows showStockCode as last set, so a choice made through the column title
                // survives here, unlike in buildQuoteTable.
                if (this.showStockCode)
                {
                    nameView.setText(stock.getSymbol());
                    codeOrNameLabel.setText(R.string.title_code);
                } else
                {
                    nameView.setText(stock.getDisplayName(false).trim());
                    codeOrNameLabel.setText(R.string.title_name);
                }

                priceLabel = (TextView) priceLabels.get(i);
                priceLabel.setText(StockFormatter.formatPriceByMarket(stock.getPrice(), "-", exchangeCode));

                if (stock.getChange() > 0)
                {
                    priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
                } else if (stock.getChange() < 0)
                {
                    priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
                } else
                {
                    priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                }

                changeButton = (Button) changeButtons.get(i);

                if (sortByPercent)
                {
                    changeButton.setText(StockFormatter.formatSignedPercent(stock.getChangeRate()));
                } else
                {
                    changeButton.setText(StockFormatter.formatSignedPriceByMarket(stock.getChange(), exchangeCode));
                }

                if (stock.getChange() < 0)
                {
                    changeButton.setBackgroundResource(R.drawable.buttonchg_red70x28);
                } else
                {
                    changeButton.setBackgroundResource(R.drawable.buttonchg_grn70x28);
                }

                rowLayout = (LinearLayout) row.findViewById(R.id.rowLayout);
                if (rowLayout.getChildCount() == 2)
                {
                    rowLayout.removeViewAt(1);
                }

                // Detail labels are rewritten even while hidden, since the lists hold them whether
                // or not they are attached.
                volumeLabels.get(i).setText(StockFormatter.formatCompactAmount(lotSize == 0 ? 0L : stock.getVolume() / lotSize, "-"));
                valueLabels.get(i).setText(StockFormatter.formatAmountWithDefault(stock.getTurnover(), "-"));
                openLabels.get(i).setText(StockFormatter.formatPriceByMarket(stock.getOpen(), "-", exchangeCode));
                highLabels.get(i).setText(StockFormatter.formatPriceByMarket(stock.getHigh(), "-", exchangeCode));
                lowLabels.get(i).setText(StockFormatter.formatPriceByMarket(stock.getLow(), "-", exchangeCode));
                tradeLabels.get(i).setText(StockFormatter.formatVolumeByMarket(stock.getTrades(), "-"));
                i++;
            }
        }
    }

    @Override
    public void onTaskDone(boolean isLogout)
    {
    }

    /**
     * Called by PortfolioThread with fresh quotes. The list is posted to quoteHandler, which runs
     * refreshQuoteData.
     */
    @Override
    public void onPortfolio(List<StockQuote> stocks)
    {
        Message msg = quoteHandler.obtainMessage();
        msg.obj = stocks;
        quoteHandler.sendMessage(msg);
    }

    /**
     * With no board lots, a default LotType is built from BrokerConfig's default lot size and
     * type. Otherwise a null selection is resolved with LotType.findByCode on the default code.
     * The button then shows the localised name of the result.
     */
    private void updateMarketButton()
    {
        if (this.markets == null || this.markets.size() == 0)
        {
            this.selectedMarket = new LotType(BrokerConfig.defaultLotSize, BrokerConfig.defaultLotType, "");
        }

        if (this.selectedMarket == null)
        {
            this.selectedMarket = LotType.findByCode(this.markets, BrokerConfig.defaultLotSize);
        }

        marketButton.setText(this.selectedMarket.getLocalizedName(localeManager.getLocale()));
    }

    /**
     * Points the application's PortfolioThread at the codes on screen and at this listener,
     * resuming it if it was paused. Used on the onResume path that loads no new page.
     */
    private void startRefreshTask()
    {
        if (quotePoller == null)
        {
            quotePoller = ((StockApplication) getApplication()).getSession();
        }

        quotePoller.setCodes(N2nUtil.toCodeArray(this.quotes));
        quotePoller.setListener(this);

        if (quotePoller.isPaused())
        {
            quotePoller.resumeRequest();
        }
    }

    /**
     * Shows the change rate of the quote at the same index on every button. It leaves
     * sortByPercent alone; the percent tab listeners set it themselves.
     */
    private void updatePercentButtons()
    {
        if (quotes == null)
            return;

        int i = 0;
        for (Button button : changeButtons)
        {
            StockQuote s = quotes.get(i);

            button.setText(StockFormatter.formatSignedPercent(s.getChangeRate()));

            i++;
        }
    }

    /**
     * Shows the absolute change of the quote at the same index on every button, formatted for the
     * current exchange.
     */
    private void updateValueButtons()
    {
        if (quotes != null)
        {
            int i = 0;
            for (Button button : changeButtons)
            {
                final StockQuote s = quotes.get(i);
                button.setText(StockFormatter.formatSignedPriceByMarket(s.getChange(), exchangeCode));
                i++;
            }
        }
    }

    /**
     * Closes either filter popup that is still open when CustomWindow calls this.
     */
    @Override
    protected void onLayoutReady()
    {
        if (this.sectorPopup != null)
        {
            if (this.sectorPopup.isShowing())
            {
                this.sectorPopup.dismiss();
            }
        }

        if (this.marketPopup != null)
        {
            if (this.marketPopup.isShowing())
            {
                this.marketPopup.dismiss();
            }
        }
    }

    /**
     * The sector button shows "Parent-Child" for a child sector, or just the name at top level.
     * The market type falls back to the default through updateMarketButton. Then the current sort
     * option is reloaded from page 0, and the count is fetched for the new sector.
     */
    @Override
    public void onSectorSelected(CategoryNode sector)
    {
        this.sector = sector;
        this.sectorButton.setText(sector.getParent() == null ? this.sector.getDisplayName(localeManager.getLocale()) : this.sector.getParent().getDisplayName(localeManager.getLocale()) + "-" + this.sector.getDisplayName(localeManager.getLocale()));

        this.selectedMarket = null;
        updateMarketButton();

        loadSector(GlobalParams.pageIndex);
        fetchTotalCount();
    }

    /**
     * Stores the market code in BrokerConfig.defaultQuantity, which the trade menu checks against
     * the no-trading list. Then it resets the sector to the first entry of sectors and reloads
     * from page 0 with a fresh count.
     */
    @Override
    public void onMarketTypeSelected(LotType market)
    {
        BrokerConfig.defaultQuantity = market.getCode();
        this.selectedMarket = market;
        if (market != null)
        {
            this.marketButton.setText(market.getLocalizedName(localeManager.getLocale()));
        }

        this.sector = this.sectors.get(0);
        this.sectorButton.setText(this.sector.getDisplayName(localeManager.getLocale()));

        loadSector(GlobalParams.pageIndex);

        fetchTotalCount();
    }

    /**
     * A language change recreates the activity, so every view is inflated and labelled again.
     */
    @Override
    public void onLocaleChanged(Locale locale) {
        ReferenceData.debugLog("debug==QuoteActivity onLocaleChange listener fired");
        recreate();
    }

    /**
     * The logout question comes from onKeyDown. This override only closes the main menu, so back
     * alone never finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (idleTimer != null && !idleDialogShowing)
            idleTimer.resetTimeout();
        if (this.menuManager.isShowing()) {
            this.menuManager.dismiss();
        }
    }

    /**
     * Loads the current page of quotes for the selected sector, market type and sortType. On
     * success it replaces quotes, draws or refreshes the table, starts or retargets the shared
     * PortfolioThread, fetches the record count and handles any pending external link. On a load
     * error it shows the message and returns before all of those steps.
     */
    private class SectorQuoteTask extends AsyncTask<View, Void, String> {

        Exception error = null;

        public SectorQuoteTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A timed-out session cancels the task here. AsyncTask then calls onCancelled
                // instead of onPostExecute, so no page is applied.
                if (idleTimer != null && idleTimer.isTimedOut()) {
                    cancel(true);
                }

                loadingDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));

                if (!isFinishing()) {
                    loadingDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        protected String doInBackground(View[] params) {
            String result = null;

            try {
                // A null sector or selectedMarket throws while the map is being built, outside the
                // inner try. It reaches the outer catch and is reported as the generic processing
                // error.
                Map<String, String> map = new HashMap<>();

                map.put("SECTOR_CODE", sector.getCode());
                map.put("EXCHANGE_CODE", BrokerConfig.defaultExchange);
                map.put("MARKET_CODE", selectedMarket.getCode());

                try {
                    boolean isGlobalMarket = N2nUtil.isKnownSymbol(BrokerConfig.defaultExchange);
                    result = QcHttpConnectUtil.getImageSort(map, sortType, isGlobalMarket);

                    // Retries while the response is null. An empty or whitespace-only response is
                    // not retried; it becomes "No Data Available."
                    for (; retryCount < BrokerConfig.maxRetries && result == null; ++retryCount) {
                        result = QcHttpConnectUtil.getImageSort(map, sortType, isGlobalMarket);
                    }

                    retryCount = 0;
                    // With every attempt null, the message depends on whether any network is
                    // connected or connecting.
                    if (result == null) {
                        //network doesn't work
                        if (!isNetworkAvailable()) {
                            throw new Exception("Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks. (9983)");
                        }

                        throw new Exception("ERROR_1033-Fail To Get Sorted Details.\nPlease try again.\nThanks.");
                    } else if (result.trim().isEmpty()) {
                        throw new Exception("No Data Available.");
                    }
                } catch (Exception e) {
                    error = e;
                }
            } catch (Exception ex) {
                this.error = new Exception("ERROR_9991-Fail to Process Data.\nPlease try again.\nThanks.");
            }

            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                List<StockQuote> newSortedQuotes = null;

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // On error, onTimeout(false) runs first if the idle timer has run out.
                // messageDialog is then reused with an OK button that also clears the table if
                // rows were drawn.
                if (this.error != null) {
                    if (idleTimer != null && idleTimer.isTimedOut()) {
                        onTimeout(false);
                    }
                    messageDialog.setMessage(error.getMessage());
                    messageDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (rendered) {
                                quoteTable.removeAllViews();
                            }
                        }
                    });
                    if (!isFinishing()) {
                        messageDialog.show();
                    }
                    error = null;
                    return;
                }

                if (result != null) {
                    List<StockQuote> sectorQuotes = StockFeedParser.parseQuoteRecords(result);
                    quotes = sectorQuotes;
                } else {
                    quotes = newSortedQuotes;
                }

                if (quotes != null) {
                    // Pages of exchanges in getSectorCodes are sorted again on the client by
                    // sortType before drawing.
                    if (BrokerConfig.getSectorCodes().contains(BrokerConfig.defaultExchange)) {
                        BrokerConfig.sortByMode(quotes, sortType);
                    }
                    if (!rendered) {
                        buildQuoteTable();
                    } else {
                        updateTableRows();
                    }
                } else if (rendered) {
                    quoteTable.removeAllViews();
                }

                // Refreshes the sector label in the same "Parent-Child" form as onSectorSelected.
                sectorButton.setText(sector.getParent() == null ? sector.getDisplayName(localeManager.getLocale()) : sector.getParent().getDisplayName(localeManager.getLocale()) + "-" + sector.getDisplayName(localeManager.getLocale()));

                String[] quoteCodes = N2nUtil.toCodeArray(quotes);

                // The poller is always taken from the application. If none exists it is created
                // with the session code and the REFRESH_RATE preference (default 5), started, and
                // stored back so other screens share it. During logout the activity finishes
                // instead.
                quotePoller = ((StockApplication) getApplication()).getSession();

                if (quotePoller == null) {
                    if (BrokerConfig.loggingOut) {
                        finish();
                    } else {
                        int refreshRate = prefs.getInt("REFRESH_RATE", 5);
                        quotePoller = new PortfolioThread(BrokerConfig.sessionState.getCode(), quoteCodes, refreshRate);
                        quotePoller.start();

                        ((StockApplication) getApplication()).setSession(quotePoller);
                    }
                }

                quotePoller.setCodes(quoteCodes);
                quotePoller.setListener(QuoteActivity.this);

                if (quotePoller.isPaused()) {
                    quotePoller.resumeRequest();
                }

                // The count is fetched after every successful page load, which also redraws the
                // range text.
                fetchTotalCount();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs outside the try, so a pending link is handled even if a step above threw. The
            // early return on a load error skips it.
            processExternalIntent();
        }
    }

    /**
     * Loads a page for a given sort option; used by the tabs and the two filter callbacks. Unlike
     * SectorQuoteTask it opens a fresh ProgressDialog and continues after an error, so quotes
     * becomes null and drawn rows are cleared. It sorts on the client only for exchange "MY" and
     * never creates a poller.
     */
    private class SortedQuoteTask extends AsyncTask<Integer, Void, String> {

        Exception error = null;

        public SortedQuoteTask() {
        }

        protected void onPreExecute() {
            // Replaces the shared loadingDialog with a new indeterminate dialog, so later dismiss
            // calls act on this one.
            loadingDialog = ProgressDialog.show(QuoteActivity.this, "", getResources().getString(R.string.dialog_progress_loading), true);
        }

        protected String doInBackground(Integer[] params) {
            try {
                int sortingType = params[0];
                Map<String, String> map = new HashMap<>();

                map.put("SECTOR_CODE", sector.getCode());
                map.put("EXCHANGE_CODE", BrokerConfig.defaultExchange);
                map.put("MARKET_CODE", selectedMarket.getCode());

                try {
                    boolean isGlobalMarket = N2nUtil.isKnownSymbol(BrokerConfig.defaultExchange);
                    String result = QcHttpConnectUtil.getImageSort(map, sortingType, isGlobalMarket);

                    for (; retryCount < BrokerConfig.maxRetries && result == null; ++retryCount) {
                        result = QcHttpConnectUtil.getImageSort(map, sortingType, isGlobalMarket);
                    }

                    retryCount = 0;
                    if (result == null) {
                        //network doesn't work
                        if (!isNetworkAvailable()) {
                            throw new Exception("Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks. (9983)");
                        }

                        throw new Exception("ERROR_1033-Fail To Get Sorted Details.\nPlease try again.\nThanks.");
                    } else if (result.isEmpty()) {
                        throw new Exception("No Data Available.");
                    }
                    return result;
                } catch (Exception ex) {
                    error = ex;
                }
            } catch (Exception ex) {
                error = new Exception("ERROR_9991-Fail to Process Data.\nPlease try again.\nThanks.");
            }

            return null;
        }

        protected void onPostExecute(String result) {
            try {
                List<StockQuote> newSortedQuotes = null;

                if (result != null) {
                    newSortedQuotes = StockFeedParser.parseQuoteRecords(result);
                }

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (error != null) {
                    if (idleTimer != null && idleTimer.isTimedOut()) {
                        onTimeout(false);
                    }

                    messageDialog.setMessage(error.getMessage());
                    messageDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (rendered) {
                                quoteTable.removeAllViews();
                            }
                        }
                    });

                    if (!isFinishing()) {
                        messageDialog.show();
                    }

                    error = null;
                }

                // Reached after an error as well. quotes is then null, which clears drawn rows,
                // and the poller is retargeted with the codes of that null list.
                quotes = newSortedQuotes;
                if (quotes != null) {
                    if (BrokerConfig.defaultExchange.equals("MY")) {
                        BrokerConfig.sortByMode(quotes, sortType);
                    }
                    if (!rendered) {
                        buildQuoteTable();
                    } else {
                        updateTableRows();
                    }
                } else if (rendered) {
                    quoteTable.removeAllViews();
                }

                // Takes the application's poller only when none is held yet. If the application
                // has none either, setCodes throws and the catch below prints it.
                if (quotePoller == null) {
                    quotePoller = ((StockApplication) getApplication()).getSession();
                }

                quotePoller.setCodes(N2nUtil.toCodeArray(quotes));
                quotePoller.setListener(QuoteActivity.this);

                if (quotePoller.isPaused()) {
                    quotePoller.resumeRequest();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the sector list of the default exchange, puts an all-stocks node at index 0, then
     * selects it, refreshes the sector menu and market filter, and chains into SectorQuoteTask.
     */
    private class SectorLoadTask extends AsyncTask<Void, Void, String> {
        public SectorLoadTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ReferenceData.debugLog("debug==populateSector()");
            try {
                loadingDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                if (!isFinishing()) {
                    loadingDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected String doInBackground(Void[] voids) {
            try {
                String response = null;
                String exchangeCode;

                // An exchange code with a "D" after its first character is cut before that "D" for
                // the sector request: "ABD" becomes "AB". A code with no "D", or one starting with
                // "D", is sent whole.
                if (BrokerConfig.defaultExchange.indexOf("D") > 0) {
                    exchangeCode = BrokerConfig.defaultExchange.substring(0, BrokerConfig.defaultExchange.indexOf("D"));
                } else {
                    exchangeCode = BrokerConfig.defaultExchange;
                }

                response = QcHttpConnectUtil.getSectorFast(exchangeCode);

                for (; retryCount < BrokerConfig.maxRetries && response == null; ++retryCount) {
                    response = QcHttpConnectUtil.getSectorFast(exchangeCode);
                }

                retryCount = 0;

                // A failed fetch keeps the previous sectors, or starts an empty list on the first
                // load.
                if (response != null) {
                    List<CategoryNode> sectorNodes = StockFeedParser.parseSectors(response);
                    sectors = sectorNodes;
                } else if (sectors == null) {
                    sectors = new ArrayList<CategoryNode>();
                }
                List<CategoryNode> nodes = exchange.getItems();
                CategoryNode allStockNode = new CategoryNode();

                // The all-stocks node is the first item of the current account when it has any.
                // Otherwise a node is made with code "10" and name "ALL STOCKS".
                if (nodes != null && (nodes == null || nodes.size() != 0)) {
                    allStockNode = (CategoryNode) nodes.get(0);
                } else {
                    allStockNode.setCode("10");
                    allStockNode.setName("ALL STOCKS");
                }

                // an "all stocks" sector from the feed with a larger count replaces the default one
                for (int idx = 0; idx < sectors.size(); idx++) {
                    // The first feed entry with code "10000" or "10" and a higher level than the
                    // node is removed, and its description and level are copied into the node. For
                    // example, a node at level 0 and a feed entry at level 812 leave one
                    // all-stocks node at level 812, which fetchTotalCount shows as the record
                    // count.
                    CategoryNode sectorNode = (CategoryNode) sectors.get(idx);
                    if ((sectorNode != null) && (sectorNode.getCode() != null)
                            && ((sectorNode.getCode().equalsIgnoreCase("10000")) || (sectorNode.getCode().equals("10")))
                            && sectorNode.getLevel() > allStockNode.getLevel()) {
                        sectors.remove(idx);
                        allStockNode.setDescription(sectorNode.getDescription());
                        allStockNode.setLevel(sectorNode.getLevel());
                        break;
                    }
                }

                // Inserted at index 0, so sectors.get(0) here and in onMarketTypeSelected is the
                // all-stocks node.
                sectors.add(0, allStockNode);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String defaultQuoteData) {
            super.onPostExecute(defaultQuoteData);

            try {
                // Selecting the first sector and clearing selectedMarket before setupMarketFilter
                // makes updateMarketButton fall back to the default lot.
                sector = (CategoryNode) sectors.get(0);
                sectorPopup.setParents(sectors);
                selectedMarket = null;
                setupMarketFilter();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The quote load follows only while the idle timer has not timed out. It runs even if
            // the steps above threw.
            if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
                SectorQuoteTask sectorTask = new SectorQuoteTask();
                sectorTask.execute();
            }
        }
    }

    /**
     * Asks the server for the record count of the selected sector and exchange, retrying null
     * answers. A failure or a blank answer counts as 0. A non-numeric answer makes parseInt throw,
     * which is printed and leaves totalCount unchanged.
     */
    public class GetTotalCount extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            try {
                super.onPreExecute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected String doInBackground(Void[] voids) {
            String result = "0";
            Map<String, String> map = new HashMap<>();

            try {
                map.put("SECTOR_CODE", sector.getCode());
                map.put("EXCHANGE_CODE", BrokerConfig.defaultExchange);

                String count = QcHttpConnectUtil.getImageCount(map);
                for (; retryCount < BrokerConfig.maxRetries && count == null; ++retryCount) {
                    count = QcHttpConnectUtil.getImageCount(map);
                }

                retryCount = 0;
                return count != null ? count : result;
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            } finally {
                // The request map is cleared once the call ends, whichever return path was taken.
                map.clear();
            }
        }

        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                if (result == null || (result != null && result.trim().length() == 0)) {
                    result = "0";
                }
                totalCount = Integer.parseInt(result);
                refreshView.totalCount = Integer.parseInt(result);
                updateRecordRange();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Greys all seven tabs and paints the chosen one black. It also runs every pending flash
     * cancel, so cells from the previous list stop flashing and their delayed resets are dropped.
     */
    private void highlightTab(TextView tab)
    {
        nameTab.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
        moverTab.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
        gainerTab.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
        loserTab.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
        gainerPercentTab.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
        loserPercentTab.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
        valueTab.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
        tab.setTextColor(getResources().getColor(android.R.color.black));

        // finish any pending price flashes at once
        for (Runnable pending : pendingRunnables)
        {
            pending.run();
        }

        pendingRunnables.clear();
    }

    /**
     * Clicking the column title toggles codes and names. With rows drawn, updateTableRows applies
     * the new value. A first draw through buildQuoteTable resets it to the broker default instead.
     */
    private void setupNameLabel()
    {
        this.codeOrNameLabel = (TextView) findViewById(R.id.textView1);

        this.codeOrNameLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStockCode = !showStockCode;
                ReferenceData.debugLog("[QuoteActivity][setupLabel] onClick tvNameLabel isSetDefaultStockCode : " + showStockCode);

                if (!rendered)
                {
                    buildQuoteTable();
                } else
                {
                    updateTableRows();
                }
            }
        });
    }

    /**
     * Cancel actions for flashes whose reset is still pending. refreshQuoteData adds them, each
     * reset removes its own, and highlightTab runs the rest and then clears the list.
     */
    private List<Runnable> pendingRunnables = new ArrayList<Runnable>();


    /**
     * Kept as a field so setupMarketFilter can attach it only when the market button is shown.
     */
    View.OnClickListener marketClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (idleTimer != null && !idleDialogShowing)
                idleTimer.resetTimeout();

            toggleMarketPopup();
        }
    };

    /**
     * Shows a one-off dialog whose OK button only closes it. Nothing is shown while the activity
     * is finishing, and errors are printed.
     */
    public void showMessage(String message)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            AlertDialog alertDialog = builder.create();
            if (!isFinishing())
            {
                alertDialog.show();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On OK it builds "verifysuccess/<verifyCode>/<SENDER_CODE>", encrypts the UTF-8 bytes with
     * CryptoUtils.encryptAes under BrokerConfig.hashKey, Base64-encodes without wrapping and
     * URL-encodes as ISO-8859-1. It then opens "<scheme>://<encoded>", with the scheme looked up
     * by this app's package name. Any failure, including no app for the link, shows a toast with
     * the link built so far.
     */
    public void showVerifiedDialog(final String msg)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setTitle(getResources().getString(R.string.verified_title_ibillionaire)).setPositiveButton(getResources().getString(R.string.dialog_button_ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String appLink = "";

                            try
                            {
                                String senderCode = prefs.getString("SENDER_CODE", null);
                                String appScheme = BrokerConfig.researchNameByPackage.get(getApplicationContext().getPackageName());
                                String linkData = "verifysuccess/" + verifyCode + "/" + senderCode;

                                byte[] cipher = CryptoUtils.encryptAes(linkData.getBytes("UTF-8"), BrokerConfig.hashKey);
                                String cryptoString = Base64.encodeToString(cipher, Base64.NO_WRAP);

                                String enterString = URLEncoder.encode(cryptoString, "ISO-8859-1");
                                appLink = appScheme + "://" + enterString;

                                ReferenceData.debugLog("appLinkFull: " + appLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                Toast.makeText(QuoteActivity.this, getResources().getString(R.string.feature_not_available) + appLink, Toast.LENGTH_LONG).show();
                            }

                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel dismisses loadingDialog; the alert itself is closed by the builder's
                    // button handling.
                    loadingDialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            if (!isFinishing())
            {
                alertDialog.show();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles PollingThread records. A list with more than two entries whose third entry is not
     * "0" ends the session: both pollers and the login quote thread stop, open popups close, and
     * the session-expired dialog shows the second entry.
     */
    final Handler watchlistHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            List<String> contents = (List<String>) msg.obj;

            if (contents != null && contents.size() > 2 && !contents.get(2).equals("0"))
            {
                if (quotePoller != null) quotePoller.requestStop();
                if (quoteStreamer != null) quoteStreamer.stopPolling();
                if (LoginActivity.quoteThread != null) LoginActivity.quoteThread.requestStop();
                if (menuManager.isShowing()) menuManager.dismiss();
                if (sectorPopup.isShowing()) sectorPopup.dismiss();
                if (marketPopup != null && marketPopup.isShowing()) marketPopup.dismiss();

                if (!isFinishing())
                    showSessionExpiredDialog(contents.get(1));
            }
        }
    };

    /**
     * Runs refreshQuoteData with the list that PortfolioThread passed to onPortfolio.
     */
    final Handler quoteHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            List<StockQuote> newQuotes = (List<StockQuote>) msg.obj;
            refreshQuoteData(newQuotes);
        }
    };

    /**
     * Throws unless the symbol can be added. It loads the codes already in the watchlist, retrying
     * null responses, and rejects a full list (when a maximum is set) or one already holding
     * symbolCode + "." + exchangeCode, e.g. "ABC.XX". A null response after all retries also
     * throws; otherwise it returns true.
     */
    public static boolean validateWatchlistAdd(String exchangeCode, String symbolCode, String watchlistId, String userParam, String senderCode, Context context) throws Exception
    {
        Map<String, Object> parameters = new HashMap<>();

        // With AES enabled the encryption key bytes are sent instead of the plain user parameter.
        // The other watchlist requests below make the same choice.
        if (BrokerConfig.tradeOptions.isAesEncryption())
        {
            parameters.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
        } else
        {
            parameters.put("USERPARAM", userParam);
        }

        parameters.put("SENDER_CODE", senderCode);
        parameters.put("FAVORATE_ID", watchlistId);

        try
        {
            String response = AtpConnectUtil.getFavListStockCode(parameters);

            for (int i = 0; i < BrokerConfig.maxRetries && response == null; ++i)
            {
                response = AtpConnectUtil.getFavListStockCode(parameters);
            }

            if (response != null)
            {

                String[] stocks = StockResponseParser.parseSymbolCodes(response);

                // The size check comes first, so a full list is reported as full even if it
                // already holds the symbol.
                if (BrokerConfig.tradeOptions.hasMaxNoOfStkInWatchlist() && stocks.length >= BrokerConfig.tradeOptions.getMaxNoOfStkInWatchlist())
                {
                    throw new Exception(context.getResources().getString(R.string.max_stock_per_watchlist_msg) + ":" + BrokerConfig.tradeOptions.getMaxNoOfStkInWatchlist());
                } else if (Arrays.asList(stocks).contains(symbolCode.concat("." + exchangeCode)))
                {
                    throw new Exception(context.getResources().getString(R.string.counter_exist_in_watchlist));
                }
            } else
            {
                throw new Exception("ERROR_1021-Fail To Retrieve Watchlist Details.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
            }
        } catch (ServiceException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw e;
        }

        return true;
    }

    /**
     * Fetches details for one symbol and then opens a screen by mode: 9001 opens TradeActivity
     * with the order fields, 9002 opens StockActivity. params[0] is the symbol with its exchange
     * suffix and params[1] the mode as text.
     */
    private class StockDetailTask extends AsyncTask<String, Void, String[]>
    {
        private int mode;
        private Exception error = null;

        protected void onPreExecute()
        {
            super.onPreExecute();

            if (!isFinishing())
            {
                loadingDialog.setMessage(getResources().getString(R.string.fetching_stock_info_msg));
                loadingDialog.show();
            }
        }

        protected String[] doInBackground(String[] params)
        {
            String[] result = {params[0]};
            mode = Integer.parseInt(params[1]);
            String response = null;

            try
            {
                // a stock from the app link is first mapped to its code
                if (fromItradeApp)
                {
                    // The flag is cleared before the lookup, so only this request uses it. The
                    // part before the last "." is searched, and the reply replaces the symbol
                    // array. A symbol without "." throws here and is reported.
                    fromItradeApp = false;
                    String symbol = result[0].substring(0, result[0].lastIndexOf("."));
                    String sessionParameter = N2nUtil.getSessionParamName();

                    if (sessionParameter == null)
                    {
                        throw new Exception(getResources().getString(R.string.ibillionaire_exchange_not_subscribed));
                    }

                    response = QcHttpConnectUtil.searchSymbolCode(symbol, sessionParameter);
                    result = new String[]{response};
                    if (response == null)
                    {
                        throw new Exception("Failed to get stock mapping.");
                    }
                }

                retryCount = 0;

                response = QcHttpConnectUtil.getImageQuote(result, 1);

                // Restarts at 0 retries and asks again for quote type 1 while the response is
                // null.
                for (retryCount = 0; retryCount < BrokerConfig.maxRetries && response == null; ++retryCount)
                {
                    response = QcHttpConnectUtil.getImageQuote(result, 1);
                }

                retryCount = 0;

                if (response == null)
                {
                    throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
                }
            } catch (Exception ex)
            {
                error = ex;
            }

            if (response != null)
            {
                stockDetail = StockFeedParser.parseSecurityInfo(response);
                // The last price the order pad opens at comes with the stock's streamed quote (type 0).
                try
                {
                    // The last price comes from quote type 0; each parsed ticker overwrites it, so
                    // the last one wins. A failure here sets error, and onPostExecute then shows
                    // it instead of opening a screen.
                    for (StockQuote quote : StockFeedParser.parseTickers(QcHttpConnectUtil.getImageQuote(result, 0)))
                        stockDetail.setPrice(quote.getPrice());
                } catch (Exception ex)
                {
                    error = ex;
                }
            }

            return result;
        }

        protected void onPostExecute(String[] params)
        {
            super.onPostExecute(params);

            if (loadingDialog != null && loadingDialog.isShowing())
            {
                loadingDialog.dismiss();
            }

            if (error != null)
            {
                messageDialog.setMessage(error.getMessage());
                if (!isFinishing())
                {
                    messageDialog.show();
                }
                return;
            }

            // A null or empty symbol in the parsed details is reported as not found.
            String symbolText = stockDetail.getSymbol();
            if(symbolText == null || symbolText.isEmpty())
            {
                showMessage(getResources().getString(R.string.stock_not_found_ibillionaire));
                return;
            }

            switch (mode)
            {
                // The order pad gets the symbol, lot size from getUnitDivisor, instrument and
                // payable flag. An order from a symbol link is tagged "IB", and that link's state
                // is cleared.
                case 9001:

                    Intent tradeIntent = new Intent();
                    tradeIntent.putExtra("SYMBOL_CODE", stockDetail.getSymbol());
                    tradeIntent.putExtra("LOT_SIZE", Integer.toString(stockDetail.getUnitDivisor()));
                    tradeIntent.putExtra("INSTRUMENT", stockDetail.getInstrument());
                    tradeIntent.putExtra("IS_PAYABLE_WITH_CPF", stockDetail.isPayableWithCpf());
                    tradeIntent.putExtra("ORDER_PAD_TYPE", 0);
                    tradeIntent.putExtra("ORDER_DETAIL_TYPE", 1);

                    if (ibOrderPending)
                    {
                        tradeIntent.putExtra("EXTERNAL_ORDER_SOURCE", "IB");
                        ibOrderPending = false;
                        ibExchangeSymbol = "";
                        ibExchangeCode = "";
                    }

                    // For a buy/sell link, the action, price and quantity are passed when present
                    // and the fetched price is not used. Otherwise the type-0 price becomes the
                    // bid/ask price.
                    if (sgxPending)
                    {
                        if (actionCode != null)
                        {
                            tradeIntent.putExtra("ACTION_CODE", actionCode);
                        }
                        if(priceText != null)
                        {
                            tradeIntent.putExtra("BID_ASK_PRICE", priceText);
                        }

                        if(orderQuantity != null)
                        {
                            tradeIntent.putExtra("ORDER_QUANTITY", orderQuantity);
                        }

                        sgxPending = false;
                    }
                    else {
                        tradeIntent.putExtra("BID_ASK_PRICE", Float.toString(stockDetail.getPrice()));
                    }


                    tradeIntent.setClass(QuoteActivity.this, TradeActivity.class);

                    startActivity(tradeIntent);

                    break;
                case 9002:

                    Intent newsIntent = new Intent();
                    newsIntent.putExtra("SYMBOL_CODE", stockDetail.getSymbol());
                    newsIntent.putExtra("RESTART_ACTIVITY", true);
                    newsIntent.setClass(QuoteActivity.this, StockActivity.class);

                    startActivity(newsIntent);
                    break;
            }
        }
    }

    /**
     * Loads the user's watchlists and, when there are any, lets the user pick one for the
     * long-pressed symbol, which then goes to AddWatchlistTask. A ServiceException stops the
     * pollers and shows the session timeout dialog. Other errors show messageDialog, whose OK
     * button here also finishes the activity.
     */
    private class SelectWatchlistTask extends AsyncTask<String, Void, Exception>
    {
        String userParam = null;
        String senderCode = null;
        /**
         * True only when this task opened loadingDialog, so it dismisses only a dialog it opened
         * itself.
         */
        private boolean dialogShown = false;
        private String symbolTag = null;

        protected void onPreExecute()
        {
            super.onPreExecute();

            try
            {
                userParam = prefs.getString("ATP_USER_PARAM", null);
                senderCode = prefs.getString("SENDER_CODE", null);
                // Reset before the request, so an error leaves an empty list rather than an
                // earlier one.
                watchlistItems = new ArrayList<>();

                if (!loadingDialog.isShowing())
                {
                    loadingDialog.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));

                    if (!isFinishing())
                    {
                        loadingDialog.show();
                        dialogShown = true;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected Exception doInBackground(String[] words)
        {
            symbolTag = words[0];

            Map<String, Object> queryParams = new HashMap<>();

            if (BrokerConfig.tradeOptions.isAesEncryption())
            {
                queryParams.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
            } else
            {
                queryParams.put("USERPARAM", userParam);
            }

            queryParams.put("SENDER_CODE", senderCode);

            try
            {
                String response = AtpConnectUtil.getFavListInfo(queryParams);

                for (; retryCount < BrokerConfig.maxRetries && response == null; ++retryCount)
                {
                    response = AtpConnectUtil.getFavListInfo(queryParams);
                }

                retryCount = 0;

                if (response != null)
                {
                    watchlistItems = StockResponseParser.parseRecordList(response);
                } else
                {
                    throw new Exception("ERROR_1022-Fail To Retrieve Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            } catch (ServiceException se)
            {
                se.printStackTrace();
                return se;
            } catch (Exception ex)
            {
                ex.printStackTrace();
                return ex;
            }
            return null;
        }

        protected void onPostExecute(final Exception error)
        {
            super.onPostExecute(error);

            try
            {
                if (error != null)
                {
                    if (loadingDialog != null && loadingDialog.isShowing() && dialogShown)
                    {
                        loadingDialog.dismiss();
                        dialogShown = false;
                    }

                    if (error instanceof ServiceException)
                    {
                        if (quotePoller != null) quotePoller.requestStop();
                        if (quoteStreamer != null) quoteStreamer.stopPolling();
                        if (LoginActivity.quoteThread != null) LoginActivity.quoteThread.requestStop();

                        showSessionTimeoutDialog();
                    } else
                    {
                        messageDialog.setMessage(error.getMessage());
                        messageDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        });

                        if (!isFinishing())
                            messageDialog.show();
                    }
                } else
                {
                    if (loadingDialog != null && loadingDialog.isShowing() && dialogShown)
                    {
                        loadingDialog.dismiss();
                        dialogShown = false;
                    }

                    // An empty result is reported instead of showing an empty choice list.
                    if (watchlistItems.size() == 0)
                    {
                        messageDialog.setMessage(getResources().getString(R.string.no_watchlist_found));
                        if (!isFinishing())
                        {
                            messageDialog.show();
                        }
                    } else
                    {
                        // Labels keep server order, so the tapped index picks the same item from
                        // watchlistItems.
                        final String[] contents = new String[watchlistItems.size()];
                        int i = 0;
                        for (RankedItem item : watchlistItems)
                        {
                            contents[i] = item.getLabel();
                            i++;

                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(QuoteActivity.this);

                        builder.setTitle(getResources().getString(R.string.longclick_add_watchlist));
                        builder.setItems(contents, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                RankedItem item = watchlistItems.get(which);
                                // Passes the rank as the watchlist id, the label for the toast,
                                // and the symbol with its suffix.
                                new AddWatchlistTask().execute(new String[]{item.getRank(), item.getLabel(), symbolTag});
                            }
                        });
                        builder.show();
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Void[] progress)
        {
            try
            {
                if (!loadingDialog.isShowing())
                {
                    loadingDialog.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));
                    if (!isFinishing())
                    {
                        loadingDialog.show();
                        dialogShown = true;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates, then adds the symbol to the chosen watchlist, retrying while the server answers
     * false. params are id, label and symbol. The label is returned on every path and appears in
     * the success toast.
     */
    private class AddWatchlistTask extends AsyncTask<String, Void, String>
    {
        String watchlistId;
        String symbol;
        private Exception error = null;

        protected String doInBackground(String[] params)
        {
            watchlistId = params[0];
            symbol = params[2];
            String userParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);
            String exchangeCode = app.getCurrentAccount().getMarketCode();

            try
            {
                // Validation uses the account's market code and the symbol without its suffix. A
                // rejection returns at once with error set, so no add request is sent.
                QuoteActivity.validateWatchlistAdd(exchangeCode, symbol.substring(0, symbol.lastIndexOf(".")), watchlistId, userParam, senderCode, QuoteActivity.this);
            } catch (Exception e)
            {
                ReferenceData.debugLog("caught exception from checkWatchlistSymbols");
                error = e;
                return params[1];
            }

            try
            {
                int lastDot;
                boolean isAdded = false;
                Map<String, Object> queryParams = new HashMap<>();

                if (BrokerConfig.tradeOptions.isAesEncryption())
                {
                    queryParams.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
                } else
                {
                    queryParams.put("USERPARAM", userParam);
                }

                queryParams.put("SENDER_CODE", senderCode);
                queryParams.put("FAVORATE_ID", watchlistId);

                // The exchange sent comes from the symbol suffix when there is one, otherwise from
                // the account. A trailing "D" is dropped when the code has more than one
                // character, so "ABC.XD" sends symbol "ABC" with exchange "X".
                lastDot = symbol.lastIndexOf(".");
                if (lastDot != -1)
                {
                    queryParams.put("SYMBOL_CODE", symbol.substring(0, lastDot));
                    exchangeCode = symbol.substring(lastDot + 1, symbol.length());
                } else
                {
                    queryParams.put("SYMBOL_CODE", symbol);
                }

                if (exchangeCode.length() > 1 && exchangeCode.toUpperCase().endsWith("D"))
                {
                    exchangeCode = exchangeCode.substring(0, exchangeCode.length() - 1);
                }

                queryParams.put("EXCHANGE_CODE", exchangeCode);

                try
                {
                    isAdded = AtpConnectUtil.addFavoriteStock(queryParams);

                    for (; retryCount < BrokerConfig.maxRetries && isAdded == false; ++retryCount)
                    {
                        isAdded = AtpConnectUtil.addFavoriteStock(queryParams);
                    }

                    retryCount = 0;

                    if (!isAdded)
                    {
                        throw new Exception("ERROR_1020-Fail To Add Selected Stock Into Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                    }
                } catch (ServiceException se)
                {
                    // A ServiceException marks the session expired and stops the pollers before it
                    // is rethrown into error.
                    sessionExpired = true;

                    if (quotePoller != null) quotePoller.requestStop();
                    if (quoteStreamer != null) quoteStreamer.stopPolling();
                    if (LoginActivity.quoteThread != null) LoginActivity.quoteThread.requestStop();
                    throw se;
                } catch (Exception ex)
                {
                    throw ex;
                }
            } catch (Exception e)
            {
                error = e;
            }

            return params[1];
        }

        protected void onPostExecute(String exchangeCode)
        {
            super.onPostExecute(exchangeCode);

            try
            {
                // Session expiry is checked before error, so it takes priority over any other
                // message.
                if (sessionExpired)
                {
                    showSessionTimeoutDialog();
                } else
                {
                    if (error != null)
                    {
                        messageDialog.setMessage(error.getMessage());
                        if (!isFinishing())
                        {
                            messageDialog.show();
                        }

                    } else
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_watchlist) + " " + exchangeCode, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // force touch menu
    private class ForceTouchMenuAdapter extends ArrayAdapter<String>
    {
        private ArrayList<String> items;

        public ForceTouchMenuAdapter(Context context, ArrayList<String> array)
        {
            // Resource id 0 is passed because getView inflates its own row layout instead of using
            // ArrayAdapter's.
            super(context, 0, array);
            this.items = array;
        }

        /**
         * Inflates a row with the label and an icon chosen by position 0 to 3. A recycled view is
         * returned as it is, with the label and icon it was first given.
         */
        @Override
        public View getView(int position, View dialogView, ViewGroup parent)
        {
            View row = dialogView;

            if (row == null)
            {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.custom_row_force_touch_menu, null, true);
                MenuRowHolder holder = new MenuRowHolder();
                holder.icon = (ImageView) row.findViewById(R.id.imgForceTouchMenu);
                holder.label = (TextView) row.findViewById(R.id.txtForceTouchMenu);

                holder.label.setText(items.get(position));

                switch (position)
                {
                    case 0:
                        holder.icon.setImageResource(R.drawable.icon_forcetouch_news);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.icon_forcetouch_chart);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.icon_forcetouch_watchlist);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.icon_forcetouch_trade);
                        break;
                }

                row.setTag(holder);
            } else
            {
                MenuRowHolder holder = (MenuRowHolder) row.getTag();
            }

            return row;
        }

        private class MenuRowHolder
        {
            ImageView icon;
            TextView label;
        }
    }

    private void initSessionState()
    {
        BrokerConfig.tradeOptions.isSetDefaultStockCode();
    }

    /**
     * Closes the main menu and pauses both pollers while another screen is in front. onResume and
     * the load tasks resume them.
     */
    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            if (this.menuManager.isShowing())
            {
                this.menuManager.dismiss();
            }
            if (this.quotePoller != null)
            {
                this.quotePoller.pause();
            }
            if (this.quoteStreamer != null)
            {
                this.quoteStreamer.pause();
            }
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * Cancels the shared dialogs so none stays open on a stopped activity.
     */
    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
            if (this.messageDialog != null)
            {
                this.messageDialog.cancel();
            }
            if (this.loadingDialog != null)
            {
                this.loadingDialog.cancel();
            }
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * Removes this activity from the locale listeners it joined in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (localeManager != null)
        {
            localeManager.removeListener(this);
        }
    }

    /**
     * Saves the session code under "userParam" before the default state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (BrokerConfig.sessionState != null)
        {
            outState.putString("userParam", BrokerConfig.sessionState.getCode());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back closes the main menu first, then the sector popup. With neither open and no market
     * popup showing, it asks whether to log out and runs LogoutTask on yes. With the market popup
     * open it closes that popup and passes the key to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                if (idleTimer != null && !idleDialogShowing)
                    idleTimer.resetTimeout();
                if (this.menuManager.isShowing()) {
                    this.menuManager.dismiss();
                    return true;
                }
                if (sectorPopup.isShowing()) {
                    sectorPopup.dismiss();
                    return true;
                }
                if (marketPopup == null || !marketPopup.isShowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(getResources().getString(R.string.quote_logout_question)).setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception localException) {
                                localException.printStackTrace();
                            }
                            new LogoutTask().execute(new Void[0]);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                    return true;
                }
                marketPopup.dismiss();
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A FROM_EXCHANGE extra reloads the current account and its market code. The flag stays set,
     * so the following onResume does a full reload and then clears it. An intent without extras
     * leaves the flag as it was.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        ReferenceData.debugLog("debug==onNewIntent()");

        if (intent != null)
        {
            Bundle localBundle = intent.getExtras();
            ReferenceData.debugLog("debug==getting bundle extras");

            if (localBundle != null)
            {
                this.isFromExchange = localBundle.getBoolean("FROM_EXCHANGE", false);
            }
        }

        if (isFromExchange)
        {
            exchange = app.getCurrentAccount();
            exchangeCode = exchange.getMarketCode();
            ReferenceData.debugLog("quoteDebug: isFromExchange=" + isFromExchange + ", selectedExchangeCode:" + exchangeCode);
        }
    }

    /**
     * Resets link state, parses the last external link, restarts or resumes the PollingThread and
     * closes a detail row opened earlier. An account without sector items gets an error dialog and
     * the method stops. Otherwise it resumes polling and handles the link, or after login or an
     * exchange switch loads sectors and quotes from scratch. Finally it resumes the idle timer and
     * poller, runs the ideas popup or push check, and sets the disclaimer.
     */
    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            ReferenceData.debugLog("debug==QuoteActivity onResume()");

            String[] ibillionaireSymbol;
            // Board lots are reread each time so the market filter matches the current account.
            markets = exchange.getBoardLots();
            // Link state from an earlier resume is dropped before the new link is parsed.
            ibOrderPending = false;
            sgxPending = false;
            ibExchangeSymbol = "";
            ibExchangeCode = "";
            actionCode = null;
            priceText = null;
            orderQuantity = null;
            sgxStockCode = null;
            String externalIntentUri = app.getLastUpdate();
            ReferenceData.debugLog("debug==onResume() externalIntentUri:" + externalIntentUri);
            // A link containing the token word in any case is split on "/", and the first part
            // must equal the token. A second part "verify" needs a non-empty third part as the
            // verification code. Any other second part is split on ":" and needs at least three
            // fields: symbol second, exchange third. For "<token>/x:ABC:XX" the order is for ABC
            // on exchange XX.
            if (!(externalIntentUri == null || externalIntentUri.length() <= 0))
            {
                if (externalIntentUri.toLowerCase().contains("iBillionaire".toLowerCase()))
                {
                    if (BrokerConfig.tradeOptions.iBillionaireEnabled)
                    {
                        if (externalIntentUri.length() > 0)
                        {
                            ibillionaireSymbol = externalIntentUri.split("/");
                            if (ibillionaireSymbol.length < 2)
                            {
                                showMessage(getResources().getString(R.string.invalid_data_format_ibillionaire));
                            } else
                            {
                                String token = ibillionaireSymbol[0];
                                String data = ibillionaireSymbol[1];
                                if (!token.equalsIgnoreCase("iBillionaire"))
                                {
                                    showMessage(getResources().getString(R.string.unrecognized_token_ibillionaire));
                                } else if (data.equalsIgnoreCase("verify"))
                                {
                                    if (ibillionaireSymbol.length < 3)
                                    {
                                        showMessage(getResources().getString(R.string.invalid_verification_code_ibillionaire));
                                    } else
                                    {
                                        verifyCode = ibillionaireSymbol[2].trim();
                                        if (verifyCode.length() > 0)
                                        {
                                            verifyPending = true;
                                        } else
                                        {
                                            showMessage(getResources().getString(R.string.invalid_verification_code_ibillionaire));
                                        }
                                    }
                                } else
                                {
                                    String exchangeInfo[] = data.split(":");
                                    if (exchangeInfo.length < 3)
                                    {
                                        showMessage(getResources().getString(R.string.invalid_data_format_ibillionaire));
                                    } else
                                    {
                                        ibExchangeSymbol = exchangeInfo[1];
                                        ibExchangeCode = exchangeInfo[2];
                                        ibOrderPending = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (externalIntentUri.toLowerCase().contains("sgxtrademobile/buysell".toLowerCase()))
                {
                    // Everything after the path marker and one more separator character is read as
                    // "&"-joined name=value pairs. For
                    // "<marker>?action=B&price=1.2&stockcode=ABC", actionCode is "B", priceText
                    // "1.2" and sgxStockCode "ABC". Pairs without a value are skipped and unknown
                    // names ignored.
                    int indexSgx = externalIntentUri.indexOf("sgxtrademobile/buysell");
                    int sgxLength = "sgxtrademobile/buysell".length() + 1;
                    String sgxParams = externalIntentUri.substring(indexSgx + sgxLength, externalIntentUri.length());
                    ReferenceData.debugLog("sgxParams: " + sgxParams);
                    String[] sParams = sgxParams.split("\\&");
                    for (int i = 0; i < sParams.length; i++)
                    {
                        String[] param = sParams[i].split("\\=");
                        if (param.length > 1)
                        {
                            String paramType = param[0];
                            String paramValue = param[1];
                            if (paramType.equalsIgnoreCase("action"))
                            {
                                actionCode = paramValue;
                            } else if (paramType.equalsIgnoreCase("price"))
                            {
                                priceText = paramValue;

                            } else if (paramType.equalsIgnoreCase("quantity"))
                            {
                                orderQuantity = paramValue;
                            } else if (paramType.equalsIgnoreCase("stockcode"))
                            {
                                sgxStockCode = paramValue;
                            }
                        }
                    }

                    ReferenceData.debugLog("debugSgx==action:" + actionCode + ", price:" + priceText + ", quantity: " + orderQuantity + ", stockCode:" + sgxStockCode);

                    // A link without a stock code is rejected. Otherwise the order waits for
                    // processExternalIntent.
                    if (sgxStockCode == null || sgxStockCode.length() == 0)
                    {
                        showMessage(getResources().getString(R.string.sgx_stock_code_empty));
                    } else
                    {
                        if(externalIntentUri.toLowerCase().contains("itradeappmy"))
                           fromItradeApp = true;
                        sgxPending = true;
                    }
                }
            }

            BrokerConfig.saveExchange(this, prefs, null);

            sortType = GlobalParams.pageIndex;

            BrokerConfig.isPriceVisible = true;

            // Start Refresh trigger (polling thread)
            quoteStreamer = ((StockApplication) getApplication()).getRefreshThread();
            // The PollingThread is shared through the application. If missing, it is created with
            // the stored user name and parameter (plus the AES key bytes when enabled), started
            // and stored back. If paused, it is resumed. Either way it is pointed at this
            // activity, and during logout the activity finishes instead.
            if (quoteStreamer == null)
            {
                if (BrokerConfig.loggingOut)
                {
                    finish();
                } else
                {
                    quoteStreamer = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
                    if (BrokerConfig.tradeOptions.isAesEncryption())
                    {
                        quoteStreamer.setUserParamBytes(BrokerConfig.encryptionKey);
                    }
                    quoteStreamer.start();
                    ((StockApplication) getApplication()).setRefreshThread(quoteStreamer);
                }
            } else if (quoteStreamer.isPaused())
            {
                quoteStreamer.setListener(this);
                quoteStreamer.resumePolling();
            }
            quoteStreamer.setListener(this);
            // End Refresh trigger (polling thread)

            if (expandedRow != null)
            {
                // Back from StockActivity, the row opened through its price label is collapsed if
                // its quote is still marked expanded.
                StockQuote clickedRowStock = quotes.get(expandedIndex);
                if (clickedRowStock.isExpanded())
                {
                    if (expandedRow.getChildCount() != 1)
                    {
                        expandedRow.removeViewAt(1);
                    }
                    clickedRowStock.setExpanded(false);
                }
            }

            List<CategoryNode> nodes = exchange.getItems();

            // An account without sector items cannot be shown. OK leads to ExchangeActivity when
            // more than one ticker exists, otherwise to logout.
            if (nodes == null || (nodes != null && nodes.size() == 0))
            {
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
                messageDialog.setTitle(getResources().getString(R.string.quote_imcomplete_exchange));
                messageDialog.setMessage(getResources().getString(R.string.quote_fail_to_get1) + " " + (exchange.getStockCode() != null ? exchange.getStockCode().toUpperCase() : "") + " " + getResources().getString(R.string.quote_fail_to_get2));
                messageDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (app.getTickerList().size() > 1)
                        {
                            Intent intent = new Intent();
                            intent.setClass(QuoteActivity.this, ExchangeActivity.class);
                            QuoteActivity.this.startActivity(intent);
                        } else
                        {
                            new LogoutTask().execute(new Void[0]);
                        }
                    }
                });

                if (!isFinishing())
                {
                    messageDialog.show();
                }

                return;
            }

            // Light path: the page on screen stays, and only the poller and any pending link are
            // handled.
            if (!fromLogin && !isFromExchange)
            {
                startRefreshTask();
                processExternalIntent();
            }
            else
            {
                // Full path: the flags are cleared so the next resume takes the light path, and
                // paging restarts at 0.
                fromLogin = false;
                isFromExchange = false;
                GlobalParams.portfolioType = 0;

                // For exchanges in getSectorCodes, the account's own items are the sector list and
                // the name tab is shown. Other exchanges fetch sectors through SectorLoadTask and
                // hide the name tab.
                if (BrokerConfig.getSectorCodes().contains(BrokerConfig.defaultExchange))
                {
                    sector = exchange.getItems().get(0); // get first items
                    sectors = exchange.getItems();

                    try
                    {
                        sectorPopup.setParents(sectors);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    this.nameLayout.setVisibility(View.VISIBLE);
                    this.nameSeparator.setVisibility(View.VISIBLE);
                    if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut()))
                    {
                        SectorQuoteTask sectorTask = new SectorQuoteTask();
                        sectorTask.execute();
                    }

                } else
                {
                    loadSectors();
                    this.nameLayout.setVisibility(View.GONE);
                    this.nameSeparator.setVisibility(View.GONE);
                }

                // Runs before the sector load finishes, so the market button starts from the
                // current board lots and the default lot.
                setupMarketFilter();
                CustomWindow.appContext = this;
                // On each full load the market type used by the trade check returns to the default
                // lot.
                BrokerConfig.defaultQuantity = BrokerConfig.defaultLotSize;
            }

            // The idle timer is started once, then only unpaused on later resumes.
            if (idleTimer == null)
            {
                startIdleTimer();
            } else
            {
                if (idleTimer.isPaused())
                {
                    idleTimer.unpause(false);
                }
            }

            // Retargeted with the codes on screen on either path. On the full path these are still
            // the previous page's codes until the new load finishes.
            if (this.quotePoller != null)
            {
                this.quotePoller.setCodes(N2nUtil.toCodeArray(this.quotes));
                this.quotePoller.setListener(this);

                if (this.quotePoller.isPaused())
                {
                    this.quotePoller.resumeRequest();
                }
            }

            // The ideas popup is requested at most once per app run, since DtiTask sets
            // isPortfolioEnabled. It is skipped on a day the user ticked "do not show"; dates are
            // compared as yyyy-MM-dd text. Without the popup the push check runs directly.
            if (BrokerConfig.tradeOptions.isDtiEnabled() && BrokerConfig.tradeOptions.isShowDtiPopUp() && !BrokerConfig.isPortfolioEnabled)
            {
                String doNotShowDtiDate = prefs.getString("DTI_DO_NOT_SHOW_DATE", "");
                String todayDateString = N2nUtil.getCurrentDate("yyyy-MM-dd");

                ReferenceData.debugLog("doNotShowDtiDate" + doNotShowDtiDate);
                ReferenceData.debugLog("todayDateString" + todayDateString);

                if (!doNotShowDtiDate.equals(todayDateString))
                {
                    String url = BrokerConfig.tradeOptions.getDtiUrl();
                    ReferenceData.debugLog("[DTI] API:" + url);
                    DtiTask dtiTask = new DtiTask();
                    dtiTask.execute(url);
                } else
                {
                    checkPushRegistration();
                }
            } else
            {
                checkPushRegistration();
            }

            //Check for disclaimer
            if(BrokerConfig.tradeOptions.getExchgDisclaimer().contains(exchange.getStockName()))
            {
                // The disclaimer link is shown only for exchanges whose stock name is in the
                // broker's disclaimer list.
                disclaimerText.setVisibility(View.VISIBLE);
            }
            else
                disclaimerText.setVisibility(View.GONE);
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }

    }

    /**
     * Fetches the daily trading ideas from the given URL and shows a summary dialog. The dialog
     * offers the total, up to two entries whose summary is "MYX", a "do not show today" box and a
     * close button that moves on to the push check.
     */
    private class DtiTask extends AsyncTask<String, Void, Exception>
    {
        private Exception error = null;
        private ArrayList<DtiResult> result;
        private String responseString = null;

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected Exception doInBackground(String[] params)
        {
            String url = params[0];
            try
            {
                HttpHelper httpHelper = new HttpHelper();
                // result is set to an empty list before the request, so a failed fetch leaves no
                // entries and no dialog.
                result = new ArrayList<>();
                responseString = httpHelper.get(url);
                result = N2nUtil.parseDtiResponse(responseString);
            } catch (IOException e)
            {
                error = e;
                e.printStackTrace();
            } catch (Exception e)
            {
                error = e;
                e.printStackTrace();
            }

            return error;
        }

        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);

            // Set whether or not anything was found, so onResume does not start this task again.
            BrokerConfig.isPortfolioEnabled = true;
            if (result.size() > 0)
            {
                dtiDialog = new Dialog(QuoteActivity.this);
                dtiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dtiDialog.setContentView(R.layout.dti_alert_layout);
                Button btnTotalDti = (Button) dtiDialog.findViewById(R.id.btn_total_dti);
                btnTotalDti.setText(result.size() + " Daily Trading Ideas");
                btnTotalDti.setPaintFlags(btnTotalDti.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnTotalDti.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openDtiList(result);
                        dtiDialog.dismiss();
                    }
                });
                TextView tvGreeting = (TextView) dtiDialog.findViewById(R.id.tv_greeting);
                tvGreeting.setText("Good day " + BrokerConfig.senderName);

                Button btnExit = (Button) dtiDialog.findViewById(R.id.btn_close_dti);
                btnExit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dtiDialog.dismiss();
                        checkPushRegistration();
                    }
                });

                final String todayDate = N2nUtil.getCurrentDate("yyyy-MM-dd");
                CheckBox doNotShowDti = (CheckBox) dtiDialog.findViewById(R.id.chk_not_show_dti);
                // Ticking stores today's date, which onResume compares to skip the popup.
                // Unticking removes the stored date.
                doNotShowDti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isChecked)
                        {
                            editor.putString("DTI_DO_NOT_SHOW_DATE", todayDate);
                            editor.commit();
                        } else
                        {
                            editor.remove("DTI_DO_NOT_SHOW_DATE");
                            editor.commit();
                        }
                    }
                });
                Button btnMyStock1 = (Button) dtiDialog.findViewById(R.id.btn_my_stock1);
                Button btnMyStock2 = (Button) dtiDialog.findViewById(R.id.btn_my_stock2);
                TextView tvMyVolume1 = (TextView) dtiDialog.findViewById(R.id.tv_my_volume1);
                TextView tvMyVolume2 = (TextView) dtiDialog.findViewById(R.id.tv_my_volume2);
                TextView tvMyMarket = (TextView) dtiDialog.findViewById(R.id.tv_title_total_volume_my);
                LinearLayout layoutMyVolume1 = (LinearLayout) dtiDialog.findViewById(R.id.layout_market_volume1);
                LinearLayout layoutMyVolume2 = (LinearLayout) dtiDialog.findViewById(R.id.layout_market_volume2);

                btnMyStock1.setPaintFlags(btnTotalDti.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnMyStock2.setPaintFlags(btnTotalDti.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // counter numbers the matching entries. The first fills slot 1, the second slot 2,
                // and later ones are ignored. With none, the whole section is hidden. getPeriod is
                // parsed as the count shown beside each entry.
                int counter = 0;
                for (int i = 0; i < result.size(); i++)
                {
                    DtiResult market = result.get(i);
                    if (market.getSummary().equalsIgnoreCase("MYX"))
                    {
                        counter++;

                        String title = market.getSource().split(" ")[0] + " (" + market.getCategory() + ")";
                        String total = StockFormatter.formatIntCount(Integer.parseInt(market.getPeriod()));
                        if (counter == 1)
                        {
                            btnMyStock1.setText(title);
                            tvMyVolume1.setText(" " + total);
                            btnMyStock1.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // market is a fresh variable on each pass, so each button
                                    // opens its own entry.
                                    openDtiDetail(market);
                                    dtiDialog.dismiss();
                                }
                            });
                        } else if (counter == 2)
                        {
                            btnMyStock2.setText(title);
                            tvMyVolume2.setText(" " + total);
                            btnMyStock2.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    openDtiDetail(market);
                                    dtiDialog.dismiss();
                                }
                            });
                        }
                    }
                }

                if (counter == 0)
                {
                    tvMyMarket.setVisibility(View.GONE);
                    layoutMyVolume1.setVisibility(View.GONE);
                    layoutMyVolume2.setVisibility(View.GONE);
                }

                dtiDialog.show();
            }

        }
    }

    private void openDtiDetail(DtiResult dtiResult)
    {
        Intent dtiIntent = new Intent();
        dtiIntent.setClass(this, DtiDetailsActivity.class);
        dtiIntent.putExtra("id", dtiResult.getId());
        dtiIntent.putExtra("symbol_COMMON", dtiResult.getCategory());
        dtiIntent.putExtra("exchange_symbol", dtiResult.getSummary());
        dtiIntent.putExtra("isin", dtiResult.getDate());
        dtiIntent.putExtra("trade_type", dtiResult.getEventType());
        startActivity(dtiIntent);
    }

    private void openDtiList(ArrayList<DtiResult> result)
    {
        Intent dtiIntent = new Intent();
        dtiIntent.setClass(this, DtiActivity.class);
        dtiIntent.putParcelableArrayListExtra("DTI_RESULT_ARRAYLIST", result);
        startActivity(dtiIntent);
    }

    /**
     * Opens StockActivity on the given pager id for the symbol, with RESTART_ACTIVITY set.
     */
    private void openStock(String symbolCode, int pagerId)
    {
        Intent intent = new Intent();
        intent.setClass(this, StockActivity.class);
        intent.putExtra("STOCK_PAGER_ID", pagerId);
        intent.putExtra("SYMBOL_CODE", symbolCode);
        intent.putExtra("RESTART_ACTIVITY", true);
        startActivity(intent);
    }

    /**
     * Last step of push setup. It sends jwtToken with the BROKER_CODE preference and treats any
     * reply except "200" as failure. On success it saves the push info and confirms. The outcome
     * is shown only if the progress dialog was still open.
     */
    private class RegisterDeviceTask extends AsyncTask<Void, Void, Exception>
    {
        private String responseCode;
        private Exception result = null;
        private String brokerCode;

        protected void onPreExecute()
        {
            super.onPreExecute();
            brokerCode = prefs.getString("BROKER_CODE", "");

            if (progressDialog != null)
            {
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_register));
            }


            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Void... arg0)
        {
            try
            {
                responseCode = RegistrationApi.registerDevice(jwtToken, brokerCode);

                if (responseCode == null || !responseCode.equals("200"))
                {
                    throw new Exception("Failed register device");
                }
            } catch (Exception e)
            {
                result = e;
            }

            return result;
        }

        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);

            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                if (e != null)
                {
                    showMessage(e.getMessage());
                } else
                {
                    RegistrationApi.saveGcmInfo(QuoteActivity.this);
                    showMessage(getResources().getString(R.string.stock_alert_enabled_msg));
                }
            }
        }
    }

    /**
     * Gets the broker's public key set, builds the device description from sender code, broker
     * code and device id, and signs it into jwtToken. On success it starts RegisterDeviceTask,
     * which reads that field. On failure it shows a generic registration error, and the detail
     * goes to the debug log.
     */
    private class PublicKeyTask extends AsyncTask<Void, Void, Exception>
    {
        String senderCode, brokerCode, deviceId;
        PublicKeySet publicKey;

        protected void onPreExecute()
        {
            super.onPreExecute();

            senderCode = prefs.getString("SENDER_CODE", null);
            brokerCode = prefs.getString("BROKER_CODE", "");
            deviceId = N2nUtil.getDeviceIdentifier(QuoteActivity.this);

            if (progressDialog != null)
            {
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_get_public_key));
            }

            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Void... arg0)
        {
            try
            {
                publicKey = RegistrationApi.fetchPublicKeySet(brokerCode);

                if (publicKey == null)
                {
                    throw new Exception("Error getting public key for stock alert.");
                }

                JSONObject device = RegistrationApi.buildDeviceJson(QuoteActivity.this, senderCode, brokerCode, deviceId);
                jwtToken = RegistrationApi.signClaims(publicKey, QuoteActivity.this, brokerCode, device);

                if (jwtToken == null)
                {
                    throw new Exception("Failed to generate JWT Token");
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
                return ex;
            }

            return null;
        }

        protected void onPostExecute(Exception error)
        {
            super.onPostExecute(error);

            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if (error != null)
            {
                ReferenceData.debugLog("GetPublicKeyTask, Exception:" + error.getMessage());
                showMessage(getResources().getString(R.string.quote_stock_alert_register_failed));
            } else
            {
                RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask();
                registerDeviceTask.execute();
            }
        }
    }

    /**
     * Runs once per app run, using BrokerConfig.isOrderEnabled as the done flag, and only with
     * stock alerts enabled. Push info stored for another user is cleared and the prompt asked
     * again. The prompt is marked as asked right after it shows, whatever the answer. A device
     * already registered for this user gets a fresh token check when the stored app or OS version
     * differs.
     */
    private void checkPushRegistration()
    {
        if (BrokerConfig.isOrderEnabled)
        {
            return;
        }

        if (BrokerConfig.tradeOptions.isStockAlertEnabled())
        {
            BrokerConfig.isOrderEnabled = true;
            String pushInfoUsername, gcmRegAppVersion, gcmRegOsVersion;
            boolean isSetDoNotAsk;
            boolean isDeviceRegistered;
            SharedPreferences pushPrefs = this.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
            username = prefs.getString("USER_NAME", null);
            pushInfoUsername = pushPrefs.getString("GCM_USERNAME", "");
            isSetDoNotAsk = prefs.getBoolean("DO_NOT_ASK_PUSH_NOTI", false);
            isDeviceRegistered = pushPrefs.getBoolean("HAS_DEVICE_REGISTERED", false);
            gcmRegAppVersion = pushPrefs.getString("GCM_REG_APP_VERSION", "0");
            gcmRegOsVersion = pushPrefs.getString("GCM_REG_OS_VERSION", "0");


            ReferenceData.debugLog("debugGCM==currentUsername: " + username);
            ReferenceData.debugLog("debugGCM==pushInfoUsername: " + pushInfoUsername);

            // A different user name clears the stored push info and resets isSetDoNotAsk, so the
            // new user is asked.
            if (!pushInfoUsername.equals(username))
            {
                ReferenceData.debugLog("debugGCM==pushInfoUser and currentUsername not same");
                RegistrationApi.clearGcmInfo(this);
                isSetDoNotAsk = false;
            }

            ReferenceData.debugLog("debugGCM==isSetDoNotAsk:" + isSetDoNotAsk);

            if (!isSetDoNotAsk)
            {
                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.settings_push_noti_alert_title))
                        .setMessage(getResources().getString(R.string.settings_push_noti_alert_msg))
                        .setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                startPushSetup(); //Go push registration settings
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();

                RegistrationApi.saveDoNotAskPush(this);
            }

            ReferenceData.debugLog("debugGCM==registeredAppVersion:" + gcmRegAppVersion + ", currentVersion:" + N2nUtil.getAppVersionName(this));
            if (pushInfoUsername.equals(username) && isDeviceRegistered && (!gcmRegAppVersion.equals(N2nUtil.getAppVersionName(this)) || !gcmRegOsVersion.equals(N2nUtil.getOsVersion())))
            {
                // The progress dialog is created before the token check because PublicKeyTask may
                // follow and uses it.
                progressDialog = new ProgressDialog(this);
                previousRegId = RegistrationApi.getGcmRegistrationId(this);
                checkGcmRegistration();
            }
        }
    }

    /**
     * Creates the progress dialog the registration tasks use, then registers only when trading is
     * off and stock alerts are on.
     */
    private void startPushSetup()
    {
        progressDialog = new ProgressDialog(this);

        if (!BrokerConfig.isTradeEnabled && BrokerConfig.tradeOptions.isStockAlertEnabled())
        {
            registerDevice();
        }
    }

    /**
     * Returns true only when Play services report success (0). A fixable problem shows Google's
     * error dialog with request code 9000; anything else shows a not-supported message.
     */
    private boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else
            {
                showMessage("This device is not supported for Push Notification.");
            }
            return false;
        }
        return true;
    }

    /**
     * Requests a push token. On success it stores the user name and token, sets
     * BrokerConfig.isPushRegistered and starts PublicKeyTask. A token error is shown to the user.
     */
    private void registerDevice()
    {
        //check Google play service apk
        if (checkPlayServices())
        {
            try
            {
                RegistrationApi.requestGcmToken((regId, error) -> {
                    if (error != null)
                    {
                        showMessage(error.getMessage());
                        return;
                    }

                    gcmRegistrationId = regId;

                    ReferenceData.debugLog("debugGCM==QuoteActivity: Device registered, registration ID=" + gcmRegistrationId);
                    BrokerConfig.isPushRegistered = true;
                    username = prefs.getString("USER_NAME", null);
                    RegistrationApi.saveGcmUsernameAndId(QuoteActivity.this, username, gcmRegistrationId);

                    new PublicKeyTask().execute();
                });
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        } else
        {
            ReferenceData.debugLog("No valid Google Play Services APK found.");
        }
    }

    /**
     * Requests the current token and re-registers through PublicKeyTask only when it differs from
     * previousRegId, which checkPushRegistration read just before. An unchanged token is only
     * logged.
     */
    private void checkGcmRegistration()
    {
        try
        {
            RegistrationApi.requestGcmToken((regId, error) -> {
                if (error != null)
                {
                    showMessage(error.getMessage());
                    return;
                }

                gcmRegistrationId = regId;

                ReferenceData.debugLog("debugGCM==QuoteActivity: Device registered, registration ID=" + gcmRegistrationId);

                if (!previousRegId.equals(gcmRegistrationId))
                {
                    username = prefs.getString("USER_NAME", null);
                    RegistrationApi.saveGcmUsernameAndId(QuoteActivity.this, username, gcmRegistrationId);
                    new PublicKeyTask().execute();
                } else
                {
                    ReferenceData.debugLog("debugGCM==GcmSilentCheckTask.onPostExecute, same gcmRegId");
                }
            });
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
