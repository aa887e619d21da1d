/*
 * Shows a table of market indices. On each resume a background task fetches the index list over
 * HTTP and builds one row per index. It then hands the index codes to a shared PortfolioThread,
 * which pushes fresh quotes back through onPortfolio. Those pushes, and the PollingThread's
 * onResult messages, are posted to Handlers so table updates and session-expiry handling run on
 * the UI thread. Buttons and labels are kept in lists in the same order as indices, and updates
 * find views by that shared position. Both background threads live on StockApplication; onPause
 * pauses them and onResume resumes or creates them.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class IndicesActivity extends CustomWindow implements PortfolioThread.PortfolioListener,
        PollingThread.OnResultListener, LocaleManager.LocaleListener {

    /**
     * Quotes in display order: entry i matches row id i and entry i of every view list. Each
     * successful load replaces the list, and applyIndexUpdates changes its quotes in place.
     */
    private List<StockQuote> indices;

    /**
     * True while the change buttons show percentage change; it starts false, so rows are first
     * built showing the signed price change.
     */
    private boolean showPercent;
    private List<Button> changeButtons;
    private List<TextView> nameViews;
    private List<TextView> priceViews;
    private List<TextView> highViews;
    private List<TextView> lowViews;
    private List<TextView> openViews;
    private List<TextView> closeViews;
    /**
     * Shared portfolio poller taken from the StockApplication session; this activity registers as
     * its listener and sets its codes.
     */
    private PortfolioThread indicesPoller;
    /**
     * Shared PollingThread kept on StockApplication; its onResult results drive the session-expiry
     * check in messageHandler.
     */
    private PollingThread quoteStream;
    private ProgressDialog progressDialog;
    private AlertDialog errorDialog;
    private String marketCode;

    private TextView changeTitle;

    /**
     * Counts extra fetch attempts in IndicesLoadTask and is reset to zero after each retry loop,
     * so the next load gets the full allowance.
     */
    private int retryCount = 0;

    /**
     * Created on the UI thread while the activity is constructed, so quote lists that onPortfolio
     * posts from the poller thread are applied to views on the UI thread.
     */
    final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List<StockQuote> quoteList = (List<StockQuote>) msg.obj;
            applyIndexUpdates(quoteList); // update indices values
        }
    };

    /**
     * Loads the index list off the UI thread. Back on the UI thread it builds the table and starts
     * or rewires the shared poller for the loaded codes.
     */
    private class IndicesLoadTask extends AsyncTask<View, Void, List<StockQuote>> {
        Exception error = null;

        @Override
        protected List<StockQuote> doInBackground(View... v) {
            String result = null;

            try {
                // The exchange code MY is sent as KL and any other code passes unchanged, the same
                // mapping onCreate uses for marketCode.
                String marketCode = BrokerConfig.defaultExchange.equalsIgnoreCase("MY") ? "KL" : BrokerConfig.defaultExchange;
                result = QcHttpConnectUtil.getIndices(marketCode);
                
                // Retries only while the response is null; with maxRetries of 3, a server that
                // keeps failing is called four times in all.
                while(retryCount < BrokerConfig.maxRetries && result == null){
                	result = QcHttpConnectUtil.getIndices(marketCode);
		            retryCount++;
		        }
		        retryCount = 0;
                
                // Still null after the retries: the exception is stored for onPostExecute instead
                // of parsing anything.
                if (result == null) {
                    throw new Exception("ERROR_1029-Fail To Get Indices Details.\n" + "Please try again.\n" + "Thanks.");
                }

            } catch (Exception e) {
                error = e;
            }

            // On failure indices keeps whatever an earlier load stored, which is null before the
            // first success, and that list is what gets returned.
            if (result != null) {
                indices = StockFeedParser.parseStockQuotes(result);
            }

            return indices;
        }

        @Override
        protected void onPostExecute(List<StockQuote> result) {
            super.onPostExecute(result);

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Load failed: the dialog's OK button is replaced so that dismissing it also
                // closes the activity.
                if (error != null) {
                    errorDialog.setMessage(error.getMessage());
                    errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    if (!isFinishing()) {
                        errorDialog.show();
                    }

                    error = null;
                } else {
                    if (result != null) {
                        buildIndexTable();
                    }

                    // The codes are taken from the loaded list and given to the poller, so it
                    // refreshes just these indices.
                    String[] codes = N2nUtil.toCodeArray(result);

                    // Reuses the poller stored on the application. A new one is created, started
                    // and stored only when none exists and no logout is in progress.
                    indicesPoller = ((StockApplication) getApplication()).getSession();

                    if (indicesPoller == null) {
                        if (BrokerConfig.loggingOut) {
                            finish();
                        } else {
                            // The refresh rate comes from preferences and defaults to 5 when
                            // unset.
                            int refreshRate = prefs.getInt("REFRESH_RATE", 5);
                            indicesPoller = new PortfolioThread(BrokerConfig.sessionState.getCode(), codes, refreshRate);
                            indicesPoller.start();
                            ((StockApplication) getApplication()).setSession(indicesPoller);
                        }
                    }

                    // Listener and codes are set on every load, so a reused poller reports to this
                    // activity for the current index list.
                    indicesPoller.setListener(IndicesActivity.this);
                    indicesPoller.setCodes(codes);

                    // onPause pauses the poller, so it is resumed here once the new codes are in
                    // place.
                    if (indicesPoller.isPaused()) {
                        IndicesActivity.this.indicesPoller.resumeRequest();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // progressDialog is created in onResume just before this task runs; showing it is
                // skipped if the activity is already finishing.
                progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                if (!isFinishing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles every change button between signed price change and signed percentage change. The
     * branch reads showPercent before it flips: when false, the buttons switch to percent, then
     * the flag becomes true and the column title follows. Button i takes its values from indices
     * entry i, since both lists are in row order.
     */
    private void refreshChangeButtons() {
        Button button;
        StockQuote quote;
        int i = 0;

        for (Iterator<Button> rceIter = changeButtons.iterator(); rceIter.hasNext();) {
            button = rceIter.next();

            quote = indices.get(i);

            if (showPercent) {
                button.setText(StockFormatter.formatSignedPrice(quote.getChange(), marketCode));
            } else {
                button.setText(StockFormatter.formatSignedPercent(quote.getChangeRate()));
            }

            i++;
        }

        showPercent = !showPercent;

        if (showPercent) {
            changeTitle.setText(getResources().getString(R.string.title_change_percent));
        } else {
            changeTitle.setText(getResources().getString(R.string.title_change));
        }
    }

    /**
     * Rebuilds the whole table from indices. Each quote gets one TableRow whose id is its list
     * position, holding a summary row with name, coloured price and change button. A prefilled
     * expanded view is attached only when the row is tapped.
     */
    private void buildIndexTable() {
        int rowId = 0;
        StockQuote quote;
        
        TableLayout symbolTable = (TableLayout) findViewById(R.id.symbolTable);
        // The view lists are cleared along with the table, so index-based lookups reach only the
        // views built here.
        symbolTable.removeAllViews();
        changeButtons.clear();
        nameViews.clear();
        priceViews.clear();
        highViews.clear();
        lowViews.clear();
        openViews.clear();
        closeViews.clear();

        for (Iterator<StockQuote> rceIter = indices.iterator(); rceIter.hasNext(); rowId++) {
            quote = rceIter.next();

            final TableRow row = new TableRow(IndicesActivity.this);
            // The row id is the quote's position; the click handler uses it to look the quote up
            // in indices.
            row.setId(rowId);
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            row.setWeightSum(1);

            // Table row
            View view = getLayoutInflater().inflate(R.layout.symbol_row, null);
            final LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
            final TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);

            nameLabel.setText(quote.getDisplayCode(true));
            nameViews.add(nameLabel);

            final TextView priceLabel = (TextView) view.findViewById(R.id.priceLabel);
            priceLabel.setText(StockFormatter.formatPriceByMarket(quote.getPrice(), "-", marketCode));

            // Price text colour follows the sign of the change: the up colour above zero, the down
            // colour below it, the neutral colour at zero.
            if (quote.getChange() > 0) {
                priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
            } else if (quote.getChange() < 0) {
                priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
            } else {
                priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
            }

            priceViews.add(priceLabel);

            final Button changeButton = (Button) view.findViewById(R.id.changeButton);
            changeButton.setText(StockFormatter.formatSignedPrice(quote.getChange(), marketCode));
            // A zero change gets the green background, since only a negative change selects red.
            changeButton.setBackgroundResource(quote.getChange() < 0 ? R.drawable.buttonchg_red70x28 : R.drawable.buttonchg_grn70x28);
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a change button counts as user activity for the idle timer, unless
                    // the idle dialog is already showing.
                    if (idleTimer != null && !idleDialogShowing) {
                        idleTimer.resetTimeout();
                    }

                    refreshChangeButtons();
                }
            });

            changeButtons.add(changeButton);

            // Expanded Information
            final View expandView = getLayoutInflater().inflate(R.layout.indices_expand_row, null);

            // Filled now so its labels join the open, close, high and low lists even before the
            // row is expanded, keeping those lists aligned with indices.
            bindExpandedRow(expandView, quote);

            row.addView(view);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("ResourceType")
                public void onClick(View v) {
                    if (idleTimer != null && !idleDialogShowing) {
                        idleTimer.resetTimeout();
                    }

                    // The quote's suspended flag serves here as the row's expanded state: when
                    // unset the expanded view is added, when set it is removed.
                    StockQuote quote = indices.get(row.getId());

                    if (!quote.isSuspended()) {
                        rowLayout.addView(expandView);
                        rowLayout.setBackgroundResource(R.drawable.selector_table_row);
                        quote.setSuspended(true);
                    } else {
                        // Removes the view at position 1 of rowLayout, where the expand branch
                        // appended expandView after the summary content.
                        rowLayout.removeViewAt(1);
                        quote.setSuspended(false);
                        rowLayout.setBackgroundResource(R.drawable.selector_table_row);
                    }
                }
            });

            symbolTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Open shows the index's open and close its previous close. These lists are kept in row order
     * to line up with indices.
     */
    private void bindExpandedRow(View expandView, StockQuote quote) {
        TextView openLabel = (TextView) expandView.findViewById(R.id.openLabel);
        openLabel.setText(StockFormatter.formatPriceByMarket(quote.getOpen(), "-", marketCode));
        openViews.add(openLabel);

        TextView closeLabel = (TextView) expandView.findViewById(R.id.closeLabel);
        closeLabel.setText(StockFormatter.formatPriceByMarket(quote.getPrevClose(), "-", marketCode));
        closeViews.add(closeLabel);

        TextView highLabel = (TextView) expandView.findViewById(R.id.highLabel);
        highLabel.setText(StockFormatter.formatPriceByMarket(quote.getHigh(), "-", marketCode));
        highViews.add(highLabel);

        TextView lowLabel = (TextView) expandView.findViewById(R.id.lowLabel);
        lowLabel.setText(StockFormatter.formatPriceByMarket(quote.getLow(), "-", marketCode));
        lowViews.add(lowLabel);
    }

    /**
     * Applies one poller update to the table. New quotes are matched to current ones by position,
     * and an entry is applied only if its symbol equals the current quote's and matches() accepts
     * it. A price or timestamp change rewrites the price label, flashes it by direction for 1.5
     * seconds and refreshes the change button. High and low labels are rewritten only when those
     * values differ. Values are copied into the existing quote objects, so indices stays the
     * reference for the next update.
     */
    private void applyIndexUpdates(List<StockQuote> newQuotes) {
        int i = 0;
        float diff;
        Button changeButton;
        TextView priceLabel, lowLabel, highLabel;
        StockQuote newQuote, currQuote;

        try {
            for (Iterator<StockQuote> rceIter = newQuotes.iterator(); rceIter.hasNext();) {
                newQuote = rceIter.next();
                // If the update list is longer than indices, get throws and the catch below ends
                // the loop, leaving later entries unapplied.
                currQuote = indices.get(i);

                if (newQuote.getSymbol().equals(currQuote.getSymbol())) {

                    if (newQuote.matches(currQuote)) {
                        // Update price field
                        if ((newQuote.getPrice() != currQuote.getPrice()) || newQuote.getTimestamp() != currQuote.getTimestamp()) {
                            priceLabel = priceViews.get(i);
                            // diff is taken before the stored price is overwritten; for example,
                            // old 1500.25 and new 1502.00 give a diff of 1.75 and the up flash.
                            diff = newQuote.getPrice() - currQuote.getPrice();
                            currQuote.setPrice(newQuote.getPrice());
                            priceLabel.setText(StockFormatter.formatPriceByMarket(newQuote.getPrice(), "-", marketCode));

                            if (diff > 0) {
                                priceLabel.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
                                priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
                            } else if (diff < 0) {
                                priceLabel.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
                                priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
                            } else if (diff == 0 && newQuote.getVolume() != currQuote.getVolume()) {
                                priceLabel.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
                                priceLabel.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
                            }

                            final TextView finalPriceLabel = priceLabel;
                            final StockQuote finalNewQuote = newQuote;

                            // After 1500 ms the flash background is cleared and the text colour
                            // falls back to the sign of the change, matching the colouring used
                            // when the table was built.
                            priceLabel.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finalPriceLabel.setBackgroundColor(Color.TRANSPARENT);
                                    if (finalNewQuote.getChange() > 0) {
                                        finalPriceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
                                    } else if (finalNewQuote.getChange() < 0) {
                                        finalPriceLabel.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
                                    } else {
                                        finalPriceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                                    }
                                }
                            }, 1500);

                            // The change button follows the current display mode, so an update
                            // does not undo a toggle.
                            changeButton = changeButtons.get(i);
                            if (showPercent) {
                                changeButton.setText(StockFormatter.formatSignedPercent(currQuote.getChangeRate()));
                            } else {
                                changeButton.setText(StockFormatter.formatSignedPrice(currQuote.getChange(), marketCode));
                            }

                            changeButton.setBackgroundResource(currQuote.getChange() < 0 ? R.drawable.buttonchg_red70x28 : R.drawable.buttonchg_grn70x28);
                        }

                        // Update high field
                        if (newQuote.getHigh() != currQuote.getHigh()) {
                            currQuote.setHigh(newQuote.getHigh());
                            highLabel = highViews.get(i);
                            highLabel.setText(StockFormatter.formatPriceByMarket(newQuote.getHigh(), "-", marketCode));
                        }

                        // Update low field
                        if (newQuote.getLow() != currQuote.getLow()) {
                            currQuote.setLow(newQuote.getLow());
                            lowLabel = lowViews.get(i);
                            lowLabel.setText(StockFormatter.formatPriceByMarket(newQuote.getLow(), "-", marketCode));
                        }
                    }
                }

                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles PollingThread results on the UI thread. A list with more than two entries whose
     * third entry is not "0" is treated as session expiry. The menu closes, the three polling
     * threads are asked to stop, and the second entry is shown in the session-expired dialog.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            List<String> messages = (List<String>) msg.obj;

            if (messages != null && messages.size() > 2 && !messages.get(2).equals("0")) {
                // Session has expired
                if (menuManager.isShowing()) {
                    menuManager.dismiss();
                }

                if (indicesPoller != null) {
                    indicesPoller.requestStop();
                }

                if (quoteStream != null) {
                    quoteStream.stopPolling();
                }

                if (LoginActivity.quoteThread != null) {
                    LoginActivity.quoteThread.requestStop();
                }

                if (!isFinishing()) {
                    showSessionExpiredDialog(messages.get(1));
                }
            }
        }
    };

    final Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Shows the exception carried by the message in an error dialog, on the UI thread.
            N2nUtil.showErrorDialog((Exception) msg.obj, IndicesActivity.this);
        }
    };

    @Override
    public void onLocaleChanged(Locale locale) {
        ReferenceData.debugLog("debug==IndicesActivity onLocaleChange listener fired");
        // Recreating the activity reloads its layout and strings in the new locale.
        recreate();
    }

    @Override
    public void onResult(List<String> result) {
        // Called from the polling thread; it only forwards the result to messageHandler, which
        // does the UI work.
        Message msg = messageHandler.obtainMessage();
        msg.obj = result;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onPortfolio(List<StockQuote> newQuotes) {
        // Called from the poller thread; it only forwards the quotes to updateHandler so that
        // applyIndexUpdates runs on the UI thread.
        Message msg = updateHandler.obtainMessage();
        msg.obj = newQuotes;
        updateHandler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Registers for locale changes only when localization is enabled; onDestroy
            // unregisters whenever localeManager is set.
            if (BrokerConfig.tradeOptions.isEnableLocalization()) {
                localeManager.addListener(this);
                loadLanguage();
            }

            setContentView(R.layout.indices_view);

            titleText.setText(getResources().getString(R.string.indices_module_title));

            iconImage.setImageResource(BrokerConfig.tradeOptions.getIndiciesIconBgImg());
            
            changeTitle = (TextView) findViewById(R.id.tv_indices_title_chg);


            // The view lists must exist before the first load task reaches buildIndexTable, which
            // clears and refills them.
            changeButtons = new ArrayList<Button>();
            nameViews = new ArrayList<TextView>();
            priceViews = new ArrayList<TextView>();
            highViews = new ArrayList<TextView>();
            lowViews = new ArrayList<TextView>();
            openViews = new ArrayList<TextView>();
            closeViews = new ArrayList<TextView>();

            // This OK button only dismisses the dialog; when a load fails, IndicesLoadTask
            // replaces it with one that also finishes the activity.
            errorDialog = new AlertDialog.Builder(this).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();

            marketCode = BrokerConfig.defaultExchange.equalsIgnoreCase("MY") ? "KL" : BrokerConfig.defaultExchange;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (localeManager != null) {
            localeManager.removeListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as activity for the idle timer, then closes the menu if it is open or else
        // finishes; the key event is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (idleTimer != null && !idleDialogShowing) {
                idleTimer.resetTimeout();
            }

            if (menuManager.isShowing()) {
                menuManager.dismiss();
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            // close the menu if it is open
            if (menuManager.isShowing()) {
                menuManager.dismiss();
            }

            // Both shared threads are paused rather than stopped, so onResume and the load task
            // can resume them.
            if (indicesPoller != null) {
                indicesPoller.pause();
            }

            if (quoteStream != null) {
                quoteStream.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            appContext = this;

            // resume the idle timer if it is paused
            if (idleTimer != null && idleTimer.isPaused()) {
                idleTimer.unpause(false);
            }

            BrokerConfig.saveExchange(this, prefs, null);

            // Reuses the application's polling thread. A new one is created with the stored user
            // name and user parameter, started and stored only when none exists and no logout is
            // running.
            quoteStream = ((StockApplication) getApplication()).getRefreshThread();

            if (quoteStream == null) {
                if (BrokerConfig.loggingOut) {
                    finish();
                } else {
                    quoteStream = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
                    // With AES encryption enabled, the thread gets the configured encryption key
                    // as its user-parameter bytes before it starts.
                    if (BrokerConfig.tradeOptions.isAesEncryption())
                        quoteStream.setUserParamBytes(BrokerConfig.encryptionKey);
                    quoteStream.start();
                    ((StockApplication) getApplication()).setRefreshThread(quoteStream);
                }
            } else if (quoteStream.isPaused()) {
                quoteStream.setListener(this);
                quoteStream.resumePolling();
            }

            // Set on every path, including a newly created thread and one that was not paused.
            quoteStream.setListener(this);

            // A new dialog is made on each resume, before the task whose onPreExecute shows it.
            progressDialog = new ProgressDialog(this);

            // Indices reload on every resume unless the idle timer has already timed out.
            if (idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
                new IndicesLoadTask().execute(new View[] {});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
