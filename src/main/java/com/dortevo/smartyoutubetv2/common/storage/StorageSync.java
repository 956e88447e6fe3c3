/*
 * The sync engine. One worker thread runs while sync is enabled: it long-polls the pairing until the
 * server approves it, registers the device (and its manifest when the server asks), then loops over
 * the synced scopes: local edits found by comparing each field's canonical value with the last one
 * known become pending edits in SyncState and are pushed with their base revision; a pull from the
 * scope cursors brings the other devices' changes, which are written into the preference store
 * through SyncValues. A scope joins by pulling everything first (the group's values win) and then
 * offering the values the group lacks (ifAbsent). A pulled change never overwrites a pending edit:
 * the push decides, the server keeping the later edit. Only the worker touches SyncState, except
 * the drops, which take the same lock and bump a generation so that answers in flight are ignored.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.helpers.FileHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.SyncedSettings;
import com.dortevo.youtubeapi.service.internal.MediaServicePrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the synced settings of this device in step with the storage server.
 */
public final class StorageSync {
    private static final String TAG = StorageSync.class.getSimpleName();
    private static final String GLOBAL = "global";
    private static final String ACCOUNT = "account:";
    private static final long RETRY_MS = 10_000;
    @SuppressLint("StaticFieldLeak")
    private static StorageSync sInstance;
    private final Context mContext;
    private final StorageConfig mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** A set, so that adding the same listener again keeps one copy. */
    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final Object mLock = new Object();
    /** The last canonical value seen of each key, per scope; what a local edit is measured against. */
    private final Map<String, Map<String, String>> mKnown = new HashMap<>();
    private volatile Status mStatus;
    /** The status as the listeners have heard it so far (main thread), so a screen built now agrees with them. */
    private volatile Status mPublished;
    private volatile Thread mThread;
    private volatile StorageClient mClient;
    private String mClientUrl;
    private String mClientToken;
    private SyncState mState;
    private boolean mRegistered;
    /** Counts the wakes; a pass that sees it move was cut short on purpose. */
    private long mWakes;
    private long mGeneration;

    public enum State {
        NO_SERVER, NOT_AUTHORIZED, PAIRING, CONNECTING, SYNCED, OFFLINE
    }

    public static final class Status {
        public final State state;
        public final String detail;
        public final long lastSyncAt;

        Status(State state, String detail, long lastSyncAt) {
            this.state = state;
            this.detail = detail;
            this.lastSyncAt = lastSyncAt;
        }
    }

    public interface Listener {
        void onStatusChanged(Status status);
    }

    private StorageSync(Context context) {
        mContext = context.getApplicationContext();
        mConfig = new StorageConfig(mContext);
        mStatus = new Status(idleState(), null, 0);
        mPublished = mStatus;
    }

