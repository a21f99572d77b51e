/*
 * Adds tinting of compound drawables and tooltip setup to a ToggleButton, driven by the
 * `ButtonExt` styleable and the `Widget_ButtonExt` default style. Each constructor runs `_init`,
 * which reads the optional `tint` attribute and then tints the drawables set from XML.
 * Constructors that take an AttributeSet also call `AttributesResolver.setActualText` afterwards.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

public class ToggleButtonExt extends ToggleButton {
    /**
     * A value of 0 equals `Color.TRANSPARENT` and means no explicit tint, so `_getTintColor` uses
     * the theme's `drawableTint`.
     */
    protected int attrTintColor = 0;

    public ToggleButtonExt(Context context) {
        super(context);
        _init(context, null, 0);
    }

    public ToggleButtonExt(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        _init(context, paramAttributeSet, 0);
        AttributesResolver.setActualText(context, paramAttributeSet, this);
    }

    public ToggleButtonExt(Context context, AttributeSet paramAttributeSet, int paramInt) {
        super(context, paramAttributeSet, paramInt);
        _init(context, paramAttributeSet, paramInt);
        AttributesResolver.setActualText(context, paramAttributeSet, this);
    }

    /**
     * Only `paramInt1` is passed on to `_init` as the default style attribute; `paramInt2` reaches
     * only the superclass.
     */
    public ToggleButtonExt(Context context, AttributeSet paramAttributeSet, int paramInt1, int paramInt2) {
        super(context, paramAttributeSet, paramInt1, paramInt2);
        _init(context, paramAttributeSet, paramInt1);
        AttributesResolver.setActualText(context, paramAttributeSet, this);
    }


    /**
     * Unlike `TextViewExt`, this runs in the layout editor preview as well. Any Throwable raised
     * while reading or tinting is printed, and the TypedArray is recycled in `finally`.
     */
    protected void _init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray v = context.obtainStyledAttributes(attrs, R.styleable.ButtonExt, defStyle, R.style.Widget_ButtonExt);

        try {


            if (v.hasValue(R.styleable.ButtonExt_tint)) {
                attrTintColor = v.getColor(R.styleable.ButtonExt_tint, Color.TRANSPARENT);
            }
            _applyTinting(context, attrs, defStyle);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            v.recycle();
        }

        WH.setToolTipListener(this, attrs);
    }


    /**
     * An explicit tint applies to every non-null drawable. Without one, each drawable is checked
     * with `DH.isDrawableTintable` against its entry in `drawableAttrs`, which is in left, top,
     * right, bottom order to match `getCompoundDrawables`.
     */
    public void _applyTinting(Context context, AttributeSet attrs, int defStyle) {
        int color = _getTintColor();

        int drawableAttrs[] = {
                android.R.attr.drawableLeft,
                android.R.attr.drawableTop,
                android.R.attr.drawableRight,
                android.R.attr.drawableBottom,
        };
        Drawable[] d = getCompoundDrawables();
        for (int i = 0; i < d.length; i++) {
            if (d[i] != null) {
                boolean tintable = false;
                if (attrTintColor != Color.TRANSPARENT) {
                    tintable = true;
                } else {
                    if (DH.isDrawableTintable(context, attrs, defStyle, R.style.Widget_ButtonExt, drawableAttrs[i])) {
                        tintable = true;
                    }
                }
                if (tintable) {
                    d[i] = DH.tintDrawable(d[i], color);
                }
            }
        }
    }

    /**
     * Returns the explicit tint if one is set, otherwise the colour resolved from the theme's
     * `drawableTint`.
     */
    protected int _getTintColor() {
        if (attrTintColor != Color.TRANSPARENT) {
            return attrTintColor;
        }
        return AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
    }
}
