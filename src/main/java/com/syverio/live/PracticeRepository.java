/*
 * Stores a list of PracticeGame sessions as one versioned JSON document in an AtomicFile and
 * rebuilds them from it. Each session carries its constructor fields (id, name, kind, target,
 * roster), the settings MainActivity changes (serve target zone, server rotation, serves per turn,
 * finished) and its reps, each with the serve landing when it has one. load replays the reps
 * through record and recordServe, so every rule the game enforces while scoring also applies to
 * saved data. Malformed or unsupported data makes load throw rather than skip an entry.
 */
package com.syverio.live;

import android.util.AtomicFile;

import com.syverio.live.core.PracticeGame;
import com.syverio.live.core.ServeTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PracticeRepository {
    /**
     * All reads and writes go through this AtomicFile, so a reader sees either the old or the new
     * complete document.
     */
    private final AtomicFile file;

    PracticeRepository(File directory) {
        // The file name is fixed, so two repositories on the same directory share one save file.
        file = new AtomicFile(new File(directory, "practice-games-v1.json"));
    }

    List<PracticeGame> load() throws Exception {
        var result = new ArrayList<PracticeGame>();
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
            var roster = new ArrayList<String>();
            var names = saved.getJSONArray("roster");
            for (int i = 0; i < names.length(); i++) roster.add(names.getString(i));
            // Kind.valueOf throws on an unknown kind, and the constructor rejects a bad target or
            // a repeated roster name.
            var game = new PracticeGame(saved.getString("id"), saved.getString("name"),
                    PracticeGame.Kind.valueOf(saved.getString("kind")), saved.getInt("target"), roster);
            var reps = saved.getJSONArray("reps");
            for (int i = 0; i < reps.length(); i++) {
                var rep = reps.getJSONObject(i);
                // Reps are replayed before finished is restored, since record refuses reps once a
                // game is finished. A landing rep must rate to the outcome saved with it.
                var landing = rep.optJSONObject("landing");
                if (landing == null) game.record(rep.getString("athlete"), rep.getString("outcome"));
                else {
                    game.recordServe(rep.getString("athlete"), new ServeTarget.Landing(landing.getDouble("x"),
                            landing.getDouble("y"), landing.getInt("targetZone")));
                    if (!game.reps.get(i).outcome.equals(rep.getString("outcome"))) throw new IllegalStateException("Saved serve does not match its landing");
                }
            }
            // A missing zone is stored as null, which the practice screen shows as zone 1.
            if (!saved.isNull("serveTargetZone")) {
                int zone = saved.getInt("serveTargetZone");
                if (zone < 1 || zone > 6) throw new IllegalStateException("Invalid target zone");
                game.serveTargetZone = zone;
            }
            game.servesPerTurn = saved.getInt("servesPerTurn");
            if (game.servesPerTurn < 1 || game.servesPerTurn > 50) throw new IllegalStateException("Invalid serves per turn");
            game.rotateServers = saved.getBoolean("rotateServers");
            game.finished = saved.getBoolean("finished");
            // A repeated id fails the whole load instead of dropping one copy.
            if (!ids.add(game.id)) throw new IllegalStateException("Duplicate saved practice");
            result.add(game);
        }
        return result;
    }

    void save(List<PracticeGame> games) throws Exception {
        var array = new JSONArray();
        for (var game : games) {
            var reps = new JSONArray();
            for (var rep : game.reps) {
                var landing = rep.serveLanding;
                reps.put(new JSONObject()
                        .put("athlete", rep.athlete)
                        .put("outcome", rep.outcome)
                        .put("landing", landing == null ? JSONObject.NULL : new JSONObject()
                                .put("x", landing.x)
                                .put("y", landing.y)
                                .put("targetZone", landing.targetZone)));
            }
            array.put(new JSONObject()
                    .put("id", game.id)
                    .put("name", game.name)
                    .put("kind", game.kind.name())
                    .put("target", game.target)
                    .put("roster", new JSONArray(game.roster))
                    .put("serveTargetZone", game.serveTargetZone == null ? JSONObject.NULL : game.serveTargetZone)
                    .put("rotateServers", game.rotateServers)
                    .put("servesPerTurn", game.servesPerTurn)
                    .put("finished", game.finished)
                    .put("reps", reps));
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
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
