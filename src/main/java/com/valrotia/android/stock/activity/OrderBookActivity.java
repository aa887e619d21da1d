/*
 * Shows the current trading account's orders as a table of rows that can be sorted, filtered by
 * status, exchange and payment type, expanded in place, or opened in a detail screen. Each resume
 * starts a chain of background tasks. TradeLimitTask fetches the limit shown in the account header
 * and then starts StockRefreshTask, which loads orders into the shared ReferenceData.records list,
 * builds the table, and starts or resumes a TradeStatusThread whose pushed updates are merged into
 * that list on the main thread. When a date range has been picked, resume runs OrderHistoryTask
 * instead. Filter windows, sort headers and the account picker all re-run filterOrders over
 * ReferenceData.records and rebuild the table, while PollingThread results go through
 * sessionHandler, which can shut the worker threads down and show the session-expired dialog.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.TradeStatusThread;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.ExchangeListWindow;
import com.valrotia.android.stock.custom.OrderFilterWindow;
import com.valrotia.android.stock.custom.PaymentTypeFilterMenu;
import com.valrotia.android.stock.model.CategoryNode;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.StockDetail;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is the callback target for its three filter windows, both worker threads and the
 * locale manager, so selections and pushed data all land in this one instance's fields and are
 * rebuilt into the same table.
 */
public class OrderBookActivity extends CustomWindow implements OrderFilterWindow.OrderFilterSelectionListener, PortfolioThread.PortfolioListener, PaymentTypeFilterMenu.OnPaymentTypeSelectedListener, TradeStatusThread.TradeStatusListener, PollingThread.OnResultListener, ExchangeListWindow.ExchangeSelectionListener, LocaleManager.LocaleListener
{
	/**
	 * Set by any of the three tasks when a ServiceException is caught. Their onPostExecute then
	 * shows the session timeout dialog instead of data or an error. Nothing in this class sets it
	 * back to false, so once set, every later task in this instance ends in that dialog.
	 */
	private boolean sessionLost = false;
	private TextView clientNameLabel;
	private TextView accountNoLabel;
	private TextView headerLabel;
	/**
	 * One flag per row index of the filtered table, recording which rows the user expanded so that
	 * state survives table rebuilds. The field is static and so outlives a single activity
	 * instance. StockRefreshTask reallocates it to the size of ReferenceData.records, which
	 * collapses everything. Every read and write first checks the index against its length, so
	 * rows past its end start collapsed.
	 */
	private static boolean[] expandedRows;
	/**
	 * Row layout whose price was last tapped, kept so onResume can collapse it after returning
	 * from the detail screen.
	 */
	private LinearLayout expandedRow;
	/**
	 * Position in orders of that same row, read back from the row id when its price is tapped.
	 */
	private int expandedIndex;
	private TradeStatusThread refreshThread;
	private PollingThread loginThread;
	private List<String> paymentTypes;
	/**
	 * Set true before a filter or update rebuild and cleared at the end of buildOrderTable and in
	 * onResume. While it is true, onTradeStatus drops pushed updates instead of posting them.
	 */
	boolean refreshing;
	private CompanyProfile currentAccount;
	private String userParam;
	private String senderCode;
	private ProgressDialog progressDialog;
	/**
	 * Retry counter shared by every network retry loop in this class. Each loop sets it back to
	 * zero when done, and OrderHistoryTask also zeroes it before it starts.
	 */
	private int retryCount = 0;
	private AlertDialog alertDialog;
	private Button filterButton;
	private List<String> filterLabels;
	private OrderFilterWindow filterDialog;
    private List<Button> changeButtons;
	/**
	 * Chooses what each row's change button shows: false shows the order quantity, true the B- or
	 * S- prefixed status text. refreshChangeButtons flips it for all rows at once.
	 */
	private boolean showOrderStatus;
	/*Payment Type Start*/
	private Button paymentTypeButton;
	private PaymentTypeFilterMenu paymentTypeDialog;
	/**
	 * Selected payment type filter. It is null when the application has no payment type codes, and
	 * both null and the all-payment-types label let every order through filterOrders.
	 */
	private String paymentType;
	/*Payment Type End*/
	
	/*Exchange Filter Start*/
	private Button exchangeTypeButton;
	private ExchangeListWindow exchangeDialog;
	private Map<String, Object> selectedExchange;
	/**
	 * Exchange code given to the synthetic all-exchanges entry. It is loaded from resources in
	 * onCreate and compared case-insensitively.
	 */
	private String allTypeKey = null;
	/**
	 * Code of the exchange picked in the exchange window. It stays null until the first selection,
	 * and filterOrders treats null the same as the all-exchanges entry.
	 */
	private String exchangeCode;
	/*Exchange Filter End*/

	private int filterIndex = 0;
	private ImageButton orderHistoryButton;
	private TextView historyDetailsLabel;
	/**
	 * Range from the date picker, as yyyyMMdd strings, which is the pattern OrderHistoryTask
	 * converts from when labelling. Both are reset to null when the account changes.
	 */
	private String dateFrom;
	private String dateTo;

	private ImageView sortTimeArrow;

	private TextView nameHeaderLabel;
	private LinearLayout nameSortLayout;
	private TextView timeHeaderLabel;
	private LinearLayout timeSortLayout;
	/**
	 * Filtered, sorted subset of ReferenceData.records currently shown. Row ids index into this
	 * list, so it must be replaced together with a table rebuild or row taps open the wrong order.
	 */
	private List<StockDetail> orders;
	/**
	 * Lock taken around the incremental merge in StockRefreshTask's background thread and around
	 * tradeRefreshHandler's merge on the main thread, so the two never interleave on
	 * ReferenceData.records.
	 */
	private static final Object recordsLock = new Object();
	private String refreshResultKey;
	/**
	 * Sort order used by sortOrders. Values 1 and 2 are the name-column orders, 3 and 4 the
	 * last-updated orders using the DateKeyAsc and DateKeyDesc comparators. The default of 4 gives
	 * the DateKeyDesc order on first load.
	 */
	private int sortMode = 4;
	/**
	 * True only when the date picker returned a non-empty start and end. onResume then loads
	 * history with OrderHistoryTask instead of the trade limit and live status chain.
	 */
	private boolean dateFilterActive = false;
	/**
	 * Set in onPause and cleared in onResume. While it is true, onTradeStatus does not post pushed
	 * updates to the table.
	 */
	private boolean paused;
	/**
	 * View made visible in onPause and hidden again in onResume.
	 */
	private View whiteBackground;

	// Button click listener
	View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every tap handler in this class calls resetTimeout on the idle timer first, unless
			// the idle dialog is already up, so user activity restarts the idle countdown before
			// the action runs.
			if (idleTimer != null && (idleDialogShowing == false))
				idleTimer.resetTimeout();
			
			toggleFilterDialog();
		}
};

/**
 * OnCreate
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	try {
		super.onCreate(savedInstanceState);

		// Registering with the locale manager is what lets onLocaleChanged recreate the screen in
		// a new language. onDestroy removes the listener again.
		if(BrokerConfig.tradeOptions.isEnableLocalization()){
			localeManager.addListener(this);
			loadLanguage();
		}
		
		setContentView(R.layout.order_book);
		
		titleText.setText(getResources().getString(R.string.orderbook_module_title));
		iconImage.setImageResource(BrokerConfig.tradeOptions.getOrdBookIconBgImg());
		progressDialog = new ProgressDialog(this);
		
		allTypeKey = getResources().getString(R.string.all_type_key);
		
		filterButton = (Button)findViewById(R.id.orderButton);
		
		// Dropping the shared records makes the first StockRefreshTask take its full-load path.
		// That path fetches with retries, removes duplicate tickets and looks up stock names,
		// rather than asking only for changes.
		if(ReferenceData.records != null){
			ReferenceData.records = null;
		}

		clientNameLabel = (TextView)findViewById(R.id.clientNameLabel);
		clientNameLabel.setText("-");
		
		accountNoLabel = (TextView)findViewById(R.id.accountNoLabel);
		accountNoLabel.setText("-");
		
		filterDialog = new OrderFilterWindow(this, this, getLayoutInflater());
		
		// The position of each label becomes filterIndex. filterOrders uses that value as an index
		// into ReferenceData.initCodeGroups(), treats 0 as no status check and 2 as the filled
		// case, so the label order here must match those groups.
		filterLabels = new ArrayList<String>();
        filterLabels.add(getResources().getString(R.string.orderbook_filter_all));
        filterLabels.add(getResources().getString(R.string.orderbook_filter_open));
        filterLabels.add(getResources().getString(R.string.orderbook_filter_filled));
        filterLabels.add(getResources().getString(R.string.orderbook_filter_active));
        filterLabels.add(getResources().getString(R.string.orderbook_filter_inactive));
        
		try{
			filterDialog.setFilters(filterLabels);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		filterButton.setOnClickListener(filterClickListener);
		
		// One alert dialog is reused for every error. OrderHistoryTask and StockRefreshTask later
		// replace its button with one that also finishes the activity, and onResume skips its
		// whole reload while this dialog is showing.
		alertDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).create();
		
		/*Exchange Filter Start*/
		exchangeTypeButton = (Button)findViewById(R.id.btnExchangeType);
		
		// The window closes itself on selection, and onSelectionChanged then applies the exchange
		// filter.
		exchangeDialog = new ExchangeListWindow(this, this, getLayoutInflater(), null); 
		exchangeDialog.setDismissOnSelect(true);
		
		exchangeTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	if(idleTimer != null && (idleDialogShowing == false))
    	        	idleTimer.resetTimeout();
            	toggleExchangeDialog();
            }
        });

		/*Exchange Filter End*/
		
		/*Payment Type Start*/
		paymentTypeButton = (Button)findViewById(R.id.btnPaymentType);
		
		// Payment type filtering is offered only when the application has payment type codes.
		// Otherwise the button is hidden and paymentType stays null, so filterOrders accepts every
		// payment type and populateExpandView hides the settlement row.
		paymentTypes = ((StockApplication)this.getApplication()).getCodeList();
		if(paymentTypes.size() > 0){
			paymentTypeButton.setVisibility(View.VISIBLE);
			paymentTypeDialog = new PaymentTypeFilterMenu(this, this, getLayoutInflater());
			try{
				paymentTypeDialog.setItems(paymentTypes);
			}catch(Exception e){
				e.printStackTrace();
			}
			paymentTypeButton.setOnClickListener(paymentTypeClickListener);
		}else{
			paymentType = null;
			paymentTypeButton.setVisibility(View.GONE);
		}
		/*Payment Type End*/
		

		}catch (Exception e) {
		e.printStackTrace();
	}
	// These lookups sit outside the try block, so the sort and history views are found even if
	// setup above throws. onResume attaches their click listeners.
	ImageView imgNameSort = (ImageView) findViewById(R.id.imgSortName);
	sortTimeArrow = (ImageView)findViewById(R.id.imgSortLastUpdated);
	nameSortLayout = (LinearLayout) findViewById(R.id.layoutName);
	timeSortLayout = (LinearLayout) findViewById(R.id.layoutLastUpdated);

	orderHistoryButton = (ImageButton)findViewById(R.id.imgBtnOrderHistory);
	historyDetailsLabel = (TextView)findViewById(R.id.txtOrderHistoryDetails);
	whiteBackground = findViewById(R.id.white_background);
	nameHeaderLabel = (TextView)findViewById(R.id.lblName);
	// When stock codes are shown instead of names, the name column heading switches to the code
	// title to match the row text.
	if(BrokerConfig.tradeOptions.isSetDefaultStockCode()) nameHeaderLabel.setText(getResources().getString(R.string.ord_title_code));
	timeHeaderLabel = (TextView)findViewById(R.id.lblLastUpdated);
	if(BrokerConfig.tradeOptions.getPrimaryExchg().equalsIgnoreCase("PH")) timeHeaderLabel.setText(getResources().getString(R.string.ord_title_time));
}

