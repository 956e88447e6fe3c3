package stubserver;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the local network's DNS-SD responder under Robolectric, not a real one: it announces one
 * service on loopback to the app's NSD browse and resolve calls, which Robolectric's ShadowNsdManager records
 * (it answers nothing by itself).
 */
public final class NsdHost {
    private NsdHost() {
    }

    /** Announces the service until the returned thread is interrupted. */
    public static Thread announce(Context context, String type, String name, int port) {
        ShadowNsdManager shadow = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    for (NsdManager.DiscoveryListener listener : orNone(shadow.getDiscoveryListeners(type))) {
                        if (answered.add(listener)) {
                            listener.onServiceFound(info(type, name, 0));
                        }
                    }
                    for (NsdManager.ResolveListener listener : orNone(shadow.getResolveListeners(info(type, name, 0)))) {
                        if (answered.add(listener)) {
                            listener.onServiceResolved(info(type, name, port));
                        }
                    }
                } catch (RuntimeException e) {
                    // the shadow's maps changed under the look-up (the app browses on its own thread): look again
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "NsdHost");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static <T> List<T> orNone(List<T> list) {
        return list != null ? list : List.of();
    }

    private static NsdServiceInfo info(String type, String name, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        if (port != 0) {
            info.setHost(InetAddress.getLoopbackAddress());
            info.setPort(port);
        }
        return info;
    }
}
