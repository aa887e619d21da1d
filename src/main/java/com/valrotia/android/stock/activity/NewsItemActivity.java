/*
 * Shows a list of news announcements for a category and reacts to session messages from an
 * application-wide polling thread. onCreate reuses or starts that PollingThread and registers this
 * activity as its listener; results arrive in onResult on the polling thread and are passed
 * through messageHandler to the thread that created the activity. The intent extras pick the list
 * source: "All News" with the archive option set loads through NewsArchiveTask on the next
 * onResume, other categories use the application's trade list, and no extras fetch all news for
 * the default exchange in a background task. onPause and onResume pause and resume the polling
 * thread.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.NewsFetcher;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;

public class NewsItemActivity extends CustomWindow implements PollingThread.OnResultListener, PortfolioThread.PortfolioListener 
{
	private PollingThread streamClient;
	private int retryCount = 0;
	private TextView noResultsLabel;
	private ListView newsListView;
	private AlertDialog alertDialog;
    private List<Announcement> newsItems;
	private String categoryName;
    private boolean displayYesterday = false;
    private ProgressDialog progressDialog = null;
    private boolean showAllNews = false;

    /**
     * Reads a token list from the polling thread; a third token other than "0" ends the session:
     * the menu closes, polling and workers stop, and the second token is shown in a dialog. For
     * example ["x","msg","1"] shows "msg", while ["x","msg","0"] or a two-element list does
     * nothing.
     */
    final Handler messageHandler = new Handler() 
	{
    	@Override
        public void handleMessage(Message newsMessage) 
    	{
    		List<String> tokens = (List<String>) newsMessage.obj;
    			
			if (tokens != null && tokens.size() > 2 && !tokens.get(2).equals("0")) 
  			{
  				if (menuManager.isShowing()) menuManager.dismiss();
					
  				if (streamClient != null) streamClient.stop();
  				ReferenceData.shutdownWorkers();
				
  				if (!isFinishing()) showSessionExpiredDialog(tokens.get(1));
  			}
        }
	};
	            
	/**
	 * Runs on the polling thread, so the list is handed to messageHandler and all UI work happens
	 * on the handler's thread.
	 */
	@Override
	public void onResult(List<String> message) 
	{
		Message newsMessage = messageHandler.obtainMessage();        
	    newsMessage.obj = message;
	    messageHandler.sendMessage(newsMessage);
	}
	
	@Override
	public void onPortfolio(List<StockQuote> quoteItems) 
	{
	}  	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.news_items);
			
 			// Get an existing refresh thread or create it if it doesn't exist yet
			streamClient = ((StockApplication)getApplication()).getRefreshThread();        

 			// During logout no new polling thread is started and the activity closes.
 			if (streamClient == null) 
 			{
 				if (BrokerConfig.loggingOut) finish();
 				else
 				{
 					streamClient = new PollingThread(prefs.getString("USER_NAME", ""), 
 	        									 	 prefs.getString("ATP_USER_PARAM", ""));
        		
 					// With AES encryption, the key is given to the thread before start() so the
 					// first requests can use it.
 					if (BrokerConfig.tradeOptions.isAesEncryption())
 						streamClient.setUserParamBytes(BrokerConfig.encryptionKey);
 				
 					// Registering the thread with the application lets later screens reuse it
 					// instead of starting another.
 					streamClient.start();
 					((StockApplication)getApplication()).setRefreshThread(streamClient);
 				}
 			}	
			streamClient.setListener(this);
			
	        // Built once and reused by the fetch task's error path, which replaces the message and
	        // the OK button before showing it.
	        alertDialog = new AlertDialog.Builder(this)
    			  .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) 
				  {
					  try 
					  { 
						  dialog.dismiss();
				      } 
					  catch (Exception e) 
					  { 
					      e.printStackTrace(); 
					  }
				  }
    		  }).create();   	
	        
  	        noResultsLabel = (TextView) findViewById(R.id.noResultsFoundView);
  	        progressDialog = new ProgressDialog(this);
  	        
  	        Bundle extras = getIntent().getExtras();
  	        if (extras != null)
  	        {
  	        	categoryName = extras.getString("CATEGORY_NAME");
				// "All News" uses the archive only when the option is enabled; otherwise the list
				// is the application's trade list itself, and the empty label shows when it is
				// null or empty.
				if (categoryName.equalsIgnoreCase("All News") && BrokerConfig.tradeOptions.isShowAllNews())
				{
					showAllNews = true;
				}
				else
				{
					newsItems = ((StockApplication)getApplication()).getTradeList();
					noResultsLabel.setVisibility(newsItems == null || newsItems.size() == 0 ? View.VISIBLE : View.GONE);
				}
  	        }
  		    else
  		    {
  		    	categoryName = "News Anouncements";
 
				// The task returns null on success and the caught exception on failure;
				// fetchedItems carries the parsed list from the background thread to
				// onPostExecute.
				new AsyncTask<Void, Void, Exception>()
				{
					private List<Announcement> fetchedItems;

					@Override
					protected Exception doInBackground(Void... params)
					{
				try 
				{
					String source = QcHttpConnectUtil.getNewsAll(BrokerConfig.defaultExchange);
					// The first attempt plus up to maxRetries more. For example, maxRetries 3
					// gives at most 4 calls. The network requests run off the main thread.
					while (retryCount < BrokerConfig.maxRetries && source == null) 
					{
						source = QcHttpConnectUtil.getNewsAll(BrokerConfig.defaultExchange); 
						retryCount++;
					}
					// retryCount is an activity field, so it is reset for any later fetch.
					retryCount = 0;
						
					// A null source after every attempt becomes an exception whose message is
					// shown in the alert dialog.
					if (source == null) throw new Exception("ERROR_1031-Fail To Get News.\nPlease try again.\nThanks.");
					fetchedItems = StockFeedParser.parseMarketRecords(source);
					return null;
				} 
				catch (Exception e) 
				{
					return e;
				}
					}

					@Override
					protected void onPostExecute(Exception e)
					{
						if (e == null)
						{
							// If the task finishes before onResume looks up the list view,
							// onResume builds its adapter from newsItems instead; the click
							// listener set there reads the field, so it sees this list either way.
							newsItems = fetchedItems;
							if (newsListView != null) newsListView.setAdapter(new NewsAdapter(NewsItemActivity.this, newsItems));
							return;
						}
					Log.v("NEWS", "error", e);
						
					alertDialog.setMessage(e.getMessage());
					alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),	
										  new DialogInterface.OnClickListener() {
			    	  @Override
			    	  public void onClick(DialogInterface dialog, int which) 
			    	  {
			   			  try 
			   			  { 
			   				  dialog.dismiss();
			    		  } 
			   			  catch (Exception e) 
			   			  { 
			    			  e.printStackTrace(); 
			    		  } 
			    	  }
				  	});
						
					// Skipped while the activity is finishing, so no dialog is attached to a
					// closing window.
					if (!isFinishing()) alertDialog.show();
					}
				}.execute();
			}
			// Any exception earlier in onCreate skips the title and icon setup, because the catch
			// block only prints the trace.
			titleText.setText(categoryName);	
			iconImage.setImageResource(BrokerConfig.tradeOptions.getNewsIconBgImg());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back resets the idle timer unless its dialog is up, closes an open menu first, and
		// finishes only when no menu is showing; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK )
        {
			if (idleTimer != null && !idleDialogShowing) idleTimer.resetTimeout();
    		if (menuManager.isShowing()) menuManager.dismiss(); 
    		else finish();
    		
			return true;
        }
		else return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() 
	{
		try
		{
			super.onPause();
  			// Polling pauses while the screen is hidden; onResume resumes it only if it is still
  			// paused.
  			if (streamClient != null) streamClient.pause();
		}
		catch (Exception e)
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
  			appContext = this;
  			
  			if (idleTimer != null && idleTimer.isAlive()) idleTimer.pause();
  			if (streamClient != null && streamClient.isPaused()) 
  			{
  				// The listener is set again before resuming so results come to this activity.
  				streamClient.setListener(this);  			
  				streamClient.resume();		
  			}
  			  
  			newsListView = (ListView) findViewById(R.id.newsItemList);
			
			  // The flag is cleared after starting the archive load, so later resumes take the
			  // else branch and rebuild the adapter from the newsItems the task stored.
			  if (showAllNews){
				  NewsArchiveTask newsTask = new NewsArchiveTask();
				  newsTask.execute();
				  showAllNews = false;
			  } else {
				  // newsItems can be null here, for example when the direct fetch failed or has not
				  // finished; the adapter then shows no rows.
				  NewsAdapter adapter = new NewsAdapter(this, newsItems);
				  newsListView.setAdapter(adapter);
				  newsListView.setDivider(null);
				  newsListView.setDividerHeight(0);
				  newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					  @Override
					  public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
						  if (idleTimer != null && !idleDialogShowing) idleTimer.resetTimeout();
						  if (newsItems != null) {
							  // The clicked position indexes newsItems, and the announcement's URL
							  // is sent to NewsActivity as NEWS_ID.
							  Announcement news = (Announcement) newsItems.get(position);
							  Intent intent = new Intent();
							  intent.putExtra("NEWS_ID", news.getUrl());
							  intent.setClass(NewsItemActivity.this, NewsActivity.class);
							  startActivity(intent);
						  }
					  }
				  });
			  }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * getCount reads the activity's current list while getView reads the list given to the
	 * constructor; the two match because every adapter here is built from the current field.
	 */
	private class NewsAdapter extends ArrayAdapter<Announcement> 
	{
		private Activity activity;
		private List<Announcement> newsItems;
		
		public NewsAdapter(Activity activity, List<Announcement> newsItems) 
		{
			super(activity, R.layout.news_update_row, newsItems);
			this.activity = activity;
			this.newsItems = newsItems;
		}
		
		// Counts the activity's current list, not the list this adapter was built with
		@Override
		public int getCount() 
		{
			return NewsItemActivity.this.newsItems == null ? 0 : NewsItemActivity.this.newsItems.size();
		}
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View itemView = convertView;  	

			// A new row is inflated only when there is no recycled view; its TextViews are cached
			// in a ViewHolder tag so reused rows skip the lookups.
			if (itemView == null) 
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				itemView = inflater.inflate(R.layout.news_update_row, null, true);		            	
   		
		        ViewHolder viewHolder = new ViewHolder();
		        viewHolder.titleView = (TextView) itemView.findViewById(R.id.newsTitleLabel);
		        viewHolder.symbolView = (TextView) itemView.findViewById(R.id.newsSymbolLabel);
		        viewHolder.dateView = (TextView) itemView.findViewById(R.id.newsDateLabel);
		        LinearLayout row = (LinearLayout)itemView.findViewById(R.id.newsUpdateLayout);
		        itemView.setTag(viewHolder);
			} 
			
			ViewHolder viewHolder = (ViewHolder)itemView.getTag();
			Announcement newsItem = (Announcement) newsItems.get(position);
			
			String newsTitle = newsItem.getSource();
			// Tags are stripped only when the text contains "</origin>", for example
			// "<origin>Bursa</origin> Results" becomes "Bursa Results".
			if (newsTitle.contains("</origin>")) newsTitle = newsTitle.replaceAll("<[^>]*>", "");
		    viewHolder.titleView.setText(newsTitle);
		    // The symbol line shows the summary and falls back to the id when the summary is null.
		    viewHolder.symbolView.setText(newsItem.getSummary() == null ? newsItem.getId() : newsItem.getSummary());
  	  		
		    if (newsItem.getDate() != null) viewHolder.dateView.setText(StockFormatter.formatDateWithPattern(newsItem.getDate(), "yyyy-MM-dd HH:mm:ss"));
 				
			return itemView;
		}

		private class ViewHolder
		{
			public TextView titleView;
			public TextView symbolView;
			public TextView dateView;
		}
	}
	/**
	 * onPreExecute works out the region and shows the progress dialog, doInBackground fetches the
	 * archive for one day (start and end dates are the same), and onPostExecute fills the list or
	 * retries with yesterday.
	 */
	private class NewsArchiveTask extends AsyncTask<String, Void, String>
	{
		String regionCode;

		@Override
		protected String doInBackground(String... params) {
			ReferenceData.debugLog("GetArchiveNews: isDisplayYesterday="+displayYesterday );
			String date;
			// displayYesterday starts false, so the first load asks for today's date.
			if (!displayYesterday){
				date = NewsFetcher.getTodayDate();
			} else {
				date = NewsFetcher.getYesterdayDate();
			}
			String news = NewsFetcher.fetchArchiveNews("", regionCode, date, date);
			return news;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A null or empty response keeps any list already shown and shows the empty label only
			// when there is none.
			if (result != null && result.length() > 0){
				newsItems = NewsFetcher.parseNewsItems(result);
				if (newsItems.size() > 0){
					NewsAdapter adapter = new NewsAdapter(NewsItemActivity.this, newsItems);
					newsListView.setAdapter(adapter);
					newsListView.setDivider(null);
					newsListView.setDividerHeight(0);
					newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
							Announcement news = (Announcement) newsItems.get(position);
							Intent intent = new Intent();
							intent.putExtra("NEWS_ID", news.getUrl());
							intent.setClass(NewsItemActivity.this, NewsActivity.class);
							startActivity(intent);
						}
					});
				} else {
					// Nothing for today: retry once with yesterday's news
					if (!displayYesterday){
						// Setting the flag before the new task starts limits this to one retry; an
						// empty result from yesterday reaches the else branch and shows the empty
						// label.
						displayYesterday = true;
						NewsArchiveTask newTask = new NewsArchiveTask();
						newTask.execute();
					} else {
						noResultsLabel.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				noResultsLabel.setVisibility(newsItems == null || newsItems.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// "MY" is sent as "KL", and a trailing "D" is dropped, for example "ABD" becomes "AB".
			regionCode = BrokerConfig.defaultExchange;
			if (BrokerConfig.defaultExchange.equalsIgnoreCase("MY")){
				regionCode ="KL";
			}
			if (regionCode.endsWith("D")){
				regionCode = regionCode.substring(0, regionCode.length()-1 );
			}
			try {
				// The dialog is shown only if it is not already up and the activity is not
				// finishing; onPostExecute dismisses it, and a retry task shows it again.
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setMessage("Loading..");
					if (!NewsItemActivity.this.isFinishing()) {
						progressDialog.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
