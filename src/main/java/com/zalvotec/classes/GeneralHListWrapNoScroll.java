/*
 * Lays list item views out in horizontal rows, each a LinearLayout child of this vertical list
 * holding getLineItemsCount() items. The parent's refresh calls these overrides with flat item
 * indexes; getLine maps an index to its row, adding the row when missing, and the index modulo the
 * row size gives the slot inside it.
 */
package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvotec.debug.D;

public abstract class GeneralHListWrapNoScroll<T, U, L> extends GeneralVListNoScroll<T, U, L>
{
	public GeneralHListWrapNoScroll(Context context)
	{
		super(context);
	}

	public GeneralHListWrapNoScroll(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	//////////

	@Override
	public void _addView(View child, int index)
	{
		LinearLayout line = getLine(index);
		line.addView(child, index % getLineItemsCount());
	}

	@Override
	public View _getChildAt(int index)
	{
		LinearLayout line = getLine(index);
		return line.getChildAt(index % getLineItemsCount());
	}

	@Override
	protected void _removeViewAt(int index)
	{
		// remove item
		D.w("index=" + index);
		LinearLayout line = getLine(index);
		int lineIndex = index % getLineItemsCount();
		D.w("lineIndex=" + lineIndex);
		// After this removal, a row left empty is dropped as well.
		line.removeViewAt(lineIndex);
		// remove row if empty
		if(line.getChildCount() == 0)
			removeView(line);
	}

	@Override
	protected int _getChildCount()
	{
		int count = 0;
		// Sums items across all rows, since the direct children here are rows.
		for(int i = 0; i < getChildCount(); i++)
			count += ((LinearLayout)getChildAt(i)).getChildCount();
		return count;
	}

	//////////

	LinearLayout getLine(int index)
	{
		// With 3 items per line, index 7 lands in row 2, slot 1.
		int lineIndex = index / getLineItemsCount();
		if (lineIndex >= getChildCount())
		{
			LinearLayout line = new LinearLayout(context, null);
			line.setOrientation(LinearLayout.HORIZONTAL);
			addView(line, lineIndex);
		}
		return (LinearLayout)getChildAt(lineIndex);
	}

	/********************
	 **** ABSTRACT METHODS TO BE IMPLEMENTED IN DERIVED CLASS
	 ********************/

	// return the number of items per line
	abstract protected int getLineItemsCount();
}
