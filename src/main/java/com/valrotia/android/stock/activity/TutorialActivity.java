/*
 * The Done button and Back both go through close(). close() sets the session values that the
 * chosen login path needs, starts the next screen with the app's package name, and finishes so the
 * tutorial does not stay on the back stack.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.iTradeCIMB.stock.R;

/**
 * The tutorial shown once on first start (or from the login page's link). When it is done the app
 * goes on where the splash screen would have: broker selection for MULTI_LOGIN (LOGIN_TYPE extra),
 * otherwise the login page.
 */
public class TutorialActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		findViewById(R.id.tutorialDoneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		Intent intent = new Intent();
		intent.putExtra("PARAM_PACKAGE_NAME", getPackageName());
		// The same session settings as the splash screen makes for each login mode.
		if ("MULTI_LOGIN".equals(getIntent().getStringExtra("LOGIN_TYPE"))) {
			BrokerConfig.isTradeEnabled = true;
			// HAS_MULTI_LOGIN goes into APP_DATA, the store that CustomWindow screens read as
			// prefs; commit writes it before the next screen starts.
			getSharedPreferences("APP_DATA", MODE_PRIVATE).edit().putBoolean("HAS_MULTI_LOGIN", true).commit();
			intent.setClass(this, SelectBrokerHouseActivity.class);
		} else {
			BrokerConfig.isTradeEnabled = false;
			// On the single-broker path, broker preferences are keyed by this app's own package
			// name.
			BrokerConfig.appKey = getPackageName();
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
