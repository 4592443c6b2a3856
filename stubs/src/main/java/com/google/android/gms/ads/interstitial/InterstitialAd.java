/* Stand-in for the Google Mobile Ads SDK's InterstitialAd: loads by unit id and "shows" by logging and dismissing. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback callback) {
        load(adUnitId, callback, InterstitialAd::new);
    }

    public void show(Activity activity) {
        // Ignores activity; nothing is displayed.
        present(null);
    }
}
