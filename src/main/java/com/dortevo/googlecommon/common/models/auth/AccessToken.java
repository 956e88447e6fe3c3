package com.dortevo.googlecommon.common.models.auth;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token endpoint's reply.
 */
public class AccessToken {
    @SerializedName("access_token")
    private String mAccessToken;
    @SerializedName("token_type")
    private String mTokenType;
    @SerializedName("expires_in")
    private long mExpiresIn;
    @SerializedName("refresh_token")
    private String mRefreshToken;
    @SerializedName("error")
    private String mError;

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    /** Lifetime in seconds. */
    public long getExpiresIn() {
        return mExpiresIn;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /** "authorization_pending" while a device code waits for approval. */
    public String getError() {
        return mError;
    }
}
