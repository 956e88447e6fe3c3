/*
 * Browses the local network for `_eestorage._tcp` services, resolves each record, and keeps only
 * servers whose info call succeeds. The caller's thread blocks throughout. It waits up to 2 s for
 * discovery to start, sleeps for the browse window, then resolves the collected records one at a
 * time, waiting up to `RESOLVE_MS` for each. The map of records is shared between the NSD listener
 * callbacks and the caller, so both sides touch it only under its lock. Each record's URL comes
 * from its "url" TXT attribute or is built from the resolved address and port. The server's own
 * answer then supplies the name, instance id and public URL that are returned.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.dortevo.sharedutils.mylogger.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds storage servers on the local network via DNS-SD/NSD. Discovered servers must still answer
 * on their public API to show up. Synchronous: run on a background thread.
 */
final class StorageDiscovery {
    private static final String TAG = StorageDiscovery.class.getSimpleName();
    private static final String SERVICE_TYPE = "_eestorage._tcp";
    /**
     * Fixed listening time that always follows the start wait, so browsing alone takes at least 4
     * s and up to about 6 s.
     */
    private static final long BROWSE_MS = 4000;
    /**
     * Per-service bound, so five records that never resolve cost about 15 s on top of browsing and
     * the info calls.
     */
    private static final long RESOLVE_MS = 3000;

    private StorageDiscovery() {
        // namespace holder
    }

    /**
     * One reachable server as `find` returns it; all three values come from the server's answer,
     * except the URL, which falls back to the discovered one.
     */
    static final class Found {
        final String name;
        final String url;
        final String instanceId;

        Found(String name, String url, String instanceId) {
            this.name = name;
            this.url = url;
            this.instanceId = instanceId;
        }
    }

    /**
     * Every storage server that actually answers on its public API (never bare discovery records).
     */
    static List<Found> find(Context context) {
        NsdManager nsd = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        List<Found> result = new ArrayList<>();

        if (nsd != null) {
            // Keyed by service name, so a service reported twice keeps only its latest record;
            // insertion order becomes the order of the result.
            Map<String, NsdServiceInfo> found = new LinkedHashMap<>();
            // Released on either start or start failure, so a failed start doesn't hold the caller
            // for the full 2 s; the browse sleep still follows.
            CountDownLatch started = new CountDownLatch(1);
            NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
                @Override
                public void onDiscoveryStarted(String serviceType) {
                    started.countDown();
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    // The caller is asleep while records arrive, so they come in on another
                    // thread.
                    synchronized (found) {
                        found.put(serviceInfo.getServiceName(), serviceInfo);
                    }
                }

                // Lost services stay in the map and are still resolved and probed; a dead one is
                // dropped later when its info call fails.
                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    Log.w(TAG, "Discovery failed: %s", errorCode);
                    started.countDown();
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                }
            };

            try {
                nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                // A timed-out wait isn't treated as failure; browsing time is spent either way.
                started.await(2, TimeUnit.SECONDS);
                Thread.sleep(BROWSE_MS);
            } catch (InterruptedException e) {
                // Restores the flag; later latch waits in `resolve` then throw at once, so records
                // not yet resolved yield nothing.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                Log.e(TAG, "Discovery: %s", e.getMessage());
            } finally {
                try {
                    // Runs on every path; the exception is swallowed when the listener is no
                    // longer registered, e.g. after a failed start.
                    nsd.stopServiceDiscovery(discoveryListener);
                } catch (RuntimeException ignored) {
                    // Already stopped
                }
            }

            List<NsdServiceInfo> services;
            // A snapshot taken under the lock, so callbacks that arrive late can't change the map
            // while it is iterated.
            synchronized (found) {
                services = new ArrayList<>(found.values());
            }

            for (NsdServiceInfo service : services) {
                NsdServiceInfo resolved = resolve(nsd, service);
                Found server = resolved != null ? toFound(resolved) : null;

                if (server == null) {
                    continue;
                }

                // A server counts only when it answers on the public API; the answer provides
                // the name, instance id, and advertised public URL.
                try {
                    // A record is kept only when this call returns; anything it throws skips just
                    // this server and the loop goes on.
                    StorageClient.ServerInfo answer = new StorageClient(server.url, null).info();
                    // A null or empty advertised URL falls back to the address built from
                    // discovery.
                    String publicUrl = answer.publicUrl != null && !answer.publicUrl.isEmpty() ? answer.publicUrl : server.url;
                    result.add(new Found(answer.name, publicUrl, answer.instanceId));
                } catch (Exception e) { // network error or a bad response
                    Log.w(TAG, "%s doesn't answer: %s", server.url, e.getMessage());
                }
            }
        }

        return result;
    }

    private static NsdServiceInfo resolve(NsdManager nsd, NsdServiceInfo service) {
        // A one-element array lets the anonymous listener hand back its result, because a captured
        // local must be effectively final.
        NsdServiceInfo[] out = new NsdServiceInfo[1];
        CountDownLatch done = new CountDownLatch(1);

        try {
            nsd.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Log.w(TAG, "Resolve of %s failed: %s", serviceInfo.getServiceName(), errorCode);
                    done.countDown();
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    out[0] = serviceInfo;
                    done.countDown();
                }
            });

            // On timeout, failure or interruption `out[0]` is still null; a callback landing after
            // the return is ignored.
            done.await(RESOLVE_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.w(TAG, "Resolve: %s", e.getMessage());
        }

        return out[0];
    }

    /**
     * Returns null only when there is no "url" attribute and no address is known; the "id"
     * attribute may still be null.
     */
    private static Found toFound(NsdServiceInfo service) {
        Map<String, byte[]> attrs = service.getAttributes();
        String url = attribute(attrs, "url");
        String id = attribute(attrs, "id");

        if (url == null) {
            // "url" missing: assemble it by hand
            InetAddress address = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !service.getHostAddresses().isEmpty())
                    ? service.getHostAddresses().get(0)
                    : service.getHost();

            // On API 34 and later the first of the host addresses is used; older systems use
            // `getHost`, which may be null.
            if (address == null) {
                return null;
            }

            // Only the exact value "https" selects TLS; a missing or other scheme attribute gives
            // http.
            String scheme = "https".equals(attribute(attrs, "scheme")) ? "https" : "http";
            // An IPv6 address with a scope suffix such as `%wlan0` loses the suffix and is wrapped
            // in brackets before the port is added.
            String host = address instanceof Inet6Address
                    // A literal IPv6 must be bracketed, without the scope id
                    ? "[" + address.getHostAddress().replaceAll("%.*$", "") + "]"
                    : address.getHostAddress();
            url = scheme + "://" + host + ":" + service.getPort();
        }

        return new Found(service.getServiceName(), url, id);
    }

    /**
     * A missing map, a missing key and an empty byte value all read as null, so an empty TXT entry
     * counts as absent.
     */
    private static String attribute(Map<String, byte[]> attrs, String key) {
        byte[] value = attrs != null ? attrs.get(key) : null;
        return value != null && value.length > 0 ? new String(value, StandardCharsets.UTF_8) : null;
    }
}
