/*
 * Entry point of the account sign-in: opens the sign-in screen of the applied skin.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;

public class YTSignInPresenter extends BasePresenter<Void> {
    private static YTSignInPresenter sInstance;

    private YTSignInPresenter(Context context) {
        super(context);
    }

    public static YTSignInPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new YTSignInPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void start() {
        getViewManager().startView(SignInView.class);
    }
}
