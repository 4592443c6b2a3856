/*
 * Turns login on in the server's app.json and adds one account. It then checks the login form's
 * checks, a successful login that restarts into the profile, stored credentials the server
 * refuses, and a failed credentials check that falls back to saved details.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import site.ixmetec.dvpn.ui.MainActivity;

public class LoginTest extends AppTest {

    @Before
    public void loginRequired() throws Exception {
        appDetails(j -> put(j, "login", "true"));
        addAccount("ann", "secret");
    }

    @Test
    public void loginFormLogsInAndRestartsToProfile() {
        MainActivity activity = launch();
        // With login on and no stored credentials, the login form shows instead of the main
        // screen.
        assertTrue(shown(activity, R.id.am_ll_first_open_container));
        assertFalse(shown(activity, R.id.container));
        submit(activity, "", "");
        assertEquals("Username Cant be empty!", ShadowToast.getTextOfLatestToast());
        submit(activity, "ann", "");
        assertEquals("Password Cant be empty!", ShadowToast.getTextOfLatestToast());
        submit(activity, "ann", "wrong");
        // The refusal comes from the network thread, so the test waits for the toast.
        waitFor(() -> "Username and Password is`nt match.".equals(ShadowToast.getTextOfLatestToast()));
        submit(activity, "ann", "secret");
        waitFor(activity::isFinishing);

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity restarted = launch(restart);
        // wrong, right, then the restarted launch re-checks the stored credentials
        assertEquals(3, api.getRequests().stream().filter(r -> r.endsWith("AUTH")).count());
        assertTrue(shown(restarted, R.id.container));
        assertEquals("ann", text(restarted, R.id.fm_tv_username));
        assertEquals("2026.01.02 10:00", text(restarted, R.id.fm_tv_created_date));
        // (1767438000 + 2592000) seconds is multiplied by 1000 for Date's milliseconds and
        // formatted in the JVM's default time zone.
        String exp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((1767438000L + 2592000L) * 1000));
        assertEquals(exp, text(restarted, R.id.fm_tv_exp_date));
    }

    @Test
    public void refusedStoredCredentialsShowCantAuthorize() {
        // The stored password differs from the account's, so the server refuses it.
        loggedInBefore("ann", "changed");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = alertDialog().findViewById(R.id.alertTitle);
        assertEquals("Can`t Authorize you", title.getText().toString());
        assertFalse(shown(activity, R.id.container));
    }

    @Test
    public void aStoredCredentialsCheckThatFailsOffersTheSavedDetails() throws Exception {
        loggedInBefore("ann", "secret");
        launch();
        // The first launch saved the details. A broken accounts file makes the next check fail,
        // which the app handles differently from a refusal.
        Files.writeString(data.toPath().resolve("accounts.json"), "broken");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = alertDialog();
        assertEquals("Connection error", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The neutral button loads the details saved by the first launch.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shown(activity, R.id.container));
        assertEquals("ann", text(activity, R.id.fm_tv_username));
    }

    private static void submit(Activity activity, String user, String pass) {
        ((EditText) activity.findViewById(R.id.la_et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.la_et_password)).setText(pass);
        click(activity, R.id.btn_welcome_accept);
    }
}
