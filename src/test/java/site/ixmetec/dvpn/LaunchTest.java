/*
 * Launches MainActivity with the shipped data and checks the main screen's server, protocol and
 * status lines, and the statistics call.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import site.ixmetec.dvpn.ui.MainActivity;

public class LaunchTest extends AppTest {

    @Test
    public void launchShowsARandomServerFromTheApi() {
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.container));
        // The server is picked at random from the three in the shipped data.
        assertTrue(text(activity, R.id.fm_tv_server_name).matches("Germany|Netherlands|Japan"));
        assertEquals("Protocol B (stable)", text(activity, R.id.fm_tv_protocol_name));
        assertEquals("VPN OFF", text(activity, R.id.tv_connection_toogle));
        // The first statistics request carries the app's package name.
        assertTrue(api.getStatics().get(0).contains("&PN=com.telemino.vpn"));
    }
}
