/*
 * The dataSync foreground service that keeps video preparation and uploads going while the user
 * leaves SideOut. ImportedVideoUploader starts it; onStartCommand goes to the foreground with a
 * progress notification and hands the service to the uploader's runFromService. The uploader then
 * calls progress with each status line and finished when its run ends, which leaves the
 * foreground, posts a separate finished notice and stops the service.
 */
package com.syverio.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class ImportedVideoService extends Service {
  private static final String CHANNEL = "video-uploads";
  /** The ongoing progress notification and the finished notice have their own ids. */
  private static final int PROGRESS = 5101, FINISHED = 5102;

  /**
   * Not sticky: if the system kills the service, the saved work store keeps the request, and
   * MainActivity's resumeRequested starts it again on the next visit.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "Video uploads", NotificationManager.IMPORTANCE_LOW));
    ImportedVideoUploader uploads = ImportedVideoUploader.get(this);
    Notification notice = notice(uploads.message, uploads.preparing, true);
    // The service type argument exists from API 29; the manifest declares dataSync.
    if (Build.VERSION.SDK_INT >= 29) startForeground(PROGRESS, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(PROGRESS, notice);
    uploads.runFromService(this);
    return START_NOT_STICKY;
  }

  /** Replaces the progress notification's text; preparing picks its title. */
  void progress(String text, boolean preparing) {
    getSystemService(NotificationManager.class).notify(PROGRESS, notice(text, preparing, true));
  }

  /** Removes the progress notification, leaves message as a dismissible notice and stops. */
  void finished(String message) {
    stopForeground(STOP_FOREGROUND_REMOVE);
    getSystemService(NotificationManager.class).notify(FINISHED, notice(message, false, false));
    stopSelf();
  }

  /** Removes the notice left by finished, for example once the work it reported is cleared. */
  static void clearFinishedNotice(Context context) {
    context.getSystemService(NotificationManager.class).cancel(FINISHED);
  }

  /** Both notifications open the upload screen for the uploader's team. */
  private Notification notice(String text, boolean preparing, boolean ongoing) {
    Intent open = new Intent(this, ImportedVideoActivity.class)
        .putExtra("teamId", ImportedVideoUploader.get(this).team).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(ongoing ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_upload_done)
        .setContentTitle(!ongoing ? "SideOut video work" : preparing ? "Preparing videos" : "Uploading videos")
        .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
        .setOngoing(ongoing).setOnlyAlertOnce(true).setAutoCancel(!ongoing)
        .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
        .build();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
