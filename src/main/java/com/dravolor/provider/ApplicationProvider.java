/*
 * Lists installed Android packages as PackageInfo objects, chosen by a declared-permission
 * substring, by activities that resolve an intent, or by broadcast receivers that resolve an
 * intent. Each lister gathers package names from PackageManager and refetches every name through
 * getApplicationByPackageName with GET_PERMISSIONS so the permissions array is filled. It drops
 * names that fail to load. It then returns that list as is, or copies it into the self-sorting
 * list from createPackageInfoListForAlphabeticalSorting, which orders entries by the label
 * ApplicationController gives each package. All methods are static and share no state.
 */
package com.dravolor.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;

import com.dravolor.controller.ApplicationController;
import com.dravolor.controller.impl.ApplicationControllerImpl;
import com.dravolor.util.LogUtils;
import com.dravolor.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationProvider {

   private static final String TAG = LogUtils.makeLogTag(ApplicationProvider.class);


   /**
    * Turns each receiver that PackageManager resolves for the intent into a ComponentName of its
    * package and class; for receivers, ResolveInfo carries the component in activityInfo. A
    * package with two matching receivers yields two entries.
    */
   public static List<ComponentName> getBroadcastReceiversComponentNamesMatchingIntentAction(Context context,
                                                                                              Intent broadcastIntent
   ) {
      List<ResolveInfo> resolveInfoList = context.getPackageManager().queryBroadcastReceivers(broadcastIntent, 0);
      List<ComponentName> availableBroadcastReceiversComponentNames = new ArrayList<>();

      for (ResolveInfo resolveInfo : resolveInfoList) {
         availableBroadcastReceiversComponentNames.add(new ComponentName(
               resolveInfo.activityInfo.packageName,
               resolveInfo.activityInfo.name
         ));
      }

      return availableBroadcastReceiversComponentNames;
   }

   /**
    * Passes null as the permission name, so every loadable package is kept provided
    * hasPermission's TextUtils.isEmpty check treats null as empty.
    */
   public static List<PackageInfo> getAllApplications(Context context, boolean sortedAlphabetically) {
      return getApplicationPackageInfoByPermissionName(context, null, sortedAlphabetically);
   }

   public static List<PackageInfo> getApplicationPackageInfoByPermissionName(Context context,
                                                                             String permissionName,
                                                                             boolean sortedAlphabetically) {
      PackageManager packageManager = context.getPackageManager();

      List<PackageInfo> result = new ArrayList<>();
      // Entries fetched with GET_META_DATA carry no permission data, so each package is looked up
      // again with GET_PERMISSIONS before hasPermission reads it.
      List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
      for (ApplicationInfo app : installedApps) {
         PackageInfo packageInfo = getApplicationByPackageName(context, app.packageName);
         if (packageInfo != null && hasPermission(packageInfo, permissionName)) {
            result.add(packageInfo);
         }
      }

      List<PackageInfo> list;
      // With sorting on, addAll on the sorting list adds the whole result and sorts once, so the
      // list comes back ordered by label; without it PackageManager's order is kept.
      if (sortedAlphabetically) {
         list = createPackageInfoListForAlphabeticalSorting(context);
         list.addAll(result);
      } else {
         list = result;
      }

      return list;
   }

   public static List<PackageInfo> getApplicationPackageInfoByIntentFilter(Context context, Intent intent,
                                                                           boolean sortedAlphabetically) {
      List<ResolveInfo> matchingApplicationsList = context.getPackageManager().queryIntentActivities(intent, 0);

      List<PackageInfo> result = new ArrayList<>();
      // One entry per resolved activity, so a package with several matching activities appears
      // several times; neither branch removes duplicates.
      for (ResolveInfo app : matchingApplicationsList) {
         PackageInfo packageInfo = getApplicationByPackageName(context, app.activityInfo.packageName);
         if (packageInfo != null) {
            result.add(packageInfo);
         }
      }

      List<PackageInfo> list;
      if (sortedAlphabetically) {
         list = createPackageInfoListForAlphabeticalSorting(context);
         list.addAll(result);
      } else {
         list = result;
      }

      return list;
   }

   public static List<PackageInfo> getApplicationPackageInfoByActionIntentFilter(Context context, Intent intent,
                                                                                 boolean sortedAlphabetically) {
      List<PackageInfo> result = new ArrayList<>();
      List<ComponentName> matchingBroadcastReceiversComponentNames =
            getBroadcastReceiversComponentNamesMatchingIntentAction(context, intent);
      // Same duplicate rule as above: each matching receiver adds its package again.
      for (ComponentName componentName : matchingBroadcastReceiversComponentNames) {
         PackageInfo componentNamesPackageInfo = getApplicationByPackageName(context, componentName.getPackageName());
         if (componentNamesPackageInfo != null) {
            result.add(componentNamesPackageInfo);
         }
      }

      List<PackageInfo> list;
      if (sortedAlphabetically) {
         list = createPackageInfoListForAlphabeticalSorting(context);
         list.addAll(result);
      } else {
         list = result;
      }

      return list;
   }

   /**
    * Returns true when TextUtils.isEmpty reports permissionName empty. Otherwise it returns true
    * only when some permission the package declares in PackageInfo.permissions has a name
    * containing permissionName as a substring; for example CAMERA matches a declared name ending
    * in CAMERA_ACCESS. A package whose permissions array is null yields false.
    */
   public static boolean hasPermission(PackageInfo applicationPackageInfo, String permissionName) {
      boolean result = true;

      if (!TextUtils.isEmpty(permissionName)) {
         result = false;
         if (applicationPackageInfo.permissions != null) {
            for (PermissionInfo permissionInfo : applicationPackageInfo.permissions) {
               if (!TextUtils.isEmpty(permissionInfo.name) && permissionInfo.name.contains(permissionName)) {
                  result = true;
                  break;
               }
            }
         }
      }

      return result;
   }

   /**
    * Returns an ArrayList subclass that keeps itself sorted by application label: add(E) and
    * addAll re-run Collections.sort after inserting, while other mutators such as add(int, E) or
    * set do not sort. contains is keyed on package name, compared case-insensitively, instead of
    * PackageInfo equality.
    */
   public static List<PackageInfo> createPackageInfoListForAlphabeticalSorting(final Context context) {
      final ApplicationController applicationController = ApplicationControllerImpl.getInstance(context);

      return new ArrayList<PackageInfo>() {

         private Comparator<PackageInfo> mComparator = new Comparator<PackageInfo>() {

            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
               // Labels come from the ApplicationController captured above and are compared with
               // String.compareTo, which is case-sensitive, so zeta sorts after both Alpha and
               // Zeta.
               String name1 = applicationController.getLabelForApplication(lhs);
               String name2 = applicationController.getLabelForApplication(rhs);

               return name1.compareTo(name2);
            }

         };

         @Override
         public boolean add(PackageInfo packageInfo) {
            super.add(packageInfo);
            Collections.sort(this, mComparator);
            return true;
         }

         @Override
         public boolean addAll(Collection<? extends PackageInfo> collection) {
            boolean result = super.addAll(collection);
            Collections.sort(this, mComparator);
            return result;
         }

         @Override
         public boolean contains(Object object) {
            // The cast means a non-PackageInfo argument throws ClassCastException rather than
            // returning false.
            PackageInfo packageInfo = (PackageInfo)object;

            boolean found;
            for (PackageInfo packageInfoToCheck : this) {
               if (packageInfo.packageName.equalsIgnoreCase(packageInfoToCheck.packageName)) {
                  found = true;
                  return found;
               }
            }

            found = false;

            return found;
         }
      };
   }

   /**
    * Returns null for an empty name or when PackageManager has no such package; the
    * NameNotFoundException is logged, not rethrown.
    */
   @Nullable public static PackageInfo getApplicationByPackageName(Context context, String packageName) {
      PackageInfo info = null;

      if (!TextUtils.isEmpty(packageName)) {
         PackageManager packageManager = context.getPackageManager();

         try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
         } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "getApplicationByPackageName Exception", e);
         }
      }

      return info;
   }
}
