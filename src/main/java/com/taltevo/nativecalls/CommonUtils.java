/*
 * Activity helpers for permission prompts, notifications, the app's settings page and
 * install-referrer tracking. Permission rationale flags are read from the GENERIC_PREFERENCES
 * file, keyed by permission name, while the referrer check keeps its done-flag in the activity's
 * own preferences. checkInstallReferrer connects to the install-referrer service and forwards the
 * referrer string to the analytics CampaignTrackingReceiver on the main thread. It sets the flag
 * only on success, so later calls either return early or retry.
 */
package com.taltevo.nativecalls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CommonUtils {
    /**
     * Key of the done-flag in the activity's getPreferences file, which is separate from
     * GENERIC_PREFERENCES.
     */
    private static final String prefKey = "checkedInstallReferrer";

    // True on Android 6.0+ when the stored rationale status differs from the current one
    public static boolean neverAskAgainSelected(Activity activity, final String permission) {
        // A permission with no stored entry reads as false, so on Android 6.0+ a current rationale
        // status of true returns true; stored true with current false also returns true.
        boolean prevShouldShowStatus = getRationaleDisplayStatus(activity, permission);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean currShouldShowStatus = activity.shouldShowRequestPermissionRationale(permission);
            return prevShouldShowStatus != currShouldShowStatus;
        }
        return false;
    }

    public static boolean getRationaleDisplayStatus(Context context, final String permission) {
        SharedPreferences genPrefs = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
        return genPrefs.getBoolean(permission, false);
    }

    public static boolean areNotificationsEnabled(Activity activity) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package: URI points the settings screen at this app's details page; NEW_TASK lets it
        // start as its own task.
        Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent, null);
    }

    public static void checkInstallReferrer(final Activity activity) {
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        // getPreferences names its file after the activity class, so the flag is tracked per
        // activity class.
        boolean checkedInstallReferrer = sharedPreferences.getBoolean(prefKey, false);

        if (checkedInstallReferrer) {
            Log.i("Campaign", "INSTALL_REFERRER already tracked.");
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // On a failed fetch the connection is closed and the flag stays false,
                            // so the next call tries again.
                            referrerClient.endConnection();
                            return;
                        }
                        final String referrerUrl = response.getInstallReferrer();

                        // Posting to the main looper runs the receiver on the main thread; the
                        // flag is committed below without waiting for this runnable to run.
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
                                Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");

                                Log.i("Campaign", "INSTALL_REFERRER url: " + referrerUrl);
                                intent.putExtra("referrer", referrerUrl);
                                receiver.onReceive(activity.getApplicationContext(), intent);
                            }
                        });

                        Log.i("Campaign", "INSTALL_REFERRER successfully tracked.");

                        // commit writes synchronously, so the flag is on disk before the
                        // connection is ended.
                        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(prefKey, true).commit();

                        // End connection
                        referrerClient.endConnection();
                        break;
                    // Neither this case nor SERVICE_UNAVAILABLE sets the flag, so each later call
                    // reconnects.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        Log.e("Campaign", "API not available on the current Play Store app");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        Log.e("Campaign", "Connection couldn't be established.");
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
