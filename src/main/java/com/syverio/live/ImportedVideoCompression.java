/*
 * Makes the "Smaller upload copy (1080p)": an H.264 MP4 no larger than 1080p in the app's cache.
 * prepare decodes the picked video's first video track with MediaExtractor and a MediaCodec
 * decoder, scales each YUV 4:2:0 frame by nearest neighbour into an encoder's input buffer
 * (ByteBuffer mode throughout) and writes the encoded samples with MediaMuxer. A video already
 * within 1080p is used as it is. Copy tells the uploader what to read and what to delete after.
 */
package com.syverio.live;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class ImportedVideoCompression {
  /** 1080p as the longer and the shorter side, so portrait videos get the same bound. */
  private static final int LONG_SIDE = 1920, SHORT_SIDE = 1080;
  /** Codec waits in microseconds; each loop step checks cancellation in between. */
  private static final long WAIT = 10_000;

  /**
   * What the uploader reads: uri is the temporary file's Uri, or the original's when temporary is
   * null; originalBytes is the original's size either way.
   */
  static final class Copy {
    final Uri uri; final File temporary; final long originalBytes;
    Copy(Uri uri, File temporary, long originalBytes) { this.uri = uri; this.temporary = temporary; this.originalBytes = originalBytes; }
    /** Deletes the temporary file, if there is one; the original is never touched. */
    void discard() { if (temporary != null) temporary.delete(); }
  }

  /** The picked video's size as its provider reports it, or else counted by reading it through. */
  static long sourceBytes(Context context, Uri source) throws Exception {
    try (Cursor cursor = context.getContentResolver().query(source, new String[]{OpenableColumns.SIZE}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
    }
    try (InputStream input = context.getContentResolver().openInputStream(source)) {
      if (input == null) throw new IOException("This video is unavailable. Download its original and try again.");
      long bytes = 0; byte[] buffer = new byte[1 << 16];
      for (int read; (read = input.read(buffer)) != -1;) bytes += read;
      return bytes;
    }
  }

  /**
   * Reports whole percents of the source's duration (when it has one) and 100 at the end. A
   * cancel or an interrupt throws InterruptedIOException; any failure deletes the partial file.
   */
  static Copy prepare(Context context, Uri source, BooleanSupplier canceled, IntConsumer progress) throws Exception {
    long originalBytes = sourceBytes(context, source);
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec decoder = null, encoder = null; MediaMuxer muxer = null; File output = null;
    try {
      extractor.setDataSource(context, source, null);
      int track = -1;
      for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
        String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("video/")) track = i;
      }
      if (track < 0) throw new IOException("This video can't be made smaller. Turn off Smaller upload copy and try again.");
      MediaFormat format = extractor.getTrackFormat(track);
      int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
      float scale = Math.min(LONG_SIDE / (float) Math.max(width, height), SHORT_SIDE / (float) Math.min(width, height));
      if (scale >= 1) return new Copy(source, null, originalBytes);
      // Even sides, as H.264 encoders need: 2560×1440 becomes 1920×1080.
      int targetWidth = Math.round(width * scale) & ~1, targetHeight = Math.round(height * scale) & ~1;
      long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
      extractor.selectTrack(track);
      decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      decoder.configure(format, null, null, 0); decoder.start();
      output = File.createTempFile("upload-copy-", ".mp4", context.getCacheDir());
      muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      if (format.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
      MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo(), encoded = new MediaCodec.BufferInfo();
      MediaFormat frameFormat = null;
      boolean inputDone = false, decodingDone = false;
      int frame = -1, muxerTrack = -1, percent = -1;
      while (true) {
        if (canceled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Preparation paused");
        // One compressed sample, or the end of the stream, goes to the decoder.
        if (!inputDone) {
          int index = decoder.dequeueInputBuffer(WAIT);
          if (index >= 0) {
            int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
            if (size < 0) { decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
            else {
              long time = extractor.getSampleTime();
              decoder.queueInputBuffer(index, 0, size, time, 0); extractor.advance();
              int done = duration > 0 ? (int) Math.min(99, time * 100 / duration) : 0;
              if (done != percent) progress.accept(percent = done);
            }
          }
        }
        // A decoded frame is held in frame until the encoder has an input buffer for it. The
        // decoder's output format (layout, stride) arrives first and sets up the encoder.
        if (frame < 0 && !decodingDone) {
          int index = decoder.dequeueOutputBuffer(decoded, WAIT);
          if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            frameFormat = decoder.getOutputFormat();
            if (encoder == null) encoder = encoder(planar(frameFormat), targetWidth, targetHeight);
          } else if (index >= 0) frame = index;
        }
        if (frame >= 0) {
          int index = encoder.dequeueInputBuffer(WAIT);
          if (index >= 0) {
            int size = decoded.size > 0 ? scale(decoder.getOutputBuffer(frame), decoded.offset, frameFormat, encoder.getInputBuffer(index), targetWidth, targetHeight) : 0;
            decodingDone = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            encoder.queueInputBuffer(index, 0, size, decoded.presentationTimeUs, decodingDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            decoder.releaseOutputBuffer(frame, false); frame = -1;
          }
        }
        // Encoded samples go to the MP4; codec config data already travels in the track format.
        if (encoder != null) {
          int index = encoder.dequeueOutputBuffer(encoded, WAIT);
          if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { muxerTrack = muxer.addTrack(encoder.getOutputFormat()); muxer.start(); }
          else if (index >= 0) {
            if (encoded.size > 0 && (encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) muxer.writeSampleData(muxerTrack, encoder.getOutputBuffer(index), encoded);
            encoder.releaseOutputBuffer(index, false);
            if ((encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
          }
        }
      }
      muxer.stop();
      progress.accept(100);
      return new Copy(Uri.fromFile(output), output, originalBytes);
    } catch (Exception error) {
      if (output != null) output.delete();
      throw error;
    } finally {
      extractor.release();
      if (decoder != null) decoder.release();
      if (encoder != null) encoder.release();
      // Releasing a muxer that was started but never stopped throws; the copy is gone already.
      if (muxer != null) try { muxer.release(); } catch (RuntimeException ignored) { }
    }
  }

  /** Decoders give planar (I420) or semi-planar (NV12) frames; the encoder takes the same layout. */
  private static boolean planar(MediaFormat frameFormat) {
    return frameFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)
        && frameFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
  }

  /** An H.264 encoder for width×height frames in the decoder's layout, at 8 Mbit/s. */
  private static MediaCodec encoder(boolean planar, int width, int height) throws IOException {
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, planar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 8_000_000);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
    MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); encoder.start();
    return encoder;
  }

  /**
   * Scales one decoded frame, laid out with the decoder's stride and slice height, into a tightly
   * packed width×height frame of the same layout, and returns that frame's size in bytes.
   */
  private static int scale(ByteBuffer in, int offset, MediaFormat frameFormat, ByteBuffer out, int width, int height) {
    int sourceWidth = frameFormat.getInteger(MediaFormat.KEY_WIDTH), sourceHeight = frameFormat.getInteger(MediaFormat.KEY_HEIGHT);
    int stride = frameFormat.containsKey(MediaFormat.KEY_STRIDE) ? frameFormat.getInteger(MediaFormat.KEY_STRIDE) : sourceWidth;
    int slice = frameFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? frameFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : sourceHeight;
    int chroma = offset + stride * slice, area = width * height;
    plane(in, offset, stride, sourceWidth, sourceHeight, out, 0, width, width, height, 1);
    if (planar(frameFormat)) {
      // U then V, each a quarter of the luma plane with half its stride.
      plane(in, chroma, stride / 2, sourceWidth / 2, sourceHeight / 2, out, area, width / 2, width / 2, height / 2, 1);
      plane(in, chroma + stride / 2 * (slice / 2), stride / 2, sourceWidth / 2, sourceHeight / 2, out, area * 5 / 4, width / 2, width / 2, height / 2, 1);
    } else plane(in, chroma, stride, sourceWidth / 2, sourceHeight / 2, out, area, width, width / 2, height / 2, 2);
    return area * 3 / 2;
  }

  /**
   * Copies one plane, taking for each output sample the nearest source sample; pixel is the bytes
   * a sample spans (2 for interleaved U/V pairs).
   */
  private static void plane(ByteBuffer in, int from, int inStride, int inWidth, int inHeight,
      ByteBuffer out, int to, int outStride, int width, int height, int pixel) {
    byte[] row = new byte[width * pixel];
    for (int y = 0; y < height; y++) {
      int source = from + y * inHeight / height * inStride;
      for (int x = 0; x < width; x++) for (int b = 0; b < pixel; b++) row[x * pixel + b] = in.get(source + x * inWidth / width * pixel + b);
      out.position(to + y * outStride); out.put(row);
    }
  }
}
