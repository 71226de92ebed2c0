/*
 * Draws stock quotes for each placed widget instance. Each instance's saved Settings list ticker
 * codes, which are URL-encoded into one CSV quote request. The CSV lines are parsed into Stock
 * entries and drawn into a cell (48x48) or column (48x96) bitmap stored through the content
 * resolver. Because codes are per instance, fetchAndUpdate makes one request per instance. Each
 * update runs on a new thread that locks fetchAndUpdate and sets updateAll, instanceID and
 * checkChanges first. buildBitmap runs the same fetch and drawing on the caller's thread for a
 * given code list and layout.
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

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class StockWidget extends BaseWidget {
	private static final String TAG = LogUtils.makeLogTag(StockWidget.class);
	private static StockWidget sInstance;

	private static final String sStocksUrl = "http://finance.yahoo.com/d/quotes.csv?&f=snl1c1&s=";
	/**
	 * Codes used when an instance has no settings of its own; Settings() clones the array, so
	 * editing one instance's codes leaves these intact.
	 */
	public static final String[] sDefaultStockCodes = { "GOOG", "AAPL", "FOSL" };

	/**
	 * Written by startFetch under the fetchAndUpdate lock and read by the pass that runs right
	 * after.
	 */
	private boolean updateAll;
	private long instanceID;
	private boolean checkChanges = false;

	/**
	 * Stored per instance and read back through loadSettings, then cast; Serializable so it can be
	 * saved that way.
	 */
	public final static class Settings implements Serializable {
		public String[] stockCodes;

		public Settings(String code1, String code2, String code3) {

		}

		public Settings() {
			stockCodes = sDefaultStockCodes.clone();
		}
	}

	protected StockWidget(Context context) {
		super(context);
		// Passed as a string in the selection arguments that find this widget's instances.
		mId = 3L;
		// Cell and column layouts
		mSupportedLayouts = 5;
		mName = mContext.getString(R.string.stock_widget_name);
		mDatasourceName = mContext.getString(R.string.widget_category_dravolor);
		mDescription = mContext.getString(R.string.stock_widget_desc);
		// 30 minutes
		mDefaultUpdateInterval = 1800000L;
		mDefaultSettings = new Settings();
		mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_stocks);
	}

	public static synchronized StockWidget getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StockWidget(context);
		}
		return sInstance;
	}

	/**
	 * Stocks holds the parsed lines in CSV order. status is the HTTP response code, set after the
	 * body is parsed.
	 */
	private class Reply {
		public List<Stock> Stocks;
		public int status;
	}

	/**
	 * Price and drift keep the raw CSV text, so they are drawn exactly as received and never
	 * parsed as numbers.
	 */
	public class Stock {
		public String Name;
		public String price;
		public String drift;

		public String getName() {
			return Name;
		}

		public void setName(String name) {
			this.Name = name;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getDrift() {
			return drift;
		}

		public void setDrift(String change) {
			this.drift = change;
		}
	}

	/**
	 * Codes are URL-encoded and each followed by '+': {"GOOG","AAPL"} gives the query
	 * "GOOG+AAPL+". Any exception in the request or parsing is logged and becomes a null reply.
	 * The finally block closes the stream and disconnects on every path.
	 */
	private Reply fetchStocksInfo(String[] mStockCodes) throws IOException {
		LogUtils.LOGD(TAG, "fetchStocksInfo() ...");
		Reply reply;
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			String content = "";

			for (String str : mStockCodes) {
				content += URLEncoder.encode(str, "UTF-8");
				content += "+";
			}

			URL url = new URL(sStocksUrl + content);
			connection = (HttpURLConnection) url
					.openConnection();

			in = new BufferedInputStream(
					connection.getInputStream());

			reply = parseCSV(in);
			// Read after the body. A status other than 200 is rejected by the callers, not here.
			reply.status = connection.getResponseCode();

		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.LOGE(TAG, "Failed to get stock information in fetchStocksInfo()");
			reply = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null)
				connection.disconnect();
		}
		return reply;
	}

	// Each line: "name",symbol,price,change; stops at the first line without four fields
	private Reply parseCSV(InputStream in) throws IOException {
		Reply reply = new Reply();
		reply.Stocks = new ArrayList<Stock>();

		try {
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader bufRd = new BufferedReader(isr);
			String line;
			// Reading errors are printed and the stocks parsed so far are returned, so callers can
			// get a partial or empty list instead of an exception.
			while ((line = bufRd.readLine()) != null) {
				LogUtils.LOGI(TAG, line);
				Stock stock = new Stock();

				// Split on commas outside of quotes
				String splitChar = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
				String[] stocklist = line.split(splitChar);

				// The first line without exactly four fields stops parsing, and any lines after it
				// are dropped.
				if (4 != stocklist.length)
					break;

				// Field 1, the symbol, is not stored; only the name (quotes removed), price and
				// change are kept.
				stock.setName(stocklist[0].replace("\"", ""));
				stock.setPrice(stocklist[2]);
				stock.setDrift(stocklist[3]);
				reply.Stocks.add(stock);
				LogUtils.LOGD(TAG, stock.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reply;
	}

	/**
	 * Only the first stock is drawn: name centred at y = 15, price large and left-aligned at
	 * (2,29). The change (y = 38) and the time (y = 44) are centred in white over the black bar
	 * from y = 32 to 45. With no stocks only the white background and bar remain.
	 */
	private Bitmap cellWidgetPixels(final Reply reply) {
		LogUtils.LOGV(TAG, "cellWidgetPixels()");

        Bitmap sendBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(sendBitmap);
        canvas.drawColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		canvas.drawRect(5, 32, 43, 45, black);// For the area at the bottom

		TextPaint textPaint = drawByLargeBlackCenterPaint();
		TextPaint textPaintSmall = drawBySmallWhiteCenterPaint();

		// Print Stock info
		Iterator<Stock> it = reply.Stocks.iterator();
		if (it.hasNext()) {
			Stock stock = it.next();
			Utils.drawText(canvas, stock.getName(), 24, 15, textPaint);

			textPaint = drawByLargeBlackLeftPaint();
			Utils.drawText(canvas, String.valueOf(stock.getPrice()), 2, 29,
					textPaint);
			String change = stock.getDrift();
			Utils.drawText(canvas, change, 24, 38, textPaintSmall);

			DateFormat df = new SimpleDateFormat("HH:mm");
			String s = df.format(new Date());
			Utils.drawText(canvas, s, 24, 44, textPaintSmall);
		}

		canvas.save();
		canvas.clipRect(0, 0, 48, 8);
		canvas.restore();

        return sendBitmap;
	}

	/**
	 * Each paint helper builds a new TextPaint from the FontCache size and face on every call;
	 * this one is white for text placed over the black bars.
	 */
	private TextPaint drawBySmallWhiteCenterPaint() {
		int fontSize = FontCache.instance(mContext).Small.size;
		Typeface tf = FontCache.instance(mContext).Small.face;

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.CENTER);
		return textPaint;
	}

	private TextPaint drawByLargeBlackLeftPaint() {
		int fontSize;
		Typeface tf;
		fontSize = FontCache.instance(mContext).Large.size;
		tf = FontCache.instance(mContext).Large.face;

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.LEFT);
		return textPaint;
	}

	private TextPaint drawByLargeBlackCenterPaint() {
		int fontSize;
		Typeface tf;
		fontSize = FontCache.instance(mContext).Large.size;
		tf = FontCache.instance(mContext).Large.face;

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.CENTER);
		return textPaint;
	}

	private TextPaint drawByMediumBlackCenterPaint() {
		int fontSize;
		Typeface tf;
		fontSize = FontCache.instance(mContext).Medium.size;
		tf = FontCache.instance(mContext).Medium.face;

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.CENTER);
		return textPaint;
	}

	private Bitmap columnWidgetPixels(final Reply reply) {
		LogUtils.LOGV(TAG, "columnWidgetPixels()");

        Bitmap sendBitmap = Bitmap.createBitmap(48, 96, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(sendBitmap);

		canvas.drawColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);

		TextPaint textPaint = drawByMediumBlackCenterPaint();
		TextPaint textPaintSmall = drawBySmallWhiteCenterPaint();

		canvas.drawRect(5, 21, 43, 28, black);
		canvas.drawRect(5, 50, 43, 57, black);
		canvas.drawRect(5, 79, 43, 93, black);

		// Draw Stock Details
		int startPosition = -2;
		for (Stock stock : reply.Stocks) {
			LogUtils.LOGD(TAG, stock.getName());
			startPosition += 12;
			Utils.drawText(canvas, stock.getName(), 24, startPosition, textPaint);

			startPosition += 9;
			Utils.drawText(canvas, String.valueOf(stock.getPrice()), 24,
					startPosition, textPaint);

			startPosition += 8;
			String change = stock.getDrift();
			LogUtils.LOGD(TAG, "change is: " + change);
			Utils.drawText(canvas, change, 24, startPosition, textPaintSmall);
		}

		DateFormat df = new SimpleDateFormat("HH:mm");
		String s = df.format(new Date());
		Utils.drawText(canvas, s, 24, 92, textPaintSmall);

		canvas.save();
		canvas.clipRect(0, 0, 48, 8);
		canvas.restore();

		return sendBitmap;
	}

	/**
	 * The quotes of the given codes drawn for a layout, cell (0) or column (2), or null when
	 * they can't be fetched.
	 */
	public Bitmap buildBitmap(String[] stockCodes, int layout) throws IOException {
		final Reply reply = fetchStocksInfo(stockCodes);
		// Any fetch failure, an empty list or a non-200 status all give null, so callers cannot
		// tell them apart.
		if (reply == null || reply.Stocks.size() == 0 || reply.status != 200) {
			return null;
		}
		// Any layout other than 2 is drawn as a cell.
		return layout == 2 ? columnWidgetPixels(reply) : cellWidgetPixels(reply);
	}

	@Override
	public void updateAllInstances(boolean checkChanges) {
		LogUtils.LOGI(TAG, "Updating all " + getName() + " widgets...");
		startFetch(true, 0L, checkChanges);
	}

	/**
	 * Locking on fetchAndUpdate runs one pass at a time, so the three fields set here are those
	 * the pass reads; later requests wait.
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
		LogUtils.LOGI(TAG, "Updating " + getName() + " widget instance #"
				+ instanceID + "...");
		// Passes checkChanges true on to updateBitmap; this class does no comparison of quote data
		// itself.
		startFetch(false, instanceID, true);
	}

	private final Runnable fetchAndUpdate = new Runnable() {
		@Override
		public void run() {
			LogUtils.LOGD(TAG, "fecthAndUpdate...");

			ContentResolver cr = mContext.getContentResolver();

			String selection = WidgetUtils.widgetInstanceSelection(updateAll);

			String[] selectionArgs;

			if (updateAll) {
				selectionArgs = WidgetUtils
						.widgetInstanceSelectionArguments(String
								.valueOf(mId));
			} else {
				selectionArgs = WidgetUtils.widgetInstanceSelectionArguments(
						instanceID, String.valueOf(mId));
			}

		    Cursor instances = MetaContract.InstantiatedWidgets.query(cr, null, selection,
					selectionArgs);

			EntityIterator ei = MetaContract.InstantiatedWidgets
					.newEntityIterator(instances);

			while (ei.hasNext()) {
				Entity en = ei.next();

				String instance_id = en.getEntityValues().getAsString(
						"instance_id");
				int layout = en.getEntityValues().getAsInteger(
						"layout");

				// Each instance loads its own codes. A null settings object makes the next line
				// throw NullPointerException, which the handler below logs, and the loop moves on
				// to the next instance.
				Settings settings = (Settings) MetaContract.InstantiatedWidgets
						.loadSettings(cr, Long
								.valueOf(instance_id));

				try {
					Reply reply = fetchStocksInfo(settings.stockCodes);
					// A failed fetch skips only this instance; the rest of the pass continues.
					if (reply == null)
						continue;
					// An empty quote list or a non-200 status leaves this instance's existing
					// bitmap untouched.
					if ((reply.Stocks.size() > 0) && (reply.status == 200)) {
						// Update pixels in widgets
						switch (layout) {
						case 0: // cell
							MetaContract.InstantiatedWidgets.updateBitmap(cr, instance_id,
									cellWidgetPixels(reply), checkChanges);
							break;
						case 2: // column
							MetaContract.InstantiatedWidgets.updateBitmap(cr, instance_id,
									columnWidgetPixels(reply), checkChanges);
							break;
						default:
							LogUtils.LOGE(TAG, "Layout is not supported");
							break;
						}
					}
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Request failed: " + e);
					e.printStackTrace();
				} catch (NullPointerException e) {
					LogUtils.LOGE(TAG, "Failed to handle server response");
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					LogUtils.LOGE(TAG, "Failed to get whole stock codes");
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.LOGE(TAG, "Failed to get stock information with unknown reason.");
				}
			}

			// Reached once every selected instance has been tried.
			instances.close();
		}
	};

}
