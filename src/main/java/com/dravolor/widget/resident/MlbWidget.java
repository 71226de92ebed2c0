/*
 * Draws baseball game rows as 96x48 bitmaps for widget instances stored through MetaContract. A
 * fetch starts at updateAllInstances or updateInstance and runs on a new thread through
 * fetchAndUpdate. That run registers each matching instance with the push endpoint, then stores
 * either an error bitmap or the row that rowWidgetPixels draws from the response. Push messages
 * enter at hasPushUpdateForInstance and redraw the row straight from the delivered error code and
 * payload, with no registration. The singleton's fields updateAll, instanceID and checkChanges
 * carry each fetch's parameters and are guarded by fetchAndUpdate's monitor; team abbreviations
 * become display names by reading a JSON asset on each lookup.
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
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.core.MetaContract;
import com.dravolor.gcm.PushMessage;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.GCMUtils;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Widget data source kept as one shared instance; it serves both scheduled fetches and push-driven
 * redraws.
 */
public class MlbWidget extends BaseWidget {

    private static final String TAG = LogUtils.makeLogTag(MlbWidget.class);

    /**
     * Endpoint given to WidgetUtils.registerPushInCloud on every registration call.
     */
    private static final String sPushRegisteration = "https://sports.example/cloud/push/push_register.php";
    /**
     * Asset read and parsed again by every team-name lookup, so one row can trigger two full
     * parses.
     */
    private static final String sAssetTeamInfo = "mlb_teams.json";

    /**
     * Background for scheduled, postponed and cancelled rows; the in-progress image below is used
     * for in-progress, half and final rows.
     */
    private static final String sRowBackgroundScheduled = "mlb_schedule.png";
    private static final String sRowBackgroundInProgress = "mlb_ip.bmp";

    /**
     * Created lazily by getInstance and reused for the life of the process.
     */
    private static MlbWidget sInstance;

    /**
     * These three fields are the parameters of the next fetchAndUpdate run and are written only
     * inside startFetch's block synchronized on that runnable.
     */
    private boolean updateAll = false;
    private boolean checkChanges = false;
    private long instanceID;

    /**
     * Per-instance configuration; fetchAndUpdate casts each instance's stored settings to this
     * type and reads teamAbbreviation from it.
     */
    public static final class Settings implements Serializable {
        /**
         * Team abbreviation for which to fetch game info.
         */
        public String teamAbbreviation;

        public Settings() {

        }
    }

