/* SKELETON: to be completed. */
package com.syverio.live;

import android.app.Activity;
import android.content.Context;

final class AccountPush {
  static void settings(Context context) {}
  static void reconnect(Activity activity) {}
  static void connect(Context context) {}
}
