/*
 * Keeps a Matrix serve-receive setup and logs outcome trials against it. The setup is six
 * receiving roles filled from the roster, a separate server, the current rotation and a formation
 * choice for each rotation. Callers assign players, pick a rotation and formation, then record
 * outcomes. Each Trial copies the setup at that moment, so later reassignments leave logged trials
 * unchanged. counts tallies the log, position places a role on the court for the current rotation,
 * and validate rechecks every rule on restored state.
 */
package com.syverio.live.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Matrix rotation trials recorded against a serve-receive lineup and a server. */
public final class MatrixAssessment {
    /**
     * Order matters: a role's index sets its starting zone in position, and LABELS is matched by
     * the same index.
     */
    public static final List<String> ROLES = List.of("S", "OH1", "M2", "RS", "OH2", "M1");
    public static final List<String> LABELS = List.of("Setter 1", "Outside 1", "Middle 2", "Opposite / Setter 2", "Outside 2", "Middle 1");
    public final List<String> roster;
    /**
     * Maps role to athlete in insertion order; assign keeps each athlete in at most one role and
     * never as the server.
     */
    public final Map<String, String> receiving = new LinkedHashMap<>();
    public String server;
    public int rotation = 1;
    /**
     * Formation choice for each rotation, 0 or 1, indexed by rotation − 1; a 1 places back-row
     * players deeper in position.
     */
    public final int[] formations = new int[6];
    public double serverX = .72, serverY = .12;
    public final List<Trial> trials = new ArrayList<>();

    public MatrixAssessment(List<String> roster) { this.roster = new ArrayList<>(roster); }

    public static String label(String role) {
        int index = ROLES.indexOf(role);
        // Any name not in ROLES, including "server", gets the server label.
        return index < 0 ? "Server" : LABELS.get(index);
    }

    public void assign(String athlete, String role) {
        if (!roster.contains(athlete) || !(role.equals("server") || ROLES.contains(role)))
            throw new IllegalArgumentException("Choose a roster player and a named position.");
        if (role.equals("server")) {
            // A new server leaves every receiving role they held, so the separate-server rule in
            // ready holds.
            receiving.values().removeIf(athlete::equals);
            server = athlete;
            return;
        }
        String previous = null;
        // Finds the role the athlete holds now, if any.
        for (var entry : receiving.entrySet()) if (entry.getValue().equals(athlete)) previous = entry.getKey();
        // Moving to another role swaps: whoever held the target role takes the old one, or the old
        // role is emptied. E.g. with A in OH1 and B in S, assign(A, "S") leaves B in OH1 and A in
        // S.
        if (previous != null && !previous.equals(role)) {
            var moved = receiving.get(role);
            if (moved == null) receiving.remove(previous);
            else receiving.put(previous, moved);
        }
        receiving.put(role, athlete);
        // A server who becomes a receiver stops serving.
        if (athlete.equals(server)) server = null;
    }

    public boolean ready() { return receiving.keySet().containsAll(ROLES) && server != null; }

    public void selectRotation(int value) {
        if (value < 1 || value > 6) throw new IllegalArgumentException("Choose rotation 1–6.");
        rotation = value;
    }

    public void chooseFormation(int value) {
        if (value < 0 || value > 1) throw new IllegalArgumentException("Choose a formation.");
        // Applies to the current rotation, so selectRotation must come first.
        formations[rotation - 1] = value;
    }

    public void moveServer(double x, double y) {
        // Clamps into the serving area, e.g. x 1.2 becomes .94 and y 0 becomes .05.
        serverX = Math.max(.06, Math.min(.94, x));
        serverY = Math.max(.05, Math.min(.42, y));
    }

