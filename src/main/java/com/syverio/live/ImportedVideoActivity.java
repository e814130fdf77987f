/*
 * Lets a signed-in user pick videos from Photos or Files, review them with thumbnails and hand
 * them to an uploader for preparation and upload to one of their editable teams. onCreate draws
 * the screen and then loadAccount fetches the session and team list on a single worker thread.
 * Every change is shown by render, which rebuilds the whole view tree from this activity's fields
 * and the uploader's state. Background jobs go through work, which allows one at a time under the
 * busy flag and posts completion back to the main looper. Uploader changes arrive through the
 * uploadChanged observer, which is registered in onStart and removed in onStop.
 */
package com.syverio.live;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImportedVideoActivity extends NotificationActivity {
    /**
     * A background task that may throw; work catches the exception and turns its message into the
     * on-screen message.
     */
    interface Job { void run() throws Exception; }
    /**
     * Runs work jobs one at a time; onDestroy calls shutdownNow on it, which interrupts a running
     * job.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts results from the worker threads back to the UI thread, where views and busy are
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because pause sets it on the main thread while checkPause and work's catch block
     * read it on the worker thread.
     */
    private volatile boolean paused;
    /**
     * True from the start of a work job until its completion post runs; it blocks new jobs and
     * disables most controls.
     */
    private boolean busy;
    private LinearLayout page;
    private ImportedVideoStore store;
    private AccountClient client;
    private TextView status;
    private Spinner teamPicker, kindPicker;
    private CheckBox cellular;
    private boolean allowCellular;
    /**
     * Cleared whenever a work job finishes; while it is true, Back and queue removal are disabled
     * and onStop pauses the job.
     */
    private boolean importing;
    private ImportedVideoUploader uploads;
    /**
     * Snapshot of uploader state taken at the last render, compared in uploadChanged to decide
     * whether a full rebuild is needed.
     */
    private boolean lastRunning, lastPreparing, lastClearing;
    private String lastRemovingPreparation = "";
    /**
     * Videos chosen in the picker but not yet given to the uploader; onActivityResult skips
     * duplicates and the list survives re-renders.
     */
    private final List<Uri> selectedVideos = new ArrayList<>();
    /**
     * Thumbnails keyed by Uri string, filled only on the main thread, so rows rebuilt by render
     * don't load them again.
     */
    private final Map<String, Bitmap> thumbnails = new HashMap<>();
    private final ExecutorService previewWorker = Executors.newSingleThreadExecutor();
    /**
     * Every thumbnail request's signal is kept here so onDestroy can cancel any still in flight.
     */
    private final List<CancellationSignal> thumbnailRequests = new ArrayList<>();
    private boolean smallerCopy = true;
    private int videoKind;
    private int lastPreparationCount;
    private final List<JSONObject> teams = new ArrayList<>();
    /**
     * An empty account means no signed-in session is loaded, and render then stops after the
     * account button.
     */
    private String account = "", message = "", selectedTeam = "";
    // Rebuilds the screen only when the uploader's state changed; otherwise just refreshes the status text.
    private final Runnable uploadChanged = () -> {
        // A full rebuild happens only if one of the five tracked values differs, for example
        // running flipping from false to true, which changes which buttons exist and are enabled.
        // Otherwise only the status text is refreshed, and not while busy, so "Working…" stays
        // visible.
        if (uploads.removingPreparation.equals(lastRemovingPreparation)
                && uploads.running == lastRunning && uploads.preparing == lastPreparing
                && uploads.clearingPreparation == lastClearing
                && uploads.pendingPreparation(account, selectedTeam).length() == lastPreparationCount) {
            if (status != null && !busy) status.setText(uploads.message);
        } else render();
    };
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The uploader is fetched before the first render because render reads its state right
        // away.
        uploads = ImportedVideoUploader.get(this);
        selectedTeam = getIntent().getStringExtra("teamId");
        // Drawn before the account is known, so the first screen shows only the account button
        // until loadAccount's job completes and renders again.
        render();
        loadAccount();
    }

    private void loadAccount() {
        // The whole body runs on the worker; any throw, including the sign-in check, becomes the
        // status message.
        work(() -> {
            store = uploads.store(); client = new AccountClient(this);
            JSONObject session = client.request("/api/auth/session", null);
            if (!session.optBoolean("authenticated")) throw new IOException("Sign in from SideOut account first, then return to Upload videos.");
            message = "";
            // Lower-cased with Locale.ROOT so the comparisons against each saved job's account
            // field below don't depend on letter case or device locale.
            account = session.getString("email").toLowerCase(Locale.ROOT);
            JSONArray response = client.request("/api/teams", null).getJSONArray("teams");
            List<JSONObject> editable = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject team = response.getJSONObject(i);
                // Only teams the user can edit are kept, and their order is the spinner's order,
                // so spinner positions index straight into teams.
                if (team.optBoolean("canEdit")) editable.add(team);
            }
            // Swapped in on the main thread, where render reads teams.
            main.post(() -> { teams.clear(); teams.addAll(editable); });
            store.cleanCompletedCopies(account); store.load();
        });
    }

    /**
     * Retries only when an earlier load got far enough to create the store but found no signed-in
     * account, for example after returning from AccountActivity.
     */
    @Override protected void onResume() { super.onResume(); if (!busy && account.isEmpty() && store != null) loadAccount(); }

    private JSONObject selected() {
        // The picker exists only once a render has reached the team section, so before that the
        // result is null.
        int i = teamPicker == null ? -1 : teamPicker.getSelectedItemPosition();
        return i >= 0 && i < teams.size() ? teams.get(i) : null;
    }

    private void render() {
        // The activity may already be closing when a posted render runs; building views then is
        // skipped.
        if (isFinishing() || isDestroyed()) return;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0E1A13);
        root.setPadding(28, 40, 28, 24);
        ScrollView scroller = new ScrollView(this);
        // page is replaced on every render, and label and button always append to the newest page.
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(page); root.addView(scroller); setContentView(root); PreviewInsets.apply(root);
        Button back = buttonAlways(uploads.running ? "Keep using SideOut" : "‹ Back", this::finish);
        back.setEnabled(!importing);
        label("Upload videos", 26);
        label("Choose videos from Photos or Files and save them to your team’s Film library for analysis later. Analysis does not start on upload.", 16);
        // Taken before any early return, so uploadChanged compares against what this render
        // actually saw.
        lastRemovingPreparation = uploads.removingPreparation;
        lastRunning = uploads.running; lastPreparing = uploads.preparing;
        lastClearing = uploads.clearingPreparation;
        lastPreparationCount = uploads.pendingPreparation(account, selectedTeam).length();
        // Precedence: "Working…" while busy, then the uploader's message, then this screen's own
        // message.
        status = label(busy ? "Working…" : uploads.message.isEmpty() ? message : uploads.message, 16);
        if (account.isEmpty()) {
            button("Open SideOut account", () -> startActivity(new Intent(this, AccountActivity.class)));
            return;
        }
        if (teams.isEmpty()) {
            label("Choose an account with a team you coach and cloud film access.", 16);
            return;
        }
        JSONArray pending = uploads.pendingPreparation(account, selectedTeam);
        // The preparation section appears while preparing, while clearing, or whenever this
        // account and team still have pending items.
        if (uploads.preparing || uploads.clearingPreparation || pending.length() > 0) {
            label("Video preparation", 21);
            if (uploads.preparing) {
                Button pause = buttonAlways("Stop preparation", uploads::pause);
                pause.setEnabled(uploads.removingPreparation.isEmpty());
            } else {
                button("Resume preparation", () -> uploads.resumePreparation(account, selectedTeam));
            }
            Button clear = buttonAlways(uploads.clearingPreparation ? "Clearing preparation…" : "Clear all preparation", () -> uploads.clearPreparation(account, selectedTeam));
            // Clearing is allowed only when no single removal is in progress, no clear is running,
            // and any running work is the preparation step itself.
            clear.setEnabled(uploads.removingPreparation.isEmpty() && !uploads.clearingPreparation && (!uploads.running || uploads.preparing));
            for (int i = 0; i < pending.length(); i++) {
                JSONObject item = pending.optJSONObject(i);
                String id = item.optString("id");
                String name = item.optString("name", "Selected video");
                label(name, 16);
                Button remove = buttonAlways(id.equals(uploads.removingPreparation) ? "Removing…" : "Remove", () -> uploads.removePreparation(id, account, selectedTeam));
                remove.setContentDescription("Remove " + name + " from preparation");
                // Removing one item is allowed when the uploader is idle, or while it is preparing
                // for this same owner and team.
                remove.setEnabled(!uploads.clearingPreparation && uploads.removingPreparation.isEmpty()
                        && (!uploads.running || (uploads.preparing && account.equals(uploads.owner) && selectedTeam.equals(uploads.team))));
            }
            label("Remove deletes only that item’s pending preparation. If preparation is running, it pauses first; resume the remaining files when ready. Your originals stay in Photos or Files.", 14);
        }
        label("Team", 16);
        teamPicker = new Spinner(this);
        List<String> names = new ArrayList<>();
        for (JSONObject t : teams) names.add(t.optString("name"));
        teamPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        page.addView(teamPicker);
        // Restores the previously chosen team; with no match the spinner stays on its first entry,
        // and the listener then writes that entry's id into selectedTeam.
        for (int i = 0; i < teams.size(); i++) if (teams.get(i).optString("id").equals(selectedTeam)) teamPicker.setSelection(i);
        // Team, video type, size and cellular options are frozen while a job or upload runs so
        // settings can't change mid-work.
        teamPicker.setEnabled(!busy && !uploads.running);
        teamPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,View view,int pos,long id){selectedTeam=teams.get(pos).optString("id");}
            @Override public void onNothingSelected(AdapterView<?> parent){}
        });
        label("Video type", 16);
        kindPicker = new Spinner(this);
        kindPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Practice film", "Game film"}));
        page.addView(kindPicker);
        kindPicker.setSelection(videoKind);
        kindPicker.setEnabled(!busy && !uploads.running);
        kindPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,View view,int pos,long id){videoKind=pos;}
            @Override public void onNothingSelected(AdapterView<?> parent){}
        });
        // The checkbox mirrors smallerCopy, which outlives re-renders; prepareSelected passes it
        // on to the uploader.
        CheckBox compact = new CheckBox(this); compact.setText("Smaller upload copy (1080p)"); compact.setTextColor(0xFFFFFFFF); compact.setChecked(smallerCopy); compact.setEnabled(!busy && !uploads.running); compact.setOnCheckedChangeListener((v,c)->smallerCopy=c); page.addView(compact);
        label("Your original stays in Photos or Files. Compression can continue while you use other apps. The upload copy is cleared after confirmed cloud storage.", 14);
        button("Choose from Photos", () -> pick(true));
        button("Choose from Files", () -> pick(false));
        cellular = new CheckBox(this); cellular.setText("Use cellular data"); cellular.setTextColor(0xFFFFFFFF); page.addView(cellular); cellular.setChecked(allowCellular); cellular.setOnCheckedChangeListener((v,c)->allowCellular=c); cellular.setEnabled(!busy && !uploads.running);
        label("Uploads use Wi-Fi by default. You can close this screen and keep using SideOut. Video work can continue with the screen locked. Progress appears in the upload notification; force-stopping the app pauses work until you return.", 14);
        if (!selectedVideos.isEmpty()) {
            label("Review selected videos", 21); label("Check the thumbnails and filenames before preparing upload copies.", 14);
            // Loops over a copy, since the row buttons change selectedVideos and then render
            // again.
            for (Uri source : new ArrayList<>(selectedVideos)) {
                LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); page.addView(row);
                // A play icon stands in until loadThumbnail supplies a bitmap, and it stays on API
                // levels below 29.
                ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(0xFF000000); image.setImageResource(android.R.drawable.ic_media_play); row.addView(image, new LinearLayout.LayoutParams(dp(88), dp(60)));
                loadThumbnail(source, image);
                TextView text = new TextView(this); text.setText(ImportedVideoSelectionInfo.name(this, source)); text.setTextColor(0xFFFFFFFF); text.setPadding(dp(10), 0, dp(6), 0); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button remove = new Button(this); remove.setText("Remove"); remove.setAllCaps(false); row.addView(remove); remove.setOnClickListener(v->{selectedVideos.remove(source); render();});
            }
            button("Prepare selected videos", this::prepareSelected);
            buttonAlways("Clear selection", () -> { selectedVideos.clear(); render(); });
        }
        try {
            // Saved jobs are not listed while preparation runs or is being cleared; jobs from
            // other accounts are skipped below.
            if (store != null && !uploads.preparing && !uploads.clearingPreparation) {
                JSONArray jobs = store.load();
                for (int i = 0; i < jobs.length(); i++) {
                    JSONObject item = jobs.getJSONObject(i);
                    if (!item.getString("account").equals(account)) continue;
                    label(item.getString("name") + " · " + item.getString("teamName"), 18);
                    label(Formatter.formatFileSize(this, item.getLong("bytes")) + " · " + (item.optBoolean("stored") ? "Saved for later analysis" : "Ready / paused · resume uploads"), 14);
                    // For example, originalBytes of 900 MB against bytes of 300 MB shows this
                    // note; when the two sizes are equal it is hidden.
                    if (item.optLong("originalBytes") > item.getLong("bytes")) label("Smaller upload copy · original " + Formatter.formatFileSize(this, item.optLong("originalBytes")) + " kept on your device", 14);
                    if (item.optBoolean("stored") && item.optBoolean("removeCopyAfterUpload") && !store.file(item).exists()) label("Upload copy cleared · original kept", 14);
                    // Runs through work so the file removal stays off the UI thread and the list
                    // re-renders when it ends.
                    if (item.optBoolean("stored") && store.file(item).exists()) button("Remove local copy", () -> work(() -> { store.removeCopy(item.getString("id"), account); message = "Cloud video saved. The original in Photos or Files was kept."; }));
                    else if (!item.optBoolean("stored")) { Button remove = buttonAlways("Remove from queue", () -> removeQueued(item)); remove.setEnabled(!importing && !busy); }
                }
            }
        } catch (Exception error) { message = "Saved uploads could not be read. Their files are preserved."; status.setText(message); }
        if (uploads.running) buttonAlways("Keep using SideOut", this::finish);
        // Pause is offered only for the upload step; during preparation, Stop preparation in the
        // section above plays that role.
        if (uploads.running && !uploads.preparing) buttonAlways("Pause uploads", uploads::pause);
        else if (!uploads.running) button("Upload / Resume videos", this::upload);
        label("Your originals stay in Photos or Files. Videos upload separately and remain private to the selected team.", 14);
    }

    private void pick(boolean images) {
        // On API 33 and above the photo picker is used for Photos; older devices and the Files
        // option use the document picker.
        Intent pick = Build.VERSION.SDK_INT >= 33 && images
                ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // The photo picker limit is capped at 20, matching the 20-item cap applied in
        // onActivityResult.
        if (pick.getAction().equals(MediaStore.ACTION_PICK_IMAGES))
            pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                    Math.min(20, MediaStore.getPickImagesMaxLimit()));
        else {
            pick.addCategory(Intent.CATEGORY_OPENABLE); pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Request code 71 is the code onActivityResult accepts.
        pick.setType("video/*"); startActivityForResult(pick, 71);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Cancelled picks, other request codes and empty results are ignored.
        if (code != 71 || result != RESULT_OK || data == null) return;
        // Without a selected team the picked videos are dropped.
        JSONObject team = selected(); if (team == null) return;
        List<Uri> uris = new ArrayList<>();
        // Multiple picks come as ClipData, of which at most the first 20 are taken; a single pick
        // comes via getData.
        if (data.getClipData() != null) for (int i = 0; i < Math.min(20, data.getClipData().getItemCount()); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        for (Uri uri : uris) {
            // Asks to keep read access beyond this session; if that fails the Uri is still added.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (SecurityException ignored) { }
            if (!selectedVideos.contains(uri)) selectedVideos.add(uri);
        }
        render();
    }

    private void prepareSelected() {
        JSONObject team = selected();
        if (team == null || selectedVideos.isEmpty()) return;
        try {
            // Position 0 is "Practice film", so any other position is sent as "game".
            String kind = kindPicker.getSelectedItemPosition() == 0 ? "practice" : "game";
            requestProgressNotification();
            // A copy is passed because selectedVideos is cleared right after.
            uploads.prepare(new ArrayList<>(selectedVideos), account, team.optString("id"), team.optString("name"), kind, smallerCopy);
            selectedVideos.clear(); render();
        } catch (Exception error) { message = error.getMessage(); status.setText(message); }
    }

    /**
     * Converts dp to pixels; with density 2.75, dp(88) gives round(242.0) = 242.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void loadThumbnail(Uri source, ImageView image) {
        Bitmap cached = thumbnails.get(source.toString());
        if (cached != null) { image.setImageBitmap(cached); return; }
        // ContentResolver.loadThumbnail needs API 29, so older devices keep the placeholder.
        if (Build.VERSION.SDK_INT < 29) return;
        CancellationSignal signal = new CancellationSignal();
        thumbnailRequests.add(signal);
        previewWorker.execute(() -> {
            // Thumbnails load on their own single thread, so they never queue behind a work job.
            try { Bitmap bitmap = getContentResolver().loadThumbnail(source, new Size(176, 120), signal);
                // The bitmap is cached and shown on the main thread; if the activity has been
                // destroyed by then it is recycled instead.
                main.post(() -> { if (!isDestroyed()) { thumbnails.put(source.toString(), bitmap); image.setImageBitmap(bitmap); } else bitmap.recycle(); });
            } catch (Exception ignored) { }
        });
    }

    private void requestProgressNotification() {
        // Only API 33 and above need the runtime notification permission; nothing happens if it is
        // already granted.
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        if (getPreferences(MODE_PRIVATE).getBoolean("videoNoticeAsked",false)) return;
        // The asked flag is saved before requesting, so the prompt appears at most once even if
        // the user denies it.
        getPreferences(MODE_PRIVATE).edit().putBoolean("videoNoticeAsked",true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},72);
    }

    private void requireAccess(String account, String teamId) throws Exception {
        JSONObject session = client.request("/api/auth/session", null);
        // The session must be authenticated as the same email, compared without regard to case.
        if (!session.optBoolean("authenticated") || !session.optString("email").equalsIgnoreCase(account))
            throw new IOException("Sign in to the original account to resume.");
        JSONObject access = client.request("/api/membership/access?teamId=" + Uri.encode(teamId), null);
        JSONObject features = access.optJSONObject("features");
        // Access counts only if the response is for this exact team and its features include
        // cloud.
        if (!teamId.equals(access.optString("teamId")) || features == null || !features.optBoolean("cloud"))
            throw new IOException("This team needs cloud film access before uploading.");
    }

    private void upload() {
        JSONObject team = selected();
        // Ignored until the store is loaded, with no team selected, or while a job runs.
        if (team != null && store != null && !busy) {
            requestProgressNotification();
            uploads.upload(account,team.optString("id"),allowCellular);
        }
    }
    private void removeQueued(JSONObject item) {
        if (importing || store == null) return;
        // The uploader's exception message replaces the success text, and render shows whichever
        // was set.
        try { uploads.removeQueued(item, account); message="Removed from the upload queue. Your original video is kept."; }
        catch (Exception error) { message = error.getMessage(); }
        render();
    }

    /**
     * shutdownNow interrupts the worker, so a job polling this stops on either pause or destroy.
     */
    private void checkPause() throws InterruptedIOException { if (paused || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Paused. Resume uploads to continue from saved parts."); }
    private void pause() { paused = true; }
    /**
     * Posted because callers are on the worker thread; after finishing, the status view is left
     * alone.
     */
    private void update(String text) { main.post(() -> { if (!isFinishing() && !isDestroyed()) status.setText(text); }); }
    private void work(Job job) {
        // A second call while busy is dropped. The render before starting shows "Working…" and
        // disables controls, and the screen stays on during the job.
        if (busy) return; busy = true; paused = false; getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); render();
        // A failure after pause is shown as a resumable pause instead of the raw error text.
        worker.execute(() -> { try { job.run(); } catch (Exception error) { message = paused ? "Paused. Saved parts will resume." : error.getMessage(); }
            // Always posted, success or failure, so busy, importing and the keep-screen-on flag
            // never stay set.
            main.post(() -> { busy=false; importing=false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); render(); }); });
    }
    private TextView label(String text, int size) { TextView view = new TextView(this); view.setText(text); view.setTextColor(0xFFFFFFFF); view.setTextSize(size); view.setPadding(0, 12, 0, 10); page.addView(view); return view; }
    /**
     * Starts disabled whenever a job, an upload, a clear or a single removal is in progress.
     */
    private void button(String text, Runnable action) { Button button = buttonAlways(text, action); button.setEnabled(!busy && !uploads.running && !uploads.clearingPreparation && uploads.removingPreparation.isEmpty()); }
    /**
     * Always starts enabled; callers that need finer rules set enabled themselves.
     */
    private Button buttonAlways(String text, Runnable action) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); page.addView(button); button.setOnClickListener(view -> action.run()); return button; }

    @Override protected void onStart() { super.onStart(); uploads.observe(uploadChanged); }
    /**
     * Unregistering in onStop pairs with onStart, so a stopped screen isn't rebuilt by uploader
     * events.
     */
    @Override protected void onStop() { uploads.unobserve(uploadChanged); if (importing) pause(); super.onStop(); }
    @Override protected void onDestroy() {
        // pause makes a polling job stop at its next checkPause, shutdownNow interrupts it, and
        // pending thumbnail loads are cancelled.
        pause(); worker.shutdownNow(); for (CancellationSignal signal : thumbnailRequests) signal.cancel(); previewWorker.shutdownNow(); super.onDestroy();
    }
}
