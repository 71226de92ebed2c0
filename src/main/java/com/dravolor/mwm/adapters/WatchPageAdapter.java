/*
 * Keeps the watch's widget layout for four pages of four cells each in parallel static arrays
 * indexed [page][cell], where cell 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
 * loadPreferences fills these arrays from the application's SharedPreferences, and savePreferences
 * writes them back under the same keys. resetWidgets clears every cell and saves at once.
 * activeFormTypes reads the shapes on a page to decide which shapes a cell may still take.
 * getWidgetList assigns each cell an id and returns the non-plus cells sorted by that id.
 */
package com.dravolor.mwm.adapters;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageButton;

import com.dravolor.core.MWMApplication;
import com.dravolor.utils.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;

public class WatchPageAdapter {
	public static final String tag = "WatchPageAdapter";
	/**
	 * Preference keys append the page and cell numbers as bare digits, so both counts must stay at
	 * ten or below for every key to stay unique.
	 */
	public static final int numPages = 4;
	public static final int numWidgetsPerPage = 4;
	public static final String ZONE_LEFT_TOP = "LeftTop";
	public static final String ZONE_LEFT_BOTTOM = "LeftBottom";
	public static final String ZONE_RIGHT_TOP = "RightTop";
	public static final String ZONE_RIGHT_BOTTOM = "RightBottom";
	
	/**
	 * activeFormTypes indexes its result by the first four codes, and getWidgetList drops any cell
	 * whose shape is FORM_PLUS.
	 */
	public static final int FORM_PLUS = 0;
	public static final int FORM_CELL = 1;
	public static final int FORM_ROW = 2;
	public static final int FORM_COLUMN = 3;
	public static final int FORM_FULL = 4;
	
	public static final boolean Inverse0 = false;
	public static final boolean Inverse1 = true;
	
	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_CLOCK = 1;
	public static final int TYPE_CALENDAR = 2;
	public static final int TYPE_WEATHER = 3;
	public static final int TYPE_STOCK = 4;
	public static final int TYPE_PHONE_BATTERY = 5;
	public static final int TYPE_GMAIL = 6;
	
	public static final Integer EvClock = 0;
	public static final Integer EvToday = 1;
	public static final Integer EvNext = 2;
	

	
	private static ImageButton imgtopLeftPage0;
	private static ImageButton imgtopRightPage0;
	private static ImageButton imgbottomLeftPage0;
	private static ImageButton imgbottomRightPage0;
	private static ImageButton imgtopLeftPage1;
	private static ImageButton imgtopRightPage1;
	private static ImageButton imgbottomLeftPage1;
	private static ImageButton imgbottomRightPage1;
	private static ImageButton imgtopLeftPage2;
	private static ImageButton imgtopRightPage2;
	private static ImageButton imgbottomLeftPage2;
	private static ImageButton imgbottomRightPage2;
	private static ImageButton imgtopLeftPage3;
	private static ImageButton imgtopRightPage3;
	private static ImageButton imgbottomLeftPage3;
	private static ImageButton imgbottomRightPage3;
	
	/**
	 * The initializer copies the field values while they are still null at class initialization,
	 * and later assignments to those fields do not reach this array, so buttons have to be stored
	 * into the array itself.
	 */
	public static ImageButton widgetButtons[][] = {{imgtopLeftPage0,imgtopRightPage0,imgbottomLeftPage0,imgbottomRightPage0}
												 ,{imgtopLeftPage1,imgtopRightPage1,imgbottomLeftPage1,imgbottomRightPage1}
												 ,{imgtopLeftPage2,imgtopRightPage2,imgbottomLeftPage2,imgbottomRightPage2}
												 ,{imgtopLeftPage3,imgtopRightPage3,imgbottomLeftPage3,imgbottomRightPage3}};
	
	/**
	 * Holds -1 until getWidgetList computes an id for every cell.
	 */
	public static int widgetIds[][] = {{-1,-1,-1,-1}
									   ,{-1,-1,-1,-1}
									   ,{-1,-1,-1,-1}
									   ,{-1,-1,-1,-1}};
	
	public static boolean widgetInverse[][] = {{false,false,false,false}
									   ,{false,false,false,false}
									   ,{false,false,false,false}
									   ,{false,false,false,false}};
	
