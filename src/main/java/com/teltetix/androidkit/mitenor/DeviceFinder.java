/*
 * Turns JmDNS callbacks into receiver reports: an added service is resolved on a resolver thread
 * with a time limit, a resolved one is handled at once, and both go through resolved(), which
 * builds the DeviceInfo for its type and records it in found. found is shared by the JmDNS,
 * resolver and main threads; putIfAbsent on it decides the single report, and post() checks it
 * again on the main thread so a receiver gone or forgotten by then is not reported. search() and
 * stop() are synchronized against each other.
 */
package com.teltetix.androidkit.mitenor;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds receivers over mDNS. search() listens for every receiver kind's service type; each
 * receiver that resolves (address and TXT properties) is reported once, and one that leaves is
 * reported removed. stop() ends the search and forgets what it found, so the next
 * search reports the receivers still there again. Listeners are called on the main thread.
 */
public class DeviceFinder {
    public interface Listener {
        void onDeviceAdded(DeviceFinder finder, DeviceInfo device);

        void onDeviceRemoved(DeviceFinder finder, DeviceInfo device);
    }

    static final String ANDROID_RX_SERVICE_TYPE = "_androidrx._tcp.local.";
    private static final String[] SERVICE_TYPES = {PigeonDeviceInfo.SERVICE_TYPE, AirPlayDeviceInfo.SERVICE_TYPE,
            GoogleCastDeviceInfo.SERVICE_TYPE, ANDROID_RX_SERVICE_TYPE};
    /**
     * How long getServiceInfo may block one resolver thread for one added service.
     */
    private static final long RESOLVE_TIMEOUT_MS = 5000;

    private final JmDNS jmdns;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by key(type, name); holds only the current search's receivers, and stop() empties it.
     */
    private final Map<String, DeviceInfo> found = new ConcurrentHashMap<>();
    /**
     * A cached pool so several slow resolutions can wait at once; daemon threads do not keep the
     * process alive.
     */
    private final ExecutorService resolver = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "device-resolver");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean searching;

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(final ServiceEvent event) {
            // Resolution blocks up to RESOLVE_TIMEOUT_MS, so it runs on a resolver thread, not on
            // the thread delivering the callback.
            resolver.execute(() -> resolved(jmdns.getServiceInfo(event.getType(), event.getName(), RESOLVE_TIMEOUT_MS)));
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            // A service can arrive both here and through serviceAdded; the putIfAbsent in
            // resolved() turns the second into a no-op.
            resolved(event.getInfo());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            // Only a receiver still in found is reported removed.
            final DeviceInfo device = found.remove(key(event.getType(), event.getName()));
            if (device != null) {
                mainHandler.post(() -> {
                    for (Listener listener : listeners) {
                        listener.onDeviceRemoved(DeviceFinder.this, device);
                    }
                });
            }
        }
    };

    DeviceFinder(JmDNS jmdns) {
        this.jmdns = jmdns;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Starts the search; during one, reports again the receivers found so far. */
    public synchronized void search() {
        // Repeat call: listeners get onDeviceAdded again for each receiver already found, without
        // adding listeners twice.
        if (searching) {
            for (Map.Entry<String, DeviceInfo> entry : found.entrySet()) {
                post(entry.getKey(), entry.getValue());
            }
            return;
        }
        // Set before the listeners are added so resolved() does not drop results that come in
        // while they are being registered.
        searching = true;
        for (String type : SERVICE_TYPES) {
            jmdns.addServiceListener(type, serviceListener);
        }
    }

    public synchronized void stop() {
        if (!searching) {
            return;
        }
        searching = false;
        for (String type : SERVICE_TYPES) {
            jmdns.removeServiceListener(type, serviceListener);
        }
        // Cleared last: resolver tasks still running then see searching false, and adds already
        // posted fail post()'s check, so nothing from this search reaches listeners later.
        found.clear();
    }

    private static String key(String type, String name) {
        // Lowercased so case differences match, e.g. name "TV", type "_Foo._tcp.local." gives
        // "tv._foo._tcp.local.".
        return (name + "." + type).toLowerCase();
    }

    /**
     * Can run on a JmDNS thread and on resolver threads at once; the atomic putIfAbsent keeps it
     * to one report per key.
     */
    private void resolved(ServiceInfo info) {
        // A record may resolve before its TXT properties arrive; it is taken once both are there.
        if (!searching || info == null || info.getInet4Addresses().length == 0
                || !info.getPropertyNames().hasMoreElements()) {
            return;
        }
        final String key = key(info.getType(), info.getName());
        final DeviceInfo device = create(info);
        // A type without a DeviceInfo kind gives null and is ignored.
        if (device != null && found.putIfAbsent(key, device) == null) {
            post(key, device);
        }
    }

    private void post(final String key, final DeviceInfo device) {
        mainHandler.post(() -> {
            // Compared by identity at delivery time: if the receiver left, stop() ran, or a later
            // search stored another object, this report is dropped.
            if (found.get(key) == device) {
                for (Listener listener : listeners) {
                    listener.onDeviceAdded(DeviceFinder.this, device);
                }
            }
        });
    }

    private static DeviceInfo create(ServiceInfo info) {
        // Lowercased before comparing, so an announced type in other case still matches the
        // constants as given.
        String type = info.getType().toLowerCase();
        if (type.equals(PigeonDeviceInfo.SERVICE_TYPE)) {
            return new PigeonDeviceInfo(info);
        } else if (type.equals(AirPlayDeviceInfo.SERVICE_TYPE)) {
            return new AirPlayDeviceInfo(info);
        } else if (type.equals(GoogleCastDeviceInfo.SERVICE_TYPE)) {
            return new GoogleCastDeviceInfo(info);
        } else if (type.equals(ANDROID_RX_SERVICE_TYPE)) {
            return new AndroidRxInfo(info);
        }
        return null;
    }
}
