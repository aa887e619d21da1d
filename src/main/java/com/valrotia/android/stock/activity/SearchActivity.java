/*
 * Runs a stock symbol search screen in which typed text is sent to a quote server on a background
 * task, and the parsed matches are listed in a table that can be narrowed to one exchange. Tapping
 * a row opens StockActivity for that symbol. onResume builds the exchange choices from
 * ReferenceData, and picks the "all" entry the first time; onSelectionChanged stores the pick and
 * starts a search. The same exchangeCode feeds both the request's exchange ids and filterRows. The
 * activity also attaches to the polling thread kept in StockApplication, whose results reach
 * messageHandler and can end the session.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.ExchangeListWindow;
import com.valrotia.android.stock.model.CategoryNode;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as listener for three sources: polling results, exchange picks and locale changes.
 * SearchTask writes searchResults off the UI thread, and its onPostExecute reads them back on the
 * UI thread.
 */
public class SearchActivity extends CustomWindow implements PollingThread.OnResultListener, ExchangeListWindow.ExchangeSelectionListener, LocaleManager.LocaleListener{

    //controls
    private EditText searchField;
    private ImageButton searchButton;
    private ImageButton clearButton;
    private TableLayout resultTable;

    //model objects
    private List <StockQuote> searchResults;
    
    //used by dialog boxes or popup windows
    private ProgressDialog progressDialog;
    /**
     * Taken from StockApplication in onResume, so the same thread outlives this screen; here it is
     * only paused on pause and stopped when the session status ends it.
     */
    private PollingThread quoteSession;
    
    /**
     * Resource string used as the exchange code meaning every exchange; filterRows, SearchTask and
     * onResume all compare against it ignoring case.
     */
    private String allTypeKey = null;
    private Button exchangeButton;
    private ExchangeListWindow exchangeSelector;
    
    /**
     * Selector entry holding PARAM_STR_TRD_EXCHG_CODE, PARAM_STR_EXCHG_NAME and
     * PARAM_INT_EXCHG_IMAGE_ID; it is null until the first onResume sets it.
     */
    private Map <String, Object> selectedExchange;
    private String exchangeCode;
    /**
     * Null unless the selector supplies one; when set, the request adds SECTOR_CODE, uses the
     * sector search call, and the button label gets a suffix.
     */
    private CategoryNode sector;

    // internal value
    private int retryCount = 0;
    
