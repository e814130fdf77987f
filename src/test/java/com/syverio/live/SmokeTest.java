package com.syverio.live;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void starts() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    StringBuilder b = new StringBuilder(); collect(a.getWindow().getDecorView(), b);
    System.out.println(b);
    assertTrue(b.toString().contains("Game Day"));
  }
  static void collect(View v, StringBuilder b) { if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n'); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b); }
}
