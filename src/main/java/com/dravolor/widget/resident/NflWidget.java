/*
 * Turns one NFL team's current game into small widget bitmaps. updateAllInstances and
 * updateInstance each start a thread that, while holding the fetchAndUpdate lock, sets the shared
 * updateAll, instanceID and checkChanges fields and then runs fetchAndUpdate. That runnable
 * queries the stored widget instances of type 12 and, for each one, fetches game info over HTTP
 * using the instance's team abbreviation. It draws a 48x48 cell or a 96x48 row bitmap and stores
 * that bitmap and the next update time through InstantiatedWidgets. The response classes are
 * public-field holders filled by Jackson, and team lists can be read from a bundled asset or from
 * a second endpoint.
 */
package com.dravolor.widget.resident;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.WidgetUtils.widgetInstanceSelection;
import static com.dravolor.util.WidgetUtils.widgetInstanceSelectionArguments;

/**
 * A single process-wide widget data source, reached through getInstance, whose widget type id is
 * 12.
 */
public class NflWidget extends BaseWidget {
    private static final String TAG = LogUtils.makeLogTag(NflWidget.class);

    /**
     * Asset names passed to Utils.getBitmap. The "ip" backgrounds are used when the game Status is
     * non-empty, and the others when Status is empty.
     */
    private static final String sCellBackgroundInProgress = "nfl_ip_widget_a.png";
    private static final String sRowBackgroundInProgress = "nfl_ip_widget_b.png";
    private static final String sCellBackgroundScheduled = "nfl_widget_a.png";
    private static final String sRowBackgroundScheduled = "nfl_widget_b_bw.png";
    /**
     * The team list endpoint. The game endpoint below it is queried with "?abbr=" followed by the
     * team abbreviation appended.
     */
    private static final String sTeamInfoUrl = "http://203.0.113.10/metasports/v1/NFL/NFL_teaminfo";
    private static final String sTeamGameInfo = "http://203.0.113.10/metasports/v1/NFL/NFL_game";
    /**
     * A bundled JSON file read into the same TeamInfoResponse shape that fetchTeamInfo reads from
     * the network.
     */
    private static final String sAssetTeamInfo = "nfl_teams.json";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static NflWidget sInstance = null;

    /**
     * These three fields are written by startFetch and read by fetchAndUpdate, and both happen
     * while the fetchAndUpdate lock is held.
     */
    private boolean updateAll = false;
    private long instanceID;
    private boolean checkChanges = false;

    /**
     * Per-instance configuration, read back by casting BaseWidgetInstance.getSettings().
     * teamAbbreviation becomes the abbr query parameter of the game request.
     */
    public static final class Settings implements Serializable {

        public String teamAbbreviation;

    }


