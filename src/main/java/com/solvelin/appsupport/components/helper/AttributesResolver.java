package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

/**
 * Static helpers that read theme and layout attributes; the theme-reading methods throw Error when
 * a required attribute is missing instead of returning a default.
 */
public class AttributesResolver
{
    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground); For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static int getThemeResId( Context context, Resources.Theme theme, int id )
    {
        final TypedArray a = theme.obtainStyledAttributes( new int[]{id} );
        int rid = a.getResourceId( 0, 0 ); // returns 0 if aatr is not set (e.g. missing <item> in style definition
        // A zero id means the attribute is unset or holds an inline value rather than a reference,
        // so it is treated as a configuration error; the TypedArray is not recycled on this path.
        if (rid == 0) {
            throw new Error( "Attribute with id "+ id+" [0x"+ Integer.toHexString(id) + "] not set or is not a resourceId (search in android.R.attr; or R.attr;)" );
        }
        a.recycle();
        return rid;
    }

    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground) ;For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static int getThemeColor( Context context, Resources.Theme theme, int id )
    {
        final TypedArray a = theme.obtainStyledAttributes( new int[]{id} );
        // Falls back to 0 (fully transparent black) when the attribute is unset, so callers cannot
        // tell "unset" from "transparent".
        int color = a.getColor( 0, 0 );
        a.recycle();
        return color;
    }

    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground) ;For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static TypedValue getThemeTypedValue( Context context, Resources.Theme theme, int id )
    {
        TypedValue tv = new TypedValue();
        // The true argument follows references, so tv holds the final value rather than an
        // intermediate attribute reference.
        boolean ok = theme.resolveAttribute( id, tv, true );
        if (!ok) {
            // Dumps the theme's attributes to the log before failing, to help find which style
            // lacks the item.
            theme.dump(1, "TAG", "###");
            throw new Error( "Attribute with id "+ id+" [0x"+ AH.padLeft(Integer.toHexString(id), 8, "0") + "] not set (search in android.R.attr; or R.attr;)" );
        }
        return tv;
    }

    // example for a <selector color>
    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground) ;For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static ColorStateList getThemeColorStateList( Context context, Resources.Theme theme, int id )
    {
        final TypedArray a = theme.obtainStyledAttributes( new int[]{id} );
        // May return null when the attribute is unset.
        ColorStateList color = a.getColorStateList( 0 );
        a.recycle();
        return color;
    }

    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground) ;For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static float getThemeDimension( Context context, Resources.Theme theme, int id )
    {
        final TypedArray a = theme.obtainStyledAttributes( new int[]{id} );
        // getDimension converts units such as dp or sp to pixels using the current display
        // metrics; unset gives 0.
        float ret = a.getDimension( 0, 0 );
        a.recycle();
        return ret;
    }

    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground) ;For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static float getThemeFloat( Context context, Resources.Theme theme, int id )
    {
        final TypedArray a = theme.obtainStyledAttributes( new int[]{id} );
        float ret = a.getFloat( 0, 0 );
        a.recycle();
        return ret;
    }

    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground) ;For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static String getThemeText( Context context, Resources.Theme theme, int id )
    {
        TypedValue tv = new TypedValue();
        boolean ok = theme.resolveAttribute( id, tv, true );
        if (!ok) {
            theme.dump(1, "TAG", "###");
            throw new Error( "Attribute with id " + id + "=" + context.getResources().getResourceName(id) + " [0x" + AH.padLeft(Integer.toHexString(id), 8, "0") + "] not set (search in android.R.attr; or R.attr;)" );
        }
        // Throws NullPointerException if the resolved value is not a string type, because
        // tv.string is then null.
        return tv.string.toString();
    }








