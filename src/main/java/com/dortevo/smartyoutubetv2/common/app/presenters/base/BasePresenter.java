/*
 * Base of the presenters: holds the view (weakly, a new view replaces the old one) and the context
 * of the screen that uses the presenter, falling back to the application context once that screen
 * is gone.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.base;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<T> {
    private WeakReference<T> mView = new WeakReference<>(null);
    private WeakReference<Context> mActivity = new WeakReference<>(null);
    private Context mApplicationContext;

    protected BasePresenter(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        if (context == null) {
            return;
        }
        mApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (context instanceof Activity) {
            mActivity = new WeakReference<>(context);
        }
    }

    /** The screen's Activity while it lives, else the application context. */
    public Context getContext() {
        Context activity = mActivity.get();
        if (activity instanceof Activity && !((Activity) activity).isFinishing() && !((Activity) activity).isDestroyed()) {
            return activity;
        }
        return mApplicationContext;
    }

    /**
     * Null also once the view's screen is closing or gone (a fragment without its Activity): a
     * closed screen takes no more content.
     */
    public T getView() {
        T view = mView.get();
        if (view instanceof Fragment && ((Fragment) view).getActivity() == null) {
            return null;
        }
        Context context = view instanceof Fragment ? ((Fragment) view).getActivity()
                : view instanceof android.view.View ? ((android.view.View) view).getContext() : view instanceof Context ? (Context) view : null;
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return null;
        }
        return view;
    }

    public void setView(T view) {
        mView = new WeakReference<>(view);
        if (view instanceof Fragment && ((Fragment) view).getActivity() != null) {
            setContext(((Fragment) view).getActivity());
        } else if (view instanceof Context) {
            setContext((Context) view);
        }
    }

    /** True when a newer view took the place of the given one. */
    public boolean isReplacedView(Object view) {
        T current = getView();
        return current != null && current != view;
    }

    public ContentService getContentService() {
        return YouTubeServiceManager.instance().getContentService();
    }

    public SignInService getSignInService() {
        return YouTubeServiceManager.instance().getSignInService();
    }

    public ViewManager getViewManager() {
        return ViewManager.instance(getContext());
    }

    public void onViewInitialized() {
        // Subclasses fill the new view
    }

    public void onViewResumed() {
        // Subclasses refresh what may have changed meanwhile
    }

    public void onViewPaused() {
        // Subclasses stop what runs only while the view is shown
    }

    public void onViewDestroyed() {
        mView = new WeakReference<>(null);
    }

    public void onFinish() {
        // Subclasses drop what they keep for a screen that is closed for good
    }
}
