/*
 * Activates fingerprint sign-in for a user. The activate button checks the typed user ID and
 * password, then starts a chain of background tasks in which each task's onPostExecute launches
 * the next: ResponseDecodeTask, KeyExchangeTask, HandshakeTask and PreLoginTask when E2EE is
 * enabled, otherwise the chain starts at KeyExchangeTask. The tasks pass data through activity
 * fields (session keys, password forms, sender code, retryCount) and share one progress dialog
 * whose message changes at each stage. A successful pre-login stores its token, prepares an
 * AES/CBC cipher bound to an Android Keystore key that needs user authentication, and gives it to
 * a FingerprintDialog. encryptPassword stores the password encrypted with that cipher, and
 * onEncryptionResult switches to the success layout.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ResponseException;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.fingerprint.FingerprintDialog;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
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
 * Screen built on CustomWindow; the title, icon and menu views it configures in onCreate are
 * inherited from that class.
 */
public class ActivateTouchIDActivity extends CustomWindow {

    private LinearLayout activateLayout, successLayout;
    private EditText nameField, passwordField;
	private Button activateButton;
    private Button proceedButton;
	private ProgressDialog progressDialog;
	private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs2;
    /**
     * keyStore and keyGenerator stay null until a successful pre-login assigns them in
     * PreLoginTask.onPostExecute, so createKey, loadOrCreateKey, createCipher and prepareCipher
     * may only run after that point.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;

    /**
     * Shared by every retry loop in the tasks. Each loop resets it to 0 afterwards, so the next
     * loop starts with the full BrokerConfig.maxRetries budget. Within one chain the tasks run one
     * after another because each starts from the previous task's onPostExecute.
     */
    private int retryCount = 0;
    /**
     * password starts as the trimmed typed text, and with E2EE ResponseDecodeTask replaces it with
     * its encrypted form. passwordToEncrypt keeps the plain text for the fingerprint step.
     */
    private String userId, password, passwordToEncrypt;
    /**
     * Set by ResponseDecodeTask and sent only when E2EE is enabled.
     */
    private String e2eeRandomNum, rsaPassword;
    private String senderCode;
    /**
     * sessionId comes from session[0] on the AES key-exchange path. responseText and
     * handshakeResult are written by HandshakeTask.
     */
    private String sessionId = null, responseText, handshakeResult;
    /**
     * Only one of these carries the session key: userParamKey when AES encryption is off,
     * userParamKeyBytes when it is on. Every request picks between them with the same
     * isAesEncryption check.
     */
    private String userParamKey = null;
    /**
     * Sent as BROKER_ID in the handshake; it is not assigned anywhere in this class.
     */
    public static String brokerId;
    private byte[] userParamKeyBytes = null;
    private StringBuffer responseBuffer;

    /**
     * Built while the activity is constructed, which happens on the main thread, so this Handler
     * delivers on the UI thread. postError uses it so that N2nUtil.showErrorDialog always runs
     * there, whichever thread reported the error.
     */
    final Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj must hold an Exception; postError is the only sender in this class.
            Exception exception = (Exception) msg.obj;

