/*
 * Shows research, market news and other news categories as lists and opens
 * ElasticNewsSearchActivity with the chosen category or with search criteria entered in a dialog.
 * When the application holds no cached categories, LoadCategoriesTask fetches and parses them in
 * the background before the lists are built. Otherwise the lists are built straight away in
 * onCreate. The search dialog's listeners write the selected source, category and date range into
 * fields that performSearch reads on submit. Results from the shared refresh thread reach the
 * handler, and a non-zero status there stops the data threads and shows a session dialog; the
 * thread is paused in onPause and resumed in onResume.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.NewsCategoryAdapter;
import com.valrotia.android.stock.model.StockCategory;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives polling results through OnResultListener and locale changes through LocaleListener; the
 * locale listener is registered in onCreate only when localization is enabled.
 */
public class ElasticNewsActivity extends CustomWindow implements PollingThread.OnResultListener, LocaleManager.LocaleListener {

	private PollingThread newsStream;
	private ProgressDialog progressDialog;
	private Spinner newsSourceSpinner;
	private Spinner categorySpinner;
	private EditText keywordEdit;
	private CheckBox headlineCheck;
	private CheckBox articleCheck;
	private RadioGroup durationGroup;
	private ArrayList<StockCategory> newsSources;
	/**
	 * These four values are written by the dialog's spinner and radio listeners and sent as search
	 * extras by performSearch, so they hold whatever was last selected.
	 */
	private String selectedSourceId;
	private String selectedCategoryId;
	private String fromDate;
	private String toDate;


	private ListView researchCategoryList;
	private ListView newsCategoryList;
	private ListView otherCategoryList;

	/**
	 * Click listeners index these lists by the clicked position, so each list must be the one its
	 * adapter was built from.
	 */
	private ArrayList<StockCategory> researchCategories = new ArrayList<StockCategory>();
	private ArrayList<StockCategory> newsCategories = new ArrayList<StockCategory>();
	private ArrayList<StockCategory> otherCategories = new ArrayList<StockCategory>();

	private TextView noteView;
	private LinearLayout otherCategoriesLayout;
	private StockApplication stockApp;
	private Button searchButton, submitSearchButton, cancelButton;
	private String keyword;
	// "3" = headline and article, "2" = headline only, "1" = article only
	private String targetMode = "3";

	/**
	 * Shared with LoadCategoriesTask, which increments it on a retry and sets it back to zero
	 * after each fetch.
	 */
	private int retryCount = 0;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		if(BrokerConfig.tradeOptions.isEnableLocalization()) {
			// Removed again in onDestroy so the locale manager does not keep calling this activity
			// after it is gone.
			localeManager.addListener(this);
			loadLanguage();
		}


		iconImage.setImageResource(R.drawable.menuicon_news);
		if (BrokerConfig.tradeOptions.isChangeNewsTitleToResearch())
			titleText.setText(getResources().getString(R.string.research_module_title));
		else
			titleText.setText(getResources().getString(R.string.news_module_title));


		setContentView(R.layout.activity_elastic_news);
		
		progressDialog = new ProgressDialog(this);

		researchCategoryList = (ListView) findViewById(R.id.lv_research_reports_categories);
		newsCategoryList = (ListView) findViewById(R.id.lv_news_categories);
		searchButton  = (Button)findViewById(R.id.btn_popup_search);
		noteView = (TextView)findViewById(R.id.tv_note);

		if(BrokerConfig.tradeOptions.isShowResearchReportNote())
			noteView.setVisibility(View.VISIBLE);
		else
			noteView.setVisibility(View.GONE);

		researchCategories = new ArrayList<StockCategory>();
		newsCategories = new ArrayList<StockCategory>();

		stockApp = (StockApplication) getApplication();
		// A null or empty cache triggers a network load, and setupCategoryLists then runs from
		// onPostExecute; until then the search button has no click listener.
		List<StockCategory> quoteList = stockApp.getQuoteList();

		if (quoteList == null || quoteList.size() == 0) {
			new LoadCategoriesTask().execute();
		} else {
			setupCategoryLists();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (localeManager != null) {
			localeManager.removeListener(this);
		}

	}


