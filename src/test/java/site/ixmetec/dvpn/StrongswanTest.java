/*
 * Drives the strongSwan path, selected by storing protocol_type "0" before launch. The first test
 * connects and reads the profile id from the started activity's intent. It loads that profile from
 * the strongSwan profile store and checks its name, gateway, user and stored certificate, then
 * disconnects by confirming the dialog and running CharonVpnService on the disconnect intent. The
 * second replaces every saved certificate with unreadable text and shows that both a relaunch and
 * a later server change fall back to OpenVPN.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.security.LocalCertificateStore;

import java.util.Map;

import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.utils.AppData;

public class StrongswanTest extends AppTest {

    private MainActivity launchWithStrongswan() {
        app.getSharedPreferences("settings_data", 0).edit().putString("protocol_type", "0").commit();
        return launch();
    }

    @Test
    public void connectsWithTheServersProfileAndDisconnectsAfterConfirm() {
        MainActivity activity = launchWithStrongswan();
        String server = text(activity, R.id.fm_tv_server_name);
        click(activity, R.id.btn_connection);
        // The strongSwan start goes through a started activity whose intent carries the profile id
        // read below.
        Intent start = shadowOf(app).peekNextStartedActivity();
        hostStrongswanStart();
        assertEquals("VPN ON", text(activity, R.id.tv_connection_toogle));
        assertTrue(AppData.strongswanStart);

        VpnProfileDataSource profiles = new VpnProfileDataSource(app).open();
        VpnProfile profile = profiles.getVpnProfile(start.getStringExtra("org.strongswan.android.VPN_PROFILE_ID"));
        profiles.close();
        assertEquals(server, profile.getName());
        // Each server name maps to its own gateway; a connection to Japan, for example, must use
        // 192.0.2.30.
        assertEquals(Map.of("Germany", "192.0.2.10", "Netherlands", "192.0.2.20", "Japan", "192.0.2.30").get(server), profile.getGateway());
        assertEquals("vpnuser", profile.getUsername());
        // The server's certificate is in the local certificate store under the alias the profile
        // names.
        assertTrue(new LocalCertificateStore(app).containsAlias(profile.getCertificateAlias()));

        click(activity, R.id.btn_connection);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.btn_yes).performClick();
        // Confirming only sends the disconnect intent; the service is run on it here, and idling
        // delivers the new state to the activity.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(CharonVpnService.DISCONNECT_ACTION, stop.getAction());
        Robolectric.buildService(CharonVpnService.class, stop).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateService.State.DISABLED, strongswanState.getState());
        assertEquals("VPN OFF", text(activity, R.id.tv_connection_toogle));
        assertFalse(AppData.strongswanStart);
    }

    @Test
    public void aCertificateThatCannotBeReadFallsBackToOpenVpn() throws Exception {
        launchWithStrongswan();
        SharedPreferences saved = app.getSharedPreferences("filedetails", 0);
        JSONObject details = new JSONObject(saved.getString("data", ""));
        // Every entry's CertFile in the saved filedetails JSON becomes text that is not a
        // certificate.
        for (int i = 0; i < details.getJSONArray("Files").length(); i++) {
            details.getJSONArray("Files").getJSONObject(i).put("CertFile", "unreadable");
        }
        saved.edit().putString("data", details.toString()).commit();
        // As StartupTest shows, this action reuses the saved details instead of fetching new ones,
        // so the altered certificates are the ones used.
        MainActivity activity = launch(new Intent(app, MainActivity.class).setAction("FROM_DISCONNECT_BTN"));
        // The fallback sets CONNECTION_STEPS to 1.
        assertEquals(1, AppData.CONNECTION_STEPS);
        var permission = shadowOf(activity).getNextStartedActivityForResult();
        // Unlike the strongSwan start intent, this request names no component.
        assertNull(permission.intent.getComponent());
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, R.id.tv_connection_toogle).equals("VPN ON"));
        assertTrue(ShadowLog.getLogsForTag("OpenVpnApi").get(0).msg.startsWith("start profile=" + text(activity, R.id.fm_tv_server_name)));

        // A new server falls back the same way, and the tunnel stays up on it.
        ShadowVpnService.setPrepareResult(null);
        // Always a different server: index 1 if the current one is Germany, otherwise 0, which is
        // Germany.
        int other = text(activity, R.id.fm_tv_server_name).equals("Germany") ? 1 : 0;
        activity.onNavClickedItem(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VPN ON", text(activity, R.id.tv_connection_toogle));
        // openVpnStart stays set, and the newest start line names the new server.
        assertTrue(AppData.openVpnStart);
        var starts = ShadowLog.getLogsForTag("OpenVpnApi");
        assertTrue(starts.get(starts.size() - 1).msg.startsWith("start profile=" + text(activity, R.id.fm_tv_server_name)));
    }
}
