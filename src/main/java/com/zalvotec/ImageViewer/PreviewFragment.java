/*
 * Customizes the library image preview. It defaults to a fullscreen mode, hides the zoom menu
 * item, draws on black and turns the floating button into a save action. Each image's starting
 * zoom fits it to the screen but never enlarges it past natural size. The button is shown only for
 * remote results or adjusted images.
 */
package com.zalvotec.ImageViewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.solvelin.appsupport.graphics.Size;
import com.calnotro.bitmapviewer.BVPreviewFragment;
import com.calnotro.bitmapviewer.widgets.PreviewGalleryAdapter;
import com.ortiz.touch.TouchImageView;
import com.zalvotec.ImageSearchActivity.helpers.DisplayHelper;

public class PreviewFragment extends BVPreviewFragment<PreviewActivity> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A default is filled in only when the state has none, so a mode that is already set is
		// kept.
		if(state.fullscreenMode == null)
			state.fullscreenMode = FullScreenMode.FULLSCREEN_TOP;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mMenuZoom.setVisible(false);
	}

	@Override
	protected void _initGallery() {
		super._initGallery();
		getView().getRootView().setBackgroundColor(Color.BLACK);
		mFab.setImageResource(R.drawable.ic_save_white_24dp);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_showSaveDialog();
			}
		});
	}

	@Override
	protected void _updateItemZooms(PreviewGalleryAdapter.Item item, TouchImageView imageView) {
		float fsZoom = _getScreenFitZoom(item);
		// The fit is capped at 1 so small images open at natural size. A 500x400 bitmap on a
		// 1080x1920 screen fits at min(2.16, 4.8) = 2.16, so the zoom is 1. A 2160x1440 bitmap
		// fits at min(0.5, 1.33) = 0.5.
		imageView.setMinZoom(Math.min(fsZoom, 1));
		imageView.setMaxZoom(10);
		imageView.setZoom(Math.min(fsZoom, 1));
	}

	protected float _getScreenFitZoom(PreviewGalleryAdapter.Item item) {
		Size screenSize = DisplayHelper.getScreenSize(activity);
		Bitmap bitmap = item.getBitmap();
		// Taking the smaller ratio keeps both the width and the height of the bitmap inside the
		// screen.
		return Math.min(screenSize.width / (float) bitmap.getWidth(), screenSize.height / (float) bitmap.getHeight());
	}

	@Override
	protected boolean _canShowFab(PreviewGalleryAdapter.Item item) {
		// A null result counts as not remote. The button shows for remote results, or for any item
		// whose adjustments differ from identity.
		boolean isRemote = item.result != null && !item.result.isLocal();
		return isRemote || !item.isAdjustmentIdentity();
	}
}
