/*
 * Derives a 32-character hex key from an account's email and name through a salted SHA-256 digest,
 * so the same identity always gives the same key without storing the email; a null account maps to
 * the precomputed signed-out key.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import com.dortevo.mediaserviceinterfaces.oauth.Account;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A server-side account key derived from the YouTube account's **email** (and
 * name), salted and one-way hashed.
 * <p>
 * The same email and name always map to the same key. Signed-out state has its
 * own fixed key.
 */
public final class AccountKeys {
    /**
     * The key of the signed-out state.
     */
    public static final String SIGNED_OUT = hash("signed-out");

    private AccountKeys() {
    }

    public static boolean isAccount(Account account) {
        return account != null && !account.isEmpty();
    }

    public static String of(Account account) {
        if (account == null) {
            return SIGNED_OUT;
        }

        String email = account.getEmail() != null ? account.getEmail().trim().toLowerCase(Locale.ROOT) : "";
        String name = account.getName() != null ? account.getName().trim() : "";

        // The "account" prefix and the newline separators keep this input apart from the
        // signed-out input.
        return hash("account\n" + email + "\n" + name);
    }

    private static String hash(String source) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(("electriceel\n" + source).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Only the first 16 bytes of the digest are used
            for (int i = 0; i < 16; i++) {
                // Two hex digits per byte give 32 characters; %02x prints a negative byte
                // unsigned, e.g. -1 becomes "ff".
                result.append(String.format("%02x", bytes[i]));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