    /**
     * Lazily builds the single instance, so the Context passed on the first call is the one that
     * instance keeps.
     */
    public static NflWidget getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new NflWidget(context);
        }

        return sInstance;

    }

    private NflWidget(Context context) {
        super(context);

        // The id 12 matches the Integer.toString(12) type argument that fetchAndUpdate uses to
        // select instances. Rendering handles only layouts 0 and 1.
        mId = 12L;
        mSupportedLayouts = 3;
        mName = mContext.getString(R.string.widget_category_metasports);
        mDatasourceName = mContext.getString(R.string.nfl_widget_name);
        mDescription = mContext.getString(R.string.nfl_widget_desc);
        mConfigureOnInstantiation = true;

        mIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.widget_icon_nfl);

    }
    /**
     * Parses the bundled team list with the same lenient mapper used for network responses. A
     * missing asset or malformed JSON surfaces as an IOException.
     */
    public TeamInfoResponse loadTeamInfoFromAssets() throws IOException {

        final InputStream in = mContext.getAssets().open(sAssetTeamInfo);
        final InputStream inputStream = new BufferedInputStream(in);
        final ObjectMapper mapper = configureObjectMapper();

        return mapper.readValue(inputStream, TeamInfoResponse.class);

    }


    @Override
    public void updateAllInstances(boolean checkChanges) {

        LogUtils.LOGD(TAG, "Updating all " + getName() + " widgets...");
        // The id 0 is passed only to fill the parameter, because fetchAndUpdate ignores instanceID
        // when updateAll is true.
        startFetch(true, 0L, checkChanges);

    }

    @Override
    public void updateInstance(long id) {

        LogUtils.LOGD(TAG, "Updating " + getName() + " widget instance #" + id + "...");
        // A single-instance update always passes true for the checkChanges flag, whatever the
        // caller of updateAllInstances would choose.
        startFetch(false, id, true);

    }

    /**
     * Each call starts a new thread. The fields are assigned and run() is called inside one
     * synchronized block, so a concurrent call cannot overwrite updateAll, instanceID or
     * checkChanges while a run is still reading them. Runs therefore happen one at a time, in
     * whatever order the threads get the lock.
     */
    private void startFetch(final boolean all, final long id, final boolean check) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (fetchAndUpdate) {
                    updateAll = all;
                    instanceID = id;
                    checkChanges = check;
                    fetchAndUpdate.run();
                }
            }
        }).start();
    }

    private final Runnable fetchAndUpdate = new Runnable() {
        @Override
        public void run() {

            final ContentResolver cr = mContext.getContentResolver();

            // The selection depends on updateAll. The arguments are the type string alone for all
            // instances, or instanceID plus the type string for a single instance; for example,
            // updateInstance(7) builds its arguments from 7 and "12".
            final String selection = widgetInstanceSelection(updateAll);
            final String[] selectionArgs;

            if (updateAll) {
                selectionArgs = widgetInstanceSelectionArguments(Integer.toString(12));
            } else {
                selectionArgs = widgetInstanceSelectionArguments(instanceID,
                        Integer.toString(12));
            }

            final Cursor cursor = InstantiatedWidgets.query(cr, null, selection, selectionArgs);

            final EntityIterator iterator = InstantiatedWidgets.newEntityIterator(cursor);

            // The finally block closes the iterator and the cursor even when an exception escapes
            // the per-instance catch blocks and ends the loop.
            try {
            while (iterator.hasNext()) {

                final Entity entity = iterator.next();
                final BaseWidgetInstance wi = new BaseWidgetInstance(entity);
                final String instanceId = Long.toString(wi.getId());
                final int layout = wi.getLayout();
                final Settings settings = (Settings) wi.getSettings();

                // IOException, NullPointerException and NumberFormatException are logged, and the
                // loop moves on to the next instance. Any other exception leaves the loop, and the
                // finally block runs.
                try {

                    LOGD(TAG, "Fetching game info for team " + settings.teamAbbreviation);

                    TeamGameInfoResponse response = fetchTeamGameInfoByAbbr(settings.teamAbbreviation);

                    // Reading response.Response.Code here means a body without a Response object
                    // throws a NullPointerException, which is caught below, so no bitmap is drawn
                    // for that instance.
                    LOGI(TAG, "Raw data from Metacloud code: " + response.Response.Code
                            + ", reason: " + response.Response.Reason + "and next update:"
                            + (response.Results != null ? response.Results.Next_update : null));

                    final Bitmap bitmap;

                    // Layout 0 is drawn as a cell and layout 1 as a row. Any other layout is
                    // logged without a bitmap, but the next update time is still stored.
                    switch (layout) {
                        case 0:
                            bitmap = cellWidgetPixels(response);

                            InstantiatedWidgets.updateBitmap(cr, instanceId, bitmap, checkChanges);

                            break;
                        case 1:
                            bitmap = rowWidgetPixels(response);

                            InstantiatedWidgets.updateBitmap(cr, instanceId, bitmap, checkChanges);

                            break;
                        default:
                            LOGE(TAG, "Layout is not supported");
                            break;
                    }

                    // Next_update is in seconds and is converted to milliseconds; "1500" becomes
                    // 1500000. A null Results or a non-numeric value is caught below, and in that
                    // case a bitmap already stored is kept, but no next update is saved.
                    final String nextUpdateResponse = response.Results.Next_update;
                    long nextUpdate = Long.parseLong(nextUpdateResponse) * 1000;

                    InstantiatedWidgets.updateNextUpdate(cr, instanceId, nextUpdate);

                } catch (IOException e) {
                    LOGE(TAG, "Failed to fetch game info: " + e);
                } catch (NullPointerException e) {
                    LOGE(TAG, "Failed to handle server response");
                } catch (NumberFormatException e) {
                    LOGE(TAG, "Failed to parse next update: " + e);
                }

            }

            } finally {
                iterator.close();
                cursor.close();
            }
        }
    };

    /**
     * Builds a new mapper on each call. Unknown JSON properties are ignored, so extra server
     * fields do not fail parsing. The two serialization settings affect only writing, and no shown
     * method serializes.
     */
    private static ObjectMapper configureObjectMapper() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        return objectMapper;
    }

    /**
     * The abbreviation is appended to the query string unchanged, as in "?abbr=" plus the value,
     * and the request carries the header meta: watch. Connection or HTTP failures reach the caller
     * as an IOException from getInputStream or readValue.
     */
    public static TeamGameInfoResponse fetchTeamGameInfoByAbbr(String teamAbbr) throws IOException {

        LOGD(TAG, "Fetching " + teamAbbr + " team game info...");

        final URL url = new URL(sTeamGameInfo
                + "?abbr=" + teamAbbr);
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("meta", "watch");
        final InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        final ObjectMapper objectMapper = configureObjectMapper();

        return objectMapper.readValue(inputStream, TeamGameInfoResponse.class);
    }

    /**
     * Maps Status and Quarter to a short label. For "IP", quarters 1 to 4 give "1st Qtr" to "4th
     * Qtr" and 5 gives "OT", while other numbers, non-numeric text or an empty quarter give "".
     * "HT" gives "half", "FINAL" gives "Final", and any other status gives "". For example, "IP"
     * with "3" gives "3rd Qtr". A null Status, or a null Quarter with "IP", throws a
     * NullPointerException that fetchAndUpdate catches.
     */
    private static String buildGamePhaseLabel(TeamGameInfoResponse response) {

        final String status = response.Results.Status;
        final String quarter = response.Results.Quarter;
        String contentToDraw = "";

        if (status.equals("IP")) {
            if (quarter.length() > 0) {
                int numericQuarter;
                try {
                    numericQuarter = Integer.valueOf(response.Results.Quarter);
                    switch (numericQuarter) {
                        case 1:
                            contentToDraw = "1st Qtr";
                            break;
                        case 2:
                            contentToDraw = "2nd Qtr";
                            break;
                        case 3:
                            contentToDraw = "3rd Qtr";
                            break;
                        case 4:
                            contentToDraw = "4th Qtr";
                            break;
                        case 5:
                            contentToDraw = "OT";
                            break;
                        default:
                            contentToDraw = "";
                            break;
                    }
                } catch (NumberFormatException e) {
                    LOGE(TAG, "Failed to parse quarter value");
                }

            }
        } else if (status.equals("HT")) {
            contentToDraw = "half";
        } else if (status.equals("FINAL")) {
            contentToDraw = "Final";
        }
        return contentToDraw;
    }

    /**
     * Draws the 48x48 cell on a white background. A non-zero response code returns an error bitmap
     * instead. An empty Status draws the scheduled view with both abbreviations, the date and the
     * time; any other Status draws the abbreviations with the scores and the phase label.
     */
    private Bitmap cellWidgetPixels(TeamGameInfoResponse response) {

        final int responseCode = response.Response.Code;
        final String responseReason = response.Response.Reason;

        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);

        final Canvas canvas = new Canvas(bitmap);

        Paint paint1 = new Paint();
        paint1.setColor(Color.WHITE);
        canvas.drawRect(0, 0, 48, 48, paint1);

        final int mediumFontSize = FontCache.instance(mContext).Medium.size;
        final Typeface mediumTypeface = FontCache.instance(mContext).Medium.face;

        /*This paint is used to draw alphanumeric text via Utils.drawText()*/
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(mediumFontSize);
        textPaint.setTypeface(mediumTypeface);
        textPaint.setTextAlign(Paint.Align.LEFT);

        /*This paint is used to draw the server error message*/
        TextPaint secondPaint = new TextPaint();
        secondPaint.setColor(Color.BLACK);
        secondPaint.setTextSize(FontCache.instance(mContext).Small.size);
        secondPaint.setTypeface(FontCache.instance(mContext).Small.face);
        secondPaint.setTextAlign(Paint.Align.CENTER);

        /*Used to show error message from the server*/
        if (responseCode != 0) {

            // The error bitmap from WidgetUtils replaces the canvas bitmap, which is dropped. The
            // 0 selects the cell layout, matching the layout number in fetchAndUpdate.
            bitmap = WidgetUtils.drawErrorMessage(0, secondPaint, "NFL", responseReason, mContext);

            return bitmap;
        }

        /*Scheduled or in progress cell backgrounds selector*/
        final String chooseBg;
        final String status = response.Results.Status;
        String AwayTeamAbbr;
        String HomeTeamAbbr;
        String awayTeamScore;
        String homeTeamScore;
        String gamePhase;
        String startTime;

        HomeTeamAbbr = response.Results.HomeTeamAbbr;
        AwayTeamAbbr = response.Results.AwayTeamAbbr;
        startTime = response.Results.StartTime;

        // An empty Status is treated as a scheduled game; any non-empty value, known or not, takes
        // the in-progress branch.
        if (status.length() == 0) {
            chooseBg = sCellBackgroundScheduled;

            /*Draw scheduled game widget cell background*/
            canvas.drawBitmap(Utils.getBitmap(mContext, chooseBg), 0, 0, null);

            /*Draw team abbreviations*/
            Utils.drawText(canvas, AwayTeamAbbr, 2, 20, textPaint);
            // The home team line is the abbreviation prefixed with "@", drawn one medium font
            // height below the away abbreviation.
            gamePhase = "@" + HomeTeamAbbr;
            Utils.drawText(canvas, gamePhase, 2, 20 + mediumFontSize, textPaint);

            /*Draw date and time*/
            textPaint.setTextSize(FontCache.instance(mContext).Small.size);
            textPaint.setTypeface(FontCache.instance(mContext).Small.face);

            /*Get local time from start time in UTC format*/
            String strDate, strTime;
            // StartTime is parsed as UTC in the form "yyyy-MM-dd HH:mm:ss". The output formatters
            // set no time zone, so they print in the device default zone: "MMM d" gives a month
            // abbreviation and day, and "h:mm a" gives 12-hour time with AM/PM. If parsing fails,
            // the error is logged and the date and time are left out, while the rest of the cell
            // is still drawn.
            SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = sdfIn.parse(startTime);
                SimpleDateFormat sdfOut = new SimpleDateFormat("MMM d", Locale.US);
                strDate = sdfOut.format(date);
                sdfOut = new SimpleDateFormat("h:mm a", Locale.US);
                strTime = sdfOut.format(date);
                Utils.drawText(canvas, strDate, 2, 39, textPaint);
                Utils.drawText(canvas, strTime, 2, 45, textPaint);
            } catch (ParseException e) {
                LOGE(TAG, "Failed to parse start time: " + e);
            }
        } else {
            chooseBg = sCellBackgroundInProgress;

            /*Draw in progress game widget cell background*/
            canvas.drawBitmap(Utils.getBitmap(mContext, chooseBg), 0, 0, null);

            /*Draw team scores*/
            awayTeamScore = response.Results.AwayTeamScore;
            homeTeamScore = response.Results.HomeTeamScore;

            // Abbreviations are drawn at x 5 and scores at x 30. The home line sits mediumFontSize
            // + 2 below the away line.
            Utils.drawText(canvas, AwayTeamAbbr, 5, 20, textPaint);
            Utils.drawText(canvas, awayTeamScore, 30, 20, textPaint);
            Utils.drawText(canvas, HomeTeamAbbr, 5, 20 + mediumFontSize + 2, textPaint);
            Utils.drawText(canvas, homeTeamScore, 30, 20 + mediumFontSize + 2, textPaint);

            /*Prepare font settings*/
            textPaint.setTextSize(FontCache.instance(mContext).Small.size);
            textPaint.setTypeface(FontCache.instance(mContext).Small.face);

            // The phase label is switched to white, small and centered, so x 22 is its middle
            // point rather than its left edge.
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            /*Draw game phase label*/
            gamePhase = buildGamePhaseLabel(response);
            Utils.drawText(canvas, gamePhase, 22, 45, textPaint);
        }

        canvas.save();

        return bitmap;
    }

    /**
     * Draws the 96x48 row the same way as the cell: an error bitmap for layout 1 when the code is
     * non-zero, otherwise a scheduled or in-progress view chosen by whether Status is empty.
     * Unlike the error path, the drawn bitmap is passed through WidgetUtils.typeBtoTypeC before it
     * is returned.
     */
    private Bitmap rowWidgetPixels(TeamGameInfoResponse response) {

        final int responseCode = response.Response.Code;
        final String responseReason = response.Response.Reason;
        Bitmap bitmap = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);

        final Canvas canvas = new Canvas(bitmap);

        final int largeFontSize = FontCache.instance(mContext).Large.size;
        final Typeface largeTypeface = FontCache.instance(mContext).Large.face;

        final TextPaint timePaint = new TextPaint();
        timePaint.setColor(Color.BLACK);
        timePaint.setTextSize(largeFontSize);
        timePaint.setTypeface(largeTypeface);
        timePaint.setTextAlign(Paint.Align.LEFT);


        Paint paint1 = new Paint();
        paint1.setColor(Color.WHITE);
        canvas.drawRect(0, 0, 96, 96, paint1);

        /*This paint is used to draw alphanumeric text via Utils.drawText()*/
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(largeFontSize);
        textPaint.setTypeface(largeTypeface);
        textPaint.setTextAlign(Paint.Align.LEFT);

        /*This paint is used to draw the server error message*/
        TextPaint secondPaint = new TextPaint();
        secondPaint.setColor(Color.BLACK);
        secondPaint.setTextSize(FontCache.instance(mContext).Small.size);
        secondPaint.setTypeface(FontCache.instance(mContext).Small.face);
        secondPaint.setTextAlign(Paint.Align.CENTER);

        /*Used to show error message from the server*/
        if (responseCode != 0) {

            bitmap = WidgetUtils.drawErrorMessage(1, secondPaint, "NFL", responseReason, mContext);

            return bitmap;
        }

        /*Scheduled or in progress row backgrounds selector*/
        final String chooseBg;
        final String status = response.Results.Status;
        String AwayTeamAbbr;
        String HomeTeamAbbr;
        String awayTeamScore;
        String homeTeamScore;
        String gamePhase;
        String startTime;
        String homeTeamAlias;
        String awayTeamAlias;

        HomeTeamAbbr = response.Results.HomeTeamAbbr;
        AwayTeamAbbr = response.Results.AwayTeamAbbr;
        homeTeamAlias = response.Results.HomeTeamName;
        awayTeamAlias = response.Results.AwayTeamName;
        startTime = response.Results.StartTime;

        // An empty Status means a scheduled game. The abbreviations are drawn large at x 10 and x
        // 61, with the team names below them in the small font.
        if (status.length() == 0) {
            chooseBg = sRowBackgroundScheduled;

            /*Draw scheduled game widget row background*/
            canvas.drawBitmap(Utils.getBitmap(mContext, chooseBg), 0, 0, null);

            /*Draw team abbreviations*/
            Utils.drawText(canvas, AwayTeamAbbr, 10, 27, textPaint);
            Utils.drawText(canvas, HomeTeamAbbr, 61, 27, textPaint);

            /*Prepare font settings*/
            textPaint.setTextSize(FontCache.instance(mContext).Small.size);
            textPaint.setTypeface(FontCache.instance(mContext).Small.face);

            Rect bounds = new Rect();
            String scrudifiedText;
            int textSize;

            /*Get awayTeamAlias text bounding rectangle and its half width; center the alias
            * or ellipsize it when it is too wide*/
            textPaint.getTextBounds(awayTeamAlias, 0, awayTeamAlias.length(), bounds);
            // textSize holds half the measured pixel width of the away name. If that half is over
            // 20, meaning the name is wider than 40 px, the name is cut with an ellipsis to 47 px
            // and drawn from x 0. Otherwise it is centered on x 22; for example, a width of 30
            // gives a half of 15, so it is drawn at x 7. The home name at x 52 is neither measured
            // nor cut.
            textSize = bounds.width() / 2;
            if (textSize > 20) {
                scrudifiedText = TextUtils.ellipsize(awayTeamAlias, textPaint, 47,
                        TextUtils.TruncateAt.END).toString();
                Utils.drawText(canvas, scrudifiedText, 0, 33, textPaint);
            } else {
                Utils.drawText(canvas, awayTeamAlias, 22 - textSize, 33, textPaint);
            }

            Utils.drawText(canvas, homeTeamAlias, 52, 33, textPaint);

            /*Set time text settings*/
            textPaint.setColor(Color.WHITE);
            // The start time is drawn in white in the medium font, replacing the small font used
            // for the names.
            textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
            textPaint.setTypeface(FontCache.instance(mContext).Medium.face);

            /*Get local time from start time in UTC format*/
            SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = sdfIn.parse(startTime);
                // The pattern puts three spaces between the date and the time, and adds the zone
                // abbreviation of the device default zone. The parsing, and the failure path that
                // skips the time, work as in the cell view.
                SimpleDateFormat sdfOut = new SimpleDateFormat("MMM d   h:mma z", Locale.US);
                String strTime = sdfOut.format(date);
                /*Draw time*/
                Utils.drawText(canvas, strTime, 2, 45, textPaint);
            } catch (ParseException e) {
                LOGE(TAG, "Failed to parse start time: " + e);
            }
        } else {
            chooseBg = sRowBackgroundInProgress;

            /*Draw in progress game widget row background*/
            canvas.drawBitmap(Utils.getBitmap(mContext, chooseBg), 0, 0, null);

            /*Draw team scores*/
            awayTeamScore = response.Results.AwayTeamScore;
            homeTeamScore = response.Results.HomeTeamScore;

            /*Draw scores*/
            Utils.drawText(canvas, AwayTeamAbbr, 46, 14, textPaint);
            Utils.drawText(canvas, awayTeamScore, 79, 14, textPaint);
            Utils.drawText(canvas, HomeTeamAbbr, 46, largeFontSize + 21, textPaint);
            Utils.drawText(canvas, homeTeamScore, 79, largeFontSize + 21, textPaint);

            /*Draw team aliases*/
            textPaint.setTextSize(FontCache.instance(mContext).Small.size);
            textPaint.setTypeface(FontCache.instance(mContext).Small.face);

            Utils.drawText(canvas, awayTeamAlias, 46, 21, textPaint);
            Utils.drawText(canvas, homeTeamAlias, 46, largeFontSize + 21 + 7, textPaint);

            /*Draw game phase label*/
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(FontCache.instance(mContext).Large.size);
            textPaint.setTypeface(FontCache.instance(mContext).Large.face);

            // The phase label is centered on x 22 at baseline 30 in the large font, to the left of
            // the score block that starts at x 46.
            gamePhase = buildGamePhaseLabel(response);
            Utils.drawText(canvas, gamePhase, 22, 30, textPaint);
        }

        canvas.save();
        /*Convert type B bitmap to type C bitmap */
        bitmap = WidgetUtils.typeBtoTypeC(bitmap);
        // Returns the result of typeBtoTypeC. The error path returned earlier, without this
        // conversion.
        return bitmap;
    }
    // =========================== Service routines =========================================================================


   public static TeamInfoResponse fetchTeamInfo() throws IOException {

        // Requests the full team list without the header used for game requests. The result has
        // the same shape as the bundled asset.
        LOGD(TAG, "Fetching team info...");

        final URL url = new URL(sTeamInfoUrl);
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        final InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        final ObjectMapper objectMapper = configureObjectMapper();

        return objectMapper.readValue(inputStream, TeamInfoResponse.class);
    }

    /**
     * Jackson fills these public fields by matching JSON keys to the exact capitalized field
     * names. Results is a list with one entry per team.
     */
    public static class TeamInfoResponse {

        public TeamInfoResponse.Response Response;
        public List<TeamInfoResponse.TeamInfo> Results;

        public static class TeamInfo {

            public String Name;
            public String TeamAbbr;
            public String TeamID;
        }

        /**
         * Response status for the team list; none of the shown code checks this code after
         * loading.
         */
        public static class Response {

            public int Code;
            public String Reason;
        }
    }

    /**
     * Holds a single game in Results, unlike the team list, which holds a list.
     */
    public static class TeamGameInfoResponse {

        public TeamGameInfoResponse.Response Response;
        public TeamGameInfoResponse.TeamGameInfo Results;

        /**
         * Every value arrives as text. Scores and Quarter are drawn or parsed from strings,
         * Next_update is parsed as seconds, and StartTime is expected in UTC as "yyyy-MM-dd
         * HH:mm:ss". Status is either empty for a scheduled game, "IP", "HT" or "FINAL". This
         * class does not read Indoor, Name, TV_show or Location.
         */
        public static class TeamGameInfo {

            public String Indoor;
            public String Name;
            public String AwayTeamName;
            public String AwayTeamAbbr;
            public String AwayTeamScore;
            public String StartTime;
            public String HomeTeamName;
            public String HomeTeamAbbr;
            public String HomeTeamScore;
            public String Quarter;
            public String TV_show;
            public String Status;
            public String Location;
            public String Next_update;
        }

        /**
         * Both render methods treat Code 0 as success. Any other value draws Reason as an error
         * message in place of the game.
         */
        public static class Response {

            public int Code;
            public String Reason;
        }
    }

}
