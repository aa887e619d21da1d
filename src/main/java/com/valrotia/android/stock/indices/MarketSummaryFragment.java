/*
 * Shows a market summary for one symbol, which defaults to "020000000.KL", in a four-page
 * ViewPager: a blank page, a line-chart image, a pie chart of market counts, and a second blank
 * page. Swiping onto either blank page bounces back to the chart beside it. onResume starts
 * MarketDetailsTask, which fetches and parses the counts into marketStats and only then installs
 * the pager adapter. Instantiating page 1 starts LineChartTask, which fetches an image URL and
 * passes it to ChartImageTask to download the bitmap. Tilting the device while on the line-chart
 * page opens ChartActivity.
 */
package com.valrotia.android.stock.indices;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ConnectivityReceiver;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.activity.ChartActivity;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.PieSlice;
import com.valrotia.android.stock.custom.PieView;
import com.valrotia.android.stock.model.AlertSetting;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MarketSummaryFragment extends androidx.fragment.app.Fragment implements LocaleManager.LocaleListener{	
	private String symbolCode;
	private String exchangeCode;
	/**
	 * Holds the last page the adapter instantiated, which can be a neighbour of the visible page
	 * rather than the page itself.
	 */
	private int currentPage;		
    private TextView noChartView;
    private Map<String, Object> requestParams;
    private ImageView chartImageView;
    
    private ProgressDialog progressDialog;
    
    private AnimationDrawable loadingAnimation;
    
    private ImageView dot1, dot2;
  
	private LocaleManager dataHub;
	/**
	 * Shared by LineChartTask and MarketDetailsTask as their retry counter; each task resets it to
	 * 0 when its loop ends.
	 */
	private int retryCount = 0;	
	/**
	 * Parsed in MarketDetailsTask's background step and read by the pie page; stays null until a
	 * fetch succeeds.
	 */
	private AlertSetting marketStats;	
	private ImageView rotateImage;	
	private AlertDialog alertDialog;

	private View emptyView1 = null;
	private View lineChartView = null;	
	private View pieChartView = null;	
	private View emptyView2 = null;	
	/**
	 * List index equals pager position: 0 blank, 1 line chart, 2 pie chart, 3 blank.
	 */
	private List<View> chartViews;
	private ViewPager viewPager;
	private MarketPagerAdapter pagerAdapter;	
	/**
	 * Keeps one sideways tilt from launching ChartActivity again on every sensor update; it is
	 * cleared once the angle leaves the sideways range.
	 */
	private boolean chartLaunched = false;
	private OrientationEventListener orientationListener;
	
	// Sets up the pager pages, the page dots and the error dialog for the created view
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		dot1 = (ImageView)view.findViewById(R.id.marketSummaryDot1);
		dot2 = (ImageView)view.findViewById(R.id.marketSummaryDot2);		
	
		rotateImage = (ImageView)view.findViewById(R.id.imgRotate);
		// Starts visible because page 1, the line chart, is the first page shown.
		rotateImage.setVisibility(View.VISIBLE);
		
		chartViews = new ArrayList<View>();
		 		
		// Inflated with no parent so the pager adapter can add and remove these views itself.
		emptyView1 = (View)getLayoutInflater().inflate(R.layout.empty_view, null);
		lineChartView = (View)getLayoutInflater().inflate(R.layout.market_line_chart, null);		
		pieChartView = (View)getLayoutInflater().inflate(R.layout.market_pie_chart, null);
		emptyView2 = (View)getLayoutInflater().inflate(R.layout.empty_view, null);
		
		chartViews.add(emptyView1);
		chartViews.add(lineChartView);
		chartViews.add(pieChartView);
		chartViews.add(emptyView2);
		
		viewPager = (ViewPager) view.findViewById(R.id.mypager);	
		
		  // Built once and reused by LineChartTask to show fetch errors; that task replaces the OK
		  // button before each show.
		  alertDialog = new AlertDialog.Builder(getActivity())
		  .setPositiveButton(getResources().getString(R.string.dialog_button_ok),
		    new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			})
			.create();		
		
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
		// The listener is added here and removed only in onDestroy, and onLocaleChanged does
		// nothing.
		dataHub.addListener(MarketSummaryFragment.this);
		
		return inflater.inflate(R.layout.market_summary_fragment, container,	false);
	}	
	
	// Stops the rotation listener; onResume builds a new one
	@Override
	public void onPause() {
		super.onPause();
		// Null until the first onResume creates it.
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}
	
	// Unregisters from locale changes
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (dataHub != null) {
			dataHub.removeListener(MarketSummaryFragment.this);
		}
	}
	
	
	private void loadChart(View view) {
		// Must be set before the task starts, because LineChartTask.onPreExecute draws the loading
		// animation into this view.
		chartImageView = (ImageView) view.findViewById(R.id.chartImageView);	
		WebView mktSummaryWebView = (WebView) view.findViewById(R.id.mktSummaryWebView);	
	
        // Replaces the field on each call, so each fetch sends only the current symbol code.
        requestParams = new HashMap<String, Object>();
        requestParams.put("SYMBOL_CODE", symbolCode);

        // Hides a "no chart" message left by an earlier failed load before trying again.
        if(noChartView.isShown())
        	noChartView.setVisibility(View.GONE);

        new LineChartTask().execute(requestParams);        	
	}
	
	/**
	 * Converts the counts to percentages of getStep. For example, step 200, quantity 50, price2 30
	 * and upperLimit 20 give up 25, down 15 and unchanged 10, leaving untraded at 50. A zero total
	 * gives NaN or infinite slices through float division rather than an exception. A null
	 * marketStats throws, and the catch below leaves the page unfilled.
	 */
	private void loadPieChart(View view, AlertSetting marketStats) {
		try {
			int totalStats = marketStats.getStep();
			// Casting to float before dividing keeps the fraction; integer division would give 0
			// for every count below the total.
			float up = (float)marketStats.getQuantity() / (float)totalStats  * 100;
			float down = (float)marketStats.getPrice2() / (float)totalStats * 100;		
			float unchanged = (float)marketStats.getUpperLimit() / (float)totalStats  * 100;
			// Untraded is the remainder to 100%, not getLowerLimit, although the untraded label
			// below shows getLowerLimit.
			float untraded = 100 - (up+down+unchanged);
						
			ReferenceData.debugLog("PieValues(%): " + up + "," + down +","+ unchanged+ ","+ untraded);
					
			PieView pieView = (PieView)view.findViewById(R.id.pie_view);
			ArrayList<PieSlice> data = new ArrayList<PieSlice>();
			 
			PieSlice upSlice = new PieSlice(up, getResources().getColor(R.color.UpStatus_BgColor));
			PieSlice downSlice = new PieSlice(down, getResources().getColor(R.color.DownStatus_BgColor));
			PieSlice unchangedSlice = new PieSlice(unchanged, getResources().getColor(R.color.market_summary_unchanged));
			PieSlice untradedSlice = new PieSlice(untraded, getResources().getColor(R.color.market_summary_untraded));
			
			data.add(upSlice);
			data.add(downSlice);		
			data.add(unchangedSlice);
			data.add(untradedSlice);
			
			pieView.setAnimated(false);
			pieView.setData(data);
	
			TextView upLabel = (TextView)view.findViewById(R.id.upLabel);
			upLabel.setText(String.valueOf(marketStats.getQuantity()));
			TextView downLabel = (TextView)view.findViewById(R.id.downLabel);
			downLabel.setText(String.valueOf(marketStats.getPrice2()));
			
			TextView unchangedLabel = (TextView)view.findViewById(R.id.unchangedLabel);
			unchangedLabel.setText(String.valueOf(marketStats.getUpperLimit()));
			
			TextView untradedLabel = (TextView)view.findViewById(R.id.untradedLabel);
			untradedLabel.setText(String.valueOf(marketStats.getLowerLimit()));
		} catch(Exception ex){ ex.printStackTrace(); }
	
	}
	
	private class MarketPagerAdapter extends PagerAdapter {				
		
		// Fixed page count: two edge pages around the line and pie charts
		@Override
		public int getCount() {
			// Positions must match the four entries in chartViews.
			return 4;
		}
	
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(chartViews.get(arg1));		
		}
	
	
		/**
		 * The view is added at index 0, and the chart is loaded each time page 1 is instantiated.
		 * Paging far enough away and back therefore fetches the line chart again.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(chartViews.get(arg1), 0);
			
			if (arg1 == 1) {
				// Assigned before loadChart, because loadChart and ChartImageTask read
				// noChartView.
				noChartView = (TextView) chartViews.get(arg1).findViewById(R.id.noChartFoundView);	
				loadChart(chartViews.get(arg1));					
			} else if (arg1 == 2) {
				loadPieChart(chartViews.get(arg1), marketStats);
			}			
			currentPage = arg1;			
			
			return chartViews.get(arg1);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page view is its own key, because instantiateItem returns the view.
			return arg0 == ((View) arg1);
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}		
	
	}	


	// Prepares the rotation listener and loads the market details
	@Override
	public void onResume() {	
		super.onResume();
		
		// Falls back to the default symbol when none has been set.
		if (symbolCode == null) symbolCode = "020000000.KL";		
		
		// Opens the full chart when the device is turned sideways
		orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI) {
				 public void onOrientationChanged(int orientation) {	
						 // Angles strictly between 70 and 290 count as sideways. For example, 90
						 // launches the chart once, and 0 or 350 re-arms the launch. An unknown
						 // angle of -1 also falls to the else branch.
						 if (orientation > 70 && orientation < 290) {		        
							 if (!chartLaunched) {
								 chartLaunched = true;
								 ConnectivityReceiver.enabled = false;
								 
								 Intent myIntent = new Intent();
								 myIntent.putExtra("CHART_DURATION", 999);
								 myIntent.putExtra("SYMBOL_CODE", symbolCode);
								 myIntent.setClass(getActivity(), ChartActivity.class);
								 startActivity(myIntent);
							 }	
						 } else {
							 chartLaunched = false;
						 }
				     }
		};
		// Created disabled; onPageSelected enables it only while page 1 is selected.
		orientationListener.disable();
		
		progressDialog = new ProgressDialog(getActivity());
	
    	// Fetches only when there is no idle timer or it has not timed out, so an idle session
    	// leaves the pager as it was.
    	if (CustomWindow.idleTimer == null || (CustomWindow.idleTimer!= null && !CustomWindow.idleTimer.isTimedOut())) {  		 	 
    		new MarketDetailsTask().execute();
    	}
	}
	
	/**
	 * Class responsible for connecting to backend, retrieving chart details
	 */
    private class LineChartTask extends AsyncTask<Map<String, Object>, Void, String> {
     	/**
     	 * Set by the background step and read in onPostExecute on the main thread.
     	 */
     	Exception error = null;
    	
     	@Override
		protected String doInBackground(Map<String, Object>... params) {
			String imageUrl = null;
			 try {				 
				// line chart
				imageUrl = QcHttpConnectUtil.getChartImage(params[0], 4);
				
				// Retries while the URL is null. With maxRetries 3, at most four calls are made in
				// total.
				while ((retryCount < BrokerConfig.maxRetries) && (imageUrl == null)) {
					retryCount++;
					imageUrl = QcHttpConnectUtil.getChartImage(params[0], 4);					
				}
				retryCount = 0;
				
				// After all retries fail, the message of this exception is what the error dialog
				// shows.
				if(imageUrl == null)
					throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again.\nThanks.");

			} catch (Exception e) {		
				error = e;
			 	
			}
		 	return imageUrl;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {				 
				// On failure the loading animation stops and the dialog shows. ChartImageTask
				// still runs below with the null result, and that is what shows the "no chart"
				// text.
				if(error != null) { 				
                    loadingAnimation.stop();					
               
					alertDialog.setMessage(error.getMessage());
					alertDialog.setButton(getResources().getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
						@Override
					    public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					 } });

					if (!getActivity().isFinishing())
						alertDialog.show();
						// Cleared whether or not the dialog was shown, so a later run starts
						// without a stale error.
						error = null;
				}
				// Always chained, even on failure.
				new ChartImageTask().execute(result);
			 } catch (Exception e) {		  		 	
				 e.printStackTrace();
			 }
		}		
		
		@Override
		protected void onPreExecute() {	
	         chartImageView.setScaleType(ScaleType.CENTER);	         
	         chartImageView.setImageResource(R.drawable.loading);
	         // Kept in a field so that either this task's error path or ChartImageTask can stop
	         // the animation.
	         loadingAnimation = (AnimationDrawable) chartImageView.getDrawable();
	         loadingAnimation.start();
		     super.onPreExecute();
		}
     }		

     /**
 	 * Class responsible for loading the chart image from the supplied URL.
 	 */
  	class ChartImageTask extends AsyncTask<String, Void, Bitmap> {

 		@Override
 		protected Bitmap doInBackground(String... url) {
 			// Returns null for a null or blank URL, or when loading fails, because the exception
 			// is caught here.
 			Bitmap imageBitmap = null;
 			 
 			 try {		 
 				 if (url[0] != null && (url[0].trim().length() > 0)){			
    				 try {
    					 imageBitmap = QcHttpConnectUtil.loadBitmap(url[0]);
    				 } catch (Exception ex) {
    					 ex.printStackTrace();
    				 }
    			 }
 				
 			 } catch (Exception e) {		  		 	
 				 e.printStackTrace();		 		 
 			 }
 			 return imageBitmap;
 		}
 		
 		@Override
 		protected void onPostExecute(Bitmap result) {
 			super.onPostExecute(result);
 			try {	
         		loadingAnimation.stop();  					         		
			  
         		if (result != null) {			 			 
					// Clears the loading drawable before showing the bitmap; FIT_XY stretches the
					// bitmap to fill the view.
					chartImageView.setImageResource(0);
					chartImageView.setScaleType(ScaleType.FIT_XY);
					chartImageView.setImageBitmap(result);	
		        } else {
		        	// A null bitmap leaves the view empty and shows the "no chart" text found on
		        	// page 1.
		        	chartImageView.setImageResource(0);
		        	noChartView.setVisibility(View.VISIBLE);
				} 	
 			 } catch (Exception e) {		  		 	
 				 e.printStackTrace();
 			 }
 		}		
 		
 		@Override
 		protected void onPreExecute() {	
 		     super.onPreExecute();
 		}
      }

  	/**
     * Class responsible for connecting to backend, retrieving market details
     */
    private class MarketDetailsTask extends AsyncTask<View, Void, String[]> {
    	Exception error = null;
    	
    	@Override
		protected String[] doInBackground(View... params) {
			// This local map holds String values and hides the field of the same name; the
			// line-chart request does not use it.
			Map<String, String> requestParams = new HashMap<String, String>();

			requestParams.put("SYMBOL_CODE", symbolCode);
			exchangeCode = BrokerConfig.defaultExchange;
			
			if (symbolCode.equals("020000000.KL")) {	
				exchangeCode = BrokerConfig.defaultExchange;
			}
			
			requestParams.put("EXCHANGE_CODE", exchangeCode);
			
			String resultStr = null;

			try {	
				resultStr = QcHttpConnectUtil.getImageMarket(requestParams);	
				
				// Same retry pattern as LineChartTask: up to maxRetries extra calls while the
				// result is null.
				while((retryCount < BrokerConfig.maxRetries) && resultStr == null) {
					retryCount++;
					resultStr = QcHttpConnectUtil.getImageMarket(requestParams);									
				}
				retryCount = 0;
				
				if(resultStr == null) {
					throw new Exception("ERROR_1032-Fail To Get Market Details.\nPlease try again.\nThanks.");
				}
			} catch (Exception ex) {
				error = ex;
			}			
			
			if (resultStr != null) {
				// Assigned on the background thread and only read later on the main thread, when
				// the adapter instantiates page 2.
				marketStats = StockFeedParser.parseOrderSummary(resultStr);					
			}
			
			// Always returns null; the result is carried only through marketStats and error.
			return null;
		}		
		
		@Override
		protected void onPreExecute() {
			 try {	
				 progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				 if (!getActivity().isFinishing())
					 progressDialog.show();				 
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		}

		@Override
		protected void onPostExecute(String[] result) {
			 try {				
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					
					// On failure nothing is shown and no new adapter is set, so the pager keeps
					// whatever it had.
					if(error != null) {					
						error = null;
					} else {   						

						// Each successful load installs a fresh adapter. That rebuilds the pages,
						// so the line chart is fetched again and the pie chart is drawn from the
						// new stats.
						pagerAdapter = new MarketPagerAdapter();
						viewPager.setAdapter(pagerAdapter);
							        			
						viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {			
						    	// Any page change counts as user activity unless the idle dialog
						    	// is already up.
						    	if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing){				    			
						    		CustomWindow.idleTimer.resetTimeout();
						    	}
						    	
				            	switch (position) {
				              		case 0: 
				              		  	// Edge page: bounce back to the line chart
				              		  	viewPager.setCurrentItem(position + 1);
				              		  	orientationListener.disable();
										break;
									case 1:
										highlightDot(dot1);
										rotateImage.setVisibility(View.VISIBLE);
										// Tilting opens the full chart only from the line-chart
										// page.
										orientationListener.enable();
										break;
									case 2:
										highlightDot(dot2);
										rotateImage.setVisibility(View.GONE);
										orientationListener.disable();
										break;
									case 3:        										
										// Edge page: bounce back to the pie chart
										viewPager.setCurrentItem(position - 1);
										orientationListener.disable();
										break;
								}	
							}
							
							@Override
							public void onPageScrollStateChanged(int arg0) {
							}
							
							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2) {
							}
						});  
						// Called after the listener is attached, so selecting page 1 highlights
						// the first dot and enables tilt detection.
						viewPager.setCurrentItem(1);
			        }	
			 } catch (Exception ex) {
				 ex.printStackTrace();
			 }				
		}	
		

    }
    
	/**
	 * Greys both dots and then whitens the one passed in, so exactly one dot is lit.
	 */
	private void highlightDot(ImageView imageView) {
		  dot1.setImageResource(R.drawable.bottom_bar_grey_dot);
		  dot2.setImageResource(R.drawable.bottom_bar_grey_dot);
		
		  imageView.setImageResource(R.drawable.bottom_bar_white_dot);			
	}

	@Override
	public void onLocaleChanged(Locale locale) {
	}	
	
}
