/*
 * Edits a color as a hex string and reports each valid parse to a listener. Text changes, whether
 * from the soft keyboard or from a numpad popup, reach onHexChanged. It strips an optional 0x or #
 * prefix, adds full alpha to six-digit input and stores the parsed ARGB value; invalid text only
 * sets an error on the surrounding TextInputLayout. setColor goes the other way, writing the color
 * into the field as text.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.COL;
import android.support.design.widget.TextInputLayout;
import com.zalvotec.debug.KB;

public class HexEditView extends LinearLayout implements ColorPickerView.ColorSelector {

	public interface OnColorChangedListener {
		public void onColorChanged(int color, boolean fromUser);
	}

	private OnColorChangedListener listener;
	
	private int color;

	private TextInputLayout textInputLayout;

	private EditText edit;

	/**
	 * System.nanoTime() of the last numpad popup, compared against one second to throttle how
	 * often the popup opens.
	 */
	private long lastTimeShownNumpad;
	
	public HexEditView(Context context, boolean useNumpad) {
		super(context);
		init(useNumpad);
	}
	
	private void init(boolean useNumpad) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_edit_hex, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		textInputLayout = view.findViewById(R.id.textInputLayout);
		edit = view.findViewById(R.id.color_hex_edit);

		prepareEditText(getContext(), edit, useNumpad, new EditTextParams.OnEditTextChangedListener() {

			@Override
			public void onTextChanged(boolean addHistory) {
				onHexChanged();
			}
		});
	}

	/**
	 * With useNumpad, touches open a NumpadPopupWindow bound to an EditTextParams over the field,
	 * and the change callback fires with addHistory true when focus leaves the field. Without it,
	 * the text is selected on focus and every single text change fires the callback with
	 * addHistory false.
	 */
	public void prepareEditText(final Context context, final EditText edit, boolean useNumpad, final EditTextParams.OnEditTextChangedListener onEditTextChangedListener) {
		if (useNumpad) {
			KB.hideKeyboard(context, edit);
			final EditTextParams etp = new EditTextParams(edit, onEditTextChangedListener);
			edit.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// show the numpad at most once per second
					if(System.nanoTime() - lastTimeShownNumpad > 1e9f) {
						EditText edit = (EditText) v;
						lastTimeShownNumpad = System.nanoTime();
						AH.requestFocusWithoutKeyboard(context, v);
						edit.selectAll();
						new NumpadPopupWindow(context, null, R.attr.listPopupWindowStyle, true).show(etp);
					}
					// Every touch is consumed, including those inside the one-second window, so
					// the EditText never handles the touch itself.
					return true;
				}
			});
			edit.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText edit = (EditText) v;
					if(!v.isFocused()) {
						// Lost focus
						onEditTextChangedListener.onTextChanged(true);
					} else {
						edit.selectAll();
						KB.hideKeyboard(context, v);
					}
				}
			});
		} else {
			edit.setSelectAllOnFocus(true);
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) { }

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					onEditTextChangedListener.onTextChanged(false);
				}
			});
		}
	}

	void onHexChanged() {
		try {
			String hex = edit.getText().toString();
			// Prefixes are removed in this order, so "0x#AABBCC" loses both, while "#0xAABBCC"
			// keeps the 0x and then fails to parse.
			if(hex.startsWith("0x")) hex = hex.substring(2);
			if(hex.startsWith("#")) hex = hex.substring(1);
			// Six digits mean RGB without alpha, so FF is prepended for an opaque color: "3A7BD5"
			// becomes "FF3A7BD5".
			if(hex.length() == 6) hex = "FF" + hex;
			if(hex.length() != 8) throw new Exception();
			// Parsing as a long accepts values above 0x7FFFFFFF, and the int cast keeps the low 32
			// bits, so FF3A7BD5 becomes the negative ARGB int 0xFF3A7BD5. A non-hex digit throws
			// and lands in the catch, leaving the previous color in place.
			int color = (int) Long.parseLong(hex, 16);
			
			this.color = color;
			textInputLayout.setError(null);
			onColorChanged(false);
		} catch (Exception e) {
			textInputLayout.setError("Invalid color hex code");
		}
    }
	
	public void setColor(int color) {
		// An unchanged color returns before setText, which would otherwise replace the text and
		// reset the selection.
		if(color == this.color) return;

		this.color = color;
		edit.setText(COL.getShortHexNoHash(color));
		textInputLayout.setError(null);
		// the listener is not notified here
	}
	
	private String padLeft(String str, char ch, int length) {
		if(str.length() >= length) return str;
		
		StringBuilder b = new StringBuilder();
		for(int i = str.length(); i < length; i++)
			b.append(ch);
		b.append(str);
		return b.toString();
	}	

    private void onColorChanged(boolean fromUser) {
		if (listener != null) {
			listener.onColorChanged(getColor(), fromUser);
		}
	}
	
	public int getColor() {
		return color;
	}
	
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}
}
