/*
 * Robolectric tests for the screens reached from home after signing in, or with no sign-in at all.
 * One checks that a workspace section loads signed in and that "keys" goes to the native playbook.
 * One checks that links outside the workspace leave the app. One checks that a parent can play an
 * athlete's clip. Two check that the demo scores, falls back to its saved copy when the server is
 * down, and rejects a response that lacks its flags. Each test gets its own TeamServer.
 */
package com.syverio.live;

import static com.syverio.live.AccountScreens.find;
import static com.syverio.live.AccountScreens.first;
import static com.syverio.live.AccountScreens.follow;
import static com.syverio.live.AccountScreens.signIn;
import static com.syverio.live.AccountScreens.tap;
import static com.syverio.live.AccountScreens.waitFor;
import static com.syverio.live.AccountScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.syverio.live.core.WorkspaceRoutes;
import com.syverio.live.host.TeamServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountWorkspaceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private TeamServer server;

  @Before public void start() throws Exception { server = TeamServer.start(); }
  /**
   * The server can be null because the demo test closes it itself. Clearing "sideout.origin" keeps
   * the value that test set from reaching later tests in the same JVM.
   */
  @After public void stop() { if (server != null) server.close(); System.clearProperty("sideout.origin"); }

  @Test public void sectionOpensSignedInAndKeysOpenThePlaybook() throws Exception {
    signIn(app, "coach@example.com", "serve-receive-7");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(home, "Eagles 16U · Switch team");
    tap(home, "Team"); tap(home, "Team messages");
    WorkspaceActivity messages = follow(home, WorkspaceActivity.class);
    // The section and team arrive as query parameters under /app/ on WorkspaceRoutes.ORIGIN.
    String url = WorkspaceRoutes.ORIGIN + "/app/?view=messages&teamId=t-eagles";
    assertEquals(url, shadowOf(web(messages)).getLastLoadedUrl());
    // The WebView's cookie store for that URL must hold the same session cookie that AccountClient
    // stored at sign-in.
    assertEquals(new AccountClient(app).cookie(), CookieManager.getInstance().getCookie(url));
    waitFor(messages, "Notifications · All teams");
    // Home is still alive, so it can be tapped again. Its "keys" section must open
    // CoachingKeysActivity, not another WorkspaceActivity.
    tap(home, "Playbook · Keys & Videos");
    CoachingKeysActivity keys = follow(home, CoachingKeysActivity.class);
    waitFor(keys, "1. Angle the platform to the target");
  }

  @Test public void untrustedLinkLeavesTheApp() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Built directly from an intent carrying the two extras that WorkspaceActivity.open would set.
    Intent intent = new Intent(app, WorkspaceActivity.class).putExtra("section", "film").putExtra("teamId", "t-eagles");
    WorkspaceActivity film = Robolectric.buildActivity(WorkspaceActivity.class, intent).setup().get();
    WebViewClient client = shadowOf(web(film)).getWebViewClient();
    // A workspace path is trusted: the client returns false, keeping the link in the WebView, and
    // starts nothing.
    assertFalse(client.shouldOverrideUrlLoading(web(film), link(WorkspaceRoutes.path("reports", "t-eagles"))));
    assertNull(shadowOf(film).getNextStartedActivity());
    // A host outside the workspace returns true and is handed off as an ACTION_VIEW intent with
    // the same URL.
    assertTrue(client.shouldOverrideUrlLoading(web(film), link("https://team-portal.example.evil.test/app/")));
    Intent outside = shadowOf(film).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://team-portal.example.evil.test/app/", outside.getDataString());
  }

  @Test public void parentSeesTheLinkedAthletesPlays() throws Exception {
    signIn(app, "parent@example.com", "family-first-3");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(home, "Family Review");
    tap(home, "Avery Lee");
    FamilyReviewActivity review = follow(home, FamilyReviewActivity.class);
    waitFor(review, "Eagles vs Hawks · Attack · Kill");
    tap(review, "Eagles vs Hawks · Attack · Kill");
    FamilyVideoActivity video = follow(review, FamilyVideoActivity.class);
    VideoView player = first(video.getWindow().getDecorView(), VideoView.class, view -> true);
    // The clip URL is set after a background load, so the test polls the player instead of reading
    // it once.
    waitUntil("the clip", () -> "https://media.team-portal.example/clips/avery-kill.mp4".equals(shadowOf(player).getVideoURIString()));
  }

  @Test public void demoScoresAndFallsBackToItsSavedCopy() throws Exception {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    tap(home, "Explore the demo");
    DemoActivity demo = follow(home, DemoActivity.class);
    waitFor(demo, "Sample match · Eagles vs Hawks");
    tap(demo, "Our point");
    waitFor(demo, "Demo: 1 — 0");
    // The server goes down; its closed port refuses at once.
    String origin = server.origin; server.close(); server = null; System.setProperty("sideout.origin", origin);
    // The first demo run left a saved copy. A fresh activity with no server must show the offline
    // notice and still show the sample match.
    DemoActivity offline = Robolectric.buildActivity(DemoActivity.class).setup().get();
    waitFor(offline, "Saved demo data · reconnect to stream sample film.");
    waitFor(offline, "Sample match · Eagles vs Hawks");
  }

  @Test public void demoWithoutItsFlagsShowsNoSample() throws Exception {
    // Removing "readOnly" from the server's demo data makes the app reject the whole response as
    // invalid.
    server.data.getJSONObject("demo").remove("readOnly");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    tap(home, "Explore the demo");
    DemoActivity demo = follow(home, DemoActivity.class);
    waitFor(demo, "Sample unavailable: Invalid demo response. Local practice and camera test tools remain available from Home.");
    assertNull(find(demo.getWindow().getDecorView(), "Sample match · Eagles vs Hawks"));
  }

  private static WebView web(WorkspaceActivity activity) { return first(activity.getWindow().getDecorView(), WebView.class, view -> true); }

  /**
   * Only getUrl matters to the client under test; the other members return fixed values for a
   * main-frame GET tapped by the user.
   */
  private static WebResourceRequest link(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
