/*
 * Draws an NCAA football score row as a 96x48 bitmap for each stored instance of this widget and
 * keeps it current through push messages. updateAllInstances and updateInstance each start a
 * thread that takes the lock on fetchAndUpdate and sets the shared fields updateAll, instanceID
 * and checkChanges. That thread then runs fetchAndUpdate, which registers each instance's team
 * with the push server and stores either an error bitmap or a score bitmap. Later pushes arrive
 * through hasPushUpdateForInstance, which redraws the instance straight from the comma-separated
 * payload with rowWidgetPixels, without contacting the server. Only layout 1 is drawn on any path.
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
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.gcm.PushMessage.PushMessageResponse;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.GCMUtils;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * NCAA Football Widget handles real-time updates via PUSH
 */
public class NcaaFBWidget extends BaseWidget {

    private static final String TAG = LogUtils.makeLogTag(NcaaFBWidget.class);

    /**
     * Asset names loaded through Utils.getBitmap: the first is the background for every phase
     * except "s", the second for the scheduled phase "s".
     */
    private static final String sRowBackgroundInProgress = "ncaa_fb_ip_widget_b.png";
    private static final String sRowBackgroundScheduled = "ncaa_fb_widget_b_bw.png";

    /**
     * Endpoint handed to WidgetUtils.registerPushInCloud for every team registration.
     */
    private static final String sPushRegisteration = "https://sports.push.example/push/push_register.php";

    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static NcaaFBWidget sInstance = null;

    /**
     * These three fields are written by a startFetch thread just before fetchAndUpdate reads them,
     * both inside the lock on fetchAndUpdate, so a second fetch cannot change them mid-run;
     * updateAll chooses every instance of this type over the single instanceID, and checkChanges
     * is passed through to updateBitmap.
     */
    private boolean updateAll;
    private boolean checkChanges = false;
    private long instanceID;

    /**
     * Simplified relevant settings for this widget serialized into the DB
     */
    public static final class Settings implements Serializable {
        /**
         * Read back in fetchAndUpdate by casting the stored instance settings, then sent as the
         * team to follow in the push registration.
         */
        public String teamID; // A unique identifier of the team
    }

