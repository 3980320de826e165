/*
 * Hosts a single note: it opens the file named in its launching intent, shows it through a
 * MainActivityFragment and gates it with a fingerprint dialog whose callbacks arrive here. A
 * fingerprint success calls the fragment's decrypt, and a cancel closes the activity. A first-time
 * password is hashed and stored through the fragment. Back presses and password checks all act on
 * that fragment, so onCreate must set it before any of these callbacks can run.
 */
package com.eltavo.monospace.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;

import com.afollestad.digitus.Digitus;
import com.afollestad.digitus.FingerprintDialog;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;

import java.io.File;
import java.net.URI;

public class MainActivity extends AppCompatActivity implements FingerprintDialog.Callback
{
    /**
     * Public, and set once in onCreate from the intent's "uri" extra.
     */
    public File mFile;
    private ActionMode mActionMode;
    private MainActivityFragment mFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Window window = getWindow();
        View decorView = window.getDecorView();

        Intent i = getIntent();

        // The launching intent must carry extras with a java.net.URI under "uri". Without extras,
        // or with another type there, this line throws and the activity never starts.
        mFile = new File((URI) i.getExtras().get("uri"));

        // On a first launch the fragment is created and added. After recreation the framework has
        // already restored it, so it is looked up by the same "mainfrag" tag instead, which avoids
        // adding a second copy.
        if(savedInstanceState == null)
        {
            mFragment = new MainActivityFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, mFragment, "mainfrag").commit();
        }
        else
        {
            mFragment = (MainActivityFragment) getSupportFragmentManager().findFragmentByTag("mainfrag");
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        Log.e("LOG", "fff");
        return null;
    }

    @Override
    public void onBackPressed()
    {
        // Back is handed to the fragment only. Super is not called, so the activity does not
        // finish here unless the fragment makes it.
        mFragment.onBackPressed();
    }

    public void startFingerprintAuth()
    {
        // This activity is passed as the host, so the dialog's results come back through the
        // Callback methods below.
        FingerprintDialog dialog = FingerprintDialog.show(this, getString(R.string.app_name), 69);
        dialog.setCancelable(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards permission results to Digitus so the fingerprint library sees how its
        // permission requests ended.
        Digitus.get().handleResult(requestCode, permissions, grantResults);
    }

    @Override public void onResume() { super.onResume(); }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onFingerprintDialogAuthenticated()
    {
        mFragment.decrypt();
    }

    @Override public void onFingerprintDialogStageUpdated(FingerprintDialog dialog, FingerprintDialog.Stage stage)
    {

    }

    @Override
    public void onFingerprintDialogVerifyPassword(final FingerprintDialog dialog, String password)
    {
        // No password stored yet, so let the user choose one, and open the note with it.
        if(mFragment.mHashedPassword.equals(""))
        {
            // In this branch the outer dialog is told of success only after the user confirms a
            // new password here. The password typed into the fingerprint dialog is not used.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.choose_a_password).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD).input(getString(R.string.password), "", new MaterialDialog.InputCallback()
            {
                @Override
                public void onInput(@NonNull MaterialDialog materialDialog, CharSequence charSequence)
                {
                    // Append the hashed password to the document, as it is stored, and keep it.
                    mFragment.mEditText.append("\n" + Utils.sha256(charSequence.toString()));
                    mFragment.mHashedPassword = Utils.sha256(charSequence.toString());
                    dialog.notifyPasswordValidation(true);
                }
            }).build().show();
        }
        else
        {
            // The typed password is hashed with SHA-256 and compared with the stored hash, never
            // with the clear text.
            String key = Utils.sha256(password);

            if (key.equals(mFragment.mHashedPassword))
            {
                dialog.notifyPasswordValidation(true);
            }
            else
            {
                dialog.notifyPasswordValidation(false);
            }
        }
    }

    @Override public void onFingerprintDialogCancelled()
    {
        // Cancelling the fingerprint dialog closes the note without showing it.
        finish();
    }


}
