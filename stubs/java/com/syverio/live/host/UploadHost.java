/*
 * Stands for the parts of an Android device that video uploads need and Robolectric leaves out: a
 * Wi-Fi network (Robolectric's default network is cellular only), the start of the foreground
 * service the app asks for (Robolectric records the request but creates no service), and H.264
 * videos that MediaExtractor can read and MediaCodec can decode and encode. Tests and the app's
 * launcher call these. The uploader's Network connections need no call: UploadNetworkShadow and
 * OkHttpPlatformShadow, registered in robolectric.properties, make them work as on a device.
 */
package com.syverio.live.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

public final class UploadHost {
  private UploadHost() { }

  /** Bytes of the largest frame given to video so far; the stand-in codecs' buffers hold it. */
  private static int largestFrame;

  /** Makes the active network a Wi-Fi one. */
  public static void wifi(Context context) {
    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  /**
   * Creates and starts the service the app last asked to start, as Android would, and returns it;
   * null when nothing was asked for.
   */
  public static Service runStartedService(Application app) throws ClassNotFoundException {
    Intent intent = shadowOf(app).getNextStartedService();
    if (intent == null) return null;
    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
  }

  /**
   * Lets MediaExtractor read uri as one H.264 track of width×height whose samples are the given
   * bytes, one byte a sample, and gives MediaCodec a stand-in H.264 decoder and encoder. The
   * decoder turns a sample into a YUV 4:2:0 frame filled with that byte; the encoder turns a frame
   * into the text "bytes:value\n" (the frame's size and first byte), so the size each frame was
   * encoded at can be read from the MP4 the app writes. Robolectric's resetters clear both after
   * each test.
   */
  public static void video(Context context, Uri uri, int width, int height, byte[] samples) {
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null),
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), samples);
    largestFrame = Math.max(largestFrame, width * height * 3 / 2);
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1, largestFrame, (in, out) -> {
      if (in.hasRemaining()) { byte value = in.get(); while (out.hasRemaining()) out.put(value); }
    }));
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(largestFrame, 64, (in, out) -> {
      if (in.hasRemaining()) out.put((in.remaining() + ":" + in.get(in.position()) + "\n").getBytes(StandardCharsets.US_ASCII));
    }));
  }
}
