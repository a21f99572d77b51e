/*
 * Adds theme-driven font, compound-drawable tinting and tooltip setup to a TextView, plus a
 * textAllCaps fallback for old platform levels. Construction runs `_init`, which reads the
 * `TextViewExt` styleable for the font and tint and then tints the drawables already set from XML.
 * Later drawable setters run their drawables through the same tint colour from `_getTintColor`.
 * `setText` passes through `_setTextCompat`, which upper-cases text only when `mAllCaps` was read
 * on a platform older than ICS.
 */
package com.solvelin.appsupport.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.components.helper.Typefaces;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;
import com.zalvotec.debug.D;

import java.util.Locale;

public class TextViewExt extends TextView {
    /**
     * True on platform levels without native textAllCaps support, which is when `_setTextCompat`
     * upper-cases text itself.
     */
    protected final static boolean BEFORE_ICS = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    // textAllCaps read manually before ICS, applied in _setTextCompat
    protected boolean mAllCaps;
    /**
     * Tint read from the `tint` attribute or set with `setTint`. A value of 0 equals
     * `Color.TRANSPARENT` and means no explicit tint, so the theme's `drawableTint` is used
     * instead.
     */
    protected int attrTintColor = 0;

    protected final static boolean AT_LEAST_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    public TextViewExt(Context context) {
        this(context, null);
    }

    public TextViewExt(Context context, AttributeSet attrs) {
        // An explicit `style` from the XML attributes becomes the default style; otherwise the
        // theme attribute `textViewExtStyle` is used.
        this(context, attrs, (attrs != null && attrs.getStyleAttribute() > 0) ? attrs.getStyleAttribute() : R.attr.textViewExtStyle);
        AttributesResolver.setActualText(context, attrs, this);
    }


    public TextViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init(context, attrs, defStyle);
        AttributesResolver.setActualText(context, attrs, this);
    }


    /**
     * Does nothing in the layout editor preview. Any Throwable raised while reading attributes or
     * tinting is printed instead of thrown, and the TypedArray is always recycled.
     */
    protected void _init(Context context, AttributeSet attrs, int defStyle) {
        if (isInEditMode())
            return;

        TypedArray v = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextViewExt, defStyle, R.style.Widget_TextViewExt);
        try {
            try {
                if (v.hasValue(R.styleable.TextViewExt_fontName)) {
                    String fontName = v.getString(R.styleable.TextViewExt_fontName);
                    // Font names ending in `.xml` or pointing into `res/raw` are skipped, so only
                    // other font names reach `setTypeface(String)`.
                    if (fontName != null && !fontName.endsWith(".xml") && !fontName.contains("res/raw"))
                        setTypeface(AttributesResolver.getString(context, v, R.styleable.TextViewExt_fontName));
                }


            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // The tint is stored before `_applyTinting` runs, because that method uses it to
            // choose both the colour and which drawables get tinted.
            if (v.hasValue(R.styleable.TextViewExt_tint)) {
                attrTintColor = v.getColor(R.styleable.TextViewExt_tint, Color.TRANSPARENT);
            }
            _applyTinting(context, attrs, defStyle);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            v.recycle();
        }

        WH.setToolTipListener(this, attrs);

        // The manual all-caps flag is read only from Gingerbread up to, but not including, ICS; on
        // other levels `mAllCaps` stays false.
        if (BEFORE_ICS && AT_LEAST_GINGERBREAD)
            mAllCaps = _isAllCaps(context, attrs, defStyle);
    }

    // textAllCaps attribute exists only since ICS
    @TargetApi(14)
    protected boolean _isAllCaps(Context context, AttributeSet attrs, int defStyle) {
        // A one-element attribute array is requested, so index 0 of the result is `textAllCaps`.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textAllCaps}, defStyle, 0);
        boolean allCaps = a.getBoolean(0, false);
        a.recycle();
        return allCaps;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        _setTextCompat(text, type);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(_getDrawable(left), _getDrawable(top), _getDrawable(right),
                _getDrawable(bottom));
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(_getDrawable(start), _getDrawable(top), _getDrawable(end),
                _getDrawable(bottom));
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(_getDrawable(left), _getDrawable(top), _getDrawable(right),
                _getDrawable(bottom));
    }

    protected Drawable _getDrawable(int id) {
        return DH.getTintedDrawable(getContext(), id, _getTintColor());
    }

    protected Drawable _getDrawable(Drawable drawable) {
        return DH.tintDrawable(drawable, _getTintColor());
    }

    /**
     * Prefers the explicit tint; otherwise it resolves the theme's `drawableTint` colour.
     */
    protected int _getTintColor() {
        if (attrTintColor != Color.TRANSPARENT) {
            return attrTintColor;
        }
        return AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
    }

    /**
     * A null name is ignored. If the font fails to load, the error is logged and the current
     * typeface is kept.
     */
    public void setTypeface(String typefaceName) {
        if (typefaceName != null)
            try {
                super.setTypeface(Typefaces.get(getContext(), typefaceName));
            } catch (Exception e) {
                D.e("error setting typeface: " + typefaceName + " for tv.getText()=" + getText());
            }
    }


    protected void _setTextCompat(CharSequence text) {
        // Text passes through unchanged unless all three hold: the platform is older than ICS,
        // `mAllCaps` is set, and the text is non-null. Upper-casing goes through `toString`, so
        // any spans are dropped.
        if (!BEFORE_ICS || !mAllCaps || text == null) {
            super.setText(text);
        } else {
            if (AT_LEAST_GINGERBREAD) {
                super.setText(_uppercaseGingerbread(text));
            } else {
                super.setText(text.toString().toUpperCase(Locale.ENGLISH));
            }
        }
    }

    protected void _setTextCompat(CharSequence text, TextView.BufferType type) {
        if (!BEFORE_ICS || !mAllCaps || text == null) {
            super.setText(text, type);
        } else {
            if (AT_LEAST_GINGERBREAD) {
                super.setText(_uppercaseGingerbread(text), type);
            } else {
                super.setText(text.toString().toUpperCase(Locale.ENGLISH), type);
            }
        }
    }

    /**
     * Upper-cases with `Locale.ROOT`, so locale rules such as Turkish dotted/dotless i are not
     * applied. If that field is missing at runtime, it falls back to `Locale.ENGLISH`.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected String _uppercaseGingerbread(CharSequence text) {

        try {
            return text.toString().toUpperCase(Locale.ROOT);
        } catch (NoSuchFieldError e) {
            return text.toString().toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Goes through the drawables in left, top, right, bottom order, which matches the order of
     * `drawableAttrs`, so `drawableAttrs[i]` names the attribute for `d[i]`.
     */
    public void _applyTinting(Context context, AttributeSet attrs, int defStyle) {
        int drawableAttrs[] = {
                android.R.attr.drawableLeft,
                android.R.attr.drawableTop,
                android.R.attr.drawableRight,
                android.R.attr.drawableBottom,
        };
        int color = attrTintColor;
        if (color == Color.TRANSPARENT) {
            color = AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
        }

        Drawable[] d = getCompoundDrawables();
        for (int i = 0; i < d.length; i++) {
            if (d[i] != null) {
                boolean tintable = false;
                // With an explicit tint, every non-null drawable is tinted. Without one, each
                // drawable is tinted only if `DH.isDrawableTintable` approves it for its attribute
                // under the `Widget_ButtonExt` style.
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
     * Stores the colour, then passes the current drawables back through the `Drawable` overload so
     * they are tinted with it.
     */
    public void setTint(int color) {
        attrTintColor = color;
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
    }
}
