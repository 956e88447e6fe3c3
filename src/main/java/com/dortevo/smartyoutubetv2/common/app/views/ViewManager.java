/*
 * Opens screens by their view interface. The skin registry tells which Activity implements each
 * view (and which root Activity is its parent); ViewManager starts it and keeps the stack of open
 * screens, so that closing the last screen opened over no other one brings its parent back, and a
 * skin switch can swap the classes kept in that stack.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewManager {
    private static final String TAG = ViewManager.class.getSimpleName();
    private static ViewManager sInstance;
    private final Context mContext;
    private final Map<Class<?>, Class<? extends Activity>> mViewMapping = new HashMap<>();
    private final Map<Class<? extends Activity>, Class<? extends Activity>> mParentMapping = new HashMap<>();
    /** Classes of the open screens, the top last. */
    private final List<Class<? extends Activity>> mActivityStack = new ArrayList<>();
    private Class<? extends Activity> mRootActivity;

    private ViewManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** One per application: a new application (as each test run has) gets its own. */
    public static ViewManager instance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new ViewManager(context);
        }

        return sInstance;
    }

    public void register(Class<?> viewClass, Class<? extends Activity> activityClass, Class<? extends Activity> parentActivityClass) {
        mViewMapping.put(viewClass, activityClass);

        if (parentActivityClass != null) {
            mParentMapping.put(activityClass, parentActivityClass);
        }
    }

    public void unregisterAll() {
        mViewMapping.clear();
        mParentMapping.clear();
    }

    public void setRoot(Class<? extends Activity> rootActivity) {
        mRootActivity = rootActivity;
    }

    public Class<? extends Activity> getRootActivity() {
        return mRootActivity;
    }

    public Class<? extends Activity> getActivity(Class<?> viewClass) {
        return mViewMapping.get(viewClass);
    }

    /** After a skin switch: the open screens of the old skin count as their counterparts. */
    public void replaceActivities(Map<Class<? extends Activity>, Class<? extends Activity>> replacements) {
        for (int i = 0; i < mActivityStack.size(); i++) {
            Class<? extends Activity> replacement = replacements.get(mActivityStack.get(i));
            if (replacement != null) {
                mActivityStack.set(i, replacement);
            }
        }
    }

    /** Opens the Activity registered for the view interface. */
    public void startView(Class<?> viewClass) {
        Class<? extends Activity> activityClass = mViewMapping.get(viewClass);

        if (activityClass == null) {
            Log.e(TAG, "No Activity registered for " + viewClass.getSimpleName());
            return;
        }

        start(activityClass);
    }

    /** Opens the root screen of the applied skin. */
    public void startDefaultView() {
        if (mRootActivity != null) {
            start(mRootActivity);
        }
    }

    public void onActivityCreated(Activity activity) {
        mActivityStack.add(activity.getClass());
    }

    /**
     * Called when a screen closes: if it was the last open one, has a parent and the user left it
     * (startParent), the parent opens.
     */
    public void onActivityFinished(Activity activity, boolean startParent) {
        mActivityStack.remove(activity.getClass());

        Class<? extends Activity> parent = mParentMapping.get(activity.getClass());

        if (startParent && mActivityStack.isEmpty() && parent != null) {
            start(parent);
        }
    }

    private void start(Class<? extends Activity> activityClass) {
        Intent intent = new Intent(mContext, activityClass);
        // Started from the application context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
    }
}
