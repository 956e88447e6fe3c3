/*
 * Keeps the sync settings in memory and mirrors them to a JSON file: the constructor loads once,
 * and every setter that changes state rewrites the whole file. All state access is synchronized on
 * the instance, so threads see a consistent set of fields. The authorization and pairing fields
 * are tied to the Android ID and dropped on load when the file carries another binding, while the
 * server and account choices are kept. Changing the server or receiving a token clears the fields
 * that no longer apply.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.dortevo.sharedutils.helpers.FileHelpers;
import com.dortevo.sharedutils.mylogger.Log;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted sync settings: the server, the authorization, the pairing
 * session and the per-account selection.
 */
public final class StorageConfig {
    private static final String TAG = "StorageConfig";
    static final String DIR = "storage_sync";
    private static final String FILE = "config.json";

    private final File mFile;
    private final String mDeviceBinding;

    private boolean mIsEnabled;
    private String mServerUrl;
    private String mServerName;
    private String mServerInstanceId;
    private String mDeviceId;
    private String mToken;
    private String mGroupId;
    private String mGroupName;
    private String mDeviceName;

    private String mPairingId;
    private String mPairingSecret;
    private String mPairingCode;
    private long mPairingExpiresAt;

    private boolean mIsAllAccounts;
    private final Set<String> mAccounts = new LinkedHashSet<>();
    private boolean mIsGlobalSynced;

    StorageConfig(Context context) {
        // The file is storage_sync/config.json under the app's files directory.
        this(new File(FileHelpers.getFilesDir(context), DIR + "/" + FILE), deviceBinding(context));
    }

    // The authorization is bound to the Android ID: load() drops it when the file
    // was written on another device.
    private static String deviceBinding(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android ID becomes empty, so such a device only accepts files also saved with an
        // empty binding.
        return androidId != null ? androidId : "";
    }

    StorageConfig(File file, String deviceBinding) {
        mFile = file;
        mDeviceBinding = deviceBinding;
        // Loads at once, so a new instance reflects the file; without one, all fields keep their
        // defaults (disabled, no server, no accounts).
        load();
    }

    private synchronized void load() {
        String text = FileHelpers.getFileContents(mFile);
        if (text == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject(text);
            mIsEnabled = json.optBoolean("enabled");
            mServerUrl = json.optString("serverUrl", null);
            mServerName = json.optString("serverName", null);
            mServerInstanceId = json.optString("serverInstanceId", null);
            mIsAllAccounts = json.optBoolean("allAccounts");
            mIsGlobalSynced = json.optBoolean("syncGlobal");

            JSONArray accounts = json.optJSONArray("accounts");
            if (accounts != null) {
                for (int i = 0; i < accounts.length(); i++) {
                    mAccounts.add(accounts.getString(i));
                }
            }

            // A missing boundTo reads as "", which matches only an empty binding; on a mismatch
            // the device id, token, group, device name and pairing stay null.
            if (mDeviceBinding.equals(json.optString("boundTo"))) {
                mDeviceId = json.optString("deviceId", null);
                mToken = json.optString("token", null);
                mGroupId = json.optString("groupId", null);
                mGroupName = json.optString("groupName", null);
                mDeviceName = json.optString("deviceName", null);

                JSONObject pairing = json.optJSONObject("pairing");
                if (pairing != null) {
                    mPairingId = pairing.optString("id", null);
                    mPairingSecret = pairing.optString("secret", null);
                    mPairingCode = pairing.optString("code", null);
                    mPairingExpiresAt = pairing.optLong("expiresAt");
                }
            } else if (json.has("token")) {
                // The warning is logged only when a token was actually present.
                Log.w(TAG, "The authorization is another device's: dropped");
            }
        } catch (JSONException e) {
            // A parse error partway through keeps the fields read before it; the file stays as it
            // is until the next save overwrites it.
            Log.e(TAG, "Unreadable %s: %s", mFile, e.getMessage());
        }
    }

    private synchronized void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("enabled", mIsEnabled);
            // putOpt leaves out null fields, so load() reads them back as null through
            // optString(..., null).
            json.putOpt("serverUrl", mServerUrl);
            json.putOpt("serverName", mServerName);
            json.putOpt("serverInstanceId", mServerInstanceId);
            json.put("allAccounts", mIsAllAccounts);
            json.put("accounts", new JSONArray(mAccounts));
            json.put("syncGlobal", mIsGlobalSynced);
            // boundTo is always written, so a later load on this device keeps the authorization.
            json.put("boundTo", mDeviceBinding);
            json.putOpt("deviceId", mDeviceId);
            json.putOpt("token", mToken);
            json.putOpt("groupId", mGroupId);
            json.putOpt("groupName", mGroupName);
            json.putOpt("deviceName", mDeviceName);

