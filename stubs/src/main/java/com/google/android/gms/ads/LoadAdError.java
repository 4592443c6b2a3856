/* Stand-in for the Google Mobile Ads SDK's LoadAdError: the error a failed load reports. */
package com.google.android.gms.ads;

/**
 * Carries a message only; the SDK's error also has a code and domain.
 */
public final class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError: " + message;
    }
}
