/* SKELETON: to be completed. */
package com.syverio.live;

import android.app.Activity;
import android.widget.LinearLayout;

final class PassersServersScreen {
  PassersServersScreen(Activity activity, LinearLayout page, Runnable back) {}
}
