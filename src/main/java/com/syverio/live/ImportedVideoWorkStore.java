/*
 * Persists preparation jobs in one JSON file written through AtomicFile, along with a single
 * request record holding owner, team, cellular, upload and active. Each job is a picked content
 * Uri with its account, team, kind and compression choice. Every public method is synchronized and
 * does a full load, change and save, and load validates each job before anything uses it.
 */
package com.syverio.live;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImportedVideoWorkStore {
  private final Context context;
  private final AtomicFile file;

  ImportedVideoWorkStore(Context context) {
    this.context = context;
    this.file = new AtomicFile(new File(context.getFilesDir(), "imported-video-work.json"));
  }

  synchronized JSONObject load() throws Exception {
    // When neither the file nor AtomicFile's backup exists, a default empty, inactive state is
    // returned without writing anything.
    if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
      return new JSONObject().put("version", 1).put("jobs", new JSONArray()).put("active", false);
    }
    JSONObject state = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    if (state.getInt("version") != 1) throw new IOException("Saved video preparation needs review. Your originals are kept.");
    JSONArray jobs = state.getJSONArray("jobs");
    Set<String> ids = new HashSet<>();
    for (int index = 0; index < jobs.length(); index++) {
      JSONObject job = jobs.getJSONObject(index);
      String id = job.getString("id");
      Uri uri = Uri.parse(job.getString("uri"));
      // A job needs a canonical UUID id not seen earlier in the list, a content Uri, and a
      // nonblank account and team; any failure stops the whole load rather than dropping that job.
      if (!UUID.fromString(id).toString().equals(id) || !ids.add(id)
          || !"content".equals(uri.getScheme()) || job.getString("account").isEmpty()
          || job.getString("team").isEmpty()) {
        throw new IOException("Saved video preparation needs review. Your originals are kept.");
      }
    }
    return state;
  }

  private void save(JSONObject state) throws Exception {
    byte[] bytes = state.toString().getBytes(StandardCharsets.UTF_8);
    FileOutputStream output = file.startWrite();
    try {
      output.write(bytes);
      file.finishWrite(output);
    } catch (Exception error) {
      file.failWrite(output);
      throw error;
    }
  }

  /**
   * Appends a job for each Uri not already queued for the same account, team and kind. The
   * compress flag is not compared, so an existing job keeps its earlier choice. Jobs added earlier
   * in this call are already in the array, so a Uri repeated in the list is queued once.
   */
  synchronized void add(List<Uri> uris, String account, String team, String teamName,
      String kind, boolean compress) throws Exception {
    JSONObject state = load();
    JSONArray jobs = state.getJSONArray("jobs");
    for (Uri uri : uris) {
      // Nothing is saved until the end, so one non-content Uri rejects the whole batch.
      if (!"content".equals(uri.getScheme())) throw new IOException("Choose videos using Photos or Files.");
      boolean duplicate = false;
      for (int index = 0; index < jobs.length(); index++) {
        JSONObject job = jobs.getJSONObject(index);
        if (job.getString("uri").equals(uri.toString()) && job.getString("account").equals(account)
            && job.getString("team").equals(team) && job.getString("kind").equals(kind)) duplicate = true;
      }
      if (!duplicate) jobs.put(new JSONObject().put("id", UUID.randomUUID().toString())
          .put("uri", uri.toString()).put("name", ImportedVideoSelectionInfo.name(context, uri))
          .put("account", account).put("team", team).put("teamName", teamName)
          .put("kind", kind).put("compress", compress));
    }
    save(state);
  }

  synchronized void request(String account, String team, boolean cellular,
      boolean upload) throws Exception {
    JSONObject state = load();
    // There is one request slot; each call replaces the previous owner and team and marks the work
    // active.
    state.put("owner", account).put("team", team).put("cellular", cellular)
        .put("upload", upload).put("active", true);
    save(state);
  }

  synchronized void active(boolean active) throws Exception {
    JSONObject state = load();
    state.put("active", active);
    save(state);
  }

  synchronized JSONArray pending(String account, String team) throws Exception {
    JSONArray result = new JSONArray();
    // The returned jobs come from a fresh load, so editing them changes nothing on disk.
    JSONArray jobs = load().getJSONArray("jobs");
    for (int index = 0; index < jobs.length(); index++) {
      JSONObject job = jobs.getJSONObject(index);
      if (job.getString("account").equals(account) && job.getString("team").equals(team)) result.put(job);
    }
    return result;
  }

  synchronized int clear(String account, String team) throws Exception {
    JSONObject state = load();
    JSONArray jobs = state.getJSONArray("jobs");
    int removed = 0;
    // Walks backwards so remove(index) never skips an element: with matches at 1 and 2, removing 2
    // first leaves 1 where it was.
    for (int index = jobs.length() - 1; index >= 0; index--) {
      JSONObject job = jobs.getJSONObject(index);
      if (job.getString("account").equals(account) && job.getString("team").equals(team)) {
        jobs.remove(index);
        removed++;
      }
    }
    // The request is switched off only when it belongs to this same account and team.
    if (account.equals(state.optString("owner")) && team.equals(state.optString("team")))
      state.put("active", false).put("upload", false);
    save(state);
    return removed;
  }

  synchronized boolean remove(String id, String account, String team) throws Exception {
    JSONObject state = load();
    JSONArray jobs = state.getJSONArray("jobs");
    for (int index = 0; index < jobs.length(); index++) {
      JSONObject job = jobs.getJSONObject(index);
      if (!job.getString("id").equals(id)) continue;
      // A matching id under another owner throws; false is returned only when the id is not
      // present.
      if (!job.getString("account").equals(account) || !job.getString("team").equals(team))
        throw new IOException("This preparation belongs to another account or team.");
      jobs.remove(index);
      save(state);
      return true;
    }
    return false;
  }

  /**
   * Removes by id without ownership checks; an absent id still rewrites the unchanged state.
   */
  synchronized void complete(String id) throws Exception {
    JSONObject state = load();
    JSONArray jobs = state.getJSONArray("jobs");
    for (int index = jobs.length() - 1; index >= 0; index--) {
      if (jobs.getJSONObject(index).getString("id").equals(id)) jobs.remove(index);
    }
    save(state);
  }

  synchronized boolean hasPreparation(String account, String team) throws Exception {
    JSONArray jobs = load().getJSONArray("jobs");
    for (int index = 0; index < jobs.length(); index++) {
      if (jobs.getJSONObject(index).getString("account").equals(account)
          && jobs.getJSONObject(index).getString("team").equals(team)) return true;
    }
    return false;
  }
}
