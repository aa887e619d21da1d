/*
 * Hosts the watchlist fragment, and starts the shared idle timer when none is running.
 */
package com.valrotia.android.stock.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.indices.WatchlistFragment;
import com.valrotia.iTradeCIMB.stock.R;

/**
 * The watchlist home screen (home-screen choice 2): the watchlist fragment under the title bar.
 */
public class WatchlistActivity extends CustomWindow {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watchlist);
		titleText.setText(getResources().getString(R.string.menu_watchlist));
		if (BrokerConfig.tradeOptions.getWatchlistIconBgImg() != 0)
			iconImage.setImageResource(BrokerConfig.tradeOptions.getWatchlistIconBgImg());
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second one.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.watchlistFrame, new WatchlistFragment()).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer is static across screens, so it is started only the first time and only
		// resumed after that.
		if (idleTimer == null)
			startIdleTimer();
		else if (idleTimer.isPaused())
			idleTimer.unpause(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back counts as user activity unless the idle dialog is up. It closes an open menu
			// first and only then the screen; returning true skips the default handling.
			if (idleTimer != null && !idleDialogShowing)
				idleTimer.resetTimeout();
			if (menuManager.isShowing())
				menuManager.dismiss();
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
