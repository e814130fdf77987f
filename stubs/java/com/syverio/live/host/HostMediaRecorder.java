/*
 * Stand-in for the device's video encoder and MP4 writer: Robolectric's MediaRecorder runs
 * through its states but writes no file. On stop this writes the clip at the output path: a
 * first line naming the recorded length in milliseconds (read back by HostMediaRetriever), then
 * frame bytes.
 */
package com.syverio.live.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {
  private long startedAt;

  @Implementation @Override
  protected void start() {
    super.start();
    startedAt = SystemClock.elapsedRealtime();
  }

  @Implementation @Override
  protected void stop() {
    super.stop();
    long millis = SystemClock.elapsedRealtime() - startedAt;
    byte[] frames = new byte[150_000];
    new Random(startedAt).nextBytes(frames);
    try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
      out.write((HostMediaRetriever.HEADER + millis + "\n").getBytes(StandardCharsets.US_ASCII));
      out.write(frames);
    } catch (IOException e) {
      throw new IllegalStateException("stop failed", e);
    }
  }
}
