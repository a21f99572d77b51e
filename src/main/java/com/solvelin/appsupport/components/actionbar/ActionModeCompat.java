/*
 * Drives one contextual action mode on the activity's toolbar and keeps a stack of suspended ones.
 * startActionMode closes the current listener's mode, pushes that listener onto statesHistory when
 * asked, then starts the new mode and makes its listener current. closeActionMode finishes the
 * current mode, clears its list selection and fires its closed callback. When no replacement is
 * given, it also restarts the most recently pushed listener. For lists,
 * prepareListViewForMultiSelect wires taps and long presses so that the number of checked rows
 * opens, retitles or closes a ListActionModeListener's mode.
 */
package com.solvelin.appsupport.components.actionbar;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;
import com.solvelin.appsupport.runnables.Runnable2;

import java.util.ArrayList;

/**
 * Handle action mode
 * Prepare activity for use of ActionMode
 */
public class ActionModeCompat {

	/**
	 * Its menuToolbar starts every mode, and its view tree holds the close button whose icon
	 * startActionMode sets.
	 */
	protected BaseActivity<?, ?, ?> activity;

	/**
	 * The listener whose mode is shown. closeActionMode sets it back to null, and
	 * isActionModeOpened reads it.
	 */
	protected ActionModeListener actionModeListener;
	/**
	 * A stack of listeners displaced with keepHistory. The last one is restarted when the current
	 * mode closes with no replacement.
	 */
	protected ArrayList<ActionModeListener> statesHistory = new ArrayList<>();

	// set when the activity detaches; cleared when an ActionMode is started
	protected boolean pendingDetachDestroy = false;

	public ActionModeCompat(BaseActivity<?, ?, ?> activity) {
		this.activity = activity;
	}

	@Deprecated // use ListViewWrapper variant
	public <T> void prepareListViewForMultiSelect(final OnListItemClickListener<T> onItemClickListener,
												  final ListActionModeListener listActionModeListener) {
		// Wraps the raw list view that the listener holds.
		prepareListViewForMultiSelect(new ListViewWrapper(listActionModeListener.listView), onItemClickListener, listActionModeListener);
	}

