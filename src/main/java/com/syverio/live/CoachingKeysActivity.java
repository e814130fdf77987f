/*
 * Shows a team's coaching keys and videos, fetched from the server through AccountClient, one
 * group at a time. load runs the request on a single background thread and passes the result or
 * error message back to the UI thread. There, render rebuilds the whole screen from the library
 * and selected fields. Tapping a group chip only changes selected and re-renders, and the worker
 * is shut down when the activity is destroyed.
 */
package com.syverio.live;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoachingKeysActivity extends NotificationActivity {
    /**
     * A single worker thread, so repeated Try again taps run their requests one after another
     * rather than in parallel.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    private JSONObject library;
    /**
     * Index of the chosen group; it is clamped when rendering in case the library has fewer
     * groups.
     */
    private int selected;
    private LinearLayout page;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        render("Loading coaching keys…");
        load();
    }

    private void load() {
        worker.execute(() -> {
            JSONObject value = null;
            String failure = "";
            try {
                String team = getIntent().getStringExtra("teamId");
                // The team id comes from the launching intent; without one the request is skipped
                // and this message becomes the notice shown with Try again.
                if (team == null || team.isEmpty()) throw new Exception("Sign in and choose your team first.");
                value = new AccountClient(this).request(
                        "/api/team-formations?teamId=" + Uri.encode(team) + "&library=keys", null);
            } catch (Exception error) { failure = error.getMessage(); }
            // Effectively final copies for the UI lambda; a failed load sets library back to null,
            // so the error screen appears even after an earlier success.
            JSONObject result = value; String error = failure;
            // Skipped when the activity is finishing or destroyed, so no views are built for a
            // closed screen.
            runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) { library = result; render(error); } });
        });
    }

    /**
     * Replaces the whole content view on every call; while library is null, only the notice and a
     * retry button appear.
     */
    private void render(String notice) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0E1A13);
        root.setPadding(20, 12, 20, 12); setContentView(root); PreviewInsets.apply(root);
        root.addView(SideoutUi.button(this, "Home", false, () -> finish()));
        ScrollView scroll = new ScrollView(this); page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        label("Playbook · Keys & Videos", 28);
        label("One coaching reference for coaches, parents and athletes.", 16);
        if (library == null) { label(notice, 16); page.addView(SideoutUi.button(this, "Try again", true, this::load)); return; }
        JSONArray groups = library.optJSONArray("groups");
        if (groups == null || groups.length() == 0) { label("No coaching keys are available for this team.", 16); return; }
        HorizontalScrollView nav = new HorizontalScrollView(this); LinearLayout row = new LinearLayout(this);
        nav.addView(row); page.addView(nav);
        for (int i = 0; i < groups.length(); i++) { int index = i;
            Button b = SideoutUi.button(this, groups.optJSONObject(i).optString("title"), selected == i,
                    () -> { selected = index; render(""); });
            row.addView(b); }
        // Clamps the stored index to the last group; for example, selected 3 with two groups shows
        // group 1.
        JSONObject group = groups.optJSONObject(Math.min(selected, groups.length() - 1));
        label(group.optString("title"), 24);
        JSONArray sections = group.optJSONArray("sections");
        if (sections != null) for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i); label(section.optString("title"), 21);
            JSONArray keys = section.optJSONArray("keys");
            if (keys != null) for (int j = 0; j < keys.length(); j++) {
                JSONObject key = keys.optJSONObject(j); label((j + 1) + ". " + key.optString("title"), 18);
                JSONArray notes = key.optJSONArray("notes");
                if (notes != null) for (int n = 0; n < notes.length(); n++) label(notes.optString(n), 16);
            }
        }
        JSONArray videos = group.optJSONArray("videos");
        if (videos != null) for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i); Uri url = Uri.parse(video.optString("url"));
            if ("https".equals(url.getScheme()) && "www.youtube.com".equals(url.getHost()))
                page.addView(SideoutUi.button(this, video.optString("title") + " · Watch on YouTube", false, () -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
                    catch (ActivityNotFoundException error) {
                        Toast.makeText(this, "No app can open this video.", Toast.LENGTH_LONG).show(); }
                }));
        }
        label(library.optString("sourceLabel") + " · " + library.optString("version"), 12);
    }

    private void label(String value, int size) {
        TextView text = SideoutUi.text(this, value, size, 0xFFF6F8F6);
        text.setPadding(8, 18, 8, 8); page.addView(text);
    }

    /**
     * shutdown stops new tasks from starting; a request already running may still finish, and its
     * result is then dropped by the isDestroyed check.
     */
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
