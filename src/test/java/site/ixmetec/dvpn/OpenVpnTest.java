/*
 * Drives MainActivity's connect button through the OpenVPN path and checks each outcome three
 * ways: the status text, the newest log line under the OpenVpnApi tag, and the static
 * AppData.openVpnStart flag. The first test installs an extra package, connects after granting the
 * VPN permission, and expects the server name, user and that package in the start line, then
 * disconnects through a confirm dialog. The second covers a refused permission, then strips the
 * remote lines from every server config and shows that neither a cancelled attempt nor a later
 * granted one turns the VPN on.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.utils.AppData;

public class OpenVpnTest extends AppTest {

    /**
     * Returns the newest OpenVpnApi message, or null when nothing was logged under that tag; the
     * second test relies on the null to prove that no start happened.
     */
    private String startLog() {
        var logs = ShadowLog.getLogsForTag("OpenVpnApi");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Answers the permission request that the last connect click started, with RESULT_OK. A click
     * must have started one first, or request is null.
     */
    private void grantPermission(MainActivity activity) {
        var request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> true);
    }

    @Test
    public void connectsWithTheServersCredentialsAndDisconnectsAfterConfirm() {
        // The package is installed without any split tunneling switch being set, yet the expected
        // start line lists it in blockedApps.
        PackageInfo blocked = new PackageInfo();
        blocked.packageName = "com.example.blocked.app";
        blocked.applicationInfo = new ApplicationInfo();
        blocked.applicationInfo.packageName = blocked.packageName;
        shadowOf(app.getPackageManager()).installPackage(blocked);
        MainActivity activity = launch();
        String server = text(activity, R.id.fm_tv_server_name);

        click(activity, R.id.btn_connection);
        // The status already reads Connecting... before the permission answer arrives.
        assertEquals("Connecting...", text(activity, R.id.tv_connection_toogle));
        grantPermission(activity);
        waitFor(() -> text(activity, R.id.tv_connection_toogle).equals("VPN ON"));
        assertEquals("start profile=" + server + " user=vpnuser blockedApps=[com.example.blocked.app]", startLog());

        click(activity, R.id.btn_connection);
        // A second click on the connect button doesn't stop the tunnel at once; it opens a confirm
        // dialog whose title and yes button are used below.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Disconnect", ((TextView) dialog.findViewById(R.id.dge_tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> text(activity, R.id.tv_connection_toogle).equals("VPN OFF"));
        assertFalse(dialog.isShowing());
        assertFalse(AppData.openVpnStart);
    }

    @Test
    public void aDeniedPermissionACancelledAttemptOrAConfigWithoutRemoteLeavesTheVpnOff() throws Exception {
        MainActivity denied = launch();
        click(denied, R.id.btn_connection);
        var request = shadowOf(denied).getNextStartedActivityForResult();
        // RESULT_CANCELED is the answer the system VPN prompt gives when the user refuses.
        shadowOf(denied).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("VPN permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("VPN OFF", text(denied, R.id.tv_connection_toogle));
        assertTrue(shown(denied, R.id.btn_connection));

        for (String id : new String[]{"de1", "nl1", "jp1"}) {
            File ovpn = new File(data, "servers/" + id + ".ovpn");
            // The (?m) flag makes ^ and $ match at each line, so every line starting with "remote
            // " is emptied in all three server configs.
            Files.writeString(ovpn.toPath(), Files.readString(ovpn.toPath()).replaceAll("(?m)^remote .*$", ""));
        }
        MainActivity activity = launch();
        click(activity, R.id.btn_connection);
        assertTrue(shown(activity, R.id.fm_rl_connecting));
        // Here the connect click shows the connecting panel, and clicking that panel cancels the
        // attempt.
        click(activity, R.id.fm_rl_connecting);
        assertEquals("VPN OFF", text(activity, R.id.tv_connection_toogle));
        // The cancel is counted under ConnectionProblem in settings_data; a single cancel turns
        // the default 0 into 1.
        assertEquals(1, app.getSharedPreferences("settings_data", 0).getInt("ConnectionProblem", 0));

        // Throws away the permission request left by the cancelled attempt, so grantPermission
        // below answers the one from the next click.
        shadowOf(activity).getNextStartedActivityForResult();
        click(activity, R.id.btn_connection);
        grantPermission(activity);
        assertFalse(AppData.openVpnStart);
        // No start line at all: with permission granted, a config without remote still never
        // reaches the OpenVPN start.
        assertNull(startLog());
        assertFalse(text(activity, R.id.tv_connection_toogle).equals("VPN ON"));
    }
}