    /** Court x/y of a role for the current rotation and its chosen formation. */
    public double[] position(String role) {
        // Each rotation shifts every role one zone on: OH1 (index 1) in rotation 3 gives
        // floorMod(1 − 2, 6) + 1 = 6.
        int zone = Math.floorMod(ROLES.indexOf(role) - (rotation - 1), 6) + 1;
        // Zones 1 and 2 sit at x .8, zones 3 and 6 at .5, zones 4 and 5 at .2.
        double x = zone == 1 || zone == 2 ? .8 : zone == 3 || zone == 6 ? .5 : .2;
        // Zones 2–4 are the front row at y .25; back-row zones sit at .78, or at .86 when this
        // rotation's formation is 1.
        double y = zone >= 2 && zone <= 4 ? .25 : formations[rotation - 1] == 1 ? .86 : .78;
        return new double[] { x, y };
    }

    public void record(Outcome outcome) {
        // Needs a full lineup and caps the log at 10,000 trials.
        if (!ready() || trials.size() >= 10_000) throw new IllegalArgumentException("Assign six receivers and a separate server.");
        // The Trial copies the receiving map, so later assign calls leave it unchanged.
        trials.add(new Trial(rotation, formations[rotation - 1], receiving, server, outcome));
    }

    public void undo() { if (!trials.isEmpty()) trials.remove(trials.size() - 1); }

    /**
     * Returns {first-ball attacks, first-ball kills, aces, server points, serve errors, total};
     * kills also count as attacks and aces as server points. A null filter counts every rotation.
     * E.g. a kill, an attack and an ace give {2, 1, 1, 1, 0, 3}.
     */
    public int[] counts(Integer filteredRotation) {
        int[] c = new int[6];
        for (Trial t : trials) {
            if (filteredRotation != null && t.rotation != filteredRotation) continue;
            c[5]++;
            switch (t.outcome) {
                case firstBallKill ->  { c[0]++; c[1]++; }
                case firstBallAttack -> c[0]++;
                case ace -> { c[2]++; c[3]++; }
                case serverPoint -> c[3]++;
                case serveError -> c[4]++;
            }
        }
        return c;
    }

    /**
     * Rechecks restored state against the rules the setters and record keep, throwing without
     * changing anything.
     */
    public void validate() {
        if (rotation < 1 || rotation > 6 || new HashSet<>(roster).size() != roster.size()
                || roster.stream().anyMatch(String::isBlank)
                || !ROLES.containsAll(receiving.keySet()) || !roster.containsAll(receiving.values())
                || new HashSet<>(receiving.values()).size() != receiving.size()
                || (server != null && (!roster.contains(server) || receiving.containsValue(server)))
                || !Double.isFinite(serverX) || !Double.isFinite(serverY) || serverX < .06 || serverX > .94 || serverY < .05 || serverY > .42
                || trials.size() > 10_000) throw new IllegalArgumentException("The saved Matrix setup could not be read safely. It is preserved.");
        for (int f : formations) if (f < 0 || f > 1) throw new IllegalArgumentException("Invalid saved formation.");
        // Each trial must hold all six roles, filled by six distinct roster athletes, plus a
        // roster server who is not one of them.
        for (Trial t : trials) if (t.rotation < 1 || t.rotation > 6 || t.formation < 0 || t.formation > 1
                || !t.receiving.keySet().equals(new HashSet<>(ROLES)) || new HashSet<>(t.receiving.values()).size() != 6
                || !roster.containsAll(t.receiving.values()) || !roster.contains(t.server) || t.receiving.containsValue(t.server) || t.outcome == null)
            throw new IllegalArgumentException("Invalid saved result.");
    }

    public enum Outcome {
        firstBallKill("First-ball kill"), firstBallAttack("First-ball attack"), ace("Ace"),
        serverPoint("Other server point"), serveError("Serve error");
        public final String label; Outcome(String label) { this.label = label; }
    }

    /**
     * One logged outcome, with the rotation, formation, lineup and server in force when it was
     * recorded.
     */
    public static final class Trial {
        public final int rotation, formation; public final Map<String, String> receiving; public final String server; public final Outcome outcome;
        public Trial(int rotation, int formation, Map<String, String> receiving, String server, Outcome outcome) {
            this.rotation = rotation; this.formation = formation; this.receiving = new LinkedHashMap<>(receiving); this.server = server; this.outcome = outcome;
        }
    }
}
