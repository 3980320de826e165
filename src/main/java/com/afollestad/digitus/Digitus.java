/*
 * Keeps one shared instance that checks whether fingerprint sign-in can run, then listens for a
 * fingerprint and reports each outcome to the DigitusCallback given to init. init replaces any
 * earlier instance. It then reports an unsupported device, asks for the permission, or goes
 * straight to checkFingerprints; a permission answer comes back through handleResult.
 * checkFingerprints ends in onDigitusReady or an error. The caller then calls startListening,
 * whose system callbacks become onDigitusAuthenticated or DigitusErrorType errors.
 * mCancellationSignal marks a listen in progress for stopListening and the error callback.
 */
package com.afollestad.digitus;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Reads a fingerprint through Android's FingerprintManager and reports to a DigitusCallback.
 * A device without a fingerprint reader reports FINGERPRINTS_UNSUPPORTED.
 */
public class Digitus {

    /**
     * The instance from the latest init, or null after deinit.
     */
    private static Digitus sInstance;

    private final Activity mActivity;
    private final int mRequestCode;
    private final DigitusCallback mCallback;
    private CancellationSignal mCancellationSignal;

    private Digitus(Activity activity, int requestCode, DigitusCallback callback) {
        mActivity = activity;
        mRequestCode = requestCode;
        mCallback = callback;
    }

    /** Starts Digitus; the callback hears onDigitusReady, or onDigitusError when it cannot be used. */
    public static Digitus init(Activity activity, int requestCode, DigitusCallback callback) {
        // The earlier instance's listen is cancelled, and its callback hears
        // onDigitusListening(false), before it is replaced.
        deinit();
        Digitus digitus = sInstance = new Digitus(activity, requestCode, callback);
        // FingerprintManager only exists from API 23, so older devices are turned away before any
        // of its calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            callback.onDigitusError(digitus, DigitusErrorType.FINGERPRINTS_UNSUPPORTED,
                    new Exception("This device has no fingerprint reader."));
        } else if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // The answer reaches the activity's onRequestPermissionsResult, which must pass it to
            // handleResult for the check to go on.
            activity.requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, requestCode);
        } else {
            digitus.checkFingerprints();
        }
        return digitus;
    }

    public static Digitus get() {
        return sInstance;
    }

    public static void deinit() {
        if (sInstance != null) {
            sInstance.stopListening();
            sInstance = null;
        }
    }

    /** Passes on the answer to the fingerprint permission request. */
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to the activity's other permission requests are ignored; an empty grantResults,
        // as from an interrupted request, counts as denied.
        if (requestCode != mRequestCode) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkFingerprints();
        } else {
            mCallback.onDigitusError(this, DigitusErrorType.PERMISSION_DENIED,
                    new Exception("The fingerprint permission was denied."));
        }
    }

    /**
     * Only reached after init has passed the API 23 check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkFingerprints() {
        FingerprintManager manager = mActivity.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected()) {
            mCallback.onDigitusError(this, DigitusErrorType.FINGERPRINTS_UNSUPPORTED,
                    new Exception("This device has no fingerprint reader."));
        } else if (!manager.hasEnrolledFingerprints()) {
            mCallback.onDigitusError(this, DigitusErrorType.REGISTRATION_NEEDED,
                    new Exception("No fingerprints are registered."));
        } else {
            mCallback.onDigitusReady(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startListening() {
        FingerprintManager manager = mActivity.getSystemService(FingerprintManager.class);
        // A new signal for each listen; it is what stopListening cancels and what the error
        // callback tests.
        mCancellationSignal = new CancellationSignal();
        manager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (mCancellationSignal == null) return; // stopListening cancelled it
                mCallback.onDigitusError(Digitus.this, DigitusErrorType.UNRECOVERABLE_ERROR, new Exception(errString.toString()));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Help does not end the listen; it is passed on as HELP_ERROR so its text can be
                // shown.
                mCallback.onDigitusError(Digitus.this, DigitusErrorType.HELP_ERROR, new Exception(helpString.toString()));
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                mCallback.onDigitusAuthenticated(Digitus.this);
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger was read but not matched; the listen goes on, so more tries can follow.
                mCallback.onDigitusError(Digitus.this, DigitusErrorType.FINGERPRINT_NOT_RECOGNIZED,
                        new Exception("Fingerprint not recognized."));
            }
        }, null);
        // Reported as soon as authenticate has been called.
        mCallback.onDigitusListening(true);
    }

    public void stopListening() {
        // Does nothing when no listen is active, so a repeated stopListening or deinit reports
        // onDigitusListening(false) only once.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
            mCallback.onDigitusListening(false);
        }
    }
}