// for android.R.attr.text, android.R.attr.src, android.R.attr.drawableStart, etc
    /** @param id - A value from attr (e.g. R.attr.actionBarItemBackground) ;For framework-defined values, prefixing it with "android" (e.g. android.R.attr.state_pressed) */
    public static int getTextResId(Context context, AttributeSet attrs, int id)
    {
        TypedValue typedValue = new TypedValue();
        // The result of this lookup is never read; only the attrs lookup below decides the return
        // value.
        context.getTheme().resolveAttribute( android.R.attr.text, typedValue, true );

        TypedArray a = context.obtainStyledAttributes( attrs, new int[] {id} );
        // Returns -1, not 0, when the attribute is absent, and setActualText relies on that
        // sentinel.
        int resId = a.getResourceId( 0, -1 );
        a.recycle();
        return resId;
    }

    //---------------------------------------------------

    /** Sets the text from the android:text resource id when one is given, otherwise re-sets the current text. */
    public static void setActualText(Context context, AttributeSet attrs, TextView textView)
    {
        // The current text is captured first so it can be set again when no resource id is
        // present.
        String text = textView.getText().toString();
        int textId = getTextResId(context, attrs, android.R.attr.text);
        if(textId != -1)
            textView.setText(textId);
        else
            textView.setText(text);
    }

    //---------------------------------------------------

    /**
     * Recursivly req from clrIdx to later ones
     * @param styleId (Project.Theme.Sample)
     * @param clrIds (x.y.z.color)
     * @param clrIdx Index in clrIds (start from x)
     */
    public static int getThemeResIdFromIndex( Context context, int styleId, int[] clrIds, int clrIdx )
    {
        // Every id except the last must name a style reference; each one is resolved to a style
        // id, and that style's theme is used for the next step. For example, with three ids
        // starting at index 0, ids 0 and 1 select nested styles and id 2 is read as the final
        // value.
        if(clrIdx < clrIds.length-1)
        {
            // res, nu color
            int dstId = getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
            // Recursion depth equals clrIds.length - clrIdx, and an index past the end throws
            // ArrayIndexOutOfBoundsException.
            return getThemeResIdFromIndex(context, dstId, clrIds, clrIdx+1);
        }
        return getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
    }

    /**
     * Recursivly req from clrIdx to later ones
     * @param styleId (Project.Theme.Sample)
     * @param clrIds (x.y.z.color)
     * @param clrIdx Index in clrIds (start from x)
     */
    public static int getThemeColorFromIndex( Context context, int styleId, int[] clrIds, int clrIdx )
    {
        if(clrIdx < clrIds.length-1)
        {
            // res, nu color
            int resId = getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
            return getThemeColorFromIndex(context, resId, clrIds, clrIdx+1);
        }
        return getThemeColor(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
    }

    /**
     * Recursivly req from clrIdx to later ones
     * @param styleId (Project.Theme.Sample)
     * @param clrIds (x.y.z.color)
     * @param clrIdx Index in clrIds (start from x)
     */
    public static ColorStateList getThemeColorStateListFromIndex( Context context, int styleId, int[] clrIds, int clrIdx )
    {
        if(clrIdx < clrIds.length-1)
        {
            // res, nu color
            int resId = getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
            return getThemeColorStateListFromIndex(context, resId, clrIds, clrIdx+1);
        }
        return getThemeColorStateList(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
    }

    /**
     * Recursivly req from clrIdx to later ones
     * @param styleId (Project.Theme.Sample)
     * @param clrIds (x.y.z.color)
     * @param clrIdx Index in clrIds (start from x)
     */
    public static float getThemeDimensionFromIndex( Context context, int styleId, int[] clrIds, int clrIdx )
    {
        if(clrIdx < clrIds.length-1)
        {
            // res, nu color
            int resId = getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
            return getThemeDimensionFromIndex(context, resId, clrIds, clrIdx+1);
        }
        return getThemeDimension(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
    }

    /**
     * Recursivly req from clrIdx to later ones
     * @param styleId (Project.Theme.Sample)
     * @param clrIds (x.y.z.color)
     * @param clrIdx Index in clrIds (start from x)
     */
    public static float getThemeFloatFromIndex( Context context, int styleId, int[] clrIds, int clrIdx )
    {
        if(clrIdx < clrIds.length-1)
        {
            // res, nu color
            int resId = getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
            return getThemeFloatFromIndex(context, resId, clrIds, clrIdx+1);
        }
        return getThemeFloat(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
    }
    /**
     * Recursivly req from clrIdx to later ones
     * @param styleId (Project.Theme.Sample)
     * @param clrIds (x.y.z.color)
     * @param clrIdx Index in clrIds (start from x)
     */
    public static String getThemeTextFromIndex( Context context, int styleId, int[] clrIds, int clrIdx )
    {
        if(clrIdx < clrIds.length-1)
        {
            // res, nu color
            int resId = getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
            return getThemeTextFromIndex(context, resId, clrIds, clrIdx+1);
        }
        return getThemeText(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
    }

    /**
     * Recursivly req from clrIdx to later ones
     * @param styleId (Project.Theme.Sample)
     * @param clrIds (x.y.z.color)
     * @param clrIdx Index in clrIds (start from x)
     */
    public static TypedValue getThemeTypedValueFromIndex(Context context, int styleId, int[] clrIds, int clrIdx)
    {
        if(clrIdx < clrIds.length-1)
        {
            // res, nu color
            int resId = getThemeResId(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
            return getThemeTypedValueFromIndex(context, resId, clrIds, clrIdx+1);
        }
        return getThemeTypedValue(context, AH.getTheme(context, styleId), clrIds[clrIdx]);
    }




    public static String getString(Context context, Resources.Theme theme, int id )
    {
        final TypedArray a = theme.obtainStyledAttributes( new int[]{id} );
        // The TypedArray is never recycled on this path.
        return getString( context, a, 0 );
    }

    public static String getString(Context context, TypedArray a, int index)
    {
        TypedValue typedValue = getTypedValue(context, a, index);
        // Null covers a missing index, a read failure, an unresolved reference and a non-string
        // value.
        if(typedValue == null || typedValue.string == null)
            return null;
        return typedValue.string.toString();
    }





    public static Integer getInt( Context context, Resources.Theme theme, int id )
    {
        final TypedArray a = theme.obtainStyledAttributes( new int[]{id} );
        return getInt( context, a, 0 );
    }

    public static Integer getInt(Context context, TypedArray a, int index)
    {
        TypedValue typedValue = getTypedValue(context, a, index);
        if(typedValue == null)
            return null;
        // data is raw: its meaning (int, color, or packed dimension) depends on typedValue.type,
        // which is not checked here.
        return typedValue.data;
    }

    public static TypedValue getTypedValue(Context context, TypedArray a, int index)
    {
        // An empty array would make getValue throw, so it returns null early.
        if (a.length() == 0)
            return null;

        // some vendor devices throw from android.content.res.StringBlock.nativeGetString() while reading the value
        TypedValue value = new TypedValue();
        try
        {
            a.getValue(index, value);
            // Resolves against the context theme, not the theme the array came from.
            return resolve(context.getTheme(), value);
        }
        catch (Throwable e){
            D.w( "a.length()=" + a.length() );
            D.w( "index=" + index );
            D.w( "this is vendor device error in android.content.res.StringBlock.nativeGetString(): e.getMessage()=" + e.getMessage() );
            return null;
        }
    }

    public static TypedValue resolve(Resources.Theme theme, TypedValue value) {
        // Resolve the "value" reference
        while (value.type == TypedValue.TYPE_REFERENCE) {
            if(!theme.resolveAttribute(value.resourceId, value, true))
                return null;
        }
        return value;
    }




    /**
     * @param attr is like android.R.attr.state_checked or android.R.attr.windowBackground
     */
    public static int resolveAttrColor(Context context, int attr)
    {
        if (context == null)
            throw new IllegalArgumentException("invalid context=" + context);
        int resColor = 0;
        // An attr of 0 returns 0 without touching the theme.
        if (attr != 0) {
            final TypedArray a = context.obtainStyledAttributes( new int[]{attr} );
            resColor = a.getColor( 0, 0 );
            a.recycle();
        }
        return resColor;
    }




    /** Follows attribute references in the current theme until a drawable resource id is reached; returns 0 if an attribute is not set. */
    public static int resolveAttrResourceId(Context context, int attrResId) {
        do {
            // getResourceTypeName throws Resources.NotFoundException for an unknown id.
            String resTypeName = context.getResources().getResourceTypeName(attrResId);
            if ("drawable".equals(resTypeName)) {
                // entity already of type drawable
                return attrResId;
            } else if (!"attr".equals(resTypeName)) {
                throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
            }
            // An inline value such as a color yields 0 here, which ends the loop and returns 0;
            // each obtained TypedArray is left unrecycled.
            attrResId = context.getTheme().obtainStyledAttributes(new int[]{attrResId}).getResourceId(0, 0);
        } while (attrResId != 0);
        return 0;
    }
}
