/*
 * Runs a Matrix serve-receive assessment on a single scrolling page and keeps one MatrixAssessment
 * model in a JSON file in app storage, written through AtomicFile. The constructor loads that file
 * when it or its backup exists, then render rebuilds every view from the model and the screen
 * fields. Every edit goes through change, which snapshots the model as JSON, applies the edit,
 * validates, saves and restores the snapshot if any step fails. The inner Court view draws the
 * receive positions and the server marker, and turns taps, drags and drops into assignments or
 * server moves through that same change path.
 */
package com.syverio.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AtomicFile;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.syverio.live.core.MatrixAssessment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Matrix first-ball serve-receive assessment, kept in its own local file. */
final class MatrixAssessmentScreen {
    /**
     * ARGB colour ints shared by the page and the Court drawing.
     */
    private static final int ACCENT = 0xffc9f226, MUTED = 0xffacbeb3, PANEL = 0xff1c3026;
    /**
     * back is run by the top button; file is the only place the model is persisted.
     */
    private final Activity activity; private final LinearLayout page; private final Runnable back; private final AtomicFile file;
    /**
     * model stays null until a roster is entered or a file loads; selected holds an athlete tapped
     * in the roster and waiting for a court position; writable set to false blocks every edit for
     * the life of this screen; rotationOnly narrows the counts to the current rotation.
     */
    private MatrixAssessment model; private String selected, message = ""; private boolean writable = true, rotationOnly = false;

