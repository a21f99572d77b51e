package com.zalvotec.helpers;

@SuppressWarnings("unused")
public class Num {
	public static float round(float d)
	{
		return Math.round(d);
	}
	public static float round(float d, int places)
	{
		double multiplier = Math.pow(10, places);
		// Works in double to limit float error: round(1.2345f, 2) gives 1.23, and a negative
		// places value rounds to tens, so round(1234, -2) gives 1200.
		return (float) (Math.round((double) d * multiplier) / multiplier);
	}
	
	public static float clamp(float x, float min, float max)
	{
		if (min > max)
			throw new IllegalArgumentException("clamp() called with min > max");
		// A NaN x fails both comparisons and is returned unchanged.
		if (x < min) return min;
		else if (x > max) return max;
		return x;
	}
	
	public static int clamp(int x, int min, int max)
	{
		if (min > max)
			throw new IllegalArgumentException("clamp() called with min > max");
		if (x < min) return min;
		else if (x > max) return max;
		return x;
	} 
	
	public static int mod(int number, int modulo)
	{
		// Java % keeps the sign of the dividend, so adding modulo makes the result non-negative:
		// mod(-1, 3) is 2. A modulo of zero throws ArithmeticException.
		return ((number % modulo) + modulo) % modulo;
	}
    
	/**
     * Checks whether two floating point numbers differ by at most a given tolerance
     * @param first number to compare
     * @param second number to compare
     * @param tolerance maximum allowed absolute difference
     * @return true if both are within the tolerance - false otherwise
     */
    public static boolean isWithin(float first, float second, float tolerance){
        return Math.abs(first - second) <= tolerance;
    }
}
