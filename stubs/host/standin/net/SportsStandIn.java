package standin.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sports feeds and their push cloud, servers that can't be had: the team lists of
 * each league (an error while a league has none) and the NFL's game of a team (on the address
 * the app names, which the network keeps on this machine); the push registrations of widget
 * instances (a device, an instance, a datasource and its team), answered with the team's game,
 * and their removal; and the pushes that go to a registered device when a game changes, sent the
 * way Google's push service delivers them. It keeps the teams, games and registrations it is
 * given or gets, and answers only requests that carry the feeds' "meta: watch" header.
 */
public class SportsStandIn {
    /** The league of each team list's path. */
    private static final Map<String, String> TEAM_LISTS = new ConcurrentHashMap<String, String>();
    static {
        TEAM_LISTS.put("/metasports/v1/NFL/NFL_teaminfo", "NFL");
        TEAM_LISTS.put("/sportsfeed/v1/NCAA/NCAA_teaminfo", "NCAABB");
        TEAM_LISTS.put("/v1/NCAAFB/NCAA_teaminfo", "NCAAFB");
        TEAM_LISTS.put("/api/v1/NHL/NHL_teaminfo", "NHL");
    }

    private final Map<String, List<JSONObject>> mTeams = new ConcurrentHashMap<String, List<JSONObject>>();
    private final List<JSONObject> mGames = new ArrayList<JSONObject>();
    /** The game of a datasource's team, as the push payload carries it. */
    private final Map<String, String> mPayloads = new ConcurrentHashMap<String, String>();
    /** Each registered instance's registration: "d", "i", "t" and the team "p.t". */
    private final Map<String, JSONObject> mRegistrations = new ConcurrentHashMap<String, JSONObject>();
    private final List<String> mUnregistered = new ArrayList<String>();

    public SportsStandIn serveOn(Network network) {
        for (final String host : new String[] {"203.0.113.10", "sports.example",
                "scores.sportsfeed.example", "sports-feed.example", "sports.vendor.example",
                "sports.push.example", "sports.widgetcloud.example"}) {
            network.serve(host, this::serve);
        }
        return this;
    }

    /** A team of the league (NFL, NCAABB, NCAAFB or NHL), as name-value pairs of its feed. */
    public SportsStandIn addTeam(String league, String... fields) {
        try {
            final JSONObject team = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) {
                team.put(fields[i], fields[i + 1]);
            }
            mTeams.computeIfAbsent(league, key -> new ArrayList<JSONObject>()).add(team);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** An NFL game, as name-value pairs of the feed (HomeTeamAbbr, AwayTeamAbbr, Status, ...). */
    public synchronized SportsStandIn addGame(String... fields) {
        try {
            final JSONObject game = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) {
                game.put(fields[i], fields[i + 1]);
            }
            mGames.add(game);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** The game of a datasource's team (for example "m_10000107", NBA) in the push payload's form. */
    public SportsStandIn setGame(String datasource, String team, String payload) {
        mPayloads.put(datasource + "/" + team, payload);
        return this;
    }

    /** The registration of the instance, or null. */
    public JSONObject getRegistration(String instanceId) {
        return mRegistrations.get(instanceId);
    }

    /** The instances whose registration was removed. */
    public synchronized List<String> getUnregistered() {
        return new ArrayList<String>(mUnregistered);
    }

    /**
     * The game of a datasource's team changes: each instance registered for it gets a push, which
     * Google's push service delivers to the app as the c2dm RECEIVE broadcast.
     */
    public void changeGame(android.content.Context context, String datasource, String team,
            String payload) throws JSONException {
        setGame(datasource, team, payload);
        for (final JSONObject registration : mRegistrations.values()) {
            if (registration.getString("t").equals(datasource)
                    && registration.getJSONObject("p").getString("t").equals(team)) {
                push(context, registration.getString("i"), datasource, payload);
            }
        }
    }

    /** Google's push service delivers a message of the cloud for the instance. */
    public static void push(android.content.Context context, String instanceId, String datasource,
            String payload) throws JSONException {
        context.sendBroadcast(new android.content.Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName())
                .putExtra("i", instanceId).putExtra("t", datasource)
                .putExtra("p", new JSONObject().put("c", "0").put("p", payload).toString())
                .putExtra("from", "sports-cloud").putExtra("collapse_key", "do_not_collapse"));
    }

    synchronized Network.Response serve(Network.Request request) throws IOException {
        // Unregistering goes without the feeds' header.
        if (!"watch".equals(request.header("meta")) && !request.method.equals("DELETE")) {
            return Network.Response.text(403, "Forbidden");
        }
        try {
            final JSONObject reply = new JSONObject();
            final String league = TEAM_LISTS.get(request.path);
            if (league != null) {
                final JSONArray teams = new JSONArray();
                for (final JSONObject team : mTeams.getOrDefault(league, new ArrayList<JSONObject>())) {
                    teams.put(team);
                }
                reply.put("Response", teams.length() == 0 ? status(1, "No teams") : status(0, ""));
                reply.put("Results", teams.length() == 0 ? JSONObject.NULL : teams);
            } else if (request.path.equals("/metasports/v1/NFL/NFL_game")) {
                final String team = request.query.get("abbr");
                JSONObject found = null;
                for (final JSONObject game : mGames) {
                    if (game.optString("HomeTeamAbbr").equals(team)
                            || game.optString("AwayTeamAbbr").equals(team)) {
                        found = game;
                    }
                }
                reply.put("Response", found == null ? status(1, "No game for " + team) : status(0, ""));
                reply.put("Results", found == null ? JSONObject.NULL : found);
            } else if (request.path.endsWith("/push_register.php")) {
                final JSONObject registration = new JSONObject(request.bodyText());
                final String instance = registration.getString("i");
                if (request.method.equals("DELETE")) {
                    mRegistrations.remove(instance);
                    mUnregistered.add(instance);
                    reply.put("Response", status(0, ""));
                } else if (!registration.has("d")) {
                    reply.put("Response", status(2, "Unknown device")
                            .put("Next_update", String.valueOf(System.currentTimeMillis() + 60000)));
                } else {
                    mRegistrations.put(instance, registration);
                    final String payload = mPayloads.get(registration.getString("t") + "/"
                            + registration.getJSONObject("p").getString("t"));
                    reply.put("Response", payload == null ? status(1, "No game").put("Next_update",
                            String.valueOf(System.currentTimeMillis() + 3600000)) : status(0, ""));
                    if (payload != null) {
                        reply.put("Results", new JSONObject().put("p",
                                new JSONObject().put("c", "0").put("p", payload)));
                    }
                }
            } else {
                return Network.Response.text(404, "Not found");
            }
            return Network.Response.json(reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject status(int code, String reason) throws JSONException {
        return new JSONObject().put("Code", code).put("Reason", reason);
    }
}