    MatrixAssessmentScreen(Activity activity, LinearLayout page, Runnable back) {
        this.activity = activity; this.page = page; this.back = back;
        file = new AtomicFile(new File(activity.getFilesDir(), "matrix-assessment-v1.json"));
        // A leftover ".bak" file also counts as a saved assessment, so readFully gets a chance to
        // recover it instead of the screen starting empty.
        if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
            // Any decode or validate failure lands in the catch, which leaves the file untouched
            // and shuts off editing rather than overwriting it with a fresh model.
            try { model = decode(new String(file.readFully(), StandardCharsets.UTF_8)); model.validate(); }
            catch (Exception e) { writable = false; message = "Saved Matrix assessment could not be read. It is preserved; editing is disabled."; }
        }
        render();
    }
    /**
     * Converts dp to pixels with the screen density, rounded; for example, 48 dp at density 2.0
     * gives 96 px.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        TextView v = new TextView(activity); v.setText(value); v.setTextSize(size); v.setTextColor(color); v.setPadding(0, dp(6), 0, dp(6)); return v;
    }
    private Button button(String title, Runnable action) {
        Button b = new Button(activity); b.setText(title); b.setAllCaps(false); b.setMinHeight(dp(48)); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * Clears and rebuilds the whole page, so it must run after every state change; only Court
     * keeps in-progress state, and a new Court is created on each call.
     */
    private void render() {
        page.removeAllViews();
        page.addView(button("‹ Games & Drills", back));
        page.addView(text("Matrix · first-ball serve receive", 25, 0xffffffff));
        page.addView(text("One side serves only. The other stays in receive. Tap a player then a position, or hold a player to drag.", 15, MUTED));
        // An unreadable file shows only the message, with no edit controls.
        if (!writable) { page.addView(text(message, 16, 0xffffff00)); return; }
        if (model == null) {
            page.addView(text("Android account rosters are pending. Enter this assessment’s roster locally; it does not update your team.", 15, MUTED));
            page.addView(button("Set up receivers & servers", this::newRoster)); return;
        }
        LinearLayout rotations = new LinearLayout(activity);
        for (int n = 1; n <= 6; n++) {
            // Copies the loop counter into a variable the lambda can capture.
            int rotation = n;
            Button b = button("" + n, () -> {
                // Tapping the rotation that is already current opens its formation choice; tapping
                // any other rotation switches to it.
                if (model.rotation == rotation) formationPicker();
                else change(m -> m.selectRotation(rotation));
            });
            b.setContentDescription("Rotation " + n + (model.rotation == n ? ", current. Change formation" : ""));
            if (model.rotation == n) b.setTextColor(ACCENT);
            // A width of 0 with weight 1 splits the row equally among the six buttons; -2 is
            // WRAP_CONTENT.
            rotations.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(rotations);
        // formations is indexed by rotation minus one; 0 shows as Base, any other value as Deep.
        page.addView(text("Rotation " + model.rotation + " · " + (model.formations[model.rotation - 1] == 0 ? "Base receive" : "Deep receive"), 18, ACCENT));

        // At 700 dp or wider, the court and roster sit side by side; below that they stack.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 700;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        Court court = new Court();
        layout.addView(court, wide ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2));
        LinearLayout roster = new LinearLayout(activity);
        roster.setOrientation(LinearLayout.VERTICAL); roster.setPadding(dp(10), 0, 0, 0);
        roster.addView(text(selected == null ? "Players · tap or hold to drag" : "Place " + selected + " on the court", 16, ACCENT));
        for (String athlete : model.roster) {
            // An athlete shows as Server, is overridden by the label of any receiving role that
            // holds them (the last match wins), and otherwise shows as Available.
            String role = model.server != null && model.server.equals(athlete) ? "Server" : "Available";
            for (Map.Entry<String, String> entry : model.receiving.entrySet()) if (entry.getValue().equals(athlete)) role = MatrixAssessment.label(entry.getKey());
            // Tapping the selected athlete again clears the selection.
            Button b = button((athlete.equals(selected) ? "✓ " : "") + athlete + "\n" + role, () -> { selected = athlete.equals(selected) ? null : athlete; render(); });
            // A long press starts a system drag whose plain-text clip carries the athlete string;
            // Court's drop listener reads it back.
            b.setOnLongClickListener(v -> v.startDragAndDrop(ClipData.newPlainText("Matrix athlete", athlete), new View.DragShadowBuilder(v), null, 0));
            roster.addView(b);
        }
        layout.addView(roster, wide ? new LinearLayout.LayoutParams(dp(240), -2) : new LinearLayout.LayoutParams(-1, -2));
        page.addView(layout);
        page.addView(text("Record the first-ball outcome", 20, 0xffffffff));
        for (MatrixAssessment.Outcome outcome : MatrixAssessment.Outcome.values()) {
            // Outcome buttons stay disabled until model.ready().
            Button b = button(outcome.label, () -> change(m -> m.record(outcome))); b.setEnabled(model.ready()); page.addView(b);
        }
        if (!model.ready()) page.addView(text("Assign six receivers and a separate server to record a ball.", 14, 0xffffff00));
        Switch filter = new Switch(activity); filter.setText("Show this rotation only");
        filter.setChecked(rotationOnly);
        filter.setOnCheckedChangeListener((compound, checked) -> { rotationOnly = checked; render(); });
        page.addView(filter);
        // counts gets null when the switch is off and the current rotation when it is on; by the
        // label below, the slots are attacks, kills, aces, server points, serve errors and then
        // total balls.
        int[] counts = model.counts(rotationOnly ? model.rotation : null);
        page.addView(text(counts[5] + " balls · " + counts[0] + " first-ball attacks · " + counts[1] + " kills\n"
                + counts[2] + " aces · " + counts[3] + " server points · " + counts[4] + " serve errors", 18, 0xffffffff));
        page.addView(text("A kill counts as an attack. An ace counts as a server point. Serve errors are separate.", 14, MUTED));
        // Undo is disabled while no trials exist.
        Button undo = button("Undo last ball", () -> change(assessment -> assessment.undo())); undo.setEnabled(!model.trials.isEmpty()); page.addView(undo);
        page.addView(text(message, 14, ACCENT));
        page.addView(text("Saves locally, separately from match scores. Android uses Base / Deep receive formations; account formation sync is pending.", 14, MUTED));
    }
    /**
     * The Start listener is attached in onShow, replacing the builder's default, so invalid input
     * sets an error and keeps the dialog open instead of closing it.
     */
    private void newRoster() {
        EditText input = new EditText(activity); input.setHint("One athlete per line: #2 Name"); input.setMinLines(8);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Matrix roster · at least 7 athletes").setView(input)
                .setNegativeButton("Cancel", null).setPositiveButton("Start", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Splits on newlines, trims each line, and drops blank lines and exact repeats while
            // keeping order; for example, "#2 A", a blank line, "#2 A" and " #5 B" give [#2 A, #5
            // B].
            List<String> rows = new ArrayList<>(); for (String line : input.getText().toString().split("\\n")) { String name = line.trim(); if (!name.isEmpty() && !rows.contains(name)) rows.add(name); }
            // The lower bound of seven allows six receivers plus a separate server.
            if (rows.size() < 7 || rows.size() > 80) { input.setError("Enter 7–80 different athletes."); return; }
            // The dialog closes only when the first save succeeds.
            model = new MatrixAssessment(rows); if (save()) { dialog.dismiss(); render(); }
        })); dialog.show();
    }
    private void formationPicker() {
        new AlertDialog.Builder(activity).setTitle("Rotation " + model.rotation + " formation")
                .setSingleChoiceItems(new String[]{"Base receive", "Deep receive"}, model.formations[model.rotation - 1], (picker, index) -> {
                    change(m -> m.chooseFormation(index)); picker.dismiss();
                }).setNegativeButton("Cancel", null).show();
    }
    /**
     * With a selected athlete, assigns them at once and clears the selection first; otherwise
     * offers the whole roster for that role.
     */
    private void place(String role) {
        if (selected != null) { String athlete = selected; selected = null; change(m -> m.assign(athlete, role)); }
        else new AlertDialog.Builder(activity).setTitle("Choose " + MatrixAssessment.label(role))
                .setItems(model.roster.toArray(new String[0]), (picker, index) -> change(m -> m.assign(model.roster.get(index), role))).show();
    }
    /**
     * The snapshot is taken before the edit, so any failure can roll the model back to the last
     * state that encoded.
     */
    private void change(Consumer<MatrixAssessment> action) {
        if (!writable || model == null) return; String previous; try { previous = encode(model).toString(); } catch (Exception e) { message = "Unable to prepare this change."; render(); return; }
        // A failed save restores the snapshot so memory never runs ahead of the file; the message
        // from save is kept.
        try { action.accept(model); model.validate(); if (!save()) model = decode(previous); }
        catch (Exception error) { try { model = decode(previous); } catch (Exception e) { writable = false; } message = error.getMessage(); }
        render();
    }
    /**
     * Validates before writing; on any exception, failWrite discards the partial write and the
     * previous file stays in place.
     */
    private boolean save() {
        FileOutputStream stream = null;
        try {
            model.validate(); byte[] bytes = encode(model).toString().getBytes(StandardCharsets.UTF_8);
            stream = file.startWrite(); stream.write(bytes); file.finishWrite(stream); message = "Saved on this device."; return true;
        } catch (Exception e) { if (stream != null) file.failWrite(stream); message = "Could not save. The previous file is preserved."; return false; }
    }
    /**
     * Writes schema 1; each trial stores its own copy of the receiving map, server, rotation and
     * formation, so later roster changes do not alter recorded balls.
     */
    private JSONObject encode(MatrixAssessment assessment) throws JSONException {
        JSONObject value = new JSONObject().put("schema", 1)
                .put("roster", new JSONArray(assessment.roster)).put("receiving", new JSONObject(assessment.receiving))
                .put("server", assessment.server == null ? JSONObject.NULL : assessment.server).put("rotation", assessment.rotation)
                .put("serverX", assessment.serverX).put("serverY", assessment.serverY);
        JSONArray forms = new JSONArray(); for (int form : assessment.formations) forms.put(form); value.put("formations", forms);
        JSONArray trials = new JSONArray();
        for (MatrixAssessment.Trial trial : assessment.trials) trials.put(new JSONObject().put("rotation", trial.rotation).put("formation", trial.formation)
                .put("receiving", new JSONObject(trial.receiving)).put("server", trial.server).put("outcome", trial.outcome.name()));
        return value.put("trials", trials);
    }
    /**
     * LinkedHashMap keeps the JSON key order.
     */
    private static Map<String, String> map(JSONObject value) throws JSONException {
        Map<String, String> out = new LinkedHashMap<>(); Iterator<String> keys = value.keys(); while (keys.hasNext()) { String key = keys.next(); out.put(key, value.getString(key)); } return out;
    }
    /**
     * Rejects any schema but 1 and any formations array whose length is not six; an unknown
     * outcome name makes valueOf throw, which the callers' catch blocks also handle.
     */
    private MatrixAssessment decode(String data) throws JSONException {
        JSONObject root = new JSONObject(data); if (root.getInt("schema") != 1) throw new JSONException("Unknown Matrix version");
        List<String> roster = new ArrayList<>(); JSONArray people = root.getJSONArray("roster"); for (int i = 0; i < people.length(); i++) roster.add(people.getString(i));
        MatrixAssessment m = new MatrixAssessment(roster); m.rotation = root.getInt("rotation"); m.receiving.putAll(map(root.getJSONObject("receiving")));
        m.server = root.isNull("server") ? null : root.getString("server"); m.serverX = root.getDouble("serverX"); m.serverY = root.getDouble("serverY");
        JSONArray forms = root.getJSONArray("formations"); if (forms.length() != 6) throw new JSONException("Invalid formations"); for (int i = 0; i < 6; i++) m.formations[i] = forms.getInt(i);
        JSONArray trials = root.getJSONArray("trials"); for (int i = 0; i < trials.length(); i++) { JSONObject t = trials.getJSONObject(i);
            m.trials.add(new MatrixAssessment.Trial(t.getInt("rotation"), t.getInt("formation"), map(t.getJSONObject("receiving")), t.getString("server"), MatrixAssessment.Outcome.valueOf(t.getString("outcome")))); }
        m.validate(); return m;
    }
    private final class Court extends View {
        /**
         * x and y hold the server marker during a drag and start from the model on each render;
         * lastX and lastY keep the latest touch for performClick.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); boolean dragging = false; double x = model.serverX, y = model.serverY; float lastX, lastY;
        Court() {
            super(activity); setContentDescription("Matrix court. Tap a named position to assign a receiver, or the server to assign or move them.");
            setFocusable(true); setClickable(true);
            setOnDragListener((v, event) -> {
                // Only plain-text drags are accepted, which is what the roster's long press
                // creates.
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    String athlete = event.getClipData().getItemAt(0).coerceToText(activity).toString(); String spot = hit(event.getX(), event.getY());
                    // A drop outside any slot is refused; a drop in the serve area also moves the
                    // server to the drop point as fractions of the view size.
                    if (spot == null) return false; change(m -> { m.assign(athlete, spot); if (spot.equals("server")) m.moveServer(event.getX() / getWidth(), event.getY() / getHeight()); });
                }
                return true;
            });
        }
        /**
         * Height follows from width; for example, a width of 760 px gives a height of 1000 px.
         */
        @Override protected void onMeasure(int width, int height) { int w = MeasureSpec.getSize(width); setMeasuredDimension(w, Math.round(w / 0.76f)); }
        /**
         * Endpoints are fractions of the view's width and height.
         */
        private void line(Canvas c, float ax, float ay, float bx, float by) { paint.setColor(0xff698276); paint.setStrokeWidth(dp(1)); c.drawLine(ax * getWidth(), ay * getHeight(), bx * getWidth(), by * getHeight(), paint); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); c.drawColor(0xff15302e);
            // Court outline from 8% to 92% across and 6% to 94% down, lines at 27% and 70%, and a
            // full-width net at 49%.
            line(c, .08f, .06f, .92f, .06f); line(c, .08f, .94f, .92f, .94f); line(c, .08f, .06f, .08f, .94f); line(c, .92f, .06f, .92f, .94f); line(c, .08f, .27f, .92f, .27f); line(c, .08f, .70f, .92f, .70f); line(c, 0, .49f, 1, .49f);
            caption(c, "SERVE ONLY", .5, .035, 12, ACCENT); caption(c, "NET", .5, .49, 11, 0xffffffff); caption(c, "SERVE RECEIVE ONLY", .5, .975, 11, ACCENT);
            // Model positions are mapped into the receive half as x*0.84+0.08 and y*0.36+0.54; for
            // example, (0.5, 0.5) is drawn at (0.5, 0.72).
            drawSlot(c, "server", x, y); for (String role : MatrixAssessment.ROLES) { double[] point = model.position(role); drawSlot(c, role, point[0] * .84 + .08, point[1] * .36 + .54); }
        }
        private void caption(Canvas c, String text, double px, double py, int size, int color) { paint.setColor(color); paint.setTextSize(dp(size)); paint.setTextAlign(Paint.Align.CENTER); c.drawText(text, (float) (getWidth() * px), (float) (getHeight() * py), paint); }
        private void drawSlot(Canvas c, String role, double px, double py) {
            String athlete = role.equals("server") ? model.server : model.receiving.get(role); paint.setColor(PANEL); c.drawCircle((float) (getWidth() * px), (float) (getHeight() * py), dp(19), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(ACCENT); paint.setStrokeWidth(dp(2)); c.drawCircle((float) (getWidth() * px), (float) (getHeight() * py), dp(19), paint); paint.setStyle(Paint.Style.FILL);
            // The slot shows the text before the first space, so "#2 A" shows "#2"; an empty slot
            // shows "+".
            String number = athlete == null ? "+" : athlete.split(" ")[0]; caption(c, number, px, py + .008, 13, 0xffffffff);
            String label = MatrixAssessment.label(role).replace("Opposite / Setter 2", "Opposite / S2"); caption(c, label, px, py + .047, 10, 0xffffffff);
            // Names longer than 16 characters are cut to 16.
            if (athlete != null) caption(c, athlete.length() > 16 ? athlete.substring(0, 16) : athlete, px, py + .071, 9, MUTED);
        }
        private String hit(float px, float py) {
            // Any point above 48% of the height is the server; below that, it is the first role
            // whose centre is within 52 dp across and 38 dp down, otherwise null.
            if (py < getHeight() * .48) return "server"; for (String role : MatrixAssessment.ROLES) { double[] p = model.position(role); if (Math.abs(px - getWidth() * (p[0] * .84 + .08)) < dp(52) && Math.abs(py - getHeight() * (p[1] * .36 + .54)) < dp(38)) return role; } return null;
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            lastX = event.getX(); lastY = event.getY();
            switch (event.getActionMasked()) {
                // A drag starts only within 35 dp of the marker and while no athlete is selected;
                // the parent is told not to intercept, so scrolling does not take over the
                // gesture.
                case MotionEvent.ACTION_DOWN: dragging = Math.hypot(lastX - getWidth() * x, lastY - getHeight() * y) < dp(35) && selected == null; if (dragging) getParent().requestDisallowInterceptTouchEvent(true); return true;
                // Keeps the marker between 6% and 94% across and between 5% and 42% down, inside
                // the serve half.
                case MotionEvent.ACTION_MOVE: if (dragging) { x = Math.max(.06, Math.min(.94, lastX / getWidth())); y = Math.max(.05, Math.min(.42, lastY / getHeight())); invalidate(); } return true;
                // A release that moved the marker less than 0.005 of the view is treated as a tap
                // and falls through to performClick.
                case MotionEvent.ACTION_UP: if (dragging) { dragging = false; getParent().requestDisallowInterceptTouchEvent(false); if (Math.hypot(x - model.serverX, y - model.serverY) > .005) { change(m -> m.moveServer(x, y)); return true; } } performClick(); return true;
                // A cancelled gesture puts the marker back at the model's position.
                case MotionEvent.ACTION_CANCEL: dragging = false; x = model.serverX; y = model.serverY; invalidate(); getParent().requestDisallowInterceptTouchEvent(false); return true;
            } return true;
        }
        /**
         * Routes a tap at the last touch point to place.
         */
        @Override public boolean performClick() { super.performClick(); String role = hit(lastX, lastY); if (role != null) place(role); return true; }
    }
}
