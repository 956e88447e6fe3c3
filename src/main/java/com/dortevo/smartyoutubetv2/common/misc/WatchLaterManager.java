package com.dortevo.smartyoutubetv2.common.misc;

import com.dortevo.mediaserviceinterfaces.oauth.Account;

/**
 * Per-account keys for the data kept about an account's lists.
 */
public final class WatchLaterManager {
    private WatchLaterManager() {
    }

    /**
     * Key of the account's own data, or null when no account is signed in.
     */
    public static String getAccountKey(Account account) {
        return account != null ? account.getProfileName() : null;
    }
}
