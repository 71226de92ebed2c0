/*
 * Keeps one shared widget that downloads the current trending ticker symbols as JSON and draws the
 * first few into a small bitmap for each placed instance, in cell (48x48) or column (48x96) size.
 * Each update request starts a thread that locks fetchAndUpdate, sets updateAll, instanceID and
 * checkChanges, then runs it, so a pass never sees fields from another request. mReply holds the
 * reply last drawn. When checkChanges is true, checkValueChanged compares it with the new reply so
 * unchanged instances keep their old bitmap.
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
import android.text.TextPaint;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StockTwitsWidget extends BaseWidget {
	private static final String TAG = LogUtils.makeLogTag(StockTwitsWidget.class);
	/**
	 * Created lazily by getInstance and kept for the life of the process, so the Context of the
	 * first call is the one used.
	 */
	private static StockTwitsWidget sInstance;
	private static final String sSymbolsUrl = "https://api.stocktwits.com/api/2/trending/symbols.json";
	private static final String sLogoSmall = "widget_stocktwits_logo_small.png";
	private static final String sLogoBig = "widget_stocktwits_logo_big.png";

	/**
	 * fetchAndUpdate reads these on its own thread, so all three are set under its lock just
	 * before it runs.
	 */
	private boolean updateAll;
	private long instanceID;
	/**
	 * Null until the first bitmap is drawn, so the first comparison always reports a change and
	 * draws.
	 */
	private Reply mReply;
	/**
	 * When true, an instance is redrawn only if its visible symbols changed; the flag is also
	 * passed on to updateBitmap.
	 */
	private boolean checkChanges = false;

	/**
	 * Shape of the JSON body read by Jackson: a symbols array and a response object whose status
	 * is checked before drawing.
	 */
	private static class Reply {
		public List<Symbol> symbols;
		public Response response;

		public static class Response {
			public Integer status;
		}

		public static class Symbol {
			public Integer id;
			public String symbol;
			public String title;
		}
	}

	protected StockTwitsWidget(Context context) {
		super(context);
		// Passed as a string in the selection arguments that find this widget's instances.
		mId = 8L;
		// Cell and column layouts
		mSupportedLayouts = 5;
		mName = mContext.getString(R.string.widget_category_stocktwits);
		mDatasourceName = mContext.getString(R.string.stock_twits_widget_name);
		mDescription = mContext.getString(R.string.stock_twits_widget_desc);
		mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_stocktwits);
		// 30 minutes
		mDefaultUpdateInterval = 1800000L;
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized StockTwitsWidget getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StockTwitsWidget(context);
		}
		return sInstance;
	}

	/**
	 * Unknown JSON properties are ignored, so extra fields in the reply do not fail parsing.
	 * Property names are matched in lower case with underscores. The serialization settings only
	 * affect writing, and fetch only reads.
	 */
	private static ObjectMapper configureObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();

		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

		return mapper;
	}

	/**
	 * Jackson reads the whole response stream into a Reply. A failed connection, or an HTTP error
	 * status surfacing from getInputStream, throws IOException to the caller.
	 */
	private static Reply fetch() throws IOException {
		LogUtils.LOGD(TAG, "Fetching StockTwits...");
		URL url = new URL(sSymbolsUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		InputStream in = new BufferedInputStream(connection.getInputStream());

		ObjectMapper mapper = configureObjectMapper();
		Reply reply = mapper.readValue(in, Reply.class);

		return reply;
	}

	private Bitmap cellWidgetPixels(final Reply reply) {
		LogUtils.LOGV(TAG, "cellWidgetPixels()");

        Bitmap sendBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(sendBitmap);

		canvas.drawColor(Color.WHITE);

		int fontSize = FontCache.instance(mContext).Medium.size;
		Typeface tf = FontCache.instance(mContext).Medium.face;

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// Symbols are staggered diagonally: x = 2 for the first, then (i-1)*fontSize-2, with y =
		// fontSize*i+1. With fontSize 10 that gives (2,11), (8,21), (18,31). The break after i
		// passes 3 limits the cell to three symbols.
		int i=1;
		for (Reply.Symbol s : reply.symbols) {
		        Utils.drawText(canvas, "$" + s.symbol, i == 1 ? 2 : (i-1)*fontSize - 2, fontSize*i + 1, textPaint);
			i++;
			if (i > 3) break;
		}
		
		// Draws the time of this redraw, in hours and minutes of the default time zone, in small
		// type at (24,40) beside the logo.
		DateFormat df = new SimpleDateFormat("HH:mm");
		String s = df.format(new Date());

		int fontSizeSmall = FontCache.instance(mContext).Small.size;
		Typeface tfSmall = FontCache.instance(mContext).Small.face;

		textPaint.setTextSize(fontSizeSmall);
		textPaint.setTypeface(tfSmall);
		textPaint.setTextAlign(Paint.Align.LEFT);

		Utils.drawText(canvas, s, 24, 40, textPaint);
		
		// Logo
		Bitmap logo = Utils.getBitmap(mContext,sLogoSmall);
		// The small logo goes at the lower left, below the third symbol's line.
		canvas.drawBitmap(logo, 2.0f, 30.0f, null);
		
		canvas.save();
		return sendBitmap;
	}

	private Bitmap columnWidgetPixels(final Reply reply) {
		LogUtils.LOGV(TAG, "columnWidgetPixels()");

        Bitmap sendBitmap = Bitmap.createBitmap(48, 96, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(sendBitmap);

		canvas.drawColor(Color.WHITE);

		int fontSize = FontCache.instance(mContext).Medium.size;
		Typeface tf = FontCache.instance(mContext).Medium.face;
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.LEFT);

		// Up to six symbols, one per line at x = 3 and y = 10, 20 and so on up to 60. The large
		// logo follows at y = 63 and the time at y = 94.
		int i = 1;
		for (Reply.Symbol s : reply.symbols) {
			LogUtils.LOGV(TAG, "Symbol: " + s.symbol + "/" + s.title);
			Utils.drawText(canvas, 
					"$" + s.symbol, 
					3,
					i * 10, textPaint);
			i++;
			if (i > 6) break;
		}

		Bitmap logo = Utils.getBitmap(mContext,sLogoBig);
		canvas.drawBitmap(logo, 2.0f, 63.0f, null);

		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		String s = df.format(new Date());

		fontSize = FontCache.instance(mContext).Small.size;
		tf = FontCache.instance(mContext).Small.face;
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.LEFT);

		Utils.drawText(canvas, s, 20, 94, textPaint);

		canvas.save();
		return sendBitmap;
	}

	@Override
	public void updateAllInstances(boolean checkChanges) {
		LogUtils.LOGI(TAG, "Updating all" + getName() + " widgets...");
		// Index 0 is a placeholder; with updateAll true the selection covers every instance of
		// this widget id.
		startFetch(true, 0L, checkChanges);
	}

	@Override
	public void updateInstance(long instanceID) {
		LogUtils.LOGI(TAG, "Updating " + getName() + " widget instance #" + instanceID + "...");
		// A single-instance update always compares with the last drawn reply and skips drawing
		// when nothing visible changed.
		startFetch(false, instanceID, true);
	}

	/**
	 * Each request gets its own thread. Locking on fetchAndUpdate makes passes run one at a time,
	 * so the three fields are written and read by a single pass; later requests wait their turn.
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

	private Runnable fetchAndUpdate = new Runnable() {
		@Override
		public void run() {
			try {
				Reply reply = fetch();

				// The status comes from the JSON body, not the HTTP code. A missing response or
				// status throws NullPointerException, which ends the pass in the handler below.
				if (reply.response.status == HttpURLConnection.HTTP_OK) {
					ContentResolver cr = mContext.getContentResolver();

					// Matches either every instance of this widget id or only the one given by
					// instanceID.
					String selection = WidgetUtils.widgetInstanceSelection(updateAll);

					String[] selectionArgs;
					if (updateAll) {
						selectionArgs = WidgetUtils
								.widgetInstanceSelectionArguments(String
										.valueOf(mId));
					} else {
						selectionArgs = WidgetUtils
								.widgetInstanceSelectionArguments(instanceID,
										String.valueOf(mId));
					}

				    Cursor instances = MetaContract.InstantiatedWidgets.query(cr, null, selection,
							selectionArgs);

					EntityIterator ei = MetaContract.InstantiatedWidgets
							.newEntityIterator(instances);

					// Captured once before the loop. Every instance then compares against the
					// reply drawn before this pass. Reading mReply inside the loop would make
					// instances after the first see no change once mReply was set to the new
					// reply.
					final Reply previous = mReply;
					try {
					while (ei.hasNext()) {
						Entity en = ei.next();

						String instance_id = en.getEntityValues().getAsString(
								"instance_id");
						// A missing layout value unboxes null and ends the pass through the
						// NullPointerException handler.
						int layout = en.getEntityValues().getAsInteger(
								"layout");

						// Update pixels in widgets
						switch (layout) {
						case 0: // cell
							// With checkChanges false the bitmap is always redrawn. Otherwise it
							// is redrawn only when the first three symbols differ from the reply
							// drawn before this pass.
							if (checkValueChanged(previous, reply, 3) || !checkChanges) {
								MetaContract.InstantiatedWidgets.updateBitmap(cr,
										instance_id, cellWidgetPixels(reply),
										checkChanges);
								mReply = reply;
							}
							break;
						case 2: // column
							// The column shows six symbols, so six entries are compared instead of
							// three.
							if (checkValueChanged(previous, reply, 6) || !checkChanges) {
								MetaContract.InstantiatedWidgets.updateBitmap(cr,
										instance_id, columnWidgetPixels(reply),
										checkChanges);
								mReply = reply;
							}
							break;
						// Layouts other than 0 (cell) and 2 (column) are logged and left undrawn.
						default: 
							LogUtils.LOGE(TAG, "Layout is not supported");
							break;
						}
					}

					} finally {
						// Runs even if drawing or storing throws, so the cursor is released on
						// every path.
						ei.close();
						instances.close();
					}
				}
			} catch (IOException e) {
				// A failed request or a malformed reply logs and ends the pass; no bitmap is
				// stored and mReply keeps its old value.
				LogUtils.LOGE(TAG, "Request failed: " + e);
			} catch (NullPointerException e) {
			    LogUtils.LOGE(TAG, "Failed to handle server response");
			}
		}
	};

	/**
	 * Compares the first num entries by symbol, id and title. Returns true when pre is null and
	 * false when either list is empty. Only entries present in both lists are compared, and a
	 * differing count within num counts as a change. A null symbol or title throws
	 * NullPointerException.
	 */
	public boolean checkValueChanged(Reply pre, Reply now,
			int num) throws IndexOutOfBoundsException {
		boolean changed = false;

		if (pre == null)
			changed = true;
		else if (pre.symbols.size() > 0 && now.symbols.size() > 0) {
			// A different number of comparable entries is a change. With num 3, 5 previous and 2
			// new symbols give 3 against 2, so changed. With 5 and 4, both give 3, and the loop
			// decides.
			if (Math.min(num, pre.symbols.size()) != Math.min(num, now.symbols.size()))
				changed = true;
			for (int i = 0; i < num && i < pre.symbols.size() && i < now.symbols.size(); i++) {
				// Null entries are skipped rather than counted as a change.
				if (pre.symbols.get(i) != null
						&& now.symbols.get(i) != null) {
					Integer preId = pre.symbols.get(i).id;
					Integer nowId = now.symbols.get(i).id;
					if (pre.symbols.get(i).symbol.equals(now.symbols
							.get(i).symbol) == false
							|| (preId == null ? nowId != null : !preId.equals(nowId))
							|| pre.symbols.get(i).title.equals(now.symbols
									.get(i).title) == false) {
						changed = true;
						LogUtils.LOGI(TAG,
								"Stock widget needs to be updated...");
					}
				}
			}
		}
		return changed;
	}
}
