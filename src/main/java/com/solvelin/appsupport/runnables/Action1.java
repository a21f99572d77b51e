package com.solvelin.appsupport.runnables;

/**
 * An action on one value.
 */
public interface Action1<T> {
    /**
     * Acts on the value; nothing is returned to the caller.
     */
    void call(T t);
}
