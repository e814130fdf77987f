/*
 * Uses LinkedCameraActivity as a coach with a phone and a tablet would, on the device stand-ins
 * that CameraHost installs. The tablet's side reads the pairing code the phone copies, connects
 * to 127.0.0.1 on the code's port only, and trusts only the certificate whose SHA-256 the code
 * names.
 */
package com.syverio.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syverio.live.host.CameraHost;
import com.syverio.live.host.HostMediaRecorder;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test gets a fresh phone activity from `openCamera`. The tablet side runs on its own thread,
 * and the test thread pumps the phone's main looper while it waits. `code` is only filled by
 * `readCode`, so that must run before any `send`.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedCameraTest {
  /**
   * One thread keeps the tablet's requests in order and off the thread that pumps the main looper.
   */
  private final ExecutorService tablet = Executors.newSingleThreadExecutor();
  /**
   * Both pairing requests reuse this id, so after the phone allows the connection the second
   * request is recognised as the same tablet.
   */
  private final String clientId = UUID.randomUUID().toString();
  private ActivityController<LinkedCameraActivity> controller;
  private LinkedCameraActivity phone;
  private Map<String, String> code;

  @Before public void openCamera() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Permissions are granted and CameraHost installed before the activity is built, so the camera
    // can come up during setup.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.NEARBY_WIFI_DEVICES);
    CameraHost.install(app);
    controller = Robolectric.buildActivity(LinkedCameraActivity.class).setup();
    phone = controller.get();
    // Setup finishes only once the camera is ready and a pairing link is on screen.
    waitFor(() -> screen().contains("Camera ready") && screen().contains("sideout-camera://"));
  }

  /**
   * Shutting down the executor interrupts any tablet request still waiting after a test.
   */
  @After public void leave() {
    controller.pause().stop().destroy();
    tablet.shutdownNow();
  }

  @Test public void phoneRecordingIsListedWithItsReceipt() throws Exception {
    String id = record();
    tap("Saved recordings");
    AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
    // The list entry shows the clip's id and length. The 3.0s comes from the three seconds of
    // looper time that `record` lets pass.
    assertEquals(id + " · 3.0s", list.getListView().getAdapter().getItem(0).toString());
    File folder = new File(phone.getFilesDir(), "linked-camera");
    JSONObject receipt = new JSONObject(Files.readString(new File(folder, id + ".json").toPath()));
    byte[] clip = Files.readAllBytes(new File(folder, id + ".mp4").toPath());
    // The receipt stores the clip's SHA-256 as lowercase hex and its byte count, both checked
    // against the file next to it.
    assertEquals(sha256(clip), receipt.getString("sha256"));
    assertEquals(clip.length, receipt.getLong("bytes"));
    assertEquals("Stopped on phone", receipt.getString("stopReason"));
  }

  @Test public void connectDevicesMakesThePrivateWiFi() throws Exception {
    tap("Connect devices");
    waitFor(() -> screen().contains("Private camera Wi-Fi is ready."));
  }

  @Test public void tabletGetsTokenAfterThePhoneAllowsIt() throws Exception {
    readCode();
    // The code's key is sent as the bearer secret. The first request only asks, so the phone
    // answers 202 and shows the tablet's name.
    Answer asked = send("POST", "/v1/pair", code.get("key"), new JSONObject().put("clientId", clientId).put("name", "Court 2 iPad"));
    assertEquals(202, asked.status);
    assertTrue(screen().contains("Court 2 iPad requests connection"));
    tap("Allow iPad connection");
    Answer granted = send("POST", "/v1/pair", code.get("key"), new JSONObject().put("clientId", clientId));
    assertEquals(200, granted.status);
    // After the phone allows it, the same client id is granted a 64-character lowercase hex token.
    assertTrue(granted.json().getString("token").matches("[0-9a-f]{64}"));
    assertTrue(screen().contains("Tablet connected"));
  }

  @Test public void wrongPairingSecretIsRefused() throws Exception {
    readCode();
    String wrong = "0".repeat(64);
    Answer refused = send("POST", "/v1/pair", wrong, new JSONObject().put("clientId", clientId));
    assertEquals(403, refused.status);
    // A wrong secret gets 403, and the phone keeps its idle prompt instead of showing a connection
    // request.
    assertTrue(screen().contains("Record on this phone · tablet optional"));
  }

  @Test public void statusReportsTheReadyCamera() throws Exception {
    Answer status = send("GET", "/v1/status", pair(), null);
    assertEquals(200, status.status);
    JSONObject body = status.json();
    assertTrue(body.getBoolean("ready"));
    assertEquals(false, body.getBoolean("recording"));
  }

  @Test public void startAndStopCommandsAnswerRepeatsTheSame() throws Exception {
    String token = pair(), recording = UUID.randomUUID().toString();
    JSONObject start = new JSONObject().put("operationId", UUID.randomUUID().toString())
        .put("action", "start").put("recordingId", recording);
    Answer started = send("POST", "/v1/command", token, start);
    assertTrue(started.json().getBoolean("accepted"));
    // Resending the same body, with the same operationId, must return byte-identical text.
    assertEquals(started.text(), send("POST", "/v1/command", token, start).text());
    waitFor(() -> screen().contains("Recording · "));
    // Advances the phone's clock two seconds so the recording has some length before it stops.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The stop body copies the start body and keeps its recordingId, but gets a fresh operationId.
    JSONObject stop = new JSONObject(start.toString()).put("operationId", UUID.randomUUID().toString())
        .put("action", "stop");
    Answer stopped = send("POST", "/v1/command", token, stop);
    assertTrue(stopped.json().getBoolean("accepted"));
    assertEquals(stopped.text(), send("POST", "/v1/command", token, stop).text());
    waitFor(() -> screen().contains("Stopped from iPad"));
    JSONObject status = send("GET", "/v1/status", token, null).json();
    // The stopped recording is listed first in the status reply.
    assertEquals(recording, status.getJSONArray("recordings").getJSONObject(0).getString("id"));
  }

  @Test public void videoRouteReturnsTheClip() throws Exception {
    String id = record();
    Answer video = send("GET", "/v1/video/" + id, pair(), null);
    assertEquals(200, video.status);
    assertArrayEquals(Files.readAllBytes(new File(phone.getFilesDir(), "linked-camera/" + id + ".mp4").toPath()), video.body);
  }

  @Test public void pairingQrOpensAgainAfterTurningAndClosesForARequest() throws Exception {
    readCode();
    tap("Show pairing QR");
    Dialog first = ShadowDialog.getLatestDialog();
    Configuration turned = new Configuration(phone.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // The configuration change recreates the activity, so the QR dialog must be rebuilt on the new
    // one.
    controller.configurationChange(turned);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog again = ShadowDialog.getLatestDialog();
    assertTrue(again != first && again.isShowing() && !first.isShowing());
    // A pairing request with the right key is answered 202 and must close the QR dialog. That
    // happens after the tablet's request is handled, so the test waits for it.
    assertEquals(202, send("POST", "/v1/pair", code.get("key"), new JSONObject().put("clientId", clientId)).status);
    waitFor(() -> !again.isShowing());
  }

  /**
   * This test alone swaps MediaRecorder for RefusingRecorder.
   */
  @Test @Config(shadows = RefusingRecorder.class)
  public void recorderFailingWithoutAMessageIsShown() throws Exception {
    tap("Start recording");
    assertTrue(screen(), screen().contains("Could not start recording"));
    // The second tap checks the start button is still shown and enabled after the failure.
    tap("Start recording");
  }

  /** A device encoder that refuses to prepare and gives no message, as a busy one can. */
  @Implements(MediaRecorder.class)
  public static final class RefusingRecorder extends HostMediaRecorder {
    /**
     * The exception carries no message, so `getMessage()` returns null.
     */
    @Implementation @Override protected void prepare() { throw new IllegalStateException(); }
  }

  /** Records three seconds with the phone's own buttons and returns the saved clip's id. */
  private String record() throws Exception {
    tap("Start recording");
    waitFor(() -> screen().contains("Recording · "));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    tap("Stop recording");
    waitFor(() -> screen().contains("Stopped on phone"));
    // Receipts are the .json files, and exactly one must exist after a single recording. The id is
    // the file name without its extension.
    String[] clips = new File(phone.getFilesDir(), "linked-camera").list((dir, name) -> name.endsWith(".json"));
    assertEquals(1, clips.length);
    return clips[0].replace(".json", "");
  }

  /** Pairs the tablet as the user would and returns its session token. */
  private String pair() throws Exception {
    readCode();
    JSONObject request = new JSONObject().put("clientId", clientId);
    // The pairing request goes out twice with the same body: the first waits for the phone's
    // approval, and the second collects the token.
    assertEquals(202, send("POST", "/v1/pair", code.get("key"), request).status);
    tap("Allow iPad connection");
    return send("POST", "/v1/pair", code.get("key"), request).json().getString("token");
  }

  /** Copies the connection code on the phone and reads it on the tablet. */
  private void readCode() throws Exception {
    // The copy button is inside a folded section, so that section is opened first.
    tap("More connection options");
    tap("Copy connection code");
    String copied = phone.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    code = new HashMap<>();
    // Splits the query after '?' on '&', and each part at its first '='. For example, "port=4433"
    // gives key "port" and value "4433". Values stay percent-encoded.
    for (String part : copied.substring(copied.indexOf('?') + 1).split("&"))
      code.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
  }

  /** One HTTPS request from the tablet; the phone's main thread runs while it waits. */
  private Answer send(String method, String path, String bearer, JSONObject body) throws Exception {
    // `reply.get()` is called only after `isDone`, so the test thread keeps pumping the phone's
    // main looper instead of blocking.
    Future<byte[]> reply = tablet.submit(() -> {
      SSLContext tls = SSLContext.getInstance("TLS");
      // Only the pinning trust manager is given, and no key managers, so the tablet presents no
      // certificate of its own.
      tls.init(null, new TrustManager[] {new Pinned(code.get("pin"))}, null);
      byte[] content = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
      try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", Integer.parseInt(code.get("port")))) {
        // The ten-second read timeout bounds a reply that never arrives.
        socket.setSoTimeout(10_000);
        OutputStream out = socket.getOutputStream();
        // This is a bare HTTP/1.1 request. `readAllBytes` returns only when the phone closes the
        // connection, so the whole reply, headers included, comes back as one array.
        out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Bearer " + bearer
            + "\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
        return socket.getInputStream().readAllBytes();
      }
    });
    // `waitFor` allows about 600 × 20 ms ≈ 12 s, which is longer than the socket timeout.
    waitFor(reply::isDone);
    return new Answer(reply.get());
  }

  private void waitFor(BooleanSupplier done) throws InterruptedException {
    // Each round drains the main looper and then sleeps 20 ms, for at most 600 rounds.
    for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // The condition is checked once more after the loop, and on failure the phone's screen text is
    // shown.
    assertTrue(screen(), done.getAsBoolean());
  }

  private void tap(String label) {
    View button = find(phone.getWindow().getDecorView(), label);
    // The label becomes the failure message when the control is missing, hidden or disabled.
    assertTrue(label, button != null && button.isShown() && button.isEnabled());
    button.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static View find(View view, String label) {
    // `contentEquals` compares against any CharSequence, so styled text still matches. The search
    // is depth-first and returns the first match, with no visibility check here.
    if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), label);
        if (found != null) return found;
      }
    return null;
  }

  /** The texts on the phone's screen, including those in folded sections. */
  private String screen() {
    StringBuilder text = new StringBuilder();
    collect(phone.getWindow().getDecorView(), text);
    return text.toString();
  }

  private static void collect(View view, StringBuilder text) {
    // There is no visibility check, so text in hidden or folded views is collected too. Each entry
    // ends with a newline.
    if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
  }

  private static String sha256(byte[] bytes) {
    try {
      // `BigInteger(1, …)` reads the digest as positive, and `%064x` pads it with zeros to 64
      // lowercase hex digits, so a digest starting with a zero byte still keeps its full length.
      return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
  }

  /** The HTTP reply as the tablet reads it. */
  private static final class Answer {
    final int status;
    final byte[] body;

    Answer(byte[] raw) {
      // ISO-8859-1 maps every byte to one char, so string positions in `head` equal byte offsets
      // in `raw`.
      String head = new String(raw, StandardCharsets.ISO_8859_1);
      int end = head.indexOf("\r\n\r\n");
      // The status is the second space-separated token of the status line, so "HTTP/1.1 202 …"
      // gives 202.
      status = Integer.parseInt(head.split(" ")[1]);
      // The body starts after the blank line that ends the headers.
      body = Arrays.copyOfRange(raw, end + 4, raw.length);
    }

    String text() { return new String(body, StandardCharsets.UTF_8); }

    JSONObject json() throws Exception { return new JSONObject(text()); }
  }

  /** Trusts exactly the certificate whose SHA-256 the pairing code names; the name is not checked. */
  private static final class Pinned implements X509TrustManager {
    private final String fingerprint;

    Pinned(String fingerprint) { this.fingerprint = fingerprint; }

    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // Only the leaf certificate is hashed. The match is exact, so the pin must be the same
      // lowercase hex that `sha256` produces.
      if (!sha256(chain[0].getEncoded()).equals(fingerprint))
        throw new CertificateException("Not the paired camera");
    }

    /**
     * The tablet never accepts connections, so checking client certificates is not supported.
     */
    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { throw new UnsupportedOperationException(); }

    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
  }
}
