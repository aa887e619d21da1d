/*
 * Shows one news item whose id and source come from the launching intent's extras. Research and
 * "others" sources are downloaded as a PDF into an external-storage folder and handed to a PDF
 * viewer app, while any other source loads a built URL in a JavaScript-enabled WebView. The report
 * path needs write-storage permission: if it is already held, onCreate starts ReportDownloadTask
 * directly; otherwise the request with code 999 leads onRequestPermissionsResult to start the same
 * task. While resumed, the activity listens to the application's refresh thread, whose results
 * pass through messageHandler, where a non-"0" code stops polling and shows the session-expired
 * dialog.
 */
package com.valrotia.android.stock.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.FileDownloader;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ElasticNewsDetailsActivity extends CustomWindow implements PollingThread.OnResultListener, LocaleManager.LocaleListener {

	private WebView newsWebView;
	/**
	 * Overwritten from the "NEWS_SOURCE" extra, so it can become null when that key is absent;
	 * onCreate checks for null before comparing it.
	 */
	private String newsSource		= ""; 
	private String newsUrl;
	/**
	 * Used both as a URL parameter and as the local PDF name "<id>.pdf".
	 */
	private String newsId			= "";
	/**
	 * Shared by the download task and the WebView progress callback; created in onCreate before
	 * either can run.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Null until onResume fetches the application's refresh thread, so every use checks for null
	 * first.
	 */
	private PollingThread connectionManager;

	//Request storage permission if it has not been granted yet.
	private void checkStoragePermission(){
		// The runtime request happens only on API 23 and above; on older versions nothing is
		// requested and no download is started from here.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showStoragePermissionRationale();
			}else{
				// Code 999 is the value onRequestPermissionsResult matches to start the report
				// download.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 999);
			}
		}
	}
	
	//Show message explaining why storage permission is required.
	private void showStoragePermissionRationale(){
		// The OK button repeats the same request with code 999, so the result reaches the same
		// handler as a direct request.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.request_perm_write_ex_title)).setMessage(getResources().getString(R.string.request_perm_write_ex_msg)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which){
			ActivityCompat.requestPermissions(ElasticNewsDetailsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 999);
		}
		}).create().show();
	}
	
	//Build elastic news URL
	public String buildNewsUrl(String newsId, String newsSource, String brokerHouse){
		// The configured base URL is appended to directly, so it must already end where the query
		// begins. For id "123", source "ABC" and broker "X" the result is base +
		// "t=7&nid=123&ns=ABC&ex=&spc=<sponsor>&bh=X&appId=LP&rdt=P&ts=<millis>", with no encoding
		// of the values.
		StringBuilder sb = new StringBuilder(BrokerConfig.tradeOptions.getElasticReuterNewsUrl());
		
		sb.append("t=7");
		sb.append("&nid=");
		sb.append(newsId);
		sb.append("&ns=");
		sb.append(newsSource);
		sb.append("&ex=");
		sb.append("&spc=");
		sb.append(BrokerConfig.tradeOptions.getLmsSponsor());
		sb.append("&bh=");
		sb.append(brokerHouse);
		sb.append("&appId=LP");
		sb.append("&rdt=P");
		sb.append("&ts=");
		// Current time in milliseconds, so two builds made at different moments never produce the
		// same URL.
		sb.append(Long.toString(System.currentTimeMillis()));

		return sb.toString();
	}
	
	public String buildReportUrl(String reportId){
		// Same precondition on the base URL; report id "123" gives base + "id=123".
		StringBuilder sb = new StringBuilder(BrokerConfig.tradeOptions.getElasticResearchReportsUrl());
		sb.append("id=");
		sb.append(reportId);
		return sb.toString();
	}
	
	/**
	 * Takes [report URL, file name] and returns null on success or an Exception carrying the
	 * user-facing message; the fields carry state from the background step to onPostExecute.
	 */
	private class ReportDownloadTask extends AsyncTask<String, Void, Exception>{

		private String fileName;
		private String reportUrl;
		private File pdfFile;
		private Exception error = null;
		/**
		 * Both flags start true so that an existing folder or an existing file counts as ready.
		 */
		private boolean dirReady = true;
		private boolean fileReady = true;

		@Override
		protected Exception doInBackground(String... params){
			
			reportUrl = params[0];
			fileName = params[1];

			String root = Environment.getExternalStorageDirectory().toString();
			File dir = new File(root, "ResearchReports");

			try{								
				if(!dir.exists()){
					dirReady = dir.mkdir();	// Create the directory if not exist.
				}

				if(dirReady){
					pdfFile = new File(dir, fileName);
					
					// An existing file is not downloaded again; the cached copy is opened instead.
					if(!pdfFile.exists()){
						// If the directory has more than 10 files, we clear the entire directory.
						File[] allFiles = dir.listFiles();
						// More than ten entries clears the whole folder first; with 11 cached
						// reports all are deleted and the new one leaves 1.
						if(allFiles.length > 10){
							String[] children = dir.list();
							for(int i=0; i<children.length; i++) {
								new File(dir, children[i]).delete();
							}
						}
						// The createNewFile result only sets fileReady; the download runs either
						// way, and a false result still becomes the storage error below.
						fileReady = pdfFile.createNewFile();
						FileDownloader.downloadFile(reportUrl, pdfFile);	// Download the report file.
					}
				}
				
				if(!dirReady || !fileReady){
					error = new Exception("Unable to create file/folder in external storage. Please try again later.");
				}			
			}catch(IOException e){
				e.printStackTrace();
				error = new Exception("Network/Server Not Reachable. Please check your network connection and try again!\nIf problem persist, may contact our support for further assistance.\nThanks. (9998)");
			}catch(Exception e){
				e.printStackTrace();
				error = new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(Exception result){
			super.onPostExecute(result);

			// Dismissal is skipped while the activity is finishing.
			if(progressDialog.isShowing() && (!isFinishing())){
				progressDialog.dismiss();
			}
			
			if(result == null){
				openPdfFile(fileName);
			}else{
				// Removes the partial file because the exists check above would otherwise treat it
				// as a cached report on the next attempt.
				if(pdfFile != null && pdfFile.exists()){
					pdfFile.delete();
				}
				N2nUtil.showErrorDialog(result, ElasticNewsDetailsActivity.this);
			}
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// progressDialog is created in onCreate before any task is started.
			if(progressDialog != null && (!isFinishing())){
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				progressDialog.show();			
			}
		}
	}

	/**
	 * The OK button only closes the dialog; nothing is shown while finishing, and any exception is
	 * printed and swallowed.
	 */
	public void showErrorDialog(String message){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setPositiveButton(getResources().getString(R.string.dialog_button_ok), (DialogInterface dialog, int id) -> {
				//do nothing
			});
			AlertDialog alert = builder.create();
			if (!isFinishing())
				alert.show();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void openPdfFile(String fileName){
		String mimeType = "application/pdf";

		// The path must match the folder ReportDownloadTask writes to, and the authority must
		// match a FileProvider the app declares.
		Uri path = FileProvider.getUriForFile(this, "com.valrotia.iTradeCIMB.stock.provider", new File(Environment.getExternalStorageDirectory() + "/ResearchReports/" + fileName));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Grants the viewer read access to the content URI, since it cannot read this app's file
		// otherwise.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		ReferenceData.debugLog("debugElastic==path:" + path.toString());

		try {
			// Request code 1 makes onActivityResult finish this screen once the viewer returns.
			startActivityForResult(intent, 1);
		}catch (android.content.ActivityNotFoundException e){

			Toast.makeText(this, "No application to view pdf file", Toast.LENGTH_LONG).show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Page load errors are ignored and every navigation is handled by this client.
	 */
	public class NewsWebViewClient extends android.webkit.WebViewClient{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){

			// URLs containing either of these two hosts need user confirmation and then open in an
			// external app; all other URLs stay in this WebView.
			if(url.contains("pdf.reuters.com") || url.contains("play.google.com")){
				try{
					new AlertDialog.Builder(ElasticNewsDetailsActivity.this).setMessage(getResources().getString(R.string.news_external_web_warning)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){							
							Uri webpage = Uri.parse(url);
						    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						    try {
						    	startActivity(intent);
						    } catch(Exception e) {
						    	ReferenceData.debugLog(e.getMessage());
						    	Toast.makeText(ElasticNewsDetailsActivity.this, getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
						    }
						}
					}).setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
						}
					}).create().show();

					// Returning true stops the WebView from loading the URL itself while the
					// dialog is open.
					return true;

				}catch (Exception e){
					ReferenceData.debugLog(e.getMessage());
					Toast.makeText(ElasticNewsDetailsActivity.this, getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
					return true;
				}

			}
			// Other links load in place, and true tells the WebView the load was already handled.
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the activity. The list holds the message at index 1 and a code at index 2; null, fewer than
	 * three items, or code "0" are ignored.
	 */
	final Handler messageHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg){
			List <String> responseCodeMsgList;
			responseCodeMsgList = (List<String>) msg.obj;

			if(responseCodeMsgList == null || responseCodeMsgList.size() <= 2 || responseCodeMsgList.get(2).equals("0")){
				//do nothing
			}else{
				//need to stop refresh thread before displaying the dialog
				if(connectionManager != null){
					connectionManager.stop();
				}
				if(LoginActivity.quoteThread != null){
					LoginActivity.quoteThread.requestStop();
				}

				if(menuManager.isShowing()){
					menuManager.dismiss();
				}

				if(!isFinishing()){
					showSessionExpiredDialog(responseCodeMsgList.get(1));
				}
			}
		}
	};

	@Override
	public void onResult(List<String> responseCodeMsgList){
		// Hands the list to messageHandler so the dialog work runs on the handler's thread rather
		// than the caller's.
		Message message = messageHandler.obtainMessage();
		message.obj = responseCodeMsgList;
		messageHandler.sendMessage(message);
	}
	
	@Override
	public void onLocaleChanged(Locale locale){
		
		ReferenceData.debugLog("debug==ElasticNewsDetailsActivity onLocaleChange listener fired");
		// Recreating reruns onCreate so titles and dialogs pick up the new locale's resources.
		recreate();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addListener in onCreate so a destroyed activity is not asked to recreate.
		if(localeManager != null){
			localeManager.removeListener(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		ReferenceData.debugLog("onActivityResult: requestCode=" + requestCode + ", result="+ resultCode);

		// Only the PDF viewer launch uses code 1, so only its return closes this screen.
		if(requestCode == 1){
			finish();
		}		
	}

	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		if(BrokerConfig.tradeOptions.isEnableLocalization()){
		// Registers for locale changes only when localization is enabled.
		localeManager.addListener(this);
		loadLanguage();
		}
		
		if(BrokerConfig.tradeOptions.isChangeNewsTitleToResearch()){
		titleText.setText(getResources().getString(R.string.research_module_title));
		}else{
		titleText.setText(getResources().getString(R.string.news_module_title));
		}
		

		iconImage.setImageResource(R.drawable.selector_back_button);
		iconImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		menuButton.setVisibility(View.INVISIBLE);
		
		setContentView(R.layout.news_web_view);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			newsSource 	= bundle.getString("NEWS_SOURCE");
			newsId 		= bundle.getString("NEWS_ID");
		}

		newsWebView 		= (WebView) findViewById(R.id.newsWebView);
		progressDialog 	= new ProgressDialog(this);

		//handle research report
		if((newsSource != null) && (newsSource.equalsIgnoreCase(BrokerConfig.tradeOptions.getResearchReportSource()) || newsSource.equalsIgnoreCase(BrokerConfig.tradeOptions.getOthersSource()))){
			//handle research/technical report
			newsUrl = buildReportUrl(newsId);
			String pdfFileName = newsId + ".pdf"; // Local file name.
			ReferenceData.debugLog("newsSource=" + newsSource + ", Elastic News Url=" + newsUrl);

			// Permission is checked at every API level, while checkStoragePermission asks only on
			// API 23 and above.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				checkStoragePermission();
			}else{
				ReferenceData.debugLog("debugElastic: permission granted.");
				ReportDownloadTask downloadTask = new ReportDownloadTask();
				downloadTask.execute(newsUrl, pdfFileName);
			}
		}else{
			//handle other news
			String brokerCode = prefs.getString("BROKER_CODE", "");
			newsUrl = buildNewsUrl(newsId, newsSource, brokerCode);
			ReferenceData.debugLog("newsSource=" + newsSource + ", Elastic News Url=" + newsUrl);

			// JavaScript and DOM storage are enabled for the news page.
			newsWebView.getSettings().setJavaScriptEnabled(true);
			newsWebView.getSettings().setDomStorageEnabled(true);

			newsWebView.setWebViewClient(new NewsWebViewClient());
			newsWebView.setWebChromeClient(new WebChromeClient(){
				public void onProgressChanged(WebView view, int progress){
					// Each progress callback shows the dialog again, and only progress 100
					// dismisses it.
					if(!isFinishing()){
					progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
					progressDialog.show();
					}
					if(progress == 100){
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
					}
				}
			});
			newsWebView.loadUrl(newsUrl);
		}
	}

	@Override
	public void onPause(){
		try{
			super.onPause();
			if(connectionManager != null){
				// Polling pauses while the screen is hidden; onResume resumes it.
				connectionManager.pause();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == 999){
			
			// An empty result array, as from a cancelled request, counts as a denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				
				// The URL is rebuilt here because onCreate did not start the download when
				// permission was missing.
				newsUrl = buildReportUrl(newsId);
				String pdfFileName = newsId + ".pdf"; // Local file name.

				//download the report
				ReferenceData.debugLog("debugElastic==Research report URL: " + newsUrl);
				ReportDownloadTask downloadTask = new ReportDownloadTask();
				downloadTask.execute(newsUrl, pdfFileName);
			}else{
				showErrorDialog(getResources().getString(R.string.request_perm_write_ex_denied));
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(idleTimer != null && idleTimer.isPaused()){
			idleTimer.unpause(false);
		}

		// The thread is fetched again on each resume; the listener is set and polling resumed only
		// when it was paused.
		connectionManager = ((StockApplication)getApplication()).getRefreshThread();
		if(connectionManager != null){
			if(connectionManager.isPaused()){
				connectionManager.setListener(this);
				connectionManager.resume();
			}
		}
	}
}
