/*
 * Stores named menus, the presets saved under each menu, and the name/value options of each preset
 * in three SQLite tables. The tables are linked only through their menuId and presetId columns. A
 * caller gets a menu through generateMenu, which reuses a matching row or inserts one, then adds
 * presets under that menu id and options under each preset id. Read methods copy cursor rows into
 * plain holder objects and close the cursor. Option names are kept unique within a preset:
 * addPresetOption refuses a duplicate and getPresetOption throws if it finds one.
 */
package com.solvelin.appsupport.components.menu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.db.DB;

import java.util.ArrayList;

public class MenuPresetsDB extends DB {

	/**
	 * Each constant's name is the table name, because toString() of the value is concatenated
	 * straight into the SQL and passed to insert, update and delete.
	 */
	public enum Tbl {menus, menuPresets, presetOptions}

	/**
	 * Opens presets.db at schema version 1. onUpgrade is empty, so raising this number would run
	 * no migration.
	 */
	public MenuPresetsDB(Context context) {
		super(context, "presets.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets these statements run against a file that already holds some of the
		// tables without failing.
		db.execSQL("CREATE TABLE if not exists " + Tbl.menus + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");
		// menuId holds the id of a menus row, but the schema does not check that such a row
		// exists.
		db.execSQL("CREATE TABLE if not exists " + Tbl.menuPresets + " (id INTEGER PRIMARY KEY AUTOINCREMENT, menuId INTEGER, name TEXT);");
		// presetId holds a menuPresets id, and value is stored as TEXT, matching the String that
		// addPresetOption takes.
		db.execSQL("CREATE TABLE if not exists " + Tbl.presetOptions + " (id INTEGER PRIMARY KEY AUTOINCREMENT, presetId INTEGER, name TEXT, value TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}


	/**
	 * Does not check for an existing menu with the same name. generateMenu calls getMenu first so
	 * that a name gets only one row.
	 */
	public long addMenu(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		long menuId = insert(Tbl.menus.toString(), values);
		return menuId;
	}

	public long addMenuPreset(long menuId, String name) {
		ContentValues values = new ContentValues();
		values.put("menuId", menuId);
		values.put("name", name);
		long menuPresetId = insert(Tbl.menuPresets.toString(), values);
		return menuPresetId;
	}

	/**
	 * Looks for an option of the same name in this preset first and throws Error if it finds one.
	 * The class has no update for options, so a value is changed by deleting the option and adding
	 * it again.
	 */
	public long addPresetOption(long presetId, String name, String value) {
		PresetOption existingPresetOption = getPresetOption(presetId, name);
		if(existingPresetOption != null)
			throw new Error("Invalid existingPresetOption=" + existingPresetOption);

		ContentValues values = new ContentValues();
		values.put("presetId", presetId);
		values.put("name", name);
		values.put("value", value);
		long presetOptionId = insert(Tbl.presetOptions.toString(), values);
		return presetOptionId;
	}

	/**
	 * Changes only the name column. The preset keeps its menuId and its options.
	 */
	public void updateMenuPreset(long id, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		update(Tbl.menuPresets.toString(), id, values);
	}

	/**
	 * Options are deleted first, by presetId, so no presetOptions rows are left pointing at the
	 * removed preset id.
	 */
	public void deleteMenuPreset(long id) {
		delete(Tbl.presetOptions.toString(), "presetId=" + id);
		delete(Tbl.menuPresets.toString(), "id=" + id);
	}

	public void deletePresetOption(long id) {
		delete(Tbl.presetOptions.toString(), "id=" + id);
	}

	public Menu getMenu(String name) {
		Menu c = null;
		// quotes are doubled so the name stays inside the SQL literal
		Cursor cursor = query("SELECT id FROM " + Tbl.menus + " WHERE name like '" + (name == null ? null : name.replace("'", "''")) + "'", false);
		// Only the first row returned is used. The Menu keeps the caller's spelling, so
		// getMenu("main") can match a stored "Main", because LIKE without wildcards ignores ASCII
		// case in SQLite, and still return a Menu named "main".
		if(cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("id"));
			c = new Menu(id, name);
		}
		cursor.close();
		return c;
	}

	/**
	 * Get-or-create: returns the stored menu, or inserts a new row and wraps its id. Calling it
	 * twice with the same name gives the same id.
	 */
	public Menu generateMenu(String name) {
		Menu menu = getMenu(name);
		if(menu == null) {
			long menuId = addMenu(name);
			menu = new Menu(menuId, name);
		}
		return menu;
	}

	public ArrayList<MenuPreset> getMenuPresets(long menuId) {
		ArrayList<MenuPreset> menuPresets = new ArrayList<>();
		// Rows are sorted by name in ascending order. A menuId with no presets gives an empty list
		// rather than null.
		Cursor cursor = query("SELECT id, name FROM " + Tbl.menuPresets + " WHERE menuId = " + menuId + " ORDER BY name asc", false);
		while(cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			MenuPreset presetOption = new MenuPreset(id, menuId, name);
			menuPresets.add(presetOption);
		}
		cursor.close();
		return menuPresets;
	}

	public ArrayList<PresetOption> getPresetOptions(long presetId) {
		ArrayList<PresetOption> presetOptions = new ArrayList<>();
		// Options come sorted by name. A preset with no options gives an empty list.
		Cursor cursor = query("SELECT id, name, value FROM " + Tbl.presetOptions + " WHERE presetId = " + presetId + " ORDER BY name asc", false);
		while(cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			PresetOption presetOption = new PresetOption(id, presetId, name, value);
			presetOptions.add(presetOption);
		}
		cursor.close();
		return presetOptions;
	}

	/**
	 * Returns null if the preset has no option of this name. More than one match breaks the rule
	 * that addPresetOption keeps, so the method calls debug() and throws Error.
	 */
	public PresetOption getPresetOption(long presetId, String name) {
		PresetOption presetOption = null;
		// quotes are doubled so the name stays inside the SQL literal
		Cursor cursor = query("SELECT id, value FROM " + Tbl.presetOptions + " WHERE presetId=" + presetId + " and name like '" + (name == null ? null : name.replace("'", "''")) + "'", false);
		if(cursor.getCount() > 1) {
			debug();
			throw new Error("Invalid actionRow.getCount()=" + cursor.getCount());
		}
		if(cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("id"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			presetOption = new PresetOption(id, presetId, name, value);
		}
		cursor.close();
		return presetOption;
	}

	public static class Menu {
		public long id;
		public String name;

		public Menu(long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return "Menu{" +
					"id=" + id +
					", name='" + name + '\'' +
					'}';
		}
	}

	public static class MenuPreset {
		public long id;
		public long menuId;
		public String name;

		public MenuPreset(long id, long menuId, String name) {
			this.id = id;
			this.menuId = menuId;
			this.name = name;
		}

		@Override
		public String toString() {
			return "MenuPreset{" +
					"id=" + id +
					", menuId=" + menuId +
					", name='" + name + '\'' +
					'}';
		}

		/**
		 * Joins the options as "name: value" lines in the order getPresetOptions returns them. For
		 * example, options a=1 and b=2 give "a: 1\nb: 2". Returns null rather than "" when the
		 * preset has no options.
		 */
		public CharSequence getDetails(MenuPresetsDB db) {
			String details = null;
			ArrayList<MenuPresetsDB.PresetOption> presetOptions = db.getPresetOptions(id);
			for(MenuPresetsDB.PresetOption option : presetOptions) {
				details = (details == null ? "" : details + "\n") + option.name + ": " + option.value;
			}
			return details;
		}
	}

	public static class PresetOption {
		public long id;
		public long presetId;
		public String name;
		public String value;

		public PresetOption(long id, long presetId, String name, String value) {
			this.id = id;
			this.presetId = presetId;
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return "PresetOption{" +
					"id=" + id +
					", presetId=" + presetId +
					", name='" + name + '\'' +
					", value='" + value + '\'' +
					'}';
		}
	}
}
