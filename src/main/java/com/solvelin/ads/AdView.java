/*
 * Declares a platform's banner ad view: it takes an ad unit id, an AdSize and an AdListener, loads
 * with a Context, and exposes getView for layout.
 */
package com.solvelin.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewParent;

public interface AdView {
	
	void destroy();
	
	ViewParent getParent();
	
	View getView();
	
	void loadAd(@NonNull Context context);
	
	void pause();
	
	void removeAllViews();
	
	void resume();
	
	void setAdListener(AdListener adListener);
	
	void setAdSize(AdSize attr_adSize);
	
	void setAdUnitId(String adUnitId);
	
	void setVisibility(int visibility);
	
}
