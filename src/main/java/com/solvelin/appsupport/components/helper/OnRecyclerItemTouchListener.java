/*
 * Turns touches on a RecyclerView's items into item click and long-click callbacks through a
 * GestureDetector. While a finger is down, it shows a pressed state by checking the touched row
 * when that row is a LinearLayoutCompat. onInterceptTouchEvent records the RecyclerView and feeds
 * each event to the detector, whose callbacks find the child under the touch point. The pressed
 * row is held in pressedView from onDown until a tap, long press, scroll or cancel clears it.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.solvelin.appsupport.components.LinearLayoutCompat;

/**
 * Just for "click" detection, not RecyclerViewExt content changes.
 * <p/>
 * Also marks the pressed item as checked while it is a LinearLayoutCompat.
 */
public class OnRecyclerItemTouchListener implements RecyclerView.OnItemTouchListener
{
    /**
     * Set on every onInterceptTouchEvent before the event reaches the detector, so it is set by
     * the time any gesture callback runs.
     */
    private RecyclerView recView;

    GestureDetector mGestureDetector;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    public OnRecyclerItemTouchListener(Context context, final AdapterView.OnItemClickListener listener)
    {
        this(context, listener, null);
    }

    public OnRecyclerItemTouchListener(Context context, final AdapterView.OnItemClickListener listener, AdapterView.OnItemLongClickListener itemLongClicklistener)
    {
        mOnItemClickListener = listener;
        mOnItemLongClickListener = itemLongClicklistener;

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                View childViewUnder = recView.findChildViewUnder(e.getX(), e.getY());
                if (childViewUnder != null)
                    pressView(childViewUnder);
                // Super returns false, so the down event is not intercepted and the children still
                // receive it.
                return super.onDown(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                if (mOnItemClickListener != null)
                {
                    View childViewUnder = recView.findChildViewUnder(e.getX(), e.getY());
                    // The parent is passed as null and the id as 0, so listeners can rely only on
                    // the view and its adapter position.
                    if (childViewUnder != null)
                        mOnItemClickListener.onItemClick(null, childViewUnder, recView.getChildAdapterPosition(childViewUnder), 0);
                }
                unpressView();
                // True makes onInterceptTouchEvent return true for the up event that completes the
                // tap.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                super.onLongPress(e);
                if (mOnItemLongClickListener != null)
                {
                    View childViewUnder = recView.findChildViewUnder(e.getX(), e.getY());
                    if (childViewUnder != null)
                        mOnItemLongClickListener.onItemLongClick(null, childViewUnder, recView.getChildAdapterPosition(childViewUnder), 0);
                }
                unpressView();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // Dragging clears the row checked on down, so it does not stay checked while the
                // list scrolls.
                unpressView();

                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    /**
     * Only one row is tracked; unpressView unchecks it and drops the reference, and the null check
     * makes repeated calls do nothing.
     */
    protected LinearLayoutCompat pressedView;
    protected void pressView(View view)
    {
        if (view instanceof LinearLayoutCompat)
        {
            pressedView = (LinearLayoutCompat)view;
            pressedView.setChecked(true);
        }
    }

    protected void unpressView()
    {
        if (pressedView != null)
        {
            pressedView.setChecked(false);
            pressedView = null;
        }
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView recView, MotionEvent e)
    {
        this.recView = recView;
        switch (e.getAction())
        {
            case MotionEvent.ACTION_CANCEL:
                // A cancel reaches none of the gesture callbacks that unpress, so the checked row
                // is cleared here directly.
                unpressView();
                break;
        }
        return mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
    {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b)
    {

    }


}
