/*
 * Manages the four-cell widget grid shown on each watch page. It finds that page's image buttons,
 * text labels and separator strips by pageId and shows, hides, labels or re-anchors them using the
 * shape and type codes in WatchPageAdapter's [pageId][cellId] arrays. Cells are numbered 0
 * top-left, 1 top-right, 2 bottom-left and 3 bottom-right. Shape codes are 0 empty, 1 single cell,
 * 2 spanning a row, 3 spanning a column and 4 filling the page. A dialog from mDialogSettings
 * removes, inverts or configures a cell. Removing resets every cell the shape covers, saves
 * preferences, re-anchors the buttons, refreshes the page and its lines, and sends the widget list
 * through ProtocolHelper.
 */
package com.dravolor.mwm.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dravolor.core.MWMApplication;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.R;
import com.dravolor.mwm.SettingsActivity;
import com.dravolor.mwm.WatchActivity;
import com.dravolor.mwm.settings.CalendarWidgetSetActivity;
import com.dravolor.mwm.settings.StockWidgetSetActivity;
import com.dravolor.mwm.settings.WeatherWidgetSetActivity;
import com.dravolor.utils.Utils;

public class WidgetView {

	static String Watch_Fragment = "Watch_Fragment";
	static Context context;

	/**
	 * Builds wrap-content params that pin a button to the corner of its cell. The first switch
	 * picks the vertical edge (0 and 1 top, 2 and 3 bottom) and the second picks the horizontal
	 * edge (0 and 2 left, 1 and 3 right). For example, cellId 2 gets ALIGN_PARENT_BOTTOM plus
	 * ALIGN_PARENT_LEFT. A cellId outside 0 to 3 gets no rules, so RelativeLayout places the view
	 * at the parent's top-left by default.
	 */
	public static RelativeLayout.LayoutParams mSingle(int cellId) {
		RelativeLayout.LayoutParams Par = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		switch (cellId) {
		case 0:
		case 1:
			Par.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			break;
		case 2:
		case 3:
			Par.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			break;
		}
		switch (cellId) {
		case 0:
		case 2:
			Par.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			break;
		case 1:
		case 3:
			Par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;
		}
		return Par;
	}

	/**
	 * Keeps the top or bottom edge chosen by cellId but centres the view horizontally, so a
	 * row-spanning widget sits midway across its row. For example, cellId 1 becomes top-aligned
	 * and horizontally centred, the same result as cellId 0. Any other cellId keeps only the
	 * horizontal centring.
	 */
	public static RelativeLayout.LayoutParams mRowX(int cellId) {
		RelativeLayout.LayoutParams ParX = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		switch (cellId) {
		case 0:
		case 1:
			ParX.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			break;
		case 2:
		case 3:
			ParX.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			break;
		}
		ParX.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		return ParX;
	}

	/**
	 * Mirrors mRowX for columns. Left or right comes from cellId, and the view is centred
	 * vertically. For example, cellId 3 ends up on the right edge, halfway down, exactly like
	 * cellId 1.
	 */
	public static RelativeLayout.LayoutParams mColumnY(int cellId) {
		RelativeLayout.LayoutParams ParY = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		switch (cellId) {
		case 0:
		case 2:
			ParY.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			break;
		case 1:
		case 3:
			ParY.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;
		}
		ParY.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		return ParY;
	}

	public static RelativeLayout.LayoutParams mFullXY() {
		RelativeLayout.LayoutParams ParXY = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The value -1 is RelativeLayout.TRUE, so this matches the other builders. No cellId is
		// needed because a full-page widget is centred in the whole parent.
		ParXY.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		return ParXY;
	}

	public static void mVoidRow(ImageButton image) {
		// GONE, unlike INVISIBLE, also removes the button from layout, so neighbouring views can
		// take its space.
		image.setVisibility(View.GONE);
	}

	public static void mVoidColumn(ImageButton image) {
		image.setVisibility(View.GONE);
	}

	public static void restoreWidgetsForPage(Activity _activity, int pageId){
		
		ImageButton img0 = (ImageButton) _activity
				.findViewById(R.id.wp1_left_top);
		ImageButton img1 = (ImageButton) _activity
				.findViewById(R.id.wp1_right_top);
		ImageButton img2 = (ImageButton) _activity
				.findViewById(R.id.wp1_left_bottom);
		ImageButton img3 = (ImageButton) _activity
				.findViewById(R.id.wp1_right_bottom);
		
		
		// Lookups start from the wp1 views and are replaced only for pageId 1, 2 or 3. Any other
		// pageId, including 0, resolves to the first page's views.
		if (pageId == 1) {
			img0 = (ImageButton) _activity
					.findViewById(R.id.wp2_left_top);
			img1 = (ImageButton) _activity
					.findViewById(R.id.wp2_right_top);
			img2 = (ImageButton) _activity
					.findViewById(R.id.wp2_left_bottom);
			img3 = (ImageButton) _activity
					.findViewById(R.id.wp2_right_bottom);
		} else if (pageId == 2) {
			img0 = (ImageButton) _activity
					.findViewById(R.id.wp3_left_top);
			img1 = (ImageButton) _activity
					.findViewById(R.id.wp3_right_top);
			img2 = (ImageButton) _activity
					.findViewById(R.id.wp3_left_bottom);
			img3 = (ImageButton) _activity
					.findViewById(R.id.wp3_right_bottom);
		} else if (pageId == 3) {
			img0 = (ImageButton) _activity
					.findViewById(R.id.wp4_left_top);
			img1 = (ImageButton) _activity
					.findViewById(R.id.wp4_right_top);
			img2 = (ImageButton) _activity
					.findViewById(R.id.wp4_left_bottom);
			img3 = (ImageButton) _activity
					.findViewById(R.id.wp4_right_bottom);
		}
	}

