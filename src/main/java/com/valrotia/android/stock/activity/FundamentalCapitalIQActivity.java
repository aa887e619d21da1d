/*
 * Shows fundamentals for one stock in a WebView, choosing between two ways of getting the page URL
 * in onCreate. When the broker's new fundamental source code is non-empty, the URL comes straight
 * from the intent extras via a package URL and loads at once. Otherwise the view, report and
 * symbol parameters are read from the extras, with broker defaults filling any gaps, and
 * FundamentalUrlTask builds the URL off the main thread and loads it in onPostExecute. In both
 * paths a WebChromeClient shows the shared progress dialog while loading and dismisses it at 100
 * percent; a locale change recreates the activity.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.FundamentalUrls;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FundamentalCapitalIQActivity extends CustomWindow implements LocaleManager.LocaleListener 
{
	private FundamentalUrlTask fetchTask;
	private ProgressDialog progressDialog;
	/**
	 * Picks the URL kind in FundamentalUrlTask: 1 is fundamental info with a category, 2 is a
	 * financial report with type and period, and any other value gives an empty URL.
	 */
	private int selectedView;
	private String exchangeCode;
	private String symbolCode;
	private String reportType;
	private String reportPeriod;
	private String sourceCode;
	private String category;
	private String brokerCode;
	/**
	 * Only created on the task path, where the WebViewClient's onReceivedError fills and shows it.
	 */
	private AlertDialog alertDialog;

	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==FundamentalCapitalIQActivity onLocaleChange listener fired");
		// Recreating reruns onCreate, so the title, dialogs and page are rebuilt under the new
		// locale.
		this.recreate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);

			if(BrokerConfig.tradeOptions.isEnableLocalization())
			{
				// Registered only when localization is enabled; onDestroy removes it so the
				// finished activity is not recreated by later locale changes.
				localeManager.addListener(this);
				loadLanguage();
			}
			
			setContentView(R.layout.fundamental_capital_iq_webview);
			Bundle extras = getIntent().getExtras();
			// A non-empty new source code selects the direct package URL; an empty one selects the
			// parameter-based URL built by the task.
			if(!BrokerConfig.tradeOptions.getNewFundamentalSourceCode().isEmpty()) {
				if(extras != null) {
					titleText.setText(this.getResources().getString(R.string.title_fundamental_capital_iq));
					String stockCode = extras.getString("STOCK_CODE");
					String suffixSymbol = "D";
					// Strips one trailing "D" in either case, e.g. "1234D" or "1234d" becomes
					// "1234"; "1234" is left as is.
					if(stockCode.toUpperCase().endsWith(suffixSymbol)) {
						stockCode = stockCode.substring(0, stockCode.length() - 1);
					}
					String url = FundamentalUrls.buildPackageUrl(stockCode, extras.getString("BROKER_CODE"),
							extras.getString("USERNAME"),extras.getString("PACKAGE_ID"));
					ReferenceData.debugLog("Fundamental URL:"+ url);
					
					WebView webView = (WebView) findViewById(R.id.wvFundamentalCapitalIQ);
					this.progressDialog = new ProgressDialog(this);
					this.progressDialog.setMessage(this.getResources().getString(R.string.dialog_progress_loading));
					
					webView.getSettings().setJavaScriptEnabled(true);
					// Loading the URL here and returning true keeps every followed link inside
					// this WebView.
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return(true);
						}
					});
					webView.setWebChromeClient(new WebChromeClient() {
						public void onProgressChanged(WebView view, int progress) {
							// Runs on every progress update, so show is repeated until loading
							// ends; it is skipped while finishing so no dialog is attached to a
							// closing window.
							if (!FundamentalCapitalIQActivity.this.isFinishing()) {
								FundamentalCapitalIQActivity.this.progressDialog.setMessage(FundamentalCapitalIQActivity.this.getResources().getString(R.string.dialog_progress_loading));
								FundamentalCapitalIQActivity.this.progressDialog.show();
							}
							if (progress == 100 && FundamentalCapitalIQActivity.this.progressDialog.isShowing()){
								FundamentalCapitalIQActivity.this.progressDialog.dismiss();
							}
						}
					});
					webView.loadUrl(url);
				}
			}
			else {
				if(extras != null) {
					//Obtain the parameter passed
					this.selectedView = extras.getInt("PARAM_FC_SELECTED_VIEW");
					this.exchangeCode = extras.getString("EXCHANGE_CODE");
					this.symbolCode = extras.getString("SYMBOL_CODE");
					// Drops the text after the last dot, e.g. "1234.SG" becomes "1234" and "A.B.C"
					// becomes "A.B".
					if(this.symbolCode != null && this.symbolCode.indexOf(".") != -1) {
						this.symbolCode = this.symbolCode.substring(0, this.symbolCode.lastIndexOf("."));
					}
					this.sourceCode = extras.getString("PARAM_FC_SRC_CD");
					// Each missing report parameter falls back to the broker's default; category
					// has no fallback.
					if(this.sourceCode == null) {
						this.sourceCode = BrokerConfig.tradeOptions.getFundamentalSourceCode();
					}
					this.reportType = extras.getString("PARAM_FC_RPT_TYPE");
					if(this.reportType == null) {
						this.reportType = BrokerConfig.tradeOptions.getFundamentalDefaultReportCode();
					}
					this.reportPeriod = extras.getString("PARAM_FC_RPT_PERIOD");
					if(this.reportPeriod == null) {
						this.reportPeriod =  BrokerConfig.tradeOptions.getDefaultReportPeriod();
					}
					this.category = extras.getString("PARAM_FC_CATEGORY");
				}
				
				this.progressDialog = new ProgressDialog(this);
				this.alertDialog = new AlertDialog.Builder(this).create();
				titleText.setText(BrokerConfig.tradeOptions.getFundamentalNewsLabel());
				// The broker code comes from saved preferences, not from the intent.
				brokerCode = prefs.getString("BROKER_CODE", null);
				iconImage.setImageResource(BrokerConfig.tradeOptions.getStkInfoIconBgImg());
				// All fields the task reads in doInBackground are set above, so execute must stay
				// after them.
				fetchTask = new FundamentalUrlTask(this, selectedView);
				fetchTask.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(localeManager != null) {
			localeManager.removeListener(this);
		}
	}

	@Override
	public void onResume() {
    	try {
			super.onResume();
			appContext = this;
			if(idleTimer != null && idleTimer.isPaused()) { 
				idleTimer.unpause(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class FundamentalUrlTask extends AsyncTask<String,Void,String> {
		private int viewType;
		private WebView webView;
		
    	/**
    	 * Only the view type is kept; the other parameters are read from the enclosing activity's
    	 * fields when the task runs.
    	 */
    	public FundamentalUrlTask(FundamentalCapitalIQActivity corporateWizardActivity, int viewType) {
			this.viewType = viewType;
		}

		@Override
    	protected String doInBackground(String... params) {
			// Stays empty when viewType is neither 1 nor 2.
			String fundamentalUrl = "";
			Map<String, String> parameter = new HashMap<String, String>();
	    	parameter.put("EXCHANGE_CODE", FundamentalCapitalIQActivity.this.exchangeCode);
	    	parameter.put("SYMBOL_CODE", FundamentalCapitalIQActivity.this.symbolCode);
	    	parameter.put("PARAM_FC_SRC_CD", FundamentalCapitalIQActivity.this.sourceCode);
	    	parameter.put("BROKER_CODE", FundamentalCapitalIQActivity.this.brokerCode);
			// The four shared keys are always sent; e.g. viewType 2 adds the report type and
			// period and builds a financial report URL.
			switch(viewType) {
				case 1:
					parameter.put("PARAM_FC_CATEGORY", FundamentalCapitalIQActivity.this.category);
					fundamentalUrl =  FundamentalUrls.buildFundamentalInfoUrl(parameter);
					break;
				case 2:
					parameter.put("PARAM_FC_RPT_TYPE", FundamentalCapitalIQActivity.this.reportType);
					parameter.put("PARAM_FC_RPT_PERIOD",  FundamentalCapitalIQActivity.this.reportPeriod);
					fundamentalUrl =  FundamentalUrls.buildFinancialReportUrl(parameter);
					break;
			}
	    	 
	    	 return fundamentalUrl;
		}
		
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();

    	}
		
    	@Override
    	protected void onPostExecute(String url) { 
    		try {
				// Runs on the UI thread, so the WebView can be configured and loaded here.
				webView = (WebView) findViewById(R.id.wvFundamentalCapitalIQ);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {  
				    @Override  
				    public void onPageFinished(WebView view, String url) {  
				    	// Dismisses the dialog once the page finishes, in addition to the dismiss
				    	// at progress 100.
				    	if(progressDialog != null && progressDialog.isShowing())
				    		progressDialog.dismiss();   
				    	 
				    }
					// Shows the load error text; pressing OK finishes the activity, and nothing is
					// shown if it is already finishing.
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
						
						ReferenceData.debugLog("[FundamentalCapitalIQTask][onPostExecute][onReceivedError] Error : "+description);
						alertDialog.setTitle(getResources().getString(R.string.dialog_title_error));
						alertDialog.setMessage(description);
						alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
								FundamentalCapitalIQActivity.this.finish();
							}});
						if (!FundamentalCapitalIQActivity.this.isFinishing()) {
							alertDialog.show();
						}
				    }
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return(true);
					}
					  
				});
				
				webView.setWebChromeClient(new WebChromeClient()  
				{  
				   public void onProgressChanged(WebView view, int progress)  
				   {
					  if (!FundamentalCapitalIQActivity.this.isFinishing()) {
					    FundamentalCapitalIQActivity.this.progressDialog.setMessage(FundamentalCapitalIQActivity.this.getResources().getString(R.string.dialog_progress_loading));
				    	FundamentalCapitalIQActivity.this.progressDialog.show();
					  }
					  // The show above runs first on each update, so at 100 the dialog is showing
					  // and is dismissed here.
					  if (progress == 100 && FundamentalCapitalIQActivity.this.progressDialog.isShowing()) {
						  FundamentalCapitalIQActivity.this.progressDialog.dismiss();
					  }  
				   }  
				
				});  
				
				webView.loadUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
       }
    }
    	
}
