/*
 * The sign-in screen: asks the sign-in service for a device code, shows it with the address where
 * to enter it, waits until the code is approved there, then selects the new account and closes.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.youtubeapi.service.YouTubeSignInService;

import io.reactivex.disposables.Disposable;

public class SignInPresenter extends BasePresenter<SignInView> {
    private static final String TAG = SignInPresenter.class.getSimpleName();
    private static SignInPresenter sInstance;
    private Disposable mCodeAction;
    private Disposable mSignInAction;

    private SignInPresenter(Context context) {
        super(context);
    }

    public static SignInPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SignInPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    @Override
    public void onViewInitialized() {
        updateCode();
    }

    @Override
    public void onViewDestroyed() {
        super.onViewDestroyed();
        RxHelper.disposeActions(mCodeAction, mSignInAction);
    }

    /** The screen was opened again: a new code. */
    public boolean onViewRestarted() {
        updateCode();
        return true;
    }

    /** "Get a new code". */
    public void onActionClicked() {
        updateCode();
    }

    private void updateCode() {
        RxHelper.disposeActions(mCodeAction, mSignInAction);
        YouTubeSignInService service = YouTubeSignInService.instance();

        mCodeAction = RxHelper.execute(service.getDeviceCodeObserve(), code -> {
            if (getView() != null) {
                getView().showCode(code.getUserCode(), code.getVerificationUrl());
            }
            mSignInAction = RxHelper.execute(service.signInObserve(code), account -> {
                MediaServiceManager.instance().onAccountChanged();
                if (getView() != null) {
                    getView().close();
                }
            }, error -> Log.e(TAG, "Sign-in failed: %s", error.getMessage()));
        }, error -> {
            Log.e(TAG, "No sign-in code: %s", error.getMessage());
            if (getView() != null) {
                getView().showCode(null, null);
            }
        });
    }
}
