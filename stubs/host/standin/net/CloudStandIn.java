package standin.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the watch maker's cloud (api.example), a server that can't be had: the registration
 * of a user's device, with the device, app and watch facts it is sent, which it keeps (while it is
 * busy it refuses, and says when to try again); and the removal of a widget instance's push
 * registration, which it hands to the sports cloud that holds it.
 */
public class CloudStandIn implements Network.Server {
    private final List<Map<String, String>> mRegistrations = new ArrayList<Map<String, String>>();
    private int mRefusals;
    private SportsStandIn mPushes;

    public CloudStandIn serveOn(Network network) {
        network.serve("api.example", this);
        return this;
    }

    /** The sports cloud whose push registrations this cloud removes. */
    public CloudStandIn withPushes(SportsStandIn sports) {
        mPushes = sports;
        return this;
    }

    /** The next registrations are refused, this many of them. */
    public synchronized CloudStandIn refuse(int registrations) {
        mRefusals = registrations;
        return this;
    }

    /** The registrations it got, accepted or not, each as its form's fields. */
    public synchronized List<Map<String, String>> getRegistrations() {
        return new ArrayList<Map<String, String>>(mRegistrations);
    }

    @Override
    public synchronized Network.Response serve(Network.Request request) throws IOException {
        if (mPushes != null && request.path.equals("/metacloud/push/push_register.php")) {
            return mPushes.serve(request);
        }
        if (!request.path.equals("/metacloud/users/user_register.php") || !request.method.equals("POST")
                || !"watch".equals(request.header("meta"))) {
            return Network.Response.text(404, "Not found");
        }
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        for (final String pair : request.bodyText().split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        mRegistrations.add(fields);
        try {
            final JSONObject response = new JSONObject();
            if (mRefusals > 0) {
                mRefusals--;
                response.put("Code", 1).put("Reason", "Busy")
                        .put("UpdateTimestamp", System.currentTimeMillis() + 60000);
            } else {
                response.put("Code", 0).put("Reason", "").put("UpdateTimestamp", 0);
            }
            return Network.Response.json(new JSONObject().put("Response", response).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
