package com.zalvotec.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads.InterstitialAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Drives one interstitial through PENDING, LOADING, LOADED, SHOWING and CLOSED or ERROR, calling
 * the finish listener at most once per listener.
 */
public class InterstitialAdLoader {
	private static final boolean DEBUG_PRELOADING = false;
	private static final boolean DEBUG_ADMOB_INTERSTITIAL_TIMEOUT = false;

	private long loadStartTimeMs = -1;

	// preloading states
	private enum State {PENDING, LOADING, LOADED, ERROR, SHOWING, CLOSED}

	/**
	 * Written from the main thread, the timeout thread and synchronized callers.
	 */
	private volatile State state = State.PENDING;// volatile necessary here as it is checked on multiple threads

	// bookkeeping vars
	public String _lastErrorDesc;

	// globals
	Activity activity;
	@Nullable
	InterstitialAdEventsListener activeFinishListener;// save the last requested finish listener here
	private InterstitialAd ad;
	private Toast _lastToast;
	private int consecutiveFailedLoads = 0;
	private int preloadAttempts = 0;

	boolean showOnAdLoaded = false;

	/**
	 * Custom status codes for onInterstitialAdFinished(int)<b>
	 * Otherwise the ad's load error code is passed
	 */
	public static final int
		STATUS_CODE_SHOWN_AND_CLOSED = -1,
		STATUS_CODE_ERROR_TIMEOUT = -2,
		STATUS_CODE_ERROR_OVERWRITTEN = -3,
		STATUS_CODE_ERROR_TOO_SOON = -4,
		STATUS_CODE_ERROR_INSTALL_TIME_INTERSTITIAL_INAPPLICABLE = -5,
		STATUS_CODE_ERROR_INTERSTITIALS_DISABLED = -6,
		STATUS_CODE_ERROR_ALREADY_SHOWING = -7,
		STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED = -8;

	/*_ CONFIGS ________________________________________________________________ */

	// Below MAX_CONSECUTIVE_FAILED_LOADS consecutive failed loads it always retries;
	// after that it retries only once preloadAttempts >= consecutiveFailedLoads ^ 1.5
	public static final int MAX_CONSECUTIVE_FAILED_LOADS = 2;

	/*_ _______________________________________________________________________ */

	/**
	 * @param listener Must not be null!
	 */
	InterstitialAdLoader(@NonNull Activity activity, AdsPlatform adsPlatform, @NonNull final InterstitialAdEventsListener listener) {
		if (listener == null)
			throw new Error("Invalid listener=" + listener);

		this.activity = activity;
		this.activeFinishListener = listener;
		ad = adsPlatform.getNewInterstitialAd(activity);
		//noinspection OverridableMethodCallDuringObjectConstruction
		_preload();
		}

	/*_ _______________________________________________________________________ */

	public InterstitialAd getAd() {
		return ad;
	}

	public State getState() {
		return state;
	}

	/*_ _______________________________________________________________________ */

	/**
	 * Shows the ad if it is already loaded and allowed to show, otherwise starts preloading one
	 */
	public synchronized boolean showIfPreloadedAndAllowedToShow_and_preloadAnother() {
		// Return immediately if listener was already called (ads from previous activity)
		if (onFinishAlreadyCalledOnListener()) {
			D.w("onFinish has already been called for this listener, do nothing");
			return false;
		}

		if (state == State.LOADED) {
			if (triggerOnFinishIfAdNotAllowedToShow())
				return false;

			// show before preloading another!
			_showAd();

			// schedule load AFTER 1st gets closed

			return true;
			}
		else
			_preload();

		return false;
		}

	/**
	 * Preload ad without showing it; show it later with showIfPreloadedAndAllowedToShow_and_preloadAnother
	 * It won't preload another while loading or loaded
	 */
	public void preload() {
		_preload();
		}

	/** Return immediately if listener was already called (ads from previous activity)*/
	private boolean onFinishAlreadyCalledOnListener() {
		return activeFinishListener == null;
		}

	/*_ _______________________________________________________________________ */

