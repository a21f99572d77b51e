/*
 * Holds a shared callback interface that reports whether an operation succeeded.
 */
package com.solvelin.appsupport.helper;

/**
 * Common listener interfaces.
 */
public class LIS {

	public interface OnFinishedListener {
		void onFinished(boolean success);
	}
}
