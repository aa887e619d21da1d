/*
 * Hosts a web page in a WebView and turns its trade button links into trade screen launches.
 * onCreate reads the info type and, for "INDIVIDUAL", the stock details passed by the caller. Each
 * onResume rebinds the shared polling thread with this activity as listener, rebuilds the URL
 * (stock page or main page, with "/cn" under simplified Chinese) and reloads the page. A trade
 * button link is parsed to "exchange.symbol"; if it matches the opening stock, the trade screen
 * opens with the known lot size, instrument and CPF flag, otherwise StockInfoTask first fetches a
 * quote. Streamer results reach messageHandler on the UI thread, where a session indicator other
 * than "0" stops streaming and shows the session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.net.http.SslError;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;
import java.util.Locale;

public class IBillionaireActivity extends CustomWindow implements PollingThread.OnResultListener, LocaleManager.LocaleListener 
{
    private ProgressDialog progressDialog;
    /**
     * Taken from the application's refresh thread on every onResume and paused in onPause.
     */
    private PollingThread streamer;
    private WebView webView;
    
    private String mainUrl;
    /**
     * These three are set by parseUrlSymbol; urlSymbol is read afterwards to decide whether the
     * tapped stock was resolved.
     */
    private String urlSymbol;
    private String urlExchange;
    private String urlStockCode;
    private String symbolCode;
    /**
     * Symbol code without its last dotted suffix, used to build the stock page URL.
     */
    private String baseSymbol;
    private String exchangeCode;
    private String instrument;
    private String infoType;
    private int lotSize;
    private boolean payableWithCpf;
    private int retryCount;
    /**
     * Written by StockInfoTask on its background thread and read in its onPostExecute.
     */
    private StockDetail3 quote;
    private AlertDialog alertDialog;
    
    //Handler used to receive result from streamer
	final Handler messageHandler = new Handler() {
		@Override
    	public void handleMessage(Message message) {
    		// Element 2 is the session indicator and element 1 the text shown in the expiry
    		// dialog, so at least three elements are needed.
    		List<String> kseRes = (List<String>)message.obj;    			
    		if(kseRes != null) {
    			if(kseRes.size() > 2) {
    				String sessionInd = (String)kseRes.get(2);
    				if(!sessionInd.equals("0")) {
    					
    					// Stop streaming
    					if(streamer != null)
    					streamer.stop();
    					
    					//Stop background thread
    					BackgroundTaskThread bgTask = LoginActivity.quoteThread;
    					if(bgTask != null) {
    						bgTask.requestStop();
    					}
    					
    					if(menuManager.isShowing()) {
    						menuManager.dismiss();
    					}
    					if (!IBillionaireActivity.this.isFinishing())
    						showSessionExpiredDialog((String)kseRes.get(1));
    				}
    			}
    		}
    	}
    };
    
    private String buildUrl()
    {
    	String url = "";
    	// Comparing from the constant side also handles a null info type, which takes the main
    	// URL; e.g. baseSymbol "ABC" and exchange "SG" give the main URL plus "stock/ABC:SG".
    	if ("INDIVIDUAL".equals(infoType))
    	{
    		url = BrokerConfig.tradeOptions.getIBMainUrl() + "stock/" + this.baseSymbol + ":" + this.exchangeCode;
    	}
    	else
    	{
    		url = BrokerConfig.tradeOptions.getIBMainUrl();
    	}
    	return url;
    }
    
    // Reads the exchange and stock code from a trade button URL and returns "exchange.symbol"
    private String parseUrlSymbol(String str)
    {
    	str = str.substring(str.indexOf("://")+3, str.length());
    	String[] arr = str.split("/");
    	urlExchange = arr[0].split(":")[1];    	
    	urlStockCode = arr[1].split(":")[1];
    	urlSymbol = N2nUtil.resolveSymbol(urlStockCode);
    	
		// When resolving fails the raw stock code is used, but urlSymbol stays empty, so the
		// caller shows the not-found message instead of trading.
		if (urlSymbol != null && !urlSymbol.isEmpty())
		{
			return urlExchange + "." + urlSymbol;
		}
		else
		{
			return urlExchange + "." + urlStockCode;
		}
    }
    
    private void showMessageDialog(String msg, final boolean isClose)
    {
        // Replaces any earlier dialog; with isClose true, pressing OK also finishes the activity.
        alertDialog = new AlertDialog.Builder(this).setMessage(msg
                )
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isClose) {
                	IBillionaireActivity.this.finish();
                }
            }
            }).create();

        if (!IBillionaireActivity.this.isFinishing()) {
			alertDialog.show();
		}
    }
    
    private void openTradeScreen(String symbol, String lot, String inst, boolean isCpf)
    {
		Intent openTb = new Intent();
        openTb.putExtra("SYMBOL_CODE", symbol);
        // Lot size travels as a String extra, so callers convert it with Integer.toString.
        openTb.putExtra("LOT_SIZE", lot);
        openTb.putExtra("INSTRUMENT", inst);
        openTb.putExtra("IS_PAYABLE_WITH_CPF", isCpf);	
        openTb.putExtra("ORDER_PAD_TYPE", 0);
        openTb.putExtra("ORDER_DETAIL_TYPE", 1);
        openTb.putExtra("EXTERNAL_ORDER_SOURCE", "IB");
        openTb.setClass(this, TradeActivity.class);
        startActivity(openTb);
    }
    
    
	@Override
	public void onResult(List<String> list) {
		// Called from the polling thread; the list is handed to messageHandler so UI work happens
		// on the main thread.
		Message message = messageHandler.obtainMessage();
		message.obj = list;
		messageHandler.sendMessage(message);			
	}
	
	@Override
	public void onLocaleChanged(Locale locale) {
		ReferenceData.debugLog("debug==IBillionaireActivity onLocaleChange listener fired");
		this.recreate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		ReferenceData.debugLog("debug==IBillionaireActivity onCreate");
		if(BrokerConfig.tradeOptions.isEnableLocalization())
		{
			localeManager.addListener(this);
			loadLanguage();
		}
		
		setContentView(R.layout.activity_ibillionaire);
		titleText.setText(getResources().getString(R.string.ib_module_title));
		iconImage.setImageResource(R.drawable.menuicon_ibillionaire);
				
		progressDialog = new ProgressDialog(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			infoType = extras.getString("INFO_TYPE");
			if (infoType.equals("INDIVIDUAL"))
			{
				this.exchangeCode = extras.getString("EXCHANGE_CODE");
				this.symbolCode = extras.getString("SYMBOL_CODE");
				this.lotSize = extras.getInt("LOT_SIZE");
				this.instrument = extras.getString("INSTRUMENT");
				this.payableWithCpf = extras.getBoolean("IS_PAYABLE_WITH_CPF"); 
				// Drops the text after the last dot, e.g. "ABC.SG" becomes "ABC".
				this.baseSymbol = symbolCode.substring(0, symbolCode.lastIndexOf("."));
			}				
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
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Handle the back press, :Back button event, go back to previous page
        if( (webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK ) ){
        	// reset the idle thread
			if(idleTimer != null && !idleDialogShowing) {
				idleTimer.resetTimeout();
    		}   
            if(menuManager.isShowing()) {
            	menuManager.dismiss();
            }
            webView.goBack();
            return (true);
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK) {
        	// reset the idle thread
			if(idleTimer != null && !idleDialogShowing) {
				idleTimer.resetTimeout();
    		}
            
        	finish();
        }
        // Keys other than back fall through to the default handling.
        return (super.onKeyDown( keyCode, event ));
    }
  
	@Override
	public void onPause() {
		try {
			super.onPause();
			
			if(streamer != null)
				streamer.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	    if(idleTimer != null && idleTimer.isPaused()) {
	    	idleTimer.unpause(false);
	    }
	    
    	// The listener is set and streaming resumed only if the shared thread is paused.
    	PollingThread refresher = ((StockApplication)getApplication()).getRefreshThread();
    	streamer = refresher;
    	
    	if(streamer != null && streamer.isPaused()) {
    		streamer.setListener(this);
			streamer.resume();
		}
    	
		// Rebuilt on every resume, so returning from the trade screen reloads the page.
		mainUrl = buildUrl();
		if( localeManager.getLocale().equals(Locale.SIMPLIFIED_CHINESE) )
		{
			// A trailing slash is removed first so the suffix does not produce "//cn".
			if(mainUrl.endsWith("/"))
				mainUrl = mainUrl.substring(0, mainUrl.length()-1);
			mainUrl += "/cn";
		}
		ReferenceData.debugLog("iBMainUrl:" + mainUrl);

		webView = (WebView)findViewById(R.id.wv_ibillionaire);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setWebViewClient(new IBillionaireWebViewClient());
	    // Hardware layer on API 19 and above, software layer below.
	    if (android.os.Build.VERSION.SDK_INT >= 19) {
	    	webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    } 
	    else
	    {
	    	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);          
	    }
	    webView.setWebChromeClient(new WebChromeClient()  
	    {  
	    	public void onProgressChanged(WebView view, int progress)  
	    	{  
	    		if (!IBillionaireActivity.this.isFinishing())
	    		{
		    		IBillionaireActivity.this.progressDialog.setMessage(IBillionaireActivity.this.getResources().getString(R.string.dialog_progress_loading));
		    		IBillionaireActivity.this.progressDialog.show();
		    	}
		    	// Also checks isFinishing so no dialog is touched on a closing window.
		    	if (progress == 100 && !IBillionaireActivity.this.isFinishing() && IBillionaireActivity.this.progressDialog.isShowing())
		    	{
		    		IBillionaireActivity.this.progressDialog.dismiss();    
		    	}
	    	}  
	  
	    });  
		webView.loadUrl(mainUrl);
	}

	public class IBillionaireWebViewClient extends WebViewClient {        
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows the not-available message and closes the activity on OK.
			showMessageDialog(getResources().getString(R.string.ib_not_available), true);
		}
		
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// The base handler cancels the load, then the same closing message is shown.
			super.onReceivedSslError(view, handler, error);
			showMessageDialog(getResources().getString(R.string.ib_not_available), true);
		}
	    
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	ReferenceData.debugLog("iBillionaire url:" + url);
	    	
	    	// reset the idle thread
			if(idleTimer != null && !idleDialogShowing) {
				idleTimer.resetTimeout();
    		}
	    	ReferenceData.debugLog("iBillionActivity1 = " + url);
	    	// Trade button links are handled here and never loaded in the WebView.
	    	if (url.startsWith("itradecimbtradebuttonclicked:"))
	    	{
	    		String symbol = parseUrlSymbol(url);
	    		ReferenceData.debugLog("iBillionActivity2 = " + symbol);
	    		if (BrokerConfig.isDemoMode)
	    		{
	    			showMessageDialog("You do not have a trading account", false);
	    		}
	    		else
	    		{
	    			// urlSymbol was just set by parseUrlSymbol above.
	    			if (urlSymbol == null || urlSymbol.isEmpty())
	    			{
						showMessageDialog(getResources().getString(R.string.stock_not_found_screener_trade), false);	  				    				
	    				
	    			}
	    			else
	    			{
	    				// The opening stock's details are already known, so no quote fetch is
	    				// needed; a case-insensitive match is enough.
	    				if (symbolCode != null && symbolCode.equalsIgnoreCase(symbol))
	    				{
	    					openTradeScreen(symbol, Integer.toString(lotSize), instrument, payableWithCpf);
	    				}
	    				else
	    				{
	    					new StockInfoTask().execute(symbol);
	    				}
	    			}
	    		}
	    		return true;
	    	} else if (url.startsWith("tel:")) {
	    		// Phone links go to the dialer and the current page is reloaded.
	    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	    		startActivity(intent);
	    		view.reload();
	    		return true;
	        } else {
	            view.loadUrl(url);
	            return false;
	        }
	    }
	}
	
	private class StockInfoTask extends AsyncTask<String, Void, String[]> {
    	
    	private Exception error = null;
    	
    	@Override
    	protected String[] doInBackground(String... params) {

    		// Quotes exactly one symbol, the parsed "exchange.symbol".
    		String[] quoteCodes = {params[0]};   		
    		
    		String result = null;
    		try
    		{
    			// The first call plus up to maxRetries more, e.g. maxRetries 3 allows four calls,
    			// stopping once a result arrives.
    			retryCount = 0;
                result = QcHttpConnectUtil.getImageQuote(quoteCodes, 1);
                
                while (retryCount < BrokerConfig.maxRetries && result == null)
                {
                	retryCount++;
                	result = QcHttpConnectUtil.getImageQuote(quoteCodes,1);
                }
                
                retryCount = 0;
                
				if (result == null) {
					// Thrown to record the message in error, which onPostExecute shows to the
					// user.
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
				}				
    		}
			catch (Exception error) 
			{
				this.error = error;
			}
    		
			if (result != null ) {				
				quote = StockFeedParser.parseSecurityInfo( result );
			}

            // Returns the requested codes; the quote itself is passed through the quote field.
            return quoteCodes;
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();

    		if (!IBillionaireActivity.this.isFinishing()) {
    			progressDialog.setMessage("fetching StockInfo");
        		progressDialog.show();
			}
    	}
    	
    	@Override
    	protected void onPostExecute(String[] result) {
    		super.onPostExecute(result);

    		// Removing progress dialog.
    		if(progressDialog != null && progressDialog.isShowing())
    			progressDialog.dismiss();
			
    		//To catch the error & display the alert dialog
			if( error != null ) {
				if (!IBillionaireActivity.this.isFinishing()) {
					showMessageDialog(error.getMessage(), false);
				}
			} else {    			
    			if( quote.getSymbol() == null || quote.getSymbol().isEmpty() ) {
					showMessageDialog(getResources().getString(R.string.stock_not_found_screener_trade), false);	  				    				
    			}
    			else
    			{ 				
    				// The lot, instrument and CPF arguments are filled from the quote's unit
    				// divisor, category and isPayableWithCpf respectively.
    				openTradeScreen(quote.getSymbol(),Integer.toString(quote.getUnitDivisor()), quote.getCategory(), quote.isPayableWithCpf());    				
    			} 				
    		}			
    	}
	}
}
