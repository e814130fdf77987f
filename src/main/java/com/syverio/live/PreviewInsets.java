/*
 * Pads a screen's root view by the system bars and display cutout, on top of the padding the
 * screen gave it, the same way MainActivity.render pads its own root.
 */
package com.syverio.live;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

final class PreviewInsets {
  private PreviewInsets() {}

  /**
   * The root's own padding is read once, so repeated inset passes do not add up. The insets are
   * returned unconsumed.
   */
  static void apply(View root) {
    int left = root.getPaddingLeft(), top = root.getPaddingTop(), right = root.getPaddingRight(), bottom = root.getPaddingBottom();
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom); }
      else view.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(), right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
      return insets;
    });
    root.requestApplyInsets();
  }
}
