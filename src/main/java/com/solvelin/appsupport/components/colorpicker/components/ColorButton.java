/*
 * An image button that keeps its own checked flag, shows a selection-mark drawable only while
 * checked, and is filled with a caller-given color through setColor.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;

import android.support.v7.widget.AppCompatImageButton;

import com.solvelin.appsupport.R;

public class ColorButton extends AppCompatImageButton implements Checkable {
    private boolean checked = false;

    public ColorButton(Context context) {
        super(context);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateChecked();
    }

    private void updateChecked() {
        // Resource 0 clears the image, so an unchecked button shows only its colored background.
        setImageResource(checked ? R.drawable.anybkgr_selected_24 : 0);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setColor(int color) {
        // On Lollipop and later the existing background drawable is tinted, so its shape is kept;
        // older versions replace the background with a plain color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled},
            };

            // Both states get the same color, so checking a button does not change its tint; only
            // the image shows the selection.
            int[] colors = new int[]{
                    color,
                    color,
            };
            setBackgroundTintList(new ColorStateList(states, colors));
        }else{
            setBackgroundColor(color);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }
}