	/**
	 * These defaults survive loadPreferences only when no value is stored for the cell.
	 */
	public static int widgetType[][] = {{TYPE_CLOCK,TYPE_WEATHER,TYPE_CALENDAR,TYPE_STOCK}
											,{TYPE_CLOCK,TYPE_EMPTY,TYPE_EMPTY,TYPE_EMPTY}
											,{TYPE_EMPTY,TYPE_EMPTY,TYPE_EMPTY,TYPE_EMPTY}
											,{TYPE_EMPTY,TYPE_EMPTY,TYPE_EMPTY,TYPE_EMPTY}};
	
	
	public static int widgetShape[][] = {{FORM_CELL,FORM_CELL,FORM_CELL,FORM_CELL}
											 ,{FORM_FULL,FORM_PLUS,FORM_PLUS,FORM_PLUS}
											 ,{FORM_PLUS,FORM_PLUS,FORM_PLUS,FORM_PLUS}
											 ,{FORM_PLUS,FORM_PLUS,FORM_PLUS,FORM_PLUS}};

	public static int widgetEvent[][] = {{EvClock,EvClock,EvClock,EvClock}
										,{EvClock,EvClock,EvClock,EvClock}
										,{EvClock,EvClock,EvClock,EvClock}
										,{EvClock,EvClock,EvClock,EvClock}};
	
	/**
	 * Ten slots per cell: savePreferences always writes ten entries and readStringArrayPrefs
	 * always returns a ten-slot array.
	 */
	public static String widgetSettings[][][] = {{new String[10],new String[10],new String[10],new String[10]}
												,{new String[10],new String[10],new String[10],new String[10]}
												,{new String[10],new String[10],new String[10],new String[10]}
												,{new String[10],new String[10],new String[10],new String[10]}};
	
	public static boolean watchHasDataForWidget[][] = {new boolean[numWidgetsPerPage]
													, new boolean[numWidgetsPerPage]
													, new boolean[numWidgetsPerPage]
													, new boolean[numWidgetsPerPage]};
	
	public static void loadPreferences() {
			Log.i(tag, "loadPreferences - start");
			SharedPreferences getPref = MWMApplication.sharedPreferences;
			// Keys join the name with the page and cell digits, for example page 1 and cell 2 give
			// "widgetType-12".
			for (int page_i = 0; page_i < numPages; page_i++) {
				for (int cell_i = 0; cell_i < numWidgetsPerPage; cell_i++) {
					// Inverse falls back to false, while type, shape and event fall back to the
					// value already in the array.
					widgetInverse[page_i][cell_i] = getPref.getBoolean("widgetInverse-" + page_i + cell_i, false);
					widgetType[page_i][cell_i] = getPref.getInt("widgetType-" + page_i + cell_i, widgetType[page_i][cell_i]);
					widgetShape[page_i][cell_i] = getPref.getInt("widgetShape-" + page_i + cell_i, widgetShape[page_i][cell_i]);
					widgetEvent[page_i][cell_i] = getPref.getInt("widgetEvent-" + page_i + cell_i, widgetEvent[page_i][cell_i]);
					// Settings are always replaced; entries saved as "null" come back as the
					// literal string "null", and slots with no token stay null.
					widgetSettings[page_i][cell_i] = readStringArrayPrefs("settings-widgetType-" + page_i + cell_i,getPref);
				}
			}
			Log.i(tag, "loadPreferences - fini");
		
	}
	
	
	public static void resetWidgets() {
		for (int page_i = 0; page_i < numPages; page_i++) {
			for (int cell_i = 0; cell_i < numWidgetsPerPage; cell_i++) {
				widgetInverse[page_i][cell_i] = false;
				// Zero is both TYPE_EMPTY and FORM_PLUS, so every cell becomes an empty
				// plus-shaped cell that getWidgetList will leave out.
				widgetType[page_i][cell_i] =0;
				widgetShape[page_i][cell_i]= 0;
				widgetEvent[page_i][cell_i]= WatchPageAdapter.EvClock;
				widgetSettings[page_i][cell_i]= new String[10];
			}
		}
		savePreferences();
	}
	
