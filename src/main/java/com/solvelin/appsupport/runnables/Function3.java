package com.solvelin.appsupport.runnables;

/**
 * A function of three arguments; the result type comes first.
 */
public interface Function3<R, A, B, C> {
    /**
     * R comes before the argument types A, B and C.
     */
    R run(A a, B b, C c);
}
