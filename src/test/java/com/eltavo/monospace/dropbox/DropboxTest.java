/*
 * Tests Dropbox linking and sync against a folder-backed store whose path reaches the Dropbox
 * client through the dropbox.stub.root system property. Tests seed the store through otherDevice,
 * a second DropboxAPI session, setting file times directly, and seed local notes in the Monospace
 * folder. The app's token and delta cursor are either preset in the preferences "db_token" and
 * "last_db_cursor" or obtained through LinkDropboxActivity. Sync runs on background threads, so
 * checks go through Launcher.await, and tearDown joins every thread started since setUp.
 */
package com.eltavo.monospace.dropbox;

import static com.eltavo.monospace.Launcher.await;
import static com.eltavo.monospace.Launcher.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
import com.eltavo.monospace.library.LibraryActivity;
import com.eltavo.monospace.main.MainActivity;
import com.eltavo.monospace.preferences.SettingsScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;

/** Linking, syncing and pushing notes against the Dropbox stand-in's folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    private static final long HOUR = 3600_000L;
    /** Midnight UTC yesterday. */
    private static final long DAY = (System.currentTimeMillis() / (24 * HOUR) - 1) * 24 * HOUR;

    /**
     * A new folder for each test, so the store starts empty every time.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File store;
    private File notes;
    private SharedPreferences prefs;
    /**
     * Threads alive at setUp; tearDown joins any thread started after this snapshot.
     */
    private Set<Thread> before;
    /**
     * The JVM default locale is saved because some tests change it and tearDown restores it.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        before = Launcher.threads();
        locale = Locale.getDefault();
        store = tmp.newFolder("dropbox");
        // Set anew in every test, which is why tearDown waits for the sync threads that read it.
        System.setProperty("dropbox.stub.root", store.getPath());
        notes = new File(Environment.getExternalStorageDirectory(), "Monospace");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The sync threads find the store by a property the next test changes: let them end here. */
    @After
    public void tearDown() {
        Launcher.join(before);
        Locale.setDefault(locale);
    }

    @Test
    public void linkShowsInMenuOpensLinkingScreenAndFirstSyncUploadsNotes() throws Exception {
        // A phone in German: the store still writes its dates in English.
        Locale.setDefault(Locale.GERMANY);
        ActivityController<LibraryActivity> library = Launcher.startLibrary();
        // With Dropbox not yet enabled, the link menu item is hidden.
        assertFalse(menuItem(library.get()).isVisible());

        // Ticked in Settings, then Back to the library.
        PreferenceFragment settings = SettingsScreen.open(library.get());
        // The library is paused around the tap, so its resume behaves like a return from Settings.
        library.pause();
        SettingsScreen.tap(settings, "enableDropbox");
        library.resume();
        // Runs the work posted on resume, such as rebuilding the menu, before the item is read.
        Launcher.idle();
        MenuItem link = menuItem(library.get());
        assertTrue(link.isVisible());
        assertEquals("Link Dropbox", link.getTitle().toString());
        // A copy made on another device before this one was linked, older than the local note.
        put("/Read me first.txt", "stale", DAY);

        // Selects link_dropbox as a toolbar tap would, which starts LinkDropboxActivity.
        toolbar(library.get()).getMenu().performIdentifierAction(R.id.link_dropbox, 0);
        Intent intent = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(LinkDropboxActivity.class.getName(), intent.getComponent().getClassName());
        // The library is paused while the linking screen covers it; its resume below starts the
        // first sync with the new token.
        library.pause();
        // The redirect carries an access token in its fragment; the screen stores the token and
        // finishes.
        LinkDropboxActivity screen = redirect(intent, "http://localhost/#access_token=T0K&token_type=bearer&state=addThis");
        assertTrue(screen.isFinishing());
        assertEquals("T0K", prefs.getString("db_token", ""));

        library.resume();
        final File[] local = notes.listFiles();
        // Each local note, including any note whose older copy was put in the store above, must
        // reach the store with identical text.
        await(() -> {
            for (File note : local)
                if (!new File(store, note.getName()).exists() || !text(new File(store, note.getName())).equals(text(note)))
                    return false;
            // The exists check runs first, so text() is never called on a file that is missing
            // from the store.
            return true;
        });
        // A newly started library shows the relink title once a token is stored.
        assertEquals("Relink Dropbox", menuItem(Launcher.startLibrary().get()).getTitle().toString());
    }

    @Test
    public void linkingScreenWithoutTokenJustCloses() {
        // Dropbox is enabled directly in preferences here, so the link item is shown without going
        // through Settings.
        prefs.edit().putBoolean("enableDropbox", true).commit();
        ActivityController<LibraryActivity> library = Launcher.startLibrary();
        toolbar(library.get()).getMenu().performIdentifierAction(R.id.link_dropbox, 0);
        library.pause();
        // An error redirect carries no token, so the screen only finishes.
        LinkDropboxActivity screen = redirect(shadowOf(library.get()).getNextStartedActivity(), "http://localhost/#error=access_denied&state=addThis");
        assertTrue(screen.isFinishing());
        library.resume();
        Launcher.idle();
        // Neither a token was stored nor anything uploaded.
        assertEquals("", prefs.getString("db_token", ""));
        assertEquals(0, store.list().length);
    }

    /**
     * Old, Gone and Mine exist both locally and in the store before the cursor is taken; Mine's
     * local copy, dated a minute ago, is newer than every store version.
     */
    @Test
    public void startAndPullToRefreshApplyRemoteChangesSinceCursor() throws Exception {
        // A phone in French: the store still writes its dates in English.
        Locale.setDefault(Locale.FRANCE);
        File old = note("Old.txt", "old words", DAY + 6 * HOUR);
        File gone = note("Gone.txt", "bye", DAY);
        File mine = note("Mine.txt", "my newer words", System.currentTimeMillis() - 60_000);
        put("/Old.txt", "old words", DAY + 6 * HOUR);
        put("/Gone.txt", "bye", DAY);
        put("/Mine.txt", "my words", DAY);
        // The cursor is taken after the seeding, so the delta after it holds only the changes made
        // below.
        String cursor = otherDevice().delta(null).cursor;
        // Changed on another device since the last sync; 12:30 UTC also checks the hour parsing.
        put("/Old.txt", "newer remote words", DAY + 12 * HOUR + 30 * 60_000);
        // A deletion made on the other device must remove the local file.
        otherDevice().delete("/Gone.txt");
        // Mine's store copy changes but stays older than the local file, so the local text must
        // win.
        put("/Mine.txt", "stale remote words", DAY + 3 * HOUR);
        put("/fresh.txt", "from the other phone", DAY + 5 * HOUR);
        // The token and cursor are preset as if the phone had already linked and synced up to this
        // cursor.
        prefs.edit().putString("db_token", "T0K").putString("last_db_cursor", cursor).commit();

        LibraryActivity library = Launcher.startLibrary().get();
        final File fresh = new File(notes, "fresh.txt");
        // The list is reloaded once the sync has gone through every change.
        await(() -> Launcher.rows(library).toString().contains("fresh |"));
        // Old's newer store version replaces the local text.
        assertEquals("newer remote words", text(old));
        assertFalse(gone.exists());
        assertEquals("my newer words", text(mine));
        assertEquals("from the other phone", text(fresh));
        // Old, Mine and fresh remain; entries whose names start with "Advertisement" are not
        // counted.
        assertEquals(3, notes.list((dir, name) -> !name.startsWith("Advertisement")).length);

        otherDevice().delete("/fresh.txt");
        SwipeRefreshLayout refresh = library.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // After the refresh, the deletion on the other device removes both the local file and its
        // row.
        await(() -> !fresh.exists() && !Launcher.rows(library).toString().contains("fresh |"));
    }

    @Test
    public void changesAfterOneThatFailsAreFetchedAgain() throws Exception {
        notes.mkdirs();
        // The cursor is taken before both puts, so both files appear among the changes after it.
        prefs.edit().putString("db_token", "T0K").putString("last_db_cursor", otherDevice().delta(null).cursor).commit();
        // Put in a folder on another device: this phone has no such folder, so writing it fails.
        put("/Work/Plan.txt", "in a folder", DAY);
        // Listed after the failing change, so it is fetched only if the sync keeps fetching past
        // that failure.
        put("/fresh.txt", "from the other phone", DAY + 5 * HOUR);
        Launcher.startLibrary();
        // Lets the first sync, and its failure, finish before the store is changed again.
        Launcher.join(before);

        // Removed on the other device: the next start brings down what the failed sync missed.
        otherDevice().delete("/Work/Plan.txt");
        Launcher.startLibrary();
        await(() -> text(new File(notes, "fresh.txt")), "from the other phone");
    }

    @Test
    public void storeErrorClearsTokenAndSaysSo() {
        // A cursor not issued by the store makes the first delta call fail.
        prefs.edit().putString("db_token", "T0K").putString("last_db_cursor", "99").commit();
        Launcher.startLibrary();
        // The toast text is compared exactly as the app shows it.
        await(() -> "Dropbox experience an Error, try relinking..".equals(ShadowToast.getTextOfLatestToast()));
        // Passes only if "db_token" is stored as an empty string; a missing key would return "x"
        // and fail.
        assertEquals("", prefs.getString("db_token", "x"));
    }

    @Test
    public void savingInEditorUploadsNote() throws Exception {
        note("Plan.txt", "first words", DAY);
        prefs.edit().putString("db_token", "T0K").commit();
        LibraryActivity library = Launcher.startLibrary().get();
        // The row click starts the editor intent, which Launcher.edit then runs.
        Launcher.row(library, "Plan").performClick();

        MainActivity editor = Launcher.edit(shadowOf(library).getNextStartedActivity()).get();
        final TextView text = editor.findViewById(R.id.editor);
        editor.findViewById(R.id.fab).performClick();
        text.append(" then more");
        // Back closes the editor, and the appended text must then show up in the store.
        editor.onBackPressed();
        await(() -> text(new File(store, "Plan.txt")), "first words then more");
    }

    @Test
    public void deletingAndRenamingInLibraryPushToStore() throws Exception {
        note("Draft.txt", "draft", DAY);
        note("Old name.txt", "kept words", DAY);
        put("/Draft.txt", "draft", DAY);
        put("/Old name.txt", "kept words", DAY);
        prefs.edit().putString("db_token", "T0K").putString("last_db_cursor", otherDevice().delta(null).cursor).commit();
        LibraryActivity library = Launcher.startLibrary().get();

        // A long press, the positive button to delete, then the positive button of the
        // confirmation dialog.
        Launcher.row(library, "Draft").performLongClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> !new File(store, "Draft.txt").exists());

        Launcher.row(library, "Old name").performLongClick();
        // The negative button of the long-press dialog opens the rename input.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog rename = dialog();
        rename.getInputEditText().setText("New name");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // The renamed note must appear in the store with its text, and the old name must
        // disappear.
        await(() -> text(new File(store, "New name.txt")), "kept words");
        await(() -> !new File(store, "Old name.txt").exists());
    }

    private static DropboxAPI<AndroidAuthSession> otherDevice() {
        // A separate session for the same store, used to seed and change files as another device
        // would.
        return new DropboxAPI<>(new AndroidAuthSession(new AppKeyPair("key", "secret"), "other device"));
    }

    private void put(String path, String text, long modified) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        otherDevice().putFileOverwrite(path, new ByteArrayInputStream(bytes), bytes.length, null);
        // The path starts with "/", which File resolves under store; the time is set after the
        // upload because writing the file stamps the current time.
        new File(store, path).setLastModified(modified);
    }

    private File note(String name, String text, long modified) throws Exception {
        // The notes folder may not exist yet, and the time is set after writing for the same
        // reason as in put.
        notes.mkdirs();
        File note = new File(notes, name);
        Files.write(note.toPath(), text.getBytes(StandardCharsets.UTF_8));
        note.setLastModified(modified);
        return note;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static LinkDropboxActivity redirect(Intent intent, String url) {
        // setup runs the linking screen so that its WebView has a WebViewClient.
        LinkDropboxActivity screen = Robolectric.buildActivity(LinkDropboxActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.dropbox_webview);
        // The client must intercept the redirect URL, returning true, rather than letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return screen;
    }

    private static Toolbar toolbar(LibraryActivity library) {
        return library.findViewById(R.id.toolbar);
    }

    private static MenuItem menuItem(LibraryActivity library) {
        return toolbar(library).getMenu().findItem(R.id.link_dropbox);
    }
}
