/*
 * Shows a Material dialog that first waits for a fingerprint through Digitus and can fall back to
 * a password field. The fragment is Digitus's callback, and the host activity is the fragment's
 * Callback. onCreateDialog hides the password field and OK, then starts Digitus. A ready Digitus
 * starts listening, and a matched fingerprint dismisses the dialog and reports success.
 * Recoverable errors show their text, and other errors switch to the password stage. There a typed
 * password goes to the activity, which answers through notifyPasswordValidation.
 */
package com.afollestad.digitus;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Asks for a fingerprint through Digitus, or for the password where no fingerprint can be read.
 * The activity showing it is its Callback and checks the password it is given.
 */
public class FingerprintDialog extends DialogFragment implements DigitusCallback {

    public enum Stage {
        FINGERPRINT,
        PASSWORD
    }

    public interface Callback {
        void onFingerprintDialogAuthenticated();

        void onFingerprintDialogVerifyPassword(FingerprintDialog dialog, String password);

        void onFingerprintDialogStageUpdated(FingerprintDialog dialog, Stage stage);

        void onFingerprintDialogCancelled();
    }

    private static final String TAG = "[DIGITUS_FPDIALOG]";

    /**
     * Starts at FINGERPRINT and can only move to PASSWORD.
     */
    private Stage mStage = Stage.FINGERPRINT;
    private MaterialDialog mDialog;
    private Callback mCallback;

    /**
     * The bound makes the activity both the fragment's host and the Callback that onCreateDialog
     * casts getActivity() to.
     */
    public static <T extends FragmentActivity & Callback> FingerprintDialog show(T context, String title, int requestCode) {
        FingerprintDialog dialog = new FingerprintDialog();
        Bundle args = new Bundle();
        // Kept as arguments so onCreateDialog can read them when the fragment is recreated.
        args.putString("title", title);
        args.putInt("request_code", requestCode);
        dialog.setArguments(args);
        dialog.show(context.getSupportFragmentManager(), TAG);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCallback = (Callback) getActivity();
        mDialog = new MaterialDialog.Builder(getActivity())
                .title(getArguments().getString("title"))
                .content("Touch the fingerprint sensor to continue.")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input("Password", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Runs on OK; with autoDismiss(false) the dialog stays open until
                        // notifyPasswordValidation(true) dismisses it.
                        mCallback.onFingerprintDialogVerifyPassword(FingerprintDialog.this, input.toString());
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .neutralText("Use password")
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // cancel rather than dismiss, so onCancel tells the Callback; onDismiss
                        // follows and ends Digitus.
                        dialog.cancel();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        goToPasswordStage();
                    }
                })
                .build();
        // The fingerprint stage shows only Cancel and Use password; goToPasswordStage reveals
        // these.
        mDialog.getInputEditText().setVisibility(View.GONE);
        mDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
        // Digitus may answer at once, for example with an error that calls goToPasswordStage, so
        // mDialog is assigned first.
        Digitus.init(getActivity(), getArguments().getInt("request_code"), this);
        return mDialog;
    }

    private void goToPasswordStage() {
        // Later errors or taps in the password stage change nothing and do not notify again.
        if (mStage == Stage.PASSWORD) return;
        // Ends the listen so a late fingerprint cannot sign in after the switch.
        Digitus.deinit();
        mStage = Stage.PASSWORD;
        mDialog.setContent("Enter your password to continue.");
        mDialog.getInputEditText().setVisibility(View.VISIBLE);
        mDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
        mDialog.getActionButton(DialogAction.NEUTRAL).setVisibility(View.GONE);
        mCallback.onFingerprintDialogStageUpdated(this, mStage);
    }

    /** The Callback's answer to onFingerprintDialogVerifyPassword. */
    public void notifyPasswordValidation(boolean valid) {
        if (valid) {
            authenticated();
        } else {
            mDialog.setContent("Incorrect password, try again.");
            // The dialog stays open with an empty field for the next try.
            mDialog.getInputEditText().setText("");
        }
    }

    private void authenticated() {
        dismiss();
        mCallback.onFingerprintDialogAuthenticated();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCallback.onFingerprintDialogCancelled();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every way the dialog closes ends the listen and clears the shared Digitus instance.
        Digitus.deinit();
    }

    @Override
    public void onDigitusReady(Digitus instance) {
        // Reached only once the permission is granted and a fingerprint is enrolled.
        instance.startListening();
    }

    @Override
    public void onDigitusAuthenticated(Digitus instance) {
        authenticated();
    }

    @Override
    public void onDigitusError(Digitus instance, DigitusErrorType type, Exception e) {
        // These two leave the listen running, so only their message is shown; every other error
        // type falls back to the password.
        if (type == DigitusErrorType.FINGERPRINT_NOT_RECOGNIZED || type == DigitusErrorType.HELP_ERROR) {
            mDialog.setContent(e.getMessage());
        } else {
            goToPasswordStage();
        }
    }

    @Override
    public void onDigitusListening(boolean isStarted) {
    }
}
