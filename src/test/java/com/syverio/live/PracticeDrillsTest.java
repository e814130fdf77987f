/*
 * Walks MainActivity's Practice area with helpers statically imported from PracticeUi: the test
 * navigates by labels, enters athletes or results, and checks the summary texts. Two tests call
 * `controller.recreate()` to show that scores and undo survive recreation. After that they must
 * fetch the root view again. Custom chart and court views are located by nested class name and
 * tapped at positions given as fractions between 0 and 1.
 */
package com.syverio.live;

import static com.syverio.live.PracticeUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Drill scorekeepers, passers vs. servers, the drill library and Matrix, reached from Practice. */
@RunWith(RobolectricTestRunner.class)
public class PracticeDrillsTest {
  @Test public void drillScorekeepersScoreUndoAndKeepTheirScore() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    View root = root(controller.get());
    click(root, "Practice"); click(root, "Assessments");
    click(root, "Serving · Serving Assessment"); click(root, "Enter athletes"); confirm("Ana\nBo");
    // An ace counts 3 points: one serve, 3 points and a 3.00 average. After undo there are no
    // serves, so the average shows "—".
    click(root, "Ace"); assertTrue(shows(root, "✓ Ana · 1 serves · 3 pts · 3.00 avg"));
    click(root, "Undo last result"); assertTrue(shows(root, "Ana · 0 serves · 0 pts · — avg"));
    click(root, "‹ Games & Drills");

    click(root, "Hitting · Trash can"); click(root, "Enter athletes"); confirm("Cy");
    // One tap lands in the can and one near the left edge lands out, giving Can 1 and Out 1 worth
    // 3 points together. Undo then removes only the later, out ball.
    tap(chartOf(root), .78, .8); tap(chartOf(root), .02, .5);
    assertTrue(shows(root, "All attacks: Can 1 · In 0 · Out 1")); assertTrue(shows(root, "Cy · 2 attacks · 3 pts"));
    click(root, "Undo last result"); assertTrue(shows(root, "All attacks: Can 1 · In 0 · Out 0"));
    click(root, "‹ Games & Drills"); click(root, "Games");

    click(root, "Clock serve receive"); click(root, "Enter athletes"); confirm("Di");
    // A 2-rated pass counts and moves the next serve from 9 to 12 o'clock, and undo moves it back.
    click(root, "2"); assertTrue(shows(root, "Di · 1 passes · 2 pts · 2.00 avg · next from 12 o'clock"));
    click(root, "Undo last result"); assertTrue(shows(root, "Di · 0 passes · 0 pts · — avg · next from 9 o'clock"));
    click(root, "‹ Games & Drills");

    click(root, "Spikers vs. diggers"); click(root, "Diggers +1"); assertTrue(shows(root, "Spikers  0 : 1  Diggers"));
    click(root, "Undo last result"); assertTrue(shows(root, "Spikers  0 : 0  Diggers"));
    click(root, "‹ Games & Drills");

