/*
 * Shows a terms screen where the user can open two PDF documents and must accept the terms before
 * reaching a home screen. Tapping either "here" text downloads the matching PDF into a folder on
 * external storage, asking for write permission first if needed, and hands the file to a PDF
 * viewer through a FileProvider URI. Pressing accept runs SubmitEContractTask. If that succeeds,
 * it starts SubmitOnlineDocTask, and if that succeeds, the home screen chosen in preferences
 * opens. The three background tasks share one progress dialog, and the two submit tasks share the
 * retryCount field.
 */
package com.valrotia.android.stock.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.FileDownloader;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EContractTermsActivity extends CustomWindow implements PollingThread.OnResultListener {
	
	/**
	 * Read from the launching intent and sent in both consent submissions; userParam is sent only
	 * when AES encryption is off.
	 */
	private String senderCode;
	private String userParam;
	
	/**
	 * Assigned only in onRequestPermissionsResult, just before a download restarts after
	 * permission is granted.
	 */
	private String pdfUrl;
	
	private TextView onlineTermsView, eContractView;
	
	private Button acceptButton;
	
	/**
	 * One dialog instance serves all three tasks: each onPreExecute sets its message and shows it,
	 * and each onPostExecute dismisses it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Read and written from the background threads of both submit tasks, which run one after the
	 * other because the second starts from the first one's onPostExecute.
	 */
	private int retryCount = 0;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        this.titleText.setText(BrokerConfig.tradeOptions.getAppName());
        this.iconImage.setImageResource(R.drawable.menu_home);
        this.menuButton.setVisibility(View.INVISIBLE);
        
        setContentView(R.layout.activity_econtract_terms);
        
        // getString returns null for a missing key, so an absent extra leaves the field null and
        // it is sent as null.
        if(this.getIntent() != null) {
        	senderCode = this.getIntent().getExtras().getString("SENDER_CODE");	
        	userParam = this.getIntent().getExtras().getString("USERPARAM");
        }
        
        onlineTermsView = this.findViewById(R.id.tvOnlineTnC);
        eContractView = this.findViewById(R.id.tvEContract);
        acceptButton = this.findViewById(R.id.btnAcceptTnC);
        
        progressDialog = new ProgressDialog(EContractTermsActivity.this);
        
        // The two-argument Html.fromHtml exists from API 24; older versions take the one-argument
        // form, and both render the same blue underlined "here".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			eContractView.setText(Html.fromHtml("Please click <font color=\"#0000FF\"><u>here</u></font> to view our eContract Terms &amp; Conditions.", Html.FROM_HTML_MODE_COMPACT));
			onlineTermsView.setText(Html.fromHtml("Please click <font color='#0000FF'><u>here</u></font> to view our Online Terms &amp; Conditions.", Html.FROM_HTML_MODE_COMPACT));
        }
        else {
        	eContractView.setText(Html.fromHtml("Please click <font color=\"#0000FF\"><u>here</u></font> to view our eContract Terms &amp; Conditions."));
        	onlineTermsView.setText(Html.fromHtml("Please click <font color=\"#0000FF\"><u>here</u></font> to view our Online Terms &amp; Conditions."));
        }
        
		// The last argument is the permission request code: 999 for the eContract document and 998
		// for the Online one, which onRequestPermissionsResult uses to restart the right download.
		eContractView.setOnClickListener(v -> {
			downloadAndOpenPdf(BrokerConfig.tradeOptions.getEContractPdfLink(), "eContract", 999);
		});
		
		onlineTermsView.setOnClickListener(v -> {
			downloadAndOpenPdf(BrokerConfig.tradeOptions.getOnlineTnCPdfLink(), "Online", 998);
		});
		
		// Each tap starts a new task chain, eContract first and then Online, so repeated taps can
		// submit more than once.
		acceptButton.setOnClickListener(v -> {
			new SubmitEContractTask().execute();
		});
	}
	
	@Override
	public void onResult(List<String> response) {
		
	}

	// This class is responsible for express consent of specific
	// electronic doc listed in eContract Terms & Conditions
	// Online Terms & Conditions
	private class SubmitEContractTask extends AsyncTask<Void, Void, Exception> {
        /**
         * Returned from doInBackground and so passed to onPostExecute; it stays null unless
         * fetchInsCliInfo threw.
         */
        private Exception error;
		
        /**
         * Holds the reply of the last attempt and stays null if every attempt returned null.
         */
        private String response = null;

		@Override
        protected Exception doInBackground(Void... params) {
			
			Map<String, Object> responses = new HashMap<String, Object>();
       	
	        // With AES on, the shared encryption key goes under USERPARAMINBYTE in place of the
	        // plain userParam, so the map only ever holds one of the two keys.
	        if(BrokerConfig.tradeOptions.isAesEncryption()) {
				responses.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			}
			else {
				responses.put("USERPARAM", userParam);
			}
			responses.put("SENDER_CODE", senderCode);
			responses.put("DOC_TYPE", "eContract");
		  	responses.put("DOC_DESC", "description");
		  	responses.put("DOC_VERSION", "1.0");
		  	
		  	try {
				
				// Both submit tasks share the activity-wide retryCount, so the counter is reset to
				// 0 after the loop; otherwise the second submission would start with retries
				// already used up. If fetchInsCliInfo throws, the reset is skipped and the next
				// task starts from the leftover count.
				response = AtpConnectUtil.fetchInsCliInfo(responses);
	        	
	        	// Example: with maxRetries 3 and every call returning null, fetchInsCliInfo runs 4
	        	// times (1 plus 3 retries), and the task ends with a null response and no error.
	        	while((retryCount < BrokerConfig.maxRetries) && (response == null)) {
	        		retryCount++;
	        		response = AtpConnectUtil.fetchInsCliInfo(responses);
	        	}
				
				retryCount = 0;
                
            } catch (Exception e) {
                error = e;
            }
            
            return error;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            
            // The isFinishing check keeps the dialog from being touched once the activity has
            // started to close.
            if(!EContractTermsActivity.this.isFinishing() && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
            
	        if(e != null) {
				showMessage(e.getMessage());
	        }
	        else {
		  		// If every attempt returned nothing, the dialog closes with no message and the
		  		// user stays on this screen.
		  		if(response != null && !response.isEmpty()) {
		  			// Both values may be null if the reply lacks those keys; a null STATUS_MSG is
		  			// still passed to showMessage.
		  			Map<String, String> responseData = StockResponseParser.parseStatusMessages(response);	
		  			String statusCode = responseData.get("STATUS_CODE");
		  			String statusMessage = responseData.get("STATUS_MSG");
		  			
		  			// The Online document is submitted only after the eContract submission returns
		  			// status code "0"; any other code shows the server's status message and keeps
		  			// the user here.
		  			if(statusCode != null && statusCode.equalsIgnoreCase("0")) {
		  				new SubmitOnlineDocTask().execute();
		  			}
		  			else {
		  				showMessage(statusMessage);
		  			}
		  		}
	        }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

		    // Shows the spinner on the UI thread before doInBackground starts.
		    if(progressDialog != null && !EContractTermsActivity.this.isFinishing()) {
				progressDialog.setMessage("updating...");
				progressDialog.show();
			}
        }
    }
	
	// This class is responsible for express consent of specific
	// electronic doc listed in eContract Terms & Conditions
	// Online Terms & Conditions
	private class SubmitOnlineDocTask extends AsyncTask<Void, Void, Exception> {
        /**
         * As in SubmitEContractTask, null means no exception was thrown during the submission.
         */
        private Exception error;
		
        private String response = null;

		@Override
        protected Exception doInBackground(Void... params) {
			
			Map<String, Object> responses = new HashMap<String, Object>();
       	
	        // Builds the same request as the eContract task; only DOC_TYPE differs, with "Online"
	        // in place of "eContract".
	        if(BrokerConfig.tradeOptions.isAesEncryption()) {
				responses.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			}
			else {
				responses.put("USERPARAM", userParam);
			}
			responses.put("SENDER_CODE", senderCode);
			responses.put("DOC_TYPE", "Online");
		  	responses.put("DOC_DESC", "description");
		  	responses.put("DOC_VERSION", "1.0");
		  	
		  	try {
				
				response = AtpConnectUtil.fetchInsCliInfo(responses);
	        	
	        	// Uses the same bounded retry as the eContract task, and the reset after the loop
	        	// lets a later accept start again from zero.
	        	while((retryCount < BrokerConfig.maxRetries) && (response == null)) {
	        		retryCount++;
	        		response = AtpConnectUtil.fetchInsCliInfo(responses);
	        	}
				
				retryCount = 0;
                
            } catch (Exception e) {
                error = e;
            }
            
            return error;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            
            if(!EContractTermsActivity.this.isFinishing() && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
            
	        if(e != null) {
				showMessage(e.getMessage());
	        }else {
		  		if(response != null && !response.isEmpty()) {
		  			Map<String, String> responseData = StockResponseParser.parseStatusMessages(response);	
		  			String statusCode = responseData.get("STATUS_CODE");
		  			String statusMessage = responseData.get("STATUS_MSG");
		  			
		  			// Only status code "0" leaves for the home screen; any other code shows the
		  			// server's status message. An empty or null response leaves the user on this
		  			// screen with the dialog dismissed.
		  			if(statusCode != null && statusCode.equalsIgnoreCase("0")) {
		  				navigateToHomeScreen();
		  			}
		  			else {
		  				showMessage(statusMessage);
		  			}
		  			
		  		}
	        }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

		    if(progressDialog != null && !EContractTermsActivity.this.isFinishing()) {
				progressDialog.setMessage("updating...");
				progressDialog.show();
			}
        }
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the request code survives the permission dialog, so each case looks up its document
		// URL from the config again.
		switch(requestCode) {
			case 999:
				// An empty grantResults array, which happens when the request is interrupted, is
				// treated the same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The user just accepted the permission
					pdfUrl = BrokerConfig.tradeOptions.getEContractPdfLink();
					
					new DownloadPdfTask().execute(pdfUrl, "Acme_eContract.pdf");
				} else {
					// Permission denied
					showMessage(getResources().getString(R.string.request_perm_write_ex_denied));
				}
			break;
	
			case 998:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The user just accepted the permission
					pdfUrl = BrokerConfig.tradeOptions.getOnlineTnCPdfLink();
		
					new DownloadPdfTask().execute(pdfUrl, "Acme_OnlineTnC.pdf");
				} else {
					// Permission denied
					showMessage(getResources().getString(R.string.request_perm_write_ex_denied));
				}
			break;
			
			default:
			break;
		}
	}
	
	private void requestStoragePermission(int requestCode) {
		// Below API 23, permissions are granted at install time, so nothing is requested; nothing
		// is requested either when access is already held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(EContractTermsActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Returns true after an earlier denial, so the explanation dialog is shown first and
			// it then asks again with the same request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(EContractTermsActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//This is called if user has denied the permission before
				showPermissionRationale(requestCode);
			} else {
				ActivityCompat.requestPermissions(EContractTermsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}
	
	/**
	 * The saved name is docName plus ".pdf", for example "eContract" becomes "eContract.pdf". The
	 * download starts at once if permission is held, otherwise it waits for the permission flow to
	 * restart it.
	 */
	private void downloadAndOpenPdf(String pdfUrl, String docName, int reqCode) {
		String fileName = docName + ".pdf";
		
		ReferenceData.debugLog("Url: " + pdfUrl);

		if (ContextCompat.checkSelfPermission(EContractTermsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			ReferenceData.debugLog("debugElastic: permission granted.");
			
			new DownloadPdfTask().execute(pdfUrl, fileName);
		} else {
			requestStoragePermission(reqCode);
		}
	}
	
	/**
	 * Takes the URL in params[0] and the file name in params[1]; the result is null on success, or
	 * an Exception whose message is shown to the user.
	 */
	private class DownloadPdfTask extends AsyncTask<String, Void, Exception> {

		private Exception error = null;

		private String fileName;
		private String url;
		private File file;
		private boolean dirReady, fileCreated;

		/**
		 * Both flags start true, so steps that are skipped (folder already exists, file already
		 * cached) count as success in the later check.
		 */
		public DownloadPdfTask() {
			this.dirReady = true;
			this.fileCreated = true;
		}
		
		@Override
		protected Exception doInBackground(String... params) {
			this.url = params[0];
			this.fileName = params[1];

			String directory = Environment.getExternalStorageDirectory().toString();
			File pdfFolder = new File(directory, "iTradeTerms");
			try {
				
				// mkdir creates only the last folder level, directly under the external storage
				// root.
				if (!pdfFolder.exists()) {
					dirReady = pdfFolder.mkdir();
				}

				if (dirReady) {
					file = new File(pdfFolder, fileName);
					// A file that already exists under this name is opened as it is, with no new
					// download.
					if (!file.exists()) {
						/* clear all cached files if there are more than 10 files */
						if (pdfFolder.listFiles().length > 10) {
							String[] children = pdfFolder.list();
							for (String aChildren: children) {
								//noinspection ResultOfMethodCallIgnored
								new File(pdfFolder, aChildren).delete();
							}
						}
						// createNewFile returns false if the file appeared in the meantime; the
						// download still runs, but the check below then reports an error.
						this.fileCreated = file.createNewFile();

						FileDownloader.downloadFile(url, file);
					}
				}

				if (!dirReady || !fileCreated) {
					error = new Exception("Unable to create file/folder in external storage. Please try again later.");
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = new Exception("Network/Server Not Reachable. Please check your network connection and try again!\nIf problem persist, may contact our support for further assistance.\nThanks. (9998)");
			} catch (Exception e) {
				e.printStackTrace();
				error = new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}

			return error;
		}

		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);

			if (progressDialog.isShowing() && !EContractTermsActivity.this.isFinishing()) {
				progressDialog.dismiss();
			}

			if (e == null) {
				viewPdf(fileName);
			} else {
				// Removes the empty or partial file, because the existence check in doInBackground
				// would otherwise reuse it as a cached copy on the next tap.
				if (file != null && file.exists()) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
				// On success, the name stored in doInBackground is used to rebuild the same path
				// in viewPdf.
				N2nUtil.showErrorDialog(e, EContractTermsActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null && !EContractTermsActivity.this.isFinishing()) {
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				progressDialog.show();
			}
		}
	}
	
	/**
	 * The dialog has only an OK button, which repeats the permission request with the caller's
	 * code.
	 */
	private void showPermissionRationale(int requestCode) {
		
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.request_perm_write_ex_title))
			.setMessage(getResources().getString(R.string.request_perm_write_ex_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int witch) {
					ActivityCompat.requestPermissions(EContractTermsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}
			}).create();
		
		dialog.show();
	}
	
	/**
	 * The OK listener does nothing, so pressing it just closes the dialog; any exception while
	 * building or showing the dialog is printed and ignored.
	 */
	public void showMessage(String message) {
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(message).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			AlertDialog dialog = builder.create();
			
			if(!this.isFinishing()) {
				dialog.show();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the path under the same iTradeTerms folder that DownloadPdfTask writes to;
	 * getUriForFile turns it into a content URI for the viewer app.
	 */
	public void viewPdf(String fileName) {
		
		// android 7 FileProvider
		File dir = new File(Environment.getExternalStorageDirectory()+"/"+"iTradeTerms/"+fileName);
		Uri path = FileProvider.getUriForFile(EContractTermsActivity.this, "com.valrotia.iTradeCIMB.stock.provider", dir);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Without this flag, the viewer could not read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ReferenceData.debugLog("debugElastic==path:"+path.toString());
		
		try {
			// Request code 1 is only logged in onActivityResult.
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			// Thrown when no installed app handles the PDF type; the user gets a toast instead of
			// a crash.
			Toast.makeText(EContractTermsActivity.this, "No application to view pdf file", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ReferenceData.debugLog(
			"onActivityResult: requestCode=" + requestCode + ", result=" + resultCode
		);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so back never closes this screen and only shows a reminder.
		showMessage("Please click \"OK\" to accept the terms & conditions.");
	}
	
	private void navigateToHomeScreen() {
		Intent i = new Intent();
		// FROM_LOGIN is passed to whichever home activity is chosen.
		i.putExtra("FROM_LOGIN", true);
		
		// prefs comes from the parent class; values 0 to 3 pick quote, indices, watchlist or
		// market summary, and any other value falls back to quote.
		int homeScreenType = prefs.getInt("CHOOSE_HOME_SCREEN", 0);
		switch (homeScreenType) {
		case 0: // quote menu
			i.setClass(EContractTermsActivity.this, QuoteActivity.class);
			break;
		case 1:
			i.setClass(EContractTermsActivity.this, IndicesActivity.class);
			break;
		case 2:
			i.setClass(EContractTermsActivity.this, WatchlistActivity.class);
			break;
		case 3:
			i.setClass(EContractTermsActivity.this, MarketSummaryActivity.class);
			break;
		default:
			i.setClass(EContractTermsActivity.this, QuoteActivity.class);
			break;
		}

		// This activity is not finished here, so it remains in the back stack under the home
		// screen.
		startActivity(i);
	}
}
