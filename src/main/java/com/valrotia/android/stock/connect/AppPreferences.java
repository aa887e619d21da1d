/*
 * Wraps one private SharedPreferences file, "APP_DATA", behind a lazily built singleton that reads
 * and writes string values.
 */
package com.valrotia.android.stock.connect;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrotia.android.stock.StockApplication;

public class AppPreferences {
    private static AppPreferences instance = null;
    private static SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private AppPreferences() {
        preferences = StockApplication.getAppContext().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the instance when either the instance or the static preferences field is null, so a
     * cleared preferences reference is reopened on the next call.
     */
    public static synchronized AppPreferences getInstance() {
        if(instance==null || preferences == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public String getString(String key, String defVal) {
        return preferences.getString(key, defVal);
    }

    public void putString(String key, String value) {
        editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time putString returns.
        editor.commit();
    }


}
