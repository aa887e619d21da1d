/*
 * Lets the user pick a from/to date range for order history and returns it to the caller as
 * yyyyMMdd strings under DATE_FROM and DATE_TO. Tapping a field opens a DatePickerDialog whose
 * bounds come from today and the configured history duration. The from date can be no later than
 * today. The to date must fall between the from date and the earlier of from-plus-duration and
 * today. Search checks both fields and their order before finishing, and cancel returns empty
 * strings. While the screen is shown, the shared polling thread reports session status here, and a
 * non-zero flag stops polling and shows the session-expired dialog.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.PollingThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderHistoryDatePickerActivity extends CustomWindow implements PollingThread.OnResultListener, LocaleManager.LocaleListener 
{
	private EditText fromDateField;
	private EditText toDateField;
	private Button searchButton;
	private Button cancelButton;
	private TextView durationText;
	private Calendar calendar;
    private String fromDateValue;
    private String toDateValue;
    private String errorMessage;
    private AlertDialog.Builder errorDialogBuilder;
    private SimpleDateFormat dateFormat;
    private Date today;
    private PollingThread statusChecker;
	
	/**
	 * Builds an alert with a single OK button that dismisses it and moves focus back to the given
	 * field, so the user lands on the input that failed; callers show the returned builder.
	 */
	private AlertDialog.Builder createErrorDialog ( String message, final EditText field )
	{
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder.setMessage(message)
	       .setPositiveButton(getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.dialog_button_ok), new DialogInterface.OnClickListener() 
	       {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	                dialog.dismiss();
	                field.requestFocus();
	           }
	       })
	       .create();
		
		return errorDialogBuilder;
	}
	
	/**
	 * Turns dd-MM-yyyy into yyyyMMdd; unpadded input such as 5-3 for day and month parses fine and
	 * comes out zero-padded. Null, empty or unparsable input yields null, which the search handler
	 * reports as a missing date.
	 */
	@SuppressLint("SimpleDateFormat") 
	public static String formatDateForApi(String dateString )
	{
		String formattedMarketTradeDate = null;
		Date sdc = null;
		
		if(dateString != null && !dateString.isEmpty())
		{
			SimpleDateFormat sdFormat = new SimpleDateFormat("dd-MM-yyyy");
			
			try
			{
			    sdc = sdFormat.parse(dateString);
			    
				SimpleDateFormat dModifiedFormat = new SimpleDateFormat ("yyyyMMdd");
	            formattedMarketTradeDate = dModifiedFormat.format(sdc).toString();
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			
			return formattedMarketTradeDate;
		}
		
		return null;
	}
	
    /**
     * Parses passDay with dateFormat and shifts it by noOfDays on the day-of-year field, where
     * Calendar carries over month and year ends and a negative count goes back. If parsing fails,
     * the add is skipped and the current time is returned. dateFormat must already be set, as it
     * is in onCreate.
     */
    private Date addDays ( int noOfDays, String passDay )
    {
  	    Calendar cal = Calendar.getInstance();
  	    int numberOfDays = noOfDays;
  	    int activeField = Calendar.DAY_OF_YEAR;
  	     
  	    try 
  	    {
  		    cal.setTime(dateFormat.parse(passDay));
  		    cal.add(activeField, numberOfDays);
  	    } 
  	    catch (ParseException e) 
  	    {
  		    e.printStackTrace();
  	    }
  	     
  		return cal.getTime();
    }
    
	/**
	 * Counts the search as user activity by restarting the idle timer; it does not touch any
	 * dialog.
	 */
	private void dismissLoading() 
	{        	
		if (idleTimer != null)
		{
			if(!idleDialogShowing)  //Only reset timer if idle timeout dialog is NOT currently showing
				idleTimer.resetTimeout();
		}
	}
	
    /**
     * Mode 1 edits the from field and mode 2 the to field. The picker opens on the date held in
     * calendar, which is set once in onCreate, not on the field's current text.
     */
    private void showDatePicker( final int mode ) 
    {
		final int day = calendar.get(Calendar.DATE);
		final int month = calendar.get(Calendar.MONTH);
		final int year = calendar.get(Calendar.YEAR);
		DatePickerDialog dPicker = new DatePickerDialog(OrderHistoryDatePickerActivity.this, 0, new DatePickerDialog.OnDateSetListener() 
		{
			@Override
			public void onDateSet( DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) 
			{
				// Picker months are zero-based, hence the +1. Clearing the to date makes the user
				// pick it again against the bounds of the new from date.
				if ( mode == 1 )
				{
					fromDateField.setText(selectedDay + "-" + (selectedMonth+1) + "-" + selectedYear);
					toDateField.setText("");
				}
				else if ( mode == 2 )
					toDateField.setText(selectedDay + "-" + (selectedMonth+1) + "-" + selectedYear);
			}
		}, year, month, day);
		
		if ( mode == 1 )
			dPicker.getDatePicker().setMaxDate(today.getTime());
		
		if ( mode == 2 )
		{
			// Example: with a duration of 30 and a from date 40 days back, from+30 is 10 days ago,
			// which is before today, so it becomes the max. With a from date 10 days back, from+30
			// lies in the future, so today caps the range instead.
			if ( fromDateField.getText().toString().length() > 0 )
			{
				String d = fromDateField.getText().toString();
				 
				try 
				{
				    final long fromDate = dateFormat.parse(d).getTime(); 
				    dPicker.getDatePicker().setMinDate(fromDate);
				    
				    Date dd = addDays(BrokerConfig.tradeOptions.getOrderHistoryDuration(), d);
				    
				    if ( dd.compareTo(today) < 0 )
				    	dPicker.getDatePicker().setMaxDate(dd.getTime());
				    else
				    	dPicker.getDatePicker().setMaxDate(today.getTime());
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
			}
			else
				dPicker.getDatePicker().setMaxDate(today.getTime());
		}
		 
		dPicker.show();
    }
    
    /**
     * A Handler made with no looper binds to the thread that creates the activity, so this code
     * can touch views. The list needs at least three entries: index 2 is a status flag and index 1
     * is the message. Any flag other than "0" closes the menu, stops polling and shuts down
     * workers, then shows the expired dialog unless the activity is already finishing.
     */
    final Handler messageHandler = new Handler() 
    {
        public void handleMessage(Message message) 
        {
        	@SuppressWarnings("unchecked")
			List<String> data = (List<String>)message.obj;
        	if ( data != null && data.size() > 2 )
        	{
	        	String flag = data.get(2);
	        	if ( !flag.equals("0") )
	        	{
	        		if (menuManager.isShowing()) 
	        		{
	        			menuManager.dismiss();
	        		}
	        		
		    		if(statusChecker != null)
		    			statusChecker.stop();
		    		
		    		ReferenceData.shutdownWorkers();
		    		
		    		if(!OrderHistoryDatePickerActivity.this.isFinishing())
		    		{
		    			String errorMesg = data.get(1);
		    			OrderHistoryDatePickerActivity.this.showSessionExpiredDialog(errorMesg);
		    		}
		    		
	        	}
        	}
        	
        }
    };
    
	/**
	 * Called by the polling thread; the list is posted to messageHandler instead of being handled
	 * here, so that UI work happens on the handler's thread.
	 */
	@Override
	public void onResult(List<String> data)
	{

		Message message = messageHandler.obtainMessage();
		message.obj = data;
		messageHandler.sendMessage(message);

	}

	@Override
	public void onLocaleChanged(Locale locale) 
	{
		ReferenceData.debugLog("debug==OrderHistoryDatePickerActivity onLocaleChange listener fired");
		this.recreate();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		// The listener is added only when localization is on; onDestroy removes it in either case.
		if(BrokerConfig.tradeOptions.isEnableLocalization())
		{
			localeManager.addListener(this);
			loadLanguage();
		}

        setContentView(com.valrotia.iTradeCIMB.stock.R.layout.order_history_datepicker);

		titleText.setText(getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.ord_history_module_title));

        iconImage.setImageResource(BrokerConfig.tradeOptions.getOrdBookIconBgImg());
        
        fromDateField = (EditText)findViewById(com.valrotia.iTradeCIMB.stock.R.id.fromDate);
        toDateField = (EditText)findViewById(com.valrotia.iTradeCIMB.stock.R.id.toDate);
        searchButton = (Button)findViewById(com.valrotia.iTradeCIMB.stock.R.id.btnSearch);
        cancelButton = (Button)findViewById(com.valrotia.iTradeCIMB.stock.R.id.btnCancel);
        durationText = (TextView)findViewById(com.valrotia.iTradeCIMB.stock.R.id.txtOrderHistoryDuration);
        
        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        today = new Date();
        // The hints show the default range ending today. With a duration of 30, the from hint is
        // 30 days before today.
        Date s = addDays(BrokerConfig.tradeOptions.getOrderHistoryDuration() * -1, dateFormat.format(today));
        fromDateField.setHint(dateFormat.format(s));
        toDateField.setHint(dateFormat.format(today));

	    fromDateField.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View arg0) 
			{
				showDatePicker(1);	
			}	    	
	    });
	    
	    toDateField.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View arg0) 
			{
				// The to picker's bounds depend on the from date, so the to field is refused until
				// a from date is set.
				if ( fromDateField.getText().length() == 0 )
				{
    		        errorMessage = getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.ord_history_enter_from_date_first);
    		        errorDialogBuilder = createErrorDialog(errorMessage, fromDateField);
    		        errorDialogBuilder.show();	
				}
				else
					showDatePicker(2);
			}	    	
	    });

	    searchButton.setOnClickListener(new View.OnClickListener()
	    {

			@Override
			public void onClick(View arg0) 
			{
				// Both values are converted to yyyyMMdd so that the numeric comparison below
				// follows calendar order; in dd-MM-yyyy form, the last day of one month would
				// compare larger than the first day of the next.
				fromDateValue = formatDateForApi(fromDateField.getText().toString());
	            toDateValue = formatDateForApi(toDateField.getText().toString());
	          
	            if ( fromDateValue == null || fromDateValue.isEmpty() )
	            {
	                errorMessage = getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.ord_history_from_date_required);
	                errorDialogBuilder = createErrorDialog(errorMessage, fromDateField);
	                errorDialogBuilder.show();
	            }
	            else if ( toDateValue == null || toDateValue.isEmpty() )
	            {
                    errorMessage = getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.ord_history_to_date_required);
                    errorDialogBuilder = createErrorDialog(errorMessage, toDateField);
                    errorDialogBuilder.show();
	            }
	            else if ( Long.parseLong(fromDateValue) > Long.parseLong(toDateValue) )
	            {
	                errorMessage = getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.ord_history_date_error_msg);
	                errorDialogBuilder = createErrorDialog(errorMessage, toDateField);
	            	errorDialogBuilder.show();
	            }
	            else
	            {
	    			dismissLoading();
	    			
                	// The result is formatted again from the fields; the outcome matches the
                	// values checked above.
                	Intent intent = new Intent();   
				    intent.putExtra("DATE_FROM", formatDateForApi(fromDateField.getText().toString()));
	                intent.putExtra("DATE_TO", formatDateForApi(toDateField.getText().toString()));
                	setResult(RESULT_OK, intent);
	                finish();
	            }
	            
			}	    	
	    });
	    
		// Cancel also reports RESULT_OK, so the caller tells it apart from a search only by the
		// empty date strings.
		cancelButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View arg0) 
			{
            	Intent intent = new Intent();   
			    intent.putExtra("DATE_FROM", "");
                intent.putExtra("DATE_TO", "");
            	setResult(RESULT_OK, intent);
                finish();
			}	    	
	    });
				
		durationText.setText(getResources().getString(com.valrotia.iTradeCIMB.stock.R.string.ord_history_note) + " " + BrokerConfig.tradeOptions.getOrderHistoryDuration());
		
		// Only the reference is taken here; the thread is pointed at this activity in onResume.
		statusChecker = ((StockApplication)getApplication()).getRefreshThread();
    }

    @Override
    protected void onDestroy() 
    {        	
    	super.onDestroy();
    	
    	if(localeManager != null)
    		localeManager.removeListener(this);
    }

	@Override
	protected void onResume()
	{		
		super.onResume();
		
		if (idleTimer != null)
		{
			if (idleTimer.isPaused())
				idleTimer.unpause(false);
		}
		
		// The listener is switched to this activity only when the thread is paused; a running
		// thread keeps its current listener.
		if(statusChecker != null)
		{
			if(statusChecker.isPaused())
			{
				statusChecker.setListener(this);
				statusChecker.resume();
			}
		}

	}
}
