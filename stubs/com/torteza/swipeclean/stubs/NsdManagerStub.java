/*
 * Stand-in for the LAN's service discovery, which belongs to the device: a Robolectric shadow of
 * NsdManager, installed by the tests with @Config(shadows = NsdManagerStub.class). Discovery
 * reports the services that running ComputerStubs advertise, and resolving one answers with its
 * host, port and TXT attributes, from another thread as the device's resolver does.
 */
package com.torteza.swipeclean.stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(NsdManager.class)
public class NsdManagerStub {

    private static final List<NsdServiceInfo> advertised = new CopyOnWriteArrayList<>();

    static void advertise(NsdServiceInfo service) {
        advertised.add(service);
    }

    static void withdraw(NsdServiceInfo service) {
        advertised.remove(service);
    }

    @Implementation
    protected void init() {}

    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        listener.onDiscoveryStarted(serviceType);
        for (NsdServiceInfo s : advertised) {
            if (!s.getServiceType().equals(serviceType)) continue;
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(s.getServiceName());
            found.setServiceType(serviceType);
            listener.onServiceFound(found);
        }
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        listener.onDiscoveryStopped(null);
    }

    @Implementation
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        new Thread(() -> {
            for (NsdServiceInfo s : advertised) {
                if (s.getServiceName().equals(service.getServiceName())) {
                    listener.onServiceResolved(s);
                    return;
                }
            }
            listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
        }).start();
    }
}
