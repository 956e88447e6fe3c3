/*
 * Start-up facts of the program: the package of the companion (bridge) launcher that started it,
 * whose icon the browse screen shows as its logo.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class SplashPresenter {
    private static SplashPresenter sInstance;
    private final String mPackageName;
    private String mBridgePackageName;

    private SplashPresenter(Context context) {
        mPackageName = context.getPackageName();
    }

    public static SplashPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SplashPresenter(context);
        }

        return sInstance;
    }

    /** Called by the launcher screen: another app's package that referred the start is the bridge. */
    public void onStart(Activity launcher) {
        Uri referrer = launcher.getReferrer();

        if (referrer != null && "android-app".equals(referrer.getScheme()) && !mPackageName.equals(referrer.getHost())) {
            mBridgePackageName = referrer.getHost();
        }
    }

    /** Null when the program was started directly. */
    public String getBridgePackageName() {
        return mBridgePackageName;
    }
}
