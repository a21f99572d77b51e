/*
 * Builds and shows a ProgressDialog whose dismiss() is reposted to the context's main looper, and
 * whose real dismiss catches any Throwable. showSafe sets up an anonymous ProgressDialog subclass,
 * shows it and returns it; the two constructors only pass through. Errors other than the "not
 * attached to window manager" IllegalArgumentException are sent as a debug event, and every error
 * is printed.
 */
package com.zalvotec.ads;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Progress dialog whose dismiss is safe to call from any thread
 */
@Deprecated
public class ExtProgressDialog
		extends ProgressDialog
	{
	public ExtProgressDialog(final Context context) {
		super(context);
		}

	public ExtProgressDialog(final Context context, final int theme) {
		super(context, theme);
		}

	/**
	 * Posts rather than running directly, so even a call made on the main thread runs later, after
	 * the current message.
	 */
	private static void _runOnUI(Context context, Runnable runnable) {
		(new Handler(context.getMainLooper())).post(runnable);
	}

	/*_ DIALOG _________________________________________________________________ */

	@Deprecated
	@SuppressWarnings({"Convert2Anonymous", "deprecation"})
	public static ProgressDialog showSafe(
			@NonNull final Context context,
			@Nullable final CharSequence title,
			@NonNull final CharSequence message,
			boolean indeterminate,
			boolean cancelable,
			@Nullable final DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog progressDialog = new ProgressDialog(context) {
			/**dismisses only on UI thread, with error catching*/
			@Override
			public void dismiss() {
				// dismiss() returns before the dialog is gone; the real dismiss runs when the main
				// looper handles the posted runnable.
				_runOnUI(context, new Runnable() {
					@Override
					public void run() {
						_dismissDialogSafeOnlyOnUI();
						}
					});
				}

			@UiThread
			void _dismissDialogSafeOnlyOnUI() {
				try {
					// super is ProgressDialog here, so this reaches the real dismiss instead of
					// posting again.
					super.dismiss();
					}
				catch (Throwable x) {
					/* an IllegalArgumentException containing "not attached to window manager"
					* is not reported, every other error is
					* */
					boolean isSpecificNotAttachedIAE = false;
					// The null check keeps contains() from throwing on an exception without a
					// message.
					if (x instanceof IllegalArgumentException && x.getMessage() != null && x.getMessage().contains("not attached to window manager"))
						isSpecificNotAttachedIAE = true;
					if (isSpecificNotAttachedIAE == false)
						A.sendDebugEvent("ExtProgressDialog.showSafe()._dismissDialogSafeOnlyOnUI()"
								, "e=" + D.getExceptionInfo(x)
						);

					x.printStackTrace();

					return;
					}
				}
			};
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(cancelable);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();
		return progressDialog;
		}
	}
