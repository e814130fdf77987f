/*
 * Keeps a game as an append-only list of events and recomputes the score by replaying that list on
 * each query, so undo only drops the last event. append checks every event against the replayed
 * score. Point events also hand the pending contacts to the attached MatchTracking as a rally
 * keyed by the event's index.
 */
package com.syverio.live.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Appends actions and replays the accepted score without storing mutable summaries. */
public final class MatchLedger {
    public enum Event { OUR_POINT, THEIR_POINT, NEXT_SET, SERVE_FIRST, RECEIVE_FIRST }

    public static final class Score {
        public final int set, ours, theirs, rotation; public final boolean serving, finished;
        Score(int set, int ours, int theirs, int rotation, boolean serving) {
            this.set=set; this.ours=ours; this.theirs=theirs; this.rotation=rotation; this.serving=serving;
            // A set ends at 25 or more with a two-point lead: 25–23 and 26–24 are finished, while
            // 25–24 is not.
            finished = Math.max(ours,theirs)>=25 && Math.abs(ours-theirs)>=2;
        }
    }
    public final String id; public final String title; private final ArrayList<Event> events;
    public MatchTracking tracking = new MatchTracking();
    public MatchLedger(String id, String title, List<Event> saved) {
        // Round-tripping through UUID rejects malformed ids and stores the canonical lowercase
        // form.
        this.id = UUID.fromString(id).toString();
        if (title==null || title.trim().isEmpty() || title.length()>120) throw new IllegalArgumentException("Invalid game name");
        this.title = title.trim(); events = new ArrayList<Event>();
        // Saved events go through append so they meet the same rules as live ones. Each saved
        // point also adds a rally to the new tracking.
        for (Event event : saved) append(event);
    }
    public MatchLedger(String title) { this(UUID.randomUUID().toString(), title, Collections.<Event>emptyList()); }
    public List<Event> events() { return Collections.unmodifiableList(events); }
    public Score score() { return replay(events); }
    public void append(Event event) {
        if (event == null) throw new IllegalArgumentException("Missing event");
        Score current = score();
        if (current.finished && (event == Event.OUR_POINT || event == Event.THEIR_POINT)) throw new IllegalStateException("Start the next set first");
        if ((event == Event.SERVE_FIRST || event == Event.RECEIVE_FIRST) && (current.ours != 0 || current.theirs != 0)) {
            throw new IllegalStateException("First server is locked after scoring starts");
        }
        if (events.size() >= 20_000) throw new IllegalStateException("Game event limit reached");
        if (event == Event.NEXT_SET && !tracking.pending().isEmpty()) throw new IllegalStateException("Finish the current rally before starting a new set");
        // The rally is tagged with events.size(), the index this event is about to take, and with
        // the score before the point.
        if (event == Event.OUR_POINT || event == Event.THEIR_POINT) tracking.finish(events.size(), current, event == Event.OUR_POINT);
        events.add(event);
    }
    public boolean undo() {
        if (events.isEmpty()) return false;
        Event last = events.get(events.size()-1);
        if (!tracking.pending().isEmpty()) throw new IllegalStateException("Undo the current rally’s contacts first");
        if (last == Event.OUR_POINT || last == Event.THEIR_POINT) tracking.undoPoint(events.size()-1);
        events.remove(events.size()-1); return true;
    }
    /**
     * Events are added directly, not through append, so no extra rallies are created; the copy's
     * tracking gets its own lists.
     */
    public MatchLedger copy() { MatchLedger out = new MatchLedger(id,title,Collections.<Event>emptyList()); out.events.addAll(events); out.tracking = tracking.copy(); return out; }
    /** Completed sets plus the current set, in order. */
    public List<Score> sets() {
        ArrayList<Score> result = new ArrayList<Score>(); ArrayList<Event> prefix = new ArrayList<Event>();
        // At each NEXT_SET, replaying the events before it gives the finished set's final score.
        // For example, OUR_POINT, NEXT_SET, THEIR_POINT gives set 1 at 1–0, then set 2 at 0–1.
        for (Event event : events) { if (event == Event.NEXT_SET) result.add(replay(prefix)); prefix.add(event); }
        result.add(score()); return result;
    }
    private static Score replay(List<Event> source) {
        int set=1, ours=0, theirs=0, rotation=1; boolean serving=false;
        for (Event event: source) switch (event) {
            // Rotation advances only on a side-out, which is winning a point while receiving; 6
            // wraps to 1 because 6%6+1 is 1. SERVE_FIRST sets serving without rotating, so the
            // first serving team stays in rotation 1.
            case OUR_POINT: ours++; if (!serving) rotation=rotation%6+1; serving=true; break;
            case THEIR_POINT: theirs++; serving=false; break;
            case NEXT_SET: set++; ours=0; theirs=0; rotation=1; serving=false; break;
            case SERVE_FIRST: serving=true; break;
            case RECEIVE_FIRST: serving=false; break;
        }
        return new Score(set, ours, theirs, rotation, serving);
    }
}
