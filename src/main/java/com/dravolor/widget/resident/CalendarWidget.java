/*
 * Renders the calendar widget's bitmaps from the device calendar's event instances, one bitmap per
 * placed widget instance. updateAllInstances and updateInstance read each instance's layout code
 * and Settings, then send them to one of four builders. Each builder queries upcoming events
 * through query, wraps each row in an Event, and draws a fixed-size RGB_565 bitmap with fonts from
 * FontCache. The finished bitmap is stored back through InstantiatedWidgets. When the platform is
 * older than API 14, every builder draws a not-supported message instead of querying the calendar.
 */
package com.dravolor.widget.resident;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGV;

import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.core.MetaContract.Widgets;
import com.dravolor.mwm.R;
import com.dravolor.util.CalendarUtils;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarWidget extends BaseWidget {

	private static final String TAG = LogUtils.makeLogTag(CalendarWidget.class);
	
    /**
     * Lazily created shared instance; getInstance builds it with the first Context passed and then
     * returns that object for every later caller.
     */
    private static CalendarWidget sInstance;

    private boolean updateAll;

    private long instanceID;

    protected CalendarWidget(Context context) {
        super(context);
        // This id selects this widget's rows in updateAllInstances, and updateInstance passes the
        // same value (4) as text in its selection arguments, so the two must stay equal.
        mId = 4L;
        mSupportedLayouts = 15;
        mName = mContext.getString(R.string.calendar_widget_name);
        mDatasourceName = mContext.getString(R.string.widget_category_dravolor);
        mDescription = mContext.getString(R.string.calendar_widget_desc);
        // A fresh Settings has both flags false, so the default shows events for the next month
        // with all-day events included.
        mDefaultSettings = new Settings();
        mIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.widget_icon_calendar);
    }

    public static CalendarWidget getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarWidget(context);
        }
        return sInstance;
    }

    /**
     * One calendar instance row turned into the labels the builders draw; the formatting methods
     * read the Context given at construction.
     */
    private static class Event extends CalendarUtils.AbstractEventInfo {


        /**
         * The column order here must match the index constants below, because the cursor
         * constructor reads columns by position.
         */
        public static final String[] PROJECTION = new String[] {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY
        };

        public static final int EVENT_ID = 0;
        public static final int TITLE = 1;
        public static final int LOCATION = 2;
        public static final int BEGIN = 3;
        public static final int END = 4;
        public static final int ALL_DAY = 5;
        
        private Context mContext;

        public Event(Context context,long eventId, String title, String location, long begin,long end, boolean allDay) {
            this.eventId = eventId;
            this.title = title;
            this.location = location;
            this.beginTimeInMillis = begin;
            this.endTimeInMillis = end;
            this.isAllDay = allDay;
            
            mContext = context;
        }

        /**
         * Builds a placeholder that carries only a title, used for the not-supported message. The
         * Context stays null, so only the title may be read from it.
         */
        public Event(String title) {
            this.title = title;
        }

        public Event(Context context,Cursor cursor) {
            eventId = cursor.getLong(EVENT_ID);
            title = cursor.getString(TITLE);
            location = cursor.getString(LOCATION);
            beginTimeInMillis = cursor.getLong(BEGIN);
            endTimeInMillis = cursor.getLong(END);
            // The all-day column is stored as an integer; any non-zero value counts as all-day.
            isAllDay = cursor.getInt(ALL_DAY) != 0;
            
            mContext = context;
        }
        
        /**
         * All-day events show the fixed label "All Day" in place of a clock time.
         */
        public String getStartTime() {
        	if(isAllDay)
        		return "All Day";
        	else
        		return CalendarUtils.toTimeString(mContext, beginTimeInMillis);
        }

        public String getDayTime() {
	    	return CalendarUtils.toDateString(mContext, beginTimeInMillis);
	    }

        /**
         * Removes every a, p and m in either case from the formatted start time, so "9:30 PM"
         * becomes "9:30 " with a trailing space. This makes the time fit the narrow black box in
         * the 4q list. All-day events use "Day" instead.
         */
        public String getStartTimeBar() {
        	
        	String time = CalendarUtils.toTimeString(mContext, beginTimeInMillis);
        	time = time.replace("a", "");
        	time = time.replace("p", "");
        	time = time.replace("m", "");
        	
        	time = time.replace("A", "");
        	time = time.replace("P", "");
        	time = time.replace("M", "");
        	
        	if(isAllDay)
        		time = "Day";

        	return time;

        }

        /**
         * All-day events return an empty string, so build2qv draws nothing on the end-time line.
         */
        public String getEndTime() {
        	if(isAllDay)
        		return "";
        	else
        		return CalendarUtils.toTimeString(mContext, endTimeInMillis);
        }

        /**
         * Picks a short day label for the event start: "TODAY", "TMRW", a weekday abbreviation
         * within a week of today's midnight, or else a full date string. Both the weekday label
         * and the list grouping in build4q depend on this text.
         */
        public String shortDateTitle() {
	    	Calendar nextWeekCal = Calendar.getInstance();
	        nextWeekCal.setTime(new Date());
	        nextWeekCal.set(Calendar.HOUR_OF_DAY, 0);
	        nextWeekCal.set(Calendar.MINUTE, 0);
	        nextWeekCal.set(Calendar.SECOND, 0);
	        nextWeekCal.set(Calendar.MILLISECOND, 0);
	        // Midnight today plus one week, the upper bound for the weekday-name label.
	        nextWeekCal.add(Calendar.WEEK_OF_MONTH, 1);
	        
        	String dateStr;

	        // Shift all-day events into the local day without changing the stored start time
	        long begin = beginTimeInMillis;
	    	
	        if(isAllDay)
	        {
	        	Calendar allday = Calendar.getInstance();
	        	
	        	// Zone offset at the event start, in milliseconds, from UTC; for UTC-5 it is
	        	// -18000000.
	        	int offsetAllDay = allday.getTimeZone().getOffset(beginTimeInMillis);
	        	
	        	// Negating gives a positive value only for zones west of UTC. For UTC-5, an
	        	// all-day start at 00:00 UTC moves 5 h later to 05:00 UTC, which is local
	        	// midnight, so the event lands on the intended local day. Zones at or east of UTC
	        	// keep the stored time.
	        	offsetAllDay = offsetAllDay * -1;
	        	
	        	if(offsetAllDay>0)
	    		{
	    			allday.setTimeInMillis(beginTimeInMillis);
	    			begin = beginTimeInMillis + offsetAllDay;
	    		}
	    		
	    	}
	        
	    	// Anything before the start of tomorrow counts as today. The next branch covers the 24
	    	// hours after that point as "TMRW", and the one after covers anything before the
	    	// one-week bound.
	    	if(begin < CalendarUtils.getStartOfNextDay())
			{
				dateStr = "TODAY";
			}
			else if(begin >= CalendarUtils.getStartOfNextDay() && begin < (CalendarUtils.getStartOfNextDay() + 24*60*60*1000) )
			{
				dateStr = "TMRW";
			}
			else if(begin < nextWeekCal.getTimeInMillis() )
			{
				Date eventDate = new Date();
				eventDate.setTime(begin);
				Locale locale = Locale.getDefault();
				// The "EEE" pattern gives the short weekday name in the default locale.
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("EEE", locale);

		        dateStr = mSimpleDateFormat.format(eventDate);
			}
			else
			{
				// Events a week or more ahead fall back to the full date text from CalendarUtils.
				dateStr = CalendarUtils.toDateString(mContext, begin);
			}

			return dateStr;

		}

    }

    /**
     * Background and flag images loaded by name through Utils.getBitmap: one for the 1q layout,
     * one for 2qv, and a date flag drawn per day group in 4q.
     */
    private static final String sBackground1q = "calendar_a.bmp";
    private static final String sBackground2qv = "calendar_c.bmp";

    private static final String sBackgroundFlag4q = "full_calendar_flag.bmp";

    private static final String sCalendarTilte = "CALENDAR";

    /**
     * Shown in every layout when isCalendarAvailable is false.
     */
    private static final String sNotSupport = "REQ VERSION > 4.0";
    /** 
     * Note: this method doesn't check the version
     */
    private List<Event> query(long startTime, long endTime, boolean hideAllDayEvents) {
        ContentResolver cr = mContext.getContentResolver();

        // The Instances URI takes the window as two appended millisecond values (begin, then end),
        // so recurring events are expanded into single occurrences in that range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startTime);
        ContentUris.appendId(builder, endTime);

        String selection;
        String[] selectionArgs;
        if (hideAllDayEvents) {
            // BEGIN must be strictly later than startTime, so an event that has already started,
            // or starts at this exact millisecond, is left out. When hiding, rows must also have
            // ALL_DAY equal to 0.
            selection = CalendarContract.Instances.ALL_DAY + "=? AND " + CalendarContract.Instances.BEGIN + ">?";
            selectionArgs = new String[] {
                "0",
                String.valueOf(startTime)
            };
        } else {
            selection = CalendarContract.Instances.BEGIN + ">?";
            selectionArgs = new String[] {
                    String.valueOf(startTime)
                };
        }

        // Sorted by start day, then start minute, then title, so events with the same start are
        // ordered by name and element 0 is the earliest.
        Cursor cursor = cr.query(builder.build(),
                Event.PROJECTION,
                selection,
                selectionArgs,
                CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC, " + CalendarContract.Instances.TITLE + " ASC");

        List<Event> events = new ArrayList<Event>();
        // A null cursor leaves the empty list, so callers see "no events" rather than a failure.
        if (cursor != null) {
            events = new ArrayList<Event>(cursor.getCount());

            while (cursor.moveToNext()) {
                Event event = new Event(mContext,cursor);
                events.add(event);
            }

            cursor.close();
        }
        return events;
    }

    /**
     * Truncates to local midnight before adding a month, so the window ends at a day boundary.
     * Calendar clamps the day: from Jan 31 15:00 the result is Feb 28 (or 29) 00:00.
     */
    private long plusOneMonth(long startTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        c.add(Calendar.MONTH, 1);

        return c.getTimeInMillis();
    }

    /**
     * Draws the 48x48 single-cell layout: a date header, the start time, then up to about two
     * lines of title for the earliest upcoming event.
     */
    private Bitmap build1q(Settings settings, boolean supported) {
    	
    	LOGV(TAG, "build1q("+settings+")");
    	
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
        Event event;
        
        TextPaint mPaint = new TextPaint();

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(Utils.getBitmap(mContext, sBackground1q), 0, 0, null);

        if (supported) {
            long startTime = System.currentTimeMillis();
            long endTime;
            // In today mode the window ends at the start of tomorrow; otherwise it ends at local
            // midnight one month ahead.
            if (settings.showTodayEvents) {
                endTime = CalendarUtils.getStartOfNextDay();
            } else {
                endTime = plusOneMonth(startTime);
            }
            List<Event> events = query(startTime, endTime, settings.hideBirthdaysAndAllDayEvents);
            if (events.size() > 0) {
                event = events.get(0);
            	mPaint.setColor(Color.WHITE);
        		mPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                mPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                mPaint.setTextAlign(Align.CENTER);
                // Header is centred on x=24, the horizontal middle of the 48 px bitmap.
                canvas.drawText(event.shortDateTitle(), 24, 10, mPaint);
                
                mPaint.setColor(Color.BLACK);
                mPaint.setTextAlign(Align.LEFT);
                canvas.drawText(event.getStartTime(), 3, 24, mPaint);
        		
        		// use Small font for title 
            	if(event.title != null && !event.title.equals("")) {
                    mPaint.setTextSize(FontCache.instance(mContext).Small.size);
                    mPaint.setTypeface(FontCache.instance(mContext).Small.face);
                    // Ellipsizing to 84 px, about two 44 px lines, before the layout wraps it, so
                    // the clip below shows a title ending in an ellipsis rather than a cut word.
                    CharSequence title = TextUtils.ellipsize(event.title, mPaint, 84, TruncateAt.END);
            		
        		    StaticLayout titleLayout = new StaticLayout(title, mPaint, 44,
                            Alignment.ALIGN_NORMAL, 1f,0f, false);
    		    	// Moves the origin to just below the start-time line; the 44x22 clip keeps the
    		    	// wrapped title out of the bottom edge.
    		    	canvas.translate(3, 26);
    		    	canvas.clipRect(0,0, 44, 22);
    		    	titleLayout.draw(canvas);
            	}
            } else {
            	// Draw "Today" or "Calendar" header
            	mPaint.setColor(Color.WHITE);
        		mPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                mPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                mPaint.setTextAlign(Align.CENTER);
                if (settings.showTodayEvents) {
                    canvas.drawText("TODAY", 24, 10, mPaint);
                } else {
                    // Header text is kept short so it fits the 48 px width at the medium size.
                    canvas.drawText("CALEND", 24, 10, mPaint);
                }

            	// Draw no event text
            	mPaint.setColor(Color.BLACK);
        		mPaint.setTextSize(FontCache.instance(mContext).Small.size);
                mPaint.setTypeface(FontCache.instance(mContext).Small.face);
                // Alignment is still CENTER from the header setup, so this message is centred on
                // x=24.
                canvas.drawText("NO EVENT", 24, 29, mPaint);
                
            }
            canvas.save();
        } else {	// sdk_ver < 14
        	// Draw not-supported message
        	event = new Event(sNotSupport);
        	// Unsupported path: white "CALENDAR" header, then the message wrapped into a 40 px
        	// layout.
        	mPaint.setColor(Color.WHITE);
        	mPaint.setTextAlign(Align.LEFT);
    		mPaint.setTextSize(FontCache.instance(mContext).Small.size);
            mPaint.setTypeface(FontCache.instance(mContext).Small.face);
            
        	canvas.drawText(sCalendarTilte, 2, 10, mPaint);

        	mPaint.setColor(Color.BLACK);
            CharSequence title = TextUtils.ellipsize(event.title, mPaint, 120, TruncateAt.END);
            StaticLayout titleLayout = new StaticLayout(title, mPaint, 40,
            		Alignment.ALIGN_NORMAL, 1f,0f, false);
		    canvas.translate(3, 16);
		    canvas.clipRect(0,0, 44, 40);
		    titleLayout.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Draws the 96x48 wide layout: up to three upcoming events, each as a date-and-time line over
     * a title line.
     */
    private Bitmap build2qh(Settings settings, boolean supported) {

    	LOGV(TAG, "build2qh("+settings+")");

        Bitmap bitmap = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);
        Event event;
        
        Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
        
		TextPaint mPaint = new TextPaint();
        
        if (supported) {
            long startTime = System.currentTimeMillis();
            long endTime;
            if (settings.showTodayEvents) {
                endTime = CalendarUtils.getStartOfNextDay();
            } else {
                endTime = plusOneMonth(startTime);
            }
            List<Event> events = query(startTime, endTime, settings.hideBirthdaysAndAllDayEvents);
            if (events.size() > 0) {
            	for(int i=0; i < events.size(); i++)
            	{
            		if(events.get(i).beginTimeInMillis > startTime)
            		{
                		event = events.get(i);
                		break;
            		}
            	}
            }

            if (events.size() > 0) {
            	
                // Each event takes a 15 px band. Row i has its date baseline at i*15+9 and its
                // title baseline at i*15+15, so row 2 uses 39 and 45, the last band that fits in
                // 48 px.
                for (int i=0; i<Math.min(events.size(), 3); ++i) {
                    event = events.get(i);
                    
                    canvas.save();
                    mPaint.setColor(Color.BLACK);
                    mPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                    mPaint.setTypeface(FontCache.instance(mContext).Medium.face);
        			mPaint.setTextAlign(Align.RIGHT);
                    // Date label and start time are joined into one right-aligned string ending at
                    // x=95, such as "TMRW 9:30 AM".
                    String date = event.shortDateTitle() + " " + event.getStartTime(); 
                    canvas.drawText(date, 95, i*15 + 9, mPaint);
        		    canvas.restore();

        		    canvas.save();
        		    // use Small font for title 
                	if(event.title != null && !event.title.equals("")) {

                        mPaint.setColor(Color.BLACK);
                		mPaint.setTextSize(FontCache.instance(mContext).Small.size);
                        mPaint.setTypeface(FontCache.instance(mContext).Small.face);
                		mPaint.setTextAlign(Align.RIGHT);
                		
                        // Titles are cut to the full 96 px width on a single line, as no
                        // StaticLayout is used here.
                        CharSequence title = TextUtils.ellipsize(event.title, mPaint, 96,
                                TruncateAt.END);

            		    canvas.drawText(String.valueOf(title), 95, i*15 + 15, mPaint);
                        canvas.restore();
                	}
                }
            } else {
            	// Draw no event text
            	mPaint.setColor(Color.BLACK);
        		mPaint.setTextSize(FontCache.instance(mContext).Small.size);
                mPaint.setTypeface(FontCache.instance(mContext).Small.face);
                mPaint.setTextAlign(Align.LEFT);
                
                // Both branches draw a black 7 px strip across the top with white text; only the
                // wording differs by mode.
                if (settings.showTodayEvents) {
                	canvas.drawRect(0, 0, 96, 7, mPaint);
                	mPaint.setColor(Color.WHITE);
                	canvas.drawText("NO EVENT FOR TODAY", 2, 6, mPaint);
                } else {
                	canvas.drawRect(0, 0, 96, 7, mPaint);
                	mPaint.setColor(Color.WHITE);
                	canvas.drawText("NO EVENT IN CALENDAR", 2, 6, mPaint);
                }
            }

        } else {	// sdk_ver < 14
        	// Draw not-supported message
        	
    		mPaint = drawSmallBlackLeftAlignText(mContext);
    		
    		// title bar
        	canvas.drawRect(0, 0, 96, 7, mPaint);
        	// The paint is black when the strip is drawn; switching to white afterwards gives
        	// white text on the black strip.
        	mPaint.setColor(Color.WHITE);
        	canvas.drawText(sNotSupport, 2, 6, mPaint);
        	
        }

		canvas.save();
        Bitmap newBitmap;
        // The caller gets the converted bitmap from WidgetUtils, not the RGB_565 canvas bitmap
        // drawn above.
        newBitmap = WidgetUtils.typeBtoTypeC(bitmap);

        return newBitmap;
    }

    /**
     * Draws the 48x96 tall layout: a date header, start and end times, a wrapped title, and the
     * location in a black footer strip.
     */
    private Bitmap build2qv(Settings settings, boolean supported) {
    	
    	LOGV(TAG, "build2qv("+settings+")");
    	
        Bitmap bitmap = Bitmap.createBitmap(48, 96, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(Utils.getBitmap(mContext, sBackground2qv), 0, 0, null);

        Event event;
        
        TextPaint mPaint = new TextPaint();
        
        if (supported) {
            long startTime = System.currentTimeMillis();
            long endTime;
            if (settings.showTodayEvents) {
                endTime = CalendarUtils.getStartOfNextDay();
            } else {
                endTime = plusOneMonth(startTime);
            }
            List<Event> events = query(startTime, endTime, settings.hideBirthdaysAndAllDayEvents);
            if (events.size() > 0) {
            	
                event = events.get(0);
            	// Draw date header
            	mPaint.setColor(Color.WHITE);
        		mPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                mPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                mPaint.setTextAlign(Align.CENTER);
                canvas.drawText(event.shortDateTitle(), 24, 10, mPaint);
            	// Draw location area

            	mPaint.setColor(Color.BLACK);
            	// Black footer from y=82 to the bottom edge, where the location is later drawn in
            	// white.
            	canvas.drawRect(0, 82, 48, 96, mPaint);
            	
            	
            	mPaint.setColor(Color.BLACK);
                mPaint.setTextAlign(Align.LEFT);
                // The paint still has the medium font from the header, so both time lines use the
                // medium size; for all-day events the second line is empty.
                canvas.drawText(event.getStartTime(), 3, 23, mPaint);
                canvas.drawText(event.getEndTime(), 3, 31, mPaint);

                canvas.save();
                if(event.title != null && !event.title.equals("")) {
                    // use Small font for title 
                    mPaint.setTextSize(FontCache.instance(mContext).Small.size);
                    mPaint.setTypeface(FontCache.instance(mContext).Small.face);
                    // A 270 px budget is about six 45 px lines; the 44x70 clip below limits what
                    // actually shows between the times and the footer.
                    CharSequence title = TextUtils.ellipsize(event.title, mPaint, 270, TruncateAt.END);
             
                    StaticLayout titleLayout = new StaticLayout(title, mPaint, 45,
                    		Alignment.ALIGN_NORMAL, 1f,0f, false);
     		    	canvas.translate(3, 34);
    			    canvas.clipRect(0,0, 44, 70);
    			    titleLayout.draw(canvas);
    			    canvas.restore();
            	}
                // White text so the location reads on the black footer; the text size is whatever
                // the title branch left in the paint.
                mPaint.setColor(Color.WHITE);
                if(event.location != null && !event.location.equals("")) {
                    canvas.save();
                    CharSequence location = TextUtils.ellipsize(event.location, mPaint, 100,
                            TruncateAt.END);

                    // The location is centred in a 44 px layout and cut to 100 px, so about two
                    // lines, though the clip from y=83 leaves only 13 px inside the bitmap.
                    StaticLayout locationLayout = new StaticLayout(location, mPaint, 44,
                            Alignment.ALIGN_CENTER, 1f,0f, false);
                    canvas.translate(3, 83);
                    canvas.clipRect(0, 0, 44, 20);
                    locationLayout.draw(canvas);
                    canvas.restore();
                }

            } else {
            	// Draw "NO Event"
            	mPaint.setColor(Color.WHITE);
        		mPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                mPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                mPaint.setTextAlign(Align.CENTER);
                if (!settings.showTodayEvents) {
                    canvas.drawText("CALENDAR", 24, 10, mPaint);
                }

            	// Draw no event text
            	mPaint.setColor(Color.BLACK);
        		mPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                mPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                mPaint.setTextAlign(Align.LEFT);
            	// Placeholder content mirrors the event layout, with the footer strip and the "ALL
            	// DAY", "NO EVENT" and "NO LOCATION" texts in the slots for time, title and
            	// location.
            	canvas.drawRect(0, 81, 47, 95, mPaint);
        	    canvas.drawText("ALL DAY", 3, 24, mPaint);

        	    mPaint.setTextSize(FontCache.instance(mContext).Small.size);
                mPaint.setTypeface(FontCache.instance(mContext).Small.face);
                canvas.drawText("NO EVENT", 3, 40, mPaint);

                mPaint.setColor(Color.WHITE);
        	    mPaint.setTextAlign(Align.CENTER);
        	    canvas.drawText("NO", 24, 87, mPaint);
        	    canvas.drawText("LOCATION", 24, 94, mPaint);

        	    mPaint.setTextSize(FontCache.instance(mContext).Medium.size);
                mPaint.setTypeface(FontCache.instance(mContext).Medium.face);
                // The today header is drawn last, after the medium font is restored, while
                // "CALENDAR" was drawn earlier; only one of the two appears, depending on the
                // mode.
                if (settings.showTodayEvents) {
                    canvas.drawText("TODAY", 24, 10, mPaint);
                }
            }

        } else {	// sdk_ver < 14
        	// Draw not-supported message

        	event = new Event(sNotSupport);
        	// Unsupported path: white "CALENDAR" title, then the message wrapped in the same 45 px
        	// area the title uses.
        	mPaint = drawSmallWhiteLeftAlignText(mContext);
	    	
        	// "Calendar" title
	    	canvas.drawText(sCalendarTilte, 3, 10, mPaint);

	    	// title area

        	mPaint = drawSmallBlackLeftAlignText(mContext);
    		
	    	CharSequence title = TextUtils.ellipsize(event.title, mPaint, 270, TruncateAt.END);
	    	StaticLayout titleLayout = new StaticLayout(title, mPaint, 45,
	    			Alignment.ALIGN_NORMAL, 1f,0f, false);
		    canvas.translate(3, 14);
		    canvas.clipRect(0,0, 44, 70);
		    titleLayout.draw(canvas);
		    canvas.save();
        }

        return bitmap;
    }
    
    /**
     * Draws the 96x96 agenda list. Events are grouped under a flag and a date label each time the
     * shortDateTitle text changes. Each event row has the title on the left and the start time in
     * a black box on the right.
     */
    private Bitmap build4q(Settings settings, boolean supported) {
    	
        Event event;
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);

        // Holds the last date label drawn; "N/A" never matches a real label, so the first event
        // always opens a group.
        String oldDate = "N/A";
        
        // GUI space variables
        int lineheight = 12;
        int xoffset = 0;
        
        boolean showTodayEvents = settings.showTodayEvents;
        boolean hideAllDayEvents = settings.hideBirthdaysAndAllDayEvents;
            

        long startTime = System.currentTimeMillis();
        long endTime;
        if (showTodayEvents) {
            endTime = CalendarUtils.getStartOfNextDay();
        } else {
            endTime = plusOneMonth(startTime);
        }
        
		// get objects for canvas
		
		Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
		Canvas mCanvas = new Canvas(bitmap);

		mCanvas.drawColor(Color.WHITE);
		
		// lineheight is the running y baseline and starts at 14, leaving a top margin before the
		// first group.
		lineheight = lineheight + 2;
        
        if (supported) {
          	List<Event> events = query(startTime, endTime, hideAllDayEvents);


          	// No events: drawNoEvents starts from y=16.
          	if(events.size()<=0)  // No event  
          	{
          		lineheight = lineheight + 2;
          		
          		mCanvas = drawNoEvents(mCanvas, lineheight, mPaint,mContext);
          	}
          	else
          	{
          		int counter = 0;
          		
          		// for each event 
          		while(lineheight < 96 && events.size()>counter)
          		{
          			event = events.get(counter);
          			
          			// catch date
          			String d = event.shortDateTitle();
          			// New day group. Tracing the first event from 14: +2 gives 16, the flag is
          			// drawn at 16, +8 gives the date baseline 24, then +1 gives 25.
          			if(!oldDate.equals(d))
          			{
          				lineheight = lineheight + 2;
          				oldDate = d;
          				// draw Date title
          				//Check Boundary
          				if( (lineheight+6) > 96)
          					break;
          				// draw flag
  			    	    mCanvas.drawBitmap(Utils.getBitmap(mContext, sBackgroundFlag4q), 0, lineheight, null);
  			    	    lineheight = lineheight + 8;
  			    	    
  			    	    //draw Date
  			    	    TextPaint textPaint = drawMediumBlackRightAlignText(mContext);
  			    	    
  			    	    Utils.drawText(mCanvas, event.shortDateTitle(), 96, lineheight, textPaint);
  			    	  	lineheight++;
          			}
          			
  			    	// Black box for the start time, spanning x 72 to 96 and from one pixel above
  			    	// the current baseline to 7 below it; at 25 that is y 24 to 32.
  			    	mCanvas.drawRect(72 + xoffset, lineheight -1, 96 + xoffset, (lineheight+7), mPaint);
  			    	
  			    	// Adjust the layout of event information
  			    	int leftside = 1;
  			    	
  			    	// Row baseline; continuing the trace, 25 becomes 31 for the title and time.
  			    	// After the +2 below, the next row on the same day starts at 33, so each row
  			    	// takes 8 px and each new day adds 11 more.
  			    	lineheight = lineheight + 6;
  			    	
  			    	TextPaint textPaint = drawSmallBlackLeftAlignText(mContext);
  			    	
    		    	if(event.title != null && !event.title.equals("")) {  
    		    		// Only titles longer than 10 characters are ellipsized to 72 px, the space
    		    		// left of the time box; shorter ones are drawn unchanged.
    		    		if( (event.title).length() > 10 )
    		    		{
    		    			CharSequence ellipsizedTitle = TextUtils.ellipsize(event.title, textPaint, 72, TruncateAt.END);
    		    			Utils.drawText(mCanvas, ellipsizedTitle.toString(),leftside , lineheight, textPaint);
    		    		}
    		    		else
    		    		{
    		    			Utils.drawText(mCanvas, event.title, leftside, lineheight, textPaint);
    		    		}
    		    	}
    		    	
    			    // White, right-aligned at x=96 so the shortened time sits inside the black
    			    // box.
    			    textPaint = drawSmallWhiteRightAlignText(mContext);

    			    Utils.drawText(mCanvas, event.getStartTimeBar(), 96 + xoffset, lineheight, textPaint);

          			counter++;
          			lineheight = lineheight + 2;
          		}
          	}

        }
        else {	// sdk_ver < 14
        	// Draw not-supported message

        	lineheight = lineheight + 2;
        	
	    	//	draw flag

		    mCanvas.drawBitmap(Utils.getBitmap(mContext, sBackgroundFlag4q), 0, lineheight, null);
	    	
	    	// Unsupported path: flag at y=16, then the message at baseline 31 on the left.
	    	int leftside = 1;
	    	
	    	lineheight = lineheight + 15;
	    	
	    	TextPaint textPaint = drawSmallBlackLeftAlignText(mContext);
	    	
	    	Utils.drawText(mCanvas, sNotSupport, leftside , lineheight, textPaint);
		
        }
        
        mCanvas.save();
        Bitmap newBitmap;
        // Returns the converted form from WidgetUtils rather than the raw drawn bitmap.
        newBitmap = WidgetUtils.type2BtoTypeD(bitmap);

			return newBitmap;
    }

   /**
    * Rebuilds the bitmap of every placed instance of this widget; check is passed through
    * unchanged to updateBitmap.
    */
   @Override
   public void updateAllInstances(boolean check) {
       LOGD(TAG, "Updating " + getName() + " widgets...");

       Bitmap newBitmap;

       ContentResolver cr = mContext.getContentResolver();
       String[] projection = new String[] { "instance_id", "layout" };
       // Reads only the instance id (column 0) and layout code (column 1) of rows belonging to
       // mId.
       Cursor cursor = Widgets.queryInstantiated(cr, mId, projection);

       while (cursor.moveToNext()) {
           long instanceId = cursor.getLong(0);
           int layout = cursor.getInt(1);

           // The stored settings are cast to this class's Settings, so each instance's settings
           // must have been saved as that type.
           Settings settings = (Settings) InstantiatedWidgets.loadSettings(cr, instanceId);

           // Check OS version compatibility
           boolean supported = isCalendarAvailable();

           // Layout codes 0 to 3 map to the 1q, 2qh, 2qv and 4q builders. Any other code throws,
           // which ends the update of the remaining instances.
           switch (layout) {
           case 0:
               newBitmap = build1q(settings, supported);
               break;
           case 1:
               newBitmap = build2qh(settings, supported);
               break;
           case 2:
               newBitmap = build2qv(settings, supported);
               break;
           case 3:
               newBitmap = build4q(settings, supported);
               break;
           default:
               throw new IllegalArgumentException("Invalid layout code: " + layout);
           }
           InstantiatedWidgets.updateBitmap(cr, instanceId, newBitmap,check);
       }
       cursor.close();

   }
   
   
   /**
    * Draws the empty 4q view from the given baseline: the flag, a right-aligned "TODAY" label (in
    * both modes), a black box, and "NO EVENTS". From build4q's 16, the label sits at 24, the box
    * spans 24 to 32 and the text baseline is 31. lineheight is a local copy, so the caller's value
    * does not change.
    */
   private Canvas drawNoEvents(Canvas mCanvas,int lineheight,Paint mPaint,Context mContext)
   {
	    mCanvas.drawBitmap(Utils.getBitmap(mContext, sBackgroundFlag4q), 0, lineheight, null);
	    lineheight = lineheight + 8;
	    
	    TextPaint  mTextPaint = drawMediumBlackRightAlignText(mContext);
	    Utils.drawText(mCanvas, "TODAY", 96, lineheight, mTextPaint);
	    
	    lineheight++;
	    // draw square
	    mCanvas.drawRect(73, lineheight -1, 96, lineheight + 7, mPaint);
	    
	    mTextPaint = drawSmallBlackLeftAlignText(mContext);
	    
	    // Baseline is lineheight+6, which lines up with the 4q row baseline below a date label.
	    Utils.drawText(mCanvas,"NO EVENTS",1,(lineheight+1)+5,mTextPaint);
	    
	    return mCanvas;
  }
   
   /**
    * Each paint helper returns a new TextPaint with one font size, colour and alignment. Callers
    * can change the result without affecting paints made by other calls.
    */
   private TextPaint drawSmallWhiteRightAlignText(Context context)
   {
	   TextPaint mPaint = new TextPaint();
	   
	   mPaint.setColor(Color.WHITE);
	   mPaint.setTextSize(FontCache.instance(context).Small.size);
	   mPaint.setTypeface(FontCache.instance(context).Small.face);
	   mPaint.setTextAlign(Align.RIGHT);
	   
	   return mPaint;
	   
   }

   private TextPaint drawSmallWhiteLeftAlignText(Context context)
   {
	   TextPaint mPaint = new TextPaint();
	   
	   mPaint.setColor(Color.WHITE);
	   mPaint.setTextSize(FontCache.instance(context).Small.size);
	   mPaint.setTypeface(FontCache.instance(context).Small.face);
	   mPaint.setTextAlign(Align.LEFT);
	   
	   return mPaint;
	   
   }

   private TextPaint drawMediumBlackRightAlignText(Context context)
   {
	   TextPaint mPaint = new TextPaint();
	   
	   mPaint.setColor(Color.BLACK);
	   mPaint.setTextSize(FontCache.instance(context).Medium.size);
	   mPaint.setTypeface(FontCache.instance(context).Medium.face);
	   mPaint.setTextAlign(Align.RIGHT);
	   
	   return mPaint;   
   }
   
   private TextPaint drawMediumWhiteLeftAlignText(Context context)
   {
		TextPaint mPaint = new TextPaint();
	   
	   mPaint.setColor(Color.WHITE);
	   mPaint.setTextSize(FontCache.instance(context).Medium.size);
	   mPaint.setTypeface(FontCache.instance(context).Medium.face);
	   mPaint.setTextAlign(Align.LEFT);
	   
	   return mPaint;
   }

   private TextPaint drawSmallBlackLeftAlignText(Context context)
   {
		TextPaint mPaint = new TextPaint();
	   
	   mPaint.setColor(Color.BLACK);
	   mPaint.setTextSize(FontCache.instance(context).Small.size);
	   mPaint.setTypeface(FontCache.instance(context).Small.face);
	   mPaint.setTextAlign(Align.LEFT);
	   
	   return mPaint;
   }

    /**
     * Rebuilds the bitmap for one instance id. The same layout switch as updateAllInstances is
     * applied to entities read from the instance table, and updateBitmap is called with check set
     * to true.
     */
    @Override
    public void updateInstance(long instance) {
        ContentResolver cr = mContext.getContentResolver();

        Bitmap newBitmap;
        
        // Selection built by WidgetUtils from the instance id and the widget id as text; "4"
        // matches mId.
        String widgetSelection = WidgetUtils.widgetInstanceSelection(false);
        String[] widgetSelectionArguments = WidgetUtils.widgetInstanceSelectionArguments(
                instance, Integer.toString(4));

        Cursor cursor = InstantiatedWidgets.query(cr, null, widgetSelection,
                widgetSelectionArguments);

        // Entity rows give access to the instance's layout and serialized settings through
        // BaseWidgetInstance.
        EntityIterator iterator = InstantiatedWidgets.newEntityIterator(cursor);
        while (iterator.hasNext()) {

            Entity entity = iterator.next();
            BaseWidgetInstance wi = new BaseWidgetInstance(entity);

            String instanceID = Long.toString(wi.getId());
            int layout = wi.getLayout();
            Settings s = (Settings) wi.getSettings();

            // Check OS version compatibility
            boolean supported = isCalendarAvailable();

            switch(layout) {
            case 0:
                newBitmap = build1q(s, supported);
                break;
            case 1:
                newBitmap = build2qh(s, supported);
                break;
            case 2:
                newBitmap = build2qv(s, supported);
                break;
            case 3:
                newBitmap = build4q(s, supported);
                break;
            default:
                throw new IllegalArgumentException("Invalid layout code: " + layout);
            
            }

            // Here the id is passed as its decimal string, unlike updateAllInstances, which passes
            // the long.
            InstantiatedWidgets.updateBitmap(cr, instanceID, newBitmap,true);

        }
        
        cursor.close();
    
    }

    /**
     * The result depends only on the platform version, so both update methods get the same value
     * for every instance.
     */
    private static boolean isCalendarAvailable() {
        // CalendarContract is only supported by ICS
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Per-instance options. showTodayEvents limits the query window to the rest of today, and
     * hideBirthdaysAndAllDayEvents drops rows whose ALL_DAY column is set.
     */
    public static final class Settings implements Serializable {
    	
    	public boolean showTodayEvents;
        public boolean hideBirthdaysAndAllDayEvents;

        public Settings() {
            showTodayEvents = false;
            hideBirthdaysAndAllDayEvents = false;
        }

        public Settings(boolean showTodayEvents, boolean hideBirthdaysAndAllDayEvents) {
            this.showTodayEvents = showTodayEvents;
            this.hideBirthdaysAndAllDayEvents = hideBirthdaysAndAllDayEvents;
        }
        
    	/**
    	 * Used by the builders' verbose log lines to show which options an instance was rendered
    	 * with.
    	 */
    	@Override
    	public String toString() {
			return "showTodayEvents="+showTodayEvents+", hideBirthdaysAndAllDayEvents="+hideBirthdaysAndAllDayEvents;
    		
    	}
    }
}
