/*
 * Looks up another installed package by name through the activity's PackageManager and reports its
 * version code or version name, returning 0 or null when the package is not found.
 */
package com.taltevo.nativecalls;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

public class ApplicationVersionDeterminer {

    public static long getApplicationVersion(Activity activity, String applicationId) {
        long appVersion = 0;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(applicationId, 0);
            // PackageInfoCompat combines versionCode and, on newer Android, versionCodeMajor into
            // one long.
            appVersion = PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public static String getApplicationVersionName(Activity activity, String bundleId) {
        try {
            // bundleId is the package name of the application to look up
            PackageManager manager = activity.getPackageManager();
            // Its result is discarded; a missing package throws here just as it would on the next
            // line.
            manager.getApplicationInfo(bundleId, 0);
            PackageInfo packageInfo = manager.getPackageInfo(bundleId, 0);

            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}