@Override
protected void onDestroy()
{
	super.onDestroy();

	if(localeManager != null){
		localeManager.removeListener(this);
	}
}


/**
 * Event Handler Exit Trade module
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	boolean handled = false;

	// Back first closes an open menu or exchange window. Only when neither is open does it stop
	// the trade status thread and clear it from the application, so the next visit creates a new
	// one, and then finish.
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
		
		if(idleTimer != null && (idleDialogShowing == false))
			idleTimer.resetTimeout();
		
		// The menu is checked before the exchange window, so one back press closes at most one of
		// them.
		if(menuManager.isShowing() == true){
			menuManager.dismiss();
		}else if (exchangeDialog.isShowing())
			exchangeDialog.dismiss();
		else{
			if(refreshThread != null){
				refreshThread.requestStop();
				refreshThread = null;
				((StockApplication)getApplication()).setSettings(null);
			}
				finish();
		}
		handled = true;
		break;
	}
	return (handled) ? handled : super.onKeyDown(keyCode, event);
}

/**
 * On Pause
 */
@Override
protected void onPause()
{
	// Shown before super.onPause, so the view becomes visible even if the rest of the pause work
	// throws.
	if(whiteBackground != null) {
		whiteBackground.setVisibility(View.VISIBLE);
	}
	try
	{
		super.onPause();	
		paused = true;

		// The menu is closed here so it does not stay open over the paused screen.
		if(menuManager.isShowing() == true){
			menuManager.dismiss();
		}

	    // Both threads are paused rather than stopped. onResume finds them again through the
	    // application and resumes them with this activity as listener.
	    if (refreshThread != null)
	    	refreshThread.pause();
	    
	    if (loginThread != null)
	    	loginThread.pause();
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * OnResume
 */
@Override
public void onResume()
{
	if(whiteBackground != null) {
		whiteBackground.setVisibility(View.GONE);
	}
	ReferenceData.debugLog("tradeDebug==OrderBookActivity, onResume()");
	try {
		super.onResume();
		paused = false;

		// While an error alert is still showing, the whole reload is skipped so the user can read
		// it. Its OK button on task errors finishes the activity in any case.
		if(!alertDialog.isShowing()){
		
		// This instance is stored as the application context for the idle timer handling in the
		// base class.
		appContext = OrderBookActivity.this;
		
		if (idleTimer != null && idleTimer.isPaused())
			idleTimer.unpause(false);
		
		// The polling thread is held by the application so it outlives this activity. A missing
		// one is recreated from the saved user name and parameter and started, unless a logout is
		// in progress, in which case the screen closes instead.
		loginThread = ((StockApplication)getApplication()).getRefreshThread();

		ReferenceData.debugLog("onresume(), loginThread state:"+(loginThread != null ? loginThread.getState() : null));
		
		if (loginThread == null)
		{
			if (BrokerConfig.loggingOut)
			{
				finish();
			}
			else
			{
				loginThread = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
				
				// With AES enabled, the thread gets the encryption key instead of relying only on
				// the plain parameter from prefs.
				if(BrokerConfig.tradeOptions.isAesEncryption())
					loginThread.setUserParamBytes(BrokerConfig.encryptionKey);
				
				loginThread.start();
				((StockApplication)getApplication()).setRefreshThread(loginThread);
			}
		}
		else if (loginThread.isPaused())
		{
			// The listener is switched to this instance before polling resumes, so results go here
			// rather than to a destroyed activity. The line below sets it again for a thread that
			// was already running.
			loginThread.setListener(this);
			loginThread.resumePolling();
		}
		
		loginThread.setListener(this);
		
		// A live refresh and a history view exclude each other. With no date range, TradeLimitTask
		// starts the chain that reloads live orders and the history label is hidden; otherwise
		// OrderHistoryTask loads the chosen range.
		if (!dateFilterActive) {
			refreshThread = ((StockApplication)getApplication()).getSettings();
			if (refreshThread != null) {
				// Only a paused thread is resumed here. A thread that is still running keeps its
				// listener until StockRefreshTask sets it again.
				if (refreshThread.isPaused()) {
					refreshThread.setListener(this);
					refreshThread.resumeRequest();
				}
			}
		
			// The chain is not started once the idle timer has timed out, so an idle session does
			// not trigger new network calls.
			if (idleTimer == null || (idleTimer != null && (! idleTimer.isTimedOut()))) {
				new TradeLimitTask().execute();
			}
			historyDetailsLabel.setVisibility(View.GONE);
		} else {
			new OrderHistoryTask().execute();
		}

		// Collapses the row that was last opened in the detail screen. Its layout holds the order
		// view at child 0 and, when expanded, the expanded view at child 1, so removing child 1
		// collapses it.
		if (expandedRow != null && orders != null && orders.size() > expandedIndex) {
			StockDetail order = orders.get(expandedIndex);
			if(order.isExpanded())
			{
				if (expandedRow.getChildCount() != 1)
					expandedRow.removeViewAt(1);

				order.setExpanded(false);
			}
		}
		
		refreshing = false;
		
		List<CompanyProfile> accounts = ((StockApplication)getApplication()).getStockList();
		ImageView detailViewImage = (ImageView)findViewById(R.id.detailViewImage);
		// The account picker icon is hidden when there is at most one account, as there is nothing
		// to switch to.
		if (accounts.size() <= 1)
			detailViewImage.setVisibility(View.GONE);
		detailViewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(idleTimer != null && (idleDialogShowing == false))
    				idleTimer.resetTimeout();
				if(menuManager.isShowing() == true){
					menuManager.dismiss();
				}
				Intent intent = new Intent();
			    // The current account's getIndustry value is passed as ACCOUNT_NO. Request code 1
			    // marks the picker result in onActivityResult.
			    intent.putExtra("ACCOUNT_NO", currentAccount.getIndustry());
			    intent.putExtra("FILTER_BY_EXCHG", false);
			    intent.setClass(OrderBookActivity.this, SelectAccountActivity.class);
			    startActivityForResult(intent, 1);
			}
		}
		);
		
		try {
			// The exchange list is rebuilt on each resume. The all-exchanges entry keyed by
			// allTypeKey comes first, then one entry per ReferenceData pending id, using the
			// pending name at the same position as the code, the alias keyed by that id as display
			// name, and the id's flag image when it has one.
			List<Map<String, Object>> exchangeMaps = new ArrayList<Map<String, Object>>();
			Map<String, Object> exchangeMap = null;
			
			exchangeMap = new HashMap<String, Object>();
			exchangeMap.put("PARAM_STR_TRD_EXCHG_CODE", allTypeKey);
			exchangeMap.put("PARAM_STR_EXCHG_NAME", getResources().getString(R.string.all_exchange_type_label));
			exchangeMap.put("PARAM_INT_EXCHG_IMAGE_ID", null);
			exchangeMaps.add(exchangeMap);
			
			Map<String, Integer> flagResources = ReferenceData.getFlagResources();
			List<String> pendingIds = ReferenceData.getPendingIds();
			
			String strExchangeCode = null;
			String strExchangeName = null;
			String strMktCode = null;
			for (int i = 0; i < pendingIds.size(); i++) {
				strExchangeCode = (String) ReferenceData.getPendingNames().get(i);
				strMktCode = pendingIds.get(i);
				strExchangeName = (String) ReferenceData.getAliases().get(strMktCode);

				exchangeMap = new HashMap<String, Object>();
				exchangeMap.put("PARAM_STR_TRD_EXCHG_CODE", strExchangeCode);
				exchangeMap.put("PARAM_STR_EXCHG_NAME", strExchangeName);
				exchangeMap.put("PARAM_INT_EXCHG_IMAGE_ID", flagResources.get(strMktCode)==null? null : flagResources.get(strMktCode));
				exchangeMaps.add(exchangeMap);

			}
			
			exchangeDialog.setExchangeMaps(exchangeMaps);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// On the first resume the selection defaults to the all-exchanges entry, whose label then
		// becomes the button text.
		if(selectedExchange == null){
			for(Map<String, Object> exchangeMap : exchangeDialog.getExchangeMaps()){
				if(String.valueOf(exchangeMap.get("PARAM_STR_TRD_EXCHG_CODE")).equalsIgnoreCase(allTypeKey)){
					selectedExchange = exchangeMap;
					break;
				}
			}
		}
		exchangeTypeButton.setText(String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME")));
		
	 }
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	// Each sort header re-sorts ReferenceData.records in place, then re-filters and rebuilds the
	// table. Tapping the name column goes 1, 2, 1 and so on, and tapping time toggles between 4
	// and 3. The time arrow is visible only while sorting by time.
	nameSortLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sortMode == 1) {
				sortMode = 2;
			} else {
				sortMode = 1;
			}
			sortTimeArrow.setVisibility(View.INVISIBLE);
			List<StockDetail> records = ReferenceData.records;
			if (records != null)
				sortOrders(records);
			ReferenceData.records = records;
			orders = filterOrders(records, filterIndex, exchangeCode, paymentType);
			buildOrderTable(orders);
		}
	});
	
	timeSortLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sortMode == 4) {
				sortMode = 3;
			} else {
				sortMode = 4;
			}
			sortTimeArrow.setVisibility(View.VISIBLE);
			List<StockDetail> records = ReferenceData.records;
			if (records != null)
				sortOrders(records);
			ReferenceData.records = records;
			orders = filterOrders(records, filterIndex, exchangeCode, paymentType);
			buildOrderTable(orders);
		}
	});
	
	// Request code 4 marks the date picker result in onActivityResult, where the chosen range is
	// stored before onResume runs.
	orderHistoryButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(OrderBookActivity.this, OrderHistoryDatePickerActivity.class);
			startActivityForResult(intent, 4);
		}
	});
}

