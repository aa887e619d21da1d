/*
 * Describes one board-lot type by its code, with English and Chinese names, and picks the name to
 * show from the locale and the localization option.
 */
package com.valrotia.android.stock.model;

import com.valrotia.android.stock.BrokerConfig;

import java.util.List;
import java.util.Locale;

public class LotType {
	
	private String code;
	private String name;
	private String chineseName;
	
	public static LotType findByCode(List<LotType> boardLots, String code) {
		
		// Linear search that returns the first lot whose code equals the given one. With no match
		// it falls back to the first element, so an empty list throws IndexOutOfBoundsException,
		// and a lot with a null code throws NullPointerException.
		for(LotType sic : boardLots){
			
			if (sic.getCode().equals(code)){
				
				return sic;
				
			}
				
		}
		
		return boardLots.get(0);
		
	}

	public String getCode() {
		return this.code;
	}
	
	public String getName() {
		return this.name;
	}
		
	public String getLocalizedName(Locale locale) {
		
		// The comparison is by value, so an equal but separate Locale instance also gets the
		// Chinese name.
		if (Locale.SIMPLIFIED_CHINESE.equals(locale) 
				&& BrokerConfig.tradeOptions.isEnableLocalization()) {
			// chineseName is null unless setChineseName was called, as for lots built by the
			// three-argument constructor.
			return this.chineseName;
		} else {
			return this.name;
		}
		
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;
	}
	
	public void setDescription(String string) {
	}

	public LotType() {
		
	}
	
	public LotType(String key, String value, String description) {
	
		this.code = key;
		this.name = value;
		
	}
}
