package com.solvelin.multiwindow;

import android.content.ClipData;
import android.content.Context;
import android.view.DragEvent;
import android.view.View;

import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;

/**
 * Drag and drop of text onto a view, also from another window (multi-window / split screen).
 */
public class MultiWindow {

	public interface OnDropTextListener {
		void onDropText(String text);
	}

	/**
	 * The view accepts drags and hands the text of a dropped clip (its items, one per line) to the
	 * listener; drops without text are ignored.
	 */
	public static void registerForDrop(View view, final OnDropTextListener onDropTextListener) {
		final Context context = view.getContext();
		view.setOnDragListener(new SMultiWindowDropListener() {
			@Override
			public void onDrop(DragEvent event) {
				ClipData clip = event.getClipData();
				if (clip == null)
					return;
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < clip.getItemCount(); i++) {
					// coerceToText also turns URI and intent items into text, so plain-text clips
					// are not the only ones that count.
					CharSequence itemText = clip.getItemAt(i).coerceToText(context);
					if (itemText == null || itemText.length() == 0)
						continue;
					// Newlines go only between non-empty items, never at the start or end.
					if (text.length() > 0)
						text.append('\n');
					text.append(itemText);
				}
				// The listener is never called with an empty string.
				if (text.length() > 0)
					onDropTextListener.onDropText(text.toString());
			}
		});
	}
}
