/*
 * Lays out a square watch page as a 2x2 grid of quarter cells and fills it with tiles. There is
 * one tile per placed widget, plus one placeholder tile for each cell no widget covers. setContent
 * rebuilds all children from a widget list. Each tile's layout code (quarter, half or full) and
 * position code decide which cells it spans, both when testing coverage and when placing it.
 * onMeasure fixes the side length from the width spec, and taps become local broadcasts or an
 * options dialog that edits stored widget records through MetaContract.
 */
package com.dravolor.mwm.view;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGV;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.Utils;
import com.dravolor.widget.AbstractWidgetInstance;
import com.dravolor.widget.Widget;

import java.util.ArrayList;
import java.util.List;

public class WatchPageView extends ViewGroup {
	public static final String TAG = makeLogTag(WatchPageView.class);
	
	private final Context mContext;
	/**
	 * Page index sent with placeholder taps; the two-argument constructor leaves it at -1 until
	 * setPageNumber is called.
	 */
	private int mPage;
	/**
	 * Side lengths used by arrangeWidget; both stay 700 until the first onMeasure replaces them
	 * with the measured width.
	 */
	private int mWidth = 700;
	private int mHeight = 700;
	/**
	 * Widgets currently shown; setContent swaps in the caller's list, and the coverage check reads
	 * it.
	 */
	private List<AbstractWidgetInstance> mWidgets = new ArrayList<AbstractWidgetInstance>();
	
	public WatchPageView(Context context, AttributeSet attrs, int pageNumber) {
		super(context, attrs);
		LOGD(TAG, "WatchPageView()");
		mContext = context;
		setPageNumber(pageNumber);
	}
	
	public void setPageNumber(int number) {mPage = number;}
	public int getPageNumber(int number) {return mPage;}
	 
	public WatchPageView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	// Layouts: 0 = one quarter, 1 = horizontal half, 2 = vertical half, 3 = full page.
	// Positions: 0 = top left, 1 = top right, 2 = bottom left, 3 = bottom right.
	private boolean isWidgetExists(int position) {
		// Scans for any widget whose area covers the given cell and stops at the first match.
		// Example: a layout 1 widget at position 3 is a bottom half, so it covers positions 2 and
		// 3 but not 0 or 1.
		boolean result = false;
		for(Widget.Instance widget : mWidgets) {
			int widgetPosition = widget.getPosition();
			switch (widget.getLayout()) {
			case 0:
				if (widgetPosition == position) {
					result = true;
				}
				break;
			case 1:
				if (isPositionTop(widgetPosition) == isPositionTop(position)) {
					result = true;
				}
				break;
			case 2:
				if (isPositionLeftSide(widgetPosition) == isPositionLeftSide(position)) {
					result = true;
				}
				break;
			case 3:
				result = true;
				break;
			}
			
			if (result) break;
		}
		return result;
	}
	
	private static boolean isPositionTop( int position ) {
		switch(position) {
		case 0:
		case 1:
			return true;
		case 2:
		case 3:
			return false;
		default:
			// Position codes outside 0 to 3 throw, and the exception reaches any caller that
			// checks or places a half-page widget.
			throw new IllegalArgumentException("Invalid position code: " + position);
		}
	}
	
