/*
 * An AlertDialog and builder that move show and dismiss onto the UI thread. dismiss hands off
 * through the owning activity to _dismissDialogSafeOnlyOnUI, which swallows failures and reports
 * all of them except "not attached to window manager". The nested Builder fills in the title,
 * message and an OK button in its constructors. createAndShow creates and shows a plain
 * AlertDialog (not an ExtAlertDialog) on the UI thread and returns the builder itself.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.app.AlertDialog;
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
public class ExtAlertDialog extends AlertDialog
{
	/**
	 * This is used only by dismiss to reach the UI thread, so it must not be null.
	 */
	Activity activity;


	public ExtAlertDialog(Activity context)
	{
		super(context);
		activity = context;
	}

	/**
	 * @return Builder already created, can be modified before showing
	 */
	@NonNull
	public static ExtAlertDialog.Builder showDialog(@NonNull Context ctx, @StringRes int message, @StringRes int title)
	{
		// The Builder constructor resolves both resource ids and adds the default OK label.
		return new ExtAlertDialog.Builder(ctx, message, title).createAndShow();
	}

	/**
	 * @return Builder already created, can be modified before showing
	 */
	@NonNull
	public static ExtAlertDialog.Builder showDialog(@NonNull Context ctx, @NonNull String message, @NonNull String title)
	{
		return new ExtAlertDialog.Builder(ctx, message, title).createAndShow();
	}

	@Override
	public void dismiss()
	{
		// Activity.runOnUiThread runs at once on the UI thread, or posts otherwise.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				_dismissDialogSafeOnlyOnUI();
			}});
	}

	/** safe way to dismiss the dialog, including when the activity is off-view */
	void _dismissDialogSafeOnlyOnUI()
	{
		try {
			super.dismiss();
		} catch(Throwable e) { // a window no longer attached is not reported
			// For example, an IllegalArgumentException whose message contains "not attached to
			// window manager" only prints its stack, while a NullPointerException also sends a
			// debug event.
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
		 * Both ids are resolved through ctx, and the button label comes from R.string.t_Ok.
		 */
		public Builder(@NonNull Context ctx, @StringRes int message, @StringRes int title) {this(ctx, ctx.getText(message), ctx.getText(title), ctx.getString(R.string.t_Ok));}
		public Builder(Context ctx, @NonNull CharSequence message, @NonNull CharSequence title) {this(ctx, message, title, ctx.getString(R.string.t_Ok));}
		public Builder(Context ctx, @NonNull CharSequence message, @NonNull CharSequence title, @NonNull CharSequence btOk)
		{
			super(ctx);

			setTitle(title);
			setMessage(message);
			// The OK button only dismisses the dialog.
			setPositiveButton(btOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			});
		}


		public ExtAlertDialog.Builder createAndShow()
		{
			// Builder.super.create() calls AlertDialog.Builder.create directly, skipping the
			// deprecated override. The created dialog is not returned, only this builder.
			AH.runOnUiThread(new Runnable() { public void run() { ExtAlertDialog.Builder.super.create().show(); }});
			return this;
		}

		@Override
		public ExtAlertDialog.Builder setOnDismissListener(OnDismissListener onDismissListener) { super.setOnDismissListener(onDismissListener); return this; }
	}
}
