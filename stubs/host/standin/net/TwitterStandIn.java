package standin.net;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Twitter on api.twitter.com, a sign-in service and a server that can't be had:
 * the OAuth 1.0a token steps (the user's authorize step answers at once, as a user who approves
 * would), and the REST API's direct messages and mentions of the user, which the stand-in is
 * given. Every request must be signed (HMAC-SHA1) with the consumer's secret and the token's.
 */
public class TwitterStandIn implements Network.Server {
    public static final String HOST = "api.twitter.com";

    private final String mConsumerKey;
    private final String mConsumerSecret;
    /** token -> its secret, for request and access tokens */
    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mVerifiers = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mCallbacks = new ConcurrentHashMap<String, String>();
    private final List<String> mAccessTokens = new ArrayList<String>();
    private final List<Long> mMessageIds = new ArrayList<Long>();
    private final List<String> mMessages = new ArrayList<String>();
    private final List<Long> mMentionIds = new ArrayList<Long>();
    private final List<String> mMentions = new ArrayList<String>();
    private int mSignedRequests;

    public TwitterStandIn(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    /** An access token the user has already granted, as a signed-in app keeps it. */
    public synchronized String[] grantAccessToken() {
        final String token = "access-" + UUID.randomUUID();
        final String secret = UUID.randomUUID().toString();
        mTokens.put(token, secret);
        mAccessTokens.add(token);
        return new String[] {token, secret};
    }

    public synchronized void addDirectMessage(long id, long senderId, String senderName,
            String senderScreenName, String text) {
        mMessageIds.add(id);
        mMessages.add("{\"id\":" + id + ",\"text\":" + quote(text) + ",\"created_at\":\"Mon Dec 15 10:00:00 +0000 2026\","
                + "\"sender\":" + user(senderId, senderName, senderScreenName) + ","
                + "\"recipient\":" + user(1, "Me", "me") + "}");
    }

    public synchronized void addMention(long id, long authorId, String authorName,
            String authorScreenName, String text) {
        mMentionIds.add(id);
        mMentions.add("{\"id\":" + id + ",\"text\":" + quote(text) + ",\"retweeted\":false,"
                + "\"created_at\":\"Mon Dec 15 10:00:00 +0000 2026\","
                + "\"user\":" + user(authorId, authorName, authorScreenName) + "}");
    }

    public synchronized int getSignedRequests() {
        return mSignedRequests;
    }

    private static String user(long id, String name, String screenName) {
        return "{\"id\":" + id + ",\"name\":" + quote(name) + ",\"screen_name\":" + quote(screenName)
                + ",\"description\":\"\"}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        final Map<String, String> values = new TreeMap<String, String>();
        for (final String pair : text.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    /**
     * The OAuth parameters of a request whose signature is right, or null.
     */
    private Map<String, String> verify(Network.Request request) throws IOException {
        final String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return null;
        }
        final Map<String, String> oauth = new TreeMap<String, String>();
        for (final String field : authorization.substring(6).split(",")) {
            final String[] pair = field.trim().split("=", 2);
            oauth.put(URLDecoder.decode(pair[0], "UTF-8"),
                    URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
        }
        if (!mConsumerKey.equals(oauth.get("oauth_consumer_key"))) {
            return null;
        }
        final String token = oauth.get("oauth_token");
        final String tokenSecret = token == null || token.isEmpty() ? "" : mTokens.get(token);
        if (tokenSecret == null) {
            return null;
        }
        final Map<String, String> parameters = new TreeMap<String, String>(request.query);
        parameters.putAll(oauth);
        parameters.remove("oauth_signature");
        parameters.remove("realm");
        final String type = request.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parameters.putAll(form(request.bodyText()));
        }
        final StringBuilder normalized = new StringBuilder();
        for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
        }
        final String base = request.method + "&" + encode(request.url()) + "&" + encode(normalized.toString());
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(mConsumerSecret) + "&" + encode(tokenSecret))
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            final String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            // The request's OAuth parameters, in the header or in the query
            parameters.put("oauth_signature", oauth.get("oauth_signature"));
            return signature.equals(oauth.get("oauth_signature")) ? parameters : null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String newer(List<Long> ids, List<String> items, String sinceId) {
        final long since = sinceId == null ? Long.MIN_VALUE : Long.parseLong(sinceId);
        final StringBuilder json = new StringBuilder("[");
        for (int i = items.size() - 1; i >= 0; i--) {
            if (ids.get(i) > since) {
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append(items.get(i));
            }
        }
        return json.append(']').toString();
    }

    @Override
    public synchronized Network.Response serve(Network.Request request) throws IOException {
        if (request.path.equals("/oauth/authorize")) {
            // The user signs in and approves the app.
            final String token = request.query.get("oauth_token");
            final String verifier = mVerifiers.get(token);
            final Network.Response redirect = new Network.Response(302, "text/html", "");
            redirect.headers.put("Location", mCallbacks.get(token) + "?oauth_token=" + token
                    + "&oauth_verifier=" + verifier);
            return verifier == null ? Network.Response.text(404, "Unknown token") : redirect;
        }
        final Map<String, String> oauth = verify(request);
        if (oauth == null) {
            return Network.Response.text(401, "Could not authenticate you");
        }
        mSignedRequests++;
        if (request.path.equals("/oauth/request_token")) {
            final String token = "request-" + UUID.randomUUID();
            final String secret = UUID.randomUUID().toString();
            mTokens.put(token, secret);
            mVerifiers.put(token, UUID.randomUUID().toString());
            mCallbacks.put(token, oauth.get("oauth_callback"));
            return Network.Response.text(200, "oauth_token=" + token + "&oauth_token_secret=" + secret
                    + "&oauth_callback_confirmed=true");
        }
        if (request.path.equals("/oauth/access_token")) {
            final String token = oauth.get("oauth_token");
            if (token == null || !mVerifiers.get(token).equals(oauth.get("oauth_verifier"))) {
                return Network.Response.text(401, "Invalid verifier");
            }
            mVerifiers.remove(token);
            mTokens.remove(token);
            final String[] access = grantAccessToken();
            return Network.Response.text(200, "oauth_token=" + access[0] + "&oauth_token_secret="
                    + access[1] + "&user_id=1&screen_name=me");
        }
        if (!mAccessTokens.contains(oauth.get("oauth_token"))) {
            return Network.Response.text(401, "Invalid or expired token");
        }
        if (request.path.equals("/1.1/direct_messages.json")) {
            return Network.Response.json(newer(mMessageIds, mMessages, request.query.get("since_id")));
        }
        if (request.path.equals("/1.1/statuses/mentions_timeline.json")) {
            return Network.Response.json(newer(mMentionIds, mMentions, request.query.get("since_id")));
        }
        return Network.Response.text(404, "Sorry, that page does not exist");
    }
}
