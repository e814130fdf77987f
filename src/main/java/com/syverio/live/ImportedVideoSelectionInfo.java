/*
 * Names a picked video for the review list and the preparation queue: the display name its
 * provider reports through OpenableColumns, or a plain fallback when the provider gives none or
 * can no longer be read.
 */
package com.syverio.live;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

final class ImportedVideoSelectionInfo {
  /** Shown when the provider has no usable display name. */
  private static final String FALLBACK = "Selected video";

  /**
   * A failed query, for example after the read grant was lost, gives the fallback rather than an
   * error, since the name is only shown.
   */
  static String name(Context context, Uri uri) {
    try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String name = cursor.getString(0);
        if (name != null && !name.trim().isEmpty()) return name;
      }
    } catch (RuntimeException unreadable) { /* keeps the fallback */ }
    return FALLBACK;
  }
}
