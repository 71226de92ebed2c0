package com.dravolor.controller.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.dravolor.controller.ApplicationController;
import com.dravolor.provider.ApplicationProvider;
import com.dravolor.util.AndroidPersistentHashTable;
import com.dravolor.util.LogUtils;
import com.dravolor.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton. Default choices are persisted per type, while application labels are
 * cached in memory only, for the life of the instance.
 */
public class ApplicationControllerImpl implements ApplicationController {

    /**
     * Also used as the name of the persistent table in get and set below, so changing it orphans
     * stored defaults.
     */
    private static final String TAG = LogUtils.makeLogTag(ApplicationControllerImpl.class);

    private static ApplicationController sInstance;

    private final Context mContext;

    private final PackageManager mPackageManager;

    /**
     * Keyed by package name and never cleared, so a label change after the first lookup is not
     * picked up.
     */
    private final Map<String, String> mApplicationLabelHash;

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static ApplicationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApplicationControllerImpl(context);
        }
        return sInstance;
    }

    private ApplicationControllerImpl(final Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mApplicationLabelHash = new HashMap<>();
    }

    /**
     * Returns default application for the specific application type.
     *
     * @param appType application type defined by constants in the ApplicationController
     * @return the default application (or null if nothing is found)
     */
    @Override
    @Nullable
    public PackageInfo getDefaultApplicationForType(String appType) {
        AndroidPersistentHashTable hashTable = new AndroidPersistentHashTable(mContext, TAG);
        PackageInfo applicationPackageInfo;
        // Reads the saved package name for this type, passing an empty fallback when nothing has
        // been saved.
        String packageName = hashTable.get(appType, "");
        applicationPackageInfo = ApplicationProvider.getApplicationByPackageName(mContext, packageName);
        if (applicationPackageInfo != null) {
            LogUtils.LOGD(TAG, "getDefaultApplicationForType: " + applicationPackageInfo.packageName);
        } else {
            // When the saved package can't be resolved, the first filtered application is returned
            // without being saved, so the result can change as installed apps change.
            List<PackageInfo> applicationsForGivenType = getApplicationsFilteredByType(appType);
            if (!applicationsForGivenType.isEmpty()) {
                LogUtils.LOGD(TAG, "getDefaultApplicationForType: " + applicationsForGivenType.get(0).packageName);
                applicationPackageInfo = applicationsForGivenType.get(0);
            } else {
                LogUtils.LOGD(TAG, "getDefaultApplicationForType NOTHING FOUND");
            }
        }
        return applicationPackageInfo;
    }

    /**
     * Returns List of {@link ComponentName} for default application and given component type
     *
     * @param appType application type defined by constants in the ApplicationController
     * @return List of {@link ComponentName} for default application
     */
    @Override
    public List<ComponentName> getDefaultComponentNameForType(String appType) {
        // A null default yields an empty list.
        PackageInfo defaultMusicApp = getDefaultApplicationForType(appType);
        List<ComponentName> result = new ArrayList<>();
        if (defaultMusicApp != null) {
            List<ComponentName> componentNames;
            switch (appType) {
                case ApplicationTypes.MUSIC_APP_TYPE:
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    componentNames = ApplicationProvider.getBroadcastReceiversComponentNamesMatchingIntentAction(mContext, intent);
                    for (ComponentName componentName : componentNames) {
                        // Keeps only MEDIA_BUTTON receivers from the default package, matched
                        // case-insensitively like the filtering below.
                        if (componentName.getPackageName().equalsIgnoreCase(defaultMusicApp.packageName))
                            result.add(componentName);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Application Type was not recognized");
            }
        }
        return result;
    }

    /**
     * Sets application as default for the specific type
     *
     * @param appType application type defined by constants in the ApplicationController
     * @param applicationPackageInfo {@link PackageInfo} of the application
     */
    @Override
    public void setApplicationAsDefaultForType(String appType, PackageInfo applicationPackageInfo) {
        // applicationPackageInfo must be non-null. The call replaces any earlier default stored
        // for appType.
        LogUtils.LOGD(TAG, "setApplicationAsDefaultForType: " + applicationPackageInfo.packageName);
        AndroidPersistentHashTable hashTable = new AndroidPersistentHashTable(mContext, TAG);
        hashTable.put(appType, applicationPackageInfo.packageName);
    }

    /**
     * Returns label of given application or package name if the label is empty
     *
     * @param applicationPackageInfo application PackageInfo
     * @return application label
     */
    @Override
    public String getLabelForApplication(final PackageInfo applicationPackageInfo) {
        String label;
        // The package manager is queried only once per package; later calls use the cached value.
        if (mApplicationLabelHash.containsKey(applicationPackageInfo.packageName)) {
            label = mApplicationLabelHash.get(applicationPackageInfo.packageName);
        } else {
            // An empty label falls back to the package name, and that fallback is cached too.
            if (TextUtils.isEmpty(mPackageManager.getApplicationLabel(applicationPackageInfo.applicationInfo))) {
                label = applicationPackageInfo.packageName;
            } else {
                label = mPackageManager.getApplicationLabel(applicationPackageInfo.applicationInfo).toString();
            }
            mApplicationLabelHash.put(applicationPackageInfo.packageName, label);
        }
        return label;
    }

    /**
     * Returns ready {@link Drawable} for given application
     *
     * @param applicationPackageInfo application PackageInfo
     * @return application icon {@link Drawable}
     */
    @Override
    public Drawable getApplicationIconDrawable(PackageInfo applicationPackageInfo) {
        // Null input yields null here, whereas getLabelForApplication would dereference it.
        Drawable icon = null;
        if (applicationPackageInfo != null) {
            icon = mPackageManager.getApplicationIcon(applicationPackageInfo.applicationInfo);
        }
        return icon;
    }

    /**
     * Returns List of {@link PackageInfo} for specified type
     *
     * @param applicationType application type
     * @return List of {@link PackageInfo} for specified type
     */
    @Override
    public List<PackageInfo> getApplicationsFilteredByType(String applicationType) {
        switch (applicationType) {
            case ApplicationTypes.MUSIC_APP_TYPE:
                // Candidate players come from two intent queries whose results are concatenated,
                // so the same package may appear twice.
                List<PackageInfo> applicationListUsingApplicationType = ApplicationProvider.getApplicationPackageInfoByIntentFilter(mContext, new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER), true);
                applicationListUsingApplicationType.addAll(ApplicationProvider.getApplicationPackageInfoByIntentFilter(mContext, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC), true));
                // Packages that receive MEDIA_BUTTON, the broadcast that
                // getDefaultComponentNameForType later targets.
                List<PackageInfo> applicationListUsingIntentFilterType = ApplicationProvider.getApplicationPackageInfoByActionIntentFilter(mContext, new Intent(Intent.ACTION_MEDIA_BUTTON), true);
                // Only add applications if both lists (application type & intentfilter type) contain the same application
                List<PackageInfo> result = ApplicationProvider.createPackageInfoListForAlphabeticalSorting(mContext);
                for (PackageInfo applicationTypePackageInfo : applicationListUsingApplicationType) {
                    for (PackageInfo applicationActionTypePackageInfo : applicationListUsingIntentFilterType) {
                        // Entries are taken from the MEDIA_BUTTON list. The contains check stops a
                        // package matching both candidate queries from being added twice.
                        if (applicationActionTypePackageInfo.packageName.equalsIgnoreCase(applicationTypePackageInfo.packageName) && !result.contains(applicationActionTypePackageInfo)) {
                            result.add(applicationActionTypePackageInfo);
                        }
                    }
                }
                return result;
            default:
                throw new IllegalArgumentException("Application Type was not recognized");
        }
    }

}
