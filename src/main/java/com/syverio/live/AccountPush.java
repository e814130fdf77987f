/*
 * Shows the account's unread notifications as Android notifications, without any outside push
 * service: connect fetches GET /api/notifications on a background thread and, on the main thread,
 * posts each unread one that has not been shown before, remembering the shown ids in preferences.
 * reconnect asks once for the notification permission on Android 13 and later (request code 903,
 * answered in NotificationActivity.onRequestPermissionsResult) and otherwise connects. settings
 * opens Android's notification settings for the app.
 */
package com.syverio.live;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountPush {
  private static final String CHANNEL = "team-notifications";
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  private AccountPush() {}

  static void settings(Context context) {
    context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
  }

  /**
   * Without the permission on Android 13 and later, asks for it the first time only ("asked" in
   * preferences) and otherwise does nothing; with it, or on older releases, connects.
   */
  static void reconnect(Activity activity) {
    if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      SharedPreferences push = activity.getSharedPreferences("sideout-push", Context.MODE_PRIVATE);
      if (!push.getBoolean("asked", false)) {
        push.edit().putBoolean("asked", true).apply();
        activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 903);
      }
      return;
    }
    connect(activity);
  }

  /** Does nothing while signed out; a failed fetch is tried again on the next resume. */
  static void connect(Context context) {
    Context app = context.getApplicationContext();
    AccountClient client = new AccountClient(app);
    if (client.cookie().isEmpty()) return;
    worker.execute(() -> {
      JSONArray list;
      try { list = client.request("/api/notifications", null).getJSONArray("notifications"); }
      catch (Exception offline) { return; }
      new Handler(Looper.getMainLooper()).post(() -> show(app, list));
    });
  }

  /**
   * Each notification is posted under its id's hash, and a tap opens the messages section of its
   * team.
   */
  private static void show(Context app, JSONArray list) {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Team notifications", NotificationManager.IMPORTANCE_DEFAULT));
    SharedPreferences push = app.getSharedPreferences("sideout-push", Context.MODE_PRIVATE);
    Set<String> shown = new HashSet<>(push.getStringSet("shown", new HashSet<>()));
    for (int i = 0; i < list.length(); i++) {
      JSONObject notice = list.optJSONObject(i);
      if (notice == null || notice.optBoolean("read") || !shown.add(notice.optString("id"))) continue;
      Intent open = new Intent(app, WorkspaceActivity.class).putExtra("section", "messages")
          .putExtra("teamId", notice.optString("teamId")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      manager.notify(notice.optString("id").hashCode(), new Notification.Builder(app, CHANNEL)
          .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(notice.optString("title"))
          .setContentText(notice.optString("body")).setAutoCancel(true)
          .setContentIntent(PendingIntent.getActivity(app, notice.optString("id").hashCode(), open,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
          .build());
    }
    push.edit().putStringSet("shown", shown).apply();
  }
}
