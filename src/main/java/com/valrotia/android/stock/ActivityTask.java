/*
 * Constants only: the sender and the receiver of the timeout broadcast must use these same two
 * strings, the action to match the broadcast and the key to read its extra.
 */
package com.valrotia.android.stock;

/**
 * The broadcast a screen sends when the session times out, and the extra that carries its text.
 */
public class ActivityTask
{
	public static final String TIMEOUT_ACTION = "com.valrotia.android.stock.TIMEOUT_ACTION";
	public static final String EXTRA_MESSAGE = "com.valrotia.android.stock.EXTRA_MESSAGE";
}
