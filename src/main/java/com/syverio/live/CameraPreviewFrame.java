/*
 * Shrinks camera preview frames to at most 480 pixels on their longer side, orients the copy size
 * by sensor rotation, and encodes the result as a JPEG.
 */
package com.syverio.live;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Size;

import java.io.ByteArrayOutputStream;

/** Copies camera preview pixels at reduced size and encodes them as JPEG. */
final class CameraPreviewFrame {
  interface Source {
    Bitmap copy(int width, int height);
  }

  /**
   * For a 1920x1080 buffer the scale is 0.25, so scaledWidth is 480 and scaledHeight is 270. At 0
   * or 180 degrees it calls copy(480, 270), and at 90 it calls copy(270, 480). Smaller buffers
   * keep scale 1.
   */
  static Bitmap copy(Source source, Size buffer, int rotationDegrees) {
    float scale = Math.min(1f, 480f /
        Math.max(buffer.getWidth(), buffer.getHeight()));
    int scaledWidth = Math.max(1, Math.round(buffer.getWidth() * scale));
    int scaledHeight = Math.max(1, Math.round(buffer.getHeight() * scale));
    return rotationDegrees % 180 == 0
        ? source.copy(scaledWidth, scaledHeight)
        : source.copy(scaledHeight, scaledWidth);
  }

  /**
   * Returns null if compression fails or the JPEG exceeds 160000 bytes. Only the rotated copy is
   * recycled; the caller's bitmap is left alone.
   */
  static byte[] encode(Bitmap source, int displayRotationDegrees) {
    Bitmap upright = source;
    try {
      if (displayRotationDegrees % 360 != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(-displayRotationDegrees);
        upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
            source.getHeight(), matrix, true);
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (!upright.compress(Bitmap.CompressFormat.JPEG, 65, output)) return null;
      byte[] bytes = output.toByteArray();
      return bytes.length <= 160_000 ? bytes : null;
    } finally {
      if (upright != source) upright.recycle();
    }
  }
}
