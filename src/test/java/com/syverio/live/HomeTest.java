/*
 * Drives MainActivity through Robolectric the way a user would: each step finds a shown text view
 * by its exact text, or a view whose content description begins with the label, and taps it. The
 * assertions then read the visible texts. `views` flattens the window's view tree, and `texts`,
 * `find` and `click` filter that list. `dialog` fetches the latest AlertDialog and `idle` drains
 * the main looper. `click` idles after every tap, so posted UI work finishes before the next
 * lookup. Building a second MainActivity inside one test shows what survived a restart: the chosen
 * destination and the saved games.
 */
package com.syverio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home, live scoring, match tracking and review, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  @Test public void homeShowsGameDayAndSwitchesDestinations() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(texts(home).contains("Game Day"));
    assertTrue(texts(home).contains("Create New Game"));
    click(home, "Practice"); assertTrue(texts(home).contains("Practice tools"));
    click(home, "Review & Stats"); assertTrue(texts(home).contains("On this device"));
    click(home, "Team"); assertTrue(texts(home).contains("Roster & athlete profiles"));
    // The destination is kept for the next start.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(texts(again).contains("Invitations & members"));
    // Switching back to Live Game brings the Game Day home text back, so the remembered
    // destination does not lock the screen.
    click(again, "Live Game"); assertTrue(texts(again).contains("Game Day"));
  }

  @Test public void scoresAGameAndFindsItSavedAfterARestart() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    newGame(home, "Hawks");
    // The first-serve control is a toggle: tapping the label that reads Opponent turns it into Us.
    click(home, "First serve: Opponent"); assertTrue(texts(home).contains("First serve: Us"));
    // Score buttons carry the current score in their label, so after one tap "US   0   +" becomes
    // "US   1   +". Every later lookup must use the updated number.
    click(home, "US   0   +"); click(home, "OPP   0   +");
    assertTrue(texts(home).contains("OPP   1   +"));
    // Undo removes only the latest action, the opponent's point, and leaves our 1 in place.
    click(home, "Undo last action"); assertTrue(texts(home).contains("OPP   0   +"));
    // US already has 1, so the loop taps the labels 1 through 24, which is 24 taps. That takes the
    // set to 25–0.
    for (int point = 1; point < 25; point++) click(home, "US   " + point + "   +");
    assertTrue(texts(home).contains("Set complete · We won"));
    // Once the set is complete the score button is disabled. `click` would fail on it, so `find`
    // is used to read its state.
    assertFalse(find(home, "US   25   +").isEnabled());
    click(home, "New set"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    // Set 1 began with our serve; the test expects set 2 to open on rotation 1 with the opponent
    // serving.
    assertTrue(texts(home).contains("Set 2 · Rotation 1 · Opponent serve"));
    click(home, "OPP   0   +");
    MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(texts(restarted).contains("Hawks · 0–1"));
    click(restarted, "Continue Game");
    assertTrue(texts(restarted).contains("Set 2 · Rotation 1 · Opponent serve"));
  }

  @Test public void tracksContactsAndReadsThemOnStatsAndRallies() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    newGame(home, "Tigers");
    // A lineup must exist before any court player can be selected for a contact.
    lineup(home);
    record(home, "Select #7", 3, 1);   // Attack · Kill
    record(home, "Select #7", 1, 1);   // Pass · 2 · Playable
    assertTrue(texts(home).contains("#7 · hit · kill"));
    // Scoring the point closes the rally, which is why Rallies later lists it as "Our point".
    click(home, "US   0   +");
    click(home, "Stats");
    // The texts are joined with newlines so each check is a substring search and also matches
    // inside longer labels.
    String stats = String.join("\n", texts(home));
    assertTrue(stats.contains("Kills: 1"));
    // One attack, one kill and no errors give (1 − 0) / 1 = 1.000. The single pass rated 2 gives
    // an average of 2.00.
    assertTrue(stats.contains("Hitting efficiency: 1.000"));
    assertTrue(stats.contains("Pass average: 2.00"));
    click(home, "Rallies");
    List<String> rallies = texts(home);
    assertTrue(rallies.contains("Rally 1 · Set 1 · R1 · Our point"));
    assertTrue(rallies.contains("#7 · hit · Kill"));
    assertTrue(rallies.contains("#7 · pass · Play continues · 2"));
  }

  @Test public void reviewShowsTheSetsOfASavedGame() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    newGame(home, "Owls");
    click(home, "US   0   +");
    click(home, "New set"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    click(home, "OPP   0   +");
    // Leaves the live game, opens Review & Stats, and opens the saved game by tapping its name.
    click(home, "Home"); click(home, "Review & Stats"); click(home, "Owls");
    List<String> review = texts(home);
    assertTrue(review.contains("Set 1     US 1 — 0 OPP"));
    assertTrue(review.contains("Set 2     US 0 — 1 OPP"));
    // A game created while signed out has no team, so sharing stays off.
    assertFalse(find(home, "Share saved stats to team").isEnabled());
  }

  /**
   * Before the activity starts, the test writes a saved-games file whose version field is 2. The
   * app must block game creation and leave the file as it was.
   */
  @Test public void unreadableSavedGamesAreKeptAndScoringIsDisabled() throws Exception {
    File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "games-v1.json");
    Files.write(saved.toPath(), "{\"version\":2,\"games\":[]}".getBytes(StandardCharsets.UTF_8));
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertFalse(find(home, "Create New Game").isEnabled());
    assertTrue(texts(home).contains("Saved games need storage recovery. Your original files have been preserved."));
    // With storage blocked, choosing local storage must not open any dialog.
    click(home, "Keep Stats on This Device");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // The file is compared byte for byte, which proves the app did not rewrite it.
    assertEquals("{\"version\":2,\"games\":[]}", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
  }

  @Test public void lineupNeedsSixPlayersAndUniqueNumbers() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    newGame(home, "Foxes");
    click(home, "Set up on-court lineup");
    // The dialog's content view is the EditText itself, so the cast reaches the input field
    // directly.
    AlertDialog dialog = dialog(); EditText input = (EditText) shadowOf(dialog).getView();
    input.setText("7 Avery\n3 Blake"); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("Enter at least six players for the court.", String.valueOf(input.getError()));
    // Six entries share the number 7, so the count passes but the uniqueness rule fails.
    input.setText("7 Avery\n7 Blake\n11 Casey\n5 Devon\n9 Emery\n14 Finley"); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("Player IDs and jersey numbers must be unique.", String.valueOf(input.getError()));
    // A rejected entry keeps the dialog open, so the user can correct the list in place.
    assertTrue(dialog.isShowing());
  }

  static void newGame(MainActivity home, String name) {
    click(home, "Create New Game");
    AlertDialog dialog = dialog(); ((EditText) shadowOf(dialog).getView()).setText(name);
    // The idle after the positive button lets the new game screen appear before the caller looks
    // for its controls.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
  }

  static void lineup(MainActivity home) {
    click(home, "Set up on-court lineup");
    // Six distinct jersey numbers satisfy both rules checked in
    // lineupNeedsSixPlayersAndUniqueNumbers.
    AlertDialog dialog = dialog(); ((EditText) shadowOf(dialog).getView()).setText("7 Avery\n3 Blake\n11 Casey\n5 Devon\n9 Emery\n14 Finley");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
  }

  /** Taps a player on the court, then picks the action and the result by their places in the lists. */
  static void record(MainActivity home, String player, int action, int result) {
    // This is a prefix match on the content description, and only the first matching view in tree
    // order is tapped.
    for (View view : views(home.getWindow().getDecorView())) if (String.valueOf(view.getContentDescription()).startsWith(player)) { view.performClick(); break; }
    // Indices are zero-based list positions, and each choice opens the next list. Idling between
    // the two picks lets that next dialog appear.
    idle(); shadowOf(dialog()).clickOnItem(action); idle();
    shadowOf(dialog()).clickOnItem(result); idle();
  }

  /**
   * Fails the test at once if no dialog has been shown yet.
   */
  static AlertDialog dialog() { AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog(); assertNotNull(dialog); return dialog; }

  /**
   * Runs every task that is due on the main looper, so posted UI updates are visible before the
   * next lookup.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Builds a pre-order list: each parent comes before its children, and children follow index
   * order. This order is the "screen order" that `texts` promises.
   */
  static List<View> views(View root) {
    List<View> all = new ArrayList<>(); all.add(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
    return all;
  }

  /** The texts of every shown text view and button, in screen order. */
  static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    // Buttons are TextViews, so their labels are included. `isShown` drops any view that is hidden
    // itself or sits under a hidden ancestor.
    for (View view : views(activity.getWindow().getDecorView())) if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
    return texts;
  }

  static TextView find(Activity activity, String text) {
    // Returns the first exact match in tree order. On failure it lists every shown text to help
    // diagnose the test.
    for (View view : views(activity.getWindow().getDecorView())) if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
    throw new AssertionError("No \"" + text + "\" in " + texts(activity));
  }

  static void click(Activity activity, String text) {
    for (View view : views(activity.getWindow().getDecorView()))
      if (view.isShown() && (view instanceof TextView && ((TextView) view).getText().toString().equals(text) || String.valueOf(view.getContentDescription()).startsWith(text + ". "))) {
        // A disabled match fails the test with its label instead of being tapped.
        assertTrue(text + " is disabled", view.isEnabled()); view.performClick(); idle(); return;
      }
    throw new AssertionError("No \"" + text + "\" in " + texts(activity));
  }
}
