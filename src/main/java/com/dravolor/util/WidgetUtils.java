/*
 * Static helpers for small widget images, widget queries and push registration, with no mutable
 * state between calls. Position codes 0 to 3 map to screen corners. The bitmap methods copy pixel
 * arrays to rearrange fixed-size images, and drawErrorMessage renders an extension name and
 * message and then reuses typeBtoTypeC for one layout. Two network methods send a JSON
 * registration body to an endpoint, as POST or as DELETE, and parse the reply through the same
 * lenient Jackson mapper. A set of factory methods builds TextPaint objects from FontCache sizes,
 * faces, colours and alignments.
 */
package com.dravolor.util;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.gcm.PushMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUtils {
    /**
     * Milliseconds per second, so 40*SECONDS gives the 40000 ms timeouts used below.
     */
    private static final int SECONDS 		= 1000;
	private static final String TAG 		= makeLogTag(WidgetUtils.class);
	
	// Position codes: 0 = top left, 1 = top right, 2 = bottom left, 3 = bottom right
	public static boolean isPositionTop(int position) {
	    // Codes 0 and 1 are the top row; any value outside 0..3 throws instead of falling back to
	    // a default.
	    switch (position) {
	        case 0:
	        case 1:
	            return true;

	        case 2:
	        case 3:
	            return false;

	        default:
	            throw new IllegalArgumentException("Invalid position code: " + position);
	    }
	}
	
	/**
	 * Mirrors isPositionTop by column: 0 and 2 are left, 1 and 3 right, and other codes throw.
	 */
	public static boolean isPositionLeftSide(int position) {
	    switch (position) {
	        case 0:
	        case 2:
	            return true;

	        case 1:
	        case 3:
	            return false;

	        default:
	            throw new IllegalArgumentException("Invalid position code: " + position);
	    }
	}
	
	/**
     * Translate Type B into Type C.
     *
     * @param bmSrc
     *            Bitmap in Type B button content mode with size of
     *            96px wide x 48px high.
     * @return a Bitmap in Type C button content mode with size of {@code 48px}
     *         wide x {@code 96px} high; the left half is placed on top of the
     *         right half.
     */
	
	public static Bitmap typeBtoTypeC(Bitmap bmSrc) {
		// The source must be at least 96x48, because getPixels copies that region row by row with
		// a stride of 96.
		int pixels[] = new int[48 * 96];
		bmSrc.getPixels(pixels, 0, 96, 0, 0, 96, 48);
		int rtn[] = new int[48 * 96];
		// Each source row is split in two: its first 48 pixels become output rows 0..47 and its
		// last 48 become rows 48..95. Offset 48*48=2304 is where output row 48 starts.
		for (int rowNow = 0; rowNow < 48; rowNow++) {
			for (int j = 0; j < 48; j++) {
				rtn[rowNow * 48 + j] = pixels[rowNow * 96 + j];
			}
			for (int j = 0; j < 48; j++) {
				// Example: source pixel row 5, column 60 is pixels[5*96+60]=540, and it lands at
				// rtn[5*48+12+2304]=2556, which is output row 53, column 12.
				rtn[rowNow * 48 + j + 48 * 48] = pixels[rowNow * 96 + 48 + j];
			}
		}
		// RGB_565 keeps no alpha, so transparency in the source is lost.
		return Bitmap.createBitmap(rtn, 48, 96, Bitmap.Config.RGB_565);
	}
	
	/**
     * Translate Type B into Type C.
     *
     * @param bmSrc
     *            Bitmap in Type B button content mode with size of
     *            128px wide x 64px high.
     * @return a Bitmap in Type C button content mode with size of {@code 64px}
     *         wide x {@code 128px} high; the left half is placed on top of the
     *         right half.
     */
	
	public static Bitmap typeBtoTypeCForGen3(Bitmap bmSrc) {
	    // Same split as typeBtoTypeC at 128x64: left halves fill output rows 0..63 and right
	    // halves rows 64..127, starting at offset 64*64=4096.
	    int pixels[] = new int[128 * 64];
	    bmSrc.getPixels(pixels, 0, 128, 0, 0, 128, 64);
	    int rtn[] = new int[128 * 64];
	    for (int rowNow = 0; rowNow < 64; rowNow++) {
	        for (int j = 0; j < 64; j++) {
	            rtn[rowNow * 64 + j] = pixels[rowNow * 128 + j];
	        }
	        for (int j = 0; j < 64; j++) {
	            rtn[rowNow * 64 + j + 64 * 64] = pixels[rowNow * 128 + 64 + j];
	        }
	    }
	    return Bitmap.createBitmap(rtn, 64, 128, Bitmap.Config.RGB_565);
	}
	
	/**
     * Rearranges a 96px * 96px bitmap made of two Type B areas into Type D.
     * The four 48px * 48px quadrants are written one after another:
     * top left, top right, bottom left, bottom right.
     *
     * @param bmSrc
     *            the source Bitmap, size in 96px * 96px.
     * @return a Type D Bitmap.
     */
	
	public static Bitmap type2BtoTypeD(Bitmap bmSrc) {
		// The output array is filled as four consecutive 48x48 blocks of 2304 pixels each. These
		// are top left at 0, top right at 2304, bottom left at 4608 and bottom right at 6912.
		int[] rtn = new int[96 * 96];
		int pixels[] = new int[rtn.length];
		bmSrc.getPixels(pixels, 0, 96, 0, 0, 96, 96);

		for (int rowNow = 0; rowNow < 48; rowNow++) {
			for (int j = 0; j < 48; j++) {
				// left quadrants
				rtn[rowNow * 48 + 0 + j] = pixels[rowNow * 96 + j];
				// 48*96=4608 skips the first two blocks; the source index adds 48 rows to read the
				// bottom half.
				rtn[rowNow * 48 + 48 * 96 + j] = pixels[(rowNow + 48) * 96 + j];
			}
			for (int j = 0; j < 48; j++) {
				// right quadrants
				rtn[rowNow * 48 + 48 * 48 + j] = pixels[rowNow * 96 + 48 + j];
				// 48*48+48*96=6912 is the start of the fourth block, filled from the bottom-right
				// source quadrant.
				rtn[rowNow * 48 + 48 * 48 + 48 * 96 + j] = pixels[(rowNow + 48) * 96
						+ 48 + j];
			}
		}
		// Because the array is given to createBitmap as 96 wide, each 96-pixel output row holds
		// two consecutive 48-pixel rows of the same quadrant block.
		return Bitmap.createBitmap(rtn, 96, 96, Bitmap.Config.RGB_565);
	}

	/**
	 * Only contentType 1 and 0 draw anything; any other value returns null. The title's baseline
	 * sits at Small.size+14 and the message starts 2px below that, so the text's spacing depends
	 * on the font tier in FontCache.
	 */
	public static Bitmap drawErrorMessage(int contentType, TextPaint textPaint, String ExtensionName, String sMsg, Context context) {
		
		Bitmap resultBM = null;
		
        if (contentType == 1) {
            Bitmap bm = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);
            Canvas mCanvas = new Canvas(bm);
            mCanvas.drawColor(Color.WHITE);

            // The x of 48 is read according to textPaint's own alignment, so callers choose how
            // the title sits around the middle of the 96px width.
            Utils.drawText(mCanvas, ExtensionName, 48 , FontCache.instance(context).Small.size + 14, textPaint); 

            mCanvas.translate(48, FontCache.instance(context).Small.size + 16);
            // Ellipsizing to 86px means the message fits on a single layout line, with the end
            // replaced by an ellipsis when it is too long.
            CharSequence ellipsizedText = TextUtils.ellipsize(sMsg, textPaint, 86, TextUtils.TruncateAt.END);
             
            StaticLayout myStaticLayout = new StaticLayout(ellipsizedText, textPaint, 86, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0,  false);
            myStaticLayout.draw(mCanvas);
 
            mCanvas.save();
            
            // The 96x48 drawing is turned into a 48x96 bitmap with the left half stacked above the
            // right half.
            Bitmap convertedBM = WidgetUtils.typeBtoTypeC(bm);
            resultBM = convertedBM;
            
        } else if (contentType == 0) {
            Bitmap bm = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
            Canvas mCanvas = new Canvas(bm);
            mCanvas.drawColor(Color.WHITE);

            Utils.drawText(mCanvas, ExtensionName, 24 , FontCache.instance(context).Small.size + 14, textPaint); 
            mCanvas.translate(24, FontCache.instance(context).Small.size + 16);
            // Here the text is cut to 150px but laid out at 47px wide, so a long message wraps
            // onto several lines of the 48x48 square.
            CharSequence ellipsizedText = TextUtils.ellipsize(sMsg, textPaint, 150, TextUtils.TruncateAt.END);

            StaticLayout myStaticLayout = new StaticLayout(ellipsizedText, textPaint, 47, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0,  false);
            myStaticLayout.draw(mCanvas);
 
            mCanvas.save();

            resultBM = bm;         	
        } 

        return resultBM;
	}
	

    /**
     * Clause with ? placeholders. The non-singleton form also filters on
     * instantiated_widgets.instance_id, so the query it is used in must reach that table.
     */
    public static String widgetInstanceSelection(boolean singleton) {
        return singleton ?
                "widget_id=?" :
                "widget_id=? AND instantiated_widgets.instance_id=?";
    }

    /**
     * The order widgetID then instanceID matches the placeholder order of the two-condition
     * selection; pairing it with the singleton clause would leave an extra argument.
     */
    public static String[] widgetInstanceSelectionArguments(
            long instanceID, String widgetID) {
        return new String[] { widgetID, Long.toString(instanceID) };
    }
    
    public static String[] widgetInstanceSelectionArguments(String widgetID) {
        return new String[] { widgetID };
    }

    /**
     * Posts {"d":regId,"i":instanceId,"t":datasourceId,"p":{"t":preference}} and returns the
     * parsed reply. A JSONException is only logged, so the request is still sent with whatever
     * keys were set.
     */
    public static PushMessage.PushMessageResponse registerPushInCloud(String endpoint, String regId, String instanceId, String datasourceId, String preference)
    throws IOException {

    JSONObject mJsonObject = new JSONObject();
    JSONObject mJsonProperties = new JSONObject();

    try {
	    mJsonProperties.put("t", preference);
	    mJsonObject.put("d", regId);
	    mJsonObject.put("i", instanceId);
	    mJsonObject.put("t", datasourceId);
	    mJsonObject.put("p", mJsonProperties);
	} catch (JSONException e) {
    		LOGD(TAG, "json error");
	    	e.printStackTrace();
	}
    LOGI(TAG, mJsonObject.toString()); //for debug
    
    //////////////////Java HttpUrlConnection////////////
    URL mURL = new URL(endpoint);
    // Connection, write and read failures are not caught here and reach the caller as IOException;
    // with HttpURLConnection an HTTP error status also surfaces from getInputStream as an
    // IOException.
    HttpURLConnection conn = (HttpURLConnection)mURL.openConnection();
    // Both connecting and reading the response are bounded by a timeout.
    conn.setConnectTimeout(40*SECONDS);
    conn.setReadTimeout(40*SECONDS);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setRequestProperty("Content-Type", "application/json");
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("meta", "watch");
    
    // The body has to be written and closed before getInputStream, which completes the request and
    // waits for the response.
    OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
    os.write(mJsonObject.toString());
    os.flush();
    os.close();
    
    //Get Response
    InputStream is = new BufferedInputStream(conn.getInputStream());
    
    ObjectMapper objectMapper = configureObjectMapper();
    PushMessage.PushMessageResponse mPushMessageResponse;
    try {
        // The finally block closes the stream even when Jackson fails to parse, and the parse
        // error still propagates.
        mPushMessageResponse = objectMapper.readValue(is, PushMessage.PushMessageResponse.class);
    } finally {
        is.close();
    }
    
    return mPushMessageResponse;
    }
    
	/**
	 * Sends the same body as registerPushInCloud minus "p", as a DELETE. Unlike registration,
	 * every exception is caught and logged, so callers get null on failure and also when the
	 * response has no entity.
	 */
	public static PushMessage.PushMessageResponse UnregisterPushInCloud(String endpoint, String regId, String instanceId, String datasourceId)
    throws IOException {
	
		JSONObject mJsonObject = new JSONObject();
		
		try {
			mJsonObject.put("d", regId);
			mJsonObject.put("i", instanceId);
			mJsonObject.put("t", datasourceId);
			
		} catch (JSONException e) {
			LOGD(TAG, "json error");
			e.printStackTrace();
		}
	    LOGD(TAG, mJsonObject.toString());

		PushMessage.PushMessageResponse mPushMessageResponse = null;

		try {
			DeleteRequest mDeleteRequest = new DeleteRequest(endpoint);
			StringEntity myEntity = new StringEntity(mJsonObject.toString());
			mDeleteRequest.setEntity(myEntity);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse putResponse;
			try {
			putResponse = httpclient.execute(mDeleteRequest);
			
			HttpEntity entity = putResponse.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();

				ObjectMapper objectMapper = configureObjectMapper();
				try {
					mPushMessageResponse = objectMapper.readValue(instream, PushMessage.PushMessageResponse.class);
				} finally {
					instream.close();
				}
			}
			} finally {
				// Each call creates its own DefaultHttpClient, and shutting down its connection
				// manager here releases its connections whether or not execute succeeded.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			LOGD(TAG, "UnregisterPushInCloud() IOException...");
			e.printStackTrace();
		}
		return mPushMessageResponse;
	}

	// HttpPost sending a DELETE so that a request body can be attached
	private static class DeleteRequest extends HttpPost {
	 	public DeleteRequest(String url) {
	 		super(url);
	 	}
	 	
	 	/**
	 	 * Overriding the method name makes the request line say DELETE while HttpPost still
	 	 * carries the body set with setEntity.
	 	 */
	 	public String getMethod() { return "DELETE"; }
	}	
	
	/**
	 * Turning off FAIL_ON_UNKNOWN_PROPERTIES lets replies carry fields that PushMessageResponse
	 * lacks; the two serialization settings only affect writing JSON, not readValue.
	 */
	private static ObjectMapper configureObjectMapper() {
    		ObjectMapper objectMapper = new ObjectMapper();
	    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
	    objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
	    return objectMapper;
	}
	
	public static boolean isEditTextEmpty(EditText value){
		// True for empty or whitespace-only input, since trim strips leading and trailing
		// characters up to the space character.
		return (value.getText().toString().trim().length()>0) ? false : true;
	}
	
	/**
	 * Each factory returns a new TextPaint, so callers can change it without affecting others.
	 * With RIGHT alignment the x passed to drawText is the right edge of the text.
	 */
	public static  TextPaint drawSmallWhiteRightAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(FontCache.instance(context).Small.size);
        textPaint.setTypeface(FontCache.instance(context).Small.face);
        textPaint.setTextAlign(Align.RIGHT);      
        return textPaint;
    }
	
	/**
	 * With CENTER alignment the drawText x marks the middle of the text, which suits the fixed
	 * midpoints used in drawErrorMessage.
	 */
	public static  TextPaint drawSmallWhiteCenterAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(FontCache.instance(context).Small.size);
        textPaint.setTypeface(FontCache.instance(context).Small.face);
        textPaint.setTextAlign(Align.CENTER);      
        return textPaint;
    }
	
	public static  TextPaint drawSmallWhiteLeftAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(FontCache.instance(context).Small.size);
        textPaint.setTypeface(FontCache.instance(context).Small.face);
        textPaint.setTextAlign(Align.LEFT);      
        return textPaint;
    }
	
	/**
	 * Uses the Medium tier of FontCache for both size and face, so the two stay consistent when
	 * the cache changes.
	 */
	public static  TextPaint drawMediumBlackRightAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(context).Medium.size);
        textPaint.setTypeface(FontCache.instance(context).Medium.face);
        textPaint.setTextAlign(Align.RIGHT);      
        return textPaint;
    }
	
	public static  TextPaint drawMediumBlackLeftAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(context).Medium.size);
        textPaint.setTypeface(FontCache.instance(context).Medium.face);
        textPaint.setTextAlign(Align.LEFT);      
        return textPaint;
    }
	
	public static  TextPaint drawMediumWhiteLeftAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(FontCache.instance(context).Medium.size);
        textPaint.setTypeface(FontCache.instance(context).Medium.face);
        textPaint.setTextAlign(Align.LEFT);      
        return textPaint;
    }
	
	/**
	 * The only factory using the Large tier; size and face both come from
	 * FontCache.instance(context) at call time.
	 */
	public static  TextPaint drawLargeBlackCenterAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(context).Large.size);
        textPaint.setTypeface(FontCache.instance(context).Large.face);
        textPaint.setTextAlign(Align.CENTER);      
        return textPaint;
    }
	
	public static  TextPaint drawSmallBlackLeftAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(context).Small.size);
        textPaint.setTypeface(FontCache.instance(context).Small.face);
        textPaint.setTextAlign(Align.LEFT);      
        return textPaint;
    }
	
	public static  TextPaint drawSmallBlackRightAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(context).Small.size);
        textPaint.setTypeface(FontCache.instance(context).Small.face);
        textPaint.setTextAlign(Align.RIGHT);      
        return textPaint;
    }
	
	public static  TextPaint drawSmallBlackCenterAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(context).Small.size);
        textPaint.setTypeface(FontCache.instance(context).Small.face);
        textPaint.setTextAlign(Align.CENTER);      
        return textPaint;
    }
	
	public static  TextPaint drawMediumBlackCenterAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(context).Medium.size);
        textPaint.setTypeface(FontCache.instance(context).Medium.face);
        textPaint.setTextAlign(Align.CENTER);      
        return textPaint;
    }
	
	/**
	 * White text is only visible on a dark background; drawErrorMessage fills with white, so it
	 * needs one of the black paints.
	 */
	public static  TextPaint drawMediumWhiteCenterAlignText(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(FontCache.instance(context).Medium.size);
        textPaint.setTypeface(FontCache.instance(context).Medium.face);
        textPaint.setTextAlign(Align.CENTER);      
        return textPaint;
    }
}
