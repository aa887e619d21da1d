/*
 * Holds process-wide reference data in static fields and builds fixed lookup tables on demand.
 * Mutable state is shared by every caller through live references: the pending id and name lists,
 * the alias, flag and info maps, the records list and the code groups. reset empties most of it in
 * place, so those references see the cleared state. The table getters build a fresh HashMap on
 * each call, so a caller may change what it receives without affecting anyone else, at the cost of
 * rebuilding the table every time. shutdownWorkers asks the background workers held in other
 * classes to stop.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.model.StockDetail;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferenceData {
    /**
     * Can be replaced through setPendingIds; addPendingId and reset act on whichever list was set
     * last.
     */
    private static List<String> pendingIds = new ArrayList<>();
    private static List<String> pendingNames = new ArrayList<>();
    /**
     * Public and mutable, so any class may change it directly; reset clears it.
     */
    public static Map<String, String> aliases = new HashMap<>();
    public static Map<String, Boolean> flags = new HashMap<>();
    public static Map<String, String> infoMap = new HashMap<>();
    /**
     * Starts null and is never created in this class; reset clears it only once something has
     * assigned it.
     */
    public static List<StockDetail> records;
    /**
     * Null until initCodeGroups runs; each later call replaces it with a new map.
     */
    public static Map<Integer, List<String>> codeGroups;

    /**
     * Holds 23 names, with the catch-all "All News" at index 0 and the rest in a fixed order, so
     * inserting an entry shifts every later index.
     */
    static public final String[] categories = {
            "All News",
            "Special Announcement",
            "Member Circular",
            "Investor Alert Announcement",
            "General Announcement/Listing Circular",
            "Financial Summary",
            "Entitlement",
            "Changes in BoardRoom/Chief Executive Officer",
            "Trading of Rights",
            "Change in Substantial Shareholder's Interest(CI)",
            "Change in Director's Interest",
            "Notice of Person Interest to be Substantial Shareholder(NA)",
            "Notice of Person Ceasing",
            "Bernama Summary Economic News",
            "Bernama General Economic News",
            "Change of Company Secretary",
            "Notice of Shares Buy-Back-Form 28A(NS)",
            "Change of Address(CA)",
            "Change of Registrar(CR)",
            "Notice of Shares Buy Back by a Company-Form 28B",
            "Notice of Shares Buy Back Immdediate Annoucement",
            "Notice of Resale/Cancel of Share",
            "Changes in Audit Commitee"
        };

    /**
     * Keeps the caller's list itself, and later addPendingName calls write into it, so the list
     * must be modifiable.
     */
    public static void setPendingNames(List<String> pendingNames) {
        ReferenceData.pendingNames = pendingNames;
    }

    public static void setPendingIds(List<String> pendingIds) {
        ReferenceData.pendingIds = pendingIds;
    }

    /**
     * Signals each worker and returns without waiting for any of them to finish; each reference is
     * null-checked because any of them may not be set.
     */
    public static void shutdownWorkers() {
        BackgroundTaskThread aTask = LoginActivity.quoteThread;

        if (aTask != null) {
            aTask.requestStop();
        }

        PortfolioThread pThread = LoginActivity.priceThread;

        if (pThread != null) {
            pThread.requestStop();
        }

        PollingThread polling = LoginActivity.pollingThread;

        if (polling != null) {
            polling.stopPolling();
        }

        IdleTimeoutThread iThread = CustomWindow.idleTimer;

        if (iThread != null) {
            iThread.requestStop();
        }
    }

    public static void debugLog(String s) {
        // Prints only in offline mode; otherwise the message is dropped.
        if (BrokerConfig.isOffline) {
            System.out.println(s);
            return;
        }
    }

    static public void putInfo(String key, String value) {
        infoMap.put(key, value);
    }

    static public void addPendingName(String name) {
        pendingNames.add(name);
    }

    static public void addPendingId(String id) {
        pendingIds.add(id);
    }

    static public void reset() {
        // The null checks cover lists and maps that were replaced through the setters or the
        // public fields.
        if (pendingIds != null) {
            pendingIds.clear();
        }

        if (pendingNames != null) {
            pendingNames.clear();
        }

        if (infoMap != null) {
            infoMap.clear();
        }

        if (aliases != null) {
            aliases.clear();
        }

        if (flags != null) {
            flags.clear();
        }

        if (records != null) {
            records.clear();
        }

        // Also zeroes a counter kept in BrokerConfig; codeGroups, stockCodes, headers and
        // categories are left as they are.
        BrokerConfig.counterA = 0;
    }

    static public Map<String, String> getInfo() {
        // Returns the live map, so a reference a caller keeps is also emptied by reset.
        return infoMap;
    }



    static public Map<String, Integer> getSignCodes() {
        // Maps three characters to 0, 1 and 2; an unknown key gives null from get, which throws if
        // unboxed to int.
        Map<String, Integer> signCodes = new HashMap<>();

        signCodes.put("+", 0);
        signCodes.put(",", 1);
        signCodes.put("-", 2);

        return signCodes;
    }

    static public Map<String, String> getCountryInfo(String exchCode) {
        // Rebuilds the whole table on each call, then returns the one entry for exchCode, or null
        // for a code not listed.
        Map<String, Map<String,String>> countryInfo = new HashMap<>();
        Map<String,String> hkInfo = new HashMap<>();
        hkInfo.put("DTI_COUNTRY", "Hong Kong");
        // The colour resource id is stored as decimal text so that every value stays a String; it
        // must be parsed back to an int before use as a resource id.
        hkInfo.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_hong_kong));
        hkInfo.put("MAPPED_EXCHG", "HK");
        countryInfo.put("HKG", hkInfo);

        Map<String,String> jkInfo = new HashMap<>();
        jkInfo.put("DTI_COUNTRY", "Indonesia");
        jkInfo.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_indonesia));
        jkInfo.put("MAPPED_EXCHG", "JK");
        countryInfo.put("JKT", jkInfo);

        Map<String,String> myInfo = new HashMap<>();
        myInfo.put("DTI_COUNTRY", "Malaysia");
        myInfo.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_malaysia));
        myInfo.put("MAPPED_EXCHG", "KL");
        countryInfo.put("MYX", myInfo);

        Map<String,String> sgInfo = new HashMap<>();
        sgInfo.put("DTI_COUNTRY", "Singapore");
        sgInfo.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_singapore));
        sgInfo.put("MAPPED_EXCHG", "SI");
        countryInfo.put("SGX-ST", sgInfo);

        Map<String,String> thInfo = new HashMap<>();
        thInfo.put("DTI_COUNTRY", "Thailand");
        thInfo.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_thailand));
        thInfo.put("MAPPED_EXCHG", "BK");
        countryInfo.put("SET", thInfo);

        // The three US exchanges share a country name and colour and differ only in MAPPED_EXCHG:
        // "NASDAQ" gives "O", "NYSE" gives "N" and "AMEX" gives "A".
        Map<String,String> usaInfo = new HashMap<>();
        usaInfo.put("DTI_COUNTRY", "USA");
        usaInfo.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_usa));
        usaInfo.put("MAPPED_EXCHG", "O");
        countryInfo.put("NASDAQ", usaInfo);

        Map<String,String> usaInfo2 = new HashMap<>();
        usaInfo2.put("DTI_COUNTRY", "USA");
        usaInfo2.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_usa));
        usaInfo2.put("MAPPED_EXCHG", "N");
        countryInfo.put("NYSE", usaInfo2);

        Map<String,String> usaInfo3 = new HashMap<>();
        usaInfo3.put("DTI_COUNTRY", "USA");
        usaInfo3.put("DTI_BG_RESID", Integer.toString(R.color.dti_bg_usa));
        usaInfo3.put("MAPPED_EXCHG", "A");
        countryInfo.put("AMEX", usaInfo3);

        return countryInfo.get(exchCode);
    }

    static public Map<String, Integer> getFlagResources() {
        // Keys include the MAPPED_EXCHG codes from getCountryInfo and other market codes, each
        // with a variant ending in "D" that shows the same flag; "SI" and "SG" both give flag_sg.
        Map<String, Integer> flagResources = new HashMap<>();

        flagResources.put("KL",R.drawable.flag_my);
        flagResources.put("KLD", R.drawable.flag_my);
        flagResources.put("MY",R.drawable.flag_my);
        flagResources.put("MYD", R.drawable.flag_my);

        flagResources.put("SG", R.drawable.flag_sg);
        flagResources.put("SGD", R.drawable.flag_sg);

        flagResources.put("HK", R.drawable.flag_hk);
        flagResources.put("HKD", R.drawable.flag_hk);

        flagResources.put("SI", R.drawable.flag_sg);
        flagResources.put("SID", R.drawable.flag_sg);

        flagResources.put("JK", R.drawable.flag_jk);
        flagResources.put("JKD", R.drawable.flag_jk);

        flagResources.put("A", R.drawable.flag_us);
        flagResources.put("AD", R.drawable.flag_us);
        flagResources.put("O", R.drawable.flag_us);
        flagResources.put("OD", R.drawable.flag_us);
        flagResources.put("N", R.drawable.flag_us);
        flagResources.put("ND", R.drawable.flag_us);

        flagResources.put("BK", R.drawable.flag_bk);
        flagResources.put("BKD", R.drawable.flag_bk);

        flagResources.put("PH", R.drawable.flag_ph);
        flagResources.put("PHD", R.drawable.flag_ph);

        // KLL has no variant ending in "D".
        flagResources.put("KLL", R.drawable.flag_my);

        return flagResources;
    }

    static public Map<String, String> getAliases() {
        return aliases;
    }

    static public Map<String, Integer> getCharCodes() {
        // Maps eight keys to positions 0-7 in insertion order rather than by character value; for
        // example "," gives 6 although it sorts before "-".
        Map<String, Integer> charCodes = new HashMap<>();

        charCodes.put("+", 0);
        charCodes.put("-", 1);
        charCodes.put(".", 2);
        charCodes.put("2", 3);
        charCodes.put("3", 4);
        charCodes.put("4", 5);
        charCodes.put(",", 6);
        charCodes.put("5", 7);

        return charCodes;
    }

    static public Map<String, Integer> getDigitCodes() {
        // Maps four keys to positions 0-3 in the listed order.
        Map<String, Integer> numberCodes = new HashMap<>();

        numberCodes.put("9", 0);
        numberCodes.put(":", 1);
        numberCodes.put("P", 2);
        numberCodes.put("E", 3);

        return numberCodes;
    }

    static public Map<String, Integer> getSymbolCodes() {
        Map<String, Integer> symbolCodes = new HashMap<>();

        symbolCodes.put("+", 0);
        symbolCodes.put("/", 1);

        return symbolCodes;
    }

    static public Map<String, Integer> getNumericCodes() {
        // Maps numeric text keys to consecutive positions 0-22 in the listed order. Not every
        // number in the range is present ("35" and "48" are absent), so a key's index cannot be
        // derived from its value: "36" gives 9.
        Map<String, Integer> numericCodes = new HashMap<>();

        numericCodes.put("-1", 0);
        numericCodes.put("20", 1);
        numericCodes.put("21", 2);
        numericCodes.put("22", 3);
        numericCodes.put("30", 4);
        numericCodes.put("31", 5);
        numericCodes.put("32", 6);
        numericCodes.put("33", 7);
        numericCodes.put("34", 8);
        numericCodes.put("36", 9);
        numericCodes.put("37", 10);
        numericCodes.put("38", 11);
        numericCodes.put("39", 12);
        numericCodes.put("40", 13);
        numericCodes.put("41", 14);
        numericCodes.put("42", 15);
        numericCodes.put("43", 16);
        numericCodes.put("44", 17);
        numericCodes.put("45", 18);
        numericCodes.put("46", 19);
        numericCodes.put("47", 20);
        numericCodes.put("49", 21);
        numericCodes.put("50", 22);

        return numericCodes;
    }

    static public Map<String, String> getChannelNames() {
        // Maps single-letter channel codes to display names; an unknown letter gives null.
        Map<String, String> channelNames = new HashMap<>();

        channelNames.put("I", "Internet retail");
        channelNames.put("D", "Dealer");
        channelNames.put("W", "Wap, Mobile");
        channelNames.put("S", "SMS");
        channelNames.put("P", "Phone");
        channelNames.put("F", "Fax");

        return channelNames;
    }
    static public Map<String, String> getMarketCodes() {
        // Maps fifteen one-character codes, "0"-"9" and then "A"-"E", each to a short label;
        // lookup is case-sensitive, so "a" finds nothing.
        Map<String, String> marketCodes = new HashMap<>();
        marketCodes.put("0", "Q");
        marketCodes.put("1", "PFL");
        marketCodes.put("2", "FL");
        marketCodes.put("3", "DN");
        marketCodes.put("4", "CN");
        marketCodes.put("5", "RP");
        marketCodes.put("6", "PCN");
        marketCodes.put("7", "PRL");
        marketCodes.put("8", "RJ");
        marketCodes.put("9", "SPS");
        marketCodes.put("A", "PQ");
        marketCodes.put("B", "CAL");
        marketCodes.put("C", "EXP");
        marketCodes.put("D", "AFB");
        marketCodes.put("E", "PRP");

        return marketCodes;
    }

    static public Map<Integer, List<String>> initCodeGroups() {

        // Assigns the shared field and returns that same map, so earlier callers keep the previous
        // map while later readers of codeGroups see the new one.
        codeGroups = new HashMap<>();
        List<String> b2 = new ArrayList<>();
        b2.add("1");
        b2.add("0");
        b2.add("5");
        b2.add("6");
        b2.add("E");
        b2.add("7");
        b2.add("A");
        List<String> b4 = new ArrayList<>();
        b4.add("1");
        b4.add("0");
        b4.add("5");
        b4.add("6");
        b4.add("E");
        List<String> b6 = new ArrayList<>();
        b6.add("2");
        b6.add("3");
        b6.add("1");
        List<String> b8 = new ArrayList<>();
        b8.add("4");
        b8.add("8");
        b8.add("9");
        b8.add("C");

        // The local names do not match the keys: key 2 holds ["2","3","1"] and key 3 holds
        // ["1","0","5","6","E"], which are the first five codes of key 1. A code may sit in
        // several groups; "1" is in groups 1, 2 and 3.
        codeGroups.put(1, b2);
        codeGroups.put(2, b6);
        codeGroups.put(3, b4);
        codeGroups.put(4, b8);

        return codeGroups;
    }

    static public Map<String, Integer> getShortCodes() {
        Map<String, Integer> shortCodes = new HashMap<>();

        shortCodes.put("2", 0);
        shortCodes.put("3", 1);
        shortCodes.put("4", 2);

        return shortCodes;
    }

    static public Map<String, Integer> getCharMap() {
        // Maps 21 keys to positions 0-20. Key 18 is whatever character StockFormatter.toChar(136)
        // returns, and key 20 is the character with code 39. If toChar returned a character
        // already listed, that key would map to 18 and lose its earlier position.
        Map<String, Integer> charMap = new HashMap<>();

        charMap.put("+", 0);
        charMap.put(",", 1);
        charMap.put("-", 2);
        charMap.put(".", 3);
        charMap.put("/", 4);
        charMap.put("0", 5);
        charMap.put("1", 6);
        charMap.put("2", 7);
        charMap.put("3", 8);
        charMap.put("4", 9);
        charMap.put("5", 10);
        charMap.put("6", 11);
        charMap.put("?", 12);
        charMap.put("A", 13);
        charMap.put("C", 14);
        charMap.put("J", 15);
        charMap.put("N", 16);
        charMap.put("O", 17);
        charMap.put(Character.toString(StockFormatter.toChar(136)), 18);
        charMap.put("P", 19);
        charMap.put(Character.toString((char) 39), 20);

        return charMap;
    }

    static public Map<String, Integer> getSmallCharMap() {
        // Holds the first six keys of getCharMap at the same positions, so an index from either
        // map points at the same character.
        Map<String, Integer> smallCharMap = new HashMap<>();

        smallCharMap.put("+", 0);
        smallCharMap.put(",", 1);
        smallCharMap.put("-", 2);
        smallCharMap.put(".", 3);
        smallCharMap.put("/", 4);
        smallCharMap.put("0", 5);

        return smallCharMap;
    }

    static public Map<String, Integer> getTinyCharMap() {
        // Unlike getSmallCharMap, positions restart here: "," is 0 instead of 1 and "0" is 3
        // instead of 5, so indexes from the two maps are not interchangeable.
        Map<String, Integer> tinyCharMap = new HashMap<>();

        tinyCharMap.put(",", 0);
        tinyCharMap.put("-", 1);
        tinyCharMap.put(".", 2);
        tinyCharMap.put("0", 3);

        return tinyCharMap;
    }

    static public Map<String, Integer> getCountryCodes() {
        // Maps numeric text keys to positions; no key gives 11, so the 24 entries span positions
        // 0-10 and then 12-24.
        Map<String, Integer> countryCodes = new HashMap<>();
        countryCodes.put("43", 0);
        countryCodes.put("44", 1);
        countryCodes.put("81", 2);
        countryCodes.put("82", 3);
        countryCodes.put("83", 4);
        countryCodes.put("55", 5);
        countryCodes.put("78", 6);
        countryCodes.put("64", 7);
        countryCodes.put("54", 8);
        countryCodes.put("132", 9);
        countryCodes.put("89", 10);
        countryCodes.put("90", 12);
        countryCodes.put("58", 13);
        countryCodes.put("91", 14);
        countryCodes.put("85", 15);
        countryCodes.put("93", 16);
        countryCodes.put("125", 17);
        countryCodes.put("126", 18);
        countryCodes.put("69", 19);
        countryCodes.put("94", 20);
        countryCodes.put("151", 21);
        countryCodes.put("67", 22);
        countryCodes.put("168", 23);
        countryCodes.put("169", 24);


        return countryCodes;
    }

    static public Map<String, Integer> getSpecialCharMap() {
        // Char variables built from integer codes above the ASCII range; each becomes a
        // one-character key below.
        char d = 177;
        char i = 178;
        char k = 136;
        char m = 158;
        char o = 155;
        char w = 138;

        // Maps 34 keys to positions 0-33 in the listed order, not by character value.
        Map<String, Integer> sCharMap = new HashMap<>();
        sCharMap.put("+",0);
        sCharMap.put(".",1);
        sCharMap.put("4",2);
        sCharMap.put("I",3);
        sCharMap.put("J",4);
        sCharMap.put(";",5);
        sCharMap.put("<",6);
        sCharMap.put(">",7);
        sCharMap.put("5",8);
        sCharMap.put("N",9);
        sCharMap.put("6",10);
        sCharMap.put("9",11);
        sCharMap.put("D",12);
        sCharMap.put("E",13);
        sCharMap.put("F",14);
        sCharMap.put("G",15);
        sCharMap.put("8",16);
        sCharMap.put("7",17);
        sCharMap.put("M",18);
        sCharMap.put(",",19);
        sCharMap.put(":",20);
        sCharMap.put(Character.toString(w),21);
        sCharMap.put("B",22);
        sCharMap.put("L",23);
        sCharMap.put("?",24);
        sCharMap.put("*",25);
        sCharMap.put("C",26);
        sCharMap.put(Character.toString(m),27);
        sCharMap.put("@",28);
        sCharMap.put("A",29);
        sCharMap.put(Character.toString(o),30);
        sCharMap.put(Character.toString(d),31);
        sCharMap.put(Character.toString(i),32);
        sCharMap.put(Character.toString(k),33);

        return sCharMap;
    }

    static public List<String> getPendingNames() {
        return pendingNames;
    }

    static public List<String> getPendingIds() {
        return pendingIds;
    }

    public static void putAlias(String name, String id) {
        // A repeated name overwrites the earlier id.
        aliases.put(name, id);
    }

    /**
     * Per market code: the symbol code and the header text of that market's ticker entry.
     */
    private static Map<String, String> stockCodes = new HashMap<>();
    /**
     * Like stockCodes, this map is filled only through the map that getHeaders returns, since this
     * class never writes it; reset leaves it untouched.
     */
    private static Map<String, String> headers = new HashMap<>();

    static public Map<String, String> getStockCodes() {
        return stockCodes;
    }

    static public Map<String, String> getHeaders() {
        return headers;
    }
}
