// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK). The stand-in ads
// always load, so none is ever delivered.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
