/*
 * Chooses the host for one media URL, escalating from the given host to a fallback host and then a
 * redirector as failures accumulate. resolve resets state when the media changes and maps the URL
 * for the current step; onHostFailure advances the step and re-resolves; onSuccess clears the
 * failure count.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import com.google.android.exoplayer2.source.sabr.GoogleVideoHosts;

final class GoogleVideoFallback {
    static final int STEP_GIVEN = 0;
    static final int STEP_FALLBACK = 1;
    static final int STEP_REDIRECTOR = 2;
    static final int GIVEN_HOST_FAILURES = 2;

    private String mMediaUrl;
    private int mStep;
    private int mFailures;

    String resolve(String mediaUrl, boolean included) {
        if (!GoogleVideoHosts.isSameMedia(mediaUrl, mMediaUrl)) {
            mMediaUrl = mediaUrl;
            mStep = STEP_GIVEN;
            mFailures = 0;
        }
        // A URL already marked as failed skips the given host at once, even on its first resolve.
        if (mStep == STEP_GIVEN && GoogleVideoHosts.isNetworkFailed(mediaUrl) && GoogleVideoHosts.toFallbackUrl(mediaUrl) != null) {
            mStep = STEP_FALLBACK;
            mFailures = 0;
        }
        String resolvedUrl = null;
        if (mStep == STEP_REDIRECTOR && included) {
            resolvedUrl = GoogleVideoHosts.toRedirectorUrl(mediaUrl);
        }
        if (resolvedUrl == null && mStep != STEP_GIVEN) {
            resolvedUrl = GoogleVideoHosts.toFallbackUrl(mediaUrl);
        }
        return resolvedUrl != null ? resolvedUrl : mediaUrl;
    }

    void onSuccess() {
        mFailures = 0;
    }

    String onHostFailure(String resolvedUrl, boolean refreshable, boolean included) {
        if (mMediaUrl == null) {
            return null;
        }
        // A refreshable failure counts double, so one refreshable failure or two plain ones move
        // off the given host.
        mFailures += refreshable ? GIVEN_HOST_FAILURES : 1;
        if (mStep == STEP_GIVEN && mFailures < GIVEN_HOST_FAILURES) {
            return null;
        }
        int nextStep = getNextStep(mMediaUrl, mStep, included);
        // With no further step, the URL is left unmarked and null means nothing to retry.
        if (nextStep == mStep) {
            return null;
        }
        GoogleVideoHosts.markNetworkFailed(resolvedUrl);
        mStep = nextStep;
        mFailures = 0;
        return resolve(mMediaUrl, included);
    }

    int getStep() {
        return mStep;
    }

    private static int getNextStep(String url, int step, boolean included) {
        boolean hasRedirector = included && GoogleVideoHosts.toRedirectorUrl(url) != null;
        if (step == STEP_GIVEN && GoogleVideoHosts.toFallbackUrl(url) != null) {
            return STEP_FALLBACK;
        }
        // Reached from fallback, or from the given host when no fallback exists.
        if (step != STEP_REDIRECTOR && hasRedirector) {
            return STEP_REDIRECTOR;
        }
        return step;
    }
}
