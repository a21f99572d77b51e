/*
 * Single background thread that runs queued Runnables one at a time in FIFO order. addTask appends
 * and wakes the loop, while removeTask and cancelTask drop queued work, all under the tasks lock.
 * run blocks while the queue is empty and stops once shutdown is set or the thread is interrupted.
 */
package com.solvelin.appsupport.adapter.worker;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class WorkerThread extends Thread {
	final private ArrayList<Runnable> tasks = new ArrayList<Runnable>();

	public WorkerThread(@NonNull String threadName) {
		super(threadName);
	}

	public WorkerThread() {
		super();
	}

	public void addTask(@NonNull Runnable task) {
		if (task == null)
			throw new Error("invalid task=" + task);

		synchronized (tasks) {
			tasks.add(task);
			// notify wakes the run loop if it is waiting on an empty queue.
			tasks.notify();
		}
	}

	public void removeTask(@NonNull Runnable task) {
		synchronized (tasks) {
			tasks.remove(task);
		}
	}

	/**
	 * Callers must ensure recycledView.thread is non-null. The list removal here is
	 * synchronized on tasks, like addTask and removeTask.
	 */
	public void cancelTask(WorkerRecycledItem recycledView) {
		synchronized (tasks) {
			tasks.remove(recycledView.thread);
		}
		// Cancelling also covers a task already taken off the queue and running, which then skips
		// its finish callback.
		recycledView.thread.cancel();
		recycledView.thread = null;
	}

	/**
	 * shutdown is checked only between tasks, so a thread waiting on an empty queue stays blocked
	 * until a task arrives or it is interrupted.
	 */
	private volatile boolean shutdown;
	public void shutdown() { shutdown = true; }
	public void run() {
		try {
			while (!shutdown) {
				Runnable task;
				synchronized (tasks) {
					while (tasks.size() == 0)
						tasks.wait();
					task = tasks.remove(0);
				}
				try {
					// The task runs outside the lock, so addTask and cancelTask are not blocked
					// meanwhile; a throwing task is logged and the loop goes on.
					task.run();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		catch (InterruptedException ie) {
		}
	}
}
