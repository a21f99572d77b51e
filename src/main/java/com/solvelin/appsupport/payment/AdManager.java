/*
 * Decides whether ads may appear and drives interstitial and banner ads through the configured
 * platforms. initialize builds the platform list from the ads_platforms resource, and
 * getDefaultPlatform (entry 0) must not be used before it. _getKnownAdTypeQuick combines the
 * settShowAds and settInAppPurchases app settings with InAppBillingHelper's purchase status, where
 * null means not yet known. Interstitial calls go to AdHelper, with a listener wrapper that
 * rechecks purchase status. The banner is built lazily into the holder given by setBannerAdHolder,
 * and the host's lifecycle callbacks pause, resume and destroy the ads.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.ads_admob.R;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.AdInfo;
import com.zalvotec.ads.InterstitialAdLoader;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * Controls the showing of ads, both interstitial and banner.
 */
public class AdManager {

	private static final boolean DEBUG = false;
	
	/**
	 * The shown code produces only NONE and INTERSTITIAL, with null standing for a status not yet
	 * known.
	 */
	private enum AdType {
		NONE,
		INTERSTITIAL,
		REWARDED
	}

	private BaseActivity<?, ?, ?> activity;
	private LinearLayout adHolder;
	private AdManagerEventsListener eventsListener;

	private AdInfo adBanner = new AdInfo();
	private AdInfo adInterstitial = new AdInfo();
	/**
	 * Lists both ad slots, so _updateAdLayout and onDestroyView visit each one. adVisible is the
	 * slot currently shown, or null.
	 */
	private AdInfo[] ads = new AdInfo[] {adInterstitial, adBanner};
	private AdInfo adVisible;

	/**
	 * Filled in resource order by initialize, and entry 0 serves as the default platform.
	 */
	public ArrayList<AdsPlatform> adsPlatforms = new ArrayList<AdsPlatform>();
	
	public AdManager(BaseActivity<?, ?, ?> activity, AdManagerEventsListener eventsListener)
	{
		this.activity = activity;
		this.eventsListener = eventsListener;
	}

	/**
	 * An unrecognised platform name throws an Error, which halts startup. Each platform is
	 * initialized only after the whole list is built, and the method always returns true.
	 */
	public boolean initialize(BaseActivity activity)
	{
		for(String platform : activity.getResources().getStringArray(R.array.ads_platforms))
		{
			if (platform.equals("admob"))
				adsPlatforms.add(new AdmobAdsPlatform());
			else if (platform.equals("self"))
				adsPlatforms.add(new SelfAdsPlatform());
			else
				throw new Error("module ads_" + platform + " not imported in settings.gradle, adshelper.gradle and above");
		}

		for(AdsPlatform adsPlatformiter : adsPlatforms)
			adsPlatformiter.initialize(activity);

		return true;
	}

	@NonNull
	public AdsPlatform getDefaultPlatform()
	{
		// Throws IndexOutOfBoundsException when the list is empty, for example before initialize
		// has run.
		return adsPlatforms.get(0);
	}

	public static boolean initialiseShowAds(Context context, BaseApplication app)
	{
		boolean appHasAds = app.appHasAds();
		return appHasAds;
	}

	public void preloadInterstitialAdIfAppropriate(@NonNull final InterstitialAdLoader.InterstitialAdEventsListener eventsListenerExternal)
	{
		try
		{
			if (!areInterstitialsPotentiallyEnabled()) return;

			AdHelper.preloadInterstitialAd(activity, getDefaultPlatform(), eventsListenerExternal);
		} catch (Throwable e) {
			// an invalid adCode is rethrown, other errors are only reported
			if (e.getMessage() != null && e.getMessage().startsWith("Invalid adCode="))
				throw e;

			// Failures other than an invalid ad code are shown as a toast, logged and sent as a
			// debug event, and are not propagated.
			activity.toast("Error: " + e.getMessage());
			e.printStackTrace();
			A.sendDebugEvent("AdManager.preloadInterstitialAd() error", "e=" + D.getExceptionInfo(e));
		}
	}
	public void showInstallTimeInterstitialAdIfAppropriate(@NonNull final InterstitialAdLoader.InterstitialAdEventsListener eventsListenerExternal)
	{
		// Only a definite false skips the ad and reports -5. A true or still-unknown (null) status
		// goes ahead.
		Boolean canShowAds = InAppBillingHelper.canShowAds(activity);
		if (canShowAds != null && !canShowAds)
			eventsListenerExternal.onInterstitialAdFinished(-5);
		else
		{
			InterstitialAdLoader.InterstitialAdEventsListener eventsListenerWrapper = getNewDoubleCheckListener(eventsListenerExternal);
			AdHelper.showInterstitialAdWithProgress(activity, adsPlatforms, false, eventsListenerWrapper);
		}
	}

