/*
 * Loads and shows AdMob interstitial, rewarded, rewarded-interstitial and native ads for one
 * activity, and passes the results back to the hosting context through AdmobCallbacks. Each Load
 * method stores the loaded ad in a field that the matching Show method reads, so a Show call made
 * before its load completes does nothing. A failed load retries itself while a counter in AppData
 * is above zero, and a successful load sets that counter back to 1. Both rewarded flows share the
 * RewardEarned flag: the reward listener sets it, and the dismiss callback reports onRewardShowed
 * and clears it.
 */
package site.ixmetec.dvpn.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.interfaces.AdmobCallbacks;

/**
 * Serves as the reward listener for rewarded interstitial ads; ShowInterstitialRewardedAd passes
 * this instance to show().
 */
public class AdmobUtils implements OnUserEarnedRewardListener {
    private Context context;
    private Activity activity;
    private InterstitialAd AppOpenInterstitialAd;
    private InterstitialAd MainInterstitialAd;
    private RewardedAd NormalRewardedAd;
    /**
     * Ad unit ids are kept so the show callbacks, which receive no id, can reload the same unit
     * afterwards.
     */
    private String NormalRewardedAdsId;
    private RewardedInterstitialAd InterstitialRewardedAd;
    private String InterstitialRewardedAdsId;
    private AdmobCallbacks admobCallbacks;
    /**
     * Set when a reward is earned during either rewarded ad, then read and cleared when that ad is
     * dismissed.
     */
    private boolean RewardEarned = false;

    public AdmobUtils(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // The context must implement AdmobCallbacks, or this cast throws ClassCastException when
        // the object is built.
        admobCallbacks = (AdmobCallbacks) context;
    }

    public void LoadAppOpenInterstitialAd(String AdsId) {
        InterstitialAd.load(context, AdsId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        AppOpenInterstitialAd = interstitialAd;
                        // A success resets the retry budget, so a later failing load gets one more
                        // attempt before it stops.
                        AppData.TryToLoadAppOpenAd = 1;
                        // The app-open interstitial is shown as soon as it loads, with no separate
                        // show call from the host.
                        ShowAppOpenInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Example: with the counter at 1, a failure lowers it to 0 and loads
                        // again; if that load also fails, the counter is 0 and retrying stops
                        // without notifying anyone.
                        if (AppData.TryToLoadAppOpenAd != 0) {
                            AppData.TryToLoadAppOpenAd -= 1;
                            LoadAppOpenInterstitialAd(AdsId);
                        }
                    }
                });
    }

    public void LoadMainInterstitialAd(String AdsId) {
        InterstitialAd.load(context, AdsId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                MainInterstitialAd = interstitialAd;
                // Same retry budget rule as the app-open ad, but the ad is only stored here until
                // ShowMainInterstitialAd is called.
                AppData.TryToLoadMainInitAd = 1;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (AppData.TryToLoadMainInitAd != 0) {
                    AppData.TryToLoadMainInitAd -= 1;
                    LoadMainInterstitialAd(AdsId);
                }
            }
        });
    }

    public void LoadNormalRewardedAd(String AdsId) {
        NormalRewardedAdsId = AdsId;
        RewardedAd.load(context, AdsId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                NormalRewardedAd = rewardedAd;
                AppData.TryToLoadRewardedAd = 1;
                // The host is notified on every successful load, including the reloads started
                // after a rewarded ad is shown or dismissed.
                admobCallbacks.onRewardLoadSuccess();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (AppData.TryToLoadRewardedAd != 0) {
                    AppData.TryToLoadRewardedAd -= 1;
                    LoadNormalRewardedAd(AdsId);
                } else {
                    // Failure is reported only once the retry counter is used up; earlier failures
                    // just trigger another load.
                    admobCallbacks.onRewardLoadFailed();
                }
            }
        });
    }

    public void LoadInterstitialRewardedAd(String AdsId) {
        InterstitialRewardedAdsId = AdsId;
        RewardedInterstitialAd.load(context, AdsId, new AdRequest.Builder().build(),
                new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                        InterstitialRewardedAd = rewardedInterstitialAd;
                        AppData.TryToLoadRewardedInitAd = 1;
                        // Uses the same success and failure callbacks as the normal rewarded ad,
                        // so the host cannot tell which rewarded type loaded.
                        admobCallbacks.onRewardLoadSuccess();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        if (AppData.TryToLoadRewardedInitAd != 0) {
                            AppData.TryToLoadRewardedInitAd -= 1;
                            LoadInterstitialRewardedAd(AdsId);
                        } else {
                            admobCallbacks.onRewardLoadFailed();
                        }
                    }
                });
    }

    public void LoadDialogsNativeAd(String AdsId) {
        AdLoader.Builder builder = new AdLoader.Builder(context, AdsId);
        builder.forNativeAd(nativeAd -> {
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(new ColorDrawable(ContextCompat.getColor(context,
                            R.color.gnt_white)))
                    .build();
            // The ad and its white-background template style are handed to the host, which decides
            // where to display them.
            admobCallbacks.onDialogNativeLoaded(nativeAd, styles);
        });
        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void LoadMainNativeAd(String AdsId) {
        AdLoader.Builder builder = new AdLoader.Builder(context, AdsId);
        builder.forNativeAd(nativeAd -> {
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(new ColorDrawable(ContextCompat.getColor(context,
                            R.color.gnt_white)))
                    .build();
            // Built the same way as the dialog native ad but delivered through
            // onNormalNativeLoaded, so the host can place it elsewhere.
            admobCallbacks.onNormalNativeLoaded(nativeAd, styles);
        });
        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void ShowAppOpenInterstitialAd() {
        // Does nothing if the ad has not loaded yet or every load attempt failed.
        if (AppOpenInterstitialAd != null) {
            AppOpenInterstitialAd.show(activity);
        }
    }

    public void ShowMainInterstitialAd() {
        if (MainInterstitialAd != null) {
            MainInterstitialAd.show(activity);
        }
    }

    public void ShowNormalRewardedAd() {
        if (NormalRewardedAd != null) {
            // When the reward is granted, the next rewarded ad starts loading at once and the flag
            // records that the reward was earned.
            NormalRewardedAd.show(activity,rewardItem -> {
                LoadNormalRewardedAd(NormalRewardedAdsId);
                RewardEarned = true;
            });
            // The dismiss handler also reloads, so closing the ad without a reward still prepares
            // a fresh one.
            NormalRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    LoadNormalRewardedAd(NormalRewardedAdsId);
                    // RewardEarned is set back to false, so a later ad closed before its reward
                    // reports nothing.
                    if (RewardEarned) {
                        RewardEarned = false;
                        admobCallbacks.onRewardShowed();
                    }
                }
            });
        }
    }

    public void ShowInterstitialRewardedAd() {
        if (InterstitialRewardedAd != null) {
            // Passing this routes the reward to onUserEarnedReward, which sets RewardEarned.
            InterstitialRewardedAd.show(activity,this);
            InterstitialRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    LoadInterstitialRewardedAd(InterstitialRewardedAdsId);
                    // onRewardShowed fires only if the reward was granted before the ad was
                    // closed.
                    if (RewardEarned) {
                        RewardEarned = false;
                        admobCallbacks.onRewardShowed();
                    }
                }
            });
        }
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        // Starts loading the next rewarded interstitial as soon as the reward is granted, before
        // the current ad is dismissed.
        LoadInterstitialRewardedAd(InterstitialRewardedAdsId);
        RewardEarned = true;
    }
}
