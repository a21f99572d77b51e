/*
 * Hosts a row or column of tab views inside a scroll view and interleaves a separator view after
 * each tab, so the shared LinearLayout `ll` always holds tabs at even child positions and
 * separators at odd ones. The index helpers (`getTabIndex`, `getTabCount`, `getTabAt`,
 * `indexOfTab`) all depend on that two-children-per-tab layout, and `addTab` and `removeTab` keep
 * it in place. Orientation is fixed in `init`: only one of `scrollViewH` or `scrollViewV` is
 * created, and every other method checks which one is non-null to choose its axis. Selecting a tab
 * marks it selected and can smooth-scroll it to the centre of the container. Touch interception
 * hands a drag to this view once the inner scroll view cannot move any further in that direction.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

public class TabsView<T extends View> extends RelativeLayout {

    /**
     * Holds the tabs and separators in alternating order, tab first, for example [tab0, sep0,
     * tab1, sep1].
     */
    protected LinearLayout ll;
    public HorizontalScrollView scrollViewH;
    protected ScrollView scrollViewV;
    protected Context context;

    protected int mDividerMarginBefore = 12;
    protected int mDividerMarginAfter = 12;
    protected int mDividerWidth = 1;

    protected boolean useSeparators = true;
    protected boolean smallSeparator = true;

    /**
     * Optional one-pixel-high divider pinned to the bottom edge; it is null when `hideDivider` was
     * passed or after a null background removed it.
     */
    protected LinearLayout bl;


    /**
     * Raw screen coordinates of the previous touch event seen by `onInterceptTouchEvent`, used to
     * measure the drag since that event.
     */
    float lastEventX, lastEventY;
    OnSizeChangeListener onSizeChangeListener = null;
    /**
     * Smallest drag between two events, in pixels, that can trigger interception; `init` sets it
     * from `AH.px(context, 2f)`.
     */
    float maxClickMovePx = 0;

    public TabsView(Context context) {
        this(context, null);
    }

    public TabsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, false, true, false);
    }

    public TabsView(Context context, AttributeSet attributeSet, boolean hideDivider, boolean isSmallSeparator) {
        super(context, attributeSet);
        init(context, attributeSet, hideDivider, isSmallSeparator, false);
    }

    public TabsView(Context context, AttributeSet attributeSet, boolean hideDivider, boolean isSmallSeparator, boolean vertical) {
        super(context, attributeSet);
        init(context, attributeSet, hideDivider, isSmallSeparator, vertical);
    }

    /**
     * Every constructor calls this. It scales the divider sizes by screen density, builds exactly
     * one scroll view with `ll` inside it, and adds the bottom divider unless `hideDivider` is
     * set.
     */
    protected void init(Context context, AttributeSet attributeSet, boolean hideDivider, boolean isSmallSeparator, boolean vertical) {
        maxClickMovePx = AH.px(context, 2f);


        this.context = context;
        smallSeparator = isSmallSeparator;

        // The fields start as density-independent numbers and are turned into pixels here. For
        // example, at density 2.0 the margin of 12 becomes 24 px, and at density 0.75 it becomes 9
        // px.
        mDividerMarginBefore = (int) (mDividerMarginBefore * getResources().getDisplayMetrics().density);
        mDividerMarginAfter = (int) (mDividerMarginAfter * getResources().getDisplayMetrics().density);
        mDividerWidth = (int) (mDividerWidth * getResources().getDisplayMetrics().density);
        // Truncation can turn a width of 1 into 0 on low-density screens (1 × 0.75 = 0.75 → 0), so
        // the width is raised back to 1 px.
        mDividerWidth = Math.max(1, mDividerWidth);


        // Only one scroll view is ever created, so whichever field is non-null tells the rest of
        // the class the orientation.
        if (vertical) {
            scrollViewV = new ScrollView(context);
            scrollViewV.setVerticalScrollBarEnabled(true);
            scrollViewV.setVerticalFadingEdgeEnabled(false);
            addView(scrollViewV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            scrollViewH = new HorizontalScrollView(context);
            scrollViewH.setHorizontalScrollBarEnabled(false);
            scrollViewH.setHorizontalFadingEdgeEnabled(false);
            addView(scrollViewH, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        ll = new LinearLayout(context);
        ll.setBaselineAligned(false);
        if (vertical) {
            ll.setOrientation(LinearLayout.VERTICAL);
            scrollViewV.addView(ll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            ll.setOrientation(LinearLayout.HORIZONTAL);
            // In the horizontal case the content wraps its width, so it can grow past the
            // container and scroll sideways.
            scrollViewH.addView(ll, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            ll.setGravity(Gravity.CENTER_VERTICAL);
        }


        // The divider is a sibling of the scroll view inside this RelativeLayout, so it stays
        // fixed at the bottom while the tabs scroll.
        if (!hideDivider) {
            // bottom divider
            bl = new LinearLayout(context);

            int resourceId = AH.getResIdFromThemeAttr(context, R.attr.dividerVertical);
            bl.setBackgroundResource(resourceId);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, AH.px(context, 1f));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            addView(bl, lp);
        }

    }

    public LinearLayout getItemsHolder() {
        return ll;
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        // A null background also drops the bottom divider, and `bl` is cleared so later code sees
        // that no divider exists.
        if (background==null) {
            // remove divider
            removeView(bl);
            bl = null;
        }
    }

    public void setUseSeparators(boolean useSeparators) {
        this.useSeparators = useSeparators;
    }

    public void setSmallSeparator(boolean isSmallSeparator) {
        this.smallSeparator = isSmallSeparator;
    }

    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Returns the scroll offset along the active axis, or 0 if neither scroll view exists.
     */
    public int getScroll() {
        if (scrollViewH != null)
            return scrollViewH.getScrollX();
        if (scrollViewV!=null)
            return scrollViewV.getScrollY();
        return 0;
    }

    /**
     * Forwards scrolling to the inner scroll view instead of moving this container's own content;
     * `scrollBy` below follows the same rule.
     */
    @Override
    public void scrollTo(int scrollX, int scrollY) {
        // reset the horizontal scroll view to full width and wrapped height
        if (scrollViewH != null) {
            AH.setWH(scrollViewH, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            scrollViewH.scrollTo(scrollX, scrollY);
        } else if (scrollViewV!=null)
            scrollViewV.scrollTo(scrollX, scrollY);
    }

    @Override
    public void scrollBy(int scrollX, int scrollY) {
        if (scrollViewH != null)
            scrollViewH.scrollBy(scrollX, scrollY);
        else if (scrollViewV!=null)
            scrollViewV.scrollBy(scrollX, scrollY);
    }

    /**
     * Builds a new separator for each tab. It uses `useSeparators` and `smallSeparator` as they
     * are at call time, so changing them later only affects tabs added afterwards.
     */
    public View getSeparator() {
        View separator;
        separator = new View(context);
        // When separators are off, a bare View with no layout params is still returned, because
        // `addTab` needs a child in every odd slot to keep the even/odd indexing correct.
        if (useSeparators) {
            LinearLayout.LayoutParams lp;
            if (scrollViewV!=null)
                lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mDividerWidth);
            else
                lp = new LinearLayout.LayoutParams(mDividerWidth, LayoutParams.MATCH_PARENT);

            // Small separators are inset along the tab axis: top and bottom margins in a
            // horizontal strip, left and right margins in a vertical list.
            if (smallSeparator) {
                if (scrollViewV != null)
                    lp.setMargins(mDividerMarginBefore, 0, mDividerMarginAfter, 0);
                else
                    lp.setMargins(0, mDividerMarginBefore, 0, mDividerMarginAfter);
            }
            separator.setLayoutParams(lp);
            separator.setBackgroundResource(AH.getResIdFromThemeAttr(context, R.attr.dividerVertical));
        }
        return separator;
    }

    /**
     * Turns the view's child index into a tab index. For a tab at child index 4, that gives tab 2.
     */
    public void selectTab(View view) {
        selectTab(getTabIndex(ll.indexOfChild(view)));
    }

    public void selectTab(int index) {
        selectTab(index, true);
    }

    /**
     * Marks only the chosen tab as selected and clears the rest. If `animate` is set, it scrolls
     * so the tab's centre lines up with the container's centre.
     */
    public void selectTab(int index, boolean animate) {
        // Only indexes at or above the tab count are rejected here; the loop below steps over even
        // children only, so separators are never selected.
        if (index >= getTabCount())
            return;

        // tabs sit at even child positions, separators after them
        for (int i = 0, tabIndex = 0; i < ll.getChildCount(); i += 2, tabIndex++)
            ll.getChildAt(i).setSelected(tabIndex == index);

        // Worked example: a tab with left 300 and width 100 has centre 350. In a 200-wide
        // container whose centre is 100, the target scroll is 250. The scroll view clamps targets
        // that fall outside its range.
        if (animate) {
            View newFrame = ll.getChildAt(index * 2);
            if (scrollViewV != null) {
                int frameHeight = newFrame.getMeasuredHeight();
                int newFrameCenterY = newFrame.getTop() + frameHeight / 2;
                int containerCenterY = getHeight() / 2;
                int scrollTo = newFrameCenterY - containerCenterY;
                scrollViewV.smoothScrollTo(getScrollX(), scrollTo);
            } else {
                int newFrameWidth = newFrame.getMeasuredWidth();
                int newFrameCenterX = newFrame.getLeft() + newFrameWidth / 2;
                int containerCenterX = getWidth() / 2;
                int scrollTo = newFrameCenterX - containerCenterX;
                scrollViewH.smoothScrollTo(scrollTo, getScrollX());
            }
        }
    }

    public void addTab(View child) {
        addTab(child, getTabCount());
    }

    /**
     * Inserts the separator first, then the tab at `2 × position`, so the tab ends up in front of
     * its separator. With one tab, [tab0, sep0], appending at position 1 puts the new separator at
     * 1 and the tab at 2, giving [tab0, sepNew, tab1, sep0]. In an empty view, position 0 gives
     * [tab, sep].
     */
    public void addTab(View child, int position) {
        int tabCount = getTabCount();
        int realPosition = position * 2;
        int separatorPosition = realPosition;
        // When appending after existing tabs, `realPosition` equals the child count. Putting the
        // separator one slot earlier means the new tab lands after it, directly behind the last
        // existing separator, which keeps the tab/separator alternation.
        if (position > 0 && position >= tabCount)
            separatorPosition--;
        ll.addView(getSeparator(), separatorPosition);
        ll.addView(child, realPosition);
    }

    public void removeAllTabs() {
        ll.removeAllViews();
    }

    public void removeTab(View child) {
        removeTab(indexOfTab(child));
    }

    /**
     * The separator at the odd index is removed before the tab, so the tab's even index still
     * points at the tab when it is removed. A position of -1, as returned by `indexOfTab` for an
     * unknown view, does nothing.
     */
    public void removeTab(int position) {
        if (position > -1) {
            ll.removeViewAt(2 * position + 1);
            ll.removeViewAt(2 * position);
        }
    }

    /**
     * Rounds up half of a child index or count. A child count of 4 gives 2 tabs, and 5 gives 3.
     * Tab child 2 maps to tab 1, and separator child 3 maps to 2.
     */
    private int getTabIndex(int index) {
        return (int) Math.ceil((double) index / 2);
    }

    public int getTabCount() {
        return ll != null ? getTabIndex(ll.getChildCount()) : 0;
    }

    /**
     * Reads the even child slot and casts it to `T` without checking.
     */
    public T getTabAt(int index) {
        return (T) ll.getChildAt(index * 2);
    }

    /**
     * Returns -1 when the view is not a child of `ll`. A separator view maps to the index of the
     * tab that follows it.
     */
    public int indexOfTab(View tabView) {
        int index = ll.indexOfChild(tabView);
        if (index > -1)
            return getTabIndex(index);
        else
            return -1;
    }

    public static interface OnSizeChangeListener {
        public void onSizeChanged(int newWidth, int newHeight, final int oldWidth, final int oldHeight);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        this.onSizeChangeListener = onSizeChangeListener;
    }

    /**
     * Passes every size change on to the registered listener, if any, after the superclass has
     * handled it.
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (onSizeChangeListener!=null)
            onSizeChangeListener.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }


    /**
     * During a move of at least `maxClickMovePx` toward a direction where the inner scroll view is
     * already at its limit, this returns true. The touch is then taken from the children and goes
     * to this view's own touch handling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollViewH != null) {
            float curX = ev.getRawX();
            float dx = curX - lastEventX;

            // A negative `dx` is a drag to the left, which would reveal content on the right, so
            // `canScrollHorizontally(1)` is checked. A positive `dx` checks `-1`. Only
            // `ACTION_MOVE` events can trigger this.
            if (ev.getAction() == ev.ACTION_MOVE && Math.abs(dx) >= maxClickMovePx && !scrollViewH.canScrollHorizontally(dx < 0 ? 1 : -1)) {
                // scrolling to a direction where it can't scroll, take over this touch
                D.w("cancelling touch: dx=" + dx);

                return true;
            }

            // Updated only when the event is not intercepted. Raw coordinates are used, so the
            // measured drag is not skewed by the scroll view moving underneath the finger.
            lastEventX = curX;
        } else if (scrollViewV!=null) {
            float curY = ev.getRawY();
            float dy = curY - lastEventY;

            if (ev.getAction() == ev.ACTION_MOVE && Math.abs(dy) >= maxClickMovePx && !scrollViewV.canScrollVertically(dy < 0 ? 1 : -1)) {
                // scrolling to a direction where it can't scroll, take over this touch
                D.w("cancelling touch: dy=" + dy);

                return true;
            }

            // Vertical counterpart of the horizontal branch, using Y coordinates and
            // `canScrollVertically`.
            lastEventY = curY;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