	/**
	 * The wrapper rechecks purchase status just before the interstitial opens, and returning false
	 * blocks it. When in-app purchases are disabled it always allows the popup.
	 */
	InterstitialAdLoader.ExtendedInterstitialAdEventsListener getNewDoubleCheckListener(@NonNull final InterstitialAdLoader.InterstitialAdEventsListener eventsListenerExternal)
	{
		return new InterstitialAdLoader.ExtendedInterstitialAdEventsListener(eventsListenerExternal) {
			@Override
			public boolean onInterstitialAdBeforeOpened()
			{
				boolean allowAdPopup = true;
				if (activity.app.settInAppPurchases)
				{
					Boolean canShowAds = InAppBillingHelper.canShowAds(activity);
					if (canShowAds != null && !canShowAds)
						allowAdPopup = false;
				}
				return allowAdPopup;
			}
		};
	}

	public Boolean showInterstitialAdWithProgress(@Nullable final InterstitialAdLoader.InterstitialAdEventsListener eventsListenerExternal)
	{
		// Reports -6 to a non-null listener and returns false without touching AdHelper.
		if (!areInterstitialsPotentiallyEnabled())
		{
			if (eventsListenerExternal != null)
				eventsListenerExternal.onInterstitialAdFinished(-6);
			return false;
		}

		InterstitialAdLoader.InterstitialAdEventsListener eventsListenerWrapper = getNewDoubleCheckListener(eventsListenerExternal);
		return AdHelper.showInterstitialAdWithProgress(activity, adsPlatforms, true, eventsListenerWrapper);
	}
	public boolean showInterstitialAdIfPreloaded(@Nullable final InterstitialAdLoader.InterstitialAdEventsListener eventsListenerExternal)
	{
		if (!areInterstitialsPotentiallyEnabled())
		{
			if (eventsListenerExternal != null)
				eventsListenerExternal.onInterstitialAdFinished(-6);
			return false;
		}

		return AdHelper.showInterstitialAdIfPreloaded(activity, adsPlatforms, eventsListenerExternal);
	}

	/**
	 * Returns false only for a known NONE. For example, with ads enabled, purchases enabled and
	 * billing status not yet loaded, the type is null, so this returns true.
	 */
	public boolean areInterstitialsPotentiallyEnabled()
	{
		AdType knownAdTypeQuick = _getKnownAdTypeQuick();
		return knownAdTypeQuick == null || knownAdTypeQuick == AdType.INTERSTITIAL;
	}

	public void setBannerAdHolder(LinearLayout layoutBottom)
	{
		// The holder stays hidden until a banner is shown.
		adHolder = layoutBottom;
		if (adHolder != null)
			adHolder.setVisibility(View.GONE);
	}

	public void updateBannerAdWithIAPCheck() { updateBannerAdWithIAPCheck(false); }
	public void updateBannerAdWithIAPCheck(boolean justTrySync)
	{
		// Once the ad type has been resolved, the callback runs _updateBannerAd(false). That hides
		// the holder and resets an initialised banner.
		_getAdTypeAsync(new Runnable1<AdType>() {
			public void run(AdType adType) {
				_updateBannerAd(false);
			}
		});
	}

