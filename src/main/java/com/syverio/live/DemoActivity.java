/*
 * Shows a read-only sample match that works without signing in. load fetches the sample on a
 * background thread, saves a copy without its playback address, and falls back to that copy when
 * the fetch or save fails. render then rebuilds the whole screen from the sample, the chosen role
 * and the notice, so every state change ends with a call to render. The scorekeeping scratchpad
 * and the video player live outside that rebuild: the ledger keeps its events across renders, but
 * each render stops the player.
 */
package com.syverio.live;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.syverio.live.core.MatchLedger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DemoActivity extends NotificationActivity {
  /**
   * One worker thread runs loads one after another, and the loading flag keeps a second load from
   * being queued while one is running.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Load results are posted back to the UI thread through this handler.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private LinearLayout page;
  private TextView score;
  private ScrollView scroll;
  private FrameLayout videoContainer;
  private VideoView player;
  private JSONObject sample;
  private String role = "Coach";
  private String notice = "";
  private boolean loading;
  private boolean mediaLoaded;
  /**
   * Seek position in milliseconds, shared with the prepared listener so the most recent tap
   * decides where playback starts once the stream is ready.
   */
  private int seekTarget;
  private String videoURL = "";
  /**
   * This ledger lives as long as the activity, so role switches and reloads keep the demo score.
   */
  private final MatchLedger sandbox = new MatchLedger("Demo scoring");
  @Override public void onCreate(Bundle state) { super.onCreate(state); render(); load(); }
  private void load() {
    // Returns early while a load is in flight. The notice is shown at once because render reads
    // it.
    if (loading) return; loading = true; notice = "Loading the website’s demo sample…"; render();
    worker.execute(() -> {
      String message; JSONObject loaded = null;
      try {
        loaded = new AccountClient(DemoActivity.this).publicDemo();
        // Both flags must be true. Any other response is treated as a failure and sends control to
        // the saved-copy fallback below.
        if (!loaded.optBoolean("demo") || !loaded.optBoolean("readOnly")) throw new IOException("Invalid demo response");
        // The cached copy leaves out the streaming address.
        JSONObject cache = new JSONObject(loaded.toString()); cache.remove("playback");
        // AtomicFile writes to a side file. failWrite below discards a partial write so the
        // earlier saved copy survives, and the rethrow sends control to the fallback path.
        AtomicFile file = new AtomicFile(new File(getFilesDir(), "public-demo-v1.json"));
        FileOutputStream output = file.startWrite();
        try { output.write(cache.toString().getBytes(StandardCharsets.UTF_8));
          file.finishWrite(output); message = "Website demo · sample changes never affect a real team."; }
        catch (Exception failure) { file.failWrite(output); throw failure; }
      } catch (Exception failed) {
        try {
          // Reads the copy saved by an earlier successful load. Because that copy has no playback
          // field, render shows the reconnect hint instead of a play button.
          loaded = new JSONObject(new String(new AtomicFile(new File(getFilesDir(), "public-demo-v1.json")).readFully(), StandardCharsets.UTF_8));
          message = "Saved demo data · reconnect to stream sample film.";
        } catch (Exception unavailable) {
          loaded = null;
          // The message reports the original fetch failure, not the cache read error.
          message = "Sample unavailable: " + failed.getMessage() + ". Local practice and camera test tools remain available from Home.";
        }
      }
      final JSONObject value = loaded; final String finalMessage = message;
      // loading is cleared even if the activity is gone, but sample and notice change only while
      // it is still alive.
      main.post(() -> { loading = false; if (!isDestroyed() && !isFinishing()) { sample = value; notice = finalMessage; render(); } });
    });
  }
  private void render() {
    // Each render throws away the old view tree, so the player is stopped and mediaLoaded is
    // reset. The next play then creates a fresh player and sets the address again.
    if (player != null) { player.stopPlayback(); player = null; }
    mediaLoaded = false; videoURL = ""; videoContainer = null;
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24, 56, 24, 28); root.setBackgroundColor(0xFF0E1A13);
    scroll = new ScrollView(this); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); scroll.addView(page); root.addView(scroll); setContentView(root); PreviewInsets.apply(root);
    button("‹ Home", () -> finish()); label("Explore SideOut", 27); label("FREE DEMO · no sign-in or payment", 15); label(notice, 15);
    label("Choose a demo view. These are sample roles, not signed-in accounts.", 15);
    // Each role button captures its own value and rebuilds the screen, which also stops any
    // playing film.
    LinearLayout roles = new LinearLayout(this); page.addView(roles); for (String value : new String[]{"Coach", "Parent", "Athlete"}) { Button choice = new Button(this); choice.setText(value); choice.setOnClickListener(v -> { role = value; render(); }); roles.addView(choice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
    // Without a sample, only a load button is offered and the rest of the screen is skipped.
    label(role + " demo", 24); if (sample == null) { button("Load demo sample", this::load); return; }
    JSONObject editor = sample.optJSONObject("editor"); if (editor == null) return;
    JSONArray players = editor.optJSONArray("players"); JSONArray events = editor.optJSONArray("events"); JSONArray rallies = editor.optJSONArray("rallies");
    // Non-coach views follow the first roster entry. With an empty or missing roster, the name
    // falls back to "Demo athlete".
    String focus = players != null && players.length() > 0 ? players.optJSONObject(0).optString("player_name") : "Demo athlete";
    label(sample.optString("title"), 20); label((rallies == null ? 0 : rallies.length()) + " sample rallies · " + (events == null ? 0 : events.length()) + " sample actions", 15);
    if (role.equals("Coach")) { label("Sample team roster", 20); if (players != null) for (int index = 0; index < players.length(); index++) { JSONObject item = players.optJSONObject(index); if (item != null) label("#" + item.optString("jersey_number", "—") + " " + item.optString("player_name"), 15); }
      // Points are appended only while the match is not finished, and undo runs only when events
      // exist. updateScore needs the score label, which is created just before it.
      label("Try scorekeeping · scratchpad only", 20); score = label("", 24); updateScore(); button("Our point", () -> { if (!sandbox.score().finished) sandbox.append(MatchLedger.Event.OUR_POINT); updateScore(); }); button("Opponent point", () -> { if (!sandbox.score().finished) sandbox.append(MatchLedger.Event.THEIR_POINT); updateScore(); }); button("Undo point", () -> { if (!sandbox.events().isEmpty()) sandbox.undo(); updateScore(); }); }
    else label((role.equals("Parent") ? "Your sample athlete: " : "Your sample profile: ") + focus + ". This view only shows that sample athlete’s moments.", 17);
    // Only https addresses are played. The container stays hidden until the first play, and its
    // height converts 230 dp to pixels, so a density of 2.0 gives 460 px.
    String playback = sample.optString("playback"); if (playback.startsWith("https://")) { label("Sample film · streams when played; internet required", 15); videoURL = playback; button("Play sample film", () -> playAt(0)); videoContainer = new FrameLayout(this); videoContainer.setVisibility(View.GONE); page.addView(videoContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(230 * getResources().getDisplayMetrics().density))); }
    else label("Reconnect and reload to play the sample film.", 15);
    label(role.equals("Coach") ? "Sample actions · tap to replay" : "Your sample athlete’s actions · tap to replay", 20); int shown = 0;
    // At most 35 actions are listed, and non-coach roles skip other players' actions. A timestamp
    // of 125.7 shows as "2:05", and replay starts two seconds earlier, clamped at zero, so 1.5
    // seconds starts at 0.
    if (events != null) for (int index = 0; index < events.length() && shown < 35; index++) { JSONObject item = events.optJSONObject(index); if (item == null || !role.equals("Coach") && !item.optString("player_name").equals(focus)) continue; shown++; double time = item.optDouble("timestamp_seconds", 0); button(String.format(Locale.US, "%d:%02d", (int) time / 60, (int) time % 60) + " · " + item.optString("player_name") + " · " + item.optString("action_type") + " · " + item.optString("outcome"), () -> playAt(Math.max(0, time - 2))); }
    button("Reload website demo", this::load); label("Demo data is separate from your account, local games and real team statistics. Sign in from Home to test your actual coach, parent or athlete account.", 15);
  }
  private void updateScore() { MatchLedger.Score value = sandbox.score(); score.setText("Demo: " + value.ours + " — " + value.theirs); }
  private void playAt(double seconds) {
    // Does nothing unless render created a container for an https address. For example, 3.5
    // seconds becomes a target of 3500 ms.
    if (videoContainer == null || !videoURL.startsWith("https://")) return; seekTarget = (int) (seconds * 1000);
    if (player == null) { player = new VideoView(this); VideoView current = player; videoContainer.addView(current, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); videoContainer.setVisibility(View.VISIBLE);
      // The player == current check stops a view discarded by a later render from starting
      // playback when it finishes preparing.
      current.setMediaController(new MediaController(this)); current.setOnPreparedListener(mediaPlayer -> { if (player == current && !isDestroyed()) { current.seekTo(seekTarget); current.start(); } });
      // On error, mediaLoaded is cleared so the next tap sets the address again instead of only
      // seeking.
      current.setOnErrorListener((mediaPlayer, what, extra) -> { mediaLoaded = false; Toast.makeText(this, "Reconnect and reload the demo to refresh sample video access.", Toast.LENGTH_LONG).show(); return true; }); }
    // The first play sets the address and lets the prepared listener seek. Later plays seek and
    // start directly.
    if (!mediaLoaded) { mediaLoaded = true; player.setVideoURI(Uri.parse(videoURL)); } else { player.seekTo(seekTarget); player.start(); }
    // Posting waits for layout so getTop is measured, then scrolls to 20 px above the film.
    scroll.post(() -> { if (videoContainer != null) scroll.smoothScrollTo(0, Math.max(0, videoContainer.getTop() - 20)); });
  }
  private TextView label(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xffffffff); view.setPadding(0, 14, 0, 10); page.addView(view); return view; }
  private void button(String title, Runnable action) { Button button = new Button(this); button.setText(title); button.setAllCaps(false); page.addView(button); button.setOnClickListener(v -> action.run()); }
  @Override protected void onPause() { if (player != null) player.pause(); super.onPause(); }
  @Override protected void onDestroy() { if (player != null) player.stopPlayback(); worker.shutdown(); super.onDestroy(); }
}
