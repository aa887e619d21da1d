/*
 * Shows a terms page from a configured URL in a WebView and records the user's agreement before
 * the app continues. Pressing Agree runs a background task that sends the user's identifiers to
 * the terms-update call, retrying while it returns null. On success it opens the quote screen and
 * closes itself. On an exception or a final null it shows a dialog whose one button logs out. The
 * activity also listens to the application's shared polling thread, pausing and resuming it with
 * the screen and ending the session when a result carries a non-zero status.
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
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMAActivity extends CustomWindow implements PollingThread.OnResultListener {
	
	private WebView webView;
	private Button continueButton;
	/**
	 * Shared thread taken from the application, not created here; this screen only registers as
	 * its listener, pauses and resumes it, and stops it when a status is non-zero.
	 */
	private PollingThread sessionManager;
	/** Progressing dialog on the screen. */
    private ProgressDialog progressDialog;
    
    /**
     * These three values come from the launching intent's extras and are sent by
     * UpdateAgreementTask; userParam is sent only when AES encryption is off.
     */
    private String senderCode;
    private String userParam;
    private String userName;
    /**
     * Lives on the activity rather than the task, so it is set back to 0 after the retry loop ends
     * and each Agree press starts from zero.
     */
    private int retryCount = 0;
	
    /** Stops the session when a polling result reports a non-zero status. */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	// msg.obj is the list passed to onResult; entry 1 is shown as the message and entry 2
        	// is the status.
        	final List<String> obj = (List<String>) msg.obj;
        	
    		// Needs at least three entries, and status "0" means keep going; for example ["a",
    		// "Session ended", "1"] stops polling and shows "Session ended".
    		if(obj != null && obj.size() > 2 && !(((String)obj.get(2)).equals("0"))) {
    			if(sessionManager != null) {
    				sessionManager.stop();
    			}
    			
    			ReferenceData.shutdownWorkers();
    			
    			if(!isFinishing()) {
    				showSessionExpiredDialog((String)obj.get(1));
    			}
    		}
        } 
    };  
	
	 /**
	  * The dialog's only button is LOGOUT, so a failed update leads to logging out.
	  */
	 private void showErrorDialog(final String errorMessage) {
		 AlertDialog alert = new AlertDialog.Builder(this)
		 .setMessage(errorMessage)
		 .setPositiveButton("LOGOUT",new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 new LogoutTask().execute();
				 dialog.dismiss();
			 }
		 }).create();
		 
		 if(!isFinishing())
		 {
			  alert.show();
		 }
	 }
	 
	private class LogoutTask extends AsyncTask<Void, Void, String> 
	{
		@Override
		protected String doInBackground(Void... arg) {			
			
			// Reads the stored preference value, not the userParam field taken from the intent.
			String tmpUserParam = prefs.getString("ATP_USER_PARAM", null);
							
			Map<String, String> params = new HashMap<String, String>();
			params.put("USERPARAM", tmpUserParam);
			try {
				AtpConnectUtil.tradeLogout(params);
			} catch (ServiceException e) {
				// A failed logout call is only printed; onPostExecute still logs out locally.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			logout(DMAActivity.this);
		}
	}
	
	private class UpdateAgreementTask extends AsyncTask<Void, Void, Exception> 
	{
		/**
		 * The caught exception is returned as the task result, so onPostExecute handles it on the
		 * UI thread.
		 */
		private Exception error;
		private String result = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(progressDialog != null && !isFinishing())
	        {
				progressDialog.setMessage("updating...");
				progressDialog.show();
	        }
		}

		@Override
		protected Exception doInBackground(Void... arg) {			
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			// In AES mode the configured encryption key goes under USERPARAMINBYTE in place of
			// USERPARAM.
			if(BrokerConfig.tradeOptions.isAesEncryption())
			{
				paramsMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			}
			else
			{
				paramsMap.put("USERPARAM", userParam);
			}
			paramsMap.put("USERNAME", userName);
			paramsMap.put("SENDER_CODE", senderCode);
			try {
				result = AtpConnectUtil.updateClientTermsAndCondition(paramsMap);	
				
				// One first call plus up to maxRetries more, stopping at the first non-null
				// result; with maxRetries 3 that is at most 4 calls, and with 0 only one.
				while(retryCount < BrokerConfig.maxRetries && result == null)
				{
					retryCount++;
					result = AtpConnectUtil.updateClientTermsAndCondition(paramsMap);
				}
				
				retryCount = 0;
			} catch (Exception e) {
				error = e;
			}

			return error;
		}
		
		@Override
		protected void onPostExecute(Exception ex) 
		{
			super.onPostExecute(ex);
			
			// progressDialog is created in onCreate before the Agree listener is attached, so it
			// exists when this runs.
			if (!isFinishing() && progressDialog.isShowing()) 
			{
				progressDialog.dismiss();
	        }
			
			if(ex != null) 
			{
				showErrorDialog(ex.getMessage());
			}
			else
			{
				// Null after every retry, with no exception thrown, still counts as failure and
				// goes to the error dialog.
				if(result != null)
			    {
					Intent dialogIntent = new Intent();
					dialogIntent.putExtra("FROM_LOGIN", true);
					dialogIntent.putExtra("IsDMAExists",true);
					dialogIntent.setClass(DMAActivity.this, QuoteActivity.class);
					startActivity(dialogIntent);			
					// Finishing removes this screen, so going back from the quote screen does not
					// return here.
					finish();
			    }
				else
				{
					showErrorDialog("ERROR_1006-Fail To Update Agreement.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
			}
		}
	}
	
	@Override
	public void onResult(List<String> obj) {
		// The polling thread may call this off the main thread; the message passes the list to the
		// Handler, which was built with the activity.
		Message msg = handler.obtainMessage();
    	msg.obj = obj;
    	handler.sendMessage(msg);	
	}

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);
			        	
        	if (getIntent() != null) {
        		Bundle extras = getIntent().getExtras();
        				
        		senderCode = extras.getString("SENDER_CODE");
        		userParam = extras.getString("USERPARAM");
        		userName = extras.getString("USERNAME");
        	} 
        		
        	// Sets a global flag in BrokerConfig while this screen is in use.
        	BrokerConfig.isPriceVisible = false;
        	
        	titleText.setText("Terms And Conditions");
        	iconImage.setVisibility(View.GONE);
        	
        	sessionManager = ((StockApplication)this.getApplication()).getRefreshThread();
            if (sessionManager != null) {
            	sessionManager.setListener(this);
            }
            
        	// The layout must be set before the findViewById calls below.
        	setContentView(R.layout.dma_view);

         	String DMA_URL;

        	DMA_URL = BrokerConfig.tradeOptions.getDmaWebViewUrl();
        	
        	continueButton = (Button)findViewById(R.id.btnRegister);
        	continueButton.setText("Agree");
        	continueButton.setVisibility(View.VISIBLE);
        	
        	menuButton.setVisibility(View.GONE);

            progressDialog = new ProgressDialog(this);
            webView = (WebView)findViewById(R.id.DMAWeb);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setWebChromeClient(new WebChromeClient()
            {                                        
                // Runs on every progress report: the dialog is shown each time and dismissed once
                // progress reaches 100.
                public void onProgressChanged(WebView view, int progress)   
                {            
                	if(!isFinishing())
                	{
	                	progressDialog.setMessage("Loading...");
						progressDialog.show();
                	}
                	
                	if (progress == 100 && progressDialog.isShowing()) 
					{
						progressDialog.dismiss();
					}
                }
            }); 
            
            webView.loadUrl(DMA_URL);
            continueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					// A fresh task is made on each click because an AsyncTask instance can be
					// executed only once.
					new UpdateAgreementTask().execute();
				}
			});
        	
        } catch (Exception e) {
            // Any setup failure is only printed, leaving the screen as far as it was built.
            e.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        try {
            super.onPause();
            
            if(sessionManager != null) {
            	sessionManager.pause();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        try {
            super.onResume();
            // Makes this activity the appContext used by the CustomWindow base.
            appContext = this;
            
            if(idleTimer != null && idleTimer.isAlive()) {
        		// The idle timer is paused while this screen is in front.
        		idleTimer.pause();		
        	}
            
            if(sessionManager != null && sessionManager.isPaused()) {
            	// The listener is set again before resuming, so results come back to this screen.
            	sessionManager.setListener(this);
            	sessionManager.resume();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The empty body means Back does nothing; the user leaves by agreeing or by logging out.
     */
    @Override
	public void onBackPressed() {
		// disable user back button
	}
}
