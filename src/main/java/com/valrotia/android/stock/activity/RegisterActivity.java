/*
 * Registration screen: it collects a name, NRIC, mobile, email, username, password and a
 * password-hint question and answer, checks them, and sends them to the configured registration
 * URL. onCreate wires every field with a length cap, a clear icon and a keyboard listener that
 * calls validateField for that one field. The inherited submit button first checks the network,
 * then runs validateField over all fields in a fixed order with the spinner check slipped in, and
 * builds a query string from ByteCodec-encoded values. RegisterTask fetches that URL off the UI
 * thread, parses the pipe-separated reply and either opens LoginActivity or shows the server's
 * message. The spinner listener sets the own-question row's visibility and selectedHintQuestion,
 * and both validation and request building read that shared state.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Relies on the titleText, menuButton, submitButton and iconImage views inherited from
 * CustomWindow, and reuses submitButton as the only trigger for registration.
 */
public class RegisterActivity extends CustomWindow{

	/* ====================================
	 * DECLARATION
	 * ==================================== */
	private EditText nameInput;
	private EditText mobileInput;
	private EditText emailInput;
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private EditText nricInput;
	private EditText otherQuestionInput;
	private EditText hintAnswerInput;
	private Spinner hintQuestionSpinner;
	/**
	 * Spinner labels. Index 0 is the "choose" prompt, 1 the own-question option and 2–4 preset
	 * questions; checkHintQuestionSelected and HintQuestionSelectedListener switch on these
	 * positions.
	 */
	private String[] hintQuestions;
	/**
	 * Text of the last preset question picked (spinner positions 2–4). It stays null until one is
	 * picked and is not changed by picking position 1, so the request reads it only when the
	 * own-question row is hidden.
	 */
	private String selectedHintQuestion;
	/**
	 * Row holding the own-question field. Whether it is shown decides whether that field is
	 * required and which values go into hintType and hint.
	 */
	private LinearLayout otherQuestionLayout;
	/**
	 * Shown by RegisterTask before the request and dismissed when the task completes.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Icon passed with every setError call in validateField.
	 */
	private Drawable disclaimerDrawable;
	/* ====================================
	 * END OF DECLARATION
	 * ==================================== */