    // Ten points win the first stage of 10-10-15; undo reopens it.
    click(root, "10-10-15");
    // Ten Team A points give a 10–0 win in stage 1. Undo takes it back to 9–0, and the recreation
    // checks that the undone state was kept.
    for (int i = 0; i < 10; i++) click(root, "Team A +1");
    assertTrue(shows(root, "Stage 2 of 3 · first to 10 · stages won 1 : 0"));
    click(root, "Undo last result");
    controller.recreate(); root = root(controller.get());
    assertTrue(shows(root, "Stage 1 of 3")); assertTrue(shows(root, "Team A  9 : 0  Team B"));
  }

  /**
   * The chart is a nested class of SkillDrillScreen, so it is found by class-name suffix. The
   * first match wins.
   */
  private static View chartOf(View root) {
    for (View v : views(root)) if (v.getClass().getName().endsWith("SkillDrillScreen$Chart")) return v;
    throw new AssertionError("no chart");
  }

  @Test public void passersVsServersAveragesEachPasser() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    View root = root(controller.get());
    click(root, "Practice"); click(root, "Assessments"); click(root, "Passing · Passers vs. servers");
    click(root, "New session"); confirm("Ana\nBo");
    click(root, "3"); click(root, "2");
    // Ana's passes of 3 and 2 average (3 + 2) / 2 = 2.50 over 2 of her 10. Bo has none yet.
    assertTrue(shows(root, "✓ Ana · 2/10 · 2.50 avg")); assertTrue(shows(root, "Bo · 0/10 · — avg"));
    click(root, "Bo · 0/10"); click(root, "0");
    // After Bo's 0, the team has three passes averaging (3 + 2 + 0) / 3 ≈ 1.67. Undo removes the 0
    // and brings it back to 2.50.
    assertTrue(shows(root, "Passers · 3 passes · 1.67 avg"));
    click(root, "Undo last pass");
    controller.recreate(); root = root(controller.get());
    assertTrue(shows(root, "Ana · 2/10 · 2.50 avg")); assertTrue(shows(root, "Passers · 2 passes · 2.50 avg"));
  }

  @Test public void drillLibrarySearchesFiltersAndBuildsADraft() {
    View root = root(Robolectric.buildActivity(MainActivity.class).setup().get());
    click(root, "Practice"); click(root, "Drills");
    // Searching "serve" finds 3 activities and the Passing filter narrows that to 2. Clearing the
    // search keeps 2, so the category filter stays in force.
    views(root, EditText.class).get(0).setText("serve"); idle();
    assertTrue(shows(root, "3 matching activities"));
    click(root, "Passing"); assertTrue(shows(root, "2 matching activities"));
    views(root, EditText.class).get(0).setText(""); idle();
    assertTrue(shows(root, "2 matching activities"));

    click(root, "Clock Serve Receive");
    AlertDialog detail = dialog(); assertTrue(shows(root(detail), "Servers stand at 9, 12 and 3 o'clock"));
    // The source photo dialog must show exactly one image view that holds a drawable.
    click(root(detail), "Source photo"); assertEquals(1, views(root(dialog()), ImageView.class).stream().filter(v -> v.getDrawable() != null).count());
    detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    click(root, "Butterfly Passing"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();

    click(root, "My practice draft");
    assertTrue(shows(root(dialog()), "2. Butterfly Passing"));
    // Taps the second "Move up", which swaps the two draft entries.
    click(texts(root(dialog()), "Move up").get(1));
    assertTrue(shows(root(dialog()), "1. Butterfly Passing")); assertTrue(shows(root(dialog()), "2. Clock Serve Receive"));
    dialog().dismiss();

    // A catalogue drill with a scorekeeper opens it.
    click(root, "All"); click(root, "Trash Can"); click(root(dialog()), "Open drill shot chart");
    assertTrue(shows(root, "Hitters attack at a trash can"));
  }

  @Test public void matrixRecordsABallOnceTheCourtIsSet() {
    View root = root(Robolectric.buildActivity(MainActivity.class).setup().get());
    click(root, "Practice"); click(root, "Games"); click(root, "First-ball side-out · Matrix");
    click(root, "Set up receivers & servers"); confirm("#1 A\n#2 B\n#3 C\n#4 D\n#5 E\n#6 F\n#7 G");
    // The kill button stays disabled until all six court spots and the server are placed.
    assertFalse(find(root, "First-ball kill").isEnabled());
    // Rotation 1 spots of S, OH1, M2, RS, OH2 and M1 on the Matrix court, then the serve area.
    double[][] spots = { { .8, .78 }, { .8, .25 }, { .5, .25 }, { .2, .25 }, { .2, .78 }, { .5, .78 } };
    for (int i = 0; i < 7; i++) {
      click(root, "#" + (i + 1) + " ");
      // Maps each spot onto the view as x·0.84 + 0.08 and y·0.36 + 0.54. For example, S at (.8,
      // .78) becomes (.752, .8208). The seventh player is placed in the serve area at (.3, .2).
      double x = i < 6 ? spots[i][0] * .84 + .08 : .3, y = i < 6 ? spots[i][1] * .36 + .54 : .2;
      tap(matrixCourt(root), x, y);
    }
    click(root, "First-ball kill");
    assertTrue(shows(root, "1 balls · 1 first-ball attacks · 1 kills"));
  }

  private static View matrixCourt(View root) {
    for (View v : views(root)) if (v.getClass().getName().endsWith("MatrixAssessmentScreen$Court")) return v;
    throw new AssertionError("no court");
  }
}
