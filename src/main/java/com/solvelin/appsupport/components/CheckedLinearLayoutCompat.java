package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import android.support.v7.widget.LinearLayoutCompat;

@Deprecated
public class CheckedLinearLayoutCompat extends LinearLayoutCompat implements Checkable {

	private boolean mChecked = false;

	private static final int[] mCheckedStateSet = {android.R.attr.state_checked};


	/**
	 * <p>
	 * Create a new instance of CheckedLinearLayoutCompat.
	 * </p>
	 */
	public CheckedLinearLayoutCompat(Context context) {
		super(context);
	}

	/**
	 * <p>
	 * Create a new instance of CheckedLinearLayoutCompat.
	 * </p>
	 */
	public CheckedLinearLayoutCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Checkable#setChecked(boolean)
	 */
	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		// Changing the flag alone does not redraw. Refreshing makes the view rebuild its drawable
		// state through onCreateDrawableState, so checked-state drawables update.
		refreshDrawableState();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onCreateDrawableState(int)
	 */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so the checked state can be merged into the array returned by
		// the superclass without growing it.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, mCheckedStateSet);
		}
		return drawableState;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Checkable#toggle()
	 */
	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Checkable#isChecked()
	 */
	@Override
	public boolean isChecked() {
		return mChecked;
	}

}