    /**
     * The id 15 set here is the same value the instance queries pass as Integer.toString(15), so
     * both must change together.
     */
    private MlbWidget(Context context) {
        super(context);

        mId = 15L;
        mSupportedLayouts = 2;
        mDatasourceName = mContext.getString(R.string.mlb_widget_name);
        mName = mContext.getString(R.string.widget_category_metasports);
        mDescription = mContext.getString(R.string.mlb_widget_desc);
        mConfigureOnInstantiation = true;

        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_mlb);
    }

    /**
     * The context from the first call is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static MlbWidget getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MlbWidget(context);
        }
        return sInstance;
    }

    /**
     * Parses the full team list on every call with the lenient mapper; a missing or unreadable
     * asset surfaces as IOException to the caller.
     */
    public TeamInfoResponse loadTeamInfoFromAssets() throws IOException {

        InputStream jsonDataStream = mContext.getAssets().open(sAssetTeamInfo);
        InputStream bufferedInputStream = new BufferedInputStream(jsonDataStream);
        ObjectMapper objectMapper = configureObjectMapper();
        TeamInfoResponse result = objectMapper.readValue(bufferedInputStream,
                TeamInfoResponse.class);
        return result;

    }

    @Override
    public void hasPushUpdateForInstance(long instanceId, String error, String payload) {
        LogUtils.LOGI(TAG, "hasPushUpdateForInstance()");
        this.pushUpdate(instanceId, error, payload);
    }

    /**
     * Redraws one instance from a push message: it queries instance num of widget 15, draws layout
     * 1 from error and payload, and passes false as updateBitmap's last argument. Every Exception
     * is logged and dropped, and the cursor is closed in finally.
     */
    private void pushUpdate(final long num, final String error, final String payload) {
        LogUtils.LOGD(TAG, "MLB widget has pushUpdate()...");

        ContentResolver res = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            // false picks the single-instance selection, matching the two-value argument list
            // built from num and the widget id.
            String selection = WidgetUtils.widgetInstanceSelection(false);

            String[] selectionArgs = WidgetUtils.widgetInstanceSelectionArguments(num,
                    Integer.toString(15));
            cursor = MetaContract.InstantiatedWidgets.query(res, null, selection, selectionArgs);
            EntityIterator iter = MetaContract.InstantiatedWidgets.newEntityIterator(cursor);

            while (iter.hasNext()) {
                Entity entity = iter.next();
                BaseWidgetInstance instance = new BaseWidgetInstance(entity);

                final String instanceId = Long.toString(instance.getId());
                int layout = instance.getLayout();
                switch (layout) {
                    case 1:
                        // The push payload is drawn as is; unlike a fetch, no cloud registration
                        // happens first.
                        MetaContract.InstantiatedWidgets.updateBitmap(res, instanceId,
                                rowWidgetPixels(error, payload), false);
                        break;
                    default:
                        LogUtils.LOGE(TAG, "Layout is not supported");
                        break;
                }
            }
        } catch (NullPointerException e1) {
            LogUtils.LOGE(TAG, "Failed to handle server response");
        } catch (Exception e) {
            // Any other Exception, including payload parsing failures inside rowWidgetPixels, ends
            // the loop for remaining instances and is only logged.
            LogUtils.LOGE(TAG, "Unknown error for updating MLB widget");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void updateAllInstances(boolean check) {
        LogUtils.LOGD(TAG, "Updating " + getName() + " widgets...");
        startFetch(true, 0L, check);
    }

    @Override
    public void updateInstance(long instance) {
        LogUtils.LOGD(TAG, "Updating " + getName() + " widget instance #" + instance + "...");
        startFetch(false, instance, true);
    }

    /**
     * Each call starts its own thread; the block synchronized on fetchAndUpdate lets only one run
     * at a time. Setting the three fields and calling run inside the same block stops another call
     * from overwriting them mid-run. Queued threads may acquire the lock in any order.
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

    /**
     * Reads updateAll, checkChanges and instanceID when it runs, so the callers set them and run
     * it while holding its lock; each call's values stay in place for its whole run.
     */
    private final Runnable fetchAndUpdate = new Runnable() {

        @Override
        public void run() {
            // Loops over the selected instances: registers each team, skips a null response, draws
            // an error and stores the next update time when Code is nonzero, otherwise draws the
            // row. Only the four caught exception types are handled; they end the whole loop, not
            // just the current instance.
            PushMessage.PushMessageResponse response = null;
            ContentResolver res = mContext.getContentResolver();
            Cursor cursor = null;
            try {
                // updateAll selects the form of the query; the all-instances arguments hold just
                // the widget id, while the single form also needs instanceID.
                String selection = WidgetUtils.widgetInstanceSelection(updateAll);

                String[] selectionArgs;
                if (updateAll) {
                    selectionArgs = WidgetUtils.widgetInstanceSelectionArguments(Integer
                            .toString(15));
                } else {
                    selectionArgs = WidgetUtils.widgetInstanceSelectionArguments(instanceID,
                            Integer.toString(15));
                }

                cursor = MetaContract.InstantiatedWidgets.query(res, null, selection,
                        selectionArgs);
                EntityIterator iter = MetaContract.InstantiatedWidgets.newEntityIterator(cursor);

                while (iter.hasNext()) {
                    Entity entity = iter.next();
                    BaseWidgetInstance instance = new BaseWidgetInstance(entity);

                    final String instanceId = Long.toString(instance.getId());
                    int layout = instance.getLayout();
                    // The stored settings must be a Settings; null settings throw
                    // NullPointerException at the log line below, caught outside the loop.
                    Settings settings = (Settings) instance.getSettings();

                    LogUtils.LOGD(TAG, "Fetching MLB game info for team "
                            + settings.teamAbbreviation);

                    // One network registration per instance, serialized by the method's lock on
                    // this widget.
                    response = registerNbaGame(settings.teamAbbreviation, instanceId);
                    // A null response skips only this instance; the loop moves on to the next one.
                    if (response == null) {
                        LogUtils.LOGD(TAG, "response is null...");
                        continue;
                    }

                    // A nonzero Code draws the MetaCloud error using Reason. Only layout 1 gets a
                    // bitmap and next-update time, and other layouts are skipped silently here.
                    if (response.Response.Code != 0) {
                        // If an error occurred with re-registering, show the
                        // error message.
                        if (layout == 1) {
                            MetaContract.InstantiatedWidgets
                                    .updateBitmap(res, instanceId,
                                            drawMetaCloudError(mContext, response.Response),
                                            checkChanges);
                            MetaContract.InstantiatedWidgets.updateNextUpdate(res, instanceId,
                                    Long.valueOf(response.Response.Next_update));
                        }
                        continue;
                    }

                    switch (layout) {
                        case 1:
                            // Results.p.c is passed as the error code and Results.p.p as the
                            // comma-separated payload; NumberFormatException or index errors from
                            // parsing it land in the catches below.
                            MetaContract.InstantiatedWidgets
                                    .updateBitmap(
                                            res,
                                            instanceId,
                                            rowWidgetPixels(response.Results.p.c,
                                                    response.Results.p.p), checkChanges);
                            break;
                        default:
                            LogUtils.LOGE(TAG, "Layout is not supported");
                            break;
                    }
                }
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Failed to fetch game info: " + e);
            } catch (NullPointerException e1) {
                LogUtils.LOGE(TAG, "Failed to handle server response");
            } catch (NumberFormatException e2) {
                LogUtils.LOGE(TAG, "Failed to handle server response");
            } catch (IndexOutOfBoundsException e3) {
                LogUtils.LOGE(TAG, "Failed to handle server response");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    /**
     * Synchronized on the widget, so concurrent fetch threads register one at a time. Without a
     * registration id, deviceId stays null and is still passed on to the cloud call.
     */
    public synchronized PushMessage.PushMessageResponse registerNbaGame(String teamAbbreviation,
            String instanceId) throws IOException {

        // Obtain device push notification identifier
        String deviceId = null;
        if (GCMUtils.getInstance(mContext).hasRegistrationID()) {
            deviceId = GCMUtils.getInstance(mContext).fetchRegistrationID();
        } else {
            LogUtils.LOGD(TAG, "MLB widget() registeration failed...");
        }

        PushMessage.PushMessageResponse mPushMessageResponse = WidgetUtils.registerPushInCloud(
                sPushRegisteration, deviceId, instanceId,
                "m_10000115", teamAbbreviation);
        return mPushMessageResponse;
    }

    /**
     * Unknown properties are ignored so the asset may carry extra fields; the two serialization
     * settings have no effect on readValue.
     */
    private static ObjectMapper configureObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return objectMapper;
    }

    /**
     * Turns a status code into a label. For "i" the number becomes an ordinal: 1 gives "1st", 3
     * gives "3rd", 7 gives "7th". "h", "f", "p" and "c" give fixed words, and any other status,
     * including "s", gives an empty string. A null status throws.
     */
    private static String buildGamePhaseLabel(String status, int quarter) {
        String rtStatusLabel = "";
        if (status.equals("i")) {
            switch (quarter) {
                case 1:
                    rtStatusLabel = "1st";
                    break;
                case 2:
                    rtStatusLabel = "2nd";
                    break;
                case 3:
                    rtStatusLabel = "3rd";
                    break;
                default:
                    rtStatusLabel = quarter + "th";
                    break;
            }
        } else if (status.equals("h")) {
            rtStatusLabel = "HALF";
        } else if (status.equals("f")) {
            rtStatusLabel = "FINAL";
        } else if (status.equals("p")) {
            rtStatusLabel = "PSPND";
        } else if (status.equals("c")) {
            rtStatusLabel = "CNCLD";
        }

        return rtStatusLabel;
    }

    /**
     * Draws one row on a 96x48 RGB_565 white canvas. Payload fields by index are status, home
     * abbreviation, away abbreviation, inning, start time in epoch seconds, home score, away
     * score, batting side and outs. When err is not "0", the first payload field becomes the error
     * text instead.
     */
    private Bitmap rowWidgetPixels(String err, String payLoad) {
        Bitmap bitmap = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        int ptSize;

        ptSize = FontCache.instance(mContext).Large.size;
        Typeface font = FontCache.instance(mContext).Large.face;

        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(ptSize);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.LEFT);

        TextPaint redPaint = new TextPaint();
        redPaint.setColor(Color.BLACK);
        redPaint.setTextSize(FontCache.instance(mContext).Small.size);
        redPaint.setTypeface(FontCache.instance(mContext).Small.face);
        redPaint.setTextAlign(Paint.Align.CENTER);
        LogUtils.LOGI(TAG, "Error code: " + err + ", payload: " + payLoad);

        // Limit -1 keeps trailing empty fields: "i,A,B,3,0,2,1,," splits into 9 entries with [7]
        // and [8] equal to "", where the default split would give 7 entries and indexing [7] would
        // throw.
        String[] datasrouceInfo = payLoad.split(",", -1);

        LogUtils.LOGI(TAG, "length: " + datasrouceInfo.length);

        // err is compared as a string, so a null err throws NullPointerException to the caller.
        if (err.equals("0")) {
            String statusLabel;
            String MlbGameStatus = datasrouceInfo[0];
            // Unknown abbreviations fall back to the abbreviation itself.
            String MlbHomeTeam = loadMlbTeamDisplayName(datasrouceInfo[1]);
            String MlbAwayTeam = loadMlbTeamDisplayName(datasrouceInfo[2]);
            String Mlbquarter = datasrouceInfo[3];
            String MlbkickOffTime = datasrouceInfo[4];
            // Scheduled game: team names plus the start time; no scores.
            if (MlbGameStatus.equals("s")) {
                canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundScheduled), 0, 0, null);

                Utils.drawText(canvas, MlbAwayTeam, 4, 26, paint);
                Utils.drawText(canvas, MlbHomeTeam, 4, 44, paint);

                paint.setTextSize(FontCache.instance(mContext).Medium.size);
                paint.setTypeface(FontCache.instance(mContext).Medium.face);

                // Seconds are multiplied by 1000 into milliseconds, e.g. 1500000000 becomes
                // 1500000000000. No time zone is set on the format, so the device default zone is
                // used.
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("E h:mma z", Locale.US);
                canvas.save();

                // A 36-pixel wide layout wraps and centers the time within the right-hand column,
                // which starts at x 60. Save, translate and restore keep the shift from touching
                // later drawing.
                StaticLayout layout = new StaticLayout(outputDateFormat.format(new Date(Long
                        .parseLong(MlbkickOffTime) * 1000)), paint, 36, Layout.Alignment.ALIGN_CENTER, 1,
                        2, false);
                canvas.translate(60, 16);
                layout.draw(canvas);
                canvas.restore();
            } else if (MlbGameStatus.equals("i") || MlbGameStatus.equals("h")) {
                canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundInProgress), 0, 0, null);

                String homeScore, awayScore;
                if (datasrouceInfo[5] != null) {
                    homeScore = datasrouceInfo[5];
                } else {
                    homeScore = "0";
                }
                if (datasrouceInfo[6] != null) {
                    awayScore = datasrouceInfo[6];
                } else {
                    awayScore = "0";
                }
                // Team names
                Utils.drawText(canvas, MlbAwayTeam, 4, 26, paint);
                Utils.drawText(canvas, MlbHomeTeam, 4, 44, paint);

                // Center alignment stays on this paint for the scores and the label drawn after
                // them at x 81.
                paint.setTextAlign(Paint.Align.CENTER);
                Utils.drawText(canvas, awayScore, 81, 26, paint);
                Utils.drawText(canvas, homeScore, 81, 44, paint);

                paint.setTextSize(FontCache.instance(mContext).Medium.size);
                paint.setTypeface(FontCache.instance(mContext).Medium.face);

                // Set inning label
                statusLabel = buildGamePhaseLabel(MlbGameStatus, Integer.parseInt(Mlbquarter));
                Utils.drawText(canvas, statusLabel, 81, 11, paint);
                // Draw the out count next to the batting team
                LogUtils.LOGI(TAG, "batter team:" + datasrouceInfo[7] + ", out num"
                        + datasrouceInfo[8]);

                // Outs are drawn only when both the batting side and the out count are non-empty.
                // Side "1" puts them beside the away row (y 20 and 26); any other value puts them
                // beside the home row (y 38 and 44).
                if ((datasrouceInfo[7].equals("") || (datasrouceInfo[8].equals("")))) {

                } else {
                    String batterTeam = datasrouceInfo[7];
                    String outNumBatsman = datasrouceInfo[8];
                    if (batterTeam.equals("1")) {
                        Utils.drawText(canvas, outNumBatsman, 64, 20, redPaint);
                        Utils.drawText(canvas, "OUT", 64, 26, redPaint);
                        LogUtils.LOGI(TAG, "batterTeamA" + batterTeam);
                    } else {
                        Utils.drawText(canvas, outNumBatsman, 64, 38, redPaint);
                        Utils.drawText(canvas, "OUT", 64, 44, redPaint);
                        LogUtils.LOGI(TAG, "batterTeamB" + batterTeam);
                    }
                }
            } else if (MlbGameStatus.equals("f")) {

                canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundInProgress), 0, 0, null);

                String homeScore, awayScore;
                if (datasrouceInfo[5] != null) {
                    homeScore = datasrouceInfo[5];
                } else {
                    homeScore = "0";
                }
                if (datasrouceInfo[6] != null) {
                    awayScore = datasrouceInfo[6];
                } else {
                    awayScore = "0";
                }

                // Team names
                Utils.drawText(canvas, MlbAwayTeam, 4, 26, paint);
                Utils.drawText(canvas, MlbHomeTeam, 4, 44, paint);

                paint.setTextAlign(Paint.Align.CENTER);
                Utils.drawText(canvas, awayScore, 81, 26, paint);
                Utils.drawText(canvas, homeScore, 81, 44, paint);

                // Set status label
                statusLabel = buildGamePhaseLabel(MlbGameStatus, 4);
                paint.setTextSize(FontCache.instance(mContext).Medium.size);
                paint.setTypeface(FontCache.instance(mContext).Medium.face);
                Utils.drawText(canvas, statusLabel, 81, 10, paint);

            } else if (MlbGameStatus.equals("p") || (MlbGameStatus.equals("c"))) {
                // Postponed or cancelled
                canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundScheduled), 0, 0, null);
                // Team names
                Utils.drawText(canvas, MlbAwayTeam, 4, 26, paint);
                Utils.drawText(canvas, MlbHomeTeam, 4, 44, paint);

                // Postponed or cancelled rows show no scores; the 1 passed below is ignored for
                // "p" and "c", which yield "PSPND" or "CNCLD".
                paint.setTextAlign(Paint.Align.CENTER);

                // Set status label
                statusLabel = buildGamePhaseLabel(MlbGameStatus, 1);
                paint.setTextSize(FontCache.instance(mContext).Medium.size);
                paint.setTypeface(FontCache.instance(mContext).Medium.face);
                Utils.drawText(canvas, statusLabel, 81, 10, paint);

            }

        } else {
            // The error path returns early without the typeBtoTypeC conversion applied to drawn
            // rows.
            return WidgetUtils.drawErrorMessage(1, redPaint, "MLB",
                    datasrouceInfo[0], mContext);
        }

        // A status matching no branch leaves only the white background, which is still converted
        // and returned.
        canvas.save();
        return WidgetUtils.typeBtoTypeC(bitmap);
    }

    /**
     * Shows the cloud response's Reason text under the "MetaCloud" label, using the small font.
     */
    private Bitmap drawMetaCloudError(Context context, PushMessage.PushMessageResponse.Response response) {
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(FontCache.instance(context).Small.size);
        paint.setTypeface(FontCache.instance(context).Small.face);
        paint.setTextAlign(Paint.Align.CENTER);
        return WidgetUtils.drawErrorMessage(1, paint,
                "MetaCloud", response.Reason, context);
    }

    /**
     * The loop does not stop at a match, so with duplicate abbreviations the last entry wins. An
     * IOException or no match returns the abbreviation unchanged; null Results throws.
     */
    private String loadMlbTeamDisplayName(String teamAbbr) {
        TeamInfoResponse nTeamInfoResponse;
        String DisplayName = teamAbbr;
        try {

            nTeamInfoResponse = loadTeamInfoFromAssets();
            for (TeamInfoResponse.TeamInfo team : nTeamInfoResponse.Results) {
                if (team.TeamAbbr.equals(teamAbbr)) {
                    DisplayName = team.DisplayName;
                }
            }

        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Failed to load team info: " + e);
        }
        return DisplayName;
    }

    /*
     * The necessary JSON models for loadTeamInfoFromAssets().
     */
    public static class TeamInfoResponse {

        /**
         * Public fields whose names match the JSON keys exactly are what the mapper fills.
         */
        public Response Response;
        public List<TeamInfo> Results;

        public static class Response {
            public int Code;
            public String Reason;
        }

        /**
         * Only TeamAbbr and DisplayName are read by the lookup; the other fields just accept the
         * asset's data.
         */
        public static class TeamInfo {
            public String DisplayName;
            public String Name;
            public String TeamAbbr;
            public String TeamID;
        }

    }
}
