package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.dortevo.googlecommon.common.helpers.DefaultHeaders;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.smartyoutubetv2.common.diagnostics.Connections;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.CancelableCalls;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.SabrHostPrewarmer;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.SabrLiveHeadFetcher;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.SabrSessionRefresher;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.sabr.SabrMediaSource;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.ResolvingDataSource;

/**
 * Joins the media sources and the guards of the media hosts to the player. {@link #init} runs at
 * the program's start (a live format info fetched ahead asks for its head) and when the player
 * controller is made (again is harmless). The player builds its media
 * {@link DataSource.Factory} from {@link #createHttpFactory} through {@link #wrap}, a SABR source
 * through {@link #createSabrSource} when the format info offers SABR, and a DASH source through
 * {@link #createDashSource} when it offers a DASH manifest.
 */
public final class MediaDataSources {
    /** The DataSpec flag that lets {@link HedgedDataSource} open a GET on a second connection. */
    static final int FLAG_HEDGED = 16;

    private MediaDataSources() {
    }

    /**
     * Validated-network state for the host fallback, the cancel of canceled media calls, the live
     * head of SABR streams and the warm-up of the hosts SABR streams are redirected to.
     */
    public static void init(Context context) {
        ValidatedNetworkState.install(context);
        CancelableCalls.install();
        SabrLiveHeadFetcher.install();
        SabrHostPrewarmer.init(context);
    }

    /**
     * The SABR source of a video whose format info {@link MediaItemFormatInfo#containsSabrFormats
     * offers SABR}, loading through the factory {@link #wrap} gave. Its session is renewed from a
     * new player response when the stream asks; the listener hears of the new formats.
     */
    public static MediaSource createSabrSource(MediaItemFormatInfo formatInfo, DataSource.Factory mediaDataSourceFactory,
                                               @Nullable SabrSessionRefresher.Listener listener) {
        SabrManifest manifest = SabrManifestParser.parse(formatInfo);
        manifest.setSessionRefresher(new SabrSessionRefresher(formatInfo.getVideoId(), listener));
        return new SabrMediaSource.Factory(mediaDataSourceFactory).createMediaSource(manifest);
    }

    /**
     * The DASH source of a video whose format info offers a DASH manifest; the segments of a live
     * (or ended live) stream load {@link #prefetching}.
     */
    public static MediaSource createDashSource(MediaItemFormatInfo formatInfo, DataSource.Factory mediaDataSourceFactory) {
        return new DashMediaSource.Factory(prefetching(formatInfo, mediaDataSourceFactory))
                .createMediaSource(MediaItem.fromUri(Uri.parse(formatInfo.getDashManifestUrl())));
    }

    /**
     * For a DASH live stream with short segments (or one that has ended), the next segments are
     * downloaded ahead while one plays; other streams keep the factory.
     */
    public static DataSource.Factory prefetching(MediaItemFormatInfo formatInfo, DataSource.Factory mediaDataSourceFactory) {
        if (formatInfo.isLive()) {
            return LiveSegmentPrefetcher.isNeeded(formatInfo.getSegmentDurationUs())
                    ? new LiveSegmentPrefetcher(mediaDataSourceFactory) : mediaDataSourceFactory;
        }
        LiveSegmentPrefetcher prefetcher = LiveSegmentPrefetcher.ofEndedStream(formatInfo, mediaDataSourceFactory);
        return prefetcher != null ? prefetcher : mediaDataSourceFactory;
    }

    /**
     * The player's HTTP requests: over the app's OkHttp client when the network engine is OkHttp,
     * with each media call canceled along with its load; else the platform's. The diagnostics time
     * each opening.
     */
    public static DataSource.Factory createHttpFactory(Context context) {
        DataSource.Factory factory;
        if (Utils.getEffectiveNetworkEngine(context).startsWith("okhttp")) {
            factory = OkHttpMediaDataSource.factory(new CancelableCalls(OkHttpManager.instance().getClient()),
                    DefaultHeaders.APP_USER_AGENT);
        } else {
            factory = new DefaultHttpDataSource.Factory().setUserAgent(DefaultHeaders.APP_USER_AGENT)
                    .setAllowCrossProtocolRedirects(true);
        }
        DataSource.Factory upstream = factory;
        return () -> Connections.timeOpenings(upstream.createDataSource());
    }

    /**
     * Media requests leave a host that doesn't answer for its fallback node or the redirector, and
     * media GETs are asked again on a second connection when the first gets no answer in time.
     */
    public static DataSource.Factory wrap(DataSource.Factory upstreamFactory) {
        return new ResolvingDataSource.Factory(
                GoogleVideoFallbackDataSource.wrap(HedgedDataSource.wrap(upstreamFactory)),
                spec -> spec.httpMethod == DataSpec.HTTP_METHOD_GET
                        ? spec.buildUpon().setFlags(spec.flags | FLAG_HEDGED).build() : spec);
    }
}