@Override
protected void onLayoutReady() {
	// Any status filter window still open when the layout becomes ready is closed.
	if (filterDialog.isShowing())
		filterDialog.dismiss();
}

private List<StockDetail> sortOrders(List<StockDetail> orders) {
	ReferenceData.debugLog("tradeDebug==OrderBookActivity, SortOrders()");
	// The list is sorted in place with the comparator for sortMode and the same list is returned,
	// so callers usually assign it back to ReferenceData.records. Name sorting uses the stock-code
	// comparators when codes are displayed, to match the row text. Any other mode leaves the order
	// unchanged.
	switch (sortMode)
	{
		case 1:
			if(BrokerConfig.tradeOptions.isSetDefaultStockCode()) 
				Collections.sort(orders, new StockDetail.UrlAscComparator());
			else
				Collections.sort(orders, new StockDetail.ImageComparator());
			break;
    	case 2:
    		if(BrokerConfig.tradeOptions.isSetDefaultStockCode())
				Collections.sort(orders, new StockDetail.UrlDescComparator());
			else
				Collections.sort(orders, new StockDetail.UrlDescComparator());
    		break;
    	case 3:
			Collections.sort(orders, new StockDetail.DateKeyAscComparator());
    		break;
    	case 4:
		Collections.sort(orders, new StockDetail.DateKeyDescComparator());
			break;
	}
	return orders;
}
/**
 * Construct the Order book table
 */
private void buildOrderTable(List<StockDetail> orders)
{
	ReferenceData.debugLog("tradeDebug==OrderBookActivity, constructTableView()");
	try
	{
		// Removes every row and collected change button, then re-adds one row per non-null order.
		TableLayout orderTable = (TableLayout)findViewById(R.id.orderTable);
		orderTable.removeAllViews();
		changeButtons.clear();
		// The running index counts only the rows actually added and becomes each row's id, which
		// the click handlers use to look the order up in orders.
		int i = 0;
		
		for(StockDetail order: orders)
		{
			if(order == null) {
				/* Skip null orders */
				continue;
			}
            addOrderRow(i++, order, orderTable);
        }
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}

	// Clearing the flag here re-opens onTradeStatus to pushed updates once the table matches
	// orders.
	refreshing = false;
}

private void addOrderRow(int index, final StockDetail order, TableLayout orderTable) {
	ReferenceData.debugLog("tradeDebug==OrderBookActivity, TableView()");

	final TableRow row = new TableRow(this);

	// The row id is the order's position in the table. Every click handler reads it back to find
	// the order in the orders field, which must therefore still be the list the table was built
	// from.
	row.setId(index);
	row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	row.setWeightSum(1.0f);

	View orderView = getLayoutInflater().inflate(R.layout.order_book_row, null);

	final LinearLayout rowLayout = (LinearLayout)orderView.findViewById(R.id.rowLayout);

	TextView nameLabel = (TextView)orderView.findViewById(R.id.nameLabel);
	if(BrokerConfig.tradeOptions.isSetDefaultStockCode()) nameLabel.setText(order.getSymbol());
	else nameLabel.setText(order.getName());

	TextView tv2 = (TextView)orderView.findViewById(R.id.lastUpdatedLabel);
	// Last-updated text is formatted with the same fractional timestamp formatter that builds the
	// refresh request's TIME_STAMP.
	tv2.setText(StockFormatter.formatFractionalTimestamp(order.getLastUpdated()));

	// The exchange is whatever follows the last dot of the symbol, so 1234.KL gives KL. A symbol
	// without a dot yields the whole symbol, because lastIndexOf returns -1 and the substring
	// starts at 0.
	String exchange = order.getSymbol().substring(order.getSymbol().lastIndexOf(".")+1, order.getSymbol().length());

	final TextView priceLabel = (TextView)orderView.findViewById(R.id.priceLabel);
	// Market and market-to-limit orders with a zero price show a dash. JK and JKD prices are
	// formatted as integers, and all other exchanges use the market-specific price format.
	if( (order.getType().equalsIgnoreCase("Market") || order.getType().equalsIgnoreCase("MarketToLimit")) && order.getOrderPrice() == 0){
		priceLabel.setText("-");
	}else{
		if(exchange.equalsIgnoreCase("JK")||exchange.equalsIgnoreCase("JKD"))
			priceLabel.setText(StockFormatter.formatIntegerWithDefault(order.getOrderPrice(), null));
		else
			priceLabel.setText(StockFormatter.formatPriceByMarket(order.getOrderPrice(), null, exchange));
	}
	priceLabel.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(idleTimer != null && (idleDialogShowing == false))
				idleTimer.resetTimeout();
			// The tapped row is remembered so onResume can collapse it after returning from
			// OrderDetailActivity.
			expandedRow = rowLayout;
			expandedIndex = row.getId();
			int index = row.getId();

			// The size check guards against orders having been replaced by a shorter list since
			// this row was built.
			if ((orders != null) && (orders.size() > index)) {
				StockDetail order = orders.get(index);
				
				Map<String, String> orderDetails = new HashMap<String, String>();
				List<String> orderDisplaySeq = new ArrayList<String>();
				
				// The detail map and display sequence are filled together, so the detail screen
				// can show labelled rows in this order. The raw fields below travel separately as
				// extras for use by the detail screen.
				populateOrderDetail(order, orderDetails, orderDisplaySeq);
	
				Intent intent = new Intent();
				intent.putExtra("SYMBOL_CODE", order.getSymbol());
				intent.putExtra("ORDER_DETAILS", HashMap.class.cast(orderDetails));
				intent.putExtra("ORDER_DISPLAY_SEQ", ArrayList.class.cast(orderDisplaySeq));
				intent.putExtra("ORDER_DETAIL_TYPE", 0);
				
				intent.putExtra("ORDER_NO", order.getOrderNo());
				intent.putExtra("ORDER_FIXED_NO", order.getFixedOrderNo());
				intent.putExtra("ORDER_PRICE", order.getOrderPrice());
				intent.putExtra("ORDER_QUANTITY", order.getQuantity());
				intent.putExtra("ORDER_MATCHED_QTY", order.getMatchedQuantity());
				intent.putExtra("ORDER_UNMATCH_QTY", order.getVolume());
				intent.putExtra("DISCLOSED_QUANTITY", order.getDisclosedQuantity());
				intent.putExtra("MINIMUM_QUANTITY", order.getMinimumQuantity());
				intent.putExtra("ORDER_STATUS", order.getStatusCode());
				intent.putExtra("PAYMENT_TYPE", order.getPaymentType());
				
				intent.putExtra("ORDER_VALIDITY", order.getValidity());
				intent.putExtra("ORDER_TYPE", order.getType());
				intent.putExtra("STOCK_CODE", order.getName());
				
				intent.putExtra("ORDER_STOPLIMIT", order.getStopLimitPrice());
				
				// The expiry is sent as dd-MM-yyyy, or as an empty string when the order has none.
				if(order.getExpiry() != null)
					intent.putExtra("GO_TO_DATE", StockFormatter.formatDateWithPattern(order.getExpiry(), "dd-MM-yyyy"));
				else
					intent.putExtra("GO_TO_DATE", "");
				
				intent.putExtra("PAYMENT_CURRENCY", order.getPaymentCurrency());
				
				intent.putExtra("LOT_SIZE", order.getLotSize());
				
				intent.putExtra("ORI_ACTION_TYPE", order.getAction());
				intent.putExtra("TRIGGER_PRICE_TYPE", order.getTriggerPriceType());
				intent.putExtra("TRIGGER_PRICE_DIRECTION", order.getTriggerDirection());

				intent.putExtra("TICKET_NO", order.getTicketNo());
				intent.setClass(OrderBookActivity.this, OrderDetailActivity.class);
				startActivity(intent);
			}
		}
	}
			);

	final Button chgButton = (Button)orderView.findViewById(R.id.changeButton);
		updateChangeButton(chgButton, order);

	// Buy orders get the green button and everything else red, unless reverse buy/sell colours are
	// configured, in which case the two are swapped.
	if(!BrokerConfig.tradeOptions.isReverseBuySellColor()){
		if (order.getAction().equalsIgnoreCase("Buy")) {
			chgButton.setBackgroundResource(R.drawable.buttonchg_grn70x28);
		}else{
			chgButton.setBackgroundResource(R.drawable.buttonchg_red70x28);
		}
	}else{
		if (order.getAction().equalsIgnoreCase("Buy")) {
			chgButton.setBackgroundResource(R.drawable.buttonchg_red70x28);
		}else{
			chgButton.setBackgroundResource(R.drawable.buttonchg_grn70x28);
		}
	}
	
		chgButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(idleTimer != null && (idleDialogShowing == false))
					idleTimer.resetTimeout();

					// Tapping any change button flips every row between quantity and status, not
					// just this one.
					refreshChangeButtons();
			}
		}
				);

	// Buttons are collected in row order so refreshChangeButtons can pair the i-th button with
	// orders.get(i).
	changeButtons.add(chgButton);

	row.addView(orderView);

	// The expanded view is built now but attached only when the row expands. Tapping it opens
	// details exactly as tapping the price does.
	final View rowExpandedView = getLayoutInflater().inflate(R.layout.order_expand_row, null);

	rowExpandedView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(idleTimer != null && (idleDialogShowing == false))
				idleTimer.resetTimeout();

			priceLabel.performClick();
		}
	});

	populateExpandView(rowExpandedView, order);

	// A row tap toggles expansion, either adding the expanded view as the row layout's second
	// child or removing child 1. The order's expanded flag and expandedRows are kept in step so
	// the state survives rebuilds.
	row.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(idleTimer != null && (idleDialogShowing == false))
				idleTimer.resetTimeout();
			
			StockDetail order = orders.get(row.getId());
			if(!order.isExpanded())
			{
				rowLayout.addView(rowExpandedView);

				if (row.getId() < expandedRows.length)
					expandedRows[row.getId()] = true;

				order.setExpanded(true);
			}
			else
			{
				if (rowLayout.getChildCount() != 1)
					rowLayout.removeViewAt(1);

				if (row.getId() < expandedRows.length)
					expandedRows[row.getId()] = false;

				order.setExpanded(false);
			}
		}
	}
			);

	// Restores the expansion of rows that were expanded before this rebuild, using expandedRows at
	// the same index.
	if ((index < expandedRows.length) && expandedRows[index]) {
		order.setExpanded(true);
		rowLayout.addView(rowExpandedView);
	}

	orderTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
}
	
	private void refreshChangeButtons()
	{
		// XOR with true flips the flag, and every collected button is then redrawn from the order
		// at the same index.
		showOrderStatus ^= true;
		int i = 0;
		for (Button changeButton : changeButtons) {
			updateChangeButton(changeButton, orders.get(i));
			i++;
		}
	}

