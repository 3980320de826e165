/*
 * Runs the app's activities under Robolectric in the ways the tests need. startLibrary creates
 * LibraryActivity and answers any permission request it made in onCreate with every permission
 * granted. It then runs the activity to visible and drains the main looper. The row, dialog and
 * editor helpers read views only after the looper has run, because the activities post work to it.
 * await polls a condition with the looper run between polls, and threads plus join let a caller
 * take a snapshot of live threads, act, then wait for each new worker to end.
 */
package com.eltavo.monospace;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltavo.monospace.library.LibraryActivity;
import com.eltavo.monospace.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Starts the launcher activity as a phone does when the user taps the icon and grants the
 * permissions it asks for; and the helpers the tests share: rows, dialogs, the editor, waiting.
 */
public final class Launcher {

    private Launcher() {
    }

    /**
     * Only create() runs before the grant, so any permission request made in onCreate can be read
     * and answered before onStart and onResume use storage.
     */
    public static ActivityController<LibraryActivity> startLibrary(Intent intent) {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, intent).create();
        LibraryActivity activity = controller.get();
        // Null when onCreate requested no permissions, in which case only the application-level
        // grant below applies.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Application application = RuntimeEnvironment.getApplication();
        // Granting on the application shadow makes the app's later permission checks pass, whether
        // or not a request was made.
        shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS);
        if (request != null) {
            // The results array must match requestedPermissions in length and order; for example,
            // two requested permissions give {GRANTED, GRANTED}.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // The lifecycle continues only after the grant, so onStart and onResume already hold the
        // permissions.
        controller.start().resume().visible();
        // Drains the tasks posted during startup, so the list has its rows when the controller is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * An explicit intent naming LibraryActivity, like the one a launcher tap sends.
     */
    public static ActivityController<LibraryActivity> startLibrary() {
        return startLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
    }

    /** The title and info line of each row the list shows. */
    public static List<String> rows(LibraryActivity activity) {
        // Reads only the children currently attached to the RecyclerView, so rows scrolled out of
        // view are not listed.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.file_title);
            TextView info = row.findViewById(R.id.file_info);
            // Children without a file_title view are skipped.
            if (title != null) {
                // Each entry has the form "title | info", for example "Groceries | 4 words", and
                // tests match entries with contains.
                rows.add(title.getText() + " | " + info.getText());
            }
        }
        return rows;
    }

    /** The row of the note or hashtag with this title. */
    public static View row(LibraryActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.file_title);
            // contentEquals compares characters, so a Spanned title still matches, and the first
            // matching child is returned.
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        // The failure message lists every row shown, so a wrong or missing title is easy to spot.
        throw new AssertionError("no row " + title + " in " + rows(activity));
    }

    /**
     * Runs the tasks queued on the main looper, so work posted from background threads takes
     * effect before the test reads views.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, once the main looper has run. */
    public static MaterialDialog dialog() {
        // The looper is idled first, so a dialog shown from a posted task exists before the latest
        // one is fetched; the cast fails if that dialog is not a MaterialDialog.
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the note in the editor as the library's rows do and waits for its text to load. */
    public static ActivityController<MainActivity> edit(File note) {
        // The note's file URI travels as a java.net.URI Serializable extra under the key "uri".
        return edit(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("uri", note.toURI()));
    }

    public static ActivityController<MainActivity> edit(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one step.
        ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class, intent).setup();
        View loading = editor.get().findViewById(R.id.loading_widget);
        // Loading counts as finished once loading_widget is GONE, and await fails after 10 s if it
        // never gets there.
        await(() -> loading.getVisibility() == View.GONE);
        return editor;
    }

    /** Polls value, running the main looper between polls, until it equals expected; fails after 10 s. */
    public static <T> T await(Callable<T> value, T expected) {
        // Holds the latest value, or the exception from the latest call, for the timeout message.
        Object last = null;
        // The deadline is checked only after a poll, so a condition that becomes true just before
        // the deadline still returns rather than failing.
        for (long end = System.currentTimeMillis() + 10_000; ; ) {
            idle();
            try {
                // Calling equals on expected means a null value simply does not match, but
                // expected itself must be non-null.
                if (expected.equals(last = value.call())) return expected;
            } catch (Exception e) {
                // An exception counts as a miss and polling continues, for example while reading a
                // file that has not been written yet.
                last = e;
            }
            if (System.currentTimeMillis() > end) fail("timed out: expected <" + expected + "> but was <" + last + ">");
            try {
                // The 20 ms pause lets background threads make progress between polls, which gives
                // roughly 500 polls within the 10 s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt while waiting becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The boolean form of await: it waits until done returns true.
     */
    public static void await(Callable<Boolean> done) {
        await(done, true);
    }

    /** The threads alive now. */
    public static Set<Thread> threads() {
        // The keys are copied so the snapshot stays fixed as threads start and end.
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Waits (up to 10 s each) for the threads the app started since before, and any those start,
     * to end, running the main looper meanwhile; answers them.
     */
    public static List<Thread> join(Set<Thread> before) {
        // The loop repeats until a pass finds no new thread, because a joined thread, or the
        // looper run by idle, may start further threads.
        List<Thread> started = new ArrayList<>();
        for (boolean found = true; found; ) {
            found = false;
            idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads named with the "Thread-" prefix, the default name of an unnamed new
                // Thread, are awaited; threads named otherwise are ignored. The started list
                // ensures each thread is joined only once.
                if (!before.contains(thread) && !started.contains(thread) && thread.getName().startsWith("Thread-")) {
                    started.add(thread);
                    try {
                        thread.join(10_000);
                    } catch (InterruptedException e) {
                        // An interrupt while joining becomes a test failure.
                        throw new AssertionError(e);
                    }
                    // join returns silently when its 10 s timeout expires, so a thread that is
                    // still alive is checked for explicitly; with several threads the total wait
                    // can exceed 10 s.
                    assertFalse("still running: " + thread, thread.isAlive());
                    found = true;
                }
            }
        }
        return started;
    }

    /** The formatting on text, e.g. "H1Span 0-5, bold 7-9", sorted. */
    public static String spans(Spanned text) {
        List<String> found = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            // A StyleSpan is reported as "bold" when its style is BOLD and as "italic" for any
            // other style. Spans whose class name starts with com.commonsware are reported by
            // simple class name, and all other span types are dropped as null.
            String name = span instanceof StyleSpan ? (((StyleSpan) span).getStyle() == Typeface.BOLD ? "bold" : "italic")
                    : span instanceof StrikethroughSpan ? "strike"
                    : span.getClass().getName().startsWith("com.commonsware") ? span.getClass().getSimpleName() : null;
            if (name != null) found.add(name + " " + text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        // The entries are sorted as strings, so the output does not depend on span order; note
        // that "bold 10-12" sorts before "bold 7-9".
        Collections.sort(found);
        // Returns an empty string when no span matched.
        return String.join(", ", found);
    }
}
