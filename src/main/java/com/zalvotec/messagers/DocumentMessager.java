/*
 * Holds a worker thread and a Handler for posting to it: setWorker starts the worker, sendMsg
 * posts a what/obj Message, and recycle drops both references and interrupts the worker.
 */
package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

@Deprecated
@SuppressWarnings({"unchecked", "UnusedDeclaration", "WeakerAccess"})
public class DocumentMessager<W extends WorkerMessager> {
	public Thread currentThread = Thread.currentThread();
	public Handler threadHandler;
	public W worker;

	protected void setWorker(W w) {
		worker = w;
		worker.start();
	}

	// threadHandler must be assigned before this runs; Message.obtain takes a pooled message.
	protected void sendMsg(int what, Object obj) {
		Message m = Message.obtain();
		m.what = what;
		m.obj = obj;
		threadHandler.sendMessage(m);
	}

	/**
	 * Recycle resources (the worker thread)
	 */
	public void recycle() {
		threadHandler = null;
		currentThread = null;
		if (worker != null) {
			try {
				worker.interrupt();
			} catch (Throwable th) {
				th.printStackTrace();
			}
			worker = null;
		}
	}
}