	/**
	 * Loads the ad if needed and shows it once loaded
	 *
	 * @param timeout in milliseconds, negative for no timeout
	 */
	public synchronized void tryToShow(final int timeout) {
		// Return immediately if listener was already called (ads from previous activity)
		if (onFinishAlreadyCalledOnListener()) {
			D.w("onFinish has already been called for this listener, do nothing");
			return;
			}

		final boolean show = true;

		// ERROR, CLOSED or SHOWING are reset so _load starts a fresh request; a load in flight or
		// a loaded ad is reused.
		if (state != State.LOADING && state != State.LOADED)
			state = State.PENDING;// to allow for restart
		_load(show, timeout);
		}

	public int getPreloadAttempts() {
		return preloadAttempts;
		}

	/*_ _______________________________________________________________________ */

	private synchronized void _preload() {_preload(true);}

	private synchronized void _preload(boolean checkListener) {
		// Return immediately if listener was already called (ads from previous activity)
		if (checkListener && onFinishAlreadyCalledOnListener()) {
			D.w("onFinish has already been called for this listener, do nothing");
			return;
			}

		if (state == State.LOADING || state == State.LOADED)
			return;

		preloadAttempts++;

		// back off retrying after repeated failed loads
		if (consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS || preloadAttempts >= Math.pow(consecutiveFailedLoads, 1.5)) _load(false, -1);
		}