	/*
	 * Clear All Texts First
	 */
	public static void clearWidgetViewText(Activity _activity, int pageId) {

		// Each page has nine labels. Labels 0 to 3 belong to single cells, 4 and 5 to the top and
		// bottom rows, 6 and 7 to the left and right columns, and 8 to a full-page widget, which
		// is how showAndHideWidgetViews picks them. Any pageId other than 1 to 3 falls back to the
		// wp1 set.
		TextView text0 = (TextView) _activity.findViewById(R.id.wp1_textView0);
		TextView text1 = (TextView) _activity.findViewById(R.id.wp1_textView1);
		TextView text2 = (TextView) _activity.findViewById(R.id.wp1_textView2);
		TextView text3 = (TextView) _activity.findViewById(R.id.wp1_textView3);
		TextView text4 = (TextView) _activity.findViewById(R.id.wp1_textView4);
		TextView text5 = (TextView) _activity.findViewById(R.id.wp1_textView5);
		TextView text6 = (TextView) _activity.findViewById(R.id.wp1_textView6);
		TextView text7 = (TextView) _activity.findViewById(R.id.wp1_textView7);
		TextView text8 = (TextView) _activity.findViewById(R.id.wp1_textView8);

		if (pageId == 1) {
			text0 = (TextView) _activity.findViewById(R.id.wp2_textView0);
			text1 = (TextView) _activity.findViewById(R.id.wp2_textView1);
			text2 = (TextView) _activity.findViewById(R.id.wp2_textView2);
			text3 = (TextView) _activity.findViewById(R.id.wp2_textView3);
			text4 = (TextView) _activity.findViewById(R.id.wp2_textView4);
			text5 = (TextView) _activity.findViewById(R.id.wp2_textView5);
			text6 = (TextView) _activity.findViewById(R.id.wp2_textView6);
			text7 = (TextView) _activity.findViewById(R.id.wp2_textView7);
			text8 = (TextView) _activity.findViewById(R.id.wp2_textView8);
		} else if (pageId == 2) {
			text0 = (TextView) _activity.findViewById(R.id.wp3_textView0);
			text1 = (TextView) _activity.findViewById(R.id.wp3_textView1);
			text2 = (TextView) _activity.findViewById(R.id.wp3_textView2);
			text3 = (TextView) _activity.findViewById(R.id.wp3_textView3);
			text4 = (TextView) _activity.findViewById(R.id.wp3_textView4);
			text5 = (TextView) _activity.findViewById(R.id.wp3_textView5);
			text6 = (TextView) _activity.findViewById(R.id.wp3_textView6);
			text7 = (TextView) _activity.findViewById(R.id.wp3_textView7);
			text8 = (TextView) _activity.findViewById(R.id.wp3_textView8);
		} else if (pageId == 3) {
			text0 = (TextView) _activity.findViewById(R.id.wp4_textView0);
			text1 = (TextView) _activity.findViewById(R.id.wp4_textView1);
			text2 = (TextView) _activity.findViewById(R.id.wp4_textView2);
			text3 = (TextView) _activity.findViewById(R.id.wp4_textView3);
			text4 = (TextView) _activity.findViewById(R.id.wp4_textView4);
			text5 = (TextView) _activity.findViewById(R.id.wp4_textView5);
			text6 = (TextView) _activity.findViewById(R.id.wp4_textView6);
			text7 = (TextView) _activity.findViewById(R.id.wp4_textView7);
			text8 = (TextView) _activity.findViewById(R.id.wp4_textView8);
		}
		

		// Every label is emptied and set to GONE so that no label from an earlier shape remains
		// visible. setTextView later makes visible only the labels the current shapes use, so this
		// method should run before showAndHideWidgetViews.
		text0.setText("");
		text0.setVisibility(View.GONE);
		text1.setText("");
		text1.setVisibility(View.GONE);
		text2.setText("");
		text2.setVisibility(View.GONE);
		text3.setText("");
		text3.setVisibility(View.GONE);
		text4.setText("");
		text4.setVisibility(View.GONE);
		text5.setText("");
		text5.setVisibility(View.GONE);
		text6.setText("");
		text6.setVisibility(View.GONE);
		text7.setText("");
		text7.setVisibility(View.GONE);
		text8.setText("");
		text8.setVisibility(View.GONE);
	}

