/*
 * Video uploads as a coach uses them on the Upload videos screen, against the team server
 * stand-in: choosing videos in the Files picker, preparing them (with the 1080p copy or as they
 * are), keeping the chosen video type, uploading on Wi-Fi, pausing and resuming from saved parts,
 * waiting without Wi-Fi, clearing preparation, and removing a queued video. The foreground
 * service runs as UploadHost starts it.
 */
package com.syverio.live;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.syverio.live.host.TeamServer;
import com.syverio.live.host.UploadHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Robolectric runs the activities, the content provider and the service on one main looper that
 * the test idles by hand, while the uploader's worker is an ExecutorService that runs apart from
 * that looper; results are therefore polled with await rather than read straight after a click.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  /**
   * The authority under which Videos is registered in signIn, and the host of every Uri built by
   * video.
   */
  private static final String AUTHORITY = "com.syverio.live.test.videos";
  /** The picked videos' bytes, which Videos and the content resolver serve. */
  private static final Map<Uri, byte[]> served = new ConcurrentHashMap<>();
  /**
   * One application for the test, passed to UploadHost, AccountClient and ImportedVideoUploader
   * alike.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Started fresh for each test in signIn and closed in stop.
   */
  private TeamServer server;
  /**
   * Set by open or by the sign-in test; click, find and text all read its decor view, so it must
   * be set before any of them is used.
   */
  private ImportedVideoActivity screen;

  /**
   * The served bytes are cleared and any uploader left from an earlier test is dropped before the
   * new server starts, so no leftover worker can touch this test's server; the coach is signed in
   * before any screen opens.
   */
  @Before public void signIn() throws Exception {
    served.clear(); forgetUploader();
    server = TeamServer.start();
    new AccountClient(app).request("/api/auth/sign-in", new JSONObject().put("email", "coach@example.com").put("password", "serve-receive-7"));
    Robolectric.setupContentProvider(Videos.class, AUTHORITY);
  }

  /**
   * The uploader is paused and stopped before the server closes, so its worker is no longer
   * running when the server goes away.
   */
  @After public void stop() throws Exception { forgetUploader(); server.close(); }

  @Test public void preparesBothVideosAndSavesThemOnWifi() throws Exception {
    // Tests that upload mark the device as on Wi-Fi; the cellular-only test leaves this out.
    UploadHost.wifi(app);
    Uri match = video("match.mov", 3_000_000), warmup = video("warmup.mp4", 1_500_000);
    // Gives the match video a 2560×1440 frame size and three frame bytes, and the warmup 1280×720
    // and one byte, so only the match is above 1080p.
    UploadHost.video(app, match, 2560, 1440, new byte[] {3, 1, 4});
    UploadHost.video(app, warmup, 1280, 720, new byte[] {9});
    open(); choose(match, warmup);
    click("Prepare selected videos"); runService(); await("Videos ready");
    // The larger video gets the smaller copy and the 720p video is kept as the original.
    assertTrue(text().contains("Smaller upload copy · original"));
    click("Upload / Resume videos"); runService(); await("Videos saved");
    // Three frames encoded at 1920×1080 (3,110,400 bytes each); the 720p video went as it was.
    assertEquals("3110400:3\n3110400:1\n3110400:4\n", new String(server.uploads.file("match.mp4"), US_ASCII));
    // The warmup arrives byte for byte as the provider served it.
    assertArrayEquals(served.get(warmup), server.uploads.file("warmup.mp4"));
    // With a limit of -1, split returns one more piece than there are matches, so 3 pieces means
    // the line appears once for each of the two videos.
    assertEquals(3, text().split("Saved for later analysis", -1).length);
  }

  @Test public void pausedUploadResumesFromTheSavedPart() throws Exception {
    UploadHost.wifi(app);
    // 11 << 20 is 11 MiB, which the event list below shows arriving in three parts.
    Uri film = video("scrimmage.mp4", 11 << 20);
    // With this option clicked before choosing, the stored file must match the served bytes
    // exactly, as the final assertion checks.
    open(); click("Smaller upload copy (1080p)"); choose(film);
    click("Prepare selected videos"); runService(); await("Videos ready");
    // stored opens once the server has the first part; paused lets the server reply only after
    // Pause has been tapped.
    CountDownLatch stored = new CountDownLatch(1), paused = new CountDownLatch(1);
    // The stand-in holds its reply to the first part until the coach has tapped Pause.
    server.uploads.afterPart = () -> {
      stored.countDown();
      // The 20-second limit keeps a failing test from hanging the server thread forever.
      try { paused.await(20, TimeUnit.SECONDS); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    };
    click("Upload / Resume videos"); runService();
    // Waits on the latch rather than on the screen, because the first part's reply is still held.
    await("the first part", () -> stored.getCount() == 0);
    // Pause is tapped while part 1's reply is held, and only then is the reply released.
    click("Pause uploads"); paused.countDown();
    await("Video work paused");
    click("Upload / Resume videos"); runService(); await("Videos saved");
    assertArrayEquals(served.get(film), server.uploads.file("scrimmage.mp4"));
    // The second start goes straight to part 2, so the part saved before the pause was not sent
    // again.
    assertEquals(List.of("start scrimmage.mp4", "part 1", "start scrimmage.mp4", "part 2", "part 3", "complete scrimmage.mp4"), server.uploads.events());
  }

  @Test public void cellularOnlyNetworkSendsNothingWithoutCellularData() throws Exception {
    // No UploadHost.wifi call here, so the only network is cellular.
    Uri film = video("serving.mp4", 200_000);
    open(); click("Smaller upload copy (1080p)"); choose(film);
    click("Prepare selected videos"); runService(); await("Videos ready");
    click("Upload / Resume videos"); runService();
    // The uploader's retry waits run on the device clock, which only the test moves.
    await("Waiting for connection", () -> { ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); return text().contains("Waiting for connection"); });
    // Not even a start reached the server while there was no usable connection.
    assertEquals(List.of(), server.uploads.events());
  }

  @Test public void removesAQueuedVideo() throws Exception {
    Uri film = video("timeouts.mp4", 100_000);
    open(); click("Smaller upload copy (1080p)"); choose(film);
    click("Prepare selected videos"); runService(); await("Videos ready");
    // Removing the only queued video must remove its name from the screen.
    click("Remove from queue");
    assertTrue(text().contains("Removed from the upload queue"));
    assertFalse(text().contains("timeouts.mp4"));
    // No prepared .source file may be left in the imported-videos folder.
    assertEquals(0, new File(app.getFilesDir(), "imported-videos").list((folder, name) -> name.endsWith(".source")).length);
  }

  @Test public void gameFilmKeepsItsTypeAndIsSavedWhenAnalysisStarts() throws Exception {
    UploadHost.wifi(app);
    Uri film = video("final.mp4", 100_000);
    open(); click("Smaller upload copy (1080p)");
    // The video type picker follows its label; its second entry is Game film.
    View label = find(screen.getWindow().getDecorView(), "Video type"); ViewGroup page = (ViewGroup) label.getParent();
    ((Spinner) page.getChildAt(page.indexOfChild(label) + 1)).setSelection(1); shadowOf(Looper.getMainLooper()).idle();
    choose(film);
    click("Prepare selected videos"); runService(); await("Videos ready");
    // The uploader's store holds the queued entry, whose kind must be "game".
    assertEquals("game", ImportedVideoUploader.get(app).store().load().getJSONObject(0).getString("kind"));
    // With the server reporting that analysis was dispatched, the screen must still show the video
    // as saved for later analysis.
    server.uploads.analysisDispatched = true;
    click("Upload / Resume videos"); runService(); await("Videos saved");
    assertTrue(text().contains("Saved for later analysis"));
  }

  @Test public void clearingBeforeTheServiceStartsLeavesUploadsFree() throws Exception {
    Uri film = video("drills.mp4", 100_000);
    open(); click("Smaller upload copy (1080p)"); choose(film);
    click("Prepare selected videos");
    // The uploader's thread is held, so the clear is still under way when Android starts the
    // service that the preparation asked for.
    Field worker = ImportedVideoUploader.class.getDeclaredField("worker"); worker.setAccessible(true);
    CountDownLatch held = new CountDownLatch(1);
    ((ExecutorService) worker.get(ImportedVideoUploader.get(app))).execute(() -> {
      try { held.await(20, TimeUnit.SECONDS); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    });
    // The service is run while the clear is still queued behind the held task, and only then is
    // the worker released.
    click("Clear all preparation"); runService(); held.countDown();
    await("Preparation cleared");
    // The click helper asserts the button is enabled, which is the check this test rests on.
    click("Upload / Resume videos");
  }

  @Test public void signInLineClearsOnceSignedIn() throws Exception {
    // Signing out first makes the screen open on its sign-in line.
    new AccountClient(app).request("/api/auth/sign-out", new JSONObject());
    ActivityController<ImportedVideoActivity> opened = Robolectric.buildActivity(ImportedVideoActivity.class, new Intent(app, ImportedVideoActivity.class).putExtra("teamId", "t-eagles")).setup();
    screen = opened.get(); await("Sign in from SideOut account first");
    new AccountClient(app).request("/api/auth/sign-in", new JSONObject().put("email", "coach@example.com").put("password", "serve-receive-7"));
    // Pause then resume lets the screen look at the sign-in state again; "Video type" shows once
    // the signed-in screen is built.
    opened.pause().resume(); await("Video type");
    assertFalse(text().contains("Sign in from SideOut account first"));
  }

  /** Serves size random bytes as a picked video called name. */
  private Uri video(String name, int size) {
    // A size-byte array filled from a Random seeded with the size, so the same size always gives
    // the same bytes.
    byte[] bytes = new byte[size];
    new Random(size).nextBytes(bytes);
    Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
    // Kept in served so that Videos can report the size and tests can compare what the server
    // stored.
    served.put(uri, bytes);
    // The content resolver opens the Uri as a fresh stream over the same bytes on every read.
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    return uri;
  }

  private void open() throws Exception {
    // The screen is always opened for the team t-eagles.
    screen = Robolectric.buildActivity(ImportedVideoActivity.class, new Intent(app, ImportedVideoActivity.class).putExtra("teamId", "t-eagles")).setup().get();
    // "Video type" appears only once the signed-in screen is built, so it marks the screen as
    // ready.
    await("Video type");
  }

  /** Picks the videos in the Files picker the screen opens. */
  private void choose(Uri... videos) {
    click("Choose from Files");
    // The Files button must have started an activity for result, whose intent is taken here.
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("video/*", picker.getType());
    // The first Uri starts the ClipData and the rest are added as items, so any number of videos
    // can be picked at once.
    ClipData picked = ClipData.newRawUri("Videos", videos[0]);
    for (int i = 1; i < videos.length; i++) picked.addItem(new ClipData.Item(videos[i]));
    Intent result = new Intent();
    result.setClipData(picked);
    // Delivers the pick to the screen as a RESULT_OK reply to the same intent.
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
  }

  private void click(String label) {
    // Only an exact text match counts here, and the view found is clicked itself rather than a
    // clickable parent.
    View view = find(screen.getWindow().getDecorView(), label);
    // On a miss the message carries the whole screen text.
    assertNotNull("No " + label + " on screen:\n" + text(), view);
    assertTrue(label + " is disabled", view.isEnabled());
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static View find(View view, String label) {
    // contentEquals compares the label with the CharSequence without converting it first; the
    // depth-first search returns the first match in tree order.
    if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * The text of every TextView on the screen, one per line in tree order.
   */
  private String text() { StringBuilder all = new StringBuilder(); collect(screen.getWindow().getDecorView(), all); return all.toString(); }

  private static void collect(View view, StringBuilder all) {
    if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
  }

  /** Runs the foreground service the app asked for, as Android would. */
  private void runService() throws Exception { assertNotNull(UploadHost.runStartedService(app)); }

  private void await(String shown) throws Exception { await(shown, () -> text().contains(shown)); }

  /** Up to 60 s of idling the main looper between short sleeps. */
  private void await(String what, BooleanSupplier done) throws Exception {
    // 1200 polls with 50 ms sleeps make about 60 seconds; the looper is idled before each check so
    // posted updates reach the views.
    for (int i = 0; i < 1200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(50);
    }
    // The failure message shows what the screen held when the wait gave up.
    fail("Waited in vain for " + what + "; the screen shows:\n" + text());
  }

  /**
   * ImportedVideoUploader is one per process and outlives a test's application: pause it, stop
   * its thread and drop it.
   */
  private static void forgetUploader() throws Exception {
    // Both fields are private, so reflection reaches the single instance and its worker.
    Field instance = ImportedVideoUploader.class.getDeclaredField("instance"), worker = ImportedVideoUploader.class.getDeclaredField("worker");
    instance.setAccessible(true); worker.setAccessible(true);
    ImportedVideoUploader old = (ImportedVideoUploader) instance.get(null);
    // Pausing first stops upload work, then shutdownNow interrupts whatever the worker is running.
    if (old != null) { old.pause(); ((ExecutorService) worker.get(old)).shutdownNow(); }
    // With the instance cleared, the next get builds a new uploader for the next test's
    // application.
    instance.set(null, null);
  }

  /** The picker's provider: a display name and size for each served video. */
  public static final class Videos extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Gives one row for a served Uri: the SIZE column gets the byte count as a long and every
     * other requested column gets the Uri's last path segment, the file name.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
      byte[] bytes = served.get(uri);
      // An unknown Uri gets no cursor.
      if (bytes == null) return null;
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) row[i] = OpenableColumns.SIZE.equals(columns[i]) ? (Object) (long) bytes.length : uri.getLastPathSegment();
      cursor.addRow(row);
      return cursor;
    }
    @Override public String getType(Uri uri) { return "video/mp4"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }
}
