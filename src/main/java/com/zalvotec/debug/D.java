package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Module for logging
 * 
 * Work modes
 * 
 * - General logging (debug, verbose, info, warn, error, msg, clear) with tag
 * - Special, debug purposed logging:
 * -- printCallers()
 * -- standard info
 * -- exceptions error
 * -- benchmarking
 * 
 */
public class D {

    /** Master debug flag */
	public static Boolean DEBUG = true;

	public static Pattern callerBreakerReg = Pattern.compile("^(com.android|android|dalvik|java[.]lang[.]reflect)([.$]|$).*");
	public static int maxParrentCallers = 0;
	
	/** Print indentation characters if true */
	public static boolean indent = true;
	
	/** Default tag to use */
	public static String TAG = "Debug";
	
	public static String MSG_PREF = "";

	/** Optional Activity for quick Toast (msg) */
	@Deprecated
	private static Activity activity;

	static boolean onlyNonUiThread = false;
	
	/** Print method call file and line number in log message with log commands */
	static boolean prefixCallLocation = true;

	/**
	 * Start times of running benchmarks, by key
	 */
	private static HashMap<String, Long> benchmarkStartMap;

	/**
	 * Activates debug logging
	 * 
	 * After activation, the instances can be used everywhere
	 * 
	 * @param activity Activity
	 * @deprecated Use activate(Context) with app context
	 */
	@Deprecated
	public static boolean activate(Activity activity) {
		D.activity = activity;
		return activate((Context) activity);
	}
	
	/**
	 * Activates debug logging
	 * 
	 * After activation, the instances can be used everywhere
	 * 
	 * @param context context
	 */
	public static boolean activate(Context context) {
		if (context == null) throw new Error();

		// The resource string decides between inline call-location prefixes and column layout. Any
		// value other than "prefix" selects the column layout.
		prefixCallLocation = "prefix".equals(context.getString(R.string.debug_call_location));
		
		System.out.println("System: D.activate() on=" + DEBUG + ", context=" + context);
		// TAG defaults to "Debug", so the app label is used only after TAG has been set to null or
		// empty.
		if (TAG == null || TAG.length() == 0) {
			TAG = getAppName(context);
		}
		clear("debug activated with context=" + context);
		Log.e(TAG, "Log: D.activate() on=" + DEBUG + ", context=" + context);
		return DEBUG;
	}

	/** A device running a debuggable build of the app, the developer's own. */
	public static boolean isDebugDevice(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	private static String getAppName(Context c) {
		PackageManager packmgmr;
		ApplicationInfo ai;
		try {
			packmgmr = c.getPackageManager();
			ai = packmgmr.getApplicationInfo(c.getPackageName(), 0);
		} catch (Throwable t) {
			t.printStackTrace();
			// Falls back to a placeholder tag instead of failing activation when package info
			// cannot be read.
			return "?????";
		}
		String n = "";
		if (ai != null) {
			// The cast assumes the label is a String; a styled CharSequence label would throw
			// ClassCastException.
			n = (String) packmgmr.getApplicationLabel(ai);
		} else {
			n = "???";
		}
		return n;
	}

	public static boolean isPrefixCallLocation() {
		return prefixCallLocation;
	}

	public static void setPrefixCallLocation(boolean prefixCallLocation) {
		D.prefixCallLocation = prefixCallLocation;
	}

	/** Log verbose */
	public static void v() {
		v(null);
	}
	/** Log verbose */
	public static void v(String msg) {
		// Thread ids above 1 are treated as non-UI threads. With onlyNonUiThread set, only the
		// thread with id 1 is filtered out.
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) Log.v(getTag(msg), getMessage(msg));
	}

