package com.solvelin.appsupport.runnables;

/**
 * A function of one argument; the result type comes first.
 */
public interface Function1<R, A> {
    /**
     * R comes before the argument type A in the type parameters.
     */
    R run(A a);
}
