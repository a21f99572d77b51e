package com.solvelin.appsupport.runnables;

/**
 * A callback that takes four values.
 */
public interface Runnable4<A, B, C, D> {
    /**
     * Takes four values, in the order A, B, C, D; returns nothing.
     */
    void run(A a, B b, C c, D d);
}
