/*
 * Shows installed packages as checkable rows, each with an icon and label fetched through the
 * application controller and a checked state decided by a checker the caller supplies. The caller
 * fills the list with setApplicationList, which triggers a redraw. getView then inflates a row or
 * reuses one, caches its CheckedTextView in a view holder, and rebinds icon, label and check mark
 * from the package at that position. The checker is asked again each time a row is bound, so its
 * answer can change between redraws.
 */
package com.dravolor.mwm.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.dravolor.controller.ApplicationController;
import com.dravolor.controller.impl.ApplicationControllerImpl;
import com.dravolor.mwm.R;
import com.dravolor.util.UIUtils;

import java.util.List;

/**
 * Adapter to display a list of Applications that a filter can be enabled for. Each entry is in a
 * checkbox and sets the result of calling {@link ApplicationCheckboxEnabledChecker#shouldBeChecked(PackageInfo)}
 */
public class ApplicationFilterListAdapter extends BaseAdapter {

    private Context mContext;
    private ApplicationController mApplicationController;
    private LayoutInflater mInflater;
    private List<PackageInfo> mApplicationList;
    private int mDrawablePadding;
    private int mIconSize;
    private boolean mCanAnimate;
    private ApplicationCheckboxEnabledChecker mApplicationCheckboxEnabledChecker;

    public ApplicationFilterListAdapter(Activity context, ApplicationCheckboxEnabledChecker applicationCheckboxEnabledChecker) {
        mContext = context;
        // The controller is taken from the application context rather than the activity; getView
        // uses it for each row's icon and label.
        mApplicationController = ApplicationControllerImpl.getInstance(context.getApplicationContext());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDrawablePadding = context.getResources().getDimensionPixelSize(R.dimen.double_pad);
        // Icons are drawn as a 40 dp square, converted to pixels once here so every row uses the
        // same bounds.
        mIconSize = (int) UIUtils.dpToPixel(40, mContext);
        mApplicationCheckboxEnabledChecker = applicationCheckboxEnabledChecker;
    }

    public void setApplicationList(List<PackageInfo> applicationList) {
        mApplicationList = applicationList;
        notifyDataSetChanged();
    }

    public void clear() {
        mApplicationList.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        // Returns 0 until a list has been set, so the list view can be attached before any data
        // arrives.
        return mApplicationList != null ? mApplicationList.size() : 0;
    }

    public PackageInfo getItem(int position) {
        return mApplicationList.get(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so an id belongs to a slot in the list, not to a
        // package.
        return position;
    }

    public void setCanAnimate(boolean canAnimate) {
        mCanAnimate = canAnimate;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationViewHolder viewHolder;

        // A null convertView means there is no row to recycle: inflate one and keep its holder in
        // the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_checkbox, null);

            viewHolder = new ApplicationViewHolder();
            viewHolder.applicationName = (CheckedTextView) convertView.findViewById(R.id.listitem_checkbox_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ApplicationViewHolder) convertView.getTag();
        }

        PackageInfo packageInfo = mApplicationList.get(position);
        final Drawable appIcon = mApplicationController.getApplicationIconDrawable(packageInfo);
        // setCompoundDrawables draws the drawable with whatever bounds it already has, so the
        // bounds must be set before the call.
        appIcon.setBounds(0, 0, mIconSize, mIconSize);
        viewHolder.applicationName.setCompoundDrawables(appIcon, null, null, null);
        viewHolder.applicationName.setCompoundDrawablePadding(mDrawablePadding);
        viewHolder.applicationName.setText(mApplicationController.getLabelForApplication(packageInfo));
        // The check state is always set here because a recycled row still carries the previous
        // package's check mark.
        viewHolder.applicationName.setChecked(mApplicationCheckboxEnabledChecker.shouldBeChecked(packageInfo));

        return convertView;
    }

    private class ApplicationViewHolder {
        CheckedTextView applicationName;
    }

    /**
     * The caller implements this to decide, for each package, whether its row is shown checked.
     */
    public static interface ApplicationCheckboxEnabledChecker{
        boolean shouldBeChecked(PackageInfo packageInfo);
    }
}
