/*
 * Builds a drill library inside a supplied page layout. It reads a bundled JSON catalogue of
 * activities, lets the user filter it by theme chips and a text search, opens a detail dialog for
 * each activity, and keeps a practice draft of chosen activities in SharedPreferences. The
 * constructor builds all views once and keeps the shared state in fields: the catalogue, the
 * draft, the filter values and the writable flag. renderCards, detail and showPlan read that
 * state, and every draft edit goes through save, which validates, persists and only then replaces
 * the in-memory draft. A stored draft that fails validation on load makes the screen read-only for
 * its whole life.
 */
package com.syverio.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClinicLibraryScreen {
    private final Activity activity;
    private final LinearLayout page;
    private final Runnable back;
    private final SharedPreferences prefs;
    private final TextView status;
    /**
     * Catalogue entries from the asset file; this stays empty if loading fails.
     */
    private JSONArray drills = new JSONArray();
    /**
     * Current practice draft, one object per row with id, drillID and minutes; after loading, only
     * save assigns it, and always with a validated copy.
     */
    private JSONArray plan = new JSONArray();
    private LinearLayout cards;
    /**
     * The open draft dialog, kept so save can retitle it and the edit handlers can close it before
     * reopening.
     */
    private AlertDialog planDialog;
    private String query = "";
    private String category = "All";
    /**
     * Cleared when the stored draft can't be parsed or validated; save then refuses every write,
     * so this screen never overwrites the stored text.
     */
    private boolean writable = true;

    ClinicLibraryScreen(Activity activity, LinearLayout page, Runnable back) {
        this(activity, page, back, false);
    }

    ClinicLibraryScreen(Activity activity, LinearLayout page, Runnable back, boolean embedded) {
        this.activity = activity;
        this.page = page;
        this.back = back;
        // The draft is stored under the plan key of this preferences file, as a JSON array string.
        prefs = activity.getSharedPreferences("clinic-practice-draft-v1", Context.MODE_PRIVATE);
        text(page, "Games, drills & coaching keys", 26);
        text(page, "Find an activity, check its setup, then add it to your draft. Local to this device; no team sync or match-stat changes.", 15);
        status = text(page, "", 14);
        if (!embedded) button(page, "← Games & Drills", back);
        text(page, "Activity cards include setup, focus and scoring notes, with source photos where available. Add cards to a practice draft; interactive scorekeepers are in Scoring games.", 14);

        // The whole asset is read into memory before parsing because JSONObject needs the complete
        // text; a wrong schema tag becomes an exception so it takes the same failure path.
        try (InputStream input = activity.getAssets().open("coaching-clinic/clinic-library-20261101.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
            JSONObject library = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (!library.getString("schema").equals("sideout-coaching-clinic-library-v1")) throw new Exception("schema");
            drills = library.getJSONArray("drills");
            text(page, drills.length() + " activities in the drills", 14);
        } catch (Exception error) {
            status.setText("Clinic references could not be loaded.");
            // Returning here leaves the page without the draft button, search or cards; cards
            // stays null, but renderCards is never reached in this case.
            return;
        }

        try {
            // A missing draft parses as an empty array; any parse or validation failure drops to
            // read-only mode.
            plan = new JSONArray(prefs.getString("plan", "[]"));
            if (!validPlan(plan)) throw new JSONException("Invalid draft");
        } catch (Exception error) {
            writable = false;
            plan = new JSONArray();
            status.setText("Saved draft could not be read. It is preserved; editing is disabled.");
        }
        button(page, "My practice draft", this::showPlan);

        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(0xFFB0C3B6);
        search.setHint("Find a drill or coaching key");
        page.addView(search);
        // Insertion order keeps the chips in the order themes first appear in the catalogue, and
        // the set drops repeats; All always comes first.
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        groups.add("All");
        for (int i = 0; i < drills.length(); i++) {
            String value = drills.optJSONObject(i).optString("theme");
            // Activities themed Skill work or Practice structure get no chip of their own but
            // still show under All.
            if (!value.equals("Skill work") && !value.equals("Practice structure")) groups.add(value);
        }
        HorizontalScrollView filters = new HorizontalScrollView(activity);
        filters.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(activity);
        filters.addView(chips);
        page.addView(filters);
        List<Button> categoryButtons = new ArrayList<>();
        for (String value : groups) {
            // Each chip's tag holds its plain theme name, so the click handler can redraw every
            // chip's check mark and highlight against the new category without parsing label text.
            Button chip = button(chips, (value.equals(category) ? "✓ " : "") + value, () -> {
                category = value;
                for (Button b : categoryButtons) {
                    String name = (String) b.getTag();
                    b.setText((name.equals(category) ? "✓ " : "") + name);
                    b.setSelected(name.equals(category));
                    b.setTextColor(name.equals(category) ? 0xFFC9F226 : 0xFFFFFFFF);
                }
                renderCards();
            });
            chip.setTag(value);
            chip.setSelected(value.equals(category));
            chip.setTextColor(value.equals(category) ? 0xFFC9F226 : 0xFFFFFFFF);
            categoryButtons.add(chip);
        }
        cards = new LinearLayout(activity);
        cards.setOrientation(LinearLayout.VERTICAL);
        page.addView(cards);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString();
                renderCards();
            }
            public void afterTextChanged(Editable value) {}
        });
        renderCards();
    }

    /**
     * Rebuilds the list from scratch. An activity is shown when the category is All or equals its
     * theme, and the lower-cased query is a substring of its title, setup and focus joined by
     * spaces. An empty query matches every activity; for example, the query "SERVE" matches a
     * setup containing "serve" because both sides are lower-cased with the root locale.
     */
    private void renderCards() {
        cards.removeAllViews();
        int count = 0;
        for (int i = 0; i < drills.length(); i++) {
            JSONObject d = drills.optJSONObject(i);
            String terms = d.optString("title") + " " + d.optString("setup") + " " + d.optString("focus");
            if ((category.equals("All") || category.equals(d.optString("theme")))
                    && terms.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                count++;
                button(cards, d.optString("title") + "\n" + d.optString("theme") + " · suggested "
                        + d.optInt("minutes") + " min", () -> detail(d));
            }
        }
        // The count line sits inside the same container after the cards, so the next rebuild
        // clears it too.
        text(cards, count + " matching activities", 14);
        if (count == 0) text(cards, "No matching activities. Try another search or category.", 16);
    }

    private void detail(JSONObject d) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 16, 24, 16);
        scroll.addView(box);
        text(box, "Setup", 19);
        text(box, d.optString("setup"), 16);
        text(box, "Coach one key", 19);
        text(box, d.optString("focus"), 16);
        text(box, "Scoring", 19);
        text(box, d.optString("scoring"), 16);
        JSONArray photos = d.optJSONArray("photos");
        if (photos != null) for (int n = 0; n < photos.length(); n++) {
            String photo = photos.optString(n);
            button(box, "Source photo · " + photo, () -> photo(d.optString("title"), photo));
        }
        // The dialog is created before the scorekeeper button so that button's handler can dismiss
        // it; both action buttons start with null listeners.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(d.optString("title"))
                .setView(scroll).setNegativeButton("Close", null).setPositiveButton("Add to draft", null).create();
        // A non-null kind from SkillDrillScreen.kind adds a jump button. The trash-can kind is
        // labelled as a shot chart and every other kind as a scoreboard, and the jump only happens
        // when the host is a MainActivity.
        String scoringKind = SkillDrillScreen.kind(d.optString("title"));
        if (scoringKind != null) {
            button(box, scoringKind.equals("trash-can") ? "Open drill shot chart"
                    : "Open drill scoreboard", () -> {
                dialog.dismiss();
                if (activity instanceof MainActivity) ((MainActivity) activity).openSkillDrill(scoringKind);
            });
        }
        // Dialog buttons exist only once the dialog is shown, so the add action is wired here.
        // Replacing the click listener stops the dialog from closing by itself: it closes only
        // after a successful save and otherwise stays open with a status message.
        dialog.setOnShowListener(ignored -> {
            // Disabled in read-only mode or when the draft already holds 24 rows, the limit
            // validPlan enforces.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(writable && plan.length() < 24);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    // Works on a copy so a rejected or failed save leaves plan untouched. Each row
                    // gets a fresh random id, so adding the same activity twice gives two distinct
                    // rows. A missing catalogue id or minutes makes getString or getInt throw into
                    // the catch.
                    JSONArray next = new JSONArray(plan.toString());
                    next.put(new JSONObject().put("id", UUID.randomUUID().toString())
                            .put("drillID", d.getString("id")).put("minutes", d.getInt("minutes")));
                    if (save(next)) {
                        status.setText(d.optString("title") + " added to your local draft.");
                        dialog.dismiss();
                    }
                } catch (Exception error) {
                    status.setText("Could not add the activity.");
                }
            });
        });
        dialog.show();
    }

    /**
     * Opens a bundled image from the coaching-clinic asset folder in a scrollable dialog; any
     * failure to open or decode the stream is reported in the status line.
     */
    private void photo(String title, String name) {
        try (InputStream input = activity.getAssets().open("coaching-clinic/" + name)) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(BitmapFactory.decodeStream(input));
            image.setAdjustViewBounds(true);
            image.setContentDescription(title + " · " + name);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(image);
            new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                    .setPositiveButton("Done", null).show();
        } catch (Exception error) {
            status.setText("The source photo could not be loaded.");
        }
    }

    /**
     * Builds a fresh draft dialog from the current plan, with a minutes picker, Move up and Remove
     * for each row and the total minutes in the title. Reordering and removal close this dialog
     * and call showPlan again, which keeps each row's captured index equal to its position. Minute
     * changes keep the dialog open and rely on save to update the title.
     */
    private void showPlan() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);
        int total = 0;
        for (int i = 0; i < plan.length(); i++) {
            final int index = i;
            JSONObject item = plan.optJSONObject(i);
            total += item.optInt("minutes");
            String name = item.optString("drillID");
            // The catalogue id is replaced by the activity title when a match is found; an id with
            // no match is shown as it is.
            for (int j = 0; j < drills.length(); j++)
                if (drills.optJSONObject(j).optString("id").equals(name)) {
                    name = drills.optJSONObject(j).optString("title");
                    break;
                }
            text(box, (i + 1) + ". " + name, 18);
            NumberPicker minutes = new NumberPicker(activity);
            minutes.setMinValue(1);
            minutes.setMaxValue(120);
            // Stored minutes are clamped into the picker's range, with 10 used when the field is
            // absent; for example, 150 shows as 120.
            minutes.setValue(Math.max(1, Math.min(120, item.optInt("minutes", 10))));
            minutes.setEnabled(writable);
            minutes.setOnValueChangedListener((picker, old, value) -> {
                try {
                    JSONArray next = new JSONArray(plan.toString());
                    next.getJSONObject(index).put("minutes", value);
                    save(next);
                } catch (Exception error) {
                    status.setText("Could not update the time.");
                }
            });
            box.addView(minutes);
            Button up = button(box, "Move up", () -> {
                try {
                    JSONArray next = new JSONArray(plan.toString());
                    // Swaps the row with the one above it; the button is disabled for the first
                    // row, so index - 1 is never negative when this runs.
                    Object first = next.get(index - 1);
                    Object second = next.get(index);
                    next.put(index - 1, second);
                    next.put(index, first);
                    if (save(next)) {
                        planDialog.dismiss();
                        showPlan();
                    }
                } catch (Exception error) {
                    status.setText("Could not move the activity.");
                }
            });
            up.setEnabled(writable && index > 0);
            Button remove = button(box, "Remove", () -> {
                try {
                    JSONArray next = new JSONArray(plan.toString());
                    next.remove(index);
                    if (save(next)) {
                        planDialog.dismiss();
                        showPlan();
                    }
                } catch (Exception error) {
                    status.setText("Could not remove the activity.");
                }
            });
            remove.setEnabled(writable);
        }
        if (plan.length() == 0) text(box, "Add an activity from the library to start.", 16);
        planDialog = new AlertDialog.Builder(activity).setTitle("Local practice draft · " + total + " min")
                .setView(scroll).setPositiveButton("Done", null).create();
        planDialog.show();
    }

    /**
     * Accepts at most 24 rows. Each must be a JSON object with a non-empty id that is unique in
     * the array, a non-empty drillID and minutes from 1 to 120. For example, two rows sharing id
     * "a" fail because the second add to the set returns false, and a row missing minutes reads as
     * 0 and fails.
     */
    private boolean validPlan(JSONArray rows) {
        if (rows.length() > 24) return false;
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.optString("id").isEmpty() || !ids.add(row.optString("id"))
                    || row.optString("drillID").isEmpty() || row.optInt("minutes") < 1
                    || row.optInt("minutes") > 120) return false;
        }
        return true;
    }

    /**
     * Rejects writes in read-only mode, then validates. It commits synchronously and replaces plan
     * only once the commit reports success, so memory and storage stay in step. If the draft
     * dialog is showing, its title is recomputed from the new minutes.
     */
    private boolean save(JSONArray next) {
        if (!writable) return false;
        if (!validPlan(next)) {
            status.setText("Use up to 24 activities, with 1–120 minutes each.");
            return false;
        }
        if (!prefs.edit().putString("plan", next.toString()).commit()) {
            status.setText("Could not save. The previous draft is unchanged.");
            return false;
        }
        plan = next;
        if (planDialog != null && planDialog.isShowing()) {
            int total = 0;
            for (int i = 0; i < plan.length(); i++) total += plan.optJSONObject(i).optInt("minutes");
            planDialog.setTitle("Local practice draft · " + total + " min");
        }
        return true;
    }

    /**
     * Adds a white label with the given text size and returns it, so callers such as the status
     * line can update it later.
     */
    private TextView text(LinearLayout target, String value, int size) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(size);
        t.setPadding(12, 10, 12, 10);
        target.addView(t);
        return t;
    }

    /**
     * Adds a button whose label keeps its own casing and whose minimum height is 48 dp; for
     * example, a display density of 2.0 gives 96 pixels.
     */
    private Button button(LinearLayout target, String title, Runnable action) {
        Button b = new Button(activity);
        b.setText(title);
        b.setAllCaps(false);
        b.setMinHeight((int) (activity.getResources().getDisplayMetrics().density * 48));
        b.setOnClickListener(v -> action.run());
        target.addView(b);
        return b;
    }
}
