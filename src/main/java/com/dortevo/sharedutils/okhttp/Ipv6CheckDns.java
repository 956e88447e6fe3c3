package com.dortevo.sharedutils.okhttp;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

/**
 * Drops IPv6 answers while this device has no IPv6 route out: no interface that is up carries a
 * global IPv6 address. Checked on the first lookup; until then the state is unknown (null).
 */
public class Ipv6CheckDns implements Dns {
    static volatile Boolean sIpv6Working;
    private final Dns mDelegate;

    public Ipv6CheckDns(Dns delegate) {
        mDelegate = delegate;
    }

    /**
     * Whether IPv6 works here: null until checked.
     */
    public static Boolean getIpv6Working() {
        return sIpv6Working;
    }

    /**
     * True once the check found no IPv6 route.
     */
    public static boolean isIpv6Disabled() {
        return Boolean.FALSE.equals(sIpv6Working);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (sIpv6Working == null) {
            sIpv6Working = hasGlobalIpv6();
        }

        List<InetAddress> addresses = mDelegate.lookup(hostname);
        if (!isIpv6Disabled()) {
            return addresses;
        }

        List<InetAddress> result = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (!(address instanceof Inet6Address) || address.isLoopbackAddress()) {
                result.add(address);
            }
        }
        // An IPv6-only host keeps its addresses.
        return result.isEmpty() ? addresses : result;
    }

    static boolean hasGlobalIpv6() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet6Address && !address.isLinkLocalAddress()
                            && !address.isSiteLocalAddress() && !address.isLoopbackAddress()
                            && (address.getAddress()[0] & 0xfe) != 0xfc) {
                        return true;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interfaces to read
        }
        return false;
    }
}
