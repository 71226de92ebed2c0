/*
 * Fetches a two-day weather forecast over the network and renders it into int pixel buffers for a
 * widget slot. getWidgetPixels reads the slot's location and unit settings from
 * WatchPageAdapter.widgetSettings and then calls getWeather. When the location is empty,
 * getWeather resolves it to a city through the network location provider and Geocoder.
 * getWeatherRequestUrl turns the city into a woeid with getWoeid and builds the forecast query,
 * and the JSON reply is unpacked into a twelve-entry string array. That array is drawn onto one
 * 48x48 bitmap for shape 1, or two stacked 96x24 bitmaps for shape 2, and read back as ints.
 * tryGCD repeats the location and geocoder calls as a probe that only reports whether they throw.
 */
package com.dravolor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.dravolor.core.MWMApplication;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.FontCache;
import com.dravolor.utils.Utils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared as a single-constant enum, but every member is static, so callers use the type name and
 * never the constant.
 */
public enum WeatherWidget {
	WeatherWidget;
	private static final String tag = "WeatherWidget";

	/**
	 * Sent as the appid query parameter of every place lookup built by getWoeidUrlByAddress.
	 */
	private static final String Yahoo_WEATHER_APP_ID = "YOUR_YAHOO_APP_ID";

	private static final int ERROR_LOCATION_CITY = 1;
	private static final int ERROR_RESOLVE_CITY = 2;
	private static final int ERROR_NETWORK = 3;
	private static final int ERROR_RETRIEVE = 4;

	/**
	 * Returns null when no woeid is found, when the download gives no bytes, or when the channel
	 * has no location object (the last two also show a toast). Otherwise it returns twelve
	 * strings: 0 city, 1 current condition code, 2 current temperature, 3 to 6 today's code, text,
	 * low and high, 7 and 8 tomorrow's code and text, 9 an empty string, 10 and 11 tomorrow's low
	 * and high.
	 */
	public static String[] getWeather(String locationString, boolean isCelsius) {
		Log.i(tag, "getWeather()" + locationString + " isCelsius: " + isCelsius);

		// Each field starts as an empty string, so anything not reached before a JSONException
		// comes back as "" rather than null.
		String gotWeatherInfoForCity = "";
		String gotTodaysForecastCode = "";
		String gotCurrentTemp = "";
		String gotTodaysForecastCode2 = "";
		String gotTodaysForecastDesc = "";
		String gotTodaysLowTemp = "";
		String gotTodaysHighTemp = "";

		String gotTomorrowsForecastCode = "";
		String gotTomorrowsForecastDesc = "";
		String gotTomorrowsTemp = "";
		String gotTomorrowsLowTemp = "";
		String gotTomorrowsHighTemp = "";

		Log.i(tag, "2Trying to grab weather data...");
		try {
			Log.i(tag, "1");

			// Only the provider's cached fix is read and no new fix is requested, so
			// lastKnownLocation may be stale or null, and null skips the city lookup.
			String locationProvider = LocationManager.NETWORK_PROVIDER;

			Log.i(tag, "2a");

			LocationManager lm = (LocationManager) MWMApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
			Log.i(tag, "2b");

			// or use LocationManager.GPS_PROVIDER
			Location lastKnownLocation = lm.getLastKnownLocation(locationProvider);
			Log.i(tag, "2c");

			Log.i(tag, "3");

			Geocoder gcd = new Geocoder(MWMApplication.getContext(), Locale.getDefault());

			Log.i(tag, "3a");

			// No settings yet, lets get it from our location
			if (locationString.length() <= 0 && lastKnownLocation != null) {
				try {

					Log.i(tag, "4 lastKnownLocation" + lastKnownLocation.toString());
					Log.i(tag, "4 gcd" + gcd.toString());
					Log.i(tag, "4a1 " + lastKnownLocation.getLatitude());
					Log.i(tag, "4a2 " + lastKnownLocation.getLongitude());

					// Asks for at most one address; an IOException from the geocoder is caught by
					// the inner handler, which logs it and leaves locationString empty.
					List<Address> geoLocations = gcd.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);

					Log.i(tag, "4z");

					if (geoLocations.size() > 0) {
						// turn latlong into city
						Address address = geoLocations.get(0);
						// getLocality can return null, which the check after the try turns back
						// into an empty string.
						locationString = address.getLocality();
					}

				} catch (Exception e) {
					Log.i(tag, "StackTrace: ");
					e.printStackTrace();
				}
			}

		} catch (Exception e) {

		}

