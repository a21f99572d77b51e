/*
 * Builds a presets submenu that saves and restores the values of a menu tree in MenuPresetsDB. Its
 * items are the reset button, then one nested submenu per stored preset with Apply, Details,
 * Rename, Replace and Delete actions, then a final Add button. The menu row for menuName is looked
 * up lazily and created only when the first preset is added; menuId stays 0 until then. Saving and
 * applying both walk menuBuilder's db sub-items depth first, keyed by each item's dbName. Every
 * change to stored presets is followed by a rebuild, so the listed items match the database.
 */
package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.zalvotec.debug.D;

public class PresetsSubMenu extends SubMenu {
	
	MenuPresetsDB db;
	
	String menuName;
	/**
	 * 0 means the database row for menuName is not known yet. rebuildSubItems tries to find it by
	 * name, and addPreset creates it.
	 */
	long menuId;
	MenuBuilder menuBuilder;
	ButtonMenu resetButtonMenu;
	
	public PresetsSubMenu(MenuPresetsDB db, String menuName, MenuBuilder menuBuilder, ButtonMenu resetButtonMenu) {
		super("Presets", R.drawable.baseline_save_24);
		this.db = db;
		this.menuName = menuName;
		this.menuBuilder = menuBuilder;
		this.resetButtonMenu = resetButtonMenu;
		
		this.expandable = false;
		// The items are built once here; later rebuilds follow each preset change.
		rebuildSubItems();
	}
	
	/**
	 * Called after database changes so both the item list and the displayed submenu item are
	 * refreshed.
	 */
	private void rebuildSubItemsAndSubMenuItem() {
		rebuildSubItems();
		updateSubMenuItem();
	}
	