	public static void savePreferences() {
		Log.i(tag, "savePreferences - start");
		SharedPreferences getPref = MWMApplication.sharedPreferences;
	    SharedPreferences.Editor setPref = getPref.edit();
	    for (int page_i = 0; page_i < numPages; page_i++) {
			for (int cell_i = 0; cell_i < numWidgetsPerPage; cell_i++) {
				setPref.putBoolean("widgetInverse-" + page_i + cell_i, widgetInverse[page_i][cell_i]);
				setPref.putInt("widgetType-" + page_i + cell_i, widgetType[page_i][cell_i]);
				setPref.putInt("widgetShape-" + page_i + cell_i, widgetShape[page_i][cell_i]);
				setPref.putInt("widgetEvent-" + page_i + cell_i, widgetEvent[page_i][cell_i]);
				// Each slot is written with a trailing comma, and null or empty slots become
				// "null", because StringTokenizer skips empty tokens and later slots would
				// otherwise shift position; for example {"a", null, …} saves as
				// "a,null,null,null,null,null,null,null,null,null,".
				String stringToSave = "";
				for (String s: widgetSettings[page_i][cell_i])
				{
					if (s == null || s.equals("null") || s.equals("")) s="null";
					stringToSave += s+",";
				}
				setPref.putString("settings-widgetType-" + page_i + cell_i, stringToSave);
			}
		}
	    // One commit writes all sixteen cells together.
	    setPref.commit();
	    Log.i(tag, "savePreferences - fini");
	}

	/**
	 * @param posPage between 0,3
	 * @param posCell betwen 0,3
	 * @return availability flags of the form types for the given cell
	 */
	public static boolean[] activeFormTypes(int posPage, int posCell)
	{
		int left_top  	   = widgetShape[posPage][0];
		int right_top 	   = widgetShape[posPage][1];
		int left_bottom	   = widgetShape[posPage][2];
		int	right_bottom   = widgetShape[posPage][3];
		
		// The index is the shape code from FORM_PLUS (0) to FORM_COLUMN (3); FORM_FULL has no
		// slot.
		boolean Result[] = {true,true,true,true};//default to True
		
		// When every cell on the page is a plus, all four shapes stay available.
		if (left_top==0 && right_top==0 && left_bottom==0 && right_bottom==0)
		{
			//No Exception, for the moment every place is Free
		}
		else
		{
			// In this branch the test always holds, so the column shape is unavailable whenever
			// any cell is not a plus.
			if (!(left_top==0&&right_top==0&&left_bottom==0&&right_bottom==0)){ Result[3]= false; }
			// A full-shaped cell anywhere on the page blocks every shape; the checks below only
			// clear more flags and never set one back.
			if (left_top==4||right_top==4||left_bottom==4||right_bottom==4) //Full
			{
				for (int i = 0; i < Result.length; i++) { Result[i] = false; } //no place left as we have full form
			}
			
			// Each branch checks the cell's horizontal and vertical neighbours and the diagonal
			// cell; for example shapes {1,0,0,0} with posCell 1 clear index 3 in the branch above
			// and index 1 here because left_top is 1, which gives {true,false,true,false}.
			if (posCell==0) 
			{ 
				//position cell=0; widget on top left
				if (right_top==1||right_top==3||right_bottom==3) Result[1] = false;
				if (left_bottom==1||left_bottom==2||right_bottom==2) Result[2] = false;
			}
			
			else if (posCell==1) // position 1, right_top
			{ 			
				if (left_top==1||left_top==3||left_bottom==3)Result[1] = false;
				if (right_bottom==1||right_bottom==2||left_bottom==2)Result[2] = false;
			}
			else if (posCell==2) // position 2, left_bottom
			{
				if (right_bottom==1||right_bottom==3||right_top==3)Result[1] = false;
				if (left_top==1||left_top==2||right_top==2)Result[2] = false;
			}
			else if (posCell==3) // position 3, right_bottom
			{
				if (left_bottom==1||left_bottom==3||left_top==3)Result[1] = false;
				if (right_top==1||right_top==2||left_top==2)Result[2] = false;
			}
			else { Utils.showErrors("Error: Incorrect Widget"); }
		}
		return Result;
	}
	