    /**
     * Private, so instances come only through getInstance.
     */
    private NcaaFBWidget(Context context) {
        super(context);

        // The same value appears as the string "16" in every instance query below, so the queries
        // select only rows of this widget type.
        mId = 16L;

        mSupportedLayouts = 2;

        mDatasourceName = mContext.getString(R.string.ncaa_fb_widget_name);
        mName = mContext.getString(R.string.widget_category_metasports);
        mDescription = mContext.getString(R.string.ncaa_fb_widget_desc);
        mConfigureOnInstantiation = true;

        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_ncaa_fb);
    }

    /**
     * Get a shared instance of this class
     *
     * @param context Application context
     * @return A NcaaFBWidget instance
     */
    public static NcaaFBWidget getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance and
        // ignore their argument.
        if (sInstance == null) {
            sInstance = new NcaaFBWidget(context);
        }
        return sInstance;
    }

    @Override
    public void hasPushUpdateForInstance(long instanceId, String rc, String payload) {
        LogUtils.LOGI(TAG, "hasPushUpdateForInstance()");
        // Push messages bypass the server fetch: the rc and payload delivered here are drawn
        // directly.
        pushUpdate(instanceId, rc, payload);
    }

    /**
     * Looks up the instance row by its id and type, and stores a bitmap built from the pushed rc
     * and payload for each row whose layout is 1, with change checking off. A null rc or payload
     * raises a NullPointerException inside rowWidgetPixels, and short payloads raise index errors.
     * Both are only logged, and the cursor is closed in every case.
     */
    private void pushUpdate(long instanceId, String rc, String payload) {

        LogUtils.LOGI(TAG, "NCAA FB widget has pushUpdate()...");

        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;

        try {
            // Selection built with false pairs with the two-value arguments (instance id, then
            // type), the same shape fetchAndUpdate uses for a single instance.
            String selection = WidgetUtils.widgetInstanceSelection(false);
            String selectionArgs[] = WidgetUtils.widgetInstanceSelectionArguments(
                    instanceId,
                    Integer.toString(16));
            cursor = InstantiatedWidgets.query(cr, null, selection, selectionArgs);
            EntityIterator intsIter = InstantiatedWidgets.newEntityIterator(cursor);

            while (intsIter.hasNext()) {
                Entity currentInstance = intsIter.next();
                BaseWidgetInstance widgetInstance = new BaseWidgetInstance(currentInstance);

                String id = Long.toString(widgetInstance.getId());
                int layout = widgetInstance.getLayout();

                switch (layout) {
                    case 1:
                        InstantiatedWidgets.updateBitmap(cr, id, rowWidgetPixels(rc, payload), false);
                        break;
                    default:
                        LogUtils.LOGE(TAG, "Layout is not supported");
                }

            }

        } catch (NullPointerException e) {
            LogUtils.LOGE(TAG, "Failed to handle server response");
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Unknown error for updating NCAA FB widget");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    @Override
    public void updateAllInstances(boolean updateFromPhone) {
        LogUtils.LOGI(TAG, "Updating " + getName() + " widgets...");

        // The worker thread sets these fields and reads them while holding the lock.
        startFetch(true, 0L, updateFromPhone);
    }

    @Override
    public void updateInstance(long instanceId) {
        LogUtils.LOGI(TAG, "Updating " + getName() + " widget instance #" + instanceId + "...");

        startFetch(false, instanceId, true);
    }

    /**
     * Every call starts a new thread. The threads queue on the fetchAndUpdate lock, so fetches run
     * one at a time, in the order they obtain the lock rather than the order of calls. Assigning
     * the fields inside the lock keeps another thread from overwriting them before run reads them.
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
     * This thread fetches game info for all active instances of this widget type, registering for real-time updates via PUSH.
     */
    private final Runnable fetchAndUpdate = new Runnable() {

        @Override
        public void run() {

            final ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = null;

            try {
                // With updateAll the arguments hold only the type, so every instance of this
                // widget is matched; otherwise they also hold instanceID and match just that one.
                String selection = WidgetUtils.widgetInstanceSelection(updateAll);
                String selectionArgs[] = updateAll ? WidgetUtils.widgetInstanceSelectionArguments(Integer.toString(16))
                        : WidgetUtils.widgetInstanceSelectionArguments(instanceID, Integer.toString(16));
                cursor = InstantiatedWidgets.query(cr, null, selection, selectionArgs);

                EntityIterator it = InstantiatedWidgets.newEntityIterator(cursor);

                while (it.hasNext()) {
                    Entity currentInstance = it.next();
                    BaseWidgetInstance widgetInstance = new BaseWidgetInstance(currentInstance);

                    String id = Long.toString(widgetInstance.getId());
                    int layout = widgetInstance.getLayout();
                    int page = widgetInstance.getPage();
                    // The stored settings must be a Settings object; a null one makes the teamID
                    // read throw, which is caught below.
                    Settings settings = (Settings) widgetInstance.getSettings();

                    LogUtils.LOGI(TAG, "Fetching NCAA FB game info for team " + settings.teamID);

                    // A null response skips this instance and leaves its stored bitmap as it was.
                    PushMessageResponse response = registerNcaaFBGame(settings.teamID, id);
                    if (response == null)
                        continue;

                    // A non-zero server code means failure. For layout 1 the reason is drawn as an
                    // error bitmap and the server's next-update time is stored; other layouts get
                    // nothing. Either way, score drawing is skipped.
                    if (response.Response.Code != 0) {
                        switch (layout) {
                            case 1:
                                InstantiatedWidgets.updateBitmap(cr, id, drawMetaCloudError(mContext, response.Response), checkChanges);
                                InstantiatedWidgets.updateNextUpdate(cr, id, Long.valueOf(response.Response.Next_update));
                                break;
                        }
                        continue;
                    }

                    switch (layout) {
                        case 1:
                            // The success result carries the same rc and payload pair a push
                            // message delivers, so both paths draw through rowWidgetPixels.
                            InstantiatedWidgets.updateBitmap(cr, id, rowWidgetPixels(response.Results.p.c, response.Results.p.p), checkChanges);
                            break;
                        default:
                            LogUtils.LOGE(TAG, "Layout is not supported");
                    }
                }

            } catch (IOException e) {
                // The catch sits outside the loop, so one failed registration ends this run and
                // later instances are not processed.
                LogUtils.LOGE(TAG, "Failed to fetch game info: " + e);
            } catch (NullPointerException e) {
                LogUtils.LOGE(TAG, "Failed to handle server response");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    };

    /**
     * Registers for PUSH updates for a NCAA FB game
     *
     * @param teamId the team to follow
     * @param instanceID the widget instance id
     * @return the server response
     * @throws IOException if the request fails
     */
    public synchronized PushMessageResponse registerNcaaFBGame(String teamId, String instanceID) throws IOException {
        // Stays null when no push registration ID exists; the request is still sent with it.
        String registrationID = null;
        if (GCMUtils.getInstance(mContext).hasRegistrationID()) {
            registrationID = GCMUtils.getInstance(mContext).fetchRegistrationID();
        } else {
            LogUtils.LOGD(TAG, "Ncaa FB widget registeration failed...");
        }
        // Synchronized on this object, so concurrent registrations from different threads are sent
        // one after another.
        PushMessageResponse mPushMessageResponse = WidgetUtils.registerPushInCloud(
                sPushRegisteration,
                registrationID,
                instanceID, // widget instance id (unique per phone)
                "m_10000130", // a unique identifier of this widget type
                teamId); // A unique identifier of the team

        return mPushMessageResponse;
    }

    /**
     * Returns the proper string to display for a game phase
     *
     * @param state game status code
     * @param period current quarter
     * @return the label to display
     */
    private static String buildGamePhaseLabel(String state, int period) {
        // For state "i", periods 1 to 4 become quarter names, 5 to 10 become "OT", and any other
        // period gives an empty label. States "h", "f", "p" and "c" give fixed labels whatever the
        // period, and any other state gives "". For example, ("i", 6) returns "OT" and ("c", -1)
        // returns "CNCLD". A null state throws.
        String mGamePhaseLabel = "";
        if (state.equals("i")) {
            switch (period) {
                case 1:
                    mGamePhaseLabel = "1st Qtr";
                    break;
                case 2:
                    mGamePhaseLabel = "2nd Qtr";
                    break;
                case 3:
                    mGamePhaseLabel = "3rd Qtr";
                    break;
                case 4:
                    mGamePhaseLabel = "4th Qtr";
                    break;
                case 5:
                    mGamePhaseLabel = "OT";
                    break;
                case 6:
                    mGamePhaseLabel = "OT";
                    break;
                case 7:
                    mGamePhaseLabel = "OT";
                    break;
                case 8:
                    mGamePhaseLabel = "OT";
                    break;
                case 9:
                    mGamePhaseLabel = "OT";
                    break;
                case 10:
                    mGamePhaseLabel = "OT";
                    break;
                default:
                    mGamePhaseLabel = "";
            }
        } else if (state.equals("h")) {
            mGamePhaseLabel = "HALF";
        } else if (state.equals("f")) {
            mGamePhaseLabel = "FINAL";
        } else if (state.equals("p")) {
            mGamePhaseLabel = "PSPND";
        } else if (state.equals("c")) {
            mGamePhaseLabel = "CNCLD";
        }
        return mGamePhaseLabel;
    }

    private Bitmap rowWidgetPixels(String rc, String payload) {

        int TERMINAL_WIDTH = 96;
        int TERMINAL_HEIGHT = 48;
        // Fixed 96x48 RGB_565 canvas; every draw position below is in these pixels.
        Bitmap bitmapRowWidget = Bitmap.createBitmap(TERMINAL_WIDTH, TERMINAL_HEIGHT, Config.RGB_565);

        Canvas canvasNcaaFb = new Canvas(bitmapRowWidget);

        int bodyTextSize = FontCache.instance(mContext).Large.size;
        Typeface bodyTextTypeFace = FontCache.instance(mContext).Large.face;

        TextPaint bodyTextPainter = new TextPaint();
        bodyTextPainter.setColor(0xff000000);
        bodyTextPainter.setTextSize(bodyTextSize);
        bodyTextPainter.setTypeface(bodyTextTypeFace);
        bodyTextPainter.setTextAlign(Align.LEFT);

        Paint clearRect = new Paint();
        clearRect.setColor(0xffffffff);
        // Paints the background white first; the rectangle's extra height past 48 pixels is
        // clipped by the canvas.
        canvasNcaaFb.drawRect(0, 0, 96, 96, clearRect);

        TextPaint wdgtGameScoreLabel = new TextPaint();
        wdgtGameScoreLabel.setColor(0xff000000);
        wdgtGameScoreLabel.setTextSize(bodyTextSize);
        wdgtGameScoreLabel.setTypeface(bodyTextTypeFace);
        wdgtGameScoreLabel.setTextAlign(Align.LEFT);

        TextPaint topPainter = new TextPaint();
        topPainter.setColor(0xff000000);
        topPainter.setTextSize(FontCache.instance(mContext).Small.size);
        topPainter.setTypeface(FontCache.instance(mContext).Small.face);
        topPainter.setTextAlign(Align.CENTER);

        // dataArray[0] - gamePhase; dataArray[1] - homeTeam; dataArray[2] - awayTeam; dataArray[3] - gamePeriod; dataArray[4] - gameDate
        // dataArray[5] - homeTeamScore; dataArray[6] - awayTeamScore;
        LogUtils.LOGI(TAG, "payload:" + rc + payload);
        // The -1 limit keeps trailing empty fields, so "i,HOM,AWY,2,,14," gives seven entries with
        // dataArray[4] and dataArray[6] equal to "". A payload with too few fields throws an index
        // error out of this method.
        String dataArray[] = payload.split(",", -1);

        // Any rc other than "0" treats the first field as error text and replaces the bitmap with
        // the drawn message; that bitmap skips the typeBtoTypeC conversion below.
        if (!rc.equals("0")) {
            bitmapRowWidget = WidgetUtils.drawErrorMessage(1, topPainter, "NCAA FB", dataArray[0], mContext);
        } else {
            String gamePhase = dataArray[0];
            int gamePeriod;

            String homeTeam = dataArray[1];
            String awayTeam = dataArray[2];
            String gamePeriodS = dataArray[3];
            String gameDate = dataArray[4];

            // Defaults used when the score fields are empty.
            String homeTeamScore = "0";
            String awayTeamScore = "0";

            if (gamePhase.equals("s")) {

                // Status is Scheduled; Draw both team's name and game date.
                Bitmap gameBackgroundBitmap = Utils.getBitmap(mContext, sRowBackgroundScheduled);
                canvasNcaaFb.drawBitmap(gameBackgroundBitmap, 0, 0, null);

                Utils.drawText(canvasNcaaFb, awayTeam, 10, 30, bodyTextPainter);
                Utils.drawText(canvasNcaaFb, homeTeam, 61, 30, bodyTextPainter);

                // The later size and typeface calls override the earlier ones, so the date is
                // drawn in the Medium font, in white.
                wdgtGameScoreLabel.setTextSize(FontCache.instance(mContext).Small.size);
                wdgtGameScoreLabel.setTypeface(FontCache.instance(mContext).Small.face);
                wdgtGameScoreLabel.setColor(0xffffffff);
                wdgtGameScoreLabel.setTextSize(FontCache.instance(mContext).Medium.size);
                wdgtGameScoreLabel.setTypeface(FontCache.instance(mContext).Medium.face);

                try {
                    SimpleDateFormat gameTimePatternFormat = new SimpleDateFormat("MMM d   h:mma z", Locale.US);
                    // gameDate holds seconds since the epoch, multiplied by 1000 for Date. The
                    // result shows month, day, hour and minute, an AM/PM marker and a zone name,
                    // in the device's default zone. An unparsable value only logs, and the row is
                    // drawn without a date.
                    String dateTime = gameTimePatternFormat.format(new Date(Long.parseLong(gameDate) * 1000));
                    Utils.drawText(canvasNcaaFb, dateTime, 2, 45, wdgtGameScoreLabel);
                } catch (NumberFormatException nfe) {
                    LogUtils.LOGE(TAG, "Failed to parse start time: " + nfe);
                }
            } else {
                //Status is either In-progress, Half Time, Final, Postponed or Cancelled
                Bitmap gameBackgroundBitmap = Utils.getBitmap(mContext, sRowBackgroundInProgress);
                canvasNcaaFb.drawBitmap(gameBackgroundBitmap, 0, 0, null);

                // With payload "i,HOM,AWY,2,0,14,7" the home score becomes 14 and the away score
                // 7; empty fields leave "0".
                if (!dataArray[5].equals("")) {
                    homeTeamScore = dataArray[5];
                }
                if (!dataArray[6].equals("")) {
                    awayTeamScore = dataArray[6];
                }

                // Away team and score sit on the upper line at y=26; home is placed one Large text
                // size plus one pixel lower.
                Utils.drawText(canvasNcaaFb, awayTeam, 46, 26, bodyTextPainter);
                Utils.drawText(canvasNcaaFb, awayTeamScore, 79, 26, bodyTextPainter);
                Utils.drawText(canvasNcaaFb, homeTeam, 46, 27 + bodyTextSize, bodyTextPainter);
                Utils.drawText(canvasNcaaFb, homeTeamScore, 79, 27 + bodyTextSize, bodyTextPainter);

                // As above, the last calls win: the phase label uses the Large font, centred at
                // x=22.
                wdgtGameScoreLabel.setTextSize(FontCache.instance(mContext).Small.size);
                wdgtGameScoreLabel.setTypeface(FontCache.instance(mContext).Small.face);
                wdgtGameScoreLabel.setTextAlign(Align.CENTER);
                wdgtGameScoreLabel.setTextSize(FontCache.instance(mContext).Large.size);
                wdgtGameScoreLabel.setTypeface(FontCache.instance(mContext).Large.face);

                // Draw the game phase label
                if (!gamePhase.equals("p") && !gamePhase.equals("c")) {
                    gamePeriod = Integer.parseInt(gamePeriodS);
                    Utils.drawText(canvasNcaaFb, buildGamePhaseLabel(gamePhase, gamePeriod), 22, 34, wdgtGameScoreLabel);
                } else {
                    Utils.drawText(canvasNcaaFb, buildGamePhaseLabel(gamePhase, -1), 22, 34, wdgtGameScoreLabel);
                }
            }

            canvasNcaaFb.save();

            // Only the successfully drawn score row is converted; the error bitmap returns as
            // drawn.
            bitmapRowWidget = WidgetUtils.typeBtoTypeC(bitmapRowWidget);
        }

        return bitmapRowWidget;
    }

    /**
     * Error bitmap for failures reported by the server itself, titled "MetaCloud", showing the
     * response's Reason in the small centred font.
     */
    private Bitmap drawMetaCloudError(Context c, final PushMessageResponse.Response r) {
        TextPaint topPainter = new TextPaint();
        topPainter.setColor(0xff000000);
        topPainter.setTextSize(FontCache.instance(c).Small.size);
        topPainter.setTypeface(FontCache.instance(c).Small.face);
        topPainter.setTextAlign(Align.CENTER);

        return WidgetUtils.drawErrorMessage(1, topPainter, "MetaCloud", r.Reason, c);
    }

    /****************** JSON Data Formats ***********************/

    /**
     * JSON response format for team info requests
     */
    public static class TeamInfoResponse {

        public Response Response;

        public List<TeamInfoResponse.TeamInfo> Results;

        public static class Response {

            public int Code;

            public String Reason;
        }

        public static class TeamInfo {
            public String N; // Team name
            public String A; // Team abbr
            public String L; // Team location
            public String I; // Image path
            public String S; // Team id
        }
    }
}
