/*
 * Drives the sign-in screen: a pager with a username/password page and, when fingerprint login is
 * enabled and the hardware exists, a second page that unlocks a saved password with an Android
 * Keystore AES key. A login runs as a chain of AsyncTasks, and each one starts the next from its
 * onPostExecute. The chain is an optional ChallengeTask (E2EE password encryption), HandshakeTask
 * (ATP key), LoginTask (credentials and session data), ExchangeListTask (subscribed exchanges),
 * AccountLoadTask (trade accounts and default exchange) and ClientSetupTask (QC session,
 * background threads, next screen). The tasks pass results through the activity's fields and the
 * static BrokerConfig, ReferenceData and StockApplication state. They share one progress dialog
 * whose message each step updates, and any failure goes to postError, which stops the chain.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.PriceInfo;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ResponseException;
import com.valrotia.android.stock.ResultCallbackHolder;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.PlistFileUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.login.ExchangeEntry;
import com.valrotia.android.stock.login.ExchangeFetcher;
import com.valrotia.android.stock.fingerprint.FingerprintDialog;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.LanguageEntry;
import com.valrotia.android.stock.model.LookupEntry;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.MarketSettings;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The four listener interfaces are implemented with empty callbacks; the activity only registers
 * itself on the threads it starts. The public static fields below can be read without an instance
 * once a login has set them.
 */
public class LoginActivity extends Activity implements PortfolioThread.PortfolioListener, PollingThread.OnResultListener, BackgroundTaskThread.TaskListener, LocaleManager.LocaleListener {

	/**
	 * Created by ClientSetupTask at the end of a successful login and also handed to
	 * StockApplication. They stay null until then, which is why onPause checks priceThread before
	 * pausing it.
	 */
	public static PollingThread pollingThread = null;
	public static PortfolioThread priceThread = null;
	public static BackgroundTaskThread quoteThread = null;
	/**
	 * Taken from the PARAM_PACKAGE_NAME extra in onResume, or from BrokerConfig.appKey when there
	 * are no extras. It then selects the broker configuration that prepareBrokerConfig loads.
	 */
	public static String packageName;
	public static String filesPath;
	/**
	 * Read in onResume from the BROKER_ID extra, else from the loaded broker configuration.
	 * ExchangeListTask prefixes the user id with it, and LoginTask sends it as BROKER_ID.
	 */
	public static String brokerId;
	/**
	 * Starts empty so repaintLoginUi can always set the broker label, even when no BROKER_NAME
	 * extra arrives.
	 */
	public static String brokerName = "";

	private Button announcementButton;

	private LinearLayout brokerHouseLayout,loginTitleLayout,normalTitleLayout,touchIdTitleLayout;
	private TextView selectedBrokerName,loginPagerTitle,newLabel,blankLabel,touchIdPagerTitle;
	private View normalPagerUnderline, touchIdPagerUnderline;
	private TextView importantNoteLabel;
	private EditText usernameField;
	private EditText passwordField;
	private CheckBox rememberMeBox;
	private TextView termLabel;
	private TextView secondaryTermLabel;
	private TextView registerLabel;
	private TextView openAccountLabel;
	private TextView emailLabel;
	private LinearLayout callUsLayout;
	private Button versionButton;
	private TextView forgetPasswordLabel;
	private TextView loginButton;
	private String[] languageNames;
	private String[] languageCodes;
	private TextView languageLabel;
	private TextView touchIdTermsLabel;
	private Button activateTouchIdButton;
	private TextView touchIdTitleLabel,touchIdInfoLabel;
	private ImageButton fingerprintButton;
	private ImageView bottomTextImage;
	private List<View> pageViews;
	private LayoutInflater layoutInflater;
	private ViewPager viewPager;
	private LoginPagerAdapter pagerAdapter;
	private KeyguardManager keyguardManager;
	private FingerprintManagerCompat fingerprintManager;
	/**
	 * -1 leaves no item checked in the single-choice language dialog. The value is only replaced
	 * when the saved language code matches an entry in languageCodes.
	 */
	private int selectedLanguageIndex = -1;

	/**
	 * Login state filled step by step by the task chain. When E2EE is on, ChallengeTask replaces
	 * password with its encrypted form and sets rsaPassword and e2eRandomNum. LoginTask sets
	 * userParam, senderCode, brokerCode and responseText for the later tasks.
	 */
	private String username, password, rsaPassword, e2eRandomNum, userParam, senderCode, brokerCode, responseText;
	/**
	 * Set from the first element of the AES key data in HandshakeTask. When it is non-null, it is
	 * passed on through BrokerConfig.setBrokerCode.
	 */
	private String handshakeKey = null;
	/**
	 * Session key used only when AES encryption is off. LoginTask sends it under the same
	 * USERPARAM_KEY name that userParamKey uses in the AES case.
	 */
	private String atpKey = null;
	private byte[] userParamKey = null;
	/**
	 * Left null for a password login, so no STR_LOGIN_TYPE is sent. loginWithTouchId sets it to
	 * "B".
	 */
	private String loginType = null;

	private List<CompanyProfile> tradeAccounts;
	private List<StockDetail2> brokerAccounts;
	private List<StockDetail2> tickerAccounts;
	private List<MarketSettings> subscriptionList;
	private boolean rememberMe;
	/**
	 * Defaults to true, so the e-contract screen is skipped unless LoginTask reads an online T&C
	 * result of false.
	 */
	private boolean eContractRequired = true;
	private boolean tncInfoRequired = false;
	private Map<String, StockDetail2> accountsByCode;

	/**
	 * retryCount is one counter shared by every retry loop in the tasks, and each loop resets it
	 * to 0 when it finishes. loginAttempts counts ExchangeListTask retries. touchIdMode 2 is the
	 * only value loginWithTouchId acts on.
	 */
	private int retryCount = 0, loginAttempts, touchIdMode = 2;
	private ProgressDialog progressDialog;
	/**
	 * Filled by AtpConnectUtil.tradeLogin and saved as ATP_PARAM_STRING after a successful login.
	 */
	private StringBuffer responseBuffer;

	/**
	 * Working lists for AccountLoadTask's exchange filtering. They hold the ReferenceData lists
	 * returned by its getters.
	 */
	private List subscribedCodes = null;
	private List subscribedNames = null;
	private List extraCodes = null;
	private LocaleManager languageManager;

	private int currentPage;
	private boolean touchIdActivated = false;

	/**
	 * Alias of the AES key in the Android Keystore. createSecretKey stores the key under it, and
	 * loadSecretKey and createCipher look it up.
	 */
	private static final String KEY_NAME = "com.valrotia.android.stock";
	/**
	 * Both are assigned only in the fingerprint button handler, so createCipher and
	 * createSecretKey depend on that handler having run.
	 */
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private Cipher decryptCipher;

	protected SharedPreferences appPrefs;
	protected SharedPreferences.Editor prefsEditor;

	/**
	 * Built while the activity is constructed, so the handler belongs to the main thread's looper.
	 * postError can therefore be called from any thread and the error dialog is still shown on the
	 * UI thread.
	 */
	final Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Exception e = (Exception) message.obj;

