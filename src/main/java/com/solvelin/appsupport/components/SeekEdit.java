/*
 * A composite control that pairs a SeekBar with an EditText, plus a label, an icon and a unit, to
 * show and edit one double between minValue and maxValue. Call order matters: min, max and percent
 * mode must be set before setData, which reads them to size the seek bar, finds the child views
 * and installs listeners. Moving the seek bar rewrites the text and notifies the
 * OnChangedListener. A text edit, reported when the field loses focus, updates the value and the
 * seek bar. Progress maps to the value linearly, or logarithmically when geometricSeekbar is set,
 * and ignoreChangeEvents mutes both listeners during programmatic updates.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;

public class SeekEdit extends LinearLayout {

	Activity activity;
	SeekBar sb;
	EditText et;
	TextView unit;
	/**
	 * The number of decimals values are rounded to. In percent mode it is 4, because the value is
	 * a fraction such as 0.4567.
	 */
	int decimalsCount;
	double currentValue;
	OnChangedListener onChangedListener;
	double minValue, maxValue;
	/**
	 * The number of seek bar steps, 10^decimalsCount times the range.
	 */
	int maxProgress;
	boolean showAsPercent;
	static final int percentProgressAccuracy = 4; // 0.xxxx
	/**
	 * A System.nanoTime stamp of the last numpad popup, used to throttle touches.
	 */
	long lastTimeShownNumpad = 0;
	boolean ignoreChangeEvents = false;
	boolean geometricSeekbar = false;

	public SeekEdit(Context context) {
		super(context);
		init(context);
	}
	public SeekEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public SeekEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * In percent mode the value is rounded to a whole percent, for example 0.456 shows as "46".
	 * decimalsCount is not used here.
	 */
	protected static CharSequence getTextValue(double value, int decimalsCount, boolean showAsPercent) {
		return showAsPercent ?  String.valueOf(Math.round(value * 100)) : MH.toString(value);
	}

	protected void init(Context context) {
		// The numpad popup is built from an Activity, so any other Context fails at construction
		// with an Error.
		if(context instanceof Activity)
			activity = (Activity) context;
		else
			throw new Error("Context must be an activity: context=" + context);
		View v = LayoutInflater.from(context).inflate(R.layout.seek_edit, null);
		addView(v);
	}

	public double getValue() {
		return currentValue;
	}

	public void setValue(double v) {
		// Before setData has found the child views, sb is null and the value is not stored.
		if (sb == null) return;

		this.currentValue = v;

		// The flag keeps setProgress and setText from firing onValueChanged and the text callback,
		// so a programmatic set never reaches onChangedListener.
		ignoreChangeEvents = true;
		sb.setProgress(getProgressFromValue(currentValue));
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		ignoreChangeEvents = false;
	}

	public void setData(String textStr, int iconRid, final double defaultValue, int inputType, String unitStr) {

		sb = (SeekBar) findViewById(R.id.menu_action_seek);
		et = (EditText) findViewById(R.id.menu_action_edit);
		unit = (TextView) findViewById(R.id.menu_action_unit);

		// An inputType of 0 means plain numeric input.
		if(inputType == 0)
			inputType = InputType.TYPE_CLASS_NUMBER;
		et.setInputType(inputType);
		((TextView)findViewById(R.id.menu_action_text)).setText(textStr);
		((ImageView)findViewById(R.id.icon)).setImageResource(iconRid);

		double range = showAsPercent ? 1 : maxValue - minValue;
		decimalsCount = showAsPercent ? percentProgressAccuracy : MH.getDecimalsCount(range);
		// In percent mode, range is 1 and decimalsCount is 4, so maxProgress = 10000 * 1 = 10000,
		// one step per 0.0001. The product is truncated to an int.
		maxProgress = (int) (((int)Math.pow(10, decimalsCount)) * range);

		sb.setMax(maxProgress);
		currentValue = MH.round(defaultValue, decimalsCount);
		sb.setProgress(getProgressFromValue(currentValue));
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		// The unit falls back to "%" in percent mode and to "p" otherwise.
		unit.setText(unitStr != null ? unitStr : showAsPercent ? "%" : "p");

		sb.setOnSeekBarChangeListener(new OnProgressChangedListener() {
			@Override
			public void onChanged(int progress) {
				if(ignoreChangeEvents)
					return;
				onValueChanged(progress);
			}
		});

		prepareEditText(activity, et, new EditTextParams.OnEditTextChangedListener() {
			@Override
			public void onTextChanged() {
				if(ignoreChangeEvents)
					return;
				try {
					// In percent mode the user types percent, so the limits are scaled by 100 and
					// the parsed result is divided by 100. For example, "46" becomes 0.46.
					currentValue = MH.round(showAsPercent ? (double) AH.parseEditFloat(et, (float) minValue * 100, (float) maxValue * 100) / 100.0 : AH.parseEditFloat(et, (float) minValue, (float) maxValue), decimalsCount);
				} catch(Throwable t) {
					AH.msg(activity, "Invalid line spacing value, please enter a value between " + getTextValue(minValue, decimalsCount, showAsPercent) + " and " + getTextValue(maxValue, decimalsCount, showAsPercent));
					// When the text is rejected, a message shows the allowed range and the value
					// falls back to defaultValue.
					currentValue = defaultValue;
				}
				// ignoreChangeEvents is false here, so if the progress actually changes, the seek
				// bar callback runs onValueChanged, which rewrites the text and notifies the
				// listener.
				sb.setProgress(getProgressFromValue(currentValue));
			}
		});
	}

	/**
	 * Replaces the soft keyboard with a NumpadPopupWindow. A touch focuses the field, selects its
	 * text and opens the popup, and losing focus reports the edit through the listener.
	 */
	public void prepareEditText(final Activity activity, final EditText editText, final EditTextParams.OnEditTextChangedListener onEditTextChangedListener) {
		AH.hideKeyboard(activity, editText);
		final EditTextParams etp = new EditTextParams(editText, onEditTextChangedListener);

		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches that arrive less than MH.nanoSec(1.0) after the last popup open no new
				// popup.
				if (System.nanoTime() - lastTimeShownNumpad > MH.nanoSec(1.0)) {
					EditText editText = (EditText) v;

					lastTimeShownNumpad = System.nanoTime();
					AH.requestFocusWithoutKeyboard(activity, v);
					editText.selectAll();

					// The application object must be a BaseApplication, otherwise this cast
					// throws.
					int theme = ((BaseApplication) activity.getApplication()).settThemeResid;
					new NumpadPopupWindow(activity, null, theme, false).show(etp);
				}
				// Every touch is consumed, so the EditText's default touch handling never runs.
				return true;
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;

				if (v.isFocused()) {
					editText.selectAll();
					AH.hideKeyboard(activity, v);
				} else {
					onEditTextChangedListener.onTextChanged();
				}
			}
		});
	}

	/**
	 * onChangedListener must be set before the user moves the seek bar, because it is called
	 * without a null check.
	 */
	public void onValueChanged(int progress) {
		currentValue = getValueFromProgress(progress);
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		onChangedListener.onChanged(currentValue);
	}

	public void setOnChangedListener(OnChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

	public void setShowAsPercent(boolean showAsPercent) {
		this.showAsPercent = showAsPercent;
	}

	public double getMinValue() {
		return minValue;
	}
	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}
	public double getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Needs setData to have run, since sb is used. The thumb is moved so that the current value
	 * sits where the new mapping puts it.
	 */
	public void setGeometricSeekbar(boolean geometricSeekbar) {
		this.geometricSeekbar = geometricSeekbar;
		sb.setProgress(getProgressFromValue(currentValue));
	}

	private double getValueFromProgress(int progress) {
		// progressPercent is 0 at the left end of the bar and 1 at maxProgress.
		double progressPercent = ((double)progress) / maxProgress;
		if(geometricSeekbar) {
			return MH.round(geometricMix(minValue, maxValue, progressPercent), decimalsCount);
		} else {
			return MH.round(MH.getPercentValue( progressPercent, minValue, maxValue ), decimalsCount);
		}
	}

	private int getProgressFromValue(double value) {
		double valuePercent;
		if(geometricSeekbar) {
			// A logarithm needs positive bounds. A bad range is only logged, and the calculation
			// goes on.
			if(minValue <= 0 || maxValue <= 0)
				D.e("Invalid geometric range: " + minValue + " - " + maxValue);
			valuePercent = geometricUnmix(minValue, maxValue, value);
		} else {
			valuePercent = MH.getValuePercent(value, minValue, maxValue);
		}
		// Geometric example: with min 1, max 100, value 10 and maxProgress 10000, unmix gives ln10
		// / ln100 = 0.5, so the progress is 5000.
		return (int) Math.round(valuePercent * maxProgress);
	}

	private double geometricMix(double a, double b, double progressPercent) {
		double logA = Math.log(a);
		double logB = Math.log(b);

		// This equals a * (b / a)^progressPercent. For example, a = 1, b = 100 and p = 0.5 give
		// 10, so equal bar steps multiply the value by equal factors.
		return Math.pow(Math.E, logA + (progressPercent * (logB - logA)));
	}

	private double geometricUnmix(double a, double b, double value) {
		double logA = Math.log(a);
		double logB = Math.log(b);

		// The inverse of geometricMix: value = a gives 0 and value = b gives 1.
		return (Math.log(value) - logA) / (logB - logA);
	}

	public interface OnChangedListener {
		public void onChanged(double newValue);
	}
}
