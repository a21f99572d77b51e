/*
 * A single-choice palette: each added color becomes an equally weighted ColorButton in this
 * layout, and ColorData pairs that color with its button. A click checks that button, unchecks the
 * rest and passes the color and the caller's tag to the listener. selectColor does the same
 * checking from code without notifying anyone.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;


import com.zalvotec.debug.DIM;

import java.util.ArrayList;

public class ColorsListView extends LinearLayout {
    public interface OnColorChangedListener {
        void onColorChanged(int selectedColor, Object colorTag);
    }

    /**
     * Kept in the same order as the child views; clear() empties both together.
     */
    ArrayList<ColorData> colorDataArrayList = new ArrayList<>();

    class ColorData {
        public ColorData(int color) {
            super();
            this.color = color;
        }

        int color;
        ColorButton button;
    }

    private OnColorChangedListener listener;

    public ColorsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorsListView(Context context) {
        super(context);
    }

    public void clear() {
        colorDataArrayList.clear();
        removeAllViews();
    }

    /**
     * Duplicate colors are allowed, each getting its own button; colorTag is captured by the click
     * handler and returned untouched.
     */
    public void addColor(int color, Object colorTag) {
        ColorData colorData = new ColorData(color);
        colorDataArrayList.add(colorData);
        colorData.button = new ColorButton(getContext());
        colorData.button.setColor(colorData.color);

        colorData.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before uncheckAll, which skips this button, so the clicked button ends
                // up as the only checked one.
                colorData.button.setChecked(true);
                uncheckAll(colorData.button);
                if (listener != null) {
                    listener.onColorChanged(colorData.color, colorTag);
                }
            }
        });

        // Zero width with weight 1 shares the space equally among all buttons; the 54 is passed
        // through DIM.px.
        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(0, DIM.px(54));
        prms.weight = 1;
        addView(colorData.button, prms);
    }

    private void uncheckAll(ColorButton colorButton) {
        // Passing null matches no button, so every button is unchecked.
        for (ColorData c : colorDataArrayList) {
            if (c.button != colorButton)
                c.button.setChecked(false);
        }
    }

    public boolean selectColor(int color) {
        // Clears every check first, so when no color matches, nothing stays selected and false is
        // returned.
        uncheckAll(null);

        boolean ret = false;

        for (ColorData c : colorDataArrayList) {
            if (c.color == color) {
                // When a color appears more than once, only the first match is checked; the
                // listener is not called.
                if (ret) {
                    c.button.setChecked(false);
                } else {
                    c.button.setChecked(true);
                    ret = true;
                }
            }
        }

        return ret;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
