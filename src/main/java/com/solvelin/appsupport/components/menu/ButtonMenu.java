package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solvelin.appsupport.helper.DH;

/**
 * A menu button; its icons are tinted with the given colour, or with the colour of the given
 * theme attribute when no colour is given.
 */
public class ButtonMenu {

    public static Drawable getMenuItemIcon(Context context, int res, int tint, int tintAttr) {
        return tint != 0 ? DH.getTintedDrawable(context, res, tint) : DH.getAttrTintedDrawable(context, res, tintAttr);
    }
}
