package com.eltavo.monospace.library;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.eltavo.monospace.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** First start on a fresh install with storage granted. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartMakesTutorialsAndAdAndListsThem() {
        LibraryActivity activity = Launcher.startLibrary().get();
        String[] notes = new File(Environment.getExternalStorageDirectory(), "Monospace").list();
        Arrays.sort(notes);
        assertEquals(Arrays.asList("Advertisement: Monospace Pro.txt", "Hardware Keyboard.txt", "How to format.txt",
                "Organising with Hashtags.txt", "Read me first.txt"), Arrays.asList(notes));
        assertEquals(Arrays.asList("Example | 1 file", "MonospaceTutorials | 4 files",
                "Advertisement: Monospace Pro | 31 words | Just now"), Launcher.rows(activity));
    }
}
