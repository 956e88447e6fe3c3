package com.dortevo.sharedutils.okhttp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * The system's answers, reordered by address family.
 */
public class OkHttpDNSSelector implements Dns {
    public enum IPvMode {
        IPV4_FIRST
    }

    private final IPvMode mMode;

    public OkHttpDNSSelector(IPvMode mode) {
        mMode = mode;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = SYSTEM.lookup(hostname);
        if (mMode != IPvMode.IPV4_FIRST) {
            return addresses;
        }

        List<InetAddress> result = new ArrayList<>(addresses.size());
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                result.add(address);
            }
        }
        for (InetAddress address : addresses) {
            if (!(address instanceof Inet4Address)) {
                result.add(address);
            }
        }
        return result;
    }
}