	/** Log debug */
	public static void d() {
		d((String) null);
	}
	/** Log debug */
	public static void d(String msg) {
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) Log.d(getTag(msg), getMessage(msg));
	}

	/** Log info */
	public static void i() {
		i((String) null);
	}
	/** Log info */
	public static void i(String msg) {
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) Log.i(getTag(msg), getMessage(msg));
	}

	/** Log warn */
	public static void w() {
		w((String) null);
	}
	/** Log warn */
	public static void w(String msg) {
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) Log.w(getTag(msg), getMessage(msg));
	}
	/** Log warn */
	public static void w(String msg, Throwable e) {
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) Log.w(getTag(msg), getMessage(msg), e);
	}

	/** Log warn, with the caller */
	public static void wc(String msg) {
		w(msg);
		printCallers(1);
	}

	/** Log error */
	public static void e() {
		e((String) null);
	}
	/** Log error */
	public static void e(String msg) {
		// Errors are logged even when DEBUG is false or null, unlike the other levels, though the
		// UI-thread filter still applies.
		if (!onlyNonUiThread || Thread.currentThread().getId() > 1) Log.e(getTag(msg), getMessage(msg));
	}

    /** Log error */
    public static void e(Throwable e) {
        e(e.getMessage(), e);
    }

    static Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        while(true) {
            Throwable causeTmp = cause.getCause();
            // Stops at a null cause or a throwable that is its own cause. A longer cause cycle
            // would loop forever.
            if (causeTmp == null || cause == causeTmp)
                return cause;
            cause = causeTmp;
        }
    }

    /** Log error */
	public static void e(String msg, Throwable e) {
		if (!onlyNonUiThread || Thread.currentThread().getId() > 1) {
            Log.e(getTag(msg), getMessage(msg), e);
        }
	}

	/** Log wtf */
	public static void wtf() {
		wtf((String) null);
	}
	/** Log wtf */
	public static void wtf(String msg) {
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) Log.wtf(getTag(msg), getMessage(msg));
	}

	/**
	 * Log msg and toast if possible
	 * @param message Message
	 * @deprecated
	 */
	@Deprecated
	public static void msg(final String message) {
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
			Log.w(getTag(message), getMessage(message));
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (D.activity == null) return;
				Toast m = Toast.makeText(D.activity, message, Toast.LENGTH_LONG);
				if (m != null) m.show();
			}
			else {
				// Off the UI thread, the toast needs an Activity set through activate(Activity);
				// otherwise only the log line is written.
				if (D.activity == null) return;
				D.activity.runOnUiThread(new Runnable () {
					@Override
					public void run() {
						Toast m = Toast.makeText(D.activity, message, Toast.LENGTH_LONG);
						if (m != null) m.show();
					}
				});
			}
		}
	}

	/** Log 10 separator lines followed by the message */
	public static void clear(String message) {
		if (DEBUG != null && DEBUG) {
			// Logs at error level so the separator shows under any log filter level.
			for (int i=0; i<10; i++) {
				Log.e(TAG, MSG_PREF + "-");
			}
			Log.e(TAG, MSG_PREF + message);
		}
	}

	public static void printCallers() {
		printCallers(100, false);
	}

	public static void printCallers(boolean full) {
		printCallers(100, full);
	}

	public static void printCallers(int maxDepth) {
        printCallers(maxDepth, false);
    }

	public static void c(int maxDepth, String message) {
		printCallers(maxDepth, false, false, false, message);
	}

	public static void oc(int maxDepth, String message) {
		printCallers(maxDepth, false, false, true, message);
	}

	public static void o(String message) {
		printCallers(0, false, false, true, message);
	}

	public static void printOutsideCallers(int maxDepth) {
		printCallers(maxDepth, false, true, false, null);
	}

	public static void printCallersFull() {
        printCallers(100, true);
    }
	
	public static void printCallers(int maxDepth, boolean full) {
		printCallers(maxDepth, full, false, false, null);
	}

	protected static int getNextClassIndex(StackTraceElement[] stackTraceElements, String cls, int i) {
		while (stackTraceElements[i].getClassName().equals(cls)) i++;
		return i;
	}

	protected static int getNextMethodIndex(StackTraceElement[] stackTraceElements, String method, int i) {
		while (stackTraceElements[i].getMethodName().equals(method)) i++;
		return i;
	}

	/**
	 * Log the callers from the stack trace
	 * @param full Print normally hidden calls
	 * @param skipLogClass Skip one more calling class
	 * @param skipLogMethod Skip the frames of the calling method
	 */
	protected static void printCallers(int maxDepth, boolean full, boolean skipLogClass, boolean skipLogMethod, String message) {
		if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
			String threadPrefix = getThreadPrefix();
			StackTraceElement[] stes = Thread.currentThread().getStackTrace();
			if (maxDepth < 0) maxDepth = stes.length;
			int limitE = maxDepth;
			int e = 0; 
			// Skips the first three runs of same-class frames at the top of the stack, those
			// belonging to the stack-walk call, this helper class and the public wrapper, so that
			// e lands on the first frame of the code that asked for the trace.
			e = getNextClassIndex(stes, stes[e].getClassName(), e);
			e = getNextClassIndex(stes, stes[e].getClassName(), e);
			e = getNextClassIndex(stes, stes[e].getClassName(), e);
			if (skipLogClass) e = getNextClassIndex(stes, stes[e].getClassName(), e);
			if (skipLogMethod) e = getNextMethodIndex(stes, stes[e].getMethodName(), e);
			// limitE counts frames from e, so maxDepth 0 keeps only the caller frame e, and
			// maxDepth 2 keeps e..e+2. A negative maxDepth was raised to the stack length above,
			// so the clamp below keeps every frame from e to the end of the stack.
			limitE += e + 1;
			limitE = Math.min(stes.length, limitE);
			if (!full) {
				// Trims trailing platform frames (android, dalvik, reflection) from the outer end
				// of the stack, but never below e+1, so the caller frame itself always survives.
				while (limitE > e+1) {
					// Check if to break
					StackTraceElement ste0 = stes[limitE-1];
					Matcher m = D.callerBreakerReg.matcher(ste0.getClassName());
					if (m.matches()) {
						limitE--;
					}
					else {
						break;
					}
				}
			}
			// Walks from the outermost frame inward, so the log reads top-down from thread entry
			// to the caller. The indentation depth is stes.length-1-i, so the outermost frame gets
			// depth 0.
			for (int i=stes.length-1; i>=0; i--) {
				if (prefixCallLocation) {
					String log = MSG_PREF + threadPrefix + getMessage("", stes[i], stes.length-1-i);
					if (i == e && message != null)
						log += message;
					if (i >= e && i <= limitE-1) {
						if (i == e) {
							Log.d(TAG, log);
						} else {
							Log.v(TAG, log);
						}
					}
				} else {
					String m = stes[i].getMethodName();
					String c = stes[i].getClassName();
					String mx = String.format("%1$-60s", c.substring(c.lastIndexOf(".")+1) + "." + m);
					String log = MSG_PREF + threadPrefix + getMessage(mx + " (" + c + (callerBreakerReg.matcher(c).matches()?"*":"") + ")", stes[i], stes.length-1-i);
					if (i >= e && i <= limitE-1 ) {
						if (i == e && message != null) {
							log += message;
						}
					}
					// Without the call-location prefix, every frame is logged, even those outside
					// e..limitE-1. Only the message attachment uses that range, and classes
					// matching callerBreakerReg are marked with "*".
					Log.v(TAG, log);
				}
			}
		}
	}

	private static String getTag(String msg) {
		return TAG;
	}

	static String getShortClassName(String c) {
		return c.substring(c.lastIndexOf(".")+1);
	}

	private static String getThreadPrefix() {
		try {
			Thread t = Thread.currentThread();
			boolean isUi = Looper.myLooper() == Looper.getMainLooper();
			String pref = (isUi ? "U" : "B") + t.getId() + "T";
			String threadname = t.getName();
			pref = rpad(pref, 8) + rpad(threadname, 25);
			return pref;
		} catch (Throwable e) {
			return rpad("?", 33);
		}
	}

	private static String getMessage(String msg) {
		String pref = getThreadPrefix();
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		
		// Finds the innermost-from-outside frame whose short class name is "D" and takes the next
		// frame as the caller. Any other class that is also named "D" would be treated the same
		// way.
		int ei = 0;
		for (int i=stes.length-1; i>=0; i--) {
			String className = getShortClassName(stes[i].getClassName());
			if (className.equals("D")) {
				ei = i + 1;
				break; // int i
			}
		}
		
		ArrayList<StackTraceElement> personalCallers = new ArrayList<>();
		// When no frame below D exists, coster is null, and getMessage(String, StackTraceElement,
		// int) will throw on it.
		StackTraceElement coster = ei<stes.length?stes[ei]:null;
		for (int i=ei+1; i<stes.length; i++) {
			StackTraceElement tracer = stes[i];
			// maxParrentCallers is 0 by default, so no extra caller chain is added unless it is
			// raised and prefixCallLocation is on.
			if (personalCallers.size() < maxParrentCallers && prefixCallLocation)
				personalCallers.add(tracer);
			else 
				break;
		}
		for (int pi=personalCallers.size()-1; pi>=0; pi--) {
			StackTraceElement pstack = personalCallers.get(pi);
			String method2 = pstack.getMethodName();
			pref += getShortClassName(pstack.getClassName()) + "." + method2 + "[]>";
		}
		return MSG_PREF + pref + getMessage(msg, coster, stes.length-1-ei);
	}

	private static String getMessage(String msg, StackTraceElement stackTraceElement, int x) {
		String classProper = getShortClassName(stackTraceElement.getClassName());
		String classInline = null;
		int ic = classProper.indexOf("$");
		if (ic > -1) {
			classInline = classProper.substring(ic+1);
			classProper = classProper.substring(0, ic);
		}
		String method = stackTraceElement.getMethodName();
		int line = stackTraceElement.getLineNumber();
		String message;
		if (prefixCallLocation) {
			if (msg != null)
				msg = msg.replaceAll("=float ", "=float, ");
			message = getIndentation(x) + "." + method + "(" + classProper + ".java:" + line + ") " +
					(classInline != null ? "[inline class: $" + classInline + "] " : "") +
					(msg == null ? "" : msg);
		} else {
			int col1Width = 200;
			if (msg != null) {
				int i = msg.lastIndexOf((int) '\n');
				if (i != -1) {
					// For multi-line messages, the column is widened by the offset of the last
					// newline plus 8. This keeps the "| location" suffix roughly aligned after the
					// last line, since rpad counts the whole string.
					col1Width += 8 + i;
				}
			}
			message =
				rpad(msg, col1Width) +
						"| " +
						classProper + "." + method + "(" + classProper + ".java:" + line + ")";
		}
		return message;
	}

	private static String getIndentation(int x) {
		return (indent ? repeat('|', x) + "+" : "");
	}

	public static String repeat(char s, final int count) {
		char[] b = new char[count];
		Arrays.fill(b,s);
		return new String(b);
	}

	private static String rpad(String string, int count) {
		// Pads to exactly count characters and truncates longer input. A null string becomes
		// "null" padded. A count of 0 builds the format "%1$-0s", which String.format rejects.
		string = String.format("%1$-" + count + "s", string);
		if (string.length() > count)
			string = string.substring(0, count);
		return string;
	}

	/** Return the calls of the stack trace as text */
	public static String getTrace() {
		return getTrace(1, null);
	}

	/** Return the calls of the stack trace as text */
	public static String getTrace(String commonPackagePrefix) {
		return getTrace(0, commonPackagePrefix);
	}

	/** Return the calls of the stack trace as text */
	public static String getTrace(int startIndex, String commonPackagePrefix) {
		// The +2 skips the stack-walk frame and this frame, and the +1 skips the public getTrace()
		// wrapper. So getTrace(0, p) called directly starts one frame beyond its own caller.
		return getTrace(Thread.currentThread().getStackTrace(), startIndex + 2 + 1, commonPackagePrefix);
	}

	/** Return the calls of the stack trace as text */
	public static String getTrace(StackTraceElement[] stackTraceElements) {
		return getTrace(stackTraceElements, 0, null);
	}

	protected static String unprefix(String name, String commonPackagePrefix) {
		if (commonPackagePrefix != null && name.startsWith(commonPackagePrefix))
			name = name.substring(commonPackagePrefix.length());
		return name;
	}

	/** Return the calls of the stack trace as text */
	public static String getTrace(StackTraceElement[] stackTraceElements, int startIndex, String commonPackagePrefix) {
		boolean first = true;
		int endIndex = stackTraceElements.length;
		if (D.callerBreakerReg != null) {
			// Drops platform frames from the outer end of the stack before formatting. If every
			// frame matches, the result is an empty string.
			while (endIndex > 0) {
				// Check if to break
				StackTraceElement ste0 = stackTraceElements[endIndex - 1];
				Matcher m = D.callerBreakerReg.matcher(ste0.getClassName());
				if (m.matches()) {
					endIndex--;
				}
				else {
					break;
				}
			}
		}
		StringBuilder b = new StringBuilder();
		for (int i=startIndex; i<endIndex; i++) {
			StackTraceElement ste = stackTraceElements[i];
			String c = unprefix(ste.getClassName(), commonPackagePrefix);
			int lineno = ste.getLineNumber();
			String line = c + "." + ste.getMethodName() + "():" + lineno;
			if (!first)
				b.append(", ");
			first = false;
			b.append(line);
		}
		return b.toString();
	}
	
	/** Returns "device=manufacturer/brand/model/product/device, v=release/sdk" */  
	public static String getStandardInfo() {
		StringBuilder sb = new StringBuilder();
		appendStandardInfo(sb);
		return sb.toString();
	}
	
	/** Appends "device=manufacturer/brand/model/product/device, v=release/sdk" to the builder */  
	public static StringBuilder appendStandardInfo(StringBuilder sb) {
		sb.append("device=");
		sb.append(Build.MANUFACTURER);
		sb.append('/');
		sb.append(Build.BRAND);
		sb.append('/');
		sb.append(Build.MODEL);
		sb.append('/');
		sb.append(Build.PRODUCT);
		sb.append('/');
		sb.append(Build.DEVICE);
		sb.append(", v=");
		sb.append(Build.VERSION.RELEASE);
		sb.append('/');
		sb.append(Build.VERSION.SDK_INT);
		return sb;
	}

	public static String _getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker in the name, for example a model "Nexus 5" under manufacturer
	  // "LGE" gives "LGE Nexus 5", while a model that already starts with the maker gives just the
	  // model.
	  if (model.startsWith(manufacturer)) {
	    return _capitalize(model);
	  } else {
	    return _capitalize(manufacturer) + " " + model;
	  }
	}
	protected static String _capitalize(String s) {
	  if (s == null || s.length() == 0) {
		return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
		return s;
	  } else {
		return Character.toUpperCase(first) + s.substring(1);
	  }
	}

	public static void appendShortError(StringBuilder b, String log, Throwable e) {
		try {
			b.append(log);
			if (e != null) {
				b.append(e.getMessage());
				b.append('@');
				b.append(getTrace(e.getStackTrace()));
			} else {
				b.append("[null]");
			}
		} catch (Throwable newException) {
			// Any failure while appending is recorded in the builder rather than thrown.
			b.append("####" + newException.getMessage());
		}
	}

	/** 
	 * Asserts if index-th element of stack trace has expected class suffix and
	 * method name.
	 */
	public static boolean traceEntryMatches(StackTraceElement[] stackTrace, int index, String classnameEndsWith, String methodName) {
		// Returns false for an out-of-range index or a null frame instead of throwing. A negative
		// index is not checked.
		if (index < stackTrace.length && stackTrace[index] != null) {
			String c = stackTrace[index].getClassName();
			String m = stackTrace[index].getMethodName();
			return c != null && c.endsWith(classnameEndsWith) && m != null && m.equals(methodName);
		}
		return false;
	}

	public static String getExceptionInfo(Throwable e) {
		return getExceptionInfo(e, true);
	}

	public static String getExceptionInfo(Throwable e, boolean withDeviceInfo) {
		return getExceptionInfo(e, null, withDeviceInfo);
	}

	public static String getExceptionInfo(Throwable e, String info) {
		return getExceptionInfo(e, info, true);
	}

	public static String getExceptionInfo(Throwable e, String info, boolean withDeviceInfo) {
		if (e == null) {
			return "[null]";
		}
		StringBuilder b = new StringBuilder();
		try {
			b.append(e.getClass().getName());
			b.append(" \"" + e.getMessage() + "\"");
			b.append(" at ");
			b.append(getTrace(e.getStackTrace()));
			if (withDeviceInfo) {
				b.append(" [");
				appendStandardInfo(b);
				if (info != null) {
					b.append(" | ");
					b.append(info);
				}
				b.append(']');
			}
		} catch (Throwable newException) {
			// Errors while formatting are appended inline, so the partial text is still returned.
			D.appendShortError(b, "##", newException);
		}
		return b.toString();
	}

	public static void debugError(Throwable t) {
		e("e=" + t.getMessage());
		Throwable sub = t;
		// Logs each message down the cause chain and prints only the innermost stack trace. A
		// self-referencing cause would loop here.
		while (sub.getCause() != null) {
			sub = sub.getCause();
			e("e=" + sub.getMessage());
		}
		// Print the stack trace of the innermost cause
		sub.printStackTrace();
	} 

	
	/**
	 * Signal start to benchmark 
	 * @param key Key
	 */
	public static void startBenchmark(String key) {
		startBenchmark(key, true);
	}

	/**
	 * Signal start to benchmark
	 * @param key Key
	 */
	public static void startBenchmark(String key, boolean log) {
		if (benchmarkStartMap == null) {
			benchmarkStartMap = new HashMap<>();
		}
		// A duplicate start only warns and keeps the original start time.
		if (benchmarkStartMap.containsKey(key)) {
			w("Error: benchmark " + key + " already started");
		} else {
			benchmarkStartMap.put(key, System.currentTimeMillis());
			if (log)
				i("benchmark " + key + " started");
		}
	}
	
	/**
	 * Signal end of benchmark 
	 * @param key Key
	 * @return duration in seconds
	 */
	public static float endBenchmark(String key) {
		return endBenchmark(key, 0.0f);
	}

	/**
	 * Signal end of benchmark 
	 * @param key Key
	 * @return duration in seconds
	 */
	public static float endBenchmark(String key, float minDurationInSeconds) {
		Long start = benchmarkStartMap == null ? null : benchmarkStartMap.get(key);
		if (start == null) {
			e("Error: benchmark " + key + " not started");
			return 0;
		}
		else {
			long _e = System.currentTimeMillis();
			// Example: a 1500 ms gap gives 1.5 s. Ending an unknown key logs an error and returns
			// 0.
			float duration = ((float) (_e - start)) / 1000.0f;
			// The key is removed so the same key can be started again.
			benchmarkStartMap.remove(key);
			if (duration >= minDurationInSeconds) {
				i("benchmark " + key + " ended after " + duration + "s");
			}
			return duration;
		}
	}

	public static boolean isDebugBuild() {
		return false;
	}

}
