/*
 * Runs the app-side calls once and prints their results rather than asserting anything, taking the
 * model folder and audio file from system properties. It decodes the audio first, then builds a
 * Robolectric activity with a Play Store referrer service registered and the app's own package
 * installed, so that the referrer check and the version lookups have something to find. The
 * referrer reply is handled through the main looper, so the looper is idled before the started
 * services are read.
 */
package com.taltevo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.galleza.asr.AsrInterface;
import com.galleza.asr.LogLevel;
import com.galleza.asr.TestFileDecoding;
import com.taltevo.aylee.english.BuildConfig;
import com.taltevo.nativecalls.ApplicationVersionDeterminer;
import com.taltevo.nativecalls.CommonUtils;
import com.taltevo.stubs.PlayStoreReferrerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity app's part: mvn test -Dtest=Example -Dmodel=MODEL_FOLDER -Daudio=FILE.wav
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        String model = System.getProperty("model", "/usr/share/pocketsphinx/model/en-us");
        String audio = System.getProperty("audio", "");
        // Keeps engine log lines from mixing with the printed results.
        AsrInterface.setLogLevel(LogLevel.QUIET);
        System.out.println("DecodeFile: " + TestFileDecoding.GetInstance(model, audio).DecodeFile(model, audio));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayStoreReferrerService.register(activity.getApplication(), "utm_source=example");
        PackageInfo app = new PackageInfo();
        app.packageName = BuildConfig.APPLICATION_ID;
        app.setLongVersionCode(BuildConfig.VERSION_CODE);
        app.versionName = BuildConfig.VERSION_NAME;
        // Without this package the version lookups find nothing and give 0 and null, as
        // CommonUtilsTest shows for an unknown name.
        shadowOf(activity.getPackageManager()).installPackage(app);

        CommonUtils.checkInstallReferrer(activity);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
        // The last started service is taken as the campaign intent; this needs the register call
        // above, because with no started service get(-1) throws.
        Intent campaign = started.get(started.size() - 1);
        System.out.println("checkInstallReferrer: started " + campaign.getComponent().getClassName()
                + " with referrer " + campaign.getStringExtra("referrer"));
        System.out.println("getApplicationVersion: " + ApplicationVersionDeterminer.getApplicationVersion(activity, BuildConfig.APPLICATION_ID));
        System.out.println("getApplicationVersionName: " + ApplicationVersionDeterminer.getApplicationVersionName(activity, BuildConfig.APPLICATION_ID));
        System.out.println("areNotificationsEnabled: " + CommonUtils.areNotificationsEnabled(activity));
        System.out.println("getRationaleDisplayStatus: " + CommonUtils.getRationaleDisplayStatus(activity, Manifest.permission.RECORD_AUDIO));
    }
}
