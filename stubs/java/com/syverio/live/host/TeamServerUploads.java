/*
 * The team server stand-in's upload side, kept in memory. start opens an upload for an editing
 * coach of a team with cloud film access, or reopens one of the same account (resumeVideoId) and
 * names the parts it already holds; sign gives each part number a URL on the stand-in's own origin
 * signed with HMAC-SHA256 over "id/part" under a secret made per server; a PUT of the part's exact
 * bytes to that URL, which needs no session, stores the part; complete checks every part and the
 * total size and keeps the whole file by name, which tests read through file.
 */
package com.syverio.live.host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeamServerUploads {
  /** The part size the app is told to use: 5 MiB, the smallest VideoUploadParts.missing accepts. */
  static final long PART_SIZE = 5L * 1024 * 1024;

  /** One upload: its owner, team, name and declared size, and the parts stored so far. */
  private static final class Upload {
    final String id = UUID.randomUUID().toString(), email, teamId, name;
    final long size;
    final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();
    volatile boolean completed;
    Upload(String email, String teamId, String name, long size) { this.email = email; this.teamId = teamId; this.name = name; this.size = size; }
    int count() { return (int) ((size + PART_SIZE - 1) / PART_SIZE); }
    /** Every part is PART_SIZE except the last, which holds the rest. */
    long length(int part) { return Math.min(PART_SIZE, size - (part - 1) * PART_SIZE); }
  }

  private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  /** What arrived, in order: "start NAME", "part N" for each stored part, "complete NAME". */
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private final byte[] secret = new byte[32];
  /**
   * Run on the server's thread after each part is stored and before the reply, so a test can act
   * (for example pause) at a known point of an upload.
   */
  public volatile Runnable afterPart;
  /** What complete answers as analysisDispatched: false, as analysis doesn't start on upload. */
  public volatile boolean analysisDispatched;

  TeamServerUploads() { new SecureRandom().nextBytes(secret); }

  /** A completed upload's bytes by the name the app gave it, or null. */
  public byte[] file(String name) { return files.get(name); }

  /** A copy of what arrived so far. */
  public List<String> events() { synchronized (events) { return new ArrayList<>(events); } }

  /** Every path under /api/uploads/ and /storage/ comes here from TeamServer.route. */
  JSONObject handle(TeamServer server, TeamServer.Request request) throws Exception {
    String[] path = request.path.split("/");
    if (request.method.equals("PUT") && path.length == 4 && path[1].equals("storage")) return store(request, path[2], path[3]);
    if (!request.method.equals("POST")) throw new TeamServer.Failure(404, "Not found.");
    if (request.email.isEmpty()) throw new TeamServer.Failure(401, "Sign in to continue.");
    if (request.path.equals("/api/uploads/multipart/start")) return start(server, request);
    // /api/uploads/{id}/multipart/{sign|complete}, only for the account that started it.
    Upload upload = path.length == 6 && path[4].equals("multipart") ? uploads.get(path[3]) : null;
    if (upload == null || !upload.email.equals(request.email)) throw new TeamServer.Failure(404, "Upload not found.");
    if (path[5].equals("sign")) return sign(server, upload, request.json().getJSONArray("partNumbers"));
    if (path[5].equals("complete")) return complete(upload);
    throw new TeamServer.Failure(404, "Not found.");
  }

  /** Opens or reopens an upload: editing coach, cloud access, a video with name, kind and size. */
  private JSONObject start(TeamServer server, TeamServer.Request request) throws Exception {
    JSONObject sent = request.json();
    String teamId = sent.optString("teamId"), name = sent.optString("name");
    long size = sent.optLong("size");
    JSONObject team = server.team(new TeamServer.Request(request.method, request.path, Map.of("teamId", teamId), request.body, request.email), true);
    if (!team.optBoolean("cloud")) throw new TeamServer.Failure(403, "This team needs cloud film access before uploading.");
    if (name.isEmpty() || !sent.optString("type").startsWith("video/") || size < 1 || size > 32L << 30
        || !List.of("practice", "game").contains(sent.optString("kind"))) throw new TeamServer.Failure(400, "A video needs a name, type, kind and size.");
    Upload upload;
    if (sent.has("resumeVideoId")) {
      upload = uploads.get(sent.getString("resumeVideoId"));
      if (upload == null || !upload.email.equals(request.email) || !upload.teamId.equals(teamId) || upload.size != size)
        throw new TeamServer.Failure(409, "This upload can't be resumed. Remove it and choose the video again.");
    } else {
      upload = new Upload(request.email, teamId, name, size);
      uploads.put(upload.id, upload);
    }
    events.add("start " + name);
    JSONArray held = new JSONArray();
    for (Map.Entry<Integer, byte[]> part : new TreeMap<>(upload.parts).entrySet())
      held.put(new JSONObject().put("partNumber", part.getKey()).put("size", part.getValue().length));
    return new JSONObject().put("id", upload.id).put("partSize", PART_SIZE).put("uploadedParts", held).put("completed", upload.completed);
  }

  private JSONObject sign(TeamServer server, Upload upload, JSONArray numbers) throws Exception {
    if (upload.completed) throw new TeamServer.Failure(409, "This upload is already complete.");
    JSONArray parts = new JSONArray();
    for (int i = 0; i < numbers.length(); i++) {
      int number = numbers.getInt(i);
      if (number < 1 || number > upload.count()) throw new TeamServer.Failure(400, "This upload has no part " + number + ".");
      parts.put(new JSONObject().put("partNumber", number).put("signed", true)
          .put("url", server.origin + "/storage/" + upload.id + "/" + number + "?signature=" + signature(upload.id, number)));
    }
    return new JSONObject().put("parts", parts);
  }

  /** The signed PUT: a wrong signature is refused like an expired one, with 403. */
  private JSONObject store(TeamServer.Request request, String id, String part) throws Exception {
    Upload upload = uploads.get(id);
    int number = part.matches("[0-9]{1,5}") ? Integer.parseInt(part) : 0;
    if (upload == null || number < 1 || number > upload.count() || !MessageDigest.isEqual(signature(id, number).getBytes(StandardCharsets.UTF_8),
        request.query.getOrDefault("signature", "").getBytes(StandardCharsets.UTF_8))) throw new TeamServer.Failure(403, "The upload signature does not match.");
    if (upload.completed || request.body.length != upload.length(number)) throw new TeamServer.Failure(400, "This part does not fit its upload.");
    upload.parts.put(number, request.body);
    events.add("part " + number);
    Runnable hook = afterPart;
    if (hook != null) hook.run();
    return new JSONObject();
  }

  /** Joins the parts in order once each is there at its exact size; asking again answers the same. */
  private JSONObject complete(Upload upload) throws Exception {
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    for (int number = 1; number <= upload.count(); number++) {
      byte[] part = upload.parts.get(number);
      if (part == null || part.length != upload.length(number)) throw new TeamServer.Failure(400, "Part " + number + " of this upload is missing.");
      file.write(part);
    }
    if (file.size() != upload.size) throw new TeamServer.Failure(400, "This upload's size does not match.");
    upload.completed = true;
    files.put(upload.name, file.toByteArray());
    events.add("complete " + upload.name);
    return new JSONObject().put("ok", true).put("analysisDispatched", analysisDispatched);
  }

  /** Hex HMAC-SHA256 of "id/part" under this server's secret. */
  private String signature(String id, int part) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    return HexFormat.of().formatHex(mac.doFinal((id + "/" + part).getBytes(StandardCharsets.UTF_8)));
  }
}
