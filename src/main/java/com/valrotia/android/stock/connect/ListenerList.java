/*
 * Holds listeners in a public synchronized Vector; duplicates are allowed, and remove drops only
 * the first match.
 */
package com.valrotia.android.stock.connect;

import java.util.Vector;

public class ListenerList<T> {
    public void add(T item) {
        items.add(item);
    }

    public void remove(T item) {
        if(items.contains(item)) {
            items.remove(item);
        }
    }

    public Vector<T> items = new Vector<T>();
}
