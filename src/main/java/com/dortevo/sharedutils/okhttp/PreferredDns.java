/*
 * Picks the Dns that OkHttp uses for each lookup from the DNS type and protocol in
 * GlobalPreferences, read again on every call, so a changed preference applies to the next lookup
 * without rebuilding the client. Type 1 gives an IPv4-first system selector, types 2 to 5 one of
 * four built-in providers, and type 6 the user's own servers. Any other type, missing preferences,
 * or a provider that cannot be built falls back to SYSTEM. Resolvers for providers are built once
 * per key and kept in a concurrent map, so switching back and forth reuses them. getServers,
 * getAddresses and getDohUrl expose the same provider table to other code without resolving
 * anything.
 */
package com.dortevo.sharedutils.okhttp;

import com.dortevo.sharedutils.prefs.GlobalPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

import org.xbill.DNS.Resolver;

/**
 * User DNS selection — routes lookups to the configured choice: IPv4-first system DNS, a public
 * provider or custom servers, over plain DNS or DoH.
 *
 * <p>Holds one resolver per provider so switching back and forth reuses them.
 */
public final class PreferredDns implements Dns {
    /**
     * Each built-in provider lists two IPv4 addresses before two IPv6 ones, and these addresses
     * serve as bootstrap IPs for the DoH endpoint; getAddresses drops the IPv6 pair when asked for
     * IPv4 only.
     */
    private static final Provider GOOGLE = new Provider(
            "https://dns.google/dns-query",
            "8.8.8.8", "8.8.4.4", "2001:4860:4860::8888", "2001:4860:4860::8844"
    );
    private static final Provider CLOUDFLARE = new Provider(
            "https://cloudflare-dns.com/dns-query",
            "1.1.1.1", "1.0.0.1", "2606:4700:4700::1111", "2606:4700:4700::1001"
    );
    private static final Provider QUAD9 = new Provider(
            "https://dns.quad9.net/dns-query",
            "9.9.9.9", "149.112.112.112", "2620:fe::fe", "2620:fe::9"
    );
    private static final Provider ADGUARD = new Provider(
            "https://unfiltered.adguard-dns.com/dns-query",
            "94.140.14.140", "94.140.14.141", "2a10:50c0::1:ff", "2a10:50c0::2:ff"
    );

    /**
     * Keyed by getKey, so there is one resolver per provider and protocol pair; nothing ever
     * removes an entry.
     */
    private final Map<String, Dns> mPublicDns = new ConcurrentHashMap<>();
    /**
     * Built on the first type-1 lookup and then reused for every later one.
     */
    private volatile Dns mIpv4Dns;

    PreferredDns() {
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return current().lookup(hostname);
    }

    /**
     * When GlobalPreferences.sInstance is null, type reads as 0, no provider matches, and SYSTEM
     * answers.
     */
    Dns current() {
        GlobalPreferences prefs = GlobalPreferences.sInstance;
        int type = prefs != null ?
                prefs.getPreferredDnsType() :
                0;

        // type 1: system DNS with IPv4 addresses first
        if (type == 1) {
            if (mIpv4Dns == null) {
                mIpv4Dns = new OkHttpDNSSelector(OkHttpDNSSelector.IPvMode.IPV4_FIRST);
            }
            return mIpv4Dns;
        }

        // protocol 1: DNS over HTTPS
        boolean isDoh = prefs != null
                && prefs.getPreferredDnsProtocol() == 1;
        // Type 1 has already returned, so only types 2 to 6 can yield a provider; for example type
        // 0 or 7 gives null and therefore SYSTEM.
        Provider provider = prefs != null ?
                getProvider(prefs, type, isDoh) : null;
        if (provider == null) {
            return SYSTEM;
        }

        String key = getKey(provider, isDoh);
        Dns dns = mPublicDns.get(key);
        if (dns == null) {
            Dns resolver = isDoh
                    ? PublicDnsResolver.doh(provider.dohUrl, provider.addresses)
                    : PublicDnsResolver.plain(provider.addresses);
            // Null means no usable server: a DoH URL that is missing or not https, or plain
            // addresses that all fail to parse, such as custom servers left blank.
            if (resolver == null) {
                return SYSTEM;
            }
            // putIfAbsent makes concurrent callers that built a resolver for the same key all
            // return the single one stored in the map.
            Dns existing = mPublicDns.putIfAbsent(key, resolver);
            return existing != null ? existing : resolver;
        }
        return dns;
    }

