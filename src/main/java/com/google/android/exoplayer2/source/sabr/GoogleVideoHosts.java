package com.google.android.exoplayer2.source.sabr;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The media hosts of googlevideo URLs ({@code rr<fvip>---<node>.googlevideo.com/videoplayback?
 * ...&mn=<node>,<node>&fvip=<n>}): which media a URL names, the other node of the same media, the
 * redirector, and the nodes that failed in this process. Other hosts have neither a fallback nor a
 * redirector.
 */
public final class GoogleVideoHosts {

  private static final String DOMAIN = ".googlevideo.com";
  private static final String REDIRECTOR_HOST = "redirector" + DOMAIN;
  private static final Set<String> failedHosts = Collections.synchronizedSet(new HashSet<>());

  private GoogleVideoHosts() {}

  /** The same path, video id and itag, whatever the host and the per-request parameters. */
  public static boolean isSameMedia(@Nullable String url, @Nullable String other) {
    return url != null && other != null && mediaOf(url).equals(mediaOf(other));
  }

  public static boolean isNetworkFailed(String url) {
    String host = Uri.parse(url).getHost();
    return host != null && failedHosts.contains(host);
  }

  public static void markNetworkFailed(String url) {
    String host = Uri.parse(url).getHost();
    if (host != null) {
      failedHosts.add(host);
    }
  }

  /** The URL on the next node the URL names that has not failed, or null. */
  @Nullable
  public static String toFallbackUrl(String url) {
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    String nodes = uri.getQueryParameter("mn");
    if (host == null || !host.endsWith(DOMAIN) || nodes == null) {
      return null;
    }
    String fvip = uri.getQueryParameter("fvip");
    int nodeStart = host.indexOf("---");
    String currentNode = nodeStart >= 0 ? host.substring(nodeStart + 3, host.length() - DOMAIN.length()) : null;
    for (String node : nodes.split(",")) {
      String fallbackHost = "rr" + (fvip != null ? fvip : "1") + "---" + node + DOMAIN;
      if (!node.isEmpty() && !node.equals(currentNode) && !failedHosts.contains(fallbackHost)) {
        return uri.buildUpon().encodedAuthority(fallbackHost).build().toString();
      }
    }
    return null;
  }

  /** The URL on the redirector, which sends the client to a working node; null for other hosts. */
  @Nullable
  public static String toRedirectorUrl(String url) {
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    if (host == null || !host.endsWith(DOMAIN) || host.equals(REDIRECTOR_HOST)) {
      return null;
    }
    return uri.buildUpon().encodedAuthority(REDIRECTOR_HOST).build().toString();
  }

  private static String mediaOf(String url) {
    Uri uri = Uri.parse(url);
    return uri.getPath() + "|" + uri.getQueryParameter("id") + "|" + uri.getQueryParameter("itag");
  }
}
