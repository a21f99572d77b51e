/*
 * Mutable holder for one value of any type, reached through get, set or the public field.
 */
package com.solvelin.appsupport.subclasses;

public class Wrapper<T> {

    public T string;

    public Wrapper() {}

    public Wrapper(T s) {
        set(s);
    }


    @Override public String toString() {return string.toString();}

    public T get() {return string;}
    public void set(T get) {string = get;}

}
