package com.garsavio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import widgets.PlotView;
import widgets.SchematicView;

@RunWith(RobolectricTestRunner.class)
public class NoteTopicTest {
  private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

  /** Counts the strokes and texts a view draws. */
  private static final class CountingCanvas extends Canvas {
    int count;
    CountingCanvas() { super(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)); }
    @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { count++; }
    @Override public void drawPath(Path path, Paint p) { count++; }
    @Override public void drawText(String s, float x, float y, Paint p) { count++; }
    @Override public void drawArc(RectF r, float a, float s, boolean c, Paint p) { count++; }
    @Override public void drawCircle(float x, float y, float r, Paint p) { count++; }
    @Override public void drawRect(float l, float t, float r, float b, Paint p) { count++; }
  }

  /** Strokes and texts drawn by the schematics and plots under v. */
  private static int drawn(View v) {
    if (v instanceof ViewGroup) {
      int n = 0;
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += drawn(((ViewGroup) v).getChildAt(i));
      return n;
    }
    if (!(v instanceof SchematicView || v instanceof PlotView)) return 0;
    v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 800, 600);
    CountingCanvas c = new CountingCanvas();
    v.draw(c);
    return c.count;
  }

  private NoteFragment open(NoteTopic topic, String sub) {
    Fragment f = topic.createFragment();
    Bundle b = new Bundle();
    b.putString("sub", sub);
    f.setArguments(b);
    host.getFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
    return (NoteFragment) f;
  }

  /** Each note opens at the sub-note asked for and draws its page. */
  @Test
  public void everyNoteShowsItsPage() {
    for (NoteTopic topic : NoteTopic.getTopics()) {
      if (topic.createFragment() == null) continue;
      String[] subs = topic.getSubNotes();
      String sub = subs.length == 0 ? null : subs[subs.length - 1];
      NoteFragment f = open(topic, sub);
      System.out.println(topic + " " + drawn(f.getView()) + " empty " + drawn(new SchematicView(host, null, false)));
      assertEquals(topic.name(), sub, f.getSubNote());
      assertTrue(topic.name(), drawn(f.getView()) > 10);
    }
  }
}
