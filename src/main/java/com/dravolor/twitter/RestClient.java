package com.dravolor.twitter;

import com.dravolor.twitter.pojo.Message;
import com.dravolor.twitter.pojo.Tweet;
import com.dravolor.util.LogUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * Twitter's REST API: the user's direct messages and the mentions of the user, newest first.
 * Each request is signed with the user's credentials.
 */
public class RestClient {
    private static final String TAG = LogUtils.makeLogTag(RestClient.class);

    private static final String API_URL = "https://api.twitter.com/1.1/";
    private static final String DIRECT_MESSAGES = "direct_messages.json";
    private static final String MENTIONS_TIMELINE = "statuses/mentions_timeline.json";

    private static final ObjectMapper sMapper = new ObjectMapper();

    private static volatile AuthCredentials sAuthCredentials;

    public static void setAuthCredentials(AuthCredentials authCredentials) {
        sAuthCredentials = authCredentials;
    }

    public static List<Message> fetchMessages()
            throws OAuthExpectationFailedException, OAuthMessageSignerException, IOException,
            IllegalAccessException {
        return fetchMessages(null);
    }

    /**
     * @param sinceId only messages newer than this one, or all when null
     */
    public static List<Message> fetchMessages(Long sinceId)
            throws OAuthExpectationFailedException, OAuthMessageSignerException, IOException,
            IllegalAccessException {
        return get(DIRECT_MESSAGES, sinceId, new TypeReference<List<Message>>() {});
    }

    public static List<Tweet> fetchTimelineMentions()
            throws OAuthExpectationFailedException, OAuthMessageSignerException, IOException,
            IllegalAccessException {
        return fetchTimelineMentions(null);
    }

    public static List<Tweet> fetchTimelineMentions(Long sinceId)
            throws OAuthExpectationFailedException, OAuthMessageSignerException, IOException,
            IllegalAccessException {
        return get(MENTIONS_TIMELINE, sinceId, new TypeReference<List<Tweet>>() {});
    }

    private static <T> T get(String resource, Long sinceId, TypeReference<T> type)
            throws OAuthExpectationFailedException, OAuthMessageSignerException, IOException,
            IllegalAccessException {
        final AuthCredentials credentials = sAuthCredentials;
        if (credentials == null) {
            throw new IllegalAccessException("No Twitter credentials");
        }
        final URL url = new URL(API_URL + resource + (sinceId == null ? "" : "?since_id=" + sinceId));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            credentials.createOAuthConsumer().sign(connection);
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + resource + ": HTTP " + status);
            }
            final InputStream in = connection.getInputStream();
            try {
                return sMapper.readValue(in, type);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
