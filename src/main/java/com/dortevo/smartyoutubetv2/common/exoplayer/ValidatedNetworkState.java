/*
 * Gives ValidatedNetwork a supplier that asks the application's ConnectivityManager, on each call,
 * whether the active network has the validated capability.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.android.exoplayer2.source.sabr.ValidatedNetwork;

/**
 * Supplies {@code ValidatedNetwork} with whether the active network is validated.
 */
final class ValidatedNetworkState {
    private ValidatedNetworkState() {
    }

    static void install(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            // When the service is unavailable nothing is installed and ValidatedNetwork keeps its
            // previous supplier.
            ValidatedNetwork.setSupplier(() -> isValidated(manager));
        }
    }

    private static boolean isValidated(ConnectivityManager manager) {
        try {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities caps = network != null ? manager.getNetworkCapabilities(network) : null;

            // No active network, or no capabilities for it, counts as not validated.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException e) {
            // Can't check: fail open.
            return true;
        }
    }
}