            N2nUtil.showErrorDialog(exception, ActivateTouchIDActivity.this);
        }
    };

    @SuppressLint("NewApi")
    @TargetApi(23)
    private SecretKey createKey() {
        try {
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    "com.valrotia.android.stock",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            return keyGenerator.generateKey();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Loads the keystore and returns the key stored under the alias, calling createKey only when
     * no key exists. Returns null if loading fails or createKey returns null.
     */
    private SecretKey loadOrCreateKey() {
        try {
            keyStore.load(null);
            // Android Keystore entries have no password, hence the null.
            SecretKey key = (SecretKey) keyStore.getKey("com.valrotia.android.stock", null);
            if (key != null) {
                return key;
            }
            key = createKey();
            return key;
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
     * Builds an AES/CBC/PKCS7Padding cipher. Only ENCRYPT_MODE initializes it with the keystore
     * key; the cipher then picks its own IV, which encryptPassword reads back. Any other mode
     * returns an uninitialized cipher, and each caught failure prints a stack trace and returns
     * null.
     */
    public Cipher createCipher(int mode) {
        try {
            keyStore.load(null);

            Cipher c = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (mode == Cipher.ENCRYPT_MODE) {
                c.init(mode, loadOrCreateKey());
            }
            return c;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes at most two attempts. If the first createCipher call returns null, a fresh key is
     * generated and the cipher is built once more. The result is whether the cipher field ended up
     * non-null.
     */
    private boolean prepareCipher(){
        boolean result = true;

        cipher = createCipher(Cipher.ENCRYPT_MODE);

        if (cipher == null) {
            createKey();
            cipher = createCipher(Cipher.ENCRYPT_MODE);
        }

        if (cipher == null) {
            result = false;
        }

        return result;
    }

    /**
     * Shows a one-button alert; pressing OK moves focus to the field that failed, so the user
     * lands on it.
     */
    private void showError(String errorMsg , final EditText b){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(errorMsg)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                b.requestFocus();
                            }
                        });

        AlertDialog alertDialog = builder.create();

        // The dialog is only shown while the activity is not finishing.
        if (!isFinishing()){
            alertDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The APP_DATA preferences receive the pre-login token, the isPreLoginValidated flag and
        // the encrypted fingerprint credentials written later in this class.
        prefs2 = getSharedPreferences("APP_DATA" , Context.MODE_PRIVATE);

        // The language is loaded before setContentView inflates the layout.
        if (BrokerConfig.tradeOptions.isEnableLocalization()) {
            super.loadLanguage();
        }
        setContentView(R.layout.activity_activate_touchid);

        // titleText, iconImage and menuButton are inherited from CustomWindow; this screen hides
        // the menu button.
        titleText.setText(getResources().getString(R.string.touchid_btn_activate));
        iconImage.setImageResource(R.drawable.menuicon_acc_setting);
        menuButton.setVisibility(View.GONE);

        // initialize XML elements
        nameField = (EditText) findViewById(R.id.nameField);
        passwordField = (EditText) findViewById(R.id.passwordField);
		activateButton = (Button) findViewById(R.id.btnActivateTouchID);
        activateLayout = (LinearLayout) findViewById(R.id.layout_activate);
        successLayout = (LinearLayout) findViewById(R.id.layout_success);
        proceedButton = (Button) findViewById(R.id.btnProceed);

        // One progress dialog serves the whole chain. The first task shows it, later tasks change
        // its message, and it is dismissed on an error or when pre-login completes.
        progressDialog = new ProgressDialog(this);
        prefsEditor = prefs2.edit();

		activateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Both fields are checked after trimming, so input made only of spaces counts as
				// blank. Only the first blank field gets the error and the focus.
				if (nameField.getText().toString().trim().length() == 0) {
                    showError("User ID must not be blank" , nameField);
					return;
				}

                else if (passwordField.getText().toString().trim().length() == 0) {
                    showError("Password must not be blank" , passwordField);
                    return;
                }

                // The soft keyboard is hidden before the progress dialog appears.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

                // The values are trimmed just as in the checks above, so leading or trailing
                // spaces in the password are dropped.
                userId = nameField.getText().toString().trim();
                password = passwordField.getText().toString().trim();
                // This copy is taken before an E2EE step can overwrite password.
                passwordToEncrypt = password;

                // The field is emptied as soon as its value is read, so a failed attempt requires
                // typing the password again.
                passwordField.setText("");

                // With E2EE on, the chain first fetches E2EE parameters and encrypts the password.
                // Otherwise it goes straight to the session key exchange.
                if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
                    new ResponseDecodeTask().execute(password);
                } else {
                    new KeyExchangeTask().execute();
                }
			}
		});

        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                finish();

            }
        });

        // The success layout stays hidden until onEncryptionResult(true) swaps it in.
        successLayout.setVisibility(View.GONE);

    }

    /**
     * Not called from this class. On success it replaces the activation form with the success
     * layout; on failure it only logs, and the form stays visible.
     */
    public void onEncryptionResult(boolean success) {
        if (success) {
            ReferenceData.debugLog("Fingerprint encryption success!");
            activateLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);

        } else {
            ReferenceData.debugLog("Fingerprint encryption error!");
        }
    }

    /**
     * Callable from any thread: the exception travels as the message object to errorHandler, which
     * shows it on the UI thread.
     */
    public void postError(Exception t){
        final Message m = errorHandler.obtainMessage();
        m.obj = t;
        errorHandler.sendMessage(m);
    }

    /**
     * Last network step of the chain. It sends the user ID, password forms, session key, device id
     * and the sender code found by HandshakeTask for pre-login validation. On status "0" it sets
     * up the keystore cipher and opens the fingerprint dialog.
     */
    private class PreLoginTask extends AsyncTask<Void, Void, Exception> {

        /**
         * Filled in onPreExecute on the UI thread before doInBackground reads it.
         */
        private String deviceId = null;
        String response = null;

        PreLoginTask() {

        }

        @Override
        protected Exception doInBackground(Void... arg0) {

            Map<String, Object> param = new HashMap<String, Object>();

            //building the request data
            try {

                // The key type follows the same AES flag that KeyExchangeTask used to fill these
                // fields.
                if (BrokerConfig.tradeOptions.isAesEncryption()) {
                    param.put("USERPARAM_KEY", userParamKeyBytes);
                } else {
                    param.put("USERPARAM_KEY", userParamKey);
                }
                param.put("USERNAME", userId);

                if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
                    param.put("E2EERANDOMNUM", e2eeRandomNum);
                    param.put("RSAPASSWORD", rsaPassword);
                }

                // With E2EE on, this is the form produced by encryptWithModel, not the typed text.
                param.put("PASSWORD", password);
                param.put("DEVICEID", deviceId);
                param.put("SENDER_CODE", senderCode);

                // A null response counts as a hard timeout and is retried. For example, with
                // maxRetries 3, validatePreLogin runs at most 4 times. A thrown exception is not
                // retried and ends the task.
                response = AtpConnectUtil.validatePreLogin(param);

                //retry on hard timeout
                while (retryCount < BrokerConfig.maxRetries && response == null) {
                    ++retryCount;
                    response = AtpConnectUtil.validatePreLogin(param);
                }

                //Reset retry count to 0
                retryCount = 0;

            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }

            // Returns null even when every attempt gave a null response; onPostExecute then only
            // dismisses the progress dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            try {
                // On failure the dialog is dismissed first, and the error is then shown through
                // the handler.
                if (e != null){
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    postError(e);

                }
                else {

                    //dismiss progress dialog
                    if(progressDialog.isShowing() && !isFinishing())
                        progressDialog.dismiss();


                    // A null or empty response ends the flow with nothing further shown.
                    if (response != null && !response.isEmpty()) {
                        Map<String, String> parseResult = StockResponseParser.parsePreLoginResponse(response);
                        String preLoginToken = parseResult.get("PRE_LOGIN_TOKEN");
                        String statusCode = parseResult.get("STATUS_CODE");
                        String statusMessage = parseResult.get("STATUS_MSG");

                        // Status "0" means success. Any other code stores isPreLoginValidated as
                        // false and shows the server's STATUS_MSG.
                        if (statusCode.equals("0")) {

                            // commit writes synchronously, so the token is saved before the
                            // fingerprint step begins.
                            prefsEditor.putString("preLoginToken", preLoginToken);
                            prefsEditor.commit();

                            // initialize keystore to store fingerprint key; if available
                            try {
                                // The keystore and key generator are created only here, after a
                                // successful pre-login. A RuntimeException thrown from these
                                // blocks is caught by the catch at the end of this method and only
                                // printed.
                                keyStore = KeyStore.getInstance("AndroidKeyStore");
                            } catch (KeyStoreException e2) {
                                throw new RuntimeException(
                                        "Failed to get an instance of KeyStore", e2);
                            }

                            // initialize keygenerator for encryption; if available
                            try {
                                keyGenerator = KeyGenerator.getInstance(
                                        KeyProperties.KEY_ALGORITHM_AES,
                                        "AndroidKeyStore");
                            } catch (NoSuchAlgorithmException
                                    | NoSuchProviderException e2) {
                                throw new RuntimeException(
                                        "Failed to get an instance of KeyGenerator",
                                        e2);
                            }

                            // If prepareCipher fails, no dialog opens and nothing is shown to the
                            // user.
                            boolean isOk = prepareCipher();
                            if (isOk) {
                                // The dialog receives a cipher ready for encryption, its title
                                // through the arguments bundle, and the plain typed password
                                // through setKeyName.
                                FingerprintDialog downloadCallback = new FingerprintDialog();

                                Bundle bundle = new Bundle();
                                bundle.putString("FINGERPRINT_DIALOG_TITLE", getResources().getString(R.string.pager_title_activate_touchid));

                                downloadCallback.setArguments(bundle);

                                downloadCallback.setCipher(cipher);
                                downloadCallback.setKeyName(passwordToEncrypt);

                                downloadCallback.show(getFragmentManager(), "myFragment");
                            }

                        } else {
                            // Clears the validated flag so that an earlier success is not left in
                            // place after a rejected attempt.
                            prefsEditor.putBoolean("isPreLoginValidated", false);
                            prefsEditor.commit();

                            // Focus returns to the password field, which was emptied when the
                            // button was pressed.
                            showError(statusMessage , passwordField);

                        }
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Runs on the UI thread because it needs the activity as a Context.
                deviceId = N2nUtil.getDeviceIdentifier(ActivateTouchIDActivity.this);

                // update progress dialog message
                if (progressDialog.isShowing()){
                    progressDialog.setMessage(getResources()
                            .getString(R.string.touchid_activate_progress4));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    /**
     * Logs in to the trading server with the session key, credentials and device details. It keeps
     * the raw reply in responseText for reading the sender code that PreLoginTask needs.
     */
    private class HandshakeTask extends AsyncTask<Void, Void, Exception> {

        HandshakeTask() {
        }

        @Override
        protected Exception doInBackground(Void... arg0) {
            Map<String, Object> param = new HashMap<String, Object>();

            // building the request data
            {
                if (BrokerConfig.tradeOptions.isAesEncryption()) {

                    param.put("USERPARAM_KEY", userParamKeyBytes);
                } else {
                    param.put("USERPARAM_KEY", userParamKey);
                }

                param.put("USERNAME", userId);
                param.put("PASSWORD", password);

                if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
                    param.put("E2EERANDOMNUM", e2eeRandomNum);
                    param.put("RSAPASSWORD", rsaPassword);
                }
                param.put("PARAM_STR_DEVICE_OS_TYPE", N2nUtil.getPlatformName());
                param.put("PARAM_STR_DEVICE_OS_VERSION", N2nUtil.getOsVersion());
                param.put("PARAM_STR_DEVICE_MODEL", N2nUtil.getDeviceModel());
                param.put("PARAM_STR_DEVICE_CONNECTIVITY", N2nUtil.getNetworkInfo(ActivateTouchIDActivity.this));
                param.put("PARAM_STR_SIM_OPERATOR_NAME", N2nUtil.getSimOperator(ActivateTouchIDActivity.this));
                param.put("PARAM_STR_EXTRA_INFO", getResources().getString(R.string.version_tag));
                param.put("PARAM_STR_SCREEN_SIZE",
                        N2nUtil.getScreenResolution(ActivateTouchIDActivity.this));
                param.put("BROKER_ID", brokerId);
                param.put("STR_LOGIN_TYPE", "B");
            }

            // The initial capacity is 25 * 1024 = 25600 characters; the buffer grows if the reply
            // is longer.
            StringBuffer tmpResponseStr = new StringBuffer(25 * 1024);
            responseBuffer = new StringBuffer();

            // Cleared first, so a call that throws leaves it null.
            handshakeResult = null;
            try {
                handshakeResult = AtpConnectUtil.tradeLogin(param, tmpResponseStr, responseBuffer);
            } catch(ResponseException re){
                // A ResponseException is returned unchanged, a ServiceException is replaced by the
                // ERROR_1040 message, and anything else is returned as is.
                return re;
            } catch(ServiceException se){
                return new IOException(
                        "ERROR_1040-ATP Connection Handshake Fail.\nPlease try again.\n"
                                + "If problem persist, may contact our support for further assistance.\nThanks.");
            } catch (Exception e) {
                return e;
            }

            responseText = tmpResponseStr.toString();

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            super.onPostExecute(e);

            if (e != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }

                postError(e);

            } else {

                // The reply is read as Properties text. Properties.load(InputStream) decodes
                // ISO-8859-1, so encoding with that same charset keeps characters 0 to 255
                // unchanged.
                Properties props = new Properties();

                try {
                    InputStream iStream = new ByteArrayInputStream(
                            responseText.getBytes("ISO-8859-1"));
                    props.load(iStream);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (IOException ex) {
                    postError(ex);

                    ex.printStackTrace();
                }

                // getProperty returns null when the key is absent, and PreLoginTask then sends
                // SENDER_CODE as null.
                senderCode = props.getProperty("[SenderCode]");

                // A null handshakeResult with no exception ends the chain here without posting an
                // error.
                if (handshakeResult != null) {

                    new PreLoginTask().execute();

                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // update progress dialog message
            if (progressDialog.isShowing()){
                progressDialog.setMessage(getResources()
                        .getString(R.string.touchid_activate_progress3));
            }

        }
    }

    /**
     * Obtains the session key used by every later request. The AES mode stores it as bytes after a
     * public-key exchange, and the other mode stores it as a string from fetchSession.
     */
    private class KeyExchangeTask extends AsyncTask<Void, Void, Exception> {

        /**
         * session[0] is taken as the session id; the whole array is passed to the getTradeSession
         * calls.
         */
        private String[] session;

        KeyExchangeTask() {
        }

        @Override
        protected Exception doInBackground(Void... arg0) {
            try {

                if (BrokerConfig.tradeOptions
                        .isAesEncryption()) {
                    // The AES path chooses its methods by API level. Above 24 it uses
                    // fetchPublicKey2A, requestTradeKeyA and getTradeSession2A; otherwise it uses
                    // fetchPublicKeyLbSupport, requestTradeKey and getTradeSession2. Both take the
                    // same three steps in the same order.
                    if(android.os.Build.VERSION.SDK_INT>24) {

                        // Each step is retried while it returns null, with up to maxRetries extra
                        // calls. The error codes 1005, 1004 and 1002 show which step failed.
                        PublicKey pk = AtpConnectUtil.fetchPublicKey2A();
                        retryCount = 0;

                        while (retryCount < BrokerConfig.maxRetries && pk == null) {
                            ++retryCount;
                            pk = AtpConnectUtil.fetchPublicKey2A();
                        }
                        retryCount = 0;

                        if (pk == null) {
                            throw new Exception(
                                    "ERROR_1005-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        session = AtpConnectUtil.requestTradeKeyA(pk);

                        //retry on hard timeout
                        while (retryCount < BrokerConfig.maxRetries && session == null) {
                            ++retryCount;
                            session = AtpConnectUtil.requestTradeKeyA(pk);
                        }
                        //Reset retry count to 0
                        retryCount = 0;

                        if (session == null) {
                            throw new Exception("ERROR_1004-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        // Becomes the broker code in onPostExecute.
                        sessionId = session[0];
                        userParamKeyBytes = AtpConnectUtil.getTradeSession2A(session);

                        while (retryCount < BrokerConfig.maxRetries && userParamKeyBytes == null) {

                            ++retryCount;

                            userParamKeyBytes = AtpConnectUtil.getTradeSession2A(session);

                        }
                        retryCount = 0;

                        if (userParamKeyBytes == null) {
                            throw new Exception(
                                    "ERROR_1002-ATP Connection Handshake Fail.\nPlease try again.\n"
                                            + "If problem persist, may contact our support for further assistance.\nThanks.");
                        }
                    }else {
                        retryCount = 0;

                        PublicKey pk = AtpConnectUtil.fetchPublicKeyLbSupport();
                        while (retryCount < BrokerConfig.maxRetries && pk == null) {
                            ++retryCount;
                            pk = AtpConnectUtil.fetchPublicKeyLbSupport();
                        }
                        retryCount = 0;

                        if (pk == null) {
                            throw new Exception(
                                    "ERROR_1005-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        session = AtpConnectUtil.requestTradeKey(pk);

                        //retry on hard timeout
                        while (retryCount < BrokerConfig.maxRetries && session == null) {
                            ++retryCount;
                            session = AtpConnectUtil.requestTradeKey(pk);
                        }
                        //Reset retry count to 0
                        retryCount = 0;

                        if (session == null) {
                            throw new Exception("ERROR_1004-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        sessionId = session[0];
                        userParamKeyBytes = AtpConnectUtil.getTradeSession2(session);

                        while (retryCount < BrokerConfig.maxRetries && userParamKeyBytes == null) {

                            ++retryCount;

                            userParamKeyBytes = AtpConnectUtil.getTradeSession2(session);

                        }
                        retryCount = 0;

                        if (userParamKeyBytes == null) {
                            throw new Exception(
                                    "ERROR_1002-ATP Connection Handshake Fail.\nPlease try again.\n"
                                            + "If problem persist, may contact our support for further assistance.\nThanks.");
                        }
                    }
                } else {

                    // Non-AES mode needs only a session string, and ERROR_1001 marks its failure.
                    userParamKey = AtpConnectUtil.fetchSession();

                    while (retryCount < BrokerConfig.maxRetries && userParamKey == null) {

                        ++retryCount;

                        userParamKey = AtpConnectUtil.fetchSession();

                    }
                    retryCount = 0;

                    if (userParamKey == null) {
                        throw new Exception(
                                "ERROR_1001-ATP Connection Handshake Fail.\nPlease try again.\n"
                                        + "If problem persist, may contact our support for further assistance.\nThanks.");
                    }
                }

            } catch(ServiceException se) {
                se.printStackTrace();
                return new IOException(
                        "ERROR_1040-ATP Connection Handshake Fail.\nPlease try again.\n"
                                + "If problem persist, may contact our support for further assistance.\nThanks.");

            } catch(Exception ex) {
                ex.printStackTrace();
                return ex;
            }


            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            try {

                if (e != null) {
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    postError(e);
                }
                else {
                    // The chain goes on only when the key for the active mode is set.
                    if (BrokerConfig.tradeOptions
                            .isAesEncryption()) {
                        if (userParamKeyBytes == null){
                            return;
                        }

                    } else {
                        if (userParamKey == null)
                            return;
                    }

                    // sessionId is assigned only on the AES path. On the non-AES path it keeps
                    // whatever an earlier attempt left there, which is null on the first attempt.
                    if (sessionId != null) {
                        BrokerConfig.setBrokerCode(sessionId);
                    }

                    new HandshakeTask().execute();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {

                // When the chain starts here the dialog is shown now. After ResponseDecodeTask it
                // is already showing, and only its message changes.
                progressDialog.setMessage(getResources()
                        .getString(R.string.touchid_activate_progress2));

                if (!isFinishing() && !progressDialog.isShowing()){
                    progressDialog.show();
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * E2EE first stage: fetches the server's E2EE parameters and checks their layout in the
     * background. It then builds the encrypted password forms on the UI thread before starting
     * KeyExchangeTask.
     */
    private class ResponseDecodeTask extends
            AsyncTask<String, Void, Exception> {

        /**
         * This password field hides the activity's field of the same name. It holds the plain text
         * from args[0], and onPostExecute writes the activity's field through
         * ActivateTouchIDActivity.this.
         */
        String rawResponse = null, password = null;

        ResponseDecodeTask() {

        }

        @Override
        protected Exception doInBackground(String... args) {

            try {

                rawResponse = AtpConnectUtil.fetchE2EEParams();

                if (rawResponse == null) {
                    throw new Exception(
                            "ERROR_1037-ATP Connection Handshake Fail.\nPlease try again.\n"
                                    + "If problem persist, may contact our support for further assistance.\nThanks.");
                }

                // The reply must have at least two CRLF-separated lines. The second line is read
                // after its ")=" marker and split on "|". For example, "K(x)=A|B|C" gives A, B and
                // C.
                String[] orderInfoSplit = rawResponse.split("\r\n");

                if (orderInfoSplit.length < 2) {
                    throw new Exception(
                            "ERROR_1042-ATP Connection Handshake Fail.\nPlease try again.\n"
                                    + "If problem persist, may contact our support for further assistance.\nThanks.");
                }

                // If ")=" is absent, indexOf returns -1, so the substring starts at index 1.
                String[] encryptInfo = orderInfoSplit[1].substring(
                        orderInfoSplit[1].indexOf(")=") + 2,
                        orderInfoSplit[1].length()).split("\\|");

                // split drops trailing empty strings, so this is zero only when the text after the
                // marker is non-empty and made only of "|".
                if (encryptInfo.length == 0) {
                    throw new Exception(
                            "ERROR_1042-ATP Connection Handshake Fail.\nPlease try again.\n"
                                    + "If problem persist, may contact our support for further assistance.\nThanks.");
                }

                // The plain password is kept only after all checks pass.
                password = args[0];

            } catch(ResponseException re){
                re.printStackTrace();
                return re;
            } catch(ServiceException se){
                se.printStackTrace();
                return new IOException(
                        "ERROR_1040-ATP Connection Handshake Fail.\nPlease try again.\n"
                                + "If problem persist, may contact our support for further assistance.\nThanks.");
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            try {
                if (e != null) {

                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    postError(e);

                } else {
                    // The full raw reply is parsed again here into the model that the encryptions
                    // use.
                    StockInfo stockInfo = StockResponseParser.parseE2eeInfo(rawResponse);

                    // The activity's password becomes the encryptWithModel output, sent as
                    // PASSWORD. This task's plain password is what the server public key encrypts
                    // into rsaPassword, which is sent alongside e2eeRandomNum.
                    ActivateTouchIDActivity.this.password = StockFormatter.encryptWithModel(stockInfo, password);
                    e2eeRandomNum = stockInfo.getRandomNumber();

                    PublicKey publicKey = StockFormatter
                            .buildPublicKey(stockInfo.getPublicKeyFormat(), stockInfo.getPublicKeyModulus(),
                                    stockInfo.getPublicKeyExponent());
                    rsaPassword = StockFormatter.encryptWithPublicKey(publicKey, password);

                    new KeyExchangeTask().execute();
                }
            } catch (Exception ex){
                ex.printStackTrace();
                postError(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {

                // First stage of the E2EE chain, and it shows the shared progress dialog.
                progressDialog.setMessage(getResources()
                        .getString(R.string.touchid_activate_progress1));

                if (!isFinishing()){
                    progressDialog.show();
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Not called from this class. It needs the cipher from prepareCipher in encrypt mode, and
     * because the key requires user authentication, doFinal succeeds only once the user has
     * authorized that cipher. On success it stores the ciphertext, IV and user ID, sets
     * isPreLoginValidated to true and returns true; on failure nothing is stored and it returns
     * false.
     */
    public boolean encryptPassword(String password) {
        byte[] encryptedInfo;
        boolean result = false;
        try {

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            encryptedInfo = cipher.doFinal(password.getBytes());

            // The IV was generated by the cipher at init, and decryption with the same key needs
            // it, so it is stored next to the ciphertext as Base64.
            String ivStr = Base64.encodeToString(cipher.getParameters()
                    .getParameterSpec(IvParameterSpec.class).getIV(), Base64.DEFAULT);

            SharedPreferences.Editor e = prefs2.edit();
            e.putBoolean("isPreLoginValidated", true);
            e.putString("EncryptedPassword", Base64.encodeToString(encryptedInfo, Base64.DEFAULT));
            e.putString("TOUCHID_USERNAME", userId);
            e.putString("EncryptedPasswordIV", ivStr);

            // commit writes all four values in one synchronous batch.
            e.commit();

            result = true;

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(
                    ActivateTouchIDActivity.this,
                    "Failed to encrypt the data with the generated key. "
                            + "Retry the purchase",
                    Toast.LENGTH_LONG).show();

            ReferenceData.debugLog("Failed to encrypt the data with the generated key." + e.getMessage());

        } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
        }

        return result;

    }
}
