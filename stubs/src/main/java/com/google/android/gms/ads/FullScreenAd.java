/* Stand-in for the Google Mobile Ads SDK's full-screen ads: the load and show that the interstitial, rewarded and rewarded-interstitial ads share. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Supplier;

public abstract class FullScreenAd {
    /** Set by a test: the user closes the next ad shown before it grants its reward. */
    public static boolean closeNextBeforeReward;
    private FullScreenContentCallback fullScreenContentCallback;

    /** Delivers a new ad for a non-empty unit id, otherwise a LoadAdError, on the main thread. */
    protected static <T> void load(String adUnitId, AdLoadCallback<T> callback, Supplier<T> ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError("no ad unit id"));
            } else {
                callback.onAdLoaded(ad.get());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * Logs the show, then on the main thread grants the reward (rewarded kinds, unless closed
     * early) and reports the dismissal to whichever callback is set when the posted task runs.
     */
    protected void present(OnUserEarnedRewardListener rewardListener) {
        Log.i("AdStandIn", getClass().getSimpleName() + " shown");
        boolean closedEarly = closeNextBeforeReward;
        closeNextBeforeReward = false;
        // Nothing is displayed: reward and dismissal follow at once, where the SDK waits for the
        // user.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rewardListener != null && !closedEarly) {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