	/**
	 * AdListener and ad calls are made on the main thread
	 *
	 * @param show whether to show the ad once it is loaded
	 * @param timeoutMs load timeout in milliseconds, negative for no timeout
	 */
	private synchronized void _load(final boolean show, final int timeoutMs) {
		// safety net for desynchronization between state and ad.isLoaded()
		if (state != State.LOADED) {
			// Trusts the ad over the state field, so an ad that finished loading without our
			// listener still gets shown.
			if (ad.isLoaded()) {
				D.w("Invalid state: ad.isLoaded()=" + ad.isLoaded() + ", but state=" + state);
				A.sendAdWarningEvent("state is not LOADED when ad isLoaded");
				state = State.LOADED; // experimental failsafe
				}
			}

		if (state == State.LOADED) {
			if (show) {
				AdHelper._runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// To avoid ending up calling show() twice
						showOnAdLoaded = false;
						// Clears the listener so a late onAdLoaded cannot call _showAd a second
						// time; showOnAdLoaded is cleared first.
						setAdListener(null);// call this after the above

						if (triggerOnFinishIfAdNotAllowedToShow())
							return;

						_showAd();
						}
					});
				}
			return;
			}
		else if (state == State.SHOWING) {
			// already showing: only report, no load
			A.sendDebugEvent("itt_load_while_showing", "s=" + show + ",t=" + D.getTrace());
			return;
			}
		else {
			if (state == State.LOADING) {
				// already loading: only update whether to show it once loaded
				this.showOnAdLoaded = show;
				return;
				}
			}

		// no previous load is being performed, load it

		state = State.LOADING;

		final Thread timeoutMonitorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A negative timeout would make sleep throw, so the thread is only started
					// when timeoutMs >= 0.
					Thread.sleep(timeoutMs);
					synchronized (InterstitialAdLoader.this) {
						// Any load result already moved the state on, so a late timeout does
						// nothing.
						if (state != State.LOADING)
							return;

						D.w("ad loading timed out! _triggerOnFinish with STATUS_CODE_ERROR_TIMEOUT");
						A.sendAdEvent("loading_timed_out", ad.getAdUnitId(), false, 1.0F);
						state = State.ERROR;
						_lastErrorDesc = "timeout@" + timeoutMs;
						_triggerOnFinish(STATUS_CODE_ERROR_TIMEOUT);
						}
					}
				catch (InterruptedException ex) {}
				}
			});
		if (timeoutMs >= 0)
			timeoutMonitorThread.start();

		AdHelper._runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// set synchronously inside runnable (on main activity thread)
				InterstitialAdLoader.this.showOnAdLoaded = show;

				// A new listener is installed per load so each one holds the timeout thread for
				// its own load.
				setAdListener(timeoutMonitorThread);

				try {
					loadStartTimeMs = System.currentTimeMillis();
					_debugPreloading("[interstitial preload STARTED for {SO}: {AC}]");
					// loading throws when Google Play Services is missing or outdated
					if (ad.isLoaded()) {
						D.w("Invalid state: ad.isLoaded()=" + ad.isLoaded());
						A.sendAdWarningEvent("loadAd called when ad isLoaded");
						}
					ad.loadAd(activity);
					}
				catch (Throwable e) {
					D.e("e=" + e);
					e.printStackTrace();
					Toast.makeText(activity, "Google Play Services is outdated. Please update it from the Play Store.", Toast.LENGTH_LONG).show();
					_debugPreloading("[interstitial load error: " + e.getMessage() + "]");
					synchronized (InterstitialAdLoader.this) {
						if (state == State.LOADING) {
							state = State.ERROR;
							_lastErrorDesc = "exception@" + e;
							timeoutMonitorThread.interrupt();
							if (activeFinishListener != null)
								_triggerOnFinish(STATUS_CODE_ERROR_TIMEOUT);
							}
						}
					}
				}
			});
		}

	/*_ _______________________________________________________________________ */

	/**@return true if onInterstitialAdFinished called*/
	private boolean triggerOnFinishIfAdNotAllowedToShow() {
		if (activeFinishListener != null) {
			boolean activityAllowsToShow = activeFinishListener.onInterstitialAdBeforeOpened();
			//noinspection ConstantConditions,ConstantConditions
			if ((activityAllowsToShow && activity.isFinishing()) || !activityAllowsToShow) {
				_triggerOnFinish(STATUS_CODE_ERROR_IAP_NO_ADS_PURCHASED);
				return true;
				}
			}
		return false;
		}

	/*_ _______________________________________________________________________ */

	/**@param timeoutMonitorThread ref to the timeout thread or null*/
	private void setAdListener(@Nullable final Thread timeoutMonitorThread) {
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				synchronized (InterstitialAdLoader.this) {
					consecutiveFailedLoads = 0;
					AdHelper._getSettings(activity).edit().putInt("last_ad_clicks", 0).apply();// reset the click counter used in onAdLeftApplication
					_sendLoadTimeEvent("success");
					_debugPreloading("[interstitial preload SUCCESS for {SO}: {AC}]");
					// A load arriving after a timeout turned the state to ERROR still marks the ad
					// usable, but the listener was already finished so nothing is shown.
					if (state != State.LOADING && state != State.LOADED) {
						if (state == State.ERROR)
							state = State.LOADED;// restore
						return;
						}
					state = State.LOADED;

					if (timeoutMonitorThread != null)
						timeoutMonitorThread.interrupt();

					if (triggerOnFinishIfAdNotAllowedToShow())
						return;

					if (showOnAdLoaded) {
						_showAd();
						}
					}
				}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				synchronized (InterstitialAdLoader.this) {
					++consecutiveFailedLoads;

					// Retry only for error code 2 while below MAX_CONSECUTIVE_FAILED_LOADS consecutive fails
					boolean shouldScheduleReload = consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS && errorCode == 2;
					boolean listenerHasToBeCalledNow = true;

					// Failures arriving after SHOWING, CLOSED or ERROR change no state and do not
					// call the listener.
					if (state == State.LOADING || state == State.LOADED) {
						state = State.ERROR;
						_lastErrorDesc = "fail@" + errorCode;
						if (shouldScheduleReload) {
							// going to reload below, keep timeout alive
							listenerHasToBeCalledNow = false;
							}

						if (listenerHasToBeCalledNow) {
							if (timeoutMonitorThread != null)
								timeoutMonitorThread.interrupt();
							_triggerOnFinish(errorCode);
							}
						}

					if (shouldScheduleReload)
						_preload();
					_sendLoadTimeEvent("fail");
					_sendLoadTimeEvent("fail code " + errorCode);
					String consecStr = " cons-fails=" + consecutiveFailedLoads;
					_debugPreloading("[interstitial preload FAILED for {SO}: {AC}," + consecStr + "]");
					}
				}

			@Override
			public void onAdOpened() {
				if (activeFinishListener != null)
					activeFinishListener.onInterstitialAdOpened();

				AdHelper._sendAdEvent("interstitial", "opened");
				}

			@Override
			public void onAdLeftApplication() {
				SharedPreferences sp = AdHelper._getSettings(activity);
				// Counts clicks since the last successful load; the value passed on is the count
				// before this click.
				int clicks = sp.getInt("last_ad_clicks", 0);
				sp.edit().putInt("last_ad_clicks", clicks + 1).apply();

				if (activeFinishListener != null)
					activeFinishListener.onInterstitialAdLeftApplication(ad.getAdUnitId(), clicks);

				AdHelper._logAdLeftApp(activity, ad.getAdUnitId(), clicks);
				}

			@Override
			public void onAdClosed() {
				// Runs without the lock; the listener is finished before the state changes and the
				// next preload skips the listener check because it was just nulled.
				_triggerOnFinish(STATUS_CODE_SHOWN_AND_CLOSED);// call close on this interstitial's listener
				state = State.CLOSED;
				_preload(false);// Preload another for the next time
				AdHelper._sendAdEvent("interstitial", "closed");
				}
			});
		}

	void _triggerOnFinish(int statusCode) {
		if (activeFinishListener != null) {
			InterstitialAdEventsListener al = activeFinishListener;
			// Cleared before the call so a listener that triggers another show or load sees this
			// loader as finished.
			activeFinishListener = null; // nullify after _triggerOnFinish called
			al.onInterstitialAdFinished(statusCode);
			}
		else {
			D.printCallers();
			D.e("INVALID STATE: activeFinishListener is null when _triggerOnFinish called with statusCode=" + statusCode);

			A.sendDebugEvent("_triggerOnFinish activeFinishListener=null", "statusCode=" + statusCode);
			}
		}

	/*_ _______________________________________________________________________ */

	private void _showAd() {
		// Set before show() so callbacks raised during show() find the SHOWING state.
		state = State.SHOWING;// set before show()
		ad.show(activity);
		}


	/*_ _______________________________________________________________________ */

	// Listener for the interstitial ad events
	public interface InterstitialAdEventsListener {
		/**
		 * @return <b>true</b> if interstitial is allowed to show, <b>false</b> if it won't and onInterstitialAdFinished is called immediately
		 */
		public boolean onInterstitialAdBeforeOpened();

		/*_ INTERFACE METHODS ______________________________________________________ */

		public void onInterstitialAdOpened();

		public void onInterstitialAdLeftApplication(String adUnit, int clicks);

		/*_ _______________________________________________________________________ */

		/**
		 * @param statusCode one of the STATUS_CODE_* values or the ad load error code
		 */
		public void onInterstitialAdFinished(int statusCode);
		}

	/**
	 * Forwards all calls to the wrapped listener
	 */
	public static class ExtendedInterstitialAdEventsListener
			implements InterstitialAdEventsListener {
		/** does not allow null! */
		@NonNull
		InterstitialAdEventsListener interstitialAdEventsListener;

		protected ExtendedInterstitialAdEventsListener(@NonNull InterstitialAdEventsListener interstitialAdEventsListener) {
			this.interstitialAdEventsListener = interstitialAdEventsListener;
			}

		/*_ _______________________________________________________________________ */

		@Override
		public boolean onInterstitialAdBeforeOpened() {
			return interstitialAdEventsListener.onInterstitialAdBeforeOpened();
			}

		@Override
		public void onInterstitialAdOpened() {
			interstitialAdEventsListener.onInterstitialAdOpened();
			}

		@Override
		public void onInterstitialAdLeftApplication(String adUnit, int clicks) {
			interstitialAdEventsListener.onInterstitialAdLeftApplication(adUnit, clicks);
			}

		@Override
		public void onInterstitialAdFinished(int statusCode) {
			interstitialAdEventsListener.onInterstitialAdFinished(statusCode);
			}
		}

	/*_ _______________________________________________________________________ */

	private void _debugPreloading(String msg) {
		}

	public boolean isAdShowing() {
		return state == State.SHOWING;
		}

	private void _sendLoadTimeEvent(String suf) {
		long end = System.currentTimeMillis();
		// If no load was ever started loadStartTimeMs is -1, so this yields the current epoch
		// time.
		long time = end - loadStartTimeMs;
		String timeDesc = A.getHumanReadableRange(time) + "ms";

		AdHelper._sendFrequentAdEvent("interstitial load " + suf + " time", timeDesc);
		}
	}
