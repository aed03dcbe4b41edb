package com.garsavio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import widgets.PlotView;
import widgets.SchematicView;

/** Native graphics, so text has a height and the plots can lay out their axes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteTopicTest {
  /** Counts the strokes a view draws and keeps its texts. */
  private static final class CountingCanvas extends Canvas {
    int count;
    final StringBuilder texts = new StringBuilder();
    CountingCanvas() { super(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)); }
    @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { count++; }
    @Override public void drawPath(Path path, Paint p) { count++; }
    @Override public void drawText(String s, float x, float y, Paint p) { count++; texts.append(s).append('|'); }
    @Override public void drawArc(RectF r, float a, float s, boolean c, Paint p) { count++; }
    @Override public void drawCircle(float x, float y, float r, Paint p) { count++; }
    @Override public void drawRect(float l, float t, float r, float b, Paint p) { count++; }
  }

  /** Draws the visible schematics and plots under v. */
  private static CountingCanvas draw(View v, CountingCanvas c) {
    if (v.getVisibility() != View.VISIBLE) return c;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) draw(((ViewGroup) v).getChildAt(i), c);
    } else if (v instanceof SchematicView || v instanceof PlotView) {
      v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
      v.layout(0, 0, 800, 600);
      v.draw(c);
    }
    return c;
  }

  /** Opens the note in NotesActivity, as the resource list and the search do. */
  private static NoteFragment open(NoteTopic topic, String sub) {
    Intent request = new Intent().putExtra("note", topic.name()).putExtra("sub", sub);
    Activity notes = Robolectric.buildActivity(NotesActivity.class, request).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return (NoteFragment) notes.getFragmentManager().findFragmentById(12345);
  }

  /** Each note of the list opens at the sub-note asked for and draws its page. */
  @Test
  public void everyNoteShowsItsPage() {
    for (NoteTopic topic : NoteTopic.getTopics()) {
      String[] subs = topic.getSubNotes();
      String sub = subs.length == 0 ? null : subs[subs.length - 1];
      NoteFragment f = open(topic, sub);
      assertEquals(topic.name(), sub, f.getSubNote());
      assertTrue(topic.name(), draw(f.getView(), new CountingCanvas()).count > 10);
    }
  }

  /** Isolation's medical page shows the doubled cement; switching to basic shows the slot only. */
  @Test
  public void switchingSubNoteRedraws() {
    String[] subs = NoteTopic.Isolation.getSubNotes();
    NoteFragment f = open(NoteTopic.Isolation, subs[6]);
    assertTrue(draw(f.getView(), new CountingCanvas()).texts.toString().contains("2x "));
    Spinner spinner = (Spinner) ((ViewGroup) f.getView()).getChildAt(0);
    spinner.setSelection(4);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(subs[4], f.getSubNote());
    assertEquals("basic", f.getNoteKey());
    assertFalse(draw(f.getView(), new CountingCanvas()).texts.toString().contains("2x "));
  }

  /** The non-unary mirror (inputs M = 2, outputs N = 3) states Io = Ii N / M, which is the 3 / 2 it prints. */
  @Test
  public void nonUnaryMirrorStatesItsRatio() {
    String[] subs = NoteTopic.Tips.getSubNotes();
    NoteFragment f = open(NoteTopic.Tips, subs[8]);
    String texts = draw(f.getView(), new CountingCanvas()).texts.toString();
    assertTrue(texts, texts.contains(" N / M = "));
  }
}