	/*
	 * Paint WidgetView
	 */
	public static void showAndHideWidgetViews(Activity _activity, int pageId, int cellId) {

		// Both arrays are indexed [pageId][cellId], so a page or cell outside the arrays' bounds
		// throws ArrayIndexOutOfBoundsException before any view is touched.
		int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId];
		int widgetType = WatchPageAdapter.widgetType[pageId][cellId];

		// call all widget imagebuttons
		ImageButton img0 = (ImageButton) _activity
				.findViewById(R.id.wp1_left_top);
		ImageButton img1 = (ImageButton) _activity
				.findViewById(R.id.wp1_right_top);
		ImageButton img2 = (ImageButton) _activity
				.findViewById(R.id.wp1_left_bottom);
		ImageButton img3 = (ImageButton) _activity
				.findViewById(R.id.wp1_right_bottom);

		// call text views
		TextView text0 = (TextView) _activity.findViewById(R.id.wp1_textView0);
		TextView text1 = (TextView) _activity.findViewById(R.id.wp1_textView1);
		TextView text2 = (TextView) _activity.findViewById(R.id.wp1_textView2);
		TextView text3 = (TextView) _activity.findViewById(R.id.wp1_textView3);
		TextView text4 = (TextView) _activity.findViewById(R.id.wp1_textView4);
		TextView text5 = (TextView) _activity.findViewById(R.id.wp1_textView5);
		TextView text6 = (TextView) _activity.findViewById(R.id.wp1_textView6);
		TextView text7 = (TextView) _activity.findViewById(R.id.wp1_textView7);
		TextView text8 = (TextView) _activity.findViewById(R.id.wp1_textView8);

		// The same fallback as above applies: only pageId 1 to 3 switch to the wp2 to wp4 buttons
		// and labels. Any other value keeps the wp1 views.
		if (pageId == 1) {
			img0 = (ImageButton) _activity.findViewById(R.id.wp2_left_top);
			img1 = (ImageButton) _activity.findViewById(R.id.wp2_right_top);
			img2 = (ImageButton) _activity.findViewById(R.id.wp2_left_bottom);
			img3 = (ImageButton) _activity.findViewById(R.id.wp2_right_bottom);
			text0 = (TextView) _activity.findViewById(R.id.wp2_textView0);
			text1 = (TextView) _activity.findViewById(R.id.wp2_textView1);
			text2 = (TextView) _activity.findViewById(R.id.wp2_textView2);
			text3 = (TextView) _activity.findViewById(R.id.wp2_textView3);
			text4 = (TextView) _activity.findViewById(R.id.wp2_textView4);
			text5 = (TextView) _activity.findViewById(R.id.wp2_textView5);
			text6 = (TextView) _activity.findViewById(R.id.wp2_textView6);
			text7 = (TextView) _activity.findViewById(R.id.wp2_textView7);
			text8 = (TextView) _activity.findViewById(R.id.wp2_textView8);
		} else if (pageId == 2) {
			img0 = (ImageButton) _activity.findViewById(R.id.wp3_left_top);
			img1 = (ImageButton) _activity.findViewById(R.id.wp3_right_top);
			img2 = (ImageButton) _activity.findViewById(R.id.wp3_left_bottom);
			img3 = (ImageButton) _activity.findViewById(R.id.wp3_right_bottom);
			text0 = (TextView) _activity.findViewById(R.id.wp3_textView0);
			text1 = (TextView) _activity.findViewById(R.id.wp3_textView1);
			text2 = (TextView) _activity.findViewById(R.id.wp3_textView2);
			text3 = (TextView) _activity.findViewById(R.id.wp3_textView3);
			text4 = (TextView) _activity.findViewById(R.id.wp3_textView4);
			text5 = (TextView) _activity.findViewById(R.id.wp3_textView5);
			text6 = (TextView) _activity.findViewById(R.id.wp3_textView6);
			text7 = (TextView) _activity.findViewById(R.id.wp3_textView7);
			text8 = (TextView) _activity.findViewById(R.id.wp3_textView8);
		} else if (pageId == 3) {
			img0 = (ImageButton) _activity.findViewById(R.id.wp4_left_top);
			img1 = (ImageButton) _activity.findViewById(R.id.wp4_right_top);
			img2 = (ImageButton) _activity.findViewById(R.id.wp4_left_bottom);
			img3 = (ImageButton) _activity.findViewById(R.id.wp4_right_bottom);
			text0 = (TextView) _activity.findViewById(R.id.wp4_textView0);
			text1 = (TextView) _activity.findViewById(R.id.wp4_textView1);
			text2 = (TextView) _activity.findViewById(R.id.wp4_textView2);
			text3 = (TextView) _activity.findViewById(R.id.wp4_textView3);
			text4 = (TextView) _activity.findViewById(R.id.wp4_textView4);
			text5 = (TextView) _activity.findViewById(R.id.wp4_textView5);
			text6 = (TextView) _activity.findViewById(R.id.wp4_textView6);
			text7 = (TextView) _activity.findViewById(R.id.wp4_textView7);
			text8 = (TextView) _activity.findViewById(R.id.wp4_textView8);
		}

