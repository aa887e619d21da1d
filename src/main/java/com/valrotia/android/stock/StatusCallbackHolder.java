/*
 * Holds a single StatusCallback that setCallback replaces; getCallback returns null until one is
 * set.
 */
package com.valrotia.android.stock;

public class StatusCallbackHolder
{
	public interface StatusCallback
	{
		void onStatus(boolean busy, String message);
	}

	private StatusCallback callback;

	public StatusCallback getCallback()
	{
		return callback;
	}

	public void setCallback(StatusCallback callback)
	{
		this.callback = callback;
	}
}
