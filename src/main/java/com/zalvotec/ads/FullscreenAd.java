/*
 * Wraps one fullscreen ad (interstitial, rewarded or app-open) in a state machine that loads it,
 * watches the load with a timeout thread, shows it and reports one final status to a listener.
 * Callers either preload and later call showIfPreloadedAndAllowedToShow_and_preloadAnother, or
 * call tryToShow to load and show as soon as the ad arrives; both paths go through load(), which
 * sets LOADING, may start the timeout thread and starts the load on the main thread. The callbacks
 * installed by setAdListener move the state on and persist counters and show times in the shared
 * settings. triggerOnFinish clears the listener, so a null listener marks a finished session and
 * blocks later show and preload requests.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class for handling fullscreen ads (interstitials, rewarded, app-open)
 * One instance per one ad unit.
 * It does these things:
 * - pre-load of the ad
 * - timeout-monitor while loading
 * - handles ad events and state updates
 * - show the ad (when preloaded) or show ASAP (load-then-show it)
 */
public class FullscreenAd {
	/**
	 * Callbacks for one show session; onInterstitialAdFinished reaches a given stored listener at
	 * most once, because triggerOnFinish clears the reference before calling it.
	 */
	public interface FullscreenAdListener {
		boolean onInterstitialAdBeforeOpened();  // return true to allow showing of it
		void onInterstitialAdOpened();
		void onInterstitialAdRewarded();
		void onInterstitialAdLeftApplication(String adUnitId, int leftAppCount);
		void onInterstitialAdFinished(int statusCode);
	}

	/**
	 * Forwards every callback to the wrapped listener, so a subclass can override single callbacks
	 * and delegate the rest.
	 */
	public static class ExtFullscreenAdListener implements FullscreenAdListener {
		FullscreenAdListener fullscreenAdListener;
		public ExtFullscreenAdListener(FullscreenAdListener fullscreenAdListener) {
			this.fullscreenAdListener = fullscreenAdListener;
		}
		@Override
		public boolean onInterstitialAdBeforeOpened() {
			return fullscreenAdListener.onInterstitialAdBeforeOpened();
		}

		@Override
		public void onInterstitialAdOpened() {
			fullscreenAdListener.onInterstitialAdOpened();
		}

		@Override
		public void onInterstitialAdLeftApplication(String adUnitId, int leftAppCount) {
			fullscreenAdListener.onInterstitialAdLeftApplication(adUnitId, leftAppCount);
		}

		@Override
		public void onInterstitialAdFinished(int statusCode) {
			fullscreenAdListener.onInterstitialAdFinished(statusCode);
		}

		@Override
		public void onInterstitialAdRewarded() {
			fullscreenAdListener.onInterstitialAdRewarded();
		}
	}


	enum State {
		PENDING,
		LOADING,
		LOADED,
		ERROR,
		SHOWING,
		CLOSED;

		/**
		 * One-letter codes for analytics strings; LOADED maps to D because L is taken by LOADING,
		 * and null gives n.
		 */
		public static String abr(State state) {
			if (state == null)
				return "n";
			if (state == PENDING)
				return "P";
			if (state == LOADING)
				return "L";
			if (state == LOADED)
				return "D";
			if (state == ERROR)
				return "E";
			if (state == SHOWING)
				return "S";
			if (state == CLOSED)
				return "C";
			return "_";
		}
	}

	private static final boolean DEBUG_PRELOADING = false;
	private static final boolean DEBUG_ADMOB_INTERSTITIAL_TIMEOUT = false;

	/**
	 * Negative codes passed to onInterstitialAdFinished; onAdFailedToLoad passes the platform's
	 * own error code instead, so listeners can also receive non-negative values.
	 */
	public static final int STATUS_CODE_ERROR_UNKNOWN = -9;
	public static final int STATUS_CODE_ERROR_INTERSTITIALS_DISABLED = -6;
	public static final int STATUS_CODE_SHOWN_AND_CLOSED = -1;
	private static final int STATUS_CODE_ERROR_TIMEOUT = -2;
	static final int STATUS_CODE_ERROR_OVERWRITTEN = -3;
	static final int STATUS_CODE_ERROR_TOO_SOON = -4;
	static final int STATUS_CODE_ERROR_ALREADY_SHOWING = -7;
	static final int STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED = -8;

