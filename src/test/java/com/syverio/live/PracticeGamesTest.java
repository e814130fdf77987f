/*
 * Drives MainActivity through Practice, then Games, with the PracticeUi helpers, scoring two games
 * by touch and reading the visible text after each step. The serving test draws serves on the
 * ServingTargetCourt, undoes a result, moves the target with a long press and saves. It then
 * recreates the activity, so the restored screen and PracticeRepository's stored landing must both
 * come from what was saved. The wash test checks that a split pair of rallies scores nothing and
 * that the game locks once a group reaches its target.
 */
package com.syverio.live;

import static com.syverio.live.PracticeUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syverio.live.core.ServeTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Practice games scored from the Games library, as a coach runs them. */
@RunWith(RobolectricTestRunner.class)
public class PracticeGamesTest {
  @Test public void servingSessionIsScoredOnTheCourtAndKeptAfterARestart() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    View root = root(controller.get());
    click(root, "Practice"); click(root, "Games"); click(root, "Serving target challenge");
    // The dialog's first field takes the session name and the second the roster, one athlete per
    // line.
    confirm("Friday serves", "Ana\nBo");
    // Fetching the root again idles the main looper, so the scoring screen opened by the dialog is
    // laid out before the drag; drag asserts a non-zero width.
    root = root(controller.get());
    // Ana serves from the line into zone 1, the default target; the serve passes to Bo.
    drag(views(root, ServingTargetCourt.class).get(0), .5, .9, .2, .25);
    // The landing in the target zone is worth 3 points, counted as one serve of ten, and the turn
    // then moves to the second athlete.
    assertTrue(shows(root, "Ana · 1/10 · 3 pts")); assertTrue(shows(root, "Scoring: Bo"));
    // A plain "In" result scores 1 point, against 3 for a serve that lands in the target.
    click(root, "In"); assertTrue(shows(root, "Bo · 1/10 · 1 pts"));
    // Undo removes only the second athlete's last result; the first athlete's line keeps its 3
    // points.
    click(root, "Undo last result"); assertTrue(shows(root, "Bo · 0/10 · 0 pts"));
    // A one-second still press at (.5, .2) retargets the court to zone 6 instead of recording a
    // serve.
    hold(views(root, ServingTargetCourt.class).get(0), .5, .2);
    assertTrue(shows(root, "Target: Zone 6"));
    click(root, "Finish & save");

    // After recreate the activity is rebuilt, so every line checked below must come from the saved
    // session.
    controller.recreate(); root = root(controller.get());
    assertTrue(shows(root, "Ana · 1/10 · 3 pts")); assertTrue(shows(root, "Bo · 0/10 · 0 pts"));
    assertTrue(shows(root, "Target: Zone 6")); assertTrue(shows(root, "Reopen to correct"));
    // A finished session leaves its court disabled until it is reopened.
    assertFalse(views(root, ServingTargetCourt.class).get(0).isEnabled());
    // The first rep keeps zone 1, the target at the time of the serve, even though the session's
    // target later became zone 6.
    ServeTarget.Landing landing = new PracticeRepository(controller.get().getFilesDir()).load().get(0).reps.get(0).serveLanding;
    assertEquals(.2, landing.x, .01); assertEquals(.25, landing.y, .01); assertEquals(1, landing.targetZone);
  }

  @Test public void washGameScoresToItsTarget() {
    View root = root(Robolectric.buildActivity(MainActivity.class).setup().get());
    click(root, "Practice"); click(root, "Games"); click(root, "Two-ball wash · 6v6");
    // No values are typed, so the dialog's defaults are accepted as they are.
    confirm();
    // A point needs both balls of a pair; a split pair washes.
    click(root, "Group A wins rally"); click(root, "Group B wins rally");
    assertTrue(shows(root, "Group A  0 : 0  Group B"));
    // Twenty straight rallies make ten won pairs, which gives 10 points and reaches the target.
    for (int i = 0; i < 20; i++) click(root, "Group A wins rally");
    assertTrue(shows(root, "Group A  10 : 0  Group B")); assertTrue(shows(root, "Target reached"));
    // The rally button is disabled once the target is reached, so a further click through the
    // helper would fail.
    assertFalse(find(root, "Group A wins rally").isEnabled());
  }
}
