/*
 * Lets the user turn stock-alert push notifications on or off with one toggle and keeps that
 * switch in step with a remote registration service. On resume, a stored registration for the
 * current user starts a background status check that sets the toggle; otherwise the toggle starts
 * off. Switching on asks for confirmation, gets a push token, then chains GetPublicKeyTask, which
 * signs device claims into the shared jwtToken field, and RegisterDeviceTask, which submits that
 * token. Switching off runs UnRegisterDeviceTask, which clears stored info and then deletes the
 * Firebase instance ID. All tasks share one progress dialog, and the toggle's tag decides whether
 * the listener reacts.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.push.PublicKeySet;
import com.valrotia.android.stock.push.RegistrationApi;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.IOException;

import org.json.JSONObject;

public class SettingsPushNotiActivity extends CustomWindow {
    /**
     * True when the GCM_INFO preferences record a completed registration; read in onCreate and
     * refreshed in onResume before the toggle state is decided.
     */
    private boolean hasDeviceRegistered;
    private ProgressDialog progressDialog;
    private String brokerCode;
    private String deviceId;
    private String gcmUsername;
    private String senderCode;
    private String registrationId;
    private String userName;
    /**
     * Signed token written by GetPublicKeyTask and read by RegisterDeviceTask, which only starts
     * after the first task finishes; the unregister and status-check tasks overwrite it with their
     * own signed claims.
     */
    private String jwtToken;
    /**
     * Its tag also acts as a guard: the listener ignores changes while the tag is null, so every
     * programmatic setChecked is wrapped by clearing the tag and restoring "toggleTAG" afterwards.
     */
    private ToggleButton toggleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BrokerConfig.tradeOptions.isEnableLocalization())
            loadLanguage();
        titleText.setText(getResources().getString(R.string.settings_module_title));
        iconImage.setImageResource(BrokerConfig.tradeOptions.getAccSettingIconBgImg());
        setContentView(R.layout.activity_push_noti_setting);
        
        toggleButton = (ToggleButton) findViewById(R.id.toggle_notification);
        // Tagged before any listener is attached so that the first change the user makes passes
        // the guard in setupToggleListener.
        toggleButton.setTag("toggleTAG");
        progressDialog = new ProgressDialog(this);
        // USER_NAME and BROKER_CODE default to empty strings, so the later equals check on
        // userName does not meet null from here; SENDER_CODE may stay null.
        final SharedPreferences prefs = this.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
        userName = prefs.getString("USER_NAME", "");
        senderCode = prefs.getString("SENDER_CODE", null);
        brokerCode = prefs.getString("BROKER_CODE", "");
        deviceId = N2nUtil.getScreenResolution(this);
        
        SharedPreferences gcmPrefs = this.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
        gcmUsername = gcmPrefs.getString("GCM_USERNAME", "");
        // These values are read again in onResume, so a registration made on this screen updates
        // hasDeviceRegistered and gcmUsername when the screen resumes.
        hasDeviceRegistered = gcmPrefs.getBoolean("HAS_DEVICE_REGISTERED", false);
        ReferenceData.debugLog("debugGCM:currentUserName=" + userName + ", pushInfoUsername: " + gcmUsername);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        //Handle current GCM state.
        SharedPreferences gcmPrefs = getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
        gcmUsername = gcmPrefs.getString("GCM_USERNAME", "");
        hasDeviceRegistered = gcmPrefs.getBoolean("HAS_DEVICE_REGISTERED", false);
        // Example: stored GCM_USERNAME "alice" with HAS_DEVICE_REGISTERED true and current user
        // "alice" starts the server check; with current user "bob" the toggle is shown off and no
        // request is made.
        if (hasDeviceRegistered && userName.equals(gcmUsername)){
            new CheckDeviceStatusTask().execute();
        }
        else{
            // The tag is cleared around setChecked so a listener attached on an earlier resume
            // treats this as a silent state change rather than a user action.
            toggleButton.setTag(null);
            toggleButton.setChecked(false);
            toggleButton.setTag("toggleTAG");
            // setOnCheckedChangeListener replaces any earlier listener, so attaching it on every
            // resume does not stack handlers.
            setupToggleListener();
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS; a user-recoverable problem shows the
     * platform's resolution dialog, any other problem shows a plain message, and both of those
     * paths return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            }
            else {
                showMessage("This device is not supported for Push Notification.");
            }
            return false;
        }
        return true;
    }
    
    /**
     * Requests a push token asynchronously; on success the callback stores the token with the user
     * name, marks the session as logged in and starts GetPublicKeyTask, while a callback error or
     * an IOException ends the chain there.
     */
    private void registerDevice() {
        if (checkPlayServices()) {
            try {
                RegistrationApi.requestGcmToken((registrationId, error) -> {
                    if (error != null) {
                        showMessage(error.getMessage());
                    } else {
                        // The callback runs later, so registrationId stays unset until a token
                        // actually arrives.
                        this.registrationId = registrationId;
                        ReferenceData.debugLog("debugGCM==QuoteActivity: Device registered, registration ID=" + this.registrationId);
                        BrokerConfig.hasLoggedIn = true;
                        userName = prefs.getString("USER_NAME", null);
                        RegistrationApi.saveGcmUsernameAndId(this, userName, this.registrationId);
                        new GetPublicKeyTask().execute();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ReferenceData.debugLog("No valid Google Play Services APK found.");
        }
    }

    /**
     * Both branches confirm with a non-cancelable dialog; Cancel flips the toggle back to its
     * previous state with the tag cleared, so the revert does not open the opposite dialog.
     */
    private void setupToggleListener(){
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A null tag marks a change made by code rather than by the user.
                if(toggleButton.getTag() == null)
                    return;
                
                if(isChecked){
                    new AlertDialog.Builder(SettingsPushNotiActivity.this)
                    .setTitle(getResources().getString(R.string.settings_push_noti_alert_title))
                    .setMessage(getResources().getString(R.string.settings_push_noti_alert_msg))
                    .setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            enablePush();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            toggleButton.setTag(null);
                            toggleButton.setChecked(false);
                            dialog.dismiss();
                            toggleButton.setTag("toggleTAG");
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
                }
                else{
                    new AlertDialog.Builder(SettingsPushNotiActivity.this)  
                    .setTitle(getResources().getString(R.string.settings_push_noti_disable_alert_title))
                    .setMessage(getResources().getString(R.string.settings_push_noti_disable_alert_msg))
                    .setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            // Dismissing right after execute is fine because the task shows the
                            // shared progress dialog itself.
                            new UnRegisterDeviceTask().execute();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            toggleButton.setTag(null);
                            toggleButton.setChecked(true);
                            dialog.dismiss();
                            toggleButton.setTag("toggleTAG");
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
                }
            }
        });
    }
    
    /**
     * Registration goes ahead only when trading is disabled and stock alerts are enabled in the
     * broker options; otherwise confirming has no further effect.
     */
    private void enablePush(){
        if(!BrokerConfig.isTradeEnabled && BrokerConfig.tradeOptions.isStockAlertEnabled())
            registerDevice();
    }
    
    /**
     * Builds an OK-only alert and skips showing it once the activity is finishing; any exception
     * while building or showing it is printed and swallowed.
     */
    public void showMessage(String message) {
        try{
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(message).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = alert.create();

            if (!(this).isFinishing()) {
                dialog.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Last step of enabling: submits the jwtToken prepared by GetPublicKeyTask and treats anything
     * other than the status string "200", including null, as failure.
     */
    private class RegisterDeviceTask extends AsyncTask<Void, Void, Exception> {
        private Exception exception = null;
        private String statusCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_register));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            Log.i("StockAlert", "SettingsPushNotiActivity.RegisterDeviceTask");
            try {
                statusCode = RegistrationApi.registerDevice(jwtToken, brokerCode);
                // The status is compared as an exact string, so any value other than "200", such
                // as "201" or "200 OK", becomes the failure exception.
                if (statusCode == null || !statusCode.equals("200")) {
                    throw new Exception("Failed register device");
                }
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);
            // Results are applied only while the shared progress dialog is still showing; a
            // failure silently resets the toggle to off and shows the message, a success persists
            // the registration through saveGcmInfo.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (exception != null) {
                    toggleButton.setTag(null);
                    toggleButton.setChecked(false);
                    toggleButton.setTag("toggleTAG");
                    showMessage(exception.getMessage());
                }
                else {
                    RegistrationApi.saveGcmInfo(SettingsPushNotiActivity.this);
                    showMessage(getResources().getString(R.string.stock_alert_enabled_msg));
                }
            }
        }
    }

    /**
     * Middle step of enabling: fetches the broker's public key set, builds the device claims and
     * signs them into jwtToken on the background thread, so RegisterDeviceTask, started from
     * onPostExecute, reads a finished token.
     */
    private class GetPublicKeyTask extends AsyncTask<Void, Void, Exception> {
        PublicKeySet publicKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_get_public_key));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            Exception exception = null;
            try {
                publicKey = RegistrationApi.fetchPublicKeySet(brokerCode);
                if (publicKey == null) {
                    throw new Exception("Error getting public key for stock alert.");
                }
                JSONObject jwtDevice = RegistrationApi.buildDeviceJson(SettingsPushNotiActivity.this, senderCode, brokerCode, deviceId);
                jwtToken = RegistrationApi.signClaims(publicKey, SettingsPushNotiActivity.this, brokerCode, jwtDevice);

                if (jwtToken == null) {
                    throw new Exception("Failed to generate JWT Token");
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);
            // Unlike the other tasks, the outcome here is handled even if the dialog is no longer
            // showing; a failure shows a generic message and does not start registration.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (exception != null) {
                ReferenceData.debugLog("GetPublicKeyTask, Exception:"+exception.getMessage());
                showMessage(getResources().getString(R.string.quote_stock_alert_register_failed));
            }
            else {
                new RegisterDeviceTask().execute();
            }
        }
    }

    /**
     * Runs the whole disable flow in one background pass: fetch the key set, build unsubscribe
     * claims, sign them and post them, where any null result or non-"200" status becomes the
     * returned exception.
     */
    private class UnRegisterDeviceTask extends AsyncTask<Void, Void, Exception> {
        private Exception exception = null;
        private String statusCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_deactivate));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            Log.i("StockAlert", "SettingsPushNotiActivity.UnRegisterDeviceTask");
            try {
                PublicKeySet publicKey = RegistrationApi.fetchPublicKeySet(brokerCode);
                if (publicKey == null) {
                    throw new Exception("Error getting public key for stock alert.");
                }
                JSONObject jwtUnsubscribe = RegistrationApi.buildUnsubscribeJson(SettingsPushNotiActivity.this, brokerCode, senderCode, userName, deviceId);
                ReferenceData.debugLog("Unregister JSON:"+jwtUnsubscribe);
                jwtToken = RegistrationApi.signClaims(publicKey, SettingsPushNotiActivity.this, brokerCode, jwtUnsubscribe);

                if (jwtToken == null) {
                    throw new Exception("Failed to generate JWT Token");
                }

                statusCode = RegistrationApi.registerDevice(jwtToken, brokerCode);
                if (statusCode == null || !statusCode.equals("200")) {
                    throw new Exception("Failed to unregister device");
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // On failure the toggle is silently turned back on; on success the stored
                // registration is cleared, the do-not-ask flag is saved, and only then is the
                // Firebase instance ID deleted.
                if (exception != null) {
                    toggleButton.setTag(null);
                    toggleButton.setChecked(true);
                    toggleButton.setTag("toggleTAG");
                    showMessage(exception.getMessage());
                }
                else {
                    RegistrationApi.clearGcmInfo(SettingsPushNotiActivity.this);
                    RegistrationApi.saveDoNotAskPush(SettingsPushNotiActivity.this);
                    showMessage(getResources().getString(R.string.stock_alert_deactivated_msg));
                    new DeleteTokenTask().execute();
                }
            }
        }
    }

    /**
     * deleteInstanceId blocks on network I/O, so it runs off the main thread; an IOException is
     * only printed and the result is ignored.
     */
    private class DeleteTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Checks the stored subscription through the same posting call used for registration, but with
     * subscription claims; the toggle listener is attached again only after the toggle has been
     * set from the result.
     */
    private class CheckDeviceStatusTask extends AsyncTask<Void, Void, Exception> {
        private Exception exception = null;
        private String statusCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_check_device_status));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            Log.i("StockAlert", "SettingsPushNotiActivity.CheckDeviceStatusTask");
            try {
                PublicKeySet publicKey = RegistrationApi.fetchPublicKeySet(brokerCode);
                if (publicKey == null) {
                    throw new Exception("Error getting public key for stock alert.");
                }
                JSONObject jwtStatusCheck = RegistrationApi.buildSubscriptionJson(SettingsPushNotiActivity.this, brokerCode, senderCode, userName, deviceId);
                ReferenceData.debugLog("Unregister JSON:" + jwtStatusCheck);
                jwtToken = RegistrationApi.signClaims(publicKey, SettingsPushNotiActivity.this, brokerCode, jwtStatusCheck);

                if (jwtToken == null) {
                    throw new Exception("Failed to generate JWT Token");
                }

                statusCode = RegistrationApi.registerDevice(jwtToken, brokerCode);
                if (statusCode == null || !statusCode.equals("200")) {
                    throw new Exception("Failed to unregister device");
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                toggleButton.setTag(null);
                if (exception != null) {
                    // Any failure, including a non-"200" status, shows the toggle as off. The tag
                    // is cleared so a listener attached earlier does not open a dialog.
                    toggleButton.setChecked(false);
                }
                else {
                    //Either device is registered, then show toggle ON, else show OFF
                    if(hasDeviceRegistered && userName.equals(gcmUsername))
                        toggleButton.setChecked(true);
                    else
                        toggleButton.setChecked(false);
                }
                toggleButton.setTag("toggleTAG");
                setupToggleListener();
            }
        }
    }
}