    /**
     * Builds a fresh map of per-server Resolvers for the current preference, keyed by trimmed IP
     * or DoH URL, and caches nothing; type 1 and unknown types give an empty map because they use
     * no explicit servers.
     */
    static Map<String, Resolver> getServers(GlobalPreferences prefs) {
        int type = prefs != null ?
                prefs.getPreferredDnsType() :
                0;
        boolean isDoh = prefs != null
                && prefs.getPreferredDnsProtocol() == 1;
        Provider provider = prefs != null
                && type != 1 ?
                getProvider(prefs, type, isDoh) : null;
        Map<String, Resolver> resolvers = new LinkedHashMap<>();
        if (provider == null) {
            return resolvers;
        }
        if (!isDoh) {
            return PublicDnsResolver.plainServers(provider.addresses);
        }

        Resolver resolver = PublicDnsResolver.dohServer(provider.dohUrl, provider.addresses);
        if (resolver != null) {
            resolvers.put(provider.dohUrl.trim(), resolver);
        }
        return resolvers;
    }

    /**
     * With isIpv6 false only IPv4 entries pass, and with true every address is kept in provider
     * order; an unknown type returns an empty list.
     */
    public static List<String> getAddresses(int type, boolean isIpv6) {
        Provider provider = getPublicProvider(type);
        List<String> addresses = new ArrayList<>();
        if (provider == null) {
            return addresses;
        }
        for (String address : provider.addresses) {
            if (isIpv6 || PublicDnsResolver.isIpv4Address(address)) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    public static String getDohUrl(int type) {
        Provider provider = getPublicProvider(type);
        return provider != null ? provider.dohUrl : null;
    }

    public static Boolean isIpv6Working() {
        return Ipv6CheckDns.getIpv6Working();
    }

    private static Provider getProvider(GlobalPreferences prefs, int type, boolean isDoh) {
        // type 6: user-configured servers
        if (type == 6) {
            return getCustomProvider(prefs, isDoh);
        }
        return getPublicProvider(type);
    }

    private static Provider getPublicProvider(int type) {
        switch (type) {
            case 2:
                return GOOGLE;
            case 3:
                return CLOUDFLARE;
            case 4:
                return QUAD9;
            case 5:
                return ADGUARD;
            default:
                return null;
        }
    }

    /**
     * A custom DoH provider carries only the trimmed URL and no bootstrap IPs, so a null URL makes
     * doh() return null later. A custom plain provider keeps only entries that parse as IPv4,
     * which silently drops IPv6 or blank ones; if both are blank the list is empty and lookups go
     * to SYSTEM.
     */
    private static Provider getCustomProvider(GlobalPreferences prefs, boolean isDoh) {
        if (isDoh) {
            String url = prefs.getCustomDohUrl();
            return new Provider(url != null ? url.trim() : null);
        }

        List<String> addresses = new ArrayList<>();
        String[] configured = {prefs.getCustomDnsPrimary(), prefs.getCustomDnsSecondary()};
        for (String address : configured) {
            if (PublicDnsResolver.isIpv4Address(address)) {
                addresses.add(address.trim());
            }
        }
        return new Provider(null, addresses.toArray(new String[0]));
    }

    /**
     * The plain key is built from the address list's toString, so two custom configurations with
     * different IPs get separate resolvers, while the same pair reuses one.
     */
    private static String getKey(Provider provider, boolean isDoh) {
        return isDoh ?
                "doh " + provider.dohUrl : "plain " + provider.addresses;
    }

    private static final class Provider {
        final String dohUrl;
        final List<String> addresses;

        /**
         * The list is made unmodifiable because the static Provider constants are shared by every
         * lookup and every caller.
         */
        Provider(String dohUrl, String... addresses) {
            this.dohUrl = dohUrl;
            this.addresses = Collections.unmodifiableList(Arrays.asList(addresses));
        }
    }
}
