/*
 * Shows the exchanges the user can trade on as single-choice radio rows and switches the app to
 * the row the user picks. On each resume it makes sure three background workers exist. It reuses
 * the ones held by the application object or starts and stores new ones, registers itself as their
 * listener, then rebuilds the table from reference data in a fixed display order. Picking a row
 * updates the current account and stock on the application, saves the exchange preferences and
 * runs an AsyncTask. That task logs in again when the sender code changes, merges the returned
 * quotes into the ticker list and opens the quote screen. Polling results arrive from a worker
 * thread and pass through a Handler to the main thread. There, a status other than "0" stops every
 * worker and shows the session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.PriceInfo;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements four listener interfaces, but only onResult and onLocaleChanged do any work; the
 * portfolio and task-done callbacks are empty.
 */
public class ExchangeActivity extends CustomWindow
                            implements PollingThread.OnResultListener
                            , BackgroundTaskThread.TaskListener
                            , PortfolioThread.PortfolioListener
                            , LocaleManager.LocaleListener
{    
    /**
     * Built once in onCreate and reused by ExchangeLoadTask to report failures; its message and
     * button are replaced before each display.
     */
    private AlertDialog alertDialog;

    /**
     * Recreated on every resume so it is bound to the current activity window; ExchangeLoadTask
     * shows it before the background work and dismisses it afterwards.
     */
    private ProgressDialog progressDialog;
    
    /**
     * The checked radio and its row, kept so that a new click can uncheck the previous choice and
     * leave only one row checked.
     */
    private RadioButton selectedRadio;    
    private TableRow selectedRow;
    
    /**
     * Ticker list taken from the application in onCreate; the load task updates its entries in
     * place from parsed quotes and stores the same list back on the application.
     */
    private List<StockDetail2> stockList;
    /**
     * Starts as the application's current account and is replaced when a ticker's name matches the
     * chosen trade code.
     */
    private StockDetail2 selectedStock;
    
    /**
     * Entry from the sorted pending-name list for the clicked row, read at the same index as
     * exchangeCode from the sorted pending-id list.
     */
    private String tradeExchangeCode;
    private String exchangeCode;
    
    /**
     * Quotes parsed from the login response, keyed by market code and read only by applyQuotes.
     */
    private Map<String, StockDetail2> quoteMap;
    
    /**
     * Workers owned by the application object; this activity reattaches to them in onResume and
     * pauses them in onPause, so they outlive the screen.
     */
    private PollingThread sessionThread;
    private PortfolioThread dataUpdater;
    private BackgroundTaskThread quoteStreamer;
    
    // Handles communication back from the background thread
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Polling result list: the entry at index 1 is the text shown in the dialog and the
            // entry at index 2 is a status string.
            List<String> ticker = (List<String>) message.obj;
            
            // Needs at least three entries and a status other than "0"; a three-entry list ending
            // in "1" triggers the shutdown, while "0" or a shorter list is ignored.
            if (ticker != null && ticker.size() > 2 && !ticker.get(2).equals("0")) {
                if (menuManager.isShowing()) {
                    menuManager.dismiss();
                }
                
                // Every worker is stopped before the dialog appears, so no further results or
                // updates arrive while the user reads it.
                if (dataUpdater != null) {
                    dataUpdater.requestStop();
                }
                
                if (sessionThread != null) {
                	sessionThread.stopPolling();
                }
                
                if (LoginActivity.quoteThread != null) {
                	LoginActivity.quoteThread.requestStop();
                }
                
                // A dialog is not shown for a window that is already closing.
                if (!isFinishing()) {
                    showSessionExpiredDialog(ticker.get(1));
                }
            }
        }
    };
    
    @Override
    public void onLocaleChanged(Locale newLocale) {
        // Rebuilds the activity so strings load in the new locale; this listener is registered in
        // onCreate only when localization is enabled.
        recreate();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	   
            super.onCreate(savedInstanceState);
            
            // The language is loaded before setContentView so the inflated layout picks up the
            // chosen locale.
            if (BrokerConfig.tradeOptions.isEnableLocalization()) {
                localeManager.addListener(this);
                loadLanguage();
            }
            
            setContentView(R.layout.stock_exchange);
            titleText.setText(getResources().getString(R.string.exchange_module_title));
            iconImage.setImageResource(BrokerConfig.tradeOptions.getExchgMenuIconBgImg());
            
            StockApplication application = (StockApplication) this.getApplication();
            
            // Account and ticker list come from the application object, which keeps them across
            // screens.
            selectedStock = application.getCurrentAccount();
            stockList = application.getTickerList();
            
            // The OK button only dismisses; ExchangeLoadTask sets the message and replaces the
            // button before each showing.
            alertDialog = new AlertDialog.Builder(ExchangeActivity.this)
            .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .create();
            
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        try {
            // Pairs with the addListener call in onCreate so the locale manager stops calling back
            // into a destroyed activity.
            if (localeManager != null) {
                localeManager.removeListener(this);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Called when you click on the Back button.
     * Closes the menu if it is showing, otherwise finishes the activity.
     * @return true for the Back key - consumed the key event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back counts as user activity and resets the idle timer, unless the idle warning
            // dialog is already showing.
            if (idleTimer != null && idleDialogShowing == false) {
                idleTimer.resetTimeout();
            }
            
            if (menuManager.isShowing()) {
                menuManager.dismiss();
                
            } else {
                finish();
            }
            
            return true;
            
        } else {
            return super.onKeyDown(keyCode, event);            
        }        
    }
    
    @Override
    public void onPause() {
        try {
            super.onPause();
            
            // Workers are paused rather than stopped, so onResume can resume the same instances
            // stored on the application.
            if (sessionThread != null) {
            	sessionThread.pause();
            }
            
            if (dataUpdater != null) {
                dataUpdater.pause();
            }
            
            if (quoteStreamer != null) {
            	quoteStreamer.pause();            	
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
            // Returning to the screen clears any timed-out state left on the idle timer.
            if (idleTimer != null && idleTimer.isTimedOut()) {
                idleTimer.setTimedOut(false);
            }
            
            BrokerConfig.saveExchange(this, prefs, null);
            
            progressDialog = new ProgressDialog(ExchangeActivity.this);
            
            TableLayout tableLayout = (TableLayout) findViewById(R.id.exchangeTable);
            // Rows are cleared and rebuilt on every resume, so the table follows the current
            // reference data and default exchange.
            tableLayout.removeAllViews();
            
            ReferenceData.getAliases();
            ReferenceData.getFlagResources();
            
            // Ensure the background threads are running
            dataUpdater = ((StockApplication) getApplication()).getSession();
            
            // With no portfolio worker on the application, one is started with the session code
            // and the preference refresh rate (5 if unset) and stored there. While logging out,
            // the activity finishes instead.
            if (dataUpdater == null) {
                if (BrokerConfig.loggingOut) {
                    finish();
                    
                } else {
                    int refreshDelay = prefs.getInt("REFRESH_RATE", 5);
                    
                    String[] exchanges = new String[0];
                    dataUpdater = new PortfolioThread(BrokerConfig.sessionState.getCode(), exchanges, refreshDelay);
                    
                    dataUpdater.start();
                    ((StockApplication) getApplication()).setSession(dataUpdater);
                }
                
            } 

            // This screen shows no portfolio, so the worker's codes are cleared each time it is
            // reattached.
            dataUpdater.setListener(this);
            
            dataUpdater.setCodes(new String[0]);
            
            if (dataUpdater.isPaused()) {
                dataUpdater.resumeRequest();
            }
            
            sessionThread = ((StockApplication) getApplication()).getRefreshThread();
            
            // A new polling worker is built from the saved user name and account parameter. When
            // the AES option is on, it also receives the encryption key before it starts.
            if (sessionThread == null) {
                if (BrokerConfig.loggingOut) {
                    finish();
                    
                } else {
                	String loginId = prefs.getString("USER_NAME", "");
                	String accountNo = prefs.getString("ATP_USER_PARAM", "");
                	
                	sessionThread = new PollingThread(loginId, accountNo);
                	
                	if (BrokerConfig.tradeOptions.isAesEncryption()) {
                		sessionThread.setUserParamBytes(BrokerConfig.encryptionKey);
                	}
                	
                	sessionThread.start();
                	((StockApplication) getApplication()).setRefreshThread(sessionThread);
                }
                
            } else {
                // A paused worker gets this listener before it resumes, so its first result
                // reaches this activity; the call below covers running and newly started workers.
                if (sessionThread.isPaused()) {
                    sessionThread.setListener(this);
                    sessionThread.resumePolling();
                }
            }
            
            sessionThread.setListener(this);
            
            quoteStreamer = ((StockApplication) getApplication()).getAppConfig();
            
            // A new task worker is built with the session code and current refresh interval; after
            // a new login, the load task updates its task code.
            if (quoteStreamer == null) {
                if (BrokerConfig.loggingOut) {
                    finish();
                    
                } else {
                	quoteStreamer = new BackgroundTaskThread(BrokerConfig.sessionState.getCode(), BrokerConfig.refreshInterval);
                	
                	quoteStreamer.start();                	
                    ((StockApplication) getApplication()).setAppConfig(quoteStreamer);
                }
                
            } else {
                if (quoteStreamer.isPaused()) {
                	quoteStreamer.setListener(this);
                	quoteStreamer.resumeRequest();
                }
            }
            
            quoteStreamer.setListener(this);            
            
            final StockApplication application = (StockApplication) this.getApplication();
            
            // The click handler reads both sorted lists at the row's index, so it relies on their
            // entries lining up position by position.
            final List<String> exchangePendingIds = ExchangeActivity.sortExchanges(ReferenceData.getPendingIds());
            final List<String> tradeExList = ExchangeActivity.sortExchanges(ReferenceData.getPendingNames());
            
            // We will now create the rows dynamically 
            // and add them to the table that has a static layout defined in the XML file
            
            int idx = 0;        
            for (int i = 0; i < exchangePendingIds.size(); i++) {
              final TableRow row = new TableRow(ExchangeActivity.this);
              // The row id equals the loop position and becomes the index into both sorted lists
              // when the row is clicked.
              row.setId(idx);
              row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
              row.setWeightSum(1.0f);

              // Inflate your row "template" and fill out the fields
              LayoutInflater rowInflater = (LayoutInflater) getLayoutInflater();              
              View childView = rowInflater.inflate(R.layout.exchange_row, null);
              
              TextView exTx = (TextView) childView.findViewById(R.id.exchangeLabel);
              exTx.setText(getExchangeDisplayName(exchangePendingIds.get(i)));              
              
              final RadioButton radio = ((RadioButton) childView.findViewById(R.id.exchangeRadio));
              
              // Only the row whose code equals the default exchange starts checked; if none
              // matches, selectedRadio stays null or stale and the first click unchecks it only
              // when it is set.
              if (exchangePendingIds.get(i).equals(BrokerConfig.defaultExchange)) {                    
                  radio.setChecked(true);
                  selectedRadio = radio;
                  selectedRow = row;
                  
              } else {
                  radio.setChecked(false);
              }
              
              row.addView(childView);
              final LinearLayout rowLayout = (LinearLayout) childView.findViewById(R.id.rowLayout);
              
              // Handles a selection. It makes this radio the only checked one, picks the matching
              // account, fills in a current stock if there is none, saves the exchange preferences
              // and starts loading the exchange.
              View.OnClickListener radioOnClick = new View.OnClickListener() {
                  
                  @Override
                  public void onClick(View v) {
                      if (idleTimer != null && idleDialogShowing == false) {
                          idleTimer.resetTimeout();
                      }
                      
                      //Implement single selection here
                      int selIndex = row.getId();
                      
                      // Clicking the row that is already checked unchecks and rechecks it, and
                      // still runs the full load.
                      if (selectedRadio != null && selectedRow != null) {
                          selectedRadio.setChecked(false);
                          LinearLayout selectedRowLayout = (LinearLayout) selectedRow.getChildAt(0).findViewById(R.id.rowLayout);
                      }
                      
                      selectedRow = row;
                      selectedRadio = radio;
                      
                      radio.setChecked(true);                      
                                      
                      tradeExchangeCode = tradeExList.get(selIndex);
                      exchangeCode = exchangePendingIds.get(selIndex);
                      
                      // Set the selected stock here
                      for (StockDetail2 stock: stockList) {
                          if (stock.getStockName() != null && stock.getStockName().equals(tradeExchangeCode)) {
                              selectedStock = stock;
                          }
                      }
                      
                      if (selectedStock != null) {
                          application.setCurrentAccount(selectedStock);
                          application.setToken(tradeExchangeCode);
                      }
                      
                      // Demo mode is set again only when there is no current stock and the
                      // application's stock list is empty; otherwise the first stock in that list
                      // becomes current.
                      BrokerConfig.isDemoMode = false;
                      
                      if (application.getCurrentStock() == null) {
                          List<CompanyProfile> stockList = application.getStockList();    
                          
                          if (stockList.size() > 0) {
                              application.setCurrentStock(stockList.get(0));
                              
                          } else {
                              BrokerConfig.isDemoMode = true;
                          }
                      }
                      
                      Map<String, String> prefsMap = new HashMap<String, String>();
                      
                      prefsMap.put("EXCHANGE_CODE", exchangeCode);
                      
                      // Account number and branch come from the current stock's industry and phone
                      // fields; they are stored as null when there is no stock, demo mode is on or
                      // trading is disabled.
                      if (application.getCurrentStock() == null || BrokerConfig.isDemoMode || !BrokerConfig.tradeOptions.isTradeEnabled()) {
                          prefsMap.put("ACCOUNT_NO", null);
                          prefsMap.put("BranchCode", null);
                          
                      } else {
                          prefsMap.put("ACCOUNT_NO", application.getCurrentStock().getIndustry());
                          prefsMap.put("BranchCode", application.getCurrentStock().getPhone());
                      }
                      
                      prefsMap.put("TRADE_EXCHANGE_CODE", tradeExchangeCode);
                      
                      // Preferences are saved before the load task starts, so the chosen exchange
                      // is kept even if the login that follows fails.
                      BrokerConfig.saveBrokerPrefs(ExchangeActivity.this, prefs, prefsMap);
                      prefsMap.clear();
                      
                      BrokerConfig.setDefaultExchange(exchangeCode);
                      
                      loadExchange(exchangeCode);
                      
                      BrokerConfig.saveExchange(ExchangeActivity.this, prefs, tradeExchangeCode);
                      
                      BrokerConfig.defaultQuantity = "020000000.KL";
                  }
              };
              
              radio.setOnClickListener(radioOnClick);
              
              View.OnClickListener rowOnClick = new View.OnClickListener() {
                  
                  @Override
                  public void onClick(View v) {
                      if (idleTimer != null && idleDialogShowing == false) {
                          idleTimer.resetTimeout();
                      }
                      
                      // Row taps are forwarded to the radio, so both go through the same selection
                      // handler.
                      radio.performClick();
                  }
              };
              
              row.setOnClickListener(rowOnClick);              
              
              // Add the rows to the TableLayout
              tableLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
              idx++; 
            }            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPortfolio(List<StockQuote> portfolio) {
    }
    
    @Override
    public void onResult(List<String> result) {
        // Called from the polling worker; the list travels in the message object to messageHandler
        // on the main thread.
        Message message = messageHandler.obtainMessage();
        message.obj = result;
        messageHandler.sendMessage(message);
    }
    
    @Override
    public void onTaskDone(boolean hasErr) {   
    }
    
    private void loadExchange(String exchangeId) {
        // Each selection gets a new task, because an AsyncTask instance can execute only once.
        ExchangeLoadTask exchangeLoadTask = new ExchangeLoadTask();
        exchangeLoadTask.execute(exchangeId);
    }
    
    private class ExchangeLoadTask extends AsyncTask<String, Void, String> {
        
        /**
         * Set by doInBackground when a step fails and read, then cleared, by onPostExecute.
         */
        Exception error = null;
        
        @Override
        protected String doInBackground(String... result) {
            
            String exchangeId = result[0];
            
            String hostResult = null;
            StringBuffer resultBuf = null;
            
            // The sender code switches to the exchange's mapped value, or to the QC server value
            // when that is not blank, and the page size comes from the per-exchange flags.
            String oldSenderCode = BrokerConfig.senderCode;            
            BrokerConfig.senderCode = BrokerConfig.symbolNames.get(exchangeId);
            // Check for exchange specific page size
            BrokerConfig.pageSize = BrokerConfig.defaultFlags.get(exchangeId);
            
            String qcSenderCode = BrokerConfig.tradeOptions.getQcServer();
            if (qcSenderCode != null && qcSenderCode.trim().length() > 0) {
                // sender code for Qc
                BrokerConfig.senderCode = qcSenderCode;
            }
            
            // Login runs only when no sender code was set before or it changed. With a non-blank
            // QC server value the code is the same for every exchange, so only the first selection
            // logs in and later ones just open the quote screen.
            if (oldSenderCode == null || (oldSenderCode != null && !oldSenderCode.equalsIgnoreCase(BrokerConfig.senderCode))) {
            	try {
	                // The key request uses the new-key or the regular call, depending on the
	                // option; a null key aborts with the first handshake error.
	                if (BrokerConfig.tradeOptions.isQcGetNewKey()) {
	    				hostResult = QcHttpConnectUtil.getNewKey();
	                    
	                } else {
	    				hostResult = QcHttpConnectUtil.getKey();
	                }
	                
	                if (hostResult == null) {
	    				throw new Exception("ERROR_1026-QC Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
	                }
	
	                // The login call fills this buffer with the response that is parsed into
	                // quotes below.
	                resultBuf = new StringBuffer(25 * 1024);
	    			PriceInfo sessionState = QcHttpConnectUtil.login(hostResult, resultBuf);
	    			
	    			if (sessionState != null) {
	    			    
	                    // A successful login replaces the global session and passes its code to
	                    // both workers.
	                    BrokerConfig.sessionState = sessionState;
	                    
	                    // The refresh interval is 0.75 of the session value,
	                    // rounding down to the nearest whole number
	                    BrokerConfig.refreshInterval = 
	                            (int) Math.floor(sessionState.getPrice() * 0.75);
	    				
	    				quoteStreamer.setTaskCode(BrokerConfig.sessionState.getCode());
	    				dataUpdater.onMessage(BrokerConfig.sessionState.getCode());
	    				
	    				// Runs on the worker thread; the parsed quotes are merged into stockList
	    				// in place and the same list is stored back on the application.
	    				quoteMap = StockFeedParser.parseExchangeMap(resultBuf.toString());
	    				
	    				applyQuotes();
	    				
	    				StockApplication application = (StockApplication) ExchangeActivity.this.getApplication();
	    				
	    				application.setTickerList(stockList);
	    				
	    			} else {
	    			    throw new Exception("ERROR_1027-QC Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
	    			}
	                
            	} catch (Exception e) {
            	    // Any failure, including both handshake errors above, is kept for
            	    // onPostExecute instead of being thrown on the worker thread.
            	    error = e;
            	}
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	try {
	            // Runs on the main thread: it dismisses the progress dialog, then either shows the
	            // error or opens the quote screen.
	            if (progressDialog != null) {
	                if (progressDialog.isShowing()) {
	                    progressDialog.dismiss();
	                }
	            }
                
	            if (error != null) {
	                alertDialog.setMessage(error.getMessage());
	                alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), 
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                
	                if (!isFinishing()) {
	                    alertDialog.show();
	                }
	                
	                error = null;
	                return;
	                
	            } else {
	            	Intent quoteActivity = new Intent();
	            	
	            	// The FROM_EXCHANGE extra tells the quote screen that it was opened from this
	            	// screen.
	            	quoteActivity.putExtra("FROM_EXCHANGE", true);
	                quoteActivity.setClass(ExchangeActivity.this, QuoteActivity.class);
	                startActivity(quoteActivity);
	            }

        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute() {
        	try {
	            // Runs on the main thread before doInBackground; the progress dialog is shown only
	            // while the activity is not finishing.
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
     * Copies items and sector from the parsed quote with the same market code into each ticker,
     * and leaves tickers without a match unchanged; it is called from the load task's worker
     * thread.
     */
    private void applyQuotes() {
        String marketCode;
        
        for (StockDetail2 stock: stockList) {
            
            marketCode = stock.getMarketCode();
            
            StockDetail2 quotedStock = quoteMap.get(marketCode);
            
            if (quotedStock != null) {                
                stock.setItems(quotedStock.getItems());
                stock.setSector(quotedStock.getSector());
            }
        }
    }
    
    /**
     * Returns the given codes reordered: known codes first in the fixed order below, then unknown
     * ones in input order. Codes not in the input are dropped and duplicates come out once; for
     * example, HK, XX, SG gives SG, HK, XX.
     */
    public static List<String> sortExchanges(List<String> exchangeIds) {
        List<String> exchangeList = new ArrayList<String>();
        
        // Preferred display order of the exchange codes
        String[] srcEx = {"SG", "SGD", "SI", "SID", 
                "KL", "KLD", "MY", 
                "HK", "HKD", "HKF", 
                "O", "OD", 
                "N", "ND", 
                "A", "AD", 
                "JK", "JKD", 
                "BK", "BKD",
                "SS", "SSD", "SZ", "SZD", "PH", "HC", "HN"
                };
        
        List<String> srcList = new ArrayList<String>();
        
        srcList.addAll(Arrays.asList(srcEx));
        
        //Add missed items, if any
        for (String exCode: exchangeIds) {
            if (!srcList.contains(exCode)) {
                srcList.add(exCode);
            }
        }
        
        String[] finalList = srcList.toArray(new String[srcList.size()]);
        
        for (int i = 0; i < finalList.length; i++) {
            if (exchangeIds.contains(finalList[i])) {
                exchangeList.add(finalList[i]);
            }
        }
        
        return (exchangeList);
                
    }

}
