/*
 * Shows a table of market indices and keeps it live. On each resume a background task fetches the
 * index list over HTTP, retrying when the result is null, and parses it into quotes. One table row
 * is built per quote. The fragment then registers as listener on a polling thread kept on the
 * application, so later updates reach it through onPortfolio. Those updates pass through a Handler
 * to the thread that created the fragment and are matched to rows by list position, which is why
 * the quotes list and the label and button lists must stay in the same order.
 */
package com.valrotia.android.stock.indices;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PortfolioThread;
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
import java.util.List;
import java.util.Locale;

/**
 * Also listens to the shared LocaleManager, registering in onCreateView and unregistering in
 * onDestroy.
 */
public class IndicesFragment extends Fragment implements PortfolioThread.PortfolioListener, LocaleManager.LocaleListener
{
    /**
     * Holds one TableRow per entry of quotes, in the same order.
     */
    TableLayout symbolTable;
    /**
     * Headers
     */
    private TextView nameHeader;
    private TextView lastHeader;
    private TextView changeHeader;
    private TextView changeTitle;
    
    private ProgressDialog progressDialog;
    
    /**
     * Latest parsed quotes, where index i is row i and entry i of every label and button list. A
     * successful fetch replaces it, and applyQuoteUpdates changes its entries in place.
     */
    private List<StockQuote> quotes;
    private AlertDialog errorDialog;
    private PortfolioThread poller;
    /**
     * Kept as a field, so any FetchIndicesTask sees the same counter; each fetch sets it back to 0
     * once its retries end.
     */
    private int retryCount = 0;
    /**
     * These lists run in parallel with quotes, so entry i belongs to row i. Open, close, high and
     * low labels sit in the expandable part of a row, so they exist even when that part is not
     * attached.
     */
    private List<TextView> priceLabels;
    private List<TextView> nameLabels;
    private List<TextView> highLabels;
    private List<TextView> lowLabels;
    private List<TextView> openLabels;
    private List<TextView> closeLabels;
    private List<Button> changeButtons;
    
    private LocaleManager feed;
    /**
     * Used both as the exchange code sent to the indices request and as the market argument for
     * every price format call.
     */
    private String marketCode;
    /**
     * False at start, so change buttons first show the signed price change; each tap on any change
     * button flips it.
     */
    private boolean showPercent;
    
