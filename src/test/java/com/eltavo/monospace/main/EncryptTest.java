package com.eltavo.monospace.main;

import static com.eltavo.monospace.Launcher.await;
import static com.eltavo.monospace.Launcher.dialog;
import static com.eltavo.monospace.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.commonsware.cwac.richedit.H1Span;
import com.commonsware.cwac.richedit.RichEditText;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.library.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

/** Encrypted notes: the #encrypted tag, the password and the fingerprint dialog. */
@RunWith(RobolectricTestRunner.class)
public class EncryptTest {

    private static final String NOTE = "# Diary\n\nMy **secret** plans\n\n#encrypted";
    private static final String SHOWN = "Diary\n\nMy secret plans\n\n#encrypted";

    @Test
    public void leavingAnEditedTaggedNoteAsksForAPasswordAndStoresItEncrypted() throws Exception {
        File note = write("Diary.txt", "# Diary\n\nMy **secret** plans");
        ActivityController<LibraryActivity> library = Launcher.startLibrary();
        Launcher.row(library.get(), "Diary").performClick();
        Intent intent = shadowOf(library.get()).getNextStartedActivity();
        library.pause().stop();
        MainActivity editor = Launcher.edit(intent).get();
        editor.findViewById(R.id.fab).performClick();
        editor(editor).append("\n\n#encrypted");
        editor.onBackPressed();
        idle();

        MaterialDialog ask = dialog();
        assertEquals("Choose a password", ask.getTitleView().getText().toString());
        enter(ask, "hunter2");
        assertTrue(editor.isFinishing());
        await(() -> Utils.readFile(note), Utils.base64Encode(NOTE) + "\n" + Utils.sha256("hunter2"));

        library.restart().start().resume();
        idle();
        assertTrue(Launcher.rows(library.get()).contains("Diary | Encrypted"));
    }

    @Test
    public void openingAsksForThePasswordRefusesAWrongOneAndShowsTheNoteForTheRightOne() throws Exception {
        File note = encrypted("hunter2");
        String stored = Utils.readFile(note);
        MainActivity editor = open(note);
        MaterialDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.getInputEditText().getVisibility()); // no reader: password stage

        enter(dialog, "hunter3");
        assertTrue(dialog.isShowing());
        assertEquals("Incorrect password, try again.", dialog.getContentView().getText().toString());
        assertEquals(stored, editor(editor).getText().toString());
        assertEquals(stored, Utils.readFile(note));

        enter(dialog, "hunter2");
        assertFalse(dialog.isShowing());
        assertShowsNote(editor(editor));
    }

    @Test
    public void cancellingTheDialogClosesTheNote() throws Exception {
        File note = encrypted("hunter2");
        String stored = Utils.readFile(note);
        MainActivity editor = open(note);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(stored, Utils.readFile(note));
    }

    @Test
    public void anOpenedNoteIsEncryptedAgainOnLeavingWithoutAskingAgain() throws Exception {
        File note = encrypted("hunter2");
        MainActivity editor = open(note);
        MaterialDialog dialog = dialog();
        enter(dialog, "hunter2");
        editor.findViewById(R.id.fab).performClick();
        Editable text = editor(editor).getText();
        Set<Thread> before = Launcher.threads();
        text.insert(text.toString().indexOf("plans"), "new ");
        Launcher.join(before); // the finished word's own save, before Back's
        editor.onBackPressed();
        idle();

        assertTrue(ShadowDialog.getLatestDialog() == dialog); // no second password dialog
        assertTrue(editor.isFinishing());
        await(() -> Utils.readFile(note), Utils.base64Encode(NOTE.replace("plans", "new plans")) + "\n" + Utils.sha256("hunter2"));
    }

    @Test
    public void aDeviceWithAFingerprintReaderOpensTheNoteForARecognisedFinger() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Normal permissions such as USE_FINGERPRINT are granted at install when the manifest asks.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);

        File note = encrypted("hunter2");
        MainActivity editor = open(note);
        MaterialDialog dialog = dialog();
        assertEquals(View.GONE, dialog.getInputEditText().getVisibility()); // fingerprint stage

        reader.authenticationFails();
        idle();
        assertEquals("Fingerprint not recognized.", dialog.getContentView().getText().toString());
        assertEquals(Utils.readFile(note), editor(editor).getText().toString());

        reader.authenticationSucceeds();
        idle();
        assertFalse(dialog.isShowing());
        assertShowsNote(editor(editor));
    }

    @Test
    public void encryptedTextIsToldFromOrdinaryNotes() {
        assertTrue(Utils.isBase64Encoded(Utils.base64Encode(NOTE) + "\n" + Utils.sha256("hunter2")));
        assertFalse(Utils.isBase64Encoded(NOTE)); // tagged, not yet encrypted
        assertFalse(Utils.isBase64Encoded("Hello")); // a word that is also Base64
        assertFalse(Utils.isBase64Encoded(Utils.base64Encode("# Diary\n\n#work") + "\n" + Utils.sha256("x")));
        assertFalse(Utils.isBase64Encoded(""));
    }

    private static void assertShowsNote(RichEditText text) {
        assertEquals(SHOWN, text.getText().toString());
        assertEquals(1, text.getText().getSpans(0, 5, H1Span.class).length);
        int secret = SHOWN.indexOf("secret");
        StyleSpan[] bold = text.getText().getSpans(secret, secret + 6, StyleSpan.class);
        assertTrue(bold.length == 1 && bold[0].getStyle() == Typeface.BOLD);
    }

    private static File write(String name, String contents) throws Exception {
        File note = new File(Environment.getExternalStorageDirectory(), "Monospace/" + name);
        note.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write(contents.getBytes("UTF-8"));
        }
        return note;
    }

    private static File encrypted(String password) throws Exception {
        return write("Diary.txt", Utils.base64Encode(NOTE) + "\n" + Utils.sha256(password));
    }

    /** Opens the note as the library's rows do, and waits for its text to load. */
    private static MainActivity open(File note) {
        return Launcher.edit(note).get();
    }

    private static RichEditText editor(MainActivity editor) {
        return editor.findViewById(R.id.editor);
    }

    private static void enter(MaterialDialog dialog, String password) {
        dialog.getInputEditText().setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }
}
