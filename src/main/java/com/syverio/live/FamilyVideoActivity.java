/*
 * Plays one team video whose id and start time come from the launching intent. A worker thread
 * asks the server for a playback address and accepts only https addresses with a host. The UI
 * thread then hands that address to the VideoView, whose prepared listener seeks to the requested
 * second and starts playback. Failures show a message in the title line instead.
 */
package com.syverio.live;

import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FamilyVideoActivity extends NotificationActivity {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private VideoView video;
  private TextView status;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF0E1A13);
    setContentView(root);
    PreviewInsets.apply(root);
    root.addView(SideoutUi.button(this, "Done", false, this::finish));
    status = SideoutUi.text(this, getIntent().getStringExtra("title"), 20, 0xFFF6F8F6);
    root.addView(status);
    video = new VideoView(this);
    // Zero height with weight 1 lets the video fill the space below the title.
    root.addView(video, new LinearLayout.LayoutParams(-1, 0, 1));
    video.setMediaController(new MediaController(this));
    video.setOnErrorListener((mediaPlayer, what, extra) -> {
      status.setText("Could not play this video. Check your connection, then reopen it to refresh access.");
      return true;
    });
    video.setOnPreparedListener(mediaPlayer -> {
      // Converts seconds to milliseconds, so 12.5 becomes 12500, capped at the largest int.
      video.seekTo((int) Math.min(Integer.MAX_VALUE,
          getIntent().getDoubleExtra("seconds", 0) * 1000));
      video.start();
    });
    load();
  }

  private void load() {
    worker.execute(() -> {
      Uri uri = null;
      String error = "";
      try {
        String id = getIntent().getStringExtra("videoId");
        // A missing id or one not in UUID form throws here, so no request is made and the generic
        // error is shown.
        UUID.fromString(id);
        JSONObject result = new AccountClient(this).request("/api/videos/" + id + "/playback", null);
        uri = Uri.parse(result.getString("url"));
        // Only https addresses with a host are handed to the player.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
          throw new Exception("Video access could not be verified.");
      } catch (Exception caught) {
        error = "Could not open this video. Confirm your team access and internet connection.";
      }
      Uri value = uri;
      String message = error;
      runOnUiThread(() -> {
        // Results are ignored once the activity is closing.
        if (!isDestroyed() && !isFinishing()) {
          if (message.isEmpty()) video.setVideoURI(value);
          else status.setText(message);
        }
      });
    });
  }

  @Override protected void onPause() { video.pause(); super.onPause(); }
  @Override protected void onDestroy() {
    video.stopPlayback();
    worker.shutdown();
    super.onDestroy();
  }
}
