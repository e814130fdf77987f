/*
 * Maps normalized court coordinates of a serve to one of six target zones, or to 0 when the ball
 * lands outside the court rectangle. Landing pairs a landing spot with the zone aimed at and rates
 * the serve Target, In or Error.
 */
package com.syverio.live.core;

/** Geometry for the serve target: six zones inside the court rectangle. */
public final class ServeTarget {
    public static final double LEFT = .10, RIGHT = .90, NET = .52, TOP = .08;
    /**
     * Equals NET minus a third of NET − TOP, splitting the court depth into a far row and a row
     * next to the net.
     */
    public static final double ATTACK_LINE = NET - (NET - TOP) / 3;
    private ServeTarget() {}

    /** Returns 1..6 inside the exact target rectangle, otherwise 0 for serve error. */
    public static int zone(double x, double y) {
        // Sidelines and TOP count as in; y at NET or beyond is out, as are NaN and infinities.
        if (!Double.isFinite(x) || !Double.isFinite(y) || x < LEFT || x > RIGHT || y < TOP || y >= NET) return 0;
        // Three equal columns; min keeps an x exactly at RIGHT in the last one.
        int column = Math.min(2, (int) ((x - LEFT) / ((RIGHT - LEFT) / 3)));
        // The row farther from NET reads 1, 6, 5 left to right and the row next to it 2, 3, 4.
        // E.g. (.5, .2) falls in column 1 of the far row, which is zone 6.
        int[] row = y < ATTACK_LINE ? new int[] { 1, 6, 5 } : new int[] { 2, 3, 4 };
        return row[column];
    }

    public static final class Landing {
        public final double x, y; public final int targetZone;
        public Landing(double x, double y, int targetZone) {
            // The spot only has to lie in 0–1 on both axes, so a landing outside the court is
            // accepted and rated Error.
            if (!Double.isFinite(x) || !Double.isFinite(y) || x < 0 || x > 1 || y < 0 || y > 1 || targetZone < 1 || targetZone > 6)
                throw new IllegalArgumentException("Choose a landing spot and target zone.");
            this.x = x; this.y = y; this.targetZone = targetZone;
        }
        public int landingZone() { return ServeTarget.zone(x, y); }
        /** Target means the ball landed in the intended zone; In means another legal zone. */
        public String outcome() { int zone = landingZone(); return zone == 0 ? "Error" : zone == targetZone ? "Target" : "In"; }
    }
}
