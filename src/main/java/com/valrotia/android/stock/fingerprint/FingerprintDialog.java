/*
 * A dialog fragment that shows a fingerprint prompt and, on a match, finishes the fingerprint flow
 * of its host activity. onCreateView builds a FingerprintAuthCallback over the layout's icon and
 * status views. onResume restarts listening with a CryptoObject that wraps the cipher from
 * setCipher, and onPause stops it. When the callback reports success, onAuthenticated either logs
 * a LoginActivity host in or has an ActivateTouchIDActivity host encrypt keyName and report the
 * result, then dismisses. setCipher and setKeyName must be called before the dialog resumes.
 */
package com.valrotia.android.stock.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.android.stock.activity.ActivateTouchIDActivity;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.iTradeCIMB.stock.R;

import javax.crypto.Cipher;

/**
 * A dialog which uses fingerprint APIs to authenticate the user.
 */
public class FingerprintDialog extends DialogFragment
        implements FingerprintAuthCallback.FingerprintListener {

    /**
     * Must be set before onResume, since each resume wraps it in a new CryptoObject.
     */
    private Cipher cipher;
    private String dialogTitle;
    /**
     * Read only in the activation branch of onAuthenticated.
     */
    private String keyName;


    private FingerprintAuthCallback fingerprintAuth;

    private Button cancelButton;
    /**
     * Held from onAttach and cast in onAuthenticated, so the host must be a LoginActivity or else
     * an ActivateTouchIDActivity; any other host ends in a ClassCastException.
     */
    private Activity activity;

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }
    public void setKeyName(String mKeyName) {
        this.keyName= mKeyName;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host is ActivateTouchIDActivity (encrypts the password) or LoginActivity (decrypts it
        // to log in).
        activity = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps cipher and keyName, which come from setters rather than
        // arguments, across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // getArguments() must be non-null and hold the title under this key, otherwise this line
        // throws.
        dialogTitle = getArguments().getString("FINGERPRINT_DIALOG_TITLE");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(dialogTitle);

        // Create the container view for this dialog
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        ImageView fingerprintIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);
        TextView fingerprintStatus = (TextView) v.findViewById(R.id.fingerprint_status);

        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing pauses the fragment, and onPause then cancels the fingerprint
                // request.
                dismiss();
            }
        });


            // Rebuilt with each view, so the callback drives the icon and status views that are
            // currently shown.
            fingerprintAuth = new FingerprintAuthCallback(
                    activity.getSystemService(FingerprintManager.class),
                    fingerprintIcon, fingerprintStatus, this);
        
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintAuth.stopListening();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onResume() {
        super.onResume();
        // Start listening for fingerprints when going into onResume.
        fingerprintAuth.stopListening();
        // stopListening first cancels any request left over, then a new CryptoObject around the
        // current cipher starts a fresh one; nothing starts when the device has no sensor or no
        // enrolled finger.
        fingerprintAuth.startListening(new FingerprintManager.CryptoObject(cipher));
    }



    /**
     * The cipher passed in is not used here; the activating host encrypts keyName (the password)
     * and gets the result, the login host decrypts the stored password and logs in with it.
     */
    @Override
    public void onAuthenticated(Cipher cipher) {
        // A LoginActivity host gets the value decryptPref returns for the key EncryptedPassword
        // passed to loginWithTouchId; any other host is treated as activation.
        if (activity instanceof LoginActivity) {
            LoginActivity login = (LoginActivity) activity;
            login.loginWithTouchId(login.decryptPref("EncryptedPassword"));
        } else {
            ActivateTouchIDActivity activate = (ActivateTouchIDActivity) activity;
            boolean stat= activate.encryptPassword(keyName);
            activate.onEncryptionResult(stat);
        }
        // Dismissing here also runs onPause, which stops listening.
        dismiss();
    }

    /**
     * Empty, so after an error the dialog stays open: the hint comes back after 1600 ms, but no
     * new request starts until the next onResume.
     */
    @Override
    public void onAuthError() {
    }


}
