/*
 * Opens each drawer row from the main screen and checks what it starts. The contact form posts a
 * log to the server, FAQ and About open and close, and the privacy, rate and share rows start VIEW
 * and SEND intents. Logout clears settings, sends the strongSwan disconnect and restarts
 * MainActivity.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.CharonVpnService;

import apistub.ApiServer;
import site.ixmetec.dvpn.ui.AboutUsActivity;
import site.ixmetec.dvpn.ui.ContactusActivity;
import site.ixmetec.dvpn.ui.FaqActivity;
import site.ixmetec.dvpn.ui.MainActivity;

public class DrawerTest extends AppTest {

    @Test
    public void contactFormSendsItsBody() {
        click(launch(), R.id.li_nav_contact_us);
        ContactusActivity c = started(ContactusActivity.class);
        ((CheckBox) c.findViewById(R.id.checkbox_about_contact_speed)).setChecked(true);
        ((CheckBox) c.findViewById(R.id.checkbox_about_contact_servers)).setChecked(true);
        ((EditText) c.findViewById(R.id.et_about_contact_other_problems)).setText("slow at night");
        click(c, R.id.btn_about_contact_submit);
        // The button shows the submitting text and the activity finishes at once, before the log
        // reaches the server, which is why the test waits for the log.
        assertEquals(c.getString(R.string.submitting), text(c, R.id.btn_about_contact_submit));
        assertTrue(c.isFinishing());
        waitFor(() -> !api.getLogs().isEmpty());
        ApiServer.LogEntry log = api.getLogs().get(0);
        // Each checkbox appears as its name and true or false, joined by dashes; the two checked
        // boxes read true. The other-problems text follows.
        assertEquals("advertise:false-speed:true-connecting:false-working:true-crashed:false"
                + "-other:slow at night-email:NULL-email", log.message);
        // The device id ends with a dash and the version name, the same 2.124 that the About
        // screen shows.
        assertTrue(log.deviceId.endsWith("-2.124"));
    }

    @Test
    public void faqAndAboutOpenAndClose() {
        MainActivity main = launch();
        click(main, R.id.li_nav_faq);
        FaqActivity faq = started(FaqActivity.class);
        click(faq, R.id.arrow_back);
        assertTrue(faq.isFinishing());
        click(main, R.id.li_nav_about_us);
        AboutUsActivity about = started(AboutUsActivity.class);
        TextView version = about.findViewById(R.id.tv_about_version);
        assertEquals("Version 2.124", version.getText().toString());
        // The app name is read from the first child of the layout that holds the version line.
        TextView name = (TextView) ((ViewGroup) version.getParent()).getChildAt(0);
        assertEquals("Telemino VPN", name.getText().toString());
        click(about, R.id.arrow_back);
        assertTrue(about.isFinishing());
    }

    @Test
    public void drawerLinksStartTheirIntents() {
        MainActivity main = launch();
        click(main, R.id.li_nav_privacy);
        // The started intents are read in the order of the clicks.
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.appsite.example/privacy.html", privacy.getDataString());
        click(main, R.id.li_nav_rate_us);
        assertEquals("market://details?id=com.telemino.vpn", shadowOf(app).getNextStartedActivity().getDataString());
        click(main, R.id.li_nav_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Download Telemino VPN : https://app-update.example/telemino.apk",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logoutClearsSettingsStopsVpnsAndRestarts() throws Exception {
        appDetails(json -> put(json, "login", "true"));
        addAccount("ann", "secret");
        loggedInBefore("ann", "secret");
        MainActivity main = launch();
        assertTrue(shown(main, R.id.li_nav_logout));
        click(main, R.id.li_nav_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        while (shadowOf(app).getNextStartedService() != null) ;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout removes every entry in settings_data, including the stored credentials.
        assertTrue(app.getSharedPreferences("settings_data", 0).getAll().isEmpty());
        assertEquals(CharonVpnService.DISCONNECT_ACTION, shadowOf(app).getNextStartedService().getAction());
        assertTrue(main.isFinishing());
        // The restart is a new MainActivity start, while the current one finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