	public static final String AD_SHOW_KEY_PREFIX = "__ad_show_";

	private AdsPlatform adsPlatform;
	private com.solvelin.ads.Ad ad;
	Activity activity;

	private AdType adType;
	private Toast _lastToast;
	FullscreenAdListener fullscreenAdListener;

	/**
	 * Volatile so getState can read it without the lock; every assignment happens while holding
	 * the instance lock.
	 */
	private volatile State state = State.PENDING;
	/**
	 * Reset to 0 by onAdLoaded and raised by each failure; together with preloadAttempts it drives
	 * the backoff in preload.
	 */
	int consecutiveFailedLoads = 0;
	int preloadAttempts = 0;
	private static final int MAX_CONSECUTIVE_FAILED_LOADS = 2;

	private Thread timeoutMonitorThread;
	/**
	 * When true, onAdLoaded shows the ad immediately instead of only keeping it loaded.
	 */
	private boolean showOnAdLoaded = false;
	boolean preloadNextAfterClosingAd = true;


	/**
	 * Throws Error for an unsupported type or a null ad; if the platform already holds a loaded
	 * ad, the instance starts as LOADED, so the preload below does nothing.
	 */
	FullscreenAd(Activity activity, AdsPlatform adsPlatform, AdHelper.AdInfo adInfo, FullscreenAdListener fullscreenAdListener) {
		synchronized (this) {
			this.activity = activity;
			this.adsPlatform = adsPlatform;
			adType = adInfo.adType;
			this.preloadNextAfterClosingAd = adInfo.preloadNextAfterClosingAd;
			this.fullscreenAdListener = fullscreenAdListener;

			if (adType == AdType.Rewarded)
				ad = adsPlatform.getNewRewardedAd(activity, adInfo.adCode);
			else if (adType == AdType.AppOpen)
				ad = adsPlatform.getNewAppOpenAd(activity, adInfo.adCode);
			else if (adType == AdType.Interstitial)
				ad = adsPlatform.getNewInterstitialAd(activity, adInfo.adCode);
			else
				throw new Error("Unsupported adType=" + adType);
			if (ad == null)
				throw new Error("Invalid ad=null for adType=" + adType);

			if (ad.isLoaded())
				state = State.LOADED;
		}
		preload();
	}

	/**
	 * Shows only when already LOADED and the listener allows it; otherwise starts a preload and
	 * returns false, so true means a show was actually issued.
	 */
	public boolean showIfPreloadedAndAllowedToShow_and_preloadAnother() {
		synchronized (this) {
			if (wasOnFinishAlreadyCalledOnListener()) {
				D.w("onFinish has already been called for this listener, do nothing");
				return false;
			}
			if (state == State.LOADED) {
				// Reinstalls the ad callbacks with no timeout thread to interrupt, since no load
				// is pending.
				setAdListener(null);
				if (triggerOnFinishIfAdNotAllowedToShow())
					return false;
				showAd();
				AdHelper.sendAdEvent("showIfPreloaded_st=" + State.LOADED, "shown");
				return true;
			} else {
				preload();
				return false;
			}
		}
	}

	/**
	 * Any state other than LOADING or LOADED is reset to PENDING so load() starts a fresh load
	 * that shows on arrival; a load already running is only flagged to show.
	 */
	public void tryToShow(int showTimeoutMs) {
		synchronized (this) {
			if (wasOnFinishAlreadyCalledOnListener()) {
				D.w("onFinish has already been called for this listener, do nothing");
				return;
			}
			if (state != State.LOADING && state != State.LOADED)
				state = State.PENDING;
			load(true, showTimeoutMs);
		}
	}

	public void preload() {
		preload(true);
	}

