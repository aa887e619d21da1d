package com.valrotia.android.stock.a0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.connect.HttpHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * The app's RegistrationApi against the push-registration stand-in (stubs.push): public key set,
 * signed and encrypted device token, registration, status check, unsubscribe, and the alert page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationServerTest {

	@Test
	public void registersTheDeviceTokenAndAnswersItsStatus() throws Exception {
		StubServers.startAll();
		Context context = RuntimeEnvironment.getApplication();
		com.valrotia.android.stock.model.BrokerConfig config = new com.valrotia.android.stock.model.BrokerConfig();
		config.setStockAlertPublicKey("http://127.0.0.1:18084/publickey");
		config.setRegisterPushLink("http://127.0.0.1:18084/register?");
		config.setStockAlertUrl("http://127.0.0.1:18084/alert?");
		String signingKey = "";
		for (String line : Files.readAllLines(Paths.get("stubs/data/push-app-key.txt"), StandardCharsets.UTF_8))
			if (!line.startsWith("#"))
				signingKey += line.trim();
		config.setStockAlertJwt(signingKey);
		BrokerConfig.tradeOptions = config;
		RegistrationApi.saveGcmUsernameAndId(context, "demo", "device-" + System.nanoTime());

		PublicKeySet keys = RegistrationApi.fetchPublicKeySet("DEMO");
		assertNotNull(keys);
		assertEquals("404", status(keys, RegistrationApi.buildSubscriptionJson(context, "DEMO", "DEMO01", "demo", "1080x1920")));
		assertEquals("200", status(keys, RegistrationApi.buildDeviceJson(context, "DEMO01", "DEMO", "1080x1920")));
		assertEquals("200", status(keys, RegistrationApi.buildSubscriptionJson(context, "DEMO", "DEMO01", "demo", "1080x1920")));

		String page = new HttpHelper().get(config.getStockAlertUrl() + "jwt="
				+ RegistrationApi.signClaims(keys, context, "DEMO", RegistrationApi.buildAccountJson(context, "DEMO", "demo", "1080x1920"))
				+ "&bh=DEMO&appId=MA");
		assertTrue(page, page.contains("Account demo (DEMO)") && page.contains(RegistrationApi.getGcmRegistrationId(context)));

		assertEquals("200", status(keys, RegistrationApi.buildUnsubscribeJson(context, "DEMO", "DEMO01", "demo", "1080x1920")));
		assertEquals("404", status(keys, RegistrationApi.buildSubscriptionJson(context, "DEMO", "DEMO01", "demo", "1080x1920")));
	}

	private static String status(PublicKeySet keys, JSONObject claims) throws Exception {
		String jwe = RegistrationApi.signClaims(keys, RuntimeEnvironment.getApplication(), "DEMO", claims);
		assertNotNull(jwe);
		return RegistrationApi.registerDevice(jwe, "DEMO");
	}
}
