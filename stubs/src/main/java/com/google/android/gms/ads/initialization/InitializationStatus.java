/* Stand-in for the Google Mobile Ads SDK's InitializationStatus: an empty value passed to the completion listener. */
package com.google.android.gms.ads.initialization;

/**
 * Empty, unlike the SDK's status, which maps adapters to their states.
 */
public final class InitializationStatus {
}