	/**
	 * Rebuilds subItems
	 */
	private void rebuildSubItems() {
		// Cleared first so a rebuild replaces the previous items instead of appending to them. The
		// reset button always comes first and Add always comes last.
		subitems.clear();
		
		add(resetButtonMenu);
		
		// When no menu row exists yet, menuId stays 0 and only the reset button and Add are
		// listed.
		if (menuId == 0) {
			MenuPresetsDB.Menu menu = db.getMenu(menuName);
			if (menu != null) {
				menuId = menu.id;
			}
		}
		if (menuId > 0) {
			for (final MenuPresetsDB.MenuPreset menuPreset : db.getMenuPresets(menuId)) {
				// Each action captures menuPreset, so its id and name are the ones read at build
				// time. Actions that change them rebuild the list to pick up fresh values.
				SubMenu presetSubItems = new SubMenu(menuPreset.name, R.drawable.baseline_save_24);
				
				presetSubItems.add(new ButtonMenu("Apply", R.drawable.baseline_check_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// isApplyingPreset is true only while loadOptions runs.
						menuBuilder.isApplyingPreset = true;
						loadOptions(menuPreset.id, menuBuilder);
						menuBuilder.isApplyingPreset = false;
						showMessage("Preset was applied");
						return false;
					}
				}, null));
				
				presetSubItems.add(new ButtonMenu("Details", R.drawable.baseline_info_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						CharSequence details = menuPreset.getDetails(db);
						DialogInfo.show(getActivity(), menuPreset.name, details);
						return false;
					}
				}, null));
				
				presetSubItems.add(new ButtonMenu("Rename", R.drawable.baseline_drive_file_rename_outline_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						DialogPrompt.showCapitalised(context, "Preset name", menuPreset.name, new DialogPrompt.OnConfirmListener() {
							@Override
							public boolean onConfirm(String name) {
								// An empty name returns false and leaves the stored preset
								// unchanged.
								if (name.length() == 0)
									return false;
								
								db.updateMenuPreset(menuPreset.id, name);
								rebuildSubItemsAndSubMenuItem();
								showMessage("Preset was renamed");
								return true;
							}
						});
						return false;
					}
				}, null));
				
				presetSubItems.add(new ButtonMenu("Replace", R.drawable.baseline_save_as_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Replace stores the current values under the same name as a new preset.
						// The old row is deleted and addPreset writes a fresh one, so the preset
						// ends up with a new id.
						db.deleteMenuPreset(menuPreset.id);
						addPreset(menuPreset.name);
						rebuildSubItemsAndSubMenuItem();
						showMessage("Preset was replaced");
						return false;
					}
				}, null));
				
				presetSubItems.add(new ButtonMenu("Delete", R.drawable.baseline_delete_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Deletion runs only from the dialog's action callback, after the user
						// confirms.
						DialogConfirm.showActionAndCancel(context, "Delete " + menuPreset.name + "?", "Delete", new Runnable() {
							@Override
							public void run() {
								db.deleteMenuPreset(menuPreset.id);
								rebuildSubItemsAndSubMenuItem();
								showMessage("Preset was deleted");
							}
						});
						return false;
					}
				}, null));
				
				add(presetSubItems);
			}
		}
		
		add(new ButtonMenu("Add", R.drawable.baseline_add_24, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Suggests New preset as the default name. Empty names are refused the same way as
				// in Rename.
				DialogPrompt.show(context, "Preset name", "New preset", false, new DialogPrompt.OnConfirmListener() {
					@Override
					public boolean onConfirm(String name) {
						if (name.length() == 0)
							return false;
						
						addPreset(name);
						rebuildSubItemsAndSubMenuItem();
						showMessage("Preset was added");
						return true;
					}
				});
				return true;
			}
		}, null));
	}
	
	/**
	 * The first saved preset also creates the menu row, so later rebuilds find presets through the
	 * cached menuId.
	 */
	private void addPreset(String name) {
		D.w("menuName=" + menuName);
		if (menuId == 0)
			menuId = db.generateMenu(menuName).id;
		D.w("menuId=" + menuId);
		long presetId = db.addMenuPreset(menuId, name);
		D.w("presetId=" + presetId);
		saveOptions(presetId, menuBuilder);
	}
	
	@Override
	protected boolean hasDbSubItems() {
		// saveOptions and loadOptions recurse into an item only when its hasDbSubItems is true, so
		// false here stops that walk at this submenu.
		return false;
	}
	
	/**
	 * Walks menuBuilder's db sub-items depth first, and each item with a dbName adds one option
	 * row. For example, dbName fontSize with value 22 yields addPresetOption(presetId, fontSize,
	 * 22). An empty dbName or a null value throws an Error, leaving rows already written for this
	 * preset in place.
	 */
	private void saveOptions(long presetId, ButtonMenu buttonMenu) {
		for (ButtonMenu subItem : buttonMenu.getDbSubItems()) {
			if (subItem.dbName != null) {
				String optionName = subItem.dbName;
				D.w("optionName=" + optionName);
				if (optionName.length() == 0)
					throw new Error("Invalid optionName=" + optionName);
				
				String optionValue = subItem.getDbValue();
				D.w("optionValue=" + optionValue);
				if (optionValue == null)
					throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);
				
				long optionId = db.addPresetOption(presetId, optionName, optionValue);
				D.w("presetOptionId=" + optionId);
			}
			
			if (subItem.hasDbSubItems()) {
				D.w("save subItems");
				saveOptions(presetId, subItem);
			}
		}
	}
	
	/**
	 * Applies the stored option values of the preset to the menu items
	 *
	 * @param buttonMenu
	 */
	private void loadOptions(long presetId, ButtonMenu buttonMenu) {
		// Mirrors saveOptions over the same tree. An item whose dbName has no stored option, such
		// as one added after the preset was saved, keeps its current value.
		for (ButtonMenu subItem : buttonMenu.getDbSubItems()) {
			if (subItem.dbName != null) {
				String optionName = subItem.dbName;
				D.w("optionName=" + optionName);
				if (optionName.length() == 0)
					throw new Error("Invalid optionName=" + optionName);
				
				MenuPresetsDB.PresetOption presetOption = db.getPresetOption(presetId, optionName);
				D.w("presetOption=" + presetOption);
				if (presetOption != null) {
					String optionValue = presetOption.value;
					D.w("optionValue=" + optionValue);
					if (optionValue == null)
						throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);
					
					subItem.setDbValue(optionValue);
					
					D.w("buttonMenu.getDbValue()=" + subItem.getDbValue());
				}
			}
			
			if (subItem.hasDbSubItems()) {
				D.w("load subItems");
				loadOptions(presetId, subItem);
			}
		}
	}
	
	
	public interface OnPresetLoadedListener {
		void onPresetLoaded();
	}
	
}
