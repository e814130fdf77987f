/*
 * Runs one process-wide uploader that turns chosen videos into local upload copies, optionally
 * compressed, and then sends them to cloud storage in numbered multipart parts. The public entry
 * points (prepare, upload, resumePreparation, resumeRequested) save a request in
 * ImportedVideoWorkStore and start ImportedVideoService as a foreground service. That service
 * calls runFromService, which does all file and network work on a single background thread. UI
 * state lives in volatile fields and reaches listeners on the main thread through publish.
 * Pausing, removing and clearing set flags that checkPause reads between steps, and they
 * disconnect any open part transfer so a blocked write ends promptly.
 */
package com.syverio.live;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;

import com.syverio.live.core.VideoUploadParts;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImportedVideoUploader {
    /**
     * Synchronized on the class like get, and false before the first get has created the instance.
     */
    static synchronized boolean isRunning() {
        return instance != null && instance.running;
    }

    /**
     * A request takes a path and an optional JSON body; requireAccess passes null. It returns
     * parsed JSON, which lets a caller supply something other than AccountClient.
     */
    interface Api {
        JSONObject request(String path, JSONObject body) throws Exception;
    }

    /**
     * Called at the start of every preparePending and transfer, so each run works with a freshly
     * created Api.
     */
    interface ApiFactory {
        Api create() throws Exception;
    }

    private final Context context;
    private final ApiFactory apiFactory;
    private final ImportedVideoWorkStore work;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread only, so the runFromService task and any queued removal or clear never overlap. A
     * removal queued during a run executes only after that run's task returns.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * publish iterates over a copy, so a listener may unobserve itself while being notified.
     */
    private final Set<Runnable> listeners = new HashSet<>();
    /**
     * Read by both the UI thread and the worker thread, hence volatile.
     */
    volatile boolean running, needsResume, preparing, clearingPreparation;
    private volatile boolean paused;
    volatile String message = "", owner = "", team = "";
    /**
     * The part PUT in progress, or null. It is kept so that pause and removeQueued can disconnect
     * it from another thread.
     */
    private volatile HttpsURLConnection connection;
    private ImportedVideoService service;
    private static ImportedVideoUploader instance;
    private ImportedVideoStore saved;
    private Api client;
    /**
     * Id of the store entry transfer is sending, or empty. checkPause compares it against removed.
     */
    private volatile String activeVideo = "";
    // Ids of queued videos the user removed while a transfer may still be running.
    private final Set<String> removed = ConcurrentHashMap.newKeySet();
    /**
     * Non-empty while a preparation removal is queued. Every start and clear entry point refuses
     * to act while it is set.
     */
    volatile String removingPreparation = "";

    static synchronized ImportedVideoUploader get(Context context) {
        if (instance == null) instance = new ImportedVideoUploader(context);
        return instance;
    }

    /**
     * The default factory wraps AccountClient.request as the Api method.
     */
    private ImportedVideoUploader(Context context) {
        this(context, () -> {
            AccountClient real = new AccountClient(context.getApplicationContext());
            return real::request;
        });
    }

    /**
     * Restores saved state synchronously, so status is known before any observer attaches.
     */
    ImportedVideoUploader(Context context, ApiFactory factory) {
        this.context = context.getApplicationContext();
        apiFactory = factory;
        work = new ImportedVideoWorkStore(this.context);
        restore();
    }
    /**
     * needsResume is set when saved work was active or jobs remain. If the state cannot be read,
     * or lacks a jobs array, the error text becomes the message and resume is still offered.
     */
    private void restore() {
        try {
            JSONObject state = work.load();
            owner = state.optString("owner");
            team = state.optString("team");
            needsResume = state.optBoolean("active") || state.getJSONArray("jobs").length() > 0;
            if (needsResume) message = "Video work is saved · resume when ready";
        } catch (Exception error) {
            message = error.getMessage();
            needsResume = true;
        }
    }
    /**
     * Created lazily under the lock, so the UI thread and the worker share one store instance.
     */
    synchronized ImportedVideoStore store() throws IOException {
        if (saved == null) saved = new ImportedVideoStore(context);
        return saved;
    }
    /**
     * Runs the listener once right away so it shows the current state without waiting for the next
     * publish.
     */
    void observe(Runnable listener) {
        listeners.add(listener);
        listener.run();
    }
    void unobserve(Runnable listener) { listeners.remove(listener); }
    private void publish() { main.post(() -> { for (Runnable listener : new ArrayList<>(listeners)) listener.run(); }); }
    /**
     * Besides notifying listeners, forwards the text to the service's notification. The null check
     * covers the time when no run is attached.
     */
    private void update(String value) {
            message = value;
        publish();
        main.post(() -> { if (service != null) service.progress(value, preparing); });
    }
    void dismissStatus() {
        needsResume = false;
        message = "";
        publish();
    }
    /**
     * A failure to read the work store counts as having nothing to prepare.
     */
    boolean hasPreparation() {
        try { return work.hasPreparation(owner, team); }
        catch (Exception error) { return false; }
    }
    /**
     * Queues the URIs as jobs and then requests a preparation run with both flags false, unlike
     * upload, which passes the cellular choice and true. owner and team change only after both
     * store calls succeed.
     */
    void prepare(List<Uri> uris, String account, String teamId, String teamName, String kind, boolean compress) throws Exception {
        if (running || clearingPreparation || !removingPreparation.isEmpty()) throw new IOException("Wait for current video work to stop first.");
        work.add(uris, account, teamId, teamName, kind, compress);
        work.request(account, teamId, false, false); owner = account; team = teamId; startService(uris);
    }
    JSONArray pendingPreparation(String account, String teamId) {
        try { return work.pending(account, teamId); }
        catch (Exception error) { return new JSONArray(); }
    }
    /**
     * Silently ignored while another run, clear or removal is active, so repeated taps do not
     * start a second service.
     */
    void resumePreparation(String account, String teamId) {
        if (running || clearingPreparation || !removingPreparation.isEmpty()) return;
        try {
            work.request(account, teamId, false, false); owner = account; team = teamId;
            startService(Collections.emptyList());
        } catch (Exception error) {
            needsResume = true;
            update(error.getMessage());
        }
    }
    /**
     * Allowed when idle, or while the running work is preparation for the same account and team.
     * Pausing first makes the current run stop, so the queued removal can then run on the worker.
     */
    void removePreparation(String id, String account, String teamId) {
        if (clearingPreparation || !removingPreparation.isEmpty() || (running && (!preparing || !owner.equals(account) || !team.equals(teamId)))) return;
        removingPreparation = id;
        pause();
        update("Removing selected preparation…");
        worker.execute(() -> {
            String result; boolean ended = false;
            try {
                work.remove(id, account, teamId); store().removePreparationCopy(id, account, teamId);
                needsResume = work.hasPreparation(account, teamId); result = "Removed that video from preparation. Your original is kept."; ended = true;
            } catch (Exception error) { needsResume = true; result = error.getMessage(); }
            // Effectively final copies for the main-thread lambda. removingPreparation is cleared
            // only there, after the outcome is published.
            String text = result; boolean complete = ended;
            main.post(() -> {
                removingPreparation = "";
                if (complete) ImportedVideoService.clearFinishedNotice(context);
                update(text);
            });
        });
    }
    /**
     * Same guard and pause-then-queue order as removePreparation. The finished notice is cleared
     * only when the clear succeeded, which leaves needsResume false.
     */
    void clearPreparation(String account, String teamId) {
        if (clearingPreparation || !removingPreparation.isEmpty() || (running && (!preparing || !owner.equals(account) || !team.equals(teamId)))) return;
        clearingPreparation = true; pause(); update("Clearing preparation…");
        worker.execute(() -> {
            String result;
            try { work.clear(account, teamId); needsResume = false; result = "Preparation cleared. Your original videos stay in Photos or Files."; }
            catch (Exception error) { needsResume = true; result = error.getMessage(); }
            String text = result;
            main.post(() -> {
                clearingPreparation = false;
                if (!needsResume) ImportedVideoService.clearFinishedNotice(context);
                update(text);
            });
        });
    }
    /**
     * The cellular flag is saved with the request and read once by runFromService, so it holds for
     * the whole run.
     */
    void upload(String account, String teamId, boolean cellular) {
        if (running || clearingPreparation || !removingPreparation.isEmpty()) return;
        try {
            work.request(account, teamId, cellular, true); owner = account; team = teamId;
            startService(Collections.emptyList());
        } catch (Exception error) {
            needsResume = true;
            update(error.getMessage());
        }
    }
    /**
     * Restarts only saved work still marked active. pause marks work inactive, so paused work is
     * not restarted here.
     */
    void resumeRequested() {
        try {
            JSONObject state = work.load();
            if (!running && state.optBoolean("active")) {
                owner = state.optString("owner"); team = state.optString("team");
                startService(Collections.emptyList());
            }
        } catch (Exception error) {
            needsResume = true;
            update(error.getMessage());
        }
    }
    /**
     * running is set before the service exists, so further start calls are rejected meanwhile.
     * preparing depends on whether queued jobs remain for owner and team.
     */
    private void startService(List<Uri> uris) {
        paused = false; needsResume = false; running = true; preparing = hasPreparation();
        update(preparing ? "Preparing smaller upload copies…" : "Starting background uploads…");
        Intent intent = new Intent(context, ImportedVideoService.class);
        // The URIs travel to the service as ClipData with a read grant: newUri creates the first
        // item and the loop appends the rest.
        if (!uris.isEmpty()) {
            android.content.ClipData data = android.content.ClipData.newUri(context.getContentResolver(), "Selected videos", uris.get(0));
            for (int i = 1; i < uris.size(); i++) data.addItem(new android.content.ClipData.Item(uris.get(i)));
            intent.setClipData(data); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // If the foreground service cannot start, running is reset so the user can try again
        // later.
        try { context.startForegroundService(intent); }
        catch (Exception error) { running = false; needsResume = true; update("Open SideOut to resume video work. " + error.getMessage()); }
    }
    /**
     * A second call while a service is attached is ignored. If a clear or removal is pending, the
     * new service is finished at once instead of running.
     */
    void runFromService(ImportedVideoService serviceInstance) {
        if (service != null) return;
        if (clearingPreparation || !removingPreparation.isEmpty()) { running = false; serviceInstance.finished("Stopping preparation…"); publish(); return; }
        service = serviceInstance; running = true; paused = false; needsResume = false;
        worker.execute(() -> { try {
            JSONObject state = work.load();
            // Returning here still runs the finally block, which finishes the service with the
            // current message.
            if (!state.optBoolean("active")) return;
            owner = state.getString("owner"); team = state.getString("team");
            boolean cellular = state.optBoolean("cellular");
            // A retryable failure waits 60 s, as 120 × 500 ms with a pause check each step, then
            // starts over. preparePending skips jobs already completed, and transfer skips stored
            // entries.
            while (true) try {
                checkPause();
                preparePending(owner, team); preparing = false;
                message = state.optBoolean("upload") ? transfer(owner, team, cellular) : "Videos ready. Tap Upload / Resume videos to save them to your team.";
                work.active(false);
                return;
            } catch (Exception error) {
                checkPause();
                if (!VideoUploadParts.retryable(error)) throw error;
                update("Waiting for connection · saved parts will resume automatically");
                for (int i = 0; i < 120; i++) { checkPause(); Thread.sleep(500); }
            }
        } catch (Exception error) {
            // A pause arrives as an exception from checkPause, so it is reported as a saved pause
            // rather than as an error.
            needsResume = true; message = paused ? "Video work paused · progress and originals are saved" : error.getMessage();
            try { work.active(false); } catch (Exception ignored) {}
        } finally {
            activeVideo = ""; preparing = false;
            // The service is detached and running cleared on the main thread, in the same order UI
            // entry points see them.
            main.post(() -> { ImportedVideoService active = service; service = null; if (active != null) active.finished(message); running = false; publish(); });
        } });
    }
    /**
     * Verifies account and team access before touching jobs. Jobs for other accounts or teams are
     * skipped but still count in the "video i of n" total.
     */
    private void preparePending(String account, String selectedTeam) throws Exception {
        preparing = true; client = apiFactory.create();
        retry(() -> { requireAccess(account, selectedTeam); return null; });
        JSONArray jobs = work.load().getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) {
            checkPause(); JSONObject job = jobs.getJSONObject(i);
            if (!job.getString("account").equals(account) || !job.getString("team").equals(selectedTeam)) continue;
            Uri source = Uri.parse(job.getString("uri")); String kind = job.getString("kind");
            // When store().pending reports this URI, account, team and kind, the job is marked
            // complete without copying again.
            if (store().pending(source, account, selectedTeam, kind)) { work.complete(job.getString("id")); continue; }
            String name = job.optString("name", ImportedVideoSelectionInfo.name(context, source));
            update(name + " · preparing video " + (i + 1) + " of " + jobs.length() + "…");
            // Compression receives the paused flag as a supplier so it can stop early.
            // Uncompressed jobs wrap the original URI with its byte size.
            ImportedVideoCompression.Copy copy = job.optBoolean("compress")
                    ? ImportedVideoCompression.prepare(context, source, () -> paused, percent -> update(name + " · making smaller upload copy · " + percent + "%"))
                    : new ImportedVideoCompression.Copy(source, null, ImportedVideoCompression.sourceBytes(context, source));
            // The job is completed only after the store has added the copy, so a failure leaves it
            // queued. discard runs whatever the outcome.
            try { checkPause(); update(name + " · saving upload copy…"); store().add(context, copy.uri, source, account, selectedTeam, job.getString("teamName"), kind, copy, () -> paused, job.getString("id")); work.complete(job.getString("id")); }
            finally { copy.discard(); }
        }
    }
    /**
     * Sends every entry of this account and team that is neither stored nor removed, one at a
     * time, and returns the final status message.
     */
    private String transfer(String account, String teamId, boolean cellular) throws Exception {
        ImportedVideoStore videos = store(); client = apiFactory.create();
        retry(() -> { requireAccess(account, teamId); return null; });
        JSONArray entries = videos.load();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i); String id = entry.getString("id");
            if (!entry.getString("account").equals(account) || !entry.getString("teamID").equals(teamId) || entry.optBoolean("stored") || removed.contains(id)) continue;
            activeVideo = id; try {
            checkPause(); File file = videos.file(entry); long size = entry.getLong("bytes");
            // A missing copy, or one whose length differs from the recorded bytes, stops the run;
            // the part offsets would not match.
            if (!file.isFile() || file.length() != size) throw new IOException("The local video copy is unavailable. Choose the original again.");
            JSONObject start = new JSONObject().put("name", entry.getString("name")).put("type", entry.getString("contentType")).put("size", size).put("kind", entry.getString("kind")).put("teamId", teamId);
            // A saved videoID lets the server reopen the earlier session and report the parts it
            // already holds.
            if (entry.has("videoID")) start.put("resumeVideoId", entry.getString("videoID"));
            update("Opening saved upload · " + entry.getString("name"));
            JSONObject session = retry(() -> { checkNetwork(cellular); return client.request("/api/uploads/multipart/start", start); });
            String videoID = session.getString("id");
            // The session id is saved right away, so a crash or pause afterwards resumes that same
            // upload.
            videos.update(id, account, teamId, videoID, false); long partSize = session.getLong("partSize"); Map<Integer, Long> uploaded = new HashMap<>();
            JSONArray already = session.getJSONArray("uploadedParts"); long committed = 0;
            for (int j = 0; j < already.length(); j++) {
                JSONObject part = already.getJSONObject(j); int partNumber = part.getInt("partNumber"); long partBytes = part.getLong("size");
                // committed sums the bytes already held and drives the progress percentage; a
                // repeated part number aborts the entry.
                if (uploaded.put(partNumber, partBytes) != null) throw new IOException("Duplicate saved upload part");
                committed += partBytes;
            }
            List<Integer> missing = VideoUploadParts.missing(size, partSize, uploaded);
            if (!session.optBoolean("completed")) for (int number : missing) {
                // Part n starts at (n−1)·partSize. With size 25 MB and partSize 10 MB, part 3
                // starts at 20 MB with length min(10, 5) = 5 MB.
                long length = Math.min(partSize, size - ((long) number - 1) * partSize), beforeTransfer = committed;
                // Each attempt signs exactly one part number and checks that the reply names it
                // before sending. committed advances only after success, so retries keep reporting
                // from beforeTransfer.
                retry(() -> { checkNetwork(cellular);
                JSONArray signed = client.request("/api/uploads/" + videoID + "/multipart/sign", new JSONObject().put("partNumbers", new JSONArray().put(number))).getJSONArray("parts");
                if (signed.length() != 1 || signed.getJSONObject(0).getInt("partNumber") != number) throw new IOException("Invalid upload destination");
                put(new URL(signed.getJSONObject(0).getString("url")), file, ((long) number - 1) * partSize, length, beforeTransfer, size, entry.getString("name"), cellular);
                return null; }); committed += length;
            }
            checkPause(); update("Confirming cloud storage…"); JSONObject done = retry(() -> { checkNetwork(cellular); return client.request("/api/uploads/" + videoID + "/multipart/complete", new JSONObject()); });
            if (!done.optBoolean("ok")) throw new IOException("Cloud storage was not confirmed. Resume to check again.");
            // The confirmed upload is stored, whether or not the server reports analysisDispatched.
            videos.update(id, account, teamId, null, true);
            // Failing to delete the local copy does not fail an upload that is already stored;
            // the user is told instead.
            if (entry.optBoolean("removeCopyAfterUpload")) {
                try { videos.removeCopy(id, account); }
                catch (Exception ignored) { update("Saved in cloud · remove local copy to free space"); }
            }
            update("Saved for later analysis · " + entry.getString("name"));
            } catch (Exception error) { if (!removed.contains(id)) throw error; }
            finally { activeVideo = ""; }
        }
        return "Videos saved. Upload copies cleared where enabled.";
    }
    /**
     * Makes at most five calls: after failures 0 to 3 it reports "retrying 1–4 of 4", and the
     * fifth failure is rethrown. The wait uses elapsedRealtime in 100 ms steps, so a pause is
     * noticed quickly and wall-clock changes do not matter.
     */
    private <T> T retry(Callable<T> operation) throws Exception {
        for (int failures = 0; ; failures++) {
            checkPause();
            try { return operation.call(); }
            catch (Exception error) {
                checkPause();
                if (failures >= 4 || !VideoUploadParts.retryable(error)) throw error;
                update("Connection interrupted · retrying " + (failures + 1) + " of 4…");
                long until = SystemClock.elapsedRealtime() + VideoUploadParts.retryDelay(failures);
                while (SystemClock.elapsedRealtime() < until) { checkPause(); Thread.sleep(100); }
            }
        }
    }
    /**
     * The id is added to removed before the store changes, so checkPause in transfer stops that
     * entry. The addition is undone if removal fails.
     */
    void removeQueued(JSONObject entry, String account) throws Exception {
        String id = entry.getString("id"); removed.add(id);
        try {
            // Only the transfer belonging to this entry is disconnected; another video's part
            // keeps going.
            store().removeQueued(id, account, entry.getString("teamID")); HttpsURLConnection current = connection; if (id.equals(activeVideo) && current != null) current.disconnect();
            update("Removed from the upload queue. Your original video is kept.");
        } catch (Exception error) { removed.remove(id); throw error; }
    }
    /**
     * The session must be authenticated with an email equal to account ignoring case. The team
     * reply must echo the same teamId and report the cloud feature as true.
     */
    private void requireAccess(String account, String teamId) throws Exception {
        JSONObject session = client.request("/api/auth/session", null);
        if (!session.optBoolean("authenticated") || !session.optString("email").equalsIgnoreCase(account)) throw new IOException("Sign in to the original account to resume.");
        JSONObject access = client.request("/api/membership/access?teamId=" + Uri.encode(teamId), null);
        JSONObject features = access.optJSONObject("features");
        if (!teamId.equals(access.optString("teamId")) || features == null || !features.optBoolean("cloud")) throw new IOException("This team needs cloud film access before uploading.");
    }
    private void put(URL target, File file, long offset, long length, long already, long total, String name, boolean cellular) throws Exception {
        // Only https targets without user info are accepted. The connection opens on the active
        // Network object with redirects disabled, so bytes go only to the signed URL.
        if (!target.getProtocol().equals("https") || target.getUserInfo() != null) throw new IOException("Invalid secure upload destination");
        checkNetwork(cellular); ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork(); if (network == null) throw new IOException("Connect to Wi-Fi, then resume uploads.");
        HttpsURLConnection transfer = (HttpsURLConnection) network.openConnection(target); connection = transfer;
        transfer.setInstanceFollowRedirects(false); transfer.setConnectTimeout(20000); transfer.setReadTimeout(120000); transfer.setRequestMethod("PUT");
        // Fixed-length streaming sends exactly length bytes without buffering the whole part in
        // memory.
        transfer.setDoOutput(true); transfer.setFixedLengthStreamingMode(length);
        try {
            try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                source.seek(offset);
                try (OutputStream output = transfer.getOutputStream()) {
                    byte[] transferBuffer = new byte[65536]; long copied = 0, lastUpdate = 0;
                    while (copied < length) {
                        // Reads at most 64 KiB, and never past this part's end. A read below zero
                        // means the file shrank, which is reported as an incomplete copy.
                        checkPause(); int read = source.read(transferBuffer, 0, (int) Math.min(transferBuffer.length, length - copied));
                        if (read < 0) throw new EOFException("Local video copy is incomplete"); output.write(transferBuffer, 0, read); copied += read;
                        // Progress is throttled to every 300 ms and capped at 99.9% until
                        // completion. With 20 MB already, 2.5 MB copied and 25 MB total it shows
                        // 90.0%.
                        long now = System.currentTimeMillis(); if (now - lastUpdate > 300) { lastUpdate = now; update("Uploading " + name + " · " + String.format(Locale.getDefault(), "%.1f", Math.min(99.9, (already + copied) * 100d / total)) + "%\n" + Formatter.formatShortFileSize(context, already + copied) + " of " + Formatter.formatShortFileSize(context, total)); }
                    }
                }
                int code = transfer.getResponseCode();
                // Any non-2xx status becomes a StorageHttpFailure carrying the code.
                if (code < 200 || code >= 300) throw new VideoUploadParts.StorageHttpFailure(code, "Upload interrupted. Resume to continue from saved parts.");
            }
        } finally { transfer.disconnect(); connection = null; }
    }
    private void checkNetwork(boolean cellular) throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Null capabilities, meaning no usable network, always fail. Without cellular permission,
        // only a Wi-Fi transport passes.
        if (capabilities == null || (!cellular && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) throw new ConnectException("Upload paused. Connect to Wi-Fi or enable cellular data, then resume.");
    }
    private void checkPause() throws java.io.InterruptedIOException {
        // Removal is checked before pause, so a removed entry fails with its own message and
        // transfer's catch can recognise it through removed.
        if (removed.contains(activeVideo)) throw new java.io.InterruptedIOException("Removed from the upload queue.");
        if (paused || Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("Paused. Resume uploads to continue from saved parts.");
    }
    /**
     * Besides setting the flag, marks the saved work inactive so resumeRequested will not restart
     * it. Disconnecting the open PUT makes a blocked write throw at once.
     */
    void pause() { paused = true; try { work.active(false); } catch (Exception ignored) {} HttpsURLConnection current = connection; if (current != null) current.disconnect(); }

}
