/*
 * Shows a news article from the configured news server in a WebView while keeping the shared
 * polling connection running. onCreate takes the application's refresh thread, or starts and
 * stores a new one, and registers this screen as its listener. It then builds the article URL from
 * the "NEWS_ID" extra and loads it. Poll results arrive through onResult and are passed to
 * messageHandler, where a status other than "0" stops the background threads and shows the
 * session-expired dialog. onPause pauses the connection and onResume registers this screen again
 * and resumes it. The back key steps through WebView history before it closes the screen.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PollingThread.OnResultListener;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;

public class NewsActivity extends CustomWindow implements OnResultListener{
	private WebView webView;
	private PollingThread connection;
	private ProgressDialog progressDialog;
	
	/**
	 * This is called by the polling connection, so the list is passed to messageHandler instead of
	 * touching dialogs or views here.
	 */
	@Override
	public void onResult(List<String> result) {
		Message msg = messageHandler.obtainMessage();
		msg.obj = result;
		messageHandler.sendMessage(msg);
	}
	
final Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Index 1 holds the text shown in the dialog and index 2 holds a status. Any value
			// other than "0" ends the session here, and lists with fewer than three entries are
			// ignored.
			List<String> result = (List<String>) msg.obj;
			
			if (result != null && result.size() > 2)				
				if (!result.get(2).equals("0")) {	
					
					// This connection is stopped, and the quote and price threads held on
					// LoginActivity are asked to stop, before the dialog appears.
					if (connection != null)
						connection.stop();
		    		if (LoginActivity.quoteThread != null)
		    			LoginActivity.quoteThread.requestStop();
		    		if (LoginActivity.priceThread != null)
		    			LoginActivity.priceThread.requestStop();
		    		
			    	if (menuManager.isShowing())
			    		menuManager.dismiss();
			    	
			    	// The dialog is skipped when the activity is already finishing, because it
			    	// cannot be shown on a window that is closing.
			    	if (!isFinishing())
			    		showSessionExpiredDialog(result.get(1));
				}
		}
	};
	
    /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);	

	    	setContentView(R.layout.news_web_view);
	    	
	    	titleText.setText(getResources().getString(R.string.news_module_title));
        	iconImage.setImageResource(BrokerConfig.tradeOptions.getNewsIconBgImg());

	    	Bundle bundle = getIntent().getExtras();
	    	String articleId = bundle.getString("NEWS_ID");
	        
			// Reuse the application's refresh thread, or start a new one.
			connection = ((StockApplication) getApplication()).getRefreshThread();
			
			// When there is no shared thread, a logout in progress closes the screen. Otherwise a
			// new thread is built from the saved user name and parameter, given the encryption key
			// when AES is enabled, started, and stored on the application so later screens reuse
			// it.
			if (connection == null) {
				if (BrokerConfig.loggingOut)
					finish();
				else {
					connection = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
				
					if (BrokerConfig.tradeOptions.isAesEncryption())
						connection.setUserParamBytes(BrokerConfig.encryptionKey);
					
					connection.start();
					
					((StockApplication) getApplication()).setRefreshThread(connection);
				}
			}
			
			// Register this activity as the refresh listener
			connection.setListener(this);
			
			progressDialog = new ProgressDialog(this);
	    	
	    	String newsUrl;
	    	
	    	// The RN layout uses a different path. Both forms append "EN" directly after the id,
	    	// so id 123 gives "...id=123EN".
	    	if(BrokerConfig.tradeOptions.isRnNewsLayout())
	    		newsUrl = "http://"+ BrokerConfig.tradeOptions.getNewsServer() +"/ebcNews/RN/index.jsp?id=" + articleId + "EN";
	    	else
	    		newsUrl = "http://"+ BrokerConfig.tradeOptions.getNewsServer() +"/ebcNews/index.jsp?&id=" + articleId + "EN";
	    	
	    	ReferenceData.debugLog("debug News URL: "+ newsUrl);    	
	    	
	    	webView = (WebView) findViewById(R.id.newsWebView);
	    	webView.getSettings().setJavaScriptEnabled(true);
			// Links containing either of the two listed hosts need the user to confirm, and then
			// open outside the app through ACTION_VIEW. Every other link loads in this same
			// WebView, so the back key can return through it.
			webView.setWebViewClient(new WebViewClient() {
			    
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			    	
					if (url.contains("pdf.reuters.com") || url.contains("play.google.com")) {
						
						try {
					    	AlertDialog confirmDialog = new AlertDialog.Builder(NewsActivity.this)
											                .setMessage(getResources().getString(R.string.news_external_web_warning))
											                .setPositiveButton(getResources().getString(R.string.dialog_button_ok),
											                		new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int whichButton) {
																			Uri uri = Uri.parse(url);
	        														    	Intent viewPDFIntent = new Intent(Intent.ACTION_VIEW,uri);
	        														    	try {
	        														    		// This throws when no installed app can handle the
	        														    		// URI, and the toast reports that case to the user.
	        														    		startActivity(viewPDFIntent);
	        														    	} catch(Exception e) {
	        														    		ReferenceData.debugLog(e.getMessage());
	        														    		Toast.makeText(NewsActivity.this, getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
	        														    	}
																		}
											                		})
											                .setNegativeButton(getResources().getString(R.string.dialog_button_cancel),
											                        new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int whichButton) { }
											                        }) 
											                .create();
					    	
					    	confirmDialog.show();
					    	
					    	// Returning true tells the WebView not to load the URL itself, because
					    	// the dialog now decides what happens.
					    	return true;
							}
							catch(Exception e) {
						    	ReferenceData.debugLog(e.getMessage());
								Toast.makeText(NewsActivity.this, NewsActivity.this.getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
								
								return true;
						    }	    
					}    	
			    	else {
			    		view.loadUrl(url);
			    		return true;
			    	}
			    }
			});
			
			// Every progress callback sets the loading message and shows the dialog, and at 100 it
			// dismisses it. The dialog therefore covers every page load, including links followed
			// inside the view.
			webView.setWebChromeClient(new WebChromeClient() {
				 public void onProgressChanged(WebView view, int progress)   
				 {
					 if (!isFinishing()) {
						 progressDialog.setMessage(NewsActivity.this.getResources().getString(R.string.dialog_progress_loading));
						 progressDialog.show();
					 }
					 
					 if(progress == 100){
						 
						 if (progressDialog.isShowing()) 
							 progressDialog.dismiss();
					 }
			    }
			});
			
			webView.loadUrl(newsUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onDestroy() {
		try {
			super.onDestroy();
			
	    	if (menuManager.isShowing())
	    		menuManager.dismiss();
		} catch (Exception e) {e.printStackTrace();}
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history and only closes the screen when there is no
        // history left. In both cases the idle timer is reset, unless its dialog is showing, so
        // the key press counts as activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	
        	if (CustomWindow.idleTimer != null) {
				if (!CustomWindow.idleDialogShowing)
					CustomWindow.idleTimer.resetTimeout();
			}
        	
	    	if (menuManager.isShowing())
	    		menuManager.dismiss();
	    	
            webView.goBack();
            return true;       
        } else if (keyCode == KeyEvent.KEYCODE_BACK ) {
        	
        	if (CustomWindow.idleTimer != null) {
				if (!CustomWindow.idleDialogShowing)
					CustomWindow.idleTimer.resetTimeout();
			}
        	
        	finish();
        }

        return super.onKeyDown(keyCode, event);
    }
	
	public void onPause() {
		try {
			super.onPause();
			
	    	// The connection is paused rather than stopped because the application shares it, and
	    	// onResume resumes it.
	    	if (connection != null)
	            connection.pause();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void onResume() {
		try {
			super.onResume();
			
			// Makes this activity the current context held in CustomWindow's static field.
			CustomWindow.appContext = this;
			
			if (CustomWindow.idleTimer != null) {
				if (CustomWindow.idleTimer.isPaused())
					CustomWindow.idleTimer.unpause(false);
			}
			
			// If the connection is paused, set the listener again and resume it.
			if (connection != null) {
				// Only a paused connection is registered again here, because onCreate has already
				// set this screen as the listener on first start.
				if (connection.isPaused()) {
					connection.setListener(this);
					connection.resume();
				}
			}
		} catch (Exception e) {e.printStackTrace();}
    }

}
