/*
 * Covers choosing a server from ServersActivity and from ServersDialog, and the rewarded ad that
 * the navbar's right button may show before the server list. rows lays out a RecyclerView at a
 * fixed size so its rows exist as children, and country reads the name from each row. The ad tests
 * turn on rewarded ads through appDetails, wait out the splash, then tap the button. Whether the
 * list opened is read from the ad log lines and the next started activity.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.FullScreenAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import site.ixmetec.dvpn.model.Server;
import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.ui.ServersActivity;
import site.ixmetec.dvpn.ui.ServersDialog;
import site.ixmetec.dvpn.utils.AppData;

public class ServersTest extends AppTest {

    /**
     * A RecyclerView creates its child views only during layout, so it is measured and laid out at
     * 480 by 800 first. Only rows that fit in that height are returned, which covers the two or
     * three rows these tests use.
     */
    private static List<View> rows(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    private static String country(View row) {
        return ((TextView) row.findViewById(R.id.countryTv)).getText().toString();
    }

    /** Launches with rewarded ads before the server list; the splash is held 5 s with ads on. */
    private MainActivity launchWithRewardToken(String token) throws Exception {
        appDetails(json -> {
            put(json, "admobdetails.admobstatus", "true");
            put(json, "admobdetails.admobrewardstatus", "ShowReward");
            put(json, "admobdetails.admobrowrewardtoken", token);
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each round moves the main looper clock on by 5 s so the held splash can time out; it
        // stops once the splash container is hidden.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !shown(activity, R.id.am_rl_splash_container);
        });
        return activity;
    }

    @Test
    public void choosingAServerFromTheListReconnectsOnIt() {
        // A null prepare result means the VPN permission is already granted, so a new server
        // connects without a permission activity.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launch();
        String before = text(activity, R.id.fm_tv_server_name);
        click(activity, R.id.navbar_right);
        ServersActivity servers = started(ServersActivity.class);
        List<View> rows = rows(servers.findViewById(R.id.serverListRv));
        assertEquals(List.of("Germany", "Netherlands", "Japan"), rows.stream().map(ServersTest::country).toList());

        // Any row other than the current server, so the choice is a real change.
        View row = rows.stream().filter(r -> !country(r).equals(before)).findFirst().get();
        row.performClick();
        // Runs the work posted by the row click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(country(row), text(activity, R.id.fm_tv_server_name));
        // The first OpenVpnApi line must already name the chosen country, so nothing was started
        // for the earlier server.
        assertTrue(ShadowLog.getLogsForTag("OpenVpnApi").get(0).msg.startsWith("start profile=" + country(row) + " "));
        assertEquals("VPN ON", text(activity, R.id.tv_connection_toogle));
        // ServersActivity finishes itself after the pick.
        assertTrue(servers.isFinishing());
    }

    @Test
    public void aLoadedRewardedAdIsShownBeforeTheList() throws Exception {
        // A non-empty token lets the rewarded ad load.
        MainActivity activity = launchWithRewardToken("ca-app-pub-test/7");
        activity.findViewById(R.id.navbar_right).performClick();
        assertEquals("RewardedAd shown", ShadowLog.getLogsForTag("AdStandIn").get(0).msg);
        // Right after the tap, the ad is shown but the list hasn't started; the list only opens
        // once the main looper runs.
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        started(ServersActivity.class);

        // The reload started on the tap fails while the ad is still on screen.
        activity.findViewById(R.id.navbar_right).performClick();
        // Called by hand while the ad from the second tap is on screen. The list still opens after
        // idling, so a failed reload doesn't hold back the ad already shown.
        activity.onRewardLoadFailed();
        shadowOf(Looper.getMainLooper()).idle();
        started(ServersActivity.class);

        // Closed before its reward, the ad doesn't open the list.
        FullScreenAd.closeNextBeforeReward = true;
        activity.findViewById(R.id.navbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three ad lines in all, one per tap, so the third tap still showed an ad, yet no activity
        // was started.
        assertEquals(3, ShadowLog.getLogsForTag("AdStandIn").size());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void aRewardedAdThatFailsToLoadOpensTheListAtOnce() throws Exception {
        // An empty token makes the ad fail to load. TryToLoadRewardedAd then reads 0 once the
        // splash is gone, and the tap opens the list directly with no ad line logged.
        MainActivity activity = launchWithRewardToken("");
        assertEquals(0, AppData.TryToLoadRewardedAd);
        activity.findViewById(R.id.navbar_right).performClick();
        started(ServersActivity.class);
        assertTrue(ShadowLog.getLogsForTag("AdStandIn").isEmpty());
    }

    @Test
    public void serversDialogListsTheServersAndHighlightsTheSelectedOne() {
        MainActivity activity = launch();
        ArrayList<Server> list = new ArrayList<>();
        for (String name : new String[]{"Germany", "Japan"}) {
            // Ids come from the first two letters in lower case: "Germany" gives "ge1" and "Japan"
            // gives "ja1".
            list.add(new Server(name, "", name.substring(0, 2).toLowerCase() + "1", "", "u", "p", "192.0.2.1"));
        }
        ServersDialog dialog = new ServersDialog(activity);
        // The selected server is a new Server object, not the list's own Japan entry, yet its row
        // is still highlighted.
        dialog.setServerLists(list, new Server("Japan", "", "ja1", "", "u", "p", "192.0.2.1"));
        dialog.showServers();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        List<View> rows = rows(ShadowAlertDialog.getLatestDialog().findViewById(R.id.serverListRv));
        assertEquals(List.of("Germany", "Japan"), rows.stream().map(ServersTest::country).toList());
        // Only the selected row gets the colorOrangeGold background. The other row's background
        // must also be a ColorDrawable, or the cast fails.
        int gold = activity.getColor(R.color.colorOrangeGold);
        assertFalse(((ColorDrawable) rows.get(0).getBackground()).getColor() == gold);
        assertEquals(gold, ((ColorDrawable) rows.get(1).getBackground()).getColor());
    }
}
