package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.MarketSettings;
import com.valrotia.android.stock.model.NoticeInfo;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockFlags;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.List;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener, EventEditText.ImeBackListener
                                                         , BackgroundTaskThread.OnResultListener, LocaleManager.LocaleListener

{           
	private RelativeLayout changeSection;
	private ImageView arrowImage;
	private TextView buyPriceLabel;
	private TextView changeLabel;
	private TextView changePercentLabel;
	private EventEditText minQtyField;
	private EventEditText quantityField;
	private EventEditText priceField;
	private EventEditText stopPriceField;
	private EventEditText amountInput;
    private AlertDialog alertDialog;
	private Spinner triggerTypeSpinner;
	private CheckBox shortSellCheckBox;
	private CheckBox privateOrderCheckBox;
	private StockQuote stockQuote;
	private int actionType;
	private String errorCode = null;
	private String errorMessage = null;
	private String limitText;
	private String brokerCode;
	private String currencyCode;
	private String currencyCode2 = null;
	private String lastPriceText = null;
	private String lastTriggerPriceText = null;
	private String userParam;
	private String senderCode;
	private String initialType;
	private String selectedOrderType;
	private String selectedValidity;
	private boolean enabled = true;
	private long availableQty;
	private long buyAvailableValue;
	private long initialAmount;
	private long lotSize = 1L; 
	private String orderSide;
	private String marketCode = null;
	private boolean hasPriceAbove = false;
	private boolean hasPriceBelow = false;
	private boolean hasQuantityAbove = false;
	private boolean hasQuantityBelow = false;
	private boolean hasDurationAbove = false;
	private boolean hasDurationBelow = false;
    private boolean hasRTrigger = false;
    private boolean hasSTrigger = false;
    private float lastPrice;
    private float priceStep;
    private String alternateClientCode = null;
    
    private CompanyProfile account;
    private StockDetail2 accountData;
    private String currency;
    private String paymentType;
    private List<TextView> countLabels = new ArrayList<TextView>();
    private List<TextView> bidPriceLabels = new ArrayList<TextView>();
    private List<TextView> bidLabels = new ArrayList<TextView>();
    private List<TextView> detailLabels = new ArrayList<TextView>();
    private int orderMode;
    private ImageView accountSwitchIcon;
    private Double cashLimit = 0.0;
    private String lastMessage;
    private boolean isBuyBranch = false;

    
    private void setupTradeViews()
    {
    	TextView stockNameLabel = (TextView)this.findViewById(R.id.stockNameLabel);
        if (BrokerConfig.tradeOptions.showSymbolName())
        {
          stockNameLabel.setText(this.stockQuote.getSymbol());
        }
        else
        {
          stockNameLabel.setText(this.stockQuote.getDisplayCode(true));
        }
    	
        TextView companyNameLabel = (TextView)this.findViewById(R.id.companyNameLabel);
        companyNameLabel.setText(this.stockQuote.getName());

        this.arrowImage = (ImageView)this.findViewById(R.id.arrowImage);
	    this.buyPriceLabel = (TextView)this.findViewById(R.id.priceLabel);
	    this.changeLabel = (TextView)this.findViewById(R.id.priceChangeLabel);
    	this.changePercentLabel = (TextView)this.findViewById(R.id.pricePercentLabel);

    	/* Add listener to trigger the event when price is changed */
    	this.priceField.addTextChangedListener(new TextWatcher()
    	{
    		@Override
    		public void afterTextChanged(Editable text)
    		{
                String newPriceText = text.toString().trim();
    			
                if ((newPriceText.length() > 0) && TradeActivity.this.priceField.isEnabled())
                {
    				if ((TradeActivity.this.lastPriceText == null) ||
    					((TradeActivity.this.lastPriceText != null) && !TradeActivity.this.lastPriceText.equals(newPriceText)))
    				{
    	    			/* Save the current text */
    					TradeActivity.this.lastPriceText = newPriceText;
    				}
    			}
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after)
    		{
    			/* Ignore */
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count)
    		{
    			/* Ignore */
    		}
    	});
    	
    	this.stopPriceField.addTextChangedListener(new TextWatcher()
    	{
    		@Override
    		public void afterTextChanged(Editable text)
    		{
                String newPriceText = text.toString().trim();
                
                if ((newPriceText.length() > 0) && TradeActivity.this.stopPriceField.isEnabled())
                {
                    if ((TradeActivity.this.lastTriggerPriceText == null) ||
                        ((TradeActivity.this.lastTriggerPriceText != null) && !TradeActivity.this.lastTriggerPriceText.equals(newPriceText)))
                    {
                        /* Save the current text */
                        TradeActivity.this.lastTriggerPriceText = newPriceText;
                    }
                }
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after)
    		{
    			/* Ignore */
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count)
    		{
    			/* Ignore */
    		}
    	});
    	
    	/* Add listener to trigger the event when quantity is changed */
    	this.quantityField.addTextChangedListener(new TextWatcher()
    	{
    		String lastText = null;
    		
    		@Override
    		public void afterTextChanged(Editable text)
    		{
                String newQtyText = text.toString().trim();
    			
                // The text is re-parsed and rewritten only when it differs from the text before
                // the edit. This normalizes values such as "007" to "7", and the replace call
                // fires the watcher again with text that now matches, which stops the loop.
                // Non-numeric input throws NumberFormatException.
                if ((newQtyText.length() > 0) && !newQtyText.equals(this.lastText))
                {
                    long newQty = Long.parseLong(newQtyText); 
                    
                    /* Replace the current text */
                    text.replace(0, text.length(), String.valueOf(newQty));
                }
                
                String newText = text.toString().trim();
    			
    			if (TradeActivity.this.quantityField.isEnabled() && (newText.length() > 0))
    			{
    				if ((TradeActivity.this.errorCode == null) ||
    					((TradeActivity.this.errorCode != null) && !TradeActivity.this.errorCode.equals(newText)))
    				{
    	    			/* Save the current text */
    	    			TradeActivity.this.errorCode = newText;
    				}
    			}

    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after)
    		{
                String newQtyText = s.toString();
                
                if ((this.lastText == null) || ((this.lastText != null) && !this.lastText.equals(newQtyText)))
                {
                    /* Save the current text */
                    this.lastText = newQtyText;
                }
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count)
    		{
    			/* Ignore */
    		}
    	});
    	
    	/* Add listener to trigger the event when amount is changed */
    	this.amountInput.addTextChangedListener(new TextWatcher()
    	{
    		String lastText = null;
    		
    		@Override
    		public void afterTextChanged(Editable text)
    		{
                String newQtyText = text.toString().trim();
                
                if ((newQtyText.length() > 0) && !newQtyText.equals(this.lastText))
                {
                    // Unlike the quantity field, this parses the untrimmed text, so surrounding
                    // spaces throw NumberFormatException.
                    long newQty = Long.parseLong(text.toString()); 
                    
                    /* Replace the current text */
                    text.replace(0, text.length(), String.valueOf(newQty));
                }
                
    			String newText = text.toString().trim();
    			
    			if (TradeActivity.this.amountInput.isEnabled() && (newText.length() > 0))
    			{
    				if ((TradeActivity.this.errorMessage == null) ||
    					((TradeActivity.this.errorMessage != null) && !TradeActivity.this.errorMessage.equals(newText)))
    				{
    	    			/* Save the current text */
    	    			TradeActivity.this.errorMessage = newText;
    				}
    			}

    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after)
    		{

                String newQtyText = s.toString();
                
                if ((this.lastText == null) || ((this.lastText != null) && !this.lastText.equals(newQtyText)))
                {
                    /* Save the current text */
                    this.lastText = newQtyText;
                }
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count)
    		{
    			/* Ignore */
    		}
    	});
    	
    	/* Add listener to trigger the event when minimum quantity is changed */
    	this.minQtyField.addTextChangedListener(new TextWatcher()
    	{
    		String lastText = null;
    		
    		@Override
    		public void afterTextChanged(Editable text)
    		{
                String newQtyText = text.toString().trim();
                
                if ((newQtyText.length() > 0) && !newQtyText.equals(this.lastText))
                {
                    long newQty = Long.parseLong(text.toString()); 
                    
                    /* Replace the current text */
                    text.replace(0, text.length(), String.valueOf(newQty));
                }
                
    			String newText = text.toString().trim();
    			
    			if (TradeActivity.this.minQtyField.isEnabled() && (newText.length() > 0))
    			{
    				if ((TradeActivity.this.currencyCode2 == null) ||
    					((TradeActivity.this.currencyCode2 != null) && !TradeActivity.this.currencyCode2.equals(newText)))
    				{
    	    			/* Save the current text */
    	    			TradeActivity.this.currencyCode2 = newText;
    				}
    			}

    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after)
    		{

                String newQtyText = s.toString();
                
                if ((this.lastText == null) || ((this.lastText != null) && !this.lastText.equals(newQtyText)))
                {
                    /* Save the current text */
                    this.lastText = newQtyText;
                }
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count)
    		{
    			/* Ignore */
    		}
    	});
    	
        // The keyboard is hidden after 500 ms rather than at once, presumably so it is not
        // reopened by focus set during layout.
        new Handler().postDelayed(new Runnable()
	    {
        	@Override
			public void run()
        	{
	            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	
	            /* Hide the keypad */
	            imm.hideSoftInputFromWindow(TradeActivity.this.priceField.getWindowToken(), 0);
        	}
	    }, 500);        

        /* Get the buy button */        
        final Button buyButton = (Button)this.findViewById(R.id.buyButton);
       
        /* Modify the text on it */
        if (orderMode == 0)
		{
		    buyButton.setText(this.getResources().getString(R.string.orderpad_btn_buy));
		}
		else if (orderMode == 1)
		{
		    buyButton.setText(this.getResources().getString(R.string.orderpad_btn_revise));
		}
				
        /* Set the event listener for the 'buy' button */
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (idleTimer != null && !idleDialogShowing)
                {
                    idleTimer.reset();
                }
                
                String newText = null;      
                
                // In revise mode (orderMode 1) an unchanged order is refused with dialog 16 before
                // any field is parsed, so no other check runs.
                if ((orderMode == 1) && !hasUnsavedChanges())
                {
                    TradeActivity.this.showDialog(16);
                    
                    return;
                }
                
				newText = TradeActivity.this.priceField.getText().toString().replace(",", "");				
				// Commas are stripped and an empty field counts as 0, so the zero-price checks
				// below see an empty field as price 0; text that is not a number throws
				// NumberFormatException out of the click handler.
				float newPrice = Float.parseFloat((newText.length() == 0) ? "0" : newText);

				/* Check for price: MY always lets a zero price through, other listed markets only with a '|' in the message */
				if (BrokerConfig.getSectorCodes().contains(marketCode))
				{
			    	if (marketCode.equalsIgnoreCase("MY"))
			    	{
                        ReferenceData.debugLog("debug: letting price 0 to go thru");
			    	}
				    else if (lastMessage.indexOf("|") == -1)
				    {
				    	if (newPrice == 0 && TradeActivity.this.priceField.isEnabled())
				    	{
				    		TradeActivity.this.showDialog(0);
				    		return;
				    	}
				    }	
				}
				else if (newPrice == 0 && TradeActivity.this.priceField.isEnabled())
				{
					TradeActivity.this.showDialog(0);
                    return;
				}
				
                // A revised price may only move in the direction allowed by the flags: with
                // hasPriceAbove it must not drop below lastPrice (dialog 8), otherwise with
                // hasPriceBelow it must not rise above it (dialog 9). hasPriceAbove wins when both
                // are set.
                if ((orderMode == 1) && TradeActivity.this.priceField.isEnabled())
				{
	    			/* Compare the range of the change in price */
	    			if (TradeActivity.this.hasPriceAbove == true)
	    			{
	    				if (newPrice < TradeActivity.this.lastPrice)
	    				{
	    					TradeActivity.this.showDialog(8);
	                        return;                    
	    				}
	    			}
	    			else if (TradeActivity.this.hasPriceBelow == true)
	    			{
	    				if (newPrice > TradeActivity.this.lastPrice)
	    				{
	    					TradeActivity.this.showDialog(9);
	                        return;                    
	    				}
	    			}
				}
				
				/* Get the input for minimum  fill quantity */
				if (TradeActivity.this.minQtyField.isEnabled())
				{
	        		newText = TradeActivity.this.minQtyField.getText().toString().replace(",", "");
	        		long minQuantity = Long.parseLong((newText.length() == 0) ? "0" : newText);				
	        		// Both the minimum fill and the order quantity are scaled by lotSize before
	        		// comparing, so the check is in units. For example, with lotSize 100, min 3
	        		// lots and order 2 lots compare as 300 > 200 and are refused with dialog 26.
	        		minQuantity = minQuantity * TradeActivity.this.lotSize;
				    
				    newText = TradeActivity.this.quantityField.getText().toString().replace(",", "").trim();
	                long orderQuantity = Long.parseLong((newText.length() == 0) ? "0" : newText);
	                orderQuantity = orderQuantity * TradeActivity.this.lotSize;
	                
	                if (minQuantity > orderQuantity)
	                {
			            TradeActivity.this.showDialog(26);
		                return;
	                }
				}
			   
				if (TradeActivity.this.stopPriceField.isEnabled())
				{
                    newText = TradeActivity.this.stopPriceField.getText().toString().trim(); 
                    // A lone "-" is read as 0, like an empty field, so either one is refused as a
                    // missing trigger price by dialog 12.
                    float triggerPrice = Float.parseFloat((newText.equals("-") || newText.equals("")) ? "0" : newText);
                    
                    /* Check trigger price */
                    if (triggerPrice == 0)
                    {
                        TradeActivity.this.showDialog(12);
                        return;
                    }                                        

                    // On revise, the trigger price is bounded by priceStep, not lastPrice:
                    // hasRTrigger sets a floor (dialog 13) and hasSTrigger a ceiling (dialog 14).
                    if (orderMode == 1)
                    {
                        /* Compare the range of the change in trigger price */
                        if (TradeActivity.this.hasRTrigger == true)
                        {
                            if (triggerPrice < TradeActivity.this.priceStep)
                            {
                                TradeActivity.this.showDialog(13);
                                return;                    
                            }
                        }
                        else if (TradeActivity.this.hasSTrigger == true)
                        {
                            if (triggerPrice > TradeActivity.this.priceStep)
                            {
                                TradeActivity.this.showDialog(14);
                                return;                    
                            }
                        }
                    }
				}
				
                newText = TradeActivity.this.quantityField.getText().toString().replace(",", "");
                long newQuantity = Long.parseLong((newText.length() == 0) ? "0" : newText);
                
                /* Check for quantity */
                if (newQuantity == 0)
                {
                    TradeActivity.this.showDialog(1);
                    return;
                }
                
                if (orderMode == 1)
                {
                    // buyAvailableValue is turned into lots to match the lot-based quantity field.
                    // For example, 5000 units at lotSize 100 gives 50. A lotSize of 0 gives 0
                    // instead of dividing by zero.
                    long available = (TradeActivity.this.lotSize == 0) ? 0 : TradeActivity.this.buyAvailableValue / TradeActivity.this.lotSize;
                    
                    if (TradeActivity.this.quantityField.isEnabled())
                    {
                        /* Compare the range of the change in quantity */
                        if (TradeActivity.this.hasQuantityAbove == true)
                        {
                            if (newQuantity < available)
                            {
                                TradeActivity.this.showDialog(10);
                                return;                    
                            }
                        }
                        else if (TradeActivity.this.hasQuantityBelow == true)
                        {
                            if (newQuantity > available)
                            {
                                TradeActivity.this.showDialog(11);
                                return;                    
                            }
                        }
                    }
                }
                
                if (orderMode == 1)
                {               
                    newText = TradeActivity.this.amountInput.getText().toString().replace(",", ""); 
                    long newAmount = Long.parseLong((newText.length() == 0) ? "0" : newText);
                
                    if (TradeActivity.this.amountInput.isEnabled())
                    {
                        // The amount bound uses initialAmount divided by lotSize, and it is
                        // guarded by the same hasDurationAbove/Below flags as the minimum-quantity
                        // bound below.
                        long available = (TradeActivity.this.lotSize == 0) ? 0 : TradeActivity.this.initialAmount / TradeActivity.this.lotSize;
                        
                        /* Compare the range of the change in amount */
                        if (TradeActivity.this.hasDurationAbove == true)
                        {
                            if (newAmount < available)
                            {
                                TradeActivity.this.showDialog(17);
                                return;                    
                            }
                        }
                        else if (TradeActivity.this.hasDurationBelow == true)
                        {
                            if (newAmount > available)
                            {
                                TradeActivity.this.showDialog(18);
                                return;                    
                            }
                        }
                    }
                
                    /* Get the input for minimum  fill quantity */
                    newText = TradeActivity.this.minQtyField.getText().toString().replace(",", "");
                    long newMinQuantity = Long.parseLong((newText.length() == 0) ? "0" : newText);
                    
                    if (TradeActivity.this.minQtyField.isEnabled())
                    {
                        // The minimum-quantity bound uses availableQty in lots, with the same
                        // zero-lot guard as above.
                        long available = (TradeActivity.this.lotSize == 0) ? 0 : TradeActivity.this.availableQty / TradeActivity.this.lotSize;
                        
                        /* Compare the range of the MF resultant */
                        if (TradeActivity.this.hasDurationAbove == true)
                        {
                            if (newMinQuantity < available)
                            {
                                TradeActivity.this.showDialog(19);
                                return;                    
                            }
                        }
                        else if (TradeActivity.this.hasDurationBelow == true)
                        {
                            if (newMinQuantity > available)
                            {
                                TradeActivity.this.showDialog(20);
                                return;                    
                            }
                        }
                    }                
                }
               
                // The payment-type check runs for every new order and for revised orders whose
                // side is BUY. If no row label matches paymentType, isChecked stays true and the
                // order passes.
                if ((orderMode != 1) || ((orderSide != null) && orderSide.trim().equalsIgnoreCase("BUY")))
                {
                    boolean isChecked = true;
                	
            	    for (StockFlags sflags : accountData.getRows())
                    {
                        if (sflags.getLabel().equalsIgnoreCase(paymentType))
                        {
                            isChecked = sflags.isSelected();
                            break;
                        }
                    }
            	    if (isChecked == false)
            	    {
                        TradeActivity.this.showDialog(21);
                        return;                    
                    }
                }
                
                actionType = toOrderActionCode(buyButton.getText().toString());
                
                // Checking for new RDS Scenario
                NoticeInfo userinfo = BrokerConfig.getUserInfo();
                // The normal order path runs only when there is no notice info, the market or
                // alternate client code is listed in it, or it is disabled. Otherwise the user is
                // sent to the risk disclosure screen first.
                if ((userinfo == null) || (userinfo.getLines().contains(marketCode)) ||(userinfo.getLines().contains(alternateClientCode)) || !userinfo.isEnabled())
                {

                    // The cash limit check applies only to the "CUT" payment type and uses the
                    // quantity in units (lots times lotSize). On revise, the old order value
                    // lastPrice × newQuantity is subtracted, so only the increase counts against
                    // cashLimit.
                    if (TradeActivity.this.paymentType != null && TradeActivity.this.paymentType.equalsIgnoreCase("CUT"))
                    {
                        /* Process 'Cut Limit' warning */
                        newText = TradeActivity.this.priceField.getText().toString().replace(",", "");
                        newPrice = Float.parseFloat((newText.length() == 0) ? "0" : newText);
                        
                        newText = TradeActivity.this.quantityField.getText().toString().replace(",", "");
                        long totalQuantity = Long.parseLong((newText.length() == 0) ? "0" : newText);
                        totalQuantity = totalQuantity * TradeActivity.this.lotSize;

                        double totalPrice = newPrice * totalQuantity;
                        double totalCancelBuy = 0;
                        if (TradeActivity.this.orderMode == 1) {
                            totalCancelBuy = TradeActivity.this.lastPrice * newQuantity;
                        }

                        // Any failure during currency conversion is only logged, and the check
                        // goes on with whatever totalPrice value was reached before the failure.
                        try {
                            if (!TradeActivity.this.currency.equalsIgnoreCase(TradeActivity.this.currencyCode)) {
                                String exchangeTo = buyButton.getText().toString();
                                List<MarketSettings> bookmarks = ((StockApplication)getApplication()).getBookmarkList();
                                MarketSettings toFXrate = BrokerConfig.findExchangeRate(TradeActivity.this.currencyCode, BrokerConfig.getSessionToken(), bookmarks);
                                if (toFXrate != null) {
                                    totalPrice = BrokerConfig.convertCurrency(totalPrice, TradeActivity.this.currencyCode, BrokerConfig.getSessionToken(), exchangeTo, bookmarks);
                                    if (!TradeActivity.this.currency.equalsIgnoreCase(BrokerConfig.getSessionToken())) {
                                        totalPrice = BrokerConfig.convertAmount(totalPrice, exchangeTo, toFXrate);

                                        if (TradeActivity.this.orderMode == 1) {
                                            totalCancelBuy = BrokerConfig.convertAmount(totalCancelBuy, exchangeTo, toFXrate);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The limit is enforced only when the account currency is SGD. New orders
                        // show dialog 24 or 25 depending on isBuyBranch, and revisions always show
                        // 24.
                        if (TradeActivity.this.currency.equalsIgnoreCase("SGD")) {
                            if (TradeActivity.this.orderMode == 0 && totalPrice > cashLimit) {
                                if (isBuyBranch) {
                                    TradeActivity.this.showDialog(24);
                                } else {
                                    TradeActivity.this.showDialog(25);
                                }
                                return;
                            } else if (TradeActivity.this.orderMode == 1 && totalPrice - totalCancelBuy > cashLimit) {
                                TradeActivity.this.showDialog(24);
                                return;
                            }
                        }
                    }
                                
                    /* Process 'short sell' warning */
                    if (TradeActivity.this.shortSellCheckBox.isChecked() && BrokerConfig.isFirstRun)
                    {
                        if (actionType == 0 && !BrokerConfig.isUpdateNeeded)
                        {
                            TradeActivity.this.showDialog(27);
                            return;
                        }
                        else if (actionType == 1 && !BrokerConfig.isTourShown)
                        {
                            TradeActivity.this.showDialog(28);
                            return;
                        }
                    }
					
					StockApplication myApp = (StockApplication) getApplication();
					// The OneKey branches are checked in order: exempted or optional with no token
					// goes straight through, mandatory and not activated needs a token or else an
					// error is shown, then a PIN check if one is required, and finally the order
					// detail is opened.
					if (BrokerConfig.cachedState.isExempted() || (BrokerConfig.cachedState.isOptional() && BrokerConfig.cachedState.getTokenList().isEmpty() && BrokerConfig.cachedState.getActiveToken() == null))
					{
						TradeActivity.this.proceedWithoutOneKey();
					}
					else if (!BrokerConfig.cachedState.isExempted() && BrokerConfig.cachedState.isMandatory() && !BrokerConfig.cachedState.isActivated())
					{
						if (BrokerConfig.cachedState.getTokenList().isEmpty() && BrokerConfig.cachedState.getActiveToken() == null)
						{
							TradeActivity.this.alertDialog.setMessage("In order to proceed, you need to have a OneKey Token registered and linked with Acme Brokerage. Please contact your trading representative for more information.");
							TradeActivity.this.alertDialog.setButton(TradeActivity.this.getResources().getString(R.string.dialog_button_ok),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
							
							// The alert is shown only while the activity is not finishing, since
							// showing a dialog on a finishing activity can fail.
							if (!TradeActivity.this.isFinishing())
							{
								TradeActivity.this.alertDialog.show();
							}
						}
						else
						{
							TradeActivity.this.verifyOneKey();
						}
					}
					else if (BrokerConfig.tradeOptions.requiresTradingPin() && !myApp.isLoggedIn())
					{
						TradeActivity.this.showPinDialog();
					}
					else
					{
						limitText = myApp.getUserName();
						openOrderDetail();
					}
                }
                else
                {
                    Intent myIntent =  new Intent();
                    // NO_HISTORY keeps the disclosure screen off the back stack, and its result
                    // comes back with request code 2.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The user parameter is sent either as the byte key or as the userParam
                    // string, never both, so the receiving screen has to read whichever extra
                    // matches the option.
                    if (BrokerConfig.tradeOptions.sendUserParamAsBytes())
                    {
                        myIntent.putExtra("USERPARAMINBYTE", BrokerConfig.encryptionKey);
                    }
                    else
                    {
                        myIntent.putExtra("USERPARAM", userParam);
                    }
                    
                    myIntent.putExtra("SENDER_CODE", senderCode);
                    myIntent.putExtra("ACCOUNT_NO", account.getIndustry());
                    myIntent.putExtra("BROKER_CODE", account.getWebsite());
                    myIntent.putExtra("BRANCH_CODE", account.getPhone());
                    myIntent.putExtra("EXCHANGE_CODE", account.getAddress());
                    myIntent.putExtra("RDS_URL_TAG", userinfo.getText());
                    myIntent.putExtra("RDS_VERSIONNO", userinfo.getMessage());
                    myIntent.putExtra("IS_BLOCK_BY_RDS_TAG", userinfo.isVisible());
                    myIntent.setClass(TradeActivity.this, RiskDisclosureStatementActivity.class);
                    TradeActivity.this.startActivityForResult(myIntent, 2);
                }
            }
        });
    	
        /* Get the sell button */        
    	final Button sellButton = (Button)this.findViewById(R.id.sellButton);
    	
    	/* Modify the text on it */
    	if (orderMode == 0)
    	{
    	    sellButton.setText(this.getResources().getString(R.string.orderpad_btn_sell));
    	}
    	else if (orderMode == 1)
    	{
    	    sellButton.setText(this.getResources().getString(R.string.orderpad_btn_cancel));
    	}
        
        /* Set the event listener for the 'sell' button */
        sellButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (idleTimer != null && !idleDialogShowing)
                {
                    idleTimer.reset();
                }
                
                String newText = TradeActivity.this.priceField.getText().toString().replace(",", "");				
                float newPrice = Float.parseFloat((newText.length() == 0) ? "0" : newText);

				/* Check for price */
			    if (TradeActivity.this.marketCode.equalsIgnoreCase("MY"))
			    {
                    ReferenceData.debugLog("debug: letting price 0 to go thru");
			    }
                else if ((newPrice == 0) && TradeActivity.this.priceField.isEnabled())
                {
                    TradeActivity.this.showDialog(0);
                    return;
                }

                String newText2 = TradeActivity.this.quantityField.getText().toString().replace(",", "");
                // The sell quantity is parsed as a float, not a long, so a decimal entry passes
                // here.
                float newQuantity = Float.parseFloat((newText2.length() == 0)? "0" : newText2);

                /* Check for quantity */
                if (newQuantity == 0)
                {
                    TradeActivity.this.showDialog(1);
                    return;
                }

                // The payment-flag check for sell runs only for new orders and reads isChecked
                // rather than isSelected.
                if (orderMode != 1)
                {
                    boolean isChecked = true;
                	
            	    for (StockFlags sflags : accountData.getRows())
                    {
                        if (sflags.getLabel().equalsIgnoreCase(paymentType))
                        {
                            isChecked = sflags.isChecked();
                            break;
                        }
                    }
            	    if (isChecked == false)
            	    {
                        TradeActivity.this.showDialog(22);
                        return;                    
                    }
                }

                actionType = toOrderActionCode(sellButton.getText().toString());
                
                // Checking for new RDS Scenario
                NoticeInfo userinfo = BrokerConfig.getUserInfo();
                if ((userinfo == null) || (userinfo.getLines().contains(marketCode)) ||(userinfo.getLines().contains(alternateClientCode)) || !userinfo.isEnabled())
                {
					StockApplication myApp = (StockApplication) getApplication();
					if (BrokerConfig.cachedState.isExempted() || (BrokerConfig.cachedState.isOptional() && BrokerConfig.cachedState.getTokenList().isEmpty() && BrokerConfig.cachedState.getActiveToken() == null))
					{
						TradeActivity.this.proceedWithoutOneKey();
					}
					else if (!BrokerConfig.cachedState.isExempted() && BrokerConfig.cachedState.isMandatory() && !BrokerConfig.cachedState.isActivated())
					{
						if (BrokerConfig.cachedState.getTokenList().isEmpty() && BrokerConfig.cachedState.getActiveToken() == null)
						{
							TradeActivity.this.alertDialog.setMessage("In order to proceed, you need to have a OneKey Token registered and linked with Acme Brokerage. Please contact your trading representative for more information.");
							TradeActivity.this.alertDialog.setButton(TradeActivity.this.getResources().getString(R.string.dialog_button_ok),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
							
							if (!TradeActivity.this.isFinishing())
							{
								TradeActivity.this.alertDialog.show();
							}
						}
						else
						{
							TradeActivity.this.verifyOneKey();
						}
					}
					else if (BrokerConfig.tradeOptions.requiresTradingPin() && !myApp.isLoggedIn())
					{
						TradeActivity.this.showPinDialog();
					}
					else
					{
						limitText = myApp.getUserName();
						openOrderDetail();
					}
                }
                else
                {
                    Intent myIntent =  new Intent();
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    if (BrokerConfig.tradeOptions.sendUserParamAsBytes())
                    {
                        myIntent.putExtra("USERPARAMINBYTE", BrokerConfig.encryptionKey);
                    }
                    else
                    {
                        myIntent.putExtra("USERPARAM", userParam);
                    }
                    myIntent.putExtra("SENDER_CODE", senderCode);
                    myIntent.putExtra("ACCOUNT_NO", account.getIndustry());
                    myIntent.putExtra("BROKER_CODE", account.getWebsite());
                    myIntent.putExtra("BRANCH_CODE", account.getPhone());
                    myIntent.putExtra("EXCHANGE_CODE", account.getAddress());
                    myIntent.putExtra("RDS_URL_TAG", userinfo.getText());
                    myIntent.putExtra("RDS_VERSIONNO", userinfo.getMessage());
                    myIntent.putExtra("IS_BLOCK_BY_RDS_TAG", userinfo.isVisible());
                    myIntent.setClass(TradeActivity.this, RiskDisclosureStatementActivity.class);
                    TradeActivity.this.startActivityForResult(myIntent, 2);
                }
            }
        });
        
        // brokerCode only changes button backgrounds and the short-sell box here; the listeners
        // stay attached whatever its value.
        if (brokerCode != null)
        {
            if (brokerCode.equalsIgnoreCase("buy"))
            {
                sellButton.setBackgroundResource(R.drawable.button_trd_disabled);
            }
            else if (brokerCode.equalsIgnoreCase("sell"))
            {
                buyButton.setBackgroundResource(R.drawable.button_trd_disabled);
            }
            else if (brokerCode.equalsIgnoreCase("shortsell"))
            {
                shortSellCheckBox.setChecked(true);
                buyButton.setBackgroundResource(R.drawable.button_trd_disabled);
            }
        }
        
        // Swapped colors are applied last, so they replace any disabled background set above.
        if (BrokerConfig.tradeOptions.useSwappedTradeColors())
        {
            buyButton.setBackgroundResource(R.drawable.buttonchg_red70x30);
            sellButton.setBackgroundResource(R.drawable.buttonchg_grn70x30);
        }
    }
               
}
