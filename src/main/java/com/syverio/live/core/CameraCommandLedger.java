/*
 * Runs each camera start or stop command at most once per operation UUID. execute records the
 * operation's intent before it calls the action, then caches the result, so a repeat with the same
 * UUID and intent returns the stored answer instead of acting again. Calls are synchronized, and
 * entries are never removed, so at most 256 operations fit.
 */
package com.syverio.live.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Bounds command identities and preserves at-most-once start/stop semantics. */
public final class CameraCommandLedger {
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    /**
     * Only the canonical hyphenated form is accepted, compared case-insensitively, and it is
     * returned lowercased so differently cased input maps to one key. Malformed text throws from
     * UUID.fromString.
     */
    public static String uuid(String value) {
        if (value == null || !UUID.fromString(value).toString().equalsIgnoreCase(value)) {
            throw new IllegalArgumentException("Invalid command or recording identity");
        }
        return value.toLowerCase(Locale.ROOT);
    }

    public synchronized String execute(
            String operationId,
            String command,
            String recordingId,
            Callable<String> action
    ) throws Exception {
        String operation = uuid(operationId);
        String recording = uuid(recordingId);
        if (!command.equals("start") && !command.equals("stop")) {
            throw new IllegalArgumentException("Unsupported camera command");
        }
        String intent = command + ':' + recording;
        Entry existing = entries.get(operation);
        if (existing != null) {
            if (!existing.intent.equals(intent)) throw new IllegalArgumentException("Command identity was reused");
            // The entry is stored before the action runs, so if the action threw, its result stays
            // null and a retry stops here rather than repeating a command whose effect is unknown.
            if (existing.result == null) throw new IllegalStateException("Command outcome uncertain; check camera status");
            return existing.result;
        }
        if (entries.size() >= 256) throw new IllegalStateException("Reconnect before sending more commands");
        Entry entry = new Entry(intent);
        entries.put(operation, entry);
        entry.result = action.call();
        return entry.result;
    }

    private static final class Entry {
        final String intent;
        String result;
        Entry(String intent) { this.intent = intent; }
    }
}
