/* Stand-in for the Google Mobile Ads SDK's RewardItem: the reward an ad hands to its listener. */
package com.google.android.gms.ads.rewarded;

/**
 * Empty; the SDK's reward reports an amount and a type.
 */
public final class RewardItem {
}
