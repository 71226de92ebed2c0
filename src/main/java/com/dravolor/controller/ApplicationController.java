package com.dravolor.controller;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Resolves and remembers the default applications for the supported application types.
 */
public interface ApplicationController {

    /**
     * These strings are the only types the implementation accepts; its switch statements throw
     * IllegalArgumentException for any other value. Each string is also the key under which the
     * chosen default package is persisted, so renaming a constant loses previously saved choices.
     */
    interface ApplicationTypes {
        /**
         * Music players
         */
        String MUSIC_APP_TYPE = "MUSIC";
    }

    /**
     * Returns default application for the specific application type.
     *
     * @param appType application type defined by constants in the ApplicationController
     * @return the default application (or null if nothing is found)
     */
    @Nullable
    PackageInfo getDefaultApplicationForType(String appType);

    /**
     * Returns List of {@link android.content.ComponentName} for default application and given component type
     *
     * @param appType application type defined by constants in the ApplicationController
     * @return List of {@link android.content.ComponentName} for default application
     */
    List<ComponentName> getDefaultComponentNameForType(String appType);

    /**
     * Sets application as default for the specific type
     *
     * @param appType application type defined by constants in the ApplicationController
     * @param packageInfo {@link android.content.pm.PackageInfo} of the application
     */
    void setApplicationAsDefaultForType(String appType, PackageInfo packageInfo);

    /**
     * Returns label of given application or package name if the label is empty
     *
     * @param applicationPackageInfo application PackageInfo
     * @return application label
     */
    String getLabelForApplication(PackageInfo applicationPackageInfo);

    /**
     * Returns ready {@link android.graphics.drawable.Drawable} for given application
     *
     * @param applicationPackageInfo application PackageInfo
     * @return application icon {@link android.graphics.drawable.Drawable}
     */
    Drawable getApplicationIconDrawable(PackageInfo applicationPackageInfo);

    /**
     * Returns List of {@link android.content.pm.PackageInfo} for specified type
     *
     * @param applicationType application type
     * @return List of {@link android.content.pm.PackageInfo} for specified type
     */
    List<PackageInfo> getApplicationsFilteredByType(String applicationType);
}
