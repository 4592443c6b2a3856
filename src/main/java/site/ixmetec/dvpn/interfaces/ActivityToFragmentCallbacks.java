/*
 * Callbacks from activity to fragment: servers loaded with a token string, or a native ad ready
 * with its template style.
 */
package site.ixmetec.dvpn.interfaces;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.gms.ads.nativead.NativeAd;

public interface ActivityToFragmentCallbacks {

    void onServersLoaded(String oldToken);

    void onNativeAdLoaded(NativeAd unifiedNativeAd, NativeTemplateStyle styles);
}
