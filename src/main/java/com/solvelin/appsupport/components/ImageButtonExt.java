/*
 * An AppCompat image button that tints its drawable while it is being constructed. It reads an
 * optional tint colour from styled attributes, with buttonExtStyle as the default style attribute
 * and Widget_ImageButtonExt as the default style. If that colour is set, or if
 * DH.isDrawableTintable returns true, the drawable is replaced by DH.tintDrawable. The tint is the
 * attribute colour or, failing that, the theme's drawableTint colour. The attribute set is also
 * passed to WH.setToolTipListener.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

public class ImageButtonExt extends AppCompatImageButton
{

    /**
     * A value of 0 means no tint was given, so a tint attribute that resolves to 0 acts as if it
     * were absent.
     */
    int attrTintColor = 0;

    // CONSTRUCTOR
    public ImageButtonExt(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        _readExtAttributes(context, attrs, defStyleAttr);
    }

    public ImageButtonExt(Context context)
    {
        this(context, null);
    }

    public ImageButtonExt(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, R.attr.buttonExtStyle);
    }

    private void _readExtAttributes(Context context, AttributeSet attributeSet, int defStyle)
    {
        // In layout previews the method returns at once, so previews show the drawable untinted
        // and register no tooltip listener.
        if (isInEditMode())
            return;

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ImageButtonExt, defStyle, R.style.Widget_ImageButtonExt);

        try
        {
            if (a.hasValue(R.styleable.ImageButtonExt_tint))
                attrTintColor = a.getColor(R.styleable.ImageButtonExt_tint, 0);

            _applyTinting(context, attributeSet, defStyle);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The typed array is recycled in finally, so it is released even when tinting throws.
            a.recycle();
        }

        WH.setToolTipListener(this, attributeSet);
    }

    public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (getDrawable() != null)
        {
            boolean applyTint;

            applyTint = attrTintColor != 0;

            if ( !applyTint)
                applyTint = DH.isDrawableTintable(context, attrs, defStyleAttr, R.style.Widget_ImageButtonExt, android.R.attr.src);

            if (applyTint)
            {
                int tintColor = attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
                setImageDrawable(DH.tintDrawable(getDrawable(), tintColor));
            }
        }
    }
}
