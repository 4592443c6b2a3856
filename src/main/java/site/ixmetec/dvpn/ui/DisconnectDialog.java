/*
 * Asks the user to confirm a disconnect, optionally showing a preloaded native ad in the dialog.
 * setLoadedNativeAd stores the ad before showDisconnectDialog builds the view; yes passes the
 * activity to onConfirmDisconnect and then closes the dialog, while no only closes it.
 */
package site.ixmetec.dvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.interfaces.DisconnectDialogListener;

public class DisconnectDialog {

    private DisconnectDialogListener disconnectDialogListener;
    private final Activity activity;
    private AlertDialog alertDialog;
    private NativeAd nativeAd;
    private NativeTemplateStyle nativeTemplateStyle;

    public DisconnectDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Passing a null ad hides the ad area the next time the dialog is shown.
     */
    public void setLoadedNativeAd(NativeAd nativeAd, NativeTemplateStyle nativeTemplateStyle) {
        this.nativeAd = nativeAd;
        this.nativeTemplateStyle = nativeTemplateStyle;
    }

    public void showDisconnectDialog() {

        // A new MainFragment is created on each show and receives the confirm callback.
        disconnectDialogListener = new MainFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_general_editable , null);
        builder.setView(view);

        TextView dge_tv_title = view.findViewById(R.id.dge_tv_title);
        TextView dge_tv_description = view.findViewById(R.id.dge_tv_description);

        dge_tv_title.setText(R.string.disconnect);
        dge_tv_description.setText(R.string.connection_close_confirm);

        TemplateView dgeAdTemplate = view.findViewById(R.id.ad_template);

        // With no ad the template is hidden; with one, the separator and template are shown and
        // filled, e.g. setLoadedNativeAd(null, style) gives a text-only dialog.
        if (nativeAd == null) {
            dgeAdTemplate.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.dge_top_separator).setVisibility(View.VISIBLE);
            dgeAdTemplate.setVisibility(View.VISIBLE);
            dgeAdTemplate.setNativeAd(nativeAd);
            dgeAdTemplate.setStyles(nativeTemplateStyle);
        }

        // Listeners are attached to the inflated view before the dialog is created; btn_yes
        // reports the confirmation before dismissing.
        setupListeners(view);

        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();

    }

    private void setupListeners(View dialogView) {
        dialogView.findViewById(R.id.btn_no).setOnClickListener(view -> dismissDisconnectDialog());
        dialogView.findViewById(R.id.btn_yes).setOnClickListener(view -> {
            disconnectDialogListener.onConfirmDisconnect(activity);
            dismissDisconnectDialog();
        });
    }

    /**
     * Throws NullPointerException if called before showDisconnectDialog, since alertDialog is set
     * only there.
     */
    public void dismissDisconnectDialog() {
        alertDialog.dismiss();
    }

}
