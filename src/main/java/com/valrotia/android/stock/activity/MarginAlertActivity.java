/*
 * Shows margin alert figures for the current trading account. On each resume an AccountInfoTask
 * fetches the client's trading limit and fills in the account line. On success it starts a
 * MarginDataTask, whose parsed result fills the sales person, margin ratio, current ratio and
 * margin call day fields. Both tasks resolve the account from BrokerConfig.currentAccount, falling
 * back to the application's current stock entry, and write it to the shared currentAccount field.
 * A PollingThread kept on the application reports server responses through onResult, which hands
 * them to messageHandler to detect the end of the session.
 */
package com.valrotia.android.stock.activity;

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
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.QuoteSnapshot;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarginAlertActivity extends CustomWindow implements PollingThread.OnResultListener {

	private ProgressDialog progressDialog;
	private String userParam, senderCode;
	private ImageView accountSelectButton, refreshButton;
	private PollingThread sessionThread;
	/**
	 * Written by both background tasks and by onActivityResult; read by the account selection
	 * click and when filling the account labels.
	 */
	private CompanyProfile currentAccount;
	private AlertDialog alertDialog;
    private TextView accountNoLabel, clientNameLabel;
	private TextView salesPersonLabel, marginRatioText, currentRatioText, marginCallDaysText;
	/**
	 * Shared by the retry loops of both tasks; AccountInfoTask resets it to 0 after its loop so
	 * the next fetch starts again with the full number of retries.
	 */
	private int retryCount = 0;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and dialogs.
	 */
	final Handler messageHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {

    		List<String> response = (List<String>) msg.obj;
    		if(response != null && 
    				response.size() > 2 ){
    			// A list of at least three elements whose third element is not "0" ends the
    			// session, and the second element becomes the dialog message. For example, a third
    			// element of "1" closes the menu, stops polling and shuts down workers, while "0"
    			// or a two-element list is ignored.
    			if (!response.get(2).equals("0")) {

					if (menuManager.isShowing()) {
						menuManager.dismiss();
					}

					if (sessionThread != null) {
						sessionThread.stopPolling();
					}

					ReferenceData.shutdownWorkers();

					// Show session expired message
					if (!isFinishing()) {
						showSessionExpiredDialog(response.get(1));
					}
    			}
    		}
    	}
    };

	@Override
	public void onResult(List<String> stringData) {

		// Passes the list as the message object so messageHandler processes it on the main thread
		// rather than on the caller's thread.
		Message serverMessage = messageHandler.obtainMessage();          
    	serverMessage.obj = stringData;
    	messageHandler.sendMessage(serverMessage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 is the one used when the account button starts SelectAccountActivity.
		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {
				// With RESULT_OK the returned intent is expected to carry the ACCOUNT_NO and
				// BRANCH_CODE extras.
				Bundle extras = data.getExtras();
				String accountNo = extras.getString("ACCOUNT_NO");
				String brokerCode = extras.getString("BRANCH_CODE");

				StockApplication application = (StockApplication) getApplication();
		    	List<CompanyProfile> accountList = application.getStockList();
		    	// An account matches when getIndustry() equals the returned ACCOUNT_NO and
		    	// getPhone() equals BRANCH_CODE. The loop does not stop at a match, so if two
		    	// accounts matched the later one would be kept.
		    	for(CompanyProfile account : accountList){

                    if (account.getIndustry().equals(accountNo) &&
                            account.getPhone().equals(brokerCode)) {
                        currentAccount = account;

                        application.setCurrentStock(account);
                        // Setting the global account is what makes the tasks started by the
                        // following onResume load this account, because they read
                        // BrokerConfig.currentAccount before the application's copy.
                        BrokerConfig.currentAccount = account;

                        String exchangeCode = null;
                        String tradingSymbol = null;

                        List<StockDetail2> tickerList = application.getTickerList();
                        // Takes the market code and name of the first ticker whose stock name
                        // equals the account's region; with no match both values stay null and are
                        // saved as null.
                        loop: for(StockDetail2 tickInfo : tickerList){

                            if(tickInfo.getStockName() != null){
                                String tickCode = tickInfo.getStockName();
                                if(account.getRegion().equals(tickCode)){
                                    exchangeCode = tickInfo.getMarketCode();
                                    tradingSymbol = tickInfo.getStockName();
                                    break loop;
                                }
                            }
                        }

                        Map<String,String> map = new HashMap<String, String>();
                        map.put("EXCHANGE_CODE", exchangeCode);
                        map.put("ACCOUNT_NO", account.getIndustry());
                        map.put("BranchCode", account.getPhone());
                        map.put("TRADE_PREFERENCE_EXCHG_CODE", tradingSymbol);
                        map.put("TRADE_EXCHANGE_CODE", tradingSymbol);

                        // tradingSymbol is stored under both exchange preference keys.
                        BrokerConfig.saveBrokerPrefs(this, prefs, map);

                        map.clear();
                        map = null;
                    }
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleText.setText(getResources().getString(R.string.menu_client_alert));
		iconImage.setImageResource(R.drawable.menuicon_acc_stmt);

		setContentView(R.layout.margin_alert_activity);

        clientNameLabel = (TextView) findViewById(R.id.clientNameLabel);
		accountNoLabel = (TextView) findViewById(R.id.accountNoLabel);
		accountSelectButton = (ImageView) findViewById(R.id.btn_account_selection);
		refreshButton = (ImageView) findViewById(R.id.btn_refresh);
		
		progressDialog = new ProgressDialog(this);
		
		// A single dialog is reused for every error message; each caller replaces the message
		// before showing it.
		alertDialog = new AlertDialog.Builder(this)
		.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
				(dialog, which) -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).create();

		salesPersonLabel = (TextView) findViewById(R.id.tv_sales_person_id);
		marginRatioText = (TextView) findViewById(R.id.tv_margin_ratio);
		currentRatioText = (TextView) findViewById(R.id.tv_current_ratio);
		marginCallDaysText = (TextView) findViewById(R.id.tv_margin_call_days);

		StockApplication app = (StockApplication) getApplication();
		List<CompanyProfile> companyList = app.getStockList();
    	// With zero or one account there is nothing to switch to, so the selection button is
    	// hidden.
    	if(companyList.size() <= 1){
    		accountSelectButton.setVisibility(View.GONE);
    	}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pauses rather than stops the shared thread so onResume can resume it; any failure is
		// only logged.
		try {
			if (sessionThread != null) {
				sessionThread.pause();
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	    StockApplication app = (StockApplication) getApplication();
	    // The polling thread is held by the application rather than by this activity; null here
	    // means the application holds none.
	    sessionThread = app.getRefreshThread();

	    // Attempt to recreate session thread 
	    if (null == sessionThread ) {
			// During logout no new thread is started and the activity closes instead; the return
			// skips the data loads below.
			if (BrokerConfig.loggingOut) {
				finish();
				return;
			} else {
				// The replacement thread is built from the saved user name and user parameter.
				// When AES is enabled it is also given the encryption key, and then it is started
				// and stored on the application.
				sessionThread = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM",""));
				if (BrokerConfig.tradeOptions.isAesEncryption()) {
					sessionThread.setUserParamBytes(BrokerConfig.encryptionKey);
				}
				sessionThread.start();
				app.setRefreshThread(sessionThread);
			}
		}
	    else if (sessionThread.isPaused()) {
	    	sessionThread.setListener(this);
	    	sessionThread.resumePolling();
	    }

	    // The listener is set on every path, including a thread that was neither new nor paused,
	    // so its results reach this activity's handler.
	    sessionThread.setListener(this);

	    // Every resume reloads the account and margin data, including the return from account
	    // selection, which runs onActivityResult first.
	    AccountInfoTask task = new AccountInfoTask();
	    task.execute();

	    //show select account activity
		accountSelectButton.setOnClickListener(view -> {

        if (menuManager.isShowing()) {
            menuManager.dismiss();
        }

        final Intent intent = new Intent();
        intent.putExtra("ACCOUNT_NO",  currentAccount.getIndustry());
        intent.putExtra("FILTER_BY_EXCHG",false);
        intent.setClass(MarginAlertActivity.this, SelectAccountActivity.class);
        startActivityForResult(intent, 1);
    });

    	//refresh button
		refreshButton.setOnClickListener(v -> {
			AccountInfoTask task1 = new AccountInfoTask();
		    task1.execute();
		});

	}

	/**
	 * Fetches the margin alert values and writes them into the four detail fields; it is started
	 * only from AccountInfoTask's success path.
	 */
	private class MarginDataTask extends AsyncTask<Void,Void,Exception>{
		private String response;

		@Override
		protected Exception doInBackground(Void... vol) {

			//run task
			Map<String, Object> bundle = new HashMap<String,Object>();
			userParam = prefs.getString("ATP_USER_PARAM", null);
            senderCode = prefs.getString("SENDER_CODE", null);

            StockApplication app = (StockApplication) getApplication();
            CompanyProfile currentAccount1 = BrokerConfig.currentAccount;
			if(null == currentAccount1){
				currentAccount = app.getCurrentStock();
				BrokerConfig.currentAccount = currentAccount;
			}
			else{
                currentAccount = currentAccount1;
			}

			// Only the user parameter or encryption key and the sender code go into this request;
			// unlike AccountInfoTask, no account fields are sent.
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				bundle.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			} else {
				bundle.put("USERPARAM", userParam);
			}
			bundle.put("SENDER_CODE", senderCode);
			
			try {

				response = AtpConnectUtil.getMarginAlert(bundle);

		        while(retryCount < BrokerConfig.maxRetries){
		        	retryCount++;
		        	response = AtpConnectUtil.getMarginAlert(bundle);
		        }
		        retryCount = 0;

				// A null or empty response is turned into an exception so that onPostExecute shows
				// its message in the error dialog.
				if(response == null || response.length() == 0){
					throw new Exception("Unable to get data at the moment, please try again later!"); 
				}

				return null;
			} catch (ServiceException e) {
				e.printStackTrace();
				return e;
			} catch (Exception e) {
				return e;
			} 
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

			//stop progress dialog
			if(!isFinishing()){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}

			//check for error
			if(result != null){
				if(!isFinishing()){
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setMessage(result.getMessage());
					alertDialog.show();
				}
			}

			//parse result
			else{
				// Zero values are shown as "-": a count of 0 shows "-" and a count of 3 shows "3".
				// Any exception while filling resets the three numeric fields to "-" and leaves
				// the sales person text as already set.
				QuoteSnapshot snapshot = StockResponseParser.parseResponseObject(response);
				try{
					salesPersonLabel.setText(snapshot.getCode());
					marginCallDaysText.setText((snapshot.getCount() != 0) ? String.valueOf(snapshot.getCount()) : "-");

					marginRatioText.setText((snapshot.getChange() != 0) ? String.valueOf(snapshot.getChange()) : "-");

					currentRatioText.setText((snapshot.getPrice() != 0) ? String.valueOf(snapshot.getPrice()) : "-");

				} catch (Exception e){
                    marginCallDaysText.setText("-");
                    marginRatioText.setText("-");
                    currentRatioText.setText("-");
                }

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Clears the previous figures before the request so old values are not left showing
			// for a new account or after a failed load.
			salesPersonLabel.setText("-");
			marginRatioText.setText("-");
			currentRatioText.setText("-");
			marginCallDaysText.setText("-");
		}

	}

	/**
	 * Fetches the client trading limit for the current account, shows the account line and client
	 * name, and then starts MarginDataTask.
	 */
	private class AccountInfoTask extends AsyncTask<Void,Void,String>{
		/**
		 * Set in doInBackground and read in onPostExecute; a non-null value marks a failure even
		 * if a response was also returned.
		 */
		Exception error = null;
		
		@Override
		protected String doInBackground(Void... arg0) {
			
			Map<String, Object> serviceBundle = new HashMap<String,Object>();
			String response = null;
			userParam = prefs.getString("ATP_USER_PARAM", null);
			senderCode = prefs.getString("SENDER_CODE", null);

			final StockApplication application = (StockApplication) getApplication();
			// Prefers the globally selected account and falls back to the application's current
			// one, writing the fallback back to BrokerConfig so later reads agree.
			final CompanyProfile currentAccount1 = BrokerConfig.currentAccount;
			if (null == currentAccount1){
				currentAccount = application.getCurrentStock();
				BrokerConfig.currentAccount = currentAccount;
			}
			else {
				currentAccount = currentAccount1;
			}

			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				serviceBundle.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			} else {
				serviceBundle.put("USERPARAM", userParam);
			}
			serviceBundle.put("SENDER_CODE", senderCode);
			serviceBundle.put("ACCOUNT_NO", currentAccount.getIndustry());
			serviceBundle.put("CLIENT_CODE",  currentAccount.getEmail());
			serviceBundle.put("BROKER_CODE",  currentAccount.getWebsite());
			serviceBundle.put("BRANCH_CODE", currentAccount.getPhone());
			serviceBundle.put("EXCHANGE_CODE", currentAccount.getRegion());

			// Accounts of type "B", in either case, also send the payment type "CUT" and use the
			// session token as payment currency.
			if (currentAccount.getAccountType().equalsIgnoreCase("B")) {
				serviceBundle.put("PAYMENT_TYPE", "CUT");
				serviceBundle.put("PAYMENT_CURRENCY", BrokerConfig.getSessionToken());
			}

			try {
				response = AtpConnectUtil.tradeClientLimit(serviceBundle);

				// Retry while no response has been received
				while (retryCount < BrokerConfig.maxRetries && null == response) {
					retryCount++;
					response = AtpConnectUtil.tradeClientLimit(serviceBundle);
				}

				retryCount = 0;

			} catch (ServiceException e) {
				e.printStackTrace();
				error = e;
			} catch (Exception e) {
				error = e;
			} 
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			try {
				//something is wrong
				if(response == null || error != null){
					if(!isFinishing()){
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setMessage(error != null ? error.getMessage() : "Unable to get data at the moment, please try again later!");
						alertDialog.show();
					}
					error = null;
				}
				else{
					//show account information
	                if(currentAccount != null){
	                	//add branch code
	                	String customerInfo = currentAccount.getPhone() + " - " + currentAccount.getIndustry();

						// A limit is appended only when N2nUtil does not recognise the account's
						// region.
						if (!N2nUtil.isKnownSymbol(currentAccount.getRegion())){

							// Outside credit limit portfolio mode, the response field holds a
							// single amount, appended in parentheses after the session token using
							// the pattern "0.00".
							if(!BrokerConfig.tradeOptions.isCreditLimitPortfolio()){
								double amt = Double
										.parseDouble(StockResponseParser.parseFieldAtIndex(response));
								customerInfo +=" (" +  BrokerConfig.getSessionToken() + " " + StockFormatter.formatFineAmount(amt, "0.00") + ")";

							}else {

								// In credit limit portfolio mode the parsed map must contain
								// "Trading Limit" and "Cash". A missing key or a non-numeric value
								// throws and ends in the generic error dialog below.
								Map<String, String> limitMap = new HashMap<String, String>();
								limitMap = StockResponseParser.parseTradingLimits(response);

								String tradeLimit = getResources().getString(R.string.trade_limit_trading_short) + ": " + BrokerConfig.getSessionToken() + " " +StockFormatter.formatFineAmount(Double.parseDouble(limitMap.get("Trading Limit")), "0.00");
								String netCash = getResources().getString(R.string.trade_limit_net_cash) + ": " + BrokerConfig.getSessionToken() + " " + StockFormatter.formatFineAmount(Double.parseDouble(limitMap.get("Cash")), "0.00");

								customerInfo += "\n("+tradeLimit+", "+netCash + ")";
							}
						}

	                    accountNoLabel.setText(customerInfo);
						clientNameLabel.setText(currentAccount.getFullName());


	                	//run margin call task
	                	MarginDataTask marginDataTask = new MarginDataTask();
	                	marginDataTask.execute();
	                }
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(!isFinishing()){
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setMessage("Unable to get data at the moment, please try again later!");
					alertDialog.show();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				
				// Shows the loading dialog only when it is not already showing, so a refresh
				// during a load does not open a second one.
				if(!isFinishing() && !progressDialog.isShowing()){
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
}
