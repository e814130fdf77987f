/*
 * View helpers for the practice tests: walk a view tree, find a view by its text, click it as a
 * user would, fill and confirm the newest AlertDialog, and drag or hold a finger on a view. Every
 * action ends by running the main looper, so posted work and layout are done before the next
 * step.
 */
package com.syverio.live;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

final class PracticeUi {
  private PracticeUi() {}

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static View root(Activity activity) { idle(); return activity.getWindow().getDecorView(); }

  static View root(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

  /** Every view of the tree, parents before children. */
  static List<View> views(View root) {
    List<View> out = new ArrayList<>(); out.add(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
    return out;
  }

  static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> out = new ArrayList<>(); for (View v : views(root)) if (type.isInstance(v)) out.add(type.cast(v)); return out;
  }

  /** TextViews whose text starts with the given text, exact matches first. */
  static List<TextView> texts(View root, String text) {
    List<TextView> exact = new ArrayList<>(), prefix = new ArrayList<>();
    for (TextView v : views(root, TextView.class)) { String s = v.getText().toString(); if (s.equals(text)) exact.add(v); else if (s.startsWith(text)) prefix.add(v); }
    exact.addAll(prefix); return exact;
  }

  static TextView find(View root, String text) { List<TextView> found = texts(root, text); assertTrue("no view shows " + text, !found.isEmpty()); return found.get(0); }

  /** True when some TextView's text contains the given text. */
  static boolean shows(View root, String text) { for (TextView v : views(root, TextView.class)) if (v.getText().toString().contains(text)) return true; return false; }

  /** Clicks the view showing the text, or its nearest clickable parent; it must be enabled. */
  static void click(View root, String text) { click(find(root, text)); }

  static void click(View view) {
    View target = view; while (target != null && !target.isClickable()) target = target.getParent() instanceof View ? (View) target.getParent() : null;
    assertNotNull("not clickable", target); assertTrue("disabled", target.isEnabled()); target.performClick(); idle();
  }

  /** Types the values into the newest dialog's fields in order, then presses its positive button. */
  static void confirm(String... values) {
    AlertDialog dialog = dialog(); List<EditText> fields = views(root(dialog), EditText.class);
    for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
  }

  private static void touch(View view, int action, double x, double y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, (float) (x * view.getWidth()), (float) (y * view.getHeight()), 0);
    view.dispatchTouchEvent(event); event.recycle();
  }

  /** A finger drag between two points given as fractions of the view's size. */
  static void drag(View view, double x0, double y0, double x1, double y1) {
    assertTrue("not laid out", view.getWidth() > 0);
    touch(view, MotionEvent.ACTION_DOWN, x0, y0); touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2); touch(view, MotionEvent.ACTION_UP, x1, y1); idle();
  }

  /** A still finger held for a second at a point given as fractions of the view's size. */
  static void hold(View view, double x, double y) {
    assertTrue("not laid out", view.getWidth() > 0);
    touch(view, MotionEvent.ACTION_DOWN, x, y); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); touch(view, MotionEvent.ACTION_UP, x, y); idle();
  }

  /** A tap at a point given as fractions of the view's size. */
  static void tap(View view, double x, double y) { drag(view, x, y, x, y); }
}
