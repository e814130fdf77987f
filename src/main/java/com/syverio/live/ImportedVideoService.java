/* SKELETON: to be completed. */
package com.syverio.live;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class ImportedVideoService extends Service {
  @Override public IBinder onBind(Intent intent) { return null; }
  void progress(String text, boolean preparing) {}
  void finished(String message) {}
  static void clearFinishedNotice(Context context) {}
}
