/*
 * Serializable activity-result callback where onComplete calls onSuccess only for RESULT_OK, and
 * onSuccess does nothing unless overridden.
 */
package com.solvelin.appsupport.subclasses;

import android.app.Activity;
import android.content.Intent;

import com.solvelin.appsupport.activity.BaseActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class StaticRequestCallback<BA extends BaseActivity> implements Serializable {
    private static final long serialVersionUID = -3860388064123781964L;

    public void onSuccess(BA ba, Intent intent) {}
    public void onComplete(BA ba, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK)
            onSuccess(ba, intent);
    }

    /**
     * These empty hooks mean this class adds no data to a serialized stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {}
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {}
}
