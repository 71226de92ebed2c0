/*
 * Builds a checkable list of installed apps and keeps a stored black list of package names in step
 * with the check marks: a checked row means its package is not on the black list. onCreate
 * restores the show-other flag, fetches installed packages and runs classifyAppsForMetaFilter,
 * which fills displayAppPackageInfoList, rebuilds otherAppList, adds to blackAppList and stores
 * the black and display lists through Utils. Row clicks and the select-all and clear menu items
 * change the stored black list. The show/hide menu item reruns classification through
 * toggleOtherApps and refreshes the adapter, and onStop saves the flag that onCreate reads back.
 */
package com.dravolor.mwm;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MetaFilterActivity extends ListActivity {
    private static final String TAG = LogUtils.makeLogTag(MetaFilterActivity.class);

    /**
     * A package in this list that is neither a popular system app nor on the stored display list
     * is never displayed and is always added to the black list during classification.
     */
    public static final ArrayList<String> sMetaCloudApps = new ArrayList<String>(
            Arrays.asList(
            "com.twitter.android"));

    LayoutAnimationController animationController;
    AnimationSet animationSet;
    Animation animation;
    ListView listView;

    /**
     * Holds package names only, rebuilt from displayAppPackageInfoList minus otherAppList and then
     * stored; displayAppPackageInfoList is the list the adapter renders, so row positions index
     * into it.
     */
    ArrayList<String> displayAppList = new ArrayList<String>();
    ArrayList<PackageInfo> displayAppPackageInfoList = new ArrayList<PackageInfo>();
    ArrayList<String>otherAppList;
    ArrayList<String>blackAppList;
    List<PackageInfo> packageList;
    /**
     * When true, packages outside the popular and stored display lists are displayed as well;
     * persisted under the key isOtherAppsShown in this activity's preferences.
     */
    private boolean isOtherAppsShown = false;
    PackageManager mPackageManager;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getPreferences(0);
        // Read before classification because classifyAppsForMetaFilter uses the flag to decide
        // whether unlisted apps are displayed.
        isOtherAppsShown = settings.getBoolean("isOtherAppsShown", false);

        this.setContentView(R.layout.activity_metafilter);
        mContext = this;

        //get package info
        mPackageManager = getPackageManager();
        assert mPackageManager != null;
        packageList = mPackageManager.getInstalledPackages(0b01_0000_0000_0000);

        // Must run before the adapter is built, since it fills displayAppPackageInfoList and
        // assigns blackAppList, which the check loop below reads.
        classifyAppsForMetaFilter((ArrayList<PackageInfo>) packageList, mContext);

        // Setup animation
        animationSet = new AnimationSet(true);

        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        animationSet.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);;
        animationSet.addAnimation(animation);

        // Rows fade in while sliding down from one row height above; each row starts half of the
        // 100 ms animation after the row before it.
        animationController = new LayoutAnimationController(animationSet, 0.5f);

        //set ListView
        listView = getListView();
        listView.setLayoutAnimation(animationController);

        //Illustrate what's the listView's choice mode is.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter is handed displayAppPackageInfoList itself, so later in-place
        // reclassification changes what it shows.
        listView.setAdapter(new AppsAdapter(this, displayAppPackageInfoList, mPackageManager));
        // Check marks are set by position, so index i of displayAppPackageInfoList must be row i;
        // every displayed package absent from the black list is checked.
        if (blackAppList != null) {
            for (int i = 0; i < displayAppPackageInfoList.size(); i++) {
                if (!blackAppList.contains(displayAppPackageInfoList.get(i).packageName)) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // commit writes synchronously, so the value is in place for the next onCreate.
        SharedPreferences settings = getPreferences(0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isOtherAppsShown", isOtherAppsShown);
        editor.commit();
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        assert pkgInfo.applicationInfo != null;
        // True when the FLAG_SYSTEM bit is set; used in classification and as the second sort key.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Reloads the stored black list on each click and toggles against it; blackAppList is not
        // updated here.
        ArrayList<String> blackList = Utils.loadBlackListOfNotificationAccess(this);

        if (blackList != null) {
            // A blacklisted package is removed and its row checked, otherwise it is added and its
            // row unchecked, so the mark mirrors the new stored state; a null load leaves
            // everything unchanged.
            if (blackList.contains(displayAppPackageInfoList.get(position).packageName)) {
                blackList.remove(displayAppPackageInfoList.get(position).packageName);
                Utils.storeBlackListOfNotificationAccess(this, blackList);

                l.setItemChecked(position, true);
            } else {
                blackList.add(displayAppPackageInfoList.get(position).packageName);
                Utils.storeBlackListOfNotificationAccess(this, blackList);

                l.setItemChecked(position, false);
            }

            LogUtils.LOGI(TAG, "onListItemClick() position: " + position + ", packet name: " + displayAppPackageInfoList.get(position).packageName);
        }

    }


    //Menu Item
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.metafilter_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        //Check which item is selected

        LogUtils.LOGI(TAG, "onOptionsItemSelected: ");

        new ArrayList<String>();
        ArrayList<String> tmpBlackList;

        mPackageManager = getPackageManager();
        assert mPackageManager != null;



        // Each menu action starts from the stored black list, writes it back and copies it into
        // blackAppList so the in-memory copy matches storage.
        tmpBlackList = Utils.loadBlackListOfNotificationAccess(this);

        switch(item.getItemId()){

            case R.id.action_select_all:
                // Removes every displayed package from the black list and checks every row;
                // blacklisted packages that are not displayed stay blacklisted.
                for(int i=0; i<displayAppPackageInfoList.size(); i++) {
                    if (tmpBlackList.contains(displayAppPackageInfoList.get(i).packageName)) {
                        tmpBlackList.remove(displayAppPackageInfoList.get(i).packageName);
                    }

                    listView.setItemChecked(i, true);
                }

                Utils.storeBlackListOfNotificationAccess(this, tmpBlackList);
                blackAppList.clear();
                blackAppList.addAll(tmpBlackList);

                return true;

            case R.id.action_clear:
                // Adds each displayed package only if absent, so no duplicates are stored, and
                // unchecks every row.
                for(int i=0; i<displayAppPackageInfoList.size(); i++) {
                    if(!tmpBlackList.contains(displayAppPackageInfoList.get(i).packageName)) {
                        tmpBlackList.add(displayAppPackageInfoList.get(i).packageName);
                    }

                    listView.setItemChecked(i, false);
                }

                Utils.storeBlackListOfNotificationAccess(this, tmpBlackList);
                blackAppList.clear();
                blackAppList.addAll(tmpBlackList);

                return true;
            case R.id.action_show_hide_other:
                // Flips the flag and reclassifies with the new value.
                if(isOtherAppsShown) {
                    toggleOtherApps(false);
                    return true;
                } else {
                    toggleOtherApps(true);
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Each installed package takes the first matching branch: popular system apps and packages on
     * the stored display list are displayed, packages in sMetaCloudApps are blacklisted, and the
     * rest go into otherAppList and are displayed when isOtherAppsShown is true, or else
     * blacklisted only if they are system packages; hidden non-system other apps are not
     * blacklisted.
     */
    private void classifyAppsForMetaFilter(
            ArrayList<PackageInfo> packageList, Context mContext)
    {
        boolean isSystemPackage;

        // Cleared rather than replaced because the adapter holds a reference to this same list.
        displayAppPackageInfoList.clear();

        //Load the current DisplayList.
        ArrayList<String> currentDisplayList = Utils.loadDisplayListOfNotificationAccess(mContext);

        //Start a new OtherList.
        otherAppList = new ArrayList<String>();

        //Load the current BlackList.
        blackAppList = Utils.loadBlackListOfNotificationAccess(mContext);


        //Sort the DisplayList out.
        for(PackageInfo pi : packageList){
            isSystemPackage = isSystemPackage(pi);
            if(Utils.sPopularSystemApps.contains(pi.packageName

            )){
                //Add to the Display list.
                displayAppPackageInfoList.add(pi);
            } else if (currentDisplayList.contains(pi.packageName)) {
                displayAppPackageInfoList.add(pi);
            }
            else if (!sMetaCloudApps.contains(pi.packageName)) {
                //Filter some system apps that shouldn't appear in the Meta Filter List
                otherAppList.add(pi.packageName);
                // Example: a non-system app on neither list is displayed when the flag is true and
                // simply left out when it is false, while a system app in the same position is
                // blacklisted when hidden.
                if(isOtherAppsShown){
                    displayAppPackageInfoList.add(pi);
                } else if (isSystemPackage) {
                    if(!blackAppList.contains(pi.packageName)) {
                        blackAppList.add(pi.packageName);
                    }
                }
            } else {
                if(!blackAppList.contains(pi.packageName)) {
                    blackAppList.add(pi.packageName);
                }
            }
        }

        // Classification only adds to the black list and never removes, so apps blacklisted while
        // hidden appear unchecked once other apps are shown.
        Utils.storeBlackListOfNotificationAccess(mContext, blackAppList);

        //Update DisplayList.
        if(displayAppList.size() > 0){
            displayAppList.clear();
        }
        // Other apps are kept out of the stored display list, so showing them once does not make
        // them display entries on later classifications.
        for(PackageInfo pi : displayAppPackageInfoList) {
            //Filter some system apps that shouldn't appear in the Meta Filter List
            if(!otherAppList.contains(pi.packageName)) {
                displayAppList.add(pi.packageName);
            }
        }
        Utils.storeDisplayListOfNotificationAccess(mContext, displayAppList);

        //Sort the displayAppPackageInfoList based on system or personal app
        Collections.sort(displayAppPackageInfoList, new Comparator<PackageInfo>() {
            // Orders popular system apps first, then non-system before system packages since false
            // sorts before true, then by label in String order; for popular A and non-popular B,
            // compare(B, A) = Boolean.compare(true, false) = 1, so A comes first.
            @Override
            public int compare(PackageInfo p1, PackageInfo p2) {
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                int result = Boolean.compare(Utils.sPopularSystemApps.contains(p2.packageName), Utils.sPopularSystemApps.contains(p1.packageName));

                if(result == 0) {
                    result = Boolean.compare(isSystemPackage(p1), isSystemPackage(p2));
                }
                if(result == 0) {
                    // Labels are fetched from the package manager on each comparison that reaches
                    // this key.
                    String label1 = mPackageManager.getApplicationLabel(p1.applicationInfo).toString();
                    String label2 = mPackageManager.getApplicationLabel(p2.applicationInfo).toString();

                    result = label1.compareTo(label2);
                }

                return result;
            }
        });


    }

    /**
     * Stored on each row view through setTag so a recycled row reuses its CheckedTextView without
     * another findViewById.
     */
    private class ViewHolder {
        CheckedTextView apkName;
    }

    /**
     * Reclassifies with the new flag, resets every row's check state from the rebuilt
     * blackAppList, then points the adapter at the list, notifies it and replays the layout
     * animation.
     */
    private void toggleOtherApps(boolean isShown) {
                        isOtherAppsShown = isShown;
                        packageList = mPackageManager.getInstalledPackages(0b01_0000_0000_0000);
                        classifyAppsForMetaFilter((ArrayList<PackageInfo>)packageList, mContext);
                        AppsAdapter appsAdapter = (AppsAdapter) listView.getAdapter();

                        for(int i=0; i<displayAppPackageInfoList.size(); i++){
                            if(!blackAppList.contains(displayAppPackageInfoList.get(i).packageName)) {
                                listView.setItemChecked(i, true);
                            } else {
                                listView.setItemChecked(i, false);
                            }
                        }

                        appsAdapter.updatePackageList(displayAppPackageInfoList);
                        appsAdapter.notifyDataSetChanged();
                        listView.startLayoutAnimation();

    }

    /**
     * Renders each PackageInfo as a CheckedTextView showing the app label and icon; the checked
     * state is held by the ListView, not by the adapter.
     */
    public class AppsAdapter extends BaseAdapter {
        Activity context;
        List<PackageInfo> packageList;
        PackageManager packageManager;

        public AppsAdapter(Activity context, List<PackageInfo> packageList, PackageManager packageManager) {
            this.context = context;
            this.packageList = packageList;
            this.packageManager = packageManager;
        }

        @Override
        public int getCount() {
            return packageList.size();
        }

        @Override
        public Object getItem(int position) {
            return packageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; this activity's click and check handling works by position
            // only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            PackageInfo packageInfo = (PackageInfo) getItem(position);
            String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();

            ViewHolder holder;

            // A row is inflated only when no recycled view is supplied; otherwise the holder saved
            // in its tag is reused.
            if(convertView == null) {
                //set the custom checkbox here
                convertView=inflater.inflate(R.layout.metafilter_item, null);
                holder = new ViewHolder();
                assert convertView != null;
                holder.apkName = (CheckedTextView) convertView.findViewById(R.id.appname);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }


            Drawable appIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
            // setCompoundDrawables uses the drawable's existing bounds, so they are set here to
            // draw the icon at 60 by 60 pixels left of the label.
            appIcon.setBounds(0, 0, 60, 60);
            holder.apkName.setCompoundDrawables(appIcon, null, null, null);

            holder.apkName.setCompoundDrawablePadding(10);
            holder.apkName.setText(appName);


            return convertView;
        }

        public void updatePackageList(List<PackageInfo> packageList) {
            // Replaces only the reference; the caller must then call notifyDataSetChanged, as
            // toggleOtherApps does.
            this.packageList = packageList;
        }

    }

}
