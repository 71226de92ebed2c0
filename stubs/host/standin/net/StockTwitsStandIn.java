package standin.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for StockTwits' API (api.stocktwits.com), a server that can't be had: the symbols
 * trending now, which it is given, most trending first.
 */
public class StockTwitsStandIn implements Network.Server {
    private final List<String[]> mTrending = new CopyOnWriteArrayList<String[]>();

    public StockTwitsStandIn serveOn(Network network) {
        network.serve("api.stocktwits.com", this);
        return this;
    }

    /** The symbols trending now, each a symbol and its title. */
    public StockTwitsStandIn setTrending(String... symbolsAndTitles) {
        mTrending.clear();
        for (int i = 0; i < symbolsAndTitles.length; i += 2) {
            mTrending.add(new String[] {symbolsAndTitles[i], symbolsAndTitles[i + 1]});
        }
        return this;
    }

    @Override
    public Network.Response serve(Network.Request request) throws IOException {
        if (!request.path.equals("/api/2/trending/symbols.json")) {
            return Network.Response.text(404, "Not found");
        }
        try {
            final JSONArray symbols = new JSONArray();
            int id = 1;
            for (final String[] symbol : mTrending) {
                symbols.put(new JSONObject().put("id", id++).put("symbol", symbol[0]).put("title", symbol[1]));
            }
            return Network.Response.json(new JSONObject().put("response", new JSONObject().put("status", 200))
                    .put("symbols", symbols).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