    /**
     * Built with no Looper argument, so messages run on the looper of the thread that creates the
     * fragment. This lets polling results touch views there.
     */
    final Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // The payload is the list that onPortfolio placed in message.obj.
            List<StockQuote> updated = (List<StockQuote>) message.obj;
            applyQuoteUpdates(updated);
        }
    };

    @Override
    public void onViewCreated(View v, Bundle b)
    {
        super.onViewCreated(v, b);
        
        // Uses the same view id as changeHeader below, so both fields refer to one TextView.
        changeTitle = (TextView) v.findViewById(R.id.tv_indices_title_chg);
        
        this.changeButtons = new ArrayList<>();
        this.priceLabels = new ArrayList<>();
        this.nameLabels = new ArrayList<>();
        this.highLabels = new ArrayList<>();
        this.lowLabels = new ArrayList<>();
        this.openLabels = new ArrayList<>();
        this.closeLabels = new ArrayList<>();

        /**
         * Create dialogs
         */
        this.progressDialog = new ProgressDialog(getActivity());
        // This OK button only dismisses. The fetch error path replaces it with one that also
        // finishes the activity.
        this.errorDialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d, int which)
                    {
                        d.dismiss();
                    }
                }).create();
         
        // The Malaysian market is queried with the "KL" exchange code
        marketCode = BrokerConfig.defaultExchange.equalsIgnoreCase("MY") ? "KL" : BrokerConfig.defaultExchange;

        // Rows are only added to this table after a fetch, in buildSymbolRows.
        symbolTable = (TableLayout) v.findViewById(R.id.symbolTable);

        this.nameHeader = (TextView) v.findViewById(R.id.tvName);
        this.lastHeader = (TextView) v.findViewById(R.id.tvLast);
        this.changeHeader = (TextView) v.findViewById(R.id.tv_indices_title_chg);

        nameHeader.setText(R.string.title_name);
        lastHeader.setText(R.string.title_last);
        changeHeader.setText(R.string.title_change);
        
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The listener is removed in onDestroy when feed is non-null.
        feed = LocaleManager.getInstance();
        feed.addListener(this);
        return inflater.inflate(R.layout.indices_fragment, container, false);
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        if (feed != null)
            feed.removeListener(this);
    }
    
    @Override
    public void onPortfolio(List<StockQuote> stocks)
    {
        // Runs on whatever thread the poller calls from, and only hands the list to updateHandler
        // without touching any view.
        Message message = updateHandler.obtainMessage();
        message.obj = stocks;
        updateHandler.sendMessage(message);
    }
    
    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
            // Casts the host activity to CustomWindow. A failed cast or a null activity is caught
            // below, so the poller pause is skipped in that case.
            if (((CustomWindow)getActivity()).menuManager.isShowing()) ((CustomWindow)getActivity()).menuManager.dismiss();
        
            // Pausing leaves the poller in the application session. onPostExecute resumes it on
            // the next successful fetch.
            if (poller != null) poller.pause();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // The false argument is passed through as is.
        if (CustomWindow.idleTimer != null && CustomWindow.idleTimer.isPaused()) CustomWindow.idleTimer.unpause(false);
        
        // Fetch the indices again unless the session has timed out
        if (CustomWindow.idleTimer == null || (CustomWindow.idleTimer != null && !CustomWindow.idleTimer.isTimedOut()))
        {
            new FetchIndicesTask().execute();
        }
        
        // Header texts are set again on every resume, so the change header shows title_change at
        // that point whatever showPercent holds.
        nameHeader.setText(R.string.title_name);
        lastHeader.setText(R.string.title_last);
        changeHeader.setText(R.string.title_change);
    }
    
    /**
     * Runs the network call off the UI thread. The progress dialog is shown in onPreExecute and
     * dismissed in onPostExecute, which then builds the rows and attaches the poller.
     */
    private class FetchIndicesTask extends AsyncTask<View, Void, List<StockQuote>>
    {
        /**
         * Set in doInBackground and read in onPostExecute; a non-null value sends onPostExecute
         * down the error branch instead of building rows.
         */
        Exception fetchError = null;
        
        @Override
        protected List<StockQuote> doInBackground(View... arg0)
        {
            String result = null;
        
            try
            {
                // Any exception thrown by the request skips the retry loop and is stored in
                // fetchError.
                result = QcHttpConnectUtil.getIndices(marketCode);
                
                /**
                 * Handle retries
                 */
                while (retryCount < BrokerConfig.maxRetries && result == null)
                {
                    // The first call plus up to BrokerConfig.maxRetries more, so with maxRetries 3
                    // a request returning null every time is made four times.
                    retryCount++;

                    result = QcHttpConnectUtil.getIndices(marketCode);
                }

                retryCount = 0;
                
                // Still null after all retries, this message becomes the error dialog text.
                if (result == null)
                    throw new Exception ("ERROR_1029-Fail To Get Indices Details.\nPlease try again.\nThanks.");
            }
            catch (Exception e)
            {
                fetchError = e;
            }

            /**
             * Handle response
             */
            if (result != null)
                quotes = StockFeedParser.parseStockQuotes(result);
            
            // Returns the field, so after a failed fetch this is the previous list, or null if
            // none was ever parsed.
            return quotes;
        }
        
        @Override
        protected void onPostExecute(List<StockQuote> stocks)
        {
            super.onPostExecute(stocks);
            
            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // On error no rows are rebuilt and the poller is left as it was.
                if (fetchError != null)
                {
                    errorDialog.setMessage(fetchError.getMessage());
                    // Replaces the OK handler from onViewCreated so dismissing this error also
                    // finishes the activity.
                    errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface d, int which)
                        {
                            d.dismiss();
                            getActivity().finish();
                        }
                    });
                    
                    if (!getActivity().isFinishing()) errorDialog.show();
                    
                    // Cleared after it is shown.
                    fetchError=null;
                }
                else
                {
                    // The rows come from the quotes field, which is the same list this task
                    // returned as stocks.
                    if (stocks != null) buildSymbolRows();
                    
                    // The index codes of this fetch become the poller's subscription list, whether
                    // the poller is new or reused.
                    String[] indexCodes = N2nUtil.toCodeArray(stocks);
                    
                    // One poller is kept per application and reused across fragments and resumes;
                    // a new one is made only when none is stored.
                    poller = ((StockApplication) getActivity().getApplication()).getSession();
                       
                    if (poller == null)
                    {
                        // During logout no new session is made and the activity is closed.
                        if (BrokerConfig.loggingOut)
                        {
                            getActivity().finish();
                        }
                        else
                        {
                            /**
                             * Initiate a new session
                             */
                            int rate = ((CustomWindow) getActivity()).prefs.getInt("REFRESH_RATE", 5);
                            // The refresh rate comes from the REFRESH_RATE preference, 5 when
                            // unset.
                            poller = new PortfolioThread(BrokerConfig.sessionState.getCode(), indexCodes, rate);
                            poller.start();
                           
                            ((StockApplication) getActivity().getApplication()).setSession(poller);
                        }
                    }

                    // Makes this fragment the receiver of poller updates, which arrive through
                    // onPortfolio.
                    poller.setListener(IndicesFragment.this);
                    poller.setCodes(indexCodes);

                    // Undoes the pause from onPause.
                    if (poller.isPaused()) poller.resume();
                }
            }
    		catch (Exception e) {e.printStackTrace();}
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                // Shown only while the activity is not finishing; any exception here is caught, so
                // the fetch still runs.
                progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                if (!getActivity().isFinishing()) progressDialog.show();
            }
            catch (Exception e) {e.printStackTrace();}
        }
    } 

    /**
     * Rebuilds the table from the quotes field. Each row gets a name, a coloured price and a
     * change button, plus an expandable part holding open, previous close, high and low that a row
     * tap attaches or removes.
     */
    private void buildSymbolRows()
    {
        TableLayout.LayoutParams rowParams;
        
        // Clears the old rows and the label and button lists, so index-based access only reaches
        // the views built here.
        symbolTable.removeAllViews();
        nameLabels.clear();
        priceLabels.clear();
        changeButtons.clear();
        openLabels.clear();
        closeLabels.clear();
        highLabels.clear();
        lowLabels.clear();

        int rowCount = 0;
        
        for (StockQuote stock : quotes)
        {
            TableRow row = new TableRow(getActivity());
            // The row id equals the quote's index, which the row click listener uses to look up
            // its quote.
            row.setId(rowCount);
            rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowParams);
            row.setWeightSum((float)1.0);
            
            View viewRow = getLayoutInflater().inflate(R.layout.symbol_row, null);
            
            final LinearLayout rowLayout = (LinearLayout) viewRow.findViewById(R.id.rowLayout);
            
            TextView nameLabel = (TextView) viewRow.findViewById(R.id.nameLabel);
            nameLabel.setText(stock.getDisplayName(true));
            nameLabels.add(nameLabel);
            
            TextView priceLabel = (TextView) viewRow.findViewById(R.id.priceLabel);
            priceLabel.setText(StockFormatter.formatPriceByMarketDouble(stock.getPrice(), "-", marketCode));
            
            // Price text is green-ish (UpStatus_BgColor) when change is above zero, DownStatus
            // when below, and NoStatus when it is exactly zero.
            if (stock.getChange() > 0)
                priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
            else if (stock.getChange() < 0)
                priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
            else
                priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
            
            priceLabels.add(priceLabel);

            Button changeButton = (Button) viewRow.findViewById(R.id.changeButton);
            changeButton.setText(StockFormatter.formatSignedPrice(stock.getChange(), marketCode));
            // A change of exactly zero gets the green background, the same as a rise.
            changeButton.setBackgroundResource(stock.getChange() < 0 ? R.drawable.buttonchg_red70x28 : R.drawable.buttonchg_grn70x28);
            
            // A tap on any change button flips the display of every button and of the header, not
            // just this one.
            changeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Record user activity unless the session has timed out
                    if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) CustomWindow.idleTimer.resetTimeout();
                    
                    refreshChangeButtons();
                }
            });
            
            changeButtons.add(changeButton);

            row.addView(viewRow);
            
            // Built now but not attached, so its labels exist in the label lists and receive
            // updates while the row is collapsed.
            final View rowExtras = getActivity().getLayoutInflater().inflate(R.layout.indices_expand_row, null);
            // Adds this row's four labels to their lists, keeping them at the same index as the
            // quote.
            bindExpandedRow(rowExtras, stock);
            
            row.setOnClickListener(new View.OnClickListener()
            {
                @SuppressLint("ResourceType")
                @Override
                public void onClick(View v)
                {
                    // Record user activity unless the session has timed out
                    if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) CustomWindow.idleTimer.resetTimeout();
                    
                    // Looks the quote up by row id rather than using the loop variable. The
                    // expanded flag lives on that StockQuote object.
                    StockQuote stock = quotes.get(row.getId());
                    
                    if (!stock.isExpanded())
                    {
                        // Attaching puts the extra view after the row's existing children.
                        rowLayout.addView(rowExtras);
                        rowLayout.setBackgroundResource(R.drawable.selector_table_row);
                        stock.setExpanded(true);
                    }
                    else
                    {
                        // Removes the child at index 1, which relies on the expanded view being
                        // the second child of rowLayout.
                        rowLayout.removeViewAt(1);
                        stock.setExpanded(false);
                        rowLayout.setBackgroundResource(R.drawable.selector_table_row);
                    }
                }
            });
            
            // Adding rows in loop order keeps table position, row id and list index in step.
            symbolTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            
            rowCount++;
        }
    }
    /**
     * Each absent value is formatted using "-" as the placeholder argument, as for the price
     * label.
     */
    private void bindExpandedRow(View rowExtras, StockQuote stock)
    {
    	TextView openLabel = (TextView) rowExtras.findViewById(R.id.openLabel);
        openLabel.setText(StockFormatter.formatPriceByMarketDouble(stock.getOpen(), "-", marketCode));
        openLabels.add(openLabel);
        
        TextView closeLabel = (TextView) rowExtras.findViewById(R.id.closeLabel);
        closeLabel.setText(StockFormatter.formatPriceByMarketDouble(stock.getPrevClose(), "-", marketCode));
        closeLabels.add(closeLabel);
        
        TextView highLabel = (TextView) rowExtras.findViewById(R.id.highLabel);
        highLabel.setText(StockFormatter.formatPriceByMarketDouble(stock.getHigh(), "-", marketCode));
        highLabels.add(highLabel);
        
        TextView lowLabel = (TextView) rowExtras.findViewById(R.id.lowLabel);
        lowLabel.setText(StockFormatter.formatPriceByMarketDouble(stock.getLow(), "-", marketCode));
        lowLabels.add(lowLabel);
    }

    /**
     * Applies one poller result to the rows. Entry i of the update is compared only with quotes
     * entry i, and it is skipped unless the symbols are equal and matches() agrees. A changed
     * price or volume updates the price label, flashes it and refreshes the change button; a
     * changed high or low updates those labels.
     */
    private void applyQuoteUpdates(List<StockQuote> updatedQuotes)
    {
        int rowCount = 0;

        try
        {
            for (StockQuote updatedQuote: updatedQuotes)
            {
                // Throws if the update list is longer than quotes; the catch below then stops the
                // loop, so later entries are not applied.
                StockQuote currQuote = quotes.get(rowCount);
                
                if (updatedQuote.getSymbol().equals(currQuote.getSymbol()))
                {
                    if (updatedQuote.matches(currQuote))
                    {
                        // The price block runs when either price or volume differs, so a
                        // volume-only change still rewrites the label and button.
                        if (updatedQuote.getPrice() != currQuote.getPrice() || updatedQuote.getVolume() != currQuote.getVolume())
                        {
                            final TextView priceLabel = priceLabels.get(rowCount);
                            
                            final StockQuote r_updatedQuote = updatedQuote;
                            final StockQuote r_currQuote = currQuote;
                            // The sign picks the flash colour. For example, a new price of 1605.2
                            // against 1600.0 gives a positive delta and the up colours.
                            float delta = updatedQuote.getPrice() - currQuote.getPrice();
                            
                            // Only price is copied back here. Volume and trades stay as they were
                            // on the stored quote.
                            currQuote.setPrice(updatedQuote.getPrice());
                            priceLabel.setText(StockFormatter.formatPriceByMarketDouble(updatedQuote.getPrice(), "-", marketCode));

                            if(delta > 0)
                            {
                                priceLabel.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
                                priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
                            }
                            else if (delta < 0)
                            {
                                priceLabel.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
                                priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
                            }
                            else if (delta == 0 && r_updatedQuote.getTrades() != r_currQuote.getTrades()) // same price, different total
                            {
                                // This colour is used when the price is unchanged but the trade
                                // count differs. If neither differs, the label keeps its current
                                // colours until the delayed reset.
                                priceLabel.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
                                priceLabel.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
                            }
                            
                            // After 1500 ms the flash background is cleared and the text colour is
                            // set from the sign of the updated quote's change, as in
                            // buildSymbolRows.
                            priceLabel.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    priceLabel.setBackgroundColor(0); // transparent
                                    
                                    if (r_updatedQuote.getChange() > 0)
                                        priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
                                    else if (r_updatedQuote.getChange() < 0)
                                        priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
                                    else
                                        priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                                    
                                }}, 1500);

                            // Follows the current showPercent mode, so an update keeps the format
                            // chosen by the last tap.
                            Button changeButton = changeButtons.get(rowCount);
                            if (showPercent) 
                            	changeButton.setText(StockFormatter.formatSignedPercent(currQuote.getChangeRate()));
                            else
                            	changeButton.setText(StockFormatter.formatSignedPrice(currQuote.getChange(), marketCode));

                            // As in buildSymbolRows, a change of exactly zero gets the green
                            // background.
                            changeButton.setBackgroundResource(currQuote.getChange() < 0 ? R.drawable.buttonchg_red70x28 : R.drawable.buttonchg_grn70x28);
                        }
                        
                        // High and low labels sit in the expandable part and are updated even
                        // while it is collapsed.
                        if (updatedQuote.getHigh() != currQuote.getHigh())
                        {
                            currQuote.setHigh(updatedQuote.getHigh());
                            highLabels.get(rowCount).setText(StockFormatter.formatPriceByMarketDouble(updatedQuote.getHigh(), "-", marketCode));
                        }
                        
                        if (updatedQuote.getLow() != currQuote.getLow())
                        {
                            currQuote.setLow(updatedQuote.getLow());
                            lowLabels.get(rowCount).setText(StockFormatter.formatPriceByMarketDouble(updatedQuote.getLow(), "-", marketCode));
                        }
                    }
                }

                // Advances for every update entry, matched or not, so positions stay aligned with
                // quotes.
                rowCount++;
            }
        }
        catch (Exception e)
        {
            // Any failure stops the remaining entries for this update only; the next poller
            // message starts again from index 0.
            e.printStackTrace();
        }
    }
    
    /**
     * Rewrites every change button in the mode opposite to the current showPercent, then flips the
     * flag. With showPercent false, a tap shows percentages and sets it to true.
     */
    private void refreshChangeButtons()
    {
        int count = 0;
        for (Button button: changeButtons)
        {
            // Assumes changeButtons and quotes have the same length and order, which
            // buildSymbolRows sets up.
            StockQuote stock = quotes.get(count);
            
            if (showPercent)
                button.setText(StockFormatter.formatSignedPrice(stock.getChange(), marketCode));
            else
                button.setText(StockFormatter.formatSignedPercent(stock.getChangeRate()));
            
            count++;
        }
        
        // Flip the mode; the buttons above now show the new one
        showPercent = !showPercent;
        // Updates the shared header view, which is the same TextView as changeHeader.
        if (showPercent)
        	changeTitle.setText(getResources().getString(R.string.title_change_percent));
        else
        	changeTitle.setText(getResources().getString(R.string.title_change));
    }
    
    /**
     * Required by LocaleManager.LocaleListener.
     */
    @Override
    public void onLocaleChanged(Locale locale)
    {
        // Nothing to update on a locale change
    }
}