// An order is kept only when it passes all three filters: status, exchange and payment type
private List<StockDetail> filterOrders(List<StockDetail> orders, int filterIndex, String exchangeCode, String paymentType){
	ReferenceData.debugLog("tradeDebug==OrderBookActivity, getFilteredTradeOrderList2(), strSelectedFilterOrderTypeIndex:"+filterIndex);
	boolean satisfyAllFilters = false;
	
	List<StockDetail> newOrderList = new ArrayList<StockDetail>();
	
	if (orders != null) {
		int satisfyCondition;
		for (StockDetail order : orders) {
			// Status codes for the chosen filter are the code group at filterIndex. Index 0 skips
			// the status check, so every order scores its first point.
			List<String> orderStatusList = (List<String>) ReferenceData.initCodeGroups().get(filterIndex);

            // Each order scores one point per passing check: status, exchange, payment. For
            // example, with filterIndex 1, an order whose status code is in group 1 scores 1, an
            // unselected exchange adds 1, and a null payment type adds 1, giving 3 so the order is
            // kept.
            if (filterIndex != 0) {
				 if (orderStatusList.contains(order.getStatusCode())) {
					 ReferenceData.debugLog("tradeDebug==contains orderStatusCode:"+order.getStatusCode());
					 satisfyCondition = 1;
				 }else if (filterIndex == 2) {
					/* filter by filled order status */
					ReferenceData.debugLog("debug==filter by filled.. checking for cancelled and expired orders.");	
					// Besides the codes in its group, the filled filter also keeps orders with
					// status C or 4 that have some matched quantity. For example, a status C order
					// with 100 matched shows under filled, but one with 0 matched does not.
					if((order.getStatusCode().equals("C") || order.getStatusCode().equals("4")) && order.getMatchedQuantity() > 0L){
						satisfyCondition = 1;
					}else{
						satisfyCondition = 0;
					}
				 }else{
					 satisfyCondition = 0;
				 }
            }else{
           	 satisfyCondition = 1;
            }
            
            ReferenceData.debugLog("tradeDebug==condition after check1:"+satisfyCondition);

            // The selected code is compared with the symbol's suffix after the last dot, dropping
            // a trailing D from suffixes longer than one character, so JKD matches a JK selection.
            // No selection or the all-exchanges entry always passes.
            if (this.exchangeCode != null && !this.exchangeCode.equalsIgnoreCase(allTypeKey)) {
				String strOrderExchangeCode = order.getSymbol().substring(order.getSymbol().lastIndexOf(".")+1, order.getSymbol().length());
				if(strOrderExchangeCode.length() > 1 && strOrderExchangeCode.toUpperCase().endsWith("D")){ 
					strOrderExchangeCode = strOrderExchangeCode.substring(0, strOrderExchangeCode.length()-1);//Remove 'D' from exchanges ending with 'D'
				}
	            if (this.exchangeCode.equalsIgnoreCase(strOrderExchangeCode)) {
	                satisfyCondition += 1;
	            }
            }else{
            	satisfyCondition += 1;
            }
            ReferenceData.debugLog("tradeDebug==condition after check2:"+satisfyCondition);
            
            // A payment point is given for a null filter, the all-payment-types label, or a
            // case-insensitive match with the order's payment type.
            if (paymentType == null || paymentType.equalsIgnoreCase(getResources().getString(R.string.all_pymt_type_label)) || paymentType.equalsIgnoreCase(order.getPaymentType())) {
           	 satisfyCondition += 1;
            }
            
            ReferenceData.debugLog("tradeDebug==condition after check3:"+satisfyCondition);
            
    		// Only a total of 3 keeps the order. For example, status 1 plus exchange 1 plus
    		// payment 0 gives 2, so the order is dropped. The flag is reset below for the next
    		// order.
    		if(satisfyCondition == 3){
    			satisfyAllFilters = true;
    		}

    		if (satisfyAllFilters) {
    			newOrderList.add(order);
    		}
            satisfyAllFilters = false;
        }
	}
	return newOrderList;
}	



private void toggleFilterDialog() {
	// A first tap opens the status window below the container with the current index marked,
	// closing any menu first. A second tap closes it.
	if (filterDialog.isShowing())
		filterDialog.dismiss();
	else {
		if(menuManager.isShowing() == true){
			menuManager.dismiss();
		}
		filterDialog.show(findViewById(R.id.RelativeLayoutContainer), filterIndex); // show menu in location below the found view.
	}
}

View.OnClickListener paymentTypeClickListener = new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
		   if(idleTimer != null && (idleDialogShowing == false))
	        	idleTimer.resetTimeout();
		   
		   togglePaymentTypeDialog();
		}
	};

private void togglePaymentTypeDialog() {
	// Works like the status window toggle, opening the payment window with the current payment
	// type marked.
	if (paymentTypeDialog.isShowing())
		paymentTypeDialog.dismiss();
	else {
		if(menuManager.isShowing() == true){
			menuManager.dismiss();
		}
		paymentTypeDialog.show(findViewById(R.id.RelativeLayoutContainer), paymentType); // show menu in location below the found view.
	}
}

