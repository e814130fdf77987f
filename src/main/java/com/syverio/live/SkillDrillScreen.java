/*
 * Keeps score for the skill drills that the practice library and the clinic catalogue open:
 * serving assessment, trash can (a shot chart), spikers vs. diggers, 10-10-15 and clock serve
 * receive. One Drill entry per kind holds its differences as data: the title and rules shown, the
 * fixed sides or a roster the coach enters, the result labels with their points, the stage targets
 * of team drills and the serving spots of the clock drill. A session is a roster plus a log of
 * results, stored as JSON in SharedPreferences under the kind. Every score on screen is recomputed
 * from the log, so undo only removes the last entry. A stored session that cannot be read makes
 * the screen read-only for its whole life, so it is never overwritten.
 */
package com.syverio.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkillDrillScreen {
    private static final int BG = 0xFF0E1A13, PANEL = 0xFF18291C, ACCENT = 0xFFC9F226, MUTED = 0xFFA1B0B5;

    /**
     * One drill's rules as data. sides is null when the coach enters a roster; stages (first-to
     * targets, won by a majority of stages) is set only for team drills; stations only for the
     * clock drill, where each athlete's next rep comes from the next spot in turn.
     */
    private static final class Drill {
        final String title, rules, unit; final String[] sides, results, stations; final int[] points, stages;
        Drill(String title, String rules, String unit, String[] sides, String[] results, int[] points, int[] stages, String[] stations) {
            this.title = title; this.rules = rules; this.unit = unit; this.sides = sides; this.results = results; this.points = points; this.stages = stages; this.stations = stations;
        }
    }

    /**
     * Keyed by the kind names MainActivity and the clinic catalogue use; a title is matched
     * against the catalogue's drill titles by kind.
     */
    private static final Map<String, Drill> DRILLS = Map.of(
            "serving-assessment", new Drill("Serving Assessment", "Each server serves in turn to the called zone. Ace = 3, in the target zone = 2, in = 1, error = 0. Pick the server, then tap the result.",
                    "serves", null, new String[] { "Ace", "Target zone", "In", "Error" }, new int[] { 3, 2, 1, 0 }, null, null),
            "trash-can", new Drill("Trash Can", "Hitters attack at a trash can set in deep zone 1. Pick the hitter, then tap where the attack lands: in the can = 3, in the court = 1, out = 0.",
                    "attacks", null, new String[] { "Can", "In", "Out" }, new int[] { 3, 1, 0 }, null, null),
            "spikers-diggers", new Drill("Spikers vs. Diggers", "Spikers attack from the front row; diggers defend the back court. The side that wins the rally scores 1. First to 15 wins.",
                    "rallies", new String[] { "Spikers", "Diggers" }, new String[] { "Rally" }, new int[] { 1 }, new int[] { 15 }, null),
            "ten-ten-fifteen", new Drill("10-10-15", "Two teams play three stages: first to 10, then first to 10 again, then first to 15. Each rally won scores 1. Win two stages to win the game.",
                    "rallies", new String[] { "Team A", "Team B" }, new String[] { "Rally" }, new int[] { 1 }, new int[] { 10, 10, 15 }, null),
            "clock-serve-receive", new Drill("Clock Serve Receive", "Servers stand at 9, 12 and 3 o'clock. Each passer takes the next serve from the next spot round the clock. Rate each pass 3 (perfect), 2, 1 or 0 (ace).",
                    "passes", null, new String[] { "3", "2", "1", "0" }, new int[] { 3, 2, 1, 0 }, null, new String[] { "9 o'clock", "12 o'clock", "3 o'clock" }));

    private final MainActivity activity; private final Runnable back; private final String kind; private final Drill drill;
    private final SharedPreferences prefs;
    /** Rebuilt by render inside the page's own ScrollView. */
    private final LinearLayout content;
    /**
     * roster and log change only through commit, and only after the write succeeded; each log
     * entry has side and result, and trash-can entries also x and y as fractions of the chart.
     */
    private List<String> roster = new ArrayList<>(); private List<JSONObject> log = new ArrayList<>();
    /** The roster athlete who scores the next result. */
    private String selected;
    private String message = "";
    private boolean writable = true;

    SkillDrillScreen(MainActivity activity, LinearLayout page, Runnable back, String kind) {
        this.activity = activity; this.back = back; this.kind = kind; drill = DRILLS.get(kind);
        prefs = activity.getSharedPreferences("skill-drills-v1", Context.MODE_PRIVATE);
        try {
            // A missing session reads as an empty roster and log; anything unreadable or not
            // matching this drill's sides and results turns the screen read-only.
            JSONObject saved = new JSONObject(prefs.getString(kind, "{\"roster\":[],\"log\":[]}"));
            JSONArray names = saved.getJSONArray("roster"), entries = saved.getJSONArray("log");
            for (int i = 0; i < names.length(); i++) roster.add(names.getString(i));
            if (roster.contains("") || new HashSet<>(roster).size() != roster.size()) throw new IllegalStateException("roster");
            List<String> sides = drill.sides == null ? roster : Arrays.asList(drill.sides);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (!sides.contains(entry.getString("side")) || !Arrays.asList(drill.results).contains(entry.getString("result"))) throw new IllegalStateException("entry");
                log.add(entry);
            }
        } catch (Exception error) {
            writable = false; roster = new ArrayList<>(); log = new ArrayList<>();
        }
        ScrollView scroll = new ScrollView(activity);
        content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12), dp(8), dp(12), dp(20));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        render();
    }

    /** True for the five kinds this screen keeps score for. */
    static boolean supported(String kind) { return DRILLS.containsKey(kind); }

    /** The kind whose drill title equals a catalogue title, ignoring case; null when none does. */
    static String kind(String title) {
        for (Map.Entry<String, Drill> entry : DRILLS.entrySet()) if (entry.getValue().title.equalsIgnoreCase(title.trim())) return entry.getKey();
        return null;
    }

    private int dp(int value) { return SideoutUi.dp(activity, value); }

    private TextView text(String value, int size, int color) {
        TextView view = SideoutUi.text(activity, value, size, color); view.setPadding(0, dp(6), 0, dp(6)); content.addView(view); return view;
    }

    private Button button(String title, boolean primary, Runnable action) {
        Button b = SideoutUi.button(activity, title, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(4), 0, dp(4)); content.addView(b, params); return b;
    }

    private int points(String result) { return drill.points[Arrays.asList(drill.results).indexOf(result)]; }

    /**
     * Clears and rebuilds the content from roster and log; runs after every change.
     */
    private void render() {
        content.removeAllViews();
        button("‹ Games & Drills", false, back);
        TextView title = text(drill.title, 26, 0xFFFFFFFF); title.setTypeface(null, Typeface.BOLD);
        text(drill.rules, 15, MUTED);
        if (!writable) { text("Saved drill scores could not be read. They are preserved; scoring is disabled.", 16, 0xFFFFFFFF); return; }
        if (drill.sides == null && roster.isEmpty()) {
            text("Enter this drill's athletes to start. They stay on this device only.", 15, MUTED);
            button("Enter athletes", true, this::enterRoster); text(message, 14, ACCENT); return;
        }
        boolean open = true;
        if (drill.stages != null) open = teamScore(); else athletes();
        // Roster drills also count each result over the whole log, e.g. "Can 2 · In 3 · Out 1".
        if (drill.sides == null) {
            List<String> counts = new ArrayList<>();
            for (String result : drill.results) { int n = 0; for (JSONObject entry : log) if (entry.optString("result").equals(result)) n++; counts.add(result + " " + n); }
            text("All " + drill.unit + ": " + String.join(" · ", counts), 15, 0xFFFFFFFF);
        }
        if (kind.equals("trash-can")) content.addView(new Chart(), new LinearLayout.LayoutParams(-1, -2));
        else if (drill.sides == null) for (String result : drill.results) button(result, true, () -> record(selected, result, null));
        else for (String side : drill.sides) button(side + " +1", true, () -> record(side, "Rally", null)).setEnabled(open);
        button("Undo last result", false, this::undo).setEnabled(!log.isEmpty());
        button("Start over", false, () -> new AlertDialog.Builder(activity).setTitle("Start over?")
                .setMessage("Clears this drill's score" + (drill.sides == null ? " and athletes." : "."))
                .setNegativeButton("Cancel", null).setPositiveButton("Start over", (dialog, which) -> { commit(new ArrayList<>(), new ArrayList<>()); render(); }).show());
        text(message, 14, ACCENT);
        text("Saves on this device, separately from match scores.", 14, MUTED);
    }

    /**
     * Shows one line per athlete, with a check mark on the athlete who scores next; tapping a line
     * selects that athlete.
     */
    private void athletes() {
        if (selected == null || !roster.contains(selected)) selected = roster.get(0);
        for (String athlete : roster) {
            int n = 0, total = 0; for (JSONObject entry : log) if (entry.optString("side").equals(athlete)) { n++; total += points(entry.optString("result")); }
            // The average uses a decimal point whatever the locale, and a dash before any rep.
            String line = (athlete.equals(selected) ? "✓ " : "") + athlete + " · " + n + " " + drill.unit + " · " + total + " pts · "
                    + (n == 0 ? "—" : String.format(Locale.US, "%.2f", (double) total / n)) + " avg"
                    + (drill.stations == null ? "" : " · next from " + drill.stations[n % drill.stations.length]);
            button(line, false, () -> { selected = athlete; render(); });
        }
        text("Scoring: " + selected, 20, ACCENT);
    }

    /**
     * Replays the log stage by stage: a side that reaches the stage target wins the stage and the
     * score resets for the next one, until a side has won a majority of the stages. Returns false
     * once the game is over.
     */
    private boolean teamScore() {
        int[] score = new int[2], won = new int[2]; int stage = 0; boolean over = false; int need = drill.stages.length / 2 + 1;
        for (JSONObject entry : log) {
            int side = Arrays.asList(drill.sides).indexOf(entry.optString("side"));
            if (over || ++score[side] < drill.stages[stage]) continue;
            // The final score of the deciding stage stays on screen.
            if (++won[side] >= need) over = true; else { score = new int[2]; stage++; }
        }
        if (drill.stages.length > 1) text("Stage " + (stage + 1) + " of " + drill.stages.length + " · first to " + drill.stages[stage] + " · stages won " + won[0] + " : " + won[1], 16, MUTED);
        text(drill.sides[0] + "  " + score[0] + " : " + score[1] + "  " + drill.sides[1], 28, ACCENT);
        if (over) text((won[0] > won[1] ? drill.sides[0] : drill.sides[1]) + " win. Start over for a new game.", 18, ACCENT);
        return !over;
    }

    /** Appends one result; x and y are the chart fractions for trash-can taps, otherwise null. */
    private void record(String side, String result, double[] spot) {
        try {
            JSONObject entry = new JSONObject().put("side", side).put("result", result);
            if (spot != null) entry.put("x", spot[0]).put("y", spot[1]);
            List<JSONObject> next = new ArrayList<>(log); next.add(entry); commit(roster, next);
        } catch (Exception error) { message = "Could not record the result."; }
        render();
    }

    /** Removes the last result and selects its athlete again, so it can be re-scored. */
    private void undo() {
        List<JSONObject> next = new ArrayList<>(log); JSONObject removed = next.remove(next.size() - 1);
        if (commit(roster, next) && drill.sides == null) selected = removed.optString("side");
        render();
    }

    /**
     * Asks for one athlete per line; rows are trimmed, and blank or repeated rows are dropped.
     * Starts an empty log for the new roster.
     */
    private void enterRoster() {
        EditText input = new EditText(activity); input.setHint("One athlete per line: #1 Name"); input.setMinLines(4);
        new AlertDialog.Builder(activity).setTitle(drill.title + " · athletes").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Start", (dialog, which) -> {
            List<String> rows = new ArrayList<>();
            for (String row : input.getText().toString().split("\\n")) { String name = row.trim(); if (!name.isEmpty() && !rows.contains(name)) rows.add(name); }
            if (rows.isEmpty()) message = "Enter at least one athlete.";
            else if (commit(rows, new ArrayList<>())) selected = rows.get(0);
            render();
        }).show();
    }

    /**
     * Writes the session synchronously and adopts it only when the write succeeded, so memory and
     * storage stay in step. Callers redraw.
     */
    private boolean commit(List<String> nextRoster, List<JSONObject> nextLog) {
        boolean saved;
        try { saved = prefs.edit().putString(kind, new JSONObject().put("roster", new JSONArray(nextRoster)).put("log", new JSONArray(nextLog)).toString()).commit(); }
        catch (Exception error) { saved = false; }
        if (saved) { roster = nextRoster; log = nextLog; message = ""; } else message = "Could not save. The previous score is kept.";
        return saved;
    }

    /**
     * Trash-can shot chart: the attacked half court seen from the hitter, net at the top, with the
     * can in deep zone 1. A tap records In, Out or Can for the selected hitter at the tapped spot,
     * and every logged landing is drawn as a dot.
     */
    private final class Chart extends View {
        /** Court lines and the can, as fractions of the view. */
        static final double LEFT = .08, RIGHT = .92, NET = .08, END = .92, CAN_X = .78, CAN_Y = .8, CAN_R = .09;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Chart() { super(activity); setContentDescription("Trash can shot chart. Tap where the attack landed."); setFocusable(true); }

        /** Full available width and a fixed 300 dp height. */
        @Override protected void onMeasure(int width, int height) { setMeasuredDimension(MeasureSpec.getSize(width), dp(300)); }

        /** Can when within CAN_R of the width from the can's centre, In inside the lines, else Out. */
        String result(double x, double y) {
            if (Math.hypot((x - CAN_X) * getWidth(), (y - CAN_Y) * getHeight()) <= CAN_R * getWidth()) return "Can";
            return x >= LEFT && x <= RIGHT && y >= NET && y <= END ? "In" : "Out";
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); float w = getWidth(), h = getHeight(); c.drawColor(BG);
            paint.setStyle(Paint.Style.FILL); paint.setColor(PANEL); c.drawRect((float) (LEFT * w), (float) (NET * h), (float) (RIGHT * w), (float) (END * h), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0xFFFFFFFF);
            c.drawRect((float) (LEFT * w), (float) (NET * h), (float) (RIGHT * w), (float) (END * h), paint);
            // The attack line sits a third of the depth from the net.
            float attack = (float) ((NET + (END - NET) / 3) * h); c.drawLine((float) (LEFT * w), attack, (float) (RIGHT * w), attack, paint);
            paint.setColor(ACCENT); c.drawCircle((float) (CAN_X * w), (float) (CAN_Y * h), (float) (CAN_R * w), paint);
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(11)); c.drawText("NET", w / 2, (float) (NET * h) - dp(4), paint);
            for (JSONObject entry : log) if (entry.has("x")) {
                String result = entry.optString("result"); paint.setColor(result.equals("Can") ? ACCENT : result.equals("In") ? 0xFFFFFFFF : MUTED);
                c.drawCircle((float) (entry.optDouble("x") * w), (float) (entry.optDouble("y") * h), dp(5), paint);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                double x = Math.max(0, Math.min(1, event.getX() / getWidth())), y = Math.max(0, Math.min(1, event.getY() / getHeight()));
                record(selected, result(x, y), new double[] { x, y });
            }
            return true;
        }
    }
}
