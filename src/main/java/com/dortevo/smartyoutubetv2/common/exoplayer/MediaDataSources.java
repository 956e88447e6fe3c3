package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.exoplayer.other.CancelableCalls;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ResolvingDataSource;

/**
 * Joins the guards of the media hosts to the player. {@link #init} runs at app start; the player
 * builds its media {@link DataSource.Factory} through {@link #wrap}.
 */
public final class MediaDataSources {
    /** The DataSpec flag that lets {@link HedgedDataSource} open a GET on a second connection. */
    static final int FLAG_HEDGED = 16;

    private MediaDataSources() {
    }

    /** Validated-network state for the host fallback, and the cancel of canceled media calls. */
    public static void init(Context context) {
        ValidatedNetworkState.install(context);
        CancelableCalls.install();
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
