/* SKELETON: to be completed. */
package com.syverio.live;

import android.content.Context;

public final class WorkspaceActivity extends NotificationActivity {
  static void open(Context context, String section, String teamId) {}
}
