package com.solvelin.appsupport.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Device memory totals, from ActivityManager or from /proc/meminfo.
 */
public class Hardware {

	/**
	 * Get free memory information
	 * 
	 * @param context
	 * @return
	 */
	public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return mi;
	}

	/**
	 * Get the amount of free memory in bytes
	 * 
	 * @param context
	 * @return
	 */
	public static long getFreeMemoryBytes(Context context) {
		return getMemoryInfo(context).availMem;
	}

	/**
	 * Get the amount of total memory in bytes
	 * 
	 * @param context
	 * @return
	 */
	public static long getTotalMemoryBytes(Context context) {
		// totalMem exists only from API 16; older versions parse /proc/meminfo instead.
		if (Build.VERSION.SDK_INT >= 16) {
			ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
			return memoryInfo.totalMem;
		}
		else {
			return getTotalMemoryBytes();
		}
	}

	/**
	 * Get the amount of total memory in bytes
	 * 
	 * @return
	 */
	@Deprecated
	public static long getTotalMemoryBytes() {

		String firstLine = "";
		try {
			// The reader is never closed. If reading fails, firstLine stays empty and the result
			// is 0.
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			firstLine = reader.readLine();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}

		String[] parts = firstLine.split(" ");
		long totalMb = 0;
		// Takes the first space-separated part that parses as a positive integer, such as the
		// number in "MemTotal: 1024 kB". Values above the int range fail to parse and are skipped.
		for (int i = 0; i < parts.length; i++) {
			try {
				if (parts[i].length() > 0) {
					totalMb = Integer.parseInt(parts[i]);
				}
			}
			catch (NumberFormatException nfe) {
			}

			if (totalMb > 0)
				break;
		}

		// probably totalMb is in kB, so converting to bytes
		totalMb *= 1024;

		return totalMb;
	}
}
