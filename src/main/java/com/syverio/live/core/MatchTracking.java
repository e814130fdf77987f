/*
 * Holds optional per-rally detail for a game: the current lineup, the contacts of the rally in
 * progress, and completed rallies. Each rally is tied to the MatchLedger event index of the point
 * that ended it. MatchLedger calls finish when it appends a point and undoPoint when it removes
 * one, which keeps rallies aligned with the score. restore checks saved data against the event
 * list before adopting it, and the static methods turn contacts into box-score figures.
 */
package com.syverio.live.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Validates optional game tracking without making scoring depend on player data. */
public final class MatchTracking {
    public static final List<String> ACTIONS = Arrays.asList("serve","pass","set","hit","block","dig");
    public static final List<String> RESULTS = Arrays.asList("unknown","inCourt","out","net","target","offTarget","blocked",
            "kill","ace","continued","error","pointUs","pointThem","rejected");
    public static final class Player {
        public final String id, number, name;
        public Player(String id, String number, String name) {
            if (id==null||id.isEmpty()||id.length()>80||number==null||!number.matches("[0-9]{1,2}")
                    ||name==null||name.trim().isEmpty()||name.length()>120) throw new IllegalArgumentException("Enter a jersey number (0–99) and player name.");
            this.id=id; this.number=number; this.name=name.trim();
        }
    }
    public static final class Contact {
        public final String id, player, athleteID, action, result; public final Integer rating;
        public Contact(String id, String player, String athleteID, String action, String result, Integer rating) {
            // This call is made only for its check: a malformed id throws
            // IllegalArgumentException.
            UUID.fromString(id);
            if (player==null||player.isEmpty()||player.length()>40||!ACTIONS.contains(action)
                    ||!RESULTS.contains(result)||(rating!=null&&(rating<0||rating>3))) throw new IllegalArgumentException("Invalid recorded contact");
            this.id=id; this.player=player; this.athleteID=athleteID; this.action=action; this.result=result; this.rating=rating;
        }
    }
    public static final class Rally {
        public final String id; public final int event, set, rotation; public final boolean receiving, ours;
        public final List<Player> lineup; public final List<Contact> contacts;
        public Rally(String id,int event,int set,int rotation,boolean receiving,boolean ours,List<Player> lineup,List<Contact> contacts){
            UUID.fromString(id);
            if(event<0||set<1||rotation<1||rotation>6||contacts.size()>500) throw new IllegalArgumentException("Invalid saved rally");
            // Lineup and contacts are copied, so later clearing of the tracker's pending list or
            // roster leaves the rally unchanged.
            this.id=id;this.event=event;this.set=set;this.rotation=rotation;this.receiving=receiving;this.ours=ours;this.lineup=Collections.unmodifiableList(new ArrayList<Player>(lineup));this.contacts=Collections.unmodifiableList(new ArrayList<Contact>(contacts));
        }
    }
    private final ArrayList<Player> roster = new ArrayList<Player>();
    private final ArrayList<Contact> pending = new ArrayList<Contact>();
    private final ArrayList<Rally> rallies = new ArrayList<Rally>();
    public String teamID="", teamName="";
    public List<Player> roster() { return Collections.unmodifiableList(roster); }
    public List<Contact> pending() { return Collections.unmodifiableList(pending); }
    public List<Rally> rallies() { return Collections.unmodifiableList(rallies); }
    public MatchTracking copy(){MatchTracking out=new MatchTracking();out.roster.addAll(roster);out.pending.addAll(pending);out.rallies.addAll(rallies);out.teamID=teamID;out.teamName=teamName;return out;}
    public void roster(List<Player> next) {
        // The lineup is locked mid-rally, so every contact in a rally belongs to the lineup saved
        // with it.
        if(!pending.isEmpty()) throw new IllegalStateException("Finish the rally before changing the lineup.");
        validateRoster(next); roster.clear(); roster.addAll(next);
    }
    private static void validateRoster(List<Player> next){
        if(next.size()>30) throw new IllegalArgumentException("Use at most 30 players.");
        HashSet<String> ids = new HashSet<String>(); HashSet<String> numbers = new HashSet<String>();
        // Set.add returns false on a repeat, so a duplicate id or jersey number throws before the
        // caller clears the current roster.
        for(Player player:next) if(!ids.add(player.id) || !numbers.add(player.number)) throw new IllegalArgumentException("Player IDs and jersey numbers must be unique.");
    }
    public void record(String playerID,String action,String result,Integer rating){
        // Only players in the current lineup can be recorded. The contact keeps the jersey number
        // as player and the player id as athleteID.
        Player player=roster.stream().filter(p->p.id.equals(playerID)).findFirst().orElseThrow(()->new IllegalArgumentException("Choose a player from this lineup."));
        // The limits are 500 contacts in one rally and 20,000 in the game; the game total is found
        // by rebuilding the full contact list.
        if(pending.size()>=500||contacts().size()>=20_000) throw new IllegalStateException("Contact limit reached. Finish and save this game.");
        pending.add(new Contact(UUID.randomUUID().toString(),player.number,player.id,action,result,rating));
    }
    public boolean undoContact(){if(pending.isEmpty())return false;pending.remove(pending.size()-1);return true;}
    /**
     * receiving is the inverse of who served before the point, and the rally records that point's
     * set and rotation. pending is then emptied for the next rally.
     */
    void finish(int event,MatchLedger.Score before,boolean ours){rallies.add(new Rally(UUID.randomUUID().toString(),event,before.set,before.rotation,!before.serving,ours,roster,pending));pending.clear();}
    /**
     * Undoing a point needs the last rally to carry that event's index. Its contacts become
     * pending again and its lineup replaces the roster, which restores the moment before the
     * point.
     */
    void undoPoint(int event){if(!pending.isEmpty())throw new IllegalStateException("Undo the current rally’s contacts first.");if(rallies.isEmpty()||rallies.get(rallies.size()-1).event!=event)throw new IllegalStateException("The saved rally does not match this score.");Rally last=rallies.remove(rallies.size()-1);pending.addAll(last.contacts);roster.clear();roster.addAll(last.lineup);}
    /**
     * Every check runs before any field is replaced, so a rejected save leaves the current
     * tracking unchanged.
     */
    public void restore(List<Player> savedRoster,List<Contact> savedPending,List<Rally> savedRallies,List<MatchLedger.Event> events){
        validateRoster(savedRoster);
        if(savedPending.size()>500||savedRallies.size()>20_000) throw new IllegalArgumentException("Saved game exceeds the limit");
        int next=0; Set<String> ids=new HashSet<String>();
        // Rallies must match point events one to one and in order: the nth point, at event index
        // i, needs the nth rally with event i and the same winning side. Rally ids and contact ids
        // share one set, so any repeat across them fails.
        for(int index=0;index<events.size();index++){MatchLedger.Event event=events.get(index); if(event==MatchLedger.Event.OUR_POINT||event==MatchLedger.Event.THEIR_POINT){if(next>=savedRallies.size())throw new IllegalArgumentException("Saved rallies are incomplete"); Rally rally=savedRallies.get(next++);if(rally.event!=index||rally.ours!=(event==MatchLedger.Event.OUR_POINT)||!ids.add(rally.id)) throw new IllegalArgumentException("Saved rallies do not match the score");for(Contact contact:rally.contacts) if(!ids.add(contact.id)) throw new IllegalArgumentException("Duplicate contact");}}
        if(next!=savedRallies.size()) throw new IllegalArgumentException("Unexpected saved rally");
        // Pending contact ids must also differ from every saved rally and contact id.
        for(Contact contact:savedPending) if(!ids.add(contact.id)) throw new IllegalArgumentException("Duplicate contact");
        roster.clear(); roster.addAll(savedRoster); pending.clear(); pending.addAll(savedPending); rallies.clear(); rallies.addAll(savedRallies);
    }
    public List<Contact> contacts(){ArrayList<Contact> all=new ArrayList<Contact>();for(Rally rally:rallies)all.addAll(rally.contacts);all.addAll(pending);return all;}
    /**
     * Maps a starting slot to its court zone in a rotation. With slot and rotation in 1–6, the
     * value before % stays non-negative and the result is 1–6. For example, slot 1 gives zone 1 in
     * rotation 1, zone 6 in rotation 2 and zone 2 in rotation 6.
     */
    public int zone(int initialSlot,int rotation){return (initialSlot-(rotation-1)+5)%6+1;}
    public static boolean error(Contact contact){return Arrays.asList("error","out","net","blocked").contains(contact.result);}
    /**
     * The key's prefix picks the action, and any key that matches no prefix falls to block. known
     * excludes unknown and rejected results, and good counts the known results that aren't errors.
     */
    public static String stat(List<Contact> contacts,String key){String action=key.startsWith("attack")?"hit":key.startsWith("serve")?"serve":key.startsWith("pass")?"pass":key.startsWith("set")?"set":key.startsWith("dig")?"dig":"block";List<Contact> rows=new ArrayList<Contact>();for(Contact contact:contacts)if(contact.action.equals(action))rows.add(contact);int errors=0,kills=0,aces=0,good=0,rated=0,total=0,known=0;for(Contact contact:rows){if(error(contact))errors++;if(contact.result.equals("kill"))kills++;if(contact.result.equals("ace"))aces++;if(!Arrays.asList("unknown","rejected").contains(contact.result)){known++;if(!error(contact))good++;}if(contact.rating!=null){rated++;total+=contact.rating;}}
    // Ratios show a dash when there is nothing to divide by. For example, 10 hits with 5 kills and
    // 2 errors give attackEfficiency 0.300, and 8 good of 10 known serves give serveIn 80%.
    // Locale.US keeps the decimal separator a dot, and keys not listed return the row count.
    switch(key){case "serveAces":return String.valueOf(aces);case "serveErrors":case "attackErrors":case "setErrors":case "digErrors":return String.valueOf(errors);case "attackKills":return String.valueOf(kills);case "attackEfficiency":return rows.isEmpty()?"—":String.format(Locale.US,"%.3f",(kills-errors)/(double)rows.size());case "serveIn":return known==0?"—":String.format(Locale.US,"%.0f%%",100*good/(double)known);case "passAverage":case "digAverage":return rated==0?"—":String.format(Locale.US,"%.2f",total/(double)rated);case "digs":case "blocks":return String.valueOf(good);default:return String.valueOf(rows.size());}}
}
