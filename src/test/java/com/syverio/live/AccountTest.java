/*
 * Robolectric tests that drive the real screens against a TeamServer started fresh for each test.
 * They cover the account flow end to end: signing in, switching team, filling the lineup from the
 * roster, sharing saved stats, the unread inbox and signing out. Most tests sign in through
 * AccountScreens.signIn, which stores the session, and then build MainActivity, which is expected
 * to pick that session up. They move between screens with tap, follow and waitUntil, because the
 * app's network work runs in the background and finishes only while the main looper is being run.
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.syverio.live.core.VideoUploadParts;
import com.syverio.live.host.TeamServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private TeamServer server;

  @Before public void start() throws Exception { server = TeamServer.start(); }
  @After public void stop() { server.close(); }

  /**
   * The tap on "Home" finishes the account screen. Pausing and resuming home is what makes it show
   * the signed-in team. The second MainActivity proves the switched team outlives the first
   * activity.
   */
  @Test public void signInShowsTheTeamAndKeepsTheSwitch() throws Exception {
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    tap(home.get(), "Sign in");
    AccountActivity account = follow(home.get(), AccountActivity.class);
    // Typing waits until the "Checking your account…" text is gone, so the fields are filled only
    // after the startup session check has finished.
    waitUntil("the session check", () -> find(account.getWindow().getDecorView(), "Checking your account…") == null);
    type(account, "Email", "coach@example.com"); type(account, "Password", "serve-receive-7");
    tap(account, "Sign in");
    waitFor(account, "Signed in as coach@example.com");
    tap(account, "Home");
    assertTrue(account.isFinishing());
    home.pause().resume();
    waitFor(home.get(), "Eagles 16U · Switch team");
    tap(home.get(), "Eagles 16U · Switch team");
    // Item 1 is the second entry in the switch-team list, which is Falcons 14U.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    waitFor(home.get(), "Falcons 14U · Switch team");
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(again, "Falcons 14U · Switch team");
  }

  @Test public void teamRosterFillsTheLineup() throws Exception {
    signIn(app, "coach@example.com", "serve-receive-7");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    EditText lineup = rosterDialog(home);
    // Six "number name" lines, each ending in a newline, in the order the server's roster gives
    // them.
    assertEquals("7 Avery Lee\n3 Blake Kim\n11 Casey Ortiz\n5 Devon Hall\n9 Emery Fox\n14 Finley Park\n", lineup.getText().toString());
  }

  @Test public void savedStatsReachTheTeamButNotFromAParent() throws Exception {
    signIn(app, "coach@example.com", "serve-receive-7");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    rosterDialog(home);
    // The positive button accepts the roster-filled lineup, so the game has players whose stats
    // can be shared.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    tap(home, "Home"); tap(home, "Review & Stats"); tap(home, "Game 1");
    share(home);
    // server.reports records each report the server accepted, so a size of 1 means exactly one
    // share arrived.
    waitUntil("the report", () -> server.reports.size() == 1);
    JSONObject report = server.reports.get(0);
    assertEquals("t-eagles", report.getString("teamId")); assertEquals("coach@example.com", report.getString("sharedBy"));
    // Six players, the same as the six roster lines accepted above.
    assertEquals(6, report.getJSONObject("snapshot").getJSONArray("players").length());
    waitUntil("the result", () -> "Saved stats are available in your team’s reports.".equals(message()));
    // Signing in as the parent replaces the stored session, so the same share is now sent with
    // parent access.
    signIn(app, "parent@example.com", "family-first-3");
    share(home);
    waitUntil("the refusal", () -> "Could not share stats: Coaching access is required.".equals(message()));
    // The refused share must not add a report; the count stays at the one from the coach.
    assertEquals(1, server.reports.size());
  }

  @Test public void inboxCountsUnreadAndHidesWhenSignedOut() throws Exception {
    // Notifications can only be posted with this permission, and the test counts them below.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    signIn(app, "coach@example.com", "serve-receive-7");
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    waitFor(home.get(), "Inbox · 2 unread");
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Two Android notifications, one for each of the two unread messages.
    waitUntil("two Android notifications", () -> shadowOf(manager).getAllNotifications().size() == 2);
    tap(home.get(), "Inbox · 2 unread");
    Intent inbox = shadowOf(home.get()).getNextStartedActivity();
    assertEquals("messages", inbox.getStringExtra("section")); assertEquals("t-eagles", inbox.getStringExtra("teamId"));
    // A long press on the inbox button opens this app's notification settings instead of the
    // inbox.
    find(home.get().getWindow().getDecorView(), "Inbox · 2 unread").performLongClick();
    Intent settings = shadowOf(home.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    waitFor(home.get(), "Account"); tap(home.get(), "Account");
    AccountActivity account = follow(home.get(), AccountActivity.class);
    waitFor(account, "Sign out");
    tap(account, "Sign out");
    waitFor(account, "Sign in with your SideOut coach, parent or athlete account.");
    account.finish(); home.pause().resume();
    // After sign-out, no button whose text starts with "Inbox" may remain on the home screen.
    waitUntil("the hidden inbox", () -> first(home.get().getWindow().getDecorView(), Button.class, b -> b.getText().toString().startsWith("Inbox")) == null);
    waitFor(home.get(), "Sign in");
  }

  @Test public void wrongPasswordIsShown() throws Exception {
    AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
    waitUntil("the session check", () -> find(account.getWindow().getDecorView(), "Checking your account…") == null);
    type(account, "Email", "coach@example.com"); type(account, "Password", "serve-receive-8");
    tap(account, "Sign in");
    waitFor(account, "Email or password is incorrect.");
    // A failed sign-in must leave no session: the stored cookie is still the empty string.
    assertEquals("", new AccountClient(app).cookie());
  }

  /**
   * With no session, the request throws HttpFailure, which carries the server's status (401) and
   * its message.
   */
  @Test public void refusalCarriesTheServersStatusAndMessage() throws Exception {
    try { new AccountClient(app).request("/api/teams", null); fail("a signed-out request was answered"); }
    catch (VideoUploadParts.HttpFailure refused) { assertEquals(401, refused.status); assertEquals("Sign in to continue.", refused.getMessage()); }
  }

  /** Creates a game and opens its lineup dialog filled from the team roster. */
  private static EditText rosterDialog(MainActivity home) throws Exception {
    waitFor(home, "Eagles 16U · Switch team");
    tap(home, "Create New Game");
    // Confirms the new-game dialog with its default values.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(home, "Set up on-court lineup");
    tap(home, "Set up on-court lineup");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The neutral button asks for the team roster; the text arrives later, so the next steps wait
    // until the field is not empty.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    EditText lineup = first(dialog.getWindow().getDecorView(), EditText.class, field -> true);
    waitUntil("the roster", () -> lineup.getText().length() > 0);
    return lineup;
  }

  private static void share(MainActivity home) {
    tap(home, "Share saved stats to team");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /**
   * Returns "" when no dialog is open, so waitUntil's comparison is simply false until a dialog
   * appears.
   */
  private static String message() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
  }

  /**
   * Fields are found by their hint text, because the account form has no labels to search for.
   */
  private static void type(AccountActivity account, String hint, String text) {
    first(account.getWindow().getDecorView(), EditText.class, field -> hint.contentEquals(field.getHint())).setText(text);
  }
}
