package com.solvelin.appsupport.runnables;

/**
 * A callback that takes two values.
 */
public interface Runnable2<A, B> {
    /**
     * Takes two values, in the order A, B; returns nothing.
     */
    void run(A a, B b);
}
