/*
 * Holds a public, mutable integer width and height, built from one side, a Point, a Rect's extent
 * or two explicit values.
 */
package com.solvelin.appsupport.graphics;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * A class to represent width and height
 */
public class Size {

	public int width, height;

	public Size(int size) {
		this(size, size);
	}

	public Size(Point point) {
		this(point.x, point.y);
	}

	public Size(Rect rect) {
		this(rect.width(), rect.height());
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Only a zero side counts, so a negative size such as 5x-3 is not empty.
	 */
	public boolean isEmpty() {
		return width == 0 || height == 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("{Size %dx%d}", width, height);
	}
}
