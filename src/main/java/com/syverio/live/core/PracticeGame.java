/*
 * Models one practice game. Individual kinds log each athlete's reps until everyone reaches target
 * attempts. Team kinds log rally results for sides "a" and "b" until one side has at least target
 * points and leads by two. record is the single entry point that enforces completion, roster and
 * outcome rules; recordServe goes through it and then attaches the landing. attempts, points,
 * score and targetReached recompute from reps on every call, and serverAfterResult picks the next
 * server from the same counts.
 */
package com.syverio.live.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** A practice game: its roster, recorded reps, scoring and completion rules. */
public final class PracticeGame {
    public enum Kind {
        SERVING("Serving target challenge"), PASSING("Passers vs. servers"),
        HITTING("Attack the open court"), FIRST_BALL("First-ball side-out · Matrix"),
        WASH("Two-ball wash · 6v6"), QUEENS("Queens");
        public final String title; Kind(String title) { this.title = title; }
        /**
         * True only for SERVING, PASSING and HITTING, since it tests declaration order; reordering
         * the constants changes it.
         */
        public boolean individual() { return ordinal() < 3; }
        /**
         * Team kinds list only Rally, though record also accepts First-ball kill in FIRST_BALL.
         */
        public String[] outcomes() { return this == SERVING ? new String[] { "Target", "In", "Error" } : this == PASSING ? new String[] { "3", "2", "1", "0" } : this == HITTING ? new String[] { "Kill", "In play", "Error" } : new String[] { "Rally" }; }
    }
    /**
     * athlete is a roster name for individual kinds and the side "a" or "b" for team kinds;
     * serveLanding is set only through recordServe.
     */
    public static final class Rep { public final String athlete, outcome; public final ServeTarget.Landing serveLanding; public Rep(String athlete, String outcome) { this(athlete, outcome, null); } public Rep(String athlete, String outcome, ServeTarget.Landing landing) { this.athlete = athlete; this.outcome = outcome; serveLanding = landing; } }
    /**
     * pending holds the side of an unpaired WASH rep while score pairs reps.
     */
    public static final class Score { public int a, b; public String pending; }

    public final String id, name; public final Kind kind; public final int target; public final List<String> roster;
    public final List<Rep> reps = new ArrayList<>();
    
    public Integer serveTargetZone;
    public boolean rotateServers = true;
    public int servesPerTurn = 1;
    /**
     * Once set, record refuses further reps.
     */
    public boolean finished;

    public PracticeGame(String id, String name, Kind kind, int target, List<String> roster) {
        // target must be 1–50 and roster names distinct; the roster is copied into an unmodifiable
        // list.
        if (target < 1 || target > 50 || id.isBlank() || name.isBlank() || new HashSet<>(roster).size() != roster.size())
            throw new IllegalArgumentException("Invalid practice game");
        this.id = id; this.name = name; this.kind = kind; this.target = target; this.roster = List.copyOf(roster);
    }

    public String serverAfterResult(String athlete) {
        // With rotation off, the same athlete keeps serving.
        if (!rotateServers) return athlete;
        int streak = 0;
        // Counts the athlete's unbroken run of reps at the end of the log.
        for (int i=reps.size()-1;i>=0&&reps.get(i).athlete.equals(athlete);i--) streak++;
        // The server stays mid-turn. With servesPerTurn 2 (clamped to 1–50), a run of 1 keeps the
        // server, and a run of 2 or of 0 passes the serve on.
        if (attempts(athlete)<target && streak % Math.max(1,Math.min(50,servesPerTurn))!=0) return athlete;
        // Scans from the next roster slot and wraps round, reaching the athlete last; an athlete
        // not in the roster gives index −1, so the scan starts at slot 0.
        int start=roster.indexOf(athlete)+1;
        for (int n=0;n<roster.size();n++) {
            String candidate=roster.get((start+n)%roster.size());
            if (attempts(candidate)<target) return candidate;
        }
        // Reached when everyone has used up the target, or the roster is empty.
        return athlete;
    }

    public int attempts(String athlete) { int n = 0; for (Rep r : reps) if (r.athlete.equals(athlete)) n++; return n; }
    /**
     * PASSING adds the pass rating itself (0–3). Other kinds give 3 for Target or Kill, 1 for In
     * or In play and 0 otherwise, so Target, In, Error gives 4.
     */
    public int points(String athlete) { int n = 0; for (Rep r : reps) if (r.athlete.equals(athlete)) n += kind == Kind.PASSING ? Integer.parseInt(r.outcome) : r.outcome.equals("Target") || r.outcome.equals("Kill") ? 3 : r.outcome.equals("In") || r.outcome.equals("In play") ? 1 : 0; return n; }

    public Score score() {
        Score s = new Score();
        // WASH pairs consecutive reps: a side scores only by taking both reps of a pair, and an
        // odd last rep stays pending. E.g. a, a, b, a gives a 1, b 0.
        for (Rep r : reps) if (kind == Kind.WASH) {
            if (s.pending == null) s.pending = r.athlete;
            else {
                if (s.pending.equals(r.athlete)) { if (r.athlete.equals("a")) s.a++; else s.b++; }
                s.pending = null;
            }
        } else {
            // Other team kinds award 2 for a first-ball kill and 1 for a rally; any side other
            // than "a" counts for b.
            int points = r.outcome.equals("First-ball kill") ? 2 : 1;
            if (r.athlete.equals("a")) s.a += points; else s.b += points;
        }
        return s;
    }

    public boolean targetReached() {
        // Every roster athlete must reach target attempts; an empty roster never finishes.
        if (kind.individual()) return !roster.isEmpty() && roster.stream().allMatch(athlete -> attempts(athlete) >= target);
        // Win by two: with target 25, 25–23 finishes but 25–24 doesn't.
        Score s = score(); return Math.max(s.a, s.b) >= target && Math.abs(s.a - s.b) >= 2;
    }

    public void record(String athlete, String outcome) {
        // Also caps the log at 5,000 reps.
        if (finished || targetReached() || reps.size() >= 5_000) throw new IllegalStateException("Game complete. Undo or start another game.");
        if (kind.individual()) { if (!roster.contains(athlete) || attempts(athlete) >= target || !Arrays.asList(kind.outcomes()).contains(outcome)) throw new IllegalArgumentException("Choose an athlete with reps remaining."); }
        else if (!Arrays.asList("a", "b").contains(athlete) || (!outcome.equals("Rally") && !(kind == Kind.FIRST_BALL && outcome.equals("First-ball kill")))) throw new IllegalArgumentException("Invalid result");
        reps.add(new Rep(athlete, outcome));
    }

    /** Records a serve rep with the outcome derived from its landing, keeping the landing on the rep. */
    public void recordServe(String athlete, ServeTarget.Landing landing) {
        if (kind != Kind.SERVING) throw new IllegalArgumentException("Open a serving challenge.");
        // Going through record applies every completion and roster check before the rep is
        // replaced with one that keeps the landing.
        record(athlete, landing.outcome());
        reps.set(reps.size() - 1, new Rep(athlete, landing.outcome(), landing));
    }
}
