/*
 * Exercises SettingActivity: DNS fields filled from the served defaults or from stored settings,
 * switches and radio buttons that write to settings_data at once, and an input filter on the DNS
 * fields. The filter keeps only text that can still grow into an IPv4 address. Stored DNS values
 * are written on reset or on back, not when the screen merely shows the defaults.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import site.ixmetec.dvpn.ui.SettingActivity;
import site.ixmetec.dvpn.utils.AppData;

public class SettingsTest extends AppTest {

    @Test
    public void settingsShowApiDnsAndStoreChoices() throws Exception {
        appDetails(json -> {
            put(json, "defaultfirstdns", "1.1.1.1");
            put(json, "defaultseconddns", "1.0.0.1");
        });
        click(launch(), R.id.li_nav_setting);
        SettingActivity s = started(SettingActivity.class);
        SharedPreferences prefs = app.getSharedPreferences("settings_data", 0);
        assertEquals("1.1.1.1", text(s, R.id.et_firstdns));
        assertEquals("1.0.0.1", text(s, R.id.et_seconddns));
        // The logout row stays hidden unless LoginRequired is stored as true, which the second
        // test sets.
        assertEquals(View.GONE, s.findViewById(R.id.ll_logout).getVisibility());
        // Showing the defaults writes nothing; FirstDns appears only after the reset click.
        assertFalse(prefs.contains("FirstDns"));
        click(s, R.id.iv_dns_reset);
        assertEquals("1.1.1.1", prefs.getString("FirstDns", null));
        assertEquals("1.0.0.1", prefs.getString("SecondDns", null));
        click(s, R.id.s_killswitch);
        click(s, R.id.s_autoreconnect);
        // Switch states are stored as the strings "True" and "False", not as booleans.
        assertEquals("True", prefs.getString("KillSwitch", null));
        assertEquals("True", prefs.getString("AutoConnect", null));
        click(s, R.id.s_killswitch);
        assertEquals("False", prefs.getString("KillSwitch", null));
        click(s, R.id.rb_tcpprot);
        assertEquals("tcp", prefs.getString("PortType", null));
        click(s, R.id.rb_udpprot);
        assertEquals("udp", prefs.getString("PortType", null));
        click(s, R.id.rb_a_protocol);
        // Each protocol choice is stored as a string index and also copied into the static
        // AppData.CONNECTION_STEPS: a gives 0, d gives 3.
        assertEquals("0", prefs.getString("protocol_type", null));
        assertEquals(0, AppData.CONNECTION_STEPS);
        click(s, R.id.rb_d_protocol);
        assertEquals("3", prefs.getString("protocol_type", null));
        assertEquals(3, AppData.CONNECTION_STEPS);
    }

    @Test
    public void dnsFilterAndSaveOnBack() {
        // The stored SecondDns is what the field shows, and LoginRequired makes the logout row
        // visible.
        app.getSharedPreferences("settings_data", 0).edit().putString("SecondDns", "4.4.4.4")
                .putBoolean("LoginRequired", true).commit();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_logout).getVisibility());
        assertEquals("4.4.4.4", text(s, R.id.et_seconddns));
        EditText first = s.findViewById(R.id.et_firstdns);
        // Each case appends to a preset text. A "6" after "25" is dropped because 256 is above
        // 255, a fifth part ".5" is dropped, a letter is dropped, "x.1" is rejected whole, and a
        // trailing "." after "192.168" is kept.
        assertEquals("25", type(first, "25", "6"));
        assertEquals("1.2.3.4", type(first, "1.2.3.4", ".5"));
        assertEquals("1.2", type(first, "1.2", "a"));
        assertEquals("", type(first, "", "x.1"));
        assertEquals("192.168.", type(first, "192.168", "."));
        // delete(4, 7) removes "168" from "192.168.", which leaves "192.."; deleting isn't blocked
        // even when the result can no longer form an address.
        first.getText().delete(4, 7);
        assertEquals("192..", text(s, R.id.et_firstdns));
        assertEquals("8.8.4.4", type(first, "", "8.8.4.4"));
        ((EditText) s.findViewById(R.id.et_seconddns)).setText("8.8.4");
        s.onBackPressed();
        assertTrue(s.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("settings_data", 0);
        assertEquals("8.8.4.4", prefs.getString("FirstDns", null));
        assertEquals("4.4.4.4", prefs.getString("SecondDns", null));
    }

    /**
     * Sets the starting text, then appends, so the typed part reaches the filter as one insertion;
     * returns whatever the field then holds.
     */
    private static String type(EditText field, String before, String typed) {
        field.setText(before);
        field.append(typed);
        return field.getText().toString();
    }
}
