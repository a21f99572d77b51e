/*
 * A tab-style button that takes its background and side padding from the theme's action bar tab
 * style and shows an optional icon followed by an optional upper-cased label. The setters for the
 * text, the icon and the enabled state each call update. update creates the icon and text child
 * views when they are first needed, hides them when their content is null, and turns them light
 * grey while the button is disabled. The side padding comes from the style or, when given, from
 * customPadding, and updatePadding applies it again.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import java.util.Locale;

public class TabButton extends LinearLayout {

	/**
	 * Below API 14 the library's own R.attr tab attributes are used instead of the platform ones.
	 */
	boolean compat = Build.VERSION.SDK_INT < 14;

	Context context;
	int paddingLeft, paddingRight;
	/**
	 * Stays null until update first shows text, so setSingleLine does nothing before then.
	 */
	@Nullable
	TextView textView = null;

	Drawable icon;
	/**
	 * The colour filter greyedIcon had before it was greyed, restored when the button is enabled
	 * again.
	 */
	ColorFilter iconEnabledFilter;
	/**
	 * The icon that currently carries the grey filter, or null.
	 */
	Drawable greyedIcon;
	ColorStateList textEnabledColors;
	CharSequence text;
	int textColor = Color.GREEN;
	/**
	 * Holds {left, right} in pixels. When set, it overrides the padding taken from the style and
	 * must have at least two entries.
	 */
	int[] customPadding;

	public TabButton(Context context) {
		super(context, null);
		init(context, null, null);
	}
	public TabButton(Context context, String text) {
		super(context, null);
		init(context, text, null);
	}
	public TabButton(Context context, String text, int[] customPadding) {
		super(context, null);
		init(context, text, customPadding);
	}
	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null, null);
	}

	private void init(Context context, String text, int[] customPadding) {
		this.context = context;
		this.text = text;
		this.customPadding = customPadding;

		int actionBarTabStyle = AH.getResIdFromThemeAttr(context, compat ? R.attr.actionBarTabStyle : android.R.attr.actionBarTabStyle);
		int background = AH.getResIdFromStyleAttr(context, actionBarTabStyle, android.R.attr.background);
		int padding = AH.getPxFromStyleAttr(context, actionBarTabStyle, android.R.attr.padding);
		paddingLeft = AH.getPxFromStyleAttr(context, actionBarTabStyle, android.R.attr.paddingLeft);
		paddingRight = AH.getPxFromStyleAttr(context, actionBarTabStyle, android.R.attr.paddingRight);
		// A side-specific padding of 0 falls back to the general padding attribute. For example,
		// padding 16 with paddingLeft 0 gives a left padding of 16.
		if(paddingLeft == 0)
			paddingLeft = padding;
		if(paddingRight == 0)
			paddingRight = padding;

		setBackgroundResource(background);
		setGravity(Gravity.CENTER);

		// A view built in code has no layout params yet, so wrap_content params are created and
		// only the height is fixed.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if(layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		layoutParams.height = AH.px(context, 48f);
		setLayoutParams(layoutParams);

		update();
		updatePadding();
	}
	private void updatePadding() {
		// While customPadding is set, it overwrites both fields on every call, including after
		// setPaddingLeft or setPaddingRight.
		if(customPadding != null) {
			paddingLeft = customPadding[0];
			paddingRight = customPadding[1];
		}

		// Only left and right are changed, and the existing top and bottom padding are kept.
		setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
	}

	public CharSequence getText() {
		return text;
	}
	public void setText(CharSequence text) {
		this.text = text;
		update();
	}

	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
		update();
	}

	public void setCustomPadding(int[] customPadding) {
		this.customPadding = customPadding;
		updatePadding();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		update();
	}

	public void setSingleLine(boolean singleLine) {
		if(textView != null)
			textView.setSingleLine(singleLine);
	}

	private ImageView mIconView;
	private TextView mTextView;
	public void update() {
		boolean hasIcon = icon != null;
		if(hasIcon) {
			if(mIconView == null) {
				ImageView iconView;
				iconView = new ImageView(getContext());
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				iconView.setLayoutParams(lp);
				// The icon view is inserted at index 0 so that it stays before the label.
				addView(iconView, 0);
				mIconView = iconView;
			}
			if(isEnabled()) {
				// The saved filter is restored only if this same icon instance was greyed. An icon
				// swapped in while disabled gets greyed separately.
				if(greyedIcon == icon) {
					icon.setColorFilter(iconEnabledFilter);
					greyedIcon = null;
				}
			} else if(greyedIcon != icon) {
				// The enabled filter is saved before the grey one is applied, so re-enabling can
				// restore it. It is saved only once per greyed icon.
				iconEnabledFilter = icon.getColorFilter();
				greyedIcon = icon;
				icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
			}
			mIconView.setImageDrawable(icon);
			mIconView.setVisibility(VISIBLE);
		} else if(mIconView != null) {
			mIconView.setVisibility(GONE);
			mIconView.setImageDrawable(null);
		}

		boolean hastText = text != null;
		if(hastText) {
			if(mTextView == null) {
				textView = new TextViewExt(getContext(), null, compat ? R.attr.actionBarTabTextStyle : android.R.attr.actionBarTabTextStyle);
				textView.setEllipsize(TextUtils.TruncateAt.END);

				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				textView.setLayoutParams(lp);
				addView(textView);
				mTextView = textView;
				// The style's colours are captured once, when the text view is created, and are
				// reused each time the button is enabled again.
				textEnabledColors = textView.getTextColors();
			}
			// The disabled colour is reset to the original colours on re-enable. Label text is
			// upper-cased with Locale.US.
			if(!isEnabled())
				mTextView.setTextColor(Color.LTGRAY);
			else
				mTextView.setTextColor(textEnabledColors);
			mTextView.setText(text.toString().toUpperCase(Locale.US));
			mTextView.setVisibility(VISIBLE);

			// With an icon present, paddingLeft on the label's left side acts as the gap between
			// the icon and the text.
			if(hasIcon) {
				mTextView.setPadding(paddingLeft, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
			}

		} else if(mTextView != null) {
			mTextView.setVisibility(GONE);
			mTextView.setText(null);
		}

		if(mIconView != null) {
			// The icon's accessibility description follows the label text, and it is null when
			// there is no text.
			mIconView.setContentDescription(text);
		}
	}

	/**
	 * While customPadding is non-null, updatePadding replaces this value with customPadding[0].
	 */
	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
		updatePadding();
	}

	/**
	 * As with the left side, customPadding[1] takes precedence while customPadding is set.
	 */
	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
		updatePadding();
	}
}
