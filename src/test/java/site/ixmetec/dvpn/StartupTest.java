/*
 * Checks two launch paths of MainActivity: a relaunch from the disconnect button, which reuses
 * stored details, and the random server choice bounded by minrandom and maxrandom in the served
 * details.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import site.ixmetec.dvpn.ui.MainActivity;

public class StartupTest extends AppTest {

    @Test
    public void disconnectButtonLaunchReloadsSavedDetails() {
        launch();
        int requests = api.getRequests().size();
        MainActivity again = launch(new Intent(app, MainActivity.class).setAction("FROM_DISCONNECT_BTN"));
        // The FROM_DISCONNECT_BTN action must not call the API again: the request count is
        // unchanged.
        assertEquals(requests, api.getRequests().size());
        assertTrue(shown(again, R.id.container));
        // Any of the three served servers may be picked.
        assertTrue(text(again, R.id.fm_tv_server_name).matches("Germany|Netherlands|Japan"));
    }

    @Test
    public void randomServerIsPickedFromMinToMax() throws Exception {
        // max is capped at the 3 servers, min 3 shifts to index 2: only Japan can come
        range(3, 50);
        assertEquals("Japan", text(launch(), R.id.fm_tv_server_name));
        // min 0 stays 0: index 0 only
        range(0, 1);
        assertEquals("Germany", text(launch(), R.id.fm_tv_server_name));
    }

    /**
     * Writes both bounds into the served details that the next launch reads.
     */
    private void range(int min, int max) throws Exception {
        appDetails(j -> {
            put(j, "minrandom", min);
            put(j, "maxrandom", max);
        });
    }
}
