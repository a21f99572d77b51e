/*
 * Shows a focusable popup of fixed size that holds a ColorSelectorView. The selector starts with
 * the given color, title and optional alpha bitmap, and passes color changes to the given
 * listener. It is kept in a field so that getListView can return it.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import de.sellerix.common.ui.color.ColorSelectorView;

public class ColorPopupWindow extends PopupWindow {

    View content;

    public ColorPopupWindow(@NonNull Context context, @NonNull String colorTitle, @ColorInt int initialColor, @Nullable Bitmap alpha, @Nullable ColorSelectorView.OnColorChangedListener onColorChangedListener) {
        super(context, null, R.attr.listPopupWindowStyle);

        // Both sides are AH.px(context, 250), so the popup is square.
        setWidth(AH.px(context, 250));
        setHeight(AH.px(context, 250));

        // A focusable PopupWindow takes key input, such as back, while it is open.
        setFocusable(true);

        ColorSelectorView csv = new ColorSelectorView(context, alpha);
        csv.setColor(initialColor);
        csv.setOnColorChangedListener(onColorChangedListener);
        csv.setTitle(colorTitle);
        content = csv;
        setContentView(content);
    }

    /**
     * Returns the ColorSelectorView set in the constructor.
     */
    public View getListView() {
        return content;
    }

}