    /** Called when the activity is first created. */
    
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
    	try {
    		// All setup sits in one try, so a failure at any step leaves the later views
    		// unassigned and is only printed.
    		super.onCreate(savedInstanceState);

            ReferenceData.debugLog("debug==SearchActivity onCreate");
            
            // The locale listener is only registered when localization is enabled; onDestroy
            // removes it again.
            if(BrokerConfig.tradeOptions.isEnableLocalization()){
	            localeManager.addListener(this);
	        	loadLanguage();
	        }
            
            // Must come before the findViewById calls below, which return null until a layout is
            // set.
            setContentView(R.layout.search_symbol);
            
            titleText.setText(getResources().getString(R.string.search_module_title));
            iconImage.setImageResource(BrokerConfig.tradeOptions.getSearchIconBgImg());
            
            searchField = (EditText)findViewById(R.id.searchField);
            searchField.setSingleLine();
            
            searchButton = (ImageButton) findViewById(R.id.searchButton);
            
            clearButton = (ImageButton) findViewById(R.id.clearButton);
            
            clearButton.setOnClickListener(new ImageButton.OnClickListener()
            {
                    @Override
                    public void onClick (View v)
                    {
                    	// Each user action here restarts the inactivity timeout, unless the idle
                    	// dialog is already on screen.
                    	if (idleTimer != null && !idleDialogShowing)
        					idleTimer.resetTimeout();
                    	
                        //Clears search field text
                        EditText searchDialogField = (EditText)findViewById(R.id.searchField);
                        searchDialogField.setText("");
                    }
                });
            
            //Added as a progress indicator while search is loading
            progressDialog = new ProgressDialog(this);
	        
	        allTypeKey = getResources().getString(R.string.all_type_key);
	        exchangeButton = (Button)findViewById(R.id.btnExchangeType);
	        // The selector window receives a list holding only "MY"; how it uses that list is
	        // decided inside ExchangeListWindow.
	        List <String> exchangeWhiteList = new ArrayList<String>();
	        exchangeWhiteList.add("MY");
	        exchangeSelector = new ExchangeListWindow(this, this, getLayoutInflater(), exchangeWhiteList);
	        // Closing on select means that a pick both hides the popup and calls
	        // onSelectionChanged, which starts a search.
	        exchangeSelector.setDismissOnSelect(true);
	        
	        exchangeButton.setOnClickListener(new Button.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		if (idleTimer != null && !idleDialogShowing)
    					idleTimer.resetTimeout();
	        		
	        		toggleExchangeMenu();
	        	}
	        });
    	} catch(Exception err) {
    		err.printStackTrace();
    	}
    }
	
	/**
	 * Rebuilds the table from searchResults. A null exchange or allTypeKey keeps every quote; any
	 * other value keeps only quotes whose symbol suffix matches. Row ids count only the kept rows,
	 * so they run 0, 1, 2, and so on.
	 */
	private void filterRows(String exchange) {
		try {	
			resultTable.removeAllViews();
			
			ScrollView scrollView = (ScrollView) findViewById(R.id.scrollSearch);
			// Moves the scroll view back to the top so a new result set is seen from its first
			// row.
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			
			int addedQuotes = 0;
		
			if(searchResults != null) {
				for(StockQuote quote: searchResults) {
					StockQuote quoteToAdd = null;
					
					if(exchange == null || exchange.equalsIgnoreCase(allTypeKey)) {
						quoteToAdd = quote;
					}
					else {
						// Takes the text after the last dot; for a symbol with no dot, lastIndexOf
						// gives -1, and the whole symbol is used.
						String exchAbbv = quote.getSymbol().substring(quote.getSymbol().lastIndexOf(".") + 1,
								quote.getSymbol().length());
						
						// A trailing D is dropped when the suffix is longer than one character.
						// For example, "1234.MYD" gives "MYD" and then "MY", while a lone "D"
						// stays "D".
						if(exchAbbv.length() > 1 && exchAbbv.toUpperCase().endsWith("D")) {
							exchAbbv = exchAbbv.substring(0, exchAbbv.length() - 1);
						}					
						
						if(exchange.equalsIgnoreCase(exchAbbv)) {
							quoteToAdd = quote;
						}
					}
					
					if(quoteToAdd != null) {
						// The row id is the position in the filtered table, and the click
						// handler reads the symbol from the quote bound to that row.
						addResultRow(quote, addedQuotes);
						addedQuotes = addedQuotes + 1;
					}
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Shows or hides the exchange popup. Before showing it, any open menu is closed so that only
	 * one popup is on screen. The popup is anchored under the top bar and given the current pick.
	 */
	private void toggleExchangeMenu() {
		if(exchangeSelector.isShowing()) {
			exchangeSelector.dismiss();
		}
		else {
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			}
			
			exchangeSelector.show(findViewById(R.id.rl_ss_TopNavBar), selectedExchange);
		}
	}
	
    /**
     * Nothing happens once the idle timer has timed out, or when the text is empty or only spaces.
     * A new SearchTask is made each time, because an AsyncTask can run only once.
     */
    private void startSearch() {

    	if(idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut())) {
	    	String text = searchField.getText().toString();
	    
	    	if(text.trim().length() > 0) {
	    		SearchTask task = new SearchTask();
	    		task.execute();
	    	}
    	}
    }
    
    /**
     * Adds one tappable row built from the search_row layout. The row id is the given index, and
     * the quote is captured so the click handler can send its symbol to StockActivity with
     * RESTART_ACTIVITY set to true.
     */
    public void addResultRow (final StockQuote quote, int index)
    {
    	final TableRow row = new TableRow(this);
    	
        row.setId(index);
        // The same fill-width, wrap-height params are passed again when the row is added to the
        // table below.
        row.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        row.setWeightSum(1);
 
        // row data *******************************************************
        
        View view = getLayoutInflater().inflate(R.layout.search_row, null);
        
        LinearLayout resultLayout = (LinearLayout)view.findViewById(R.id.rowLayout);
        
        TextView nameLabel = (TextView)view.findViewById(R.id.nameLabel);
        TextView codeLabel = (TextView)view.findViewById(R.id.codeLabel);

        nameLabel.setText(quote.getCode());
        codeLabel.setText(quote.getSymbol());
         
        row.addView(view);

        // row data *******************End****************************************

        row.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (idleTimer != null && !idleDialogShowing)
					idleTimer.resetTimeout();
					
					Intent intent = new Intent();
					intent.putExtra(
							"SYMBOL_CODE",
							quote.getSymbol());
					intent.putExtra("RESTART_ACTIVITY", true);
					// The explicit class target opens StockActivity directly; the symbol travels
					// in the SYMBOL_CODE extra.
					intent.setClass(SearchActivity.this, StockActivity.class);
					startActivity(intent);
			}});
        
        resultTable.addView(row, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        
    }

    /**
     * Stores the exchange and sector picked in the popup, updates the button label and searches at
     * once. With an empty search field, startSearch does nothing, so only the label changes.
     */
    @Override
    public void onSelectionChanged(Map<String, Object> exchange, CategoryNode sector) {
    	if (idleTimer != null && !idleDialogShowing)
			idleTimer.resetTimeout();
    	this.selectedExchange = exchange;
		this.sector = sector;
		// String.valueOf turns a missing key into the text "null", not a null reference.
		this.exchangeCode = String.valueOf(exchange.get("PARAM_STR_TRD_EXCHG_CODE"));
		
		String exchangeLabel = getExchangeDisplayName(String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE")));
		
		if(sector != null) {
			// For example, exchange label "A" with sector name "B" gives "A-B".
			exchangeLabel = exchangeLabel.concat("-").concat(sector.getName());
		}
		
		exchangeButton.setText(exchangeLabel);
	    startSearch();
	}
    
    /**
     * Runs one search request. The request, its retries and parsing happen off the UI thread;
     * table changes and dialogs happen in the pre and post steps.
     */
    private class SearchTask extends AsyncTask<View, Void, Boolean>{
        
    	Exception error = null;
    	
    	@Override
        protected Boolean doInBackground(View...view) {
    		
            String text = searchField.getText().toString();
            
            Map <String, String> searchParams = new HashMap<String, String>();
            searchParams.put("SEARCH_TEXT", text.trim());
            
            String exchangeID = "";
            
            // For "all", every pending id is joined with commas, e.g. ids a, b, c give "a,b,c".
            // Otherwise the code is found in getPendingNames and the id at the same index is
            // taken, so the two lists are treated as parallel. No match leaves an empty string.
            // Because the loop does not break, a repeated name yields the id of its last
            // occurrence.
            if (exchangeCode.equalsIgnoreCase(allTypeKey)) {
            	for (String exchangeId : ReferenceData.getPendingIds()) {
            		exchangeID = exchangeID + (exchangeID.length() > 0 ? "," : "") + exchangeId;
            	}
            }
            else {
            	for (int i = 0; i < ReferenceData.getPendingNames().size(); i++) {
    				if (exchangeCode.equalsIgnoreCase((String) ReferenceData.getPendingNames().get(i))) {
    					exchangeID = (String) ReferenceData.getPendingIds().get(i);
    				}
    			}
    		}
            
            searchParams.put("EXCHANGE_CODE", exchangeID);
            if(sector != null) {
            	searchParams.put("SECTOR_CODE", sector.getCode());
            }
            
	        try {
	        	String response = null;
	        	
	        	// The sector call is used when a sector is set or text-only search is off; the
	        	// plain text call is used only with no sector and text-only search on.
	        	if(sector != null || !BrokerConfig.tradeOptions.isTextOnlySearchEnabled()) {
	        		response = QcHttpConnectUtil.searchByTextAndSector(searchParams);
	        	}
	        	else {
	        		response = QcHttpConnectUtil.searchByText(searchParams);
	        	}
	        	
				// A null response is retried until retryCount reaches BrokerConfig.maxRetries.
				// The counter is a field shared with later searches and is reset to 0 once the
				// loop ends. An exception skips that reset, so the next search starts with fewer
				// retries.
				while(retryCount < BrokerConfig.maxRetries && response == null) {
					retryCount = retryCount + 1;
					
					if(sector != null || !BrokerConfig.tradeOptions.isTextOnlySearchEnabled()) {
		        		response = QcHttpConnectUtil.searchByTextAndSector(searchParams);
		        	}
		        	else {
		        		response = QcHttpConnectUtil.searchByText(searchParams);
		        	}
				}
				
				retryCount = 0;
	        	
	        	// After all retries fail, the old list is emptied in place, so onPostExecute shows
	        	// the no-result message instead of stale rows.
	        	if(response == null){
	        		if(searchResults != null){
	        			searchResults.clear();
	        		}
	        	}
	        	else {
	        		searchResults = StockFeedParser.parseCodeNames(response);
	        	}

	        	// onPostExecute decides from error and searchResults, not from this returned
	        	// value.
	        	return true;
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	this.error = e;
	            return false;
	        }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
        	
        	try {
	        	if (progressDialog != null && progressDialog.isShowing()) {
	        		progressDialog.dismiss();
				}

	        	//Show dialog if search results are empty.
	        	if (error != null || searchResults == null || (searchResults != null && searchResults.isEmpty())) {
	        		String dialogMsg = null;
	        		if (error != null) {
		            	dialogMsg = error.getMessage();
		            }
		            else {
		            	dialogMsg = getResources().getString(R.string.search_no_result);
		            }
	        		
	        		// Cleared after its message is taken, so the next run of this branch does not
	        		// show the same error again.
	        		error = null;
	        		
	        		AlertDialog.Builder alertBox = new AlertDialog.Builder(SearchActivity.this);
					alertBox.setMessage(dialogMsg).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
		            {
		                    @Override
		                    public void onClick (DialogInterface dialog, int id)
		                    {
		                            dialog.dismiss();
		                    }
		            });
	            	AlertDialog alert2 = alertBox.create();
	            	
	            	// An alert shown for an activity that is finishing can fail; BadTokenException
	            	// is also caught below for a window that is already gone.
	            	if (!isFinishing())
	            		alert2.show();
	        	}
	        	else if (searchResults != null){
					SearchActivity.this.filterRows(exchangeCode);
				}
        	} catch(WindowManager.BadTokenException e) {
        		e.printStackTrace();
        	} catch(Exception err) {
        		err.printStackTrace();
        	}
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	
        	try {
	        	//Removes contents of Table Layout
				if(resultTable == null){
					resultTable = (TableLayout)findViewById(R.id.searchTable);
				}
	
	            resultTable.removeAllViews();
	
	            //Show progress dialog.
				if (progressDialog != null) {
	        		if (progressDialog.isShowing())
	        			progressDialog.dismiss();
	
	        		progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
	        		if (!isFinishing())
	        			progressDialog.show();
	        	}
        	} catch(Exception err) {
        		err.printStackTrace();
        	}
        }
    }

    /**
     * Created with no Looper argument, it binds to the thread that builds the activity, so this
     * code runs there even though onResult may be called elsewhere.
     */
    final Handler messageHandler = new Handler()
	{
    	@SuppressWarnings("unchecked")
    	@Override
        public void handleMessage (Message msg)
        {
            List <String>message = (List <String>)msg.obj;
            // Lists with three or fewer entries are ignored. Index 2 holds the session status,
            // where "0" means the session continues. Any other value closes the menu, stops
            // polling, shuts down workers and shows index 1 as the expiry message.
            if (message != null && message.size() > 2){
            	String sessionStatus = message.get(2);
            	if (!sessionStatus.equals("0")) {
            		if (menuManager.isShowing())
						menuManager.dismiss();
                    
            		if (quoteSession != null) {
                    	quoteSession.stop();
            		}
                    
            		ReferenceData.shutdownWorkers();
            		
                    if (!isFinishing())
                    	showSessionExpiredDialog(message.get(1));
            	}	
            }
        }
	};
	
	 /**
	  * Each back press closes one layer: the menu first, then the exchange popup, and only then
	  * the activity. The key is always consumed.
	  */
	 @Override
     public boolean onKeyDown (int keyCode, KeyEvent event)
     {
             if (keyCode == KeyEvent.KEYCODE_BACK) {
                     if (idleTimer != null && !idleDialogShowing)
                     	idleTimer.resetTimeout();
                     
                     if (menuManager.isShowing()) {
                             menuManager.dismiss();
                     } else if (exchangeSelector.isShowing()) {
            	    	 exchangeSelector.dismiss();
                     } else {
                            finish();
                     }
                     return true;
             }
             return super.onKeyDown(keyCode, event);
     }

    /**
     * Polling is paused rather than stopped, so onResume can resume the same shared thread.
     */
    @Override
	protected void onPause() {

		try {
			super.onPause();
			
			if (menuManager.isShowing()) {
				menuManager.dismiss();
			}
			
			if (quoteSession != null) {
				quoteSession.pause();
			}

		} catch (Exception e) {
			 e.printStackTrace();
		}

	}

	/**
	 * Re-attaches the screen each time it returns. It restores the idle timer, connects to or
	 * creates the polling thread, brings up the keyboard, rebinds the search button, restyles rows
	 * and rebuilds the exchange choices. Any exception here finishes the activity.
	 */
	@Override
	public void onResume() {

		try {
			super.onResume();
			appContext = this;
			
			if (idleTimer != null && idleTimer.isPaused()){
				idleTimer.unpause(false);
			}
			
			// Clear all saved exchange type.
			BrokerConfig.saveExchange(this, prefs, null);
			BrokerConfig.isPriceVisible = true;
			
			// When the application holds no polling thread, a new one is built from the stored
			// USER_NAME and ATP_USER_PARAM, started and stored back so other screens share it.
			// This is skipped while logging out.
			StockApplication app = ((StockApplication) getApplication());
			quoteSession = app.getRefreshThread();
			if (quoteSession == null) {
				if (BrokerConfig.loggingOut) {
					finish();
				}
				else {
					quoteSession = new PollingThread(prefs.getString("USER_NAME", ""),
											prefs.getString("ATP_USER_PARAM", ""));
					
					if(BrokerConfig.tradeOptions.isAesEncryption()) 
						quoteSession.setUserParamBytes(BrokerConfig.encryptionKey);
					
					quoteSession.start();
					
					((StockApplication) getApplication()).setRefreshThread(quoteSession);
				}
			} else if (quoteSession.isPaused()) {
				quoteSession.setListener(this);
				quoteSession.resume();
			}
			
			// Set on every path, including a thread that was already running, so results from the
			// shared thread come to this activity.
			quoteSession.setListener(this);
			
			searchField.requestFocus();
			
			// Brings up the virtual keyboard by default
			searchField.postDelayed(new Runnable() {

			    @Override
			    public void run() {

			        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			        imm.showSoftInput(searchField, 0);                        
			    }
			}, 200); 
			
			// Bound again on each resume; setting a click listener replaces the one set before.
			searchButton.setOnClickListener(new ImageButton.OnClickListener()
	        {
	                @Override
	                public void onClick (View v)
	                {
	                	if (idleTimer != null && !idleDialogShowing)
        					idleTimer.resetTimeout();
	                	
	                	startSearch();
	                	
	                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	                }
	        });
	        
	        resultTable = (TableLayout)findViewById(R.id.searchTable);
	        
	    	// Rows that are still in the table when the screen returns get the selector background
	    	// again.
	    	for (int i = 0; i < resultTable.getChildCount(); i++) {
				TableRow row = (TableRow) resultTable.getChildAt(i);
				LinearLayout linearLayout = (LinearLayout) row.findViewById(R.id.rowLayout);
				
				int j = (i+1) % 2;
				
				linearLayout.setBackgroundResource(R.drawable.selector_table_row);
			}
	    	
	    	// The first entry is the "all" choice with no image. One entry follows per pending id:
	    	// its code comes from getPendingNames at the same index, its name from getAliases
	    	// keyed by that id, and its flag from getFlagResources, or null when there is none.
	    	List <Map <String, Object>> exchangMaps = new ArrayList <Map <String, Object>> ();
	    	
	    	try {
				Map <String, Object> item = new HashMap <String, Object>();
				item.put("PARAM_STR_TRD_EXCHG_CODE", allTypeKey);
				item.put("PARAM_STR_EXCHG_NAME", getResources().getString(R.string.all_exchange_type_label));
				item.put("PARAM_INT_EXCHG_IMAGE_ID", null);	
				
				exchangMaps.add(item);
				
				Map <String, Integer> flags = ReferenceData.getFlagResources();
				List <String> ids = ReferenceData.getPendingIds();
				
				for (int i = 0; i < ids.size(); i++) {
					String exchangCode = (String) ReferenceData.getPendingNames().get(i);
					String exchangeId = ids.get(i);
					String exchangeName = (String) ReferenceData.getAliases().get(exchangeId);
					
					item = new HashMap <String, Object>();
					item.put("PARAM_STR_TRD_EXCHG_CODE", exchangCode);
					item.put("PARAM_STR_EXCHG_NAME", exchangeName);
					item.put("PARAM_INT_EXCHG_IMAGE_ID", flags.get(exchangeId) == null? null:flags.get(exchangeId));
					
					exchangMaps.add(item);
				}
				exchangeSelector.setExchangeMaps(exchangMaps);
	    	    exchangeSelector.setExchanges(app.getTickerList());
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
		    // Only on the first resume, or after a null selection, is the "all" entry chosen.
		    // Later resumes keep the exchange the user picked.
		    if(selectedExchange == null) {
	    		Map <String, Object> allExchange = null;
	    		for(Map <String, Object> item : exchangeSelector.getExchangeMaps()) {
	    			String exchangCode = String.valueOf(item.get("PARAM_STR_TRD_EXCHG_CODE"));
	    			if(exchangCode.equalsIgnoreCase(allTypeKey)) {
	    				allExchange = item;
	    				break;
	    			}
	    		}	    		    		
	    		selectedExchange = allExchange;
	    	}
    	
	    	exchangeButton.setText(String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME")));
	    	// Sets exchangeCode, which SearchTask needs before it builds the request.
	    	exchangeCode = String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"));

		} catch (Exception err) {
			err.printStackTrace();
			finish();
		}
	}

	/**
	 * Hands the polling result to messageHandler, so the session check and any dialog run on the
	 * handler's thread.
	 */
	@Override
	public void onResult(List<String> result) {
        Message message =messageHandler.obtainMessage();
        message.obj =result;
        messageHandler.sendMessage(message);
    }

	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==SearchActivity onLocaleChange listener fired");
		// The activity is recreated so its views and strings load again under the new locale.
		recreate();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		// Removing the listener stops LocaleManager from calling back into a destroyed activity.
		if(localeManager!=null)
			localeManager.removeListener(this);
	}
}
