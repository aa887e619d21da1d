/*
 * Shows a disclaimer page in a WebView and, once the user agrees, sets BrokerConfig.isLocked and
 * opens PortfolioActivity. An AsyncTask reads the page address off the main thread, then sets up
 * and loads the WebView in onPostExecute. It only runs if there is no idle timer or the timer has
 * not timed out. A progress dialog follows the loading, a load error shows a dialog whose OK
 * finishes the activity, and an SSL error shows a dialog whose only button cancels the load.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import android.net.http.SslError;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.ReferenceData;

import java.util.Locale;

public class PortfolioDisclaimerActivity extends CustomWindow implements LocaleManager.LocaleListener
{
	private DisclaimerLoadTask disclaimerTask;
	private ProgressDialog progressDialog;
	/**
	 * Created empty in onCreate; its title, message and button are filled in only when a page load
	 * fails.
	 */
	private AlertDialog errorDialog;
	private Button agreeButton;
	
	@Override
	public void onLocaleChanged(Locale locale) 
	{
		ReferenceData.debugLog("debug==PortfolioDisclaimerActivity onLocaleChange listener fired");
		this.recreate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	    
		// All setup sits in one try, so an exception partway through skips the remaining steps and
		// only prints the trace.
		try
		{
			super.onCreate(savedInstanceState);
			
			if(BrokerConfig.tradeOptions.isEnableLocalization())
			{
				localeManager.addListener(this);
				loadLanguage();
			}
			
			setContentView(com.valrotia.iTradeCIMB.stock.R.layout.portfolio_disclaimer_webview);
			
			progressDialog = new ProgressDialog(this);
			
			titleText.setText(getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.portfolio_disclaimer_module_title));//set title here
	        iconImage.setImageResource(com.valrotia.iTradeCIMB.stock.R.drawable.disclaimer);
			disclaimerTask = new DisclaimerLoadTask();
			// With a timed-out idle timer the task never runs and the WebView stays empty.
			if (idleTimer == null)
				disclaimerTask.execute();
			else if (idleTimer != null)
			{
				if(!idleTimer.isTimedOut())
					disclaimerTask.execute();
			}	
			 
			agreeButton = (Button)findViewById(com.valrotia.iTradeCIMB.stock.R.id.btnAgreeDisclaimer);
			agreeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					if (idleTimer != null)
					{
						if(!idleDialogShowing)  //Only reset timer if idle timeout dialog is NOT currently showing
							idleTimer.resetTimeout();
					}
					
					// This static flag is set before PortfolioActivity starts; this activity is
					// not finished and remains below it.
					BrokerConfig.isLocked = true;
					
					Intent intent = new Intent();
					intent.setClass(PortfolioDisclaimerActivity.this, PortfolioActivity.class);		
					startActivity(intent);	
				}
			});
			

			final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
	         
			errorDialog = errorBuilder.create();
		}

		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
    @Override
    protected void onDestroy() 
    {        	
    	super.onDestroy();
    	if(localeManager != null)
    		localeManager.removeListener(this);
    }
    
	@Override
	public void onResume() 
	{
		try
		{
			super.onResume();
			// appContext is pointed at this activity on every resume.
			appContext = this;
			
			if (idleTimer != null)
			{
				if (idleTimer.isPaused())
					idleTimer.unpause(false);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public class DisclaimerLoadTask extends AsyncTask<String, Void, String> 
	{
		private WebView webView;

		@Override
		protected String doInBackground(String... params) 
		{
			return BrokerConfig.tradeOptions.getPfDisclaimerWebViewUrl();
		}

		/**
		 * Runs on the main thread, so the view lookup and WebView setup are done here rather than
		 * in doInBackground.
		 */
		protected void onPostExecute(String url) 
		{
			try
			{
				webView = (WebView) findViewById(com.valrotia.iTradeCIMB.stock.R.id.wvPortfolioDisclaimer);
	
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAppCacheEnabled(false);
	
				webView.setWebViewClient(new WebViewClient() 
				{
			         public void onPageFinished(WebView view, String url) 
			         {
			        	 if(progressDialog != null)
		    				 if(progressDialog.isShowing())
		    					 progressDialog.dismiss();
			         }
			         
					// This reuses the single errorDialog built in onCreate, and each error
					// overwrites its text and button. It is skipped once the activity is
					// finishing.
					public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) 
	        		{  		              
					   errorDialog.setTitle("Error");
	                   errorDialog.setMessage(description);
	                   errorDialog.setButton("OK", new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int which) 
	                        {
	                        	PortfolioDisclaimerActivity.this.finish();
	                            return;                              
				         } 
	                   }); 
	                    
	                   if(!PortfolioDisclaimerActivity.this.isFinishing())
	                    	  errorDialog.show();
	                   
	                   
	        		} 
					
					// Only a cancel choice is offered; it calls handler.cancel(), which stops
					// loading the page.
					public void onReceivedSslError (final WebView view, final SslErrorHandler handler, SslError error)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(PortfolioDisclaimerActivity.this);
				        builder.setMessage(com.valrotia.iTradeCIMB.stock.R.string.notification_error_ssl_cert_invalid);
				        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() 
				        {
				            @Override
				            public void onClick(DialogInterface dialog, int which) 
				            {
				               handler.cancel();
				            }
				        });
				        final AlertDialog dialog = builder.create();
				        dialog.show();
					}

					// Every navigated link is loaded in this same WebView instead of being passed
					// to another app.
					public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        		{
	                    view.loadUrl(url);
	                    return true; // then it is not handled by default action
	               }
				});
				 
				webView.setWebChromeClient(new WebChromeClient() 
				{
					// The progress dialog is shown again on every progress update while the
					// activity is live, and it is dismissed when progress reaches 100, so a report
					// of 100 shows it and then hides it at once.
					public void onProgressChanged(WebView view, int progress)
					{
						if (!isFinishing()) 
						{  
							progressDialog.setMessage(getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.dialog_progress_loading));
			    			progressDialog.show();			    			
		    		    }
			    		
						if (progress == 100 
								&& !isFinishing() 
								&& progressDialog.isShowing())
							progressDialog.dismiss();
					}
				         
				 });
				 
				webView.loadUrl(url);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
