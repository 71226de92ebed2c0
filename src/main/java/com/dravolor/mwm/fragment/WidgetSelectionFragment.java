/*
 * Offers the user every widget-and-layout combination that fits a given page and position of a
 * page split into four quadrants. A CursorLoader reads all widgets, onLoadFinished keeps only
 * those flagged as supported, and the adapter turns each one into one row per layout that both the
 * widget and the free quadrants allow. Free space is worked out by querying the widgets already
 * placed on the page, collecting their quadrants into a busy mask, and mapping that mask to a mask
 * of layouts. A click either broadcasts a settings request or inserts the new instance and tells
 * the hosting activity, which must implement WidgetSelectionListener.
 */
package com.dravolor.mwm.fragment;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.LOGV;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;
import com.dravolor.widget.AbstractWidgetInstance;
import com.dravolor.widget.Widget;
import com.dravolor.widget.resident.BaseWidget;
import com.dravolor.widget.resident.BaseWidgetInstance;

import java.util.ArrayList;
import java.util.List;

public class WidgetSelectionFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String EXTRA_PAGE = "extra_page";
	private static final String EXTRA_POSITION = "extra_position";

	private static final String TAG = LogUtils
			.makeLogTag(WidgetSelectionFragment.class);

	/**
	 * One bit per quadrant; setBusyMask ORs these together for every widget already placed on the
	 * page.
	 */
	private static final int O_BUSY_TOP_LEFT = 0x1;
	private static final int O_BUSY_TOP_RIGHT = 0x2;
	private static final int O_BUSY_BOTTOM_LEFT = 0x4;
	private static final int O_BUSY_BOTTOM_RIGHT = 0x8;

	/**
	 * The page and position being filled, read from the fragment arguments in onCreate and stamped
	 * onto every row the adapter builds.
	 */
	private int mPage;
	private int mPosition;

	private WidgetSelectionListener mWidgetSelectionListener;
	/**
	 * Set in onAttach; the adapter constructor and the content queries read it, so none of them
	 * may run before attach.
	 */
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = getArguments().getInt(EXTRA_PAGE);
		mPosition = getArguments().getInt(EXTRA_POSITION);
	}

	/**
	 * Returns the label of the first package registered under the uid, or the fallback string when
	 * the package manager knows no package for it.
	 */
	private static CharSequence getAppLabel(Context ctx, int uid)
			throws PackageManager.NameNotFoundException {
		PackageManager pm = ctx.getPackageManager();
		String[] packages = pm.getPackagesForUid(uid);
		if (packages == null) {
			return ctx.getString(R.string.application_not_found);
		} else {
			ApplicationInfo appInfo = pm.getApplicationInfo(packages[0], 0);
			return pm.getApplicationLabel(appInfo);
		}
	}

	public static WidgetSelectionFragment newInstance(int page, int position) {
		Bundle args = new Bundle(2);
		args.putInt(EXTRA_PAGE, page);
		args.putInt(EXTRA_POSITION, position);
		WidgetSelectionFragment fragment = new WidgetSelectionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Same as the two-argument factory with page 0 and position 0.
	 */
	public static final WidgetSelectionFragment newInstance() {
		Bundle args = new Bundle(2);
		args.putInt(EXTRA_PAGE, 0);
		args.putInt(EXTRA_POSITION, 0);
		WidgetSelectionFragment fragment = new WidgetSelectionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// We tell the list view how we want our items to appear, and prepare
		// our
		// loading sets.
		setListAdapter(new SelectionAdapter());
		// Loader id 0 with this fragment as callbacks; each finished load replaces the adapter's
		// list through onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Joins the set flag names with "|", or returns "ALL_FREE" for 0; used only for logging, e.g.
	 * 0x5 gives "O_BUSY_TOP_LEFT|O_BUSY_BOTTOM_LEFT".
	 */
	private String busyMaskToString(int busyMask) {
		String s = "";
		if ((busyMask & O_BUSY_TOP_LEFT) != 0)
			s += "O_BUSY_TOP_LEFT";
		if ((busyMask & O_BUSY_TOP_RIGHT) != 0)
			s += "|O_BUSY_TOP_RIGHT";
		if ((busyMask & O_BUSY_BOTTOM_LEFT) != 0)
			s += "|O_BUSY_BOTTOM_LEFT";
		if ((busyMask & O_BUSY_BOTTOM_RIGHT) != 0)
			s += "|O_BUSY_BOTTOM_RIGHT";
		if (busyMask == 0)
			s += "ALL_FREE";
		return s;
	}

	/**
	 * Sets bits in a busy bit mask for each position where widget is installed.
	 */
	private int setBusyMask(int position, int layout, int busyMask) {
		// Layout codes are 0 one quadrant, 1 a top or bottom row of two, 2 a left or right column
		// of two, 3 the whole page. For layout 0, positions 0 to 3 map to top-left, top-right,
		// bottom-left, bottom-right; any other position adds no bit.
		switch (layout) {
		// Widget takes single quad
		case 0:
			switch (position) {
			case 0:
				busyMask |= O_BUSY_TOP_LEFT;
				break;
			case 1:
				busyMask |= O_BUSY_TOP_RIGHT;
				break;
			case 2:
				busyMask |= O_BUSY_BOTTOM_LEFT;
				break;
			case 3:
				busyMask |= O_BUSY_BOTTOM_RIGHT;
			}
			break;
		// Widget takes upper or lower two quads
		case 1:
			if (WidgetUtils.isPositionTop(position))
				busyMask |= O_BUSY_TOP_LEFT + O_BUSY_TOP_RIGHT;
			else
				busyMask |= O_BUSY_BOTTOM_LEFT + O_BUSY_BOTTOM_RIGHT;
			break;
		// Widget takes left or right two quads
		case 2:
			if (WidgetUtils.isPositionLeftSide(position))
				busyMask |= O_BUSY_TOP_LEFT + O_BUSY_BOTTOM_LEFT;
			else
				busyMask |= O_BUSY_TOP_RIGHT + O_BUSY_BOTTOM_RIGHT;
			break;
		// Widget takes all four quads
		case 3:
			// Plain assignment is enough here because the whole page becomes busy whatever was set
			// before.
			busyMask = O_BUSY_TOP_LEFT + O_BUSY_TOP_RIGHT + O_BUSY_BOTTOM_LEFT
					+ O_BUSY_BOTTOM_RIGHT;
			break;
		default:
			// An unknown layout in a stored row propagates out of getSupportedLayoutForPosition
			// and so out of the adapter's population.
			throw new IllegalArgumentException("Invalid layout code: " + layout);
		}
		LOGI(TAG, "Busy mask: " + busyMaskToString(busyMask));
		return busyMask;
	}

	/**
	 * Returns a layout mask: bit 1 one quadrant, bit 2 a row of two, bit 4 a column of two, bit 8
	 * the full page. For each position the checks are its own quadrant, its row neighbour, then
	 * its column neighbour. Example: a single-quadrant widget at position 1 gives busy mask 0x2;
	 * for position 0 top-left is free (1), top-right is busy, bottom-left is free (4), and the
	 * mask is nonzero, so the result is 0b101.
	 */
	private int calculateSupportedLayouts(int position, int busyMask) {
		// bits 0-3 are the selection bits, showing which layouts are available
		int supportedLayoutsMask = 0;
		LOGI(TAG, "calculateSupportedLayouts(" + position + ", " + busyMask
				+ ")");
		// The full-page layout is offered only when no quadrant at all is taken.
		if (busyMask == 0)
			supportedLayoutsMask |= 8;

		switch (position) {
		case 0:
			if ((busyMask & O_BUSY_TOP_LEFT) == 0)
				supportedLayoutsMask |= 1;
			if ((busyMask & O_BUSY_TOP_RIGHT) == 0)
				supportedLayoutsMask |= 2;
			if ((busyMask & O_BUSY_BOTTOM_LEFT) == 0)
				supportedLayoutsMask |= 4;
			break;
		case 1:
			if ((busyMask & O_BUSY_TOP_RIGHT) == 0)
				supportedLayoutsMask |= 1;
			if ((busyMask & O_BUSY_TOP_LEFT) == 0)
				supportedLayoutsMask |= 2;
			if ((busyMask & O_BUSY_BOTTOM_RIGHT) == 0)
				supportedLayoutsMask |= 4;
			break;
		case 2:
			if ((busyMask & O_BUSY_BOTTOM_LEFT) == 0)
				supportedLayoutsMask |= 1;
			if ((busyMask & O_BUSY_BOTTOM_RIGHT) == 0)
				supportedLayoutsMask |= 2;
			if ((busyMask & O_BUSY_TOP_LEFT) == 0)
				supportedLayoutsMask |= 4;
			break;
		case 3:
			if ((busyMask & O_BUSY_BOTTOM_RIGHT) == 0)
				supportedLayoutsMask |= 1;
			if ((busyMask & O_BUSY_BOTTOM_LEFT) == 0)
				supportedLayoutsMask |= 2;
			if ((busyMask & O_BUSY_TOP_RIGHT) == 0)
				supportedLayoutsMask |= 4;
		}
		LOGI(TAG, "supportedLayoutsMask: "
				+ Integer.toBinaryString(supportedLayoutsMask));
		return supportedLayoutsMask;
	}

	/**
	 * Runs a direct query on the calling thread, not through the loader, and is called once for
	 * every widget in populateInstances.
	 */
	private int getSupportedLayoutForPosition() {
		ContentResolver cr = mContext.getContentResolver();

		LOGI(TAG, "Get supported layout for page " + mPage + " position "
				+ mPosition);
		int busyMask = 0;
		Cursor c = MetaContract.InstantiatedWidgets.query(cr,
				InstancesQuery.PROJECTION, mPage);
		LOGI(TAG,
				"Number of widgets on the page " + mPage + ": "
						+ c.getCount());
		while (c.moveToNext()) {
			int existingPosition = c
					.getInt(InstancesQuery.POSITION);
			int existingLayout = c.getInt(InstancesQuery.LAYOUT);
			busyMask = setBusyMask(existingPosition, existingLayout, busyMask);
		}
		// The cursor is closed only after every row has been folded into busyMask.
		c.close();

		return calculateSupportedLayouts(mPosition, busyMask);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		try {
			mWidgetSelectionListener = (WidgetSelectionListener) activity;
		} catch (ClassCastException e) {
			String errorMessage = activity.toString() + " must implement "
					+ WidgetSelectionListener.class.getSimpleName();
			throw new ClassCastException(errorMessage);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		LOGV(TAG, "onCreateLoader(" + id + ", " + args + ")");

		// The id and args are ignored; all columns of the widgets table are loaded, sorted by name
		// ascending.
		return new CursorLoader(getActivity(), MetaContract.Widgets.CONTENT_URI,
				null, null, null, "name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		List<Widget> widgets = new ArrayList<Widget>();
		EntityIterator it = MetaContract.Widgets.newEntityIterator(data);
		while (it.hasNext()) {
			Entity entity = it.next();
			Integer isSupported = entity.getEntityValues().getAsInteger(
					"is_supported");
			// Rows whose is_supported value is missing or 0 are skipped, so they never reach the
			// adapter.
			if (isSupported == null || isSupported == 0)
				continue;
			widgets.add((Widget) (new BaseWidget(entity)));
		}
		// The cast holds because onActivityCreated sets a SelectionAdapter before starting the
		// loader.
		SelectionAdapter adapter = (SelectionAdapter) getListAdapter();
		adapter.setList(widgets);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Nothing to do.
	}

	/**
	 * Asks for settings through an in-process local broadcast; on this path no instance row is
	 * inserted and the listener is not called. Page and position come from the fragment fields,
	 * the same values populateInstances gave the instance.
	 */
	private void sendRequestSettingOnInstantiation(Widget.Instance widget) {
		Intent i = new Intent(
				"com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION");
		LOGI(TAG, "Widget: " + widget.getWidgetId() + "/" + widget.getOwnerUid()
				+ "/" + widget.getPage() + "/" + widget.getPosition() + "/"
				+ widget.getLayout());
		i.putExtra("com.meta.watch.extra.WIDGET_ID", widget.getWidgetId());
		i.putExtra("com.meta.watch.extra.EXTRA_OWNER_UID", widget.getOwnerUid());
		i.putExtra("com.meta.watch.extra.PAGE", mPage);
		i.putExtra("com.meta.watch.extra.POSITION", mPosition);
		i.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_LAYOUT", widget.getLayout());
		Utils.dumpBundleToLog(i.getExtras());
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(mContext);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cast relies on populateInstances adding only BaseWidgetInstance objects.
		BaseWidgetInstance widget = (BaseWidgetInstance) getListAdapter()
				.getItem(position);
		LOGI(TAG, "Widget: " + widget);
		ContentResolver cr = mContext.getContentResolver();
		LOGI(TAG, "CoI: " + widget.configureOnInstantiation());
		if (widget.configureOnInstantiation()) {
			LOGI(TAG, "Widget requires setting to be instantiated");
			// Get widget settings:
			sendRequestSettingOnInstantiation(widget);
		} else {
			// The row is inserted before the listener runs, so a later
			// getSupportedLayoutForPosition for this page counts the new widget as busy.
			com.dravolor.core.MetaContract.InstantiatedWidgets.insert(cr,
					widget.getWidgetId(), widget.getOwnerUid(), mPage,
					mPosition, widget.getLayout());
			mWidgetSelectionListener.onWidgetSelected(widget);
		}
	}

	public interface WidgetSelectionListener {
		public void onWidgetSelected(BaseWidgetInstance widget);
	}

	/**
	 * Indexes into PROJECTION; is_supported at index 4 is fetched but has no constant here.
	 */
	private interface InstancesQuery {
		int _ID = 0;
		int INSTANCE_ID = 1;
		int POSITION = 2;
		int LAYOUT = 3;
		String PROJECTION[] = new String[] { "_id",
				"instance_id",
				"position",
				"layout",
				"is_supported" };
	}

	/**
	 * Holds one row per widget and layout pair rather than one per widget, so a widget that fits
	 * in several ways appears several times.
	 */
	private class SelectionAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private List<AbstractWidgetInstance> mInstancesList;

		/**
		 * Alternative constructor: the arguments are not used, the list starts
		 * empty.
		 */
		public SelectionAdapter(List<AbstractWidgetInstance> availableWidgets,
				int selectedWidget) {
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInstancesList = new ArrayList<AbstractWidgetInstance>();
		}

		/**
		 * Default constructor: we don't know yet what widgets to show, so let's
		 * init list with empty list.
		 */
		public SelectionAdapter() {
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInstancesList = new ArrayList<AbstractWidgetInstance>();
		}

		/**
		 * For each widget, intersects the widget's own layout mask with the free-layout mask and
		 * adds a row per shared bit, in the order one quadrant, full page, row, column. Example:
		 * widget mask 0b1011 against free mask 0b0101 shares only bit 1, so one row with layout 0
		 * is added.
		 */
		private void populateInstances(List<Widget> widgets) {
			for (Widget widget : widgets) {
				LOGI(TAG, "Widget: " + widget);
				int wLayouts = widget.getSupportedLayouts();
				int aLayouts = getSupportedLayoutForPosition();
				LOGD(TAG, "Available layouts: "
						+ Integer.toBinaryString(aLayouts));

				if ((aLayouts & 1) != 0
						&& (wLayouts & 1) != 0) {
					LOGI(TAG, "1Q layout is supported");
					mInstancesList.add(new BaseWidgetInstance(widget, mPage,
							mPosition, 0));
				}
				if ((aLayouts & 8) != 0
						&& (wLayouts & 8) != 0) {
					LOGI(TAG, "4Q layout is supported");
					mInstancesList.add(new BaseWidgetInstance(widget, mPage,
							mPosition, 3));
				}
				if ((aLayouts & 2) != 0
						&& (wLayouts & 2) != 0) {
					LOGI(TAG, "2QH layout is supported");
					mInstancesList.add(new BaseWidgetInstance(widget, mPage,
							mPosition, 1));
				}
				if ((aLayouts & 4) != 0
						&& (wLayouts & 4) != 0) {
					LOGI(TAG, "2QV layout is supported");
					mInstancesList.add(new BaseWidgetInstance(widget, mPage,
							mPosition, 2));
				}
			}
			for (AbstractWidgetInstance i : mInstancesList) {
				LOGI(TAG, "In list: " + i);
			}
			// Tells the ListView to redraw with the rebuilt rows.
			notifyDataSetChanged();
		}

		public void setList(List<Widget> widgets) {
			// Clearing first keeps a repeated load from adding the same rows twice.
			mInstancesList.clear();
			populateInstances(widgets);
		}

		@Override
		public int getCount() {
			return mInstancesList.size();
		}

		@Override
		public Object getItem(int position) {
			AbstractWidgetInstance i = mInstancesList.get(position);
			LOGI(TAG, "Selected: " + i);
			return mInstancesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, so they do not stay the same across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row when the ListView offers one and inflates a new one otherwise.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.widget_selection_item, null);
			} else {
				view = convertView;
			}

			AbstractWidgetInstance instance = mInstancesList.get(position);

			TextView tv = (TextView) view.findViewById(R.id.widget_name);
			tv.setText(instance.getName());
			tv = (TextView) view.findViewById(R.id.wielding_app_name);
			tv.setText(instance.getDatasourceName());

			// set icon
			ImageView iv = (ImageView) view
					.findViewById(R.id.widget_layout_icon);
			// Picks the layout picture from the instance's layout code; any other code leaves
			// whatever image the recycled view already showed.
			switch (instance.getLayout()) {
			case 0:
				iv.setImageResource(R.drawable.widget_type_a_active);
				break;
			case 3:
				iv.setImageResource(R.drawable.widget_type_d_active);
				break;
			case 1:
				iv.setImageResource(R.drawable.widget_type_b_active);
				break;
			case 2:
				iv.setImageResource(R.drawable.widget_type_c_active);
				break;
			}
			Bitmap icon = instance.getIcon();
			iv = (ImageView) view.findViewById(R.id.widget_icon);
			// Falls back to the launcher icon when the instance has no bitmap.
			if (icon != null) {
				iv.setImageBitmap(icon);
			} else {
				iv.setImageResource(R.drawable.ic_launcher);
			}
			return view;
		}

	}

}
