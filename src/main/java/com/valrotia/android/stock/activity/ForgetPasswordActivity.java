/*
 * Walks a user through resetting a forgotten password in two steps on one screen. The retrieve
 * button starts RetrieveAccountTask, which looks up the username on the server in the background
 * and then either shows an error or status dialog or reveals the hint question, answer field and
 * submit button. The submit button runs submitForgetPassword, which checks that an answer was
 * typed and starts ResetPasswordTask to send the username, hint question, answer and email. Both
 * tasks share one progress dialog and one retry counter, and the second step can only be reached
 * after the first step succeeds.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends CustomWindow {

	private ProgressDialog progressDialog;

	private TextView hintTitleLabel;
	private TextView hintAnswerLabel;
	private TextView hintLabel;
	private EditText usernameField;
	private EditText hintField;
	private Button retrieveButton;
	private Button submitButton2;
	private ScrollView passwordScroll;

	/**
	 * Set by the account lookup; ResetPasswordTask reads hintQuestion and hintEmail from here, so
	 * a lookup must succeed before the reset request is built.
	 */
	private String accountStatus;
	private String accountNote;
	private String hintQuestion;
	private String hintEmail;
	/**
	 * Shared by both tasks; each task sets it back to zero after its retry loop, so the next
	 * request gets the full retry budget again.
	 */
	private int retryCount = 0;

	// /////////////////////////////////////////////////////////////////////////////
	// Main
	// /////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.forget_password);
			progressDialog = new ProgressDialog(this);
			// Clears the global price visibility flag held in BrokerConfig.
			BrokerConfig.isPriceVisible = false;

			menuButton.setVisibility(View.GONE);
			titleText.setText(getResources().getString(R.string.forgot_password_module_title));
			iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());

			usernameField = (EditText) findViewById(R.id.usernameField);
			usernameField.setSingleLine();
			hintTitleLabel = (TextView) findViewById(R.id.hintTitleLabel);
			// The second step starts hidden: the labels are empty, and the answer field and submit
			// button stay gone until a lookup succeeds.
			hintTitleLabel.setText("");
			hintAnswerLabel = (TextView) findViewById(R.id.hintAnswerLabel);
			hintAnswerLabel.setText("");
			hintLabel = (TextView) findViewById(R.id.hintLabel);
			hintLabel.setText("");
			hintField = (EditText) findViewById(R.id.hintField);
			hintField.setVisibility(View.GONE);
			submitButton2 = (Button) findViewById(R.id.submitButton);
			submitButton2.setVisibility(View.GONE);

			Intent intent = getIntent();
			// Prefills the username from the USERNAME extra of the launching intent.
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				usernameField.setText(bundle.getString("USERNAME"));
			}

			new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();

			retrieveButton = (Button) findViewById(R.id.retrieveButton);
			retrieveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A blank or whitespace-only username shows a prompt instead of starting a
						// lookup.
						if (usernameField.getText().toString().trim().equals("")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
							builder.setMessage(getResources().getString(R.string.keyin_username)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							// Skips showing the dialog when the activity is finishing, because its
							// window may no longer be usable.
							if (!isFinishing()) {
								dialog.show();
							}
						} else {
							// Starts the lookup and returns at once, so the focus and keyboard
							// steps below run before the lookup result arrives.
							fetchAccountInfo();

							hintField.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(hintField, InputMethodManager.SHOW_IMPLICIT);

							// passwordScroll is assigned later in onCreate, but a click can only
							// arrive after onCreate has returned, so the field is set by the time
							// this runnable runs 500 ms later and scrolls 63 pixels.
							Handler mHandler = new Handler();
							// scroll down a little once the soft keyboard has appeared
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									passwordScroll.scrollBy(0, 63);
								}
							}, 500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			passwordScroll = (ScrollView) findViewById(R.id.passwordScroll);
			// Returning true consumes every touch, so the user cannot drag the scroll view; it
			// moves only through the scrollBy call above.
			passwordScroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fetchAccountInfo() {
		RetrieveAccountTask task = new RetrieveAccountTask();
		task.execute();
	}

	private void submitForgetPassword() {
		try {
			// Looks the answer field up again by id; this is the same view held in hintField.
			String hint = ((EditText) findViewById(R.id.hintField)).getText().toString().trim();
			if (hint.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
				builder.setMessage(getResources().getString(R.string.keyin_hint_answer)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				if (!isFinishing()) {
					dialog.show();
				}
			} else {
				// Only a non-blank answer reaches the reset request.
				ResetPasswordTask task = new ResetPasswordTask();
				task.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a single OK dialog with the given text; it reports the final result of the reset.
	 */
	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog popup = builder.create();
		popup.show();
	}

	private class RetrieveAccountTask extends AsyncTask<Void, Void, String> {
		/**
		 * Records that doInBackground caught an exception, so onPostExecute treats the returned
		 * text as an error even if it lacks the word ERROR.
		 */
		private boolean hasError = false;

		@Override
		protected String doInBackground(Void... params) {

			String accountInfo = null;

			String username = usernameField.getText().toString().trim();
			// An empty username returns null, and onPostExecute then does nothing, not even show a
			// message.
			if (username.length() == 0) {
				return null;
			}

			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("USERNAME", username);
			dataMap.put("ADMIN_KEY", "YOUR_ADMIN_KEY");

			try {
				// Makes one call, then retries while the result stays null, up to maxRetries more
				// times; with maxRetries 3 that is at most four calls. Only a null result triggers
				// a retry, and a thrown exception goes straight to the catch.
				accountInfo = AtpConnectUtil.getAccountInfo(dataMap);

				while ((retryCount < BrokerConfig.maxRetries) && (accountInfo == null)) {
					retryCount++;
					accountInfo = AtpConnectUtil.getAccountInfo(dataMap);
				}
				retryCount = 0;
				if (accountInfo == null) {
					// A result that is still null becomes an exception, so its message takes the
					// same error path as any other failure.
					throw new Exception("ERROR_1008-Fail To Retrieve Account Information.\nPlease try again.\nThanks.");
				}
			} catch (Exception e) {
				hasError = true;
				// The exception message is returned as the result for onPostExecute to display.
				accountInfo = e.getMessage();
			}

			return accountInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog.setMessage(getResources().getString(R.string.retrieving_account));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (result != null) {
					// The check ignores case, so any response containing "error", for example
					// "Error_1008-Fail ...", counts as a failure and is shown as it stands.
					if (result.toUpperCase().indexOf("ERROR") != -1 || hasError) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
						builder.setMessage(result).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = builder.create();
						if (!isFinishing()) {
							dialog.show();
						}
					} else {
						Map<String, String> fieldMap = StockResponseParser.parseExchangeCodes(result);

						// An empty parse result is reported as an invalid username.
						if (fieldMap.size() == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
							builder.setMessage(getResources().getString(R.string.invalid_username)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							if (!isFinishing()) {
								dialog.show();
							}
							return;
						}

						// The fields keyed 9, P and E supply the question, email and status. They
						// are stored before the status checks, so they are set even when a status
						// below blocks the next step.
						hintQuestion = fieldMap.get("9");
						hintEmail = fieldMap.get("P");
						accountStatus = fieldMap.get("E");

						// Each of the statuses S, P, X and C shows its own message and returns,
						// leaving the answer step hidden. Any other status falls through to reveal
						// the hint.
						if (accountStatus.equals("S")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
							builder.setMessage(getResources().getString(R.string.status_s_login_suspended)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							if (!isFinishing()) {
								dialog.show();
							}
							return;
						} else if (accountStatus.equals("P")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
							builder.setMessage(getResources().getString(R.string.status_p_account_not_activated) + accountNote + ".").setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							if (!isFinishing()) {
								dialog.show();
							}
							return;
						} else if (accountStatus.equals("X")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
							builder.setMessage(getResources().getString(R.string.status_x_contact_admin)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							if (!isFinishing()) {
								dialog.show();
							}
							return;
						} else if (accountStatus.equals("C")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
							builder.setMessage(getResources().getString(R.string.status_c_account_close)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							if (!isFinishing()) {
								dialog.show();
							}
							return;
						}

						hintTitleLabel.setText(getResources().getString(R.string.hint_to_password));
						// Adds a question mark only when the hint has none: "Name of first pet"
						// becomes "Name of first pet?", while "Name of first pet?" stays
						// unchanged.
						hintLabel.setText((hintQuestion.indexOf("?") == -1) ? hintQuestion + "?" : hintQuestion);
						hintAnswerLabel.setText("Answer to Hint");
						hintField.setVisibility(View.VISIBLE);
						hintField.requestFocus();
						hintField.setSingleLine();
						submitButton2.setVisibility(View.VISIBLE);
						// Locks the username and the retrieve button, so the lookup cannot run
						// again with another name while this name's hint is shown.
						usernameField.setEnabled(false);
						retrieveButton.setEnabled(false);

						// The submit listener is attached only here, so submitting works only
						// after a lookup succeeds.
						submitButton2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								submitForgetPassword();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class ResetPasswordTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String statusResponse = null;

			// Builds the request from the typed username and answer plus the question and email
			// stored by the lookup.
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("USERNAME", usernameField.getText().toString().trim());
			dataMap.put("ADMIN_KEY", "YOUR_ADMIN_KEY");
			dataMap.put("HINT_QUESTION", hintQuestion);
			dataMap.put("HINT_ANSWER", hintField.getText().toString().trim());
			dataMap.put("HINT_EMAIL", hintEmail);

			try {
				statusResponse = AtpConnectUtil.forgetPasswordOrPin(dataMap, 0);

				// Uses the same retry pattern as the lookup: one call plus up to maxRetries
				// retries while the response is null.
				while ((retryCount < BrokerConfig.maxRetries) && (statusResponse == null)) {
					retryCount++;
					statusResponse = AtpConnectUtil.forgetPasswordOrPin(dataMap, 0);
				}
				retryCount = 0;
				if (statusResponse == null) {
					throw new Exception("ERROR_1011-Forget Password Request Fail.\nPlease try again.\nThanks.");
				}

				return statusResponse;
			} catch (Exception e) {
				// Unlike RetrieveAccountTask, this task sets no error flag. The message goes to
				// onPostExecute and is parsed like any status response.
				return e.getMessage();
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
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// A null result ends the task without a dialog.
				if (result == null)
				{
					return;
				}

				Map<String, String> fieldMap = StockResponseParser.parseStatusResponse(result);
				String statusCode = fieldMap.get("STATUS_CODE");
				String statusMessage = fieldMap.get("STATUS_MSG");

				// Status code "0" shows the built-in success text. Any other code shows the
				// server's STATUS_MSG text.
				if (statusCode.equals("0")) {
					showMessage(getResources().getString(R.string.password_reset_success_msg));
				} else {
					showMessage(statusMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
