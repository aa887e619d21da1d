/*
 * Drives a WebView's loading feedback and link handling. A page start shows a progress dialog and
 * schedules a 15-second check that drops the dialog and shows a timeout toast if the loading flag
 * is still set; a page finish clears the flag and closes the dialog. Links are routed by scheme or
 * host: phone numbers go to the dialer, two external hosts open outside the app after a confirm
 * dialog, and other URLs load in the same view. The context must be an Activity, since
 * onPageStarted casts it.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrotia.android.stock.ReferenceData;
import com.valrotia.iTradeCIMB.stock.R;

import android.net.http.SslError;

public class LoadingWebViewClient extends WebViewClient {

	private ProgressDialog progressDialog;
	private Context context;

	/**
	 * Set on the first intercepted link and never cleared, so from then on page starts no longer
	 * show the progress dialog.
	 */
	private boolean urlOverridden = false;
	/**
	 * Read by the delayed timeout check; within this class only onPageFinished changes it.
	 */
	boolean pageLoading = true;
	
	public LoadingWebViewClient (Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(this.context);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		ReferenceData.debugLog("onPageFinished");
		pageLoading = false;

		if(progressDialog != null && progressDialog.isShowing() && context != null) {
			// Any runtime exception from dismissing is printed and ignored, so page completion
			// still goes through.
			try{
				progressDialog.dismiss(); 
			} catch (RuntimeException rEx) { 
				rEx.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		ReferenceData.debugLog("onPageStarted");

		Activity activity = (Activity)context;
		// Skips the dialog when it is already up, after a link has been intercepted, or when the
		// activity is closing, since showing a dialog on a finishing activity can fail.
		if(!progressDialog.isShowing() && !urlOverridden && !activity.isFinishing()) {
			progressDialog.setMessage(context.getResources().getString(R.string.dialog_progress_loading));
			progressDialog.show();
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (pageLoading) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					Toast.makeText(context, context.getResources().getString(R.string.err_network_timeout), Toast.LENGTH_LONG).show();
				}
			}
		};

		// Binds to the current thread's looper, so the check runs on the thread that reported the
		// page start, 15000 ms later.
		Handler handler = new Handler(Looper.myLooper());
		handler.postDelayed(runnable, 15000);		
	}

	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Any SSL error cancels the load, so such pages do not display.
		handler.cancel();
	}
	
	@Override 
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {  		 
		ReferenceData.debugLog("shouldOverrideUrlLoading");  
		urlOverridden = true;

		if (url.startsWith("tel:")) {
			// Telephone
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); 
			context.startActivity(intent);
			// Reloads the current page after handing the number to the dialer; returning true
			// stops the WebView from loading the tel: URL itself.
			view.reload();
			return true;
		}
		else if (url.contains("pdf.reuters.com") || url.contains("play.google.com")) {
			try {
				new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.news_external_web_warning))
				.setPositiveButton (context.getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(url);
						Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							context.startActivity(pdfIntent); 
						} catch(Exception e) {
							ReferenceData.debugLog(e.getMessage());
							Toast.makeText(context, context.getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				})
				.create()
				.show();
			} catch(Exception e) {
				ReferenceData.debugLog(e.getMessage());
				Toast.makeText(context, context.getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
			}

			return true;
		}
		else {
			// Normal Web URL
			view.loadUrl(url);
			return false;
		}
	}  	 
}
