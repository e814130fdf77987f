/*
 * Checks the rules the practice screens rest on at three levels: PracticeGame state saved and
 * reloaded through PracticeRepository, a hand-written save file that load must refuse or leave
 * alone, and the 10-10-15 game driven through MainActivity. Every test reads or writes the
 * application's files directory, which the repository and the activity use. The save file is
 * written directly as practice-games-v1.json, so these tests depend on that file name and on the
 * JSON layout shown, including the "version" field.
 */
package com.syverio.live;

import static com.syverio.live.PracticeUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syverio.live.core.PracticeGame;
import com.syverio.live.core.ServeTarget;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage and scoring rules the practice screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PracticeRulesTest {
  /**
   * The same directory that MainActivity's repository reads, so a file written here is what the
   * Games screen loads.
   */
  private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

  @Test public void repositoryKeepsEveryFieldTheCoachChanges() throws Exception {
    // A serving game with a target of 10 and a two-athlete roster.
    PracticeGame game = new PracticeGame("g1", "Serves", PracticeGame.Kind.SERVING, 10, List.of("Ana", "Bo"));
    // recordServe stores a landing with its zone, while record stores only an outcome, so the two
    // reps take different paths through the save.
    game.recordServe("Ana", new ServeTarget.Landing(.25, .45, 3)); game.record("Bo", "Error");
    game.serveTargetZone = 3; game.rotateServers = false; game.servesPerTurn = 4; game.finished = true;
    new PracticeRepository(dir).save(List.of(game));
    PracticeGame saved = new PracticeRepository(dir).load().get(0);
    assertEquals(List.of("Ana", "Bo"), saved.roster); assertEquals(PracticeGame.Kind.SERVING, saved.kind);
    ServeTarget.Landing landing = saved.reps.get(0).serveLanding;
    // Exact comparisons with a delta of 0 require the coordinates to survive the round trip
    // unrounded; a rep recorded from a landing comes back with the outcome "In".
    assertEquals(.25, landing.x, 0); assertEquals(.45, landing.y, 0); assertEquals(3, landing.targetZone); assertEquals("In", saved.reps.get(0).outcome);
    // A rep recorded without a landing must reload with a null landing, not an empty one.
    assertNull(saved.reps.get(1).serveLanding); assertEquals("Error", saved.reps.get(1).outcome);
    // serveTargetZone is an Integer, so both null and a zone number must survive the save.
    assertEquals(Integer.valueOf(3), saved.serveTargetZone); assertFalse(saved.rotateServers); assertEquals(4, saved.servesPerTurn); assertTrue(saved.finished);
  }

  @Test public void repositoryRefusesARepTheGameWouldRefuse() throws Exception {
    // A version-1 file that is valid in form but holds a serving rep with the outcome "Ace" and no
    // landing.
    Files.writeString(new File(dir, "practice-games-v1.json").toPath(), "{\"version\":1,\"games\":[{\"id\":\"g\",\"name\":\"S\",\"kind\":\"SERVING\",\"target\":10,"
        + "\"roster\":[\"Ana\"],\"serveTargetZone\":null,\"rotateServers\":true,\"servesPerTurn\":1,\"finished\":false,\"reps\":[{\"athlete\":\"Ana\",\"outcome\":\"Ace\",\"landing\":null}]}]}");
    // Load must throw for that rep instead of returning a game holding it.
    assertThrows(Exception.class, () -> new PracticeRepository(dir).load());
  }

  @Test public void unknownSaveVersionDisablesPracticeScoringAndKeepsTheFile() throws Exception {
    // Version 2 is a version the repository does not know.
    File file = new File(dir, "practice-games-v1.json"); String data = "{\"version\":2,\"games\":[]}";
    Files.writeString(file.toPath(), data);
    View root = root(Robolectric.buildActivity(MainActivity.class).setup().get());
    click(root, "Practice"); click(root, "Games");
    // The error line replaces the game list, so no practice game can be started or scored.
    assertTrue(shows(root, "Saved practice games could not be read")); assertFalse(shows(root, "Serving target challenge"));
    // The file must still hold exactly what was written, so the unreadable save is never
    // overwritten.
    assertEquals(data, Files.readString(file.toPath(), StandardCharsets.UTF_8));
  }

  @Test public void tenTenFifteenGoesToAFifteenPointDecider() {
    View root = root(Robolectric.buildActivity(MainActivity.class).setup().get());
    click(root, "Practice"); click(root, "Games"); click(root, "10-10-15");
    // Ten points take stage 1 for Team A.
    for (int i = 0; i < 10; i++) click(root, "Team A +1");
    // Ten points take stage 2 for Team B, so the stages are won 1 : 1 and the decider to 15 begins
    // with both teams at 0.
    for (int i = 0; i < 10; i++) click(root, "Team B +1");
    assertTrue(shows(root, "Stage 3 of 3 · first to 15 · stages won 1 : 1"));
    // At 14 : 0 in the decider the game is not over, so Team A can still score.
    for (int i = 0; i < 14; i++) click(root, "Team B +1");
    assertTrue(find(root, "Team A +1").isEnabled());
    // The fifteenth point wins the decider; the score line shows only the decider's points, 0 :
    // 15, and scoring is then locked.
    click(root, "Team B +1");
    assertTrue(shows(root, "Team A  0 : 15  Team B")); assertTrue(shows(root, "Team B win."));
    assertFalse(find(root, "Team A +1").isEnabled());
  }
}
