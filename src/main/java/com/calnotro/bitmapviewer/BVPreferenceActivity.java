package com.calnotro.bitmapviewer;

import com.solvelin.appsupport.activity.PreferenceBaseActivity;

/**
 * The bitmap viewer's settings screen: the support library's settings screen, which an app
 * extends and declares in its manifest.
 */
public abstract class BVPreferenceActivity extends PreferenceBaseActivity {
}
