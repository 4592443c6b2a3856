/*
 * Checks the dialogs MainActivity may show at launch, each driven by fields that appDetails writes
 * into the served app details: the custom welcome dialog, the Google rate flow and the update
 * dialog. The custom dialog's state lives in the CustomDialogPrefsV2 preferences (ids already
 * shown and the last show time), and the launch count lives under UseSteps in settings_data. Each
 * test seeds these values before launching to make a dialog appear or stay hidden.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import site.ixmetec.dvpn.ui.MainActivity;

public class ServerDialogsTest extends AppTest {

    /**
     * Holds the ids of custom dialogs already shown and lastDialogShowedTime; clearing it resets
     * both.
     */
    private SharedPreferences shownPrefs() {
        return app.getSharedPreferences("CustomDialogPrefsV2", 0);
    }

    /**
     * Sets the dialog type, forces the custom dialog to always show, and stores the UseSteps count
     * that the app compares with its threshold.
     */
    private void customDialog(String status, int useSteps) throws Exception {
        appDetails(j -> {
            put(j, "customdialogstatus.customdialogstatus", status);
            put(j, "customdialogstatus.forceshowcustomdialog", "always");
        });
        app.getSharedPreferences("settings_data", 0).edit().putInt("UseSteps", useSteps).commit();
    }

    @Test
    public void customDialogShowsAndRecordsItsIdOnClick() throws Exception {
        customDialog("ShowCustomDialog", 1);
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.dc_tv_title)).getText().toString());
        dialog.findViewById(R.id.dc_btn_event).performClick();
        assertFalse(dialog.isShowing());
        // The clicked dialog's id is stored as "0 - S1S"; customDialogConditions seeds this same
        // value to block a second show.
        assertEquals("0 - S1S", shownPrefs().getString("showed_dialogs_ids", null));
    }

    @Test
    public void customDialogConditions() throws Exception {
        customDialog("ShowCustomDialog", 0);
        launch(); // UseSteps not above customdialogusesteps 0
        app.getSharedPreferences("settings_data", 0).edit().putInt("UseSteps", 1).commit();
        shownPrefs().edit().putString("showed_dialogs_ids", "0 - S1S").commit();
        launch(); // id already recorded
        // clear() removes the recorded ids, so only the time rule can still block. The time is in
        // seconds, 3600 back from now.
        shownPrefs().edit().clear().putLong("lastDialogShowedTime", System.currentTimeMillis() / 1000 - 3600).commit();
        launch(); // shown an hour ago, customdialogtime 24
        // Checked once at the end, so a dialog shown by any of the three launches fails this.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void googleRateDialogGoesToReviewFlow() throws Exception {
        customDialog("ShowGoogleRateDialog", 1);
        MainActivity activity = launch();
        // the review request got an answer (no Play Store here: a failure) back to the app
        waitFor(() -> !ShadowLog.getLogsForTag("reviewInfo").isEmpty());
        // The rate path opens no dialog of the app's own and leaves the main container showing.
        assertTrue(shown(activity, R.id.container));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void updateDialogWhenVersionDiffers() throws Exception {
        app.getSharedPreferences("settings_data", 0).edit().putBoolean("isFirstOpen", false).commit();
        appDetails(j -> {
            put(j, "updatedetails.updateversion", "2.125");
            put(j, "updatedetails.ForcedUpdate", "true");
        });
        // Built directly rather than through launch(), because the forced update leaves the splash
        // container shown, which is asserted below.
        MainActivity forced = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // A forced update hides the later button, so the dialog can't be put off.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_welcome_later).getVisibility());
        assertTrue(shown(forced, R.id.am_rl_splash_container));

        // Same version with ForcedUpdate false: the main screen opens, and the dialog on top of it
        // still shows the version and a visible later button.
        appDetails(j -> put(j, "updatedetails.ForcedUpdate", "false"));
        MainActivity optional = launch();
        assertTrue(shown(optional, R.id.container));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is the served updateversion prefixed with "Update Version : ".
        assertEquals("Update Version : 2.125", ((TextView) dialog.findViewById(R.id.tv_welcome_version)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_welcome_later).getVisibility());
    }
}
