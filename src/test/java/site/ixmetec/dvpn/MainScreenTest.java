/*
 * Drives the main screen's protocol dialog and checks the saved protocol_type and
 * AppData.CONNECTION_STEPS. With ads turned on in app.json, it checks that back asks to exit only
 * once loading is done. It also checks that ads appear after connecting through strongSwan, on the
 * main screen, and in the disconnect and exit dialogs.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.utils.AppData;

public class MainScreenTest extends AppTest {

    /** Opens the protocol dialog, checks the preselected row, picks one; returns the dialog. */
    private AlertDialog chooseProtocol(MainActivity activity, int preselected, int which) {
        click(activity, R.id.fm_ll_protocols);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog lists four protocols.
        assertEquals(4, list.getCount());
        assertEquals(preselected, list.getCheckedItemPosition());
        // performItemClick acts as a tap on that row, which picks it and dismisses the dialog.
        list.performItemClick(list.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private String savedProtocol() {
        return app.getSharedPreferences("settings_data", 0).getString("protocol_type", null);
    }

    /** With ads on, the splash is held 5 s after the API data is in (drawer logout row hidden). */
    private MainActivity launchWithAds(String... flags) throws Exception {
        // Turns ads on, then each given flag, under admobdetails in app.json.
        appDetails(json -> {
            put(json, "admobdetails.admobstatus", "true");
            for (String flag : flags) put(json, "admobdetails." + flag, "true");
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !shown(activity, R.id.li_nav_logout));
        return activity;
    }

    private static void idleUntilLoaded(MainActivity activity) {
        waitFor(() -> {
            // Each round advances the main looper's clock by 5 seconds, so the delayed splash hide
            // runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !shown(activity, R.id.am_rl_splash_container);
        });
    }

    @Test
    public void choosingAProtocolSavesItAndShowsItsName() {
        MainActivity activity = launch();
        // Row 1 is preselected by default. Picking row 0 saves "0" and sets the step to 0.
        chooseProtocol(activity, 1, 0);
        assertEquals("Protocol A (fast)", text(activity, R.id.fm_tv_protocol_name));
        assertEquals("0", savedProtocol());
        assertEquals(0, AppData.CONNECTION_STEPS);
    }

    @Test
    public void protocolsCAndDAreSavedAsOneButKeepTheirStep() {
        MainActivity activity = launch();
        // Row 2 saves "1" but sets the step to 2. The dialog then preselects row 2, so the checked
        // row follows the step, not the saved value.
        chooseProtocol(activity, 1, 2);
        assertEquals("Protocol C (stable)", text(activity, R.id.fm_tv_protocol_name));
        assertEquals("1", savedProtocol());
        assertEquals(2, AppData.CONNECTION_STEPS);
        chooseProtocol(activity, 2, 3);
        assertEquals("Protocol D (stable)", text(activity, R.id.fm_tv_protocol_name));
        assertEquals("1", savedProtocol());
        assertEquals(3, AppData.CONNECTION_STEPS);
    }

    @Test
    public void backAsksToExitOnlyAfterLoadingAndYesFinishes() throws Exception {
        MainActivity activity = launchWithAds();
        // During the splash, back shows no dialog.
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        idleUntilLoaded(activity);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_question), ((TextView) dialog.findViewById(R.id.dge_tv_description)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
        // Exiting with yes clears the forced-ads flag.
        assertFalse(AppData.isAppForcedToShowAdmob);
    }

    @Test
    public void adsShowOnConnectAndInTheMainScreenAndDialogs() throws Exception {
        // Protocol "0" is saved before launch, and connecting then goes through strongSwan, which
        // the test plays the host for.
        app.getSharedPreferences("settings_data", 0).edit().putString("protocol_type", "0").commit();
        app.getSharedPreferences("DVPNPreference", 0).edit().putBoolean("IsFirstTimeAppOpen", false).commit();
        MainActivity activity = launchWithAds("admobshowinittoken", "admobshowmainnativetoken", "admobshowdialognativetoken");
        idleUntilLoaded(activity);
        assertTrue(shown(activity, R.id.nativeAd_view_container));

        click(activity, R.id.btn_connection);
        hostStrongswanStart();
        assertEquals("VPN ON", text(activity, R.id.tv_connection_toogle));
        // The first log line under the ad tag records the interstitial shown on connect.
        assertEquals("InterstitialAd shown", ShadowLog.getLogsForTag("AdStandIn").get(0).msg);

        click(activity, R.id.btn_connection);
        Dialog disconnect = ShadowDialog.getLatestDialog();
        assertEquals("Disconnect", ((TextView) disconnect.findViewById(R.id.dge_tv_title)).getText().toString());
        assertTrue(disconnect.findViewById(R.id.ad_template).isShown());
        disconnect.findViewById(R.id.btn_no).performClick();
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The exit dialog is a new dialog and has its own ad template.
        assertTrue(exit != disconnect && exit.findViewById(R.id.ad_template).isShown());
    }
}