	/**
	 * true makes the banner the visible ad and shows it. false clears adVisible, hides the holder
	 * and resets the banner if it was built.
	 */
	private void _updateBannerAd(boolean showAds)
	{
		if (showAds)
		{
			adVisible = adBanner;
			_toggleAdBanner(true);
		}
		else {
			adVisible = null;
			if (adHolder != null)
				adHolder.setVisibility(View.GONE);
			if (adBanner.initialised)
				resetAdBanner();
		}
	}
	private void _toggleAdBanner(boolean showAds)
	{
		if (showAds)
		{
			if (!adVisible.initialised)
			{
				// Marked initialised right away, so a repeat call does not start a second build.
				// The AsyncTask's empty background step only defers building to onPostExecute on
				// the main thread.
				adVisible.initialised = true;
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						return null;
					}

					protected synchronized void onPostExecute(Void result) {
						// The activity may be finishing, or the banner may have been hidden, by
						// the time the deferred step runs.
						if (activity.isFinishingOrDestroyed()) return;
						if (adVisible == null) return;
						adVisible.buildBannerAd(activity, getDefaultPlatform());
						if (adVisible.hasAdView())
							if (adHolder != null)
								adHolder.addView(adVisible.getAdView(), 0);
						_updateAdLayout();
						if (eventsListener != null)
							eventsListener.onBannerAdShown();
					}
				}.execute();
			}
			// Runs straight away, before the deferred build finishes.
			_updateAdLayout();
			if (eventsListener != null)
				eventsListener.onBannerAdShown();
		}
		if (adHolder != null)
			adHolder.setVisibility(showAds ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows and resumes the visible slot, and hides and pauses every other slot. Null entries are
	 * skipped.
	 */
	private void _updateAdLayout()
	{
		for (AdInfo adInfo : ads) {
			if (adInfo == null) continue;
			if (adInfo == adVisible) {
				adInfo.setVisibility(View.VISIBLE);
				adInfo.resumeAd();
			}
			else
			{
				adInfo.setVisibility(View.GONE);
				adInfo.pauseAd();
			}
		}
	}

	public void onStart(Activity activity)
	{
		if (adsPlatforms != null)
			getDefaultPlatform().onStart(activity);
	}
	public void onResume()
	{
		if (adVisible != null)
			adVisible.resumeAd();
	}
	public void onPause()
	{
		if (adVisible != null)
			adVisible.pauseAd();
	}

	public void onStop(Activity activity)
	{
		if (adsPlatforms != null)
			getDefaultPlatform().onStop(activity);
	}
	public void onDestroyView()
	{
		// An exception from any destroy call is only printed, and it also skips clearing
		// adVisible.
		try
		{
			for (AdInfo adInfo2 : ads)
				adInfo2.destroy();
			adVisible = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void _getAdTypeAsync(final Runnable1<AdType> callback)
	{
		_getAdTypeAsync(callback, 2);
	}
	/**
	 * Uses the quick answer when it is known. Otherwise it waits for the billing query and retries
	 * while the status is still null. Starting from 2, the count goes 2, 1, 0, so there are at
	 * most three async queries, after which an unknown status becomes NONE.
	 */
	private void _getAdTypeAsync(final Runnable1<AdType> callback, final int retriesLeft)
	{
		AdType adTypeQuick = _getKnownAdTypeQuick();
		if (adTypeQuick != null)// found quickly
			callback.run(adTypeQuick);

		else
			InAppBillingHelper.canShowAdsAsync(activity,
				new Runnable() {
					@Override
					public void run()
					{
						if (InAppBillingHelper.canShowAds(activity) == null && retriesLeft != 0)
							_getAdTypeAsync(callback, retriesLeft-1);

						else
						{
							AdType adType = _getKnownAdTypeQuick();
							if (adType == null)	adType = AdType.NONE;
							callback.run(adType);
						}
					}
			});
	}
	/**
	 * Returns NONE when ads are off in settings. With purchases disabled, the billing status is
	 * ignored and the result is INTERSTITIAL. Otherwise a null, true or false status maps to null,
	 * INTERSTITIAL or NONE.
	 */
	@Nullable
	private AdType _getKnownAdTypeQuick()
	{
		AdType ret;
		if (activity.app.settShowAds)
		{
			Boolean canShowAds = activity.app.settInAppPurchases ? InAppBillingHelper.canShowAds(activity) : Boolean.TRUE;
			if (canShowAds == null)
				ret = null;
			else if (canShowAds)
				ret = AdType.INTERSTITIAL;
			else
				ret = AdType.NONE;
		}
		else
			ret = AdType.NONE;
		return ret;
	}

	/** Resets only the banner ad, not all ads.
	 */
	public void reset()
	{
		D.w("");
		if (adBanner.initialised)
			resetAdBanner();
	}

	private <AS extends BaseActivityState, DF extends BaseDrawerFragment<?>> void resetAdBanner()
	{
		D.w("");
		adBanner.resetAdBanner();
	}
}
