/*
 * Checks that LocaleManager.reloadLanguage changes the strings the application's Resources return,
 * to Simplified Chinese and back to English.
 */
package com.valrotia.android.stock.connect;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

	@Test
	public void reloadLanguageSwitchesTheAppsStrings() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		LocaleManager.getInstance().reloadLanguage(resources, Locale.SIMPLIFIED_CHINESE, true);
		assertEquals("易交易", resources.getString(R.string.app_name));
		// Switching back on the same Resources shows that the reload works in both directions, not
		// only once.
		LocaleManager.getInstance().reloadLanguage(resources, Locale.ENGLISH, true);
		assertEquals("iTrade", resources.getString(R.string.app_name));
	}
}
