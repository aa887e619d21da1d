package com.valrotia.android.stock;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valrotia.android.stock.activity.SplashScreenActivity;
import com.valrotia.android.stock.connect.PlistFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class BrokerConfigTest {

    @Test
    public void bundledPlistLoadsIntoTheHolderAndPointsAtLocalServers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String packageName = context.getPackageName();
        File plistDir = new File(context.getFilesDir(), PlistFileUtil.localPlistDir);
        plistDir.mkdirs();
        SplashScreenActivity.dataDirPath = plistDir.getPath();

        // As the splash screen does: the bundled copy is taken when no stored plist exists.
        assertEquals("SINGLE_LOGIN", PlistFileUtil.getLoginMode(context, plistDir.getPath(),
                PlistFileUtil.configFileName(packageName), "1.0"));
        // As the login screen does.
        BrokerConfig.tradeOptions = new com.valrotia.android.stock.model.BrokerConfig();
        BrokerConfig.tradeOptions.loadBrokerConfig(packageName, context);

        URL atpUrl = new URL("http", BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/");
        assertEquals("http://127.0.0.1:18081/", atpUrl.toString());
        assertEquals(18081, BrokerConfig.atpPort);
        assertEquals("http://127.0.0.1:18083/authen?", BrokerConfig.tradeOptions.getLmsServer());
        assertEquals("http://127.0.0.1:18080/plist/" + packageName, BrokerConfig.getSettingUrl(packageName));
    }
}
