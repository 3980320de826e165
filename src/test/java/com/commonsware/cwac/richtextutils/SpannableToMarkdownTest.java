package com.commonsware.cwac.richtextutils;

import static com.eltavo.monospace.Launcher.spans;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import com.commonsware.cwac.richedit.CustomBulletSpan;
import com.commonsware.cwac.richedit.H2Span;
import com.commonsware.cwac.richedit.QuoteSpan;
import com.commonsware.cwac.richedit.RichEditText;
import com.eltavo.monospace.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

/** The notes' Markdown: what the reader makes of it, what the writer makes of the editor's spans. */
@RunWith(RobolectricTestRunner.class)
public class SpannableToMarkdownTest {

    private final WeakReference<Context> context = new WeakReference<>(RuntimeEnvironment.getApplication());
    private final SpannableToMarkdown writer = new SpannableToMarkdown(context);

    private Spanned read(String markdown) {
        return SpannableToMarkdown.toSpan(context, markdown, null, -1, -1);
    }

    @Test
    public void tutorialNotesComeBackAsWritten() throws Exception {
        Launcher.startLibrary();
        File[] notes = new File(Environment.getExternalStorageDirectory(), "Monospace").listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals(5, notes.length);
        for (File note : notes) {
            String text = new String(Files.readAllBytes(note.toPath()), "UTF-8");
            assertEquals(note.getName(), text, writer.toMarkdown(read(text)));
        }
    }

    @Test
    public void anyTextComesBackAsWritten() {
        for (String text : new String[]{"a ** b", "**", "****", "__", "_ _", "2*3*4", "***x***", "~~~x~~~", "**a**b**",
                "_a __b", "x_ _y", "snake_case_name", "#my_tag #your_tag", "_a_b_", "__a__", "**a**_b_", "~~a~~~~b~~",
                "**a\nb**", "# \n## \n* \n> ", "> * ## x", "* > x", "# ## x", "a\r\n# t\r\n", "\n\n", "", "a  \n  b"}) {
            assertEquals(text, writer.toMarkdown(read(text)));
        }
    }

    @Test
    public void readsLineTagsAndPairedMarks() {
        Spanned text = read("> * ## h\n# \n# ## x\n_**bi**_ **a _b_ c** ~~s~~\nx_ y a**b snake_case\n#to_do");
        assertEquals("h\n# \n## x\nbi a b c s\nx_ y a**b snake_case\n#to_do", text.toString());
        assertEquals("CustomBulletSpan 0-1, H1Span 5-9, H2Span 0-1, QuoteSpan 0-1, bold 10-12, bold 13-18, italic 10-12, "
                + "italic 15-16, strike 19-20", spans(text));
    }

    @Test
    public void writesTheEditorsSpansAsNestedMarksPerLine() {
        SpannableStringBuilder text = new SpannableStringBuilder("ab cd ef\nline two");
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        text.setSpan(new StyleSpan(Typeface.ITALIC), 3, 8, 0);
        text.setSpan(new StrikethroughSpan(), 6, 13, 0);
        text.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 14, 17, 0);
        text.setSpan(new ForegroundColorSpan(0xffff0000), 0, 17, 0);
        text.setSpan(new StyleSpan(Typeface.BOLD), 16, 16, 0);
        text.setSpan(new H2Span(1, context), 9, 17, 0);
        text.setSpan(new QuoteSpan(0), 12, 13, 0);
        text.setSpan(new CustomBulletSpan(16), 9, 17, 0);
        String markdown = "**ab _cd_**_ ~~ef~~_\n> * ## ~~line~~ _**two**_";
        assertEquals(markdown, writer.toMarkdown(text));
        assertEquals(markdown, writer.toMarkdown(read(markdown)));
    }

    @Test
    public void effectsApplyAndRemoveAsTheMarksSay() {
        RichEditText editor = new RichEditText(RuntimeEnvironment.getApplication());
        editor.setText("one two\nline\nmore");
        editor.setSelection(0, 7);
        editor.applyEffect(RichEditText.BOLD, true);
        editor.setSelection(1, 5);
        editor.applyEffect(RichEditText.BOLD, false);
        editor.setSelection(4, 12);
        editor.applyEffect(RichEditText.ITALIC, true);
        editor.applyEffect(RichEditText.BULLET, true);
        editor.setSelection(13, 13);
        editor.applyEffect(RichEditText.QUOTE, true);
        assertEquals("* **o**ne _t**wo**_\n* _line_\n> more", writer.toMarkdown(editor.getText()));

        editor.setSelection(10, 10);
        editor.applyEffect(RichEditText.BULLET, false);
        editor.setSelection(2, 6);
        editor.applyEffect(RichEditText.BOLD, true);
        assertEquals("* **o**n**e _two_**\n_line_\n> more", writer.toMarkdown(editor.getText()));
    }
}
