package com.solvelin.appsupport.runnables;

/**
 * A callback that takes one value.
 */
public interface Runnable1<A> {
    /**
     * Takes one value and returns nothing.
     */
    void run(A a);
}
