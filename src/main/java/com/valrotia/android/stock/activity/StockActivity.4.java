package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;

public class StockActivity extends CustomWindow implements View.OnTouchListener,
        PortfolioThread.PortfolioListener, PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener,
        LocaleManager.LocaleListener {

    private ViewPager viewPager;
    private ChartPagerAdapter pagerAdapter;
    String currencyCode;
    private ProgressDialog progressDialog2;
    private String chartUrl;
    private ChartTask chartTask;
    private OrientationEventListener orientationListener;
    private ImageView arrowImage;
    private TextView changeLabel;
    private TextView changeText;
    private TextView dividendLabel;
    private TextView companyNameLabel;
    private TextView noNewsLabel;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    private LinearLayout layoutRight;
    private LinearLayout contentLayout2;
    private RankedItem selectedWatchlistItem;
    private String accountCode;
    private Button actionButton;
    private String stockCode;

    private TextView lastPriceLabel;
    private TextView changeLabel2;
    private TextView averageLabel;
    private TextView vwapLabel;
    private TextView turnoverText;
    private TextView lowText;
    private TextView highView;
    private LinearLayout ratingLayout;
    private ImageView askTrendIconSmall;
    private LinearLayout emptyRatingLayout;
    private LinearLayout iBillionaireLayout;
    private ImageView riskIcon;
    private ImageView bidTrendIconSmall;
    private LinearLayout bidAskLayout;
    private TextView closeLabel;
    private TextView lacpLabel;
    private TextView bidLabel;
    private TextView askLabel;
    private TextView bidText;
    private int screenWidth;
    private int screenHeight;
    private String redirectCode;
    private View emptyView = null;
    private View selectedView = null;
    private View marketDepthView = null;
    private View stockChartView = null;
    private View timeSalesView = null;
    private View businessDoneView = null;
    private View fundamentalView = null;
    private View trailingEmptyView = null;
    private boolean corporateActionShown = false;

    private StockDetail3 stock;
    private StockDetail3 pendingStock;
    private LayoutInflater inflater;
    private ImageView chartImage;


    private PollingThread dataFeed;
    private PortfolioThread loadedListener;
    private ImageView corporateActionIcon;

    private Button saveNoteButton;
    private EditText noteEditText;
    private boolean isChartVisible;

    private FundamentalLaunchTask loadTask;

    private TradeStatistics preMarketMode;

    private ScrollView newsScrollView;

    private int depthRowCount;

    private View headerView;
    private int chartDuration2;



    public enum FetchDirection {
        NEW,
        OLD
    }

    private void bindStockDetail(View stockDetailView) {
        if (stockDetailView == null)
            return; //Safe guard to avoid crash

        // The exchange code is whatever follows the last "." in the symbol code, e.g. "1155.KL"
        // gives "KL"; with no "." the whole symbol code is used, since lastIndexOf returns -1 and
        // the substring starts at 0.
        String exchangeCode = stock.getSymbolCode().substring(
                stock.getSymbolCode().lastIndexOf(".") + 1, stock.getSymbolCode().length());

        LinearLayout tabsDetailView = (LinearLayout) stockDetailView
                .findViewById(R.id.linearStockDetail);

        TextView sectorLabel = (TextView) tabsDetailView
                .findViewById(R.id.sectorLabel);

        // Trade status text longer than 24 characters is drawn at 13sp so it still fits the sector
        // label; shorter text keeps the size set in the layout.
        if (stock.getTradeStatus().length() > 24) {
            sectorLabel.setTextSize(13.0F);
        }
        sectorLabel.setText(stock.getTradeStatus());

        ((TextView) tabsDetailView.findViewById(R.id.symbolCodeLabel)).setText(stock.getSymbolCode());
        ((TextView) tabsDetailView.findViewById(R.id.statusLabel)).setText(stock.getTradeTime());
        ((TextView) tabsDetailView.findViewById(R.id.categoryLabel)).setText(pendingStock.getRemarks());

        TextView BVolStatic = (TextView) tabsDetailView.findViewById(R.id.BVolLabel);
        int tradeOption = BrokerConfig.tradeOptions.getVolumeUnit();
        BVolStatic.setText(StockFormatter.formatCompactAmount(stock.getBuyVolume(tradeOption), "-"));

        ((TextView) tabsDetailView.findViewById(R.id.SVolLabel)).setText(StockFormatter.formatCompactAmount(stock.getSellVolume(tradeOption),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalBTransLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getBuyValue(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalSTransLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getSellValue(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalTransLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getTotalTrades(),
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


        ((TextView) tabsDetailView.findViewById(R.id.peRatioLabel)).setText(StockFormatter.formatFloatTwoDecimals(stock.getDayHigh(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.epsLabel)).setText(StockFormatter.formatFloatWithDefault(stock.getPrevClose2(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.ntaLabel)).setText(StockFormatter.formatFloatWithDefault(stock.getOpenPrice(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.totalShortSellVolLabel)).setText(StockFormatter.formatVolumeByMarket(stock.getExpiryTime(),
                "-"));
        ((TextView) tabsDetailView.findViewById(R.id.currencyLabel)).setText(stock.getCurrency());

        // corporateActionShown stays true for the life of the activity, so the corporate action
        // dialog appears at most once even though this method runs again on every refresh.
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
                            // Page 6 of the pager is the one the positive button jumps to, and the
                            // dot for that same index is highlighted so the indicator matches the
                            // page shown.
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

            // Showing a dialog while the activity is finishing would try to attach to a window
            // that is going away, so the dialog is skipped in that case.
            if (!isFinishing())
                builderSingle.show();
        }

        TextView boardLabel = (TextView) tabsDetailView.findViewById(R.id.foreignLimitLabel);
        TextView foreignLimitLabel = (TextView) tabsDetailView.findViewById(R.id.foreignOwnershipLimitLabel);

        TextView label52WeekHi = (TextView) tabsDetailView.findViewById(R.id.label52WeekHi);
        TextView label52WeekLo = (TextView) tabsDetailView.findViewById(R.id.label52WeekLo);

        TextView labelDynamicHi = (TextView) tabsDetailView.findViewById(R.id.labelDynamicHi);
        TextView labelDynamicLo = (TextView) tabsDetailView.findViewById(R.id.labelDynamicLo);

        boardLabel.setText(stock.getForeignLimit());
        // These fields are filled only when pendingStock is present; otherwise the labels keep
        // whatever text they held before.
        if (pendingStock != null) {
            foreignLimitLabel.setText(pendingStock.getForeignOwnershipLimit());
            label52WeekHi.setText(pendingStock.getFiftyTwoWeekHigh());
            label52WeekLo.setText(pendingStock.getFiftyTwoWeekLow());

            labelDynamicHi.setText(pendingStock.getDynamicHigh());
            labelDynamicLo.setText(pendingStock.getDynamicLow());
        }

        LinearLayout layout_idss = (LinearLayout) tabsDetailView.findViewById(R.id.ll_idss);
        // The IDSS row is shown only on the first run and only for an account code that
        // isNotKnownSymbol rejects; in every other case it is hidden.
        if (BrokerConfig.isFirstRun && !N2nUtil.isKnownSymbol(accountCode)) {
            layout_idss.setVisibility(View.VISIBLE);
            TextView type = (TextView) tabsDetailView.findViewById(R.id.tv_type);
            TextView vol = (TextView) tabsDetailView.findViewById(R.id.tv_idss_vol);
            TextView val = (TextView) tabsDetailView.findViewById(R.id.tv_idss_val);

            type.setText(stock.getIdssType());
            // A zero open interest or settlement time leaves its label untouched rather than
            // printing a formatted zero.
            if (pendingStock.getOpenInterest() != 0L)
                vol.setText(StockFormatter.formatVolumeByFlag(pendingStock.getOpenInterest()));
            if (pendingStock.getSettlementTime() != 0L)
                val.setText(StockFormatter.formatVolumeByFlag(pendingStock.getSettlementTime()));
        } else
            layout_idss.setVisibility(View.GONE);
    }

    private void bindNoteView(View stockNoteView) {
        noteEditText = (EditText) stockNoteView
                .findViewById(R.id.edtStockNote);
        saveNoteButton = (Button) stockNoteView
                .findViewById(R.id.btnSaveStockNote);

        // The return value of this call is not used.
        stock.getStockName(true);
        noteEditText.setHint(getResources().getString(
                R.string.stock_note_hint));
        // The field is always filled with the saved note, so the length check below sets the same
        // text a second time.
        noteEditText.setText(getStockNote());

        if (getStockNote().length() > 0) {
            noteEditText.setText(getStockNote());
        }

        // The listener fires on every layout pass. When the visible frame reaches the bottom of
        // the root view (the keyboard is hidden) and the header is gone, the slide panel is
        // reopened if the chart was hidden, and isChartVisible is flipped.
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
                        // isChartVisible is flipped whenever the header is gone and the keyboard
                        // is hidden, whether or not the panel was toggled just above.
                        isChartVisible = !isChartVisible;
                    }
                }
            }
        });

        noteEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Lifting a finger on the note field collapses the slide panel while the
                    // header is visible, so the keyboard has room. Returning false lets the
                    // EditText still handle the touch itself, for focus and the cursor.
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

        saveNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // An exception while saving is only printed, so a failed save leaves the
                    // screen as it is and shows nothing to the user.
                    saveStockNote();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    private void bindStockValues() {
        // The currency code is taken from the symbol suffix the same way as the exchange code, and
        // is passed to every price formatter so each market's price format is used.
        currencyCode = stock.getSymbolCode().substring(stock.getSymbolCode().lastIndexOf(".") + 1, stock.getSymbolCode().length());


        lastPriceLabel.setText(StockFormatter.formatPriceByMarket(stock.getLastDone(), "-", currencyCode));
        changeLabel2.setText(StockFormatter.formatPriceByMarket(stock.getReferencePrice(), "-", currencyCode));
        closeLabel.setText(StockFormatter.formatPriceByMarket(stock.getPreviousClose(), "-", currencyCode));
        bidText.setText(StockFormatter.formatPriceByMarket(stock.getBidPrice(), "-", currencyCode));
        lacpLabel.setText(StockFormatter.formatPriceByMarket(stock.getLacp(), "-", currencyCode));


        if (BrokerConfig.tradeOptions.isAlternatePriceRowEnabled()) {
            bidAskLayout.setVisibility(View.GONE);
            layoutRight.setVisibility(View.VISIBLE);
            highView.setText(StockFormatter.formatPriceByMarket(stock.getHighPrice(), "-", currencyCode));
        }

        if (BrokerConfig.tradeOptions.isVwapEnabled()) {
            contentLayout2.setVisibility(View.VISIBLE);
            // VWAP is turnover divided by total volume; for example, 1,500,000 turnover over
            // 300,000 shares gives 5.0. A zero volume leaves it at 0 instead of dividing by zero.
            float vwap = 0;
            if (stock.getTotalVolume() != 0L) {
                vwap = (float) stock.getTurnover() / stock.getTotalVolume();
            }
            vwapLabel.setText(StockFormatter.formatPriceByMarket(vwap, "-", currencyCode));
        }

        if (stock.getTotalVolume() != 0L) {
            // Volume is divided by the lot size only when the volume unit option is 1; otherwise
            // it is shown in raw shares. Example: 250,000 shares with a divisor of 100 shows
            // 2,500.
            int unitDivisor = 1;
            if (BrokerConfig.tradeOptions.getVolumeUnit() == 1)
                unitDivisor = stock.getUnitDivisor();

            // A zero lot divisor would make the integer division throw, so 0 is shown instead.
            if (unitDivisor != 0)
                averageLabel.setText(StockFormatter.formatCompactAmount(stock.getTotalVolume() / unitDivisor, "-"));
            else
                averageLabel.setText(StockFormatter.formatCompactAmount(0L, "-"));
        } else {
            averageLabel.setText("-");
        }

        turnoverText.setText(StockFormatter.formatPriceByMarketDouble(stock.getTurnover(), "-", currencyCode));

        // On screens no larger than 400x800, names of 16 characters or more are drawn at 15sp so
        // they fit.
        if ((screenWidth <= 400) && (screenHeight <= 800)) {
            if (stock.getStockName(true).length() >= 16)
                lowText.setTextSize(15.0F);
        }
        lowText.setText(stock.getStockName(true));

        companyNameLabel.setText(stock.getCompanyName());

        if (stock.getChange() > 0) {
            arrowImage.setImageResource(R.drawable.arrow_up);
        } else if (stock.getChange() < 0) {
            arrowImage.setImageResource(R.drawable.arrow_down);
        } else {
            arrowImage.setImageDrawable(null);
        }

        changeLabel.setText(StockFormatter.formatPriceByMarket(stock.getCurrentPrice(), "-", currencyCode));

        changeText.setText(StockFormatter.formatSignedPriceByMarket(stock.getChange(), currencyCode));

        dividendLabel.setText(StockFormatter.formatSignedPercent(stock.getChangePercent()));

        // Neutral is the default color; a positive change turns the price, change and percent
        // labels the up color, and a negative change turns them the down color.
        int color = getResources().getColor(R.color.NoStatus_FgColor);

        if (stock.getChange() > 0)
            color = getResources().getColor(R.color.UpStatus_BgColor);
        else if (stock.getChange() < 0)
            color = getResources().getColor(R.color.DownStatus_BgColor);

        changeLabel.setTextColor(color);
        changeText.setTextColor(color);
        dividendLabel.setTextColor(color);

        if (BrokerConfig.tradeOptions.isScreenerEnabled()) {
            ratingLayout.setVisibility(View.VISIBLE);

            int rank2 = stock.getRank2();
            int digits = stock.getDigits();
            boolean isRank2Visible = true;
            boolean isDigitsVisible = true;


            ReferenceData.debugLog("screener: " + stock.getStockCode() + ", star=" + stock.getRank2() + ", risk=" + stock.getDigits());
            // Star ratings from 0 to 4 map to icons. Any other value hides the star icon and marks
            // it as not shown.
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

            // Risk values 1, 0 and -1 map to low, medium and high icons. Any other value hides the
            // risk icon.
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

            // When neither icon is shown, the placeholder layout takes the place of the rating
            // row.
            if (!isRank2Visible && !isDigitsVisible) {
                ratingLayout.setVisibility(View.GONE);
                emptyRatingLayout.setVisibility(View.VISIBLE);
            }
        }


        if (BrokerConfig.tradeOptions.iBillionaireEnabled) {
            String mCode = null;
            // The symbol code must contain a "."; r[1] throws ArrayIndexOutOfBoundsException
            // otherwise. Only the first two parts are used.
            String[] r = stock.getSymbolCode().split("\\.");

            mCode = r[0];

            // A trailing "D" on an exchange suffix longer than one character is stripped before
            // the lookup, e.g. "KLD" becomes "KL". A single "D" is left as it is.
            if (r[1].length() > 1 && r[1].toUpperCase().endsWith("D")) {
                r[1] = r[1].substring(0, r[1].length() - 1);
            }

            if (BrokerConfig.tradeOptions.getIBillionaireExchanges().contains(r[1])) {

                iBillionaireLayout.setVisibility(View.VISIBLE);
                emptyRatingLayout.setVisibility(View.GONE);
                // The redirect code has the form "code:exchange", e.g. "1155:KL". The click
                // listener reads this field when clicked, not when the listener is created.
                redirectCode = mCode + ":" + r[1];

                final String appPackage = BrokerConfig.appPackageByPackage.get(getApplicationContext().getPackageName());
                bidTrendIconSmall.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        ReferenceData.debugLog("StockActivity iBillionaire redirecting for stock: " + redirectCode);
                        if (BrokerConfig.tradeOptions.isIBillionaireInApp()) {


                            // This uses the stockCode field, not stock, to find the exchange;
                            // stockCode needs a "." suffix like the symbol code.
                            String exchange = N2nUtil.getAliasFor(stockCode.substring(stockCode.lastIndexOf(".") + 1, stockCode.length()));

                            Intent intent = new Intent();
                            intent.setClass(StockActivity.this, IBillionaireActivity.class);
                            intent.putExtra("INFO_TYPE", "INDIVIDUAL");
                            intent.putExtra("EXCHANGE_CODE", exchange);
                            intent.putExtra("SYMBOL_CODE", stock.getSymbolCode());
                            intent.putExtra("STOCK_CODE", stock.getStockCode());
                            intent.putExtra("LOT_SIZE", stock.getLotSize());
                            intent.putExtra("INSTRUMENT", stock.getInstrument());
                            intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isPayableWithCpf());
                            startActivity(intent);

                        } else {
                            try {
                                // getApplicationInfo throws when the package is not installed, so
                                // any failure here falls back to opening the app's store page.
                                getPackageManager().getApplicationInfo(appPackage, 0);
                                confirmExternalApp(redirectCode);
                            } catch (Exception e) {
                                openAppInStore(appPackage);
                            }
                        }

                    }
                });

            } else {
                // The progress layout is updated only when the iBillionaire panel is not shown.
                updateProgressLayout();
            }
        } else {
            updateProgressLayout();
        }
    }


    /**
     * The listeners capture the stock passed in, so a later change to the field does not affect
     * which stock the screener opens.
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
}
