package com.syverio.live;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Small helpers for the Account tests: find and tap views by text, wait for background work. */
final class AccountScreens {
  private AccountScreens() {}

  /** Runs the main looper until ready holds, for about ten seconds at most. */
  static void waitUntil(String what, BooleanSupplier ready) throws InterruptedException {
    for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idle(); if (ready.getAsBoolean()) return; Thread.sleep(50); }
    throw new AssertionError("Timed out waiting for " + what);
  }

  static void waitFor(Activity activity, String text) throws InterruptedException {
    waitUntil("\"" + text + "\"", () -> find(activity.getWindow().getDecorView(), text) != null);
  }

  /** The first shown view of type type under root that passes test, or null. */
  static <T extends View> T first(View root, Class<T> type, Predicate<T> test) {
    for (View view : all(root)) if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
    return null;
  }

  /** The first shown TextView (buttons included) whose text is text, or null. */
  static TextView find(View root, String text) { return first(root, TextView.class, view -> text.contentEquals(view.getText())); }

  /** Taps the view showing text, or the nearest clickable view around it (the cards). */
  static void tap(Activity activity, String text) {
    View view = find(activity.getWindow().getDecorView(), text);
    assertNotNull("No view shows \"" + text + "\"", view);
    while (!view.isClickable()) view = (View) view.getParent();
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts the activity that activity asked for last, checking its class. */
  static <T extends Activity> T follow(Activity activity, Class<T> type) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull("Nothing was started", intent);
    assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static void signIn(Context context, String email, String password) throws Exception {
    new AccountClient(context).request("/api/auth/sign-in", new JSONObject(Map.of("email", email, "password", password)));
  }

  private static List<View> all(View root) {
    List<View> views = new ArrayList<>();
    if (root.getVisibility() != View.VISIBLE) return views;
    views.add(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
    return views;
  }
}
