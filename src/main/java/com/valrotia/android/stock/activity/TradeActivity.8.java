package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Spinner;
import android.widget.TextView;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Trade entry screen. This part builds every alert and picker it shows, keyed by the ids below.
 */
public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener, EventEditText.ImeBackListener, PollingThread.OnResultListener, LocaleManager.LocaleListener {
		
	// Dialog
	private static final int INVALID_PRICE = 0;
	private static final int INVALID_QUANTITY = 1;
	private static final int INVALID_PIN = 2;
	private static final int SUBMIT_CRITICAL_ERROR = 3;
	private static final int SUBMIT_SUCCESS = 4;
	private static final int NO_ACCOUNT = 5;
	private static final int EXPIRY_DATE_DIALOG = 6;
	private static final int CRITICAL_ERROR = 7;
	private static final int LESS_PRICE = 8;
	private static final int MORE_PRICE = 9;
	private static final int LESS_QUANTITY = 10;
	private static final int MORE_QUANTITY = 11;
	private static final int LESS_TRIGGER_PRICE = 12;
	private static final int LESS_TRIGGER_PRICE_MORE = 13;
	private static final int MORE_TRIGGER_PRICE = 14;
	private static final int CONFIRM_SHORTSELL_ALERT = 15;
	private static final int NO_CHANGES = 16;
	private static final int LESS_DIS_QTY = 17;
	private static final int MORE_DIS_QTY = 18;
	private static final int LESS_MIN_QTY = 19;
	private static final int MORE_MIN_QTY = 20;
	private static final int INVALID_PAYMENT = 21;
	private static final int INVALID_PAYMENT_SALE = 22;
	private static final int EXCEED_5_BID_WARNING = 23;
	private static final int INSUFFICIENT_FUND = 24;	
	private static final int INSUFFICIENT_CUT_FUND = 25;
	private static final int INVALID_MIN_VALID_MIN_QTY = 26;
	
	private static final int BUY_ACTION_NOT_ALLOWED = 27;
	private static final int SELL_ACTION_NOT_ALLOWED = 28;
	
	// Message shown by the error, warning and confirmation dialogs
	private String dialogMessage;
	
	private String lastCode;
	
	// Date picker values
	private int expiryYear;
	private int expiryMonth;
	private int expiryDay;
		
	// Spinner
	private Spinner paymentSpinner;
	
	// EditTextView
	private EventEditText priceField;
	private EventEditText quantityField;
	private EventEditText stopPriceField;	// Stop order
	private EventEditText amountInput;
	private EventEditText minQtyField;
	
	private boolean isPriceLocked = false;
	
	// Set when the user goes on after the 5 best bid warning
	private boolean exceed5BidProceed = false;
	
	private String currencyCode2 = null; 
	
	private String pendingRemark = null;
	
	private List<TextView> detailLabels = new ArrayList<TextView>();
		
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder alertBuilder = null;
		DatePickerDialog datePickerDialog = null;
		
		switch(id) {
		// Validation alerts return focus to the field at fault, so the user can correct it at
		// once.
		case INVALID_PRICE:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_price_title))
			.setMessage(getResources().getString(R.string.trade_invalid_price_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Each dismiss is wrapped so that a failure to dismiss cannot stop focus
						// from moving or the next step from running.
						dialog.dismiss();
						priceField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case LESS_PRICE:		
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_price_title))
			.setMessage(getResources().getString(R.string.trade_revise_less_price_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						priceField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case MORE_PRICE:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_price_title))
			.setMessage(getResources().getString(R.string.trade_revise_more_price_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						priceField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
	 
		case INVALID_QUANTITY:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
			.setMessage(getResources().getString(R.string.trade_invalid_qty_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						quantityField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case LESS_QUANTITY:		
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
			.setMessage(getResources().getString(R.string.trade_revise_less_qty_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						quantityField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			return alertBuilder.create();
			
		case MORE_QUANTITY:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
			.setMessage(getResources().getString(R.string.trade_revise_more_qty_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						quantityField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case LESS_TRIGGER_PRICE:		
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
			.setMessage(getResources().getString(R.string.trade_invalid_tr_price_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						stopPriceField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case LESS_TRIGGER_PRICE_MORE:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
			.setMessage(getResources().getString(R.string.trade_revise_less_tr_price_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						stopPriceField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case MORE_TRIGGER_PRICE:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
			.setMessage(getResources().getString(R.string.trade_revise_more_tr_price_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						stopPriceField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case MORE_DIS_QTY:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_dis_qty_title))
			.setMessage(getResources().getString(R.string.trade_revise_more_dis_qty_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						amountInput.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case LESS_DIS_QTY:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_dis_qty_title))
			.setMessage(getResources().getString(R.string.trade_revise_less_dis_qty_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						amountInput.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case INVALID_MIN_VALID_MIN_QTY:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
					.setMessage(getResources().getString(R.string.trade_invalid_min_qty))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							minQtyField.requestFocus();
						}
					});
			
			return alertBuilder.create();
			
		case LESS_MIN_QTY:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_min_qty_title))
			.setMessage(getResources().getString(R.string.trade_revise_less_min_qty_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						minQtyField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case MORE_MIN_QTY:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_min_qty_title))
			.setMessage(getResources().getString(R.string.trade_revise_more_min_qty_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						minQtyField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case INVALID_PIN:
			return new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_pin_title ))
			.setMessage(dialogMessage)
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					// Removed rather than kept, so the next PIN failure shows its own
					// dialogMessage.
					removeDialog(INVALID_PIN);
				}
			})
			
			.create();
			
		case BUY_ACTION_NOT_ALLOWED:
			return new AlertDialog.Builder(this)
			.setTitle("Buy action not allowed")
			.setMessage("Buy Action not allowed for IDSS.")
			
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						quantityField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

			}).create();
			
		case SELL_ACTION_NOT_ALLOWED:
			return new AlertDialog.Builder(this)
			.setTitle("Sell action not allowed")
			.setMessage("Sell Action not allowed for IDSS.")
			
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						quantityField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

			}).create();
			
		case INSUFFICIENT_FUND:
			return new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_insufficient_title))
			.setMessage(getResources().getString(R.string.trade_insufficient_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						quantityField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}})
			
				.create();
			
		case INSUFFICIENT_CUT_FUND:
			// The message needs a link, so it goes in a custom TextView instead of setMessage.
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_insufficient_title));
			
			// Message with a clickable link to the FAQ page
			TextView tvCut = new TextView(this);
			// Without LinkMovementMethod the link in the text is shown but cannot be tapped.
			tvCut.setMovementMethod(LinkMovementMethod.getInstance());
			
			String cutMsg = getResources().getString(R.string.trade_insufficient_cut_msg);
			String faqText = getResources().getString(R.string.trade_insufficient_cut_faq);
			String faqURL = "https://www.broker.example/app/help.client.services.z?cat=01&subcat=01_03&subsubcat=8a3e938c4761fbe0014766fbe86b017d";	
			// Html.fromHtml turns the anchor into a clickable span. The message text comes first
			// and the link follows it.
			tvCut.setText(Html.fromHtml(cutMsg + "<a href=\"" + faqURL + "\">" + faqText + "</a> "));
			
			alertBuilder.setView(tvCut);
			alertBuilder.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						quantityField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case INVALID_PAYMENT:
			return new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_payment_title))
			.setMessage(getResources().getString(R.string.trade_invalid_payment_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						paymentSpinner.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}})
			
				.create();
			
		case INVALID_PAYMENT_SALE:
			return new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_invalid_payment_title))
			.setMessage(getResources().getString(R.string.trade_invalid_payment_sell_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						paymentSpinner.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}})
			
				.create();
	
		case EXPIRY_DATE_DIALOG:
			// DatePickerDialog takes a zero-based month, so expiryMonth must hold 0 for January
			// through 11 for December. The start date comes from the expiry fields when the dialog
			// is first built.
			datePickerDialog = new DatePickerDialog(TradeActivity.this, dateSetListener, expiryYear, expiryMonth, expiryDay);
			return datePickerDialog;
			
		// With no account there is nothing to trade, so closing this alert also closes the screen.
		case NO_ACCOUNT:	
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_no_account_title))
			.setMessage(getResources().getString(R.string.trade_no_account_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					finish();
				}
			});
			
			return alertBuilder.create();
			
		// After a successful submit the screen closes when OK is pressed.
		case SUBMIT_SUCCESS:
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle("")
			.setMessage(getResources().getString(R.string.trade_submit_success_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					finish();
				}
			});
			
			return alertBuilder.create();
			
		// Removed before finish so that no cached copy with a stale message stays registered.
		case CRITICAL_ERROR:
			return new AlertDialog.Builder(TradeActivity.this)
			.setTitle("")
			.setMessage(dialogMessage)
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					removeDialog(CRITICAL_ERROR);
					finish();
				}
			})
			
			.create();
			
		// Unlike CRITICAL_ERROR, this keeps the screen open so the order can be edited and sent
		// again.
		case SUBMIT_CRITICAL_ERROR:
			return new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_submission_error_title))
			.setMessage(dialogMessage)
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					removeDialog(SUBMIT_CRITICAL_ERROR);
				}
			})
			
			.create();
			
		// Focus goes to the price field as the place where an edit is expected.
		case NO_CHANGES:	
			alertBuilder = new AlertDialog.Builder(TradeActivity.this)
			.setTitle(getResources().getString(R.string.trade_no_changes_title))
			.setMessage(getResources().getString(R.string.trade_no_changes_msg))
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						priceField.requestFocus();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			return alertBuilder.create();
			
		case CONFIRM_SHORTSELL_ALERT:	

			// Not cancelable, so back cannot close it: one of the two buttons always runs and sets
			// isPriceLocked to true or false.
			return new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.trade_short_sell_conf_title)).setMessage(dialogMessage).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A button press counts as user activity, so the idle timer restarts
							// unless the idle dialog is itself on screen.
							if(idleTimer != null && !idleDialogShowing){
								idleTimer.restart();
							}
														
							try{
								dialog.dismiss();
							}catch(Exception e)
							{
								e.printStackTrace();
							}
							
							removeDialog(CONFIRM_SHORTSELL_ALERT);
							// Locked before the load starts, so the price confirmed here is the
							// one sent. Cancel unlocks it again.
							isPriceLocked = true;
							
							// Take over the pending message, if any
							if(BrokerConfig.pendingMessage != null)
							{
								pendingRemark = BrokerConfig.pendingMessage;
								BrokerConfig.pendingMessage = null;
							}
							
							// Submission goes on only from the OK button; cancel returns to the
							// form without sending.
							startLoadTask();
						}
					})
					.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							if(idleTimer != null && !idleDialogShowing){
								idleTimer.restart();
							}
								
							try{
								dialog.dismiss();
							}catch(Exception e)
							{
								e.printStackTrace();
							}
							removeDialog(CONFIRM_SHORTSELL_ALERT);
							
							isPriceLocked = false;
						}
					}).create();
			
		case EXCEED_5_BID_WARNING:
			return new AlertDialog.Builder(TradeActivity.this).setTitle(getResources().getString(R.string.trade_submission_warning_title)).setMessage(dialogMessage)
	        .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if(idleTimer != null && !idleDialogShowing)
						idleTimer.restart();
	            	
	            	try {
						dialog.dismiss();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
	            	// Set before startLoadTask so the resumed submission sees that the warning was
	            	// accepted and does not raise it again. Cancel clears it, so the next try
	            	// warns again.
	            	exceed5BidProceed = true;
	            	removeDialog(EXCEED_5_BID_WARNING);
					// Take over the pending message, if any
					if(BrokerConfig.pendingMessage != null)
					{
						pendingRemark = BrokerConfig.pendingMessage;
						BrokerConfig.pendingMessage = null;
					}
	            	
					startLoadTask();
	            }
	        })
	        .setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if(idleTimer != null && !idleDialogShowing)
						idleTimer.restart();
	            	
	            	exceed5BidProceed = false;
	            	try {
						dialog.dismiss();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
	            	removeDialog(EXCEED_5_BID_WARNING);
	            }
	        })
	        .create();

		}
		// Unknown ids give no dialog.
		return null;
	}
}
