/*
 * A named Thread with a Handler field that waitForThreadHandler polls until it is set; sendMsg
 * then posts what/obj messages through it.
 */
package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

@Deprecated
@SuppressWarnings("UnusedDeclaration")
public class WorkerMessager extends Thread {
	public Handler threadHandler;

	public WorkerMessager(String threadName) {
		super(threadName);
	}

	protected void waitForThreadHandler() {
		if (threadHandler == null) {
			// wait (up to about 10 s) for the thread to set up threadHandler
			try {
				// Polls about every millisecond; an interrupt ends the wait early, and a
				// still-null handler raises an Error.
				for (int i = 0; threadHandler == null && i < 10000; i++)
					Thread.sleep(1);
			} catch (InterruptedException ie) {}
			if (threadHandler == null)
				throw new Error("threadHandler could not be initialized");
		}
	}

	protected void sendMsg(int what, Object obj) {
		Message m = Message.obtain();
		m.what = what;
		m.obj = obj;
		threadHandler.sendMessage(m);
	}
}