	private static boolean isPositionLeftSide( int position ) {
		switch(position) {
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
	 * One tile of the page: a background chosen by layout code, a centred icon, and for real
	 * widgets a name label above and a data source label below. A tile with no widget instance is
	 * a placeholder showing a plus sign.
	 */
	public class WidgetView extends RelativeLayout {
		private ImageView mIcon;
		private TextView mLabel;
		private boolean mIsHighlighted = false;
		private AbstractWidgetInstance mWidgetInstance;
		private int mPosition;
		private int mLayout;
		private TextView mDatasourceLabel;
		
		public WidgetView(Context context, AbstractWidgetInstance widgetInstance) {
			super(context);
			if (widgetInstance != null) {
				putWidgetInstance(widgetInstance);
			}
			// Background and children are built once, from the fields set above. For the
			// placeholder constructor this runs before its position is assigned, while mLayout is
			// still 0, so it gets the quarter background.
			setBackground();
			setIconAndLabel();			
		}
		
		private void putWidgetInstance(AbstractWidgetInstance widgetInstance) {
			mWidgetInstance = widgetInstance;
			mPosition = mWidgetInstance.getPosition();
			mLayout = mWidgetInstance.getLayout();
		}
		
		private void setBackground() {
			switch (mLayout) {			
			case 0:
				setBackgroundResource( R.drawable.widget_bg_1q );
				break;
			case 1:
				setBackgroundResource( R.drawable.widget_bg_2qh );
				break;
			case 2:
				setBackgroundResource( R.drawable.widget_bg_2qv );
				break;
			case 3:
				setBackgroundResource( R.drawable.widget_bg_4q );
				break;			
			default:
				break;
			}
		}
		
		private Drawable getIconDrawable(AbstractWidgetInstance widget) {
			Drawable d;
			// Uses the widget's own bitmap when present. Otherwise a real widget falls back to the
			// launcher icon and a placeholder to the plus sign.
			if ( widget != null && widget.getIcon() != null) {
				d = new BitmapDrawable(widget.getIcon());
			}
			else {
				d = getResources().getDrawable(
						widget != null ? R.drawable.ic_launcher : R.drawable.plus_sign);
			}
			
			return d;
		}

		
		private void setIconAndLabel() {			
			mIcon = new ImageView(getContext());			
			mIcon.setImageDrawable(getIconDrawable(mWidgetInstance));
			addView(mIcon);

			// Placeholders get only the icon, so both label fields stay null and onLayout skips
			// them.
			if (mWidgetInstance != null) {
				mLabel = new TextView(getContext());
				mDatasourceLabel = new TextView(getContext());
				
				String label = mWidgetInstance.getName();
				String title = mWidgetInstance.getDatasourceName();
				
				mLabel.setText(label);
				mDatasourceLabel.setText(title);
				
				addView(mLabel);
				addView(mDatasourceLabel);				
			}
		}
		

		/**
		 * Placeholder tile: mPosition is set after the chained constructor, and layout 0 makes
		 * arrangeWidget place it as a single quarter.
		 */
		public WidgetView(Context context, int position) {
			this(context, null);
			mPosition = position;
			mLayout = 0;
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int iconSize = 120;
			mIcon.measure(0, 0);
			if (mIcon.getMeasuredWidth() != 0) {
				iconSize = mIcon.getMeasuredWidth();
			}
			 
			int viewWidth = r - l;
			int viewHeight = b - t;
			
			// The icon becomes a square half the tile's shorter side, replacing the measured size.
			// Example: a 350 x 700 tile gets a 175 px icon spanning x 88 to 262 and y 263 to 437.
			if (viewWidth == viewHeight) {
				iconSize = viewWidth / 2;
			} else if (viewWidth > viewHeight){
				iconSize = viewHeight / 2;
			} else if (viewWidth < viewHeight){
				iconSize = viewWidth / 2;
			}
			
			if (mLabel != null) {
				mLabel.setTextColor(0xffffffff);
				// Names of 18 or more characters drop to 9 sp; shorter names use 14 sp.
				if (mLabel.length() >= 18) {
					mLabel.setTextSize(9.0f);
				} else { 
					mLabel.setTextSize(14.0f);
				}
				mLabel.setTypeface(null, Typeface.BOLD);
				// Measuring with unspecified specs gives the label's natural size. The label is
				// then centred horizontally, with its bottom edge 2 px above the icon's top.
				mLabel.measure(0, 0);
				int measuredWidth = mLabel.getMeasuredWidth();
				int measuredHeight = mLabel.getMeasuredHeight();
			
				// Label
				mLabel.layout(viewWidth / 2 - measuredWidth / 2, viewHeight / 2 - iconSize / 2 - 2 - measuredHeight, 
						viewWidth / 2 - measuredWidth / 2 + measuredWidth, viewHeight / 2 - iconSize / 2 - 2);
			}
			
			if (mDatasourceLabel != null) {
				mDatasourceLabel.setTextColor(0xffffffff);
				mDatasourceLabel.setTextSize(9.0f);
				
				// Centred the same way, with its top 2 px below the icon's bottom edge.
				mDatasourceLabel.measure(0, 0);				
				int measuredWidth = mDatasourceLabel.getMeasuredWidth();   
				int measuredHeight = mDatasourceLabel.getMeasuredHeight();				
				// Datasource name
				mDatasourceLabel.layout(viewWidth / 2 - measuredWidth / 2, viewHeight / 2 + iconSize / 2 + 2, 
						viewWidth / 2 - measuredWidth / 2 + measuredWidth, viewHeight / 2 + iconSize / 2 + measuredHeight + 2);				
			}
			
			mIcon.layout(viewWidth / 2 - iconSize / 2, viewHeight / 2 - iconSize / 2, viewWidth / 2 + iconSize / 2, viewHeight / 2 + iconSize / 2);
			LOGV(TAG, "Icon size is " + mIcon.getMeasuredHeight());
		}

		private boolean isEmpty() {
			return mWidgetInstance == null;
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onDragEvent(DragEvent event) {
			LOGD(TAG, "onDragEvent: " + event);
			invalidate();
			// Returning false declines the drag, so after the start event this tile gets no
			// further events for that drag operation.
			return false;
		}

		
		/**
		 * Draws a red outline along the canvas edges. setHighlighted only sets the flag that
		 * onDraw checks, so the outline appears when the tile is next drawn.
		 */
		private void highlight(Canvas canvas) {
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			LOGD(TAG, "Highlighting widget... WxH: " + w + "x" + h);
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			
			canvas.drawLine(0, 0, 0, h, paint);
			canvas.drawLine(0, 0, w, 0, paint);
			canvas.drawLine(w, 0, w, h, paint);
			canvas.drawLine(0, h, w, h, paint);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);			
			if (mIsHighlighted) {
				highlight(canvas);				
			}
		}
		
		public void setHighlighted(boolean on) {
			mIsHighlighted = on;
		}
	}
	
	
	private void fillEmptyPositions() {
		// Must run after mWidgets is replaced, since coverage is read from it. Each uncovered cell
		// gets its own placeholder tile.
		for (int position = 0; position < 4; position++) {
			if (!isWidgetExists(position)) {
				WidgetView w = new WidgetView(getContext(), position );
				w.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						LOGD(TAG, "onClick");
						WidgetView w = (WidgetView) v;
						LOGD(TAG, "Widget position: " + w.mPosition);
						Intent i = new Intent("com.meta.watch.action.SHOW_WIDGET_SELECTOR");
						i.putExtra("com.meta.watch.extra.POSITION", w.mPosition);
						i.putExtra("com.meta.watch.extra.PAGE", mPage);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
					}
				});
				addView(w);
			}
		}
	}
	
	
	public void setContent( List<AbstractWidgetInstance> widgets ) {
		// Old tiles, placeholders included, are removed first so repeated calls do not stack
		// children.
		removeAllViews();
		mWidgets = widgets;
		for(final AbstractWidgetInstance widget : mWidgets) {
			final WidgetView view = new WidgetView(getContext(), widget);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("");
					String[] settings = {
								"Remove", 
								"Inverse Widget Color", 
								"Settings"};
					
					builder.setItems(settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The index follows the settings array above: 0 deletes the stored
							// record by instance id. 1 reads the stored colour inversion flag and
							// writes its opposite. 2 requests settings.
							switch (which) {
							case 0:
								MetaContract.InstantiatedWidgets.delete(mContext.getContentResolver(), view.mWidgetInstance.getId());
								
								break;
							case 1:
								boolean isInverted = MetaContract.InstantiatedWidgets.isColorInverted(mContext.getContentResolver(), String.valueOf(widget.getId()));
								MetaContract.InstantiatedWidgets.setColorInverted(mContext.getContentResolver(), String.valueOf(widget.getId()), !isInverted);
								break;
							case 2:
								// don't request settings for widgets that have none
								if (widget.getWidgetId().longValue() == 1L 
										&& widget.getLayout() != 3 ) {
									Utils.showToast(mContext, "This widget doesn't have any settings");
									break;
								}
								
								// Widget ids 2 and 11 never have settings, while id 1 has them
								// only in the full-page layout. These cases show a toast and send
								// nothing.
								if (widget.getWidgetId().longValue() == 2L || 
										widget.getWidgetId().longValue() == 11L) {
									Utils.showToast(mContext, "This widget doesn't have any settings");
									break;
								}
								
								// Other widgets get a local broadcast carrying the widget id,
								// owner uid, instance id, page, position and layout.
								Intent i = new Intent("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE");
								i.putExtra("com.meta.watch.extra.WIDGET_ID", widget.getWidgetId());
								i.putExtra("com.meta.watch.extra.EXTRA_OWNER_UID", widget.getOwnerUid());
								i.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", widget.getId());
								i.putExtra("com.meta.watch.extra.PAGE", widget.getPage());
								i.putExtra("com.meta.watch.extra.POSITION", widget.getPosition());						
								i.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_LAYOUT", widget.getLayout());
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
								break;
							}
							
							// Every choice, the toast cases included, closes the dialog.
							dialog.cancel();
						}
					});
					
					builder.create().show();
				}
			});
			addView(view);
		}
		
		fillEmptyPositions();		
	}
		

	/**
	 * Maps a tile's layout and position codes to a rectangle in the mWidth by mHeight square; an
	 * unknown layout code leaves the tile unplaced. Example: with a 700 px side, layout 1 at
	 * position 2 is the bottom half, from 0,350 to 700,700.
	 */
	private void arrangeWidget( WidgetView view ) {
		
		int position = view.mPosition;
		int layout = view.mLayout;
		
		switch (layout) {
		case 0:
			switch (position) {
			case 0:
				view.layout(0, 0, mWidth / 2, mHeight / 2);
				break;
			case 1:
				view.layout(mWidth / 2, 0, mWidth, mHeight / 2);
				break;				
			case 2:
				view.layout(0, mHeight / 2, mWidth / 2, mHeight);
				break;				
			case 3:
				view.layout(mHeight / 2, mHeight / 2, mWidth, mHeight);
				break;				
			}
			break;
		case 1:
			if (isPositionTop(position)) {
				view.layout(0, 0, mWidth, mHeight / 2);
			} else {
				view.layout(0, mHeight / 2, mWidth, mHeight);
			}
			break;		
		case 2:
			if (isPositionLeftSide(position)) {
				view.layout(0, 0, mWidth / 2, mHeight);
			} else {
				view.layout(mWidth / 2, 0, mWidth, mHeight);
			}
			break;					
		case 3:
			view.layout(0, 0, mWidth, mHeight);
			break;		
		}		
	}
	
	public void arrangeWidgets() {
		// Every child is cast to WidgetView; setContent and fillEmptyPositions add only tiles.
		for (int i = 0; i < getChildCount(); i++) {
			arrangeWidget((WidgetView) getChildAt(i));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		LOGD(TAG, "onLayout(" + changed + ", " + l + ", " + t + ", " + r + ", , " + b + ")");
		
		arrangeWidgets();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LOGV(TAG, "onMeasure(" + MeasureSpec.getSize(widthMeasureSpec)
				+ ", " + MeasureSpec.getSize(heightMeasureSpec) + ")");
		
		// Only the width size is used, so the page is square, and neither spec's mode is
		// consulted. Children are not measured here; each tile measures its own contents in
		// onLayout.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		mWidth = size;
		mHeight = size;
		
		setMeasuredDimension( size, size );
	}

}
