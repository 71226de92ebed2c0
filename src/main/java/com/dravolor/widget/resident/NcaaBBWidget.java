/*
 * Builds the row images for an NCAA basketball widget and stores them for every matching widget
 * instance. There are two paths. The first runs on a background thread: updateAllInstances and
 * updateInstance call startFetch, which sets the shared fields updateAll, instanceID and
 * checkChanges and runs fetchAndUpdate under a lock on that runnable. fetchAndUpdate registers
 * each instance's team with the cloud push endpoint and renders the response. The second path runs
 * on the caller's thread: pushUpdate renders a pushed payload directly. Both paths pass a phase
 * code and a comma-separated payload to rowWidgetPixels, and store the resulting bitmap through
 * MetaContract.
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
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dravolor.core.MetaContract;
import com.dravolor.gcm.PushMessage;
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
 * Ncaa Basketball Widget
 * 
 */


public class NcaaBBWidget extends BaseWidget {
    private static final String              TAG                      = LogUtils.makeLogTag(NcaaBBWidget.class);

    /**
     * Background image for "i", "h" and "f" games, loaded with Utils.getBitmap and drawn at the
     * canvas origin.
     */
    private static final String              sRowBackgroundInProgress = "ncaa_ip.png";

    /**
     * Background image for "s", "p" and "c" games.
     */
    private static final String              sRowBackgroundScheduled  = "ncaa_schedule.png";

    /**
     * The runnable reads these three fields when its thread runs, not when the update is
     * requested. Each update thread sets them under fetchAndUpdate's lock just before running it.
     */
    private boolean                          checkChanges             = false;

    /**
     * When true, fetchAndUpdate selects every instance of widget type 14, and instanceID is not
     * used.
     */
    private boolean                          updateAll;

    /**
     * Used only when updateAll is false, to select a single widget instance.
     */
    private long                             instanceID;

    /**
     * Endpoint passed to WidgetUtils.registerPushInCloud for each team registration.
     */
    private final static String              sPushRegisteration       = "https://sports.vendor.example/cloud/push/push_register.php";

    private static NcaaBBWidget              sInstance;

    /**
     * UI setting of NCAA BB Widget
     * 
     */

    public static final class Settings implements Serializable {
        /**
         * Read from each instance's stored settings and sent as the game key when registering with
         * the cloud.
         */
        public String  teamID;
    }

