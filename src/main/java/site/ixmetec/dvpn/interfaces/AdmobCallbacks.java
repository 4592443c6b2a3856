/*
 * Reports ad events: a native ad loaded for the normal or dialog spot with its style, and a
 * rewarded ad that loaded, failed to load or was shown.
 */
package site.ixmetec.dvpn.interfaces;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.gms.ads.nativead.NativeAd;

public interface AdmobCallbacks {

    void onNormalNativeLoaded(NativeAd unifiedNativeAd, NativeTemplateStyle styles);

    void onDialogNativeLoaded(NativeAd unifiedNativeAd, NativeTemplateStyle styles);

    void onRewardLoadSuccess();

    void onRewardLoadFailed();

    void onRewardShowed();

}
