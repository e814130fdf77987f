/*
 * Stand-in for the team server at WorkspaceRoutes.ORIGIN, which can't be had here. It is a small
 * HTTPS server on 127.0.0.1 (a free port) with a self-signed certificate for ip:127.0.0.1 that
 * start() makes this JVM trust, and it points the app at itself through the sideout.origin
 * setting. Its data come from stubs/team-server.json: accounts with passwords, teams with members
 * (role, canEdit, linked athletes), players, family pages, coaching keys, videos, the public demo
 * and notifications. Sign-in is a plain stand-in: passwords from the data file, a random session
 * cookie. Every answer is worked out from those data and what the app sends: teams and players of
 * the signed-in account only, coaching access checked before a report is stored, family pages and
 * playback only for the family's linked athletes. The upload endpoints live in TeamServerUploads.
 */
package com.syverio.live.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TeamServer implements Closeable {
  /** An answer other than 200: its status and the message the app shows. */
  static final class Failure extends Exception {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  /** One request as the routes see it; email is empty without a session. */
  static final class Request {
    final String method, path; final Map<String, String> query; final byte[] body; final String email;
    Request(String method, String path, Map<String, String> query, byte[] body, String email) {
      this.method = method; this.path = path; this.query = query; this.body = body; this.email = email;
    }
    JSONObject json() throws Exception { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }
  }

  public final JSONObject data;
  public final String origin;
  /** Reports stored by POST /api/native-games, in arrival order. */
  public final List<JSONObject> reports = new ArrayList<>();
  /** The upload side; tests read stored files and what arrived through it. */
  public final TeamServerUploads uploads = new TeamServerUploads();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final HttpsServer server;
  private final ExecutorService threads = Executors.newFixedThreadPool(4);

  private TeamServer(JSONObject data) throws Exception {
    this.data = data;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=127.0.0.1");
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86_400_000L),
            new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
            .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    KeyStore keys = KeyStore.getInstance("PKCS12"); keys.load(null, null);
    keys.setKeyEntry("server", pair.getPrivate(), new char[0], new X509Certificate[] {certificate});
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keyManagers.init(keys, new char[0]);
    KeyStore trusted = KeyStore.getInstance("PKCS12"); trusted.load(null, null); trusted.setCertificateEntry("server", certificate);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); trust.init(trusted);
    // SunJSSE by name: in the host, Conscrypt stands first among the providers.
    SSLContext tls = SSLContext.getInstance("TLSv1.2", "SunJSSE"); tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    SSLContext.setDefault(tls); HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(threads);
    server.createContext("/", this::exchange);
    server.start();
    origin = "https://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("sideout.origin", origin);
  }

  /** Starts a server on the data in stubs/team-server.json. */
  public static TeamServer start() throws Exception {
    return new TeamServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/team-server.json")), StandardCharsets.UTF_8)));
  }

  @Override public void close() { server.stop(0); threads.shutdownNow(); System.clearProperty("sideout.origin"); }

  private void exchange(HttpExchange exchange) {
    try (exchange) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = exchange.getRequestBody()) { input.transferTo(body); }
      String cookie = exchange.getRequestHeaders().getFirst("Cookie"), token = "";
      if (cookie != null) for (String part : cookie.split(";")) if (part.trim().startsWith("session=")) token = part.trim().substring(8);
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""); }
      Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body.toByteArray(), sessions.getOrDefault(token, ""));
      int status = 200; JSONObject reply;
      try { reply = route(request, exchange, token); }
      catch (Failure failure) { status = failure.status; reply = new JSONObject().put("error", failure.getMessage()); }
      byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  private JSONObject route(Request request, HttpExchange exchange, String token) throws Exception {
    String path = request.path;
    if (path.startsWith("/api/uploads/") || path.startsWith("/storage/")) return uploads.handle(this, request);
    switch (request.method + " " + path) {
      case "GET /api/public-demo": return data.getJSONObject("demo");
      case "POST /api/auth/sign-in": {
        JSONObject sent = request.json();
        JSONObject account = account(sent.optString("email"));
        if (account == null || !account.getString("password").equals(sent.optString("password"))) throw new Failure(401, "Email or password is incorrect.");
        String session = UUID.randomUUID().toString(); sessions.put(session, account.getString("email"));
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
        return new JSONObject().put("authenticated", true).put("email", account.getString("email"));
      }
      case "POST /api/auth/sign-out":
        sessions.remove(token);
        exchange.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
        return new JSONObject().put("ok", true);
      case "GET /api/auth/session":
        return request.email.isEmpty() ? new JSONObject().put("authenticated", false) : new JSONObject().put("authenticated", true).put("email", request.email);
      default: break;
    }
    if (request.email.isEmpty()) throw new Failure(401, "Sign in to continue.");
    switch (request.method + " " + path) {
      case "GET /api/teams": {
        JSONArray teams = new JSONArray();
        for (JSONObject team : list(data.getJSONArray("teams"))) {
          JSONObject member = member(team, request.email);
          if (member == null) continue;
          JSONArray athletes = new JSONArray();
          for (JSONObject player : list(team.getJSONArray("players"))) if (linked(member, player.getLong("id"))) athletes.put(new JSONObject().put("id", player.getLong("id")).put("name", player.getString("player_name")));
          teams.put(new JSONObject().put("id", team.getString("id")).put("name", team.getString("name")).put("role", member.getString("role"))
              .put("canEdit", member.getBoolean("canEdit")).put("familyAthletes", athletes));
        }
        return new JSONObject().put("teams", teams);
      }
      case "GET /api/team-players": {
        JSONArray players = new JSONArray();
        for (JSONObject player : list(team(request, false).getJSONArray("players"))) players.put(new JSONObject().put("jersey_number", player.getString("jersey_number")).put("player_name", player.getString("player_name")));
        return new JSONObject().put("players", players);
      }
      case "POST /api/native-games": {
        JSONObject sent = request.json();
        team(new Request("GET", path, Map.of("teamId", sent.optString("teamId")), request.body, request.email), true);
        if (sent.optString("gameId").isEmpty() || sent.optJSONObject("snapshot") == null) throw new Failure(400, "A game and its snapshot are required.");
        JSONObject report = new JSONObject().put("id", UUID.randomUUID().toString()).put("teamId", sent.getString("teamId")).put("gameId", sent.getString("gameId"))
            .put("name", sent.optString("name")).put("snapshot", sent.getJSONObject("snapshot")).put("sharedBy", request.email);
        synchronized (reports) { reports.add(report); }
        return new JSONObject().put("id", report.getString("id")).put("stored", true);
      }
      case "GET /api/membership/access": {
        JSONObject team = team(request, false);
        return new JSONObject().put("teamId", team.getString("id")).put("features", new JSONObject().put("cloud", team.optBoolean("cloud")));
      }
      case "GET /api/membership/family-home": {
        JSONObject team = team(request, false);
        long player = Long.parseLong(request.query.getOrDefault("playerId", "0"));
        if (!linked(member(team, request.email), player)) throw new Failure(403, "This athlete is not linked to your account.");
        JSONObject home = new JSONObject(team.getJSONObject("familyHome").getJSONObject(String.valueOf(player)).toString());
        for (JSONObject entry : list(team.getJSONArray("players"))) if (entry.getLong("id") == player) home.put("athlete", new JSONObject().put("name", entry.getString("player_name")));
        return home;
      }
      case "GET /api/team-formations": {
        if (!"keys".equals(request.query.get("library"))) throw new Failure(404, "Unknown library.");
        return team(request, false).getJSONObject("keys");
      }
      case "GET /api/notifications": {
        JSONArray mine = new JSONArray();
        for (JSONObject notice : list(data.getJSONArray("notifications"))) if (notice.getString("email").equalsIgnoreCase(request.email)) mine.put(notice);
        return new JSONObject().put("notifications", mine);
      }
      default: break;
    }
    if (request.method.equals("GET") && path.matches("/api/videos/[0-9a-f-]{36}/playback")) {
      JSONObject video = data.getJSONObject("videos").optJSONObject(path.split("/")[3]);
      if (video == null) throw new Failure(404, "Video not found.");
      JSONObject member = null;
      for (JSONObject team : list(data.getJSONArray("teams"))) if (team.getString("id").equals(video.getString("teamId"))) member = member(team, request.email);
      // Coaches see their team's film; families only film of their linked athletes.
      boolean allowed = member != null && (member.getBoolean("canEdit") || linked(member, video.optLong("playerId", -1)));
      if (!allowed) throw new Failure(403, "You do not have access to this video.");
      return new JSONObject().put("url", video.getString("url"));
    }
    throw new Failure(404, "Not found.");
  }

  JSONObject account(String email) throws Exception {
    for (JSONObject account : list(data.getJSONArray("accounts"))) if (account.getString("email").equalsIgnoreCase(email)) return account;
    return null;
  }

  /** The account's membership of the team, or null. */
  static JSONObject member(JSONObject team, String email) throws Exception {
    for (JSONObject member : list(team.getJSONArray("members"))) if (member.getString("email").equalsIgnoreCase(email)) return member;
    return null;
  }

  private static boolean linked(JSONObject member, long player) {
    JSONArray athletes = member == null ? null : member.optJSONArray("athletes");
    if (athletes != null) for (int i = 0; i < athletes.length(); i++) if (athletes.optLong(i) == player) return true;
    return false;
  }

  /** The team named by the teamId query, for a member; coaching also needs an editing coach. */
  JSONObject team(Request request, boolean coaching) throws Exception {
    for (JSONObject team : list(data.getJSONArray("teams"))) {
      if (!team.getString("id").equals(request.query.get("teamId"))) continue;
      JSONObject member = member(team, request.email);
      if (member == null) break;
      if (coaching && (!member.getBoolean("canEdit") || !member.getString("role").equals("coach"))) throw new Failure(403, "Coaching access is required.");
      return team;
    }
    throw new Failure(403, "You are not a member of this team.");
  }

  static List<JSONObject> list(JSONArray array) throws Exception {
    List<JSONObject> result = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
    return result;
  }
}
