/*
 * A popup keypad that types into the EditText held by an EditTextParams. show sets the target
 * through setTarget, then places the popup above the field, offset from its right edge. Digit
 * keys, and A–F when hexKeys is set, append their labels; if text is selected, the whole field is
 * cleared first. Dot and minus are enabled from the field's input-type flags, and OK dismisses the
 * popup before calling the target's onEditTextChangedListener. Every key handler uses the shared
 * curET and etp, so setTarget or show must run before any key is pressed.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

public class NumpadPopupWindow extends PopupWindow {
	/**
	 * Used for dp conversions and as the show anchor; show casts it to Activity.
	 */
	Context context;

	LinearLayout numpadLayout;

	EditTextParams etp = null;
	EditText curET = null;

	/**
	 * Read only in init and show, so it is fixed at construction.
	 */
	boolean hexKeys = false;

	public NumpadPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, boolean hexKeys) {
		super(context, attrs, defStyleAttr);

		this.hexKeys = hexKeys;

		// init reads hexKeys, which is why the field is assigned before this call.
		init(context);
	}
	public NumpadPopupWindow(Context context) {
		this(context, null, 0, false);
	}
	public NumpadPopupWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0, false);
	}
	public NumpadPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, false);
	}

	void init(Context context) {
		D.w("");

		this.context = context;

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);

		LayoutInflater inflater = LayoutInflater.from(context);
		numpadLayout = (LinearLayout) inflater.inflate(R.layout.dlg_numpad, null);

		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_0));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_1));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_2));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_3));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_4));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_5));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_6));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_7));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_8));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_9));
		// The A–F buttons are wired even when their rows are hidden.
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_A));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_B));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_C));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_D));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_E));
		prepareNumButton((Button) numpadLayout.findViewById(R.id.num_F));
		numpadLayout.findViewById(R.id.num_ok).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		numpadLayout.findViewById(R.id.num_clear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clear empties the field without the selection check the other keys use.
				curET.setText("");
			}
		});
		numpadLayout.findViewById(R.id.num_del).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				num_delSelected();
				Editable el = curET.getText();
				if (el.length() > 0) {
					// Example: "1234" with no selection becomes "123", with the cursor at the end.
					// If any text is selected, num_delSelected has already emptied the field, so
					// nothing is left to remove.
					curET.setText(el.subSequence(0, el.length() - 1));
					curET.setSelection(curET.getText().length());
				}
			}
		});
		numpadLayout.findViewById(R.id.num_dot).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				num_delSelected();
				// append adds at the end of the text, not at the cursor.
				curET.append(".");
			}
		});
		numpadLayout.findViewById(R.id.num_minus).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				num_delSelected();
				curET.append("-");
			}
		});


		// Without hexKeys, the num_line_A and num_line_D rows are hidden.
		if (!hexKeys) {
			numpadLayout.findViewById(R.id.num_line_A).setVisibility(View.GONE);
			numpadLayout.findViewById(R.id.num_line_D).setVisibility(View.GONE);
		}

		numpadLayout.findViewById(R.id.num_main).setBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);

		D.w("v=" + numpadLayout);


		setContentView(numpadLayout);
	}

	private void close() {
		D.i("");
		dismiss();
		// The popup is dismissed before the listener runs, so the listener sees the final text.
		etp.onEditTextChangedListener.onTextChanged();
	}

	void prepareNumButton(Button btn) {
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				num_delSelected();
				// The button's own label is appended: pressing "7" on "12" gives "127", and the
				// cursor moves to the end.
				curET.append(((Button) v).getText());
				curET.setSelection(curET.getText().length());
			}
		});
	}

	void num_delSelected() {
		// Only a non-empty selection (end > start) clears the whole field; a plain cursor leaves
		// the text alone.
		if (curET.getSelectionEnd() > curET.getSelectionStart())
			curET.setText("");
	}

	public void setTarget(EditTextParams etp) {
		// A null etp keeps the previous target.
		if (etp == null)
			return;

		this.etp = etp;
		curET = etp.et;

		// prepare field

		boolean classNumberEnabled = (curET.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0;
		boolean decimalEnabled = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
		boolean signedEnabled = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;

		// if not a classNumber or it's number, with decimal flag, then allow dot
		boolean enableDot = !classNumberEnabled || decimalEnabled;
		// if not a classNumber or it's number, else only minus if signed flag is set
		boolean enableNegative = !classNumberEnabled || signedEnabled;

		// Examples: TYPE_CLASS_NUMBER alone disables both keys; adding the DECIMAL flag enables
		// only dot; TYPE_CLASS_TEXT has no number-class bit, so both are enabled.
		numpadLayout.findViewById(R.id.num_minus).setEnabled(enableNegative);
		numpadLayout.findViewById(R.id.num_dot).setEnabled(enableDot);
	}

	public void show(EditTextParams etp) {
		if (etp == null)
			return;
		setTarget(etp);

		if (curET == null)
			throw new Error("invalid curET=" + curET);


		View v = etp.et;

		int[] pos = new int[2];
		curET.getLocationOnScreen(pos);
		int x = pos[0];
		int y = pos[1];

		// At density 2, a field at x=100 px that is 300 px wide gives x2 = 100+300-448 = -48; with
		// y=900, y2 = 440, or 216 with hex keys.
		int x2 = x + v.getWidth() - AH.pxFromDp(context, 224);
		int y2 = y - AH.pxFromDp(context, 230);
		if (hexKeys)
			y2 -= AH.pxFromDp(context, 112);
		// TOP|LEFT gravity makes x2 and y2 offsets from the top-left of the window.
		showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP + Gravity.LEFT, x2, y2);
	}

}
