/*
 * Resolves host names by sending A and AAAA queries through dnsjava Resolvers: either plain
 * SimpleResolvers built from IP strings, or one OkHttpDohResolver for an https endpoint. lookup
 * runs the AAAA query on a daemon pool while the A query runs on the caller's thread, then puts
 * IPv6 first only if a one-time, process-wide probe found IPv6 reachable. queryWithFallback caches
 * each type and host answer for its smallest record TTL, capped at ten minutes. On a cache miss it
 * tries the servers in turn, starting with the last one that answered. When both families come
 * back empty, the system resolver answers instead.
 */
package com.dortevo.sharedutils.okhttp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Dns;
import okhttp3.HttpUrl;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Resolves through public DNS servers (plain or DoH), running AAAA in parallel with A, owning
 * TTL-bounded caching and failover between the servers.
 */
public class PublicDnsResolver implements Dns {
    private static final long SERVER_TIMEOUT_MS = 5_000;
    private static final long QUERY_TIMEOUT_MS = 10_000;
    private static final long MAX_CACHE_MS = 10 * 60 * 1_000; // limitation for TTL
    private static final int PROBE_TIMEOUT_MS = 500;
    private final List<Resolver> mServers;
    private final Map<String, Answer> mCache = new ConcurrentHashMap<>();
    private volatile int mAnswering;
    /**
     * A cached pool gives each concurrent lookup its own AAAA worker, and daemon threads mean an
     * in-flight query never keeps the JVM running.
     */
    private static final ExecutorService sAaaaQueries = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PublicDnsResolver AAAA");
        t.setDaemon(true);
        return t;
    });

    // Whether an IPv6 address is reachable on this network. null = not probed yet. Computed once
    // (on the first non-empty AAAA answer) and shared by all resolvers.
    private static final Object sLock = new Object();
    private static volatile Boolean sIsIpv6Reachable;

    /** Reachability probe for an IP address; replaceable via {@link #resetIpv6Probe}. */
    interface Probe {
        boolean isReachable(InetAddress address);
    }

    static final Probe DEFAULT_PROBE = PublicDnsResolver::isReachable;
    /**
     * Swapped only under sLock together with clearing the verdict, so the next probe always uses
     * the newly installed one.
     */
    private static volatile Probe sProbe = DEFAULT_PROBE;

    /**
     * The list is copied so later changes by the caller cannot reorder failover.
     */
    PublicDnsResolver(List<Resolver> servers) {
        if (servers.isEmpty()) {
            throw new IllegalArgumentException("No DNS server");
        }
        mServers = new ArrayList<>(servers);
        // The 10 s query budget is split across servers and capped at 5 s each: one server gets
        // 5000 ms and four get 2500 ms, so a full failover pass stays near the budget.
        Duration timeout = Duration.ofMillis(Math.min(SERVER_TIMEOUT_MS, QUERY_TIMEOUT_MS / mServers.size()));
        for (Resolver server : mServers) {
            server.setTimeout(timeout);
        }
    }

    public static PublicDnsResolver plain(List<String> serverIps) {
        Map<String, Resolver> servers = plainServers(serverIps);
        return servers.isEmpty() ?
                null : new PublicDnsResolver(new ArrayList<>(servers.values()));
    }

    /**
     * Keys are trimmed IP strings, so duplicates collapse into one entry. LinkedHashMap keeps the
     * configured order, which becomes the failover order. Entries that fail to parse are skipped.
     */
    static Map<String, Resolver> plainServers(List<String> serverIps) {
        Map<String, Resolver> servers = new LinkedHashMap<>();
        for (String serverIp : serverIps) {
            InetAddress address = parseAddress(serverIp);
            if (address != null) {
                servers.put(serverIp.trim(), new SimpleResolver(address));
            }
        }
        return servers;
    }

    public static PublicDnsResolver doh(String dohUrl, List<String> serverIps) {
        Resolver server = dohServer(dohUrl, serverIps);
        return server != null ? new PublicDnsResolver(Collections.singletonList(server)) : null;
    }

    /**
     * Returns null only for a missing, unparseable or non-https URL; bootstrap IPs that fail to
     * parse are dropped, and an empty list is still passed on.
     */
    static Resolver dohServer(String dohUrl, List<String> serverIps) {
        HttpUrl httpUrl = parseDohUrl(dohUrl);
        if (httpUrl == null) {
            return null;
        }

        List<InetAddress> addresses = new ArrayList<>();
        for (String serverIp : serverIps) {
            InetAddress address = parseAddress(serverIp);
            if (address != null) {
                addresses.add(address);
            }
        }

        return new OkHttpDohResolver(httpUrl, addresses);
    }

    /**
     * Parsing with the IPv4 family rejects IPv6 literals, host names and blanks, so only IPv4
     * address text returns true.
     */
    public static boolean isIpv4Address(String address) {
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        try {
            org.xbill.DNS.Address.getByAddress(address.trim(), org.xbill.DNS.Address.IPv4);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isDohUrl(String url) {
        return parseDohUrl(url) != null;
    }

    /**
     * Accepts address literals of either family; any other text, including a blank one, gives
     * null.
     */
    private static InetAddress parseAddress(String address) {
        if (address == null || address.trim().isEmpty()) return null;
        try {
            return org.xbill.DNS.Address.getByAddress(address.trim());
        } catch (UnknownHostException ignored) {
            return null;
        }
    }

    private static HttpUrl parseDohUrl(String url) {
        HttpUrl httpUrl = url != null ? HttpUrl.parse(url.trim()) : null;
        return httpUrl != null && httpUrl.isHttps() ? httpUrl : null;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> ipv6Answers;
        List<InetAddress> ipv4Answers;

        if (Ipv6CheckDns.isIpv6Disabled()) {
            // IPv6 is disabled. Ask A first and only fetch AAAA when no IPv4 answer exists
            // (v6-only targets).
            ipv4Answers = queryWithFallback(hostname, Type.A);
            // When no IPv4 answer exists, this falls back to AAAA so that IPv6-only hosts still
            // resolve.
            ipv6Answers = ipv4Answers.isEmpty() ?
                    queryWithFallback(hostname, Type.AAAA) : new ArrayList<>();
        } else {
            // Start v6 async lookup
            Future<List<InetAddress>> ipv6 = sAaaaQueries.submit(() -> queryWithFallback(hostname, Type.AAAA));
            // Start v4 sync lookup
            ipv4Answers = queryWithFallback(hostname, Type.A);
            // Wait for v6
            ipv6Answers = getAddresses(ipv6);
        }

        List<InetAddress> result = new ArrayList<>();
        // An empty AAAA list never triggers the probe and keeps IPv4 first.
        if (isIpv6Reachable(ipv6Answers)) {
            result.addAll(ipv6Answers);
            result.addAll(ipv4Answers);
        } else {
            result.addAll(ipv4Answers);
            result.addAll(ipv6Answers);
        }

        // Both lists come back empty when every server failed or the name has no address records;
        // SYSTEM then decides, and its UnknownHostException reaches the caller.
        if (result.isEmpty()) {
            return SYSTEM.lookup(hostname);
        }

        return result;
    }

    /**
     * A failed AAAA task degrades the lookup to IPv4 only instead of failing it. On interrupt, the
     * flag is restored so the caller's thread still sees it.
     */
    private static List<InetAddress> getAddresses(Future<List<InetAddress>> future) {
        List<InetAddress> result;
        try {
            result = future.get();
        } catch (InterruptedException ie) {
            future.cancel(true); // ask the AAAA task to stop
            Thread.currentThread().interrupt();
            result = new ArrayList<>();
        } catch (ExecutionException ee) {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Probe IPv6 once, on the first non-empty AAAA answer, and reuse the verdict for the process.
     * An empty answer returns false without probing.
     */
    static boolean isIpv6Reachable(List<InetAddress> ipv6) {
        if (ipv6.isEmpty()) {
            return false;
        }

        // The fast path reads the volatile field without locking; the lock covers only the first
        // probe, so concurrent first lookups probe just once.
        Boolean result = sIsIpv6Reachable;
        if (result != null) {
            return result;
        }
        synchronized (sLock) {
            if (sIsIpv6Reachable == null) {
                // Tests just the first address, synchronously on the calling thread.
                sIsIpv6Reachable = sProbe.isReachable(ipv6.get(0));
            }
            return sIsIpv6Reachable;
        }
    }

    private static boolean isReachable(InetAddress address) {
        try {
            return address.isReachable(PROBE_TIMEOUT_MS);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Forget the cached IPv6 verdict and install {@code probe} for the next test (or restore the
     * default with {@link #DEFAULT_PROBE}).
     */
    static void resetIpv6Probe(Probe probe) {
        synchronized (sLock) {
            sProbe = probe;
            sIsIpv6Reachable = null;
        }
    }

    /**
     * Filter reachable addresses, skipping unreachable ones.
     *
     * @param addresses list of addresses
     * @return list of reachable addresses
     */
    private List<InetAddress> getReachable(List<InetAddress> addresses) {
        List<InetAddress> reachable = new ArrayList<>();

        for (InetAddress address : addresses) {
            try {
                if (address.isReachable(PROBE_TIMEOUT_MS)) {
                    reachable.add(address);
                }
            } catch (IOException ignored) {
                // We'll skip unreachable addresses.
            }
        }

        return reachable;
    }

    private List<InetAddress> queryWithFallback(String hostname, int type) {
        // The record type is part of the key, so A and AAAA answers for the same host are cached
        // apart, for example "1 host" and "28 host".
        String cacheKey = type + " " + hostname;
        // Uses monotonic nanoTime converted to milliseconds, so changes to the wall clock never
        // stretch or cut short a cache entry.
        long now = System.nanoTime() / 1000000L;
        Answer answer = mCache.get(cacheKey);
        if (answer != null && now < answer.expiresAtMs) {
            return new ArrayList<>(answer.addresses);
        }

        answer = Answer.failed(now);

        // Rotation example: with three servers and mAnswering at 2, the order is 2, 0, 1; a
        // success at 0 makes later queries start there.
        int starting = mAnswering;
        for (int i = 0; i < mServers.size(); i++) {
            int serverIndex = (starting + i) % mServers.size();
            Resolver server = mServers.get(serverIndex);
            answer = query(hostname, type, server, now);
            // Only UNRECOVERABLE or TRY_AGAIN with no addresses moves on to the next server; any
            // other result, such as a host-not-found answer, ends the loop as final.
            if (!answer.isFailed) {
                mAnswering = serverIndex;
                break;
            }
        }

        // Empty or zero-TTL answers remove any stale entry, so the next call queries again. A copy
        // is returned so callers cannot change the cached list.
        if (!answer.addresses.isEmpty() && answer.ttlSec > 0) {
            mCache.put(cacheKey, answer);
        } else {
            mCache.remove(cacheKey);
        }
        return new ArrayList<>(answer.addresses);
    }

    private Answer query(String hostname, int type, Resolver server, long now) {
        try {
            Lookup lookup = new Lookup(hostname, type);
            lookup.setResolver(server);
            Record[] records = lookup.run();
            List<InetAddress> addresses = new ArrayList<>();
            // The TTL is the minimum over the matching records, for example 300 and 60 give 60; -1
            // means no matching record was seen. Records of other types in the answer are ignored.
            long ttlSec = -1;
            if (records != null) {
                for (Record record : records) {
                    if (record instanceof ARecord && type == Type.A) {
                        addresses.add(((ARecord) record).getAddress());
                        ttlSec = ttlSec < 0 ? record.getTTL() : Math.min(ttlSec, record.getTTL());
                    } else if (record instanceof AAAARecord && type == Type.AAAA) {
                        addresses.add(((AAAARecord) record).getAddress());
                        ttlSec = ttlSec < 0 ? record.getTTL() : Math.min(ttlSec, record.getTTL());
                    }
                }
            }
            int result = lookup.getResult();
            // If any address came back, the answer counts as a success even when the result code
            // is an error.
            boolean failed = (result == Lookup.UNRECOVERABLE || result == Lookup.TRY_AGAIN)
                    && addresses.isEmpty();
            return new Answer(addresses, ttlSec, now, failed);
        } catch (Throwable t) {
            // Any query failure counts as a failed answer, so the next server is tried and
            // lookup() can fall back to the system resolver.
            return Answer.failed(now);
        }
    }

    /**
     * Index of the server that last answered, which is 0 until a query succeeds elsewhere.
     */
    int getAnsweringServer() {
        return mAnswering;
    }

    private static final class Answer {
        final List<InetAddress> addresses;
        final long ttlSec;
        final long expiresAtMs;
        final boolean isFailed;

        Answer(List<InetAddress> addresses, long ttlSec, long now, boolean isFailed) {
            this.addresses = addresses;
            this.ttlSec = ttlSec;
            // The cap in practice: a TTL of 30 gives an expiry of now + 30000 ms, while 3600 is
            // capped at now + 600000 ms. A failed answer's -1 TTL puts the expiry in the past.
            expiresAtMs = now + Math.min(ttlSec * 1_000, MAX_CACHE_MS);
            this.isFailed = isFailed;
        }

        static Answer failed(long now) {
            return new Answer(new ArrayList<>(), -1, now, true);
        }
    }
}
