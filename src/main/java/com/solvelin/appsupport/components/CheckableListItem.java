/*
 * A list row that creates its child views lazily: a checkbox, an optional icon kept at index 0,
 * and a text view. Each child is made the first time it is needed and only shown or hidden after
 * that. Every setter stores its value and calls update(), which rebuilds visibility, colors and
 * layout params from the current fields. Horizontal padding and text appearance come from the
 * theme's spinner item style, and the background from activatedBackgroundIndicator.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * list item which has checkable state
 */
public class CheckableListItem extends LinearLayoutCompat
{
	/**
	 * This is kept for the theme color and padding lookups in update.
	 */
	Context context;
	CharSequence text;
	Drawable icon;
	/**
	 * This is XORed with the checked state in update to choose the text color.
	 */
	boolean invertedTheme;

	/** text appearance of the spinner item style */
	int textAppearance;

	/**
	 * These stay null until update first needs them, and after that they are only hidden, never
	 * removed.
	 */
	private ImageView mIconView;
	private TextView mTextView;
	private CheckBox mCheckBox;


	public CheckableListItem(Context context, String text) {
		super(context, null);

		init(context, null, text);
	}

	public CheckableListItem(Context context)
	{
		super(context, null);

		init(context, null, null);
	}
	public CheckableListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs, null);
	}

	private void init(Context context, AttributeSet attrs, String text)
	{
		this.context = context;
		this.text = text;

		// retrieve spinner item style
		int defStyle = AH.getResIdFromThemeAttr(context, android.R.attr.spinnerItemStyle);
		textAppearance = AH.getResIdFromStyleAttr(context, defStyle, android.R.attr.textAppearance);
		// Only the left and right padding come from the spinner style; the existing top and bottom
		// padding are kept.
		int paddingLeft = AH.getPxFromStyleAttr(context, defStyle, android.R.attr.paddingLeft);
		int paddingRight = AH.getPxFromStyleAttr(context, defStyle, android.R.attr.paddingRight);

		int b = AH.getResIdFromThemeAttr(context, R.attr.activatedBackgroundIndicator);
		setBackgroundResource(b);
		setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
		setGravity(Gravity.CENTER_VERTICAL);

		// Calling update here makes text passed to the constructor visible right away.
		update();
	}

	/**
	 * switch the text color to the inverse theme color
	 * @param invertedTheme
     */
	public void setInvertedTheme(boolean invertedTheme) {
		this.invertedTheme = invertedTheme;
		update();
	}
	/** override to update drawables and text color */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		update();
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

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** check state changed, update the child views */
	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		update();
	}

	@Override
	public void draw(Canvas canvas)
	{
		// A checked row is put into the pressed state before each draw, so the background shows
		// its pressed look.
		if(isChecked())
			setPressed(true);

		super.draw(canvas);
	}

	public void update()
	{
		// For example, invertedTheme false and checked gives true, which selects
		// textColorPrimaryInverse below.
		boolean invertedTheme = this.invertedTheme ^ isChecked();
		// update checked effect
		if (isChecked())
		{
			// The checkbox is appended after the existing children and cannot take focus or
			// clicks, so touches go to the row itself.
			if (mCheckBox == null)
			{
				mCheckBox = new CheckBox(getContext());
				mCheckBox.setFocusable(false);
				mCheckBox.setFocusableInTouchMode(false);
				mCheckBox.setClickable(false);
				addView(mCheckBox);
			}
			mCheckBox.setChecked(true);
			mCheckBox.setVisibility(VISIBLE);
		}
		else if (mCheckBox != null) {
			mCheckBox.setVisibility(GONE);
			mCheckBox.setChecked(false);
		}

		if(icon != null)
		{
			if(mIconView == null)
			{
				ImageView iv = new ImageView(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				iv.setLayoutParams(lp);
				// Index 0 keeps the icon before the other children, whichever was created first.
				addView(iv, 0);
				mIconView = iv;
			}
			// The color filter is set on the caller's drawable itself: LTGRAY with SRC_IN when the
			// row is disabled, and cleared when it is enabled.
			if(isEnabled())
				icon.setColorFilter(null);
			else
				icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
			mIconView.setImageDrawable(icon);
			mIconView.setVisibility(VISIBLE);
		}
		else if(mIconView != null) {
			mIconView.setVisibility(GONE);
			mIconView.setImageDrawable(null);
		}

		if(text != null)
		{
			if(mTextView == null)
			{
				// The activity inflater's factory is tried first, so the text view is created the
				// way that factory creates inflated TextViews. A null result falls back to a plain
				// TextView.
				if(getContext() instanceof Activity && ((Activity) getContext()).getLayoutInflater().getFactory() != null)
					mTextView = (TextView) ((Activity) getContext()).getLayoutInflater().getFactory().onCreateView("TextView", getContext(), null);
				if(mTextView == null)
					mTextView = new TextView(getContext());
				mTextView.setEllipsize(TextUtils.TruncateAt.END);
				addView(mTextView);
			}
			if(isEnabled())
				mTextView.setTextColor(AH.getColorFromThemeAttr(context, invertedTheme ? android.R.attr.textColorPrimaryInverse : android.R.attr.textColorPrimary));
			else
				mTextView.setTextColor(Color.LTGRAY);
			mTextView.setText(text.toString());
			mTextView.setVisibility(VISIBLE);
		}
		else if(mTextView != null) {
			mTextView.setVisibility(GONE);
			mTextView.setText(null);
		}

		// The icon gets the text (possibly null) as its content description.
		if(mIconView != null)
			mIconView.setContentDescription(text);
		if(mTextView != null)
		{
			// With an icon present, the text gets AH.px(context, 8.0F) of left padding. This is
			// not reset when the icon is later removed.
			if(icon != null)
				mTextView.setPadding(AH.px(context, 8.0F), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
			// Weight 1 lets the text view take the free space along the layout's orientation.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			mTextView.setLayoutParams(lp);
		}
	}
}
