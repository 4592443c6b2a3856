/*
 * Builds and shows an update prompt that cannot be cancelled, filled from
 * AppData.AppUpdateDetailsMap with the new version, title, text and size, plus a fixed
 * current-version label. The update button opens the stored URL with an ACTION_VIEW intent. The
 * later button closes the dialog unless the caller hides it.
 */
package site.ixmetec.dvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.utils.AppData;

public class UpdateDialog {


    private AlertDialog alertDialog;
    private final Activity activity;
    /**
     * The activity supplies the inflater and starts the link intent, while the context is used
     * only for the dialog builder.
     */
    private final Context context;


    public UpdateDialog(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Each call builds and shows a new dialog and replaces alertDialog, so dismissUpdate closes
     * only the latest one.
     */
    public void StartUpdateDialog(boolean HIDE_LATER_BUTTON) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View updatedialogview = inflater.inflate(R.layout.update_dialog, null);
        builder.setView(updatedialogview);
        TextView tv_welcome_version = updatedialogview.findViewById(R.id.tv_welcome_version);
        TextView tv_welcome_current_version = updatedialogview.findViewById(R.id.tv_current_version);
        TextView tv_welcome_title = updatedialogview.findViewById(R.id.tv_welcome_title);
        TextView tv_welcome_description = updatedialogview.findViewById(R.id.tv_welcome_description);
        TextView tv_welcome_size = updatedialogview.findViewById(R.id.tv_welcome_size);
        Button btn_welcome_update = updatedialogview.findViewById(R.id.btn_welcome_update);
        Button btn_welcome_later = updatedialogview.findViewById(R.id.btn_welcome_later);
        // A missing map key shows as "null" after the label, because string concatenation turns a
        // null value into "null".
        String updateVersionstr = "Update Version : " + AppData.AppUpdateDetailsMap.get("AppUpdateVersion");
        tv_welcome_version.setText(updateVersionstr);
        String currentVersionstr = "Current Version : 2.124";
        tv_welcome_current_version.setText(currentVersionstr);
        tv_welcome_title.setText(AppData.AppUpdateDetailsMap.get("AppUpdateTitle"));
        tv_welcome_description.setText(AppData.AppUpdateDetailsMap.get("AppUpdateText"));
        String updateSizestr = "Update Size : " + AppData.AppUpdateDetailsMap.get("AppUpdateSize");
        tv_welcome_size.setText(updateSizestr);
        // With the later button hidden and cancel turned off, no button closes the dialog. The
        // update button opens the link but leaves the dialog showing.
        if (HIDE_LATER_BUTTON) {
            btn_welcome_later.setVisibility(View.GONE);
        }
        btn_welcome_later.setOnClickListener(v -> dismissUpdate());
        btn_welcome_update.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppData.AppUpdateDetailsMap.get("AppUpdateUrl")));
            activity.startActivity(intent);
        });
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * StartUpdateDialog must run first, because alertDialog is set only there.
     */
    public void dismissUpdate() {
        alertDialog.dismiss();
    }
}