	public static String[] readStringArrayPrefs(String prefName, SharedPreferences getPref) {
		String text = getPref.getString(prefName, "");
		// Tokens are read in saved order into fixed slots, so the positions match what
		// savePreferences wrote.
		StringTokenizer st = new StringTokenizer(text, ",");
		String[] simpText = new String[10];
		int c = 0;
		while (st.hasMoreTokens()) {
			// More than ten stored tokens would write past index 9 and throw
			// ArrayIndexOutOfBoundsException.
			simpText[c] = st.nextToken();
			c++;
		}
		return simpText;
	}	
	
	/**
	 * Get selected Widgets
	 * @return Array representing:
	 * Pos(Page,Cell),Shape,Inverse,Type,Ident
	 */
	public static String[][] getWidgetList()
	{
		String Widgets[][] = new String[numPages*numWidgetsPerPage][6];
		int intCont = 0;
		// ids of non-clock widgets are offset past the clock ids
		int contIdImgViewed = 17;
		for (int intPageId = 0; intPageId < numPages; intPageId++)
		{
			for (int intFormId = 0; intFormId < numWidgetsPerPage; intFormId++)
			{
				if (widgetType[intPageId][intFormId]==TYPE_CLOCK) 
				{
					// For example, a clock on page 1 in cell 2 gets 1*4+2 = 6, and a non-clock
					// widget in the same place gets 4+17+2 = 23.
					widgetIds[intPageId][intFormId] = (intPageId * numWidgetsPerPage) + intFormId;
				}
				else
				{
					widgetIds[intPageId][intFormId] = (intPageId * numWidgetsPerPage) + contIdImgViewed+ intFormId;
				}
				try
				{
					Widgets[intCont][0] = String.valueOf(intPageId);
					Widgets[intCont][1] = String.valueOf(intFormId);
					Widgets[intCont][2] = String.valueOf(widgetShape[intPageId][intFormId]);
					Widgets[intCont][3] = String.valueOf(widgetInverse[intPageId][intFormId]);
					Widgets[intCont][4] = String.valueOf(widgetType[intPageId][intFormId]);
					Widgets[intCont][5] = String.valueOf(widgetIds[intPageId][intFormId]);
				}
				catch(Exception ex)
				{
					Utils.showErrors("Error setting widget Value: >" + ex.getMessage());
				}
				intCont++;
			}
		}

		// Every cell gets a row here, and the filter that follows removes the plus-shaped ones.
		Widgets=mVecRemoveEmpty(Widgets);
		return Widgets;
	}
	
	private static String[][] mVecRemoveEmpty(String[][] Widgets)
	{
		String[][] Result;
		try 
		{
			//Get Number of active forms
			int intCont1=0;
			for(int z=0;z<Widgets.length;z++)
			{
				// Column 2 holds the shape as text, so "0" marks a plus-shaped cell that is
				// skipped in both passes.
				if(!Widgets[z][2].equals("0")) intCont1++;
			}
			//NewArray of exactly active Location
			Result=new String[intCont1][6];
			int cont=0;
			for(int z=0;z<Widgets.length;z++)
			{
				if(!Widgets[z][2].equals("0")) 
				{
					Result[cont][0] = Widgets[z][0];
					Result[cont][1] = Widgets[z][1];
					Result[cont][2] = Widgets[z][2];
					Result[cont][3] = Widgets[z][3];
					Result[cont][4] = Widgets[z][4];
					Result[cont][5] = Widgets[z][5];
					cont++;
				}
			}
			
			// Rows are ordered by numeric id, which puts every clock widget before the others and
			// keeps page and cell order within each group.
			Arrays.sort(Result, new Comparator<String[]>() 
			{
			    @Override
			    public int compare(final String[] entry1, final String[] entry2) 
			    {
			    	//5=Identifier
			    	Integer time1 = Integer.parseInt(entry1[5]);
			    	Integer time2 = Integer.parseInt(entry2[5]);
			        return time1.compareTo(time2);
			    }
			});
			
		} 
		catch (Exception ex) 
		{
			Log.i(tag, "vMecRemoveEmpty() EXCEPTION" + ex.getMessage());
			// Callers get null rather than a partial list if counting, copying or parsing an id
			// fails.
			Result = null;
		}
		return Result;
	}
}
