/*
 * Builds an authorization header string from a token type and access token, and records when it
 * was created and when it expires; isFresh reports whether it is still usable at a given time.
 */
package com.dortevo.googlecommon.common.models.auth;

public final class AuthHeader {
    private static final long MAX_MARGIN_MS = 10 * 60 * 1000L;
    private static final long DEFAULT_LIFETIME_MS = 60 * 60 * 1000L;
    public static final long MIN_UNAUTHORIZED_INTERVAL_MS = 60 * 1000L;

    public final String header;
    public final long createdMs;
    public final long expiresMs;

    public AuthHeader(String header, long createdMs, long expiresMs) {
        this.header = header;
        this.createdMs = createdMs;
        this.expiresMs = expiresMs;
    }

    public static AuthHeader from(AccessToken auth, long createdMs) {
        // A null token or null access token gives a null result instead of a header.
        if (auth != null && auth.getAccessToken() != null) {
            return AuthHeader.of(
                    String.format("%s %s", auth.getTokenType(), auth.getAccessToken()),
                    createdMs,
                    auth.getExpiresIn());
        }

        return null;
    }

    public static AuthHeader of(String header, long createdMs, long expiresInSeconds) {
        // A value of zero or less falls back to one hour; for example, 3600 seconds gives
        // 3,600,000 ms.
        long lifetimeMs = expiresInSeconds > 0 ? expiresInSeconds * 1000L : DEFAULT_LIFETIME_MS;
        return new AuthHeader(header, createdMs, createdMs + lifetimeMs);
    }

    public boolean isFresh() {
        return isFresh(System.currentTimeMillis());
    }

    public boolean isFresh(long nowMs) {
        // A lifetime of zero or less is never fresh.
        if (expiresMs <= createdMs) {
            return false;
        }

        // Treat the header as stale a bit before it actually expires
        long lifetimeMs = expiresMs - createdMs;
        // For example, one hour gives min(10 min, 10 min) = 10 min of margin, while 30 minutes
        // gives 5 min, so it is fresh until minute 25.
        long marginMs = Math.min(MAX_MARGIN_MS, lifetimeMs / 6);
        // A clock earlier than createdMs also counts as not fresh.
        return nowMs >= createdMs && nowMs < (expiresMs - marginMs);
    }
}
