package standin.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Yahoo's retired services, servers that can't be had: the places service
 * (where.yahooapis.com, a place's WOEID by its name), YQL's weather.forecast table
 * (query.yahooapis.com, a WOEID's weather in the unit asked) and the finance quotes
 * (finance.yahoo.com/d/quotes.csv, the fields asked of the symbols asked). It keeps the places,
 * weather and quotes it is given, in degrees Fahrenheit and miles, and computes each answer.
 */
public class YahooStandIn {

    /** A day of the forecast, in degrees Fahrenheit. */
    public static class Day {
        final String day;
        final int code;
        final int lowF;
        final int highF;
        final String text;

        public Day(String day, int code, int lowF, int highF, String text) {
            this.day = day;
            this.code = code;
            this.lowF = lowF;
            this.highF = highF;
            this.text = text;
        }
    }

    private static class Weather {
        int code;
        int tempF;
        String text;
        int humidity;
        double visibilityMiles;
        Day[] days;
    }

    private final Map<String, String[]> mPlaces = new ConcurrentHashMap<String, String[]>();
    private final Map<String, Weather> mWeather = new ConcurrentHashMap<String, Weather>();
    private final Map<String, String[]> mQuotes = new ConcurrentHashMap<String, String[]>();

    /** Puts Yahoo's three servers on the network. */
    public YahooStandIn serveOn(Network network) {
        network.serve("where.yahooapis.com", this::places)
                .serve("query.yahooapis.com", this::weather)
                .serve("finance.yahoo.com", this::quotes);
        return this;
    }

    /** A place that can be looked up by its name. */
    public YahooStandIn addPlace(String name, String woeid, String city, String region, String country) {
        mPlaces.put(name.toLowerCase(Locale.US), new String[] {woeid, city, region, country});
        return this;
    }

    /** The weather at a WOEID now, and the coming days. */
    public YahooStandIn setWeather(String woeid, int code, int tempF, String text, int humidity,
            double visibilityMiles, Day... days) {
        final Weather weather = new Weather();
        weather.code = code;
        weather.tempF = tempF;
        weather.text = text;
        weather.humidity = humidity;
        weather.visibilityMiles = visibilityMiles;
        weather.days = days;
        mWeather.put(woeid, weather);
        return this;
    }

    /** A symbol's quote: its name, its last trade price and the change of the day. */
    public YahooStandIn setQuote(String symbol, String name, double price, double change) {
        mQuotes.put(symbol.toUpperCase(Locale.US), new String[] {name,
                String.format(Locale.US, "%.2f", price), String.format(Locale.US, "%+.2f", change)});
        return this;
    }

    private static final Pattern PLACE = Pattern.compile("places\\.q\\('(.*)'\\)");

    private Network.Response places(Network.Request request) throws IOException {
        final Matcher matcher = PLACE.matcher(request.path);
        if (!matcher.find()) {
            return Network.Response.text(400, "Bad request");
        }
        final String[] place = mPlaces.get(
                URLDecoder.decode(matcher.group(1), "UTF-8").trim().toLowerCase(Locale.US));
        try {
            final JSONArray found = new JSONArray();
            if (place != null) {
                found.put(new JSONObject().put("woeid", place[0]).put("name", place[1])
                        .put("locality1", place[1]).put("admin1", place[2]).put("country", place[3]));
            }
            return Network.Response.json(new JSONObject().put("places", new JSONObject()
                    .put("place", found).put("start", 0).put("count", found.length())
                    .put("total", found.length())).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static final Pattern FORECAST =
            Pattern.compile("from weather\\.forecast where woeid=(\\d+) and u='([cf])'");

    private Network.Response weather(Network.Request request) throws IOException {
        final String query = request.query.get("q");
        final Matcher matcher = FORECAST.matcher(query == null ? "" : query);
        if (!matcher.find()) {
            return Network.Response.text(400, "Bad request");
        }
        final Weather weather = mWeather.get(matcher.group(1));
        final boolean celsius = matcher.group(2).equals("c");
        String[] place = null;
        for (final String[] candidate : mPlaces.values()) {
            if (candidate[0].equals(matcher.group(1))) {
                place = candidate;
            }
        }
        try {
            if (weather == null || place == null) {
                return Network.Response.json(new JSONObject().put("query",
                        new JSONObject().put("count", 0).put("results", JSONObject.NULL)).toString());
            }
            final JSONArray forecast = new JSONArray();
            for (final Day day : weather.days) {
                forecast.put(new JSONObject().put("day", day.day).put("code", String.valueOf(day.code))
                        .put("low", temperature(day.lowF, celsius))
                        .put("high", temperature(day.highF, celsius)).put("text", day.text));
            }
            final JSONObject channel = new JSONObject()
                    .put("location", new JSONObject().put("city", place[1]).put("region", place[2])
                            .put("country", place[3]))
                    .put("units", new JSONObject().put("temperature", celsius ? "C" : "F")
                            .put("distance", celsius ? "km" : "mi").put("pressure", celsius ? "mb" : "in")
                            .put("speed", celsius ? "km/h" : "mph"))
                    .put("atmosphere", new JSONObject().put("humidity", String.valueOf(weather.humidity))
                            .put("visibility", String.format(Locale.US, "%.2f",
                                    celsius ? weather.visibilityMiles * 1.609344 : weather.visibilityMiles)))
                    .put("item", new JSONObject()
                            .put("condition", new JSONObject().put("code", String.valueOf(weather.code))
                                    .put("temp", temperature(weather.tempF, celsius)).put("text", weather.text))
                            .put("forecast", forecast));
            return Network.Response.json(new JSONObject().put("query", new JSONObject().put("count", 1)
                    .put("results", new JSONObject().put("channel", channel))).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String temperature(int fahrenheit, boolean celsius) {
        return String.valueOf(celsius ? Math.round((fahrenheit - 32) * 5 / 9.0) : fahrenheit);
    }

    private Network.Response quotes(Network.Request request) {
        final String fields = request.query.get("f");
        final String symbols = request.query.get("s");
        if (fields == null || symbols == null) {
            return Network.Response.text(400, "Bad request");
        }
        final StringBuilder csv = new StringBuilder();
        // The symbols come joined with '+', which the query decodes to spaces.
        for (final String symbol : symbols.trim().split("[\\s+]+")) {
            if (symbol.isEmpty()) {
                continue;
            }
            final String[] quote = mQuotes.get(symbol.toUpperCase(Locale.US));
            final StringBuilder line = new StringBuilder();
            for (final Matcher field = Pattern.compile("[a-z]\\d?").matcher(fields); field.find(); ) {
                if (line.length() > 0) {
                    line.append(',');
                }
                switch (field.group()) {
                    case "s":
                        line.append('"').append(symbol.toUpperCase(Locale.US)).append('"');
                        break;
                    case "n":
                        line.append('"').append(quote == null ? "N/A" : quote[0]).append('"');
                        break;
                    case "l1":
                        line.append(quote == null ? "0.00" : quote[1]);
                        break;
                    case "c1":
                        line.append(quote == null ? "N/A" : quote[2]);
                        break;
                    default:
                        line.append("N/A");
                }
            }
            csv.append(line).append("\r\n");
        }
        return new Network.Response(200, "application/octet-stream", csv.toString());
    }
}
