/*
 * A base ActionMode.Callback that carries one action mode's state for ActionModeCompat: the
 * running mode, the close button icon, a name, and the started, done and closed hooks that
 * ActionModeCompat invokes. When the platform destroys the mode, it posts a deferred close back to
 * ActionModeCompat. ActionModeCompat mutes that close through runCloseActionModeOnDestroy while it
 * finishes or replaces the mode itself. Subclasses must build the menu in onCreateActionMode.
 */
package com.solvelin.appsupport.components.actionbar;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.runnables.Runnable2;

public abstract class ActionModeListener implements ActionMode.Callback {

	protected ActionModeCompat actionModeCompat;
	/**
	 * Set by startActionMode and nulled on close. Non-null means this mode is shown.
	 */
	public ActionMode actionMode;

	/**
	 * Used only when it is positive and no drawable is set.
	 */
	public int closeButtonIconResId;
	public Drawable closeButtonIconDrawable;

	/**
	 * ActionModeCompat sets this to false while it ends or replaces a mode itself, so destruction
	 * does not close a second time.
	 */
	protected boolean runCloseActionModeOnDestroy = true;

	protected String name;

	// listeners

	Runnable onStartedActionModeListener;
	Runnable onDoneActionModeListener;

	Runnable2<ActionModeListener, Boolean> onClosedActionModeListener;

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Captured now because the current listener may change before the posted close runs. The
		// result is passed on as isOnDoneClick.
		final boolean closeActionMode = actionModeCompat.actionModeListener == this;

		if (runCloseActionModeOnDestroy)
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					actionModeCompat.closeActionMode(null, false, closeActionMode);
					super.onPostExecute(aVoid);
				}
			}.execute();
	}


	public ActionModeListener(ActionModeCompat actionModeCompat, String name) {
		if (actionModeCompat == null)
			throw new Error("actionModeCompat=" + actionModeCompat);

		this.actionModeCompat = actionModeCompat;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOnClosedActionModeListener(Runnable2<ActionModeListener, Boolean> onClosedActionModeListener) {
		this.onClosedActionModeListener = onClosedActionModeListener;
	}

	public void setOnStartedActionModeListener(Runnable onStartedActionModeListener) {
		this.onStartedActionModeListener = onStartedActionModeListener;
	}

	public void setOnDoneActionModeListener(Runnable onDoneActionModeListener) {
		this.onDoneActionModeListener = onDoneActionModeListener;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public abstract boolean onCreateActionMode(ActionMode mode, Menu menu);

	@Override
	public boolean onPrepareActionMode(ActionMode mode, final Menu menu) {
		return false;
	}

	@Override
	public String toString() {
		return "{ActionModeListener name=" + name + " pointer=" + super.toString() + "}";
	}
}
