/*
 * Keeps the signed-in account's notifications for the inbox button that NotificationActivity
 * shows above every screen. listen registers a screen and refreshes the list from GET
 * /api/notifications on one background thread; the result is applied on the main thread, where
 * every registered listener is told. Without a stored session no request is made and the button
 * is hidden, and a 401 reply (the session ended on the server) hides it too. The feed lists the
 * newest notification first.
 */
package com.syverio.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syverio.live.core.VideoUploadParts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountNotifications {
  interface Listener { void changed(); }

  /** Registered screens; read and changed on the main thread only. */
  private static final List<Listener> listeners = new ArrayList<>();
  /** One worker, so refreshes run one after another and the last one's result is kept. */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /** The account's notifications as last fetched; set on the main thread. */
  private static JSONArray notifications = new JSONArray();
  private static boolean connected;

  private AccountNotifications() {}

  /** "Inbox · 2 unread" with unread notifications, otherwise "Inbox". */
  static String label() { int unread = unreadCount(); return unread > 0 ? "Inbox · " + unread + " unread" : "Inbox"; }

  /** The team of the newest unread notification, or "" when everything is read. */
  static String team() {
    for (int i = 0; i < notifications.length(); i++) {
      JSONObject notice = notifications.optJSONObject(i);
      if (notice != null && !notice.optBoolean("read")) return notice.optString("teamId");
    }
    return "";
  }

  /** True once the server has answered for a signed-in account. */
  static boolean connected() { return connected; }

  /** The number of unread notifications. */
  static int unreadCount() {
    int unread = 0;
    for (int i = 0; i < notifications.length(); i++) {
      JSONObject notice = notifications.optJSONObject(i);
      if (notice != null && !notice.optBoolean("read")) unread++;
    }
    return unread;
  }

  /**
   * Registers listener once and refreshes. A failure other than 401 (for example no internet)
   * keeps the last list, so the button does not flicker while offline.
   */
  static void listen(Context context, Listener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
    AccountClient client = new AccountClient(context);
    worker.execute(() -> {
      JSONArray list = new JSONArray();
      boolean signedIn = !client.cookie().isEmpty();
      try {
        if (signedIn) list = client.request("/api/notifications", null).getJSONArray("notifications");
      } catch (VideoUploadParts.HttpFailure failure) {
        if (failure.status != 401) return;
        signedIn = false;
      } catch (Exception offline) { return; }
      JSONArray next = list; boolean nextConnected = signedIn;
      new Handler(Looper.getMainLooper()).post(() -> {
        notifications = next; connected = nextConnected;
        // A copy, so a listener may remove itself while being told.
        for (Listener each : new ArrayList<>(listeners)) each.changed();
      });
    });
  }

  static void remove(Listener listener) { listeners.remove(listener); }
}