            // The pairing object is written only while a pairing id is set.
            if (mPairingId != null) {
                JSONObject pairing = new JSONObject();
                pairing.put("id", mPairingId);
                pairing.put("secret", mPairingSecret);
                pairing.put("code", mPairingCode);
                pairing.put("expiresAt", mPairingExpiresAt);
                json.put("pairing", pairing);
            }

            FileHelpers.stringToFileAtomic(json.toString(), mFile);
        } catch (JSONException e) {
            Log.e(TAG, "Can't save: %s", e.getMessage());
        }
    }

    // #region On/off and server

    public synchronized boolean isEnabled() {
        return mIsEnabled;
    }

    synchronized void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
        save();
    }

    public synchronized String getServerUrl() {
        return mServerUrl;
    }

    public synchronized String getServerName() {
        return mServerName;
    }

    synchronized String getServerInstanceId() {
        return mServerInstanceId;
    }

    synchronized void setServer(String url, String name, String instanceId) {
        // A different server voids the authorization and pairing. The same server
        // may come at a new address.
        boolean sameServer = instanceId != null && mServerInstanceId != null
                ? instanceId.equals(mServerInstanceId) : url.equals(mServerUrl);
        mServerUrl = url;
        mServerName = name;
        if (!sameServer) {
            clearAuthorizationInt();
        }
        mServerInstanceId = instanceId;
        save();
    }
    // #endregion

    // #region Authorization

    public synchronized boolean isAuthorized() {
        // Both a token and a server URL are required; either one empty means not authorized.
        return !TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mServerUrl);
    }

    synchronized String getToken() {
        return mToken;
    }

    public synchronized String getGroupName() {
        return mGroupName;
    }

    synchronized String getGroupId() {
        return mGroupId;
    }

    public synchronized String getDeviceName() {
        return mDeviceName;
    }

    synchronized void setAuthorization(String deviceId, String token, String groupId, String groupName) {
        mDeviceId = deviceId;
        mToken = token;
        mGroupId = groupId;
        mGroupName = groupName;
        // Getting a token ends the pairing session.
        clearPairingInt();
        save();
    }

    synchronized void setDeviceInfo(String deviceName, String groupId, String groupName) {
        // Skips the file write when nothing changed, for example when repeated device responses
        // carry the same values.
        if (TextUtils.equals(deviceName, mDeviceName) && TextUtils.equals(groupId, mGroupId)
                && TextUtils.equals(groupName, mGroupName)) {
            return;
        }

        mDeviceName = deviceName;
        mGroupId = groupId;
        mGroupName = groupName;
        save();
    }

    synchronized void clearAuthorization() {
        clearAuthorizationInt();
        save();
    }

    private void clearAuthorizationInt() {
        mDeviceId = null;
        mToken = null;
        mGroupId = null;
        mGroupName = null;
        mDeviceName = null;
        // Clearing the authorization also ends any pairing in progress.
        clearPairingInt();
    }
    // #endregion

    // #region Pairing

    synchronized String getPairingId() {
        // Once the current time reaches expiresAt, the pairing reads as absent, although its
        // fields stay stored until cleared.
        return mPairingId != null && System.currentTimeMillis() < mPairingExpiresAt ? mPairingId : null;
    }

    synchronized String getPairingSecret() {
        return mPairingSecret;
    }

    public synchronized String getPairingCode() {
        // The code is hidden as soon as the pairing expires.
        return getPairingId() != null ? mPairingCode : null;
    }

    synchronized void setPairing(String pairingId, String secret, String code, long expiresAt) {
        mPairingId = pairingId;
        mPairingSecret = secret;
        mPairingCode = code;
        mPairingExpiresAt = expiresAt;
        save();
    }

    synchronized void clearPairing() {
        clearPairingInt();
        save();
    }

    private void clearPairingInt() {
        mPairingId = null;
        mPairingSecret = null;
        mPairingCode = null;
        mPairingExpiresAt = 0;
    }
    // #endregion

    // #region Accounts

    public synchronized boolean isAllAccounts() {
        return mIsAllAccounts;
    }

    synchronized void setAllAccounts(boolean value) {
        mIsAllAccounts = value;
        save();
    }

    public synchronized Set<String> getAccounts() {
        // A copy, so later changes do not show in a set already returned.
        return Collections.unmodifiableSet(new LinkedHashSet<>(mAccounts));
    }

    void setAccountSynced(String accountKey, boolean value) {
        synchronized (this) {
            if (value) {
                mAccounts.add(accountKey);
            } else {
                mAccounts.remove(accountKey);
            }
            save();
        }
    }

    public synchronized boolean isAccountSynced(String accountKey) {
        // All-accounts mode overrides the list: the stored keys are kept but ignored while it is
        // on.
        return mIsAllAccounts || mAccounts.contains(accountKey);
    }

    public synchronized boolean isGlobalSynced() {
        return mIsGlobalSynced;
    }

    synchronized void setGlobalSynced(boolean value) {
        mIsGlobalSynced = value;
        save();
    }
    // #endregion
}
