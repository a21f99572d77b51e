/*
 * Forwards fullscreen ad callbacks to the BaseActivity held in the inherited baseActivity field,
 * so the activity decides how each ad event is handled. A caller can also register a one-shot hook
 * that runs just before the superclass handles the ad finishing. setActivity swaps the target
 * activity, so later callbacks reach the new activity instead of the old one.
 */
package com.solvelin.appsupport.helper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ads.FullscreenAd;

public class ActivityFullscreenAdListener extends ActivityInterstitialAdEventsListener implements FullscreenAd.FullscreenAdListener
{
  private OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener;

  public ActivityFullscreenAdListener(BaseActivity baseActivity)
  {
    super(baseActivity);
  }

  @Override
  public boolean onInterstitialAdBeforeOpened()
  {
    // The activity's answer is returned unchanged, so the activity alone decides this result.
    return baseActivity.onInterstitialAdBeforeOpened();
  }

  @Override
  public void onInterstitialAdOpened()
  {
    baseActivity.onInterstitialAdOpened();
  }

  @Override
  public void onInterstitialAdLeftApplication(String location, int adType)
  {
    baseActivity.onInterstitialAdLeftApplication(location, adType);
  }

  @Override
  public void onInterstitialAdFinished(int errorCode)
  {
    // The hook runs before the superclass finish handling and is then cleared, so it fires at most
    // once per registration.
    if(onBeforeInterstitialAdFinishedListener != null) {
      onBeforeInterstitialAdFinishedListener.onBeforeInterstitialAdFinished();
      onBeforeInterstitialAdFinishedListener = null;
    }
    super.onInterstitialAdFinished(errorCode);
  }

  @Override
  public void onInterstitialAdRewarded()
  {
    baseActivity.onInterstitialAdRewarded();
  }

  // ------------------------------  Getter / Setter  -----------------------------
  public void runOnceOnBeforeInterstitialAdFinishedListener(OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinished)
  {
    // Replaces any hook that has not run yet; passing null cancels it.
    this.onBeforeInterstitialAdFinishedListener = onBeforeInterstitialAdFinished;
  }

  public void setActivity(BaseActivity baseActivity)
  {
    this.baseActivity = baseActivity;
  }

  // ------------------------------  Interfaces  -----------------------------
  public interface OnBeforeInterstitialAdFinishedListener
  {
    void onBeforeInterstitialAdFinished();
  }
}
