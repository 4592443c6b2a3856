/*
 * Checks the split tunneling screen and the blockedApps list that appears in OpenVPN's start log
 * line. Before every test, two packages are installed and the VPN permission is pre-granted. The
 * chosen apps are saved in the blockedAppList preferences under index keys. The start line lists
 * them in key order, followed by com.example.blocked.tool, which the screen shows as a checked
 * switch that can't be changed.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.ui.SetConnectionActivity;

public class SplitTunnelingTest extends AppTest {

    @Before
    public void installApps() {
        for (String name : new String[] {"com.example.mail", "com.example.blocked.tool"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // A null prepare result lets the connect click start without a permission activity.
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void switchedAppsAreLeftOutOfOpenVpn() {
        MainActivity main = launch();
        click(main, R.id.li_nav_split_tunneling);
        SetConnectionActivity s = started(SetConnectionActivity.class);
        // Idling lets the app rows reach the scroll holder before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, SwitchCompat> rows = new HashMap<>();
        ViewGroup list = s.findViewById(R.id.asc_scroll_holder);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.ali_tv_app_package)).getText().toString(),
                    row.findViewById(R.id.ali_switch_app_is_excluded));
        }
        assertFalse(rows.containsKey("com.telemino.vpn"));
        SwitchCompat mail = rows.get("com.example.mail");
        SwitchCompat locked = rows.get("com.example.blocked.tool");
        assertTrue(locked.isChecked() && !locked.isEnabled());
        assertTrue(!mail.isChecked() && mail.isEnabled());
        // Three clicks toggle the switch on, off, then on again, so only the final state should be
        // saved.
        mail.performClick();
        mail.performClick();
        mail.performClick();
        s.onBackPressed();
        // Only the user-chosen package is saved, under key "0"; the locked package is not saved
        // even though its switch is on.
        assertEquals(Map.of("0", "com.example.mail"), app.getSharedPreferences("blockedAppList", 0).getAll());
        click(main, R.id.btn_connection);
        // The saved package comes first, then the locked one.
        assertEquals("[com.example.mail, com.example.blocked.tool]", openVpnBlockedApps());
    }

    @Test
    public void openVpnGetsSavedListInKeyOrderThenApiDefaults() {
        // The keys are written out of order and include the locked package. The start line follows
        // keys 0, 1, 2 and still appends the locked package, so it appears twice.
        app.getSharedPreferences("blockedAppList", 0).edit().putString("2", "com.example.alpha")
                .putString("0", "com.example.zeta").putString("1", "com.example.blocked.tool").commit();
        click(launch(), R.id.btn_connection);
        assertEquals("[com.example.zeta, com.example.blocked.tool, com.example.alpha, com.example.blocked.tool]",
                openVpnBlockedApps());
    }

    /**
     * Returns the text after "blockedApps=" in the newest OpenVpnApi line; throws if nothing was
     * logged under that tag.
     */
    private static String openVpnBlockedApps() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OpenVpnApi");
        String last = logs.get(logs.size() - 1).msg;
        return last.substring(last.indexOf("blockedApps=") + "blockedApps=".length());
    }
}
