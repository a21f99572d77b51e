/*
 * Static helpers for Android PointF, Rect and RectF values that return a new point or rect, or a
 * number, rather than changing their arguments. Rect methods copy the input before calling the
 * mutating Android method. relative() builds on offset(), and area() accepts the null that
 * intersect() returns when there is no overlap.
 */
package com.zalvotec.helpers;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

@SuppressWarnings("unused")
public class Geom {
	/** Point / Vector operations **/

	public static PointF substract(PointF a, PointF b)
	{
		return new PointF(a.x - b.x, a.y - b.y);
	}
	public static PointF add(PointF a, PointF b)
	{
		return new PointF(a.x + b.x, a.y + b.y);
	}
	public static PointF negate(PointF a)
	{
		return new PointF(-a.x, -a.y);
	}
	public static PointF scale(PointF a, float s)
	{
		return new PointF(a.x * s, a.y * s);
	}
	/** Angle from the positive y-axis (positive towards positive x)
	 */
	public static float atan2(PointF a) {
		// Arguments are passed as (x, y) rather than (y, x), so (0,1) gives 0 and (1,0) gives π/2.
		return (float) Math.atan2(a.x, a.y);
	}
	public static float length(PointF v)
	{
		return (float) Math.sqrt(v.x * v.x + v.y * v.y);
	}
	/** Dot product
	 */
	public static float dot(PointF a, PointF b)
	{
		return a.x * b.x + a.y * b.y;
	}
	public static PointF mapMatrix(PointF p, Matrix g)
	{
		// mapPoints transforms a float array in place, so the point is copied into a pair and read
		// back.
		float[] temp = { p.x, p.y };
		g.mapPoints(temp);
		return new PointF(temp[0], temp[1]);
	}
	
	/** Rect operations **/
	
	public static Rect intersect(Rect a, Rect b)
	{
		Rect intersect = new Rect();
		// setIntersect returns false when the rects do not overlap, and null is returned then.
		if (intersect.setIntersect(a, b))
			return intersect;
		return null;
	}
	public static RectF intersect(RectF a, RectF b)
	{
		RectF intersect = new RectF();
		if (intersect.setIntersect(a, b))
			return intersect;
		return null;
	}
	
	public static float area(RectF r)
	{
		return r != null ? r.width() * r.height() : 0;
	}
	public static int area(Rect r)
	{
		// width() and height() are right - left and bottom - top, so a rect that is not sorted can
		// give a negative product.
		return r != null ? r.width() * r.height() : 0;
	}
	
	public static PointF center(Rect r)
	{
		// Float division keeps the half for odd sums: left 0 and right 3 give 1.5.
		return new PointF((r.left + r.right) / 2.f, (r.top + r.bottom) / 2.f);
	}
	public static PointF center(RectF r)
	{
		return new PointF((r.left + r.right) / 2.f, (r.top + r.bottom) / 2.f);
	}
	
	public static Rect inset(Rect r, int dx, int dy)
	{
		Rect rr = new Rect(r);
		rr.inset(dx, dy);
		return rr;
	}
	public static RectF inset(RectF r, float dx, float dy)
	{
		RectF rr = new RectF(r);
		rr.inset(dx, dy);
		return rr;
	}
	
	public static Rect offset(Rect r, int dx, int dy)
	{
		Rect rr = new Rect(r);
		rr.offset(dx, dy);
		return rr;
	}
	public static RectF offset(RectF r, float dx, float dy)
	{
		RectF rr = new RectF(r);
		rr.offset(dx, dy);
		return rr;
	}
	
	public static Rect offsetTo(Rect r, int newLeft, int newTop)
	{
		Rect rr = new Rect(r);
		rr.offsetTo(newLeft, newTop);
		return rr;
	}
	public static RectF offsetTo(RectF r, float newLeft, float newTop)
	{
		RectF rr = new RectF(r);
		rr.offsetTo(newLeft, newTop);
		return rr;
	}
	
	public static Rect relative(Rect r, Rect parent)
	{
		// Moves r into the parent's coordinates: r.left 15 with parent.left 10 gives 5.
		return offset(r, -parent.left, -parent.top);
	}
	public static RectF relative(RectF r, RectF parent)
	{
		return offset(r, -parent.left, -parent.top);
	}
	
	public static Rect round(RectF r)
	{
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
	public static Rect floor(RectF r)
	{
		// The int cast truncates toward zero, so -1.5 becomes -1.
		return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
	}
	public static Rect roundFit(RectF r)
	{
		// Left and top are truncated while right and bottom are ceiled, so (0.4, 0.4, 2.1, 3.0)
		// becomes (0, 0, 3, 3).
		return new Rect((int) r.left, (int) r.top, (int) Math.ceil(r.right), (int) Math.ceil(r.bottom));
	}
	
	public static RectF scale(RectF r, float s)
	{
		return new RectF(r.left * s, r.top * s, r.right * s, r.bottom * s);
	}
	public static RectF scale(RectF r, float sx, float sy)
	{
		return new RectF(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy);
	}
	public static RectF scaleOffset(RectF r, float s, float ox, float oy)
	{
		// The rect is scaled first and then offset, so left 2 with s 3 and ox 1 gives 7.
		return new RectF(r.left * s + ox, r.top * s + oy, r.right * s + ox, r.bottom * s + oy);
	}
	
	public static Rect scaleRounded(RectF r, float s)
	{
		return new Rect(Math.round(r.left * s), Math.round(r.top * s), Math.round(r.right * s), Math.round(r.bottom * s));
	}
	
	public static RectF offsetScale(RectF r, float ox, float oy, float s)
	{
		// The rect is offset first and then scaled, so the same left 2 with ox 1 and s 3 gives 9.
		return new RectF((r.left + ox) * s, (r.top + oy) * s, (r.right + ox) * s, (r.bottom + oy) * s);
	}
	
	public static boolean equal(RectF a, RectF b)
	{
		// Two nulls count as equal, but one null does not.
		if (a == null || b == null) return a == null && b == null;
		else return a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom;
	}
	public static boolean equal(Rect a, Rect b)
	{
		if (a == null || b == null) return a == null && b == null;
		else return a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom;
	}
	
	public static Rect sort(Rect r)
	{
		Rect rr = new Rect(r);
		// sort() swaps the edges so that left <= right and top <= bottom.
		rr.sort();
		return rr;
	}
}
