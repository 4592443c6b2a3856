/* Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAd: loads by unit id; show grants a reward, logs and dismisses. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class RewardedInterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedInterstitialAd() {
    }

    /** Delivers a new ad for a non-empty unit id, otherwise a LoadAdError, on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedInterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError("no ad unit id"));
            } else {
                callback.onAdLoaded(new RewardedInterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * Logs the show, then on the main thread grants the reward and reports dismissal to whichever
     * callback is set when the posted task runs.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Log.i("AdStandIn", "RewardedInterstitialAd shown");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
