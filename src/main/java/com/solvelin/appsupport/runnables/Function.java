package com.solvelin.appsupport.runnables;

/**
 * A function with no argument; R is the result.
 */
public interface Function<R> {
    /**
     * Takes no argument and returns a value of type R.
     */
    R run();
}
