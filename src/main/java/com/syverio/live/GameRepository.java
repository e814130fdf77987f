/*
 * Stores a list of MatchLedger games as one versioned JSON document in an AtomicFile and rebuilds
 * them from it. Each game carries its event names plus a tracking block (team, roster, pending
 * contacts, rallies). save writes players and contacts through playerJSON and contactJSON, and
 * load reads them back through players and contacts before handing them to tracking.restore
 * together with the events. snapshot reuses the same writers to build a separate export shape for
 * sharing. Malformed or unsupported data makes load throw rather than skip an entry.
 */
package com.syverio.live;

import android.util.AtomicFile;

import com.syverio.live.core.MatchLedger;
import com.syverio.live.core.MatchTracking;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameRepository {
    /**
     * All reads and writes go through this AtomicFile, so a reader sees either the old or the new
     * complete document.
     */
    private final AtomicFile file;

    GameRepository(File directory) {
        // The file name is fixed, so two repositories on the same directory share one save file.
        file = new AtomicFile(new File(directory, "games-v1.json"));
    }

    List<MatchLedger> load() throws Exception {
        var result = new ArrayList<MatchLedger>();
        // AtomicFile can hold the data in a ".bak" backup after an interrupted write, and
        // readFully restores from it. An empty list is returned only when neither file exists.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return result;
        var root = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        // getInt throws if "version" is missing, and any value other than 1 is rejected.
        if (root.getInt("version") != 1) throw new IllegalStateException("Unsupported save version");
        var games = root.getJSONArray("games");
        var ids = new HashSet<String>();
        for (int gi = 0; gi < games.length(); gi++) {
            var saved = games.getJSONObject(gi);
            var events = new ArrayList<MatchLedger.Event>();
            var array = saved.getJSONArray("events");
            // Event.valueOf throws on an unknown name, so a single unrecognised event aborts the
            // whole load.
            for (int i = 0; i < array.length(); i++) events.add(MatchLedger.Event.valueOf(array.getString(i)));
            var game = new MatchLedger(saved.getString("id"), saved.getString("title"), events);
            // optJSONObject yields null when "tracking" is absent, and such a game keeps whatever
            // tracking its constructor set up.
            var tracking = saved.optJSONObject("tracking");
            if (tracking != null) {
                if (tracking.getInt("version") != 1) throw new IllegalStateException("Unsupported tracking version");
                var rallies = new ArrayList<MatchTracking.Rally>();
                var list = tracking.getJSONArray("rallies");
                for (int i = 0; i < list.length(); i++) {
                    var savedRally = list.getJSONObject(i);
                    rallies.add(new MatchTracking.Rally(
                            savedRally.getString("id"),
                            savedRally.getInt("event"),
                            savedRally.getInt("set"),
                            savedRally.getInt("rotation"),
                            savedRally.getBoolean("receiving"),
                            savedRally.getBoolean("ours"),
                            players(savedRally.getJSONArray("lineup")),
                            contacts(savedRally.getJSONArray("contacts"))));
                }
                // restore is given the same events list that was passed to the MatchLedger
                // constructor.
                game.tracking.restore(
                        players(tracking.getJSONArray("roster")),
                        contacts(tracking.getJSONArray("pending")),
                        rallies, events);
                // optString returns a default rather than throwing when the key is missing, so
                // these two fields tolerate absence while everything else is required.
                game.tracking.teamID = tracking.optString("teamId");
                game.tracking.teamName = tracking.optString("teamName");
            }
            // The check runs after the game is built, so a repeated id fails the whole load
            // instead of dropping one copy.
            if (!ids.add(game.id)) throw new IllegalStateException("Duplicate saved game");
            result.add(game);
        }
        return result;
    }

    void save(List<MatchLedger> games) throws Exception {
        var array = new JSONArray();
        for (var game : games) {
            var events = new JSONArray();
            for (var event : game.events()) events.put(event.name());
            var rallies = new JSONArray();
            for (var rally : game.tracking.rallies()) {
                rallies.put(new JSONObject()
                        .put("id", rally.id)
                        .put("event", rally.event)
                        .put("set", rally.set)
                        .put("rotation", rally.rotation)
                        .put("receiving", rally.receiving)
                        .put("ours", rally.ours)
                        .put("lineup", playerJSON(rally.lineup))
                        .put("contacts", contactJSON(rally.contacts)));
            }
            array.put(new JSONObject()
                    .put("id", game.id)
                    .put("title", game.title)
                    .put("events", events)
                    .put("tracking", new JSONObject()
                            .put("version", 1)
                            .put("teamId", game.tracking.teamID)
                            .put("teamName", game.tracking.teamName)
                            .put("roster", playerJSON(game.tracking.roster()))
                            .put("pending", contactJSON(game.tracking.pending()))
                            .put("rallies", rallies)));
        }
        // The whole document is serialised before the file is opened, so a JSON error here leaves
        // the existing file untouched.
        var data = new JSONObject().put("version", 1).put("games", array)
                .toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(data);
            file.finishWrite(output);
        } catch (Exception error) {
            // If startWrite itself threw, output is still null and there is nothing to roll back.
            // Otherwise failWrite discards the partial write, and the original error is rethrown
            // either way.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    private static List<MatchTracking.Player> players(JSONArray source) throws Exception {
        var result = new ArrayList<MatchTracking.Player>();
        for (int i = 0; i < source.length(); i++) {
            var player = source.getJSONObject(i);
            // Only id, number and name are read back, so the "athleteID" that playerJSON writes is
            // ignored on load.
            result.add(new MatchTracking.Player(player.getString("id"), player.getString("number"),
                    player.getString("name")));
        }
        return result;
    }

    private static List<MatchTracking.Contact> contacts(JSONArray source) throws Exception {
        var result = new ArrayList<MatchTracking.Contact>();
        for (int i = 0; i < source.length(); i++) {
            var contact = source.getJSONObject(i);
            result.add(new MatchTracking.Contact(contact.getString("id"), contact.getString("player"),
                    contact.optString("athleteID"), contact.getString("action"), contact.getString("result"),
                    contact.isNull("rating") ? null : contact.getInt("rating")));
        }
        return result;
    }

    static JSONArray playerJSON(List<MatchTracking.Player> source) throws Exception {
        var result = new JSONArray();
        for (var player : source) {
            // "athleteID" is always written as a copy of player.id.
            result.put(new JSONObject()
                    .put("id", player.id)
                    .put("number", player.number)
                    .put("name", player.name)
                    .put("athleteID", player.id));
        }
        return result;
    }

    static JSONArray contactJSON(List<MatchTracking.Contact> source) throws Exception {
        var result = new JSONArray();
        for (var contact : source) {
            // "phase", "play" and "source" are always the same constants and are never read back
            // by contacts.
            result.put(new JSONObject()
                    .put("id", contact.id)
                    .put("player", contact.player)
                    .put("athleteID", contact.athleteID)
                    .put("action", contact.action)
                    .put("result", contact.result)
                    .put("rating", contact.rating == null ? JSONObject.NULL : contact.rating)
                    .put("phase", "Manual")
                    .put("play", "Go")
                    .put("source", "Manual"));
        }
        return result;
    }

    static JSONObject snapshot(MatchLedger game) throws Exception {
        // Refusing while contacts are pending means the export contains only completed rallies.
        if (!game.tracking.pending().isEmpty()) throw new IllegalStateException("Finish the active rally before sharing stats.");
        var rallies = new JSONArray();
        for (var rally : game.tracking.rallies()) {
            // Unlike save, this omits rally.event. "winner" is derived from ours (false gives
            // "theirs"), and "formation" is built from the rotation (rotation 3 gives "Rotation
            // 3").
            rallies.put(new JSONObject()
                    .put("id", rally.id)
                    .put("setNumber", rally.set)
                    .put("rotation", rally.rotation)
                    .put("receiving", rally.receiving)
                    .put("winner", rally.ours ? "ours" : "theirs")
                    .put("formation", "Rotation " + rally.rotation)
                    .put("lineup", playerJSON(rally.lineup))
                    .put("contacts", contactJSON(rally.contacts)));
        }
        // The live rotation, server and set come from the ledger's current score, and
        // selectedFormations is always an empty object.
        return new JSONObject()
                .put("players", playerJSON(game.tracking.roster()))
                .put("rallies", rallies)
                .put("rotation", game.score().rotation)
                .put("serving", game.score().serving)
                .put("currentSet", game.score().set)
                .put("selectedFormations", new JSONObject());
    }
}
