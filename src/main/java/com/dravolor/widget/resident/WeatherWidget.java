/*
 * Renders weather widgets for instances stored through InstantiatedWidgets and pushes a bitmap for
 * each one. An update request starts a thread that runs the shared fetchAndUpdate task under its
 * lock. That task picks a location for each instance and resolves it to a woeid plus a display
 * city name with one HTTP call. It then fetches the forecast as JSON with a second call and parses
 * it with Jackson into WeatherInfoData. Finally it draws a cell, row or full-screen bitmap, or an
 * error bitmap when no location is available. The city name and the last auto-detected location
 * are kept in fields shared across runs and instances.
 */
package com.dravolor.widget.resident;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.monitor.LocationMonitor;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.Utils.drawText;
import static com.dravolor.util.Utils.getBitmap;
import static com.dravolor.util.Utils.inversePixel;
import static com.dravolor.util.WidgetUtils.type2BtoTypeD;
import static com.dravolor.util.WidgetUtils.typeBtoTypeC;
import static com.dravolor.util.WidgetUtils.widgetInstanceSelection;
import static com.dravolor.util.WidgetUtils.widgetInstanceSelectionArguments;

public class WeatherWidget extends BaseWidget {
    /**
     * Log tag built once from the class and passed to every LOGD/LOGI/LOGE call here.
     */
    private static final String TAG = LogUtils.makeLogTag(WeatherWidget.class);

    /**
     * Appended as the last query parameter of the woeid lookup URL.
     */
    private static final String Yahoo_WEATHER_APP_ID = "YOUR_YAHOO_APP_ID";

    /**
     * Asset drawn first, at 0,0, as the backdrop of the 96x96 full layout.
     */
    private static final String sFullScreenWeatherBackground = "full_weather.png";

    /**
     * Asset drawn after the temperature digits in the full layout's icon-and-temperature strip.
     */
    private static final String sDegreesSymbol = "degrees.bmp";
    /**
     * Asset drawn before the digits when the current temperature is negative; it advances the
     * strip by 7 px instead of 13.
     */
    private static final String sMinusSymbol = "minus.bmp";

    /**
     * Forecast URL is sWeatherUrl1 + woeid + sWeatherUrl2 + unit letter + sWeatherUrl3, so the
     * woeid ends up inside the URL-encoded query text.
     */
    private static final String sWeatherUrl1 = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid=";
    private static final String sWeatherUrl2 = "%20and%20u='";
    private static final String sWeatherUrl3 = "'&format=json";

    /**
     * The lookup URL is sWoeidUrl1 + the URL-encoded location + sWoeidUrl2 + the app id, so a
     * user-typed city or a "lat,lon" string fits inside the quoted argument.
     */
    private static final String sWoeidUrl1 = "http://where.yahooapis.com/v1/places.q('";
    private static final String sWoeidUrl2 = "')?format=json&appid=";

    /**
     * Lazily created singleton that holds the shared fetch state below.
     */
    private static WeatherWidget sInstance;

    /**
     * Scope of the next fetchAndUpdate run: true selects every instance of this widget type, false
     * selects only instanceID.
     */
    private boolean updateAll = false;
    /**
     * Passed unchanged to InstantiatedWidgets.updateBitmap for each bitmap sent in the current
     * run.
     */
    private boolean checkChanges = false;
    /**
     * Last forecast sent by layout 0, 1 or 3. It is one field for all instances, so
     * checkValueChanged compares against whichever instance was drawn most recently.
     */
    private WeatherInfoData prevWeatherInfo;

    /**
     * Static so it survives across runs. It holds the last city name resolved in auto mode and is
     * used as the location string when no device fix is available.
     */
    private static String autoDetectedLocation;

