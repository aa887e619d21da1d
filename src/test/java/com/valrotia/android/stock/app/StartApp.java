/*
 * A smoke run that launches the splash screen from the manifest's launcher intent and prints what
 * describe() shows for it and each screen it leads to. Its only assertion is that a launcher
 * intent exists.
 */
package com.valrotia.android.stock.app;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.valrotia.android.stock.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): launches the launcher activity as Android does, with the stub servers
 * running, follows the screens it opens (configuration fetch, then broker list or login) and prints
 * what each shows. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull("manifest launcher", launcher);
		app.launch(SplashScreenActivity.class, launcher);
		System.out.println(app.describe());
		Activity next;
		// At most three screens are followed after the splash screen, and the loop stops early
		// when follow finds none started.
		for (int screens = 0; screens < 3 && (next = app.follow()) != null; screens++) {
			System.out.println(app.describe());
		}
	}
}