		// Any failure in the location block above, such as a SecurityException from
		// getLastKnownLocation, is swallowed by the outer catch, so the caller's locationString is
		// kept.
		Log.i(tag, "locationString1: " + locationString);
		if (locationString == null || locationString.length() <= 0) {
			locationString = "";
		}
		Log.i(tag, "locationString2: " + locationString);
		// Lets download the weather right now
		String requestUrl = getWeatherRequestUrl(isCelsius, locationString);
		// A null URL means getWoeid produced no place id, so no forecast request is made.
		if (requestUrl == null) {
			return null;
		}
		// A null byte array is treated as a lost connection: a toast is shown and null returned.
		byte[] jsonWeatherDataByte = Utils.getNetworkData( requestUrl );
		if (jsonWeatherDataByte == null) {
			Utils.showToast("Internet Connection Down?");
			return null;
		}

		try {
			// new String(byte[]) decodes with the platform default charset.
			String jsonWeatherData = new String(jsonWeatherDataByte);

			JSONObject jsonObject = new JSONObject(jsonWeatherData);
			// The reply nests as query.results.channel; getJSONObject throws on a missing key,
			// which lands in the JSONException handler below with the fields filled so far kept.
			JSONObject jsonQuery = jsonObject.getJSONObject("query");
			JSONObject jsonResult = jsonQuery.getJSONObject("results");
			JSONObject jsonChannel = jsonResult.getJSONObject("channel");


            // A channel without a location means the city was not found
            JSONObject jsonLocation = jsonChannel.optJSONObject("location");
            if (jsonLocation == null) {
                Utils.showToast(locationString + "'s weather not found");
                return null;
            }else{
                gotWeatherInfoForCity = jsonLocation.getString("city") ;
            }

			// condition holds the current reading, and forecast entry 0 is taken as today and
			// entry 1 as tomorrow; a reply with fewer than two entries throws and leaves
			// tomorrow's fields empty.
			JSONObject jsonItem = jsonChannel.getJSONObject("item");
			gotCurrentTemp = jsonItem.getJSONObject("condition").getString("temp");
			gotTodaysForecastCode = jsonItem.getJSONObject("condition").getString("code");

			JSONArray jsonItemForecast = jsonItem.getJSONArray("forecast");

			// Index 3 gets today's forecast code, which can differ from the current condition code
			// stored at index 1.
			gotTodaysForecastCode2 = jsonItemForecast.getJSONObject(0).getString("code");
			gotTodaysLowTemp = jsonItemForecast.getJSONObject(0).getString("low");
			gotTodaysHighTemp = jsonItemForecast.getJSONObject(0).getString("high");
			gotTodaysForecastDesc = jsonItemForecast.getJSONObject(0).getString("text");

			gotTomorrowsForecastCode = jsonItemForecast.getJSONObject(1).getString("code");
			gotTomorrowsForecastDesc = jsonItemForecast.getJSONObject(1).getString("text");
			gotTomorrowsLowTemp = jsonItemForecast.getJSONObject(1).getString("low");
			gotTomorrowsHighTemp = jsonItemForecast.getJSONObject(1).getString("high");
		} catch (JSONException e) {
			// Parse failures are only logged, and the partly filled array is still returned, so
			// callers may receive empty strings.
			Log.d(tag, "loadWeather()>>JSON convert Exception,server data style change?");
			e.printStackTrace();
		}

		Log.i(tag, "gotWeatherInfoForCity: " + gotWeatherInfoForCity + " temp: " + gotCurrentTemp);
		// This index order is the layout getWidgetPixels reads back.
		String[] string_data = new String[12];
		string_data[0] = gotWeatherInfoForCity;
		string_data[1] = gotTodaysForecastCode;
		string_data[2] = gotCurrentTemp;

		string_data[3] = gotTodaysForecastCode2;
		string_data[4] = gotTodaysForecastDesc;
		string_data[5] = gotTodaysLowTemp;
		string_data[6] = gotTodaysHighTemp;

		string_data[7] = gotTomorrowsForecastCode;
		string_data[8] = gotTomorrowsForecastDesc;
		string_data[9] = gotTomorrowsTemp;
		string_data[10] = gotTomorrowsLowTemp;
		string_data[11] = gotTomorrowsHighTemp;

