/*
 * A row that builds its own children only when needed: an ImageView, placed first, once an icon is
 * set, and a TextViewExt, appended, once text is set. Every setter, and setEnabled, calls update.
 * update syncs the children's visibility, greys them while the item is disabled and restores the
 * saved colours and filter when it is enabled again, sets the icon's description, and applies
 * layout params for the Linear or Hover style. Selection is mirrored into the pressed state. init
 * takes the horizontal padding from the list item style and the background from the theme.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * A widget that renders text and an optional drawable (icon).
 */
public class ListItem extends LinearLayout
{
    /**
     * Kept for the dp-to-pixel conversions in update.
     */
    Context context;
    private TextView mTextView;
    private ImageView mIconView;
    /**
     * iconEnabledFilter holds the filter the icon had before greying, and greyedIcon is the icon
     * object that currently has the grey filter; null means none.
     */
    ColorFilter iconEnabledFilter;
    private Drawable greyedIcon;
    /**
     * textEnabledColors holds the text colours saved before greying, and textGreyed records that
     * they are held, so they are saved only once.
     */
    private ColorStateList textEnabledColors;
    private boolean textGreyed;

    CharSequence text;
    Drawable icon;

    /**
     * These come from the item style. They are applied to this layout in init and as the text
     * view's left padding when an icon is shown in the Linear style.
     */
    int paddingLeft;
    int paddingRight;

    public enum Style
    {
        Linear,
        Hover
    }

    protected Style style = Style.Linear;

    public ListItem(Context context)
    {
        super(context, null);
        init(context, null, null);
    }

    public ListItem(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init(context, attributeSet, null);
    }

    public ListItem(Context context, String string)
    {
        super(context, null);
        init(context, null, string);
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        // Selection is mirrored into the pressed state, and draw sets it again while selected, so
        // a pressed state cleared elsewhere returns on the next draw.
        setPressed(selected);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (isSelected())
            setPressed(true);
        super.draw(canvas);
    }

    private void init(Context context, AttributeSet attributeSet, String string)
    {
        this.context = context;
        text = string;

        int styleAttr = R.attr.listItemStyle;
        // A style attribute given in XML replaces listItemStyle; a value of 0 means none was
        // given.
        if (attributeSet != null && attributeSet.getStyleAttribute() > 0)
            styleAttr = attributeSet.getStyleAttribute();

        int ref = AH.getResIdFromThemeAttr(context, styleAttr);
        paddingLeft = AH.getPxFromStyleAttr(context, ref, android.R.attr.paddingLeft);
        paddingRight = AH.getPxFromStyleAttr(context, ref, android.R.attr.paddingRight);

        final int resId = AH.getResIdFromThemeAttr(context, R.attr.activatedBackgroundIndicator);
        setBackgroundResource(resId);

        // only horizontal padding
        setGravity(Gravity.CENTER);
        // Only the left and right padding are replaced; the top and bottom keep their current
        // values.
        setPadding(paddingLeft, this.getPaddingTop(), paddingRight, this.getPaddingBottom());

        // For the String constructor, text is already set here, so this call creates the text view
        // at once.
        update();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        update();
    }

    public CharSequence getText()
    {
        return text;
    }

    /**
     * Sets the text displayed in the menu item.
     */
    public void setText(CharSequence string)
    {
        text = string;
        update();
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public void setIcon(Drawable drawable)
    {
        icon = drawable;
        update();
    }

    public TextView getTextView()
    {
        return mTextView;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setStyle(Style s)
    {
        style = s;
        update();
    }

    public void update()
    {
        // ICON
        if (icon != null)
        {
            if (mIconView == null)
            {
                mIconView = new ImageView(getContext());

                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                iconParams.gravity = Gravity.CENTER;
                mIconView.setLayoutParams(iconParams);

                // Index 0 places the icon before the text view, even if the text view was added
                // earlier.
                addView(mIconView, 0);
            }

            if (isEnabled())
            {
                // The icon is restored only if it is the one that was greyed. Example: icon A is
                // greyed while disabled, so greyedIcon is A. Enabling the item puts back A's saved
                // filter and clears greyedIcon.
                if (greyedIcon == icon)
                {
                    icon.setColorFilter(iconEnabledFilter);
                    greyedIcon = null;
                }
            }
            else if (greyedIcon != icon)
            {
                // Saves the filter before greying the icon so it can be restored when re-enabled.
                // It is saved once per greyed icon, so a second update while disabled keeps it.
                iconEnabledFilter = icon.getColorFilter();
                icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                greyedIcon = icon;
            }

            mIconView.setImageDrawable(icon);
            mIconView.setVisibility(View.VISIBLE);
        }
        else if (mIconView != null)
        {
            mIconView.setVisibility(View.GONE);
            // A removed icon is hidden and cleared, but the view stays in the layout for later
            // use.
            mIconView.setImageDrawable(null);
        }

        // TEXT VIEW
        if (text != null)
        {
            if (mTextView == null)
            {
                // The text view is built with listItemStyle as its default style attribute, and
                // long text is cut off with an ellipsis at the end.
                TextViewExt txtView = new TextViewExt(getContext(), null, R.attr.listItemStyle);
                txtView.setEllipsize(TextUtils.TruncateAt.END);
                mTextView = txtView;
                addView(mTextView);
            }

            if ( !isEnabled())
            {
                // The enabled colours are saved only on the first greying, so repeated updates
                // while disabled do not save the grey colour over them.
                if ( !textGreyed)
                {
                    textEnabledColors = mTextView.getTextColors();
                    textGreyed = true;
                }
                mTextView.setTextColor(Color.LTGRAY);
            }
            else if (textGreyed)
            {
                mTextView.setTextColor(textEnabledColors);
                textGreyed = false;
            }

            mTextView.setText(text.toString());
            mTextView.setVisibility(View.VISIBLE);
        }
        else if (mTextView != null)
        {
            mTextView.setVisibility(View.GONE);
            mTextView.setText(null);
        }

        // DESCRIPTION
        if (mIconView != null)
            mIconView.setContentDescription(text);

        setGravity(Gravity.CENTER);
        // Hover fills the parent's width, with 1dp of vertical padding and a vertical stack that
        // puts the icon above the text. Linear wraps its width and fills the parent's height. New
        // params are set on every update.
        if (style == Style.Hover)
        {
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            setLayoutParams(vp);

            int dp = AH.px(context, 1);
            setPadding(0, dp, 0, dp);

            setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            setLayoutParams(vp);
        }

        if (mTextView != null)
        {
            // In the Hover style the text gets a translucent grey background. In the Linear style
            // with an icon, the item's left padding is set on the text to space it from the icon.
            if (style == Style.Hover)
                mTextView.setBackgroundColor(0x88888888);
            else if (icon != null)
            {
                mTextView.setPadding(paddingLeft, mTextView.getPaddingTop(), mTextView.getPaddingRight(),
                        mTextView.getPaddingBottom());
            }

            if (style == Style.Hover)
            {
                LinearLayout.LayoutParams tvp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);

                int dp = AH.px(context, 2);
                // In the Hover style this 2dp left padding replaces all the text view's padding,
                // including any set above.
                mTextView.setPadding(dp, 0, 0, 0);

                mTextView.setLayoutParams(tvp);
            }
            else
            {
                LinearLayout.LayoutParams tvp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                mTextView.setLayoutParams(tvp);
            }
        }
    }

}
