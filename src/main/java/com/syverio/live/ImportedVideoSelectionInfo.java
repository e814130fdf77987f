/* SKELETON: to be completed. */
package com.syverio.live;

import android.content.Context;
import android.net.Uri;

final class ImportedVideoSelectionInfo {
  static String name(Context context, Uri uri) { return "Video"; }
}
