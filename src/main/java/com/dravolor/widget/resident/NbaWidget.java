/*
 * Draws a 96x48 two-line NBA game tile for each stored widget instance of type 13 and writes it
 * back through MetaContract.InstantiatedWidgets. Pull updates run on a new thread: startFetch
 * stores the requested scope in updateAll, instanceID and checkChanges while holding the
 * fetchAndUpdate lock, then runs that runnable. The runnable queries the matching instances,
 * registers each instance's team with the push cloud and draws either the cloud error or the game
 * row. Push messages arrive through hasPushUpdateForInstance, which redraws the row from a
 * comma-separated payload without any network call. Team abbreviations become display names by
 * reparsing a JSON asset with Jackson on every lookup.
 */
package com.dravolor.widget.resident;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.core.MetaContract;
import com.dravolor.gcm.PushMessage.PushMessageResponse;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * NBA widget
 */

public class NbaWidget extends BaseWidget {
    
    private static final String TAG = LogUtils.makeLogTag(NbaWidget.class);
    
    /**
     * Created on the first getInstance call; every caller then shares this object and its
     * fetch-scope fields.
     */
    private static NbaWidget sInstance;
    /**
     * Endpoint handed to WidgetUtils.registerPushInCloud for every team registration made by
     * registerNbaGame.
     */
    private static final String sPushRegisteration = "https://sports.example/cloud/push/push_register.php"; 
    /**
     * Asset read by loadTeamInfoFromAssets; its JSON must fit the TeamInfoResponse shape.
     */
    private static final String sAssetTeamInfo = "nba_teams.json";
    /**
     * Background for the statuses "s", "p" and "c"; nba_ip.png is used for "i", "h" and "f".
     */
    private static final String sRowBackgroundScheduled = "nba_schedule.png";
    private static final String sRowBackgroundInProgress = "nba_ip.png";
    /**
     * These three fields are written by startFetch and read by fetchAndUpdate, both while holding
     * the fetchAndUpdate lock, so each run sees the scope set for it.
     */
    private long instanceID;
    private boolean updateAll = false;
    private boolean checkChanges = false;