    /**
     * The first call creates the instance with the given context; later calls return the same
     * object and ignore their argument.
     */
    public static WeatherWidget getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WeatherWidget(context);
        }
        return sInstance;
    }

    /**
     * Fills in the BaseWidget metadata. The id 6 is the type value that fetchAndUpdate also passes
     * as "6" when selecting instances. The supported-layouts value 11 has bits 0, 1 and 3 set (1 +
     * 2 + 8), and the default interval is 30 × 60 × 1000 = 1,800,000 ms.
     */
    private WeatherWidget(Context context) {
        super(context);

        mId = 6L;

        // Layouts 0, 1 and 3
        mSupportedLayouts = 11;

        mName = mContext.getString(R.string.weather_widget_name);
        mDatasourceName = mContext.getString(R.string.widget_category_dravolor);

        mDescription = mContext.getString(R.string.weather_widget_desc);

        // Periodically but not too often, 30m default
        mDefaultUpdateInterval = 1800000L;

        // Used for new instances: auto location, Fahrenheit, and a fixed fallback city.
        mDefaultSettings = new Settings();

        mIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.widget_icon_weather);
    }

    /**
     * Per-instance preferences. They are serializable so they can be stored with the instance, and
     * fetchAndUpdate casts instance.getSettings() back to this type.
     */
    public static final class Settings implements Serializable {

        /**
         * When true, fetchAndUpdate ignores location and uses the device fix or the last
         * auto-detected city.
         */
        public boolean isAutoLocation;

        /**
         * Chooses the unit letter 'f' or 'c' placed in the forecast query.
         */
        public boolean isFahrenheit;

        /**
         * City text sent to the woeid lookup when isAutoLocation is false; null or empty yields
         * the "Set Location" error bitmap.
         */
        public String location;

        public Settings(boolean isAutoLocation, boolean isFarhrenheit, String location) {
        }

        /**
         * Defaults used by mDefaultSettings.
         */
        public Settings() {
            this.isAutoLocation = true;
            this.isFahrenheit = true;
            this.location = "Dallas";
        }
    }

    /**
     * A new mapper is built for every forecast request. Unknown JSON fields are skipped, so
     * WeatherInfoData only needs the fields it declares, and snake_case mapping leaves its
     * one-word lowercase field names unchanged.
     */
    private static ObjectMapper configureObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();

        // Don't throw an exception when json has extra fields you
        // don't need.
        mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Set property and enumeration fields' names to lower case with underscores
        // e.g., myWeatherInfo to my_weather_info
        mapper.setPropertyNamingStrategy(
                PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

        // Ignore null values in maps
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

        // Pretty print
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        return mapper;
    }

    /**
     * Resolves a free-text place or "lat,lon" string to a woeid string and, as a side effect, sets
     * mCurrentCityName. Both values come from the first entry of places.place. Any exception,
     * including a missing or empty place array, is logged and yields null when it happens before
     * the woeid is read; mCurrentCityName then keeps its previous value.
     */
    private String fetchWoeidInfo(String location) {
        LOGD(TAG, "Fetching Woeid Info for quering weather data...");
        String woeid = null;

        try {
            // UTF-8 encoding keeps spaces and commas in values such as "New York" or "32.7,-96.8"
            // valid inside the URL.
            URL url = new URL(sWoeidUrl1 + URLEncoder.encode(location, "UTF-8") + sWoeidUrl2 + Yahoo_WEATHER_APP_ID);
            // Plain HttpURLConnection with default settings; a non-2xx reply makes getInputStream
            // throw, which lands in the catch below.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The response is in json format, so you can read it with a string buffer
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            StringBuilder builder = new StringBuilder();

            String line;
            // Reads the whole body into memory, one line at a time, before parsing.
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }

            reader.close();

            // Parse json and retrieve the location info
            JSONObject jsonObject = new JSONObject(builder.toString());

            // optString gives "" rather than throwing when the first place has no woeid field, so
            // the caller may receive an empty woeid.
            woeid = jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("woeid");
            String mCurrentLocation;
            // Picks the most specific non-empty name in the order locality2, locality1, admin3,
            // admin2, admin1; if all are empty the name becomes "N/A".
            if (!jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("locality2").equals(""))
                mCurrentLocation = (jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("locality2"));
            else if (!jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("locality1").equals(""))
                mCurrentLocation = (jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("locality1"));
            else if (!jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("admin3").equals(""))
                mCurrentLocation = (jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("admin3"));
            else if (!jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("admin2").equals(""))
                mCurrentLocation = (jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("admin2"));
            else if (!jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("admin1").equals(""))
                mCurrentLocation = (jsonObject.getJSONObject("places").getJSONArray("place").getJSONObject(0).optString("admin1"));
            else
                mCurrentLocation = "N/A";

            // Read later by cellWidgetPixels and fullWidgetPixels and by the auto-location save in
            // fetchAndUpdate, so this call must come before those renders.
            mCurrentCityName = mCurrentLocation;
        } catch (Exception e) {
            // Failures are only logged here; fetchWeatherInfo then receives the null and returns
            // null, and the instance is skipped without a bitmap.
            LOGD(TAG, "Failed to fetch the Woeid info.");
            return woeid;
        }
        LOGI(TAG, "woeid is " + woeid);

        // Reached only when the whole lookup succeeded.
        return woeid;
    }

    /**
     * Returns null when there is no woeid; otherwise it returns a Reply holding the HTTP status
     * and the parsed forecast. IO and JSON errors propagate to fetchAndUpdate's per-instance catch
     * blocks.
     */
    private static Reply fetchWeatherInfo(Settings settings, String woeid)
            throws IOException, JSONException {
        // A null woeid comes from a failed lookup; returning null lets fetchAndUpdate skip the
        // instance through its reply != null check.
        if (woeid == null) return null;
        LOGD(TAG, "Fetching Weather Info from Yahoo!...");

        int degree;
        // The letter is stored as an int and cast back to char when the URL is built, so
        // Fahrenheit yields u='f' and Celsius u='c'.
        if (settings.isFahrenheit) {
            degree = 'f';
        } else {
            degree = 'c';
        }

        // For woeid 2388929 in Fahrenheit, the query ends with
        // woeid=2388929%20and%20u='f'&format=json.
        URL url = new URL(sWeatherUrl1 + woeid + sWeatherUrl2 + (char) degree + sWeatherUrl3);
        LOGD(TAG, "URL is: " + url);
        // The request is only sent when getInputStream is called below.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Get the input stream after sending the HTTP request, and use com.fasterxml.jackson to parse the json
        InputStream input = new BufferedInputStream(connection.getInputStream());
        // Built per call; see configureObjectMapper for the parsing rules that make partial JSON
        // acceptable.
        ObjectMapper mapper = configureObjectMapper();
        // Jackson reads directly from the stream into the nested WeatherInfoData classes; fields
        // missing from the JSON stay null.
        WeatherInfoData mWeatherInfoData = mapper.readValue(input, WeatherInfoData.class);

        // The status is read after the body is consumed; fetchAndUpdate draws only when it is 200.
        return new Reply(connection.getResponseCode(), mWeatherInfoData);
    }

    /**
     * Runs only from startFetch, inside synchronized (fetchAndUpdate) and after updateAll,
     * instanceID and checkChanges have been set. It queries the stored instances and handles each
     * one independently: choose a location, look up the woeid, fetch the forecast, then render for
     * the instance's layout. Errors for one instance are caught and logged, and the loop moves on
     * to the next.
     */
    private final Runnable fetchAndUpdate = new Runnable() {
        public void run() {
            LOGI(TAG, "fetchAndUpdate...");
            ContentResolver resolver = mContext.getContentResolver();

            // Prepare a list of all instantiated widgets of this type
            String where = widgetInstanceSelection(updateAll);
            // Either only the type id, or the specific instance id plus the type id, matching the
            // shape of the selection built from updateAll.
            String[] selectionArgs;
            if (updateAll) {
                selectionArgs = widgetInstanceSelectionArguments(Integer.toString(6));
            } else {
                selectionArgs = widgetInstanceSelectionArguments(instanceID,
                        Integer.toString(6));
            }

            // No projection is given; each row is turned into an Entity by the iterator below.
            Cursor cursor = InstantiatedWidgets.query(resolver,
                    null, where, selectionArgs);
            // Iterates the entities backed by cursor, which is closed after the loop.
            EntityIterator ei = InstantiatedWidgets.newEntityIterator(cursor);

            while (ei.hasNext()) {
                Entity entity = ei.next();
                // Wraps the stored row to expose id, layout and settings.
                BaseWidgetInstance instance = new BaseWidgetInstance(entity);

                String widgetId = Long.toString(instance.getId());
                int layout = instance.getLayout();
                // The cast assumes the stored settings object was saved as this widget's Settings
                // type.
                Settings settings = (Settings) instance.getSettings();

                try {
                    // Make request for daily weather data
                    String location = null;
                    // Priority in auto mode: a fresh device fix, then the last fix kept in
                    // currentLocation, then the last resolved city name in autoDetectedLocation.
                    if (settings.isAutoLocation) {
                        mLocationMonitor = LocationMonitor.getInstance(mContext);
                        // currentLocation is overwritten only by a non-null fix, so an earlier fix
                        // stays in use when the monitor has none.
                        if (mLocationMonitor.getLocation() != null)
                            currentLocation = mLocationMonitor.getLocation();
                        if (currentLocation != null) {
                            location = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                            LOGD(TAG, "auto detect location is:" + location);
                        } else if (autoDetectedLocation != null) {
                            // A city name such as "Austin" replaces coordinates, so the lookup can
                            // still resolve a place.
                            location = autoDetectedLocation;
                            LOGD(TAG, "auto detect failed and get default location: " + location);
                        } else {
                            LOGD(TAG, "No Location from auto detect...");
                        }

                    } else if (settings.location != null) {
                        // A non-null but empty string still falls into the error case below.
                        location = settings.location;
                        LOGD(TAG, "user settings' location is: " + location);
                    } else {
                        LOGD(TAG, "No Location found from user input");
                    }

                    // Empty or missing location draws the "Set" / "Location" error bitmap for this
                    // instance and skips all network calls.
                    if (location == null || location.equals("")) {
                        drawWeatherWidgetError(layout, Long.valueOf(widgetId), "Set", "Location");
                        LOGD(TAG, "Weather widget has no location...");
                        // Continues with the next entity; the cursor is still closed after the
                        // loop.
                        continue;
                    }

                    LOGI(TAG, "Current location is: " + location);

                    // Use current location here
                    String woeid = fetchWoeidInfo(location);

                    // A null woeid from the lookup makes this return null, so nothing is drawn for
                    // this instance.
                    Reply reply = fetchWeatherInfo(settings, woeid);

                    // Only a parsed reply with HTTP 200 updates the saved city or any bitmap.
                    if (reply != null && reply.status == 200) {
                        // Save the location
                        if (settings.isAutoLocation && !mCurrentCityName.equals(autoDetectedLocation)) {
                            // Stores the city name (for example "Dallas") rather than coordinates,
                            // so a later run without a fix can look it up by name.
                            autoDetectedLocation = mCurrentCityName;
                            LOGD(TAG, "Save location is:" + autoDetectedLocation);
                        }

                        // Layout values match drawWeatherWidgetError: 0 is the 48x48 cell, 1 the
                        // 96x48 row, 3 the 96x96 full screen.
                        switch (layout) {
                            case 0:
                                // With no previous data this always draws; otherwise it draws only
                                // when checkValueChanged reports a difference in the compared
                                // fields.
                                if (checkValueChanged(prevWeatherInfo, reply.replyWeatherInfoData)) {
                                    InstantiatedWidgets.updateBitmap(resolver, widgetId,
                                            cellWidgetPixels(reply.replyWeatherInfoData), checkChanges);
                                    // Recorded only after a successful send, so the next
                                    // comparison is against what was last drawn.
                                    prevWeatherInfo = reply.replyWeatherInfoData;
                                } else {
                                    LOGD(TAG, "No changes for weather info.");
                                }
                                break;
                            case 1:
                                if (checkValueChanged(prevWeatherInfo, reply.replyWeatherInfoData)) {
                                    InstantiatedWidgets.updateBitmap(resolver, widgetId,
                                            rowWidgetPixels(reply.replyWeatherInfoData), checkChanges);
                                    prevWeatherInfo = reply.replyWeatherInfoData;
                                }
                                break;
                            // The full layout redraws on every successful fetch, without the
                            // change check.
                            case 3:
                                // fullWidgetPixels parses code and temp as integers.
                                InstantiatedWidgets.updateBitmap(resolver, widgetId,
                                        fullWidgetPixels(reply.replyWeatherInfoData), checkChanges);
                                prevWeatherInfo = reply.replyWeatherInfoData;
                                break;
                            default:
                                LOGE(TAG, "Layout is not supported");
                                break;
                        }
                    }
                } catch (NullPointerException e) {
                    // Covers missing nested fields in the parsed reply, which surface as nulls
                    // while the bitmaps are drawn.
                    LOGE(TAG, "Failed to handle server response");
                    e.printStackTrace();
                } catch (JSONException e) {
                    LOGE(TAG, "Request failed: " + e);
                    e.printStackTrace();
                } catch (IOException e) {
                    LOGE(TAG, "Request failed: " + e);
                    e.printStackTrace();
                }
            }

            // Closed once, after all entities have been processed.
            cursor.close();
        }
    };

    /**
     * Starts a background fetch over all instances of this type.
     */
    @Override
    public void updateAllInstances(boolean checkChanges) {
        LOGI(TAG, "Updating all" + getName() + " widgets...");
        // fetchAndUpdate reads these fields on the new thread, which sets them under its lock.
        startFetch(true, 0L, checkChanges);
    }

    /**
     * Spawns a new thread for each request. The lock on fetchAndUpdate serializes runs, so the
     * three fields set just before run() cannot be changed by another request while that run is in
     * progress.
     */
    private void startFetch(final boolean all, final long id, final boolean check) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (fetchAndUpdate) {
                    // Written inside the lock because fetchAndUpdate reads these fields rather
                    // than taking parameters.
                    updateAll = all;
                    instanceID = id;
                    checkChanges = check;
                    fetchAndUpdate.run();
                }
            }
        }).start();
    }

    /**
     * Starts a background fetch for one instance.
     */
    @Override
    public void updateInstance(long id) {
        LOGI(TAG, "Updating " + getName() + " widget instance #" + id + "...");
        // Single-instance updates always pass true as checkChanges to updateBitmap.
        startFetch(false, id, true);
    }

    /**
     * Mirrors the JSON nesting query.results.channel. Only the declared fields are filled; any
     * others in the reply are skipped by the mapper configuration.
     */
    public static class WeatherInfoData {
        public Query query;

        /**
         * Wrapper level matching the JSON object named query.
         */
        public static class Query {
            public Results results;

            /**
             * Wrapper level matching the JSON object named results.
             */
            public static class Results {
                public Channel channel;

                /**
                 * Holds the sections the renderers read: item for conditions and forecasts,
                 * atmosphere for humidity and visibility, units for the distance suffix.
                 */
                public static class Channel {
                    public Location location;
                    public Item item;
                    public Atmosphere atmosphere;
                    public Units units;

                    /**
                     * The renderers read forecast entries 0 and 1, treated as today and tomorrow,
                     * so the list needs at least two entries.
                     */
                    public static class Item {
                        public Condition condition;
                        public List<Forecast> forecast;

                        /**
                         * All values are kept as strings; fullWidgetPixels parses code with
                         * Integer.parseInt, and the icon asset is named code + ".bmp".
                         */
                        public static class Forecast {
                            public String code;
                            public String high;
                            public String low;
                            public String date;
                            public String day;
                            public String text;
                        }

                        /**
                         * temp is drawn as text in the cell layout and parsed as an int in the
                         * full layout.
                         */
                        public static class Condition {
                            public String code;
                            public String temp;
                            public String text;
                            public String date;
                        }
                    }

                    /**
                     * humidity and visibility are drawn in the full layout, with "N/A" used when
                     * the string is empty.
                     */
                    public static class Atmosphere {
                        public String humidity;
                        public String pressure;  // in or mb
                        public String visibility;  // mi or km
                        public String rising;
                    }

                    /**
                     * distance is appended to visibility in the full layout.
                     */
                    public static class Units {
                        public String speed;
                        public String temperature;
                        public String distance;
                        public String pressure;
                    }

                    /**
                     * Parsed from the reply but not read by any renderer, which use
                     * mCurrentCityName instead.
                     */
                    public static class Location {
                        public String city;
                        public String region;
                        public String country;
                    }
                }
            }
        }
    }

    /**
     * Pairs the HTTP response code with the parsed body so fetchAndUpdate can require status 200
     * before drawing.
     */
    public static class Reply {
        public int status;
        public WeatherInfoData replyWeatherInfoData;

        public Reply(int _status, WeatherInfoData _weatherInfoData) {
            status = _status;
            replyWeatherInfoData = _weatherInfoData;
        }
    }

    /**
     * Compares the current condition's code, temp and text, and the code, high, low and text of
     * forecast entries 0 and 1, between two replies. Any difference makes it true; a null pre also
     * makes it true. The non-null path reads the nested fields of both arguments.
     */
    public boolean checkValueChanged(WeatherInfoData pre, WeatherInfoData now) {

        boolean valueChanged = false;
        // First draw after start-up, when prevWeatherInfo has not been set yet.
        if (pre == null) {
            valueChanged = true;
        } else if (pre.query.results.channel.item.condition.code != now.query.results.channel.item.condition.code
                || pre.query.results.channel.item.condition.temp != now.query.results.channel.item.condition.temp
                || pre.query.results.channel.item.condition.text != now.query.results.channel.item.condition.text
                || pre.query.results.channel.item.forecast.get(0).code != now.query.results.channel.item.forecast.get(0).code
                || pre.query.results.channel.item.forecast.get(0).high != now.query.results.channel.item.forecast.get(0).high
                || pre.query.results.channel.item.forecast.get(0).low != now.query.results.channel.item.forecast.get(0).low
                || pre.query.results.channel.item.forecast.get(0).text != now.query.results.channel.item.forecast.get(0).text
                || pre.query.results.channel.item.forecast.get(1).code != now.query.results.channel.item.forecast.get(1).code
                || pre.query.results.channel.item.forecast.get(1).high != now.query.results.channel.item.forecast.get(1).high
                || pre.query.results.channel.item.forecast.get(1).low != now.query.results.channel.item.forecast.get(1).low
                || pre.query.results.channel.item.forecast.get(1).text != now.query.results.channel.item.forecast.get(1).text)
            valueChanged = true;

        // Used by fetchAndUpdate only for layouts 0 and 1.
        return valueChanged;
    }

    /**
     * Builds the 96x48 row bitmap as two 96x24 halves. The top half is today: icon at the left,
     * HI/LO values, the TODAY label and up to two text lines. The bottom half is tomorrow: white
     * text with its icon at x 72, and the icon's pixels are inverted afterwards. The result is
     * converted with typeBtoTypeC before it is returned.
     */
    private Bitmap rowWidgetPixels(WeatherInfoData weatherInfoData) {
        TextPaint tp = new TextPaint();
        tp.setColor(Color.BLACK);
        tp.setTextSize(FontCache.instance(mContext).Small.size);
        tp.setTypeface(FontCache.instance(mContext).Small.face);

        TextPaint tp_white = new TextPaint();
        tp_white.setColor(Color.WHITE);
        tp_white.setTextSize(FontCache.instance(mContext).Small.size);
        tp_white.setTypeface(FontCache.instance(mContext).Small.face);

        TextPaint temp_tp = new TextPaint();
        temp_tp.setColor(Color.BLACK);
        temp_tp.setTextSize(FontCache.instance(mContext).Medium.size);
        temp_tp.setTypeface(FontCache.instance(mContext).Medium.face);

        TextPaint temp_tp_white = new TextPaint();
        temp_tp_white.setColor(Color.WHITE);
        temp_tp_white.setTextSize(FontCache.instance(mContext).Medium.size);
        temp_tp_white.setTypeface(FontCache.instance(mContext).Medium.face);

        // Send bitmap
        final Bitmap sendBitmap = Bitmap.createBitmap(96, 48, Config.RGB_565);
        // The final canvas; both halves are copied onto it at the end.
        final Canvas sendCanvas = new Canvas(sendBitmap);
        sendCanvas.drawColor(Color.WHITE);

        // Today's weather information, drawn with black text on a white bitmap
        final Bitmap weatherBitmap1 = Bitmap.createBitmap(96, 24, Config.RGB_565);
        // Top half for today.
        final Canvas canvas1 = new Canvas(weatherBitmap1);
        canvas1.drawColor(Color.WHITE);

        // Tomorrow's weather information, drawn with white text on the uncleared (black) bitmap
        final Bitmap weatherBitmap2 = Bitmap.createBitmap(96, 24, Config.RGB_565);
        // Bottom half for tomorrow.
        final Canvas canvas2 = new Canvas(weatherBitmap2);
        canvas1.drawColor(Color.WHITE);

        // Draw weather information of today
        Bitmap weatherBtImg1;
        // The icon asset is the forecast code followed by ".bmp"; when no such bitmap loads, the
        // 32.bmp asset is used instead.
        weatherBtImg1 = getBitmap(mContext, weatherInfoData.query.results.channel.item.forecast.get(0).code + ".bmp");
        if (weatherBtImg1 == null) {
            weatherBtImg1 = getBitmap(mContext, "32.bmp");
        }

        // At x 2 the icon occupies the left part, leaving x 31 onward for text.
        canvas1.drawBitmap(weatherBtImg1, 2, 1, null);
        canvas1.save();

        // Draw today's high/low temperatures
        drawText(canvas1, "HI:", 31, 6, tp);
        // Labels at x 31, values at x 47, rows at y 6 and 12.
        drawText(canvas1, "LO:", 31, 12, tp);
        drawText(canvas1, weatherInfoData.query.results.channel.item.forecast.get(0).high, 47, 6, tp);
        drawText(canvas1, weatherInfoData.query.results.channel.item.forecast.get(0).low, 47, 12, tp);
        // The larger Medium font for the day label, drawn at y 21.
        drawText(canvas1, "TODAY", 31, 21, temp_tp);

        // Draw weather text
        ArrayList<String> todayWeatherText = parseWeatherText(weatherInfoData.query.results.channel.item.forecast.get(0).text);

        // parseWeatherText always returns two entries, so two lines are drawn at y = 6·i + 6, that
        // is 6 and 12, starting at x 60.
        for (int i = 0; i < todayWeatherText.size(); i++) {
            if (todayWeatherText.get(i).length() > 8) {
                // Lines longer than 8 characters are ellipsized to 35 px, which keeps them inside
                // the 96 px width from x 60.
                drawText(canvas1, TextUtils.ellipsize(todayWeatherText.get(i), tp, 35, TextUtils.TruncateAt.END).toString(), 60, 6 * i + 6, tp);
            } else {
                drawText(canvas1, todayWeatherText.get(i), 60, 6 * i + 6, tp);
            }
        }

        // Draw weather information of tomorrow
        canvas1.save();
        // Tomorrow's labels start at x 2 because its icon sits on the right, at x 72.
        drawText(canvas2, "HI:", 2, 6, tp_white);
        drawText(canvas2, "LO:", 2, 12, tp_white);
        drawText(canvas2, weatherInfoData.query.results.channel.item.forecast.get(1).high, 18, 6, tp_white);
        drawText(canvas2, weatherInfoData.query.results.channel.item.forecast.get(1).low, 18, 12, tp_white);
        drawText(canvas2, "TOMORROW", 2, 22, temp_tp_white);

        // Reuses the variable for tomorrow's icon, with the same 32.bmp fallback.
        weatherBtImg1 = getBitmap(mContext, weatherInfoData.query.results.channel.item.forecast.get(1).code + ".bmp");
        if (weatherBtImg1 == null) {
            weatherBtImg1 = getBitmap(mContext, "32.bmp");
        }

        // Drawn at x 72, the 24x24 area that is pixel-inverted below.
        canvas2.drawBitmap(weatherBtImg1, 72, 0, null);
        canvas2.save();

        // Draw weather text
        LOGD(TAG, "text is: " + weatherInfoData.query.results.channel.item.forecast.get(1).text);
        // Same two-line split as today, drawn from x 31 with white text.
        ArrayList<String> tmrWeatherText = parseWeatherText(weatherInfoData.query.results.channel.item.forecast.get(1).text);
        for (int i = 0; i < tmrWeatherText.size(); i++) {
            LOGD(TAG, "text " + todayWeatherText.get(i));
            if (tmrWeatherText.get(i).length() > 8) {
                drawText(canvas2, TextUtils.ellipsize(tmrWeatherText.get(i), tp_white, 35, TextUtils.TruncateAt.END).toString(), 31, 6 * i + 6, tp_white);
            } else {
                drawText(canvas2, tmrWeatherText.get(i), 31, 6 * i + 6, tp_white);
            }
        }

        // Draw the icon for tomorrow, we need to invert the bits while displaying it
        int pixels[] = new int[24 * 24];
        // Copies the 24x24 block at x 72..95, y 0..23 into a row-major array with stride 24.
        weatherBitmap2.getPixels(pixels, 0, 24, 72, 0, 24, 24);
        // Writes the inverted pixels back into the same block, so the icon drawn at x 72 shows
        // with its pixel values inverted.
        weatherBitmap2.setPixels(inversePixel(pixels), 0, 24, 72, 0, 24, 24);

        canvas2.save();
        // Draw two canvases to the widget
        sendCanvas.drawBitmap(weatherBitmap1, 0, 0, null);
        // Tomorrow is placed at y 24, directly under today's 24-px half.
        sendCanvas.drawBitmap(weatherBitmap2, 0, 24, null);
        sendCanvas.save();

        // The row layout is converted with typeBtoTypeC before it is stored;
        // drawWeatherWidgetError converts layout 1 the same way.
        return typeBtoTypeC(sendBitmap);
    }

    /**
     * Display name set by fetchWoeidInfo; it starts as "" so the cell and full renderers draw
     * nothing for the city before the first lookup.
     */
    private String mCurrentCityName = "";

    /**
     * Builds the 48x48 cell bitmap: today's icon at the top left, the current temperature, the
     * "low/high" range, and the city name in the bottom 8-px strip. It is returned without a
     * format conversion, as the layout 0 error bitmap is.
     */
    private Bitmap cellWidgetPixels(WeatherInfoData weatherInfoData) {
        TextPaint bigTp = new TextPaint();
        bigTp.setColor(Color.BLACK);
        bigTp.setTextSize(FontCache.instance(mContext).Large.size);
        bigTp.setTypeface(FontCache.instance(mContext).Large.face);
        bigTp.setTextAlign(Paint.Align.CENTER);

        TextPaint smallTp = new TextPaint();
        smallTp.setColor(Color.BLACK);
        smallTp.setTextSize(FontCache.instance(mContext).Small.size);
        smallTp.setTypeface(FontCache.instance(mContext).Small.face);

        // Send bitmap
        final Bitmap sendBitmap = Bitmap.createBitmap(48, 48, Config.RGB_565);
        // Starts white so unpainted areas stay blank.
        final Canvas canvas = new Canvas(sendBitmap);
        canvas.drawColor(Color.WHITE);

        Bitmap weatherBtImg;
        // Today's forecast icon with the same 32.bmp fallback as the row layout.
        weatherBtImg = getBitmap(mContext, weatherInfoData.query.results.channel.item.forecast.get(0).code + ".bmp");
        if (weatherBtImg == null) {
            weatherBtImg = getBitmap(mContext, "32.bmp");
        }

        // Drawn at 2,2; the Large temperature text centered at x 34 sits to its right.
        canvas.drawBitmap(weatherBtImg, 2, 2, null);

        // Draw current temperature
        drawText(canvas, weatherInfoData.query.results.channel.item.condition.temp, 34, 18, bigTp);

        // Draw a text of the range of today's temperature. e.g. "76/49"
        drawText(canvas,
                weatherInfoData.query.results.channel.item.forecast.get(0).low + "/"
                        + weatherInfoData.query.results.channel.item.forecast.get(0).high,
                24, 37, bigTp);

        // Show the weather location with ellipsize (TextUtils.ellipsize)
        canvas.save();
        // The city is first cut to 44 px with an ellipsis, then laid out centered in a 48-px-wide
        // single-alignment layout.
        StaticLayout contentLayout = new StaticLayout(TextUtils.ellipsize(mCurrentCityName,
                smallTp, 44, TextUtils.TruncateAt.END),
                smallTp, 48,
                Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // Moves the origin to y 41 so the name lands in the bottom strip, from y 41 to 49, where
        // the clip below limits it to 8 px.
        canvas.translate(0.0f, 41.0f);
        // Clips to 48x8 in translated coordinates, so any second line of the layout is hidden.
        canvas.clipRect(0, 0, 48, 8);
        contentLayout.draw(canvas);
        // Undoes the translate and clip by returning to the state saved before the layout was
        // drawn.
        canvas.restore();

        // Returned without conversion.
        return sendBitmap;
    }

    /**
     * Builds the 96x96 full-screen bitmap over a background asset. It shows the city centered near
     * the top and a 96x24 icon-and-temperature strip at y 36. Below the strip are high and low
     * right-aligned at x 23 and humidity and visibility left-aligned at x 59. The result is
     * converted with type2BtoTypeD.
     */
    private Bitmap fullWidgetPixels(WeatherInfoData weatherInfoData) {
        TextPaint bigTp = new TextPaint();
        bigTp.setColor(Color.BLACK);
        bigTp.setTextSize(FontCache.instance(mContext).Large.size);
        bigTp.setTypeface(FontCache.instance(mContext).Large.face);
        bigTp.setTextAlign(Paint.Align.CENTER);

        // Location text
        TextPaint mediumTp1 = new TextPaint();
        mediumTp1.setColor(Color.BLACK);
        mediumTp1.setTextSize(FontCache.instance(mContext).Medium.size);
        mediumTp1.setTypeface(FontCache.instance(mContext).Medium.face);

        // High temperature
        TextPaint mediumTp2 = new TextPaint();
        mediumTp2.setColor(Color.BLACK);
        mediumTp2.setTextSize(FontCache.instance(mContext).Medium.size);
        mediumTp2.setTypeface(FontCache.instance(mContext).Medium.face);

        // Humidity text
        TextPaint mediumTp3 = new TextPaint();
        mediumTp3.setColor(Color.BLACK);
        mediumTp3.setTextSize(FontCache.instance(mContext).Medium.size);
        mediumTp3.setTypeface(FontCache.instance(mContext).Medium.face);

        // Low temperature
        TextPaint mediumTp4 = new TextPaint();
        mediumTp4.setColor(Color.BLACK);
        mediumTp4.setTextSize(FontCache.instance(mContext).Medium.size);
        mediumTp4.setTypeface(FontCache.instance(mContext).Medium.face);

        // Visibility text
        TextPaint mediumTp5 = new TextPaint();
        mediumTp5.setColor(Color.BLACK);
        mediumTp5.setTextSize(FontCache.instance(mContext).Medium.size);
        mediumTp5.setTypeface(FontCache.instance(mContext).Medium.face);

        // Send bitmap
        final Bitmap sendBitmap = Bitmap.createBitmap(96, 96, Config.RGB_565);
        // White base under the background asset.
        final Canvas canvas = new Canvas(sendBitmap);
        canvas.drawColor(Color.WHITE);

        // Draw a full size background
        Bitmap backgroundBtImg;
        // The background covers the canvas from 0,0 before any text is drawn.
        backgroundBtImg = getBitmap(mContext, sFullScreenWeatherBackground);
        canvas.drawBitmap(backgroundBtImg, 0, 0, null);

        // Centered alignment makes drawText at x 48 center the name on the 96-px width.
        mediumTp1.setTextAlign(Paint.Align.CENTER);
        // Ellipsized to 92 px, leaving 2 px on each side.
        CharSequence location = TextUtils.ellipsize(mCurrentCityName, mediumTp1, 92, TextUtils.TruncateAt.END);
        drawText(canvas, location.toString(), 48, 28, mediumTp1);

        canvas.save();
        // Both values are parsed as ints; the strip is drawn by getDigitBitmap.
        Bitmap temperatureImgFile = getDigitBitmap(Integer.parseInt(weatherInfoData.query.results.channel.item.forecast.get(0).code),
                Integer.parseInt(weatherInfoData.query.results.channel.item.condition.temp));
        // The strip is 96 px wide, so it spans the full width at x 0.
        canvas.drawBitmap(temperatureImgFile, 0, 36, null);
        canvas.restore();

        canvas.save();
        // Right alignment at x 23 keeps the high value's right edge fixed for one- to three-digit
        // values.
        mediumTp2.setTextAlign(Paint.Align.RIGHT);
        // High temperature on the row at y 79; the low is placed under it at y 90.
        canvas.drawText(weatherInfoData.query.results.channel.item.forecast.get(0).high, 23, 79, mediumTp2);
        canvas.restore();

        canvas.save();
        mediumTp3.setTextAlign(Paint.Align.LEFT);
        // An empty humidity shows "N/A"; otherwise "%" is appended, so "65" becomes "65%".
        String humidity = weatherInfoData.query.results.channel.atmosphere.humidity.equals("") ? "N/A" : weatherInfoData.query.results.channel.atmosphere.humidity + "%";
        canvas.drawText(humidity, 59, 79, mediumTp3);
        canvas.restore();

        canvas.save();
        // Same right edge as the high value.
        mediumTp4.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(weatherInfoData.query.results.channel.item.forecast.get(0).low, 23, 90, mediumTp4);
        canvas.restore();

        canvas.save();
        mediumTp5.setTextAlign(Paint.Align.LEFT);
        // An empty visibility shows "N/A"; otherwise the distance unit is appended, so "10" with
        // "mi" becomes "10mi".
        String visibility = weatherInfoData.query.results.channel.atmosphere.visibility.equals("") ? "N/A" : weatherInfoData.query.results.channel.atmosphere.visibility + weatherInfoData.query.results.channel.units.distance;
        canvas.drawText(visibility, 59, 90, mediumTp5);
        canvas.restore();

        // The full layout is converted with type2BtoTypeD; drawWeatherWidgetError converts layout
        // 3 the same way.
        return type2BtoTypeD(sendBitmap);
    }

    /**
     * Splits a condition text into exactly two display lines: the first word, then every remaining
     * word joined with no spaces. "Partly Cloudy" gives ["Partly", "Cloudy"], "Scattered Thunder
     * Storms" gives ["Scattered", "ThunderStorms"], and "Sunny" gives ["Sunny", ""].
     */
    private ArrayList<String> parseWeatherText(String weatherText) {
        String spaceDelims = " ";
        // Splits on single spaces, so a run of two spaces produces an empty element that adds
        // nothing to the join.
        String result[] = weatherText.split(spaceDelims);

        ArrayList<String> sendTexts = new ArrayList<String>();
        // split always returns at least one element, so index 0 exists even for an empty string.
        sendTexts.add(result[0]);

        String tmpTexts = "";
        // Starts at 1 because the first word is already the first line.
        for (int i = 1; i < result.length; i++) {
            tmpTexts = tmpTexts + result[i];
        }

        // Always added, even when empty, so callers can rely on two entries.
        sendTexts.add(tmpTexts);

        return sendTexts;
    }

    /**
     * Draws two centered lines of Small text as a placeholder bitmap sized for the layout. It
     * sends the bitmap with checkChanges false. The size and conversion match each normal
     * renderer, so the stored bitmap has the format expected for that layout.
     */
    public void drawWeatherWidgetError(int layout, long id, String line1Text, String line2Text) {
        LOGI(TAG, "layout: " + layout);
        TextPaint tp = new TextPaint();
        tp.setColor(Color.BLACK);
        tp.setTextSize(FontCache.instance(mContext).Small.size);
        tp.setTypeface(FontCache.instance(mContext).Small.face);
        tp.setTextAlign(Paint.Align.CENTER);

        // Layouts other than 0, 1 and 3 only log and send nothing.
        switch (layout) {
            case 0: {
                // 48x48, sent without conversion, like cellWidgetPixels; the lines are centered at
                // x 24, y 20 and 30.
                final Bitmap bitmap = Bitmap.createBitmap(48, 48, Config.RGB_565);
                final Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);

                drawText(canvas, line1Text, 24, 20, tp);
                drawText(canvas, line2Text, 24, 30, tp);

                canvas.translate(0, 41);
                canvas.clipRect(0, 0, 48, 8);
                canvas.save();

                InstantiatedWidgets.updateBitmap(mContext.getContentResolver(),
                        id, bitmap, false);
                break;
            }
            case 1: {
                // 96x48, centered at x 48 and converted with typeBtoTypeC like rowWidgetPixels.
                final Bitmap bitmap = Bitmap.createBitmap(96, 48, Config.RGB_565);
                final Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);

                drawText(canvas, line1Text, 48, 20, tp);
                drawText(canvas, line2Text, 48, 30, tp);

                canvas.translate(0, 41);
                canvas.clipRect(0, 0, 96, 8);
                canvas.save();

                // Convert to type C before sending
                InstantiatedWidgets.updateBitmap(mContext.getContentResolver(),
                        id, typeBtoTypeC(bitmap), false);
                break;
            }
            case 3: {
                // 96x96, the lines at y 40 and 50, converted with type2BtoTypeD like
                // fullWidgetPixels.
                final Bitmap bitmap = Bitmap.createBitmap(96, 96, Config.RGB_565);
                final Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);

                drawText(canvas, line1Text, 48, 40, tp);
                drawText(canvas, line2Text, 48, 50, tp);

                canvas.translate(0, 41);
                canvas.clipRect(0, 0, 96, 8);
                canvas.save();

                // Convert to type D before sending
                InstantiatedWidgets.updateBitmap(mContext.getContentResolver(),
                        id, type2BtoTypeD(bitmap), false);
                break;
            }
            default:
                LOGI(TAG, "No suitable layout error message");
                break;
        }
    }

    /**
     * Builds the 96x24 strip for the full layout: the condition icon, the temperature as digit
     * bitmaps, and a degree sign, centered using fixed widths. The widths are a 28-px icon
     * advance, 13 px per digit, 7 px for the minus sign, and constants of 4, 10 and 9 in the
     * margin formula.
     */
    private Bitmap getDigitBitmap(int code, int currentTemp) {
        // Send bitmap
        final Bitmap sendBitmap = Bitmap.createBitmap(96, 24, Config.RGB_565);

        // White base so gaps between the pasted bitmaps stay blank.
        final Canvas mainCanvas = new Canvas(sendBitmap);
        mainCanvas.drawColor(Color.WHITE);

        // Center the weather icon and the temperature
        final String digits = String.valueOf(currentTemp);
        // The characters of the temperature; for negatives the first character is '-', which the
        // negative branch skips.
        final char[] digitArray = digits.toCharArray();
        final int lengthOfDigits = digitArray.length;

        Bitmap weatherBtImg;
        // The icon is chosen by the forecast code passed in, not by the current condition code;
        // the 32.bmp fallback applies when the asset does not load.
        weatherBtImg = getBitmap(mContext, code + ".bmp");
        if (weatherBtImg == null) {
            weatherBtImg = getBitmap(mContext, "32.bmp");
        }

        // Zero counts as non-negative and takes the digits-only branch.
        if (currentTemp >= 0) {
            // For 75°: length 2, so margin = (72 − 26 − 4 − 10) / 2 = 16. The icon is drawn at x
            // 16, the digits at x 44 and 57, and the degree sign at x 70.
            int margin = (72 - (lengthOfDigits * 13) - 4 - 10) / 2;
            int totalWidth = margin;
            mainCanvas.drawBitmap(weatherBtImg, margin, 0, null);
            // The digits start 28 px after the icon's left edge.
            totalWidth += 28;

            // Each digit is drawn 5 px down and advances 13 px.
            for (int i = 0; i < lengthOfDigits; i++) {
                weatherBtImg = getDigitBitmapName(Character.getNumericValue(digitArray[i]));
                mainCanvas.drawBitmap(weatherBtImg, totalWidth, 5, null);
                totalWidth += 13;
            }
            // Placed right after the last digit, at the top of the strip.
            weatherBtImg = getBitmap(mContext, sDegreesSymbol);
            mainCanvas.drawBitmap(weatherBtImg, totalWidth, 0, null);
        } else {
            // The minus sign is not counted as a digit, and 9 more px are reserved for it. For −5:
            // length 2, so margin = (72 − 13 − 4 − 10 − 9) / 2 = 18. The icon is at x 18, the
            // minus at x 46, the 5 at x 53, and the degree sign at x 66.
            int margin = ((72 - ((lengthOfDigits - 1) * 13) - 4 - 10 - 9) / 2);
            LOGI(TAG, "margin is; " + margin);
            int totalWidth = margin;
            mainCanvas.drawBitmap(weatherBtImg, margin, 0, null);
            // Same 28-px icon advance as the non-negative branch.
            totalWidth += 28;

            // The minus sign takes 7 px, narrower than a 13-px digit.
            weatherBtImg = getBitmap(mContext, sMinusSymbol);
            mainCanvas.drawBitmap(weatherBtImg, totalWidth, 5, null);
            totalWidth += 7;

            // Start from index 1 to skip "-" and draw digits
            for (int i = 1; i < lengthOfDigits; i++) {
                // Index 1 onward, so Character.getNumericValue is never applied to the '-' here.
                LOGI(TAG, "digit is:" + Character.getNumericValue(digitArray[i]));
                weatherBtImg = getDigitBitmapName(Character.getNumericValue(digitArray[i]));
                mainCanvas.drawBitmap(weatherBtImg, totalWidth, 5, null);
                totalWidth += 13;
            }
            // Placed after the last digit, as in the non-negative branch.
            weatherBtImg = getBitmap(mContext, sDegreesSymbol);
            mainCanvas.drawBitmap(weatherBtImg, totalWidth, 0, null);
        }

        mainCanvas.save();

        // Returned unconverted; fullWidgetPixels converts the whole canvas it is drawn on.
        return sendBitmap;
    }

    /**
     * Loads the digit_N.bmp asset for 0 to 9.
     */
    private Bitmap getDigitBitmapName(int digit) {
        Bitmap digitImg;
        switch (digit) {
            case 0:
                digitImg = getBitmap(mContext, "digit_0.bmp");
                break;
            case 1:
                digitImg = getBitmap(mContext, "digit_1.bmp");
                break;
            case 2:
                digitImg = getBitmap(mContext, "digit_2.bmp");
                break;
            case 3:
                digitImg = getBitmap(mContext, "digit_3.bmp");
                break;
            case 4:
                digitImg = getBitmap(mContext, "digit_4.bmp");
                break;
            case 5:
                digitImg = getBitmap(mContext, "digit_5.bmp");
                break;
            case 6:
                digitImg = getBitmap(mContext, "digit_6.bmp");
                break;
            case 7:
                digitImg = getBitmap(mContext, "digit_7.bmp");
                break;
            case 8:
                digitImg = getBitmap(mContext, "digit_8.bmp");
                break;
            case 9:
                digitImg = getBitmap(mContext, "digit_9.bmp");
                break;
            // Any value outside 0 to 9, such as −1 from a non-digit character, falls back to the
            // zero glyph.
            default:
                digitImg = getBitmap(mContext, "digit_0.bmp");
                break;
        }
        return digitImg;
    }

    /**
     * Obtained from LocationMonitor.getInstance on each auto-location lookup.
     */
    private LocationMonitor mLocationMonitor;
    /**
     * Last non-null fix from the monitor. It is kept across runs and instances, so it can be older
     * than the current run.
     */
    private android.location.Location currentLocation;

    /**
     * Instance selected when updateAll is false. It is written under the fetchAndUpdate lock by
     * startFetch; updateAllInstances passes 0 for it.
     */
    private long instanceID;
}
