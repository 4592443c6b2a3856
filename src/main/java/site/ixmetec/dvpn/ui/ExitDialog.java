/*
 * Asks for exit confirmation in the same layout as the disconnect dialog, leaving its title and
 * text as the layout has them, with an optional native ad. Yes finishes the activity and clears
 * AppData.isAppForcedToShowAdmob; no only closes the dialog.
 */
package site.ixmetec.dvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.utils.AppData;

public class ExitDialog {

    private final Activity activity;
    private AlertDialog alertDialog;
    private NativeAd nativeAd;
    private NativeTemplateStyle nativeTemplateStyle;

    public ExitDialog(Activity activity) {
        this.activity = activity;
    }

    public void setLoadedNativeAd(NativeAd nativeAd, NativeTemplateStyle nativeTemplateStyle) {
        this.nativeAd = nativeAd;
        this.nativeTemplateStyle = nativeTemplateStyle;
    }

    public void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_general_editable , null);
        builder.setView(view);

        TemplateView dgeAdTemplate = view.findViewById(R.id.ad_template);

        // Same ad rule as the disconnect dialog: hidden when no ad was set, otherwise the
        // separator and template become visible and get the ad and its style.
        if (nativeAd == null) {
            dgeAdTemplate.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.dge_top_separator).setVisibility(View.VISIBLE);
            dgeAdTemplate.setVisibility(View.VISIBLE);
            dgeAdTemplate.setNativeAd(nativeAd);
            dgeAdTemplate.setStyles(nativeTemplateStyle);
        }

        setupListeners(view);

        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();

    }

    private void setupListeners(View dialogView) {
        dialogView.findViewById(R.id.btn_no).setOnClickListener(view -> dismissExitDialog());
        dialogView.findViewById(R.id.btn_yes).setOnClickListener(view -> {
            // The static AppData flag is cleared as the activity finishes.
            activity.finish();
            AppData.isAppForcedToShowAdmob = false;
        });
    }

    /**
     * Requires showExitDialog first, because alertDialog stays null until then.
     */
    public void dismissExitDialog() {
        alertDialog.dismiss();
    }

}
