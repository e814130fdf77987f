/*
 * SKELETON: the team server stand-in's upload endpoints (multipart start, sign, part PUT,
 * complete); to be completed with the upload issue.
 */
package com.syverio.live.host;

import org.json.JSONObject;

final class TeamServerUploads {
  JSONObject handle(TeamServer server, TeamServer.Request request) throws Exception {
    throw new TeamServer.Failure(404, "Not found.");
  }
}
