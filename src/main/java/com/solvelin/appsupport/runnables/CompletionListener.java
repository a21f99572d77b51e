package com.solvelin.appsupport.runnables;

/**
 * Told once when a task ends: success, or failure with the exception that ended it.
 */
public abstract class CompletionListener {

    public abstract void onComplete(boolean success, Exception e);

    /**
     * For endings without an exception; e is then null.
     */
    public void onComplete(boolean success) {
        onComplete(success, null);
    }
}
