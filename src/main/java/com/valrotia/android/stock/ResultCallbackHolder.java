/*
 * Holds a single ResultCallback that setCallback replaces; getCallback returns null until one is
 * set.
 */
package com.valrotia.android.stock;

public class ResultCallbackHolder
{
	public interface ResultCallback
	{
		void onResult(boolean success, String message);
	}

	private ResultCallback callback;

	public ResultCallback getCallback()
	{
		return callback;
	}

	public void setCallback(ResultCallback callback)
	{
		this.callback = callback;
	}
}
