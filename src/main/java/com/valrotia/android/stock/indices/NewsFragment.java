/*
 * Lists the news categories that have at least one announcement, one table row each, and opens the
 * matching items when a row is tapped. NewsCategoryTask works out a country from the default
 * exchange, mapping "MY" to "KL", and takes that country's raw news response from
 * BrokerConfig.brokerNames or fetches and caches it. It then parses the response into newsItems.
 * onPostExecute flags the categories whose code matches an item title, plus the "-1" entry, and
 * builds the rows. A tap filters newsItems into selectedItems, hands them to
 * StockApplication.setTradeList and starts NewsItemActivity with the category name.
 */
package com.valrotia.android.stock.indices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.activity.NewsItemActivity;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NewsFragment extends androidx.fragment.app.Fragment implements LocaleManager.LocaleListener{	
		
	private LocaleManager dataHub;
	/**
	 * Set on each tap from the row id, which is the category's index in ReferenceData.categories.
	 */
	private int selectedCategory;
	private TableLayout categoryTable;
	private ProgressDialog progressDialog;
	private String responseJson;
	/**
	 * Null until a response is parsed; a failed later load keeps the earlier list.
	 */
	private List<Announcement> newsItems = null;
	/**
	 * The same list object is cleared and refilled on every tap and handed to the application each
	 * time.
	 */
	private List<Announcement> selectedItems = new ArrayList<Announcement>();	


	
	// Sets up the category table for the created view and starts loading it
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			
			progressDialog = new ProgressDialog(getActivity());
			categoryTable = (TableLayout) view.findViewById(R.id.categoryTable);
	  	
		  loadCategories();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);			
	}

	// Registers for locale changes and inflates the fragment layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dataHub = LocaleManager.getInstance();
		dataHub.addListener(NewsFragment.this);		
		
		return inflater.inflate(R.layout.news_fragment, container,	false);
	}	
	
	// Unregisters from locale changes
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (dataHub != null) {
			dataHub.removeListener(NewsFragment.this);
		}
	}

	private void loadCategories() {	
    	// Loads only when there is no idle timer or it has not timed out.
    	if (CustomWindow.idleTimer == null || (CustomWindow.idleTimer!= null && !CustomWindow.idleTimer.isTimedOut())) {          	    
        	new NewsCategoryTask().execute();
    	}
	}	
  
	/**
	 * Class responsible for connecting to backend, retrieving news listing
	 */
    private class NewsCategoryTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			
			try {
				String country;
				
				if (BrokerConfig.defaultExchange.equalsIgnoreCase("MY")) {
					country = "KL";
				} else {
					country = BrokerConfig.defaultExchange;
				}				
				
				// A cached response for the country skips the network call entirely.
				if (BrokerConfig.brokerNames != null && BrokerConfig.brokerNames.get(country) != null) {				
					responseJson = BrokerConfig.brokerNames.get(country);	
				} else {					
					responseJson = QcHttpConnectUtil.getNewsAll(country);						
					Map<String, String> countryResponse = new HashMap<String, String>();
					countryResponse.put(country, responseJson);
					// Replaces the whole cache map, so only the most recently fetched country
					// stays cached.
					BrokerConfig.brokerNames = countryResponse;					
				}
				
				if (responseJson!= null) {
					newsItems = StockFeedParser.parseMarketRecords(responseJson);	
				}				
				
				if(responseJson == null) {	
					return null;
				}
			} catch (Exception ex) {
				// A failure is only logged, and the table is still rebuilt from whatever newsItems
				// holds.
				Log.v("NEWS", "error", ex);
			}
			return null;			
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {	
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}				
					// Clears earlier rows so that a repeated load does not duplicate them.
					categoryTable.removeAllViews();
					
					// Marks which categories have at least one news item
					boolean[] categoryIndexes = new boolean[ReferenceData.getNumericCodes().size()];           
			        
			        Set<String> mapEntries = ReferenceData.getNumericCodes().keySet();
			        
			        for (String key: mapEntries) { 
			        	
                        if(ReferenceData.getNumericCodes().get(key) == null) 
                            continue;

			        	// Code values must lie below the map size, and categories.length must not
			        	// exceed it. Otherwise an index exception stops the build at the catch,
			        	// and only the rows added so far remain.
			        	int sNum = ReferenceData.getNumericCodes().get(key);
						
			        	// The "-1" entry is always flagged, so its row appears even with no news.
			        	if (key.equals("-1")) {
			        		categoryIndexes[sNum] = true;
			        	} else {                            
			        		// Flags a category when any item's title equals its key. For example,
			        		// key "A" mapped to 3 and an item titled "A" set index 3.
			        		if(newsItems != null) {
			        			for(Announcement item : newsItems) {
			        				if (item.getTitle() != null) {
			        					if (key.equals(item.getTitle())){
			        						categoryIndexes[sNum] = true;
			        						break;
			        					}
			        				}
			        			}
			        		}
			        	}
			        }

                    // Rows follow the order of ReferenceData.categories, and only flagged indexes
                    // get a row.
                    for(int i=0; i < ReferenceData.categories.length; i++){
                            if(categoryIndexes[i]) {

                            String categoryName = ReferenceData.categories[i];
							TableRow categoryRow = new TableRow(getActivity());
	
							// The row id stores the category index, which the click handler reads
							// back.
							categoryRow.setId(i);																
							categoryRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							categoryRow.setWeightSum(1);	
							categoryRow.setBackgroundColor(getResources().getColor(R.color.brokerLinkColor));
	
							LayoutInflater inflator = getActivity().getLayoutInflater(); 
	
							View newView = inflator.inflate(R.layout.search_row, null);
	 
							TextView nameLabel = (TextView) newView.findViewById(R.id.nameLabel);	
							nameLabel.setText(categoryName);				                  
										  
							TextView brokerCodeLabel = (TextView) newView.findViewById(R.id.codeLabel);
							// The code column is blanked because category rows have only a name.
							brokerCodeLabel.setText("");
							LinearLayout rowlayout = (LinearLayout) newView.findViewById(R.id.rowLayout);
	
							
							categoryRow.addView(newView);
	
							categoryRow.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing){				    			
							    		CustomWindow.idleTimer.resetTimeout();
							    	}
						    	
									// Emptying the shared list first keeps items from an earlier
									// tap out of this selection.
									if (selectedItems.size() != 0){
										selectedItems.clear();
									}
									
									Intent i = new Intent();
								    selectedCategory = (int)categoryRow.getId();
								    String selectedCategoryName = ReferenceData.categories[selectedCategory];
								    i.putExtra("CATEGORY_NAME", selectedCategoryName); 	
								    
								    // An empty list keeps the filter loop below from failing when
								    // nothing was parsed.
								    if (newsItems == null) {
								    	newsItems = new ArrayList<Announcement>();								    	
								    }
								    
								    for(Announcement item : newsItems) {
								    	// Tapping the "-1" category takes every item; any other
								    	// category takes the items whose title maps to its index.
								    	// For example, with titles mapping to 2, 5 and 2, tapping
								    	// category 2 selects the first and third items.
								    	if (ReferenceData.getNumericCodes().get("-1") != selectedCategory)  {
								    		if (ReferenceData.getNumericCodes().get(item.getTitle()) != null) {
								    			if(ReferenceData.getNumericCodes().get(item.getTitle()) == selectedCategory) {
								    				selectedItems.add(item);			      				
								    			}
								    		}
									    } else {
									    	selectedItems.add(item);
									    }
								    }
								    
								    List<Announcement> sortedAnnouncementList = selectedItems;
								    
								    ((StockApplication)getActivity().getApplication()).setTradeList(sortedAnnouncementList);
		 						 	
								    i.setClass(getActivity(), NewsItemActivity.class);
									startActivity(i);	
				                }
							});
	
							categoryTable.addView((View )categoryRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
							
					  }
					}
			} catch (Exception ex) {
				ex.printStackTrace();
			}				
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try { 				 
				// Shows the dialog only if it is not already showing and the activity is not
				// finishing.
				if(progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
					
					if (!getActivity().isFinishing())
						progressDialog.show();
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
    }

	@Override
	public void onLocaleChanged(Locale locale) {
	}	
	
}
