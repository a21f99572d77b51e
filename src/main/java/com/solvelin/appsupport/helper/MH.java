/*
 * Static numeric helpers for angle conversion, rounding, tolerant float comparison, number parsing
 * and formatting, powers of a base, clamping and linear interpolation. The methods are independent
 * of each other: crop only delegates to clamp, and getBase2ExponentialInt only delegates to
 * getExponentialFloor.
 */
package com.solvelin.appsupport.helper;

import java.text.NumberFormat;

@SuppressWarnings("WeakerAccess")
public class MH {
	
	public static float radFromDeg(float deg) {
		return (float)((double)deg * Math.PI / 180);
	}
	
	public static double radFromDeg(double deg) {
		return deg * Math.PI / 180;
	}
	
	public static float degFromRad(float rad) {
		return (float)((double)(rad * 180) / Math.PI);
	}
	
	public static double degFromRad(double rad) {
		return (rad * 180) / Math.PI;
	}
	
	public static double round(double value, int scale) {
		if(scale < 0)
			throw new IllegalArgumentException();
		// Scales by 10^scale, rounds to a whole number and divides back: value 3.14159 with scale
		// 2 gives 314.159, which rounds to 314, so the result is 3.14.
		final double d = (long)Math.pow(10, scale);
		return Math.round(value * d) / d;
	}
	
	/** Checks 2 floats for equality where some tolerance for maximum units in the last places is given. */
	public static boolean almostEqual(float a, float b) { return almostEqual(a, b, 5); }
	public static boolean almostEqual(float a, float b, int units) {
		if (a == b) return true;
		// Exact equality is tested first, so equal infinities pass; otherwise the allowed gap is
		// units times the larger ULP of the two values.
		return Math.abs(a - b) < units * Math.max(Math.ulp(a), Math.ulp(b));
	}
	
	public static int getInt(Object o) {
		try {
			// A null object becomes the text "null", so it fails to parse like any other bad text
			// and yields 0.
			return Integer.parseInt(String.valueOf(o));
		} catch(Throwable e) {
			return 0;
		}
	}
	
	public static int getDecimalsCount(double value) {
		String[] ar = Double.toString(Math.abs(value)).split("\\.");
		// Counts the characters after the point in Double.toString: 2.5 gives 1, and 3.0, printed
		// as "3.0", gives 0.
		if(ar.length == 1 || ar[1].equals("0"))
			return 0;
		return ar[1].length();
	}
	
	public static String numberFormat(double value, int digits) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(digits);
		return nf.format(value);
	}
	
	public static String toString(float value) {
		int intVal = (int)value;
		return ((float)intVal) - value == 0 ? String.valueOf(intVal) : String.valueOf(value);
	}
	
	public static String toString(double value) {
		int intVal = (int)value;
		return ((double)intVal) - value == 0 ? String.valueOf(intVal) : String.valueOf(value);
	}
	
	@Deprecated
	public static double crop(double value, double limitMin, double limitMax) {
		return clamp(value, limitMin, limitMax);
	}
	
	public static int getBase2ExponentialInt(double value) {
		return (int)getExponentialFloor(value, 2d);
	}
	
	public static double getExponentialFloor(double value, double base) {
		// Gives the largest power of base not above value: for 100 in base 2 the log ratio is
		// about 6.64, floor 6, and 2^7 = 128 exceeds 100, so the result is 64.
		double exponent = Math.floor(getExponent(value, base));
		// Raises the exponent when the log ratio comes out just under a whole number, so an exact
		// power such as 1000 in base 10 maps to itself.
		if(Math.pow(base, exponent + 1) <= value)
			exponent++;
		return Math.pow(base, exponent);
	}
	
	public static double getExponent(double value, double base) {
		return Math.log(value) / Math.log(base);
	}
	
	
	@Deprecated
	public static double getPercentValue(double percent, double limitMin, double limitMax) {
		return limitMin + (percent * (limitMax - limitMin));
	}
	
	@Deprecated
	public static double getValuePercent(double value, double limitMin, double limitMax) {
		return (value - limitMin) / (limitMax - limitMin);
	}
	
	@Deprecated
	public static double nanoSec(double seconds) {
		return seconds * 1E9;
	}
	
	public static double clamp(double value, double min, double max) {
		// The min test runs first, so min wins when min exceeds max.
		return value < min ? min : value > max ? max : value;
	}
	
	public static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}
	
	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}
	
	public static double mix(double coef, double a, double b) {
		// Coef 0 gives a and 1 gives b; coef 0.25 between 10 and 20 gives 12.5, and values outside
		// 0..1 extrapolate.
		return a + (b - a) * coef;
	}
	
	public static float mix(float coef, float a, float b) {
		return a + (b - a) * coef;
	}
}
