/*
 * Robolectric tests that show a ColorPopupWindow over a launched activity, gather its ColorButtons
 * from the view tree, and check the colours the presets show and report. setUp runs before each
 * test and stores the shared Application. The collect helper fixes button order, so the indexes
 * the tests use depend on layout order. The second test also drives an HsvSelectorView on its own
 * to check that the newest colour set on it is the one later reported.
 */
package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.components.ColorButton;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSelectorView;
import com.solvelin.appsupport.dialogs.ColorPopupWindow;

import de.sellerix.common.ui.color.ColorSelectorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The colour popup over a screen of the app: tapping a colour on its picker reports that colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPopupWindowTest {

    /**
     * Reassigned by setUp before every test, so no test sees another's instance.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test's launch call, so whatever it configures applies to the activity
        // launched there.
        SearchActivityTest.device(app);
    }

    @Test
    public void pickerReportsTheColourTappedOnIt() throws Exception {
        Activity activity = SearchActivityTest.launch(app);
        // Final so the anonymous listener can append to it; it keeps every report in order,
        // letting the test demand exactly one.
        final List<Integer> reported = new ArrayList<>();
        ColorPopupWindow popup = new ColorPopupWindow(activity, "Text colour", Color.RED, null,
                new ColorSelectorView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color, boolean transientChange) {
                        reported.add(color);
                    }

                    @Override
                    public void onImgTabCreated() {
                    }
                });
        // Settling after showing lets the popup lay out before its buttons are read; the width
        // check below depends on that.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        SearchActivityTest.settle();

        List<ColorButton> buttons = new ArrayList<>();
        // Buttons arrive depth-first, so index 6 is the seventh button in layout order.
        collect(popup.getListView(), buttons);
        // the preset grid opens first: hues, saturations and luminances of the current colour
        assertEquals(27, buttons.size());
        ColorButton blue = buttons.get(6);
        assertTrue(blue.getWidth() > 0);
        blue.performClick();

        // Comparing the report with the button's tint checks that a click reports exactly the
        // colour the cell shows.
        int shown = blue.getBackgroundTintList().getDefaultColor();
        assertEquals(1, reported.size());
        assertEquals(shown, (int) reported.get(0));
        float[] hsv = new float[3];
        Color.colorToHSV(shown, hsv);
        assertEquals(200, hsv[0], 1);
    }

    @Test
    public void presetsAndTheHsvSquareFollowAColourSetFromOutside() throws Exception {
        Activity activity = SearchActivityTest.launch(app);
        // No listener is passed, since this test only reads the presets and the separate square.
        ColorPopupWindow popup = new ColorPopupWindow(activity, "Text colour", Color.BLUE, null, null);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        SearchActivityTest.settle();

        // the saturation row holds shades of blue, its last cell fully saturated
        List<ColorButton> buttons = new ArrayList<>();
        collect(popup.getListView(), buttons);
        float[] hsv = new float[3];
        // Only the hue is checked, within one degree of 240, the hue of Color.BLUE.
        Color.colorToHSV(buttons.get(17).getBackgroundTintList().getDefaultColor(), hsv);
        assertEquals(240, hsv[0], 1);

        // black after blue: moving the alpha handle then reports black, not blue
        final List<Integer> reported = new ArrayList<>();
        HsvSelectorView square = new HsvSelectorView(activity);
        square.setOnColorChangedListener(new HsvSelectorView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                reported.add(color);
            }
        });
        square.setColor(Color.BLUE);
        square.setColor(Color.BLACK);
        // A synthetic ACTION_UP at (0,0) sent straight to the alpha view's onTouchEvent; the first
        // report must be black, so neither setColor call may report through the listener.
        square.findViewById(R.id.hsvAlphaSelectorView).onTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(Color.BLACK, (int) reported.get(0));
    }

    /**
     * Pre-order walk: a ColorButton's own children are not searched, and views that are neither
     * buttons nor groups are skipped.
     */
    private static void collect(View v, List<ColorButton> out) {
        if (v instanceof ColorButton)
            out.add((ColorButton) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
