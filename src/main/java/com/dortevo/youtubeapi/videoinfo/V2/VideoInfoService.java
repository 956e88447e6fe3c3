package com.dortevo.youtubeapi.videoinfo.V2;

import com.dortevo.googlecommon.common.helpers.DefaultHeaders;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItemFormatInfo;
import com.dortevo.youtubeapi.service.internal.FormatInfoCache;
import com.dortevo.youtubeapi.service.internal.KeptTokens;
import com.dortevo.youtubeapi.service.internal.MediaServiceData;
import com.dortevo.youtubeapi.videoinfo.models.PlayerResult;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a video's player response, trying the player clients in the user's order until one
 * gives a playable answer. Each try is recorded ({@link ClientAttempts}) and timed
 * ({@link FetchStages}); the answer is kept for the video being played ({@link FormatInfoCache}).
 */
public final class VideoInfoService {
    private static final String VERSION = "7.20250101";
    private static final List<String> DEFAULT_CLIENTS = Arrays.asList("TVHTML5", "WEB", "ANDROID_VR");
    private static VideoInfoService sInstance;
    private final FormatInfoCache mCache = new FormatInfoCache();
    private volatile String mCurrentClient;
    private volatile String mVisitorData;
    private boolean mIsWarmedUp;
    /** The service address the kept answers and the visitor data came from. */
    private String mBaseUrl;

    public static VideoInfoService instance() {
        if (sInstance == null) {
            sInstance = new VideoInfoService();
        }

        return sInstance;
    }

    public String getCurrentClientName() {
        return mCurrentClient;
    }

    public MediaItemFormatInfo getFormatInfo(String videoId) {
        onBaseUrl(ApiClient.getBaseUrl());
        warmUp();
        FetchStages.Span fetch = FetchStages.open(videoId);
        String result = null;
        try {
            MediaItemFormatInfo cached = mCache.takePrefetched(videoId);
            if (cached == null) {
                cached = mCache.get(videoId);
            }
            if (cached != null) {
                FetchStages.mark("cached", cached.getClientInfo() != null ? cached.getClientInfo().getName() : null);
                result = "cached";
                return cached;
            }
            int clears = mCache.getClears();
            MediaItemFormatInfo info = fetch(videoId);
            mCache.put(info, clears);
            result = info.getClientInfo().getName();
            return info;
        } finally {
            fetch.end(result);
            FetchStages.close();
        }
    }

    /** Answers and visitor data of another address (the setting changed) are dropped. */
    private synchronized void onBaseUrl(String baseUrl) {
        if (!baseUrl.equals(mBaseUrl)) {
            mBaseUrl = baseUrl;
            mIsWarmedUp = false;
            mCache.clear();
        }
    }

    /** Drops the kept answers (after a reload was asked, or a sign-in change). */
    public void clear() {
        mCache.clear();
    }

    private MediaItemFormatInfo fetch(String videoId) {
        ClientAttempts.clear(videoId);
        MediaItemFormatInfo last = null;
        for (String client : getClients()) {
            MediaItemFormatInfo info = FetchStages.time("player", client,
                    () -> ClientAttempts.recordException(videoId, client, () -> request(videoId, client)));
            ClientAttempts.Attempt attempt = check(client, info);
            ClientAttempts.record(videoId, attempt);
            if (info != null) {
                last = info;
            }
            if (ClientAttempts.RESULT_OK.equals(attempt.result)) {
                mCurrentClient = client;
                return info;
            }
        }
        if (last == null) {
            throw new IllegalStateException("No player response for " + videoId);
        }
        return last;
    }

    private static ClientAttempts.Attempt check(String client, MediaItemFormatInfo info) {
        if (info == null) {
            return ClientAttempts.Attempt.nullResponse(client);
        }
        if (info.isUnplayable()) {
            String reason = info.getPlayabilityReason();
            boolean isMembersOnly = reason != null && reason.toLowerCase(Locale.ROOT).contains("members-only");
            return ClientAttempts.Attempt.unplayable(client, info.getPlayabilityStatus(), reason, isMembersOnly);
        }
        if (info.isLive() && info.getHlsManifestUrl() == null && info.getDashManifestUrl() == null && !info.containsSabrFormats()) {
            return ClientAttempts.Attempt.noLiveManifest(client);
        }
        if (!info.isLive() && info.getAdaptiveFormats().isEmpty() && info.getUrlFormats().isEmpty()) {
            return ClientAttempts.Attempt.noRegularFormats(client);
        }
        return ClientAttempts.Attempt.ok(client);
    }

    private MediaItemFormatInfo request(String videoId, String clientName) {
        JsonObject client = new JsonObject();
        client.addProperty("clientName", clientName);
        client.addProperty("clientVersion", VERSION);
        if (mVisitorData != null) {
            client.addProperty("visitorData", mVisitorData);
        }
        JsonObject context = new JsonObject();
        context.add("client", client);
        JsonObject body = new JsonObject();
        body.addProperty("videoId", videoId);
        body.add("context", context);
        PlayerResult result = ApiClient.post("player", body, PlayerResult.class);
        if (result == null || result.playabilityStatus == null) {
            return null;
        }
        YouTubeMediaItemFormatInfo info = new YouTubeMediaItemFormatInfo(result,
                new YouTubeMediaItemFormatInfo.Client(clientName, VERSION, DefaultHeaders.APP_USER_AGENT), System.currentTimeMillis());
        if (info.isLive() && info.containsSabrFormats() && !info.isUnplayable()) {
            info.fetchLiveHead();
        }
        return info;
    }

    private static List<String> getClients() {
        return GlobalPreferences.isInitialized() ? MediaServiceData.instance().getClientOrder() : DEFAULT_CLIENTS;
    }

    /**
     * Once, before the first fetch: opens the connection to the service and gets the visitor data
     * that the player requests carry.
     */
    private synchronized void warmUp() {
        if (mIsWarmedUp) {
            return;
        }
        mIsWarmedUp = true;
        WarmUps.Recorder run = WarmUps.begin();
        FetchStages.runWarmUp(() -> {
            WarmUps.StepRecorder step = run.beginStep("visitor");
            try {
                JsonObject result = FetchStages.time("visitor", null, () -> ApiClient.post("visitor_id", new JsonObject()));
                mVisitorData = result.has("visitorData") ? result.get("visitorData").getAsString() : null;
                step.end(mVisitorData != null ? "ok" : "empty", KeptTokens.visitorIdOf(mVisitorData));
            } catch (RuntimeException e) {
                step.end("error", e.getMessage());
            }
        });
        run.end();
    }
}
