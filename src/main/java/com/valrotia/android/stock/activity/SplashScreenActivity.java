/*
 * Startup screen. It applies the saved language, shows the splash image for that locale, stores
 * any incoming link data in StockApplication and creates the local config and icon folders. It
 * then either returns straight to QuoteActivity or runs PlistDownloadTask. When the task finishes,
 * onComplete reads the login mode, reloads BrokerConfig for the package and sends the user to an
 * update prompt, the tutorial, broker selection or login. The static path and version fields are
 * filled in onCreate, which must run before checkVersion and onComplete use them.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.PlistFileUtil;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class SplashScreenActivity extends Activity implements PlistDownloadTask.OnCompleteListener {   
	
	public static String packageName;
	public static String dataDirPath;
	public static String cacheDirPath;
	public static String versionName;
	
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	private LocaleManager localeManager;
	private String filesPath;
	private String  encodedPackageName;
	private ImageView splashImage;
	private boolean tutorialShown = false;
	
	// returns the stored value for the package, or "0" when its config file is missing
	private String getCachedFileName(String packageName) {
		prefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
		// "0" is the value used when nothing is stored for the package.
		String cachedFileName = prefs.getString(packageName,"0");
		
		if (!cachedFileName.equals("0")){
	        String configFileName = PlistFileUtil.configFileName(packageName);
	        File f=new File(dataDirPath, configFileName);
	        // A stored value counts only while its config file exists in dataDirPath. Otherwise
	        // the method falls back to "0".
	        if (!f.exists())  // must have this config file
				cachedFileName="0";
		}
		
		return cachedFileName;
	}
	
	private void updateLocale() {
		Resources resources = this.getBaseContext().getResources();
		// "ch" or "zh" selects simplified Chinese, and "en" selects English. Any other code passes
		// a null locale to setLanguage.
		String langCode = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
		Locale locale = null;
		if (langCode.equalsIgnoreCase("ch") || langCode.equalsIgnoreCase("zh")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (langCode.equalsIgnoreCase("en")){
			locale = Locale.ENGLISH;
		}
		
		localeManager.setLanguage(resources, locale, false);
	}
	
	@Override
	public void onComplete() {
		prefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = this.prefs.edit();
		
		// The routes below handle "MIN_VER_NOT_MET", "MULTI_LOGIN" and "SINGLE_LOGIN". Any other
		// mode starts no activity, and the splash screen stays open.
		String loginMode = PlistFileUtil.getLoginMode(this, dataDirPath, encodedPackageName, versionName);
		tutorialShown = prefs.getBoolean("hasTutorialShown", false);
		
		// This has to run before the tutorial check, because it creates the
		// BrokerConfig.brokerConfig instance that the check reads.
		initAppSession(packageName); 
		if (loginMode.equals("MIN_VER_NOT_MET")) {
    		showUpdateDialog();
    	} else if(BrokerConfig.brokerConfig.isTutorialAvailable() && !tutorialShown){
    		// The flag is committed before the tutorial starts, so the tutorial appears only once.
    		editor.putBoolean("hasTutorialShown", true);
    		editor.commit();
    		
    		// Show tutorial
    		Intent i = new Intent();
			i.putExtra("LOGIN_TYPE", loginMode);
			i.setClass(this, TutorialActivity.class);
			startActivity(i);
			finish();
    	} else {
        	if (loginMode.equals("MULTI_LOGIN")) {
        		BrokerConfig.isTradeEnabled = true;
        		editor.putBoolean("HAS_MULTI_LOGIN", true);
        		editor.commit();
        		openBrokerSelect(packageName);
        		finish();
        	} else if (loginMode.equals("SINGLE_LOGIN")) {
        		BrokerConfig.isTradeEnabled = false;
        		// appKey is set to the package name only in single-login mode.
        		BrokerConfig.appKey = packageName; 
        		openLogin(packageName);
        		finish();
        	}
    	}
	}
		
	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
		Dialog dialog;
		
		builder.setTitle(getResources().getString(R.string.splash_version_outdate_title))
		.setMessage(getResources().getString(R.string.splash_version_outdate_msg))
		.setPositiveButton(getResources().getString(R.string.splash_update_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {			
				String appPackageName = SplashScreenActivity.this.getPackageName(); 
				try {
				    // The store app is tried first, and the web store page is opened if no app
				    // handles the market link.
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				finish();
			}
		}).setCancelable(false)
		.setNegativeButton(getResources().getString(R.string.splash_close_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		
		dialog = builder.create();
		dialog.show();
   	}

	// stores the current package and reloads the broker configuration for it
	public void initAppSession(String packageName) {
		SharedPreferences prefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("CURRENT_PKG_NAME", packageName);
		editor.commit();
		
		// reset BrokerCode, encryptionKey and appVersion
		BrokerConfig.setBrokerCode(null);
		BrokerConfig.encryptionKey = null;
		BrokerConfig.appVersion = null;
	
		try {
			if (BrokerConfig.brokerConfig != null) {
				BrokerConfig.brokerConfig = null;
			}
			// The config is cleared first, so if newInstance or loading throws, the exception is
			// only printed and brokerConfig may stay null or partly loaded.
			BrokerConfig.brokerConfig = com.valrotia.android.stock.model.BrokerConfig.class.newInstance();				
			BrokerConfig.brokerConfig.loadBrokerConfig(packageName, getApplicationContext());
			
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
    }
    
    public void openBrokerSelect(String pkgName) {
    	Intent i = new Intent();
    	i.putExtra("PARAM_PACKAGE_NAME", pkgName);
    	i.setClass(this, SelectBrokerHouseActivity.class);
    	
    	startActivity(i);
		finish();
    }
    
    public void openLogin(String pkgName) {
    	Intent i = new Intent();
    	i.putExtra("PARAM_PACKAGE_NAME", pkgName);
    	i.setClass(this, LoginActivity.class);
    	
    	startActivity(i);
		finish();
	}
    
    public void checkVersion(Activity activity) {   
    	// The task receives the package name, the cached file name ("0" when none) and the
    	// caller's tag.
    	new PlistDownloadTask(activity, progressDialog, this).execute(packageName, getCachedFileName(packageName), "SplashScreenActivity");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
		prefs.edit();
		StockApplication app = (StockApplication)this.getApplication();
		
		localeManager = LocaleManager.getInstance();
		updateLocale();
		
		setContentView(R.layout.splash_screen);
		splashImage = (ImageView)findViewById(R.id.img_splash_screen);
		// The image is chosen after updateLocale, so it matches the language that was just
		// applied.
		if(localeManager.getLocale().equals(Locale.SIMPLIFIED_CHINESE)){
			splashImage.setImageResource(R.drawable.splashpage_bg_cn);
		}else{
			splashImage.setImageResource(R.drawable.splashpage_bg);
		}

		if(getIntent()!=null){
			Intent router_intent = getIntent();
			String action = router_intent.getAction();
			Uri data = router_intent.getData();
			
			ReferenceData.debugLog("Received implicit intent: action="+action);
			if(data != null){
				try{
					String uri = data.toString();
					uri = URLDecoder.decode(uri, "ISO-8859-1");
					ReferenceData.debugLog("data="+data.toString());
					// Links containing this path are stored decoded and otherwise unchanged.
					if(uri.indexOf("sgxtrademobile/buysell") != -1){
						ReferenceData.debugLog("received intent from SGX");	
						app.setLastUpdate(uri);
					}else{
						// '+' becomes %2B before decoding, so plus signs in the Base64 text
						// survive instead of turning into spaces. The part after "://" is Base64
						// decoded, decrypted with BrokerConfig.hashKey and read as UTF-8.
						String[] routerUri = URLDecoder.decode(data.toString().replace("+", "%2B"), "ISO-8859-1").split(Pattern.quote("://"));
						// decrypt the uri
						String ibillionaireUri = new String(CryptoUtils.decryptAes(Base64.decode(routerUri[1], Base64.DEFAULT), BrokerConfig.hashKey), "UTF-8");
						ReferenceData.debugLog("iBillionaire decrypted data: "+ibillionaireUri);
						app.setLastUpdate(ibillionaireUri);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		
		progressDialog = new ProgressDialog(this);
		
		// These statics are read by getCachedFileName, onComplete and checkVersion, so they must
		// be set before checkVersion runs.
		packageName = getApplicationContext().getPackageName();
		filesPath = getFilesDir().getPath();
		dataDirPath = filesPath + "/" + PlistFileUtil.localPlistDir;
		cacheDirPath = filesPath + "/" + PlistFileUtil.iconDir;
		encodedPackageName = PlistFileUtil.configFileName(packageName);
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
		dataDirPath = filesPath + "/" + PlistFileUtil.localPlistDir;
		File dataDir = new File(dataDirPath);
		
		// Both folders are created if missing, so later file reads and writes have a place to go.
		if (!dataDir.exists()) 
			dataDir.mkdirs();
		
		cacheDirPath = filesPath + "/" + PlistFileUtil.iconDir;
		File cacheDir = new File(cacheDirPath);
		
		if (!cacheDir.exists()) 
			cacheDir.mkdirs();

        // IsAppExit defaults to true. When it is stored as false and the app still holds a ticker
        // list, the download is skipped and QuoteActivity opens with FROM_LOGIN set. Without a
        // ticker list, the flag is set back to true and the config check runs.
        if (!prefs.getBoolean("IsAppExit", true)) {
        	if(app.getTickerList() == null) {
				
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("IsAppExit", true);
        		editor.commit();
        		
        		checkVersion(this);					
        	} else {
           	    Intent i = new Intent();
        	    i.putExtra("FROM_LOGIN", true);
        	    i.setClass(this, QuoteActivity.class);
        	
        	    startActivity(i);
        	    finish();
        	}
			
        } else {
			checkVersion(this);
		}
	}  
}
