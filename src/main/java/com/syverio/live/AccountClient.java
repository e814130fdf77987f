/*
 * Calls the team server with the signed-in session. The server keeps the session in a cookie; the
 * client stores the cookie it is given in preferences and sends it with every request, so sign-in,
 * sign-out and every screen share one session. The origin is WorkspaceRoutes.ORIGIN unless the
 * system property sideout.origin names another. Replies are JSON; any status outside 2xx throws
 * VideoUploadParts.HttpFailure with the server's message, which the uploader's retry rules read.
 */
package com.syverio.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.syverio.live.core.VideoUploadParts;
import com.syverio.live.core.WorkspaceRoutes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AccountClient {
  private final SharedPreferences session;

  AccountClient(Context context) {
    session = context.getApplicationContext().getSharedPreferences("sideout-account", Context.MODE_PRIVATE);
  }

  static String origin() { return System.getProperty("sideout.origin", WorkspaceRoutes.ORIGIN); }

  /** The stored session cookie ("name=value"), or "" while signed out. */
  String cookie() { return session.getString("cookie", ""); }

  /** GET when body is null, otherwise POST of the body as JSON. */
  JSONObject request(String path, JSONObject body) throws Exception { return send(path, body, true); }

  /** The public demo sample, read without the session. */
  JSONObject publicDemo() throws Exception { return send("/api/public-demo", null, false); }

  private JSONObject send(String path, JSONObject body, boolean signed) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin() + path).openConnection();
    try {
      connection.setConnectTimeout(20000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      String cookie = session.getString("cookie", "");
      if (signed && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Not in streaming mode: the JDK's HttpURLConnection then throws on a 401 reply, hiding the server's message.
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      int status = connection.getResponseCode();
      // A new session cookie replaces the stored one; an emptied cookie (sign-out) removes it.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
        if (signed && "Set-Cookie".equalsIgnoreCase(header.getKey())) for (String value : header.getValue()) {
          String pair = value.split(";", 2)[0].trim();
          if (pair.endsWith("=")) session.edit().remove("cookie").commit(); else session.edit().putString("cookie", pair).commit();
        }
      InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      if (input != null) try (InputStream stream = input) { stream.transferTo(text); }
      String reply = text.toString(StandardCharsets.UTF_8.name());
      if (status < 200 || status >= 300) {
        String message = "The team server answered " + status + ".";
        try { message = new JSONObject(reply).optString("error", message); } catch (Exception notJson) { /* keeps the status text */ }
        throw new VideoUploadParts.HttpFailure(status, message);
      }
      return reply.isEmpty() ? new JSONObject() : new JSONObject(reply);
    } finally { connection.disconnect(); }
  }
}
