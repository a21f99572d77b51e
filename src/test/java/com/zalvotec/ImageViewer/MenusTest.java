/*
 * Builds a popup menu around a font family list bound to the "textFont" option. It checks what a
 * pick reports and how presets save and re-apply that option. The helpers click and shownList
 * search every visible window for a list whose adapter holds a given title, so taps reach
 * whichever menu or submenu is on top without view ids. The picked list collects every family the
 * font menu reports. The presets test clears it between saving and applying, so the final
 * assertion covers only the apply step.
 */
package com.zalvotec.ImageViewer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.PresetsSubMenu;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's menu components in a popup menu over the app's screen: the font family list
 * reports the family picked, and the presets submenu saves the menu's options and applies them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest {

    private Application app;
    private BaseActivity<?, ?, ?> activity;
    /**
     * Filled by the font menu's callback, one name per reported pick.
     */
    private final List<String> picked = new ArrayList<>();
    private FontFamilyListMenu fonts;
    private MenuBuilder menu;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SearchActivityTest.device(app);
        activity = (BaseActivity<?, ?, ?>) SearchActivityTest.launch(app);
        // The names come from the same FontInfo list in the same order, so index i of names and
        // fontInfos describes one family.
        ArrayList<FontInfo> fontInfos = FontFamilyListMenu.getNewFontInfoList(activity);
        List<String> names = new ArrayList<>();
        for (FontInfo fontInfo : fontInfos)
            names.add(fontInfo.getName());
        // "textFont" is the option key; the presets test reads the saved value back under it.
        fonts = new FontFamilyListMenu(activity, "textFont", names, fontInfos, picked::add);
        menu = new MenuBuilder(activity);
        menu.add(fonts);
    }

    @Test
    public void fontFamilyListReportsTheFamilyPicked() throws Exception {
        menu.show(activity.getWindow().getDecorView());
        click("Font");

        ListView list = shownList("serif");
        // the device's families come first, serif second
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        row.performClick();

        assertEquals(Arrays.asList("serif"), picked);
        assertEquals("serif", fonts.getSelectedFontFamily());
    }

    @Test
    public void presetsSubMenuSavesTheOptionsAndAppliesThem() throws Exception {
        MenuPresetsDB db = new MenuPresetsDB(activity);
        ButtonMenu reset = new ButtonMenu("Reset", 0, item -> { fonts.setValue("sans-serif"); return false; }, null);
        menu.add(new PresetsSubMenu(db, "Text", menu, reset));
        // Set before saving so the new preset stores serif.
        fonts.setValue("serif");

        menu.show(activity.getWindow().getDecorView());
        click("Presets");
        click("Add");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = prompt.findViewById(R.id.input_value);
        // a blank name keeps the prompt open and adds nothing
        input.setText("  ");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();
        assertTrue(prompt.isShowing());
        // Nothing was saved, so there is still no menu row named "Text".
        assertNull(db.getMenu("Text"));

        input.setText("Serif titles");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();
        assertFalse(prompt.isShowing());
        assertEquals("Preset was added", ShadowToast.getTextOfLatestToast());

        // The "Text" menu row exists once a preset is saved; its id leads to the single preset and
        // to that preset's textFont option.
        List<MenuPresetsDB.MenuPreset> presets = db.getMenuPresets(db.getMenu("Text").id);
        assertEquals(1, presets.size());
        assertEquals("Serif titles", presets.get(0).name);
        assertEquals("serif", db.getPresetOption(presets.get(0).id, "textFont").value);

        // Switched away from serif so applying the preset has to change it back.
        fonts.setValue("monospace");
        picked.clear();
        menu.show(activity.getWindow().getDecorView());
        click("Presets");
        click("Serif titles");
        click("Apply");

        assertEquals(Arrays.asList("serif"), picked);
        assertEquals("serif", fonts.getSelectedFontFamily());
        assertEquals("Preset was applied", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the item with this title in the popup menu on screen. */
    private static void click(String title) throws Exception {
        // Settles first so a menu opened by the previous tap is attached before windows are
        // searched.
        SearchActivityTest.settle();
        ListView list = shownList(title);
        Adapter adapter = list.getAdapter();
        // Only MenuItem entries are compared by title, and the first match is tapped. The settle
        // lets the menu react before the next step.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof MenuItem && title.equals(((MenuItem) adapter.getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                SearchActivityTest.settle();
                return;
            }
        throw new AssertionError(title + " isn't an item of the menu on screen");
    }

    /** The list of a window on screen that holds an item with this title. */
    private static ListView shownList(String title) {
        // WindowManagerGlobal lists every attached root view, popups included. Roots that aren't
        // shown are skipped, so the list of a dismissed menu is not picked.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            ListView list = root.isShown() ? find(root, title) : null;
            if (list != null)
                return list;
        }
        throw new AssertionError("no list on screen holds " + title);
    }

    /**
     * Depth-first search for the first ListView with an item equal to title: a MenuItem's title,
     * or the string value of any other item. It does not look inside a ListView, and a list with a
     * null adapter matches nothing.
     */
    private static ListView find(View v, String title) {
        if (v instanceof ListView) {
            Adapter adapter = ((ListView) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                if (title.equals(String.valueOf(adapter.getItem(i) instanceof MenuItem ? ((MenuItem) adapter.getItem(i)).getTitle() : adapter.getItem(i))))
                    return (ListView) v;
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView list = find(((ViewGroup) v).getChildAt(i), title);
                if (list != null)
                    return list;
            }
        }
        return null;
    }
}