    public static synchronized StorageSync instance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageSync(context);
        }

        return sInstance;
    }

    public StorageConfig getConfig() {
        return mConfig;
    }

    public Status getStatus() {
        return mPublished;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts the worker when sync is enabled and it isn't running yet.
     */
    public synchronized void start() {
        if (mConfig.isEnabled() && mThread == null) {
            mThread = new Thread(this::run, TAG);
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    public void stop() {
        synchronized (this) {
            mThread = null;
        }
        wake();
    }

    /**
     * Runs a pass now, cutting a long poll short.
     */
    public void wake() {
        synchronized (this) {
            mWakes++;
            notifyAll();
        }
        StorageClient client = mClient;
        if (client != null) {
            client.cancel();
        }
    }

    public void onOptionsChanged() {
        start();
        wake();
    }

    public void onScopeDropped(String scope) {
        synchronized (mLock) {
            state().reset(scope);
            state().save();
            mKnown.remove(scope);
            mGeneration++;
        }
        wake();
    }

    /**
     * The accounts that were synced only through "all accounts" stop being synced.
     */
    public void onAllAccountsDropped() {
        synchronized (mLock) {
            for (String scope : state().names()) {
                if (scope.startsWith(ACCOUNT) && !mConfig.isAccountSynced(scope.substring(ACCOUNT.length()))) {
                    state().reset(scope);
                    mKnown.remove(scope);
                }
            }
            state().save();
            mGeneration++;
        }
        wake();
    }

    public void requestAuthorization() throws IOException {
        JSONObject body = deviceJson();
        StorageClient.Pairing pairing = client().createPairing(body);
        mConfig.setPairing(pairing.id, pairing.secret, pairing.code, pairing.expiresAt);
        setStatus(State.PAIRING, null, mStatus.lastSyncAt);
        start();
        wake();
    }

    public void cancelAuthorization() {
        mConfig.clearPairing();
        setStatus(State.NOT_AUTHORIZED, null, mStatus.lastSyncAt);
        wake();
    }

    /**
     * Removes this device from the server (locally even when the server can't be reached) and
     * drops the sync state that belonged to it.
     */
    public void forgetServer() {
        if (mConfig.isAuthorized()) {
            try {
                client().deleteDevice();
            } catch (IOException e) {
                Log.w(TAG, "Can't remove the device from the server: %s", e.getMessage());
            }
        }

        mConfig.clearAuthorization();
        resetAll();
        setStatus(idleState(), null, 0);
        wake();
    }

    // #region Worker

    private void run() {
        while (mThread == Thread.currentThread()) {
            long wakes = wakes();
            boolean idle;

            try {
                idle = pass();
            } catch (StorageClient.DeviceUnknownException e) {
                Log.w(TAG, "Device unknown to the server: %s", e.getMessage());
                mConfig.clearAuthorization();
                resetAll();
                setStatus(State.NOT_AUTHORIZED, "revoked", 0);
                idle = true;
            } catch (IOException e) {
                if (wakes() == wakes) {
                    setStatus(State.OFFLINE, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), mStatus.lastSyncAt);
                    pause(RETRY_MS, wakes);
                }
                continue;
            } catch (RuntimeException e) {
                Log.e(TAG, "Sync pass failed: %s", e);
                setStatus(State.OFFLINE, String.valueOf(e.getMessage()), mStatus.lastSyncAt);
                pause(RETRY_MS, wakes);
                continue;
            }

            if (idle) {
                pause(0, wakes);
            }
        }
    }

    /**
     * One step of the worker; true when there is nothing to do until a wake.
     */
    private boolean pass() throws IOException {
        if (!mConfig.isEnabled()) {
            stop();
            return true;
        }

        if (mConfig.getServerUrl() == null) {
            setStatus(State.NO_SERVER, null, 0);
            return true;
        }

        if (mConfig.getPairingSecret() != null) {
            return pollPairing();
        }

        if (!mConfig.isAuthorized()) {
            Status status = mStatus;
            setStatus(State.NOT_AUTHORIZED, status.state == State.NOT_AUTHORIZED ? status.detail : null, 0);
            return true;
        }

        if (mStatus.state != State.SYNCED && mStatus.state != State.OFFLINE) {
            setStatus(State.CONNECTING, null, mStatus.lastSyncAt);
        }

        register();
        return sync();
    }

    private boolean pollPairing() throws IOException {
        String pairingId = mConfig.getPairingId();

        if (pairingId == null) { // the code timed out here
            mConfig.clearPairing();
            setStatus(State.NOT_AUTHORIZED, "expired", 0);
            return true;
        }

        setStatus(State.PAIRING, null, 0);
        StorageClient.PairingStatus status = client().pollPairing(pairingId, mConfig.getPairingSecret(), StorageClient.WAIT_SEC);

        if ("approved".equals(status.status) && status.token != null) {
            mConfig.setAuthorization(status.deviceId, status.token, status.groupId, status.groupName);
            mRegistered = false;
            resetAll();
            setStatus(State.CONNECTING, null, 0);
            return false;
        }

        if ("denied".equals(status.status) || "expired".equals(status.status)) {
            mConfig.clearPairing();
            setStatus(State.NOT_AUTHORIZED, status.status, 0);
            return true;
        }

        return false; // still pending: poll again
    }

    private void register() throws IOException {
        if (mRegistered) {
            return;
        }

        StorageClient.DeviceResponse device = client().putDevice(deviceJson());
        mConfig.setDeviceInfo(device.deviceName, device.groupId != null ? device.groupId : mConfig.getGroupId(),
                device.groupName != null ? device.groupName : mConfig.getGroupName());

        if (device.needsManifest) {
            client().putManifest(manifestJson());
        }

        mRegistered = true;
    }

    private boolean sync() throws IOException {
        Map<String, List<SyncedSettings.Field>> scopes = activeScopes();
        long generation;
        List<StorageClient.PushChange> changes = new ArrayList<>();
        Map<String, Long> cursors = new LinkedHashMap<>();
        boolean joining = false;

        synchronized (mLock) {
            generation = mGeneration;
            for (Map.Entry<String, List<SyncedSettings.Field>> entry : scopes.entrySet()) {
                SyncState.Scope scope = state().scope(entry.getKey());
                if (scope.joined) {
                    findEdits(entry.getKey(), scope, entry.getValue());
                    changes.addAll(pending(entry.getKey(), scope));
                } else {
                    joining = true;
                }
                cursors.put(entry.getKey(), scope.cursor);
            }
            state().save();
        }

        if (!changes.isEmpty()) {
            List<StorageClient.PushResult> results = client().push(changes);
            synchronized (mLock) {
                if (generation == mGeneration) {
                    applyPushed(changes, results, scopes);
                    state().save();
                }
            }
            return false; // pull next, without waiting
        }

        if (scopes.isEmpty()) {
            setStatus(State.SYNCED, null, System.currentTimeMillis());
            return true;
        }

        StorageClient.PullResult result = client().pull(cursors, joining ? 0 : StorageClient.WAIT_SEC);

        synchronized (mLock) {
            if (generation != mGeneration) {
                return false;
            }

            if (result.databaseId != null && !result.databaseId.equals(state().getDatabaseId())) {
                boolean known = state().getDatabaseId() != null;
                state().resetAll();
                state().setDatabaseId(result.databaseId);
                mKnown.clear();
                if (known) { // another database: its revisions say nothing about ours, join again
                    state().save();
                    return false;
                }
            }

            applyPulled(result, scopes);

            if (!result.more) {
                for (Map.Entry<String, List<SyncedSettings.Field>> entry : scopes.entrySet()) {
                    SyncState.Scope scope = state().scope(entry.getKey());
                    if (!scope.joined) {
                        join(entry.getKey(), scope, entry.getValue());
                    }
                }
            }
            state().save();
        }

        setStatus(State.SYNCED, null, System.currentTimeMillis());
        return false;
    }

    /**
     * The scopes synced now, with their fields: the global one, and the signed-in account's when
     * it is chosen. A scope is paused while its account is in child mode; on resume the values
     * then present become the known ones, so the child mode's settings are never pushed.
     */
    private Map<String, List<SyncedSettings.Field>> activeScopes() {
        Map<String, List<SyncedSettings.Field>> scopes = new LinkedHashMap<>();

        if (mConfig.isGlobalSynced()) {
            scopes.put(GLOBAL, fields(false));
        }

        Account account = MediaServiceManager.instance().getSelectedAccount();
        String accountKey = AccountKeys.isAccount(account) ? AccountKeys.of(account) : AccountKeys.SIGNED_OUT;

        if (mConfig.isAccountSynced(accountKey)) {
            String name = ACCOUNT + accountKey;
            boolean paused = GeneralData.instance(mContext).isChildModeEnabled();
            synchronized (mLock) {
                SyncState.Scope scope = state().scope(name);
                if (scope.paused != paused) {
                    scope.paused = paused;
                    mKnown.remove(name);
                }
            }
            if (!paused) {
                scopes.put(name, fields(true));
            }
        }

        return scopes;
    }

    private static List<SyncedSettings.Field> fields(boolean isAccount) {
        List<SyncedSettings.Field> fields = new ArrayList<>();
        for (SyncedSettings.Field field : SyncedSettings.all()) {
            if (field.isAccount == isAccount) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Each field whose value differs from the last known one becomes a pending edit.
     */
    private void findEdits(String name, SyncState.Scope scope, List<SyncedSettings.Field> fields) {
        Map<String, String> known = mKnown.get(name);
        long now = System.currentTimeMillis();

        for (SyncedSettings.Field field : fields) {
            String value = SyncValues.read(field, raw(field));

            if (known == null || !known.containsKey(field.key)) {
                remember(name, field.key, value); // first sight: the reference
            } else if (!Objects.equals(value, known.get(field.key))) {
                SyncState.Key key = scope.key(field.key);
                key.value = value;
                key.dirtyAt = now;
                known.put(field.key, value);
            }
        }
    }

    private List<StorageClient.PushChange> pending(String name, SyncState.Scope scope) {
        List<StorageClient.PushChange> changes = new ArrayList<>();

        for (Map.Entry<String, SyncState.Key> entry : scope.keys.entrySet()) {
            SyncState.Key key = entry.getValue();
            if (key.dirtyAt == 0) {
                continue;
            }
            if (key.value == null && key.base == 0) { // erasing what the server never had
                key.dirtyAt = 0;
                continue;
            }
            changes.add(new StorageClient.PushChange(name, entry.getKey(), key.value, key.base, key.dirtyAt, key.base == 0));
        }

        return changes;
    }

    /**
     * A taken edit moves the base to its revision; a lost one takes the server's value; a refused
     * one is dropped. An edit made again while the push was under way stays pending.
     */
    private void applyPushed(List<StorageClient.PushChange> changes, List<StorageClient.PushResult> results,
                             Map<String, List<SyncedSettings.Field>> scopes) {
        Map<String, StorageClient.PushChange> sent = new HashMap<>();
        for (StorageClient.PushChange change : changes) {
            sent.put(change.scope + "\n" + change.key, change);
        }
        List<StorageClient.Change> taken = new ArrayList<>();

        for (StorageClient.PushResult result : results) {
            StorageClient.PushChange change = sent.get(result.scope + "\n" + result.key);
            if (change == null || !scopes.containsKey(result.scope)) {
                continue;
            }
            SyncState.Key key = state().scope(result.scope).key(result.key);
            boolean editedAgain = key.dirtyAt != change.changedAt;

            if ("ok".equals(result.status)) {
                key.base = result.revision;
            } else if ("conflict".equals(result.status)) {
                key.base = result.revision;
                if (!editedAgain && result.json != null) {
                    StorageClient.Change theirs = new StorageClient.Change();
                    theirs.scope = result.scope;
                    theirs.key = result.key;
                    theirs.revision = result.revision;
                    theirs.json = result.json;
                    taken.add(theirs);
                }
            } else {
                Log.w(TAG, "%s %s refused: %s", result.scope, result.key, result.error);
            }

            if (!editedAgain) {
                key.value = null;
                key.dirtyAt = 0;
            }
        }

        write(taken, scopes);
    }

    private void applyPulled(StorageClient.PullResult result, Map<String, List<SyncedSettings.Field>> scopes) {
        List<StorageClient.Change> taken = new ArrayList<>();

        for (StorageClient.Change change : result.changes) {
            if (!scopes.containsKey(change.scope)) {
                continue;
            }
            SyncState.Key key = state().scope(change.scope).key(change.key);

            if (key.dirtyAt != 0) {
                // Our own edit is pending: the push settles it. The same value needs no push.
                if (Objects.equals(key.value, change.json)) {
                    key.base = change.revision;
                    key.value = null;
                    key.dirtyAt = 0;
                }
                continue;
            }

            if (change.revision <= key.base) {
                continue; // already had it (our own push)
            }

            key.base = change.revision;
            taken.add(change);
        }

        for (Map.Entry<String, Long> cursor : result.cursors.entrySet()) {
            if (scopes.containsKey(cursor.getKey())) {
                state().scope(cursor.getKey()).cursor = cursor.getValue();
            }
        }

        write(taken, scopes);
    }

    /**
     * Joining: the values the group lacks are offered, only where absent there.
     */
    private void join(String name, SyncState.Scope scope, List<SyncedSettings.Field> fields) {
        long now = System.currentTimeMillis();
        mKnown.remove(name);

        for (SyncedSettings.Field field : fields) {
            String value = SyncValues.read(field, raw(field));
            remember(name, field.key, value);
            SyncState.Key key = scope.keys.get(field.key);
            if (value != null && (key == null || key.base == 0)) {
                key = scope.key(field.key);
                key.value = value;
                key.dirtyAt = now;
            }
        }

        scope.joined = true;
    }

    /**
     * Writes the values into the preference store, one write per data slot, and tells the store
     * which slots the sync changed. A deletion or a value the field can't hold leaves the setting.
     */
    private void write(List<StorageClient.Change> changes, Map<String, List<SyncedSettings.Field>> scopes) {
        Map<SyncedSettings.Field, String> slots = new LinkedHashMap<>(); // first field of a slot -> new raw
        Map<String, SyncedSettings.Field> slotFields = new HashMap<>();
        List<StorageClient.Change> written = new ArrayList<>();

        for (StorageClient.Change change : changes) {
            SyncedSettings.Field field = SyncedSettings.get(change.key);
            if (field == null || !scopes.get(change.scope).contains(field) || change.json == null) {
                continue;
            }
            SyncedSettings.Field slot = slotFields.computeIfAbsent(field.store + "\n" + field.dataKey, k -> field);
            String raw = slots.containsKey(slot) ? slots.get(slot) : raw(field);
            String updated = SyncValues.write(field, raw, change.json);
            if (updated != null) {
                slots.put(slot, updated);
                written.add(change);
            }
        }

        Set<String> keys = new HashSet<>();
        for (Map.Entry<SyncedSettings.Field, String> slot : slots.entrySet()) {
            SyncedSettings.Field field = slot.getKey();
            if (!Objects.equals(slot.getValue(), raw(field))) {
                if (field.store == SyncedSettings.Store.SERVICE) {
                    MediaServicePrefs.INSTANCE.setProfileData(field.dataKey, slot.getValue());
                } else if (field.isAccount) {
                    AppPrefs.instance(mContext).setProfileData(field.dataKey, slot.getValue());
                } else {
                    AppPrefs.instance(mContext).setData(field.dataKey, slot.getValue());
                }
                keys.add(field.dataKey);
            }
        }

        for (StorageClient.Change change : written) {
            SyncedSettings.Field field = SyncedSettings.get(change.key);
            remember(change.scope, change.key, SyncValues.read(field, raw(field)));
        }

        if (!keys.isEmpty()) {
            mHandler.post(() -> AppPrefs.instance(mContext).onProfileDataSynced(keys));
        }
    }

    /**
     * The stored string of the field's slot: the account's own (profile data) or the device's.
     */
    private String raw(SyncedSettings.Field field) {
        return field.store == SyncedSettings.Store.SERVICE ? MediaServicePrefs.INSTANCE.getProfileData(field.dataKey)
                : field.isAccount ? AppPrefs.instance(mContext).getProfileData(field.dataKey)
                : AppPrefs.instance(mContext).getData(field.dataKey);
    }

    private void remember(String scope, String key, String value) {
        Map<String, String> known = mKnown.get(scope);
        if (known == null) {
            known = new HashMap<>();
            mKnown.put(scope, known);
        }
        known.put(key, value);
    }

    // #endregion

    // #region Helpers

    private SyncState state() {
        synchronized (mLock) {
            if (mState == null) {
                mState = new SyncState(new File(FileHelpers.getFilesDir(mContext), StorageConfig.DIR));
            }
            return mState;
        }
    }

    private void resetAll() {
        synchronized (mLock) {
            state().resetAll();
            state().save();
            mKnown.clear();
            mGeneration++;
        }
    }

    /**
     * The client for the current server and token, made again when either changes.
     */
    private synchronized StorageClient client() {
        String url = mConfig.getServerUrl();
        String token = mConfig.getToken();

        if (mClient == null || !Objects.equals(url, mClientUrl) || !Objects.equals(token, mClientToken)) {
            if (url == null) {
                throw new IllegalStateException("No server");
            }
            mClient = new StorageClient(url, token);
            mClientUrl = url;
            mClientToken = token;
            mRegistered = false;
        }

        return mClient;
    }

    private JSONObject deviceJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("app", mContext.getPackageName());
            json.put("schema", SyncedSettings.SCHEMA);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String manifestJson() {
        try {
            JSONArray settings = new JSONArray();
            for (SyncedSettings.Field field : SyncedSettings.all()) {
                JSONObject json = new JSONObject();
                json.put("key", field.key);
                json.put("type", field.type.name);
                json.put("section", field.section);
                json.put("label", field.label);
                json.put("account", field.isAccount);
                json.put("store", field.store.name());
                JSONArray options = new JSONArray();
                for (SyncedSettings.Option option : field.options) {
                    options.put(new JSONObject().put("value", option.value).put("label", option.label));
                }
                json.put("options", options);
                settings.put(json);
            }
            return new JSONObject().put("schema", SyncedSettings.SCHEMA).put("settings", settings).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private State idleState() {
        return mConfig.getServerUrl() == null ? State.NO_SERVER
                : mConfig.getPairingCode() != null ? State.PAIRING
                : mConfig.isAuthorized() ? State.CONNECTING : State.NOT_AUTHORIZED;
    }

    private void setStatus(State state, String detail, long lastSyncAt) {
        Status old = mStatus;
        if (old.state == state && Objects.equals(old.detail, detail) && old.lastSyncAt == lastSyncAt) {
            return;
        }
        Status status = new Status(state, detail, lastSyncAt);
        mStatus = status;
        mHandler.post(() -> {
            mPublished = status;
            for (Listener listener : mListeners) {
                listener.onStatusChanged(status);
            }
        });
    }

    private synchronized long wakes() {
        return mWakes;
    }

    /**
     * Waits (0: until woken) unless a wake came since the pass began.
     */
    private synchronized void pause(long ms, long wakes) {
        if (mWakes == wakes && mThread == Thread.currentThread()) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // #endregion

    static synchronized void resetInstanceForTesting() throws InterruptedException {
        Thread thread = sInstance != null ? sInstance.mThread : null;
        if (thread != null) {
            sInstance.stop();
            thread.join(5000);
        }
        sInstance = null;
    }
}
