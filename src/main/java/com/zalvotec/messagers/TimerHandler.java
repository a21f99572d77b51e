/*
 * Runs a repeating tick on the Looper thread this Handler binds to: each MSG_UPDATE_TIME message
 * calls the controller's tick and, while shouldTimerBeRunning holds, queues the next one, so stop
 * or a false answer ends the cycle.
 */
package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

@SuppressWarnings("WeakerAccess")
public class TimerHandler extends Handler {
	public static interface ITimerController {
		boolean shouldTimerBeRunning();
		void tick();
	}

	protected static final int MSG_UPDATE_TIME = 0;
	protected int updateRateMs;
	protected ITimerController mController;

	public TimerHandler(ITimerController controller) {
		// Defaults to a 33 ms interval and starts at once.
		this(controller, 33, true);
	}

	public TimerHandler(ITimerController controller, int updateInterval, boolean startImmediately) {
		super();
		this.mController = controller;
		this.updateRateMs = updateInterval;
		if (startImmediately)
			start();
	}

	public void start() {
		sendEmptyMessage(MSG_UPDATE_TIME);
	}

	public void setInterval(int ms) {
		updateRateMs = ms;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_UPDATE_TIME) {
			mController.tick();

			// With updateRateMs 33 and a clock of 1000 ms, 1000 % 33 is 10, so the delay is 23 ms
			// and the tick lands on 1023, a multiple of 33.
			if (mController.shouldTimerBeRunning())
				// schedule the next update, aligned to the interval boundary
				sendEmptyMessageDelayed(MSG_UPDATE_TIME, updateRateMs - System.currentTimeMillis() % updateRateMs);
		}
	}

	public void stop() {
		removeMessages(MSG_UPDATE_TIME);
	}

	/**
	 * React to changes of shouldTimerBeRunning()
	 */
	public void update() {
		// Clearing first keeps at most one tick message queued.
		removeMessages(MSG_UPDATE_TIME);
		if (mController.shouldTimerBeRunning())
			sendEmptyMessage(MSG_UPDATE_TIME);
	}
}
