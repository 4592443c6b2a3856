/*
 * Shows a one-button announcement dialog whose title, description, button text, link and id come
 * from setContent, which must be called before showCustomDialog. The button tries to open the link
 * with an ACTION_VIEW intent, closes the dialog and appends the dialog id to a record in the
 * CustomDialogPrefsV2 shared preferences.
 */
package site.ixmetec.dvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import site.ixmetec.dvpn.R;

public class CustomDialog {


    private final Activity activity;
    private String dialogTitle , dialogDescription , dialogBTNText , dialogBTNLink , dialogID;
    /**
     * Null until showCustomDialog runs, so calling dismissCustomDialog before that throws
     * NullPointerException.
     */
    private AlertDialog alertDialog;

    public CustomDialog(Activity activity) {
        this.activity = activity;
    }

    public void setContent(String dialogTitle, String dialogDescription, String dialogBTNText, String dialogBTNLink, String dialogID) {
        this.dialogTitle = dialogTitle;
        this.dialogDescription = dialogDescription;
        this.dialogBTNText = dialogBTNText;
        this.dialogBTNLink = dialogBTNLink;
        this.dialogID = dialogID;
    }

    public void showCustomDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_custom,null);
        builder.setView(view);

        TextView dc_tv_title = view.findViewById(R.id.dc_tv_title);
        TextView dc_tv_description = view.findViewById(R.id.dc_tv_description);
        Button dc_btn_event = view.findViewById(R.id.dc_btn_event);

        dc_tv_title.setText(dialogTitle);
        dc_tv_description.setText(dialogDescription);
        dc_btn_event.setText(dialogBTNText);

        dc_btn_event.setOnClickListener(v -> {
            // If no app handles the link or it cannot be parsed, the exception is logged and the
            // dialog is still closed and recorded.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialogBTNLink)));
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            dismissCustomDialog();
            SharedPreferences sharedPreferencesCustomDialogPrefs = activity.getSharedPreferences("CustomDialogPrefsV2", Context.MODE_PRIVATE);
            // Each click appends " - S<id>S" to a stored string that starts as "0", e.g. ids 7
            // then 12 give "0 - S7S" and then "0 - S7S - S12S".
            String currentIDs = sharedPreferencesCustomDialogPrefs.getString("showed_dialogs_ids", "0");                        //CustomDialogPrefsV2.xml
            //After user clicked on Custom Dialog we save this dialog id into shared pref
            sharedPreferencesCustomDialogPrefs.edit().putString("showed_dialogs_ids", currentIDs + " - S" + this.dialogID + "S").apply();
        });


        // Being cancelable, the dialog can be closed without its button, and then no id is
        // recorded.
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }

    public void dismissCustomDialog() {
        alertDialog.dismiss();
    }

}