private String getStockName(String symbolCode) {
	try {
		String[] queryString = new String[1];

		queryString[0] = symbolCode;

		// One quote is requested for one symbol, with up to maxRetries extra tries while the
		// response is null. The parsed quote's code is returned, or null when every try fails or
		// parsing throws. It runs on StockRefreshTask's background thread once per order on a full
		// load.
		String responseStr = QcHttpConnectUtil.getImageQuote(queryString, 3);

		while (retryCount < BrokerConfig.maxRetries && responseStr == null) {
			retryCount++;
			responseStr = QcHttpConnectUtil.getImageQuote(queryString, 3);
		}

		retryCount = 0;
		if (responseStr == null) {
			throw new Exception("ERROR_1034-Fail To Get Stock Details.\nPlease try again.\nThanks.");
		}
		return StockFeedParser.parseSingleQuote(responseStr).getCode();
	}
	catch (Exception e) {
		e.printStackTrace();
	}

	return null;
}
	
	private class TradeLimitTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * The first step of the live load. On success it fills the account header and starts
		 * StockRefreshTask; on failure it shows the shared alert or the session timeout dialog.
		 */
		Exception lastError = null;

		/**
		 * Initialize the progress bar before starting the updates call
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			try {
			
				// The progress dialog is shown only if the activity is not finishing and it is not
				// already up. StockRefreshTask dismisses it at the end of the chain.
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing() && !progressDialog.isShowing())
					progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The task is executed in a thread
		@Override
		protected String doInBackground(Void... params)
		{
			String responseStr = null;
			Map<String, Object> requestMap = new HashMap<String, Object>();

			// Credentials and the current account are stored in activity fields here.
			// OrderHistoryTask and StockRefreshTask then reuse whatever the last TradeLimitTask
			// stored.
			userParam = prefs.getString("ATP_USER_PARAM", null);
			senderCode = prefs.getString("SENDER_CODE", null);
			
			StockApplication StockApplication = (StockApplication)getApplication();
			
			// BrokerConfig.currentAccount takes priority over the application's current stock.
			// When it is null, it is filled from the application so the two agree.
			currentAccount = BrokerConfig.currentAccount;
			if(currentAccount == null){
				currentAccount = StockApplication.getCurrentStock();
				BrokerConfig.currentAccount = currentAccount;
			}
			
			// With AES enabled, the key is sent as USERPARAMINBYTE in place of the plain
			// USERPARAM. The other two tasks follow the same rule.
			if(BrokerConfig.tradeOptions.isAesEncryption())
				requestMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);				
			else
				requestMap.put("USERPARAM", userParam);
			
			requestMap.put("SENDER_CODE", senderCode);
			
			requestMap.put("ACCOUNT_NO", currentAccount.getIndustry());
			requestMap.put("CLIENT_CODE", currentAccount.getCompanyName());
			requestMap.put("BROKER_CODE", currentAccount.getWebsite());
			requestMap.put("BRANCH_CODE", currentAccount.getPhone());
			requestMap.put("EXCHANGE_CODE", currentAccount.getRegion());//for multi-exchange
			// Accounts of type B also send payment type CUT, with the session token as payment
			// currency.
			if(currentAccount.getAccountType().equalsIgnoreCase("B"))
			{
				requestMap.put("PAYMENT_TYPE", "CUT");
				requestMap.put("PAYMENT_CURRENCY", BrokerConfig.getSessionToken());
			}
		
			try	{
				responseStr = AtpConnectUtil.tradeClientLimit(requestMap);
				// Both indexes are zeroed before the call and read afterwards to choose the
				// message. The 9983 connection message is used when maxPriceIndex has reached
				// maxRetries, otherwise the 9982 session message when minPriceIndex has, otherwise
				// 1014.
				BrokerConfig.maxPriceIndex = 0;
				BrokerConfig.minPriceIndex = 0;
				
				while (retryCount < BrokerConfig.maxRetries && responseStr == null) {
					retryCount++;
					responseStr = AtpConnectUtil.tradeClientLimit(requestMap);
				}
				retryCount = 0;
			
				if(responseStr == null){
					if (BrokerConfig.maxPriceIndex >= BrokerConfig.maxRetries) {
						throw new Exception("Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks. (9983)");
					}else if(BrokerConfig.minPriceIndex >= BrokerConfig.maxRetries) {
						throw new Exception("ERROR_9982-Sorry. We have lost your session, please try to login again");
					}else{
						throw new Exception("ERROR_1014-Fail To Get Trade Limit.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
					}
				}
			}
			
			catch (ServiceException e) {
				e.printStackTrace();
				sessionLost = true;
				if (LoginActivity.quoteThread != null) {
					LoginActivity.quoteThread.requestStop();
				}
				if (LoginActivity.priceThread != null) {
					LoginActivity.priceThread.requestStop();
				}
			}
			catch (Exception e)
			{
				lastError = e;
			}

			return responseStr;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			super.onPostExecute(result);
			
			try 
			{
				if (sessionLost)
				{
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
					// The session timeout dialog replaces every other result once the session is
					// marked lost.
					showSessionTimeoutDialog();
				}			
				else if(result == null || lastError != null)
				{
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					// The 9982 text is compared verbatim, so prepareErrorDialog is told the
					// session is invalid only for that exact message.
					boolean sessionInvalid = "ERROR_9982-Sorry. We have lost your session, please try to login again".equalsIgnoreCase(lastError.getMessage());
					prepareErrorDialog(alertDialog, lastError.getMessage(), sessionInvalid);
					if (!isFinishing()) {
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.show();
					}
					lastError = null;
				}
				else
				{					
					// Creates the list of change buttons that buildOrderTable clears and fills.
					changeButtons = new ArrayList<Button>();
					// headerLabel is looked up here, and updateChangeButton later sets its text to
					// match the button mode.
					headerLabel = (TextView)findViewById(R.id.headerLabel);
	
					if (currentAccount != null)
					{
						// The header starts as the account's getPhone value, a dash, and its
						// getIndustry value.
						String labelText = currentAccount.getPhone() + " - " + currentAccount.getIndustry();
			    		
			        	// A limit is appended only for regions that N2nUtil.isKnownSymbol does not
			        	// accept. Single-limit mode parses one field and shows it with the session
			        	// token to two decimals. Credit mode parses the Trading Limit and Cash
			        	// entries and puts both on a second line.
			        	if(!N2nUtil.isKnownSymbol(currentAccount.getRegion())){
			        		
							if (!BrokerConfig.tradeOptions.isCreditLimitOrdBook()) {

								double tradeLimit = Double.parseDouble(StockResponseParser.parseFieldAtIndex(result));
								labelText = labelText + " (" + BrokerConfig.getSessionToken() + " " + StockFormatter.formatFineAmount(tradeLimit, "0.00") + ")";

							} else {

								Map<String, String> tradeLimits = new HashMap<String, String>();
								tradeLimits = StockResponseParser.parseTradingLimits(result);
								String tl = getResources().getString(R.string.trade_limit_trading_short) + ": " + BrokerConfig.getSessionToken() + " " + StockFormatter.formatAmountWithDefault(Double.parseDouble(tradeLimits.get("Trading Limit")), "0.00");
								String cb = getResources().getString(R.string.trade_limit_net_cash) + ": " + BrokerConfig.getSessionToken() + " " + StockFormatter.formatFineAmount(Double.parseDouble(tradeLimits.get("Cash")), "0.00");
								labelText = labelText + "\n(" + tl + ", " + cb + ")";
							}
			        	}
	
						accountNoLabel.setText(labelText);
	
						clientNameLabel.setText(currentAccount.getFullName());
					}
	
					// The order load starts only after the header has been filled, so the two
					// requests never overlap.
					new StockRefreshTask().execute(new View[0]);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	private class OrderHistoryTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Loads orders for the chosen date range in place of the live chain. On the background
		 * thread it replaces ReferenceData.records with the sorted result and filters it, then
		 * labels the range and builds the table.
		 */
		Exception lastError = null;

		/**
		 * Initialize the progress bar before starting the updates call
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The counter is zeroed before starting, in case an earlier loop ended by exception
			// before resetting it.
			retryCount = 0;
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			if (!isFinishing() && !progressDialog.isShowing())
				progressDialog.show();
		}

		// The task is executed in a thread
		@Override
		protected Void doInBackground(Void... params)
		{
			String responseStr = null;
			Map<String, Object> requestMap = new HashMap<String, Object>();

			if(BrokerConfig.tradeOptions.isAesEncryption())
				requestMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);				
			else
				requestMap.put("USERPARAM", userParam);

			requestMap.put("SENDER_CODE", senderCode);
			
			if (currentAccount != null)
			{
				requestMap.put("ACCOUNT_NO", currentAccount.getIndustry());
				requestMap.put("BRANCH_CODE", currentAccount.getPhone());
				requestMap.put("BROKER_CODE", currentAccount.getWebsite());
			}
			else {
				// Without a current account, the account number and branch are sent blank.
				requestMap.put("ACCOUNT_NO", "");
				requestMap.put("BRANCH_CODE", "");
			}

			// The exchange code is sent blank so history covers every exchange; exchange filtering
			// then happens locally in filterOrders.
			requestMap.put("EXCHANGE_CODE", "");
			requestMap.put("DATE_FROM", dateFrom);
			requestMap.put("DATE_TO", dateTo);
			
			try	{
				responseStr = AtpConnectUtil.getTradeHistory(requestMap);
				
				while (retryCount < BrokerConfig.maxRetries && responseStr == null) {
					retryCount++;
					responseStr = AtpConnectUtil.getTradeHistory(requestMap);	
				}
				retryCount = 0;
			
				if(responseStr == null){
					throw new Exception("ERROR_1046-Failed to Get Trade History.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}

				List<StockDetail> historyOrders = StockResponseParser.parseTradeList(responseStr);
				
				// The parsed list is sorted in place and stored as the shared records, then
				// filtered into orders before onPostExecute builds the table.
				ReferenceData.records = historyOrders;
				sortOrders(historyOrders);
				ReferenceData.records = historyOrders;
				
				orders = filterOrders(historyOrders, filterIndex, exchangeCode, paymentType);
			}
			catch (ServiceException e)
			{
				sessionLost = true;
				if (LoginActivity.quoteThread != null) {
					LoginActivity.quoteThread.requestStop();
				}
				if (LoginActivity.priceThread != null) {
					LoginActivity.priceThread.requestStop();
				}
				lastError = e;
			}
			catch (Exception e)
			{
				lastError = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			if(!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (sessionLost) {
				showSessionTimeoutDialog();
			}			
			else if (lastError != null){
				alertDialog.setMessage(lastError.getMessage());
				// OK now also finishes the activity, and the replaced button stays on the shared
				// dialog for any later error.
				alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				});

				if (!isFinishing()) {
					// An exception without a message shows no alert and only removes the progress
					// dialog.
					if (lastError.getMessage() != null)
					{
						alertDialog.show();
					}
					else if (progressDialog.isShowing())
						progressDialog.dismiss();
				}

				lastError = null;
			} else {
				// The range arrives as yyyyMMdd and is shown as dd-MMM-yyyy between the result
				// title and the to label.
				historyDetailsLabel.setText(getResources().getString(R.string.order_history_result_title) + ": " + StockFormatter.convertDateFormat(dateFrom, "yyyyMMdd", "dd-MMM-yyyy") + " " + getResources().getString(R.string.order_history_result_to) + " " + StockFormatter.convertDateFormat(dateTo, "yyyyMMdd", "dd-MMM-yyyy"));
				historyDetailsLabel.setVisibility(View.VISIBLE);
		
				// History rows are built without starting or resuming the trade status thread, so
				// no pushed updates arrive while a range is shown.
				buildOrderTable(orders);
			}

		}

	}

	private class StockRefreshTask extends AsyncTask<View, Void, String>
	{
		/**
		 * Loads live orders along one of three paths chosen by ReferenceData.records, then builds
		 * the table and starts or resumes the TradeStatusThread that pushes later changes.
		 */
		Exception lastError = null;

		@Override
		protected String doInBackground(View... views)
		{
			String responseStr = null;
			Map<String, Object> requestMap = new HashMap<String, Object>();

			// TIME_STAMP starts empty, and both full-load paths send it unchanged.
			requestMap.put("TIME_STAMP","");
			if(BrokerConfig.tradeOptions.isAesEncryption())
				requestMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);				
			else
				requestMap.put("USERPARAM", userParam);
			
			requestMap.put("SENDER_CODE", senderCode);
		
			if (currentAccount != null)
			{
				requestMap.put("ACCOUNT_NO", currentAccount.getIndustry());
				requestMap.put("BRANCH_CODE", currentAccount.getPhone());
				requestMap.put("BROKER_CODE", currentAccount.getWebsite());
			}
			else {
				requestMap.put("ACCOUNT_NO", "");
				requestMap.put("BRANCH_CODE", "");
			}

			try	{
				
				// Non-null records mean an earlier load. A non-empty list asks only for newer
				// changes. An empty one, left after records were cleared on an account or range
				// change, reloads everything. Neither of these paths retries a null response.
				if (ReferenceData.records != null) {
					if (ReferenceData.records.size() != 0) {
						// Ask only for orders updated after the newest timestamp already held
						long latestTimeStamp = 0;
						synchronized (recordsLock) {
						for (StockDetail stockDetail : ReferenceData.records) {
							// Each last-updated value has a dot, and the digits before and after
							// it are joined, so 123.45 becomes 12345. The largest joined value is
							// formatted back with formatFractionalTimestamp and sent as the
							// request timestamp.
							String[] dates = stockDetail.getLastUpdated().split("\\.");
							long orderLastUpdate = Long.parseLong(dates[0] + dates[1]);
							if (orderLastUpdate > latestTimeStamp)
								latestTimeStamp = orderLastUpdate;
						}
						}
						requestMap.put("TIME_STAMP", StockFormatter.formatFractionalTimestamp(Long.toString(latestTimeStamp)));
						List<StockDetail> updatedOrders = StockResponseParser.parseTradeList(AtpConnectUtil.fetchTradeStatus(requestMap));
						synchronized (recordsLock) {
						if (updatedOrders != null) {
							List<String> existingOrders = new ArrayList<String>();

							for (StockDetail stockDetail : ReferenceData.records) {
								// Existing ticket keys drop the first and last characters of the
								// ticket number, so a ticket XABCY is keyed as ABC, matching how
								// updateGlobalOrders keys the incoming orders.
								existingOrders.add(stockDetail.getTicketNo().substring(1, stockDetail.getTicketNo().length() - 1));
							}
							// The merge runs under recordsLock so tradeRefreshHandler cannot
							// change records while positions are matched.
							updateGlobalOrders(updatedOrders, existingOrders);
						}
						}
					} else {
						List<StockDetail> allOrders = StockResponseParser.parseTradeList(AtpConnectUtil.fetchTradeStatus(requestMap));
						
						ReferenceData.records = allOrders;
						sortOrders(allOrders);
						ReferenceData.records = allOrders;
					}
				
					synchronized (recordsLock) {
						orders = filterOrders(ReferenceData.records, filterIndex, exchangeCode, paymentType);
					}
					return refreshResultKey;
				}

				// Null records means the first load. The full list is fetched with retries,
				// sorted, reduced to one order per ticket, and given stock names.
				responseStr = AtpConnectUtil.fetchTradeStatus(requestMap);
			
				while (retryCount < BrokerConfig.maxRetries && responseStr == null) {
					retryCount++;
					responseStr = AtpConnectUtil.fetchTradeStatus(requestMap);
				}
				retryCount = 0;
				if (responseStr == null) {
					throw new Exception("ERROR_1024-Fail To Retrieve Trade Status.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
				
				List<StockDetail> allOrders = StockResponseParser.parseTradeList(responseStr);
				ReferenceData.records = allOrders;
				sortOrders(allOrders);
				ReferenceData.records = allOrders;
				
				// Keep only the first order for each ticket number
				List<String> existingOrders = new ArrayList<String>();
				List<StockDetail> newOrders = new ArrayList<StockDetail>();
				
				// Only the first order in sorted order is kept for each ticket number. For
				// example, tickets A, B, A in that order keep the first A and B. Index 0 is added
				// directly because no ticket has been seen yet.
				for (int index = 0; index < allOrders.size(); index++) {
					if (index == 0) {
						existingOrders.add(allOrders.get(0).getTicketNo());
						newOrders.add(allOrders.get(0));
					} else {
						if (!existingOrders.contains(allOrders.get(index).getTicketNo())) {
							existingOrders.add(allOrders.get(index).getTicketNo());
					    	newOrders.add(allOrders.get(index));
				    	}
				    }
				}

				ReferenceData.records = newOrders;
				if (newOrders != null) {
					for (StockDetail order : newOrders) {
						// Each order's name is replaced by the quote code from getStockName, one
						// network call per order. Orders whose lookup returns null keep their
						// parsed name.
						String stockName = getStockName(order.getSymbol());
						if (stockName != null)
							order.setName(stockName);
					}
				}
				
				orders = filterOrders(ReferenceData.records, filterIndex, exchangeCode, paymentType);
				return refreshResultKey;
			}
			catch (ServiceException e)
			{
				sessionLost = true;
				if (LoginActivity.quoteThread != null) {
					LoginActivity.quoteThread.requestStop();
				}
				if (LoginActivity.priceThread != null) {
					LoginActivity.priceThread.requestStop();
				}
				lastError = e;
			}
			catch (Exception e)
			{
				lastError = e;
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(final String result)
		{
			super.onPostExecute(result);

			try {
				
				if (progressDialog != null && progressDialog.isShowing())
				{
					// Dismissed before any branch, so none of the three outcomes leaves the
					// progress dialog up.
					progressDialog.dismiss();
				}
	
				if (sessionLost)
				{
					showSessionTimeoutDialog();
					return;
				}

				if (lastError != null)
				{
					alertDialog.setMessage(lastError.getMessage());
					alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							finish();
						}
					});
					if (!isFinishing()) {
						ReferenceData.debugLog("Debug: caught an exception");
						if (lastError.getMessage() != null)
						{
							alertDialog.show();
						}
						else if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}
					}
					lastError = null;
					return;
				}

				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			
				// Resizing to the record count resets every row to collapsed before the table is
				// built.
				expandedRows = new boolean[ReferenceData.records.size()];
				
				buildOrderTable(orders);
				
				// The refresh rate comes from prefs, defaulting to 5, and is passed only when a
				// new thread is created.
				final int refreshRate = prefs.getInt("REFRESH_RATE", 5);
				
				// The thread is kept by the application. It is created, started and stored once;
				// otherwise the existing one is resumed, and either way this activity becomes its
				// listener.
				refreshThread = ((StockApplication)getApplication()).getSettings();
				
				if (refreshThread == null) {
					refreshThread = new TradeStatusThread(userParam, refreshRate, currentAccount, senderCode);
					refreshThread.start();
					refreshThread.setAccount(currentAccount);
					refreshThread.setListener(OrderBookActivity.this);
					((StockApplication)getApplication()).setSettings(refreshThread);
				}
				else {
					refreshThread.resumeRequest();
					refreshThread.setListener(OrderBookActivity.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			ReferenceData.debugLog("tradeDebug==OrderBookActivity, stockRefresh()");
		}
	}
    
	@Override
	public void onPortfolio(List<StockQuote> result) {

		
	}

	public void updateChangeButton(Button changeButton, final StockDetail order) {
		if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1) {
			order.getLotSize();
		}
		
		// Status mode maps the status code through ReferenceData.getMarketCodes() and prefixes B-
		// for buy or S- for sell, leaving other actions unprefixed. Quantity mode formats the
		// order quantity with a dash as default. The column header follows the mode.
		if (showOrderStatus) {
			// Show order status
			String orderStatusText = (String) ReferenceData.getMarketCodes().get(order.getStatusCode());
			if (order.getAction().equalsIgnoreCase("Buy"))
				orderStatusText = "B-"+orderStatusText;
			else if (order.getAction().equalsIgnoreCase("Sell"))
				orderStatusText = "S-"+orderStatusText;
			
			changeButton.setText(orderStatusText);
			headerLabel.setText(getResources().getString(R.string.ord_title_order_status));
		}
		else {
			// Show quantity
			changeButton.setText(StockFormatter.formatVolumeByMarket(order.getQuantity(), "-"));
			headerLabel.setText(getResources().getString(R.string.ord_title_order_qty));
		}
	}

	/**
	 * Merges the given orders into the global order list, updating orders with a known ticket
	 * number and appending the others, then sorts the result.
	 */
	public void updateGlobalOrders(List<StockDetail> orders, List<String> existingOrders) {
		ReferenceData.debugLog("tradeDebug==OrderBookActivity, updateGlobalTradeOrders()");

		// Matching is by position: existingOrders must list ticket keys in the same order as
		// ReferenceData.records, because a match at position i copies fields into records.get(i).
		List<String> updatedExistingOrders = new ArrayList<String>();

		try {
			for (StockDetail newOrder : orders) {
				// Incoming keys are trimmed the same way as existing ones, dropping the first and
				// last characters of each ticket number.
				updatedExistingOrders.add(newOrder.getTicketNo().substring(1, newOrder.getTicketNo().length() - 1));
			}
			
			for (int newOrderIndex = 0; newOrderIndex < updatedExistingOrders.size(); newOrderIndex++) {
				boolean orderExists = false;
				// Each incoming order does a linear scan of the existing keys. A match copies
				// every listed field, including the ticket number itself, then stops scanning.
				for (int currentOrderIndex = 0; currentOrderIndex < existingOrders.size(); currentOrderIndex++) {
					if (updatedExistingOrders.get(newOrderIndex).equals(existingOrders.get(currentOrderIndex))) {
						StockDetail newOrder = orders.get(newOrderIndex);
						StockDetail order = ReferenceData.records.get(currentOrderIndex);
						order.setOrderNo(newOrder.getOrderNo());
						order.setAccountNo(newOrder.getAccountNo());
						order.setAction(newOrder.getAction());
						order.setStatusCode(newOrder.getStatusCode());
						order.setStatusText(newOrder.getStatusText());
						order.setQuantity(newOrder.getQuantity());
						order.setDisclosedQuantity(newOrder.getDisclosedQuantity());
						order.setMinimumQuantity(newOrder.getMinimumQuantity());
						order.setOrderPrice(newOrder.getOrderPrice());
						order.setOrderValue(newOrder.getOrderValue());
						order.setSymbol(newOrder.getSymbol());
						order.setName(newOrder.getName());			
						order.setType(newOrder.getType());
						order.setValidity(newOrder.getValidity());
						order.setMatchedQuantity(newOrder.getMatchedQuantity());
						order.setVolume(newOrder.getVolume());
						order.setMatchedPrice(newOrder.getMatchedPrice());
						order.setMatchedValue(newOrder.getMatchedValue());
						order.setOrderSource(newOrder.getOrderSource());
						order.setOrderDate(newOrder.getOrderDate());
						order.setRemark(newOrder.getRemark());
						order.setFixedOrderNo(newOrder.getFixedOrderNo());
						order.setExpiry(newOrder.getExpiry());
						order.setPaymentType(newOrder.getPaymentType());
						order.setPaymentCurrency(newOrder.getPaymentCurrency());
						order.setLastUpdated(newOrder.getLastUpdated());
						order.setStopLimitPrice(newOrder.getStopLimitPrice());
						order.setTicketNo(newOrder.getTicketNo());
						
						orderExists = true;
						break;
					}
				}

				if (!orderExists) {
					// Orders with no matching key are appended to the shared records.
					ReferenceData.records.add(orders.get(newOrderIndex));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The merged list is re-sorted in place so appended orders take their place under the
		// current sortMode.
		List<StockDetail> updatedOrders = ReferenceData.records;
		sortOrders(updatedOrders);
		
		ReferenceData.records = updatedOrders;
	}
	

	private void populateExpandView(View expandedView, StockDetail order){
		ReferenceData.debugLog("tradeDebug==OrderBookActivity, populateExpandViewData()");
		// The expanded view shows matched price and quantity, status text and action, with JK and
		// JKD prices formatted as integers like the main row.
		String strExchangeCode = order.getSymbol().substring(order.getSymbol().lastIndexOf(".")+1, order.getSymbol().length());
		
		TextView priceLabel = (TextView)expandedView.findViewById(R.id.priceLabel);
		if(strExchangeCode.equalsIgnoreCase("JK")||strExchangeCode.equalsIgnoreCase("JKD"))
			priceLabel.setText(StockFormatter.formatIntegerWithDefault(order.getMatchedPrice(), null));
		else
			priceLabel.setText(StockFormatter.formatPriceByMarket(order.getMatchedPrice(), null, strExchangeCode));
		
		TextView quantityLabel = (TextView)expandedView.findViewById(R.id.quantityLabel);
		if (BrokerConfig.tradeOptions.getDefaultViewQtyUnit() == 1) {
			order.getLotSize();
		}
		quantityLabel.setText(StockFormatter.formatVolumeByMarket(order.getMatchedQuantity(), null));
		
		TextView statusLabel = (TextView)expandedView.findViewById(R.id.statusLabel);
		statusLabel.setText(order.getStatusText());
		TextView actionLabel = (TextView)expandedView.findViewById(R.id.actionLabel);
		actionLabel.setText(order.getAction());
		// With primary exchange JK, the four known actions are shown with the order pad button
		// labels; any other action keeps its raw text.
		if(BrokerConfig.tradeOptions.getPrimaryExchg().equalsIgnoreCase("JK")){
			String actionType = order.getAction();
			if(actionType.equalsIgnoreCase("Buy")){
				actionLabel.setText(getResources().getString(R.string.orderpad_btn_buy));
			}else if(actionType.equalsIgnoreCase("Sell")){
				actionLabel.setText(getResources().getString(R.string.orderpad_btn_sell));
			}else if(actionType.equalsIgnoreCase("Revise")){
				actionLabel.setText(getResources().getString(R.string.orderpad_btn_revise));
			}else if(actionType.equalsIgnoreCase("Cancel")){
				actionLabel.setText(getResources().getString(R.string.orderpad_btn_cancel));
			}
		}
		String currency = order.getPaymentCurrency();

		String paymentType = order.getPaymentType();
		
			TableRow row = (TableRow)expandedView.findViewById(R.id.tblRowSettlement);
				// The settlement row is visible only when payment type codes exist, matching the
				// payment type filter button.
				if(paymentTypes.size() > 0) {
					row.setVisibility(View.VISIBLE);
				}else{
					row.setVisibility(View.GONE);
				}
		
		TextView settCurrencyLabel = (TextView)expandedView.findViewById(R.id.settCurrencyLabel);
		settCurrencyLabel.setText(currency);
		TextView settModeLabel = (TextView)expandedView.findViewById(R.id.settModeLabel);
		settModeLabel.setText(paymentType);
	}
	
	private void populateOrderDetail(StockDetail order, Map<String, String> orderDetails, List<String> orderDsiplaySeq) {
		ReferenceData.debugLog("tradeDebug==OrderBookActivity, populateOrderDetail()");
		
		// Builds label-to-value pairs keyed by localized resource strings and records the labels
		// in the order the detail screen displays them. Each put is paired with an add so the map
		// and sequence stay in step.
		String strExchangeCode = order.getSymbol().substring(order.getSymbol().lastIndexOf(".")+1, order.getSymbol().length());
		
		String orderActionKey = getResources().getString(R.string.order_param_action);
		String orderStatusKey = getResources().getString(R.string.order_param_status);
		String orderPriceKey = getResources().getString(R.string.order_param_order_price);
		String orderValueKey = getResources().getString(R.string.order_param_order_value);
		String orderTypeKey = getResources().getString(R.string.order_param_order_type);
		String orderValidityKey = getResources().getString(R.string.order_param_validity);
		String settCurrencyKey = getResources().getString(R.string.order_param_sett_currency);
		String settModeKey = getResources().getString(R.string.orderpad_payment);
		String triggerPriceKey = getResources().getString(R.string.orderpad_trigger_price);
		String triggerTypeKey = getResources().getString(R.string.orderpad_trigger);
		String triggerDirectionKey = getResources().getString(R.string.orderpad_trigger_direction);
		
		String matchedPriceKey = getResources().getString(R.string.order_param_matched_price);
		String matchedValueKey = getResources().getString(R.string.order_param_matched_value);
		
		String orderSubSourceKey = getResources().getString(R.string.order_param_ord_src);
		String orderReferenceKey = getResources().getString(R.string.order_param_ord_num);
		String orderDateKey = getResources().getString(R.string.order_param_ord_date);
		String orderTimeKey = getResources().getString(R.string.order_param_ord_time);
		String accountNoKey = getResources().getString(R.string.order_param_acc_num);
		
		String remarksKey = getResources().getString(R.string.order_param_remarks);
		
		String lotSizeKey = getResources().getString(R.string.order_param_lot_size); 
		
		String orderQtyKey = getResources().getString(R.string.order_param_ord_qty_unit);
		String disclosedQtyKey = getResources().getString(R.string.order_param_disclosed_qty_unit);
		String minQtyKey = getResources().getString(R.string.order_param_min_qty_unit);
		String unmatchedQtyKey = getResources().getString(R.string.order_param_unmatched_qty_unit);
		String matchedQtyKey = getResources().getString(R.string.order_param_matched_qty_unit);
		
	    // For exchanges that N2nUtil.isKnownSymbol accepts, quantity labels switch to the contract
	    // and plain-quantity wording, and the lot size row is left out further down.
	    if (N2nUtil.isKnownSymbol(strExchangeCode)) {
	    	orderQtyKey = getResources().getString(R.string.order_param_contract);
	    	disclosedQtyKey = getResources().getString(R.string.order_param_disclosed_qty);
	    	minQtyKey = getResources().getString(R.string.order_param_min_qty);
	    	unmatchedQtyKey = getResources().getString(R.string.order_param_unmatched_qty);
	    	matchedQtyKey = getResources().getString(R.string.order_param_matched_qty);
	    }
	    
		
	    orderDetails.put(orderActionKey, order.getAction());
		orderDsiplaySeq.add(orderActionKey);
		
	    orderDetails.put(orderStatusKey, order.getStatusText());
		orderDsiplaySeq.add(orderStatusKey);
	    
	    orderDetails.put(orderQtyKey, StockFormatter.formatVolumeByMarket(order.getQuantity(), null));
		orderDsiplaySeq.add(orderQtyKey);

		String strOrderPrice = "";
		// Uses the same dash rule as the table row for zero-priced market orders, and prefixes the
		// order currency.
		if( (order.getType().equalsIgnoreCase("Market") || order.getType().equalsIgnoreCase("MarketToLimit")) && order.getOrderPrice() == 0){
			strOrderPrice = "-";
		}else{
			if(strExchangeCode.equalsIgnoreCase("JK")||strExchangeCode.equalsIgnoreCase("JKD"))
				strOrderPrice = StockFormatter.formatIntegerWithDefault(order.getOrderPrice(), null);
			else
				strOrderPrice = StockFormatter.formatPriceByMarket(order.getOrderPrice(), null, strExchangeCode);
		}
		
		orderDetails.put(orderPriceKey, order.getCurrency() +" " +strOrderPrice);
		orderDsiplaySeq.add(orderPriceKey);
	    
		if(strExchangeCode.equalsIgnoreCase("JK")||strExchangeCode.equalsIgnoreCase("JKD")){
			orderDetails.put(orderValueKey, order.getCurrency() + " "+ StockFormatter.formatWholeAmount(order.getOrderValue(), null));
		}else{
			orderDetails.put(orderValueKey, order.getCurrency() + " "+ StockFormatter.formatPriceByMarketDouble(order.getOrderValue(), null, strExchangeCode));
		}
		orderDsiplaySeq.add(orderValueKey);
	    
	    orderDetails.put(orderTypeKey, order.getType());
		orderDsiplaySeq.add(orderTypeKey);
	    
	    // GTD and GTM validity also show the expiry as dd/MM/yyyy in brackets.
	    if(order.getValidity().equalsIgnoreCase("GTD") || order.getValidity().equalsIgnoreCase("GTM")) { 
	    	orderDetails.put(orderValidityKey, order.getValidity() +" ("+StockFormatter.formatDateWithPattern(order.getExpiry(), "dd/MM/yyyy")+")");
	    } else {
	    	orderDetails.put(orderValidityKey, order.getValidity());
	    }
		orderDsiplaySeq.add(orderValidityKey);
		
		orderDetails.put(settCurrencyKey, order.getPaymentCurrency());
		orderDsiplaySeq.add(settCurrencyKey);
		
		// A null payment type becomes an empty string; otherwise surrounding spaces are trimmed.
		orderDetails.put(settModeKey, order.getPaymentType()==null ? "" : order.getPaymentType().trim());
		orderDsiplaySeq.add(settModeKey);
		
	    // Trigger rows are added only for Stop and StopLimit orders. Type and direction are added
	    // only when non-empty, so the sequence can hold one to three trigger labels.
	    if (order.getType().equalsIgnoreCase("Stop") || order.getType().equalsIgnoreCase("StopLimit")) {
			orderDsiplaySeq.add(triggerPriceKey);
			orderDetails.put(triggerPriceKey, Float.toString(order.getStopLimitPrice()));
			
			String orderTriggerPrice = order.getTriggerPriceType();
			if(orderTriggerPrice != null && orderTriggerPrice.length() > 0) {
				orderDsiplaySeq.add(triggerTypeKey);
				orderDetails.put(triggerTypeKey, orderTriggerPrice);
			}
			
			String orderTriggerDirection = order.getTriggerDirection();
			if(orderTriggerDirection != null && orderTriggerDirection.length() > 0) {
				orderDsiplaySeq.add(triggerDirectionKey);
				orderDetails.put(triggerDirectionKey, orderTriggerDirection);
			}
			
	    }
	    
	    orderDetails.put(disclosedQtyKey, StockFormatter.formatVolumeByMarket(order.getDisclosedQuantity(), null));
		orderDsiplaySeq.add(disclosedQtyKey);
	    
	    orderDetails.put(minQtyKey, StockFormatter.formatVolumeByMarket(order.getMinimumQuantity(), null));
		orderDsiplaySeq.add(minQtyKey);
		
	    orderDetails.put(unmatchedQtyKey, StockFormatter.formatVolumeByMarket(order.getVolume(), null));
		orderDsiplaySeq.add(unmatchedQtyKey);
	    
	    orderDetails.put(matchedQtyKey, StockFormatter.formatVolumeByMarket(order.getMatchedQuantity(), null));
		orderDsiplaySeq.add(matchedQtyKey);
	    
	    String strMatchedPrice = "";
	    if(strExchangeCode.equalsIgnoreCase("JK")||strExchangeCode.equalsIgnoreCase("JKD"))
	    	strMatchedPrice =  StockFormatter.formatIntegerWithDefault(order.getMatchedPrice(), null);
		else
			strMatchedPrice =  StockFormatter.formatPriceByMarket(order.getMatchedPrice(), null, strExchangeCode);
	    
	    orderDetails.put(matchedPriceKey, order.getCurrency() +" "+strMatchedPrice);
		orderDsiplaySeq.add(matchedPriceKey);
	    
	    if(strExchangeCode.equalsIgnoreCase("JK")||strExchangeCode.equalsIgnoreCase("JKD")){
	    	orderDetails.put(matchedValueKey, order.getCurrency() + " "+StockFormatter.formatWholeAmount(order.getMatchedValue(), null));
	    }else{
	    	orderDetails.put(matchedValueKey, order.getCurrency() + " "+StockFormatter.formatPriceByMarketDouble(order.getMatchedValue(), null, strExchangeCode));
	    }
		orderDsiplaySeq.add(matchedValueKey);
	    
		if (!N2nUtil.isKnownSymbol(strExchangeCode)) {
		    orderDetails.put(lotSizeKey, StockFormatter.formatIntWithDefault(order.getLotSize(), null));
			orderDsiplaySeq.add(lotSizeKey);
		}
		
	    // The order source is shown as the channel name that ReferenceData maps it to.
	    orderDetails.put(orderSubSourceKey, ReferenceData.getChannelNames().get(order.getOrderSource()));
		orderDsiplaySeq.add(orderSubSourceKey);
		
		orderDetails.put(orderReferenceKey, order.getOrderNo());
		orderDsiplaySeq.add(orderReferenceKey);
		
	    // Date and time both come from the order date, formatted with two different patterns.
	    orderDetails.put(orderDateKey, StockFormatter.formatDateWithPattern(order.getOrderDate(), "yyyy-MM-dd"));
		orderDsiplaySeq.add(orderDateKey);
		
	    orderDetails.put(orderTimeKey, StockFormatter.formatDateWithPattern(order.getOrderDate(), "hh:mm:ss"));
		orderDsiplaySeq.add(orderTimeKey);
		
		// The order sub type row is added only when IDSS is enabled.
		if (BrokerConfig.idssEnabled) {
			orderDetails.put("OrdSubType", order.getOrderSubType());
			orderDsiplaySeq.add("OrdSubType");
		}
		
		orderDetails.put(accountNoKey, order.getAccountNo());
		orderDsiplaySeq.add(accountNoKey);
		
	    orderDetails.put(remarksKey, order.getRemark());
		orderDsiplaySeq.add(remarksKey);

	}

		private void toggleExchangeDialog() {
			// A first tap opens the exchange window with the current selection marked, closing any
			// menu first. A second tap closes it.
			if (exchangeDialog.isShowing())
				exchangeDialog.dismiss();
			else {
				if(menuManager.isShowing() == true){
					menuManager.dismiss();
				}
				exchangeDialog.show(findViewById(R.id.RelativeLayoutContainer), selectedExchange);
			}
		}
		
	   /**
	    	 * Exchange selection listener
	    	 */
		@Override
		public void onSelectionChanged(Map<String, Object> selectedExchange, CategoryNode item) {
			if(idleTimer != null && (idleDialogShowing == false))
	        	idleTimer.resetTimeout();
			
			// Stores the selection, takes its code as exchangeCode, labels the button through
			// getExchangeDisplayName, then re-filters the shared records and rebuilds the table.
			this.selectedExchange = selectedExchange;
			exchangeCode = String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"));
	    	
			exchangeTypeButton.setText(getExchangeDisplayName(String.valueOf(this.selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"))));
			
			refreshing = true;

			orders = filterOrders(ReferenceData.records, filterIndex, exchangeCode, paymentType);
			
	        buildOrderTable(orders);
	}

	/*Payment Type Start*/
	@Override
	public void onPaymentTypeSelected(String paymentType) {
		// A null selection keeps the previous button text but still clears the filter, since null
		// passes every order.
		this.paymentType = paymentType;
		if(paymentType != null)
		paymentTypeButton.setText(paymentType);
		
		refreshing = true;

		orders = filterOrders(ReferenceData.records, filterIndex, exchangeCode, paymentType);
		
        buildOrderTable(orders);
		
	}
	/*Payment Type End*/

	/**
	 * Orders filter listener
	 */
	@Override
	public void onOrderFilterSelected(int index) {
		// The index is also the position in filterLabels, so the button shows the matching label.
		filterIndex = index;
		filterButton.setText(filterLabels.get(index));
		
		refreshing = true;

		orders = filterOrders(ReferenceData.records, filterIndex, exchangeCode, paymentType);
		
        buildOrderTable(orders);
	}

	/**
     * OnResult for polling thread
	 */
	@Override
	public void onResult(List<String> type) {
		// Called from the polling thread. The result is handed to sessionHandler so the UI work
		// runs on the main thread.
		Message msg = sessionHandler.obtainMessage();
		msg.obj = type;

		sessionHandler.sendMessage(msg);
	}
    
    final Handler sessionHandler = new Handler() {
        @SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
        	List<String> type = (List<String>)msg.obj;
        	
        	// A list with more than two entries whose entry 2 is not 0 means the session has
        	// ended, and entry 1 is the message shown. Shorter lists and entry 2 equal to 0 are
        	// ignored.
        	if((type != null) && (type.size() > 2) && !(type.get(2).equals("0"))) {
        		if(menuManager.isShowing() == true){
        			menuManager.dismiss();
        		}
        		
        		// All worker threads and the filter window are shut down before the expiry dialog,
        		// so nothing keeps refreshing behind it.
        		if(loginThread != null) {
					loginThread.stopPolling();
				}
        		if (refreshThread != null) {
        			refreshThread.requestStop();
        		}

        		if (LoginActivity.priceThread != null)
        			LoginActivity.priceThread.requestStop();
        		if (LoginActivity.quoteThread != null)
        			LoginActivity.quoteThread.requestStop();

        		if(filterDialog.isShowing()) {
        			filterDialog.dismiss();
        		}

				if(!isFinishing())
					showSessionExpiredDialog(type.get(1));
        	}
        }
    };

	/**
     * Trade status update from trade status thread
	 */
	@Override
	public void onTradeStatus(List<StockDetail> orders) {
		// Called from the trade status thread. While a rebuild is running or the activity is
		// paused, the update is not posted and any queued messages with what 1 are removed.
		ReferenceData.debugLog("tradeDebug==OrderBookActivity, OnTradeRefreshEvent()");
		
		Message msg = tradeRefreshHandler.obtainMessage();
		msg.obj = orders;

		if(refreshing || paused){
			tradeRefreshHandler.removeMessages(1);
		}else{
			tradeRefreshHandler.sendMessage(msg);
			msg.what = 1;
		}
	}
	
	final Handler tradeRefreshHandler = new Handler()
    {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg)
    		{
				// Runs on the main thread. The lock keeps StockRefreshTask's background merge from
				// interleaving with this one. Keys are taken from the current records in position
				// order as updateGlobalOrders requires.
				List<String> existingOrders = new ArrayList<String>();
    	    	
				synchronized (recordsLock) {
				for (StockDetail stockDetail : ReferenceData.records) {
    				existingOrders.add(stockDetail.getTicketNo().substring(1, stockDetail.getTicketNo().length()-1));
    	    	}
    	    	
				updateGlobalOrders((List<StockDetail>)msg.obj, existingOrders);

            	// refreshing is set before the rebuild so further pushes are dropped until
            	// buildOrderTable clears it.
            	refreshing = true;

				orders = filterOrders(ReferenceData.records, filterIndex, exchangeCode, paymentType);
				}
            	
    			buildOrderTable(orders);
            }
    };

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// On an account picker result, the matching account becomes current in this activity, the
	// application and BrokerConfig, and the status thread is pointed at it. Records are cleared so
	// the next load is full, and preferences are saved with the market code of the first ticker
	// whose code equals the account's region, or null when none does.
	if (requestCode == 1) {
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String strAccountNo = extras.getString("ACCOUNT_NO");
			String branchCode = extras.getString("BRANCH_CODE");
			
			StockApplication app = (StockApplication)getApplication();
			List<CompanyProfile> accounts = app.getStockList();
			for (CompanyProfile account : accounts) {
				if (account.getIndustry().equals(strAccountNo) && account.getPhone().equals(branchCode)) {
					currentAccount = account;
					app.setCurrentStock(account);
					BrokerConfig.currentAccount = account;
					if (refreshThread != null)
						refreshThread.setAccount(account);
					
					if (ReferenceData.records != null)
						ReferenceData.records.clear();
					if (orders != null)
						orders.clear();
					
					String savedExchangeCode = null;
					String selectedPreference = null;
					
					List<StockDetail2> quotes = app.getTickerList();
					
					for (StockDetail2 stockDetail2 : quotes) {
						if (stockDetail2.getMarketCode() != null) {
							if (account.getRegion().equals(stockDetail2.getMarketCode())) {
								savedExchangeCode = stockDetail2.getMarketCode();
								selectedPreference = stockDetail2.getMarketCode();
								break;
							}
						}
					}
					
					Map<String, String> preferences = new HashMap<String, String>();
					preferences.put("EXCHANGE_CODE", savedExchangeCode);
					preferences.put("ACCOUNT_NO", account.getIndustry());
					preferences.put("BranchCode", account.getPhone());
					preferences.put("TRADE_PREFERENCE_EXCHG_CODE", selectedPreference);
					preferences.put("TRADE_EXCHANGE_CODE", selectedPreference);
					BrokerConfig.saveBrokerPrefs(this, prefs, preferences);
					preferences.clear();
					
					break;
				}
			}

			// Switching accounts always drops any date range, so the following onResume reloads
			// live orders.
			dateFilterActive = false;
			dateFrom = null;
			dateTo = null;
		}
	} else if (requestCode == 4) {
		// On a date picker result, the range counts only when both ends are non-empty. Cancelling
		// or returning an empty end leaves the live view on the next resume.
		dateFilterActive = false;

		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			dateFrom = extras.getString("DATE_FROM");
			dateTo = extras.getString("DATE_TO");

			// Records are cleared so a later live load takes the reload path instead of merging
			// into history rows.
			if (ReferenceData.records != null)
				ReferenceData.records.clear();
			if (orders != null)
				orders.clear();

			if (dateFrom != null && !dateFrom.isEmpty() && dateTo != null && !dateTo.isEmpty()) {
				dateFilterActive = true;
			}
		}
	}
	
}

	@Override
	public void onLocaleChanged(Locale locale)
	{
		ReferenceData.debugLog("debug==OrderBookActivity onLocaleChange listener fired");
		// Recreating the activity reloads every resource string in the new locale and runs the
		// full create and resume sequence again.
		recreate();
	}
}
