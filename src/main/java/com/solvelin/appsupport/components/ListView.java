/*
 * Lays out child views in a single row or column inside a scroll view, so a list of arbitrary
 * views can be scrolled, selected and spaced. init builds either a ScrollView or a
 * HorizontalScrollView holding the inner LinearLayout ll; only one of the two scroll fields is
 * set, and scrolling, selection and touch handling check which. Items are added to ll with the
 * margins last given to setMargins, and selectItem marks one child selected and can center it.
 * onInterceptTouchEvent takes over drags the inner scroll view can no longer follow.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

public class ListView<T extends View> extends RelativeLayout {

	private ScrollView scrollViewV;
	private HorizontalScrollView scrollViewH;
	protected LinearLayout ll;
	protected Context context;
	protected int itemMarginBefore, itemMarginAfter;

	boolean isVerticalScroll;

	/**
	 * Inflated from XML, this always gives a horizontal list that is not centered.
	 */
	public ListView(final Context context, final AttributeSet attrs) {

		super(context, attrs);
		init(context, attrs, true, false, false);
	}

	public ListView(final Context context, final AttributeSet attrs, boolean useFrameLayout, boolean isVerticalScroll, boolean center) {

		super(context, attrs);
		init(context, attrs, useFrameLayout, isVerticalScroll, center);
	}

	public ListView(Context context) {
		this(context, null);
	}

	protected void init(final Context context, final AttributeSet attrs, boolean useFrameLayout, boolean isVerticalScroll, boolean center) {
		// The drag threshold must be in place before any touch arrives; it is the pixel value
		// DIM.px gives for 2f.
		maxClickMovePx = DIM.px(context, 2f);
		this.context = context;
		this.isVerticalScroll = isVerticalScroll;
		if (isVerticalScroll) {
			setGravity(Gravity.CENTER_HORIZONTAL);
			scrollViewV = new ScrollView(context);
			scrollViewV.setVerticalScrollBarEnabled(true);
			scrollViewV.setVerticalFadingEdgeEnabled(false);
			addView(scrollViewV, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			// Filling the viewport stretches ll to the visible area when its content is smaller,
			// which lets the gravity set on ll below center the items.
			if (center)
				scrollViewV.setFillViewport(true);
		} else {
			setGravity(Gravity.CENTER_VERTICAL);
			scrollViewH = new HorizontalScrollView(context);
			scrollViewH.setHorizontalScrollBarEnabled(false);
			scrollViewH.setHorizontalFadingEdgeEnabled(false);
			addView(scrollViewH, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			if (center)
				scrollViewH.setFillViewport(true);
		}
		ll = new LinearLayout(context);
		ll.setBaselineAligned(false);
		if (isVerticalScroll) {
			ll.setOrientation(LinearLayout.VERTICAL);
			scrollViewV.addView(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ll.setGravity(center ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
		} else {
			ll.setOrientation(LinearLayout.HORIZONTAL);
			scrollViewH.addView(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ll.setGravity(center ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM);
		}
	}

	@Override
	public void scrollTo(final int x, final int y) {

		// Scrolling is passed to the inner scroll view, since this RelativeLayout does not scroll
		// its own content.
		if (scrollViewH != null) {
			AH.setWH(scrollViewH, (float) LayoutParams.MATCH_PARENT, (float) LayoutParams.WRAP_CONTENT);
			scrollViewH.scrollTo(x, y);
		} else if (scrollViewV != null)
			scrollViewV.scrollTo(x, y);
	}

	@Override
	public void scrollBy(final int x, final int y) {

		if (scrollViewH != null)
			scrollViewH.scrollBy(x, y);
		else if (scrollViewV != null)
			scrollViewV.scrollBy(x, y);
	}

	public void selectItem(final View view) {

		selectItem(ll.indexOfChild(view));
	}

	public void selectItem(final int index) {

		selectItem(index, true);
	}

	public void selectItem(final int index, final boolean scroll) {

		// A negative index, such as -1 from selectItem(View) for a view not in the list, passes
		// this check and only clears every selection, since no child matches and selectedItem
		// stays null.
		if (index >= getItemsCount())
			return;
		View selectedItem = null;
		for (int i = 0; i < ll.getChildCount(); i++) {
			View oldView = ll.getChildAt(i);
			if (i == index) selectedItem = oldView;
			oldView.setSelected(oldView == selectedItem);
		}
		if (!scroll || selectedItem == null)
			return;
		if (scrollViewV != null) {
			final int height = selectedItem.getMeasuredHeight();
			// Centers the item in this view, e.g. top 500, height 100 and view height 400 give 500
			// - 200 + 50 = 350.
			int scrollOffsetY = selectedItem.getTop() - getHeight() / 2 + height / 2;
			scrollViewV.smoothScrollTo(getScrollX(), scrollOffsetY);
		} else {
			final int width = selectedItem.getMeasuredWidth();
			int scrollOffsetX = selectedItem.getLeft() - getWidth() / 2 + width / 2;
			scrollViewH.smoothScrollTo(scrollOffsetX, getScrollX());
		}
	}

	public void addItem(View view) {
		addItem(view, getItemsCount());
	}

	public void addItem(View view, int index) {
		// LinearLayout replaces these params with its own copy on addView, so the item margins are
		// set on the params read back from the view. Items keep the margins in effect when they
		// were added; setMargins does not touch existing items.
		MarginLayoutParams par = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This DIM.px(2f) bottom margin stays in vertical lists, where itemMarginAfter is added to
		// it, while horizontal lists only overwrite the left and right margins.
		par.bottomMargin = DIM.px(2f);
		ll.addView(view, index, par);

		MarginLayoutParams par_inserted = (MarginLayoutParams) view.getLayoutParams();
		if (isVerticalScroll) {
			par_inserted.topMargin = itemMarginBefore;
			par_inserted.bottomMargin += itemMarginAfter;
		} else {
			par_inserted.leftMargin = itemMarginBefore;
			par_inserted.rightMargin = itemMarginAfter;
		}
	}

	public void removeAllItems() {

		ll.removeAllViews();
	}

	public int getItemsCount() {

		return ll != null ? ll.getChildCount() : 0;
	}

	public T getItemAt(int index) {

		return (T) ll.getChildAt(index);
	}

	public int indexOfItem(View v) {

		int index = ll.indexOfChild(v);
		return index > -1 ? index : -1;
	}

	float maxClickMovePx = 0f, lastEventX, lastEventY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scrollViewH != null) {
			float x = ev.getRawX();
			float diffX = x - lastEventX;
			// A move of at least maxClickMovePx in a direction the scroll view can no longer
			// scroll, e.g. dragging left when already at the right end, returns true so this
			// layout takes the gesture from its children. lastEventX is then not updated, so the
			// next move is measured from the last position that was not taken.
			if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(diffX) >= maxClickMovePx) {
				if (!scrollViewH.canScrollHorizontally(diffX < 0 ? 1 : -1)) {
					return true;
				}
			}
			lastEventX = x;
		} else if (scrollViewV != null) {
			float y = ev.getRawY();
			float diffY = y - lastEventY;
			if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(diffY) >= maxClickMovePx) {
				if (!scrollViewV.canScrollVertically(diffY < 0 ? 1 : -1)) {
					return true;
				}
			}
			lastEventY = y;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public interface OnSizeChangeListener {
		void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}

	/**
	 * Half the spacing goes on each side, e.g. 10 gives 5 before and 5 after so neighbors sit 10
	 * apart; odd values round down, 7 giving 3.
	 */
	public void setSpacing(int spacing) {
		setMargins(spacing / 2);
	}

	public void setMargins(int margin) {
		setMargins(margin, margin);
	}

	/**
	 * The same values also pad ll at its start and end, and only items added afterwards get the
	 * new margins.
	 */
	public void setMargins(int before, int after) {
		itemMarginBefore = before;
		itemMarginAfter = after;
		if (isVerticalScroll)
			ll.setPadding(0, before, 0, after);
		else
			ll.setPadding(before, 0, after, 0);
	}
}
