/*
 * Stand-in for the device's MP4 parser behind MediaMetadataRetriever: Robolectric's answers only
 * metadata registered for a path beforehand. A clip written by HostMediaRecorder reports the
 * duration named on its first line, wherever the file has since been moved.
 */
package com.syverio.live.host;

import android.media.MediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class HostMediaRetriever extends ShadowMediaMetadataRetriever {
  static final String HEADER = "SideOut host clip, milliseconds: ";

  @Implementation @Override
  protected void setDataSource(String path) {
    try (BufferedReader in = new BufferedReader(new FileReader(path))) {
      String first = in.readLine();
      if (first != null && first.startsWith(HEADER)) addMetadata(path,
          MediaMetadataRetriever.METADATA_KEY_DURATION, first.substring(HEADER.length()));
    } catch (IOException ignored) {
      // Not a readable file: the retriever answers as it would without this stand-in.
    }
    super.setDataSource(path);
  }
}
