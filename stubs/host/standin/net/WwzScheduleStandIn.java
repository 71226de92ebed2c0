package standin.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the watch maker's release schedule (watchvendor.example), a server that can't be
 * had: the release time of each country it is given (UTC, "yyyy-MM-dd HH:mm:ss"), for the country
 * asked or all of them.
 */
public class WwzScheduleStandIn implements Network.Server {
    private final List<String[]> mReleases = new CopyOnWriteArrayList<String[]>();

    public WwzScheduleStandIn serveOn(Network network) {
        network.serve("watchvendor.example", this);
        return this;
    }

    public WwzScheduleStandIn addRelease(String country, String utcTime) {
        mReleases.add(new String[] {country, utcTime});
        return this;
    }

    @Override
    public Network.Response serve(Network.Request request) throws IOException {
        if (!request.path.equals("/lights/camera/action/releases.php")) {
            return Network.Response.text(404, "Not found");
        }
        final String country = request.query.get("country");
        try {
            final JSONArray releases = new JSONArray();
            for (final String[] release : mReleases) {
                if ("all".equals(country) || release[0].equalsIgnoreCase(country)) {
                    releases.put(new JSONObject().put("country", release[0]).put("release", release[1]));
                }
            }
            return Network.Response.json(new JSONObject().put("releases", releases).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