    public static NbaWidget getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new NbaWidget(context);
        }
        return sInstance;
    }

    /*
     * Define strings, settings and of course layouts
     */
    private NbaWidget(final Context context) {
        super(context);

        // The id 13 matches the type string "13" passed to the instance selection arguments in
        // pushUpdate and fetchAndUpdate.
        mId = 13L;
        mSupportedLayouts = 2;
        mDatasourceName = mContext.getString(R.string.nba_widget_name);
        mName = mContext.getString(R.string.widget_category_metasports);
        mDescription = mContext.getString(R.string.nba_widget_desc);

        mConfigureOnInstantiation = true;
        // The icon bitmap is decoded once, when the singleton is created.
        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_nba);
    }
    
    /**
     * fetchAndUpdate casts each instance's stored settings to this class and sends
     * teamAbbreviation both to the push registration and to the log.
     */
    public static final class Settings implements Serializable {

        public String teamAbbreviation;
    }
    
    /**
     * Opens and parses the asset on each call; the mapper ignores JSON properties that
     * TeamInfoResponse does not declare, and an IOException from opening or parsing goes to the
     * caller.
     */
    public TeamInfoResponse loadTeamInfoFromAssets() throws IOException {
        final AssetManager assetManager = mContext.getAssets();
        final InputStream teamInfoStream = new BufferedInputStream(assetManager.open(sAssetTeamInfo));
        final ObjectMapper objectMapper = configureObjectMapper();
        return objectMapper.readValue(teamInfoStream, TeamInfoResponse.class);
    }

    @Override
    public void hasPushUpdateForInstance(final long instanceID, String errorCode,
            String payload) {
        LogUtils.LOGI(TAG, "hasPushUpdateForInstance()");
        // Push updates skip the network fetch and only redraw from the data delivered with the
        // message.
        pushUpdate(instanceID, errorCode, payload);
    }
    
    /**
     * Selects the single instance with this id and type 13, then redraws every matched layout-1
     * instance from errorCode and payload; other layouts are only logged.
     */
    private void pushUpdate(final long instanceID, String errorCode, String payload) {
        LogUtils.LOGD(TAG, "NBA widget has pushUpdate()...");
        final ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            final String where = WidgetUtils.widgetInstanceSelection(false);
            final String[] whereArgs = WidgetUtils.widgetInstanceSelectionArguments(instanceID,
                    Integer.toString(13));
            cursor = MetaContract.InstantiatedWidgets.query(contentResolver, null, where,
                    whereArgs);

            final EntityIterator widgets = MetaContract.InstantiatedWidgets
                    .newEntityIterator(cursor);
            while (widgets.hasNext()) {
                final Entity entity = widgets.next();
                final BaseWidgetInstance instance = new BaseWidgetInstance(entity);
                final String id = Long.toString(instance.getId());
                final int layout = instance.getLayout();
                switch (layout) {
                    case 1:
                        // The bitmap is stored with the last updateBitmap argument false here,
                        // while pull updates pass checkChanges.
                        MetaContract.InstantiatedWidgets.updateBitmap(contentResolver, id,
                        rowWidgetPixels(errorCode, payload), false);
                        break;

                    default:
                        LOGE(TAG, "Layout is not supported");
                        break;
                }
            }
        } catch (final NullPointerException e) {
            LOGE(TAG, "Failed to handle server response");
        } catch (final Exception e) {
            LOGE(TAG, "Unknown error for updating NBA widget");
        } finally {
            // Closed in finally so the cursor is released on every path, including after a caught
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void updateAllInstances(final boolean checkChanges) {
        LogUtils.LOGD(TAG, "Updating " + getName() + " widgets...");
        // The id 0 is not used because all is true, so the whole-type selection applies.
        startFetch(true, 0L, checkChanges);
    }

    /**
     * Every call starts its own thread. Synchronizing on fetchAndUpdate makes concurrent requests
     * run one at a time, and the fields are set inside the same lock so a later request cannot
     * overwrite them during a run.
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

    @Override
    public void updateInstance(final long instanceId) {
        LogUtils.LOGD(TAG, "Updating " + getName() + " widget " + "instance #" + instanceId + "...");
        // A single-instance update always passes true for checkChanges.
        startFetch(false, instanceId, true);
    }
    
    /**
     * Synchronized on this singleton, so registrations happen one at a time. Without a stored
     * registration ID, regID stays null and is still passed on. The response may be null, which
     * fetchAndUpdate handles by only logging.
     */
    public synchronized PushMessageResponse registerNbaGame(final String teamNickname, final String Id) throws IOException {
        String regID = null; 
        if (GCMUtils.getInstance(mContext).hasRegistrationID()) {
            regID = GCMUtils.getInstance(mContext).fetchRegistrationID();
        }else{
            LogUtils.LOGD(TAG, "Nba widget() registeration failed...");
        }
        PushMessageResponse mPushMessageResponse = WidgetUtils.registerPushInCloud(sPushRegisteration, regID, Id, "m_10000107", teamNickname);
        return mPushMessageResponse;
    }

    /**
     * Reads the scope fields set by startFetch and expects to run while the caller holds this
     * object's lock.
     */
    private final Runnable fetchAndUpdate = new Runnable() {

        public void run() {
            final ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = null;
            try {
                final String where = WidgetUtils.widgetInstanceSelection(updateAll);
                // get only widget instances to be updated:
                String[] whereArgs = null;
                // All instances of type 13 when updateAll is set; otherwise only the instance with
                // instanceID and type 13.
                if (updateAll) {
                    whereArgs = WidgetUtils
                            .widgetInstanceSelectionArguments(Integer.toString(13));
                } else {
                    whereArgs = WidgetUtils.widgetInstanceSelectionArguments(instanceID,
                            Integer.toString(13));
                }
                cursor = MetaContract.InstantiatedWidgets.query(contentResolver, null, where,
                        whereArgs);

                final EntityIterator widgets = MetaContract.InstantiatedWidgets
                        .newEntityIterator(cursor);
                while (widgets.hasNext()) {
                    final Entity entity = widgets.next();
                    final BaseWidgetInstance instance = new BaseWidgetInstance(entity);
                    final String id = Long.toString(instance.getId());
                    final int layout = instance.getLayout();
                    // A null settings object makes the next line throw a NullPointerException,
                    // caught below, which ends the whole run.
                    final Settings settings = (Settings)instance.getSettings();
                    LOGD(TAG, "Fetching NBA game info for team " + settings.teamAbbreviation);
                    PushMessageResponse response = registerNbaGame(settings.teamAbbreviation, id);
                    // With no response the instance keeps its old bitmap and the loop moves on to
                    // the next instance.
                    if (response == null) {
                        LOGD(TAG, "response is null...");
                    } else {
                        
                        // Show the cloud error if registration failed
                        if (response.Response.Code != 0) {
                            // Only layout 1 gets the error bitmap and the next-update time
                            // converted with Long.valueOf; continue skips the game drawing for
                            // every layout.
                            if (layout == 1) {
                                MetaContract.InstantiatedWidgets.updateBitmap(contentResolver, id, drawMetaCloudError(mContext, response.Response),
                                        checkChanges);
                                MetaContract.InstantiatedWidgets.updateNextUpdate(contentResolver, id,
                                        Long.valueOf(response.Response.Next_update));
                            }
                            continue;
                        }
                        
                        switch (layout) {
                            case 1:
                                // The two fields of Results.p are passed in the same order that
                                // pushUpdate passes errorCode and payload, so both paths share one
                                // renderer and one payload format.
                                MetaContract.InstantiatedWidgets.updateBitmap(contentResolver, id,
                                    rowWidgetPixels(response.Results.p.c, response.Results.p.p), checkChanges);
                                break;

                            default:
                                LOGE(TAG, "Layout is not supported");
                                break;
                        }
                    }
                }
            } catch (final IOException e) {
                // IOException comes from registerNbaGame; a null Response or Results in a reply
                // surfaces as the NullPointerException below. Either one stops the remaining
                // instances.
                LOGE(TAG, "Failed to fetch game info: " + e);
            } catch (final NullPointerException e) {
                LOGE(TAG, "Failed to handle server response");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    private static ObjectMapper configureObjectMapper() {
        final ObjectMapper objectMapper = new ObjectMapper();
        // Lets the team asset and other JSON carry fields that the target classes do not declare.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return objectMapper;
    }
    
    /**
     * Builds a label for this point in the game
     * 
     * @param status Game status
     * @param phase Current game quarter
     * @return Label in form like Q1, Q2, OT, etc.
     */
    private static String buildGamePhaseLabel(final String status, final int phase) {
        // Returns an empty label for an unknown status or an in-progress phase outside 1 to 10.
        // For example, ("i", 2) gives "Q2", ("i", 7) gives "OT" and ("h", 3) gives "HALF" because
        // the phase is ignored for every status except "i". A null status throws.
        String label = "";

        if (status.equals("i")) {
            if (phase % 2 == 0) {
            }
            switch (phase) {
                case 1:
                    label = "Q1";
                    break;
                case 2:
                    label = "Q2";
                    break;
                case 3:
                    label = "Q3";
                    break;
                case 4:
                    label = "Q4";
                    break;
                // Phases 5 to 10 all show the same "OT" text, so separate overtimes are not
                // numbered.
                case 5:
                    label = "OT";
                    break;
                case 6:
                    label = "OT";
                    break;
                case 7:
                    label = "OT";
                    break;
                case 8:
                    label = "OT";
                    break;
                case 9:
                    label = "OT";
                    break;
                case 10:
                    label = "OT";
                    break;
            }
        } else if (status.equals("h")) {
            label = "HALF";
        } else if (status.equals("f")) {
            label = "FINAL";
        } else if (status.equals("p")) {
            label = "PSPND";
        } else if (status.equals("c")) {
            label = "CNCLD";
        }

        return label;
    }
    
    /*
     * Layout: 2 lines.
     */
    private Bitmap rowWidgetPixels(String errorCode, String CSVPayload) {
        // Fields by index: 0 status, 1 home abbreviation, 2 away abbreviation, 3 phase, 4 start
        // time in epoch seconds, 5 home points, 6 away points. The away team goes on the upper
        // line (y 26) and the home team on the lower line (y 44).
        Bitmap canvasBitmap = Bitmap.createBitmap(96, 48, Config.RGB_565);
        final Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);
        Bitmap result;
        
        final int fontSize = FontCache.instance(mContext).Large.size;
        final Typeface fontTypeface = FontCache.instance(mContext).Large.face;
        final TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(fontTypeface);
        textPaint.setTextAlign(Align.LEFT);

        final TextPaint smallBlackCenterPaint = new TextPaint();
        smallBlackCenterPaint.setColor(Color.BLACK);
        smallBlackCenterPaint.setTextSize(FontCache.instance(mContext).Small.size);
        smallBlackCenterPaint.setTypeface(FontCache.instance(mContext).Small.face);
        smallBlackCenterPaint.setTextAlign(Align.CENTER);

        LogUtils.LOGI(TAG, "Error code: " + errorCode + ", payload: " + CSVPayload);
        
        // The -1 limit keeps trailing empty fields, so "i,CHI,BOS,2,,," yields seven entries with
        // empty scores instead of four, and the score checks below then fall back to "0".
        final String[] data = CSVPayload.split(",", -1);
        // The error code is compared as a string. On any value other than "0", field 0 becomes the
        // message text, and the bitmap from drawErrorMessage is returned instead of the white
        // canvas.
        if (!errorCode.equals("0")) {
            result = WidgetUtils.drawErrorMessage(1, smallBlackCenterPaint, "NBA", data[0], mContext);
        } else {
            
            // Map to array
            final String gameStatus = data[0];
            // Each lookup reparses the asset, so one tile reads it twice.
            final String homeTeam = loadNbaTeamDisplayName(data[1]);
            final String awayTeam = loadNbaTeamDisplayName(data[2]);
            final String quarter = data[3];
            final String startTime = data[4];
            // An unknown status matches no branch and leaves the white canvas, which is still
            // converted and returned.
            if (gameStatus.equals("s")) {
                // Draw with "nba_schedule.png" background
                final Bitmap icon = Utils.getBitmap(mContext, sRowBackgroundScheduled);
                canvas.drawBitmap(icon, 0, 0, null);

                // Print teams
                Utils.drawText(canvas, awayTeam, 12, 26, textPaint);
                Utils.drawText(canvas, homeTeam, 12, 44, textPaint);
                
                // Print start time
                // Modify the font size to a smaller one
                textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                textPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                final SimpleDateFormat sdf = new SimpleDateFormat("E h:mma z", Locale.US);
                // Seconds are multiplied by 1000 to get Date milliseconds. The pattern gives the
                // short weekday, the 12-hour time with AM/PM and the zone name, in the default
                // time zone with US names.
                final String time = sdf.format(new Date((long) Long.parseLong(startTime) * 1000));
                canvas.save();
                // A 36-pixel width wraps the time onto several centered lines. translate(60, 16)
                // moves the block into the right column, and restore undoes that shift before any
                // later drawing.
                final StaticLayout startTimeLayout = new StaticLayout(time, textPaint, 36,
                        Layout.Alignment.ALIGN_CENTER, 1f, 2f, false);
                canvas.translate(60, 16);
                startTimeLayout.draw(canvas);
                canvas.restore();
            } else if (gameStatus.equals("i") || gameStatus.equals("h")) {
                // Draw nba_ip.png as background
                final Bitmap icon = Utils.getBitmap(mContext, sRowBackgroundInProgress);
                canvas.drawBitmap(icon, 0, 0, null);
                // Get team points and assign to case 'i' and case 'h'
                String homeTeamPoints = "0";
                String awayTeamPoints = "0";
                // An empty score field shows "0"; a payload with fewer than seven fields throws
                // here instead.
                if (!data[5].equals("")) homeTeamPoints = data[5];
                if (!data[6].equals("")) awayTeamPoints = data[6];
                Utils.drawText(canvas, awayTeam, 12, 26, textPaint);
                Utils.drawText(canvas, homeTeam, 12, 44, textPaint);
                // Scores are centered on x 75, so values of different width stay aligned under the
                // phase label.
                textPaint.setTextAlign(Align.CENTER);
                Utils.drawText(canvas, awayTeamPoints, 75, 26, textPaint);
                Utils.drawText(canvas, homeTeamPoints, 75, 44, textPaint);
                textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                textPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                // Integer.parseInt on field 3 throws for an empty or non-numeric phase, even for
                // "h", whose label ignores the phase.
                Utils.drawText(canvas, buildGamePhaseLabel(gameStatus, Integer.parseInt(quarter)), 75, 11, textPaint);
            } else if (gameStatus.equals("f")) {
                // Draw with "nba_ip.png" as background
                final Bitmap icon = Utils.getBitmap(mContext, sRowBackgroundInProgress);
                canvas.drawBitmap(icon, 0, 0, null);
                String homeTeamPoints = "0";
                String awayTeamPoints = "0";
                if (!data[5].equals("")) homeTeamPoints = data[5];
                if (!data[6].equals("")) awayTeamPoints = data[6];
                Utils.drawText(canvas, awayTeam, 12, 26, textPaint);
                Utils.drawText(canvas, homeTeam, 12, 44, textPaint);
                textPaint.setTextAlign(Align.CENTER);
                Utils.drawText(canvas, awayTeamPoints, 75, 26, textPaint);
                Utils.drawText(canvas, homeTeamPoints, 75, 44, textPaint);
                textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                textPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                // The phase 4 is ignored because status "f" always maps to "FINAL"; note the label
                // sits at y 10 here and at y 11 for live games.
                Utils.drawText(canvas, buildGamePhaseLabel(gameStatus, 4), 75, 10, textPaint);
            } else if (gameStatus.equals("p") || gameStatus.equals("c")) {
                // Draw PSPND or CNCLD with "nba_schedule.png" as background
                final Bitmap icon = Utils.getBitmap(mContext, sRowBackgroundScheduled);
                canvas.drawBitmap(icon, 0, 0, null);
                Utils.drawText(canvas, awayTeam, 12, 26, textPaint);
                Utils.drawText(canvas, homeTeam, 12, 44, textPaint);
                textPaint.setTextAlign(Align.CENTER);
                textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                textPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                // Status "p" maps to "PSPND" and "c" to "CNCLD"; the 1 passed as the phase has no
                // effect on either.
                Utils.drawText(canvas, buildGamePhaseLabel(gameStatus, 1), 75, 10, textPaint);
            }
            canvas.save();
            // Only the bitmap returned by WidgetUtils.typeBtoTypeC is stored, not canvasBitmap
            // itself.
            result = WidgetUtils.typeBtoTypeC(canvasBitmap);
        }
        return result;
    }

    /**
     * Uses the same small centered paint and layout argument 1 as the row error, but titles the
     * message "MetaCloud" and shows the server's Reason text.
     */
    private Bitmap drawMetaCloudError(final Context context, final PushMessageResponse.Response response) {
        final TextPaint smallBlackCenterPaint = new TextPaint();
        smallBlackCenterPaint.setColor(Color.BLACK);
        smallBlackCenterPaint.setTextSize(FontCache.instance(context).Small.size);
        smallBlackCenterPaint.setTypeface(FontCache.instance(context).Small.face);
        smallBlackCenterPaint.setTextAlign(Align.CENTER);
        return WidgetUtils.drawErrorMessage(1, smallBlackCenterPaint, "MetaCloud", response.Reason, context);
    }
    
    /**
     * Get team full name via team nickname
     * 
     * @param Nickname Team nickname like "CHI"
     * @return DisplayName Team full name like "Chicago Bulls"
     */
    // TODO: find a efficient way to map between nickname to fullname.
    private String loadNbaTeamDisplayName(String Nickname) {
        // Falls back to the abbreviation itself when the asset cannot be read or no entry matches.
        // The loop does not stop at a match, so if abbreviations repeat, the last matching entry
        // wins; a null Results list throws a NullPointerException that this method does not catch.
        String DisplayName = Nickname;
        List<TeamInfoResponse.TeamInfo> nbaWidgetsTeamList = new ArrayList<TeamInfoResponse.TeamInfo>();
        try {
            TeamInfoResponse mTeamInfoResponse = loadTeamInfoFromAssets();
            nbaWidgetsTeamList = mTeamInfoResponse.Results;
            for (TeamInfoResponse.TeamInfo teamInfo : nbaWidgetsTeamList) {
                if (teamInfo.TeamAbbr.equals(Nickname)) {
                    DisplayName = teamInfo.DisplayName;
                }
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Failed to load team info: " + e);
        }
        return DisplayName;
    }

    /**
     * Jackson maps these public fields to JSON keys by their exact names, so renaming a field
     * changes which asset key it reads.
     */
    public static class TeamInfoResponse {
        public List<TeamInfo> Results;
        public Response Response;
        public static class TeamInfo {
            public String Name;
            public String TeamAbbr;
            public String DisplayName;
            public String TeamID;
        }
        
        public static class Response {
            public int Code;
            public String Reason;
        }
    }

}
