package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.solvelin.appsupport.dialogs.ListPopupWindow;

/**
 * A menu button that shows a list to pick its value from; the value is the option a preset
 * stores under the button's name.
 */
public class ListMenu extends ButtonMenu {

	public interface ListMenuListener {
		void onItemSelected(String itemName);

		ArrayAdapter<?> getAdapter(ListPopupWindow listPopupWindow);
	}

	ListMenuListener listMenuListener;
	/** The value picked (FontFamilyListMenu: the font family). */
	String selectedFontName;

	public ListMenu(String name, String title, int icon, String value, ListMenuListener listMenuListener, MenuItem.OnMenuItemClickListener onClickListener) {
		super(title, icon, onClickListener, name);
		// The constructor does not notify the listener; only setValue does.
		this.selectedFontName = value;
		this.listMenuListener = listMenuListener;
	}

	/** Shows the list over the activity, then runs the click listener as any button does. */
	@Override
	boolean onMenuItemClick(MenuItem item) {
		// The context must have been set by adding this to a menu; the cast below also requires it
		// to be an Activity.
		ListPopupWindow listPopupWindow = new ListPopupWindow(context);
		listPopupWindow.getListView().setAdapter(listMenuListener.getAdapter(listPopupWindow));
		listPopupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		// The popup is shown first, and the result is whatever the plain click listener returns.
		return super.onMenuItemClick(item);
	}

	public void setValue(String value) {
		selectedFontName = value;
		// The listener is told about every change, including values a preset writes through
		// setDbValue.
		listMenuListener.onItemSelected(value);
	}

	@Override
	public String getDbValue() {
		return selectedFontName;
	}

	@Override
	public void setDbValue(String value) {
		setValue(value);
	}
}
