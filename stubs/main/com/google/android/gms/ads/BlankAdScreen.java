// Part of the Google Mobile Ads SDK stand-in (not an SDK class): what the stand-in ads share.
// Loads finish on the main looper; showing puts a blank full-screen dialog over the activity,
// which the user closes with a tap or Back, as a real ad's close button.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.rewarded.RewardItem;

public final class BlankAdScreen {

	private BlankAdScreen() {
	}

	/**
	 * Runs the callback on the main looper, after the caller returns, as the SDK delivers them.
	 */
	public static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	/**
	 * Shows the blank ad; onShown runs once it is on screen, onDismissed once the user closed it.
	 */
	public static void show(Activity activity, Runnable onShown, final Runnable onDismissed) {
		final Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View blank = new View(activity);
		blank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screen.dismiss();
			}
		});
		screen.setContentView(blank);
		screen.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDismissed.run();
			}
		});
		screen.show();
		post(onShown);
	}

	/**
	 * Shows the blank ad of a full-screen ad: the callback, if any, hears it shown and dismissed;
	 * the reward listener, if any, earns the reward once it shows.
	 */
	public static void show(Activity activity, final FullScreenContentCallback callback, final OnUserEarnedRewardListener rewardListener) {
		show(activity, new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onAdShowedFullScreenContent();
					callback.onAdImpression();
				}
				if (rewardListener != null)
					rewardListener.onUserEarnedReward(new RewardItem() {});
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.onAdDismissedFullScreenContent();
			}
		});
	}
}
