package com.solvelin.appsupport.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/** basic dialog with support for:
 *  safely show and dismiss the dialog if the caller activity is off-view
 */
public class ExtDialog extends Dialog
{
	/** regular dialog ctor */
	public ExtDialog(Context context) { super(context); }
	/** regular dialog ctor */
	public ExtDialog(Context context, int themeResId) { super(context, themeResId); }


	/**
	 * @return Builder already created, can be modified before showing
	 */
	@NonNull
	public static Builder showDialog(@NonNull Context ctx, @StringRes int message, @StringRes int title)
	{
		return new Builder(ctx, message, title).createAndShow();
	}

	/**
	 * @return Builder already created, can be modified before showing
	 */
	@NonNull
	public static Builder showDialog(@NonNull Context ctx, @NonNull String message, @NonNull String title)
	{
		return new Builder(ctx, message, title).createAndShow();
	}

	@Override
	public void dismiss() { AH.runOnUI(new Runnable() { public void run() { _dismissDialogSafeOnlyOnUI(); }}); }

	/** safe way to dismiss the dialog, including when the activity is off-view */
	void _dismissDialogSafeOnlyOnUI()
	{
		try {
			super.dismiss();
		} catch(Throwable e) { // a window no longer attached is not reported
			// Same filter as ExtAlertDialog; the event is still reported under the ExtAlertDialog
			// name.
			boolean ok =  e instanceof IllegalArgumentException && e.getMessage() != null && e.getMessage().contains("not attached to window manager");
			if(!ok)
				A.sendDebugEvent("ExtAlertDialog._dismissDialogSafeOnlyOnUI()", "e=" + D.getExceptionInfo(e));
			e.printStackTrace();
		}
	}


	public static class Builder extends AlertDialog.Builder
	{
		/** use createAndShow() instead */
		@Override @Deprecated
		public AlertDialog create() { return super.create(); }

		public Builder(@NonNull Context context, @StyleRes int themeResId) { super(context, themeResId); }
		public Builder(@NonNull Context context) {super(context);}
		/**
		 * Message and title ids are resolved immediately with the given context.
		 */
		public Builder(@NonNull Context ctx, @StringRes int message, @StringRes int title) {this(ctx, ctx.getText(message), ctx.getText(title), ctx.getString(R.string.t_Ok));}
		public Builder(Context ctx, @NonNull CharSequence message, @NonNull CharSequence title) {this(ctx, message, title, ctx.getString(R.string.t_Ok));}
		public Builder(Context ctx, @NonNull CharSequence message, @NonNull CharSequence title, @NonNull CharSequence btOk)
		{
			super(ctx);

			setTitle(title);
			setMessage(message);
			setPositiveButton(btOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			});
		}


		public Builder createAndShow()
		{
			// The created dialog is a plain AlertDialog, not an ExtDialog, so its dismiss is not
			// wrapped.
			AH.runOnUI(new Runnable() { public void run() { Builder.super.create().show(); }});
			return this;
		}

		@Override
		public Builder setOnDismissListener(OnDismissListener onDismissListener) { super.setOnDismissListener(onDismissListener); return this; }
	}
}