			N2nUtil.showErrorDialog(e, LoginActivity.this);
		}
	};

	/**
	 * The button shows only when the broker configuration gives a non-zero announcement icon
	 * resource. Its click tells AnnouncementActivity that it was opened from the login screen.
	 */
	private void setupAnnouncementButton () {
		if (BrokerConfig.tradeOptions.getAnnouncementIconBgImg() != 0) {
			announcementButton.setVisibility(View.VISIBLE);
			announcementButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, AnnouncementActivity.class);
					intent.putExtra("FROM_LOGIN",true);
					startActivity(intent);
				}
			});
		}
		else {
			announcementButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Checks the secure lock screen first and enrolled fingerprints second. Each failed check
	 * opens a dialog that links to the security settings and returns false, so callers simply
	 * stop.
	 */
	private boolean canUseFingerprint() {
		if (!keyguardManager.isKeyguardSecure()) {
			showSettingsDialog("You need to enable lock screen and fingerprint first in Settings");
			return false;
		}
		if (!fingerprintManager.hasEnrolledFingerprints()) {
			showSettingsDialog("Register at least one fingerprint in Settings");
			return false;
		}
		return true;
	}

	/**
	 * Generates an AES key that is stored in the Android Keystore under KEY_NAME, so loadSecretKey
	 * finds it next time. It uses CBC with PKCS7 padding and requires user authentication. Any
	 * failure returns null, including a keyGenerator that was never set.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.M)
	private SecretKey createSecretKey () {
		try {
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			return keyGenerator.generateKey();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the key already stored under KEY_NAME, or creates one when none exists. The keystore
	 * must be loaded with a null parameter before getKey can be used. Keystore errors are printed
	 * and give null.
	 */
	private SecretKey loadSecretKey () {
		try {
			keyStore.load(null);
			SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
			if (secretKey != null) {
				return secretKey;
			}
			return createSecretKey();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True for a network that is still connecting, not only for a connected one.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Reads the bundled changelog.txt asset into a string. It gives an empty string if the asset
	 * cannot be opened or read.
	 */
	private String readChangelog() {
		String fileText = "";
		try {
			String file="changelog.txt";
			InputStream is = getAssets().open(file);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			fileText = new String(buffer);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileText;
	}

	/**
	 * Loads the saved language and applies it to the resources.
	 */
	private void loadLanguage() {
		ReferenceData.debugLog("loadLanguage");
		Resources rscLanguage = getBaseContext().getResources();
		String lastSavedLanguage = appPrefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
		ReferenceData.debugLog("lastSavedLanguage: "+lastSavedLanguage);
		// "ch" and "zh" map to simplified Chinese and "en" to English, ignoring case. Any other
		// saved code leaves newLocale null when it is passed to setLanguage.
		Locale newLocale=null;
		if(lastSavedLanguage.equalsIgnoreCase("ch")||lastSavedLanguage.equalsIgnoreCase("zh")){
			newLocale = Locale.SIMPLIFIED_CHINESE;
		}else if(lastSavedLanguage.equalsIgnoreCase("en")){
			newLocale = Locale.ENGLISH;
		}
		// The last argument is passed as false here. The locale-change callback of this activity
		// is empty, so the screen's text is refreshed only by refreshLabels.
		languageManager.setLanguage(rscLanguage, newLocale, false);
	}

	/**
	 * The proceed flag tells TermsActivity whether accepting should go on to fingerprint
	 * activation.
	 */
	private void openTerms(boolean isProceedTouchID){
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, TermsActivity.class);
		intent.putExtra("FROM_LOGIN",true);
		intent.putExtra("IS_PROCEED_TOUCHID",isProceedTouchID);
		// With NO_HISTORY, the terms screen is not kept on the back stack after the user leaves it
		// during activation.
		if(isProceedTouchID) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}
		startActivity(intent);
	}

	/**
	 * Copies the items and sector of the accountsByCode entry that has the same market code into
	 * each account. Accounts with no entry are left unchanged. ClientSetupTask fills
	 * accountsByCode before it calls this.
	 */
	private void mergeAccounts (List<StockDetail2> accList) {
		for (StockDetail2 account : accList) {
			String key = account.getMarketCode();
			StockDetail2 sbean = accountsByCode.get(key);

			if (sbean != null) {
				account.setItems(sbean.getItems());
				account.setSector(sbean.getSector());
			}
		}
	}

	/**
	 * The screen opens pre-filled with whatever is currently typed in the username field.
	 */
	private void setupForgetPasswordLabel() {
		forgetPasswordLabel = (TextView) findViewById(R.id.forgetPasswordLabel);
		forgetPasswordLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("USERNAME",usernameField.getText().toString());
				intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
				startActivity(intent);
			}
		});
	}

	private void setupLanguageSelector() {
		languageLabel.setVisibility(View.VISIBLE);
		languageLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preselects the saved language in the dialog. If no code matches, the index keeps
				// its previous value, which starts at -1 (nothing checked).
				String lastSavedLanguage = appPrefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
				for(int i=0; i<languageCodes.length; i++) {
					if(lastSavedLanguage.equalsIgnoreCase(languageCodes[i])) {
						selectedLanguageIndex = i;
						break;
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle(getResources().getString(R.string.language_dialog_title))
						.setSingleChoiceItems(languageNames, selectedLanguageIndex, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is closed before the language is applied, so
								// refreshLabels rebuilds the pages without it on screen.
								dialog.dismiss();
								changeLanguage(which);
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				if (!LoginActivity.this.isFinishing()) {
					alert.show();
				}
			}
		});
	}

	/**
	 * The order of the entries fixes the dialog indexes: 0 is English ("en") and 1 is simplified
	 * Chinese ("zh"). changeLanguage uses the same index into languageCodes.
	 */
	private void initLanguageOptions() {
		List<LanguageEntry> marketIndex = new ArrayList<>();
		marketIndex.add(new LanguageEntry(Locale.ENGLISH, "en", getResources().getString(R.string.language_en), R.drawable.language_en));
		marketIndex.add(new LanguageEntry(Locale.SIMPLIFIED_CHINESE, "zh", getResources().getString(R.string.language_cn), R.drawable.language_cn));
		// Stored in BrokerConfig.marketList before the codes and names are read through
		// LanguageEntry, so both arrays follow the order of the list.
		BrokerConfig.marketList = marketIndex;
		languageCodes = LanguageEntry.getAllCodes();
		languageNames = LanguageEntry.getAllNames();
	}

	/**
	 * Position 0 highlights the password tab and position 1 the fingerprint tab. Any other
	 * position changes nothing.
	 */
	private void updatePagerTabs(int position) {
		if (position == 0) {
			normalPagerUnderline.setBackgroundResource(R.color.secondary_theme_color);
			touchIdPagerUnderline.setBackgroundResource(R.color.color_pager_title);
			loginPagerTitle.setTextColor(getResources().getColor(android.R.color.black));
			touchIdPagerTitle.setTextColor(getResources().getColor(R.color.color_pager_title));
		} else if (position == 1) {
			normalPagerUnderline.setBackgroundResource(R.color.color_pager_title);
			touchIdPagerUnderline.setBackgroundResource(R.color.secondary_theme_color);
			loginPagerTitle.setTextColor(getResources().getColor(R.color.color_pager_title));
			touchIdPagerTitle.setTextColor(getResources().getColor(android.R.color.black));
		}
	}

	/**
	 * Binds the fingerprint page's views and attaches new listeners. It runs when the pager
	 * creates the page and again from refreshLabels, so the listeners are replaced, not added to.
	 */
	private void setupTouchIdPage(View view){
		touchIdTermsLabel = (TextView) view.findViewById(R.id.txt_touchid_terms);
		activateTouchIdButton = (Button) view.findViewById(R.id.btnActivateTouchID);
		touchIdTitleLabel = (TextView) view.findViewById(R.id.touchid_title);
		touchIdInfoLabel = (TextView) view.findViewById(R.id.txt_touchid_info);
		fingerprintButton = (ImageButton) view.findViewById(R.id.btn_fingerprint);

		// Called before the listeners are set, so the labels and buttons already match the saved
		// activation flag when the page appears.
		refreshTouchIdState();

		touchIdTermsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes true while fingerprint login is not yet activated, so the terms screen
				// leads on to activation. Once activated, it only shows the terms.
				openTerms(!touchIdActivated);
			}
		});

		activateTouchIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Activation goes through the terms screen only after the lock-screen and
				// enrolment checks pass.
				if (canUseFingerprint()) {
					openTerms(!touchIdActivated);
				}
			}
		});

		fingerprintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the mode so that loginWithTouchId carries on once the fingerprint dialog
				// returns a decrypted password.
				if (touchIdActivated && canUseFingerprint()) {
					touchIdMode = 2;

					try {
						// Fresh keystore and generator instances are taken on each tap. Failing to
						// get them is treated as fatal and thrown as a RuntimeException.
						keyStore = KeyStore.getInstance("AndroidKeyStore");
					} catch (KeyStoreException e) {
						throw new RuntimeException("Failed to get an instance of KeyStore", e);
					}
					try {
						keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
						throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
					}
					// a stored encrypted password means TouchID has been set up
					if (appPrefs.getString("EncryptedPassword", "") != "" && initDecryptCipher()) {
						// The dialog receives the decrypt cipher built from the stored key and IV.
						// If the cipher cannot be built, no dialog appears; createCipher has
						// already shown the fingerprints-changed dialog when the key is no longer
						// valid.
						FingerprintDialog fingerprintDialog = new FingerprintDialog();
						Bundle bundle = new Bundle();
						bundle.putString("FINGERPRINT_DIALOG_TITLE", getResources().getString(R.string.pager_title_login_touchid));
						fingerprintDialog.setArguments(bundle);
						fingerprintDialog.setCipher(decryptCipher);
						fingerprintDialog.show(getFragmentManager(), "myFragment");
						return;
					}
				} else {
					ReferenceData.debugLog("Activate TouchID First!");
				}
			}
		});

	}

	/**
	 * The saved isPreLoginValidated flag is what decides whether the page offers fingerprint login
	 * or asks for activation. The tab titles are updated to match.
	 */
	private void refreshTouchIdState(){
		touchIdActivated = appPrefs.getBoolean("isPreLoginValidated", false);
		updateTabTitles();
		if (touchIdActivated) {
			touchIdTitleLabel.setText(getResources().getString(R.string.touchid_title_touch));
			activateTouchIdButton.setVisibility(View.GONE);
			touchIdInfoLabel.setVisibility(View.GONE);
			touchIdTermsLabel.setVisibility(View.VISIBLE);
		}else {
			touchIdTitleLabel.setText(String.format(getResources().getString(R.string.touchid_title_unlock),getResources().getString(R.string.app_name)));
			touchIdInfoLabel.setText(String.format(getResources().getString(R.string.touchid_info),getResources().getString(R.string.app_name)));
			activateTouchIdButton.setVisibility(View.VISIBLE);
			touchIdInfoLabel.setVisibility(View.VISIBLE);
			touchIdTermsLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * The link shows only when the broker offers a tutorial and it has not been shown yet. Opening
	 * it finishes this screen.
	 */
	private void setupTutorialLink (View view) {
		TextView tutorialLabel = (TextView) view.findViewById(R.id.tv_tutorial);

		// When the tutorial is unavailable or already shown, the link is hidden.
		if (BrokerConfig.tradeOptions.isTutorialAvailable() && !BrokerConfig.isTutorialShown) {
			tutorialLabel.setVisibility(View.VISIBLE);
			tutorialLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, TutorialActivity.class);
					intent.putExtra("LOGIN_TYPE", "SINGLE_LOGIN");
					startActivity(intent);
					finish();
				}
			});

		} else  {
			tutorialLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog cannot be dismissed with Back. "Settings" opens the system security settings.
	 */
	private void showSettingsDialog(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						Intent setEnroll = new Intent(Settings.ACTION_SECURITY_SETTINGS);
						// Started for a result with request code 0.
						startActivityForResult(setEnroll, 0);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		if (!isFinishing()) {
			alert.show();
		}
	}

	/**
	 * Passes this app's package name so the broker selection screen knows which application
	 * launched it.
	 */
	private void openBrokerSelection(String mainPkgName) {
		Intent intent = new Intent();
		intent.putExtra("PARAM_PACKAGE_NAME",mainPkgName);
		intent.setClass(LoginActivity.this, SelectBrokerHouseActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows the changelog asset in a dialog titled with the version tag.
	 */
	private void setupVersionButton() {
		Button btnVersion = (Button) findViewById(R.id.btnVersion);
		btnVersion.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(getApplicationContext());
				View textEntryView = factory.inflate(R.layout.changelog_alert,null);

				TextView textmsg = (TextView) textEntryView.findViewById(R.id.textmsg);
				textmsg.setText(readChangelog());

				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setView(textEntryView);

				String versionTitle = getResources().getString(R.string.login_change_log_title) + " " + getResources().getString(R.string.version_tag);
				builder.setTitle(versionTitle);

				String okDialog = getResources().getString(R.string.dialog_button_ok);
				builder.setPositiveButton(okDialog,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									dialog.dismiss();
								} catch (Exception e) { e.printStackTrace(); }
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Clears only the activation flag. Unlike showReactivateDialog, it keeps the stored encrypted
	 * password, its IV and the username.
	 */
	private void showFingerprintChangedDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setMessage("Registered fingerprints have been changed. Please re-activate TouchID!")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences.Editor editor = appPrefs.edit();
					// Removing the flag makes refreshTouchIdState show the activation prompt
					// again.
					editor.remove("isPreLoginValidated");
					editor.commit();
					refreshTouchIdState();
				}
			});
			AlertDialog alert = builder.create();
			if (!isFinishing()) {
				alert.show();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Removes the activation flag, the encrypted password, its IV and the saved username, so
	 * fingerprint login has to be set up again from scratch.
	 */
	private void showReactivateDialog(String text) {
		AlertDialog alert = new AlertDialog.Builder(LoginActivity.this)
				.setMessage(text)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences.Editor editor = appPrefs.edit();
						editor.remove("isPreLoginValidated");
						editor.remove("EncryptedPassword");
						editor.remove("EncryptedPasswordIV");
						editor.remove("TOUCHID_USERNAME");
						editor.commit();
						refreshTouchIdState();
						dialog.dismiss();
					}
				})
				.create();

		if (!isFinishing()) {
			alert.show();
		}
	}

	/**
	 * BrokerConfig.isMarketOpen doubles as the "already shown" flag: showLoginScreen only calls
	 * this while it is false.
	 */
	private void showImportantNotice() {
		// the notice is shown only once
		BrokerConfig.isMarketOpen = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("Important Notice");
		TextView textView = new TextView(LoginActivity.this);
		textView.setPadding(5, 5, 5, 5);
		// The broker's pop-up message is rendered as HTML.
		textView.setText(Html.fromHtml(BrokerConfig.tradeOptions.getPopUpAnnouncementMsg()));
		builder.setView(textView);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		if (!isFinishing()) {
			alert.show();
		}
	}

	/**
	 * Maps the CHOOSE_HOME_SCREEN preference to the first screen: 1 opens indices, 2 the
	 * watchlist, 3 market summary, and 0 (the default) or any other value opens quotes.
	 */
	private void openHomeScreen() {

		Intent intent = new Intent();
		intent.putExtra("FROM_LOGIN",true);
		int homeScreen = appPrefs.getInt("CHOOSE_HOME_SCREEN", 0);

		if (homeScreen == 2) {
			intent.setClass(LoginActivity.this, WatchlistActivity.class);
		} else if (homeScreen == 3) {
			intent.setClass(LoginActivity.this, MarketSummaryActivity.class);
		}
		else if (homeScreen==1) {
			intent.setClass(LoginActivity.this, IndicesActivity.class);
		}
		else {
			intent.setClass(LoginActivity.this, QuoteActivity.class);
		}

		startActivity(intent);
	}

	/**
	 * While fingerprint login is not activated, the tab shows the "new" badge and the activation
	 * title.
	 */
	private void updateTabTitles(){
		if (touchIdActivated){
			blankLabel.setVisibility(View.GONE);
			newLabel.setVisibility(View.GONE);
			touchIdPagerTitle.setText(getResources().getString(R.string.pager_title_login_touchid));
		}else{
			blankLabel.setVisibility(View.VISIBLE);
			newLabel.setVisibility(View.VISIBLE);
			touchIdPagerTitle.setText(getResources().getString(R.string.pager_title_activate_touchid));
		}
	}

	/**
	 * Saves the chosen code, then applies it, then relabels. loadLanguage must run first so
	 * refreshLabels reads its strings from the updated resources.
	 */
	private void changeLanguage(int languageIndex) {
		ReferenceData.debugLog("updateLanguage "+languageCodes[languageIndex]);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString("LANGUAGE_CODE", languageCodes[languageIndex]);
		editor.commit();
		loadLanguage();
		refreshLabels();
	}

	/**
	 * Updates the strings and labels after a language change.
	 */
	private void refreshLabels() {
		// The label shows the name for the saved code, which falls back to the broker's default
		// language.
		String languageCode = appPrefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);

		languageLabel.setText(LanguageEntry.getNameForCode(languageCode));
		// Both pages are bound again before the individual texts are set. showLoginScreen also
		// runs repaintLoginUi, which resets the password field and the visibility of the links.
		showLoginScreen(pageViews.get(0));
		setupTouchIdPage(pageViews.get(1));

		loginPagerTitle.setText(getResources().getString(R.string.login_pager_title));
		passwordField.setHint(getResources().getString(R.string.login_hint_password));
		usernameField.setHint(getResources().getString(R.string.login_hint_user_id));
		loginButton.setText(getResources().getString(R.string.login_btn_text));
		termLabel.setText(getResources().getString(R.string.login_btn_terms));
		rememberMeBox.setText(getResources().getString(R.string.login_chk_remember_me));
		announcementButton.setText(getResources().getString(R.string.login_link_announcement));
		openAccountLabel.setText(getResources().getString(R.string.login_btn_open_account));
		secondaryTermLabel.setText(getResources().getText(R.string.term_condition).toString());
		touchIdInfoLabel.setText(String.format(getResources().getString(R.string.touchid_info),getResources().getString(R.string.app_name)));
		activateTouchIdButton.setText(getResources().getString(R.string.touchid_btn_activate));
		newLabel.setText(getResources().getString(R.string.login_touchid_new));
		touchIdTermsLabel.setText(getResources().getText(R.string.term_condition).toString());
		versionButton.setText(getResources().getString(R.string.version_tag));
	}

	/**
	 * opmode 1 is Cipher.ENCRYPT_MODE and uses loadSecretKey, which creates the key if it is
	 * missing. Any other mode decrypts with the stored key and the Base64 IV saved as
	 * EncryptedPasswordIV. Any failure returns null.
	 */
	public Cipher createCipher (int opmode) {
		try {
			keyStore.load(null);
			Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
			if (opmode == 1) { //Cipher.ENCRYPT_MODE
				SecretKey secretKey = loadSecretKey();
				cipher.init(opmode, secretKey);
				return cipher;
			} else { //Cipher.DECRYPT_MODE
				// Decryption never creates a key: the key must already be in the keystore from
				// activation.
				SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
				byte[] ivBytes = Base64.decode(appPrefs.getString("EncryptedPasswordIV", ""), Base64.DEFAULT);
				AlgorithmParameterSpec spec = new IvParameterSpec(ivBytes);
				cipher.init(opmode, secretKey, spec);
				return cipher;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			// An InvalidKeyException here is taken to mean the enrolled fingerprints changed, so
			// the user is asked to activate fingerprint login again.
			showFingerprintChangedDialog();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keeps the cipher in decryptCipher for decryptPref and returns whether one could be built.
	 */
	public boolean initDecryptCipher () {
		decryptCipher = createCipher(Cipher.DECRYPT_MODE);
		return (decryptCipher != null);
	}

	/**
	 * Runs on the UI thread after the login button's checks. It copies the form into fields that
	 * the task chain reads.
	 */
	public void submitLogin() {

		username = usernameField.getText().toString().trim();
		password = passwordField.getText().toString().trim();
		rememberMe = rememberMeBox.isChecked();
		// Reset here so ExchangeListTask's retry budget starts fresh for each login.
		loginAttempts = 0;

		// The password leaves the form as soon as it has been copied into the field.
		passwordField.setText("");

		// A non-empty atpServer overrides the ATP server, and atpPort becomes the port, for
		// this login.
		if(BrokerConfig.atpServer.length() > 0) {
			BrokerConfig.tradeOptions.setAtpServer(BrokerConfig.atpServer);
			BrokerConfig.tradeOptions.setAtpPort(BrokerConfig.atpPort);
		}

		// With E2EE, ChallengeTask encrypts the password first and then starts HandshakeTask.
		// Otherwise the handshake starts at once.
		if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
			new ChallengeTask().execute(password);
		} else {
			new HandshakeTask().execute();
		}
	}

	/**
	 * Called with the password after fingerprint decryption. It takes the username saved at
	 * activation, and loginType "B" marks the request. isNoticeEnabled lets LoginTask offer
	 * reactivation when the server reports a changed password.
	 */
	public void loginWithTouchId (String decryptedPassword) {
		if (touchIdMode == 2) {
			username = appPrefs.getString("TOUCHID_USERNAME", "");
			password = decryptedPassword;
			loginType = "B";
			BrokerConfig.isNoticeEnabled = true;

			if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
				new ChallengeTask().execute(password);
			} else {
				new HandshakeTask().execute();
			}
		}
	}

	/**
	 * Records the package as CURRENT_PKG_NAME, clears the broker code, encryption key and app
	 * version, and then loads a fresh broker configuration while a progress dialog shows.
	 * Exceptions are only printed.
	 */
	public void prepareBrokerConfig(String packageName) {

		Log.d("LoginActivity","preparing broker config: " + packageName);

		SharedPreferences.Editor prefsEditor2 = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit();
		prefsEditor2.putString("CURRENT_PKG_NAME", packageName);
		prefsEditor2.commit();

		// Cleared so values from a previously loaded broker are not reused.
		BrokerConfig.setBrokerCode(null);
		BrokerConfig.encryptionKey = null;
		BrokerConfig.appVersion = null;

		try {
			if (progressDialog == null)
				progressDialog = new ProgressDialog(this);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			progressDialog.setMessage(getResources().getString(R.string.login_initialize));

			if (!isFinishing()) {
				progressDialog.show();
			}

			if (BrokerConfig.tradeOptions != null)
				BrokerConfig.tradeOptions = null;

			// A new configuration object is built and loaded from the package name and application
			// context. If construction throws, BrokerConfig.tradeOptions is left null, because it
			// was cleared just before.
			BrokerConfig.tradeOptions = (com.valrotia.android.stock.model.BrokerConfig) com.valrotia.android.stock.model.BrokerConfig.class.newInstance();
			BrokerConfig.tradeOptions.loadBrokerConfig(packageName, this.getApplicationContext());

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Hides every optional link first and then shows each one the broker configuration allows.
	 * Later checks override earlier ones. For example, with registration on and terms on the login
	 * page, termLabel is hidden and secondaryTermLabel shown; a non-empty open-account URL then
	 * forces secondaryTermLabel visible whatever came before.
	 */
	public void repaintLoginUi() {
		registerLabel.setVisibility(View.GONE);
		termLabel.setVisibility(View.GONE);
		forgetPasswordLabel.setVisibility(View.GONE);
		secondaryTermLabel.setVisibility(View.GONE);
		rememberMeBox.setVisibility(View.GONE);
		importantNoteLabel.setVisibility(View.GONE);
		openAccountLabel.setVisibility(View.GONE);
		rememberMeBox.setChecked(false);
		passwordField.setText("");

		// The broker picker is offered only when HAS_MULTI_LOGIN is saved.
		if (appPrefs.getBoolean("HAS_MULTI_LOGIN", false)) {
			brokerHouseLayout.setVisibility(View.VISIBLE);
		} else {
			brokerHouseLayout.setVisibility(View.GONE);
		}

		if (BrokerConfig.tradeOptions != null) {

			// The powered-by line follows the broker option.
			boolean b = BrokerConfig.tradeOptions.isShowPoweredByStatement();
			((TextView)findViewById(R.id.tvLoginPoweredBy)).setVisibility(b? View.VISIBLE: View.GONE);

			selectedBrokerName.setText(brokerName);
			BrokerConfig.setSessionToken(BrokerConfig.tradeOptions.getDefaultCurrency());

			if (BrokerConfig.tradeOptions.isRememberMe()) {
				rememberMeBox.setVisibility(View.VISIBLE);

				// A stored remember-me value is read only when the flag is not already set, so a
				// checkbox ticked in this session wins over the stored one.
				if (!rememberMe) {
					rememberMe = Boolean.parseBoolean(BrokerConfig.loadInitPref(LoginActivity.this, BrokerConfig.tradeOptions.getAppName() + "_IS_REMEMBER_ME"));
				}

				rememberMeBox.setChecked(rememberMe);
			}

			// This local name hides the field of the same name. The username is restored from the
			// init preferences only when remember-me is on; otherwise the field is cleared.
			String username = rememberMe ? BrokerConfig.loadInitPref(LoginActivity.this, BrokerConfig.tradeOptions.getAppName() + "_USER_NAME") : "";
			usernameField.setText(username);

			setupAnnouncementButton();

			registerLabel.setVisibility((BrokerConfig.tradeOptions.isRegistrationEnabled()) ? View.VISIBLE : View.GONE);
			forgetPasswordLabel.setVisibility((BrokerConfig.tradeOptions.isPasswordEnabled()) ? View.VISIBLE : View.GONE);
			secondaryTermLabel.setVisibility(View.GONE);
			termLabel.setVisibility(View.VISIBLE);

			// With registration enabled and terms on the login page, the secondary terms link
			// replaces the primary one.
			if (BrokerConfig.tradeOptions.isRegistrationEnabled()) {
				if (BrokerConfig.tradeOptions.isTermsOnLoginPage()) {
					termLabel.setVisibility(View.GONE);
					secondaryTermLabel.setVisibility(View.VISIBLE);
				}
			}

			if (BrokerConfig.tradeOptions.isContactUsOnLoginPage()) {
				emailLabel.setVisibility(View.VISIBLE);

				if (BrokerConfig.tradeOptions.getPhoneContact()!=null && BrokerConfig.tradeOptions.getPhoneContact().length() > 0) {
					callUsLayout.setVisibility(View.VISIBLE);
				}

				termLabel.setVisibility(View.GONE);
				secondaryTermLabel.setVisibility(BrokerConfig.tradeOptions.isTermsOnLoginPage() ? View.VISIBLE : View.GONE);
			}

			importantNoteLabel.setVisibility((BrokerConfig.tradeOptions.isEnableContraAlert()) ? View.VISIBLE : View.GONE);

			// A non-empty open-account URL always shows that link together with the secondary
			// terms link.
			if (BrokerConfig.tradeOptions.getOpenAccountUrl().trim().length() > 0) {
				openAccountLabel.setVisibility(View.VISIBLE);
				termLabel.setVisibility(View.GONE);
				secondaryTermLabel.setVisibility(View.VISIBLE);
			}
		}else{
			ReferenceData.debugLog("repaintUI(): brokerConfigBean is null! UI not repainted!");
		}

		passwordField.setText("");

		// Focus goes to the username when it is empty and to the password when a remembered
		// username was filled in.
		if ((usernameField.getText()).length() == 0) {
			usernameField.requestFocus();
		} else {
			passwordField.requestFocus();
		}

		// The bottom text image has a separate resource for the simplified Chinese locale.
		if(languageManager.getLocale().equals(Locale.SIMPLIFIED_CHINESE)){
			bottomTextImage.setImageResource(R.drawable.skippage_text_cn);
		}else {
			bottomTextImage.setImageResource(R.drawable.skippage_text);
		}

		if(BrokerConfig.tradeOptions.hasBottomTextOnLoginPage()) {
			bottomTextImage.setVisibility(View.VISIBLE);
		}else{
			bottomTextImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the exception to errorHandler so the dialog is shown on the main thread. Every task's
	 * failure path ends here.
	 */
	public void postError(Exception e){
		Message msg = errorHandler.obtainMessage();
		msg.obj = e;
		errorHandler.sendMessage(msg);
	}

	/**
	 * The OK button only closes the dialog.
	 */
	public void showNoNetworkDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

			String errorTitle = getResources().getString(R.string.login_error_no_network);
			builder.setMessage(errorTitle).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			if (!isFinishing()) {
				alert.show();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Base64-decodes the named preference and decrypts it with decryptCipher, which
	 * initDecryptCipher must have built. On a padding or block-size failure it shows a toast, logs
	 * the error and returns null.
	 */
	public String decryptPref (String prefKey) {
		try {
			String base64Encrypted = appPrefs.getString(prefKey, "");
			byte[] encrypted = Base64.decode(base64Encrypted, Base64.DEFAULT);
			byte[] decrypted = decryptCipher.doFinal(encrypted);
			return new String(decrypted);
		} catch (BadPaddingException | IllegalBlockSizeException e) {
			Toast.makeText(this, "Failed to decrypt the data with the generated key. " +
					"Retry the purchase", Toast.LENGTH_LONG).show();
			Log.e("LoginActivity", "Failed to decrypt the data with the generated key." + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Resets per-launch state before any UI exists. The layout itself is built in onResume.
	 * Exceptions are only printed.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		try {
			super.onCreate(bundle);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			progressDialog = new ProgressDialog(this);

			// The shared preset list is rebuilt with exactly two entries on each create.
			BrokerConfig.presetValues.clear();
			BrokerConfig.presetValues.add("10");
			BrokerConfig.presetValues.add("10000");

			// Removes the session values of any earlier login, so nothing can reuse them before a
			// new LoginTask saves fresh ones.
			appPrefs = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = appPrefs.edit();
			editor.remove("ATP_USER_PARAM");
			editor.remove("ATP_PARAM_STRING");
			editor.commit();

			filesPath = getFilesDir().getPath();
			String plistFileName = filesPath + "/" + PlistFileUtil.localPlistDir;
			String iconFileName = filesPath + "/" + PlistFileUtil.iconDir;

			// Null values for these five keys are handed to saveBrokerPrefs. ClientSetupTask and
			// AccountLoadTask later read them back to pick a default exchange and account.
			Map<String, String> tempPrefs = new HashMap<String, String>();
			tempPrefs.put("EXCHANGE_CODE", null);
			tempPrefs.put("ACCOUNT_NO", null);
			tempPrefs.put("BranchCode", null);
			tempPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", null);
			tempPrefs.put("TRADE_EXCHANGE_CODE", null);
			BrokerConfig.saveBrokerPrefs(this, appPrefs, tempPrefs);
			tempPrefs.clear();

			// Registered here and removed in onDestroy.
			languageManager = LocaleManager.getInstance();
			languageManager.addListener(this);
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (languageManager != null) {
			languageManager.removeListener(this);
		}
	}

	/**
	 * Pauses the price thread of an earlier login, if one exists, while this screen is hidden.
	 */
	@Override
	protected void onPause() {
		try	{
			super.onPause();

			if (priceThread != null) {
				priceThread.pause();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Reads the intent, restores or prepares the broker configuration, and builds the whole layout
	 * again on every resume. It depends on BrokerConfig.tradeOptions being non-null; otherwise the
	 * exception is printed and the screen is left unbuilt.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();

			// The saved language is applied before setContentView, so the new layout uses the
			// localized resources.
			if (BrokerConfig.tradeOptions.isEnableLocalization()) {
				loadLanguage();
			}

			Intent intent = getIntent();

			// Extras override the package name and, when present, the broker id and name.
			if (intent != null && intent.getExtras() != null) {
				Bundle con = intent.getExtras();
				packageName = con.getString("PARAM_PACKAGE_NAME");

				if (con.containsKey("BROKER_ID")) {
					brokerId = con.getString("BROKER_ID");
				}

				if (con.containsKey("BROKER_NAME")) {
					brokerName = con.getString("BROKER_NAME");
				}
			} else {
				packageName = BrokerConfig.appKey;
			}

			// A broker id that no extra supplied falls back to the broker code of the loaded
			// configuration.
			if(brokerId == null) {
				brokerId = BrokerConfig.tradeOptions.getBrokerCode();
			}

			ReferenceData.debugLog("debug: LoginActivity onResume(), pkg: " + packageName + ", brokerId=" + brokerId);

			SharedPreferences.Editor pkgEditor = appPrefs.edit();
			pkgEditor.putString("CURRENT_PKG_NAME", packageName);
			pkgEditor.commit();

			// IsAppExit defaults to true. LoginTask's chain writes false after a successful login,
			// and this branch reads it to decide whether a session is still running.
			boolean exited = appPrefs.getBoolean("IsAppExit", true);

			if(! exited) {
				// A session flagged as running but with no ticker list in StockApplication means
				// the process was recreated after a login. The flag is reset and the method
				// returns before setContentView.
				if (((StockApplication) getApplication()).getTickerList() == null) {
					// the app was killed after login, the user must start over
					SharedPreferences.Editor editor = appPrefs.edit();
					editor.putBoolean("IsAppExit", true);
					editor.commit();
					return;
				}
				// With a live session, the home screen opens, and the login layout below is still
				// built behind it.
				openHomeScreen();
			} else {
				// keep the last used broker package when none was passed in
				if (packageName == null) {
					packageName = appPrefs.getString("LAST_USED_PKG", null);
				}
				// Called even when packageName is null after the fallback.
				prepareBrokerConfig(packageName);
			}

			// The layout is inflated here and not in onCreate, so every resume rebinds all views.
			setContentView(R.layout.login_screen);

			loginTitleLayout = (LinearLayout)findViewById(R.id.loginTitleLBarLayout);
			normalTitleLayout = (LinearLayout)findViewById(R.id.normalLoginTitleLayout);
			touchIdTitleLayout = (LinearLayout)findViewById(R.id.touchIDLoginTitleLayout);
			loginPagerTitle = (TextView)findViewById(R.id.txtLoginPagerTitle);
			newLabel = (TextView)findViewById(R.id.txtNew);
			blankLabel = (TextView)findViewById(R.id.txtBlank);
			touchIdPagerTitle = (TextView)findViewById(R.id.txtTouchIDPagerTitle);
			normalPagerUnderline = findViewById(R.id.normalLoginPagerUnderline);
			touchIdPagerUnderline = findViewById(R.id.touchIDPagerUnderline);
			versionButton = (Button)findViewById(R.id.btnVersion);
			languageLabel = (TextView)findViewById(R.id.tv_language);

			// Read before updateTabTitles, which shows the activation or login title from this
			// flag.
			touchIdActivated = appPrefs.getBoolean("isPreLoginValidated", false);

			updateTabTitles();

			layoutInflater = LayoutInflater.from(getApplicationContext());
			pageViews = new ArrayList<>();
			viewPager = (ViewPager)findViewById(R.id.login_viewpager);

			View loginPage = layoutInflater.inflate(R.layout.pager_login, null);
			View touchIdPage = layoutInflater.inflate(R.layout.pager_touchid,null);
			pageViews.add(loginPage);
			pageViews.add(touchIdPage);

			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			fingerprintManager = FingerprintManagerCompat.from(getApplicationContext());

			pagerAdapter = new LoginPagerAdapter();
			// The fingerprint page is offered only when the broker enables it and the device
			// reports fingerprint hardware. Otherwise the tab bar is hidden and the pager has one
			// page.
			if(BrokerConfig.tradeOptions.isTouchIdEnabled() && fingerprintManager.isHardwareDetected()) {
				pagerAdapter.setPageCount(2);
			}else {
				loginTitleLayout.setVisibility(View.GONE);
				pagerAdapter.setPageCount(1);
			}
			viewPager.setAdapter(pagerAdapter);

			// A user who has already activated fingerprint login starts on page 1.
			if (touchIdActivated) {
				viewPager.setCurrentItem(1, true);
				updatePagerTabs(1);
			}

			// Tracks the current page and restyles the tabs on each change.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int currentPosition) {
					ReferenceData.debugLog("debug==onPageSelected" + currentPosition);
					currentPage = currentPosition;
					updatePagerTabs(currentPosition);
					// The soft keyboard is hidden when moving to the fingerprint page. With no
					// focused view, a null token is passed.
					if (currentPosition == 1){
						InputMethodManager inputManager = (InputMethodManager) LoginActivity.this.
								getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow((null == LoginActivity.this.getCurrentFocus()) ? null : LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int scrollState) {

				}
			});

			normalTitleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(0,true);
				}
			});

			touchIdTitleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(1,true);
				}
			});

			setupVersionButton();
			setupForgetPasswordLabel();

			// Must run before setupLanguageSelector and refreshLabels, which read languageCodes
			// and languageNames.
			initLanguageOptions();

			if (BrokerConfig.tradeOptions.isEnableLocalization()) {
				setupLanguageSelector();
				refreshLabels();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Binds every field of the password page and wires its listeners, then repaints from the
	 * broker configuration. The pager adapter and refreshLabels call it, so the fields always
	 * point at pageViews' first page.
	 */
	public void showLoginScreen(View view){

		usernameField = (EditText)view.findViewById(R.id.nameField);
		passwordField = (EditText)view.findViewById(R.id.passwordField);
		loginButton = (TextView)view.findViewById(R.id.loginButton);
		announcementButton = (Button) view.findViewById(R.id.announcementButton);

		// Turns off suggestions for the username entry.
		usernameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		brokerHouseLayout = (LinearLayout)view.findViewById(R.id.btnBrokerHouse);
		selectedBrokerName = (TextView)view.findViewById(R.id.txtSelectedBrokerName);
		bottomTextImage = (ImageView)view.findViewById(R.id.imgLoginBottomText);
		rememberMeBox = (CheckBox)view.findViewById(R.id.cbRememberMe);
		registerLabel = (TextView)view.findViewById(R.id.registerLabel);
		termLabel = (TextView)view.findViewById(R.id.termLabel);
		secondaryTermLabel = (TextView)view.findViewById(R.id.secondary_term_link);
		importantNoteLabel = (TextView)view.findViewById(R.id.tv_important_note);
		emailLabel = (TextView)view.findViewById(R.id.emailLabel);
		callUsLayout = (LinearLayout) view.findViewById(R.id.ll_call_us);
		LinearLayout topSpaceLayout = (LinearLayout) view.findViewById(R.id.ll_top_spacing);
		openAccountLabel = (TextView)view.findViewById(R.id.openAccountLabel);

		passwordField.setText("");
		// The broker picker row is shown only when HAS_MULTI_LOGIN is saved. repaintLoginUi
		// applies the same rule again.
		if (appPrefs.getBoolean("HAS_MULTI_LOGIN", false)) {
			brokerHouseLayout.setVisibility(View.VISIBLE);
		} else {
			brokerHouseLayout.setVisibility(View.GONE);
		}
		usernameField.setSingleLine();

		// The checks run in order: a broker configuration is loaded, the username is not blank,
		// the password is not blank, and a network is present. Only then does submitLogin run.
		// Each failure shows a dialog and returns.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

					// A null configuration means no broker is chosen yet, so focus moves to the
					// broker picker.
					if (BrokerConfig.tradeOptions == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setMessage("Please choose a broker")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										brokerHouseLayout.requestFocus();
									}
								});

						AlertDialog alert = builder.create();
						if (!isFinishing()) {
							alert.show();
						}

						return;
					}

					// Both fields are trimmed before the blank checks, so input made only of
					// spaces counts as empty.
					if (usernameField.getText().toString().trim().length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setMessage("Username must not be blank.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										usernameField.requestFocus();
									}
								});
						AlertDialog userNameNullAlert = builder.create();

						if (!isFinishing()) {
							userNameNullAlert.show();
						}

						return;

					} else if (passwordField.getText().toString().trim().length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setMessage("Password must not be blank.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										passwordField.requestFocus();
									}
								});
						AlertDialog passwordNullAlert = builder.create();

						if (!isFinishing()) {
							passwordNullAlert.show();
						}

						return;
					} else if (!isNetworkAvailable()) {
						showNoNetworkDialog();
						passwordField.setText("");
						return;
					} else {
						submitLogin();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		registerLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		termLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTerms(false);
			}
		});

		secondaryTermLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTerms(false);
			}
		});

		importantNoteLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title is rendered as HTML so the font colour applies.
				String formattedTitle = "<font color='#790008'>" + LoginActivity.this.getResources().getString(R.string.contra_alert_title) + "</font>";
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle(Html.fromHtml(formattedTitle)).setMessage(LoginActivity.this.getResources().getText(R.string.contra_alert_msg)).setCancelable(false)
				.setPositiveButton(LoginActivity.this.getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				if (!isFinishing()) {
					alert.show();
				}

			}
		});

		emailLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mailUri = "mailto:" + BrokerConfig.tradeOptions.getEmailContact();
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse(mailUri));
				// If no mail app handles the mailto URI, the click does nothing.
				try {
					startActivity(emailIntent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});

		callUsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+BrokerConfig.tradeOptions.getPhoneContact()));
				startActivity(intent);
			}
		});

		openAccountLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BrokerConfig.tradeOptions.getOpenAccountUrl()));
				startActivity(intent);
			}
		});

		brokerHouseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBrokerSelection(getApplicationContext().getPackageName());
			}
		});

		// Keeps the field in step with the box. LoginTask saves it, and ClientSetupTask uses it to
		// decide whether to clear the username.
		rememberMeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rememberMe = isChecked;
			}
		});

		// Repainting comes last because it uses the fields bound above.
		setupTutorialLink(view);
		repaintLoginUi();
		// The announcement pop-up appears only while BrokerConfig.isMarketOpen is false;
		// showImportantNotice sets it to true.
		if (!BrokerConfig.isMarketOpen) {
			if(BrokerConfig.tradeOptions.isShowPopUpAnnouncement()) {
				showImportantNotice();
			}
		}

	}

	/**
	 * The background-thread callbacks are registered on the threads ClientSetupTask creates but do
	 * nothing on this screen.
	 */
	@Override
	public void onTaskDone(boolean isSuccess) {
	}

	@Override
	public void onResult(List<String> updates) {
	}

	@Override
	public void onLocaleChanged(Locale newLocale) {
	}

	@Override
	public void onPortfolio(List<StockQuote> stockList) {
	}

	/**
	 * Serves the two views held in pageViews. The pager asks instantiateItem for a page, which
	 * attaches the view and binds its controls.
	 */
	private class LoginPagerAdapter extends PagerAdapter {
		/**
		 * Defaults to 2; onResume sets it to 1 when fingerprint login is unavailable, so only the
		 * password page is ever created.
		 */
		private int pageCount = 2;

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(View pagerContainer, int position) {
			((ViewPager) pagerContainer).addView(pageViews.get(position), 0);

			// Each time a page is created its controls are bound again: the password form for
			// position 0 and the fingerprint page for position 1.
			switch (position) {
				case 0://login screen
					showLoginScreen(pageViews.get(position));
					break;
				case 1://touch id login
					setupTouchIdPage(pageViews.get(position));
					break;
				default:
					break;
			}

			return pageViews.get(position);

		}

		/**
		 * The page object returned by instantiateItem is the view itself, so identity is enough.
		 */
		@Override
		public boolean isViewFromObject(View container, Object view) {
			return container == ((View) view);
		}

		public void setPageCount (int count) {
			this.pageCount = count;
		}
	}

	/**
	 * Obtains the QC session and starts the background threads, then opens the next screen.
	 */
	private class ClientSetupTask extends AsyncTask<Void, Void, Exception> {
		private String sessionKey;
		private StringBuffer bufferText;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// isQcGetNewKey chooses between requesting a new key and getting one.
				sessionKey = BrokerConfig.tradeOptions.isQcGetNewKey() ? QcHttpConnectUtil.getNewKey() : QcHttpConnectUtil.getKey();

				// Up to maxRetries extra calls are made while the key is null. For example, with
				// maxRetries 3 a key that never arrives costs four calls and then ERROR_1026. This
				// depends on the earlier steps having left retryCount at 0.
				while(retryCount < BrokerConfig.maxRetries && sessionKey == null) {
					retryCount++;
					sessionKey = BrokerConfig.tradeOptions.isQcGetNewKey() ? QcHttpConnectUtil.getNewKey() : QcHttpConnectUtil.getKey();
				}

				retryCount = 0;
				if (sessionKey == null)
					throw(new Exception("ERROR_1026-QC Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));

				// The session key is stored in BrokerConfig.languageCode as it is.
				BrokerConfig.languageCode = sessionKey;

				bufferText = new StringBuffer(25600);
				// The login fills bufferText with the response that onPostExecute parses into
				// accountsByCode.
				PriceInfo responseInfo = QcHttpConnectUtil.login(sessionKey, bufferText);

				while(retryCount < BrokerConfig.maxRetries && responseInfo == null) {
					retryCount++;
					responseInfo = QcHttpConnectUtil.login(sessionKey, bufferText);
				}

				retryCount = 0;
				if (responseInfo == null)
					throw(new Exception("ERROR_1027-QC Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));

				// Kept in BrokerConfig, so onPostExecute and the threads it starts can read its
				// code and price.
				BrokerConfig.sessionState = responseInfo;

				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);

			if (exception != null) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) { e.printStackTrace(); }

				postError(exception);
				return;
			}

			// Runs on the UI thread. It starts the price, quote and polling threads and picks the
			// current exchange and account. It then opens DMA, e-contract, T&C info or the home
			// screen.
			BrokerConfig.isDelayedFeed = false;

			// The price thread starts with no topics and the saved refresh rate, which defaults to
			// 5.
			String[] topics = new String[0];
			int refreshRate = appPrefs.getInt("REFRESH_RATE", 5);
			priceThread = new PortfolioThread(BrokerConfig.sessionState.getCode(), topics, refreshRate);
			priceThread.start();
			priceThread.setListener(LoginActivity.this);

			((StockApplication) getApplication()).setSession(priceThread);
			((StockApplication) getApplication()).setDataStore(new ResultCallbackHolder());

			// Three quarters of the session value, rounded down. For example, 10 gives floor(7.5)
			// = 7, which the quote thread uses as its interval.
			BrokerConfig.refreshInterval = (int) Math.floor(BrokerConfig.sessionState.getPrice() * 0.75);

			quoteThread = new BackgroundTaskThread(BrokerConfig.sessionState.getCode(), BrokerConfig.refreshInterval);
			quoteThread.start();
			quoteThread.setListener(LoginActivity.this);

			((StockApplication) getApplication()).setAppConfig(quoteThread);

			String stockPriceResponse = bufferText.toString();

			// Must be filled before mergeAccounts runs at the end of this method.
			accountsByCode = StockFeedParser.parseExchangeMap(stockPriceResponse);

			tickerAccounts = new ArrayList<StockDetail2>();

			// Each broker account gets its stock code, and only accounts whose name is a
			// subscribed exchange name go into tickerAccounts.
			for (StockDetail2 account : brokerAccounts) {
				account.setStockCode((String) ReferenceData.getStockCodes().get(account.getMarketCode()));

				if (account.getStockName() != null && ReferenceData.getPendingNames().contains(account.getStockName())) {
					tickerAccounts.add(account);
				}
			}

			// add a placeholder account for every subscribed exchange that has none
			for (int q = 0; q < ReferenceData.getPendingIds().size(); q++) {
				// Pending ids and names are parallel lists, so index q gives both the code and the
				// display name of the same exchange.
				String marketCode = (String) ReferenceData.getPendingIds().get(q);

				boolean match = false;
				for (StockDetail2 account : tickerAccounts) {
					if (marketCode.equals(account.getMarketCode())) {
						match = true;
						break;
					}
				}

				if (! match) {
					StockDetail2 virtualAcc = new StockDetail2();
					virtualAcc.setMarketCode(marketCode);
					virtualAcc.setStockName((String) ReferenceData.getPendingNames().get(q));

					List headerList = new ArrayList();
					headerList.add(ReferenceData.getHeaders().get(marketCode));

					virtualAcc.setHeaders(headerList);
					virtualAcc.setStockCode((String) ReferenceData.getStockCodes().get(marketCode));
					tickerAccounts.add(virtualAcc);
				}
			}

			StockApplication application = (StockApplication) getApplication();
			application.setStockList(tradeAccounts);
			application.setTickerList(tickerAccounts);
			application.setBookmarkList(subscriptionList);
			application.setLoggedIn(false);
			application.setReady(false);

			// These preferences may hold the user's last choice, or the null reset that onCreate
			// wrote.
			String exchangeCode = BrokerConfig.loadBrokerPref(LoginActivity.this, appPrefs, "EXCHANGE_CODE");
			String accountNo = BrokerConfig.loadBrokerPref(LoginActivity.this, appPrefs, "ACCOUNT_NO");
			String branchCode = BrokerConfig.loadBrokerPref(LoginActivity.this, appPrefs, "BranchCode");

			// When the saved exchange matches a ticker account, it becomes current. The saved
			// account number picks the current stock, falling back to the first one; demo mode is
			// on when the user has no trade accounts.
			if (exchangeCode != null) {
				boolean instanceFound = false;

				for (StockDetail2 user : tickerAccounts) {

					if (exchangeCode.equals(user.getMarketCode())) {
						application.setCurrentAccount(user);
						application.setToken(user.getStockName());
						BrokerConfig.setDefaultExchange(exchangeCode);

						Map<String, String> tempPrefs = new HashMap<String, String>();

						tempPrefs.put("TRADE_EXCHANGE_CODE", user.getStockName());
						tempPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", user.getStockName());

						BrokerConfig.saveBrokerPrefs(LoginActivity.this, appPrefs, tempPrefs);
						tempPrefs.clear();

						List<CompanyProfile> accList = application.getStockList();
						boolean match = false;

						if (accountNo != null) {
							for (CompanyProfile acc : accList) {
								if (accountNo.equals(acc.getIndustry())) {
									application.setCurrentStock(acc);
									match = true;
									break;
								}
							}
						}

						// With no saved account or no match, the first trade account is used if
						// there is one.
						if (!match) {
							if (accList.size() > 0) {
								application.setCurrentStock(accList.get(0));
							}
						}

						BrokerConfig.isDemoMode = (accList.size() > 0) ? false : true;
						instanceFound = true;

						break;
					}
				}

				// The saved exchange is no longer subscribed, so the first ticker account becomes
				// current by the same rules.
				if (!instanceFound) {
					StockDetail2 user = tickerAccounts.get(0);
					application.setCurrentAccount(user);
					application.setToken(user.getStockName());
					BrokerConfig.setDefaultExchange(user.getMarketCode());

					Map<String, String> tempPrefs = new HashMap<String, String>();

					tempPrefs.put("TRADE_EXCHANGE_CODE", user.getStockName());
					tempPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", user.getStockName());

					BrokerConfig.saveBrokerPrefs(LoginActivity.this, appPrefs, tempPrefs);
					tempPrefs.clear();

					List <CompanyProfile> accList = application.getStockList();
					boolean match = false;

					if (accountNo != null) {
						for (CompanyProfile acc : accList) {
							if (accountNo.equals(acc.getIndustry())) {
								application.setCurrentStock(acc);
								match = true;
								break;
							}
						}
					}

					if (!match) {
						if (accList.size() > 0) {
							application.setCurrentStock(accList.get(0));
						}
					}

					BrokerConfig.isDemoMode = (accList.size() > 0) ? false : true;
				}
			}

			// With no saved exchange, or none selected above, the first pending exchange equal to
			// the broker's primary or secondary exchange becomes the default. If it has no ticker
			// account, the current account is set to null.
			if(exchangeCode == null || application.getCurrentAccount() == null) {

				for(int count0=0; count0<ReferenceData.getPendingIds().size(); count0++) {
					String tempCode = (String) ReferenceData.getPendingIds().get(count0);

					if(tempCode.equals(BrokerConfig.tradeOptions.getPrimaryExchg()) || tempCode.equals(BrokerConfig.tradeOptions.getSecondaryExchg())) {
						BrokerConfig.setDefaultExchange(tempCode);
						StockDetail2 specBroker = null;
						String exchangeName = null;

						for (StockDetail2 user : tickerAccounts) {
							if (user.getMarketCode().equals(tempCode)) {
								specBroker = user;
								exchangeName = user.getStockName();
								break;
							}
						}

						application.setCurrentAccount(specBroker);
						application.setToken(exchangeName);

						Map<String, String> tempPrefs = new HashMap<String, String>();

						tempPrefs.put("TRADE_EXCHANGE_CODE", exchangeName);
						tempPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", exchangeName);

						BrokerConfig.saveBrokerPrefs(LoginActivity.this, appPrefs, tempPrefs);
						tempPrefs.clear();

						break;
					}
				}

				List <CompanyProfile> accList = application.getStockList();
				boolean match = false;

				if(accountNo != null) {
					for (CompanyProfile acc: accList) {
						// On this path the saved account must match both the account number and
						// the branch code.
						if(accountNo.equals(acc.getIndustry()) && branchCode.equals(acc.getPhone())) {
							application.setCurrentStock(acc);
							match = true;
							break;
						}
					}
				}

				if (!match) {
					if (accList.size() > 0) {
						application.setCurrentStock(accList.get(0));
					}
				}

				BrokerConfig.isDemoMode = (accList.size() > 0) ? false : true;

				// The selection is saved so the next login picks the same exchange, account and
				// branch.
				Map<String, String> tempPrefs = new HashMap<String, String>();

				tempPrefs.put("EXCHANGE_CODE", BrokerConfig.defaultExchange);
				tempPrefs.put("ACCOUNT_NO", application.getCurrentStock() != null ? application.getCurrentStock().getIndustry() : null);
				tempPrefs.put("BranchCode", application.getCurrentStock() != null ? application.getCurrentStock().getPhone() : null);

				tempPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", application.getToken());
				tempPrefs.put("TRADE_EXCHANGE_CODE", application.getToken());

				BrokerConfig.saveBrokerPrefs(LoginActivity.this, appPrefs, tempPrefs);
				tempPrefs.clear();
			}

			// Runs after selection so the ticker accounts carry the items and sector parsed from
			// the QC response.
			mergeAccounts(tickerAccounts);

			// Uses the editor that LoginTask created; this write is what onResume reads as a
			// session still running.
			prefsEditor.putBoolean("IsAppExit", false);
			prefsEditor.commit();

			// The polling thread works with the login's username and userParam, and it also gets
			// the key bytes when AES is on.
			pollingThread = new PollingThread(username, userParam);
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				pollingThread.setUserParamBytes(BrokerConfig.encryptionKey);
			}
			pollingThread.start();

			pollingThread.setListener(LoginActivity.this);

			((StockApplication) getApplication()).setRefreshThread(pollingThread);

			// A saved view-quantity preference, when non-blank, overrides the broker's default
			// unit. It is parsed as an integer.
			BrokerConfig.loadTradeSettings(LoginActivity.this, appPrefs);

			String savedVQ = BrokerConfig.loadBrokerPref(LoginActivity.this, appPrefs, "VIEW_QUANTITY_MEASUREMENT");

			if(savedVQ != null && savedVQ.trim().length() > 0) {
				BrokerConfig.tradeOptions.setDefaultViewQtyUnit(Integer.parseInt(savedVQ));
			}

			// With the DMA agreement option, the DMA screen opens only when dmaAgreementRequired
			// is "Y". Otherwise the e-contract screen opens when not accepted, then T&C info when
			// required, else the home screen.
			if (BrokerConfig.tradeOptions.isDmaAgreement()) {
				if(BrokerConfig.dmaAgreementRequired != null) {
					if(BrokerConfig.dmaAgreementRequired.equals("Y")) {
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, DMAActivity.class);
						intent.putExtra("USERNAME",username);
						intent.putExtra("USERPARAM",userParam);
						intent.putExtra("SENDER_CODE",senderCode);
						startActivity(intent);
					} else {
						openHomeScreen();
					}
				} else {
					openHomeScreen();
				}
			} else if (!eContractRequired) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, EContractTermsActivity.class);
				intent.putExtra("USERPARAM",userParam);
				intent.putExtra("SENDER_CODE",senderCode);
				startActivity(intent);
			} else if (tncInfoRequired) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, TncInfoActivity.class);
				intent.putExtra("USERPARAM",userParam);
				intent.putExtra("SENDER_CODE",senderCode);
				startActivity(intent);
			} else {
				openHomeScreen();
			}

			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) { e.printStackTrace(); }

			// The username stays in the form only when remember-me is on.
			if (!rememberMe)
				usernameField.setText("");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Each step only updates the message of the dialog already showing; none of them
			// reopens it.
			if (progressDialog.isShowing())
				progressDialog.setMessage(getResources().getString(R.string.login_step6));
		}
	}

	/**
	 * Retrieves the trade accounts and selects the default exchange.
	 */
	private class AccountLoadTask extends AsyncTask<Void, Void, Exception> {
		/**
		 * Set false when any account carries a sender code different from the one the login
		 * returned.
		 */
		boolean accountsValid = true;

		@Override
		protected Exception doInBackground(Void... params) {
			// AES configurations send the key bytes and the others send userParam. The sender code
			// from the login goes in both cases.
			Map <String, Object> parms = new HashMap<String, Object>();
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				parms.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			} else {
				parms.put("USERPARAM", userParam);
			}

			parms.put("SENDER_CODE", senderCode);

			String responseText;
			try {
				responseText = AtpConnectUtil.fetchTradeClient(parms);

				// Retried like the other steps; a null after the retries gives ERROR_1025.
				while(retryCount < BrokerConfig.maxRetries && responseText == null) {
					retryCount++;
					responseText = AtpConnectUtil.fetchTradeClient(parms);
				}

				retryCount = 0;
				if (responseText == null)
					throw(new Exception("ERROR_1025-Fail To Retrieve Trade Client.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks."));
			} catch (ServiceException e) {
				e.printStackTrace();
				return (new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
			} catch (Exception e) {
				return e;
			}

			tradeAccounts = StockResponseParser.parseNamedEntries(responseText);
			accountsValid = true;

			// Accounts with no sender code are accepted. One mismatch fails the step with
			// ERROR_9981.
			for (CompanyProfile account : tradeAccounts) {
				if (account.getSenderCode() != null && !account.getSenderCode().equals(senderCode)) {
					accountsValid = false;
					break;
				}
			}

			if (!accountsValid) {
				return new Exception("ERROR_9981-Unexpected Error, please relogin again.");
			}

			// With debug-account checking on, one flagged account turns on
			// BrokerConfig.isDebugMode.
			if (BrokerConfig.tradeOptions.isCheckDebugAccount()) {
				for (CompanyProfile tempShare: tradeAccounts) {
					if(tempShare.isFlagged()){
						BrokerConfig.isDebugMode = true;
						break;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);

			if (exception != null) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) { e.printStackTrace(); }

				postError(exception);
				return;
			}

			// Demo mode is on exactly when the user has no trade accounts.
			BrokerConfig.isDemoMode = false;
			if (tradeAccounts.size() == 0){
				BrokerConfig.isDemoMode = true;
			}

			// Adds any extra exchange names the accounts carry that are not listed yet. "MY"
			// entries are dropped from both lists unless some account is tagged "MY".
			if (BrokerConfig.tradeOptions.isFilterExchangeList()) {
				subscribedCodes = ReferenceData.getPendingIds();
				subscribedNames = ReferenceData.getPendingNames();

				boolean malaysianStock = false;

				for (CompanyProfile tempShare1 : tradeAccounts) {
					if(tempShare1.getTags().contains("MY"))
						malaysianStock = true;

					extraCodes = tempShare1.getExtraExchanges();
				}

				if(extraCodes != null) {
					for(int y=0; y<extraCodes.size(); y++) {
						if(! subscribedNames.contains(extraCodes.get(y))) {
							subscribedNames.add(extraCodes.get(y));
						}
					}
				}

				if (!malaysianStock) {
					for (int v=0; v<subscribedCodes.size(); v++) {
						if (subscribedCodes.get(v).equals("MY"))
							subscribedCodes.remove(v);
					}

					for (int v=0; v<subscribedNames.size(); v++) {
						if (subscribedNames.get(v).equals("MY"))
							subscribedNames.remove(v);
					}
				}

				ReferenceData.setPendingIds(subscribedCodes);
				ReferenceData.setPendingNames(subscribedNames);
			}

			// A saved exchange gives the sender code from symbolNames and a page size of 80.
			String exchangeCode = BrokerConfig.loadBrokerPref(LoginActivity.this, appPrefs, "EXCHANGE_CODE");
			BrokerConfig.senderCode = null;

			if (exchangeCode != null) {
				BrokerConfig.senderCode = BrokerConfig.symbolNames.get(exchangeCode);
				BrokerConfig.pageSize = 80;
			}

			// Otherwise every pending exchange equal to the primary or secondary exchange sets the
			// values and saves it as the default. The loop does not stop at a match, so when both
			// appear, the one later in the list wins.
			if (BrokerConfig.senderCode == null) {
				for(int a=0; a<ReferenceData.getPendingIds().size(); a++) {
					String tempCode = (String) ReferenceData.getPendingIds().get(a);
					if(tempCode.equals(BrokerConfig.tradeOptions.getPrimaryExchg()) || tempCode.equals(BrokerConfig.tradeOptions.getSecondaryExchg())) {
						String token = (String) ReferenceData.getPendingNames().get(a);

						BrokerConfig.senderCode = BrokerConfig.symbolNames.get(tempCode);
						BrokerConfig.pageSize = BrokerConfig.defaultFlags.get(tempCode).intValue();

						Map<String, String> tempPrefs = new HashMap<String, String>();

						tempPrefs.put("EXCHANGE_CODE", tempCode);
						tempPrefs.put("ACCOUNT_NO", null);
						tempPrefs.put("BranchCode", null);

						tempPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", token);
						tempPrefs.put("TRADE_EXCHANGE_CODE", token);

						BrokerConfig.saveBrokerPrefs(LoginActivity.this, appPrefs, tempPrefs);
						tempPrefs.clear();
					}
				}

				// If neither exchange is subscribed, the first pending exchange is used.
				if (BrokerConfig.senderCode == null) {

					String token = (String) ReferenceData.getPendingNames().get(0);
					String tempCode = (String) ReferenceData.getPendingIds().get(0);

					BrokerConfig.senderCode = BrokerConfig.symbolNames.get(tempCode);
					BrokerConfig.pageSize = BrokerConfig.defaultFlags.get(tempCode).intValue();

					Map<String, String> tempPrefs = new HashMap<String, String>();

					tempPrefs.put("EXCHANGE_CODE", tempCode);
					tempPrefs.put("ACCOUNT_NO", null);
					tempPrefs.put("BranchCode", null);

					tempPrefs.put("TRADE_PREFERENCE_EXCHG_CODE", token);
					tempPrefs.put("TRADE_EXCHANGE_CODE", token);

					BrokerConfig.saveBrokerPrefs(LoginActivity.this, appPrefs, tempPrefs);
					tempPrefs.clear();
				}
			}

			// A non-blank QC server from the broker configuration replaces the sender code chosen
			// above.
			String limitOverride = BrokerConfig.tradeOptions.getQcServer();

			if(limitOverride != null && limitOverride.trim().length() > 0) {
				BrokerConfig.senderCode = limitOverride;
			}

			// Next step: obtain the QC session and start the background threads.
			new ClientSetupTask().execute();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(R.string.login_step5));
			}
		}
	}

	/**
	 * Retrieves the exchanges the user is subscribed to.
	 */
	private class ExchangeListTask extends AsyncTask<Boolean, Void, Exception> {

		/**
		 * Built in onPreExecute, so each task, including a retry, gets a fresh fetcher from the
		 * current LMS settings.
		 */
		private ExchangeFetcher exchangeFetcher;
		private List<ExchangeEntry> exchangeItems = null;
		/**
		 * Per-exchange limits from the feature list. They override each exchange's market depth
		 * level in onPostExecute.
		 */
		private HashMap<String, Integer> exchangeLimits = new HashMap<String, Integer>();

		@Override
		protected Exception doInBackground(Boolean ...checkPrefBroker) {
			String userId = username;

			try {
				// A non-blank broker id is prefixed with a slash, so broker "X" and user "u" send
				// "X/u".
				if(brokerId != null && brokerId.trim().length() > 0) {
					userId = brokerId + "/" + username;
				}

				String responseExchange = exchangeFetcher.requestLogin(userId, checkPrefBroker[0]);

				if(responseExchange == null || responseExchange.trim().length() == 0) {
					throw(new Exception("ERROR_1041-Failed To Gather User Subscribed Exchange List.\nKindly Ensure Neccessary Subscription Has Been Made.\nThanks."));
				}

				// A successful status parses services and features. A failed status with an error
				// message longer than one character is thrown; the literal "null" becomes the
				// generic ERROR_1041. A failed status with no message falls through to
				// getServices.
				if (exchangeFetcher.parseLoginStatus(responseExchange)) {
					exchangeFetcher.parseServices(responseExchange);

					exchangeLimits = exchangeFetcher.parseFeatures(responseExchange);
				} else if (exchangeFetcher.getErrorMessage() != null && exchangeFetcher.getErrorMessage().trim().length() > 1) {

					if(exchangeFetcher.getErrorMessage().equalsIgnoreCase("null")) {
						throw(new Exception("ERROR_1041-Failed To Gather User Subscribed Exchange List.\nKindly Ensure Neccessary Subscription Has Been Made.\nThanks."));
					} else {
						throw(new Exception(exchangeFetcher.getErrorMessage()));
					}
				}

				// The parsed exchange list is also kept on StockApplication.
				exchangeItems = exchangeFetcher.getServices();
				((StockApplication) getApplication()).setExchangeInfos(exchangeItems);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);

			if (exception != null) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) { e.printStackTrace(); }

				// loginAttempts is reset to 0 in submitLogin, so up to 3 plain retries run. After
				// that, a failure either reports the error or, when retryWithPrefBroker is on,
				// retries once with the preferred-broker flag set.
				if (loginAttempts < 3) {
					// Each retry is a new task instance, because an AsyncTask can run only once.
					loginAttempts++;
					new ExchangeListTask().execute(false);
				} else {
					// The preferred-broker retry happens only once: after it, loginAttempts is
					// above 3 and the error is reported.
					if(!BrokerConfig.tradeOptions.isBypassLmsIfFailed() || loginAttempts > 3) {
						postError(exception);
						return;
					}
					loginAttempts++;
					new ExchangeListTask().execute(true);
				}
			} else {
				System.out.println("LMSdebug: exception is null");
				// Parallel arrays indexed by the position of each exchange in the list.
				String code[] = new String[exchangeItems.size()];
				String shortName[] = new String[exchangeItems.size()];
				String fullName[] = new String[exchangeItems.size()];
				String displayName[] = new String[exchangeItems.size()];
				String displayToken[] = new String[exchangeItems.size()];
				int displayLimit[] = new int[exchangeItems.size()];

				// The pending lists are rebuilt from scratch for this login.
				if(ReferenceData.getPendingIds().size() != 0)
					ReferenceData.getPendingIds().clear();

				if(ReferenceData.getPendingNames().size() != 0)
					ReferenceData.getPendingNames().clear();

				Map<String, String> tempMap = new HashMap<String, String>();
				List<String> displayNameList = new ArrayList<String>();

				// Turns true if any exchange has type "01".
				BrokerConfig.isDirty = false;

				for (int i=0; i<exchangeItems.size(); i++) {
					ExchangeEntry exchangeBean = exchangeItems.get(i);

					code[i] = exchangeBean.getExchangeId();
					shortName[i] = exchangeBean.getExchangeCode();
					fullName[i] = exchangeBean.getFeedUrl();
					displayName[i] = exchangeBean.getExchangeName() + " (" + exchangeBean.getExchangeCode() + ")";
					displayToken[i] = exchangeBean.getTradeExchangeCode();
					displayLimit[i] = exchangeBean.getMarketDepthLevel();

					// A feature limit for the exchange code replaces its market depth level.
					if(exchangeLimits.get(exchangeBean.getExchangeCode()) != null) {
						displayLimit[i] = exchangeLimits.get(exchangeBean.getExchangeCode()).intValue();
					}

					// All the per-exchange settings below are keyed by the exchange code.
					BrokerConfig.putIntValue(shortName[i],displayLimit[i]);
					// Exchange id "02" is the derivatives exchange (PortfolioActivity's derivative pages).
					if("02".equals(code[i]) && !BrokerConfig.getDerivativeExchanges().contains(shortName[i]))
						BrokerConfig.getDerivativeExchanges().add(shortName[i]);
					BrokerConfig.putTextValue(shortName[i], exchangeBean.getFcBitMode());
					BrokerConfig.putParsedValue(shortName[i], fullName[i]);
					BrokerConfig.storeCodeLimit(shortName[i], fullName[i]);

					ReferenceData.putAlias(shortName[i], displayName[i]);

					// Keeps the codes in order of first appearance without duplicates. For a
					// repeated code, tempMap keeps the display token of the last entry.
					if(! displayNameList.contains(shortName[i]))
						displayNameList.add(shortName[i]);

					tempMap.put(shortName[i], displayToken[i]);

					ReferenceData.putInfo(shortName[i], code[i]);

					if(exchangeBean.getExchangeType().equals("01"))
						BrokerConfig.isDirty = true;
				}

				// Adds names and ids in step, so index q of one list matches index q of the other.
				for (String exch : displayNameList) {
					ReferenceData.addPendingName(tempMap.get(exch));
					ReferenceData.addPendingId(exch);
				}

				tempMap.clear();
				displayNameList.clear();

				// With no subscribed exchange the login cannot continue, and ERROR_1041 is
				// reported.
				if (ReferenceData.getPendingNames().size() == 0 &&
					ReferenceData.getPendingIds().size() == 0) {

					try	{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) { e.printStackTrace(); }

					postError(new Exception("ERROR_1041-Failed To Gather User Subscribed Exchange List.\nKindly Ensure Neccessary Subscription Has Been Made.\nThanks."));

					return;
				}

				// Each broker account is named after its subscribed exchange, or after its own
				// market code when it has none.
				for (StockDetail2 account : brokerAccounts) {
					String marketCode = account.getMarketCode();

					boolean match = false;
					for (int z=0; z<ReferenceData.getPendingIds().size(); z++) {
						if (marketCode.equals(ReferenceData.getPendingIds().get(z))) {
							match = true;
							account.setStockName((String) ReferenceData.getPendingNames().get(z));
							break;
						}
					}

					if (!match) {
						account.setStockName(marketCode);
					}
				}

				// Next step: load the trade accounts.
				new AccountLoadTask().execute();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground.
			exchangeFetcher = new ExchangeFetcher(BrokerConfig.tradeOptions.getLmsServer(), BrokerConfig.tradeOptions.getLmsSponsor(), BrokerConfig.tradeOptions.getLmsProduct());

			if (progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(R.string.login_step4));
			}
		}
	}

	/**
	 * Sends the login request to the ATP server and stores the returned session data.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Exception> {
		/**
		 * Version tag and device identifier, built in onPreExecute and sent as
		 * PARAM_STR_EXTRA_INFO.
		 */
		private String deviceInfo;

		@Override
		protected Exception doInBackground(Void ...params){
			// AES configurations send the key bytes under USERPARAM_KEY and the others send the
			// ATP session key. Both come from HandshakeTask.
			Map parms = new HashMap();
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				parms.put("USERPARAM_KEY",userParamKey);
			} else {
				parms.put("USERPARAM_KEY",atpKey);
			}

			parms.put("USERNAME", username);
			parms.put("PASSWORD", password);
			// With E2EE, PASSWORD already holds the encrypted form, and the random number and
			// RSA-encrypted password go with it.
			if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
				parms.put("E2EERANDOMNUM", e2eRandomNum);
				parms.put("RSAPASSWORD", rsaPassword);
			}
			parms.put("PARAM_STR_DEVICE_OS_TYPE", N2nUtil.getPlatformName());
			parms.put("PARAM_STR_DEVICE_OS_VERSION", N2nUtil.getOsVersion());
			parms.put("PARAM_STR_DEVICE_MODEL", N2nUtil.getDeviceModel());
			parms.put("PARAM_STR_DEVICE_CONNECTIVITY", N2nUtil.getNetworkInfo(LoginActivity.this));
			parms.put("PARAM_STR_SIM_OPERATOR_NAME", N2nUtil.getSimOperator(LoginActivity.this));
			parms.put("PARAM_STR_EXTRA_INFO", deviceInfo);
			parms.put("PARAM_STR_SCREEN_SIZE", N2nUtil.getScreenResolution(LoginActivity.this));
			parms.put("BROKER_ID", brokerId);

			// Sent only for fingerprint logins, which set loginType.
			if (loginType != null) {
				parms.put("STR_LOGIN_TYPE", loginType);
			}

			StringBuffer bufferText = new StringBuffer(25600);

			// Both are reset so a failed attempt leaves no userParam from an earlier one.
			responseBuffer = new StringBuffer();
			userParam = null;

			try {
				// tradeLogin returns the user parameter and fills bufferText with the full
				// response and responseBuffer with the parameter string saved below.
				userParam = AtpConnectUtil.tradeLogin(parms, bufferText, responseBuffer);
			} catch (ResponseException e) {
				return e;
			} catch (ServiceException e) {
				return (new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
			} catch (Exception e) {
				return e;
			}

			responseText = bufferText.toString();

			return null;
		}

		@Override
		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);

			if (exception != null) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) { e.printStackTrace(); }

				// During a fingerprint login, an error mentioning "1109 ATP" clears the saved
				// fingerprint credentials through showReactivateDialog and is not reported as a
				// plain error.
				if(BrokerConfig.isNoticeEnabled && exception.getMessage().contains("1109 ATP")) {
					String dialogText = exception.getMessage() + "\n\nYour password has been changed. Please re-activate TouchID!";
					showReactivateDialog(dialogText);
					return;
				}
				postError(exception);
				return;
			}

			// The response is read as Java properties in ISO-8859-1. Bracketed names such as
			// [SenderCode] become property keys.
			Properties props = new Properties();

			// Two-factor and client limit data are parsed from the raw text before the properties.
			BrokerConfig.cacheState = StockResponseParser.parseTwoFactorInfo(responseText);
			BrokerConfig.levelValues = StockResponseParser.parseClientLimitOptions(responseText);

			try {
				props.load(new ByteArrayInputStream(responseText.getBytes("ISO-8859-1")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch(IOException e) {
				postError(e);
				e.printStackTrace();
			}

			// Both may be null if the response lacks them; the sender code is later checked
			// against every trade account.
			senderCode = props.getProperty("[SenderCode]");
			brokerCode = props.getProperty("[BrokerCode]");

			List temp = new ArrayList();

			if (props.containsKey("[MapPaymentCode]")) {
				temp = StockResponseParser.parsePaymentCodes(responseText);
			}

			((StockApplication) getApplication()).setCodeList(temp);

			String lastValue = appPrefs.getString("USER_NAME", null);

			// The saved name is compared in lower case with the name just used. If they differ,
			// BrokerConfig.currentAccount is cleared for the new user.
			if (lastValue != null && !lastValue.toLowerCase().equals(username)) {
				BrokerConfig.currentAccount = null;
			}

			// The editor is kept in the field because ClientSetupTask later commits the IsAppExit
			// flag through it.
			prefsEditor = appPrefs.edit();
			prefsEditor.putString("ATP_USER_PARAM", userParam);
			prefsEditor.putString("ATP_PARAM_STRING", responseBuffer.toString());
			prefsEditor.putString("SENDER_CODE", senderCode);
			prefsEditor.putString("BROKER_CODE", brokerCode);
			prefsEditor.putString("USER_NAME", username);
			prefsEditor.putString("IS_REMEMBER_ME", String.valueOf(rememberMe));

			prefsEditor.commit();

			// Index 0 is read as busy, 1 as ready, 2 as the TC Plus password-change flag and 3 as
			// whether to add the expiry message.
			boolean[] loginStatus = StockResponseParser.parseLoginStatus(responseText);
			BrokerConfig.setBusy(loginStatus[0]);
			BrokerConfig.setReady(loginStatus[1]);

			// The TC Plus flag counts only when the broker requires it.
			boolean tcPlusChangePwdRequired = false;
			if (BrokerConfig.tradeOptions.isRequireLoginTcPlusToChangeHint())
				tcPlusChangePwdRequired = loginStatus[2];

			// The e-contract and T&C checks run only when the broker enables them; otherwise the
			// defaults stand.
			if (BrokerConfig.tradeOptions.isCheckOnlineTnC()) {
				eContractRequired = StockResponseParser.parseEContractAccepted(responseText);
			}

			if (BrokerConfig.tradeOptions.isCheckSharesConsolidateTnc()) {
				tncInfoRequired = StockResponseParser.parseTncInfoRequired(responseText);
			}

			// A "N" in [DMAAccepted] sets dmaAgreementRequired to "Y". Any other value, or a
			// missing key, sets it to "N".
			BrokerConfig.dmaAgreementRequired = "N".equalsIgnoreCase(props.getProperty("[DMAAccepted]")) ? "Y" : "N";

			// Any of these flags stops the chain here. The TC Plus case shows a message, and
			// otherwise the change-password screen opens.
			if (BrokerConfig.isBusy() || BrokerConfig.isReady() || tcPlusChangePwdRequired) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) { e.printStackTrace(); }

				if (tcPlusChangePwdRequired) {
					String msg = "Dear Customer, for first time login, please visit TC Plus at TC_PLUS_LINK to change your password, trading pin and security questions." ;
					msg = msg.replace("TC_PLUS_LINK", BrokerConfig.tradeOptions.getTcPlusLink());
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setMessage(msg)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					if (!isFinishing()) {
						alert.show();
					}

				} else {
					Intent intent = new Intent();
					// PASSWORD_TYPE is 0 when the busy flag is set and 1 otherwise.
					intent.putExtra("PASSWORD_TYPE", BrokerConfig.isBusy() ? 0 : 1);
					if(loginStatus[3]){
						intent.putExtra("STATUS_MSG",getResources().getString(R.string.password_expiry_message));
					}
					intent.setClass(LoginActivity.this, ChangePasswordActivity.class);
					startActivity(intent);
				}
			} else {
				// The username and remember-me choice are saved under keys prefixed with the app
				// name, where repaintLoginUi reads them.
				Map <String, String> initPrefMap = new HashMap<String, String>();
				initPrefMap.put(BrokerConfig.tradeOptions.getAppName() + "_USER_NAME", username);
				initPrefMap.put(BrokerConfig.tradeOptions.getAppName() + "_IS_REMEMBER_ME", String.valueOf(rememberMe));

				BrokerConfig.saveInitPrefs(LoginActivity.this, initPrefMap);

				StringBuffer sb = new StringBuffer();
				// parseOrders also fills sb with the text that subscriptionList is parsed from.
				brokerAccounts = StockResponseParser.parseOrders(responseText,sb);

				subscriptionList = StockResponseParser.parseQuoteEntries(sb.toString());

				// Payment settings are looked up per broker account under "marketCode|B" and
				// "marketCode|Def", and each one found is attached to the account.
				if(props.containsKey("[PaymentCfg_Payment]")) {

					String paymentText = responseText.substring(responseText.indexOf("[PaymentCfg_Payment]"));
					Map<String, LookupEntry> paymentSet = StockResponseParser.parsePaymentConfig(paymentText);

					String[] paymentNames = {"B", "Def"};
					if(paymentSet.size() > 0) {

						for (StockDetail2 entry : brokerAccounts) {
							String marketCode = entry.getMarketCode();
							for(int q=0; q<paymentNames.length; q++) {
								String key = marketCode + "|" + paymentNames[q];
								if(paymentSet.containsKey(key)) {
									LookupEntry pbean = paymentSet.get(key);
									entry.putGroup(pbean.getKey(), pbean);
								}
							}
						}
					}
				}

				// User info and config settings are applied from the same response before the
				// exchange list loads.
				BrokerConfig.setUserInfo(StockResponseParser.parseUserInfo(responseText));
				StockResponseParser.applyConfigSettings(responseText);

				if (userParam != null) {
					// a new session: the last logout's flag no longer holds
					BrokerConfig.loggingOut = false;
					// proceed to the exchange list loading
					new ExchangeListTask().execute(false);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(R.string.login_step3));
			}

			// Built here on the UI thread, so doInBackground only reads it.
			deviceInfo = getResources().getString(R.string.version_tag) + " [UDID]" + N2nUtil.getDeviceIdentifier(LoginActivity.this);
		}
	}

	/**
	 * Performs the ATP key handshake before logging in.
	 */
	private class HandshakeTask extends AsyncTask<Void, Void, Exception>  {
		/**
		 * AES configurations fetch a public key, request the trade key data with it and then
		 * obtain the user parameter key. Each call is retried up to maxRetries times. Other
		 * configurations only fetch an ATP session key.
		 */
		@Override
		protected Exception doInBackground(Void ... params){
			PublicKey pubKey;
			String[] aesKeyData;
			try {
				if (BrokerConfig.tradeOptions.isAesEncryption()) {
					// API level 24 and above use fetchPublicKey; older devices use the LbSupport
					// variant.
					if (Build.VERSION.SDK_INT >= 24) {
						pubKey = AtpConnectUtil.fetchPublicKey();
						retryCount = 0;
						// retryCount is reset before and after each loop, so every call gets its
						// full retry budget.
						while(retryCount < BrokerConfig.maxRetries && pubKey == null) {
							retryCount++;
							pubKey = AtpConnectUtil.fetchPublicKey();
						}

						retryCount = 0;
						if (pubKey == null)
							throw (new Exception("Unable to establish a connection. Please try again.\nIf problem persist, contact our support for further assistance.\nThank You. (1001)"));

						// The first request reuses the key just fetched.
						aesKeyData = AtpConnectUtil.requestTradeKey(pubKey);

						// each retry fetches a fresh public key
						while(retryCount < BrokerConfig.maxRetries && aesKeyData == null) {
							retryCount++;
							pubKey = AtpConnectUtil.fetchPublicKey();
							if (pubKey == null)
								throw (new Exception("Unable to establish a connection. Please try again.\nIf problem persist, contact our support for further assistance.\nThank You. (1001)"));
							aesKeyData = AtpConnectUtil.requestTradeKey(pubKey);
						}

						retryCount = 0;
						if (aesKeyData == null)
							throw (new Exception(ErrorResponseChecker.replaceVersionPlaceholder("Unable to establish a connection. Please try again.\nIf problem persist, contact our support for further assistance.\nThank You. (1002.##)")));
						// The first element of the key data becomes handshakeKey, which
						// onPostExecute passes on as the broker code.
						handshakeKey = aesKeyData[0];

						// The full key data is needed to obtain the user parameter key that
						// LoginTask sends.
						userParamKey = AtpConnectUtil.getTradeSession2(aesKeyData);

						while(retryCount < BrokerConfig.maxRetries && userParamKey == null) {
							retryCount++;
							userParamKey = AtpConnectUtil.getTradeSession2(aesKeyData);
						}

						retryCount = 0;
						if (userParamKey == null)
							throw (new Exception(ErrorResponseChecker.replaceVersionPlaceholder("Unable to establish a connection. Please try again.\nIf problem persist, contact our support for further assistance.\nThank You. (1003.##)")));

					} else {

						// On this path each retry reuses the same public key.
						retryCount = 0;
						pubKey = AtpConnectUtil.fetchPublicKeyLbSupport();

						while(retryCount < BrokerConfig.maxRetries && pubKey == null) {
							retryCount++;
							pubKey = AtpConnectUtil.fetchPublicKeyLbSupport();
						}

						retryCount = 0;
						if (pubKey == null)
							throw(new Exception("Unable to establish a connection. Please try again.\nIf problem persist, contact our support for further assistance.\nThank You. (1001)"));

						aesKeyData = AtpConnectUtil.requestTradeKey(pubKey);
						while(retryCount < BrokerConfig.maxRetries && aesKeyData == null) {
							retryCount++;
							aesKeyData = AtpConnectUtil.requestTradeKey(pubKey);
						}

						retryCount = 0;
						if (aesKeyData == null)
							throw(new Exception(ErrorResponseChecker.replaceVersionPlaceholder("Unable to establish a connection. Please try again.\nIf problem persist, contact our support for further assistance.\nThank You. (1002.##)")));
						handshakeKey = aesKeyData[0];

						userParamKey = AtpConnectUtil.getTradeSession2(aesKeyData);
						while(retryCount < BrokerConfig.maxRetries && userParamKey == null) {
							retryCount++;
							userParamKey = AtpConnectUtil.getTradeSession2(aesKeyData);
						}

						retryCount = 0;
						if (userParamKey == null )
							throw(new Exception(ErrorResponseChecker.replaceVersionPlaceholder("Unable to establish a connection. Please try again.\nIf problem persist, contact our support for further assistance.\nThank You. (1003.##)")));
					}

				} else {
					// A null session after the retries gives ERROR_1001.
					atpKey = AtpConnectUtil.fetchSession();

					while(retryCount < BrokerConfig.maxRetries && atpKey == null) {
						retryCount++;
						atpKey = AtpConnectUtil.fetchSession();
					}

					retryCount = 0;
					if (atpKey == null)
						throw(new Exception("ERROR_1001-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
				}
				return null;
			} catch(ServiceException e) {
				e.printStackTrace();
				return(new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}

		}

		@Override
		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);

			try {
				if (exception != null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					postError(exception);
					return;
				}

				// The key for the current mode is checked again, and a missing key ends the chain
				// silently.
				if (BrokerConfig.tradeOptions.isAesEncryption()) {
					if (userParamKey == null)
						return;
				} else {
					if (atpKey == null)
						return;
				}

				// handshakeKey is only set on the AES path, so other logins leave the broker code
				// cleared.
				if (handshakeKey != null) {
					BrokerConfig.setBrokerCode(handshakeKey);
				}

				// proceed to the actual login process
				new LoginTask().execute();
			} catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				// The dialog is shown here only if ChallengeTask has not shown it already.
				progressDialog.setMessage(getResources().getString(R.string.login_step2));
				if (!LoginActivity.this.isFinishing() && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Fetches the E2EE challenge and encrypts the password with it.
	 */
	private class ChallengeTask extends AsyncTask<String, Void, Exception>  {
		/**
		 * The raw challenge is kept for onPostExecute, which parses it on the UI thread.
		 */
		String handshakeResponse = null;
		String userPassword = null;

		@Override
		protected Exception doInBackground(String ...passwords) {
			try {
				String response = AtpConnectUtil.fetchE2EEParams();
				handshakeResponse = response;
				// A null response gives ERROR_1037.
				if (response == null)
					throw(new Exception("ERROR_1037-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));

				// The response needs at least two CRLF-separated lines. The second line's data
				// starts after ")=", so "key)=a|b" gives "a|b".
				if (response.split("\r\n").length < 2) {
					throw(new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
				}

				String rawData = handshakeResponse.split("\r\n")[1];
				String data = rawData.substring(rawData.indexOf(")=") + 2, rawData.length());
				if (data.split("\\|").length == 0) {
					throw(new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
				}

				// The plain password is kept only until onPostExecute encrypts it.
				userPassword = passwords[0];
				return null;
			} catch (ResponseException e) {
				e.printStackTrace();
				return e;
			} catch (ServiceException e) {
				e.printStackTrace();
				return(new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks."));
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}

		}

		@Override
		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);

			try {
				if (exception != null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					postError(exception);
					return;
				}

				// password is replaced by its encrypted form, and the random number is kept for
				// LoginTask.
				StockInfo info = StockResponseParser.parseE2eeInfo(handshakeResponse);
				password = StockFormatter.encryptWithModel(info, userPassword);
				e2eRandomNum = info.getRandomNumber();

				// A public key built from the challenge's format, modulus and exponent encrypts
				// the plain password a second time for RSAPASSWORD.
				PublicKey publicKey = StockFormatter.buildPublicKey(info.getPublicKeyFormat(), info.getPublicKeyModulus(), info.getPublicKeyExponent());
				rsaPassword = StockFormatter.encryptWithPublicKey(publicKey, userPassword);

				// proceed to technical handshake
				new HandshakeTask().execute();
			} catch (Exception e) {
				e.printStackTrace();
				postError(e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// The first step of the E2EE path opens the progress dialog that the later steps
				// update.
				progressDialog.setMessage(getResources().getString(R.string.login_step1));
				if (!LoginActivity.this.isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
}
