package com.solvelin.appsupport.runnables;

/**
 * A function of two arguments; the result type comes first.
 */
public interface Function2<R, A, B> {
    /**
     * R comes before the argument types A and B.
     */
    R run(A a, B b);
}
