/*
 * Builds a Matrix that scales the camera buffer to fill the view, center-cropping it, and then
 * counter-rotates by the display rotation about the view center.
 */
package com.syverio.live;

import android.graphics.Matrix;

/** Maps camera sensor-buffer coordinates onto the center-cropped preview. */
final class CameraPreviewTransform {
  /**
   * With sensor 90, display 0, a 1080x1920 view and a 1920x1080 buffer: the relative rotation is
   * 90, so quarterTurn and portraitBuffer are true, the rotated buffer is 1080x1920, both scales
   * are 1, and the matrix is the identity.
   */
  static Matrix create(int viewWidth, int viewHeight, int bufferWidth,
      int bufferHeight, int sensorRotationDegrees,
      int displayRotationDegrees) {
    int relativeRotation =
        (sensorRotationDegrees - displayRotationDegrees + 360) % 180;
    boolean quarterTurn = relativeRotation != 0;
    boolean portraitBuffer = quarterTurn;
    float rotatedBufferWidth = portraitBuffer ? bufferHeight : bufferWidth;
    float rotatedBufferHeight = portraitBuffer ? bufferWidth : bufferHeight;
    float horizontalScale = viewWidth / rotatedBufferWidth;
    float verticalScale = viewHeight / rotatedBufferHeight;
    float fillScale = Math.max(horizontalScale, verticalScale);
    float scaleX = displayRotationDegrees % 180 == 0
        ? fillScale / horizontalScale
        : (viewHeight / (float) viewWidth) * fillScale / verticalScale;
    float scaleY = displayRotationDegrees % 180 == 0
        ? fillScale / verticalScale
        : (viewWidth / (float) viewHeight) * fillScale / horizontalScale;
    Matrix matrix = new Matrix();
    matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
    matrix.postRotate(-displayRotationDegrees, viewWidth / 2f,
        viewHeight / 2f);
    return matrix;
  }
}
