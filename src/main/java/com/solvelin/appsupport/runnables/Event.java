package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/**
 * A one-shot event: listeners wait until the next callAndClear(), which runs and forgets them.
 */
public class Event {

    private final ArrayList<Runnable> mListeners = new ArrayList<>();

    public synchronized void addListener(Runnable listener) {
        mListeners.add(listener);
    }

    public void callAndClear() {
        ArrayList<Runnable> listeners;
        synchronized (this) {
            // The listeners run from a copy outside the lock; one added during the run waits for
            // the next call.
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Runnable listener : listeners)
            listener.run();
    }
}
