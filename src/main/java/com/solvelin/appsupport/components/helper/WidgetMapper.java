/*
 * Installs on the given inflater, through AH.mapViewsGlobally, a factory that swaps plain widget
 * names for the project's extended widget classes. The factory receives the name with the Context
 * and AttributeSet of the view being inflated, builds the matching Ext view from them, and returns
 * null for any name it does not list.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.solvelin.appsupport.components.ButtonExt;
import com.solvelin.appsupport.components.ImageButtonExt;
import com.solvelin.appsupport.components.ImageViewExt;
import com.solvelin.appsupport.components.TextViewExt;
import com.solvelin.appsupport.components.ToggleButtonExt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function3;

public class WidgetMapper
{
    public static void mapViewsGlobally(LayoutInflater inflater)
    {
        AH.mapViewsGlobally(inflater, new Function3<View, String, Context, AttributeSet>()
        {
            @Override
            public View run(String prefix, Context context, AttributeSet attrs)
            {
                // Names match exactly and case-sensitively: "TextView" gives a TextViewExt, while
                // "textview" or "EditText" fall through to null.
                if (prefix.equals("TextView"))
                    return new TextViewExt(context, attrs);
                else if (prefix.equals("Button"))
                    return new ButtonExt(context, attrs);
                else if (prefix.equals("ImageButton"))
                    return new ImageButtonExt(context, attrs);
                else if (prefix.equals("ToggleButtonExt"))
                    return new ToggleButtonExt(context, attrs);
                else if (prefix.equals("ImageView"))
                    return new ImageViewExt(context, attrs);

                return null;
            }
        });
    }
}
