/*
 * Shows a non-cancelable loading dialog with an optional spinner button labelled with the app
 * title. Back or escape reaches onCloseRequestedListener only after setCanClose, which also hides
 * the spinner.
 */
package com.zalvotec.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import android.support.design.button.MaterialButton;
import android.support.v4.widget.CircularProgressDrawable;

public class LoadingDialog extends Dialog {

	private MaterialButton loadingProgressView;
	private boolean canClose = false;


	LoadingDialog(Context context, int theme, final boolean showLoadingProgress, boolean showOnStart, final Runnable onCloseRequestedListener) {
		super(context, theme);
		setContentView(R.layout.dialog_loading);

		// Back and outside taps do not dismiss; closing goes only through the key listener below.
		setCancelable(false);

		// The background uses the theme's background colour (getSurfaceContainerColor).
		findViewById(R.id.loadingContent).setBackgroundColor(getSurfaceContainerColor(context));

		loadingProgressView = findViewById(R.id.loading_progress);
		if (!showLoadingProgress)
			hideLoadingProgressView();
		else {
			loadingProgressView.setText(R.string.t_app_title);
			loadingProgressView.setIcon(getProgressIndicatorDrawable(context));
		}

		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The callback runs once per press, on key-up, and only after setCanClose;
				// returning false leaves default handling, which the non-cancelable setting keeps
				// from dismissing.
				if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
					if(canClose && event.getAction() == KeyEvent.ACTION_UP)
						onCloseRequestedListener.run();
					return false;
				}
				return false;
			}
		});
	}

	/**
	 * Must be called before the key listener will pass close requests on.
	 */
	void setCanClose() {
		canClose = true;
		hideLoadingProgressView();
	}


	private void hideLoadingProgressView() {
		loadingProgressView.setVisibility(View.GONE);
	}

	public static Drawable getProgressIndicatorDrawable(Context context) {
		// support 28 has no Material 3 indicator: the support library's circular progress drawable
		CircularProgressDrawable drawable = new CircularProgressDrawable(context);
		drawable.start();
		return drawable;
	}

	public static int getSurfaceContainerColor(Context context) {
		// support 28 has no SurfaceColors: the theme's background colour stands for the surface
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

}
