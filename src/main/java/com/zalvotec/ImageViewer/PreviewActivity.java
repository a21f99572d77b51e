/*
 * Binds the library preview screen to this app's preview fragment and drawer, and reports the
 * local preference activity as its preference class.
 */
package com.zalvotec.ImageViewer;

import com.calnotro.bitmapviewer.BVPreviewActivity;

public class PreviewActivity extends BVPreviewActivity <PreviewFragment, DrawerFragment> {

	/**
	 * Overwrites the library's shared intent extra keys with keys scoped to this package.
	 * SearchActivity's static initializer calls this method, so the keys are replaced as soon as
	 * that class loads, and any preview intent built after that point uses them.
	 */
	static void initStatic() {
		BVPreviewActivity.EXTRA_PREVIEW_PROVIDER_NAME = "com.zalvotec.ImageViewer.preview.provider.name";
		BVPreviewActivity.EXTRA_PREVIEW_PROVIDER_PARAMS = "com.zalvotec.ImageViewer.preview.provider.params";
		BVPreviewActivity.EXTRA_PREVIEW_RESULTS_SLICE = "com.zalvotec.ImageViewer.preview.results";
		BVPreviewActivity.EXTRA_PREVIEW_RESULTS_SLICE_POS = "com.zalvotec.ImageViewer.preview.pos";
		BVPreviewActivity.EXTRA_PREVIEW_TITLE = "com.zalvotec.ImageViewer.preview.title";
		BVPreviewActivity.EXTRA_PREVIEW_TAGS = "com.zalvotec.ImageViewer.preview.tags";
		BVPreviewActivity.EXTRA_PREVIEW_LINK = "com.zalvotec.ImageViewer.preview.link";
		BVPreviewActivity.EXTRA_PREVIEW_FEEDBACK_TAG = "com.zalvotec.ImageViewer.preview.feedback.tag";
	}

	@Override
	public Class<?> getPreferenceClass() {
		return PreferenceActivity.class;
	}
}
