/*
 * Runs passers vs. servers: servers serve tough while the coach rates each pass of the chosen
 * passer 3, 2, 1 or 0 under PracticeGame's PASSING rules, which cap every passer at the session
 * target and average the ratings. The session is a PracticeGame kept by its own PracticeRepository
 * in a subfolder of app storage, apart from MainActivity's practice list, so neither overwrites
 * the other. Every change is saved at once and rolled back if the save fails; a saved session
 * that cannot be read makes the screen read-only so it is never overwritten.
 */
package com.syverio.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syverio.live.core.PracticeGame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class PassersServersScreen {
    private static final int ACCENT = 0xFFC9F226, MUTED = 0xFFA1B0B5;

    private final Activity activity; private final Runnable back; private final PracticeRepository repository;
    /** Rebuilt by render inside the page's own ScrollView. */
    private final LinearLayout content;
    /**
     * The open session, or null before the first roster is entered; passer is the roster entry
     * whose pass is rated next.
     */
    private PracticeGame game; private String passer = "", message = "";
    /** Cleared when the saved session cannot be read; no control is drawn after that. */
    private boolean writable = true;

    PassersServersScreen(Activity activity, LinearLayout page, Runnable back) {
        this.activity = activity; this.back = back;
        repository = new PracticeRepository(new File(activity.getFilesDir(), "passers-servers"));
        // Only the newest session is kept; an unreadable file leaves the screen read-only.
        try { List<PracticeGame> saved = repository.load(); if (!saved.isEmpty()) { game = saved.get(saved.size() - 1); passer = game.roster.get(0); } }
        catch (Exception error) { writable = false; }
        ScrollView scroll = new ScrollView(activity);
        content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(SideoutUi.dp(activity, 12), SideoutUi.dp(activity, 8), SideoutUi.dp(activity, 12), SideoutUi.dp(activity, 20));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        render();
    }

    private TextView text(String value, int size, int color) {
        TextView view = SideoutUi.text(activity, value, size, color); view.setPadding(0, SideoutUi.dp(activity, 6), 0, SideoutUi.dp(activity, 6)); content.addView(view); return view;
    }

    private Button button(String title, boolean primary, Runnable action) {
        Button b = SideoutUi.button(activity, title, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, SideoutUi.dp(activity, 4), 0, SideoutUi.dp(activity, 4)); content.addView(b, params); return b;
    }

    /** The practice screen's average: two decimals with a decimal point, or a dash before any pass. */
    private static String average(int points, int attempts) { return (attempts == 0 ? "—" : String.format(Locale.US, "%.2f", (double) points / attempts)) + " avg"; }

    /** Clears and rebuilds the content from the session; runs after every change. */
    private void render() {
        content.removeAllViews();
        button("‹ Games & Drills", false, back);
        TextView title = text("Passers vs. servers", 26, 0xFFFFFFFF); title.setTypeface(null, Typeface.BOLD);
        text("Servers serve tough at the passers. Each passer takes 10 serves; rate every pass 3 (perfect), 2 (good), 1 (poor) or 0 (ace or overpass). Passers aim for the highest average.", 15, MUTED);
        if (!writable) { text("Saved passing session could not be read. It is preserved; scoring is disabled.", 16, 0xFFFFFFFF); return; }
        if (game == null) { text("Enter the passers to start. They stay on this device only.", 15, MUTED); button("New session", true, this::newSession); text(message, 14, ACCENT); return; }
        int points = 0;
        // Each line shows a check mark on the current passer, attempts out of target and the
        // average rating; tapping a line makes that passer current.
        for (String player : game.roster) {
            points += game.points(player);
            button((player.equals(passer) ? "✓ " : "") + player + " · " + game.attempts(player) + "/" + game.target + " · " + average(game.points(player), game.attempts(player)), false, () -> { passer = player; render(); });
        }
        text("Passers · " + game.reps.size() + " passes · " + average(points, game.reps.size()), 18, 0xFFFFFFFF);
        text("Passing: " + passer, 20, ACCENT);
        for (String rating : game.kind.outcomes()) button(rating, true, () -> rate(rating)).setEnabled(!game.targetReached() && game.attempts(passer) < game.target);
        if (game.targetReached()) text("Target reached · start a new session for another round", 18, ACCENT);
        // A successful undo makes the removed pass's passer current again, so it can be re-rated.
        button("Undo last pass", false, () -> {
            PracticeGame.Rep removed = game.reps.remove(game.reps.size() - 1);
            if (!save()) game.reps.add(removed); else passer = removed.athlete;
            render();
        }).setEnabled(!game.reps.isEmpty());
        button("New session", false, this::newSession);
        text(message, 14, ACCENT);
        text("Saves on this device, separately from match scores.", 14, MUTED);
    }

    /** record applies the PASSING rules; a failed save removes the pass again. */
    private void rate(String rating) {
        try { game.record(passer, rating); if (!save()) game.reps.remove(game.reps.size() - 1); }
        catch (Exception error) { message = error.getMessage(); }
        render();
    }

    /**
     * Rows are trimmed, and blank or repeated rows are dropped. The new session replaces the old
     * one only once it is saved.
     */
    private void newSession() {
        EditText input = new EditText(activity); input.setHint("One passer per line: #1 Name"); input.setMinLines(4);
        new AlertDialog.Builder(activity).setTitle("Passers vs. servers · passers").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Start", (dialog, which) -> {
            List<String> roster = new ArrayList<>();
            for (String row : input.getText().toString().split("\\n")) { String name = row.trim(); if (!name.isEmpty() && !roster.contains(name)) roster.add(name); }
            if (roster.isEmpty()) { message = "Enter at least one passer."; render(); return; }
            PracticeGame previous = game; game = new PracticeGame(UUID.randomUUID().toString(), "Passers vs. servers", PracticeGame.Kind.PASSING, 10, roster);
            if (save()) passer = roster.get(0); else game = previous;
            render();
        }).show();
    }

    /** Writes the open session; on failure sets the message and returns false so callers roll back. */
    private boolean save() {
        try { repository.save(List.of(game)); message = ""; return true; }
        catch (Exception error) { message = "Could not save. The previous session is kept."; return false; }
    }
}
