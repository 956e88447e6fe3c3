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

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Fetches a video's player response, trying the player clients in the user's order until one
 * gives a playable answer. Each try is recorded ({@link ClientAttempts}) and timed
 * ({@link FetchStages}); the answer is kept for the video being played ({@link FormatInfoCache}).
 */
public final class VideoInfoService {
    private static final String VERSION = "7.20250101";
    private static final String TV_CLIENT = "TVHTML5";
    private static final List<String> DEFAULT_CLIENTS = Arrays.asList("TVHTML5", "WEB", "ANDROID_VR");
    private static VideoInfoService sInstance;
    private final FormatInfoCache mCache = new FormatInfoCache();
    private volatile String mCurrentClient;
    /** The client that last played a video (kept by the app): asked first; the one that answers is kept. */
    private volatile Function<String, String> mClientPicks = videoId -> null;
    private volatile BiConsumer<String, String> mOnClientPicked = (videoId, client) -> {};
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

    public void setClientPicks(Function<String, String> picks, BiConsumer<String, String> onPicked) {
        mClientPicks = picks;
        mOnClientPicked = onPicked;
    }

    /** The formats of the video to play: a prefetched answer is taken, else the kept or a new one. */
    public MediaItemFormatInfo getFormatInfo(String videoId) {
        return traced(videoId, () -> getOrFetch(videoId));
    }

    /**
     * The formats of a video ahead of its playback: they go to the prefetched slot, which
     * {@link #getFormatInfo} takes, and the answer kept for the video being played stays. Their
     * stages carry the "ahead" mark.
     */
    public MediaItemFormatInfo prefetchFormatInfo(String videoId) {
        return traced(videoId, () -> {
            FetchStages.Fork ahead = FetchStages.fork();
            MediaItemFormatInfo[] info = new MediaItemFormatInfo[1];
            mCache.prefetch(videoId, () -> {
                info[0] = ahead.run(() -> getOrFetch(videoId));
                return Unit.INSTANCE;
            });
            return info[0];
        });
    }

    private MediaItemFormatInfo traced(String videoId, FetchStages.Timed<MediaItemFormatInfo> load) {
        onBaseUrl(ApiClient.getBaseUrl());
        warmUp();
        FetchStages.Span fetch = FetchStages.open(videoId);
        String result = null;
        try {
            MediaItemFormatInfo info = load.run();
            result = info.getClientInfo().getName();
            return info;
        } finally {
            fetch.end(result);
            FetchStages.close();
        }
    }

    private MediaItemFormatInfo getOrFetch(String videoId) {
        MediaItemFormatInfo cached = mCache.takePrefetched(videoId);
        if (cached == null) {
            cached = mCache.get(videoId);
        }
        if (cached != null) {
            FetchStages.mark("cached", cached.getClientInfo().getName());
            return cached;
        }
        int clears = mCache.getClears();
        MediaItemFormatInfo info = fetch(videoId);
        mCache.put(info, clears);
        return info;
    }

    /** Answers, visitor data and the PoToken of another address (the setting changed) are dropped. */
    private synchronized void onBaseUrl(String baseUrl) {
        if (!baseUrl.equals(mBaseUrl)) {
            if (mBaseUrl != null) {
                KeptTokens.INSTANCE.clearTvPoToken();
            }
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
        for (String client : getClients(videoId)) {
            MediaItemFormatInfo info = FetchStages.time("player", client,
                    () -> ClientAttempts.recordException(videoId, client, () -> request(videoId, client)));
            ClientAttempts.Attempt attempt = check(client, info);
            ClientAttempts.record(videoId, attempt);
            if (info != null) {
                last = info;
            }
            if (ClientAttempts.RESULT_OK.equals(attempt.result)) {
                mCurrentClient = client;
                mOnClientPicked.accept(videoId, client);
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
        // The TV client's request carries its PoToken, with the visitor data the token was made for.
        KeptTokens.TvPoToken poToken = TV_CLIENT.equals(clientName) ? getTvPoToken() : null;
        String visitorData = poToken != null ? poToken.getVisitorData() : mVisitorData;
        JsonObject client = new JsonObject();
        client.addProperty("clientName", clientName);
        client.addProperty("clientVersion", VERSION);
        if (visitorData != null) {
            client.addProperty("visitorData", visitorData);
        }
        JsonObject context = new JsonObject();
        context.add("client", client);
        JsonObject body = new JsonObject();
        body.addProperty("videoId", videoId);
        body.add("context", context);
        if (poToken != null) {
            body.addProperty("poToken", poToken.getPoToken());
        }
        PlayerResult result = ApiClient.post("player", body, PlayerResult.class);
        if (result == null || result.playabilityStatus == null) {
            return null;
        }
        YouTubeMediaItemFormatInfo info = new YouTubeMediaItemFormatInfo(result, new YouTubeMediaItemFormatInfo.Client(clientName, VERSION,
                DefaultHeaders.APP_USER_AGENT), System.currentTimeMillis(), poToken != null ? poToken.getPoToken() : null);
        if (poToken != null && info.isUnplayable()) {
            KeptTokens.INSTANCE.clearTvPoToken(); // perhaps refused: the next fetch asks for a new one
        }
        if (info.isLive() && info.containsSabrFormats() && !info.isUnplayable()) {
            info.fetchLiveHead();
        }
        return info;
    }

    /**
     * The kept TV PoToken while it holds for this user agent, else a new one the service makes for
     * the visitor data, kept; null without visitor data or when the service gives none.
     */
    private KeptTokens.TvPoToken getTvPoToken() {
        KeptTokens.TvPoToken kept = KeptTokens.INSTANCE.loadTvPoToken(DefaultHeaders.APP_USER_AGENT);
        if (kept != null) {
            FetchStages.mark("poToken", "kept");
            return kept;
        }
        String visitorData = mVisitorData;
        if (visitorData == null) {
            return null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("visitorData", visitorData);
        try {
            JsonObject answer = FetchStages.time("poToken", "new", () -> ApiClient.post("potoken", body));
            KeptTokens.TvPoToken token = new KeptTokens.TvPoToken(answer.get("poToken").getAsString(), visitorData,
                    answer.get("livingRoomId").getAsString(),
                    System.currentTimeMillis() + answer.get("expiresInSeconds").getAsLong() * 1000, DefaultHeaders.APP_USER_AGENT);
            KeptTokens.INSTANCE.storeTvPoToken(token);
            return token;
        } catch (RuntimeException e) {
            return null; // the request goes without one
        }
    }

    private List<String> getClients(String videoId) {
        List<String> clients = new ArrayList<>(GlobalPreferences.isInitialized() ? MediaServiceData.instance().getClientOrder() : DEFAULT_CLIENTS);
        String pick = mClientPicks.apply(videoId);
        if (pick != null && clients.remove(pick)) {
            clients.add(0, pick);
        }
        return clients;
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
