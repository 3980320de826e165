/*
 * Drives the settings screen as a user would and checks that each choice is stored and then takes
 * effect in the editor or the library. Each test starts the library, opens settings from its menu
 * and taps rows or dialog items through the SettingsScreen helpers. It then inspects a stored
 * preference, or the views and spans of a note opened afterwards. Pro status is the default
 * preferences key "pro": tests that need Pro-only settings commit it as true first. The unpaid
 * tests check that billing never sets "pro" and that Pro-only settings keep their defaults.
 */
package com.eltavo.monospace.preferences;

import static com.eltavo.monospace.Launcher.dialog;
import static com.eltavo.monospace.preferences.SettingsScreen.choose;
import static com.eltavo.monospace.preferences.SettingsScreen.open;
import static com.eltavo.monospace.preferences.SettingsScreen.openNote;
import static com.eltavo.monospace.preferences.SettingsScreen.pick;
import static com.eltavo.monospace.preferences.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.commonsware.cwac.richedit.H1Span;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.library.LibraryActivity;
import com.eltavo.monospace.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * These are the default preferences of the application context; the tests seed "pro" here and
     * read back what the taps stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void settingsMenuItemOpensTheSettingsScreen() {
        PreferenceFragment settings = open(Launcher.startLibrary().get());
        assertTrue(settings instanceof MonospacePreferencesFragment);
        for (String key : new String[]{"titleColor", "driveSync", "formatting", "typeface", "syntaxHighlighting"}) {
            assertTrue(key, settings.findPreference(key) != null);
        }
        assertEquals("The colour of a note's \"# \" title", settings.findPreference("titleColor").getSummary().toString());
        // Clear of the translucent status bar (24dp) and navigation bar (48dp).
        View list = settings.getView().findViewById(android.R.id.list);
        int[] at = new int[2];
        // at receives the list's x and y in window pixels; only the y is checked, first for the
        // top edge, then with the height added for the bottom edge.
        list.getLocationInWindow(at);
        assertEquals(Utils.dpToPixels(24), at[1]);
        assertEquals(settings.getActivity().getWindow().getDecorView().getHeight() - Utils.dpToPixels(48), at[1] + list.getHeight());
    }

    @Test
    public void formattingChoiceShowsJustThoseButtonsInTheEditorPopup() throws Exception {
        prefs.edit().putBoolean("pro", true).commit();
        tap(open(Launcher.startLibrary().get()), "formatting");
        // Positions 0, 2 and 6 of the formatting dialog, which are stored as the string form of a
        // list.
        pick(0, 2, 6);
        assertEquals("[0, 2, 6]", prefs.getString("formatting", null));
        LinearLayout buttons = openNote("Hello\n").findViewById(R.id.toolbar_first_row);
        StringBuilder shown = new StringBuilder();
        // Appends the index of each visible child and nothing for the rest, so "026" means buttons
        // 0, 2 and 6 are visible and every other button is not.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            shown.append(buttons.getChildAt(i).getVisibility() == View.VISIBLE ? i : "");
        }
        assertEquals("026", shown.toString());
    }

    @Test
    public void pickedTitleColourColoursNoteTitles() throws Exception {
        tap(open(Launcher.startLibrary().get()), "titleColor");
        View picker = dialog().getCustomView().findViewById(R.id.lobsterpicker);
        // The down and the up land at the picker's right edge (x = width - 1), at a height of half
        // its width; the test then requires only that a colour other than the 0 fallback was
        // saved.
        float middle = picker.getWidth() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * middle - 1, middle, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2 * middle - 1, middle, 0));
        int colour = prefs.getInt("titleColor", 0);
        assertNotEquals(0, colour);
        Editable note = ((EditText) openNote("# Title\n\nText\n").findViewById(R.id.editor)).getText();
        // The "# Title" line must carry an H1Span, otherwise titles[0] throws and the test fails;
        // applying its draw state to a new TextPaint exposes the colour it paints with.
        H1Span[] titles = note.getSpans(0, note.length(), H1Span.class);
        TextPaint paint = new TextPaint();
        titles[0].updateDrawState(paint);
        assertEquals(colour, paint.getColor());
    }

    @Test
    public void readOnlyAndTextSizeTakeEffectInTheEditor() throws Exception {
        PreferenceFragment settings = open(Launcher.startLibrary().get());
        // Tapping readOnly flips it from its default; text_size opens a list dialog, in which
        // entry 2 is chosen.
        tap(settings, "readOnly");
        tap(settings, "text_size");
        choose(2);
        MainActivity note = openNote("Hello\n");
        // For example, (int) (16 * 1.2) = (int) 19.2 = 19 sp, which is converted to pixels with
        // scaledDensity and compared to within 0.01.
        EditText editor = note.findViewById(R.id.editor);
        // Read-only still leaves the editor enabled; what these checks require is that the
        // floating edit button is gone.
        assertTrue(editor.isEnabled());
        assertEquals(View.GONE, note.findViewById(R.id.fab).getVisibility());
        // 16sp in fragment_main, times "Large" (1.2), cut to whole sp by the editor
        assertEquals((int) (16 * 1.2) * editor.getResources().getDisplayMetrics().scaledDensity, editor.getTextSize(), 0.01);
    }

    @Test
    public void withoutProEachProSettingShowsThePurchaseDialogAndStaysAsItWas() {
        PreferenceFragment settings = open(Launcher.startLibrary().get());
        // For typeface, tapping the row only opens its list, so the Pro dialog is expected after
        // entry 2 is chosen.
        for (String key : new String[]{"driveSync", "formatting", "typeface", "syntaxHighlighting"}) {
            tap(settings, key);
            if (key.equals("typeface")) {
                choose(2);
            }
            assertEquals(key, settings.getString(R.string.requires_pro_package), dialog().getTitleView().getText().toString());
            dialog().getActionButton(DialogAction.POSITIVE).performClick(); // Buy it: billing answers unpaid
            // Lets the billing answer be handled before the next row is tapped, so that each pass
            // reads its own dialog.
            Launcher.idle();
        }
        assertFalse(prefs.getBoolean("pro", false));
        assertEquals(0, prefs.getInt(LibraryActivity.DRIVE_SYNC, 0));
        assertFalse(((CheckBoxPreference) settings.findPreference("driveSync")).isChecked());
        assertFalse(prefs.contains("formatting"));
        // The null default means typeface must be stored, and stored as "0".
        assertEquals("0", prefs.getString("typeface", null));
        // The default is true here, so the test passes only if the key is present and false.
        assertFalse(prefs.getBoolean("syntaxHighlighting", true));
        assertFalse(((CheckBoxPreference) settings.findPreference("syntaxHighlighting")).isChecked());
    }

    @Test
    public void getProAsksBillingWhichAnswersUnpaidSoTheAdAndTheItemStay() {
        LibraryActivity library = Launcher.startLibrary().get();
        shadowOf(library).clickMenuItem(R.id.get_pro);
        Launcher.idle();
        assertFalse(prefs.getBoolean("pro", false));
        assertFalse(library.isFinishing());
        // Row 2 of the library must still be the advertisement after the unpaid answer.
        assertTrue(Launcher.rows(library).get(2).startsWith("Advertisement: Monospace Pro |"));
        assertTrue(((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.get_pro).isVisible());
    }

    @Test
    public void aProUserHasNeitherTheAdNorTheGetProItem() {
        prefs.edit().putBoolean("pro", true).commit();
        LibraryActivity library = Launcher.startLibrary().get();
        // With Pro, the library shows only the two folder rows and no advertisement row.
        assertEquals("[Example | 1 file, MonospaceTutorials | 4 files]", Launcher.rows(library).toString());
        assertFalse(((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.get_pro).isVisible());
    }
}
