/*
 * Checks that the editor colours words by lexical type. Each test turns on Pro and then
 * highlighting through the settings screen, opens a note and taps the floating button. It then
 * picks word types in the highlighting dialog and waits until the editor's foreground spans match
 * an expected string. That string lists each coloured word with its colour in hex, in text order.
 * Words that are unknown, or whose type was not chosen, are checked by being absent from it.
 */
package com.eltavo.monospace.main;

import static com.eltavo.monospace.preferences.SettingsScreen.open;
import static com.eltavo.monospace.preferences.SettingsScreen.openNote;
import static com.eltavo.monospace.preferences.SettingsScreen.pick;
import static com.eltavo.monospace.preferences.SettingsScreen.tap;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class LexicalHighlightingTest {

    /**
     * Turns highlighting on in the settings (Pro), opens the note, taps Edit, chooses the types and
     * waits for the words to be coloured as expected.
     */
    private static void assertHighlights(String text, String expected, int... types) throws Exception {
        // Pro is committed before the settings open, because without it tapping the highlighting
        // row only raises the purchase dialog and leaves the setting off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pro", true).commit();
        tap(open(Launcher.startLibrary().get()), "syntaxHighlighting");
        MainActivity note = openNote(text);
        note.findViewById(R.id.fab).performClick();
        // Advances the main looper's clock by half a second, so that work the tap delayed has run
        // before the highlighting button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        note.findViewById(R.id.highlighting).performClick();
        Launcher.idle();
        pick(types);
        Editable editor = ((EditText) note.findViewById(R.id.editor)).getText();
        // The colouring is awaited rather than read once, since it is checked against the text the
        // editor holds after the dialog closes.
        Launcher.await(() -> colours(editor), expected);
    }

    private static String hex(int colour) {
        return Integer.toHexString(RuntimeEnvironment.getApplication().getColor(colour));
    }

    /** Each coloured word with its colour, in text order. */
    private static String colours(Editable text) {
        // Keyed by span start, so the TreeMap yields text order whatever order getSpans returns;
        // of two spans that start at the same offset, only the last one read is kept.
        TreeMap<Integer, String> words = new TreeMap<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // An opaque colour prints as eight lower-case hex digits starting with "ff", so each
            // entry reads like "dog=ff" followed by six more digits.
            words.put(text.getSpanStart(span), text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))
                    + "=" + Integer.toHexString(span.getForegroundColor()));
        }
        return String.join(" ", words.values());
    }

    @Test
    public void coloursTheKnownWordsOfTheChosenTypesOnly() throws Exception {
        // Chosen: nouns, prepositions, pronouns, verbs; not adjectives ("good"), adverbs ("quickly").
        String expected = "She=" + hex(R.color.md_orange_500) + " walk=" + hex(R.color.md_purple_500)
                + " dog=" + hex(R.color.md_blue_500) + " in=" + hex(R.color.md_yellow_500);
        // Types 2 to 5 are positions in the dialog's list; by the expected string, "will", "the",
        // "good", "quickly" and "xyzzy" get no span.
        assertHighlights("She will walk the good dog quickly in xyzzy\n", expected, 2, 3, 4, 5);
    }

    @Test
    public void pluralsAndFormsFindTheirWordAndUnknownOnesStayPlain() throws Exception {
        String noun = hex(R.color.md_blue_500);
        String expected = "dogs=" + noun + " cities=" + noun + " leaf=" + noun;
        // Only type 2 is picked: the plurals "dogs" and "cities" and the base form "leaf" take the
        // noun colour, while "Two", "and" and the unknown "xyzzys" stay plain.
        assertHighlights("Two dogs and cities leaf xyzzys\n", expected, 2);
    }
}
