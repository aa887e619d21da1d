/*
 * Listens for connectivity broadcasts and reacts only to mobile networks. When the static enabled
 * flag is false and a mobile connection is up, it sets the flag to true and broadcasts
 * ActivityTask.TIMEOUT_ACTION with a message asking the user to log in again.
 */
package com.valrotia.android.stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver
{
	/**
	 * Static and shared app-wide; every mobile-network broadcast leaves it true.
	 */
	public static boolean enabled = true;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (context == null || intent == null || intent.getExtras() == null)
		{
			return;
		}

		NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		
		if (currentNetworkInfo == null || currentNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
		{
			return;
		}
		
		// EXTRA_NO_CONNECTIVITY defaults to true, so a broadcast that lacks that extra never
		// triggers the timeout broadcast.
		if (!enabled && currentNetworkInfo.isConnected() && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
		{
			enabled = true;
			Intent timeoutIntent = new Intent(ActivityTask.TIMEOUT_ACTION);
			timeoutIntent.putExtra(ActivityTask.EXTRA_MESSAGE, "Returning to quote screen.\nPlease login again.");
			context.sendBroadcast(timeoutIntent);
		}
		else
		{
			enabled = true;
		}
	}
}
