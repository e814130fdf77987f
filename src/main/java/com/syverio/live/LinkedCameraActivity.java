/*
 * Turns the phone into a rear-camera recorder that a paired tablet can watch and control over a
 * local network link served by CameraLinkServer. The camera opens when the activity is in the
 * foreground and its TextureView is ready, and it runs a preview-only capture session. Starting a
 * recording rebuilds that session with a MediaRecorder surface, and stopping rebuilds it without
 * one. Pairing uses a secret that expires after a set time and is carried in a code or QR, a
 * pending request that the user approves on the phone, and a session token that authorizes the
 * other routes. A finished clip is renamed from its .partial.mp4 file, then a single-thread
 * executor writes a JSON receipt with its duration and SHA-256 before the clip joins the catalog.
 * Requests from the server thread are marshalled onto the main thread, so pairing, camera and
 * recording state only change there.
 */
package com.syverio.live;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syverio.live.core.CameraCommandLedger;
import com.syverio.live.core.CameraPairingCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The preview surface's listener callbacks drive opening and closing of the camera. The flags
 * starting, recording and finalizing form the recording state machine: starting while the
 * recording session configures, recording once the recorder has started, and finalizing while the
 * receipt is written.
 */
public final class LinkedCameraActivity extends NotificationActivity implements TextureView.SurfaceTextureListener {
    /**
     * Main-thread handler that runs the tick loop, camera and hotspot callbacks, and every result
     * posted back from the worker executors and the server thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * files serializes disk work, both the catalog scan and receipt writing, so they never
     * overlap. previews runs one JPEG encode at a time, working with the previewBusy flag.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor(),
            previews = Executors.newSingleThreadExecutor();
    private TextureView preview;
    private ScrollView cameraControls;
    private LinearLayout cameraLayout;
    private TextView status, wifi, pairing;
    private Button start, stop, revoke, approve;
    private CameraLinkServer server;
    private CameraDevice camera;
    private CameraCaptureSession capture;
    private MediaRecorder recorder;
    /**
     * Recording and preview size chosen in openCamera. It is null until then, and transformPreview
     * and capturePreview do nothing while it is null.
     */
    private Size size;
    /**
     * folder is the app-private directory for clips and receipts. partial is the .partial.mp4 file
     * the active recorder writes into.
     */
    private File folder, partial;
    private WifiManager.LocalOnlyHotspotReservation hotspot;
    private String hotspotSSID, hotspotPassphrase;
    /**
     * wantsPairQR asks update() to open the QR once the hotspot, a host address and the server are
     * all ready. qrIncludesWiFi remembers which QR variant is open so a configuration change can
     * reopen the same kind.
     */
    private boolean wantsPairQR, qrIncludesWiFi = true;
    private boolean recording, starting, finalizing, foreground, opening, hotspotStarting;
    private Dialog pairingQR;
    /**
     * approvedClient and pendingClient hold client IDs normalized by the ledger. sessionToken is
     * issued only on approval. activeID is the ID of the recording being started or recorded.
     * problem is the message shown under the status and returned as "message" in status replies.
     */
    private String pairSecret = CameraLinkServer.secret(), approvedClient, pendingClient, pendingName, sessionToken,
            activeID, problem = "";
    /**
     * pairExpires is an elapsedRealtime deadline in milliseconds. startedNanos is taken when the
     * recorder starts. firstSensorNanos is 0 until the first capture after recording begins. The
     * two generation counters are bumped to invalidate session configurations and preview encodes
     * that are still in flight.
     */
    private long pairExpires, startedNanos, firstSensorNanos, captureGeneration,
            previewGeometryGeneration;
    /**
     * Replaced in resetPairing, so command history never carries over from one pairing to the
     * next.
     */
    private CameraCommandLedger ledger = new CameraCommandLedger();
    /**
     * Sensor rotation in degrees. It feeds the preview transform, the frame copy and the recorder
     * orientation hint.
     */
    private int sensorOrientation;
    /**
     * Latest encoded preview frame, set only on the main thread after an encode is checked. It is
     * cleared whenever geometry changes or the camera closes, so no frame from an old layout is
     * served.
     */
    private volatile byte[] jpeg;
    /**
     * Time the frame was accepted. The preview route refuses frames older than 3 seconds.
     */
    private volatile long jpegAt;
    /**
     * True from scheduling an encode until its result is handled on the main thread, which keeps
     * at most one encode queued.
     */
    private boolean previewBusy;
    /**
     * Last size passed to layoutCamera, used to ignore repeat layout callbacks with the same size.
     */
    private int layoutWidth, layoutHeight;
    /**
     * Reapplies the preview transform when the preview's display rotates. This covers turns that
     * need not change the configuration, such as going straight from one landscape side to the
     * other.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {}
        @Override public void onDisplayRemoved(int displayId) {}
        @Override public void onDisplayChanged(int displayId) {
            Display current = preview.getDisplay();
            if (current != null && current.getDisplayId() == displayId) transformPreview();
        }
    };
    /**
     * Receipts of finalized clips. It is changed only on the main thread, and the video route
     * serves only IDs listed here.
     */
    private final ArrayList<JSONObject> catalog = new ArrayList<>();
    /**
     * Once a second, refreshes the status (including the recording clock) and tries to grab a
     * preview frame, then reposts itself until onDestroy removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { update(); capturePreview(); main.postDelayed(this, 1000); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the screen on so the display does not sleep and pause the activity, which would
        // stop a recording in onPause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Back press goes through leaveCamera so an active recording is confirmed and saved before
        // the activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { leaveCamera(); }
        });
        folder = new File(getFilesDir(), "linked-camera");
        // If the private clip folder cannot exist, the activity ends before building any UI.
        if (!folder.isDirectory() && !folder.mkdirs()) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0E1A13); setContentView(root); PreviewInsets.apply(root);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), 0, dp(12), 0);
        top.addView(SideoutUi.button(this, "Home", false, this::leaveCamera),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(SideoutUi.button(this, "Connect devices", false, this::connectTablet),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);
        cameraLayout = new LinearLayout(this); LinearLayout content = cameraLayout;
        content.setPadding(dp(8), 0, dp(8), dp(8)); content.setBackgroundColor(0xFF0E1A13);
        // The camera area takes all height left under the top bar, with weight 1 and height 0.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        preview = new TextureView(this); preview.setSurfaceTextureListener(this);
        content.addView(preview, new LinearLayout.LayoutParams(0, -1, 1));
        cameraControls = new ScrollView(this);
        cameraControls.setFillViewport(true);
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(12), 0, 0, 0);
        cameraControls.addView(column);
        content.addView(cameraControls, new LinearLayout.LayoutParams(dp(320), -1));
        // Passes the content size to layoutCamera. That method skips unchanged sizes, which stops
        // the layout-param changes it makes from looping back here.
        content.addOnLayoutChangeListener((view, left, topEdge, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                layoutCamera(right - left, bottom - topEdge));
        status = text(column, "Opening camera…", 15);
        // Acts only while a request is pending and the pairing window is open. It creates the
        // session token, which the client then collects by repeating its pair request.
        approve = add(column, "Allow iPad connection", () -> {
            if (pendingClient != null && SystemClock.elapsedRealtime() < pairExpires) {
                approvedClient = pendingClient; sessionToken = CameraLinkServer.secret();
                pendingClient = null; pendingName = null; update();
            }
        });
        LinearLayout actions = new LinearLayout(this); column.addView(actions);
        // The phone's own start uses a fresh random ID. Failures are shown as the problem text
        // instead of being thrown out of the click handler.
        start = add(actions, "Start recording", () -> { try { startRecording(UUID.randomUUID().toString()); }
            catch (Exception e) { problem = e.getMessage() != null ? e.getMessage() : "Could not start recording"; update(); } });
        stop = add(actions, "Stop recording", () -> stopRecording("Stopped on phone"));
        start.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        stop.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout connection = new LinearLayout(this);
        connection.setOrientation(LinearLayout.VERTICAL); column.addView(connection);
        text(connection,
                "Hold the phone vertically or sideways. Connect a tablet, scan in SideOut on iPad, tap Join, then allow the connection here.", 14);
        wifi = text(connection, "", 14);
        add(connection, "Connect a tablet", this::connectTablet);
        add(connection, "Share connection to iPad", this::shareConnection);
        // Given an empty action first because the toggle logic below needs a reference to this
        // button. The real listener replaces it.
        Button advancedToggle = add(connection, "More connection options", () -> {});
        LinearLayout advanced = new LinearLayout(this);
        advanced.setOrientation(LinearLayout.VERTICAL);
        advanced.setVisibility(View.GONE);
        connection.addView(advanced);
        advancedToggle.setOnClickListener(v -> {
            boolean show = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(show ? View.VISIBLE : View.GONE);
            advancedToggle.setText(show
                    ? "Hide connection options" : "More connection options");
        });
        pairing = text(advanced, "", 12);
        pairing.setTextIsSelectable(true);
        add(advanced, "Copy connection code", this::copyConnection);
        add(advanced, "Show pairing QR", this::showQR);
        add(advanced, "Older app / same Wi-Fi pairing", () -> showQR(false));
        // Ignored while a clip is starting, recording or finalizing, so pairing cannot be reset
        // under an active session.
        revoke = add(advanced, "Disconnect / new pairing code", () -> { if (!recording && !starting && !finalizing) resetPairing(); });
        add(connection, "Saved recordings", () -> {
            // Labels are built in catalog order, so the index the dialog reports maps straight
            // back to the same catalog entry.
            String[] labels = catalog.stream().map(j -> j.optString("id") + " · " + j.optDouble("durationSeconds") + "s").toArray(String[]::new);
            new AlertDialog.Builder(this).setTitle("Saved on this phone").setItems(labels, (dialog, index) -> {
                VideoView playback = new VideoView(this);
                // Plays the finalized id.mp4, never a partial file.
                playback.setVideoPath(new File(folder, catalog.get(index).optString("id") + ".mp4").getPath());
                playback.setMediaController(new MediaController(this));
                new AlertDialog.Builder(this).setView(playback)
                        .setPositiveButton("Close", (closing, which) -> playback.stopPlayback()).show();
                playback.start();
            }).setNegativeButton("Done", null).show();
        });
        text(connection, "Video stays on this phone. Record here on its own, or connect an iPad for camera controls. A lost connection keeps recording; leaving this screen stops and saves the clip. Live stat-linked replay is not available in this Android version.", 14);
        loadCatalog();
        // Builds the link server on a background thread. If the activity was destroyed by the time
        // the result arrives, the server is closed instead of kept. On success, resetPairing opens
        // a fresh pairing window.
        new Thread(() -> {
            try {
                CameraLinkServer s = new CameraLinkServer(this::route);
                main.post(() -> { if (isDestroyed()) s.close(); else { server = s; resetPairing(); } });
            } catch (Exception e) { main.post(() -> { problem = "Secure link unavailable: " + e.getMessage(); update(); }); }
        }, "SideOut camera identity").start();
        // Starts the once-a-second tick loop.
        main.post(tick);
    }

    /**
     * Chooses side-by-side when the area is wider than tall and at least 560 dp wide. At density
     * 2, 1200×700 px passes (dp(560) = 1120) and goes horizontal, while 1000×700 px stacks
     * vertically.
     */
    private void layoutCamera(int width, int height) {
        if (width <= 0 || height <= 0 || (width == layoutWidth && height == layoutHeight)) return;
        layoutWidth = width; layoutHeight = height;
        boolean horizontal = width > height && width >= dp(560);
        cameraLayout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        preview.setLayoutParams(horizontal
                ? new LinearLayout.LayoutParams(0, -1, 1)
                : new LinearLayout.LayoutParams(-1, 0, 1));
        // Side by side, the controls get min(320 dp, 44% of width): at density 2 and 1200 px that
        // is min(640, 528) = 528 px. Stacked, the weights 1 and 1.4 give the preview about 42% of
        // the height.
        cameraControls.setLayoutParams(horizontal
                ? new LinearLayout.LayoutParams(Math.min(dp(320), Math.round(width * 0.44f)), -1)
                : new LinearLayout.LayoutParams(-1, 0, 1.4f));
        // Posted so the transform is computed after the new layout params have given the preview
        // its new size.
        preview.post(this::transformPreview);
    }

    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears the cached size so layoutCamera reruns even when the posted size matches the old
        // one.
        layoutWidth = 0;
        layoutHeight = 0;
        cameraLayout.post(() -> layoutCamera(cameraLayout.getWidth(), cameraLayout.getHeight()));
        if (pairingQR != null) {
            // Dismisses the open QR and asks for the same variant again so the sheet lays out for
            // the new orientation.
            boolean includeWifi = qrIncludesWiFi; pairingQR.dismiss(); pairingQR = null; showQR(includeWifi);
        }
    }

    private void copyConnection() {
        // Asks for the Wi-Fi variant. A null code means there is no server or host, a tablet is
        // already paired, or the window has expired.
        String code = pairingCode(true);
        if (code == null) {
            Toast.makeText(this, "Tap Connect devices to prepare a connection first", Toast.LENGTH_LONG).show();
            return;
        }
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("SideOut connection", code));
        Toast.makeText(this, "Connection code copied", Toast.LENGTH_SHORT).show();
    }

    private void shareConnection() {
        // Refused during any recording state, because a new connection would mean resetting the
        // pairing.
        if (recording || starting || finalizing) {
            Toast.makeText(this, "Stop and save before sharing a new connection", Toast.LENGTH_LONG).show();
            return;
        }
        String code = pairingCode(true);
        if (code == null) {
            Toast.makeText(this, "Tap Connect devices to prepare a connection first", Toast.LENGTH_LONG).show();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, code);
        startActivity(Intent.createChooser(share, "Send this connection to your iPad"));
    }

    private void connectTablet() {
        // Set before the checks so that, once the hotspot and server are ready, update() opens the
        // QR automatically.
        wantsPairQR = true;
        // An already paired tablet blocks a second pairing. The request is dropped and the user is
        // pointed to Disconnect.
        if (approvedClient != null) {
            wantsPairQR = false;
            new AlertDialog.Builder(this).setTitle("Tablet connected")
                .setMessage("Use Reconnect on the same iPad. To pair another tablet, stop recording, then use Disconnect in More connection options.")
                .setPositiveButton("Done", null).show();
            return;
        }
        // With a hotspot already running, update() is enough: the wantsPairQR flag makes it open
        // the QR.
        if (hotspot == null) startHotspot(); else update();
    }

    /**
     * Converts dp to pixels with rounding. At density 2.625, dp(12) = round(31.5) = 32.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(0xFFFFFFFF); view.setPadding(0, 8, 0, 8); parent.addView(view); return view;
    }

    private Button add(LinearLayout parent, String value, Runnable action) {
        // Only the start and approve buttons get the emphasized style, chosen by comparing the
        // label text.
        Button button = SideoutUi.button(this, value, value.equals("Start recording")
                || value.equals("Allow iPad connection"), action);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(4), dp(4), dp(4)); parent.addView(button, layout); return button;
    }

    /**
     * Invalidates everything tied to the old secret. The open QR closes because it carries that
     * secret, clients and token are forgotten, and the new window lasts 600,000 ms, which is 10
     * minutes.
     */
    private void resetPairing() {
        if (pairingQR != null) pairingQR.dismiss();
        pairSecret = CameraLinkServer.secret();
        pairExpires = SystemClock.elapsedRealtime() + 600_000;
        approvedClient = pendingClient = pendingName = sessionToken = null;
        // A fresh ledger means operation IDs from the previous pairing are not known to the new
        // one.
        ledger = new CameraCommandLedger(); update();
    }

    private void startHotspot() {
        // hotspotStarting blocks a second request while the system callback is still pending.
        if (hotspot != null || hotspotStarting) return;
        if (recording || starting || finalizing) {
            wifi.setText("Stop and save the recording before creating a new private Wi-Fi link.");
            return;
        }
        // API 33 and later need NEARBY_WIFI_DEVICES for a local-only hotspot. Older releases need
        // fine location.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES
                : Manifest.permission.ACCESS_FINE_LOCATION;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // Request code 42 brings the result back to onRequestPermissionsResult, which calls
            // startHotspot again when access is granted.
            requestPermissions(Build.VERSION.SDK_INT >= 33
                    ? new String[]{permission}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 42);
            return;
        }
        hotspotStarting = true;
        wifi.setText("Creating private Wi-Fi…");
        try {
            WifiManager manager = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            manager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
            @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                hotspotStarting = false;
                // The activity may be gone by the time the hotspot starts, so the reservation is
                // released instead of leaked.
                if (isDestroyed()) { reservation.close(); return; }
                hotspot = reservation;
                // API 30 and later expose SoftApConfiguration. Older releases give the credentials
                // through WifiConfiguration.
                if (Build.VERSION.SDK_INT >= 30) {
                    hotspotSSID = reservation.getSoftApConfiguration().getSsid();
                    hotspotPassphrase = reservation.getSoftApConfiguration().getPassphrase();
                } else {
                    hotspotSSID = reservation.getWifiConfiguration().SSID;
                    hotspotPassphrase = reservation.getWifiConfiguration().preSharedKey;
                }
                wifi.setText("Private camera Wi-Fi is ready. Scan the QR in SideOut on the tablet and tap Join.");
                update();
            }
            @Override public void onStopped() {
                // Clears the credentials so later pairing codes no longer embed Wi-Fi details.
                hotspot = null; hotspotSSID = hotspotPassphrase = null; hotspotStarting = false;
                wantsPairQR = false;
                wifi.setText("Private Wi-Fi stopped. The original recording stays on this phone. Create the link again to reconnect.");
                update();
            }
            @Override public void onFailed(int reason) {
                hotspotStarting = false; wantsPairQR = false;
                // The raw failure reason code is shown as-is.
                wifi.setText("Could not create camera Wi-Fi (" + reason + "). Enable Wi-Fi and, on older Android, Location; turn off an existing phone hotspot and try again. This phone may not support local-only hotspots.");
            }
            }, main);
        } catch (Exception e) {
            hotspotStarting = false;
            wifi.setText("Private Wi-Fi unavailable: " + e.getMessage());
        }
    }

    private void showQR() { showQR(true); }

    /**
     * Returns null when there is no server, no usable host, a tablet is already paired, or the
     * window has expired. An IllegalArgumentException from CameraPairingCode also yields null.
     */
    private String pairingCode(boolean includeWiFi) {
        String host = hostAddress();
        if (server == null || host == null || approvedClient != null
                || SystemClock.elapsedRealtime() >= pairExpires) return null;
        // Wi-Fi details go in only when requested and when both the SSID and the passphrase are
        // known.
        boolean withWiFi = includeWiFi && hotspotSSID != null && hotspotPassphrase != null;
        try {
            return CameraPairingCode.create(host, server.port, server.fingerprint, pairSecret,
                    withWiFi ? hotspotSSID : null, withWiFi ? hotspotPassphrase : null);
        } catch (IllegalArgumentException e) { return null; }
    }

    private void showQR(boolean includeWiFi) {
        String code = pairingCode(includeWiFi);
        if (code == null) {
            Toast.makeText(this, "Tap Connect a tablet to prepare a new connection",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only one QR dialog can be open. The variant is recorded only when a new dialog is
        // actually built.
        if (pairingQR != null) return; qrIncludesWiFi = includeWiFi;
        boolean withWiFi = includeWiFi && hotspotSSID != null && hotspotPassphrase != null;
        try {
            // Encodes the code into a 700×700 module matrix and copies it pixel by pixel into a
            // black-and-white bitmap.
            int qrSize = 700;
            BitMatrix bits = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, qrSize, qrSize);
            Bitmap qr = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.RGB_565);
            for (int y = 0; y < qrSize; y++) for (int x = 0; x < qrSize; x++)
                qr.setPixel(x, y, bits.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            Dialog dialog = pairingQR = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout sheet = new LinearLayout(this);
            sheet.setOrientation(LinearLayout.VERTICAL);
            sheet.setBackgroundColor(0xFF0E1A13);
            dialog.setContentView(sheet);
            PreviewInsets.apply(sheet);
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(12), 0, dp(12), 0);
            TextView title = SideoutUi.text(this, "Scan to connect", 20, 0xFFF6F8F6);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            Button close = SideoutUi.button(this, "Close", false, dialog::dismiss);
            header.addView(close);
            sheet.addView(header);
            // In landscape the QR and the instructions sit side by side, with 3/5 of the width for
            // the QR. In portrait they stack with the same 3:2 split of height.
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(landscape
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            sheet.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
            PairingQrView qrView = new PairingQrView(this, qr);
            body.addView(qrView, landscape
                ? new LinearLayout.LayoutParams(0, -1, 3)
                : new LinearLayout.LayoutParams(-1, 0, 3));
            ScrollView scroll = new ScrollView(this);
            LinearLayout detail = new LinearLayout(this);
            detail.setOrientation(LinearLayout.VERTICAL);
            detail.setPadding(dp(12), 0, dp(16), dp(12));
            scroll.addView(detail);
            body.addView(scroll, landscape
                ? new LinearLayout.LayoutParams(0, -1, 2)
                : new LinearLayout.LayoutParams(-1, 0, 2));
            text(detail, withWiFi
                ? "On iPad in SideOut:\n1. Connect devices → Connect Android camera → Scan.\n2. Scan this whole QR, then tap Join.\n3. Close this QR and tap Allow on this phone."
                : "On the same Wi-Fi, open SideOut on iPad → Connect devices → Connect Android camera → Scan.",
                16);
            text(detail,
                    "Keep this screen open while scanning. Closing the QR returns to your camera.",
                    14);
            add(detail, "Share connection instead", () -> { dialog.dismiss(); shareConnection(); });
            text(detail, "On iPad, open Connect Android camera and paste the shared connection code. Tap Connect, then Join. Return here to allow the iPad.", 14);
            // When a hotspot exists but this QR leaves Wi-Fi out, the network name and password
            // appear as selectable text for joining by hand.
            if (hotspotSSID != null && !withWiFi) {
                TextView details = text(detail, "Network: " + hotspotSSID + "\nPassword: " + hotspotPassphrase, 14);
                details.setTextIsSelectable(true);
            }
            // The dismiss listener clears pairingQR when it still holds this dialog, which allows the
            // next showQR call to build a dialog.
            dialog.setOnDismissListener(value -> { if (pairingQR == dialog) pairingQR = null; }); dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Set after show(), once the dialog window exists, to make it fill the screen.
                window.setLayout(-1, -1);
            }
        } catch (Exception e) { problem = "Could not show pairing QR"; update(); }
    }

    /**
     * Picks the IPv4 site-local address the tablet should connect to, or returns null when none is
     * found.
     */
    private String hostAddress() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        LinkProperties links = manager.getLinkProperties(manager.getActiveNetwork());
        if (hotspot != null) {
            // Skip the station Wi-Fi interface so the hotspot's own address is chosen.
            NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // Holds the active network's interface name only when that network runs over Wi-Fi.
            // With the hotspot up, that is the client interface to avoid.
            String internet = links != null && caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    ? links.getInterfaceName() : null;
            // Takes the first up, non-loopback interface whose name contains wlan or starts with
            // ap or softap, other than the one skipped above. For example, if wlan0 is the active
            // client link, wlan1 or ap0 is used.
            try { for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (iface.isUp() && !iface.isLoopback() && !iface.getName().equals(internet)
                        && (iface.getName().contains("wlan") || iface.getName().startsWith("ap")
                            || iface.getName().startsWith("softap")))
                    for (InetAddress a : Collections.list(iface.getInetAddresses()))
                        if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
            } catch (Exception ignored) {} return null;
        }
        // Without a hotspot, the active network's own IPv4 site-local address is preferred. Any
        // up, non-loopback interface is the fallback.
        if (links != null) for (LinkAddress address : links.getLinkAddresses())
            if (address.getAddress() instanceof Inet4Address && address.getAddress().isSiteLocalAddress())
                return address.getAddress().getHostAddress();
        try { for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (iface.isUp() && !iface.isLoopback()) for (InetAddress a : Collections.list(iface.getInetAddresses()))
                if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress(); }
        catch (Exception ignored) {}
        return null;
    }

    /**
     * Recomputes the status text, button states and pairing text from the fields, and may open the
     * QR. It is called after nearly every state change and on every tick.
     */
    private void update() {
        if (status == null) return;
        // Minutes are not wrapped at 60: 125 s elapsed shows 02:05. The 30-minute recorder limit
        // keeps the value within two digits.
        String state = recording
            ? "Recording · " + String.format(Locale.getDefault(), "%02d:%02d",
                    (SystemClock.elapsedRealtimeNanos() - startedNanos) / 60_000_000_000L,
                    (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1_000_000_000 % 60)
            : starting ? "Starting…" : finalizing ? "Saving & verifying…"
            : camera != null && foreground ? "Camera ready" : "Camera unavailable / paused";
        // The second status line reports the pairing state, naming the pending requester when
        // there is one.
        show(status, state + "\n" + (approvedClient != null ? "Tablet connected" : pendingClient != null ? pendingName + " requests connection" : "Record on this phone · tablet optional") + (problem.isEmpty() ? "" : "\n" + problem));
        // Start needs an open camera in the foreground and no recording state at all.
        start.setEnabled(camera != null && foreground && !starting && !recording && !finalizing);
        stop.setEnabled(recording); revoke.setEnabled(!recording && !starting && !finalizing);
        approve.setVisibility(pendingClient != null ? View.VISIBLE : View.GONE);
        // A new request closes the QR so the approve button on the main screen is visible.
        if (pendingClient != null && pairingQR != null) pairingQR.dismiss();
        String host = hostAddress();
        // The pairing text follows a priority order: server not ready, paired, expired, no host,
        // then the live code.
        if (server == null) show(pairing, "Preparing secure connection…");
        else if (approvedClient != null) show(pairing, "Paired. Reconnect from the same iPad if Wi-Fi drops. Disconnect here to pair another device.");
        else if (SystemClock.elapsedRealtime() >= pairExpires) show(pairing, "Pairing code expired. Tap Disconnect / new pairing code.");
        else if (host == null) show(pairing, "Create private camera Wi-Fi, then show the pairing QR.");
        else show(pairing, pairingCode(true));
        // Opens the QR automatically only once per request, because the flag is cleared before the
        // call.
        if (wantsPairQR && hotspot != null && host != null && server != null) {
            wantsPairQR = false; showQR();
        }
    }

    /**
     * Sets text only when it changed. This avoids a relayout on every tick and keeps any selection
     * in the selectable pairing text.
     */
    private void show(TextView target, String text) { if (!text.contentEquals(target.getText())) target.setText(text); }

    @Override protected void onResume() {
        super.onResume(); foreground = true;
        ((DisplayManager) getSystemService(DISPLAY_SERVICE)).registerDisplayListener(displayListener, main);
        transformPreview();
        // Request code 41 marks the camera permission request.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 41); else openCamera();
    }
    /**
     * Code 42 is the hotspot permission. Any other result that is not a granted camera request,
     * including a camera denial, shows the settings hint.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request == 42) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startHotspot(); else wifi.setText("Allow nearby Wi-Fi access to create the private camera link."); }
        else if (request == 41 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openCamera(); else { problem = "Allow camera access in Android settings to record."; update(); }
    }
    /**
     * Leaving the foreground always stops and saves any recording and closes the camera. A
     * recording cannot continue in the background.
     */
    @Override protected void onPause() {
        ((DisplayManager) getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        foreground = false; stopRecording("App left foreground"); closeCamera(); super.onPause();
    }
    @Override protected void onDestroy() {
        // Stops the tick loop and closes the server and hotspot so nothing keeps serving or
        // broadcasting after the screen is gone.
        main.removeCallbacks(tick); if (server != null) server.close();
        if (hotspot != null) { hotspot.close(); hotspot = null; }
        // shutdown lets queued receipt or encode work finish but accepts no new tasks.
        files.shutdown(); previews.shutdown(); super.onDestroy();
    }
    /**
     * Grabs the current preview as a bitmap on the main thread and hands JPEG encoding to the
     * previews executor.
     */
    private void capturePreview() {
        if (!foreground || camera == null || size == null || !preview.isAvailable()
                || previewBusy || isDestroyed()) return;
        // Generation and rotation are captured now so the result can be dropped if either changes
        // while encoding.
        long generation = previewGeometryGeneration;
        // getRotation returns 0 to 3 quarter turns, and multiplying by 90 turns that into degrees.
        int orientation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        Bitmap snapshot;
        try {
            // An IllegalStateException during the copy also clears the current frame, so nothing
            // stale is served.
            snapshot = CameraPreviewFrame.copy(preview::getBitmap, size, sensorOrientation);
        } catch (IllegalStateException e) {
            jpeg = null;
            return;
        }
        if (snapshot == null) return;
        // Set only once a copy exists. It is cleared in the posted block, which runs whether
        // encoding succeeds or fails.
        previewBusy = true;
        previews.execute(() -> {
            byte[] frame = null;
            try { frame = CameraPreviewFrame.encode(snapshot, orientation); }
            finally {
                // The copy is recycled on the worker once encoding is done, because the main
                // thread no longer refers to it.
                snapshot.recycle();
                byte[] completed = frame;
                // Drop the frame if the geometry or rotation changed while encoding.
                main.post(() -> {
                    if (foreground && !isDestroyed()
                            && generation == previewGeometryGeneration
                            && orientation == getWindowManager().getDefaultDisplay().getRotation()
                                    * 90 && completed != null) {
                        jpeg = completed;
                        jpegAt = SystemClock.elapsedRealtime();
                    }
                    previewBusy = false;
                });
            }
        });
    }
    private void leaveCamera() {
        // Leaves without asking unless a clip is starting or recording. During finalizing, saving
        // continues on the files executor.
        if (!recording && !starting) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("Stop recording and leave?")
                .setMessage("Your video will be saved on this phone.")
                .setNegativeButton("Keep recording", null)
                .setPositiveButton("Stop & leave", (dialog, which) -> {
                    stopRecording("Left camera screen"); finish();
                }).show();
    }
    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
        // openCamera also checks the foreground state and permission, so this call is harmless
        // while paused.
        openCamera();
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
        transformPreview();
    }
    /**
     * Returning true lets the view release the texture after recording has been saved and the
     * camera closed.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        stopRecording("Camera surface unavailable"); closeCamera(); return true;
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    /**
     * Bumps the geometry generation and drops the current frame, so frames encoded under the old
     * layout are discarded.
     */
    private void transformPreview() {
        if (size == null || preview == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
        previewGeometryGeneration++;
        jpeg = null;
        int orientation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        preview.setTransform(CameraPreviewTransform.create(preview.getWidth(), preview.getHeight(),
                size.getWidth(), size.getHeight(), sensorOrientation, orientation));
    }

    /**
     * The lint warning is suppressed because the guard below checks the camera permission before
     * openCamera is called.
     */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        // opening stops a second open while the device callback is pending. camera != null means
        // the device is already open.
        if (!foreground || !preview.isAvailable() || camera != null || opening
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            String id = null; CameraCharacteristics info = null;
            // Uses the first back-facing camera in the list order.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(candidate);
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                        .equals(characteristics.get(CameraCharacteristics.LENS_FACING))) {
                    id = candidate; info = characteristics; break;
                }
            }
            if (id == null) throw new IOException("No rear camera found");
            StreamConfigurationMap configuration = info.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Chooses the largest recorder size within 1280×720 by pixel count. 1280×720 (921,600
            // px) beats 960×720 (691,200 px), and 1920×1080 is excluded.
            size = java.util.Arrays.stream(configuration.getOutputSizes(MediaRecorder.class))
                    .filter(item -> item.getWidth() <= 1280 && item.getHeight() <= 720)
                    .max(Comparator.comparingLong(item -> (long) item.getWidth() * item.getHeight()))
                    .orElseThrow(() -> new IOException("No supported recording size"));
            sensorOrientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Applied before the device opens because the size and sensor orientation are already
            // known.
            transformPreview();
            opening = true;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    opening = false;
                    // If the activity paused or the surface vanished while the device was opening,
                    // the device is closed instead of kept.
                    if (!foreground || !preview.isAvailable()) { device.close(); return; }
                    camera = device; previewSession();
                }
                @Override public void onDisconnected(CameraDevice device) {
                    // A disconnect saves any recording first, then releases the session and
                    // device. The reported device is closed directly, as it may not be stored yet.
                    device.close(); opening = false; stopRecording("Camera disconnected"); closeCamera();
                    problem = "Camera disconnected. Reopen the camera screen."; update();
                }
                @Override public void onError(CameraDevice device, int error) {
                    // The device reported here is closed directly, because it is not stored in
                    // camera until onOpened.
                    device.close(); opening = false; stopRecording("Camera error"); closeCamera();
                    problem = "Camera error " + error + ". Reopen the camera screen."; update();
                }
            }, main);
        } catch (Exception e) { opening = false; problem = "Camera unavailable: " + e.getMessage(); update(); }
    }
    /**
     * Bumps both generations so pending session configurations and preview encodes are thrown
     * away, then releases the session before the device.
     */
    private void closeCamera() {
        captureGeneration++;
        previewGeometryGeneration++;
        if (capture != null) { capture.close(); capture = null; }
        if (camera != null) { camera.close(); camera = null; }
        jpeg = null; update();
    }
    private void previewSession() {
        // Builds a preview-only session, and only when an open camera and a live surface exist.
        if (camera == null || !foreground || !preview.isAvailable()) return;
        configure(null, null);
    }

    /**
     * With encoder and forRecording null this builds the preview session. With both set it builds
     * the recording session and starts the recorder once configured.
     */
    private void configure(Surface encoder, String forRecording) {
        // Sessions from an older generation are discarded when they finish configuring.
        long generation = ++captureGeneration;
        try {
            // Closes the old session first, because a device runs one capture session at a time.
            if (capture != null) { capture.close(); capture = null; }
            SurfaceTexture texture = preview.getSurfaceTexture();
            // Sizes the preview buffer to the chosen size, so the preview has the same frame shape
            // as the recording.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface previewSurface = new Surface(texture);
            // Kept as a local so the callback can tell whether the camera was replaced in the
            // meantime.
            CameraDevice device = camera;
            List<Surface> targets = new ArrayList<>();
            // The preview surface always stays a target, so live view continues during recording.
            targets.add(previewSurface); if (encoder != null) targets.add(encoder);
            CaptureRequest.Builder builder = device.createCaptureRequest(
                    encoder == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
            for (Surface target : targets) builder.addTarget(target);
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession session) {
                    // Drops the session if a newer configure or failStart ran, the camera changed,
                    // the activity paused, or the recording it was built for was cancelled or
                    // replaced.
                    if (generation != captureGeneration || device != camera || !foreground
                            || (forRecording != null && !forRecording.equals(activeID))) {
                        session.close(); previewSurface.release(); return;
                    }
                    capture = session;
                    try {
                        session.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
                            @Override public void onCaptureStarted(CameraCaptureSession session,
                                    CaptureRequest request, long timestamp, long frame) {
                                // Records the timestamp of the first capture that starts after the
                                // recording flag is set. It stays 0 if no frame arrives.
                                if (recording && firstSensorNanos == 0) firstSensorNanos = timestamp;
                            }
                        }, main);
                        if (forRecording != null) {
                            // The recorder starts only after the session feeding its surface is
                            // configured, so it begins with frames flowing.
                            recorder.start();
                            startedNanos = SystemClock.elapsedRealtimeNanos();
                            // Only here does a start turn into recording. Until then stopRecording
                            // treats it as a cancel.
                            recording = true; starting = false; problem = "";
                        }
                        update();
                    } catch (Exception e) { failStart(e); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession session) {
                    session.close(); previewSurface.release();
                    // Failures of a stale configuration are ignored. Only the current one resets
                    // the state through failStart.
                    if (generation == captureGeneration) failStart(new IOException("Camera could not configure recording"));
                }
                // Releases the preview Surface made for this session once the session closes.
                @Override public void onClosed(CameraCaptureSession session) { previewSurface.release(); }
            }, main);
        } catch (Exception e) { failStart(e); }
    }

    private void startRecording(String raw) throws Exception {
        // Uses the ledger's normalized form of raw for the file names and activeID.
        String id = CameraCommandLedger.uuid(raw);
        if (!foreground || camera == null || starting || recording || finalizing)
            throw new IOException("Camera is not ready to start");
        // Refuses an ID that already has a final or partial file, so a saved clip is never
        // overwritten.
        if (new File(folder, id + ".mp4").exists() || new File(folder, id + ".partial.mp4").exists())
            throw new IOException("Recording identity already exists");
        // 256 × 1024 × 1024 bytes, which is 256 MiB of free space.
        if (folder.getUsableSpace() < 256L * 1024 * 1024)
            throw new IOException("At least 256 MB free storage is required");
        // State is set before the recorder is built. Any failure below goes through failStart,
        // which clears it again.
        activeID = id; partial = new File(folder, id + ".partial.mp4"); starting = true;
        firstSensorNanos = 0;
        try {
            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(partial.getAbsolutePath());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(size.getWidth(), size.getHeight());
            // 4,000,000 bit/s is about 30 MB per minute (4e6 / 8 × 60), so a full 30-minute clip
            // is roughly 900 MB.
            recorder.setVideoEncodingBitRate(4_000_000); recorder.setVideoFrameRate(30);
            int angle = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // The orientation hint is sensor minus display rotation, kept in 0 to 359. With a 90°
            // sensor, rotations 0°, 90° and 270° give 90, 0 and 180.
            recorder.setOrientationHint((sensorOrientation - angle + 360) % 360);
            // Keeps 128 MiB free and caps the file at 2,000,000,000 bytes. With 1 GiB free the
            // limit is 896 MiB, and the 256 MiB check above keeps it positive at start.
            recorder.setMaxFileSize(Math.min(folder.getUsableSpace() - 128L * 1024 * 1024, 2_000_000_000L));
            // 1,800,000 ms is 30 minutes.
            recorder.setMaxDuration(1_800_000);
            // Hitting either limit stops and saves the clip like a normal stop, with the reason
            // recorded in its receipt.
            recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                    stopRecording("Recording safety limit reached");
            });
            recorder.setOnErrorListener((mediaRecorder, what, extra) -> {
                problem = "Recorder error " + what; stopRecording("Recorder error");
            });
            recorder.prepare();
            // Rebuilds the session with the recorder's surface. recorder.start runs later, in
            // onConfigured.
            configure(recorder.getSurface(), id); update();
        } catch (Exception e) { failStart(e); throw e; }
    }

    /**
     * Bumps captureGeneration so a session still configuring is discarded. Then it clears the
     * start state and releases the recorder.
     */
    private void failStart(Exception exception) {
        captureGeneration++;
        starting = false; recording = false;
        if (recorder != null) { recorder.release(); recorder = null; }
        activeID = null; problem = "Could not start camera: " + exception.getMessage();
        update();
    }

    private void stopRecording(String reason) {
        // A stop during starting is a cancel. Clearing activeID makes the pending recording
        // session discard itself, and the preview session is rebuilt.
        if (starting && !recording) {
            activeID = null; starting = false;
            if (recorder != null) { recorder.release(); recorder = null; }
            previewSession(); update(); return;
        }
        // Takes copies of the ID, file and timestamps before the fields are cleared for the next
        // recording.
        if (!recording) return; String id = activeID; File stored = partial;
        long sensor = firstSensorNanos, started = startedNanos;
        // finalizing is set before stopping, so status replies and the UI show saving while the
        // receipt is written.
        recording = false; starting = false; activeID = null; finalizing = true;
        try {
            // Stops feeding frames before the recorder stops, so no frames go to its surface
            // during or after stop.
            if (capture != null) capture.stopRepeating();
            recorder.stop(); recorder.release(); recorder = null;
            File finalFile = new File(folder, id + ".mp4");
            // The clip is renamed from .partial.mp4 to .mp4 only after the recorder stopped. If
            // the rename fails, the partial file stays in place.
            if (!stored.renameTo(finalFile)) throw new IOException("Could not finalize original video");
            // Hashing and probing a large file run on the files executor, keeping the main thread
            // free.
            files.execute(() -> {
                try {
                    JSONObject receipt = receipt(finalFile, id).put("stopReason", reason)
                            .put("startElapsedRealtimeNanos", Long.toString(started))
                            .put("firstCaptureSensorNanos", Long.toString(sensor));
                    // AtomicFile writes to a separate file and renames it on finish, so a crash
                    // leaves no half-written receipt.
                    AtomicFile atomic = new AtomicFile(new File(folder, id + ".json"));
                    FileOutputStream output = atomic.startWrite();
                    try {
                        output.write(receipt.toString().getBytes(StandardCharsets.UTF_8));
                        atomic.finishWrite(output);
                    } catch (Exception error) { atomic.failWrite(output); throw error; }
                    main.post(() -> {
                        // The clip enters the catalog only after its receipt is stored, and only
                        // then can the video route serve it.
                        catalog.add(receipt); finalizing = false; problem = reason; update();
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        finalizing = false;
                        // The .mp4 stays in the folder without a catalog entry. A later
                        // loadCatalog tries to rebuild its receipt.
                        problem = "Video preserved, but verification failed: " + e.getMessage();
                        update();
                    });
                }
            });
        } catch (Exception e) {
            // On a failed stop or rename, the recorder is released and finalizing ends without a
            // catalog entry.
            if (recorder != null) { recorder.release(); recorder = null; }
            finalizing = false; problem = "Recording could not finalize. Partial file preserved: "
                    + e.getMessage();
        }
        // Every completed stop returns to a preview-only session.
        previewSession(); update();
    }

    /**
     * Builds a clip's receipt. The duration metadata is in milliseconds, so 12345 becomes 12.345
     * seconds, and zero or less is rejected as unplayable.
     */
    private JSONObject receipt(File file, String id) throws Exception {
        MediaMetadataRetriever info = new MediaMetadataRetriever();
        double duration;
        try { info.setDataSource(file.getAbsolutePath());
            duration = Double.parseDouble(info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            if (duration <= 0) throw new IOException("No playable duration");
        } finally { info.release(); }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Streams the file through SHA-256 in 64 KiB chunks, so memory use does not grow with clip
        // size.
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        // silent is always true, matching a recorder set up with a video source only.
        return new JSONObject().put("id", id).put("bytes", file.length())
                .put("sha256", CameraLinkServer.hex(digest.digest()))
                .put("durationSeconds", duration).put("silent", true);
    }

    /**
     * Rebuilds the catalog from finalized .mp4 files in name order. A stored receipt is used only
     * if its id, byte count, 64-hex-digit hash and positive duration all match the file.
     */
    private void loadCatalog() {
        files.execute(() -> {
            File[] items = folder.listFiles((dir, name) -> name.endsWith(".mp4") && !name.endsWith(".partial.mp4"));
            if (items == null) return;
            java.util.Arrays.sort(items, Comparator.comparing(File::getName));
            for (File item : items) {
                try {
                    String id = item.getName().replace(".mp4", "");
                    // Checks the file name against the ledger's ID format. A name that throws here
                    // is skipped by the outer catch.
                    CameraCommandLedger.uuid(id);
                    JSONObject parsed;
                    try {
                        parsed = new JSONObject(new String(
                                new AtomicFile(new File(folder, id + ".json")).readFully(),
                            StandardCharsets.UTF_8));
                        if (!parsed.optString("id").equals(id) || parsed.optLong("bytes") != item.length()
                                || !parsed.optString("sha256").matches("[0-9a-f]{64}")
                                || parsed.optDouble("durationSeconds") <= 0)
                            throw new IOException("Invalid saved receipt");
                    } catch (Exception ignored) {
                        // A missing or mismatched receipt is recomputed from the file but not
                        // written back. A file that cannot be probed is left out.
                        parsed = receipt(item, id);
                    }
                    JSONObject receipt = parsed;
                    // Each entry is added on the main thread, keeping catalog changes confined
                    // there.
                    main.post(() -> { catalog.add(receipt); update(); });
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Status reply for the client. ready is false in every busy state, and elapsedSeconds turns
     * nanoseconds into seconds, so 90,500,000,000 ns becomes 90.5.
     */
    private JSONObject state() throws org.json.JSONException {
        return new JSONObject().put("version", 1).put("cameraName", "Android · " + Build.MODEL)
                .put("ready", foreground && camera != null && !starting && !finalizing && !recording)
                .put("recording", recording).put("starting", starting).put("finalizing", finalizing)
                .put("recordingId", activeID == null ? JSONObject.NULL : activeID)
                .put("elapsedSeconds", recording ? (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1e9 : 0)
                .put("message", problem).put("recordings", new JSONArray(catalog));
    }

    /**
     * Dispatches link requests by method and path. Pairing is authorized by the pairing secret,
     * and every other route needs the session token.
     */
    private CameraLinkServer.Reply route(String method, String path, String auth, JSONObject body)
            throws Exception {
        // Requests arrive on the server thread; handle them on the main thread.
        FutureTask<CameraLinkServer.Reply> work = new FutureTask<>(() -> {
            try {
                // The pair route checks the bearer secret from the current code, not the session
                // token.
                if (method.equals("POST") && path.equals("/v1/pair")) {
                    if (!auth.equals("Bearer " + pairSecret)) return reply(403, "Invalid pairing code");
                    String client = CameraCommandLedger.uuid(body.optString("clientId"));
                    // A paired client repeating its request gets the session token back, which is
                    // how it collects the token after approval. Any other client gets 409.
                    if (approvedClient != null) {
                        if (!approvedClient.equals(client)) return reply(409, "Another iPad is paired");
                        return new CameraLinkServer.Reply(200, new JSONObject()
                                .put("version", 1).put("token", sessionToken));
                    }
                    if (SystemClock.elapsedRealtime() >= pairExpires || !foreground)
                        return reply(403, "Pairing expired or camera paused");
                    // Only one request can wait for approval. The same client may repeat its
                    // request.
                    if (pendingClient != null && !pendingClient.equals(client))
                        return reply(409, "A pairing request is awaiting approval");
                    pendingClient = client; pendingName = body.optString("name", "iPad");
                    // The display name is cut to 80 characters before it reaches the status text.
                    if (pendingName.length() > 80) pendingName = pendingName.substring(0, 80);
                    if (pairingQR != null) pairingQR.dismiss();
                    // 202 means the request is waiting for the user to approve it on the phone.
                    update(); return reply(202, "Approve this iPad on the Android phone");
                }
                if (sessionToken == null || !auth.equals("Bearer " + sessionToken))
                    return reply(403, "Pair the iPad first");
                if (method.equals("GET") && path.equals("/v1/status"))
                    return new CameraLinkServer.Reply(200, state());
                if (method.equals("GET") && path.equals("/v1/preview")) {
                    // Read once into a local so the checks and the reply use the same frame.
                    byte[] frame = jpeg;
                    if (!foreground || frame == null
                            || SystemClock.elapsedRealtime() - jpegAt > 3_000)
                        return reply(503, "Live view unavailable");
                    return new CameraLinkServer.Reply(frame);
                }
                if (method.equals("POST") && path.equals("/v1/command")) {
                    // The recording ID is normalized before use, so a start from the client uses
                    // the same form as the file names.
                    String operation = body.optString("operationId"),
                        action = body.optString("action"),
                        recording = CameraCommandLedger.uuid(body.optString("recordingId"));
                    // The ledger gets the operation ID, action and recording ID together with the
                    // work to run. Its JSON string becomes the reply body.
                    String json = ledger.execute(operation, action, recording, () -> {
                        try {
                            // Any action other than start is a stop, and a stop applies only to
                            // the recording that is active now.
                            if (action.equals("start")) startRecording(recording);
                            else if (recording.equals(activeID)) stopRecording("Stopped from iPad");
                            else return new JSONObject().put("accepted", false)
                                    .put("message", "Recording changed; refresh status before stopping").toString();
                            return new JSONObject().put("accepted", true).put("operationId", operation).toString();
                        } catch (Exception e) {
                            return new JSONObject().put("accepted", false).put("message", e.getMessage()).toString();
                        }
                    });
                    return new CameraLinkServer.Reply(200, new JSONObject(json));
                }
                if (method.equals("GET") && path.startsWith("/v1/video/")) {
                    // Normalizes the ID from the path. Only catalogued IDs are served, so partial
                    // or unverified clips are never sent.
                    String id = CameraCommandLedger.uuid(path.substring("/v1/video/".length()));
                    for (JSONObject item : catalog)
                        if (item.optString("id").equals(id))
                            return new CameraLinkServer.Reply(new File(folder, id + ".mp4"));
                    return reply(404, "Recording is not finalized");
                }
                return reply(404, "Unsupported camera route");
            } catch (Exception e) {
                // Any exception, including an invalid ID, becomes a 409 with its message.
                return reply(409, e.getMessage() == null ? "Camera request failed" : e.getMessage());
            }
        });
        // Runs the request on the main thread and waits up to 6 seconds. On timeout, cancel(false)
        // keeps a task that has not started from running, without interrupting one already
        // running.
        main.post(work);
        try {
            return work.get(6, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            work.cancel(false); throw e;
        }
    }

    /**
     * Builds an error or info reply whose JSON body holds only a message field.
     */
    private CameraLinkServer.Reply reply(int status, String message) throws org.json.JSONException {
        return new CameraLinkServer.Reply(status, new JSONObject().put("message", message));
    }
}