	/* ====================================
	 * SYSTEM
	 * ==================================== */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Any exception during setup is only printed, so the screen stays open, possibly only
		// partly wired.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.register_view);
			titleText.setText(getResources().getString(R.string.registration_module_title));
			menuButton.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);
			iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());
			
			nameInput					= (EditText)findViewById(R.id.nameTxt);
			mobileInput					= (EditText)findViewById(R.id.mobileTxt);
			nricInput					= (EditText)findViewById(R.id.NRICTxt);
			emailInput					= (EditText)findViewById(R.id.emailTxt);
			usernameInput				= (EditText)findViewById(R.id.usernameTxt);
			passwordInput				= (EditText)findViewById(R.id.passwordTxt);
			confirmPasswordInput		= (EditText)findViewById(R.id.confirmpasswordTxt);
			otherQuestionInput			= (EditText)findViewById(R.id.othHintQuesTxt);
			hintAnswerInput				= (EditText)findViewById(R.id.hintAnswerTxt);
			hintQuestionSpinner			= (Spinner)findViewById(R.id.HintQuestSpin);
			otherQuestionLayout			= (LinearLayout)findViewById(R.id.linearOthQuestion);

			disclaimerDrawable			= RegisterActivity.this.getResources().getDrawable(R.drawable.disclaimer);
			// This order is the validation order on submit. The first field that fails stops the
			// loop, and index 7 (the own-question field) is where the spinner check is inserted.
			final EditText[] inputs		= new EditText[] {
					nameInput, nricInput, mobileInput, emailInput, usernameInput, passwordInput, confirmPasswordInput, 
					otherQuestionInput, hintAnswerInput
			}; 
			
			progressDialog = new ProgressDialog(this);
			
			//*************************** Cute error icon 
			int h = disclaimerDrawable.getIntrinsicHeight();
	         int w = disclaimerDrawable.getIntrinsicWidth();
	         // setError only draws a custom drawable whose bounds are set, so they are fixed here
	         // once for all fields.
	         disclaimerDrawable.setBounds(new Rect(0, 0, h, w));
			
	         //*************************** Setup the action listener for keyboard enter button
			nameInput.setOnEditorActionListener(new ValidatingEditorActionListener(nameInput));
			// Each field checks itself when the keyboard's Next or Done action fires, so errors
			// can appear before submit.
			nricInput.setOnEditorActionListener(new ValidatingEditorActionListener(nricInput));
			mobileInput.setOnEditorActionListener(new ValidatingEditorActionListener(mobileInput));
			emailInput.setOnEditorActionListener(new ValidatingEditorActionListener(emailInput));
			usernameInput.setOnEditorActionListener(new ValidatingEditorActionListener(usernameInput));
			passwordInput.setOnEditorActionListener(new ValidatingEditorActionListener(passwordInput));
			confirmPasswordInput.setOnEditorActionListener(new ValidatingEditorActionListener(confirmPasswordInput));
			otherQuestionInput.setOnEditorActionListener(new ValidatingEditorActionListener(otherQuestionInput));
			hintAnswerInput.setOnEditorActionListener(new ValidatingEditorActionListener(hintAnswerInput));
			
			//*************************** Setup clear buttons for the input fields
			setupClearButton(nameInput);
			// setupClearButton also forces IME_ACTION_NEXT on each field, which is the action the
			// editor listeners above react to.
			setupClearButton(nricInput);
			setupClearButton(mobileInput);
			setupClearButton(emailInput);
			setupClearButton(usernameInput);
			setupClearButton(passwordInput);
			setupClearButton(confirmPasswordInput);
			setupClearButton(otherQuestionInput);
			setupClearButton(hintAnswerInput);
			
			//************************* Set keyboard length limit
			InputFilter[] FilterArray1 = new InputFilter[1];
			// Length caps. The 15 on NRIC and 12 on password equal the upper bounds of isValidNric
			// and isValidPassword, so typed input never exceeds what those patterns accept.
			FilterArray1[0] = new InputFilter.LengthFilter(50);
			nameInput.setFilters(FilterArray1);
			
			InputFilter[] FilterArray2 = new InputFilter[1];
			FilterArray2[0] = new InputFilter.LengthFilter(15);
			nricInput.setFilters(FilterArray2);
			
			InputFilter[] FilterArray3 = new InputFilter[1];
			FilterArray3[0] = new InputFilter.LengthFilter(30);
			mobileInput.setFilters(FilterArray3);
			
			InputFilter[] FilterArray4 = new InputFilter[1];
			FilterArray4[0] = new InputFilter.LengthFilter(40);
			emailInput.setFilters(FilterArray4);
			
			InputFilter[] FilterArray5 = new InputFilter[1];
			FilterArray5[0] = new InputFilter.LengthFilter(15);
			usernameInput.setFilters(FilterArray5);
			
			InputFilter[] FilterArray6 = new InputFilter[1];
			FilterArray6[0] = new InputFilter.LengthFilter(12);
			passwordInput.setFilters(FilterArray6);
			
			InputFilter[] FilterArray8 = new InputFilter[1];
			FilterArray8[0] = new InputFilter.LengthFilter(50);
			otherQuestionInput.setFilters(FilterArray8);
			
			InputFilter[] FilterArray9 = new InputFilter[1];
			FilterArray9[0] = new InputFilter.LengthFilter(20);
			hintAnswerInput.setFilters(FilterArray9);
			
			//*************************** Creating Spinner
			hintQuestions				= new String[5];
			// Position 0 is a prompt, not a question; checkHintQuestionSelected rejects it.
			hintQuestions[0]			= getResources().getString(R.string.regis_passwd_hint_choose_question);
			hintQuestions[1]			= getResources().getString(R.string.regis_passwd_hint_own_question);
			hintQuestions[2]			= getResources().getString(R.string.regis_passwd_hint_mother_name);
			hintQuestions[3]			= getResources().getString(R.string.regis_passwd_hint_fav_car);
			hintQuestions[4]			= getResources().getString(R.string.regis_passwd_hint_fav_cartoon);
			
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, hintQuestions);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			hintQuestionSpinner.setAdapter(spinnerArrayAdapter);
			hintQuestionSpinner.setOnItemSelectedListener(new HintQuestionSelectedListener());
			
			//*************************** Setup the submit button action
			submitButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// When offline, validation and the request are both skipped and only the
					// no-network message is shown.
					try{
						//is network connection available?
						if(!hasNetworkConnection()) {
							showMessage(getResources().getString(R.string.login_error_no_network));
						}
						else {
							// the hint question spinner is checked before the field at index 7 and counts as one more step
							int validator = 0;
							// validator counts passed checks: nine fields plus the spinner, so
							// full success gives 10, which equals inputs.length + 1. Example: an
							// empty email stops the loop at i = 3 with validator 3, so nothing is
							// sent and only the email field shows an error.
							for(int i = 0; i < inputs.length; i++) {
								if(i == 7){
								  // Runs before field 7 is checked, so the spinner dialog appears
								  // ahead of any error on the own-question or answer field.
								  if(!checkHintQuestionSelected(hintQuestionSpinner)){
								    break;
								  }
								  else
								    validator++;
								  }
								if(!validateField(inputs[i])){
									break;
								}
								else
									validator++;
							}

							if(validator == inputs.length + 1){
								byte[] foobar		= null;
				    			byte[] foobar2		= null;
				    			byte[] foobar3		= null;
				    			byte[] foobar4		= null;
				    			byte[] foobar5		= null;
				    			byte[] foobar6		= null;
				    			byte[] foobar7		= null;
				    			byte[] foobar9		= null;
				    			byte[] foobar10		= null;
				    			byte[] foobar11		= null;
				    			// UTF-8 is a charset every Java platform must provide. The catch
				    			// branch repeats the same reads with the default charset only to
				    			// satisfy the checked exception.
				    			try {
				    				foobar		    = nameInput.getText().toString().getBytes("UTF-8");
				    				foobar2		    = nricInput.getText().toString().getBytes("UTF-8");
				    				foobar3		    = mobileInput.getText().toString().getBytes("UTF-8");
				    				foobar4		    = emailInput.getText().toString().getBytes("UTF-8");
				    				foobar5		    = usernameInput.getText().toString().getBytes("UTF-8");
				    				foobar6		    = passwordInput.getText().toString().getBytes("UTF-8");
				    				foobar7		    = confirmPasswordInput.getText().toString().getBytes("UTF-8");
				    				// With the own-question row shown, hintType carries the fixed
				    				// code OTR and hint carries the user's own question. Otherwise
				    				// hintType takes the own-question field's text and hint takes
				    				// the preset question stored by the spinner listener.
				    				if(otherQuestionLayout.isShown()){
				    				foobar9			= "OTR".getBytes("UTF-8");
				    				foobar10		= otherQuestionInput.getText().toString().getBytes("UTF-8");
				    				foobar11		= hintAnswerInput.getText().toString().getBytes("UTF-8");
				    				}
				    				else{
				    				foobar9			= otherQuestionInput.getText().toString().getBytes("UTF-8");
				    				foobar10		= selectedHintQuestion.getBytes("UTF-8");
				    				foobar11		= hintAnswerInput.getText().toString().getBytes("UTF-8");
				    				}
				    			}catch(UnsupportedEncodingException e){	
				    				foobar		    = nameInput.getText().toString().getBytes();
				    				foobar2		    = nricInput.getText().toString().getBytes();
				    				foobar3		    = mobileInput.getText().toString().getBytes();
				    				foobar4		    = emailInput.getText().toString().getBytes();
				    				foobar5		    = usernameInput.getText().toString().getBytes();
				    				foobar6		    = passwordInput.getText().toString().getBytes();
				    				foobar7		    = confirmPasswordInput.getText().toString().getBytes();
				    				if(otherQuestionLayout.isShown()){
				    				foobar9			= "OTR".getBytes();
				    				foobar10		= otherQuestionInput.getText().toString().getBytes();
				    				foobar11		= hintAnswerInput.getText().toString().getBytes();
				    				}
				    				else{
				    				foobar9			= otherQuestionInput.getText().toString().getBytes();
				    				foobar10		= selectedHintQuestion.getBytes();
				    				foobar11		= hintAnswerInput.getText().toString().getBytes();
				    				}
				    			}
				    			
				    			// Every value goes through ByteCodec.encode before it is placed in
				    			// the query string.
				    			String nameEncode = ByteCodec.encode(foobar);
				    			String nricEncode = ByteCodec.encode(foobar2);
				    			String mobileInputEncode = ByteCodec.encode(foobar3);
				    			String emailInputEncode = ByteCodec.encode(foobar4);
				    			String usernameInputEncode = ByteCodec.encode(foobar5);
				    			String passwordInputEncode = ByteCodec.encode(foobar6);
				    			String confirmPasswordEncode = ByteCodec.encode(foobar7);
				    			String hintQuestionEncode = ByteCodec.encode(foobar9);
				    			String selectedHintEncode = ByteCodec.encode(foobar10);
				    			String hintAnswerEncode = ByteCodec.encode(foobar11);
							
								// Parameters with no value are still sent as empty key= pairs.
								// Only name, NRIC, email, mobile, login ID, password, confirmation
								// and the three hint values carry input.
								StringBuilder toRequest = new StringBuilder();
								toRequest.append("ind=D");
								toRequest.append("&category=M");
								toRequest.append("&title=");
								toRequest.append("&displayName=");
								toRequest.append("&cliName=").append(nameEncode);
								toRequest.append("&oldIcNo=");
								toRequest.append("&telno1=");
								toRequest.append("&telno=");
								toRequest.append("&displayName=");
								toRequest.append("&citizenShip=");
								toRequest.append("&icNo=").append(nricEncode);
								toRequest.append("&passport=");
								toRequest.append("&email=").append(emailInputEncode);
								toRequest.append("&mobile1=");
								toRequest.append("&mobile=").append(mobileInputEncode);
								toRequest.append("&loginID=").append(usernameInputEncode);
								toRequest.append("&pwd=").append(passwordInputEncode);
								toRequest.append("&txtConfirmed=").append(confirmPasswordEncode);
								toRequest.append("&pin=");
								toRequest.append("&txtConPIN=");
								toRequest.append("&motherName=");
								toRequest.append("&hintType=").append(hintQuestionEncode);
								toRequest.append("&hint=").append(selectedHintEncode);
								toRequest.append("&hintAns=").append(hintAnswerEncode);
								
								// The query string is appended directly to getRegistrationUrl's
								// value, with no separator added here.
								String stringUrl = BrokerConfig.tradeOptions.getRegistrationUrl() + toRequest.toString();
								// The request runs off the UI thread; its outcome is handled in
								// RegisterTask.onPostExecute.
								new RegisterTask().execute(stringUrl);
							}
						}
						
					} catch (Exception e){
						e.printStackTrace();
						
					} 
				}	
						
			});
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ==============================================
	 * NETWORK
	 * ============================================== */
	private boolean hasNetworkConnection() {
		// Returns false when there is no active network. Otherwise it reports
		// connected-or-connecting, so a network that is still coming up counts as available.
		boolean connected = false;
		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if(info != null) {
			connected = info.isConnectedOrConnecting();
		}

		return connected;
	}
	
	/**
	 * Takes the full request URL, fetches it in the background and returns the body as text, or
	 * null on any failure. The dialog and result handling run on the main thread around it.
	 */
	private class RegisterTask extends AsyncTask<String, Void, String> {   

        @Override   
        protected String doInBackground(String... urls) {   
        	
    		byte[] result = null;
    		String responseMsg = null;
			// Every exception from the fetch is printed and swallowed, which leaves result null.
			try {
    			result = AtpConnectUtil.readUrlData(new URL(urls[0]));
			} catch (ServiceException e){
				e.printStackTrace();
			} catch (MalformedURLException e){
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
    		
			if(result == null) return null;
			// Decoded with the platform default charset.
			responseMsg = new String(result);
			return responseMsg;  
        }   

        // onPostExecute displays the results of the AsyncTask.   
        @Override   
        protected void onPostExecute(String p_responseMsg) {   
            super.onPostExecute(p_responseMsg);
            // The dialog is dismissed before the null check, so it also closes when the request
            // failed and the method returns early.
            if(!isFinishing()) progressDialog.dismiss();
            if(p_responseMsg == null) return;
    	    
			StringTokenizer responseMsgTokenizer	= null;
			ArrayList<String> elementList 			= new ArrayList<String>();
			ArrayList<String> grossCode 			= new ArrayList<String>();
			ArrayList<String> grossMsg 				= new ArrayList<String>();
			
			// The reply needs at least three |-separated parts, and parts 1 and 2 must each hold
			// key=value. Example: "X|code=S|msg=Done" gives elementList [X, code=S, msg=Done],
			// grossCode [code, S] and grossMsg [msg, Done].
			responseMsgTokenizer	= new StringTokenizer(p_responseMsg.trim(), "|");
			while (responseMsgTokenizer.hasMoreTokens()) {
				elementList.add(responseMsgTokenizer.nextToken());
			}
			
			responseMsgTokenizer	= new StringTokenizer(elementList.get(1), "=");
			while (responseMsgTokenizer.hasMoreTokens()) {
				grossCode.add(responseMsgTokenizer.nextToken());
			}
			
			responseMsgTokenizer	= new StringTokenizer(elementList.get(2), "=");
			while (responseMsgTokenizer.hasMoreTokens()) {
				grossMsg.add(responseMsgTokenizer.nextToken());
			}
			
			// S means success; F means failure, with the server text in grossMsg. Any other code
			// leaves the screen as it is and shows no message.
			if(grossCode.get(1).equals("S")) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.regis_success), Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent();
	        	intent.setClass(RegisterActivity.this, LoginActivity.class);
	        	startActivity(intent);
	        	
	        	// This screen is finished after LoginActivity is started; the fields below are
	        	// then emptied on the same instance.
	        	finish();
	        	
	        	nameInput.setText("");
				mobileInput.setText("");
				emailInput.setText("");
				usernameInput.setText("");
				passwordInput.setText("");
				confirmPasswordInput.setText("");
				nricInput.setText("");
				hintAnswerInput.setText("");
			}
			else if(grossCode.get(1).equals("F")) {
				// After the failure message, focus goes back to the username field.
				showMessage(grossMsg.get(1));
				usernameInput.requestFocus();
			}
       
        }
        
        // onPreExecute displays the progress message before the asynch task is excuting
        @Override 
		protected void onPreExecute() { 
			super.onPreExecute();

			// Display dialog
			if(progressDialog != null) {
				progressDialog.setMessage(getResources().getString(R.string.processing_request));
				progressDialog.show();
			}
 		}
    }
	/* ====================================
	 * END OF SYSTEM
	 * ==================================== */


	/* ====================================
	 * VALIDATION
	 * ==================================== */
	private boolean isValidEmail(String email) {

       Pattern EMAIL_ADDRESS = Pattern.compile(
                "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                        "\\@" +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                        "(" +
                        "\\." +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                        ")+"
        );
	   boolean matched = EMAIL_ADDRESS.matcher(email).matches();
	   
       return matched;
	}
	
	private boolean isValidNric(String nric) {
	    // The pattern accepts 0–15 ASCII letters or digits, and the length test below rejects the
	    // empty string, so the result is true only for 1–15 such characters. Example: "S1234567A"
	    // is valid and "S123-4567" is not.
	    Pattern NRIC = Pattern.compile("[a-zA-Z0-9]{0,15}");
	    boolean matched = NRIC.matcher(nric).matches();
	    if(matched){
	      CharSequence nricSeq = new String(nric);
	      int length = nricSeq.length();

	      if(length > 0){
	          char c = nricSeq.charAt(0);
	          if(!Character.isLetterOrDigit(c))
	            return false;
	          return true;
	        }
	     }
	       return false;
	    }
	
	private boolean isValidPassword(String password) {
	    // Two lookaheads reject strings made only of digits or only of letters, then 6–12 ASCII
	    // letters or digits must make up the whole string. Example: "abc123" passes, "abcdef" and
	    // "123456" fail, and "abc12!" fails on the symbol.
	    Pattern PASS = Pattern.compile("(?!^[0-9]*$)(?!^[a-zA-Z]*$)^([a-zA-Z0-9]{6,12})$");
	    boolean matched = PASS.matcher(password).matches();
	    if(matched){
	      CharSequence passSeq = new String(password);
	      int length = passSeq.length();

	      if(length > 0){
	          char c = passSeq.charAt(0);
	          if(!Character.isLetterOrDigit(c))
	            return false;
	          return true;
	        }
	     }
	       return false;
	    }
	
	/**
	 * Returns true when any real question is chosen. At position 0 it shows an error dialog and
	 * returns false, and the dialog's OK button moves focus to the spinner.
	 */
	private boolean checkHintQuestionSelected(Spinner question) {
		boolean ok = false;
		try {
			if(question.getSelectedItemPosition() == 0){
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(RegisterActivity.this.getResources().getString(R.string.dialog_title_error));
				dialog.setMessage(RegisterActivity.this.getResources().getString(R.string.regis_hint_warning));
				dialog.setButton(RegisterActivity.this.getResources().getString(R.string.dialog_button_ok), 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The focusable flags are set first because requestFocus has no effect on
						// a view that cannot take focus.
						hintQuestionSpinner.setFocusable(true);
		    			hintQuestionSpinner.setFocusableInTouchMode(true);
		    			hintQuestionSpinner.requestFocus();
						}
				});
				
				// No dialog is shown for a screen that is already finishing.
				if(!isFinishing()) dialog.show();
			}
			else {
				ok = true;	
			}
		} catch (Exception e){
			e.printStackTrace();
		} 
		
		return ok;
	}
	
	/**
	 * Shows a one-button dialog with the given text. The OK handler is empty because an
	 * AlertDialog closes itself when a button is pressed.
	 */
	public void showMessage(String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
			       .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							}});
			AlertDialog dialog = builder.create();
			if(!isFinishing()) dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}   
	}
	
	/**
	 * Checks the one field named by the view's id; on failure it sets that field's error and
	 * returns false. Unknown ids and passing fields return true. The keyboard listener calls it
	 * for one field, and the submit loop calls it for each field in order.
	 */
	public boolean validateField(TextView v) {
		switch( v.getId() )
        {
			case R.id.nameTxt:
	            // Name, NRIC and mobile are trimmed before the empty test, so whitespace-only
	            // input counts as empty; the other fields test the raw text.
	            if(nameInput.getText().toString().trim().equals(""))
	            {
	            	nameInput.requestFocus();
	            	// The name field is the only one that also asks for the soft keyboard on
	            	// error.
	            	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            	mgr.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
		            nameInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
		            return (false);
	            }
			 
	            break;
			 
		    case R.id.NRICTxt:
	            if(nricInput.getText().toString().trim().equals(""))
	            {
	            	nricInput.requestFocus();
		            nricInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
		            return (false);
	            }
	            else if(!isValidNric(nricInput.getText().toString().trim()))
	            {
	              // The format check runs on the trimmed value.
	              nricInput.setError(getResources().getString(R.string.regis_err_ic_invalid), disclaimerDrawable);
	              return false;
	            }	            
	            break; 
	            
		    case R.id.mobileTxt:
	            if(mobileInput.getText().toString().trim().equals(""))
	            {
	            	mobileInput.requestFocus();
		            mobileInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
		            return (false);
	            } 
	            break;
	            
		    case R.id.emailTxt:
	            // A whitespace-only email passes this empty test but fails isValidEmail, so it
	            // still gets the format message.
	            if(emailInput.getText().toString().equals(""))
	            {
	            	emailInput.requestFocus();
	            	emailInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
	            	return (false);	
	            } 
	            else if(!isValidEmail(emailInput.getText().toString())) 
	            {
	                emailInput.setError(getResources().getString(R.string.regis_err_email_incorrect), disclaimerDrawable);
	                emailInput.requestFocus();
	                return (false);
	            }
		            
	            break; 
			 
			case R.id.usernameTxt:
				if(usernameInput.getText().toString().equals(""))
	            {
	            	usernameInput.requestFocus();
	            	usernameInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
	            	return (false);	
	            }
				else if(usernameInput.getText().toString().matches(".*\\s+.*")){
					usernameInput.requestFocus();
	            	usernameInput.setError(getResources().getString(R.string.regis_err_username), disclaimerDrawable);
	            	return (false);
				}
				break;
			 
			case R.id.passwordTxt:
				if(passwordInput.getText().toString().equals(""))
	            {
	            	passwordInput.requestFocus();
	            	passwordInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
	            	return (false);	
	            }
				else if(passwordInput.getText().toString().trim().length() < 6){
	            	passwordInput.requestFocus();
	            	passwordInput.setError(getResources().getString(R.string.regis_err_passwd_invalid_length), disclaimerDrawable);
	            	return (false);
				}
				else if(!isValidPassword(passwordInput.getText().toString()))
	            {
	              passwordInput.requestFocus();
	              passwordInput.setError(getResources().getString(R.string.regis_err_passwd_invalid_format), disclaimerDrawable);
	              return (false);
	            }
				break;
			 
			case R.id.confirmpasswordTxt:
				if(confirmPasswordInput.getText().toString().equals(""))
	            {
	            	confirmPasswordInput.requestFocus();
	            	confirmPasswordInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
	            	return (false);	
	            }
				else if(!confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
	            	confirmPasswordInput.requestFocus();
	            	confirmPasswordInput.setError(getResources().getString(R.string.regis_err_passwd_not_matched), disclaimerDrawable);
	            	return (false);	
				}
				break;
			
			case R.id.othHintQuesTxt:
				// The own-question field is required only while its row is shown, that is, after
				// position 1 was picked in the spinner.
				if(otherQuestionLayout.isShown() && otherQuestionInput.getText().toString().equals(""))
	            {
					otherQuestionInput.requestFocus();
					otherQuestionInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
	            	return (false);
	            }
				break;
				
			case R.id.hintAnswerTxt:
				if(hintAnswerInput.getText().toString().equals(""))
	            {
	            	hintAnswerInput.requestFocus();
	            	hintAnswerInput.setError(getResources().getString(R.string.regis_err_text_empty), disclaimerDrawable);
	            	return (false);	
	            }
				break;
				
			default:
				break;	 	
	    }
		return true;
	}
	/* ====================================
	 * END OF VALIDATION
	 * ==================================== */
	
	public class HintQuestionSelectedListener implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Position 1 shows the own-question row; positions 2–4 hide it and record the question
			// text. Position 0 changes nothing, so the row keeps whatever visibility the previous
			// pick gave it.
			switch (pos) {
				case 1:
					otherQuestionLayout.setVisibility(View.VISIBLE);
					otherQuestionInput.requestFocus();
					break;
				case 2:
					otherQuestionLayout.setVisibility(View.GONE);
					hintAnswerInput.requestFocus();
	            	selectedHintQuestion = parent.getItemAtPosition(pos).toString();
					break;
				case 3:
					otherQuestionLayout.setVisibility(View.GONE);
					hintAnswerInput.requestFocus();
	            	selectedHintQuestion = parent.getItemAtPosition(pos).toString();
					break;
				case 4:
					otherQuestionLayout.setVisibility(View.GONE);
	            	hintAnswerInput.requestFocus();
	            	selectedHintQuestion = parent.getItemAtPosition(pos).toString();
	            	break;
	        }
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}

	/**
	 * Calls validateField for the field whose keyboard action fired.
	 */
	private class ValidatingEditorActionListener implements TextView.OnEditorActionListener {
	    public ValidatingEditorActionListener(EditText edit) {
	    	
	    }
	    
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				validateField(v);
			} else if (actionId == EditorInfo.IME_ACTION_DONE) {
				validateField(v);
			}
			// Returning false lets the default handling of the action, such as moving focus on
			// Next, still take place.
			return false;
		}
	}
	
	/**
	 * Gives a field a right-hand clear icon that shows only while the field has text, and empties
	 * the field when that icon is tapped. It also sets the field's keyboard action to Next.
	 */
	public void setupClearButton(final EditText ex) {
		final Drawable x = getResources().getDrawable(R.drawable.clear_icon);
		x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
		ex.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// The starting icon state matches whatever text the field already holds.
		ex.setCompoundDrawables(null, null, ex.getText().toString().equals("") ? null : x, null);
		ex.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 is the right-hand drawable; when it is absent, the touch is ignored.
				if (ex.getCompoundDrawables()[2] == null) {
					return false;
				}
				// Only the finger-up event clears the field, so a single tap clears it once.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// The hit test measures the icon's width in from the right padding edge. Example:
				// with width 400, right padding 10 and a 48-pixel icon, touches with x above 342
				// clear the text.
				if (event.getX() > ex.getWidth() - ex.getPaddingRight() - x.getIntrinsicWidth()) {
					ex.setText("");
					ex.setCompoundDrawables(null, null, null, null);
				}
				// Always returns false, so the EditText still handles the touch as usual, for
				// example focus and cursor placement.
				return false;
			}
		});
		
		ex.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, including the setText("") from a clear tap, so the icon
				// tracks whether the field is empty.
				ex.setCompoundDrawables(null, null, ex.getText().toString().equals("") ? null : x, null);
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
}
