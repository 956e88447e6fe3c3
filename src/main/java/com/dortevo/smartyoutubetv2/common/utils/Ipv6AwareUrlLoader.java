/*
 * Gives Glide a loader for GlideUrl models that picks the HTTP stack for each request. When
 * OkHttpManager reports IPv6 disabled, the image is fetched through a process-wide OkHttp client
 * built from OkHttpManager's client. Otherwise it is fetched through Glide's HttpUrlFetcher. The
 * Factory creates loader instances, buildLoadData makes the choice each time it is called, and the
 * chosen fetcher streams the response to Glide, which later calls cleanup or cancel on it.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.dortevo.sharedutils.okhttp.OkHttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Glide loader that fetches images through OkHttp when IPv6 is disabled in {@link OkHttpManager},
 * and through Glide's default {@link HttpUrlFetcher} otherwise.
 */
public final class Ipv6AwareUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * Built on first use by getClient and shared by every loader and fetcher; volatile so the
     * double-checked lock publishes a fully built client.
     */
    private static volatile OkHttpClient sClient;

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height,
                                               @NonNull Options options) {
        int timeoutMs = options.get(HttpGlideUrlLoader.TIMEOUT);

        // The IPv6 check runs on every load, so changing the setting affects the next image
        // without rebuilding the loader.
        DataFetcher<InputStream> fetcher = OkHttpManager.isIpv6Disabled()
                ? new OkHttpFetcher(getClient(timeoutMs), model)
                : new HttpUrlFetcher(model, timeoutMs);

        return new LoadData<>(model, fetcher);
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        // Accepts every GlideUrl, so this loader serves all of them once registered.
        return true;
    }

    @NonNull
    private static OkHttpClient getClient(int timeoutMs) {
        // The timeout passed on the first call is fixed into the cached client; later calls with a
        // different timeout get the same client back.
        if (sClient == null) {
            synchronized (Ipv6AwareUrlLoader.class) {
                if (sClient == null) {
                    OkHttpClient.Builder builder = OkHttpManager.instance().getClient().newBuilder()
                            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS);

                    // The copy starts from the shared client's configuration but drops its
                    // application and network interceptors; the builder is separate, so the shared
                    // client keeps its own.
                    builder.interceptors().clear();
                    builder.networkInterceptors().clear();

                    sClient = builder.build();
                }
            }
        }
        return sClient;
    }

    /**
     * Runs one blocking OkHttp call per load and keeps the stream and body so cleanup can close
     * them.
     */
    private static final class OkHttpFetcher implements DataFetcher<InputStream> {
        private final OkHttpClient mClient;
        private final GlideUrl mUrl;
        private InputStream mStream;
        private ResponseBody mBody;
        /**
         * Volatile because cancel may run on a different thread from the one blocked in execute.
         */
        private volatile Call mCall;

        OkHttpFetcher(OkHttpClient client, GlideUrl url) {
            mClient = client;
            mUrl = url;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            Request.Builder builder = new Request.Builder().url(mUrl.toStringUrl());
            // Copies every header carried by the GlideUrl onto the request.
            for (Map.Entry<String, String> headers : mUrl.getHeaders().entrySet()) {
                builder.addHeader(headers.getKey(), headers.getValue());
            }

            mCall = mClient.newCall(builder.build());

            try {
                Response response = mCall.execute();
                mBody = response.body();
                // A success code with a body hands the stream to Glide; any other status, such as
                // 404, reports an HttpException with that code. mBody stays assigned either way,
                // so cleanup still closes it.
                if (response.isSuccessful() && mBody != null) {
                    mStream = ContentLengthInputStream.obtain(mBody.byteStream(), mBody.contentLength());
                    callback.onDataReady(mStream);
                } else {
                    callback.onLoadFailed(new HttpException(response.message(), response.code()));
                }
            } catch (IOException e) {
                // Network errors and a cancel during execute both end here.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                // Stream first, then body; either may be null when the load failed before reaching
                // it.
                if (mStream != null) {
                    mStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
            if (mBody != null) {
                mBody.close();
            }
        }

        @Override
        public void cancel() {
            if (mCall != null) {
                mCall.cancel();
            }
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }

    public static final class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader, but all of them share the static client.
            return new Ipv6AwareUrlLoader();
        }
        @Override
        public void teardown() {
            // nothing to release
        }
    }
}
