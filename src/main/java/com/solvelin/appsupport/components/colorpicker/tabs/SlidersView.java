/*
 * Provides a panel of four labelled seek bars, each paired with a numeric text field, for
 * subclasses that define what the bars mean and how they convert to and from an ARGB color. A user
 * change on a bar copies all bar values into the text fields and notifies the listener with the
 * subclass's getColor; typing a number moves the matching bar and notifies as well. The
 * updatingEdits flag breaks the loop between the two: while the fields are rewritten from the
 * bars, their text watchers do nothing. Subclasses set labels and ranges in setValues and set the
 * bars in setColor before calling super.setColor, which only refreshes the fields.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;

public abstract class SlidersView extends LinearLayout implements ColorPickerView.ColorSelector {

	protected TextView textView0, textView1, textView2, textView3;
	protected SeekBar seekBar0, seekBar1, seekBar2, seekBar3;
	private EditText editText0, editText1, editText2, editText3;

	private OnColorChangedListener listener;
	/**
	 * True only inside updateEdits, so text written there is not read back into the bars.
	 */
	private boolean updatingEdits;

	public SlidersView(Context context) {
		super(context);
		init();
	}

	public SlidersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.view_sliders, null);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When a drag ends, the listener is notified once more, with fromUser false.
				onColorChanged(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic setProgress calls, from setColor or the text fields, arrive with
				// fromUser false and are ignored, so they neither rewrite the fields nor notify a
				// second time.
				if(fromUser) {
					updateEdits();
					onColorChanged(true);
				}
			}
		};

		textView0 = (TextView) root.findViewById(R.id.textView0);
		textView1 = (TextView) root.findViewById(R.id.textView1);
		textView2 = (TextView) root.findViewById(R.id.textView2);
		textView3 = (TextView) root.findViewById(R.id.textView3);

		seekBar0 = (SeekBar) root.findViewById(R.id.seekBar0);
		seekBar1 = (SeekBar) root.findViewById(R.id.seekBar1);
		seekBar2 = (SeekBar) root.findViewById(R.id.seekBar2);
		seekBar3 = (SeekBar) root.findViewById(R.id.seekBar3);

		editText0 = (EditText) root.findViewById(R.id.editText0);
		editText1 = (EditText) root.findViewById(R.id.editText1);
		editText2 = (EditText) root.findViewById(R.id.editText2);
		editText3 = (EditText) root.findViewById(R.id.editText3);

		// Must run before monitorEdit, which captures each bar's maximum at that moment for
		// clamping.
		setValues();

		seekBar0.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBar1.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBar2.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBar3.setOnSeekBarChangeListener(onSeekBarChangeListener);

		monitorEdit(editText0, seekBar0);
		monitorEdit(editText1, seekBar1);
		monitorEdit(editText2, seekBar2);
		monitorEdit(editText3, seekBar3);

		// Calls the subclass override from the constructor to fill the fields with black's values;
		// no listener is set yet.
		setColor(Color.BLACK);
	}

	protected void updateEdits() {
		updatingEdits = true;
		// Text is rewritten only when it differs; e.g. progress 42 with text "42" leaves the field
		// untouched.
		if(!editText0.getText().toString().equals("" + seekBar0.getProgress()))
			editText0.setText(String.valueOf(seekBar0.getProgress()));
		if(!editText1.getText().toString().equals("" + seekBar1.getProgress()))
			editText1.setText(String.valueOf(seekBar1.getProgress()));
		if(!editText2.getText().toString().equals("" + seekBar2.getProgress()))
			editText2.setText(String.valueOf(seekBar2.getProgress()));
		if(!editText3.getText().toString().equals("" + seekBar3.getProgress()))
			editText3.setText(String.valueOf(seekBar3.getProgress()));
		updatingEdits = false;
	}

	protected void monitorEdit(final EditText editText, final SeekBar seekBar) {
		final int maxValue = seekBar.getMax();

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(updatingEdits)
					return;
				try {
					// Empty or non-numeric text throws NumberFormatException, which is caught and
					// logged, leaving the bar unchanged; numbers out of range go to the bar as
					// typed and are clamped in the field only when focus leaves.
					int val = Integer.parseInt(editText.getText().toString());
					seekBar.setProgress(val);
					onColorChanged(true);
				}
				catch(Throwable ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					try {
						// On leaving the field its text is clamped to 0..max, e.g. 300 on a 255
						// bar becomes "255"; that setText fires the text watcher above, which also
						// moves the bar and notifies the listener.
						int val = Integer.parseInt(editText.getText().toString());
						if(val < 0) {
							val = 0;
							editText.setText("0");
						}
						else if(val > maxValue) {
							val = maxValue;
							editText.setText(String.valueOf(maxValue));
						}
						seekBar.setProgress(val);
					}
					catch(Throwable ex) {
					}
				}
			}
		});
	}

	protected abstract void setValues();

	@Override
	public void setColor(int color) {
		// Only syncs the fields with the bars; setting the bars is left to the subclass.
		updateEdits();
	}

	private void onColorChanged(boolean fromUser) {
		// The color is recomputed from the bars by the subclass on every notification.
		if(listener != null)
			listener.onColorChanged(getColor(), fromUser);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public interface OnColorChangedListener {
		void onColorChanged(int color, boolean fromUser);
	}

}