	private void setupCategoryLists() {

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchDialog();
			}
		});

		// Research report categories
		researchCategories = StockCategory.filterByCategory(
				BrokerConfig.tradeOptions.getResearchReportSource(), this, false);

		// Market news categories
		newsCategories = StockCategory.filterByCategory(
				BrokerConfig.tradeOptions.getNewsSource(), this, false);

		NewsCategoryAdapter researchAdapter = new NewsCategoryAdapter(
				this, researchCategories, localeManager.getLocale());

		// The research list gets an adapter even when no category matched, unlike the market news
		// list below.
		researchCategoryList.setAdapter(researchAdapter);

		// The market news list gets an adapter only when at least one category matches; with none
		// it stays empty, while its click listener is still installed.
		if(newsCategories.size() >= 1){
			NewsCategoryAdapter newsAdapter = new NewsCategoryAdapter(
					this, newsCategories, localeManager.getLocale());
			newsCategoryList.setAdapter(newsAdapter);
		}


		// Category clicks pass null for keyword, target and dates and false for isSearch, so only
		// source, short name and localized name are sent.
		researchCategoryList.setOnItemClickListener((parent, view, position, id) -> {

			StockCategory category = researchCategories.get(position);
			openSearchResults(category.getCategory(), category.getShortName(), category.getLocalizedName(localeManager.getLocale()), null, null, null, null, false);
		});

		newsCategoryList.setOnItemClickListener((parent, view, position, id) -> {

			StockCategory category = newsCategories.get(position);
			openSearchResults(category.getCategory(), category.getShortName(), category.getLocalizedName(localeManager.getLocale()), null, null, null, null, false);
		});



		otherCategoryList = (ListView) findViewById(R.id.lv_other_categories);
		otherCategoriesLayout = (LinearLayout) findViewById(R.id.ll_others);

		// Setup other category list
		otherCategories = StockCategory.filterByCategory(
				BrokerConfig.tradeOptions.getOthersSource(), this, false);

		// The other-categories section needs at least two entries; with zero or one, both the
		// section and its list are hidden.
		if (otherCategories.size() > 1) {

			NewsCategoryAdapter otherAdapter = new NewsCategoryAdapter(
					this, otherCategories, localeManager.getLocale());
			otherCategoryList.setAdapter(otherAdapter);

			otherCategoryList.setOnItemClickListener((parent, view, position, id) -> {

				StockCategory category = otherCategories.get(position);
				openSearchResults(category.getCategory(), category.getShortName(), category.getLocalizedName(localeManager.getLocale()), null, null, null, null, false);
			});
		} else {
			otherCategoriesLayout.setVisibility(View.GONE);
			otherCategoryList.setVisibility(View.GONE);
		}
	}

	private void showSearchDialog() {

		// A new dialog is built on each click, and the spinner, edit, check and button fields are
		// rebound to its views.
		final Dialog searchDialog = new Dialog(this);

		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.elastic_search_dialog);

		searchDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);

		newsSourceSpinner = (Spinner) searchDialog.findViewById(R.id.spn_search_news_source);
		categorySpinner = (Spinner) searchDialog.findViewById(R.id.spn_search_news_category);
		keywordEdit = (EditText) searchDialog.findViewById(R.id.et_search_keyword);
		headlineCheck = (CheckBox) searchDialog.findViewById(R.id.chk_search_target_headline);
		articleCheck = (CheckBox) searchDialog.findViewById(R.id.chk_search_target_article);
		durationGroup = (RadioGroup) searchDialog.findViewById(R.id.rdgroup_duration);
		cancelButton = (Button) searchDialog.findViewById(R.id.btn_cancel_search);
		submitSearchButton = (Button) searchDialog.findViewById(R.id.btn_search);


		// Sources are reloaded every time the dialog opens; selecting one stores its category as
		// the source id and rebuilds the category spinner.
		newsSources = StockCategory.loadCategories(this, true);
		NewsCategoryAdapter sourceAdapter = new NewsCategoryAdapter(
				this, newsSources, localeManager.getLocale());
		newsSourceSpinner.setAdapter(sourceAdapter);

		newsSourceSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parentView,
											   View selectedItemView, int position, long id) {
						selectedSourceId = newsSources.get(position)
								.getCategory();
						loadCategoriesForSource(position);
					}

					public void onNothingSelected(AdapterView<?> parentView) {

					}
				});

		durationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// toDate is always today, and fromDate is today, 7 days back or 30 days back; for
				// the 7-day button, fromDate is addDays(today, -7) in the same yyyy-MM-dd format.
				String cDate = N2nUtil.getCurrentDate("yyyy-MM-dd");

				toDate = "" + cDate;

				switch(checkedId) {
					case R.id.rd_duration_1day :

						fromDate = "" + cDate;

						break;
					case R.id.rd_duration_7days :

						String sDate = N2nUtil.addDays(cDate, -7);

						fromDate = "" + sDate;

						break;
					case R.id.rd_duration_30days :

						sDate = N2nUtil.addDays(cDate, -30);

						fromDate = "" + sDate;

						break;
				}
			}
		});

		// Selects the one-day range; when this changes the checked button, the listener above
		// fills fromDate and toDate before any submit.
		durationGroup.check(R.id.rd_duration_1day);

		submitSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do search
				performSearch();

				if (searchDialog != null && searchDialog.isShowing()) {
					searchDialog.dismiss();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchDialog != null && searchDialog.isShowing()) {
					searchDialog.dismiss();
				}
			}
		});

		searchDialog.show();
	}

	/**
	 * Source, category and name extras are added only when non-null; keyword, target and date
	 * extras are added only when isSearch is true.
	 */
	private void openSearchResults(String newsSource, String newsCategory, String categoryName, String keyword, String targetMode, String fromDate, String toDate, boolean isSearch) {

		Intent newsSearchIntent = new Intent();
		newsSearchIntent.setClass(this, ElasticNewsSearchActivity.class);

		if(newsSource != null)
			newsSearchIntent.putExtra("NEWS_SOURCE", newsSource);

		if(newsCategory != null)
			newsSearchIntent.putExtra("NEWS_CATEGORY", newsCategory);

		if(categoryName != null)
			newsSearchIntent.putExtra("NEWS_CATEGORY_NAME", categoryName);


		newsSearchIntent.putExtra("NEWS_IS_SEARCH", isSearch);

		if(isSearch) {
			newsSearchIntent.putExtra("NEWS_KEYWORD", keyword);
			newsSearchIntent.putExtra("NEWS_TARGET", targetMode);
			newsSearchIntent.putExtra("NEWS_FROM_DATE", fromDate);
			newsSearchIntent.putExtra("NEWS_TO_DATE", toDate);
		}


		startActivity(newsSearchIntent);

	}

	public void loadCategoriesForSource(int position) {
		// The listener below captures this source's own list, so a category position always maps
		// into the categories shown for the currently selected source.
		final ArrayList<StockCategory> categories = StockCategory
				.filterByCategory(newsSources.get(position).getCategory(),
						this, true);
		NewsCategoryAdapter adapter = new NewsCategoryAdapter(this,
				categories, localeManager.getLocale());
		categorySpinner.setAdapter(adapter);

		categorySpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(
							AdapterView<?> parentView,
							View selectedItemView, int position,
							long id) {
						// The category id sent is the short name, while the source id comes from
						// getCategory.
						selectedCategoryId = categories.get(position)
								.getShortName();
					}

					public void onNothingSelected(
							AdapterView<?> parentView) {

					}
				});
	}

	public void performSearch() {
		keyword = keywordEdit.getText().toString().trim();

		// Both boxes give "3", headline alone gives "2" and article alone gives "1", matching the
		// codes noted on targetMode.
		if (headlineCheck.isChecked() && articleCheck.isChecked()) {
			targetMode = "3";
		} else if (headlineCheck.isChecked()) {
			targetMode = "2";
		} else if (articleCheck.isChecked()) {
			targetMode = "1";
		}

		// Dialog searches send an empty category name, and the source and category ids come from
		// the last spinner selections.
		openSearchResults(selectedSourceId, selectedCategoryId, "", keyword, targetMode, fromDate, toDate, true);
	}

	public void showErrorAndExit(String errorMsg) {

		try{
			// Prompt error dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so OK is the only way out, and it finishes the
			// activity.
			builder.setMessage(errorMsg)
					.setCancelable(false)
					.setPositiveButton(getResources().getString((R.string.dialog_button_ok)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									dialog.dismiss();

									finish();
								}
							});

			AlertDialog errorDialog = builder.create();

			// Showing a dialog for a finishing activity can throw, so the dialog is skipped in
			// that case and any other exception is printed.
			if (!isFinishing()) {
				errorDialog.show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	//region LocaleListener implementation
	@Override
	public void onLocaleChanged(Locale newLocale) {
		ReferenceData.debugLog("debug==ElasticNewsActivity onLocaleChange listener fired");
		// Recreating the activity rebuilds its views and lists so that strings and localized
		// category names follow the new locale.
		recreate();
	}
	//endregion


	//region OnResultListener implementation
	@Override
	public void onResult(List<String> result) {
		// Results are handed to the handler so that handleMessage, not the caller's thread, does
		// the UI work.
		Message msg = handler.obtainMessage();
		msg.obj = result;
		handler.sendMessage(msg);
	}
	//endregion


	//region Handler
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			List<String> resultList = (List<String>) msg.obj;

			// A non-zero status stops the data threads and shows the returned message
			if (resultList != null && resultList.size() > 2 && !(resultList.get(2)).equals("0")) {

				if (newsStream != null)
					newsStream.stop();

				if (LoginActivity.quoteThread != null)
					LoginActivity.quoteThread.stop();

				if(menuManager.isShowing())
					menuManager.dismiss();

				if (!isFinishing())
					showSessionExpiredDialog(resultList.get(1));
			}
		}
	};
	//endregion


	//region LoadCategoriesTask
	private class LoadCategoriesTask extends AsyncTask<Void, Void, Exception> {

		private Exception error = null;
		private String categoryJson;

		@Override
		protected Exception doInBackground(Void... paras) {

			try {

				// A null reply is retried once while retryCount is below BrokerConfig.maxRetries.
				categoryJson = QcHttpConnectUtil.getNewsCategory();

				if (categoryJson == null && retryCount < BrokerConfig.maxRetries) {
					retryCount = retryCount + 1;
					categoryJson = QcHttpConnectUtil.getNewsCategory();
				}

				// Reset retry counter
				retryCount = 0;

				if (categoryJson == null) {
					// A reply still null after the retry becomes an error whose message
					// onPostExecute passes to showErrorAndExit, which ends the activity when OK is
					// pressed.
					throw new Exception("Fail to get news categories. Please try again later.");
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}

			// Null means success, and onPostExecute then parses categoryJson.
			return error;
		}

		@Override
		protected void onPostExecute(Exception e) {

			super.onPostExecute(e);

			if (progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
			}

			if (e != null) {
				showErrorAndExit(e.getMessage());
			} else {
				if (categoryJson != null){

					// The parsed list is cached in the application, so a later onCreate finds it
					// and skips the network load.
					List<StockCategory> quotes = StockFeedParser.parseNewsCategory(categoryJson);

					// Store in application object
					stockApp.setQuoteList(quotes);

					// Setup category list after parsing
					setupCategoryLists();
				}

			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// The loading dialog opened here is closed in onPostExecute on both success and
			// failure.
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			if (progressDialog != null && !isFinishing()) {
				progressDialog.show();
			}
		}
	}
	//endregion


	//region Timer related methods
	@Override
	protected void onResume(){
		super.onResume();

		if (idleTimer != null && idleTimer.isPaused()){
			idleTimer.unpause(false);
		}

		// The refresh thread belongs to the application; this activity attaches itself as listener
		// only when the thread was paused, and then resumes it.
		newsStream = ((StockApplication)getApplication()).getRefreshThread();

		if(newsStream != null){
			if (newsStream.isPaused()){
				newsStream.setListener(this);
				newsStream.resume();
			}

		}
	}

	@Override
	public void onPause(){

		try{
			super.onPause();

			if(newsStream != null){
				// Pausing here stops polling while the activity is in the background; onResume
				// restarts it.
				newsStream.pause();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	//endregion



}
