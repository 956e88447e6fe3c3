/*
 * Masks personal data in diagnostic text with placeholders: URL queries and fragments, the
 * configured proxy host, email addresses, and IPv4 and IPv6 addresses. The proxy host is masked
 * only after update or setProxyHost has stored it in a volatile field, which scrub reads once per
 * call. scrub applies the replacements in a fixed order, and scrubIpv6 filters broad candidate
 * matches down to plausible addresses.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.net.Uri;

import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes the proxy host and other personal data from diagnostic text.
 */
public final class Scrubber {
    private Scrubber() {}

    private static final String PROXY = "<proxy>";
    private static final String IP = "<ip>";

    // Urls with a query or fragment; the url part before them is kept.
    private static final Pattern URL_QUERY =
            Pattern.compile("(https?://[^\\s?#]+)[?#][^\\s]*");
    private static final Pattern IPV4 =
            Pattern.compile("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\d.])");
    /**
     * Deliberately broad: any run of 2 to 39 hex digits and colons, with an optional zone suffix;
     * scrubIpv6 decides which runs are addresses.
     */
    private static final Pattern IPV6_CANDIDATE =
            Pattern.compile(
                    "(?<![0-9A-Fa-f:])[0-9A-Fa-f:]{2,39}(?:%\\w+)?(?![0-9A-Fa-f:])");
    private static final Pattern EMAIL =
            Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+");

    private static volatile String sProxyHost;

    // Reads the proxy host from the app prefs.
    public static void update(Context context) {
        String proxyUri = AppPrefs.instance(context).getWebProxyUri();
        String proxyHost = null;
        if (proxyUri != null && !proxyUri.isEmpty()) {
            if (!proxyUri.contains("://")) {
                proxyUri = "http://" + proxyUri; // a scheme is needed to parse the host
            }
            proxyHost = Uri.parse(proxyUri).getHost(); // null for malformed proxy uri
        }
        // An empty host is stored as null, so scrub never builds a pattern that matches the empty
        // string.
        sProxyHost = proxyHost != null && !proxyHost.isEmpty() ? proxyHost.toLowerCase(Locale.ROOT) : null;
    }

    // Sets the proxy host directly.
    static void setProxyHost(String host) {
        sProxyHost = host != null ? host.toLowerCase(Locale.ROOT) : null;
    }

    public static String scrub(String text) {
        if (text == null) {
            return null;
        }
        String result = URL_QUERY.matcher(text).replaceAll("$1?…");
        String proxyHost = sProxyHost;
        if (proxyHost != null) {
            // Quoting makes the dots in the host match literally; the pattern is compiled per call
            // because the host can change.
            result = Pattern.compile(Pattern.quote(proxyHost), Pattern.CASE_INSENSITIVE)
                    .matcher(result).replaceAll(PROXY);
        }
        result = EMAIL.matcher(result).replaceAll("<email>");
        result = IPV4.matcher(result).replaceAll(IP);
        return scrubIpv6(result);
    }

    private static String scrubIpv6(String text) {
        Matcher matcher = IPV6_CANDIDATE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String candidate = matcher.group();
            // The zone suffix after % is dropped before counting, so it cannot add groups.
            String withoutZone = candidate.split("%")[0];
            int colonCount = withoutZone.length() - withoutZone.replace(":", "").length();
            int groupCount = 0;
            for (String group : withoutZone.split(":")) {
                if (!group.isEmpty()) {
                    groupCount++;
                }
            }

            boolean looksLikeIpv6;
            if (withoutZone.contains("::")) {
                // Compressed form: at least two groups, or a single group after a leading ::
                // such as ::1.
                looksLikeIpv6 = groupCount >= 2 || withoutZone.startsWith("::") && groupCount == 1;
            } else {
                // The uncompressed form needs eight groups, so seven colons; a time like
                // "12:34:56" has two colons and stays as it is.
                looksLikeIpv6 = colonCount == 7;
            }
            if (looksLikeIpv6) {
                candidate = IP;
            }
            // Non-address candidates are written back unchanged; quoting stops appendReplacement
            // from reading them as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(candidate));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
