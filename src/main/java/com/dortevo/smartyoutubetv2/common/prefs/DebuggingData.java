/*
 * Keeps debugging preferences and a record of the last report submission. It also maps each
 * account profile to a small, stable number. Profile names are hashed, and the hashes are kept in
 * one comma-joined string; an account's number is its position in that list plus one, and new
 * profiles are appended. Every accessor that touches storage is synchronized on the shared
 * instance, so reading, appending to and writing the key list happen as one step.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebuggingData extends DataSaverBase {
    /**
     * Stored inverted, so an unset value means video ids are included.
     */
    private static final int VIDEO_IDS_EXCLUDED = 1;
    private static final int AUTO_SUBMIT = 2;
    private static final int ACCOUNT_KEYS = 0;
    private static final int START_GRAPH = 7;
    /**
     * Hashes contain only hex digits, so this comma never occurs inside a key.
     */
    private static final String KEYS_DELIM = ",";
    private static final int LAST_SUBMITTED_FAILURE_TS = 3;
    private static final int LAST_SUBMISSION_ID = 4;
    private static final int LAST_SUBMISSION_TIME = 5;
    private static final int LAST_APP_EXIT_TS = 6;
    private static final int LAST_SUBMITTED_START_TS = 8;
    private static DebuggingData sInstance;

    private DebuggingData(Context context) {
        super(context, true);
    }

    public static synchronized DebuggingData instance(Context context) {
        if (sInstance == null) {
            sInstance = new DebuggingData(context);
        }

        return sInstance;
    }

    public synchronized boolean isVideoIdsIncluded() {
        return !getBoolean(VIDEO_IDS_EXCLUDED, false);
    }

    public synchronized void setVideoIdsIncluded(boolean enable) {
        setBoolean(VIDEO_IDS_EXCLUDED, !enable);
    }

    public synchronized boolean isAutoSubmitEnabled() {
        return getBoolean(AUTO_SUBMIT, false);
    }

    public synchronized void setAutoSubmitEnabled(boolean enable) {
        setBoolean(AUTO_SUBMIT, enable);
    }

    public synchronized boolean isStartGraphShown() {
        return getBoolean(START_GRAPH, false);
    }

    public synchronized void setStartGraphShown(boolean enable) {
        setBoolean(START_GRAPH, enable);
    }

    public synchronized long getLastSubmittedFailureTs() {
        // Timestamps are stored as strings; a missing or unparsable value reads as 0.
        return Helpers.parseLong(getString(LAST_SUBMITTED_FAILURE_TS, null), 0L);
    }

    public synchronized long getLastSubmittedStartTs() {
        return Helpers.parseLong(getString(LAST_SUBMITTED_START_TS, null), 0L);
    }

    public synchronized String getLastSubmissionId() {
        return getString(LAST_SUBMISSION_ID, null);
    }

    public synchronized long getLastSubmissionTime() {
        return Helpers.parseLong(getString(LAST_SUBMISSION_TIME, null), 0L);
    }

    /**
     * Writes all four values in one synchronized call so they describe the same submission.
     */
    public synchronized void setLastSubmission(String id, long failureTs, long startTs, long submissionTime) {
        setString(LAST_SUBMITTED_FAILURE_TS, String.valueOf(failureTs));
        setString(LAST_SUBMITTED_START_TS, String.valueOf(startTs));
        setString(LAST_SUBMISSION_ID, id);
        setString(LAST_SUBMISSION_TIME, String.valueOf(submissionTime));
    }

    public synchronized long getLastAppExitTs() {
        return Helpers.parseLong(getString(LAST_APP_EXIT_TS, null), 0L);
    }

    public synchronized void setLastAppExitTs(long time) {
        setString(LAST_APP_EXIT_TS, String.valueOf(time));
    }

    /**
     * Get account number by its profile name
     * @return 0 if there's no profile name, otherwise [1-&gt;inf)
     */
    public int getAccountNumber() {
        // Not synchronized itself, but the overload it calls is.
        return getAccountNumber(MediaServiceManager.instance().getSelectedAccount());
    }

    /**
     * Example: with an empty store, profile A's hash is not found (-1), so it is appended, saved
     * as the only key, and 1 is returned. Profile B then becomes the second key and gets 2, while
     * A keeps getting 1. A null account or a null profile name returns 0 without touching the
     * store.
     */
    public synchronized int getAccountNumber(Account account) {
        String profileName = account != null ? account.getProfileName() : null;

        if (profileName == null) {
            return 0;
        }

        String hashName = hash(profileName);

        List<String> accountKeys = getAccountKeys();

        int accountNumber = accountKeys.indexOf(hashName);

        if (accountNumber == -1) {
            accountKeys.add(hashName);
            String serializedAccount = Helpers.join(KEYS_DELIM, accountKeys.toArray(new CharSequence[]{}));
            setString(ACCOUNT_KEYS, serializedAccount);
            accountNumber = accountKeys.size() - 1;
        }

        return accountNumber + 1;
    }

    private List<String> getAccountKeys() {
        String serializedAccounts = getString(ACCOUNT_KEYS, null);

        List<String> accounts;

        // A missing or empty string gives an empty list; a mutable ArrayList is returned so the
        // caller can append to it.
        if (serializedAccounts != null && !serializedAccounts.isEmpty()) {
            accounts = new ArrayList<>(Arrays.asList(serializedAccounts.split(KEYS_DELIM)));
        } else {
            accounts = new ArrayList<>();
        }

        return accounts;
    }

    /**
     * Takes the SHA-256 of the UTF-8 name and keeps only its first 8 bytes as 16 lowercase hex
     * characters, two per byte, high nibble first.
     */
    private static String hash(String inputString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(inputString.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hexString.append(Character.forDigit((hash[i] >> 4) & 0xf, 16))
                        .append(Character.forDigit((hash[i] & 0xf), 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Java platforms are required to provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(ex);
        }
    }

    static void resetInstanceForTesting() {
        sInstance = null;
    }
}
