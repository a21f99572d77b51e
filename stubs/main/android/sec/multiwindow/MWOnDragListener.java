/*
 * Stand-in for android.sec.multiwindow.MWOnDragListener, part of Samsung's device framework
 * (multi-window on Samsung devices), which no registry serves. On a Samsung device the framework's
 * own type is loaded instead of this one.
 */
package android.sec.multiwindow;

import android.view.DragEvent;

/**
 * Told of a drag dropped from another window.
 */
public interface MWOnDragListener {
	void onDrop(DragEvent event);
}
