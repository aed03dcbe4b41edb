/*
 * Drives FileChooser over a temporary folder. The intent's "path" extra points at the folder,
 * "ext" limits the listed files by extension and "multi" turns on multi-select. Each test finds
 * the ListView in the window and clicks rows. It then presses the view whose id is
 * R.drawable.ic_fc_ok and reads the Uri list stored under "files" in the result intent.
 */
package com.garsavio.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.garsavio.circuitcalculator.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the row counts
     * stay exact.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Lists folders first and the files with the asked extension; OK returns the picked file. */
    @Test
    public void listsFolderAndReturnsPickedFile() throws Exception {
        tmp.newFile("b.txt");
        tmp.newFile("c.png");
        tmp.newFolder("sub");
        // The extension is asked as .TXT while the file is b.txt, so the listing must match it
        // regardless of case. c.png is left out, which leaves two rows, sub first and then b.txt.
        Intent intent = new Intent().putExtra("path", tmp.getRoot().getPath()).putExtra("ext", new String[] {".TXT"});
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        ListView list = find(chooser.getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("sub", ((File) list.getAdapter().getItem(0)).getName());
        // Position 1 is b.txt, the row after the folder at position 0.
        list.performItemClick(null, 1, 1);
        chooser.findViewById(R.drawable.ic_fc_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        ArrayList<Uri> files = shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("files");
        assertEquals(new File(tmp.getRoot(), "b.txt").getPath(), files.get(0).getPath());
    }

    /** Multi-select: tick a, tick b, untick a; OK returns only b. */
    @Test
    public void multiSelectReturnsOnlyTickedFiles() throws Exception {
        tmp.newFile("a.txt");
        tmp.newFile("b.txt");
        Intent intent = new Intent().putExtra("path", tmp.getRoot().getPath()).putExtra("multi", true);
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        ListView list = find(chooser.getWindow().getDecorView());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // The third click repeats the first row and removes its tick, so only b.txt from the
        // second row is returned.
        list.performItemClick(null, 0, 0);
        chooser.findViewById(R.drawable.ic_fc_ok).performClick();
        ArrayList<Uri> files = shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("files");
        assertEquals(1, files.size());
        assertEquals(new File(tmp.getRoot(), "b.txt").getPath(), files.get(0).getPath());
    }

    /**
     * Depth-first search of the view tree for the first ListView. It returns null when none is
     * found.
     */
    private static ListView find(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
