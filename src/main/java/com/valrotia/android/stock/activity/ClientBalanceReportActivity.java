/*
 * Shows the client balance report for one trading account. On resume it joins or starts the
 * app-wide polling session and runs a refresh right away and then every 60 seconds. Each refresh
 * runs AccountLoadTask, which fetches the client trade limit and fills the account header, then
 * starts BalanceFillTask, which fetches the balance and fills the grid of labels. Both tasks take
 * the account from BrokerConfig.currentAccount, fall back to the application's current stock, and
 * share retryCount. Polling results reach onResult and are posted to messageHandler, which stops
 * every session and shows an expiry dialog when the response code is not "0".
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.PriceStats;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements OnResultListener so the polling session can deliver its result lists here; onResume
 * registers this activity with setListener.
 */
public class ClientBalanceReportActivity extends CustomWindow implements PollingThread.OnResultListener {

	// Components
	private TextView clientNameLabel;
	private TextView accountNoLabel;

	/**
	 * Account shown in the report; set when an account is picked in onActivityResult and set again
	 * by each background task from BrokerConfig.currentAccount.
	 */
	private CompanyProfile selectedAccount;
	/**
	 * Polling session held by StockApplication, so it outlives this activity; onPause pauses it
	 * and onResume resumes it or creates it.
	 */
	private PollingThread tradingSession;
	private ProgressDialog progressDialog;
	/**
	 * One error dialog reused by both tasks, which set its message before each show.
	 */
	private AlertDialog alertDialog;
	private ImageView accountSelectionButton;
	private ImageView refreshButton;

	// Profile Details
	private String userParam;
	private String senderCode;
	/**
	 * Shared by the retry loops of both tasks and reset to 0 after a loop ends normally; if a call
	 * throws, the reset is skipped and the count carries into the next loop.
	 */
	private int retryCount = 0;
	
	private TextView lastUpdatedLabel;
	private TextView potentialRatioLabel;
	private TextView currentRatioLabel;
	private TextView basicLimitLabel;
	private TextView creditLimitLabel;
	private TextView netBalanceLabel;
	private TextView orderBuyLabel;
	private TextView orderSellLabel;
	private TextView orderShortLabel;
	private TextView cashPositionLabel;
	private TextView overdueLabel;
	private TextView remainingLimitLabel;
	private TextView doneBuyLabel;
	private TextView doneSellLabel;
	private TextView doneShortLabel;
	private TextView potentialPortfolioLabel;
	private TextView shortSellLabel;
	private TextView overLimitLabel;
	private TextView topUpLabel;
	private TextView forceSellLabel;
	private TextView dueT1Label;
	private TextView dueT2Label;
	private TextView dueT3Label;
	private TextView dueT4Label;
	private TextView dueT5Label;

	/**
	 * Built as a field while the activity is constructed on the main thread, so handleMessage runs
	 * on the UI thread even when onResult is called from another thread.
	 */
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<String> multiStream = (List<String>) msg.obj;

