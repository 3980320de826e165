package com.eltavo.monospace.main;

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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileOutputStream;

/** Encrypted notes: the #encrypted tag, the password and the fingerprint dialog. */
@RunWith(RobolectricTestRunner.class)
public class EncryptTest {

    private static final String NOTE = "# Diary\n\nMy **secret** plans\n\n#encrypted";
    private static final String SHOWN = "Diary\n\nMy secret plans\n\n#encrypted";

    @Test
    public void leavingAnEditedTaggedNoteAsksForAPasswordAndStoresItEncrypted() throws Exception {
        File note = write("Diary.txt", "# Diary\n\nMy **secret** plans");
        ActivityController<LibraryActivity> library = Launcher.startLibrary();
        row(library.get(), "Diary").performClick();
        Intent intent = shadowOf(library.get()).getNextStartedActivity();
        library.pause().stop();
        MainActivity editor = open(intent);
        editor.findViewById(R.id.fab).performClick();
        editor(editor).append("\n\n#encrypted");
        editor.onBackPressed();
        idle();

        MaterialDialog ask = dialog();
        assertEquals("Choose a password", ask.getTitleView().getText().toString());
        enter(ask, "hunter2");
        String saved = waitForChange(note, "# Diary\n\nMy **secret** plans");
        assertTrue(editor.isFinishing());
        assertEquals(Utils.base64Encode(NOTE) + "\n" + Utils.sha256("hunter2"), saved);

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
        String stored = Utils.readFile(note);
        MainActivity editor = open(note);
        MaterialDialog dialog = dialog();
        enter(dialog, "hunter2");
        editor.findViewById(R.id.fab).performClick();
        Editable text = editor(editor).getText();
        text.insert(text.toString().indexOf("plans"), "new ");
        editor.onBackPressed();
        idle();

        assertTrue(ShadowDialog.getLatestDialog() == dialog); // no second password dialog
        assertTrue(editor.isFinishing());
        assertEquals(Utils.base64Encode(NOTE.replace("plans", "new plans")) + "\n" + Utils.sha256("hunter2"),
                waitForChange(note, stored));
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
        String body = Utils.base64Encode(NOTE);
        String stored = body + "\n" + Utils.sha256("hunter2");
        assertTrue(Utils.isBase64Encoded(stored));
        assertTrue(Utils.isBase64Encoded(body)); // the file less its last line, as the older FilesAdapter asks
        assertFalse(Utils.isBase64Encoded(NOTE)); // tagged, not yet encrypted
        assertFalse(Utils.isBase64Encoded("Hello")); // a word that is also Base64
        assertFalse(Utils.isBase64Encoded(Utils.base64Encode("# Diary\n\n#work") + "\n" + Utils.sha256("x")));
        assertFalse(Utils.isBase64Encoded(""));

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.sha256("abc"));
        assertEquals("Grüße ☕\n#encrypted", Utils.base64Decode(Utils.base64Encode("Grüße ☕\n#encrypted")));
        assertEquals(-1, Utils.base64Encode(NOTE + NOTE + NOTE).indexOf('\n')); // one line, above the hash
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

    private static View row(LibraryActivity library, String title) {
        RecyclerView list = library.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.file_title);
            if (view != null && view.getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the note as the library's rows do, and waits for its text to load. */
    private static MainActivity open(File note) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("uri", note.toURI()));
    }

    private static MainActivity open(Intent intent) throws Exception {
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && editor(editor).length() == 0; i++) {
            Thread.sleep(25);
            idle();
        }
        return editor;
    }

    private static RichEditText editor(MainActivity editor) {
        return editor.findViewById(R.id.editor);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(MaterialDialog dialog, String password) {
        dialog.getInputEditText().setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static String waitForChange(File note, String before) throws Exception {
        for (int i = 0; i < 200 && Utils.readFile(note).equals(before); i++) Thread.sleep(25);
        idle();
        return Utils.readFile(note);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
