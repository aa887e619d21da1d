/*
 * Pairs a Locale with a language code and display name, and offers static lookups over the shared
 * BrokerConfig.marketList of these entries. Each lookup scans the list from the start and stops at
 * the first match, so an earlier entry wins over a later duplicate. A miss falls back to "en",
 * "English" or null, depending on the method.
 */
package com.valrotia.android.stock.model;

import com.valrotia.android.stock.BrokerConfig;
import java.util.Locale;

public class LanguageEntry {

	private Locale locale;
	private String code;
	private String name;

	/**
	 * The Locale is matched by equals, so an equal instance matches as well as the one in the
	 * list; with no match the result is "en".
	 */
	public static String getCodeForLocale(Locale inLocale) {
		String result = "en";
		for (int i=0; i<BrokerConfig.marketList.size(); i++) {
			LanguageEntry l = BrokerConfig.marketList.get(i);
			// The == test also lets a null inLocale match an entry whose locale is null. The break
			// keeps the first such entry.
			if (l.getLocale() == inLocale || (l.getLocale() != null && l.getLocale().equals(inLocale))) {
				result = l.getCode();
				break;
			}
		}
		return result;
	}

	/**
	 * Codes match ignoring case, so "EN" finds an entry coded "en". A null inCode matches nothing
	 * and gives "English".
	 */
	public static String getNameForCode(String inCode) {
		String result = "English";
		for (int i=0; i<BrokerConfig.marketList.size(); i++) {
			LanguageEntry l = BrokerConfig.marketList.get(i);
			if (l.getCode().equalsIgnoreCase(inCode)) {
				result = l.getName();
				break;
			}
		}
		return result;
	}

	/**
	 * Matches codes the same way as getNameForCode, but a miss returns null rather than a default.
	 */
	public static Locale getLocaleForCode(String inCode) {
		Locale result = null;
		for (int i=0; i<BrokerConfig.marketList.size(); i++) {
			LanguageEntry l = BrokerConfig.marketList.get(i);
			if (l.getCode().equalsIgnoreCase(inCode)) {
				result = l.getLocale();
				break;
			}
		}
		return result;
	}

	/**
	 * Both array methods walk marketList in the same order, so index i of getAllCodes and index i
	 * of getAllNames describe the same entry.
	 */
	public static String[] getAllCodes() {
		String[] result = new String[BrokerConfig.marketList.size()];
		for (int i=0; i<BrokerConfig.marketList.size(); i++) {
			result[i] = BrokerConfig.marketList.get(i).getCode();
		}
		return result;
	}

	public static String[] getAllNames() {
		String[] result = new String[BrokerConfig.marketList.size()];
		for (int i=0; i<BrokerConfig.marketList.size(); i++) {
			result[i] = BrokerConfig.marketList.get(i).getName();
		}
		return result;
	}

	public LanguageEntry() {
	}

	public LanguageEntry(Locale inLocale, String inCode, String inName, int sort) {
		locale = inLocale;
		code = inCode;
		name = inName;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public Locale getLocale() {
		return locale;
	}

}
