/*
 * Tests CommonUtils and ApplicationVersionDeterminer on a fresh Robolectric activity for each
 * test, setting state through shadows and shared preferences. The rationale test shows that
 * getRationaleDisplayStatus reads a flag stored under the permission's name in
 * GENERIC_PREFERENCES, and that neverAskAgainSelected also needs the system to have stopped
 * offering a rationale. The referrer tests register the Play Store referrer service, idle the main
 * looper for its reply, and check the activity's own preferences for the flag that keeps a second
 * check from starting anything.
 */
package com.taltevo.nativecalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import com.taltevo.aylee.english.BuildConfig;
import com.taltevo.stubs.PlayStoreReferrerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private static final String PERMISSION = Manifest.permission.RECORD_AUDIO;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void rationaleStatusIsComparedWithTheCurrentOne() {
        assertFalse(CommonUtils.getRationaleDisplayStatus(activity, PERMISSION));
        assertFalse(CommonUtils.neverAskAgainSelected(activity, PERMISSION));
        // commit writes synchronously, so the next call already sees the flag.
        activity.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean(PERMISSION, true).commit();
        assertTrue(CommonUtils.getRationaleDisplayStatus(activity, PERMISSION));
        assertTrue(CommonUtils.neverAskAgainSelected(activity, PERMISSION));
        // Once the system would show a rationale again, never-ask-again no longer counts as
        // selected, even with the stored flag set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        assertFalse(CommonUtils.neverAskAgainSelected(activity, PERMISSION));
    }

    @Test
    public void notificationsEnabled() {
        // Robolectric reports notifications as enabled by default.
        assertTrue(CommonUtils.areNotificationsEnabled(activity));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(CommonUtils.areNotificationsEnabled(activity));
    }

    @Test
    public void openSettingsShowsTheOwnPackage() {
        CommonUtils.openSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI names the app's own package, so its details page is the one that opens.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void installReferrerIsHandedOnOnce() throws Exception {
        PlayStoreReferrerService.register(activity.getApplication(), "utm_source=test");
        CommonUtils.checkInstallReferrer(activity);
        // Idling the main looper runs the queued referrer handling before the started services are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
        Intent campaign = started.get(started.size() - 1);
        assertEquals("com.google.android.gms.analytics.CampaignTrackingService", campaign.getComponent().getClassName());
        // Throws if the package manager does not know the campaign service, which fails the test.
        activity.getPackageManager().getServiceInfo(campaign.getComponent(), 0);
        assertEquals("utm_source=test", campaign.getStringExtra("referrer"));
        // The flag is set once the referrer has been handed on.
        assertTrue(referrerChecked());

        CommonUtils.checkInstallReferrer(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag already set, a second check starts no service.
        assertEquals(started.size(), shadowOf(activity.getApplication()).getAllStartedServices().size());
    }

    @Test
    public void installReferrerWithoutPlayStoreStaysUnchecked() {
        // With no Play Store registered, no referrer arrives and the flag stays false.
        CommonUtils.checkInstallReferrer(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(referrerChecked());
    }

    @Test
    public void applicationVersionOfAnInstalledPackage() {
        PackageInfo app = new PackageInfo();
        app.packageName = BuildConfig.APPLICATION_ID;
        app.setLongVersionCode(BuildConfig.VERSION_CODE);
        app.versionName = BuildConfig.VERSION_NAME;
        shadowOf(activity.getPackageManager()).installPackage(app);
        assertEquals(BuildConfig.VERSION_CODE, ApplicationVersionDeterminer.getApplicationVersion(activity, BuildConfig.APPLICATION_ID));
        assertEquals(BuildConfig.VERSION_NAME, ApplicationVersionDeterminer.getApplicationVersionName(activity, BuildConfig.APPLICATION_ID));
        // An unknown package gives 0 and null rather than an exception.
        assertEquals(0, ApplicationVersionDeterminer.getApplicationVersion(activity, "com.example.unknown"));
        assertNull(ApplicationVersionDeterminer.getApplicationVersionName(activity, "com.example.unknown"));
    }

    private boolean referrerChecked() {
        // getPreferences is the activity's own file, not GENERIC_PREFERENCES.
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false);
    }
}