		// Only the target cell's button, and for spanning shapes its partner buttons, are changed.
		// For example, shape 2 at cellId 1 shows img1, hides img0 and labels the top-row text4.
		// Shape 0 hides the button but leaves the labels alone, so it relies on
		// clearWidgetViewText having hidden them. An unknown shape changes nothing.
		switch (widgetShape) {
		case 0: // No Widget Selected
			switch (cellId) {
			case 0:
				img0.setVisibility(ImageView.GONE);
				break;
			case 1:
				img1.setVisibility(ImageView.GONE);
				break;
			case 2:
				img2.setVisibility(ImageView.GONE);
				break;
			case 3:
				img3.setVisibility(ImageView.GONE);
				break;
			}
			break;// END No Widget Selected
		case 1: // Widget is in Single Row (1x1)
			switch (cellId) {
			case 0:
				img0.setVisibility(ImageView.VISIBLE);
				setTextView(text0, widgetType);
				break;
			case 1:
				img1.setVisibility(ImageView.VISIBLE);
				setTextView(text1, widgetType);
				break;
			case 2:
				img2.setVisibility(ImageView.VISIBLE);
				setTextView(text2, widgetType);
				break;
			case 3:
				img3.setVisibility(ImageView.VISIBLE);
				setTextView(text3, widgetType);
				break;
			}
			break;// END Widget is in Single Row (1x1)

		// For a row-spanning widget, cells 0 and 1 share label text4 and cells 2 and 3 share
		// text5. The other button in the pair is hidden so that only one button stands for the
		// wide widget.
		case 2: // Widget is in Doble Row (0x1)
			switch (cellId) {
			case 0:
				img0.setVisibility(ImageView.VISIBLE);
				img1.setVisibility(ImageView.GONE);
				setTextView(text4, widgetType);
				break;
			case 1:
				img0.setVisibility(ImageView.GONE);
				img1.setVisibility(ImageView.VISIBLE);
				setTextView(text4, widgetType);
				break;
			case 2:
				img2.setVisibility(ImageView.VISIBLE);
				img3.setVisibility(ImageView.GONE);
				setTextView(text5, widgetType);
				break;
			case 3:
				img2.setVisibility(ImageView.GONE);
				img3.setVisibility(ImageView.VISIBLE);
				setTextView(text5, widgetType);
				break;
			}
			break;// END Widget is in Doble Row (0x1)

		// For a column-spanning widget, cells 0 and 2 share text6 and cells 1 and 3 share text7.
		// The button in the other row of the same column is hidden.
		case 3: // Widget is in Doble Column (1x0)
			switch (cellId) {
			case 0:
				img0.setVisibility(ImageView.VISIBLE);
				img2.setVisibility(ImageView.GONE);
				setTextView(text6, widgetType);
				break;
			case 1:
				img1.setVisibility(ImageView.VISIBLE);
				img3.setVisibility(ImageView.GONE);
				setTextView(text7, widgetType);
				break;
			case 2:
				img0.setVisibility(ImageView.GONE);
				img2.setVisibility(ImageView.VISIBLE);
				setTextView(text6, widgetType);
				break;
			case 3:
				img1.setVisibility(ImageView.GONE);
				img3.setVisibility(ImageView.VISIBLE);
				setTextView(text7, widgetType);
				break;
			}
			break;// END Widget is in Doble Column (1x0)

		// A full-page widget keeps only the clicked cell's button visible and hides the other
		// three.
		case 4: // Widget is in View Full
			switch (cellId) {
			case 0:
				img0.setVisibility(ImageView.VISIBLE);
				img1.setVisibility(ImageView.GONE);
				img2.setVisibility(ImageView.GONE);
				img3.setVisibility(ImageView.GONE);
				break;
			case 1:
				img0.setVisibility(ImageView.GONE);
				img1.setVisibility(ImageView.VISIBLE);
				img2.setVisibility(ImageView.GONE);
				img3.setVisibility(ImageView.GONE);
				break;
			case 2:
				img0.setVisibility(ImageView.GONE);
				img1.setVisibility(ImageView.GONE);
				img2.setVisibility(ImageView.VISIBLE);
				img3.setVisibility(ImageView.GONE);
				break;
			case 3:
				img0.setVisibility(ImageView.GONE);
				img1.setVisibility(ImageView.GONE);
				img2.setVisibility(ImageView.GONE);
				img3.setVisibility(ImageView.VISIBLE);
				break;
			}
			// This runs after the inner switch whatever the cellId, so label text8 is shown even
			// if cellId is outside 0 to 3.
			setTextView(text8, widgetType);
			break;// END Widget is in View Full
		}
	}

	/*
	 * Put text on View
	 */
	public static void setTextView(TextView viewl, int widgetType) {
		// The label is made visible before the type is checked. Type 0 therefore shows an empty
		// but visible label, and an unlisted type keeps whatever text the label already had.
		viewl.setVisibility(View.VISIBLE);
		switch (widgetType) {
		case 0:
			viewl.setText("");
			break;
		case 1:
			viewl.setText("Clock");
			break;
		case 2:
			viewl.setText("Calendar");
			break;
		case 3:
			viewl.setText("Weather");
			break;
		case 4:
			viewl.setText("Stock");
			break;
		case 5:
			viewl.setText("Phone Battery");
			break;
		case 6:
			viewl.setText("Gmail");
			break;
		}
	}

	/*
	 * Update Separator Lines
	 */
	public static void layoutSeparatorLinesForPage(int pageId) {
		// Lines
		TableLayout p1vTop = (TableLayout) ((Activity) WatchActivity.context)
				.findViewById(R.id.line_p1vTop);
		TableLayout p1vLeft = (TableLayout) ((Activity) WatchActivity.context)
				.findViewById(R.id.line_p1vLeft);
		TableLayout p1vRight = (TableLayout) ((Activity) WatchActivity.context)
				.findViewById(R.id.line_p1vRight);
		TableLayout p1vBottom = (TableLayout) ((Activity) WatchActivity.context)
				.findViewById(R.id.line_p1vBottom);
		// The four separator strips are read from the Activity held in WatchActivity.context, not
		// from a parameter, so that context must be an Activity showing these layouts. The
		// variables keep their p1 names even when pointing at pages 2 to 4, and any pageId other
		// than 1 to 3 uses the p1 strips.
		if (pageId == 1) {
			p1vTop = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p2vTop);
			p1vLeft = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p2vLeft);
			p1vRight = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p2vRight);
			p1vBottom = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p2vBottom);
		} else if (pageId == 2) {
			p1vTop = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p3vTop);
			p1vLeft = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p3vLeft);
			p1vRight = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p3vRight);
			p1vBottom = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p3vBottom);
		} else if (pageId == 3) {
			p1vTop = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p4vTop);
			p1vLeft = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p4vLeft);
			p1vRight = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p4vRight);
			p1vBottom = (TableLayout) ((Activity) WatchActivity.context)
					.findViewById(R.id.line_p4vBottom);
		}

		// Android colour ints are ARGB. Both colours share the same RGB bits and differ only in
		// the alpha byte: 0x00 is fully transparent and 0xff is opaque. Hiding a strip through its
		// background alpha leaves it in the layout, so nothing shifts.
		int transparentLineColor= 0x00bdbdbd;
		// The setting sets the base colour of all four strips first. The loop below can only make
		// strips transparent, never opaque, so this order matters: running the loop first would
		// let the base colour re-show strips that a spanning widget covers.
		if (SettingsActivity.isShowSeparationLines()) {
			int separationLineColor = 0xffbdbdbd;
			p1vTop.setBackgroundColor(separationLineColor);
			p1vLeft.setBackgroundColor(separationLineColor);
			p1vRight.setBackgroundColor(separationLineColor);
			p1vBottom.setBackgroundColor(separationLineColor);
		}else {
			p1vTop.setBackgroundColor(transparentLineColor);
			p1vLeft.setBackgroundColor(transparentLineColor);
			p1vRight.setBackgroundColor(transparentLineColor);
			p1vBottom.setBackgroundColor(transparentLineColor);
		}

		// Hide the lines covered by wide, high or full widgets
		for (int cellId_i = 0; cellId_i <= 3; cellId_i++) {

			// Each cell's shape decides which strip it covers. Shape 2 clears the top strip for
			// cells 0 and 1 and the bottom strip for cells 2 and 3. Shape 3 clears the left strip
			// for cells 0 and 2 and the right strip for cells 1 and 3. Shape 4 clears all four
			// strips. Shapes 0 and 1 leave the strips alone. For example, widgetShape[page][0] ==
			// 3 makes p1vLeft transparent.
			int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId_i];	

			switch (cellId_i) {
			case 0:
				switch (widgetShape) {
				case 0: // No Widget Selected
					break;// END No Widget Selected
				case 1: // Widget is in Single Row (1x1)
					break;// END Widget is in Single Row (1x1)
				case 2: // Widget is in Doble Row (0x1)
					p1vTop.setBackgroundColor(transparentLineColor);
					break;// END Widget is in Doble Row (0x1)
				case 3: // Widget is in Doble Column (1x0)
					// The literal here equals transparentLineColor, so this case behaves like the
					// others.
					p1vLeft.setBackgroundColor(0x00bdbdbd);
					break;// END Widget is in Doble Column (1x0)
				case 4: // Widget is in View Full
					p1vTop.setBackgroundColor(transparentLineColor);
					p1vLeft.setBackgroundColor(transparentLineColor);
					p1vRight.setBackgroundColor(transparentLineColor);
					p1vBottom.setBackgroundColor(transparentLineColor);
					break;// END Widget is in View Full
				}
				break;
			case 1:
				switch (widgetShape) {
				case 0: // No Widget Selected
					break;// END No Widget Selected
				case 1: // Widget is in Single Row (1x1)
					break;// END Widget is in Single Row (1x1)
				case 2: // Widget is in Doble Row (0x1)
					p1vTop.setBackgroundColor(transparentLineColor);
					break;// END Widget is in Doble Row (0x1)
				case 3: // Widget is in Doble Column (1x0)
					p1vRight.setBackgroundColor(transparentLineColor);
					break;// END Widget is in Doble Column (1x0)
				case 4: // Widget is in View Full
					p1vTop.setBackgroundColor(transparentLineColor);
					p1vLeft.setBackgroundColor(transparentLineColor);
					p1vRight.setBackgroundColor(transparentLineColor);
					p1vBottom.setBackgroundColor(transparentLineColor);
					break;// END Widget is in View Full
				}
				break;
			case 2:
				switch (widgetShape) {
				case 0: // No Widget Selected
					break;// END No Widget Selected
				case 1: // Widget is in Single Row (1x1)
					break;// END Widget is in Single Row (1x1)
				case 2: // Widget is in Doble Row (0x1)
					p1vBottom.setBackgroundColor(transparentLineColor);
					break;// END Widget is in Doble Row (0x1)
				case 3: // Widget is in Doble Column (1x0)
					p1vLeft.setBackgroundColor(transparentLineColor);
					break;// END Widget is in Doble Column (1x0)
				case 4: // Widget is in View Full
					p1vTop.setBackgroundColor(transparentLineColor);
					p1vLeft.setBackgroundColor(transparentLineColor);
					p1vRight.setBackgroundColor(transparentLineColor);
					p1vBottom.setBackgroundColor(transparentLineColor);
					break;// END Widget is in View Full
				}
				break;
			case 3:
				switch (widgetShape) {
				case 0: // No Widget Selected
					break;// END No Widget Selected
				case 1: // Widget is in Single Row (1x1)
					break;// END Widget is in Single Row (1x1)
				case 2: // Widget is in Doble Row (0x1)
					p1vBottom.setBackgroundColor(transparentLineColor);
					break;// END Widget is in Doble Row (0x1)
				case 3: // Widget is in Doble Column (1x0)
					p1vRight.setBackgroundColor(transparentLineColor);
					break;// END Widget is in Doble Column (1x0)
				case 4: // Widget is in View Full
					p1vTop.setBackgroundColor(transparentLineColor);
					p1vLeft.setBackgroundColor(transparentLineColor);
					p1vRight.setBackgroundColor(transparentLineColor);
					p1vBottom.setBackgroundColor(transparentLineColor);
					break;// END Widget is in View Full
				}
				break;
			}

		}
	}

	// Build and return a Dialog
	public static String[] settings = { "Remove",
			"Inverse Widget Color", "Settings" };

	/**
	 * The dialog's items come from the settings array, and `which` is the index of the tapped
	 * item: 0 removes, 1 inverts and 2 opens settings. Reordering or inserting entries in that
	 * array changes which action each item triggers. The title is set to an empty string, and
	 * pageId and cellId are captured as finals for the listener.
	 */
	public static Dialog mDialogSettings(final Context context, final int pageId, final int cellId) {
		Log.i("WIDGET PICKER", "pageId: " + pageId + " cellId: " + cellId);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		builder.setItems(settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) { // select action
				case 0: // remove
					// Removal already refreshes the page and sends the widget list. The extra save
					// persists the arrays after the whole shape has been cleared.
					mVoidRemoveWidget(pageId, cellId);
					WatchPageAdapter.savePreferences();
					break;
				case 1: // inverse
					// The inverse flag is flipped in place, so choosing the item twice restores
					// the original value. The new state is saved before the widget list is sent
					// with a null argument.
					WatchPageAdapter.widgetInverse[pageId][cellId] = !WatchPageAdapter.widgetInverse[pageId][cellId];
					WatchPageAdapter.savePreferences();
					ProtocolHelper.sendWidgetList((String[][]) null);
					break;
				case 2: // settings
					// Types 1 and 5 only show a toast. Types 2, 3 and 4 open their settings
					// activity for this page and cell. Any other type, such as 0 or 6, does
					// nothing.
					switch (WatchPageAdapter.widgetType[pageId][cellId]) {
					case 1: // CLOCK WIDGET
						Utils.showToast("This Widget doesn't have any settings");
						break;
					case 2: // CALENDAR WIDGET
						WidgetView.mSettingsCalendar(context, pageId, cellId);
						break;
					case 3: // WEATHER WIDGET
						WidgetView.mSettingsWeather(context, pageId, cellId);
						break;
					case 4: // STOCK WIDGET
						WidgetView.mSettingsStock(context, pageId, cellId);
						break;
					case 5: // BATTERY WIDGET
						Utils.showToast("This Widget doesn't have any settings");
						break;
					}
					break;
				}
				// The dialog is cancelled after every choice, including the toast-only and no-op
				// cases.
				dialog.cancel();
			}
		});
		return builder.create();
	}

	// Settings calendar
	private static void mSettingsCalendar(Context context, int pageId, int cellId) {
		// The pageId and cellId extras tell the opened activity which cell to configure. The
		// context must be able to start an activity directly.
		Intent i = new Intent(context, CalendarWidgetSetActivity.class);
		i.putExtra("pageId", pageId);
		i.putExtra("cellId", cellId);
		context.startActivity(i);
	}

	// Settings Weather
	private static void mSettingsWeather(Context context, int pageId, int cellId) {
		Intent i = new Intent(context, WeatherWidgetSetActivity.class);
		i.putExtra("pageId", pageId);
		i.putExtra("cellId", cellId);
		context.startActivity(i);
	}

	// Settings Stock
	private static void mSettingsStock(Context context, int pageId, int cellId) {
		Intent i = new Intent(context, StockWidgetSetActivity.class);
		i.putExtra("pageId", pageId);
		i.putExtra("cellId", cellId);
		context.startActivity(i);
	}

	// Remove Widget
	public static void mVoidRemoveWidget(int pageId, int cellId) {
		// The model is cleared and the buttons re-anchored first; the page is then refreshed and
		// the widget list sent. The refresh and send happen even when mVoidRemoveWP stops early on
		// an invalid shape or cellId.
		mVoidRemoveWP(pageId, cellId);
		WatchActivity.mVoidOnResume(pageId);
		ProtocolHelper.sendWidgetList((String[][]) null);
	}

	// Simple Preferences
	public static void mVoidRemoveSimple(String strRemove, int formRemove) {
		// Writes one int under the given key to the application's shared preferences. commit()
		// writes synchronously, unlike apply(), and its boolean result is not checked here.
		SharedPreferences getPref = MWMApplication.sharedPreferences;

		SharedPreferences.Editor setPref = getPref.edit();
		setPref.putInt(strRemove, formRemove);
		setPref.commit();

	}

	// Layout Widgets
	private static void layoutWidgets(Integer pageId, Boolean topLeft,
			Boolean topRight, Boolean bottomLeft, Boolean bottomRight) {

		// The buttons come from WatchPageAdapter.widgetButtons rather than findViewById, so that
		// array must already hold this page's views.
		ImageButton imgTopLeft = WatchPageAdapter.widgetButtons[pageId][0];
		ImageButton imgTopRight = WatchPageAdapter.widgetButtons[pageId][1];
		ImageButton imgBottomLeft = WatchPageAdapter.widgetButtons[pageId][2];
		ImageButton imgBottomRight = WatchPageAdapter.widgetButtons[pageId][3];

		// get pixels
		final float scale = WatchActivity.context.getResources().getDisplayMetrics().density;
		int pixelsSmall = (int) (10 * scale + 0.5f);

		// Each true flag makes its button visible and pins it back to its own corner, which undoes
		// any row, column or full-page centring. A false flag leaves that button as it is. The
		// flags are Boolean objects unboxed here, so a null flag would throw NullPointerException.
		if (topLeft) {
			imgTopLeft.setVisibility(ImageButton.VISIBLE);
			imgTopLeft.setLayoutParams(baseLayoutParameters(0));
		}
		if (topRight) {
			imgTopRight.setVisibility(ImageButton.VISIBLE);
			imgTopRight.setLayoutParams(baseLayoutParameters(1));
		}
		if (bottomLeft) {
			imgBottomLeft.setVisibility(ImageButton.VISIBLE);
			imgBottomLeft.setLayoutParams(baseLayoutParameters(2));
		}
		if (bottomRight) {
			imgBottomRight.setVisibility(ImageButton.VISIBLE);
			imgBottomRight.setLayoutParams(baseLayoutParameters(3));
		}

	}

	private static RelativeLayout.LayoutParams baseLayoutParameters(Integer cellId) {
		// Create base parameters
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The one-argument addRule sets the rule to TRUE, so cells 0 to 3 get the same corner pins
		// as mSingle. Any other cellId returns params with no rules. A null Integer throws
		// NullPointerException when the switch unboxes it.
		switch (cellId) {
		case 0: // Top Left = 0
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 1: // Top Right = 1
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case 2: // Bottom Left = 2
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 3: // Bottom Right = 3
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}

		return layoutParams;

	}

	private static void clearSettings(int pageId, int cellId) {
		// Each slot is set to null in place, so every holder of this array object sees it emptied.
		// Only the clicked cell's array is cleared, not those of the other cells a spanning shape
		// covered. A zero-length array leaves the loop with nothing to do.
		String[] widgetSettingsArray = WatchPageAdapter.widgetSettings[pageId][cellId];
		for (int i = 0; i <= widgetSettingsArray.length - 1; i++) {
			widgetSettingsArray[i] = null;
		}
	}

	private static void mVoidRemoveWP(int pageId, int cellId) {
		// SET INITIAL VALUE
		int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId];
		// The shape is read before any reset because mVoidRemoveWPCell sets it to 0. The settings
		// and the data flag are cleared only for the clicked cell and before the shape is
		// validated, so an invalid shape still loses them.
		clearSettings(pageId, cellId);
		Log.i("mVoidRemoveWP", "pageId: " + pageId + " cellId: " + cellId
				+ " widgetShape: " + widgetShape);
		WatchPageAdapter.watchHasDataForWidget[pageId][cellId] = false;
		// Remove widget
		switch (cellId) {
		// Which cells are reset depends on both the clicked cell and its shape. For example,
		// cellId 3 with shape 2 resets cells 2 and 3 and re-anchors the two bottom buttons, and
		// shape 4 resets all four cells from any cellId. An unlisted shape, including 0, or a
		// cellId outside 0 to 3 shows an error and returns before the refresh below.
		case 0: // if cellIdText0 selected
			switch (widgetShape) { // select widgetShape
			case 1: // 1x1 | 1x/-1 - one widget
				mVoidRemoveWPCell(pageId, 0);
				layoutWidgets(pageId, true, false, false, false);
				break;
			case 2: // 0x1 | 0x/-1 - one wide - two remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 1);
				layoutWidgets(pageId, true, true, false, false);
				break;
			case 3: // 1x0 | 1x/0 - one high - two remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 2);
				layoutWidgets(pageId, true, false, true, false);
				break;
			case 4: // 0x0 | 0x/0 - wide - high - four remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 1);
				mVoidRemoveWPCell(pageId, 2);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, true, true, true, true);
				break;
			default:
				Utils.showErrors("Error: Invalid Widget Shape");
				return;
			}// END SWITCH widgetShape
			break;
		case 1: // cellIdText1
			switch (widgetShape) { // select widgetShape
			case 1: // 1x1 - one widget
				mVoidRemoveWPCell(pageId, 1);
				layoutWidgets(pageId, false, true, false, false);
				break;
			case 2: // 0x1 - one wide - two remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 1);
				layoutWidgets(pageId, true, true, false, false);
				break;
			case 3: // 1x0 - one high - two remove
				mVoidRemoveWPCell(pageId, 1);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, false, true, false, true);
				break;
			case 4: // 0x0 - wide - high - four remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 1);
				mVoidRemoveWPCell(pageId, 2);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, true, true, true, true);
				break;
			default:
				Utils.showErrors("Error: Invalid Widget Shape");
				return;
			}// END SWITCH widgetShape
			break;
		case 2: // cellIdText2
			switch (widgetShape) { // select widgetShape
			case 1: // 1x1 - one widget
				mVoidRemoveWPCell(pageId, 2);
				layoutWidgets(pageId, false, false, true, false);
				break;
			case 2: // 0x1 - one wide - two remove
				mVoidRemoveWPCell(pageId, 2);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, false, false, true, true);
				break;
			case 3: // 1x0 - one high - two remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 2);
				layoutWidgets(pageId, true, false, true, false);
				break;
			case 4: // 0x0 - wide - high - four remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 1);
				mVoidRemoveWPCell(pageId, 2);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, true, true, true, true);
				break;
			default:
				Utils.showErrors("Error: Invalid Widget Shape");
				return;
			}// END SWITCH widgetShape
			break;
		case 3: // cellIdText3
			switch (widgetShape) { // select widgetShape
			case 1: // 1x1 - one widget
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, false, false, false, true);
				break;
			case 2: // 0x1 - one wide - two remove
				mVoidRemoveWPCell(pageId, 2);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, false, false, true, true);
				break;
			case 3: // 1x0 - one high - two remove
				mVoidRemoveWPCell(pageId, 1);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, false, true, false, true);
				break;
			case 4: // 0x0 - wide - high - four remove
				mVoidRemoveWPCell(pageId, 0);
				mVoidRemoveWPCell(pageId, 1);
				mVoidRemoveWPCell(pageId, 2);
				mVoidRemoveWPCell(pageId, 3);
				layoutWidgets(pageId, true, true, true, true);
				break;
			default:
				Utils.showErrors("Error: Invalid Widget Shape");
				return;
			}// END SWITCH widgetShape
			break;
		default:
			Utils.showErrors("Error: Incorrect cellId");
			return;
		}// END SWITCH cellId // end REMOVE WIDGET
		// The page is refreshed before the lines because the separator logic reads widgetShape,
		// which is now 0 for every reset cell. This lets the lines those cells covered take the
		// base colour again.
		WatchActivity.mVoidOnResume(pageId);
		layoutSeparatorLinesForPage(pageId);
	}

	/**
	 * Resets one cell's shape, type, inverse flag and event to the defaults used for an empty
	 * cell, with WatchPageAdapter.EvClock as the event. Preferences are saved on every call, so
	 * removing a full-page widget saves four times, and the dialog's remove path saves once more.
	 */
	private static void mVoidRemoveWPCell(int pageId, int cellId) {
		Log.i("mVoidRemoveWPCell: ", "pageId: " + pageId + " cellId: " + cellId);
		// reset widget type
		WatchPageAdapter.widgetShape[pageId][cellId] = 0;
		WatchPageAdapter.widgetType[pageId][cellId] = 0;

		// reset invert setting
		WatchPageAdapter.widgetInverse[pageId][cellId] = false;

		// reset widget events
		WatchPageAdapter.widgetEvent[pageId][cellId] = WatchPageAdapter.EvClock;

		// save changes
		WatchPageAdapter.savePreferences();
	}

}
