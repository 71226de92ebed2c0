/*
 * Keeps per-instance score bitmaps current for the widget with id 17. It does this by registering
 * each instance and its team with a push service, then rendering a game row from the reply or from
 * later pushed payloads. updateAllInstances and updateInstance hand work to startFetch, which runs
 * fetchAndUpdate on a new thread while holding fetchAndUpdate's lock, so runs happen one at a time
 * and each sees its own instanceID, updateAll and checkChanges values. Pushes arrive through
 * hasPushUpdateForInstance and go straight to pushUpdate on the caller's thread. Both paths draw
 * through rowWidgetPixels, which uses buildGamePhaseLabel for the period text.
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
import android.graphics.Paint.Align;
import android.graphics.Typeface;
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

public class NhlWidget extends BaseWidget {

	private static final String sPushRegisteration = "https://sports.widgetcloud.example/metacloud/push/push_register.php";

	/**
	 * Per-instance settings: fetchAndUpdate casts each instance's stored settings to this type and
	 * sends teamID to registerNhlGame.
	 */
	public static final class Settings implements Serializable {
		public String teamID;
	}

	public static class TeamInfoResponse {
		public Response Response;

		public List<TeamInfo> Results;

		public static class Response {
			public int Code;
			public String Reason;
		}

		public static class TeamInfo {

			public String Name;
			public String TeamAbbr;
			public String TeamID;

		}
	}

	private static final String TAG = LogUtils.makeLogTag(NhlWidget.class);

	private static final String sRowBackgroundInProgress = "nhl_ip_widget_b.png";
	private static final String sRowBackgroundScheduled = "nhl_widget_b_bw.png";

	private static NhlWidget sInstance;
	/**
	 * instanceID, updateAll and checkChanges are set under fetchAndUpdate's lock just before
	 * fetchAndUpdate runs on that same thread and reads them.
	 */
	private long instanceID;
	private boolean updateAll;

	private boolean checkChanges = false;

	/**
	 * mId 17 matches ResidentWidgetsRegistry.ID_NHL, which is how getWidgetById and
	 * getSettingActivity find this widget; of the layouts, only layout 1 is ever drawn by this
	 * class.
	 */
	private NhlWidget(Context context) {
		super(context);
		mId = 17L;
		mSupportedLayouts = 2;
		mDatasourceName = mContext.getString(R.string.nhl_widget_name);
		mName = mContext.getString(R.string.widget_category_metasports);
		mDescription = mContext.getString(R.string.nhl_widget_desc);
		mConfigureOnInstantiation = true;
		mIcon = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.widget_icon_nhl);
	}

	/**
	 * Creates the single instance on first call and returns that same object afterwards, so the
	 * context from the first call is the one kept.
	 */
	public static NhlWidget getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NhlWidget(context);
		}
		return sInstance;
	}

	/**
	 * Selection covers every instance of widget mId when updateAll is set, else only instanceID.
	 * Each instance is registered, and the reply is rendered into its bitmap.
	 */
	private final Runnable fetchAndUpdate = new Runnable() {

		@Override
		public void run() {
			final ContentResolver cr = mContext.getContentResolver();
			Cursor c = null;
			try {
				String selection = WidgetUtils
						.widgetInstanceSelection(updateAll);
				String[] selectionArgs;
				if (updateAll) {
					selectionArgs = WidgetUtils
							.widgetInstanceSelectionArguments(Long
									.toString(mId));
				} else {
					selectionArgs = WidgetUtils
							.widgetInstanceSelectionArguments(instanceID,
									Long.toString(mId));
				}

				// The cursor is closed in the finally block, including when registration throws.
				c = MetaContract.InstantiatedWidgets.query(cr, null, selection,
						selectionArgs);

				EntityIterator ei = MetaContract.InstantiatedWidgets
						.newEntityIterator(c);

				while (ei.hasNext()) {
					Entity e = ei.next();
					// This inner try confines a NullPointerException or NumberFormatException to
					// one instance so the loop goes on to the next; an IOException from
					// registerNhlGame escapes it and ends the whole pass.
					try {
					BaseWidgetInstance widget = new BaseWidgetInstance(e);

					String instanceId = Long.toString(widget.getId());
					int layout = widget.getLayout();
					int minute = widget.getPage();
					// A null Settings throws NullPointerException at the log line below, and the
					// catch skips only this instance.
					Settings currentSettings = (Settings) widget.getSettings();
					LogUtils.LOGI(TAG, "Fetching NHL game info for team "
							+ currentSettings.teamID);

					// send the registration/request
					PushMessage.PushMessageResponse mResponse = registerNhlGame(
							currentSettings.teamID, instanceId);

					// parse the response
					if (null != mResponse) {
						// A non-zero code means the service refused the request: layout 1 gets an
						// error bitmap showing Reason, plus the next update time parsed from
						// Next_update, and a non-numeric value there is caught below as
						// NumberFormatException; other layouts are left untouched.
						if (mResponse.Response.Code != 0) {
							switch (layout) {
							case 1:
								MetaContract.InstantiatedWidgets
										.updateBitmap(
												cr,
												instanceId,
												drawMetaCloudError(mContext,
														mResponse.Response),
												checkChanges);
								MetaContract.InstantiatedWidgets
										.updateNextUpdate(cr, instanceId, Long
												.valueOf(mResponse.Response.Next_update));
								break;
							default:
								break;
							}
						} else {
							switch (layout) {
							case 1:
								// Code 0: Results.p.c and Results.p.p are passed as the category
								// and payload that rowWidgetPixels expects, the same pair a later
								// push supplies.
								MetaContract.InstantiatedWidgets
										.updateBitmap(
												cr,
												instanceId,
												rowWidgetPixels(
														mResponse.Results.p.c,
														mResponse.Results.p.p),
												checkChanges);
								break;
							default:
								LogUtils.LOGE(TAG, "Layout is not supported");
							}
						}
					}
					} catch (NullPointerException npe) {
						LogUtils.LOGE(TAG, "Failed to handle server response");
					} catch (NumberFormatException nfe) {
						LogUtils.LOGE(TAG, "Failed to parse next update time");
					}
				}
			} catch (IOException e) {
				LogUtils.LOGE(TAG,
						"Failed to fetch game info: " + e);
			} catch (NullPointerException e) {
				LogUtils.LOGE(TAG, "Failed to handle server response");
			} finally {
				if (c != null)
					c.close();
			}
		}
	};

	// Redraws the given instance from a pushed payload
	@Override
	public void hasPushUpdateForInstance(long instanceId, String category,
			String payload) {
		LogUtils.LOGI(TAG, "hasPushUpdateForInstance()");
		pushUpdate(instanceId, category, payload);
	}

	/**
	 * Finds the one instance with this id and widget id mId and redraws layout 1 from the pushed
	 * category and payload. Changes are not checked (false), so the bitmap is always written.
	 */
	private void pushUpdate(long instanceId, String category, String payload) {
		LogUtils.LOGI(TAG, "NHL widget has pushUpdate()...");
		final ContentResolver cr = mContext.getContentResolver();
		Cursor c = null;
		try {
			String selection = WidgetUtils.widgetInstanceSelection(false);
			String[] selectionArgs;
			selectionArgs = WidgetUtils.widgetInstanceSelectionArguments(instanceId, Long.toString(mId));
			c = MetaContract.InstantiatedWidgets.query(cr, null, selection, selectionArgs);

			EntityIterator ei = MetaContract.InstantiatedWidgets.newEntityIterator(c);

			while (ei.hasNext()) {
				Entity e = ei.next();
				BaseWidgetInstance widget = new BaseWidgetInstance(e);

				String instanceIdStr = Long.toString(widget.getId());
				int layout = widget.getLayout();
				switch (layout) {
				case 1:
					MetaContract.InstantiatedWidgets.updateBitmap(cr,
							instanceIdStr,
							rowWidgetPixels(category, payload), false);
					break;
				default:
					LogUtils.LOGE(TAG, "Layout is not supported");
				}
			}
		} catch (NullPointerException e) {
			LogUtils.LOGE(TAG, "Failed to handle server response");
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Unknown error for updating NHL widget");
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public void updateAllInstances(boolean check) {
		LogUtils.LOGI(TAG, "Updating " + this.getName() + " widgets...");
		// The id 0 is ignored because updateAll is true, which makes the selection cover all
		// instances.
		startFetch(true, 0L, check);
	}

	/**
	 * Each call starts a new thread, but the lock on fetchAndUpdate makes calls wait their turn.
	 * Setting the three fields inside that lock keeps a second call from changing them while a run
	 * reads them.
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
	public void updateInstance(long instanceId) {
		LogUtils.LOGI(TAG,
				"Updating " + this.getName() + " widget instance #"
						+ instanceId + "...");
		// Single-instance refreshes always ask updateBitmap to check for changes.
		startFetch(false, instanceId, true);
	}

	/**
	 * Synchronized on the widget. If no registration id is stored, it logs and still calls
	 * registerPushInCloud with a null registrationID; the team id goes as the last argument.
	 */
	public synchronized PushMessage.PushMessageResponse registerNhlGame(
			String currentNhlGid, String instanceID) throws IOException {
		String registrationID = null;
		if (GCMUtils.getInstance(mContext).hasRegistrationID()) {
			registrationID = GCMUtils.getInstance(mContext).fetchRegistrationID();
		} else {
			LogUtils.LOGD(TAG, "NHL widget registeration failed...");
		}

		PushMessage.PushMessageResponse mPushMessageResponse = WidgetUtils
				.registerPushInCloud(sPushRegisteration, registrationID,
						instanceID, "m_10000135", currentNhlGid);

		return mPushMessageResponse;
	}

	// Converts the game phase into a string
	private static String buildGamePhaseLabel(String clock, int period) {
		String phase = "";

		if (clock.equals("i")) {
			switch (period) {
			case 1:
				phase = "1st";
				break;
			case 2:
				phase = "2nd";
				break;
			case 3:
				phase = "3rd";
				break;
			case 4:
				phase = "OT";
				break;
			case 5:
				phase = "OT 2";
				break;
			case 6:
				phase = "OT 3";
				break;
			case 7:
				phase = "OT";
				break;
			case 8:
				phase = "OT";
				break;
			case 9:
				phase = "OT";
				break;
			case 10:
				phase = "OT";
				break;
			default:
				phase = "";
				break;
			}
		} else if (clock.equals("h")) {
			phase = "Half";
		} else if (clock.equals("f")) {
			phase = "Final";
		} else if (clock.equals("p")) {
			phase = "Pspnd";
		} else if (clock.equals("c")) {
			phase = "Cncld";
		}

		return phase;
	}

	/**
	 * Renders one 96x48 row from a comma-separated payload: status, home abbr, away abbr, period,
	 * start time in epoch seconds, home score, away score. A category other than "0" turns
	 * token[0] into an error message instead.
	 */
	private Bitmap rowWidgetPixels(String category, String payload) {
		Bitmap b96 = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);
		Canvas D = new Canvas(b96);

		int size = FontCache.instance(mContext).Large.size;
		Typeface face = FontCache.instance(mContext).Large.face;

		TextPaint paint = new TextPaint();
		Paint myPaint = new Paint();

		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		paint.setTypeface(face);
		paint.setTextAlign(Align.LEFT);
		myPaint.setColor(Color.WHITE);
		D.drawRect(0, 0, b96.getWidth(), 96, myPaint);

		TextPaint MsgP = new TextPaint();
		MsgP.setColor(Color.BLACK);
		MsgP.setTextSize(size);
		MsgP.setTypeface(face);
		MsgP.setTextAlign(Align.LEFT);

		TextPaint smallCenteredBlack = new TextPaint();
		smallCenteredBlack.setColor(Color.BLACK);
		smallCenteredBlack.setTextSize(FontCache.instance(mContext).Small.size);
		smallCenteredBlack.setTypeface(FontCache.instance(mContext).Small.face);
		smallCenteredBlack.setTextAlign(Align.CENTER);

		LogUtils.LOGI(TAG, "payload:" + category + " " + payload);
		String msgCategory = category;
		String msgPayload = payload;

		Bitmap rowWidgetPixels = null;
		// The limit -1 keeps trailing empty fields, so "i,AAA,BBB,2,0,3," gives seven tokens with
		// token[6] equal to "" rather than six, and the empty-score checks below can index it.
		String[] token = msgPayload.split(",", -1);
		if (!msgCategory.equals("0")) {
			// error occur
			LogUtils.LOGE(TAG, "Error:" + msgCategory + " " + msgPayload);
			rowWidgetPixels = WidgetUtils.drawErrorMessage(1,
					smallCenteredBlack, "NHL", token[0], mContext);
		} else {
			String gameStatus = token[0];
			String HomeAbb = token[1];
			String AwayAbb = token[2];
			String InningorPeriod = token[3];
			String GTimeS = token[4];
			String HomeNameS = HomeAbb;
			String AwayNameS = AwayAbb;
			String HRS = "0";
			String ARS = "0";

			// Scheduled game: team abbreviations are drawn at x 8 and x 55, then the start time in
			// the medium white font. The seconds are multiplied by 1000 for Date and formatted in
			// the US locale. If parsing fails, the time is left off and the rest of the row is
			// still returned.
			if (gameStatus.equals("s")) {
				// Not started yet
				D.drawBitmap(Utils.getBitmap(mContext,
						sRowBackgroundScheduled), 0, 0, null);
				Utils.drawText(D, AwayNameS, 8, 30, paint);
				Utils.drawText(D, HomeNameS, 55, 30, paint);
				paint.setTextSize(FontCache.instance(mContext).Small.size);
				paint.setTypeface(FontCache.instance(mContext).Small.face);
				paint.setColor(Color.WHITE);
				paint.setTextSize(FontCache.instance(mContext).Medium.size);
				paint.setTypeface(FontCache.instance(mContext).Medium.face);
				try {
					String formatString = "MMM d   h:mma z";
					SimpleDateFormat simpleDtFormat = new SimpleDateFormat(
							formatString, Locale.US);

					String startTime = simpleDtFormat.format(new Date(Long
							.parseLong(GTimeS) * 1000));
					Utils.drawText(D, startTime, 2, 45, paint);
				} catch (NumberFormatException e) {
					LogUtils.LOGE(TAG,
							"Failed to parse start time: " + e);
				}

			} else {
				// in-progress games
				D.drawBitmap(Utils.getBitmap(mContext,
						sRowBackgroundInProgress), 0, 0, null);
				// Empty score fields show as "0". Example: with the tokens above, home shows 3 and
				// away shows 0.
				if (!token[5].equals("")) {
					HRS = token[5];
				}

				if (!token[6].equals("")) {
					ARS = token[6];
				}

				Utils.drawText(D, AwayNameS, 41, 26, paint);
				Utils.drawText(D, ARS, 79, 26, paint);
				// The home row sits one large-font height below the away row (size + 27 against
				// 26), so the gap follows the font size.
				Utils.drawText(D, HomeNameS, 41, size + 27, paint);
				Utils.drawText(D, HRS, 79, size + 27, paint);
				paint.setTextSize(FontCache.instance(mContext).Small.size);
				paint.setTypeface(FontCache.instance(mContext).Small.face);
				paint.setTextAlign(Align.CENTER);

				paint.setTextSize(FontCache.instance(mContext).Large.size);
				paint.setTypeface(FontCache.instance(mContext).Large.face);

				// For postponed or cancelled games, -1 is passed so the period field is never
				// parsed. Other statuses parse token[3], and a non-numeric value throws
				// NumberFormatException out of this method.
				if (gameStatus.equals("p") || gameStatus.equals("c")) {
					String gameP = buildGamePhaseLabel(gameStatus, -1);
					Utils.drawText(D, gameP, 20, 34, paint);
				} else {
					String gameP = buildGamePhaseLabel(gameStatus,
							Integer.parseInt(InningorPeriod));
					Utils.drawText(D, gameP, 20, 34, paint);
				}
			}

			D.save();
			// Only the success path converts through typeBtoTypeC; the error branch returns
			// drawErrorMessage's bitmap as is.
			rowWidgetPixels = WidgetUtils.typeBtoTypeC(b96);
		}

		return rowWidgetPixels;
	}

	/**
	 * Builds the service-error bitmap from the response's Reason, using the same small centred
	 * black paint as payload errors. The parameter mContext hides the field of that name.
	 */
	private Bitmap drawMetaCloudError(Context mContext, PushMessage.PushMessageResponse.Response response) {
		TextPaint smallCenteredBlack = new TextPaint();
		smallCenteredBlack.setColor(Color.BLACK);
		smallCenteredBlack.setTextSize(FontCache.instance(mContext).Small.size);
		smallCenteredBlack.setTypeface(FontCache.instance(mContext).Small.face);
		smallCenteredBlack.setTextAlign(Align.CENTER);

		return WidgetUtils.drawErrorMessage(1, smallCenteredBlack,
				"MetaCloud", response.Reason, mContext);
	}

}
