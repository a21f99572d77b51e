/*
 * Checks MenuPresetsDB against a Robolectric application context in a single test. It saves a
 * menu, a preset and two options, then closes the database and opens a new instance, so every
 * later read comes from storage and not from the first object. It then renames the preset and
 * deletes it, checking that its options go with it.
 */
package com.solvelin.appsupport.components.menu.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The menu presets database on the device: a preset saved under a menu is read back with its
 * options, and deleting it takes its options along.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPresetsDBTest {

    @Test
    public void storesAPresetAndReadsItBack() {
        MenuPresetsDB db = new MenuPresetsDB(RuntimeEnvironment.getApplication());
        long menuId = db.generateMenu("Text").id;
        long presetId = db.addMenuPreset(menuId, "Bold red");
        db.addPresetOption(presetId, "color", "#ff0000");
        db.addPresetOption(presetId, "weight", "bold");
        db.close();

        db = new MenuPresetsDB(RuntimeEnvironment.getApplication());
        // Asking for the same menu name again must return the stored menu's id, not create a
        // second menu.
        assertEquals(menuId, db.generateMenu("Text").id);
        List<MenuPresetsDB.MenuPreset> presets = db.getMenuPresets(menuId);
        assertEquals(1, presets.size());
        assertEquals("Bold red", presets.get(0).name);
        assertEquals("#ff0000", db.getPresetOption(presetId, "color").value);
        // The expected details are "key: value" lines joined by newlines, in the order the options
        // were added.
        assertEquals("color: #ff0000\nweight: bold", presets.get(0).getDetails(db).toString());

        db.updateMenuPreset(presetId, "Red");
        assertEquals("Red", db.getMenuPresets(menuId).get(0).name);

        db.deleteMenuPreset(presetId);
        assertEquals(0, db.getMenuPresets(menuId).size());
        // After the delete, a lookup of a removed option yields null rather than throwing.
        assertNull(db.getPresetOption(presetId, "color"));
    }
}
