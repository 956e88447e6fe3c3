package com.dortevo.sharedutils.okhttp;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.TSIG;

/**
 * DNS over HTTPS (RFC 8484): each query is POSTed as application/dns-message to the endpoint. The
 * endpoint's own host is resolved only through the bootstrap addresses (or the system resolver
 * when there are none), never through the DNS it serves.
 */
public class OkHttpDohResolver implements Resolver {
    private static final MediaType DNS_MESSAGE = MediaType.get("application/dns-message");
    private final HttpUrl mUrl;
    private final OkHttpClient mBaseClient;
    private volatile Duration mTimeout = Duration.ofSeconds(5);

    public OkHttpDohResolver(HttpUrl dohUrl, List<InetAddress> bootstrap) {
        mUrl = dohUrl;
        Dns dns = bootstrap.isEmpty() ? Dns.SYSTEM :
                hostname -> hostname.equalsIgnoreCase(dohUrl.host()) ? bootstrap : Dns.SYSTEM.lookup(hostname);
        // A client of its own: the program's client resolves through this resolver.
        mBaseClient = new OkHttpClient.Builder().dns(dns).build();
    }

    @Override
    public void setTimeout(Duration timeout) {
        mTimeout = timeout;
    }

    @Override
    public Duration getTimeout() {
        return mTimeout;
    }

    @Override
    public CompletionStage<Message> sendAsync(Message query) {
        return sendAsync(query, (Executor) null);
    }

    @Override
    public CompletionStage<Message> sendAsync(Message query, Executor executor) {
        CompletableFuture<Message> result = new CompletableFuture<>();
        // RFC 8484 4.1: the id is 0 in the request, for caching; the answer gets the query's id.
        Message request = query.clone();
        request.getHeader().setID(0);

        OkHttpClient client = mBaseClient.newBuilder()
                .callTimeout(mTimeout.toMillis(), TimeUnit.MILLISECONDS)
                .build();
        Request httpRequest = new Request.Builder()
                .url(mUrl)
                .header("Accept", DNS_MESSAGE.toString())
                .post(RequestBody.create(request.toWire(), DNS_MESSAGE))
                .build();

        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("DoH answered HTTP " + response.code());
                    }
                    Message answer = new Message(body.bytes());
                    answer.getHeader().setID(query.getHeader().getID());
                    result.complete(answer);
                } catch (IOException e) {
                    result.completeExceptionally(e);
                }
            }
        });

        return result;
    }

    // Options of plain DNS transports that have no meaning over HTTPS.

    @Override
    public void setPort(int port) {
    }

    @Override
    public void setTCP(boolean flag) {
    }

    @Override
    public void setIgnoreTruncation(boolean flag) {
    }

    @Override
    public void setEDNS(int version, int payloadSize, int flags, List<EDNSOption> options) {
    }

    @Override
    public void setTSIGKey(TSIG key) {
    }
}
