/*
 * An AppCompat image view that tints its drawable while it is being constructed, and again each
 * time setImageResource is called. At construction it reads an optional tint colour with no
 * default style. If that colour is set, or if DH.isDrawableTintable says the source is tintable,
 * the drawable is replaced by DH.tintDrawable, using the attribute colour or the theme's
 * drawableTint. setImageResource loads through DH.getTintedDrawable with _getTintColor. A view
 * whose id is action_mode_close_button gets the drawableTintMenuAction colour after the first
 * tinting, so only later resource loads use that colour.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

public class ImageViewExt extends AppCompatImageView
{

    /**
     * A value of 0 means no tint was given; _getTintColor then falls back to the theme's
     * drawableTint colour.
     */
    int attrTintColor = 0;

    // CONSTRUCTOR
    public ImageViewExt(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        _readExtAttributes(context, attrs, defStyleAttr);
    }

    public ImageViewExt(Context context)
    {
        this(context, null);
    }

    public ImageViewExt(Context context, AttributeSet attrs)
    {
        // A defStyleAttr of 0 means the theme supplies no default style, unlike ImageButtonExt.
        this(context, attrs, 0);
    }

    @Override
    public void setImageResource(int resId)
    {
        // Each resource image set through this method is tinted, but images set directly through
        // setImageDrawable are not.
        super.setImageDrawable(_getDrawable(resId));
    }

    private void _readExtAttributes(Context context, AttributeSet attributeSet, int defStyle)
    {
        if (isInEditMode())
            return;

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ImageViewExt, defStyle, 0);

        try
        {
            if (a.hasValue(R.styleable.ImageViewExt_tint))
                attrTintColor = a.getColor(R.styleable.ImageViewExt_tint, 0);

            _applyTinting(context, attributeSet, defStyle);
        }
        catch (Throwable e)
        {
            // A failure while reading or tinting is printed and swallowed, so the view is still
            // built.
            e.printStackTrace();
        }
        finally
        {
            a.recycle();
        }

        // This runs after _applyTinting, so the drawable from the XML source keeps the earlier
        // tint, and the menu-action colour applies only to images set later through
        // setImageResource.
        if (AH.getAttributeSetResourceId(context, attributeSet, android.R.attr.id, 0) == R.id.action_mode_close_button)
            attrTintColor = AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTintMenuAction);

        WH.setToolTipListener(this, attributeSet);
    }

    public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (getDrawable() != null)
        {
            boolean applyTint;

            applyTint = attrTintColor != 0;

            if ( !applyTint)
                applyTint = DH.isDrawableTintable(context, attrs, defStyleAttr, 0, android.R.attr.src);

            if (applyTint)
            {
                // Example: with no tint attribute but a source that can be tinted, attrTintColor
                // is 0, so the theme's drawableTint colour is used.
                int tintColor = attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
                setImageDrawable(DH.tintDrawable(getDrawable(), tintColor));
            }
        }
    }

    protected Drawable _getDrawable(int resId)
    {
        return DH.getTintedDrawable(getContext(), resId, _getTintColor());
    }

    protected int _getTintColor()
    {
        int tintColor = attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
        return tintColor;
    }
}
