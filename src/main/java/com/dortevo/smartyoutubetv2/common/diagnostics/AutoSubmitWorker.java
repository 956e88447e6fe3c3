/*
 * Runs diagnostics submission through WorkManager while the auto-submit setting is on. schedule
 * either cancels both unique works or enqueues a one-time run and a daily periodic run, both of
 * which need a connected network and back off exponentially from one minute. doWork checks the
 * setting again, calls DataSubmitter.submit, and maps the outcome to success, retry or failure,
 * allowing a limited number of retries.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dortevo.leanbackassistant.utils.SafeWorkManager;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Submits diagnostics data in the background while auto-submit is enabled: once after scheduling
 * and then daily, with exponential backoff on retriable errors.
 */
public class AutoSubmitWorker extends Worker {
    private static final String TAG = AutoSubmitWorker.class.getSimpleName();
    /**
     * The one-time and daily works have separate unique names, so each can be kept or cancelled on
     * its own.
     */
    private static final String WORK_NAME_ONCE = TAG;
    private static final String WORK_NAME_DAILY = TAG + "Daily";
    // Retries stop after this many attempts.
    private static final int MAX_RUN_ATTEMPTS = 5;

    public AutoSubmitWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Meant to be called again whenever the setting changes; the unique names keep repeated calls
     * from piling up duplicate work.
     */
    public static void schedule(Context context) {
        SafeWorkManager workManager = SafeWorkManager.getInstance(context);

        // Auto-submit is off: drop any scheduled work.
        if (!DebuggingData.instance(context).isAutoSubmitEnabled()) {
            workManager.cancelUniqueWork(WORK_NAME_ONCE);
            workManager.cancelUniqueWork(WORK_NAME_DAILY);
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // KEEP: work that is already pending is not restarted.
        workManager.enqueueUniqueWork(WORK_NAME_ONCE, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(AutoSubmitWorker.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                        .addTag(TAG)
                        .build());

        // Daily run while enabled.
        workManager.enqueueUniquePeriodicWork(WORK_NAME_DAILY, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AutoSubmitWorker.class, 1, TimeUnit.DAYS)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                        .addTag(TAG)
                        .build());
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The option may have been turned off after the work was scheduled.
        if (!DebuggingData.instance(context).isAutoSubmitEnabled()) {
            // Success rather than failure, so WorkManager does not retry a run the user has turned
            // off.
            return Result.success();
        }

        try {
            String reportId = DataSubmitter.submit(context, true);
            // A null ID means the submitter found nothing new to send.
            Log.i(TAG, reportId != null ? "Submitted. ID: " + reportId : "Nothing new to submit");
            return Result.success();
        } catch (DataSubmitter.SubmitException e) {
            // Only rate limiting and server errors are worth retrying.
            boolean retriable = e.code == 429 || e.code >= 500;
            Log.e(TAG, "Can't submit: " + e.getMessage());
            // getRunAttemptCount is 0 on the first run, so retries are returned on attempts 0 to 4
            // and the run at attempt 5 fails.
            return retriable && getRunAttemptCount() < MAX_RUN_ATTEMPTS
                    ? Result.retry() : Result.failure();
        } catch (IOException | RuntimeException e) {
            // Network and unexpected errors are retried too.
            Log.e(TAG, "Can't submit: " + e.getMessage());
            // Unlike HTTP errors, every IOException or RuntimeException is retried until the
            // attempt limit.
            return getRunAttemptCount() < MAX_RUN_ATTEMPTS ? Result.retry() : Result.failure();
        }
    }
}
