package com.dortevo.leanbackassistant.utils;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dortevo.sharedutils.mylogger.Log;

/**
 * WorkManager that survives a process where nothing initialized it: it initializes it with the
 * default configuration, and a call that still fails is logged instead of crashing the caller.
 */
public final class SafeWorkManager {
    private static final String TAG = SafeWorkManager.class.getSimpleName();
    private static SafeWorkManager sInstance;
    private final WorkManager mWorkManager;

    private SafeWorkManager(WorkManager workManager) {
        mWorkManager = workManager;
    }

    public static synchronized SafeWorkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SafeWorkManager(getWorkManager(context.getApplicationContext()));
        }

        return sInstance;
    }

    public void cancelUniqueWork(String uniqueWorkName) {
        if (mWorkManager != null) {
            mWorkManager.cancelUniqueWork(uniqueWorkName);
        }
    }

    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest work) {
        if (mWorkManager != null) {
            mWorkManager.enqueueUniqueWork(uniqueWorkName, policy, work);
        }
    }

    public void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest work) {
        if (mWorkManager != null) {
            mWorkManager.enqueueUniquePeriodicWork(uniqueWorkName, policy, work);
        }
    }

    private static WorkManager getWorkManager(Context context) {
        try {
            return WorkManager.getInstance(context);
        } catch (IllegalStateException notInitialized) {
            try {
                WorkManager.initialize(context, new Configuration.Builder().build());
                return WorkManager.getInstance(context);
            } catch (IllegalStateException e) {
                Log.e(TAG, "WorkManager unavailable: %s", e.getMessage());
                return null;
            }
        }
    }
}
