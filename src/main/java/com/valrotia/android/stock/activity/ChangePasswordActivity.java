/*
 * Lets the user change either the login password or the trading PIN, chosen by the PASSWORD_TYPE
 * extra. onCreate sets labels, masking and length limits for that mode, and the submit button runs
 * validateAndSubmit. validateAndSubmit checks the three fields and stores the trimmed values in
 * oldPassword and newPassword, which PasswordChangeTask then sends to the server off the UI
 * thread. The task shows either the server's reply or the caught error, and certain reply codes
 * close the screen or chain into a PIN-only instance. Packets from the shared polling thread
 * arrive through onResult and are passed to messageHandler, which ends the session when a packet
 * carries a non-zero result code.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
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
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the polling thread's listener, so packets received while this screen is active
 * reach onResult here.
 */
public class ChangePasswordActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener
{
	private TextView messageText;
	private TextView passwordRuleText;
	private EditText currentPasswordField;
	private EditText confirmPasswordField;

	/**
	 * Counts extra attempts inside one doInBackground run; it is set back to 0 after the loop so
	 * the next submit starts a fresh budget.
	 */
	private int retryCount = 0;
	/**
	 * 1 selects PIN mode (numeric, six characters, rule text hidden); any other value uses the
	 * password layout. The value is also passed to the server call, and 0 alone triggers the
	 * follow-up PIN screen.
	 */
	private int passwordType = 0;
	
	/**
	 * Written on the UI thread by validateAndSubmit just before the task starts, and read by
	 * doInBackground on the worker thread.
	 */
	private String newPassword;
	private String oldPassword;
	/**
	 * Starts empty so the length check in onCreate simply skips the banner when no STATUS_MSG
	 * extra was passed.
	 */
	private String statusMessage = "";

	private PollingThread connectionManager;
	private ProgressDialog progressDialog;
	private AlertDialog errorDialog;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        try
        {
	        super.onCreate(savedInstanceState);

        	setContentView(R.layout.change_password);
    		titleText.setText(this.getResources().getString(R.string.settings_change_passwd_title));
    		iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());
    		
    		Bundle extras = getIntent().getExtras();
    		// Bundle.getInt returns 0 for a missing key, so an intent without PASSWORD_TYPE opens
    		// in password mode.
    		passwordType = extras.getInt("PASSWORD_TYPE");
    		if (extras.containsKey("STATUS_MSG"))
    			statusMessage = extras.getString("STATUS_MSG");

    		// The polling thread is shared application-wide; pointing its listener here routes
    		// session packets to this activity.
    		connectionManager = ((StockApplication)this.getApplication()).getRefreshThread();
    		if (connectionManager != null)
    			connectionManager.setListener(this);
    		
    		progressDialog = new ProgressDialog(this);
    		messageText = (TextView)findViewById(R.id.tv_message);
    		if (statusMessage.length() > 0)
    		{
    			messageText.setVisibility(View.VISIBLE);
    			messageText.setText(statusMessage);
    		}
    		
    		passwordRuleText = (TextView) findViewById(R.id.tv_change_password_rule);
    		
