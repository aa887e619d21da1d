/*
 * Drives a fingerprint prompt's icon and status text from the platform FingerprintManager
 * callbacks and reports the outcome to a FingerprintListener. startListening begins an
 * authentication with a fresh CancellationSignal, and stopListening cancels it and drops any
 * pending success runnable. Failure and help events show a warning that resetHintRunnable turns
 * back into the hint after 1600 ms. An error does the same and also calls onAuthError after 1600
 * ms unless listening was stopped. Success shows the success state and hands the CryptoObject's
 * cipher to onAuthenticated 1300 ms later; every delay is posted on one of the two views, so it
 * runs on their UI thread.
 */
package com.valrotia.android.stock.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.iTradeCIMB.stock.R;

import javax.crypto.Cipher;

/**
 * A class to help manage the state of the fingerprint dialog.
 * This is also the class called by FingerprintManager to alert us of the state of the fingerprint
 * sensor.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

	/**
	 * Set by stopListening before it cancels and cleared by startListening; onAuthenticationError
	 * checks it so that the error the platform reports for a cancellation neither shows a warning
	 * nor calls onAuthError.
	 */
	private boolean cancelled;
	
    /**
     * Both methods are invoked from runnables posted on the icon, after the success or error state
     * has been on screen for a while.
     */
    public interface FingerprintListener {
        void onAuthenticated(Cipher cipher);

        void onAuthError();
    }

    // Views
    private final ImageView icon;
    private final TextView statusText;

    // Callback
    private final FingerprintListener listener;

    // Fingerprint
    private final FingerprintManager fingerprintManager;
    /**
     * Non-null only between startListening and stopListening; a new one is made for each
     * authenticate call because a cancelled signal stays cancelled and cannot be reused.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Kept so stopListening can remove a success delivery that is posted but has not run yet,
     * which stops onAuthenticated from firing after the prompt is paused.
     */
    private Runnable authenticatedRunnable;

    /**
     * Restores the hint colour, text and icon; showError posts it, and onAuthenticationSucceeded
     * removes it so that a pending reset cannot overwrite the success state.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.fingerprint_hint_color, null));
            statusText.setText(statusText.getResources().getString(R.string.fingerprint_hint));
            icon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    FingerprintAuthCallback(FingerprintManager fpManager,
                            ImageView fingerprintIcon,
                            TextView fingerprintStatus,
                            FingerprintListener fingerprintListener) {
        fingerprintManager = fpManager;
        icon = fingerprintIcon;
        statusText = fingerprintStatus;
        listener = fingerprintListener;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(error);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.fingerprint_warning_color, null));
        // Removing first restarts the timer, so a burst of help messages keeps the warning up
        // until 1600 ms after the last one.
        statusText.removeCallbacks(resetHintRunnable);
        statusText.postDelayed(resetHintRunnable, 1600);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerprintAvailable() {
        // Check whether the device has a fingerprint sensor.
        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }

        // Check whether a fingerprint is registered.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // With no sensor or no enrolled finger nothing starts, the views stay as they are, and the
        // listener is never called from this path.
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        cancelled= false;
        // Passes flags 0 and no handler; this object receives every result callback for this
        // request.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 , this, null);
        icon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        // Runs even when no request is active, so a success that is already posted is still
        // dropped.
        icon.removeCallbacks(authenticatedRunnable);
        if (cancellationSignal != null) {
        	cancelled= true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    	if(!cancelled){
	    	showError(errString);
	        // The listener is told only once the error has been visible for 1600 ms; this runnable
	        // is not stored, so stopListening cannot remove it.
	        icon.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                listener.onAuthError();
	            }
	        }, 1600);
    	}
    }

    @Override
    public void onAuthenticationFailed() {
        showError(icon.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        statusText.removeCallbacks(resetHintRunnable);
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.fingerprint_success_color, null));
        statusText.setText(statusText.getResources().getString(R.string.fingerprint_success));

        // The platform returns the CryptoObject given to startListening, so this is the dialog's
        // cipher; it is captured as final for the delayed runnable.
        final Cipher cipher = result.getCryptoObject().getCipher();
        authenticatedRunnable = new Runnable() {
            @Override
            public void run() {
                listener.onAuthenticated(cipher);
            }
        };
        // The 1300 ms delay keeps the success icon and text on screen before the listener, which
        // may dismiss the prompt, runs.
        icon.postDelayed(authenticatedRunnable, 1300);
    }
}
