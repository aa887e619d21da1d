package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TradeActivity extends CustomWindow implements
		PortfolioThread.PortfolioListener, EventEditText.ImeBackListener,
		PollingThread.OnResultListener, LocaleManager.LocaleListener {

	private static final int ERROR_DIALOG_ID = 3;
	private static final int SHORT_SELL_DIALOG_ID = 15;
	private static final int EXCEED_5_DIALOG_ID = 23;
	private static final int INFO_DIALOG_ID = 7;
	private static final int CONFIRMATION_DIALOG_ID = 4;
	private static final int CHANGE_PIN_DIALOG_ID = 2;

	private ProgressDialog progressDialog43;
	private AlertDialog alertDialog;

	// UI
	private EventEditText quantityField;
	private EventEditText priceField;
	private EventEditText minQtyField;
	private EventEditText amountInput;
	private EventEditText stopPriceField;
	private EditText dateInput;
	private TextView grossTitleTextView;
	private Spinner triggerTypeSpinner;
	private Spinner triggerDirectionSpinner;
	private CheckBox shortSellCheckBox;
	private CheckBox privateOrderCheckBox;
	private RelativeLayout changeSection;
	private boolean isPriceLocked = false;
	private boolean exceed5BidProceed = false;
	private String exchangeCode;
	private long matchedQuantity;
	private int retryCount = 0;
	private String currencyCode, currencyCode2 = null;
	private long lotSize3 = 1;
	private String marketCode = null;
	
	private String lastCode;
	private int orderMode;
	private int actionType;
    private String pendingRemark = null;
	
	private List<TextView> bidPriceLabels = new ArrayList<TextView>();
	private List<TextView> detailLabels = new ArrayList<TextView>();
	
	private float priceStep;
	
	private String userParam;
	private String senderCode;
	
	private String initialType;
	private String validity;
	private String currency;
	private String paymentType;
	private String initialSubtype;
	private String orderType;
	private CompanyProfile account; 
	private String defaultBroker = "IDSS";
	private String externalOrderSource = null;

	private String limitText;
	
	private String dialogMessage;

	private PortfolioThread orderManager;

	private PollingThread confirmDialog;

	private StockQuote stockQuote;

	private String stockCode;
	
	// submits the order ticket and shows the server's answer
	private class OrderSubmitTask extends AsyncTask<Void, Void, Exception> {
		private boolean progressShowing = false;
		private String quantity, minimumQuantity, disclosedQuantity, stopPrice,
				expiryDate;
		private String price;
		private String response = null;
		private boolean hasMinimumQuantity = false;
		private boolean hasDisclosedQuantity = false;
		private boolean shortSellAware = false;
		private boolean privateOrder = false;
		private boolean hasTriggerPriceType = false;
		private boolean hasTriggerDirection = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (!progressDialog43.isShowing()) {
					progressDialog43
							.setMessage(getResources()
									.getString(
											R.string.trade_progress_submitting_order));
					if (!isFinishing()) {
						progressDialog43.show();
						progressShowing = true;
					}
				}
				
				// Commas are stripped so the formatted "1,234.5" parses as a number. An empty
				// field is sent as "0".
				price = priceField.getText().toString().replace(",", "").trim();
				price = price.length() == 0 ? "0"
						: String.valueOf(Float.parseFloat(price));
				quantity = quantityField.getText().toString().replace(",", "").trim();
				minimumQuantity = minQtyField.getText().toString().replace(",", "").trim();
				disclosedQuantity = amountInput.getText().toString().replace(",", "").trim();
				stopPrice = stopPriceField.getText().toString().replace(",", "").trim();
				expiryDate = dateInput.getText().toString().trim();

				hasMinimumQuantity = minQtyField.isEnabled();
				hasDisclosedQuantity = amountInput.isEnabled();
				shortSellAware = shortSellCheckBox.isChecked();

				// private order
				if (privateOrderCheckBox.getVisibility() == View.VISIBLE)
					privateOrder = privateOrderCheckBox.isChecked();

				// trigger price type and direction are sent only when their spinners are in use
				if (triggerTypeSpinner.getVisibility() == View.VISIBLE
						&& triggerTypeSpinner.isEnabled()) {
					hasTriggerPriceType = true;
					initialType = triggerTypeSpinner.getSelectedItem().toString();
				}

				if (triggerDirectionSpinner.getVisibility() == View.VISIBLE
						&& triggerDirectionSpinner.isEnabled()) {
					hasTriggerDirection = true;
					initialSubtype = triggerDirectionSpinner.getSelectedItem().toString();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		
		protected Exception doInBackground(Void... params) {
			final Map<String, Object> parameters = new HashMap<String, Object>();

			try {
				// add in the common params for all actions
				if (BrokerConfig.tradeOptions.useByteUserParam())
					parameters.put("USERPARAMINBYTE",
							BrokerConfig.encryptionKey);
				else
					parameters.put("USERPARAM", userParam);

				// one ticket number per order, kept until the order is answered
				pendingRemark = pendingRemark==null?UUID.randomUUID().toString():pendingRemark;
				BrokerConfig.pendingMessage = pendingRemark;
				parameters.put("TICKET_NO", pendingRemark);

				parameters.put("SENDER_CODE", senderCode);
				parameters.put("BROKER_CODE", account.getWebsite());
				parameters.put("CLIENT_CODE", account.getCompanyName());
				parameters.put("ACCOUNT_NO", account.getIndustry());
				parameters.put("ACTION_CODE", actionLabel(actionType));
				parameters.put("SYMBOL_CODE",stockCode.substring(0,stockCode.lastIndexOf(".")).concat(".").concat(marketCode));
				
				// hh is the 12-hour clock, so afternoon times share values with morning times.
				parameters.put("ORDER_TIMESTAMP", StockFormatter.formatDateWithPattern(new Date(),"yyyyMMddhhmmss.S"));

				// general safety checks
				quantity = quantity.length() == 0 ? "0" : quantity;
				// The field holds lots; the server gets units. With lotSize3 of 100, an entry of
				// "5" is sent as "500". A non-numeric entry throws here and is reported as an
				// error dialog.
				quantity = Long.toString(Long.parseLong(quantity) * lotSize3);
				
				parameters.put("ORDER_QUANTITY", quantity);

				if (hasMinimumQuantity) {
					// safety check
					minimumQuantity = minimumQuantity.length() == 0 ? "0": minimumQuantity;
					// Converted from lots to units the same way as the order quantity, e.g. "2"
					// with lotSize3 100 becomes "200".
					minimumQuantity = Long.toString(Long.parseLong(minimumQuantity) * lotSize3);
					parameters.put("MINIMUM_QUANTITY", minimumQuantity);
				} else
					parameters.put("MINIMUM_QUANTITY", "");

				if (hasDisclosedQuantity) {
					// safety check
					disclosedQuantity = disclosedQuantity.length() == 0 ? "0" : disclosedQuantity;
					// Converted from lots to units like the order quantity; an empty field counts
					// as zero.
					disclosedQuantity = Long.toString(Long.parseLong(disclosedQuantity) * lotSize3);
					parameters.put("DISCLOSED_QUANTITY", disclosedQuantity);
				} else
					parameters.put("DISCLOSED_QUANTITY", "");

				parameters.put("ORDER_SOURCE", "W");
				parameters.put("BRANCH_CODE", account.getPhone());
				parameters.put("EXCHANGE_CODE", account.getAddress());
				parameters.put("TRADING_PIN", limitText);

				// safety check
				price = price.length() == 0 ? "0" : String.valueOf(Float.parseFloat(price));
				parameters.put("ORDER_PRICE", price);

				// conditional
				if (orderType.equalsIgnoreCase("StopLimit") || orderType.equalsIgnoreCase("Stop")) {
					stopPrice = stopPrice.length() == 0 ? "0"
							: String.valueOf(Float.parseFloat(stopPrice));
					parameters.put("ORDER_STOPLIMIT", stopPrice);
				} else
					parameters.put("ORDER_STOPLIMIT", "");

				parameters.put("ORDER_TYPE", orderType);
				parameters.put("ORDER_VALIDITY", validity);
				parameters.put("PAYMENT_TYPE", paymentType);
				parameters.put("CURRENCY", currency);

				// existing order references for actions 2 and 3
				if (actionType == 2 || actionType == 3) {
					parameters.put("ORDER_NO", lastCode);
					parameters.put("ORDER_FIXED_NO", exchangeCode);
					parameters.put("ORDER_MATCHED_QTY", matchedQuantity);

				}

				// A GTD order's expiry is read from the field as dd-MM-yyyy and sent in the
				// timestamp pattern.
				if (validity.equals("GTD"))
					parameters.put("ORDER_EXPIRY_DATE",StockFormatter.formatDateWithPattern(StockFormatter.parseDate(expiryDate,"dd-MM-yyyy"),"yyyyMMddhhmmss.S"));

				parameters.put("SHORT_SELL_IS_PROCEED", isPriceLocked);

				parameters.put("EXCEED_5_BID_IS_PROCEED", exceed5BidProceed);

				parameters.put("SHORT_SELL_IS_AWARE", shortSellAware);

				// private order
				if (privateOrder)
					parameters.put("IS_PRIVATE_ORDER", privateOrder);

				// trigger price type and direction
				if (hasTriggerPriceType && initialType != null
						&& initialType.length() > 0)
					parameters.put("TRIGGER_PRICE_TYPE", initialType);

				if (hasTriggerDirection && initialSubtype != null
						&& initialSubtype.length() > 0)
					parameters.put("TRIGGER_PRICE_DIRECTION", initialSubtype);
				
				// optional external order source
				if (externalOrderSource != null && externalOrderSource.length() > 0)
					parameters.put("EXTERNAL_ORDER_SOURCE", externalOrderSource);
				
				// call to connect to the service to submit the trade ticket
				response = AtpConnectUtil.submitTradeTicket(parameters);
                // A null answer is retried up to BrokerConfig.maxRetries more times. retryCount is
                // shared with the quote loader, so it is reset afterwards for the next caller.
                while (retryCount < BrokerConfig.maxRetries && response==null) {
                	retryCount++;
                	response = AtpConnectUtil.submitTradeTicket(parameters);
                }
                retryCount = 0;
                
				if (response == null) {
					throw new Exception(
							"ERROR_1013-Fail To Trade.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
			} catch(ServiceException enfe) {
				enfe.printStackTrace();
				if (orderManager!=null)
					orderManager.requestStop();
				if (confirmDialog!=null)
					confirmDialog.stop();
				BackgroundTaskThread quoteThread = LoginActivity.quoteThread;
				if (quoteThread!=null)
					quoteThread.requestStop();
				
				pendingRemark = null;
				 
				return enfe;
				
			} catch (Exception ex) {
				ex.printStackTrace();

				// Any other failure becomes the response text. The messages thrown above start
				// with "ERROR", so onPostExecute shows them in the error dialog.
				response = ex.getMessage();
                pendingRemark = null;
			}
			return null;
		}

		protected void onProgressUpdate(Void... unused) {
			try {
				if (!progressDialog43.isShowing()) {
					progressDialog43.setMessage(getResources().getString(R.string.trade_progress_submitting_order));
					if (!isFinishing()) {
						progressDialog43.show();
						progressShowing = true;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);
			
			try {
				if (progressDialog43 != null
						&& progressDialog43.isShowing()
						&& this.progressShowing) {
					progressDialog43.dismiss();
					this.progressShowing = false;
				}

				if (menuManager.isShowing())
					menuManager.hide();

				if (exception != null) {
					handleServiceException();

					return;
				}
				
				// execute response
				if (response == null) {
					dialogMessage = "Unable to receive confirmation from the server. Your order may not have been submitted successfully. \nPlease verify your order status or check with your Trading Representative before re-submitting the order.";
					showDialog(TradeActivity.INFO_DIALOG_ID);
				} else {
					// The checks run in order and the first match wins. A PIN error is tested
					// before the numbered codes and marks the session as logged out.
					if (response.toUpperCase().indexOf("ERROR") != -1
							&& response.toUpperCase().indexOf("PIN") != -1) {
						dialogMessage = response;
						showDialog(TradeActivity.CHANGE_PIN_DIALOG_ID);
						
						((StockApplication) getApplication()).setLoggedIn(false);
					} else if (response.toUpperCase().indexOf("ERROR") != -1
							&& response.indexOf("513") != -1) {
						// Codes 513, 510 and 502 show only the part after the first "||" up to its
						// first line break. A response with no "||" throws here and no dialog is
						// shown.
						dialogMessage = response.split("\\|\\|")[1]; 
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(TradeActivity.ERROR_DIALOG_ID);
                    } else if (response.toUpperCase().indexOf("ERROR") != -1
                            && response.indexOf("510") != -1) {
                        dialogMessage = response.split("\\|\\|")[1]; 
                        dialogMessage = dialogMessage.split("\r\n")[0];
                        showDialog(TradeActivity.ERROR_DIALOG_ID);
					} else if ((response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("502") != -1)
							|| (response.toUpperCase().indexOf("WARNING") != -1 && response.indexOf("50") != -1)) {
						dialogMessage = response.split("\\|\\|")[1];
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(TradeActivity.SHORT_SELL_DIALOG_ID);
					} else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("509") != -1 && response.indexOf("509") < 15) {
						dialogMessage = response.split("\\|\\|")[1];
						showDialog(TradeActivity.EXCEED_5_DIALOG_ID);
					} else if (response.toUpperCase().indexOf("ERROR") != -1) {
						dialogMessage = response;
						showDialog(TradeActivity.ERROR_DIALOG_ID);
					} else {
						// A reply that is not an error is confirmed either by an extracted order
						// number or by echoing this order's ticket number. With neither, the user
						// is told the outcome is unknown.
						String orderNumber = StockResponseParser.extractMessageValue(response);
						
						if (orderNumber != null) {
							dialogMessage = orderNumber;
							showDialog(TradeActivity.INFO_DIALOG_ID);
						} else if (pendingRemark != null
								&& response.toLowerCase().indexOf(pendingRemark.toLowerCase()) != -1){
							showDialog(TradeActivity.CONFIRMATION_DIALOG_ID);
						} else {
							dialogMessage = "Unable to receive confirmation from the server. Your order may not have been submitted successfully. \nPlease verify your order status or check with your Trading Representative before re-submitting the order.";
							showDialog(TradeActivity.INFO_DIALOG_ID);
						}
					}
				}
				
				// The one-shot proceed flags and the ticket are cleared after every answer, so a
				// new order starts with a fresh ticket and unconfirmed prompts.
				pendingRemark = null;
				BrokerConfig.currentAccount = account;
				isPriceLocked = false;
				exceed5BidProceed = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	// loads the stock details before the trade views are set up
	private class QuoteLoadTask2 extends AsyncTask<View, Void, String> {
		private boolean progressShowing = false;
		private Exception loadError = null;
		
		protected String doInBackground(View... views) {
			String response = null;
			
			try {
				// call to connect to the service to obtain the quote details
				String[] stocks = new String[] { stockCode };
				
				response = QcHttpConnectUtil.getImageQuote(
						stocks, 3);
                while (retryCount<BrokerConfig.maxRetries && response==null) {
                	retryCount++;
                	
                	response = QcHttpConnectUtil.getImageQuote(stocks, 3);
                }
                retryCount = 0;
				
				if (response == null) {
					throw new Exception(
							"ERROR_1035-Fail To Get Quote Details.\nPlease try again.\nThanks.");
				}
			} catch (Exception ex) {
				loadError = ex;
			}
			
			if (response != null) {
				// The parsed quote is applied from the background thread before it is stored in
				// stockQuote.
				StockQuote quote = StockFeedParser.parseSingleQuote(response);
				
				updateQuote(quote);
				stockQuote = quote;
			}
			
			return null;			
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				if (!progressDialog43.isShowing()) {
					progressDialog43.setMessage(getResources().getString(R.string.trade_progress_loading_stock_details));
					if (!isFinishing()) {
						progressDialog43.show();
						progressShowing = true;						
					}
				}			
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
		}
		
		protected void onProgressUpdate(Void... unused) {
			try {
				if (!progressDialog43.isShowing()) {
					progressDialog43.setMessage(getResources().getString(R.string.trade_progress_loading_stock_details));
					if (!isFinishing()) {
						progressDialog43.show();
						progressShowing = true;						
					}
				}			
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
		}
		
		protected void onPostExecute(String value) {
			super.onPostExecute(value);
			
			try {

				if (loadError != null) {
					if (progressDialog43 != null
							&& progressDialog43.isShowing()
							&& progressShowing) {
						progressDialog43.dismiss();
						progressShowing = false;						
					}
					
					alertDialog.setMessage(loadError.getMessage());
					alertDialog.setButton(
							getResources().getString(
									R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
					
					if (!isFinishing())
						alertDialog.show();
					
					loadError = null;
					return;
				}
				
				currencyCode = stockQuote.getMarket();
				// The market value is trimmed but may stay null.
				currencyCode = currencyCode == null ? null : currencyCode.trim();
				setupTradeViews();

				// the progress dialog is left showing here
				if (progressDialog43 != null
						&& progressDialog43.isShowing()
						&& progressShowing) {
					progressShowing = false;						
				}
				

				// short sell option
				if (!N2nUtil.isKnownSymbol(marketCode) && orderMode == 0 && stockQuote.isFavorite()
						&& BrokerConfig.isFirstRun) {
					shortSellCheckBox.setVisibility(View.VISIBLE);
					shortSellCheckBox.setText(defaultBroker);
				}
				
				new QuoteLoadTask().execute();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
	}
	
}
