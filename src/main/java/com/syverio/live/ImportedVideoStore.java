/*
 * Keeps a queue of video files copied into app storage, plus a JSON manifest with one row per
 * file. Every public method is synchronized and starts with load, which reparses and validates the
 * whole manifest. It then changes the array and writes it back through save, so one instance never
 * interleaves two read-modify-write cycles. A row stays unstored until update records a backend id
 * and confirmation. Only stored rows may lose their local file through removeCopy, and only
 * unstored rows may be dropped entirely through removeQueued.
 */
package com.syverio.live;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import com.syverio.live.core.VideoUploadParts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImportedVideoStore {
  private final File root;
  private final AtomicFile manifest;
  ImportedVideoStore(Context context) throws IOException {
    root = new File(context.getFilesDir(), "imported-videos");
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Upload storage unavailable");
    manifest = new AtomicFile(new File(root, "queue.json"));
  }
  synchronized JSONArray load() throws Exception {
    // AtomicFile can leave only its backup after an interrupted write and reads from it, so the
    // queue counts as empty only when neither file exists.
    if (!manifest.getBaseFile().exists() && !new File(root, "queue.json.bak").exists()) return new JSONArray();
    JSONObject document = new JSONObject(new String(manifest.readFully(), StandardCharsets.UTF_8));
    // An unknown version stops loading instead of being rewritten, so later saves cannot replace
    // the manifest or touch the video files.
    if (document.getInt("version") != 1) throw new IOException("Saved uploads need review. Their files are preserved.");
    JSONArray videos = document.getJSONArray("videos");
    Set<String> ids = new HashSet<>();
    for (int index = 0; index < videos.length(); index++) {
      JSONObject row = videos.getJSONObject(index);
      String id = row.getString("id");
      // Rejects duplicate ids, a blank account or team, and sizes outside 1 byte to 32 GiB
      // (34,359,738,368 bytes), the same bounds add enforces while copying.
      if (!ids.add(id) || row.getString("account").isEmpty() || row.getString("teamID").isEmpty()
          || row.getLong("bytes") < 1 || row.getLong("bytes") > VideoUploadParts.MAX_BYTES) {
        throw new IOException("Saved uploads need review. Their files are preserved.");
      }
      // Called only for its checks: file throws when the id or localName is malformed, so every
      // returned row resolves to a well-formed path.
      file(row);
    }
    return videos;
  }
  /**
   * Wraps the array in the versioned document load expects; if the write fails, failWrite discards
   * the partial output and the previous manifest stays in place before the error is rethrown.
   */
  private void save(JSONArray videos) throws Exception {
    byte[] bytes = new JSONObject().put("version", 1).put("videos", videos)
        .toString().getBytes(StandardCharsets.UTF_8);
    FileOutputStream output = manifest.startWrite();
    try {
      output.write(bytes);
      manifest.finishWrite(output);
    } catch (Exception error) {
      manifest.failWrite(output);
      throw error;
    }
  }
  /**
   * The round trip through UUID accepts only a canonical lowercase UUID: an uppercase id parses
   * but prints lowercase and fails the comparison. The returned name therefore holds only hex
   * digits and hyphens and always stays directly inside root.
   */
  File file(JSONObject video) throws Exception {
    String id = video.getString("id");
    if (!UUID.fromString(id).toString().equals(id)
        || !video.getString("localName").equals(id + ".source")) {
      throw new IOException("Invalid saved upload file");
    }
    return new File(root, id + ".source");
  }
  synchronized boolean add(Context context, Uri source, String accountNamespace, String teamID,
      String teamName, String kind) throws Exception {
    return add(context, source, source, accountNamespace, teamID, teamName, kind, null);
  }
  /**
   * Uses the same test add applies to skip duplicates: an unstored row for this source, account,
   * team and kind whose file is still on disk.
   */
  synchronized boolean pending(Uri source, String accountNamespace, String teamID, String kind)
      throws Exception {
    JSONArray videos = load();
    for (int index = 0; index < videos.length(); index++) {
      JSONObject video = videos.getJSONObject(index);
      if (!video.optBoolean("stored") && video.optString("sourceIdentifier").equals(source.toString())
          && video.getString("account").equals(accountNamespace) && video.getString("teamID").equals(teamID)
          && video.getString("kind").equals(kind) && file(video).isFile()) return true;
    }
    return false;
  }
  synchronized boolean add(Context context, Uri source, Uri original, String accountNamespace,
      String teamID, String teamName, String kind, ImportedVideoCompression.Copy compressed)
      throws Exception {
    return add(context, source, original, accountNamespace, teamID, teamName, kind, compressed, () -> false);
  }
  synchronized boolean add(Context context, Uri source, Uri original, String accountNamespace,
      String teamID, String teamName, String kind, ImportedVideoCompression.Copy compressed,
      BooleanSupplier canceled) throws Exception {
    // A null group leaves the row without a preparationID, because org.json drops a key put with a
    // null value.
    return add(context, source, original, accountNamespace, teamID, teamName, kind, compressed,
        canceled, null);
  }
  /**
   * Copies bytes from source into a fresh file and appends a row. original supplies the content
   * type, display name and the identity used to detect duplicates, so a compressed temporary copy
   * is still matched to the video that was picked. Returns false, without copying, when an
   * unstored row for the same original, account, team and kind already has its file.
   */
  synchronized boolean add(Context context, Uri source, Uri original, String accountNamespace,
      String teamID, String teamName, String kind, ImportedVideoCompression.Copy compressed,
      BooleanSupplier canceled, String groupID) throws Exception {
    if (groupID != null) UUID.fromString(groupID);
    JSONArray videos = load();
    ContentResolver resolver = context.getContentResolver();
    String contentType = compressed != null && compressed.temporary != null
        ? "video/mp4" : resolver.getType(original);
    String displayName = "Video.mp4";
    if (contentType == null || !contentType.startsWith("video/")) {
      throw new IOException("Choose a video from Photos or Files.");
    }
    for (int index = 0; index < videos.length(); index++) {
      JSONObject video = videos.getJSONObject(index);
      if (!video.optBoolean("stored") && video.optString("sourceIdentifier").equals(original.toString())
          && video.getString("account").equals(accountNamespace)
          && video.getString("teamID").equals(teamID) && video.getString("kind").equals(kind)
          && file(video).isFile()) return false;
    }
    try (Cursor cursor = resolver.query(original, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0);
    }
    // getName keeps only the last path element, so a display name like a/b/clip.mov becomes
    // clip.mov; the 255 limit counts UTF-8 bytes, not characters.
    String name = new File(displayName == null ? "Video.mp4" : displayName).getName();
    if (name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 255) {
      throw new IOException("Choose a video with a shorter filename.");
    }
    if (compressed != null && compressed.temporary != null) {
      // For a compressed copy the extension becomes mp4: clip.mov turns into clip.mp4, while
      // .clip, whose only period is first, becomes .clip.mp4.
      int period = name.lastIndexOf('.');
      name = (period > 0 ? name.substring(0, period) : name) + ".mp4";
    }
    String id = UUID.randomUUID().toString();
    File output = new File(root, id + ".source");
    long bytes = 0;
    try (InputStream input = resolver.openInputStream(source);
        FileOutputStream stream = new FileOutputStream(output)) {
      if (input == null) throw new IOException("This video is unavailable. Download its original and try again.");
      byte[] buffer = new byte[1 << 20];
      for (int read; (read = input.read(buffer)) != -1;) {
        // Cancellation and interruption are checked once per chunk of up to 1 MiB; the
        // InterruptedIOException goes through the catch below, which deletes the partial file.
        if (canceled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Import paused");
        }
        bytes += read;
        // The running total is checked before the chunk is written, so the chunk that crosses 32
        // GiB is never written.
        if (bytes > VideoUploadParts.MAX_BYTES) throw new IOException("Choose a video no larger than 32 GB.");
        stream.write(buffer, 0, read);
      }
      // Forces the copied bytes to storage before the manifest can refer to this file.
      stream.getFD().sync();
    } catch (Exception error) {
      output.delete();
      throw error;
    }
    try {
      if (canceled.getAsBoolean()) throw new InterruptedIOException("Import paused");
      if (bytes < 1) throw new IOException("Choose a nonempty video.");
      JSONObject row = new JSONObject().put("id", id).put("account", accountNamespace)
          .put("teamID", teamID).put("teamName", teamName).put("name", name)
          .put("contentType", contentType).put("kind", kind).put("bytes", bytes)
          .put("localName", id + ".source").put("stored", false)
          .put("sourceIdentifier", original.toString());
      videos.put(row.put("originalBytes", compressed == null ? bytes : compressed.originalBytes)
          .put("removeCopyAfterUpload", true).put("preparationID", groupID));
      save(videos);
      return true;
    } catch (Exception error) {
      // Any failure here, a failed save included, removes the copy, so no file is left without a
      // row.
      output.delete();
      throw error;
    }
  }
  /**
   * Checks that the row with this id still belongs to the given account and team. A backend id
   * must parse as a UUID and, once recorded, cannot change. stored can only be set once a backend
   * id exists, from this call or an earlier one. Throws when no row matches.
   */
  synchronized void update(String id, String accountNamespace, String teamID, String backendID,
      boolean stored) throws Exception {
    JSONArray videos = load();
    boolean found = false;
    for (int index = 0; index < videos.length(); index++) {
      JSONObject video = videos.getJSONObject(index);
      if (!video.getString("id").equals(id)) continue;
      if (!video.getString("account").equals(accountNamespace) || !video.getString("teamID").equals(teamID)) {
        throw new IOException("Upload account or team changed");
      }
      if (backendID != null) {
        UUID.fromString(backendID);
        if (video.has("videoID") && !video.getString("videoID").equals(backendID)) {
          throw new IOException("The server returned a different upload");
        }
        video.put("videoID", backendID);
      }
      if (stored && !video.has("videoID")) {
        throw new IOException("Cloud storage has not been confirmed");
      }
      // stored is sticky: a row marked stored earlier stays stored even when this call passes
      // false.
      video.put("stored", video.optBoolean("stored") || stored);
      found = true;
    }
    if (!found) throw new IOException("Saved upload not found");
    save(videos);
  }

  /**
   * Drops every unstored row of a preparation group for this account and team and returns the
   * count. removeQueued reloads and saves its own copy and leaves this local array unchanged, so
   * the loop still visits every original row.
   */
  synchronized int removePreparationCopy(String groupID, String accountNamespace, String teamID)
      throws Exception {
    JSONArray videos = load();
    int removed = 0;
    for (int index = 0; index < videos.length(); index++) {
      JSONObject video = videos.getJSONObject(index);
      if (groupID.equals(video.optString("preparationID"))
          && accountNamespace.equals(video.getString("account"))
          && teamID.equals(video.getString("teamID")) && !video.optBoolean("stored")) {
        removeQueued(video.getString("id"), accountNamespace, teamID);
        removed++;
      }
    }
    return removed;
  }
  /**
   * Deletes only the local files of this account's stored rows that allow it; the rows stay in the
   * manifest.
   */
  synchronized void cleanCompletedCopies(String accountNamespace) throws Exception {
    JSONArray videos = load();
    for (int index = 0; index < videos.length(); index++) {
      JSONObject video = videos.getJSONObject(index);
      if (video.getString("account").equals(accountNamespace) && video.optBoolean("stored")
          && video.optBoolean("removeCopyAfterUpload")) {
        removeCopy(video.getString("id"), accountNamespace);
      }
    }
  }

  /**
   * Deletes the local file of a stored row and keeps the row. An unknown id or another account
   * gets the same message as an unstored row. A file that is already gone counts as success.
   */
  synchronized void removeCopy(String id, String accountNamespace) throws Exception {
    JSONArray videos = load();
    for (int index = 0; index < videos.length(); index++) {
      JSONObject video = videos.getJSONObject(index);
      if (!video.getString("id").equals(id) || !video.getString("account").equals(accountNamespace)) {
        continue;
      }
      if (!video.optBoolean("stored")) {
        throw new IOException("Finish saving this video before removing its local copy.");
      }
      File output = file(video);
      if (output.exists() && !output.delete()) {
        throw new IOException("Local copy could not be removed");
      }
      return;
    }
    throw new IOException("Finish saving this video before removing its local copy.");
  }

  /**
   * Lookup is by id alone, so an unknown id is reported with the other-account message.
   */
  synchronized void removeQueued(String id, String accountNamespace, String teamID) throws Exception {
    JSONArray videos = load();
    int selectedIndex = -1;
    JSONObject selected = null;
    for (int index = 0; index < videos.length(); index++) {
      if (videos.getJSONObject(index).getString("id").equals(id)) {
        selectedIndex = index;
        selected = videos.getJSONObject(index);
        break;
      }
    }
    if (selected == null || !selected.getString("account").equals(accountNamespace)
        || !selected.getString("teamID").equals(teamID)) {
      throw new IOException("This upload belongs to another account or team.");
    }
    if (selected.optBoolean("stored")) {
      throw new IOException("This video has already been saved in the cloud. You can remove its local copy.");
    }
    File output = file(selected);
    // The row is removed and saved before the file is deleted; if deletion then fails, only the
    // error reports the leftover file.
    videos.remove(selectedIndex);
    save(videos);
    if (output.exists() && !output.delete()) {
      throw new IOException("Removed from the queue, but the app-owned copy could not be cleared.");
    }
  }
}
