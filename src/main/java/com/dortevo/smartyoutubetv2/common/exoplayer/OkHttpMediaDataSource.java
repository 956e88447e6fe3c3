package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stands in for ExoPlayer's OkHttp extension, which the package registry doesn't serve for 2.19.1.
 * <p>
 * The player's media requests over OkHttp, the engine the network setting can choose: the app's
 * client shares its connections (warmed ones too), and its calls can be canceled. Failures are the
 * HttpDataSource exceptions, so the host fallback tells a host that doesn't answer from one that
 * refuses.
 */
final class OkHttpMediaDataSource extends BaseDataSource {
    private final Call.Factory mCallFactory;
    private final String mUserAgent;
    private DataSpec mDataSpec;
    private Response mResponse;
    private InputStream mStream;
    private long mBytesLeft;

    OkHttpMediaDataSource(Call.Factory callFactory, String userAgent) {
        super(true);
        mCallFactory = callFactory;
        mUserAgent = userAgent;
    }

    static DataSource.Factory factory(Call.Factory callFactory, String userAgent) {
        return () -> new OkHttpMediaDataSource(callFactory, userAgent);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mDataSpec = dataSpec;
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", mUserAgent);
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            request.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length != C.LENGTH_UNSET ? dataSpec.position + dataSpec.length - 1 : ""));
        }
        byte[] body = dataSpec.httpBody;
        request.method(dataSpec.getHttpMethodString(), body != null ? RequestBody.create(body)
                : dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST ? RequestBody.create(new byte[0]) : null);
        Response response;
        try {
            response = mCallFactory.newCall(request.build()).execute();
        } catch (IOException e) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(e, dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        if (!response.isSuccessful()) {
            Map<String, List<String>> headers = response.headers().toMultimap();
            byte[] errorBody = response.body() != null ? response.body().bytes() : new byte[0];
            response.close();
            throw new HttpDataSource.InvalidResponseCodeException(response.code(), response.message(), null, headers,
                    dataSpec, errorBody);
        }
        mResponse = response;
        mStream = response.body().byteStream();
        // A server that ignores the range answers 200 from the start.
        long skip = response.code() == 200 ? dataSpec.position : 0;
        long contentLength = response.body().contentLength();
        mBytesLeft = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength != -1 ? contentLength - skip : C.LENGTH_UNSET;
        transferStarted(dataSpec);
        try {
            while (skip > 0) {
                long skipped = mStream.skip(skip);
                if (skipped <= 0) {
                    throw new IOException("Can't skip to " + dataSpec.position);
                }
                skip -= skipped;
            }
        } catch (IOException e) {
            close();
            throw HttpDataSource.HttpDataSourceException.createForIOException(e, dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        return mBytesLeft;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (mBytesLeft == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = mStream.read(buffer, offset, mBytesLeft == C.LENGTH_UNSET ? length : (int) Math.min(length, mBytesLeft));
        } catch (IOException e) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(e, mDataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (mBytesLeft != C.LENGTH_UNSET) {
            mBytesLeft -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return mResponse != null ? Uri.parse(mResponse.request().url().toString()) : null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return mResponse != null ? mResponse.headers().toMultimap() : Collections.emptyMap();
    }

    @Override
    public void close() {
        if (mResponse != null) {
            mResponse.close();
            mResponse = null;
            mStream = null;
            transferEnded();
        }
    }
}