    /**
     * mId 14 matches the literal "14" used in the instance queries, so changing one without the
     * other would stop instances from being found.
     */
    private NcaaBBWidget(Context context) {
        super(context);

        mId = 14L;
        mSupportedLayouts = 2;

        mDatasourceName = mContext.getString(R.string.ncaa_bb_widget_name);
        mName = mContext.getString(R.string.widget_category_metasports);
        mDescription = mContext.getString(R.string.ncaa_bb_widget_desc);
        mConfigureOnInstantiation = true;
        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_ncaa);
    }

    /**
     * Lazily creates the single widget object. Later calls ignore their context argument and
     * return the object built with the first context.
     */
    public static NcaaBBWidget getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NcaaBBWidget(context);
        }

        return sInstance;
    }

    /**
     * Delegates directly to pushUpdate, so all rendering happens on the calling thread.
     */
    @Override
    public void hasPushUpdateForInstance(long instanceID, String reserved, String payload) {
        LogUtils.LOGI(TAG, "hasPushUpdateForInstance()");
        pushUpdate(instanceID, reserved, payload);

    }

    /**
     * Renders a pushed payload for one instance. reserved is the phase code: "0" means a normal
     * payload, and any other value draws the payload's first field as an error. The bitmap is
     * stored with checkChanges false.
     */
    private void pushUpdate(long instanceID, String reserved, String payloadString) {
        LogUtils.LOGI(TAG, "NCAA BB widget has pushUpdate()...");

        final ContentResolver resolver = mContext.getContentResolver();
        Cursor c = null;
        try {
            Bitmap bitmap;
            // Uses the single-instance selection, the same one fetchAndUpdate uses when updateAll
            // is false.
            final String selection = WidgetUtils.widgetInstanceSelection(false);
            final String arguments[] = WidgetUtils.widgetInstanceSelectionArguments(instanceID,
                    Integer.toString(14));
            c = MetaContract.InstantiatedWidgets.query(resolver, null, selection, arguments);
            final EntityIterator instanceIterator = MetaContract.InstantiatedWidgets.newEntityIterator(c);

            while (instanceIterator.hasNext()) {
                final Entity widgetEntity = instanceIterator.next();
                final BaseWidgetInstance widget = new BaseWidgetInstance(widgetEntity);
                final String widgetID = Long.toString(widget.getId());

                final int layout = widget.getLayout();
                // Only layout 1 (the row widget) is rendered. Other layouts are logged and left
                // unchanged.
                switch (layout) {
                    case 1:
                        bitmap = rowWidgetPixels(reserved, payloadString);
                        MetaContract.InstantiatedWidgets.updateBitmap(resolver, widgetID, bitmap, false);
                        break;
                    default:
                        LogUtils.LOGE(TAG, "Layout is not supported");
                        break;
                }
            }
        } catch (final NullPointerException e) {
            LogUtils.LOGE(TAG, "Failed to handle server response");
        } catch (final Exception e) {
            LogUtils.LOGE(TAG, "Unknown error for updating NCAA BB widget");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads updateAll, instanceID and checkChanges when it runs, so it must run only through
     * startFetch, which assigns them under this object's lock. An exception on one instance ends
     * the loop, so later instances in the cursor are not updated in that run.
     */
    private final Runnable fetchAndUpdate = new Runnable() {
        public void run() {
            final ContentResolver resolver = mContext.getContentResolver();
            Cursor c = null;

            try {
                final String selection = WidgetUtils.widgetInstanceSelection(updateAll);
                final String arguments[];
                if (updateAll)
                    arguments = WidgetUtils.widgetInstanceSelectionArguments(Integer.toString(14));
                else
                    arguments = WidgetUtils.widgetInstanceSelectionArguments(instanceID,
                            Integer.toString(14));

                c = MetaContract.InstantiatedWidgets.query(resolver, null, selection, arguments);
                final EntityIterator instanceIterator = MetaContract.InstantiatedWidgets.newEntityIterator(c);

                while (instanceIterator.hasNext()) {

                    final Entity widgetEntity = instanceIterator.next();
                    final BaseWidgetInstance widget = new BaseWidgetInstance(widgetEntity);
                    final String widgetID = Long.toString(widget.getId());

                    final int page = widget.getPage();

                    final int layout = widget.getLayout();

                    // The stored settings object is cast to Settings. If the cast fails, the
                    // RuntimeException handler below logs it and the remaining instances are
                    // skipped.
                    Settings settings = (Settings) widget.getSettings();

                    LogUtils.LOGI(TAG, "Fetching NCAA game info for team " + settings.teamID);
                    PushMessage.PushMessageResponse pmResponseRequestSchedule = registerNcaaBBGame(settings.teamID, widgetID);
                    // A null registration response skips the instance: no bitmap and no
                    // next-update time are written.
                    if (pmResponseRequestSchedule != null) {
                        // Error case
                        if (pmResponseRequestSchedule.Response.Code != 0) {
                            if (layout == 1) {
                                MetaContract.InstantiatedWidgets.updateBitmap(resolver, widgetID,
                                        drawMetaCloudError(mContext, pmResponseRequestSchedule.Response), checkChanges);
                                MetaContract.InstantiatedWidgets.updateNextUpdate(resolver, widgetID, Long.valueOf(pmResponseRequestSchedule.Response.Next_update));
                            }

                        } else {
                            switch (layout) {
                                case 1:
                                    // The response's p.c is used as the phase code and p.p as the
                                    // payload, matching the (reserved, payload) pair on the push
                                    // path.
                                    Bitmap bitmap = rowWidgetPixels(pmResponseRequestSchedule.Results.p.c,
                                            pmResponseRequestSchedule.Results.p.p);
                                    MetaContract.InstantiatedWidgets.updateBitmap(resolver, widgetID, bitmap,
                                            checkChanges);
                                    break;
                                default:
                                    LogUtils.LOGE(TAG, "Layout is not supported");
                                    break;
                            }
                        }
                    }
                }
            } catch (final IOException e) {
                LogUtils.LOGE(TAG, "Failed to fetch game info: " + e);
            } catch (final NullPointerException e) {
                LogUtils.LOGE(TAG, "Failed to handle server response");
            } catch (final RuntimeException e) {
                LogUtils.LOGE(TAG, "Failed to handle server response: " + e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    };

    @Override
    public void updateAllInstances(boolean checkChanges) {
        LogUtils.LOGI(TAG, "Updating " + getName() + " widgets...");
        // The id 0 is ignored because all is true.
        startFetch(true, 0L, checkChanges);
    }

    /**
     * Each call starts a new thread. Holding the lock on fetchAndUpdate keeps one thread from
     * overwriting the shared fields while another thread's run is still using them. Threads
     * waiting on the lock are not guaranteed to run in call order.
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
    public void updateInstance(long instanceID) {
        LogUtils.LOGI(TAG, "Updating " + getName() + " widget instance #" + instanceID + "...");
        // Single-instance updates always pass checkChanges true to updateBitmap.
        startFetch(false, instanceID, true);
    }

    // Response format for getting Ncaa Basketball team information
    public static class TeamInfoResponse {
        public Response         Response;

        public List<TeamInfo>   Results;

        // Response status
        public static class Response {
            public String   Reason;
            public int      Code;
        }

        // Team information candidates
        public static class TeamInfo {
            public String A;
            public String I;
            public String L;
            public String N;
            public String S;
        }
    }

    /*
     * Register Push notification
     * 
     * @param gameKey: team key
     * 
     * @param widgetID: widget ID
     * 
     * @throws IOException
     * 
     * @see WidgetUtils.registerPushInCloud()
     */

    public synchronized PushMessage.PushMessageResponse registerNcaaBBGame(String gameKey, String widgetID) throws IOException {
        String registerationID = null;

        if (GCMUtils.getInstance(mContext).hasRegistrationID()) {
            registerationID = GCMUtils.getInstance(mContext).fetchRegistrationID();
        } else {
            LogUtils.LOGD(TAG, "Ncaa BB widget() registeration failed...");
        }
        
        PushMessage.PushMessageResponse mPushMessageResponse = WidgetUtils.registerPushInCloud(sPushRegisteration,
                registerationID, widgetID, "m_10000109", gameKey);

        return mPushMessageResponse;
    }

    /**
     * Maps a state code to a short label. For "i", period 1 gives "1H", 2 gives "2H", 3 to 10 give
     * "OT", and anything else gives "". Codes "h", "f", "p" and "c" give fixed labels, and an
     * unknown code gives "". Example: ("i", 3) returns "OT", while ("f", 4) returns "FIN" because
     * the period is read only for "i".
     */
    private static String buildGamePhaseLabel(String gameState, int quater) {
        String gamePhaseLabel = "";

        // gameState must not be null, or equals throws NullPointerException.
        if (gameState.equals("i")) { // In progress
            switch (quater) {
                case 1:
                    gamePhaseLabel = "1H";
                    break;
                case 2:
                    gamePhaseLabel = "2H";
                    break;
                case 3:
                    gamePhaseLabel = "OT";
                    break;
                case 4:
                    gamePhaseLabel = "OT";
                    break;
                case 5:
                    gamePhaseLabel = "OT";
                    break;
                case 6:
                    gamePhaseLabel = "OT";
                    break;
                case 7:
                    gamePhaseLabel = "OT";
                    break;
                case 8:
                    gamePhaseLabel = "OT";
                    break;
                case 9:
                    gamePhaseLabel = "OT";
                    break;
                case 10:
                    gamePhaseLabel = "OT";
                    break;
                default:
                    gamePhaseLabel = "";
                    break;
            }
        }
        else if (gameState.equals("h")) { // Half time
            gamePhaseLabel = "HALF";
        }
        else if (gameState.equals("f")) { // Final
            gamePhaseLabel = "FIN";
        }

        else if (gameState.equals("p")) { // Postponed
            gamePhaseLabel = "PSPND";
        }
        else if (gameState.equals("c")) { // Canceled
            gamePhaseLabel = "CNCLD";
        }

        return gamePhaseLabel;
    }

    /**
     * Handle row widget creation
     * 
     * @param gamePhase
     * @param payload
     * @return Bitmap Type C
     */
    private Bitmap rowWidgetPixels(String gamePhase, String payload) {
        // Draws onto a 96x48 RGB_565 bitmap, which has no alpha, filled with white before anything
        // else is drawn.
        final Bitmap typeB = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);

        final Canvas canvas = new Canvas(typeB);
        canvas.drawColor(Color.WHITE);

        final int textSize = FontCache.instance(mContext).Large.size;
        final Typeface textFont = FontCache.instance(mContext).Large.face;
        final TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(textFont);
        textPaint.setTextAlign(Align.LEFT);

        final int centeredSmallTextSize = FontCache.instance(mContext).Small.size;
        final Typeface centeredSmallTextFont = FontCache.instance(mContext).Small.face;
        final TextPaint centeredSmallTextPaint = new TextPaint();
        centeredSmallTextPaint.setColor(Color.BLACK);
        centeredSmallTextPaint.setTextSize(centeredSmallTextSize);
        centeredSmallTextPaint.setTypeface(centeredSmallTextFont);
        centeredSmallTextPaint.setTextAlign(Align.CENTER);
        final String centeredTextPaint = "NCAA BB";

        // Create formatted string for team and score line
        final String separator = ",";

        LogUtils.LOGI(TAG, "payload:" + gamePhase + payload);
        // The limit -1 keeps trailing empty fields. For example, "i,X,Y,1,0,," splits into 7
        // fields, so indexes 5 and 6 exist as empty strings. Without the limit there would be 5
        // fields, and reading index 5 would throw.
        String[] datasrouceInfo = payload.split(separator, -1);

        // drawErrorMessage error code
        if (!gamePhase.equals("0")) {
            return WidgetUtils.drawErrorMessage(1, centeredSmallTextPaint, centeredTextPaint, datasrouceInfo[0], mContext);
        }

        // Fields 0 to 4 must be present even for error-free payloads, or reading them throws
        // ArrayIndexOutOfBoundsException, which the caller's handler logs.
        final String ncaaBBgameState = (String) datasrouceInfo[0]; // Game State
        final String homeTeam = (String) datasrouceInfo[1]; // Home Team name
        final String awayTeam = (String) datasrouceInfo[2]; // Away Team name
        final String quater = (String) datasrouceInfo[3]; // Quater
        // Start time is in seconds; it is multiplied by 1000 below because Date takes
        // milliseconds.
        final String startTime = (String) datasrouceInfo[4]; // Start time

        // Display team and score line
        
        if (ncaaBBgameState.equals("s")) { // Start time

            canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundScheduled), 0, 0, null);

            Utils.drawText(canvas, awayTeam, 14, 26, textPaint);
            Utils.drawText(canvas, homeTeam, 14, 44, textPaint);
            // Properly handle
            textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
            textPaint.setTypeface(FontCache.instance(mContext).Medium.face);

            // define text to occupy full height and breaks to two lines
            SimpleDateFormat sdf = new SimpleDateFormat("E h:mma z", Locale.US);

            // Step 1 -> change format
            canvas.save();
            // Step 2 -> reform the string to StaticLayout
            StaticLayout staticLayout = new StaticLayout(
            // Formatted string
                    sdf.format(new Date(Long.parseLong(startTime) * 1000)),
                    // Text paint
                    textPaint,
                    // Layout width
                    36,
                    // Center align
                    Alignment.ALIGN_CENTER,
                    // Spacing Multiplier
                    1.0f,
                    // Space extra per line
                    2.0f, false);

            // Step3 -> write the reformat
            canvas.translate(60, 16);
            staticLayout.draw(canvas);
            canvas.restore();
        }
        else if (ncaaBBgameState.equals("i") || ncaaBBgameState.equals("h")) { // In game
            canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundInProgress), 0, 0, null);

            final String homeScore; // Home Team score
            if (!datasrouceInfo[5].equals(""))
            {
                homeScore = datasrouceInfo[5];
            }
            else
            {
                homeScore = "0";
            }

            final String awayScore; // Away Team score
            if (!datasrouceInfo[6].equals(""))
            {
                awayScore = datasrouceInfo[6];
            }
            else
            {
                awayScore = "0";
            }

            Utils.drawText(canvas, awayTeam, 12, 26, textPaint);
            Utils.drawText(canvas, homeTeam, 12, 44, textPaint);

            // Alignment switches to center only after the names are drawn, so the scores center on
            // x 75 while the names stay left-aligned.
            textPaint.setTextAlign(Align.CENTER);
            Utils.drawText(canvas, awayScore, 75, 26, textPaint);
            Utils.drawText(canvas, homeScore, 75, 44, textPaint);

            // Properly handle
            textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
            textPaint.setTypeface(FontCache.instance(mContext).Medium.face);

            // Draw game state
            Utils.drawText(canvas, buildGamePhaseLabel(ncaaBBgameState, Integer.parseInt(quater)), 75, 11, textPaint);
        }
        else if (ncaaBBgameState.equals("f")) { // Game over
            // Finished game: same layout as in-play, with scores. For example, "f,X,Y,4,0,71,65"
            // gives home 71 and away 65.
            canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundInProgress), 0, 0, null);

            final String homeScore; // Home Team score
            if (!datasrouceInfo[5].equals(""))
            {
                homeScore = datasrouceInfo[5];
            }
            else
            {
                homeScore = "0";
            }

            final String awayScore = !datasrouceInfo[6].equals("") ? datasrouceInfo[6] : "0"; // Away Team score

            Utils.drawText(canvas, awayTeam, 12, 26, textPaint);
            Utils.drawText(canvas, homeTeam, 12, 44, textPaint);

            textPaint.setTextAlign(Align.CENTER);
            Utils.drawText(canvas, awayScore, 75, 26, textPaint);
            Utils.drawText(canvas, homeScore, 75, 44, textPaint);

            // Properly handle
            textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
            textPaint.setTypeface(FontCache.instance(mContext).Medium.face);

            // Draw game state
            Utils.drawText(canvas, buildGamePhaseLabel(ncaaBBgameState, 4), 75, 10, textPaint);
        } else if (ncaaBBgameState.equals("p")||ncaaBBgameState.equals("c")) {
            canvas.drawBitmap(Utils.getBitmap(mContext, sRowBackgroundScheduled), 0, 0, null);
            Utils.drawText(canvas, awayTeam, 12, 26, textPaint);
            Utils.drawText(canvas, homeTeam, 12, 44, textPaint);

            // Properly handle
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setTextSize(FontCache.instance(mContext).Medium.size);
            textPaint.setTypeface(FontCache.instance(mContext).Medium.face);

            // Draw game state
            Utils.drawText(canvas, buildGamePhaseLabel(ncaaBBgameState, 1), 60, 23, textPaint);
            
        }

        canvas.save();
        return WidgetUtils.typeBtoTypeC(typeB);
    }

    /**
     * Handling real time update error message for widget
     */
    private Bitmap drawMetaCloudError(Context context, PushMessage.PushMessageResponse.Response response) {

        final int textSize = FontCache.instance(context).Small.size;
        final Typeface textFont = FontCache.instance(context).Small.face;
        final TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(textFont);
        textPaint.setTextAlign(Align.CENTER);
        final String textPaintCenter = "MetaCloud";

        return WidgetUtils.drawErrorMessage(1, textPaint, textPaintCenter, response.Reason, context);
    }

}
