/*
 * Keeps one app-wide Locale, starting from the JVM default, and tells registered LocaleListener
 * objects when it changes. setLanguage applies a locale to Locale.setDefault and the given
 * Resources configuration, then records it through setLocale, which notifies listeners.
 * reloadLanguage applies the locale the same way but neither stores it nor notifies anyone.
 */
package com.valrotia.android.stock.connect;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleManager {
    private static LocaleManager instance = null;
    private Locale locale = null;
    /**
     * Listeners stay registered until removeListener; the same listener added twice is notified
     * twice.
     */
    private ListenerList<LocaleListener> listeners = new ListenerList<LocaleListener>();

    public static synchronized LocaleManager getInstance() {
        if(instance==null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    private LocaleManager() {
        loadDefaultLocale();
    }

    private void loadDefaultLocale() {
        locale = Locale.getDefault();
    }

    public void addListener(LocaleListener listener) {
        listeners.add(listener);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * locale must not be null because the log line calls getLanguage; bForce only appears in that
     * log.
     */
    public void reloadLanguage(Resources resources, Locale locale, boolean bForce)
    {
        Log.i("StockApp, LocaleHelper", "[reloadLanguage] locale : "+ locale.getLanguage() + ", bForce : " + bForce);

        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        // updateConfiguration changes only this Resources object; views already inflated keep
        // their old text until they are recreated.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    public void removeListener(LocaleListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Listeners are notified from a snapshot, so they may add or
        // remove listeners while being notified.
        List<LocaleListener> snapshot = new ArrayList<LocaleListener>();
        for(LocaleListener listener : listeners.items) {
            snapshot.add(listener);
        }
        for(LocaleListener listener : snapshot) {
            listener.onLocaleChanged(locale);
        }
    }

    /**
     * Stores the locale and notifies listeners without touching Resources or the default locale.
     */
    public void setLocale(Locale currLocale) {
        locale = currLocale;
        Log.i("StockApp, LocaleHelper", "[setCurrLocale] currLocale : " + locale.getLanguage());
        notifyListeners();
    }

    public void setLanguage(Resources resources, Locale locale, boolean bForce)
    {
        Log.i("StockApp, LocaleHelper", "[setLanguage] locale : "+ locale.getLanguage() + ", bForce : " + bForce);

        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        setLocale(locale);
    }

    public interface LocaleListener {
        void onLocaleChanged(Locale locale);
    }
}
