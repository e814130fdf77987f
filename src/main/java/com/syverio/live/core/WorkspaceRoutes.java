/*
 * Resolves a workspace section name to its title and to an app URL under ORIGIN, and checks
 * whether a URL string points at that origin over HTTPS. Unknown section names fall back to
 * "film", so title and path always return a value for them.
 */
package com.syverio.live.core;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Workspace sections, their titles and the URLs that open them. */
public final class WorkspaceRoutes {
    public static final String ORIGIN = "https://team-portal.example";
    /**
     * Same order as TITLES, which title matches by index.
     */
    public static final List<String> SECTIONS = Collections.unmodifiableList(Arrays.asList(
        "film", "reports", "athletes", "matches", "schedule", "practice", "practiceStats",
        "playbook", "messages", "members", "evaluations", "highlights"));
    public static final List<String> TITLES = Collections.unmodifiableList(Arrays.asList(
        "Cloud Film & Review", "Team & match stats", "Athlete profiles", "Games",
        "Schedule & tournaments", "Practice Plans", "Practice results", "Formations & Team Settings",
        "Notifications · All teams", "Invitations & members", "Player evaluations",
        "My highlights"));

    /**
     * Accepts only https on the ORIGIN host, with no user info and no port other than 443; a
     * malformed or null string gives false.
     */
    public static boolean trusted(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equalsIgnoreCase(uri.getScheme()) && "team-portal.example".equalsIgnoreCase(uri.getHost())
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception invalid) { return false; }
    }

    /**
     * Null or unknown values become film.
     */
    public static String section(String value) { return SECTIONS.contains(value) ? value : "film"; }

    public static String title(String value) { return TITLES.get(SECTIONS.indexOf(section(value))); }

    public static String path(String section, String teamId) {
        String canonical = section(section);
        // The practice section opens inside the playbook view, with its tab chosen by playbookTab.
        String query = "view=" + (canonical.equals("practice") ? "playbook" : canonical);
        if (canonical.equals("practice")) query += "&playbookTab=practice";
        if (teamId != null && !teamId.isEmpty()) {
            // teamId is form-encoded, so path("practice", "t 1") ends in
            // view=playbook&playbookTab=practice&teamId=t+1; a null or empty id is left out.
            try { query += "&teamId=" + URLEncoder.encode(teamId, "UTF-8"); }
            catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); }
        }
        return ORIGIN + "/app/?" + query;
    }

    private WorkspaceRoutes() {}
}
