/* Stand-in for the Google native ad templates' TemplateView: shows a plain "Ad" placeholder for a native ad. */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    private TextView placeholder;

    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Replaces any current placeholder with a dark "Ad" label. */
    public void setNativeAd(NativeAd nativeAd) {
        // Ignores the ad's assets and shows a fixed label, where the real view fills in headline,
        // icon and media.
        destroyNativeAd();
        placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Applies the style's main background drawable, when it has one. */
    public void setStyles(NativeTemplateStyle styles) {
        if (styles != null && styles.getMainBackgroundColor() != null) {
            setBackground(styles.getMainBackgroundColor());
        }
    }

    public void destroyNativeAd() {
        if (placeholder != null) {
            removeView(placeholder);
            placeholder = null;
        }
    }
}
