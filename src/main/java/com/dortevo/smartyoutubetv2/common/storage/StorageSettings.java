/*
 * A static facade over the shared `StorageSync` obtained per context. Each setter first writes the
 * option into the sync's config, then reports what kind of change it was: an option change, or a
 * dropped scope when data should stop being synced. `setServer` probes the address before saving
 * it, so an unreachable server is never stored.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage settings API. All the blocking methods (find, connect, ...) must be invoked from a
 * background thread.
 */
public final class StorageSettings {
    private StorageSettings() {
        // namespace holder
    }

    /**
     * Looked up on every call instead of cached.
     */
    private static StorageSync sync(Context context) {
        return StorageSync.instance(context);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // The flag is stored before `start` or `stop` is called.
        sync(context).getConfig().setEnabled(enabled);

        if (enabled) {
            sync(context).start();
        } else {
            sync(context).stop();
        }
    }

    /**
     * Servers found on the network that actually answer on their API.
     */
    public static List<Server> findServers(Context context) {
        List<Server> result = new ArrayList<>();

        // Name and URL come from the server's own answer; the instance id is left out of the
        // public `Server`.
        for (StorageDiscovery.Found server : StorageDiscovery.find(context)) {
            result.add(new Server(server.name, server.url));
        }

        return result;
    }

    /**
     * Checks that the address leads to a server that answers, then saves it unpaired and returns
     * the server's name. Throws on a bad address or a server that doesn't answer.
     */
    public static String setServer(Context context, String url) throws IOException {
        String normalized = StorageClient.normalizeUrl(url);

        // A null result means the input couldn't be turned into a URL; the exception message is
        // the raw input.
        if (normalized == null) {
            throw new IOException(url);
        }

        // Throws when the server doesn't answer, and then nothing below runs, so the config keeps
        // its previous server.
        StorageClient.ServerInfo info = new StorageClient(normalized, null).info();

        // Saved unpaired: authorization is requested separately
        sync(context).getConfig().setServer(normalized, info.name, info.instanceId);
        // Notified only after the config holds the new server.
        sync(context).onOptionsChanged();
        return info.name;
    }

    /**
     * Sends an authorization request. Throws on failure.
     */
    public static void requestAuthorization(Context context) throws IOException {
        sync(context).requestAuthorization();
    }

    public static void cancelAuthorization(Context context) {
        sync(context).cancelAuthorization();
    }

    public static void forgetServer(Context context) {
        sync(context).forgetServer();
    }

    /**
     * Turning the option off also reports the dropped accounts to the sync.
     */
    public static void setAllAccounts(Context context, boolean enabled) {
        StorageConfig config = sync(context).getConfig();
        // Read before the write, so only an on-to-off transition reports the dropped accounts;
        // every path reports the option change first.
        boolean wasEnabled = config.isAllAccounts();
        config.setAllAccounts(enabled);

        if (wasEnabled && !enabled) {
            sync(context).onOptionsChanged();
            sync(context).onAllAccountsDropped();
        } else {
            sync(context).onOptionsChanged();
        }
    }

    /**
     * An account that is no longer synced drops its scope; any other change goes through the
     * option change.
     */
    public static void setAccountSynced(Context context, String accountName, boolean enabled) {
        sync(context).getConfig().setAccountSynced(accountName, enabled);

        // Re-read after the write: the drop is reported only when the config no longer counts the
        // account as synced; for an account "main" the scope is "account:main".
        if (!enabled && !sync(context).getConfig().isAccountSynced(accountName)) {
            sync(context).onScopeDropped("account:" + accountName);
        } else {
            sync(context).onOptionsChanged();
        }
    }

    public static void setGlobalSynced(Context context, boolean enabled) {
        sync(context).getConfig().setGlobalSynced(enabled);

        // Turning global sync off reports the "global" scope as dropped instead of an option
        // change.
        if (enabled) {
            sync(context).onOptionsChanged();
        } else {
            sync(context).onScopeDropped("global");
        }
    }

    /**
     * A reachable server as returned by `findServers`.
     */
    public static final class Server {
        public final String name;
        public final String url;

        Server(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * A step that may fail with `IOException`.
     */
    public interface Action {
        void run() throws IOException;
    }
}
