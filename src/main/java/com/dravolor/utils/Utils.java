/*
 * Shared helpers for the watch side of the app: drawing 96 by 96 RGB_565 bitmaps for call,
 * calendar and SMS screens, looking up contact names, loading asset images, fetching URLs and
 * checking connectivity. Each draw method loads a background with getBitmap, lays text over it
 * with StaticLayout and FontCache fonts, and returns the bitmap. sendSMSToWatch chains the name
 * lookup, drawSMSBitmap and ProtocolHelper.sendLcdBitmap. showToast and showErrors use the static
 * context, which must be assigned first.
 */
package com.dravolor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravolor.core.MWMApplication;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

	private final static String TAG = LogUtils.makeLogTag("Utils");
	public static Context context ;
	
	/**
	 * Volatile so a write from one thread is seen by readers on other threads.
	 */
	public static volatile boolean CALL_STATE = false;
	
	public static class ConnectionState {
		static public final int PAIRED_NOT_CONNECTED = 111;
		static public final int CONNECTED = 222;
		static public final int CONNECTING = 333;
		static public final int DISCONNECTING = 444;	
		static public final int DISCONNECTED = 555;
	}
	
	public static class DisplayMode {
		public static final int IDLE = 0;
		public static final int APPLICATION = 1;
		public static final int NOTIFICATION = 2;
	}
	
	/**
	 * Works in the default time zone: one day is added first, then the time fields are zeroed. For
	 * example, 22:15 on a given day gives midnight at the start of the following day, in
	 * milliseconds.
	 */
	public static long getStartOfNextDay() {
	  Calendar date = Calendar.getInstance();

	  //Set date to current date
	  date.setTimeInMillis(System.currentTimeMillis());

	  //Set time of the date object to 00:00:00
	  date.setTime(date.getTime());
	  date.add(Calendar.DATE, 1);
	  date.set(Calendar.HOUR_OF_DAY,0);
	  date.set(Calendar.MINUTE, 0);
	  date.set(Calendar.SECOND, 0);
	  date.set(Calendar.MILLISECOND, 0);

	  //Return result
	  return date.getTimeInMillis();
	}
	
	//to get toast in notification type msg
	public static void showToast(String m){
		Toast t = Toast.makeText(context, m, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0); 
		// The icon is inserted at index 0 so it sits before the message text; when getView returns
		// null the toast is shown without it.
		LinearLayout toastView = (LinearLayout) t.getView();

		if (toastView != null) {
			ImageView imageCodeProject = new ImageView(context);
			imageCodeProject.setImageResource(R.drawable.ic_launcher);
			toastView.addView(imageCodeProject, 0);
		}
		t.show();
	}
	public static void showErrors(String m){
		Toast t = Toast.makeText(context, m, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0); 
		LinearLayout toastView = (LinearLayout) t.getView();

		if (toastView != null) {
			ImageView imageCodeProject = new ImageView(context);
			imageCodeProject.setImageResource(R.drawable.error);
			toastView.addView(imageCodeProject, 0);
		}
		t.show();
	}
	
	/**
	 * The contact name becomes the header and message.bmp the icon. Only the first bitmap of the
	 * returned array is sent.
	 */
	public static void sendSMSToWatch(Context context, String smsNumber, String smsBody) {
	    String sendername = getContactNameFromNumber(context, smsNumber);
	    Bitmap Background = Utils.getBitmap(context, "message.bmp");
	    Bitmap smsBitmap[] = Utils.drawSMSBitmap(context, Background, sendername, smsBody);
	    ProtocolHelper.sendLcdBitmap(smsBitmap[0], 2);    
	}

	public static Bitmap drawCallAlertBitmap(String bitmapfile, Context context, String number){
	    String name = getContactNameFromNumber(context, number); 
	    // The lookup hands back the number itself when no contact matches, so that case is shown
	    // as Unknown. A null or empty number instead yields Private number.
	    if (name.equals(number)) name = "Unknown";
		Bitmap bitmap = Bitmap.createBitmap(96, 96, Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		/* Background */
		Bitmap img = Utils.getBitmap(context, bitmapfile);
		canvas.drawBitmap(img, 0, 0, null);

		/* Name */
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(FontCache.instance(context).Large.size);
		textPaint.setTypeface(FontCache.instance(context).Large.face);

		int textTopMin = 0;
		int ch = 60;

		canvas.save();
		int textLeft = 2;
		// Width minus twice textLeft gives a 92-pixel centred layout. The block is centred on y =
		// 60 and clamped at 0; for example, a 20-pixel-high layout is translated to t = 60 - 10 =
		// 50.
		StaticLayout ml = new StaticLayout(name, textPaint, Width - (textLeft * 2), Alignment.ALIGN_CENTER, 1, 0, false);
		int ht = ml.getHeight();
		int t = ch - ht / 2;
		if (t<textTopMin) t = textTopMin;
		canvas.translate(0, t);
		ml.draw(canvas);
		canvas.restore();

		/* Number */
		TextPaint numberPaint = new TextPaint();
		numberPaint.setColor(Color.WHITE);
		numberPaint.setTextSize(FontCache.instance(context).SmallNumerals.size);
		numberPaint.setTypeface(FontCache.instance(context).SmallNumerals.face);
		textTopMin = 0;
		// The number is centred on y = 84 in the same way, with Unknown drawn when number is null.
		ch = 84;

		canvas.save();
		ml = new StaticLayout(number==null ? "Unknown" : number, numberPaint, Width - (textLeft * 2), Alignment.ALIGN_CENTER, 1, 0, false);
		ht = ml.getHeight();
		t = ch - ht / 2;
		if (t<textTopMin) t = textTopMin;
		canvas.translate(0, t);
		ml.draw(canvas);
		canvas.restore();

		return bitmap;
	}

	/**
	 * Null or empty input gives Private number, a null cursor gives Unknown, and no matching row
	 * or an IllegalStateException gives the input back. Otherwise the result is the DISPLAY_NAME
	 * column, or the input again if that is empty. The finally block closes every cursor the
	 * CursorHandler collected on each path, including the early returns.
	 */
	public static String getContactNameFromNumber(Context mContext, String st) { 
        String sendername = ""; 
        CursorHandler ch = new CursorHandler(); 
        try { 
        	if (st==null || st.equals("")) {
        		sendername = "Private number";
        		return sendername;
        	}
        	
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER 
            };
          
            // The number is URI-encoded and appended to PhoneLookup's filter URI, so the contacts
            // provider does the number matching.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(st)); 
            Cursor c = ch.add(mContext.getContentResolver().query(contactUri, projection, null, null, null));
            if (c == null) {
                sendername = "Unknown"; 
                return sendername; 
            }else {
                if (c.moveToFirst()){
	                int nameIndex = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
	                sendername = c.getString(nameIndex);
	                if (sendername.length() <= 0) {
	                	sendername = st; 
	                    return sendername;
	                }
                }else{
                	sendername = st; 
                    return sendername;               	
                }
            } 
        } catch (IllegalStateException ex) { 
            sendername = st; 
                        return sendername; 
        }finally{
        	ch.closeAll();
        }
        return sendername;
    }     
	
	/**
	 * Reads an image from the app's assets. It returns null when the asset cannot be opened, so
	 * callers receive null instead of an exception.
	 */
	public static synchronized Bitmap getBitmap (Context context, String filename) {
		Bitmap bitmap = null;

		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(filename);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			// Nothing to do since we will return NULL to the caller anyway
		}
		return bitmap;
	}

	private static final int Width = 96;
	private static final int Height = 96;

	/**
	 * Top offsets of the three text bands; drawCalendarBitmap places its title, Now and location,
	 * and time lines relative to them.
	 */
	private static final int Line1 = 7;
	private static final int Line2 = 30;
	private static final int Line3 = 53;


	public static Bitmap drawCalendarBitmap(Context context, String title, String location, String time_s, String time_e, String date) {

		// Null or empty strings are replaced before drawing, so title and location are never null
		// below; time_s, time_e and date are used as given.
		if (title == null || title.length() == 0) title = "untitled event";
		if (location == null || location.length() == 0) location = "";

		/* Text paints */
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(FontCache.instance(context).Large.size);
		textPaint.setTypeface(FontCache.instance(context).Large.face);

		TextPaint textPaintSmall = new TextPaint();
		textPaintSmall.setColor(Color.BLACK);
		textPaintSmall.setTextSize(FontCache.instance(context).Medium.size);
		textPaintSmall.setTypeface(FontCache.instance(context).Medium.face);

		TextPaint textPaintv = new TextPaint();
		textPaintv.setColor(Color.BLACK);
		textPaintv.setTextSize(FontCache.instance(context).Small.size);
		textPaintv.setTypeface(FontCache.instance(context).Small.face);

		/* Create the bitmap */
		Bitmap bitmap = Bitmap.createBitmap(Width, Height, Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		/* Background */
		Bitmap img = Utils.getBitmap(context, "calendar_event_2b.bmp");
		canvas.drawBitmap(img, 0, 0, null);

		/* Title text */
		canvas.save();
		TextUtils.TruncateAt ellipsis = TextUtils.TruncateAt.END;
		int fix_width = 175;
		// The title is cut with an ellipsis at 175 pixels but laid out 90 pixels wide, so it can
		// wrap onto a second line. The clip below limits it to y 2 to 32 inside the translated
		// canvas.
		CharSequence title_ = TextUtils.ellipsize(title, textPaint, fix_width, ellipsis);

		StaticLayout ml = new StaticLayout(title_, textPaint, Width - 6, Alignment.ALIGN_NORMAL, 1, 0, false);
		int ht = ml.getHeight();
		int textTopMin = 2;
		// Centred on Line1 + 10 = 17 and clamped at 2; for example, a 40-pixel layout would give
		// -3, which becomes 2.
		int t = Line1 + 10 - ht / 2;
		if (t<textTopMin) t = textTopMin;

		canvas.translate(3, t);
		canvas.clipRect(0, 2, 92, 32);
		ml.draw(canvas);
		canvas.restore();

		/* Now Text*/
		canvas.save();
		canvas.drawText("Now", 5, Line2+22 , textPaint);
		canvas.restore();

		/* Location*/
		canvas.save();
		fix_width = Width - 6;
		ellipsis = TextUtils.TruncateAt.END;	
		CharSequence location_ = TextUtils.ellipsize(location, textPaintSmall, fix_width, ellipsis);	

		// ALIGN_OPPOSITE right-aligns the location. After the translate to y = 57 the clip keeps a
		// 16-pixel band, so only one line shows.
		ml = new StaticLayout(location_, textPaintSmall, Width - 6, Alignment.ALIGN_OPPOSITE, 1, 0, false);

		canvas.translate(3, Line2+27);
		canvas.clipRect(0, 0, 92, 16);
		ml.draw(canvas);
		canvas.restore();
		
		/* Time */
		canvas.save();
		String time = time_s + " - " + time_e; 
		// Baselines Line3 + 22 = 75 and Line3 + 29 = 82, both starting 32 pixels from the left in
		// the small font.
		canvas.drawText(time, 32, Line3+22 , textPaintv);
		canvas.drawText(date, 32, Line3+29 , textPaintv);
		canvas.restore();

		return bitmap;
	}

	public static Bitmap[] drawSMSBitmap(Context context, Bitmap icon, String title, String text) {
	       // Nothing is loaded into props, so every getProperty below returns its default. Layout,
	       // colours and positions come from those defaults: text at (3, 24) in a 90 by 47 box,
	       // header at (20, 15), white header and black text.
	       Properties props = new Properties();
	        props.getProperty("notification.xml");
	        
	    	int textTop = Integer.parseInt(props.getProperty("textTop", "24"));
	    	int textLeft = Integer.parseInt(props.getProperty("textLeft", "3"));
	    	int textWidth  = Integer.parseInt(props.getProperty("textWidth", "90"));
	    	int textHeight = Integer.parseInt(props.getProperty("textHeight", "47"));

	    	int iconTop = Integer.parseInt(props.getProperty("iconTop", "0"));
	    	int iconLeft = Integer.parseInt(props.getProperty("iconLeft", "0"));

	    	int headerLeft = Integer.parseInt(props.getProperty("headerLeft", "20"));
	    	int headerBaseline = Integer.parseInt(props.getProperty("headerBaseline", "15"));
	    	int headerColor = Color.WHITE;
	    	if(props.getProperty("headerColor", "white").equalsIgnoreCase("black")) 
	    		headerColor = Color.BLACK; 
	    	else            
	    		headerColor = Color.WHITE; 

	    	int textColor;
	    	if(props.getProperty("textColor", "black").equalsIgnoreCase("black")) 
	    		textColor = Color.BLACK; 
	    	else
	    		textColor = Color.WHITE; 
    		
	    	FontCache.FontInfo font;
	    	font = FontCache.instance(context).Get();

	    	
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();

		Paint fontTitle = new Paint();
		fontTitle.setColor(Color.BLACK);
		fontTitle.setTextSize(FontCache.instance(context).Large.size);
		fontTitle.setTypeface(FontCache.instance(context).Large.face);

		Paint fontPaint = new Paint();

		fontPaint.setColor(textColor);
		fontPaint.setTextSize(font.size);
		fontPaint.setTypeface(font.face);
		Paint paintbg = new Paint();
		paintbg.setColor(headerColor);
		TextPaint textPaint = new TextPaint(fontPaint);

		int width = textWidth;
		StaticLayout ml = new StaticLayout(text, textPaint, width, Alignment.ALIGN_NORMAL, 1, 0, false);

		int iconDeltaY = 0;
		if (icon != null) {
			// Shifts an icon shorter than 16 pixels down so its bottom lands at 16; for example, a
			// 12-pixel icon gets iconDeltaY = 16 - 12 = 4. Taller icons get 0.
			iconDeltaY = Math.max(16, icon.getHeight()) - icon.getHeight();
		}

		ml.getHeight();
		int y = 0;
		int dy = textHeight;
		// Step for paging through the text: the window height minus one font line. For example,
		// with a font size of 11 this is 47 - 11 = 36.
		int linetobescroll =   dy - font.size   ;
		boolean repeat = true;

		// repeat is cleared at the top of each pass and never set again, so the body runs once
		// with y = 0. The returned array holds exactly one bitmap.
		while (repeat) {

			repeat = false;
			Bitmap bitmap = Bitmap.createBitmap(Width, Height, Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);

			/* Background */
			Bitmap img = Utils.getBitmap(context, "sms_alert.bmp");
			canvas.drawBitmap(img, 0, 0, null);

			canvas.save();
			// The translate by textTop - y and the clip from y to y + dy together show a dy-high
			// slice of the text, starting y pixels into the layout, at textTop on the bitmap.
			canvas.translate(textLeft, textTop - y);
			canvas.clipRect(0, y, width, y + dy);
			ml.draw(canvas);
			canvas.restore();

			if (icon != null) {
				canvas.drawBitmap(icon, iconLeft, iconTop + iconDeltaY, fontPaint);
			}

			canvas.drawText(title, headerLeft, headerBaseline, fontTitle);

			y = y + linetobescroll;
			bitmaps.add(bitmap);
		}
		Bitmap[] bitmapArray = new Bitmap[bitmaps.size()];
		bitmaps.toArray(bitmapArray);
		return bitmapArray;
	}


	/**
	 * Performs an HTTP/1.1 GET and collects the body in 1024-byte chunks. The result is null when
	 * the status is not 200 or when any exception occurs. The connection manager is shut down in
	 * finally on every path once the client exists.
	 */
	public static byte[] getNetworkData(String uri) {

		byte[] blobData = null;
		HttpClient client = null;

		try {
			HttpGet get = new HttpGet(uri);

			client = new DefaultHttpClient();

			client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			client.getParams().setParameter("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.91 Safari/534.30");


			HttpResponse response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream iStream = entity.getContent();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ( (len = iStream.read(buffer)) != -1) {
					stream.write(buffer, 0, len);

				}
				blobData = stream.toByteArray();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null) client.getConnectionManager().shutdown();
		}

		return blobData;
	}
	/**
	 * A 200 response body is converted with the platform default charset. For other statuses the
	 * body stream is closed and an IOException with the reason phrase is thrown, which the catch
	 * below takes, so the method returns null.
	 */
	public static String getNetworkResponseAsString(String URL) {
		HttpClient httpclient = new DefaultHttpClient();
		String responseString = null;

		// Execute HTTP Get Request
		HttpResponse response;
		try {
			response = httpclient.execute(new HttpGet(URL));

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
			} else {
				//Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return responseString;
	}

	/**
	 * Changes the array in place and returns it: each -1 becomes -16777216 and every other value
	 * becomes -1. For example, {-1, -16777216, 5} becomes {-16777216, -1, -1}.
	 */
	public static int[] inversePixel(int[] pixel){
		for (int i = 0; i < pixel.length; i++) {
			if(pixel[i] == -1)
				pixel[i] = -16777216;
			else
				pixel[i] = -1;
		}
		return pixel;
	}

	/**
	 * Reads the first 48 rows of a 96-pixel-wide image and splits each row. The left 48 pixels go
	 * to the first 2304 entries and the right 48 to the next 2304, giving 48 by 48 each. For
	 * example, row 1, column 5 goes to index 53 from input 101, and its right-half partner goes to
	 * 2357 from input 149. The input needs at least 4608 entries.
	 */
	public static int[] typeBtoTypeC(int[] typeBPixels) {
		int[] rtnPixels = new int[4608];
		for(int rowNow=0; rowNow<48; rowNow++) {
			for(int i=0; i<48; i++) {
				rtnPixels[rowNow*48+i] = typeBPixels[rowNow*96+i];
			}
			for(int i=0; i<48; i++) {
				rtnPixels[rowNow*48+i+2304] = typeBPixels[rowNow*96+48+i];
			}
		}
		return  rtnPixels;
	}

	/**
	 * Collects the cursors opened during one operation so a single closeAll in a finally block
	 * releases them. add returns its argument so it can wrap a query call, and skips null.
	 */
	public static class CursorHandler { 
        private List<Cursor> cursors = new ArrayList<Cursor>(); 

        public Cursor add(Cursor c) { 
            if (c != null){ 
                cursors.add(c); 
            } 
            return c; 
        } 

        public void closeAll() { 
            for (Cursor c : cursors) 
                if (!c.isClosed()) c.close(); 
        } 
    } 
	
	/**
	 * Uses the application context from MWMApplication rather than the static context field. It
	 * returns false when there is no active network.
	 */
	public static boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) MWMApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
