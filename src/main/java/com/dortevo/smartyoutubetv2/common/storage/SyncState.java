/*
 * Holds a map from scope name to `Scope`, each with a cursor, joined and paused flags and a `Key`
 * record per key, plus the id of the swarm the revisions belong to. The state is read from
 * `state.json` in the given directory when constructed. It is written back only when `save` is
 * called, so every change made through the returned objects must be followed by a save. Lookups
 * create entries on first use. Nothing is synchronized, so all access must be serialized by the
 * caller. A missing, unknown-version or malformed file leaves an empty state.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import com.dortevo.sharedutils.helpers.FileHelpers;
import com.dortevo.sharedutils.mylogger.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-scope sync state: the read cursor, the base revision of each key, and the local changes not
 * yet sent in their exact wire form. Kept in its own file.
 */
final class SyncState {
    private static final String TAG = SyncState.class.getSimpleName();
    private static final String FILE = "state.json";
    /**
     * Files with any other version, including none, are ignored on load.
     */
    private static final int VERSION = 1;

    private final File mFile;
    /**
     * A HashMap, so the order of scopes in the saved file is not stable.
     */
    private final Map<String, Scope> mScopes = new HashMap<>();
    // The swarm whose revisions these markers speak: "base" and "cursor" are meaningless against a
    // different swarm's timeline.
    private String mDatabaseId;

    SyncState(File dir) {
        mFile = new File(dir, FILE);
        load();
    }

    /**
     * A key with a null value and `dirtyAt` 0 has nothing pending; a null value with a nonzero
     * `dirtyAt` is a pending erase.
     */
    static final class Key {
        /** The last revision we used as our operating base for this key. */
        long base;
        /** The not-yet-sent edit's exact wire form: a JSON document, or null for "erased". */
        String value;
        /** When the pending edit was made (ms); 0 for "no pending edit". */
        long dirtyAt;
    }

    static final class Scope {
        /** Last revision read from the swarm. */
        long cursor;
        /** Whether the scope has joined the swarm. */
        boolean joined;
        /** Whether the sync of this scope is paused. */
        boolean paused;
        /**
         * Keys with nothing pending are kept for their base revision.
         */
        final Map<String, Key> keys = new HashMap<>();

        /**
         * Creates a zeroed `Key` on first lookup, so merely reading a key adds it to the map and
         * to the next save.
         */
        Key key(String key) {
            Key state = keys.get(key);

            if (state == null) {
                state = new Key();
                keys.put(key, state);
            }

            return state;
        }
    }

    /**
     * Same lazy creation; asking for an unknown scope adds one that `save` persists.
     */
    Scope scope(String name) {
        Scope state = mScopes.get(name);

        if (state == null) {
            state = new Scope();
            mScopes.put(name, state);
        }

        return state;
    }

    void reset(String name) {
        // Takes effect on disk only at the next `save`.
        mScopes.remove(name);
    }

    Set<String> names() {
        // A copy, so callers may reset scopes while iterating.
        return new HashSet<>(mScopes.keySet());
    }

    /**
     * Drops all the state, e.g. when it doesn't belong to the current swarm.
     */
    void resetAll() {
        mScopes.clear();
        mDatabaseId = null;
    }

    String getDatabaseId() {
        return mDatabaseId;
    }

    void setDatabaseId(String databaseId) {
        mDatabaseId = databaseId;
    }

    /**
     * The highest revision we operate on for the given scopes (cursors and per-key bases).
     */
    long highestRevision(Iterable<String> names) {
        // Example: a scope with cursor 12 and key bases 7 and 15 gives 15; unknown names are
        // skipped, and the result is 0 when nothing is known.
        long highest = 0;

        for (String name : names) {
            Scope scope = mScopes.get(name);

            if (scope == null) {
                continue;
            }

            highest = Math.max(highest, scope.cursor);

            for (Key key : scope.keys.values()) {
                highest = Math.max(highest, key.base);
            }
        }

        return highest;
    }

    private void load() {
        String contents = FileHelpers.getFileContents(mFile);

        // With no contents the state stays empty.
        if (contents == null) {
            return;
        }

        try {
            JSONObject root = new JSONObject(contents);

            // `optInt` yields 0 for a missing version, so such a file is discarded too.
            if (root.optInt("version") != VERSION) {
                return; // Unknown format: start with an empty state rather than misread
            }

            // An explicit JSON null and a missing entry both load as null.
            mDatabaseId = root.isNull("databaseId") ? null : root.optString("databaseId", null);
            // A missing "scopes" or "keys" object throws and lands in the catch below.
            JSONObject scopes = root.getJSONObject("scopes");
            Iterator<String> names = scopes.keys();

            while (names.hasNext()) {
                String name = names.next();
                JSONObject json = scopes.getJSONObject(name);
                Scope scope = new Scope();
                scope.joined = json.optBoolean("joined");
                scope.cursor = json.optLong("cursor");
                scope.paused = json.optBoolean("paused");
                JSONObject keys = json.getJSONObject("keys");
                Iterator<String> keyNames = keys.keys();

                while (keyNames.hasNext()) {
                    String keyName = keyNames.next();
                    JSONObject keyJson = keys.getJSONObject(keyName);
                    Key key = new Key();
                    key.base = keyJson.optLong("base");
                    // JSON null stands for a pending erase and must stay distinct from the text
                    // "null".
                    key.value = keyJson.isNull("value") ? null : keyJson.optString("value", null);
                    // `save` omits a zero `dirtyAt`, so a missing entry reads back as 0.
                    key.dirtyAt = keyJson.optLong("dirtyAt");
                    scope.keys.put(keyName, key);
                }

                mScopes.put(name, scope);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable sync state, starting over: %s", e.getMessage());
            // Scopes loaded before the error are discarded, so a half-read file never mixes with
            // an empty state.
            mScopes.clear();
            mDatabaseId = null;
        }
    }

    void save() {
        try {
            JSONObject scopes = new JSONObject();

            for (Map.Entry<String, Scope> entry : mScopes.entrySet()) {
                JSONObject keys = new JSONObject();

                for (Map.Entry<String, Key> keyEntry : entry.getValue().keys.entrySet()) {
                    JSONObject key = new JSONObject();
                    key.put("base", keyEntry.getValue().base);
                    // Written as an explicit JSON null so the key survives and loads as an erase.
                    key.put("value", keyEntry.getValue().value != null ? keyEntry.getValue().value : JSONObject.NULL);

                    // Left out when 0; `load` reads the absence back as 0.
                    if (keyEntry.getValue().dirtyAt != 0) {
                        key.put("dirtyAt", keyEntry.getValue().dirtyAt);
                    }

                    keys.put(keyEntry.getKey(), key);
                }

                JSONObject json = new JSONObject();
                json.put("joined", entry.getValue().joined);
                json.put("cursor", entry.getValue().cursor);
                json.put("paused", entry.getValue().paused);
                json.put("keys", keys);
                scopes.put(entry.getKey(), json);
            }

            JSONObject root = new JSONObject();
            root.put("version", VERSION);
            root.put("databaseId", mDatabaseId != null ? mDatabaseId : JSONObject.NULL);
            root.put("scopes", scopes);
            // Atomic, so that an interrupted save leaves the previous state intact
            FileHelpers.stringToFileAtomic(root.toString(), mFile);
        } catch (JSONException e) {
            // Any failure happens while building the JSON, before the write, so the file keeps its
            // previous contents and memory is unchanged.
            Log.e(TAG, "Can't save the sync state: %s", e.getMessage());
        }
    }
}
