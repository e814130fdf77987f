/*
 * Tests MatchLedger and MatchTracking directly, without any screen: when a set ends, how the
 * rotation moves, and how undo hands contacts and lineup back across a point. It also covers how
 * restoring saved rallies is checked against the ledger's events and how contacts become formatted
 * stats. The ledger owns a MatchTracking instance, so an appended point moves the contacts still
 * pending into the scored rally, and undoing that point gives them back. The order of steps
 * matters: a contact that is still pending blocks both a roster change and an undo.
 */
package com.syverio.live.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The scoring and tracking rules that live scoring, tracking and saving rest on. */
public class MatchRulesTest {
  @Test public void aSetNeedsTwentyFiveAndATwoPointLead() {
    MatchLedger game = new MatchLedger("Set rules");
    // Alternating points for 24 rounds leaves the set at 24 : 24.
    for (int i = 0; i < 24; i++) { game.append(MatchLedger.Event.OUR_POINT); game.append(MatchLedger.Event.THEIR_POINT); }
    // 25 : 24 does not end the set, because the lead is only one point.
    game.append(MatchLedger.Event.OUR_POINT);
    assertFalse(game.score().finished);
    game.append(MatchLedger.Event.OUR_POINT);
    // 26 : 24 has both 25 points and a two-point lead.
    assertTrue(game.score().finished);
    assertThrows(IllegalStateException.class, () -> game.append(MatchLedger.Event.THEIR_POINT));
    // Once the set is finished, every event is refused, even SERVE_FIRST.
    assertThrows(IllegalStateException.class, () -> game.append(MatchLedger.Event.SERVE_FIRST));
  }

  @Test public void rotationAdvancesOnlyOnASideOut() {
    MatchLedger game = new MatchLedger("Rotations");
    // The ledger starts with the team receiving, so this first point is a side-out and moves
    // rotation 1 to 2.
    game.append(MatchLedger.Event.OUR_POINT);   // side-out from receiving
    game.append(MatchLedger.Event.OUR_POINT);   // serving: no rotation
    assertEquals(2, game.score().rotation);
    // Losing a point gives up the serve, so the next point won is a side-out and moves to rotation
    // 3.
    game.append(MatchLedger.Event.THEIR_POINT); game.append(MatchLedger.Event.OUR_POINT);
    assertEquals(3, game.score().rotation);
    game.append(MatchLedger.Event.NEXT_SET);
    // A new set puts the rotation back to 1 and adds a second set.
    assertEquals(1, game.score().rotation);
    assertEquals(2, game.sets().size());
  }

  @Test public void undoingAPointReturnsItsContactsAndLineup() {
    MatchLedger game = new MatchLedger("Undo");
    List<MatchTracking.Player> six = new ArrayList<>();
    for (int i = 1; i <= 6; i++) six.add(new MatchTracking.Player("p" + i, String.valueOf(i), "Player " + i));
    game.tracking.roster(six);
    game.tracking.record("p1", "serve", "ace", null);
    // A pending contact locks the roster, even when the new roster holds the same six players.
    assertThrows(IllegalStateException.class, () -> game.tracking.roster(six.subList(0, 6)));
    game.append(MatchLedger.Event.OUR_POINT);
    // The point takes the pending serve into its rally, leaving nothing pending.
    assertTrue(game.tracking.pending().isEmpty());
    // With nothing pending, the lineup can shrink to five.
    game.tracking.roster(new ArrayList<>(six.subList(1, 6)));
    // The new contact is pending, so undoing the point must fail.
    assertThrows(IllegalStateException.class, () -> { game.tracking.record("p2", "pass", "continued", 3); game.undo(); });
    game.tracking.undoContact();
    // With the contact removed, undo succeeds and gives back the point's one contact as pending
    // and the six-player lineup in force when it was scored.
    assertTrue(game.undo());
    assertEquals(1, game.tracking.pending().size());
    assertEquals(6, game.tracking.roster().size());
  }

  @Test public void savedRalliesMustMatchTheScore() {
    MatchTracking tracking = new MatchTracking();
    MatchTracking.Rally theirs = new MatchTracking.Rally("0e6c1b7e-2f7b-4d0a-9f51-4c2a8d7e3b10", 0, 1, 1, true, false, List.of(), List.of());
    // The rally cannot be restored next to a ledger whose only event is OUR_POINT.
    assertThrows(IllegalArgumentException.class, () -> tracking.restore(List.of(), List.of(), List.of(theirs), List.of(MatchLedger.Event.OUR_POINT)));
    // Nor can it be restored when the ledger has no events at all.
    assertThrows(IllegalArgumentException.class, () -> tracking.restore(List.of(), List.of(), List.of(theirs), Collections.emptyList()));
    // THEIR_POINT matches the saved rally, so the restore is accepted.
    tracking.restore(List.of(), List.of(), List.of(theirs), List.of(MatchLedger.Event.THEIR_POINT));
    assertEquals(1, tracking.rallies().size());
  }

  @Test public void statsLeaveUnratedPassesOutAndCountErrorsAgainstKills() {
    List<MatchTracking.Contact> contacts = new ArrayList<>();
    String[][] rows = {{"hit", "kill"}, {"hit", "out"}, {"hit", "continued"}, {"hit", "blocked"}, {"pass", "continued"}, {"pass", "error"}};
    for (String[] row : rows) contacts.add(new MatchTracking.Contact(java.util.UUID.randomUUID().toString(), "7", "p7", row[0], row[1], row[1].equals("error") ? Integer.valueOf(0) : null));
    // Four hits, one kill and two errors (out and blocked) give (1 - 2) / 4 = -0.250.
    assertEquals("-0.250", MatchTracking.stat(contacts, "attackEfficiency"));
    assertEquals("2", MatchTracking.stat(contacts, "attackErrors"));
    // The continued pass has no rating and is left out, so the average is the error's 0 over one
    // pass.
    assertEquals("0.00", MatchTracking.stat(contacts, "passAverage"));
    // With no dig contacts the stat shows a dash rather than a number.
    assertEquals("—", MatchTracking.stat(contacts, "digAverage"));
  }
}
