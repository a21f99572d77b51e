/*
 * Drag listener that accepts every standard drag action so the view keeps getting drag events, and
 * hands the drop itself to the subclass through onDrop.
 */
package com.samsung.spensdk.multiwindow_applistener;

import android.view.DragEvent;
import android.view.View;

public abstract  class SMultiWindowDropListener implements View.OnDragListener {
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) 
        {
            case DragEvent.ACTION_DRAG_STARTED:
            {
                return true;
            }
            case DragEvent.ACTION_DRAG_ENTERED:
            {
                return true;
            }
            case DragEvent.ACTION_DRAG_LOCATION:
            {
                return true;
            }
            case DragEvent.ACTION_DROP:
            {
                // Redraws the view after the subclass handles the drop, then leaves the switch and
                // returns true.
                onDrop(event);
                v.invalidate();
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED:
            {
                v.invalidate();
                return true;
            }
            case DragEvent.ACTION_DRAG_EXITED:
            {
                return true;
            }
            default: 
            {
                // Actions outside the handled set return false.
                return false;
            }
        }
        
        return true;
    }
    
    public abstract void onDrop(DragEvent event);
}