		return string_data;
	}

	/**
	 * Builds the forecast query from the woeid of locationString, or returns null when getWoeid
	 * does, and so performs the place lookup over the network first. For example, woeid "123" with
	 * isCelsius true ends in "where%20woeid=123%20and%20u='c'&format=json".
	 */
	public static String getWeatherRequestUrl(boolean isCelsius, String locationString) {
		Log.i(tag, "getWeatherRequestURL(isCelsius, location)" + isCelsius + " , " + locationString);

		String weatherUrl = null;
		String woeid = getWoeid(locationString);

		if (woeid == null) {
			return null;
		}

		// u='c' asks for Celsius and u='f' for Fahrenheit; the two URLs are otherwise identical,
		// with spaces already written as %20.
		if (isCelsius == true) {
			weatherUrl = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid=" + woeid
					+ "%20and%20u='c'&format=json";
		} else {

			weatherUrl = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid=" + woeid
					+ "%20and%20u='f'&format=json";

		}

		return weatherUrl;
	}

	/**
	 * Returns the woeid of the first place in places.place. It returns null when the download
	 * gives no bytes or the JSON lacks those keys, and an empty string when the place has no woeid
	 * key, since optString defaults to "".
	 */
	public static String getWoeid(String locationString) {

		String woeidUrl = null;
		String woeid = null;

		if (locationString.length() <= 0) {
			locationString = "";
		}

		// Look up the place id for the location
		if (locationString.length() > 0) {
			woeidUrl = getWoeidUrlByAddress(locationString);
		}
		byte[] jsonWidDataByte = Utils.getNetworkData( woeidUrl );
		if (jsonWidDataByte == null) {
			return null;
		}

		try {
			String jsonWeatherData = new String(jsonWidDataByte);

			JSONObject jsonObject = new JSONObject(jsonWeatherData);
			JSONObject jsonWois = jsonObject.getJSONObject("places");
			JSONArray jsonPlaces = jsonWois.getJSONArray("place");
			// Only the first place is used when the name matches several.
			JSONObject jsonPlaceObject = jsonPlaces.getJSONObject(0);
			woeid = jsonPlaceObject.optString("woeid");
		} catch (JSONException e) {
			Log.d(tag, "getWoeid()>>JSON convert Exception,server data style change?");
		}

		return woeid;
	}

	// Builds the Yahoo place lookup URL for an address
	public static String getWoeidUrlByAddress(String mystring) {
		String theAppID = Yahoo_WEATHER_APP_ID;

		// The single-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into '+', so "New York" becomes "New+York" inside the q('...') selector.
		mystring = URLEncoder.encode(mystring);

		String url = "http://where.yahooapis.com/v1/places" + ".q('" + mystring + "')" + "?format=json&appid=" + theAppID;

		return url;
	}
	
	// Checks that the location service and geocoder can be used
	public static boolean tryGCD(int pageId, int position){
		String locationString;
		Log.i(tag, "tryGCD()");
		
		Context appContext = MWMApplication.getContext();

		// Slot settings are indexed [pageId][position][0] for the location; the literal text
		// "null" is treated as unset.
		locationString = WatchPageAdapter.widgetSettings[pageId][position][0];
		if (locationString == null || locationString.equals("null")) {
			locationString = "";
		}		
		
		Log.i(tag, "1 Trying to grab weather data...");
		try {
			
			
			String locationProvider = LocationManager.NETWORK_PROVIDER;
			
			
			LocationManager lm = (LocationManager) MWMApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
			
			// or use LocationManager.GPS_PROVIDER
			Location lastKnownLocation = lm.getLastKnownLocation(locationProvider);
			
			Geocoder gcd = new Geocoder(MWMApplication.getContext(), Locale.getDefault());
						
			// No settings yet, lets get it from our location
			if (locationString.length() <= 0 && lastKnownLocation != null) {
				
	
					// There is no inner try here, so unlike getWeather, a geocoder IOException
					// reaches the outer catch and yields false. The city found is stored only in a
					// local variable and not returned.
					List<Address> geoLocations = gcd.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
					
					if (geoLocations.size() > 0) {
						Address address = geoLocations.get(0);
						locationString = address.getLocality();
					}					
					
							
			}
			
		} catch (Exception e) {
			// Any exception, such as a SecurityException from getLastKnownLocation, makes this
			// return false, which WidgetDisplay shows as "Set Location".
			e.printStackTrace();
			Log.i(tag, "tryGCD() - return false");
			return false;
		}
		
		Log.i(tag, "tryGCD() - return true");
		return true;
	}

	/**
	 * Returns the pixel buffer for the slot: 2304 ints for shape 1, 4608 for shape 2, and null for
	 * any other shape. Throws IllegalArgumentException when getWeather returns null or its first
	 * entry is "error".
	 */
	public static int[] getWidgetPixels(int pageId, int position) {
		Log.i(tag, "getWidgetPixels");

		Context appContext = MWMApplication.getContext();

		int intWidgetShape = WatchPageAdapter.widgetShape[pageId][position];
		int widgetId = WatchPageAdapter.widgetIds[pageId][position];
		
		
		Boolean isCelsius = false;
		String locationString = null;
		
		locationString = WatchPageAdapter.widgetSettings[pageId][position][0];
		if (locationString == null || locationString.equals("null")) {
			locationString = "";
		}		
		
		
		// Index 1 of the slot settings holds the unit; Boolean.valueOf is true only for "true" in
		// any letter case, so other text means Fahrenheit.
		String isCelsiusString = WatchPageAdapter.widgetSettings[pageId][position][1];		
		if (isCelsiusString == null || isCelsiusString.equals("null")) {
			isCelsius = false;
		} else {
			isCelsius = Boolean.valueOf(isCelsiusString);
		}				

		
		//Now grab the weather
		String[] weatherData = getWeather(locationString, isCelsius);
		if (weatherData == null || weatherData[0].equals("error"))
		{
			throw new IllegalArgumentException("No internet");
		}

		// Update the data for the view
		String gotWeatherInfoForCity = weatherData[0];
		String gotTodaysForecastCode = weatherData[1];
		String gotCurrentTemp = weatherData[2];
		String gotTodaysForecastCode2 = weatherData[3];
		String gotTodaysForecastDesc = weatherData[4];
		String gotTodaysLowTemp = weatherData[5];
		String gotTodaysHighTemp = weatherData[6];
		
		String gotTomorrowsForecastCode = weatherData[7];
		String gotTomorrowsForecastDesc = weatherData[8];
		String gotTomorrowsTemp = weatherData[9];
		String gotTomorrowsLowTemp = weatherData[10];
		String gotTomorrowsHighTemp = weatherData[11];

		// check widget shape and allocate data space
		int[] widgetData = null;
				
		// Vertical offset of the location line
		int widgetLocationY = 41;
		
		switch (intWidgetShape) {
		case 1:
			// 2304 = 48 * 48, one int per pixel of the square tile that is read back below.
			widgetData = new int[2304];

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(FontCache.instance(appContext).Large.size);
            textPaint.setTypeface(FontCache.instance(appContext).Large.face);
		    textPaint.setTextAlign(Paint.Align.CENTER);

            TextPaint smallPaint = new TextPaint();
            smallPaint.setColor(Color.BLACK);
            smallPaint.setTextSize(FontCache.instance(appContext).Small.size);
            smallPaint.setTypeface(FontCache.instance(appContext).Small.face);

			Bitmap mutableBitmap = Bitmap.createBitmap(48,48, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(mutableBitmap);
			c.drawColor(Color.WHITE);

			
			// The icon is loaded by condition code as "<code>.bmp"; when no bitmap comes back, the
			// fixed 32.bmp is drawn instead.
			Bitmap weatherIconBitmap = Utils.getBitmap(appContext, gotTodaysForecastCode+".bmp");
			if (weatherIconBitmap == null) {
				weatherIconBitmap = Utils.getBitmap(appContext, "32.bmp");
			}
			c.drawBitmap(weatherIconBitmap, 2, 2, null);
			
			// With CENTER alignment, x is the midpoint of the text: the current temperature is
			// centred at x=34, to the right of the icon, and low/high, for example "12/19", is
			// centred at x=24 below it.
			DrawText.drawText(c, gotCurrentTemp, 34, 18, textPaint);
			
			DrawText.drawText(c, gotTodaysLowTemp + '/' + gotTodaysHighTemp, 24, 37, textPaint);

			// Print location
			c.save();		
			
			// The city name is ellipsized to 44 px and centred in a 48 px layout, so a long name
			// ends in an ellipsis.
			StaticLayout nextAppLayout = new StaticLayout(TextUtils.ellipsize(gotWeatherInfoForCity, smallPaint, 44, TextUtils.TruncateAt.END), smallPaint, 48,
					Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);						
							
			// draw the location
			c.translate(0, widgetLocationY);
			// After the translate to y=41, the clip keeps the layout inside rows 41 to 47 and
			// drops any further lines; save and restore undo both.
			c.clipRect(0, 0, 48, 8);
			nextAppLayout.draw(c);			
			
			c.restore();

			// With stride 48, pixel (x, y) lands at widgetData[y * 48 + x].
			mutableBitmap.getPixels(widgetData, 0, 48, 0, 0, 48, 48);		
			break;
		case 2:
			// Lets combine two images together to make one
			
			// process the today string
			
			widgetData = new int[4608];
			
        	TextPaint paint = new TextPaint();
        	paint.setColor(Color.BLACK);
        	paint.setTextSize(FontCache.instance(appContext).Small.size);
        	paint.setTypeface(FontCache.instance(appContext).Small.face);
			
			
			// Today and tomorrow are drawn on separate 96x24 bitmaps, and stacked they fill 96 *
			// 48 = 4608 ints.
			Bitmap mutableBitmap_wide = Bitmap.createBitmap(96,24, Bitmap.Config.RGB_565);
			
			Canvas c_wide = new Canvas(mutableBitmap_wide);
			
			c_wide.drawColor(Color.WHITE);
			
			
			Bitmap mutableBitmap_tomo = Bitmap.createBitmap(96,24, Bitmap.Config.RGB_565);
			
			Canvas c_tomo = new Canvas(mutableBitmap_tomo);
			
			c_tomo.drawColor(Color.WHITE);	
				
			

			//Start with Today
			Bitmap weatherIconBitmap_wide = Utils.getBitmap(appContext, gotTodaysForecastCode+".bmp");
			if (weatherIconBitmap_wide == null) {
				weatherIconBitmap_wide = Utils.getBitmap(appContext, "32.bmp");
			}
			// Today puts the icon at the left edge with text to its right; tomorrow mirrors this,
			// with text at x=2 and the icon at x=72.
			c_wide.drawBitmap(weatherIconBitmap_wide, 2, 0, null);
			
			// add the temperature
			DrawText.drawText(c_wide, "HIGH: "+gotTodaysHighTemp, 26, 9, paint);
			DrawText.drawText(c_wide, "LOW: "+gotTodaysLowTemp, 26, 16, paint);
			DrawText.drawText(c_wide, "TODAY", 26, 22, paint);

	
			//Add the description
			DrawText.drawEllipsisText(c_wide, gotTodaysForecastDesc, 66, 4, paint, 34, 2);	
			
			// 96 * 24 = 2304 ints per half.
			int todaysData[] = new int[2304];						
			
			mutableBitmap_wide.getPixels(todaysData, 0, 96, 0, 0, 96, 24);
			
			//Now add tomorrow
			// add the temperature
			DrawText.drawText(c_tomo, "HIGH: "+gotTomorrowsHighTemp, 2, 9, paint);
			DrawText.drawText(c_tomo, "LOW: "+gotTomorrowsLowTemp, 2, 15, paint);
			DrawText.drawText(c_tomo, "TOMORROW", 2, 21, paint);

			//Add the description
			DrawText.drawEllipsisText(c_tomo, gotTomorrowsForecastDesc, 42, 4, paint, 34, 2);		
						
			//Weather picture for tomorrow
			Bitmap weatherIconBitmap_tomo = Utils.getBitmap(appContext, gotTomorrowsForecastCode+".bmp");
			if (weatherIconBitmap_tomo == null) {
				weatherIconBitmap_tomo = Utils.getBitmap(appContext, "32.bmp");
			}
			// Tomorrow's icon is drawn after its text, at the right edge.
			c_tomo.drawBitmap(weatherIconBitmap_tomo, 72, 0, null);			
			
			
			int tomorrowData[] = new int[2304];
			mutableBitmap_tomo.getPixels(tomorrowData, 0, 96, 0, 0, 96, 24);
				
			//invert the bottom half of the image
		    Utils.inversePixel(tomorrowData);
		    
		    // Today's pixels fill indexes 0 to 2303 and tomorrow's fill 2304 to 4607, so today
		    // forms the top 24 rows and tomorrow the bottom 24 of a 96x48 image.
		    System.arraycopy(todaysData, 0, widgetData, 0, todaysData.length);
		    System.arraycopy(tomorrowData, 0, widgetData, todaysData.length, tomorrowData.length);
		    
		    // Only shape 2 passes through Utils.typeBtoTypeC; shape 1 returns the plain row-major
		    // buffer.
		    widgetData = Utils.typeBtoTypeC(widgetData);	    

			break;
		}

		// Shapes other than 1 and 2 leave widgetData null.
		return widgetData;
	}
}
