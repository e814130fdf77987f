/* SKELETON: to be completed. */
package com.syverio.live;

import android.widget.LinearLayout;

final class SkillDrillScreen {
  SkillDrillScreen(MainActivity activity, LinearLayout page, Runnable back, String kind) {}
  static boolean supported(String kind) { return false; }
  static String kind(String title) { return null; }
}
