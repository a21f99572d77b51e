/*
 * A GridView that passes each size change to one optional listener, after the base class has
 * handled the change.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GalleryView extends GridView
{

    public interface OnSizeChangedListener
    {

        public void onSizeChanged(int w, int h, int oldw, int oldh);

    }

    /**
     * Only one listener is held, so each call to the setter replaces the one before; null means
     * nobody is told of size changes.
     */
    public OnSizeChangedListener mOnSizeChanged = null;

    public GalleryView(Context context)
    {
        super(context);
    }

    public GalleryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        this.mOnSizeChanged = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The listener runs after the superclass call, so the grid has already applied its new
        // size when the listener sees it.
        if (mOnSizeChanged != null)
            mOnSizeChanged.onSizeChanged(w, h, oldw, oldh);
    }

}
