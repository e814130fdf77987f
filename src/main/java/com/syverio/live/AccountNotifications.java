/* SKELETON: to be completed. */
package com.syverio.live;

import android.content.Context;

final class AccountNotifications {
  interface Listener { void changed(); }
  static String label() { return "Inbox"; }
  static String team() { return ""; }
  static boolean connected() { return false; }
  static int parentCount() { return 0; }
  static void listen(Context context, Listener listener) {}
  static void remove(Listener listener) {}
}
