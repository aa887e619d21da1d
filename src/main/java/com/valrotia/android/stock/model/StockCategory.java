/*
 * Models a quote category with English, Chinese and short names and a weight, and builds category
 * lists from the quote list held by StockApplication. filterByCategory returns the quote-list
 * entries of one category, while loadCategories builds one new entry per distinct category. Either
 * can put a synthetic All entry, with an empty category and short name, first. getLocalizedName
 * picks the Chinese or English name from the locale and the localization option.
 */
package com.valrotia.android.stock.model;

import android.app.Activity;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.StockApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StockCategory {
	
	private String englishName;
	private String chineseName;
	private String shortName;
	private String category;
	private float weight;
	
	public static ArrayList<StockCategory> filterByCategory(String categoryParam, final Activity activity, boolean showAll) {

		ArrayList<StockCategory> categoryList = new ArrayList<StockCategory>();
		
		if (showAll) {
			
			StockCategory categoryEntity = new StockCategory();		
			categoryEntity.setShortName("");
			categoryEntity.setEnglishName("All");
			categoryEntity.setCategory("");
			
			categoryList.add(categoryEntity);
			
		}
		
		// The activity's application must be a StockApplication with a non-null quote list, or
		// this throws. Matching ignores case and adds the quote-list objects themselves, not new
		// entries; an entry with a null category throws.
		for (StockCategory tmpSC : ((StockApplication) activity.getApplication()).getQuoteList()) {
			
			if (tmpSC.getCategory().equalsIgnoreCase(categoryParam)) {
				
				categoryList.add(tmpSC);
				
			}
			
		}
		
		if (showAll) {
			
			// Without showAll a single match is kept. With it, one match gives [All, match], which
			// shrinks to [All], while two matches stay as [All, a, b].
			if (categoryList.size() == 2) {
			
				//A single match is dropped, leaving only the "All" entry
				categoryList.remove(1);
			
			}
			
		}

		return categoryList;
		
	}

	/**
	 * 
	 * Builds one entry per distinct category of the quote list
	 * 
	 * @param activity
	 * @param showAll
	 * 
	 * @return
	 */
	public static ArrayList<StockCategory> loadCategories(final Activity activity, boolean showAll) {

		ArrayList<StockCategory> stockCategoryList = new ArrayList<StockCategory>();
		// Categories already taken, in first-seen order; contains is a linear scan of this list.
		ArrayList<String> al = new ArrayList<String>();
		
		if (showAll) {
			
			StockCategory categoryEntity = new StockCategory();		
			categoryEntity.setShortName("");
			categoryEntity.setEnglishName("All");
			categoryEntity.setCategory("");
			
			stockCategoryList.add(categoryEntity);
			
		}
		
		StockApplication stockApplication = (StockApplication) activity.getApplication();
		List<StockCategory> quoteList = stockApplication.getQuoteList(); 
		
		if (quoteList != null) {
			
			for (StockCategory eachSC : quoteList) {
			
				String category = eachSC.getCategory();
				
				//Only the first entry of each category is taken
				if (!al.contains(category)) {
					
					// Example: categories a, b, a produce entries a and b, each taking the short
					// name and weight of its first quote-list entry.
					al.add(category);
					
					StockCategory categoryEntity = new StockCategory();
					
					categoryEntity.setCategory(category);
					categoryEntity.setShortName(eachSC.getShortName());
					categoryEntity.setWeight(eachSC.getWeight());
					// The English name comes from BrokerConfig.newsSourceNames, keyed by the
					// upper-cased category, so a null category throws NullPointerException here.
					categoryEntity.setEnglishName(BrokerConfig.newsSourceNames.get(category.toUpperCase()));
					
					stockCategoryList.add(categoryEntity);

				}

			}
		
		}

		return stockCategoryList;
		
	}
	
	public String getShortName() {
		return this.shortName;
	}

	public String getLocalizedName(Locale locale) {
		
		// Falls back to englishName when chineseName is null, so the All entry, which has no
		// Chinese name, shows All in every locale.
		if (Locale.SIMPLIFIED_CHINESE.equals(locale) 
				&& BrokerConfig.tradeOptions.isEnableLocalization()) {
			
			if (this.chineseName != null) {
				
				return this.chineseName;
				
			}
			
		} 
		
		return this.englishName;

	}
	
	public float getWeight() {
		return this.weight;
	}

	public String getCategory() {
		return this.category;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;		
	}
	
	public void setNote(String note) {
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public void setCategory(String category) {
		this.category = category;
	}

}
