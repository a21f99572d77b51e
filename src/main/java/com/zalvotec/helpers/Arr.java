/*
 * Boxes primitive arrays into ArrayLists and makes shallow copies or joins of arrays, never
 * changing its inputs.
 */
package com.zalvotec.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class Arr {
	public static List<Float> asList(float[] a)
	{
		List<Float> list = new ArrayList<>(a.length);
		for (float x : a) list.add(x);
		return list;
	}
	
	public static List<Integer> asList(int[] a)
	{
		List<Integer> list = new ArrayList<>(a.length);
		for (int x : a) list.add(x);
		return list;
	}
	
	public static List<Byte> asList(byte[] a)
	{
		List<Byte> l = new ArrayList<>(a.length);
		for (byte x : a) l.add(x);
		return l;
	}
	
	/**
	 * dest must be at least src.length long or arraycopy throws; any extra elements of dest are
	 * left unchanged.
	 */
	public static void copy(float[] src, float[] dest)
	{
		System.arraycopy(src, 0, dest, 0, src.length);
	}
	
	public static int[] copy(int[] arr)
	{
		return Arrays.copyOf(arr, arr.length);
	}
	
	public static float[] copy(float[] arr)
	{
		return Arrays.copyOf(arr, arr.length);
	}
	
	public static <T> T[] copy(T[] arr)
	{
		// Shallow copy: the new array holds the same element references as arr.
		return Arrays.copyOf(arr, arr.length);
	}
	
	public static <T> T[] concat(T[] first, T[] second) {
	  // The result keeps first's runtime component type, so copying in elements of second that do
	  // not fit that type throws ArrayStoreException.
	  T[] result = Arrays.copyOf(first, first.length + second.length);
	  System.arraycopy(second, 0, result, first.length, second.length);
	  return result;
	}
}
