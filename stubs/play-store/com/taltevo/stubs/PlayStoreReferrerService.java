/*
 * Stand-in for the Play Store's install-referrer service, which can't be had here: a binder that
 * answers the referrer it was given, and its registration under Robolectric as the Play Store.
 */
package com.taltevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {

    private final String referrer;

    public PlayStoreReferrerService(String referrer) {
        this.referrer = referrer;
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        return details;
    }

    /** Installs a Play Store that holds this service, and binds its name to it. */
    public static void register(Application application, String referrer) {
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.installPackage(store);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(application).setComponentNameAndServiceForBindService(service, new PlayStoreReferrerService(referrer));
    }
}
