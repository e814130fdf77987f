/* SKELETON: to be completed. */
package com.syverio.live;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class ImportedVideoCompression {
  static final class Copy {
    final Uri uri; final File temporary; final long originalBytes;
    Copy(Uri uri, File temporary, long originalBytes) { this.uri = uri; this.temporary = temporary; this.originalBytes = originalBytes; }
    void discard() {}
  }
  static Copy prepare(Context context, Uri source, BooleanSupplier canceled, IntConsumer progress) throws Exception { throw new UnsupportedOperationException(); }
  static long sourceBytes(Context context, Uri source) throws Exception { return 0; }
}