			// Index 2 holds the response code and index 1 the text for the dialog. Example: a list
			// whose code is "1" and whose text is "Session expired" stops all threads and shows
			// that text, while a code of "0" does nothing.
			if(multiStream != null && multiStream.size() > 2)
			{
				if(!multiStream.get(2).equals("0")) //rsp code (2) not valid - expired session
				{
					if(menuManager.isShowing())
						menuManager.dismiss();

					// Stops the polling session and the two threads held by LoginActivity before
					// showing the dialog, so no further results arrive.
					if(tradingSession != null)
						tradingSession.stop();

					LoginActivity.priceThread.requestStop();

					LoginActivity.quoteThread.stop();

					// Skipped while finishing, because a dialog cannot be shown on a closing
					// activity.
					if(!isFinishing()) {
						showSessionExpiredDialog(multiStream.get(1));
					}
				}
			}
		}
	};

	/**
	 * Passes the list to messageHandler instead of touching views here, so the UI work happens on
	 * the main thread.
	 */
	@Override
	public void onResult(List<String> multiData) {
		// Post to message queue for display processing
		Message msg = messageHandler.obtainMessage();
		msg.obj = multiData;
		messageHandler.sendMessage(msg);		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the startActivityForResult call in the account button listener; a
		// cancelled pick leaves the current account as it was.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			String accountNo = extras.getString("ACCOUNT_NO");
			String branchCode = extras.getString("BRANCH_CODE");

			StockApplication app = (StockApplication) getApplication(); 

			CompanyProfile account;

			// An account matches when getIndustry() equals the returned ACCOUNT_NO and getPhone()
			// equals BRANCH_CODE. The loop does not break, so if several accounts match, the last
			// one becomes the selection.
			for(Iterator i = app.getStockList().iterator(); i.hasNext(); )
			{
				account = (CompanyProfile) i.next();

				if(account.getIndustry().equals(accountNo) && account.getPhone().equals(branchCode))
				{
					selectedAccount = account; 
					app.setCurrentStock(selectedAccount); //set current selected to global app
					BrokerConfig.currentAccount = selectedAccount;

					// Both stay null when no ticker entry's stock name equals the account's
					// getAddress(), and they are then saved as null values.
					String exchangeCode = null;
					String tradeExchangeCode = null;

					// Find exchange code
					for(StockDetail2 s : app.getTickerList())
					{
						// Entries with no stock name are skipped; the break makes the first
						// matching entry win.
						if(s.getStockName() != null && selectedAccount.getAddress().equals(s.getStockName()))
						{
							exchangeCode = s.getMarketCode();
							tradeExchangeCode = s.getStockName();
							break;
						}						
					}

					Map<String, String> values = new HashMap<String, String>();

					values.put("EXCHANGE_CODE", exchangeCode);
					values.put("ACCOUNT_NO", selectedAccount.getIndustry());
					values.put("BranchCode", selectedAccount.getPhone());
					values.put("TRADE_PREFERENCE_EXCHG_CODE", tradeExchangeCode);
					values.put("TRADE_EXCHANGE_CODE", tradeExchangeCode);
					
					// Saves the selection to the broker prefs. The report is not reloaded here;
					// the next refresh reads the new account from BrokerConfig.currentAccount.
					BrokerConfig.saveBrokerPrefs(this, prefs, values);
					
					values.clear();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the title and icon on inherited views before the content layout is applied.
		titleText.setText(getResources().getString(R.string.menu_jk_reports));
		iconImage.setImageResource(R.drawable.menuicon_acc_stmt);
		
		// Set content view
		setContentView(R.layout.activity_client_balance_report);

		// Assign components
		clientNameLabel = (TextView) findViewById(R.id.clientNameLabel);
		accountNoLabel = (TextView) findViewById(R.id.accountNoLabel);
		accountSelectionButton = (ImageView) findViewById(R.id.btn_account_selection);	
		refreshButton = (ImageView) findViewById(R.id.btn_refresh);		

		// Initialize dialogs
		progressDialog = new ProgressDialog(this);		

		// An OK-only dialog built once; any error while dismissing it is only logged.
		alertDialog = new AlertDialog.Builder(this)
		.setPositiveButton(getResources().getString(R.string.dialog_button_ok), (dialog, whichButton) -> {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		})
		.create();
		
		// Assign components
		lastUpdatedLabel = (TextView) findViewById(R.id.tv_last_updated);
		potentialRatioLabel = (TextView) findViewById(R.id.tv_potential_ratio);
		currentRatioLabel = (TextView) findViewById(R.id.tv_current_ratio);
		TextView commissionLabel = (TextView) findViewById(R.id.tv_commission);
		basicLimitLabel = (TextView) findViewById(R.id.tv_basic_limit);
		creditLimitLabel = (TextView) findViewById(R.id.tv_credit_limit);
		netBalanceLabel = (TextView) findViewById(R.id.tv_net_balance);
		orderBuyLabel = (TextView) findViewById(R.id.tv_order_buy);
		orderSellLabel = (TextView) findViewById(R.id.tv_order_sell);
		orderShortLabel = (TextView) findViewById(R.id.tv_order_short);
		cashPositionLabel = (TextView) findViewById(R.id.tv_cash_position);
		overdueLabel = (TextView) findViewById(R.id.tv_overdue);
		remainingLimitLabel = (TextView) findViewById(R.id.tv_remaining_limit);
		doneBuyLabel = (TextView) findViewById(R.id.tv_done_buy);
		doneSellLabel = (TextView) findViewById(R.id.tv_done_sell);
		doneShortLabel = (TextView) findViewById(R.id.tv_done_short);
		potentialPortfolioLabel = (TextView) findViewById(R.id.tv_potential_portfolio);
		shortSellLabel = (TextView) findViewById(R.id.tv_short_sell);
		overLimitLabel = (TextView) findViewById(R.id.tv_over_limit);
		topUpLabel = (TextView) findViewById(R.id.tv_top_up);
		forceSellLabel = (TextView) findViewById(R.id.tv_force_sell);
		dueT1Label = (TextView) findViewById(R.id.tv_due_t1);
		dueT2Label = (TextView) findViewById(R.id.tv_due_t2);
		dueT3Label = (TextView) findViewById(R.id.tv_due_t3);
		dueT4Label = (TextView) findViewById(R.id.tv_due_t4);
		dueT5Label = (TextView) findViewById(R.id.tv_due_t5);

		// Hides the account picker button when the app holds one account or none, since there is
		// nothing to switch to.
		if(((StockApplication) getApplication()).getStockList().size() > 1) {
			// Do nothing
		} else {
			accountSelectionButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pausing the session and removing pending refreshTask posts stops the one-minute reloads
		// while the activity is hidden; onResume starts both again.
		try {
			if(tradingSession != null)
				tradingSession.pause();

			refreshHandler.removeCallbacks(refreshTask);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// While the error dialog is still open, the session is not restarted and no refresh runs;
		// the button listeners below are set either way.
		if(!alertDialog.isShowing()) {
			if(idleTimer != null)
				if(idleTimer.isPaused())
					idleTimer.unpause(false);

			// Reuses the application's session when one exists, so moving between screens does not
			// start a second one.
			tradingSession = ((StockApplication) getApplication()).getRefreshThread();

			if(tradingSession == null) {
				if(BrokerConfig.loggingOut) { // Prevent re-login after manual logout
					finish();
					return;
				}
				else {
					// Builds the session from the saved USER_NAME and ATP_USER_PARAM, with empty
					// strings when they are missing, and stores it in the application for other
					// screens.
					tradingSession = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));

					// With AES enabled, the session gets the encryption key as its user parameter
					// bytes before it starts.
					if(BrokerConfig.tradeOptions.isAesEncryption())
						tradingSession.setUserParamBytes(BrokerConfig.encryptionKey);

					tradingSession.start();
					((StockApplication) getApplication()).setRefreshThread(tradingSession);
				}
			}
			else if(tradingSession.isPaused()) {			
				tradingSession.setListener(this);
				tradingSession.resume();
			}
			// The listener is set on every path, including a newly started session, so results
			// always reach this activity.
			tradingSession.setListener(this);

			// The condition reduces to: no idle timer, or an idle timer that has not timed out. In
			// either case the report loads at once and the repeating refresh is scheduled.
			if(idleTimer == null || (idleTimer != null && !idleTimer.isTimedOut()))
				refreshTask.run();
		}	

		accountSelectionButton.setOnClickListener((v) -> {
			if(menuManager.isShowing())
				menuManager.dismiss();

			Intent accountIntent = new Intent();
			// Sends the current account number and FILTER_BY_EXCHG false to the picker; its result
			// returns to onActivityResult with request code 1.
			accountIntent.putExtra("ACCOUNT_NO", selectedAccount.getIndustry());
			accountIntent.putExtra("FILTER_BY_EXCHG", false);
			accountIntent.setClass(ClientBalanceReportActivity.this, SelectAccountActivity.class);
			ClientBalanceReportActivity.this.startActivityForResult(accountIntent, 1);			
		});

		// A manual refresh runs a single load and leaves the one-minute schedule unchanged.
		refreshButton.setOnClickListener((v) -> new AccountLoadTask().execute());

	}

	Handler refreshHandler = new Handler();

	/**
	 * Each run loads once and posts itself again 60000 ms later, so the loop keeps going until
	 * onPause removes the pending post.
	 */
	Runnable refreshTask = new Runnable() {		
		@Override
		public void run() {
			new AccountLoadTask().execute();

			refreshHandler.postDelayed(refreshTask, 60000); // Refresh every minute
		}
	};	

	/**
	 * Fetches the client trade limit and writes the account header, then starts BalanceFillTask.
	 * On success it leaves the progress dialog open for that task to close.
	 */
	private class AccountLoadTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * Set in doInBackground, read in onPostExecute, and cleared after the error has been
		 * shown.
		 */
		Exception error = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				// Not shown a second time if it is already open, for example when a timer refresh
				// and a button refresh overlap.
				if(!isFinishing() && !progressDialog.isShowing())
					progressDialog.show();				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			Map<String, Object> p = new HashMap<String, Object>();

			// Preferences are read again on every run, so the current session parameter and sender
			// code are used.
			userParam = prefs.getString("ATP_USER_PARAM", null);
			senderCode = prefs.getString("SENDER_CODE", null);

			StockApplication app = (StockApplication) getApplication();

			// Once BrokerConfig holds an account, that account wins over the application's current
			// stock; otherwise the current stock is copied into BrokerConfig.
			if(BrokerConfig.currentAccount == null)
			{
				selectedAccount = app.getCurrentStock();
				BrokerConfig.currentAccount = selectedAccount;
			}
			else
				selectedAccount = BrokerConfig.currentAccount;

			// With AES the key bytes go under USERPARAMINBYTE; otherwise the ATP_USER_PARAM string
			// goes under USERPARAM, and it is null if it was never saved.
			if(BrokerConfig.tradeOptions.isAesEncryption())
				p.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			else
				p.put("USERPARAM", userParam);

			p.put("SENDER_CODE", senderCode);
			p.put("ACCOUNT_NO", selectedAccount.getIndustry());
			p.put("CLIENT_CODE", selectedAccount.getCompanyName());
			p.put("BROKER_CODE", selectedAccount.getWebsite());
			p.put("BRANCH_CODE", selectedAccount.getPhone());
			p.put("EXCHANGE_CODE", selectedAccount.getAddress());

			// When the account's getEmail() is "B" in any letter case, the request also carries
			// PAYMENT_TYPE CUT and the value of BrokerConfig.getSessionToken() as
			// PAYMENT_CURRENCY.
			if(selectedAccount.getEmail().equalsIgnoreCase("B")) {
				p.put("PAYMENT_TYPE", "CUT");
				p.put("PAYMENT_CURRENCY", BrokerConfig.getSessionToken());
			}

			String rsp = null;

			try {
				rsp = AtpConnectUtil.tradeClientLimit(p);

				// A null reply is retried up to BrokerConfig.maxRetries times. Example: with
				// maxRetries 3, three null replies followed by a real one make four calls in all.
				// An exception ends the loop and is kept in error.
				while(retryCount < BrokerConfig.maxRetries && rsp == null)
				{
					retryCount++;
					rsp = AtpConnectUtil.tradeClientLimit(p);
				}
				retryCount = 0;
			} catch(ServiceException e) {
				e.printStackTrace();
				error = e;
			} catch(Exception e) {
				error = e;
			}

			return rsp;
		}

		@Override
		protected void onPostExecute(String rsp)
		{
			super.onPostExecute(rsp);

			try {			
				// A null reply after all retries shows a generic message; an exception shows its
				// own message.
				if(rsp == null || error != null) {
					if(!isFinishing() && progressDialog.isShowing())
						progressDialog.dismiss();
					if(!isFinishing()) {
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setMessage(error != null ? error.getMessage() : "No response from server.");
						alertDialog.show();
					}
					error = null;
					return;
				}

				if(selectedAccount != null) {
					// Header is branch then account number; for example, getPhone() "01" and
					// getIndustry() "12345" give "01 - 12345".
					String displayName = selectedAccount.getPhone() + " - " + selectedAccount.getIndustry();
					String extra = null;

					// The limit figures are added to the header only for exchange codes that
					// N2nUtil does not report as known.
					if(!N2nUtil.isKnownSymbol(selectedAccount.getAddress())) {
						if(!BrokerConfig.tradeOptions.isCreditLimitPortfolio()) {
							// Without the credit-limit portfolio option, a single net cash value
							// is parsed from the reply and shown in parentheses after the session
							// token.
							double netCash = Double.parseDouble(StockResponseParser.parseFieldAtIndex(rsp));
							extra = " (" + BrokerConfig.getSessionToken() + " " + StockFormatter.formatFineAmount(netCash, "0.00") + ")";
						} else {
							Map items = new HashMap();

							items = StockResponseParser.parseTradingLimits(rsp);

							// With the option, the "Trading Limit" and "Cash" entries of the
							// parsed map are shown on a new line. If either entry is missing,
							// parseDouble throws and the catch below handles it.
							String t = getResources().getString(R.string.trade_limit_trading_short) + ": " + BrokerConfig.getSessionToken() + " " + StockFormatter.formatFineAmount(Double.parseDouble((String) items.get("Trading Limit")), "0.00");
							String n = getResources().getString(R.string.trade_limit_net_cash) + ": " + BrokerConfig.getSessionToken() + " " + StockFormatter.formatFineAmount(Double.parseDouble((String) items.get("Cash")), "0.00");
							extra = "\n(" + t + ", " + n + ")";
						}
					}

					if(extra != null)
						displayName += extra;

					accountNoLabel.setText(displayName);
					clientNameLabel.setText(selectedAccount.getFullName());

					// The balance task starts only after the header has been written; that task
					// closes the progress dialog.
					new BalanceFillTask().execute();					
				}
			} catch(Exception e) {
				// On a parse failure the progress dialog is closed, but no message is shown and
				// the balance task does not start.
				e.printStackTrace();
				if(!isFinishing() && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	}


	/**
	 * Fetches the balance for the same account and fills every report label from the parsed
	 * result.
	 */
	private class BalanceFillTask extends AsyncTask<Void, Void, String>
	{
		private Exception error = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();	    	
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			// Builds the request the same way as AccountLoadTask, but with no CLIENT_CODE and no
			// payment fields.
			Map<String, Object> p = new HashMap<String, Object>();

			userParam = prefs.getString("ATP_USER_PARAM", null);
			senderCode = prefs.getString("SENDER_CODE", null);

			StockApplication app = (StockApplication) getApplication();

			if(BrokerConfig.currentAccount == null)
			{
				selectedAccount = app.getCurrentStock();
				BrokerConfig.currentAccount = selectedAccount;
			}
			else
				selectedAccount = BrokerConfig.currentAccount;

			if(BrokerConfig.tradeOptions.isAesEncryption())
				p.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			else
				p.put("USERPARAM", userParam);

			p.put("SENDER_CODE", senderCode);
			p.put("ACCOUNT_NO", selectedAccount.getIndustry());
			p.put("BROKER_CODE", selectedAccount.getWebsite());
			p.put("BRANCH_CODE", selectedAccount.getPhone());
			p.put("EXCHANGE_CODE", selectedAccount.getAddress());

			String rsp = null;

			try {
				rsp = AtpConnectUtil.getClientBalance(p);

				while(retryCount < BrokerConfig.maxRetries && rsp == null)
				{
					retryCount++;
					rsp = AtpConnectUtil.getClientBalance(p);
				}
				retryCount = 0;
			} catch(ServiceException e) {
				e.printStackTrace();
				error = e;
			} catch(Exception e) {
				error = e;
			}

			return rsp;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// Closed before the result is checked, so the dialog goes away on success and on
			// failure alike.
			if(!isFinishing() && progressDialog.isShowing())
				progressDialog.dismiss();				

			if(result == null || error != null) {
				if(!isFinishing()) {
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setMessage(error != null ? error.getMessage() : "No response from server.");
					alertDialog.show();
				}
				error = null;
				return;
			}			
			
			// The reply is parsed into a PriceStats, and each label reads the getter the parser
			// filled for its figure; for example, Basic Limit comes from getAvg and Credit Limit
			// from getAsk.
			PriceStats limit = StockResponseParser.parseQuoteDetail(result);

			// Display balance information
			lastUpdatedLabel.setText(StockFormatter.formatDateWithPattern(new Date(), "h:mm:ss a").toUpperCase());
			
			// Both ratios get a percent sign; every other amount goes through formatWholeAmount
			// with "-" as the second argument.
			potentialRatioLabel.setText(StockFormatter.formatFloat(limit.getDeltaRatio()) + "%");
			currentRatioLabel.setText(StockFormatter.formatFloat(limit.getRatio()) + "%");
			basicLimitLabel.setText(StockFormatter.formatWholeAmount(limit.getAvg(), "-"));
			creditLimitLabel.setText(StockFormatter.formatWholeAmount(limit.getAsk(), "-"));
			netBalanceLabel.setText(StockFormatter.formatWholeAmount(limit.getSettle(), "-"));
			orderBuyLabel.setText(StockFormatter.formatWholeAmount(limit.getBidVolume(), "-"));
			orderSellLabel.setText(StockFormatter.formatWholeAmount(limit.getAskVolume(), "-"));
			orderShortLabel.setText(StockFormatter.formatWholeAmount(limit.getLastPrice(), "-"));
			cashPositionLabel.setText(StockFormatter.formatWholeAmount(limit.getBid(), "-"));
			overdueLabel.setText(StockFormatter.formatWholeAmount(limit.getUpperBound(), "-"));
			remainingLimitLabel.setText(StockFormatter.formatWholeAmount(limit.getBidPrice(), "-"));
			doneBuyLabel.setText(StockFormatter.formatWholeAmount(limit.getDoneBuy(), "-"));
			doneSellLabel.setText(StockFormatter.formatWholeAmount(limit.getDoneSell(), "-"));
			doneShortLabel.setText(StockFormatter.formatWholeAmount(limit.getChangeValue(), "-"));
			potentialPortfolioLabel.setText(StockFormatter.formatWholeAmount(limit.getTotalValue(), "-"));
			shortSellLabel.setText(StockFormatter.formatWholeAmount(limit.getPrevSettle(), "-"));
			overLimitLabel.setText(StockFormatter.formatWholeAmount(limit.getAmount(), "-"));
			topUpLabel.setText(StockFormatter.formatWholeAmount(limit.getTurnover(), "-"));
			forceSellLabel.setText(StockFormatter.formatWholeAmount(limit.getLimitUp(), "-"));
			// Due T1 to T5 come, in order, from the open, high, low, close and previous close
			// getters.
			dueT1Label.setText(StockFormatter.formatWholeAmount(limit.getOpen(), "-"));
			dueT2Label.setText(StockFormatter.formatWholeAmount(limit.getHigh(), "-"));
			dueT3Label.setText(StockFormatter.formatWholeAmount(limit.getLow(), "-"));
			dueT4Label.setText(StockFormatter.formatWholeAmount(limit.getClose(), "-"));
			dueT5Label.setText(StockFormatter.formatWholeAmount(limit.getPreClose(), "-"));
		}
	}
}
