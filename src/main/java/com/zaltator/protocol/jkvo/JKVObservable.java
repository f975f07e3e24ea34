/*
 * Keeps two independent registries, one mapping value keys and one mapping notification names to
 * observer lists, and shares the add, remove and snapshot helpers between them. Every access locks
 * the map concerned. Callbacks run over a copy taken under that lock, so observers added or
 * removed during a dispatch only affect later calls.
 */
package com.zaltator.protocol.jkvo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Observers of named values (didSetKVO) and of named notifications (postNotificationWithName).
 * Each call reaches the observers registered at that moment, on the calling thread; an observer
 * may remove itself from inside its callback.
 */
public class JKVObservable {
    public static final String KVO_DID_CHANGE = "com.davergame.util.jkvo.kvo.did.change";

    private final Map<String, List<JKVObserver>> keyObservers = new HashMap<>();
    private final Map<String, List<JKVObserver>> notificationObservers = new HashMap<>();

    public void addObserverForKey(JKVObserver observer, String key) {
        add(keyObservers, observer, key);
    }

    public void removeObserver(JKVObserver observer, String key) {
        remove(keyObservers, observer, key);
    }

    /** Removes the observer from every key. */
    public void removeObserver(JKVObserver observer) {
        // Only the value-key registry is swept here. Registrations made with
        // registerNotificationWithName stay until unregisterNotificationWithName removes them.
        synchronized (keyObservers) {
            for (List<JKVObserver> observers : keyObservers.values()) {
                observers.remove(observer);
            }
        }
    }

    public void didSetKVO(String key, Object value) {
        for (JKVObserver observer : snapshot(keyObservers, key)) {
            observer.observeValue(value, key, KVO_DID_CHANGE);
        }
    }

    public void registerNotificationWithName(JKVObserver observer, String name) {
        add(notificationObservers, observer, name);
    }

    public void unregisterNotificationWithName(JKVObserver observer, String name) {
        remove(notificationObservers, observer, name);
    }

    public void postNotificationWithName(String name, Object obj) {
        for (JKVObserver observer : snapshot(notificationObservers, name)) {
            observer.receivedNotification(name, obj);
        }
    }

    /**
     * Creates the list for a name on first use and skips an observer already present, so an
     * observer added twice is still called once per change.
     */
    private static void add(Map<String, List<JKVObserver>> map, JKVObserver observer, String name) {
        synchronized (map) {
            List<JKVObserver> observers = map.get(name);
            if (observers == null) {
                observers = new ArrayList<>();
                map.put(name, observers);
            }
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * An unknown name or an unregistered observer is ignored, and emptied lists stay in the map.
     */
    private static void remove(Map<String, List<JKVObserver>> map, JKVObserver observer, String name) {
        synchronized (map) {
            List<JKVObserver> observers = map.get(name);
            if (observers != null) {
                observers.remove(observer);
            }
        }
    }

    /**
     * Returns a copy made under the lock, or an empty list for a name never registered, so
     * dispatch runs callbacks without holding the lock.
     */
    private static List<JKVObserver> snapshot(Map<String, List<JKVObserver>> map, String name) {
        synchronized (map) {
            List<JKVObserver> observers = map.get(name);
            return observers == null ? new ArrayList<JKVObserver>() : new ArrayList<>(observers);
        }
    }
}
