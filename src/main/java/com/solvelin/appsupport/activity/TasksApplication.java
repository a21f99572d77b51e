/*
 * Sets up the base application with the plain base state type and turns the drawer off.
 */
package com.solvelin.appsupport.activity;

import com.solvelin.appsupport.activity.state.BaseApplicationState;

public class TasksApplication extends BaseApplication<BaseApplicationState> {


    protected boolean useDrawer() {
        return false;
    }
}
