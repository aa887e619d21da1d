/*
 * Runs the forgotten-PIN flow: when the screen opens, PinHintFetchTask asks the server for account
 * information and shows the hint question it returns, and on submit PinResetTask sends the
 * username, the question, the typed answer and the hint email back in a reset request. Both tasks
 * store their results in activity fields, so the reset request carries the question and email only
 * after the fetch has succeeded. The screen also shares the application's PollingThread, whose
 * results pass through onResult and messageHandler to the main thread. There, a non-zero timer
 * value stops polling and shows the session-expired dialog. The sessionExpired and retryCount
 * fields are shared by both tasks.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForgetPinActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener{
	
	/**
	 * Filled from the "/" key of the reset response, then checked to decide between the
	 * not-matched dialog and the success dialog.
	 */
	private String _PIN_MATCH; 
	/**
	 * This field and _HINT_EMAIL stay null until PinHintFetchTask parses keys "9" and "P" from the
	 * account response; PinResetTask then sends both back unchanged.
	 */
	private String _HINT_QUESTION;
	private String _HINT_EMAIL;
	
	private EditText hintField;
	
	private AlertDialog errorDialog;
	
	private ProgressDialog progressDialog;
	
	private PollingThread sessionThread;
	
	/**
	 * Set by either task's doInBackground when a ServiceException is caught and read in
	 * onPostExecute to show the timeout dialog instead of the result; nothing shown here sets it
	 * back to false.
	 */
	private boolean sessionExpired = false;
	/**
	 * Counts extra attempts after the first failed call, so one request makes at most maxRetries +
	 * 1 calls; each task sets it back to 0 once its retry loop ends.
	 */
	private int retryCount = 0;
	
	/**
	 * Rejects an answer that is blank after trimming, for example "   ", by showing a prompt and
	 * returning before any network request starts.
	 */
	private void submitHintAnswer() {		
		try {
			final String answer = hintField.getText().toString();
			if (answer.trim().equals("")) {
				AlertDialog.Builder invalidHintAnswer = new AlertDialog.Builder(ForgetPinActivity.this);
				invalidHintAnswer.setMessage(getResources().getString(R.string.keyin_hint_answer))
				.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog hintAnswerDialog = invalidHintAnswer.create();
				// The dialog is shown only while the activity is not finishing, because a
				// finishing activity's window can no longer host one.
				if(!isFinishing()){ 
					hintAnswerDialog.show();
				}
				return;
			}
			
			new PinResetTask().execute();					
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created as a field of the activity, so it is bound to the main thread and handleMessage runs
	 * there. The list must have at least three elements: index 1 is the message type and index 2
	 * the timer value. Any timer other than "0" closes the menu, stops polling, resets
	 * ReferenceData and shows the session-expired dialog for that type.
	 */
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) { 
			List<String> result = (List<String>) msg.obj;
			if (result != null && result.size() > 2) {
				String msgType = result.get(1);
				String timer = result.get(2);
				
				if (!timer.equals("0")) {
					
					if (menuManager.isShowing()) {
						menuManager.dismiss();
					}

					if (sessionThread != null) {
						sessionThread.stopPolling();
					}
					ReferenceData.reset();															
					
					if (!isFinishing()) {
						showSessionExpiredDialog(msgType);
					}
				}
			}
		} 
	};	
	
	/**
	 * Called by PollingThread with each poll result; it posts the list to messageHandler so the UI
	 * work is done on the main thread rather than on the caller's thread.
	 */
	@Override
	public void onResult(List<String> result) {
		Message msg = messageHandler.obtainMessage();
		msg.obj = result;
		messageHandler.sendMessage(msg);
	}	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);
            setContentView(R.layout.forget_pin);
            titleText.setText("Forgot PIN");
            iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());
            
            hintField = (EditText) findViewById(R.id.hintField);
            hintField.setSingleLine();
            
            progressDialog = new ProgressDialog(this);
            
            // Built once here and shown only when building the success dialog after a reset
            // throws.
            errorDialog = new AlertDialog.Builder(ForgetPinActivity.this)
		    .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface dialog, int which) {
		    		try {
		    			dialog.dismiss();
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	}).create();        
            
			// Fetch the hint question for this account
			new PinHintFetchTask().execute();
			
            Button submitButton = (Button) findViewById(R.id.submitButton);
    		submitButton.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View v) {
    				// A tap counts as user activity and restarts the idle timeout, unless the idle
    				// dialog is already showing.
    				if (idleTimer != null && !idleDialogShowing) {
    					idleTimer.resetTimeout();
    				}
    				submitHintAnswer();
    			}
    		});       
            
            hintField = (EditText) findViewById(R.id.hintField);
            
            // Get Reference to the Background Thread
            sessionThread = ((StockApplication) getApplication()).getRefreshThread();
            if (sessionThread == null) {
            	if (BrokerConfig.loggingOut) {
            		finish();
            	} else {
            		sessionThread = new PollingThread(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
            		if (BrokerConfig.tradeOptions.isAesEncryption()) {
            			sessionThread.setUserParamBytes(BrokerConfig.encryptionKey);
            		}
            		sessionThread.start();
            		((StockApplication) getApplication()).setRefreshThread(sessionThread);	
            	}
            } 
            
            // Makes poll results arrive at this activity's onResult.
            sessionThread.setListener(this);                  
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
     }
	
	@Override
	public void onPause() {
		try {
			super.onPause();
			
			if (sessionThread != null) {
				sessionThread.pause();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();
						
			appContext = this;
			
			if (idleTimer != null && idleTimer.isPaused()) {
				idleTimer.unpause(false);
			}
					
			// The listener is registered again before polling resumes, and only a paused thread is
			// resumed, which matches the pause done in onPause.
			if (sessionThread != null && sessionThread.isPaused()) {
				sessionThread.setListener(this);
				sessionThread.resumePolling();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
		
	/**
	 * Shows a progress dialog, requests account information in the background, then either shows
	 * an error or puts the hint question on the label. The exception flag marks a result that is
	 * an error message rather than a server response.
	 */
	private class PinHintFetchTask extends AsyncTask<Void, Void, String> {
		private boolean exception = false;

		@Override
		protected String doInBackground(Void... param) {
			String result = null;
			
			// Request account info from server
			Map<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("USERNAME", prefs.getString("USER_NAME", null));
			requestParams.put("ADMIN_KEY", "0108");
			
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				requestParams.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			}
			
			try {
				result = AtpConnectUtil.getAccountInfo(requestParams);
				
				// A null response is retried. With maxRetries = 3, a first null is followed by up
				// to three more calls; if all of them return null, the ERROR_1008 exception is
				// thrown and its message becomes the result.
				while ((retryCount < BrokerConfig.maxRetries) && (result == null)) {
					retryCount += 1;
					result = AtpConnectUtil.getAccountInfo(requestParams);
				}
				
				retryCount = 0;
				
				if (result == null) {
					throw new Exception("ERROR_1008-Fail To Retrieve Account Information.\nPlease try again.\nThanks.");
				}
				
			} catch (ServiceException e) {
				e.printStackTrace();
				sessionExpired = true;
				if (LoginActivity.quoteThread != null) LoginActivity.quoteThread.requestStop();
				if (LoginActivity.priceThread != null) LoginActivity.priceThread.requestStop();
				if (sessionThread != null) sessionThread.stopPolling();
			} catch (Exception e){
				exception = true;
				result = e.getMessage();
			}
			return result;
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				} 
				
				if (sessionExpired) {
					showSessionTimeoutDialog();
				} else {
					// A response is treated as an error when it contains "ERROR" in any letter
					// case, so "Error_1008-..." matches, or when the exception flag is set. The
					// text is shown to the user as it is.
					if (result.toUpperCase().indexOf("ERROR") != -1 || exception) {
						// Error
						AlertDialog.Builder errorAlert = new AlertDialog.Builder(ForgetPinActivity.this);
						errorAlert.setMessage(result)
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog errorMsg = errorAlert.create();
						if(!isFinishing()){
							errorMsg.show();
						}

					} else {	            	    	
						Map<String, String> codesMap = StockResponseParser.parseExchangeCodes(result);
						if (codesMap != null) {
							_HINT_QUESTION = codesMap.get("9");
							_HINT_EMAIL = codesMap.get("P");
						}
						TextView hintLabel = (TextView) findViewById(R.id.hintLabel);
						String hintQuestion = _HINT_QUESTION;
						// A question without "?" gets one appended, so "Favourite colour" is shown
						// as "Favourite colour?".
						if (hintQuestion.indexOf("?") == -1) {
							hintQuestion += "?";
						}
						hintLabel.setText(hintQuestion);
					}
										
				}
			
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog.setMessage(getResources().getString(R.string.retrieving_account));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the reset request with the stored hint question and email and the typed answer,
	 * retrying in the same way as PinHintFetchTask, then shows a not-matched, error or success
	 * dialog.
	 */
	private class PinResetTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			String result = null;			
			
			// Get the entered Hint Answer
			String hintAnswer = hintField.getText().toString();

			try {				
				// Send PIN reset request to server
				Map<String, Object> requestParams = new HashMap<String, Object>();
				requestParams.put("USERNAME", prefs.getString("USER_NAME", null));
				requestParams.put("ADMIN_KEY", "0108");		
				requestParams.put("HINT_QUESTION", _HINT_QUESTION);
				requestParams.put("HINT_ANSWER", hintAnswer);
				requestParams.put("HINT_EMAIL", _HINT_EMAIL);
				
				result = AtpConnectUtil.forgetPasswordOrPin(requestParams, 1);
				
				while ((retryCount < BrokerConfig.maxRetries) && (result == null)) {
					retryCount += 1;
					result = AtpConnectUtil.forgetPasswordOrPin(requestParams, 1);
				}
				
				retryCount = 0;
				
				// After all retries return null, the ERROR_1012 message becomes the result through
				// the catch below.
				if (result == null) {
					throw new Exception("ERROR_1012-Forget Pin Request Fail.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
				
			} catch (ServiceException e) {
				sessionExpired = true;
				if (LoginActivity.quoteThread != null) LoginActivity.quoteThread.requestStop();
				if (LoginActivity.priceThread != null) LoginActivity.priceThread.requestStop();
				if (sessionThread != null) sessionThread.stopPolling();
				e.printStackTrace();
			} catch (Exception e){
				result = e.getMessage();
			}
			return result;
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				} 
				
				if (sessionExpired) {
					showSessionTimeoutDialog();
				} else {
					// A null result here ends the handler without showing any dialog.
					if (result == null) return;
					if (result.toUpperCase().indexOf("ERROR") != -1) {
						// Error
						AlertDialog.Builder errorAlert = new AlertDialog.Builder(ForgetPinActivity.this);
						errorAlert.setMessage(result)
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog errorMsg = errorAlert.create();
						if(!isFinishing()){
							errorMsg.show();
						}

					} else {	            	    	
						Map<String, String> pinCodeMap = StockResponseParser.parseSignCodes(result);
						_PIN_MATCH = pinCodeMap.get("/");
						
						// Without AES encryption, a missing "/" value or one that trims to "0"
						// (for example " 0 ") counts as a wrong answer, and the flow stops. With
						// AES encryption this check is skipped and the success dialog always
						// follows.
						if (!BrokerConfig.tradeOptions.isAesEncryption() && (_PIN_MATCH == null || (_PIN_MATCH != null && _PIN_MATCH.trim().equals("0")))) {
							AlertDialog.Builder errorAlert = new AlertDialog.Builder(ForgetPinActivity.this);
							errorAlert.setMessage(getResources().getString(R.string.pin_hint_not_matched))
							.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog errorMsg = errorAlert.create();
							if(!isFinishing()){
								errorMsg.show();
							}
							
							return;
						}						
						
						
						try {
							// Prompt the user about the successful PIN Reset
							// and redirect to the settings screen
							AlertDialog.Builder successAlert = new AlertDialog.Builder(ForgetPinActivity.this);
							successAlert.setMessage(getResources().getString(R.string.pin_reset_success_msg))
							.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								// Dismissing the success dialog opens SettingsActivity; this
								// activity is not finished, so it stays on the back stack.
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent profileIntent = new Intent();
	                				profileIntent.setClass(ForgetPinActivity.this, SettingsActivity.class);
	                				startActivity(profileIntent);
								}
							});
							AlertDialog successDialog = successAlert.create();
							if(!isFinishing()){
								successDialog.show();
							}
						} catch(Exception ex) {
							errorDialog.setMessage(ex.getMessage());
							errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							if(!isFinishing()){ 
								errorDialog.show();
							}
						}
					}
									
				}
			
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog.setMessage(getResources().getString(R.string.processing_request));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPortfolio(List<StockQuote> quotes) {		
		
	}	    
	        
}
