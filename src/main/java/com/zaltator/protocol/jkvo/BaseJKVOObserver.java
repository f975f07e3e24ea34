/*
 * Abstract JKVObserver base adding nothing; subclasses implement both callbacks.
 */
package com.zaltator.protocol.jkvo;

public abstract class BaseJKVOObserver implements JKVObserver {
}