	public void preload(boolean checkListener) {
		synchronized (this) {
			if (checkListener && wasOnFinishAlreadyCalledOnListener()) {
				D.w("onFinish has already been called for this listener, do nothing");
				return;
			}
			if (state != State.LOADING && state != State.LOADED) {
				preloadAttempts++;
				// Loads freely until two consecutive failures, then only once preloadAttempts
				// reaches consecutiveFailedLoads^1.5: with 2 failures that is about 2.83, so the
				// third attempt loads; with 3 failures about 5.2, so at least 6 attempts are
				// needed.
				if (consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS || preloadAttempts >= Math.pow(consecutiveFailedLoads, 1.5)) {
					load(false, AdHelper._getInterstitialLoadProgressTimeoutMs(activity));
				}
			}
		}
	}

	/**
	 * show=true asks for display as soon as the ad is loaded; a negative timeoutMs skips the
	 * timeout thread.
	 */
	private void load(final boolean show, final int timeoutMs) {
		synchronized (this) {
			// Resyncs the state when the platform reports a loaded ad that the state does not
			// reflect, unless the platform only shows when forced.
			if (!adsPlatform.onlyShowWhenForced() && !(state == State.LOADED) && ad.isLoaded()) {
				D.w("Invalid state: ad.isLoaded()=" + ad.isLoaded() + ", but state=" + state + ", t=" + ad.getAnalyticsAdInfo());
				A.sendAdWarningEvent("t=" + ad.getAnalyticsAdInfo() + ",isL=y,st=" + state);
				A.sendAdEvent("isL", "t=" + ad.getAnalyticsAdInfo() + ",st=" + State.abr(state) + "," + AdHelper.getAnalyticsInfo(activity), false, 1);
				state = State.LOADED;
			}

			// already loaded
			if (state == State.LOADED) {
				// The show runs on the main thread and clears showOnAdLoaded so a later onAdLoaded
				// does not show again.
				if (show)
					AdHelper._runOnMainThread(new Runnable() {
						@Override
						public void run() {
							showOnAdLoaded = false;
							setAdListener(null);

							if (triggerOnFinishIfAdNotAllowedToShow())
								return;

							showAd();
							AdHelper.sendAdEvent("load_st=" + State.LOADED, "shown");
						}
					});
				return;
			}

			// currently showing ad
			if (state == State.SHOWING) {
				A.sendNonFatalException("itt_load_while_showing s=" + show + ",t=" + D.getTrace());
				return;
			}

			// loading already started
			if (state == State.LOADING) {
				// A second request joins the running load; its show flag overwrites the earlier
				// one.
				showOnAdLoaded = show;
				return;
			}
			state = State.LOADING;
			showOnAdLoaded = show;

			// Only one monitor exists at a time, and only resetForReuse clears the field, so later
			// loads in this instance run without a new timeout until then.
			if (timeoutMonitorThread == null && timeoutMs >= 0)
				startNewTimeoutThread(timeoutMs);

			AdHelper._runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// The callbacks get the current monitor so onAdLoaded or a final failure can
					// interrupt it.
					setAdListener(timeoutMonitorThread);
					try {
						debugPreloading("[interstitial preload STARTED for {SO}: {AC}]");
						if (!adsPlatform.onlyShowWhenForced() && ad.isLoaded()) {
							D.w("Invalid state: ad.isLoaded()=" + ad.isLoaded());
							A.sendAdWarningEvent(ad.getAnalyticsAdInfo() + ",loadAd called when ad isLoaded");
						}
						ad.loadAd(activity);
					} catch (Throwable ex) {
						D.e("e=" + ex);
						ex.printStackTrace();
						A.sendNonFatalException(ex);
						Toast.makeText(activity, "Google Play Services is outdated. Please update it from the Play Store.", Toast.LENGTH_LONG).show();
						debugPreloading("[interstitial load error: " + ex.getMessage() + "]");
					}

				}
			});
		}
	}

	/**
	 * Sleeps timeoutMs and, if the ad is still LOADING, marks ERROR and finishes with the timeout
	 * status; an interrupt from onAdLoaded, a final failure or resetForReuse ends the thread
	 * silently.
	 */
	private void startNewTimeoutThread(final int timeoutMs) {
		timeoutMonitorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(timeoutMs);
					synchronized (FullscreenAd.this) {
						if (state == State.LOADING) {
							D.w("ad loading timed out! triggerOnFinish with STATUS_CODE_ERROR_TIMEOUT");
							A.sendAdEvent("loading_timed_out", ad.getAnalyticsAdInfo(), false, 1);
							A.sendAdEvent("loading_timed_out", AdHelper.getAdsShown(activity, AdType.Interstitial) == 0 ? "first" : "later,st=" + state, false, 1);
							A.sendAdEvent("loading_timed_out", ad.getAnalyticsAdInfo() + "," + AdHelper.getDeviceUniqueId(activity), false, 1);
							A.sendAdEvent("lto_unq", ad.getAnalyticsAdInfo() + "," + A.getRegion() + "," + A.getDevice(), false, 0);
							state = State.ERROR;
							triggerOnFinish(STATUS_CODE_ERROR_TIMEOUT);
						} else
							A.sendAdWarningEvent("loading_timed_out_state=" + state);
					}
				} catch (InterruptedException ex) {
				}
			}
		});
		timeoutMonitorThread.start();
	}

	// return true to NOT show
	private boolean triggerOnFinishIfAdNotAllowedToShow() {
		// With no listener the ad may show; a listener that refuses, or one that allows while the
		// activity is finishing, ends the session with STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED.
		if (fullscreenAdListener != null) {
			boolean allowedToShow = fullscreenAdListener.onInterstitialAdBeforeOpened();
			if (allowedToShow && activity.isFinishing() || !allowedToShow) {
				triggerOnFinish(STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED);
				return true;
			}
		}
		return false;
	}

	private void setAdListener(final Thread timeoutMonitorThread) {
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				synchronized (FullscreenAd.this) {
					consecutiveFailedLoads = 0;
					// A successful load resets the click counter that onAdLeftApplication
					// increments.
					AdHelper.getSettings(activity).edit().putInt("last_ad_clicks", 0).apply();

					A.sendAdEvent("onAdLoaded", "t=" + ad.getAnalyticsAdInfo(), false, 1);
					sendLoadTimeEvent("success");
					debugPreloading("[interstitial preload SUCCESS for {SO}: {AC}]");

					// LOADED is accepted here too, so a repeated load callback still clears the
					// monitor and applies the pending show.
					if (state == State.LOADING || state == State.LOADED) {
						state = State.LOADED;
						if (timeoutMonitorThread != null)
							timeoutMonitorThread.interrupt();

						// trigger onFinish if IAP no longer allows ads
						if (triggerOnFinishIfAdNotAllowedToShow())
							return;

						// show ad if set
						if (showOnAdLoaded)
							showAd();

					} else if (state == State.ERROR) {
						// A load that arrives after a timeout or failure is kept as LOADED for a
						// later show, without notifying anyone.
						state = State.LOADED;
					} else {
						state = State.LOADED;
						A.sendAdEvent("invalid_state_onAdLoaded", "state=" + state, false, 1);
					}
				}
			}

			@Override
			public void onAdFailedToLoad(int i) {
				synchronized (FullscreenAd.this) {
					consecutiveFailedLoads++;
					// retry only on error code 2
					final boolean tryAgain = consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS && i == 2;
					sendLoadTimeEvent("fail");
					sendLoadTimeEvent("fail code " + i);
					A.sendAdEvent("fail", "rec=" + A.yn(tryAgain) + ",code=" + i + ",t=" + ad.getAnalyticsAdInfo() + ",st=" + State.abr(state) + ",cfl=" + consecutiveFailedLoads, false, 1);
					debugPreloading("[interstitial preload FAILED for {SO}: {AC}, cons-fails=" + consecutiveFailedLoads + "]");
					if (state == State.LOADING || state == State.LOADED) {
						// ERROR is set even when retrying, so the retry finds a non-loading state
						// and starts a fresh load.
						state = State.ERROR;

						if (!tryAgain) {
							if (timeoutMonitorThread != null)
								timeoutMonitorThread.interrupt();
							triggerOnFinish(i);
						}
					}

					if (tryAgain) {
						// A pending show is retried with show enabled; otherwise the retry goes
						// through preload(), so the backoff check and the listener check apply again.
						if (showOnAdLoaded && !wasOnFinishAlreadyCalledOnListener())
							load(true, AdHelper._getInterstitialLoadProgressTimeoutMs(activity));
						else
							preload();
					}
				}
			}

			@Override
			public void onAdOpened() {
				// Runs without the lock; stores the show time and count before telling the
				// listener.
				updateAndLogAdLastShowTime(activity, adType, ad);
				if (fullscreenAdListener != null)
					fullscreenAdListener.onInterstitialAdOpened();
			}

			@Override
			public void onAdLeftApplication() {
				SharedPreferences settings = AdHelper.getSettings(activity);
				// The log and listener get the count before this click, e.g. 0 for the first click
				// after a successful load.
				int clickedAds = settings.getInt("last_ad_clicks", 0);
				settings.edit().putInt("last_ad_clicks", clickedAds + 1).apply();
				AdHelper.logAdLeftApp(activity, adType, ad.getAnalyticsAdInfo(), clickedAds);
				if (fullscreenAdListener != null)
					fullscreenAdListener.onInterstitialAdLeftApplication(ad.getAdUnitId(), clickedAds);
			}

			@Override
			public void onAdClosed() {
				synchronized (FullscreenAd.this) {
					// The finish is reported before the state becomes CLOSED; preload(false) then
					// skips the listener check because the listener was just cleared.
					triggerOnFinish(STATUS_CODE_SHOWN_AND_CLOSED);

					state = State.CLOSED;

					if (preloadNextAfterClosingAd(adType)) {
						preload(false);
					}
					AdHelper.sendAdEvent(ad.getAnalyticsAdInfo(), "closed");
				}
			}

			@Override
			public void onRewarded() {
				SharedPreferences settings = AdHelper.getSettings(activity);
				final int REWARDED_PERIOD_DAYS = 7;
				// The new no-ads end time starts from the later of now and the stored end time, so
				// an unexpired end time is extended rather than restarted.
				final int rewardedAdsRewards = AdHelper.getSettings(activity).getInt("rewarded_ads_rewards", 0) + 1;

				Date noAdsEndTime = AdHelper.getDateSafe(settings.getString("rewarded_ad_no_ads_end_time", null));
				Date now = new Date();
				if(noAdsEndTime == null || noAdsEndTime.compareTo(now) < 0)
					noAdsEndTime = now;
				noAdsEndTime = AdHelper.addTime(noAdsEndTime, REWARDED_PERIOD_DAYS, 5);
				final String noAdsUntilStr = AdHelper.DATE_FORMAT.format(noAdsEndTime);
				settings.edit()
						.putInt("rewarded_ads_rewards", rewardedAdsRewards)
						.putString("rewarded_ad_no_ads_end_time", noAdsUntilStr)
						.apply();
				AdHelper.sendAdEvent(ad.getAnalyticsAdInfo(), "rewarded");
				if (fullscreenAdListener != null)
					fullscreenAdListener.onInterstitialAdRewarded();
			}
		});
	}

	/**
	 * Increments the per-type shown count and stores show times; rewarded ads and the other types
	 * write separate keys.
	 */
	private static void updateAndLogAdLastShowTime(Context context, AdType adType, com.solvelin.ads.Ad ad) {
		// update ad-show time
		int adsShown = AdHelper.getAdsShown(context, adType) + 1;
		if (adType == AdType.Rewarded) {
			AdHelper.getSettings(context).edit()
					.putString("rewarded_ad_last_show_time", AdHelper.DATE_FORMAT.format(new Date()))
					.putInt("rewarded_ads_shown", adsShown)
					.apply();

			AdHelper.sendAdEvent("rewarded", "opened");
			A.setUserPropertyFlooredExponentially("rw_ads_shown", adsShown);
		} else {
			// setting "ad_last_show_time" contains the date of all fullscreen ads (interstitials and AppOpen)
			String lastTimeKey = adType == AdType.AppOpen ? "appopen_ad_last_show_time" : "interstitial_ad_last_show_time";
			String formattedDate = AdHelper.DATE_FORMAT.format(new Date());
			AdHelper.getSettings(context).edit()
					.putString("ad_last_show_time", formattedDate)
					.putString(lastTimeKey, formattedDate)
					.putString("last_ad_class", ad.getClass().getSimpleName())
					.putInt("interstitial_ads_shown", adsShown)
					.putBoolean("last_ad_is_slow", ad.isSlow())
					.apply();

			AdHelper.sendAdEvent("interstitial", "opened, t=" + ad.getAnalyticsAdInfo());
			A.setUserPropertyFlooredExponentially("itt_ads_shown", adsShown);
			// Fires only when this open brings the stored count to 1, i.e. the first recorded
			// open.
			if (adsShown == 1)
				A.sendAdEvent("first ad opened", "opened", false, 1);
		}
		A.setUserProperty("country", A.getCountry());
	}

	/**
	 * Clears the listener before calling it, so a reentrant call from the callback, or any later
	 * event, finds null and is only logged, never delivered twice.
	 */
	void triggerOnFinish(int status) {
		if (fullscreenAdListener != null) {
			final FullscreenAdListener adListener = fullscreenAdListener;
			fullscreenAdListener = null;
			adListener.onInterstitialAdFinished(status);
		} else {
			D.printCallers();
			D.e("INVALID STATE: fullscreenAdListener is null when triggerOnFinish called with statusCode=" + status);
			A.sendNonFatalException("Invalid fullscreenAdListener=" + fullscreenAdListener + ", statusCode=" + status);
		}
	}

	/**
	 * On debug devices a snapshot is stored under AD_SHOW_KEY_PREFIX plus the time in seconds, so
	 * two shows within the same second share one entry.
	 */
	private void showAd() {
		synchronized (this) {
			if (D.isDebugDevice(activity)) {
				SharedPreferences settings = AdHelper.getSettings(activity);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				String key = AD_SHOW_KEY_PREFIX + df.format(new Date());  // add current time to distinguish logs
				String adsShownStr = AdHelper.getAdsShown(activity, adType) + "";
				String noAdsUntilStr = "daip=false";
				int orientation = activity.getResources().getConfiguration().orientation;
				String value = "s=" + state + ", or=" + orientation + ", lstk=" + settings.getString("interstitial_ad_last_show_time", "?") + ", " + noAdsUntilStr + ", as=" + adsShownStr + ", ac=" + AdHelper.getAdsLeftApp(activity, adType) + ", lis=" + (fullscreenAdListener != null) + ", t=" + ad.getAnalyticsAdInfo();
				settings.edit().putString(key, value).apply();
			}
			// SHOWING is set before show() so a load request made during display is rejected.
			state = State.SHOWING;
			ad.show(activity);
			AdHelper.sendAdEvent("showAd", "t=" + ad.getAnalyticsAdInfo());
		}
	}

	boolean isAdShowing() {
		synchronized (this) {
			return state == State.SHOWING;
		}
	}

	private void debugPreloading(String debugStr) {
	}

	private boolean preloadNextAfterClosingAd(AdType adType) {
		return preloadNextAfterClosingAd;
	}

	private void sendLoadTimeEvent(String eventStr) {
	}

	/**
	 * A null listener means the finish was delivered already or no listener was given.
	 */
	private boolean wasOnFinishAlreadyCalledOnListener() {
		return fullscreenAdListener == null;
	}

	/**
	 * Drops the monitor thread unless a load is running, so the next load can start a new timeout
	 * while a running load keeps its monitor.
	 */
	void resetForReuse() {
		synchronized (this) {
			if (state != State.LOADING && timeoutMonitorThread != null) {
				if (!timeoutMonitorThread.isInterrupted())
					timeoutMonitorThread.interrupt();
				timeoutMonitorThread = null;
			}
		}
	}

	public Ad getAd() {
		return ad;
	}

	/**
	 * Reads the volatile field without taking the lock.
	 */
	public State getState() {
		return state;
	}

	@Override
	public String toString() {
		return ad.getAnalyticsAdInfo();
	}
}
