package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ReleaseNotesView;
import com.dortevo.smartyoutubetv2.common.misc.GitHubReleases;

/**
 * Opens one release's notes on their own screen and runs the caller's callback when that screen
 * closes.
 */
public class ReleaseNotesPresenter extends BasePresenter<ReleaseNotesView> {
    private static ReleaseNotesPresenter sInstance;
    private GitHubReleases.Release mRelease;
    private Runnable mOnClose;

    private ReleaseNotesPresenter(Context context) {
        super(context);
    }

    public static ReleaseNotesPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new ReleaseNotesPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void show(GitHubReleases.Release release, Runnable onClose) {
        mRelease = release;
        mOnClose = onClose;
        getViewManager().startView(ReleaseNotesView.class);
    }

    @Override
    public void onViewInitialized() {
        if (getView() != null && mRelease != null) {
            getView().show(mRelease);
        }
    }

    /**
     * The notes screen closed for good: the callback runs once.
     */
    @Override
    public void onFinish() {
        Runnable onClose = mOnClose;
        mOnClose = null;
        mRelease = null;
        if (onClose != null) {
            onClose.run();
        }
    }
}
