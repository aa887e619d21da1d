/*
 * Lets the user pick a trading account from the application's stock list and returns the choice to
 * the caller as a result intent. onCreate builds the screen, attaches to or starts the
 * PollingThread shared through the application, and creates the list adapter. The search field and
 * the filter dialog both drive that adapter's filter. Poll results arrive through onResult and are
 * moved onto the UI thread by messageHandler, which stops polling and workers when a result
 * carries a nonzero error code. Polling is paused in onPause, and in onResume this activity is
 * registered as listener again and polling resumes.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.AccountListAdapter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockDetail;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;

public class SelectAccountActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener{

	private String accountNo;
	private ListView accountList;
	private EditText searchField;
	private Button filterButton;
	private Button showAllButton;

	/**
	 * Selected filter option: 0 filters by name and 1 by account number, matching the order of the
	 * options array in the filter dialog. It is passed to the adapter when the adapter is created
	 * and again whenever the choice changes.
	 */
	private int filterIndex = 0;
	private PollingThread syncThread;
	private List<CompanyProfile> accounts;
	private AccountListAdapter accountAdapter;
	private TextView noResultsView;

	/**
	 * Re-runs the adapter filter on every edit, including when the show-all button clears the text
	 * to an empty string.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (accountAdapter != null)
				accountAdapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * Built with the no-argument constructor during activity construction, so messages run on the
	 * UI thread even though onResult hands them over from the polling side.
	 */
	final Handler messageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage (Message msg) {
			List<String> prices = (List<String>)msg.obj;
			if (prices != null) {
				// Element 2 of a result holds the error code and element 1 the text shown in the
				// dialog. Lists of two or fewer items are ignored, and so is a code of "0".
				if (prices.size() > 2) {
					String errorCode = prices.get(2);
					if (!errorCode.equals("0")) {	// session expired
						if (menuManager.isShowing())
							menuManager.dismiss();

						if (syncThread != null)
							syncThread.stopPolling();
						ReferenceData.shutdownWorkers();

						//Handle dialog showing only when current activity is not finishing
						if(!SelectAccountActivity.this.isFinishing()){
							showSessionExpiredDialog(prices.get(1));
						}
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.select_account_view2);

			titleText.setText(getResources().getString(R.string.select_acc_module_title));
			iconImage.setImageResource(R.drawable.menuicon_acc_setting);
			iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());

			showAllButton = (Button)findViewById(R.id.showAllButton);

			StockApplication stockApp = (StockApplication)this.getApplication();
			BrokerConfig.isPriceVisible = true;
			// Clears the search text, which makes searchWatcher filter with an empty query, then
			// drops focus and scrolls back to the first row.
			showAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any touch here restarts the idle timeout, except while the idle dialog is
					// already showing.
					if(idleTimer != null && (!idleDialogShowing)){
						idleTimer.resetTimeout();
					}

					searchField.setText("");
					searchField.clearFocus();
					accountList.setSelectionAfterHeaderView();
				}
			});

			accountList = (ListView)findViewById(R.id.accountList);

			searchField = (EditText)findViewById(R.id.searchField);
			noResultsView = (TextView)findViewById(R.id.noResultsFoundView);

			filterButton = (Button)findViewById(R.id.filterOptButton);

			filterButton.setText(getResources().getString(R.string.select_acc_filterby_name));
			filterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try{
						if(idleTimer != null && (!idleDialogShowing)){
							idleTimer.resetTimeout();
						}
						final String[] options = {getResources().getString(R.string.select_acc_filterby_name),
												  getResources().getString(R.string.select_acc_filterby_acc_num)};
						AlertDialog.Builder filterDialog = new AlertDialog.Builder(SelectAccountActivity.this);

						filterDialog.setTitle(getResources().getString(R.string.select_acc_filter_title));
						// Preselects the current filterIndex. Picking an option updates the button
						// label, switches the adapter's mode and reapplies the whole current
						// search text under the new mode, so an earlier query is re-filtered by
						// name or account number without retyping.
						filterDialog.setSingleChoiceItems(options, filterIndex, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if(idleTimer != null && (!idleDialogShowing)){
									idleTimer.resetTimeout();
								}

								filterButton.setText(options[which]);
								filterIndex = which;

								accountAdapter.setFilterMode(filterIndex);
								accountAdapter.getFilter().filter(searchField.getText().subSequence(0, searchField.length()));

								dialog.dismiss();
							}
						});

						AlertDialog filterDialogBox = filterDialog.create();
						//Handle dialog showing only when current activity is not finishing
						if(!SelectAccountActivity.this.isFinishing()){
							filterDialogBox.show();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			// obtain reference to the sync thread
			syncThread = ((StockApplication)this.getApplication()).getRefreshThread();
			// While logging out finish() is called but execution continues, so the setListener
			// call below still runs with syncThread null; the outer catch absorbs that exception.
			if (syncThread == null) {
				// attempt to start up a new sync thread
				if (BrokerConfig.loggingOut) {
					finish();
				} else {
					syncThread = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
					if (BrokerConfig.tradeOptions.isAesEncryption())
						syncThread.setUserParamBytes(BrokerConfig.encryptionKey);

					syncThread.start();
					((StockApplication)this.getApplication()).setRefreshThread(syncThread);
				}
			}
			syncThread.setListener(this);

			// Reads ACCOUNT_NO, FILTER_BY_EXCHG and EXCHANGE_CODE from the launching intent's
			// extras.
			Bundle params = getIntent().getExtras();
			String exchangeCode = null;
			accountNo = params.getString("ACCOUNT_NO");

			boolean filterByExchange = params.getBoolean("FILTER_BY_EXCHG");
			// check the intent for an exchange setting

			exchangeCode = params.getString("EXCHANGE_CODE");
			// Applies only when no exchange was passed and filtering by exchange is requested. The
			// first ticker whose market code equals the default exchange supplies the code from
			// its stock name. If no ticker matches, or filtering is off, the default exchange is
			// used.
			if (exchangeCode == null && filterByExchange) {
				// look up the default exchange in the ticker list
				List<StockDetail2> dummyStocks = stockApp.getTickerList();
				for(StockDetail2 stock: dummyStocks) {
					if (BrokerConfig.defaultExchange.equals(stock.getMarketCode())) {
						exchangeCode = stock.getStockName();
						break;
					}
				}
			}

			if (exchangeCode == null)
				exchangeCode = BrokerConfig.defaultExchange;

			// Without an ACCOUNT_NO extra, the current stock's industry field is taken as the
			// account number. This is the same field the item click returns as ACCOUNT_NO.
			if (accountNo == null) {
				// default to current watchlist item
				CompanyProfile acc = ((StockApplication)getApplication()).getCurrentStock();
				accountNo = acc.getIndustry();
			}

			accounts = ((StockApplication)this.getApplication()).getStockList();

			// With no stock list the adapter is never created, so the watcher skips filtering
			// while typing in the search field.
			if(accounts!=null){
				setupAccountList();
			}


			// The watcher is attached last, after the adapter is created when a stock list
			// exists; it ignores input while there is no adapter.
			searchField.addTextChangedListener(searchWatcher);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try{
			super.onPause();
			// Pauses rather than stops the shared thread, so onResume can resume the same
			// instance.
			if (syncThread != null)
				syncThread.pause();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Records this screen in the shared static context field.
			CustomWindow.appContext = this;
			
			if(idleTimer != null && idleTimer.isPaused())
				idleTimer.unpause(false);
			
			// setListener is called again before resuming, so results after the pause are
			// delivered to this activity.
			if(syncThread != null && syncThread.isPaused()) {
				syncThread.setListener(this);
				syncThread.resumePolling();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the results from the polling thread on to the message handler.
	 */
	@Override
	public void onResult(List<String> news) {
		// Wrapping the result list in a Message moves its handling onto messageHandler's thread.
		Message synMsg = messageHandler.obtainMessage();
		synMsg.obj = news;
		messageHandler.sendMessage(synMsg);
	}

	/**
	 * Portfolio updates are not used on this screen.
	 */
	@Override
	public void onPortfolio(List<StockQuote> data) {}

	/**
	 * Sets up the account list and the handling of a selected account.
	 */
	private void setupAccountList() {
		// The adapter receives the full accounts list, the no-results view and the current filter
		// mode.
		AccountListAdapter adapter = new AccountListAdapter(this, accounts, noResultsView, filterIndex);
    	accountAdapter = adapter;
    	accountList.setAdapter(adapter);
    	accountList.setClickable(true);
    	accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				if(idleTimer != null && (!idleDialogShowing)){
					idleTimer.resetTimeout();
				}
				v.setBackgroundResource(R.drawable.selected_tablerow);

				Intent i = new Intent();
				// The profile is fetched from accounts by the clicked position. Its industry field
				// is returned as ACCOUNT_NO and its phone field as BRANCH_CODE.
				CompanyProfile acc = accounts.get(position);
				i.putExtra("ACCOUNT_NO", acc.getIndustry());
				i.putExtra("BRANCH_CODE", acc.getPhone());

				// The shared ReferenceData.records list, when present, is emptied before the
				// result is returned.
				List<StockDetail> dummyStocks = ReferenceData.records;
				if(dummyStocks != null)
				{
					dummyStocks.clear();
				}

				// Returns RESULT_OK with the account extras to the caller and closes the screen.
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
}
