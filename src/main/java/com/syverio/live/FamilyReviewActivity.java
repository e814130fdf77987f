/*
 * Shows one linked athlete's shared plays, coach feedback, published evaluations and film for a
 * team. load reads the team list on a worker thread, checks that the requested player is one of
 * the family's linked athletes or else picks the first one, then fetches that athlete's page. A
 * generation counter drops results from superseded or destroyed requests. render rebuilds the
 * screen from data, athletes and failure, and play hands a clip to FamilyVideoActivity.
 */
package com.syverio.live;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FamilyReviewActivity extends NotificationActivity {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private LinearLayout page;
  private String team = "";
  private long playerId;
  private JSONObject data;
  /**
   * Starts empty so the first render, before any load finishes, shows no athlete chooser.
   */
  private JSONArray athletes = new JSONArray();
  private String failure = "";
  /**
   * Incremented by every load and by onDestroy. A finished request updates the screen only if its
   * number still matches.
   */
  private int generation;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    team = getIntent().getStringExtra("teamId");
    if (team == null) team = "";
    playerId = getIntent().getLongExtra("playerId", 0L);
    render();
    load();
  }

  private void load() {
    // Only the newest request may update the screen.
    int current = ++generation;
    // The worker uses the id as it was when the request started, not later changes to the field.
    long requested = playerId;
    // Clearing data makes render show the loading text until this request finishes.
    data = null;
    failure = "";
    render();
    worker.execute(() -> {
      JSONObject result = null;
      JSONArray profiles = new JSONArray();
      String error = "";
      long chosen = requested;
      try {
        AccountClient client = new AccountClient(FamilyReviewActivity.this);
        JSONArray teams = client.request("/api/teams", null).getJSONArray("teams");
        for (int index = 0; index < teams.length(); index++) {
          JSONObject value = teams.getJSONObject(index);
          // Keeps the linked athletes of the matching team. If no team matches, profiles stays
          // empty and the error below is raised.
          if (value.optString("id").equals(team)) {
            profiles = value.optJSONArray("familyAthletes");
            if (profiles == null) profiles = new JSONArray();
          }
        }
        boolean valid = false;
        for (int index = 0; index < profiles.length(); index++)
          if (profiles.getJSONObject(index).optLong("id") == chosen) valid = true;
        // A player id that is not linked, such as the default 0 when the intent has no playerId,
        // is replaced by the first linked athlete.
        if (!valid && profiles.length() > 0) chosen = profiles.getJSONObject(0).getLong("id");
        if (profiles.length() == 0)
          throw new Exception("Ask your coach for an invitation linked to your athlete’s roster profile.");
        // The team id is URL-encoded. The player id is a long and goes in as digits.
        result = client.request("/api/membership/family-home?teamId=" + Uri.encode(team) + "&playerId=" + chosen, null);
      } catch (Exception problem) {
        // A failure without a message falls back to a generic connection hint.
        error = problem.getMessage() == null ? "Could not load this athlete. Try again with internet access."
            : problem.getMessage();
      }
      JSONObject next = result;
      JSONArray nextProfiles = profiles;
      String message = error;
      long selected = chosen;
      runOnUiThread(() -> {
        // Drops stale results: choosing another athlete or leaving the screen changes generation
        // before this runs.
        if (!isDestroyed() && current == generation) {
          data = next;
          athletes = nextProfiles;
          // Stores the resolved id so Refresh and Try again ask for the athlete actually shown.
          playerId = selected;
          failure = message;
          render();
        }
      });
    });
  }

  private void render() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF0E1A13);
    root.setPadding(20, 12, 20, 12);
    setContentView(root);
    PreviewInsets.apply(root);
    root.addView(SideoutUi.button(this, "Home", false, this::finish));
    ScrollView scroll = new ScrollView(this);
    page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(page);
    // Zero height with weight 1 lets the scroll area fill the space below the Home button.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    label("Your athlete", 28, 0xFFF6F8F6);
    // The chooser appears only when more than one athlete is linked.
    if (athletes.length() > 1) {
      page.addView(SideoutUi.button(this, "Choose athlete", false, () -> {
        String[] names = new String[athletes.length()];
        for (int index = 0; index < names.length; index++)
          names[index] = athletes.optJSONObject(index).optString("name");
        new AlertDialog.Builder(this).setTitle("Your linked athletes")
            .setItems(names, (dialog, index) -> {
              // Picking an athlete starts a new load, which supersedes any request still running.
              playerId = athletes.optJSONObject(index).optLong("id");
              load();
            }).setNegativeButton("Cancel", null).show();
      }));
    }
    // With no data, the screen shows either loading text or the failure with a retry button.
    if (data == null) {
      label(failure.isEmpty() ? "Loading your athlete’s shared film and feedback…" : failure, 16, 0xFFA1B0B5);
      if (!failure.isEmpty()) page.addView(SideoutUi.button(this, "Try again", true, this::load));
      return;
    }
    JSONObject athlete = data.optJSONObject("athlete");
    label(athlete == null ? "Athlete" : athlete.optString("name"), 24, 0xFFC9F226);
    page.addView(SideoutUi.button(this, "Watch team film", true,
        () -> WorkspaceActivity.open(this, "film", team)));
    page.addView(SideoutUi.button(this, "Team & match stats", false,
        () -> WorkspaceActivity.open(this, "reports", team)));
    page.addView(SideoutUi.button(this, "Schedule & tournaments", false,
        () -> WorkspaceActivity.open(this, "schedule", team)));
    label("Your plays", 22, 0xFFF6F8F6);
    JSONArray plays = data.optJSONArray("plays");
    if (plays == null || plays.length() == 0) label("Your coach’s shared moments will appear here.", 16, 0xFFA1B0B5);
    else for (int index = 0; index < plays.length(); index++) {
      JSONObject value = plays.optJSONObject(index);
      if (value == null) continue;
      String title = value.optString("game") + " · " + value.optString("action") + " · " + value.optString("result");
      String videoId = value.optString("videoId");
      // Plays without a video id, including the literal text "null", are listed as plain text
      // instead of buttons.
      if (videoId.isEmpty() || videoId.equals("null")) label(title, 16, 0xFFA1B0B5);
      else page.addView(SideoutUi.button(this, title, false,
          () -> play(videoId, title, value.optDouble("seconds", 0))));
    }
    label("Coach feedback", 22, 0xFFF6F8F6);
    JSONArray notes = data.optJSONArray("feedback");
    if (notes == null || notes.length() == 0)
      label("No shared feedback yet.", 16, 0xFFA1B0B5);
    else for (int index = 0; index < notes.length(); index++) {
      JSONObject value = notes.optJSONObject(index);
      if (value == null)
        continue;
      label(value.optString("body"), 16, 0xFFF6F8F6);
      String videoId = value.optString("videoId");
      if (!videoId.isEmpty() && !videoId.equals("null"))
        page.addView(
            SideoutUi.button(this, "Watch linked play", false, () -> play(videoId, "Coach feedback", value.optDouble("seconds", 0))));
    }
    label("Published evaluations", 22, 0xFFF6F8F6);
    page.addView(SideoutUi.button(this, "Open evaluations & video evidence", false,
        () -> WorkspaceActivity.open(this, "evaluations", team)));
    JSONArray evaluations = data.optJSONArray("evaluations");
    if (evaluations == null || evaluations.length() == 0)
      label("Your coach’s published evaluations will appear here.", 16, 0xFFA1B0B5);
    else for (int index = 0; index < evaluations.length(); index++) {
      JSONObject value = evaluations.optJSONObject(index);
      // Only evaluations that carry a published object are shown.
      if (value == null || value.optJSONObject("published") == null)
        continue;
      JSONObject published = value.optJSONObject("published");
      label(value.optString("season") + " · " + value.optString("period"), 18, 0xFFC9F226);
      for (String key : new String[] {"strengths", "improvements", "goals"}) {
        String body = published.optString(key);
        // Capitalises the key for the heading, so "strengths" becomes "Strengths". Empty sections
        // are skipped.
        if (!body.isEmpty()) label(key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1) + "\n" + body, 16,
            0xFFF6F8F6);
      }
    }
    label("Shared film", 22, 0xFFF6F8F6);
    JSONArray films = data.optJSONArray("film");
    if (films != null)
      for (int index = 0; index < films.length(); index++) {
        JSONObject value = films.optJSONObject(index);
        if (value == null)
          continue;
        // Whole films open from the start.
        page.addView(SideoutUi.button(this, value.optString("name"), false,
            () -> play(value.optString("id"), value.optString("name"), 0)));
      }
    page.addView(SideoutUi.button(this, "Refresh", false, this::load));
    label(data.optString("coverage"), 13, 0xFFA1B0B5);
  }

  private void play(String videoId, String title, double seconds) {
    // A negative, NaN or infinite start time is sent as 0.0 seconds.
    startActivity(new Intent(this, FamilyVideoActivity.class)
        .putExtra("videoId", videoId)
        .putExtra("title", title)
        .putExtra("seconds", Math.max(0.0, Double.isFinite(seconds) ? seconds : 0.0)));
  }

  private void label(String value, int size, int color) {
    TextView view = SideoutUi.text(this, value, size, color);
    view.setPadding(4, 18, 4, 8);
    page.addView(view);
  }

  @Override protected void onDestroy() {
    // Bumping generation makes any pending result skip its screen update.
    generation++;
    worker.shutdown();
    super.onDestroy();
  }
}
