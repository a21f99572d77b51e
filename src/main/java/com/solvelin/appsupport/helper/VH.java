package com.solvelin.appsupport.helper;

import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class VH {

    /**
     * Shared counter for pre-17 devices; starts at 1 because 0 is not a usable view ID.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId()
    {
        if (Build.VERSION.SDK_INT >= 17)
            return View.generateViewId();

        // Retries until compareAndSet wins, so concurrent callers never receive the same ID. With
        // counter 0x00FFFFFF the caller gets 0x00FFFFFF and the next caller gets 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }

    /**
     * Measures the view, with an exact width when maxWidthPx is positive, otherwise unconstrained.
     */
    public static @NonNull Point measureViewSize(@NonNull View v, int maxWidthPx)
    {
        // Height is always measured unconstrained, so the result is the view's natural height for
        // the given width.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int widthSpec, heightSpec;

        if (maxWidthPx > 0)
            widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidthPx, View.MeasureSpec.EXACTLY);

        else
            widthSpec = unspecified;

        heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        v.measure(widthSpec, heightSpec);

        return new Point(v.getMeasuredWidth(), v.getMeasuredHeight());
    }

}
