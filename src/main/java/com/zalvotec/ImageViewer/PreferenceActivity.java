/*
 * Exposes the library preference screen unchanged, with the exported-preference-activity lint
 * check silenced.
 */
package com.zalvotec.ImageViewer;

import android.annotation.SuppressLint;

import com.calnotro.bitmapviewer.BVPreferenceActivity;

@SuppressLint("ExportedPreferenceActivity")
public class PreferenceActivity extends BVPreferenceActivity {

}
