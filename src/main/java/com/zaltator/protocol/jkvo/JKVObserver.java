package com.zaltator.protocol.jkvo;

/**
 * Told of a changed value (observeValue, kind = JKVObservable.KVO_DID_CHANGE) and of a posted
 * notification (receivedNotification).
 */
public interface JKVObserver {
    void observeValue(Object newValue, String keyPath, String kind);

    void receivedNotification(String name, Object obj);
}
