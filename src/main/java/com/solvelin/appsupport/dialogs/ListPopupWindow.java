/*
 * A focusable popup styled by listPopupWindowStyle whose only content is a ListView, filled by
 * callers through getListView. It wraps its width and has a fixed height of 230 dp.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

public class ListPopupWindow extends PopupWindow {
    ListView listView;

    public ListPopupWindow(Context context) {
        super(context, null, R.attr.listPopupWindowStyle);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(AH.px(context, 230));
        setFocusable(true);

        listView = new ListView(context);
        setContentView(listView);
    }

    public ListView getListView() {
        return listView;
    }

}
