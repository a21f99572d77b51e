/*
 * A LinearLayout that implements Checkable. While checked, it adds state_checked to its drawable
 * state, so state-list backgrounds and children that inherit its state can show the checked look.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * {@link android.widget.LinearLayout} that implements {@link Checkable}.
 */
@Deprecated
public class LinearLayoutCompat extends LinearLayout implements Checkable
{
    private static final int[] mCheckedStateSet = { android.R.attr.state_checked };
    private boolean mChecked = false;

    public LinearLayoutCompat(Context context)
    {
        super(context);
    }

    public LinearLayoutCompat(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    @Override
    public boolean isChecked()
    {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        mChecked = checked;
        // Refreshing the drawable state makes the framework call onCreateDrawableState again,
        // which is where the checked flag takes effect.
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved in the state array so that merging the single checked state
        // has room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, mCheckedStateSet);
        return drawableState;
    }

    @Override
    public void toggle()
    {
        setChecked( !(mChecked));
    }
}
