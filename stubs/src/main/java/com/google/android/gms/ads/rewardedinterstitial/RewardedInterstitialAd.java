/* Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAd: loads by unit id; show grants a reward, logs and dismisses. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedInterstitialAd extends FullScreenAd {

    private RewardedInterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedInterstitialAdLoadCallback callback) {
        load(adUnitId, callback, RewardedInterstitialAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // Ignores the activity; rewards without displaying any ad.
        present(rewardListener);
    }
}
