/*
 * Fetches a named plist configuration file from its settings URL in the background and stores it
 * under the app's files directory. When offline, on a 404 or 304 reply, on a failed write or on an
 * IOException, it falls back to a stored copy, or to one copied from the bundled assets. Callers
 * pass the plist name and version as the first two parameters, and the progress dialog is shown
 * before the request and dismissed afterwards. On success the OnCompleteListener runs; otherwise a
 * non-cancelable error dialog finishes the hosting activity, so the context must be an Activity.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.connect.PlistFileUtil;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.iTradeCIMB.stock.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class PlistDownloadTask extends AsyncTask<String, Void, Exception> {
    private String plistName;
    private String version;
    private String configKey;
    private ProgressDialog progressDialog;
    private final OnCompleteListener callback;
    private Context context;
    /**
     * Directory under getFilesDir() that holds both downloaded and asset-copied plist files; it is
     * derived once in the constructor.
     */
    private String storageDir;
    private String filesDir;

    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Returns true when the file is already in storageDir, or when the asset plist directory lists
     * it and it is copied there. Returns false when the assets lack it or an IOException occurs.
     */
    private boolean checkPlistFileInStorage(String plistName) {
        ReferenceData.debugLog("checkPlistFileInStorage: " + plistName);
        String fileName = PlistFileUtil.configFileName(plistName);
        boolean checkIsExist = new File(storageDir, fileName).exists();
        if (!checkIsExist) {
            try {
                String[] files = context.getResources().getAssets().list(PlistFileUtil.assetPlistDir);
                if(Arrays.asList(files).contains(fileName)){
                    PlistFileUtil.copyAssetFile(context, PlistFileUtil.assetPlistDir + '/' + fileName, storageDir + '/' + fileName);
                }else{
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network, and also when that network is neither
        // connected nor connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private void showErrorDialog(String message) {
        String error_msg = message;
        try {

            AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(context);

            // The dialog is non-cancelable, so OK is the only way out, and OK finishes the
            // activity. The dialog is skipped if the activity is already finishing, and any
            // failure is only logged.
            altDlgBuilder.setMessage(error_msg).setCancelable(false).setPositiveButton(
                    context.getResources().getString(R.string.dialog_button_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity) context).finish();
                        }
                    });

            AlertDialog alertDialog = altDlgBuilder.create();

            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public PlistDownloadTask(Context context, ProgressDialog progressDialog, final OnCompleteListener callback) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.callback = callback;
        this.filesDir = context.getFilesDir().getPath();
        this.storageDir = this.filesDir + "/" + PlistFileUtil.localPlistDir;
    }

    @Override
    protected Exception doInBackground(String... strArr) {
        int resultCode;
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        boolean writeSuccess = false;

        // Expects at least three parameters: plist name, version and platform. Fewer throws
        // ArrayIndexOutOfBoundsException before the try block is reached.
        plistName = strArr[0];
        version = strArr[1];
        String platform = strArr[2];
        // The local file name for this plist, which is the same name checkPlistFileInStorage looks
        // for.
        configKey = PlistFileUtil.configFileName(plistName);
        
        String url = BrokerConfig.getSettingUrl(plistName) + "?id=" + plistName + "&ver=" + version + "&device=" + "A";
        ReferenceData.debugLog("HitJspCheckPlist: " + url);

        try {
            // Check for network connectivity before attempting a network call
            if (!isNetworkAvailable()) {
                // Offline, the task succeeds only if a stored or bundled copy of the file exists.
                boolean fileExists = checkPlistFileInStorage(plistName);
                if (!fileExists) {
                    throw new Exception("ERROR_1044-Failed to get configuration file. Please check your network connection and try again! \nIf problem persist, may contact our support for further assistance.\nThanks.");
                }
            } else {

                URL objURL = new URL(url);
                httpURLConnection = (HttpURLConnection) objURL.openConnection();
                httpURLConnection.connect();

                resultCode = httpURLConnection.getResponseCode();
                ReferenceData.debugLog("Login ResponseCode : " + resultCode);

                // Only a 200 body is written. A 500, for example, leaves writeSuccess false and so
                // falls back to the local copy, as do 404 and 304.
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    inputStream = httpURLConnection.getInputStream();
                    writeSuccess = PlistFileUtil.writePlistToDir(inputStream, this.storageDir, this.configKey);
                }

                // If the file is missing, return the file from local storage
                if ((resultCode == 404) || 
                        (resultCode == 304) ||
                        (!writeSuccess)) {
                    boolean isPlistInStorage = checkPlistFileInStorage(plistName);
                    if (!isPlistInStorage) {
                        throw new Exception("ERROR_1044-Failed to get configuration file. Please check your network connection and try again! \nIf problem persist, may contact our support for further assistance.\nThanks.");
                    }
                }
            }
        } catch (IOException e) {
            // A connection or read failure is not an error when a local copy exists; the method
            // then returns null, as on success.
            ReferenceData.debugLog("IOException!");
            if (!checkPlistFileInStorage(plistName)) {
                e.printStackTrace();
                return e;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        } finally {
            // The stream and connection are released on every path, including the early returns
            // from the catch blocks.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        super.onPostExecute(exception);

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (exception != null) {

            // A fixed message is shown, not the exception's own text.
            showErrorDialog("ERROR_1044-Failed to get configuration file. Please check your network connection and try again! \nIf problem persist, may contact our support for further assistance.\nThanks.");
            
        } else {
            callback.onComplete();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The progress dialog passed in is used here without a null check, so it must not be null.
        // It is made non-cancelable, so the user waits for the result.
        progressDialog.setMessage(context.getResources().getString(R.string.splash_fetch_config));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
