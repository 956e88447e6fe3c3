/*
 * Supplies `SabrLiveHead` with its data over HTTP. `install` registers an instance, and `fetch`
 * posts a protobuf body built by `SabrLiveHeadProtocol` to the stream URL. The UMP reply is parsed
 * and either yields the head or names a new URL to retry at. A non-success status, a missing body
 * or too many redirects give null, while network errors and timeouts propagate as `IOException`.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import com.google.android.exoplayer2.source.sabr.SabrLiveHeadProtocol;
import com.google.android.exoplayer2.source.sabr.parser.misc.Utils;
import com.dortevo.googlecommon.common.helpers.DefaultHeaders;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.youtubeapi.videoinfo.SabrLiveHead;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the live head of a SABR stream over HTTP.
 * <p>
 * Uses the client of the {@link OkHttpManager} with a call timeout and follows up to
 * {@link #MAX_REDIRECTS} redirects given in the response.
 */
public final class SabrLiveHeadFetcher implements SabrLiveHead.Source {
    private static final String TAG = "SabrLiveHeadFetcher";
    private static final long TIMEOUT_MS = 5_000;
    private static final int MAX_REDIRECTS = 2;
    private static final MediaType PROTOBUF = MediaType.parse("application/x-protobuf");

    /**
     * Registers this one into {@link SabrLiveHead}.
     */
    public static void install() {
        SabrLiveHead.setSource(new SabrLiveHeadFetcher());
    }

    @Override
    public SabrLiveHead fetch(String url, String videoId, String poToken, MediaItemFormatInfo.ClientInfo client,
                              SabrLiveHead.Format audio, SabrLiveHead.Format video) throws IOException {
        // Built once and posted again on every attempt, since only the URL changes between
        // redirects.
        byte[] body = SabrLiveHeadProtocol.createRequestBody(videoId, poToken, client, audio, video);
        // The call timeout bounds each attempt, including reading the body inside the try, so
        // three attempts can take up to about 15 s in all.
        OkHttpClient http = OkHttpManager.instance()
                .getClient()
                .newBuilder()
                .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        // `redirects` runs 0, 1, 2, which allows the first request plus two redirects. If the
        // third reply still only redirects, the loop ends and null is returned.
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            Request request = new Request.Builder()
                    .url(Utils.updateQuery(url, "rn", 0))
                    .header("User-Agent", DefaultHeaders.APP_USER_AGENT)
                    .header("Accept", "application/vnd.yt-ump")
                    .post(RequestBody.create(body, PROTOBUF))
                    .build();

            // Try-with-resources closes the response on every path, including `continue`, before
            // the next attempt.
            try (Response response = http.newCall(request).execute()) {
                ResponseBody result = response.body();
                if (!response.isSuccessful() || result == null) {
                    Log.e(TAG, "Response %s", response.code());
                    return null;
                }

                SabrLiveHeadProtocol.Result parsed = SabrLiveHeadProtocol.readResponse(result.byteStream());
                // A redirect is followed only when no head came; if a reply carries both, the head
                // wins, and if it carries neither, null is returned.
                if (parsed.head == null && parsed.redirectUrl != null) {
                    url = parsed.redirectUrl;
                    continue;
                }
                return parsed.head;
            }
        }
        return null;
    }
}
