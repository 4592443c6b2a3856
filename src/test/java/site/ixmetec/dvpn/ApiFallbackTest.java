/*
 * Seeds the NALs preference with encrypted URLs for nal1, nal2 and nalg, then checks the order of
 * requests the app sends when levels fail. A level is tried twice, then the nalg list is fetched,
 * then the levels are tried again from the refreshed list. The tests cover app details and file
 * details, a repaired level one, and saved details when the server is down. Request paths are
 * compared as the ApiServer records them.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.utils.Crypto;

public class ApiFallbackTest extends AppTest {

    @Test
    public void failedLevelsFallBackToGitNalsThenLevelOne() throws Exception {
        // Every level URL must be stored encrypted, since the app reads the preference through
        // Crypto.
        String missing = Crypto.EncryptThis(api.getBaseUrl() + "/missing");
        app.getSharedPreferences("NALs", 0).edit().putString("data", new JSONObject().put("nal1", missing)
                .put("nal2", missing).put("nalg", Crypto.EncryptThis(api.getNalsUrl())).toString()).commit();
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.container));
        // File-detail requests are dropped so that only the app-details chain is compared.
        List<String> order = api.getRequests().stream().filter(r -> !r.contains("GETFILEDETAILS")).collect(Collectors.toList());
        assertEquals(List.of("/missing?action=GETAPPDETAILS", "/missing?action=GETAPPDETAILS", "/nals", "/api?action=GETAPPDETAILS"), order);
        String nal1 = new JSONObject(app.getSharedPreferences("NALs", 0).getString("data", "")).getString("nal1");
        // After the fallback the stored nal1 decrypts to the working API URL, so the level-one
        // entry was replaced from the nalg list.
        assertEquals(api.getApiUrl(), Crypto.DecryptThis(nal1));
    }

    @Test
    public void aFailedLevelOneFallsBackOnceToLevelTwo() throws Exception {
        app.getSharedPreferences("NALs", 0).edit().putString("data", new JSONObject()
                .put("nal1", Crypto.EncryptThis(api.getBaseUrl() + "/missing")).put("nal2", Crypto.EncryptThis(api.getApiUrl()))
                .put("nalg", Crypto.EncryptThis(api.getNalsUrl())).toString()).commit();
        assertTrue(shown(launch(), R.id.container));
        assertEquals(4, api.getRequests().size());
        // The last two requests are sorted so the check does not depend on which of the two was
        // recorded first.
        assertEquals(List.of("/api?action=GETAPPDETAILS", "/api?action=GETFILEDETAILS"), api.getRequests().subList(2, 4).stream().sorted().toList());
    }

    @Test
    public void failedFileDetailsFallBackLikeFailedAppDetails() throws Exception {
        // Without this server file the file-details answer fails, while app details still succeed.
        Files.delete(data.toPath().resolve("servers/jp1.ovpn"));
        // launch() is not used because it waits for the splash to go, which does not happen when
        // loading ends in an error.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = alertDialog();
        assertEquals("Connection error", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        List<String> order = api.getRequests().stream().filter(r -> !r.contains("GETAPPDETAILS")).collect(Collectors.toList());
        String files = "/api?action=GETFILEDETAILS";
        // Two tries, the nalg list, then two more tries: the same chain as for app details.
        assertEquals(List.of(files, files, "/nals", files, files), order);
    }

    @Test
    public void apiDownLoadsSavedDetailsElseShowsErrorOnFirstOpen() {
        launch();
        // The first launch has saved the details, so the second launch still reaches the main
        // screen with the server stopped.
        api.stop();
        assertTrue(shown(launch(), R.id.container));

        // On a first open there are no saved details to fall back to, so the error dialog stays
        // over the splash.
        app.getSharedPreferences("settings_data", 0).edit().putBoolean("isFirstOpen", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = alertDialog();
        assertTrue(shown(activity, R.id.am_rl_splash_container));
        assertEquals("Connection error", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the click's dismissal and finish run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