    		if (passwordType == 1) // PIN change only
    		{
    			titleText.setText(this.getResources().getString(R.string.settings_change_pin_title));
        		((TextView)findViewById(R.id.currentPwdLabel)).setText(getResources().getString(R.string.current_pin));
        		((TextView)findViewById(R.id.newPwdLabel)).setText(getResources().getString(R.string.new_pin));
        		((TextView)findViewById(R.id.confirmPwdLabel)).setText(getResources().getString(R.string.confirm_pin));
    			
        		currentPasswordField = (EditText)findViewById(R.id.currentPwdField);
    			currentPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        		EditText newPasswordField = (EditText)findViewById(R.id.newPwdField);
        		// Only the new and confirm fields are forced to numeric input; the current-PIN
        		// field is masked but keeps the layout's input type.
        		newPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER);
    			newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        		confirmPasswordField = (EditText)findViewById(R.id.confirmPwdField);
        		confirmPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER);
        		confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        		// One six-character LengthFilter array is shared by all three PIN fields.
        		InputFilter[] nFilters = new InputFilter[1];
        		nFilters[0] = new InputFilter.LengthFilter(6);
        		
        		currentPasswordField.setFilters(nFilters);
        		newPasswordField.setFilters(nFilters);
        		confirmPasswordField.setFilters(nFilters);
        		
        		passwordRuleText.setVisibility(View.GONE);
    		}
    		else
    		{
        		// Password mode caps every field at 20 characters and takes masking and input type
        		// from the layout.
        		InputFilter[] nFilters = new InputFilter[1];
        		nFilters[0] = new InputFilter.LengthFilter(20);
        		
    			currentPasswordField = (EditText)findViewById(R.id.currentPwdField);
        		currentPasswordField.setFilters(nFilters);

        		EditText newPasswordField = (EditText)findViewById(R.id.newPwdField);
        		newPasswordField.setFilters(nFilters);

        		confirmPasswordField = (EditText)findViewById(R.id.confirmPwdField);
        		confirmPasswordField.setFilters(nFilters);

        		passwordRuleText.setVisibility(View.VISIBLE);
    		}
    		
    		Button submitButton = (Button)findViewById(R.id.submitButton);
    		submitButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
				public void onClick(View v) 
    			{
    				// Tapping submit counts as user activity, but the idle timeout is not reset
    				// while the idle dialog is already showing.
    				if (idleTimer != null && !idleDialogShowing)
    					idleTimer.resetTimeout();
    				
    				validateAndSubmit(passwordType);
				}
    		});
    		
    		// Built once and reused: onPostExecute sets a new message on it for each failure
    		// before showing it.
    		errorDialog = new AlertDialog.Builder(this)
    		.setPositiveButton(this.getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
    		{
    		    @Override
				public void onClick(DialogInterface dialog, int which)
    		    {
    		    	try
    		    	{
    		    		dialog.dismiss();    		    		
           			}
    		    	catch(Exception e)
    	           	{
    	        		e.printStackTrace();
    	           	}
    		    }
    		})
    		.create();
        }
        catch(Exception e)
       	{
    		e.printStackTrace();
       	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is handled here only while BrokerConfig reports ready or busy; in any other state
		// the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && (BrokerConfig.isReady() || BrokerConfig.isBusy()))
		{
			this.finish();
			
			if (idleTimer != null && !idleDialogShowing)
				idleTimer.resetTimeout();

			return true;
		}

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		try
		{
			super.onPause();

			// Pause the thread
			if (connectionManager != null)
				connectionManager.pause();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();

			// Marks this activity as the current context in the shared CustomWindow state.
			appContext = ChangePasswordActivity.this;

			if (idleTimer != null && idleTimer.isPaused())
				idleTimer.unpause(false);

			// Resume the thread if it has stopped
			if (connectionManager != null && connectionManager.isPaused())
			{
				// Register this activity with the thread again
				connectionManager.setListener(this);
				// Reactivate the thread
				connectionManager.resumePolling();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Request code 1 is the PIN-only screen opened after a password change; whatever result it
	    // returns, this screen closes as well.
	    if (requestCode == 1)
	    	finish();
	}

	/*
	 * Delivers results from the polling thread to the UI thread
	 */
    final Handler messageHandler = new Handler()
	{
        @Override
        public void handleMessage(Message message)
        {
        	// Packets are string lists in which index 2 holds the result code and index 1 the text
        	// for the expiry dialog; lists with two or fewer entries, or a "0" code, are ignored.
        	List<String> packetData = (List<String>)message.obj;
        	if (packetData != null)
        	{
        		if (packetData.size() > 2)
            	{
            		String resultCode = packetData.get(2);
            		if (!resultCode.equals("0"))
            		{
            			if (menuManager.isShowing())
                			menuManager.dismiss();

                		if (connectionManager != null)
                			connectionManager.stopPolling();
                		
            			ReferenceData.reset();
            			if (!ChangePasswordActivity.this.isFinishing())
            				showSessionExpiredDialog(packetData.get(1));
            		}
            	}
        	}
        }
    };

	private class PasswordChangeTask extends AsyncTask<Void, Void, String>
	{
		 /**
		  * Set by doInBackground when the call fails; onPostExecute reads it and then sets it back
		  * to null.
		  */
		 Exception error = null;

		 @Override
         protected void onPreExecute()
		 {
			 super.onPreExecute();

            try
            {
               progressDialog.setMessage(getResources().getString(R.string.processing_request));
               if (!ChangePasswordActivity.this.isFinishing())
            	   progressDialog.show();
            }
            catch(Exception e)
           	{
            	e.printStackTrace();
           	}
         }


		@Override
         protected String doInBackground(Void... params)
         {
            String responseData = null;
            try
            {
               Map<String, Object> requestMap = new HashMap<String, Object>();
         	   // The request carries the sender code and user name from preferences together with
         	   // both passwords.
         	   requestMap.put("SENDER_CODE", prefs.getString("SENDER_CODE", null));
               requestMap.put("USERNAME", prefs.getString("USER_NAME", null));
               requestMap.put("OLD_PASSWORD", oldPassword);
               requestMap.put("NEW_PASSWORD", newPassword);
          		// With AES enabled the raw encryption key is sent; otherwise the stored ATP user
          		// parameter is sent instead.
          		if (BrokerConfig.tradeOptions.isAesEncryption())
          			 requestMap.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
          		else
          			 requestMap.put("USERPARAM", prefs.getString("ATP_USER_PARAM", null));

               try
               {
                  responseData = AtpConnectUtil.changePassword(requestMap, passwordType);
                  // Only a null reply triggers a retry, and an exception leaves the loop at once.
                  // For example, with maxRetries 2 the server is called at most 3 times.
                  while (retryCount < BrokerConfig.maxRetries && responseData == null)
                  {
                	  retryCount++;
                	  responseData = AtpConnectUtil.changePassword(requestMap, passwordType);
                  }
                  retryCount = 0;

                  if (responseData == null)
            	   {
    	    			// Exhausting the retries is turned into an exception so that its message
    	    			// reaches the error dialog through the catch below.
    	    			throw new Exception("ERROR_1015-Fail To Change Password.\nPlease try again.\nThanks.");
            	   }
               }
               catch(ServiceException e)
               {
            	  // A ServiceException also clears the reference data and is recorded without
            	  // printing a stack trace.
            	  ReferenceData.reset();
            	  this.error = e;
               }
               catch(Exception e)
           	   {
            	   e.printStackTrace();
            	   this.error = e;
           	   }
            }
            catch(Exception e)
        	{
        		this.error = e;
        		e.printStackTrace();
        	}
            return responseData;
         }

		  @Override
          protected void onPostExecute(String result)
		  {
			  super.onPostExecute(result);

			  try
              {
				 if (progressDialog != null && progressDialog.isShowing())
               		progressDialog.dismiss();

			  	 // Any non-null reply is shown verbatim; only after the user taps OK is the text
			  	 // checked for the codes below.
			  	 if (result != null)
                 {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                    builder.setMessage(result)
                           .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
                           {
                      		  public void onClick(DialogInterface dialog, int which)
                               {
                      			  dialog.dismiss();

                      			  // The codes are matched as substrings anywhere in the reply
                      			  // text, not as a parsed field.
                      			  if (result.indexOf("1710") != -1 ||
                      				  result.indexOf("1803") != -1)
                      			  {
                      				  // In PIN mode the screen reports RESULT_OK when BrokerConfig
                      				  // is ready, marks the user logged out and closes. A parent
                      				  // opened with request code 1 then closes too, through
                      				  // onActivityResult.
                      				  if (passwordType == 1)
                      				  {
                      					  if (BrokerConfig.isReady())
                      						  setResult(RESULT_OK, new Intent());

                      					((StockApplication)getApplication()).setLoggedIn(false);
                      					  finish();
                      				  }
                      				  else if (passwordType == 0) // Password
                      				  {
                      					  // Need to change PIN
                      					  if (BrokerConfig.isReady())
                      					  {
                      						  // After a password change while BrokerConfig is
                      						  // ready, the same activity is reopened in PIN-only
                      						  // mode, and this instance waits for it under request
                      						  // code 1.
                      						  Intent myIntent = new Intent();
                       		                  myIntent.putExtra("PASSWORD_TYPE", 1);    // Only change PIN
                       		                  myIntent.setClass(getApplicationContext(), ChangePasswordActivity.class);
                       		                  startActivityForResult(myIntent, 1);
                      					  }
                      					  else
                      						  finish();
                      				  }
                      			  }
                               }
                           });
                    AlertDialog alert = builder.create();

                    if (!ChangePasswordActivity.this.isFinishing())
               		   alert.show();
                 }
				 else if (result == null || error != null)
				 {
					errorDialog.setMessage(error.getMessage());
	           		if (!ChangePasswordActivity.this.isFinishing())
	           			errorDialog.show();
					error = null;
				 }
              }
              catch(Exception e)
              {
            	  e.printStackTrace();
              }
		  }
	}

	public void validateAndSubmit(int passwordType)
	{
		try
		{
			// Check for empty fields
			EditText oldPasswordField = (EditText)findViewById(R.id.currentPwdField);
      		EditText newPasswordField = (EditText)findViewById(R.id.newPwdField);
      		EditText confirmPasswordField = (EditText)findViewById(R.id.confirmPwdField);

      		// Fields that are blank or contain only spaces are rejected. passwordType 0 picks the
      		// password wording, and any other value picks the PIN wording.
      		if( oldPasswordField.getText().toString().trim().length() == 0 ||
      		    newPasswordField.getText().toString().trim().length() == 0 ||
      		    confirmPasswordField.getText().toString().trim().length() == 0 )
      		{
      			String message = passwordType == 0 ? getResources().getString(R.string.password_blank_msg) : getResources().getString(R.string.pin_blank_msg);
      			AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
      			builder.setTitle(passwordType == 0 ? getResources().getString(R.string.invalid_password_title) : getResources().getString(R.string.invalid_pin_title))
      			.setMessage(message)
      			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
      			{
      				public void onClick(DialogInterface dialog, int which)
   				    {
      					dialog.dismiss();
   				    }
   	    		});

   	    		AlertDialog alert = builder.create();
   	    		if( !ChangePasswordActivity.this.isFinishing())
	        		 alert.show();

      			return;
      		}

      		// Check for new password confirmation
			if(!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
      		{
      			String message = passwordType == 0 ? getResources().getString(R.string.confirm_password_errormsg) : getResources().getString(R.string.confirm_pin_errormsg);
      			AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
      			builder.setTitle(passwordType == 0 ? getResources().getString(R.string.invalid_password_title) : getResources().getString(R.string.invalid_pin_title))
      			.setMessage(message)
      			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
      			{
      				public void onClick(DialogInterface dialog, int which)
   				    {
      					dialog.dismiss();
   				    }
   	    		});

   	    		AlertDialog alert = builder.create();
   	    		if( !ChangePasswordActivity.this.isFinishing())
   	    			alert.show();

      			return;
      		}

			oldPassword = oldPasswordField.getText().toString().trim();
		    // The new value is read from the confirm field; after the check above it matches the
		    // new field before trimming.
		    newPassword = confirmPasswordField.getText().toString().trim();

      		// An AsyncTask instance can run only once, so each submit creates a new task.
      		new PasswordChangeTask().execute();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(List<String> packetData)
	{
    	// Called on the polling thread; the packet is passed to messageHandler, which was created
    	// on the activity's main thread, so dialog and view work happens there.
    	Message message = messageHandler.obtainMessage();
		message.obj = packetData;
		ChangePasswordActivity.this.messageHandler.sendMessage(message);
	}

	/**
	 * Portfolio updates are not used on this screen, so this callback does nothing.
	 */
	@Override
	public void onPortfolio(List<StockQuote> portfolioData)
	{
	}
}
