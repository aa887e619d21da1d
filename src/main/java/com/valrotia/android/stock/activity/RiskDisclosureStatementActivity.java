/*
 * Shows a risk disclosure statement page in a WebView and records the user's answer to it.
 * onCreate copies account and session values from the launching intent's extras into fields,
 * starts LoadRdsPageTask to load the page URL, and shows either a single acknowledge button (when
 * IS_BLOCK_BY_RDS_TAG is set) or an agree/disagree pair. Agreeing runs UpdateRdsStatusTask, which
 * sends those fields and the choice to the server with retries and finishes with RESULT_OK on
 * success. The acknowledge and disagree buttons and failed updates finish with RESULT_CANCELED.
 * Both tasks and the WebView callbacks share the progressDialog and alertDialog fields.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.Map;

public class RiskDisclosureStatementActivity extends CustomWindow {

	private String rdsVersionNo, rdsUrlTag, senderCode, accountNo, brokerCode, branchCode, exchangeCode, userParam;
	private boolean isBlockByRdsTag;
	/**
	 * Starts at 3 and is reset to 0 after each update, so the first update gets fewer retries than
	 * later ones; with maxRetries of 5, the first run makes 1 call plus 2 retries, a later run 1
	 * call plus 5.
	 */
	private int retryCount = 3; 
	/**
	 * Holds the user parameter when AES encryption is on; userParam holds it otherwise, so only
	 * one of the two is filled.
	 */
	private byte[] userParamByte;
	
	// Dialogs
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	
	// Tasks
	private LoadRdsPageTask loadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.risk_disclosure_statement_webview);
		progressDialog = new ProgressDialog(this);
		iconImage.setImageResource(R.drawable.disclaimer);
		
		if (getIntent() != null) {
			Bundle b = getIntent().getExtras();
			
			// The same isAesEncryption flag is checked again when the update is sent, so the key
			// read here matches the key sent.
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				userParamByte = b.getByteArray("USERPARAMINBYTE");
			} else {
				userParam = b.getString("USERPARAM");
			}
			rdsVersionNo = b.getString("RDS_VERSIONNO");				
			rdsUrlTag = b.getString("RDS_URL_TAG");
			senderCode = b.getString("SENDER_CODE");
			accountNo = b.getString("ACCOUNT_NO");
			brokerCode = b.getString("BROKER_CODE");
			branchCode = b.getString("BRANCH_CODE");
			exchangeCode = b.getString("EXCHANGE_CODE");
			// Defaults to false when the extra is absent, which selects the agree/disagree layout.
			isBlockByRdsTag = b.getBoolean("IS_BLOCK_BY_RDS_TAG", false);
			
		}
		
		titleText.setText(isBlockByRdsTag?getResources().getString(R.string.rds_disclaimer_module_title):getResources().getString(R.string.rds_agreement_module_title));

		loadTask = new LoadRdsPageTask();
		
		// The page is loaded only if there is no idle timer or it has not timed out yet.
		if ((idleTimer == null) || ((idleTimer != null) && !idleTimer.isTimedOut())) {
			loadTask.execute();
		}
		
		LinearLayout llRDSButtonForAgreement = (LinearLayout) findViewById(R.id.llRDSButtonForAgreement); 
		LinearLayout llRDSButtonForInformation = (LinearLayout) findViewById(R.id.llRDSButtonForInformation);
		
		if(isBlockByRdsTag)
		{				
			// Zero height with weight 0.1 gives the visible button bar a share of the leftover
			// space; zero size and weight collapses the other bar.
			llRDSButtonForInformation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0.1f));
			llRDSButtonForAgreement.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0.0f));
			
			Button btnAwareRDS = (Button) findViewById(R.id.btnAwareRDS);
			
			btnAwareRDS.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg)
				{	
					// A tap counts as user activity and resets the idle timeout, unless the idle
					// dialog is already up.
					if(idleTimer != null && !idleDialogShowing)
						idleTimer.resetTimeout();
					
					setResult(RESULT_CANCELED, new Intent());
					finish();	
					
				}					
			});
			
		}
		else
		{
			llRDSButtonForInformation.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0.0f));
			llRDSButtonForAgreement.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0.1f));
			
			Button btnAgreeRDS = (Button) findViewById(R.id.btnAgreeRDS);
			Button btnDisagreeRDS = (Button) findViewById(R.id.btnDisagreeRDS);
	
			btnAgreeRDS.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg)
				{
					if(idleTimer != null && !idleDialogShowing)
						idleTimer.resetTimeout();
					
					// Passes true as the agree flag; the disagree button never contacts the server
					// and only finishes with RESULT_CANCELED.
					new UpdateRdsStatusTask().execute(true);						
				}					
			});
			
			btnDisagreeRDS.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg)
				{	
					if(idleTimer != null && !idleDialogShowing)
						idleTimer.resetTimeout();
					
					setResult(RESULT_CANCELED, new Intent());
					finish();	
					
				}					
			});
		}
		
		alertDialog = new AlertDialog.Builder(this).create();
	}
	
	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			// Reassigned on every resume so the inherited appContext points at this activity while
			// it is in front.
			appContext = this;
			
			if(idleTimer != null && idleTimer.isPaused())
				idleTimer.unpause(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
	}
	
	/**
	 * Does no background work: doInBackground just returns the URL, and the WebView is set up and
	 * loaded in onPostExecute on the UI thread, with onPreExecute showing the loading dialog
	 * first.
	 */
	private class LoadRdsPageTask extends AsyncTask<String, Void, String> {
		private WebView webView;
		
		@Override
		protected String doInBackground(String... paramz) {
			return rdsUrlTag;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {	
			
				webView = (WebView) findViewById(R.id.wvRiskDiclosureStatement);
				
				DisplayMetrics metrix = getResources().getDisplayMetrics();
				// Chooses the initial zoom by screen density; for example 160 dpi gives 56
				// percent, 200 or 240 dpi gives 75, and 280 dpi or more gives 120.
				if (metrix.densityDpi < 200) { // 160
					webView.setInitialScale(56);
					
				}else if(metrix.densityDpi < 240) { // 200
					webView.setInitialScale(75);
					
				}else if(metrix.densityDpi < 280) { // 240
					webView.setInitialScale(75);
					
				}else if(metrix.densityDpi >= 280) {
					webView.setInitialScale(120);
					
				}else {
					webView.setInitialScale(75);
				}
				
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);
				// The custom client keeps link navigation inside this WebView and handles the
				// loading dialog and load errors.
				webView.setWebViewClient(new WebViewClient() {
					
					@Override
					public void onPageFinished(WebView view, String url)
					{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// On a load error the OK button finishes without calling setResult, so the
						// caller gets the default RESULT_CANCELED.
						alertDialog.setTitle(getResources().getString(R.string.dialog_title_error));
						alertDialog.setMessage(description);
						alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),
											  new DialogInterface.OnClickListener() {
												    public void onClick(DialogInterface dialog, int which) {
												    	finish();
												    }
											  });
				
						// Showing a dialog on an activity that is already finishing would fail,
						// hence the check.
						if (!isFinishing()) {
							alertDialog.show();
						}
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Loading the URL here and returning true keeps followed links in this
						// WebView instead of handing them to another app.
						view.loadUrl(url);
						return true;
					}
				});

				webView.loadUrl(result);
				
				// Dismisses the dialog as soon as loading starts, so onPageFinished usually finds
				// it already closed.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * AsyncTask for the Web Service.
	 */
	private class UpdateRdsStatusTask extends AsyncTask<Boolean, Void, String> {
		private boolean sessionExpired = false;
		private boolean isProgressShown = false;
		private Exception exception = null;
		private boolean isAgreeRDS = false;

		
		@Override
		protected String doInBackground(Boolean... params) {
		
			String result = null;

			// The only caller passes true, from the agree button.
			isAgreeRDS = params[0];
			String msg = "Fail To Update RDS Status.\nPlease try again.\nThanks.";
			
			Map<String, Object> inParams = new HashMap<String, Object>();
			
			// Both the key and the value follow the AES flag, mirroring how onCreate read them.
			inParams.put(BrokerConfig.tradeOptions.isAesEncryption() ? "USERPARAMINBYTE" : "USERPARAM", BrokerConfig.tradeOptions.isAesEncryption()? userParamByte : userParam);
			inParams.put("SENDER_CODE", senderCode);
			inParams.put("ACCOUNT_NO", accountNo);
			inParams.put("BROKER_CODE", brokerCode);
			inParams.put("BRANCH_CODE", branchCode);
			inParams.put("EXCHANGE_CODE", exchangeCode);
			inParams.put("RDS_VERSIONNO", rdsVersionNo);
			inParams.put("RDS_AGREE_OR_DISAGREE", isAgreeRDS);
			
			try {				
				result = AtpConnectUtil.updateRDSStatus(inParams);
				
				// A null result counts as failure and triggers a retry; an exception skips the
				// loop and goes to the catch blocks.
				while(retryCount < BrokerConfig.maxRetries && result == null){
					retryCount++;
					result = AtpConnectUtil.updateRDSStatus(inParams);
				}
				// Reset so the next update task gets the full retry count.
				retryCount = 0;
				
				// Turning a final null into an exception means onPostExecute can always read a
				// message from exception when result is null and the session is still valid.
				if(result == null)
					throw new Exception("ERROR_1039-" + msg);
				
			} catch (ServiceException e) {
				// A ServiceException is treated as an expired session, and the quote and price
				// threads started from LoginActivity are stopped.
				sessionExpired = true;
				LoginActivity.quoteThread.requestStop();
				LoginActivity.priceThread.requestStop();
				exception = e;
			} catch (Exception e) {
				exception = e;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			try{
				
				// isProgressShown makes the task dismiss only a dialog it opened itself.
				if (progressDialog != null && progressDialog.isShowing() && isProgressShown) {
					progressDialog.dismiss();
					isProgressShown = false;
				}
				
				if (sessionExpired) {
					showSessionTimeoutDialog();
				} else {
					
					// A null result here always has exception set, because the null check above
					// throws, so getMessage has an object to read.
					if (result == null || exception != null) {
						
						alertDialog.setMessage(exception.getMessage());						
						alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),
								new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											dialog.dismiss();
											setResult(RESULT_CANCELED, new Intent());
											finish();
										}
									});
						
						if (!isFinishing()) {
							alertDialog.show();
						}
						
						// Cleared so the shared field does not carry a stale error.
						exception = null;
						
					} else {
											
						// With the agree button's true argument this returns RESULT_OK to the
						// caller.
						setResult(isAgreeRDS? RESULT_OK: RESULT_CANCELED, new Intent());
						finish();
						
					}
				}
			}catch (Exception e) {
				e.printStackTrace();				
			}
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			try {
				// Shows and claims the dialog only if none is already visible, for example one
				// still open from the page load.
				if (progressDialog.isShowing() == false) {					
					progressDialog.setMessage(getResources().getString(R.string.rds_update_progress));
					if (!isFinishing()) {
						progressDialog.show();
						isProgressShown = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();				
			}		
		}		
	}
}
