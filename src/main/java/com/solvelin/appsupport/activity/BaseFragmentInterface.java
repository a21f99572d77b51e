/*
 * Callbacks and status shared by the app's content fragments.
 */
package com.solvelin.appsupport.activity;

public interface BaseFragmentInterface {
    void onDrawerItemSelected(int id);

    boolean isInitialised();
}