	public <T> void prepareListViewForMultiSelect(final ListViewWrapper listViewWrapper,
												  final OnListItemClickListener<T> onItemClickListener,
												  final ListActionModeListener listActionModeListener) {
		// This is checked before the listener's adapter field is read.
		if (listActionModeListener == null) {
			throw new Error("invalid listActionModeListener=" + listActionModeListener);
		}
		final AdapterWrapper adapter = listActionModeListener.adapter;
		// Installs the listener's adapter, so click positions index the same adapter the listener
		// checks.
		ListActionModeListener.setAdapter(listViewWrapper, adapter);
		int choiceMode = listViewWrapper.getChoiceMode();
		// Selection is tracked in the listener's sparse array and in Item.selected, not by the
		// list's own choice mode, so any other mode is rejected with an Error.
		if (choiceMode != AbsListView.CHOICE_MODE_NONE) {
			throw new Error("Invalid listView.getChoiceMode()=" + choiceMode + ". Must " + "be AbsListView.CHOICE_MODE_NONE");
		}
		// CHOICE_MODE_NONE is used:
		// - onItemClick triggers click/selection
		// - onItemLongClick triggers menu
		listViewWrapper.setOnTouchListeners(activity, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A tap always toggles its position first.
				listActionModeListener.setChecked(position, !listActionModeListener.isChecked(position));

				// if we don't handle it already with long click, handle it
				if (listActionModeListener.actionMode == null) {
					// if it's not in action-mode selection mode, deselect (short click deselects, not selects)
					deselectIfList(listActionModeListener);
					// With no mode open, deselect undoes that toggle, so the tap acts as a plain
					// click that hands the item, cast to T, to the callback. With a mode open, the
					// toggle stands and the mode is retitled or closed.
					if (onItemClickListener != null)
						onItemClickListener.onListItemClick((T) adapter.getItem(position));
				}
				else
					updateSelectionListenerVisibility(listActionModeListener, position);

				// Redraws so that rows reflect the new Item.selected values.
				adapter.notifyDataSetChanged();
			}
		}, // AdapterView.OnItemLongClickListener
						 new AdapterView.OnItemLongClickListener() {
							 @Override
							 public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
								 processItemLongClick(listActionModeListener, adapter, position);
								 // Returning true consumes the long press, so no click fires for
								 // it.
								 return true;
							 }
						 });
	}

	/**
	 * When no mode is open, the earlier selection is cleared first, so a new mode starts with only
	 * the pressed item checked.
	 */
	public void processItemLongClick(ListActionModeListener listActionModeListener,
									 AdapterWrapper adapterWrapper, int position) {
		// prepare list if not already in ActionMode
		if (listActionModeListener.actionMode == null) {
			listActionModeListener.deselect();
		}

		// select/deselect
		listActionModeListener.setChecked(position, !listActionModeListener.isChecked(position));
		updateSelectionListenerVisibility(listActionModeListener, position);
		adapterWrapper.notifyDataSetChanged();
	}

	/**
	 * Acts on the number of checked positions. Example: the first long press gives 1, which starts
	 * a mode titled with the text of the item at position. While the mode is open, 3 retitles it
	 * "3 selected" and 1 shows the first selected item's text. 0 closes the mode. The menu is
	 * cleared and rebuilt on each update, so onCreateActionMode can reflect the current selection.
	 */
	protected void updateSelectionListenerVisibility(final ListActionModeListener listActionModeListener, final Integer position) {
		final int countSelected = listActionModeListener.countSelected();
		if (countSelected > 0) {
			// The handlers are registered before startActionMode runs them, and keepHistory is
			// true, so any other open mode is pushed and comes back when this list mode closes.
			if (listActionModeListener.actionMode == null) {
				// on create handler: set title
				listActionModeListener.setOnStartedActionModeListener(new Runnable() {
					@Override
					public void run() {
						// Runs from startActionMode right after the toolbar call, which may have
						// left actionMode null.
						if (listActionModeListener.actionMode != null) {
							Object item = listActionModeListener.adapter.getItem(position);
							listActionModeListener.actionMode.setTitle(
											item != null ? item.toString() : "item at " + position + " is " + item);
						}
					}
				});
				// on done handler: close actionMode
				listActionModeListener.setOnDoneActionModeListener(new Runnable() {
					@Override
					public void run() {
						// Closes the mode first and then clears the selection.
						listActionModeListener.closeListActionMode();
					}
				});

				// show
				startActionMode(listActionModeListener, false, true);
			} else {
				// update title
				String title;
				if (countSelected > 1)
					title = countSelected + " selected";
				else
					title = listActionModeListener.getFirstSelected().toString();
				listActionModeListener.actionMode.setTitle(title);

				final Menu menu = listActionModeListener.actionMode.getMenu();
				// Clearing first stops onCreateActionMode from adding the same items twice.
				menu.clear();
				listActionModeListener.onCreateActionMode(listActionModeListener.actionMode, menu);
			}
		} else {
			// close if nothing else to show
			closeActionMode();
		}

	}

	/**
	 * Replaces the current listener without starting or closing any mode.
	 */
	public void setState(ActionModeListener newState) {
		this.actionModeListener = newState;
	}

	public ActionModeListener getActionModeListener() {
		return actionModeListener;
	}

	/**
	 * Only acts when the current mode is open. The previous listener is pushed after the close,
	 * and because newState is passed, closeActionMode does not pop the history in the meantime.
	 */
	protected void closePreviousIfNecessary(ActionModeListener newState, boolean keepHistory) {
		final ActionModeListener prevState = actionModeListener;
		if (prevState != null && prevState.actionMode != null) {
			closeActionMode(newState, true, false);
			if (newState != null && keepHistory)
				statesHistory.add(prevState);
		}
	}

	/**
	 * A null state throws an Error. If the same listener is already open, keepHistory is forced
	 * off, and its menu is only rebuilt unless ignoreAlreadyStarted asks for a full restart.
	 */
	public void startActionMode(ActionModeListener newState, boolean ignoreAlreadyStarted, boolean keepHistory) {
		if (newState == null)
			throw new Error("newState=" + newState);

		// check state change
		boolean isStateChange = isActionModeOpened() && actionModeListener == newState;
		boolean isNewState = !isStateChange;
		if (!isNewState)
			keepHistory = false; // only for new actionModes. E.g. in case of ListActionModeListener with multiple selections, keep all selections, not just first one

		if (isNewState || ignoreAlreadyStarted) {

			// close previous ActionMode
			final ActionModeListener prevState = actionModeListener;
			closePreviousIfNecessary(newState, keepHistory);
			// The previous listener's destroy callback is muted during the toolbar call. If
			// starting the new mode destroys the old one, no deferred close is queued that would
			// later close the new mode.
			if (prevState != null)
				prevState.runCloseActionModeOnDestroy = false;

			// start new and set as current
			newState.actionMode = activity.menuToolbar.startActionMode(newState);
			if (prevState != null)
				prevState.runCloseActionModeOnDestroy = true;
			// The listener becomes current only after the toolbar has returned its mode.
			this.actionModeListener = newState;

			// handle new ActionMode
			if (actionModeListener.onStartedActionModeListener != null)
				actionModeListener.onStartedActionModeListener.run();
			// Icon priority: the drawable, then a positive resource id, then the default back
			// arrow. The whole step is skipped if the button view is not found.
			ImageView doneButtonView = (ImageView) activity.findViewById(R.id.action_mode_close_button);
			if (doneButtonView != null) {
				Drawable drawable = actionModeListener.closeButtonIconDrawable;
				if (drawable != null) {
					doneButtonView.setImageDrawable(drawable);
				} else if (actionModeListener.closeButtonIconResId > 0) {
					doneButtonView.setImageResource(actionModeListener.closeButtonIconResId);
				} else {
					doneButtonView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
				}
			}
		}
		// existing ActionMode
		else {
			// change state content. E.g. for ListActionModeListener, change title for multiple selections
			if (isActionModeOpened()) {
				final Menu menu = actionModeListener.actionMode.getMenu();
				menu.clear();
				actionModeListener.onCreateActionMode(actionModeListener.actionMode, menu);
			}
		}

		// Every call clears the detach flag, even one that only refreshes the menu.
		pendingDetachDestroy = false;
	}

	/**
	 * A custom done handler replaces the default close. The default passes false as the finish
	 * flag, so the toolbar's mode is not finished here.
	 */
	public void triggerOnDoneEvents() {
		if (actionModeListener != null) {
			if (actionModeListener.onDoneActionModeListener != null)
				actionModeListener.onDoneActionModeListener.run();
			else
				closeActionMode(null, false, false);
		}
	}

	public void closeActionMode() {
		closeActionMode(null);
	}

	protected void closeActionMode(ActionModeListener newState) {
		closeActionMode(newState, true, false);
	}

	/**
	 * Does nothing unless the current mode is open. notifyEndSupportActionBar decides whether the
	 * toolbar's mode is finished, and isOnDoneClick is only passed on to the closed callback.
	 */
	protected void closeActionMode(ActionModeListener newState, boolean notifyEndSupportActionBar, boolean isOnDoneClick) {
		final ActionModeListener prevState = actionModeListener;

		if (prevState != null && prevState.actionMode != null) {
			// close
			if (notifyEndSupportActionBar) {
				prevState.runCloseActionModeOnDestroy = false;
				// The flag is off during finish, so onDestroyActionMode does not queue a second
				// close.
				prevState.actionMode.finish();
				prevState.runCloseActionModeOnDestroy = true;
			}


			// Read before the current listener is cleared below.
			final Runnable2<ActionModeListener, Boolean> prevOnFinishedActionModeListener = prevState.onClosedActionModeListener;

			// deselect item
			if (actionModeListener.actionMode != null) {
				// Here the current listener is prevState, so this clears prevState's selection and
				// drops it as current.
				deselectIfList(actionModeListener);
				actionModeListener.actionMode = null;
				actionModeListener = null;
			}

			// onClose listener
			if (prevOnFinishedActionModeListener != null)
				prevOnFinishedActionModeListener.run(newState, isOnDoneClick);


			// Example: with mode A open, a list mode B started with keepHistory pushes A. Closing
			// B with no replacement pops A and restarts it without pushing again.
			if (newState == null && statesHistory.size() > 0) {
				int index = statesHistory.size() - 1;
				ActionModeListener state = statesHistory.get(index);
				statesHistory.remove(index);
				startActionMode(state, false, false);
			}
		}
	}

	/**
	 * Listeners that are not list listeners keep no selection and are left alone.
	 */
	protected void deselectIfList(ActionModeListener listActionModeListener) {
		if (listActionModeListener instanceof ListActionModeListener)
			((ListActionModeListener) listActionModeListener).deselect();
	}

	/**
	 * True only when a current listener exists and its mode is non-null.
	 */
	public boolean isActionModeOpened() {
		return getActionModeListener() != null && getActionModeListener().actionMode != null;
	}

	// detach


	/**
	 * Marks that the activity was detached
	 */
	public void onActivityDetach() {
		pendingDetachDestroy = true;
	}

	// tool - listener

	public interface OnListItemClickListener<T> {
		/**
		 * Called for taps made while no action mode is open, with the adapter item at the tapped
		 * position.
		 */
		void onListItemClick(T item);
	}
}
