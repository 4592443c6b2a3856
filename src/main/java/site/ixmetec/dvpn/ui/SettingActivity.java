/*
 * Shows and edits the VPN settings kept in the settings_data preferences: port type, protocol,
 * kill switch, auto reconnect, two DNS addresses and, when login is required, a logout action.
 * onCreate loads each stored value into its widget and attaches listeners. Most listeners write
 * through one shared editor and apply at once. The DNS fields are saved only when leaving by back
 * or the arrow, and reset saves the defaults. The protocol buttons also set the static
 * AppData.CONNECTION_STEPS, so other code sees the choice without reading preferences again.
 */
package site.ixmetec.dvpn.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import de.blinkt.openvpn.core.OpenVPNThread;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.utils.AppData;

public class SettingActivity extends AppCompatActivity {

    /** Four numbers of one to three digits separated by dots; only such a DNS address is saved. */
    private static final String WHOLE_DNS_ADDRESS = "\\d{1,3}(\\.\\d{1,3}){3}";

    SwitchCompat s_killswitch, s_autoreconnect;
    RadioButton rb_tcpprot, rb_udpprot, protocol_a, protocol_b, protocol_c, protocol_d;
    EditText et_firstdns, et_seconddns;
    ImageView iv_dns_reset;

    @Override
    public void onBackPressed() {
        SharedPreferences mysharedPreferences = getSharedPreferences("settings_data", Context.MODE_PRIVATE);
        // apply runs once for each valid address. A field that fails the pattern, including a
        // blank one, writes nothing and the saved address stays.
        SharedPreferences.Editor SettingEditor = mysharedPreferences.edit();
        // Saved only when the text is a whole address of four numbers; an incomplete one such as
        // "8.8.8" or "8..8.8" is dropped and the previous value is kept.
        if (et_firstdns.getText().toString().matches(WHOLE_DNS_ADDRESS)) {
            SettingEditor.putString("FirstDns", et_firstdns.getText().toString());
            SettingEditor.apply();
        }
        if (et_seconddns.getText().toString().matches(WHOLE_DNS_ADDRESS)) {
            SettingEditor.putString("SecondDns", et_seconddns.getText().toString());
            SettingEditor.apply();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        SharedPreferences mysharedPreferences = getSharedPreferences("settings_data", Context.MODE_PRIVATE);
        // Every listener below shares this one editor, and each apply commits whatever has been
        // put on it so far.
        SharedPreferences.Editor SettingEditor = mysharedPreferences.edit();
        s_killswitch = findViewById(R.id.s_killswitch);
        s_autoreconnect = findViewById(R.id.s_autoreconnect);
        rb_tcpprot = findViewById(R.id.rb_tcpprot);
        rb_udpprot = findViewById(R.id.rb_udpprot);
        et_firstdns = findViewById(R.id.et_firstdns);
        et_seconddns = findViewById(R.id.et_seconddns);
        iv_dns_reset = findViewById(R.id.iv_dns_reset);
        protocol_a = findViewById(R.id.rb_a_protocol);
        protocol_b = findViewById(R.id.rb_b_protocol);
        protocol_c = findViewById(R.id.rb_c_protocol);
        protocol_d = findViewById(R.id.rb_d_protocol);
        // When no address has been saved yet, the AppData defaults are shown.
        et_firstdns.setText(mysharedPreferences.getString("FirstDns", AppData.DefaultFirstDNS));
        et_seconddns.setText(mysharedPreferences.getString("SecondDns", AppData.DefaultSecondDNS));
        // Only lets through text that stays a partial IPv4 address with octets up to 255
        InputFilter[] filters = new InputFilter[1];
        filters[0] = (source, start, end, dest, dstart, dend) -> {
            // Only insertions are checked. A deletion has an empty source and always passes, so
            // removing characters can leave any partial text.
            if (end > start) {

                String destTxt = dest.toString();
                // Builds the text as it would be after the edit. For example, with dest
                // "192.168.1" and "5" typed at the end, the result is "192.168.15".
                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                // The nested optional groups accept one to four dot-separated groups of up to
                // three digits, with an optional dot after each of the first three. So "1.2.3.4."
                // fails here and the keystroke is dropped.
                if (!resultingTxt.matches("^\\d{1,3}(\\." + "(\\d{1,3}(\\." + "(\\d{1,3}(\\." + "(\\d{1,3})?)?)?)?)?)?")) {
                    // Returning an empty string discards the inserted text and leaves the field as
                    // it was.
                    return "";
                } else {
                    // split drops a trailing empty piece, so "192." gives only "192" and parseInt
                    // never sees an empty string.
                    String[] splits = resultingTxt.split("\\.");
                    for (String split : splits) {
                        // Each octet is bounded: "192.168.256" is rejected because 256 is above
                        // 255, while "192.168.25" passes.
                        if (Integer.parseInt(split) > 255) {
                            return "";
                        }
                    }
                }
            }
            // Returning null keeps the inserted text as typed.
            return null;
        };
        et_firstdns.setFilters(filters);
        et_seconddns.setFilters(filters);
        // Only the stored value "udp" selects UDP. Any other stored value selects TCP.
        String portType = mysharedPreferences.getString("PortType", "udp");
        if (portType.equals("udp")) {
            rb_udpprot.setChecked(true);
        } else {
            rb_tcpprot.setChecked(true);
        }
        // A stored protocol decides the buttons. A stored value that matches none of the four
        // constants leaves the buttons as the layout set them.
        if (mysharedPreferences.contains("protocol_type")) {
            if (mysharedPreferences.getString("protocol_type", String.valueOf(AppData.STRONGSWAN_CONNECT)).equals(String.valueOf(AppData.STRONGSWAN_CONNECT))) {
                protocol_a.setChecked(true);
                protocol_b.setChecked(false);
                protocol_c.setChecked(false);
                protocol_d.setChecked(false);
            } else if (mysharedPreferences.getString("protocol_type", String.valueOf(AppData.STRONGSWAN_CONNECT)).equals(String.valueOf(AppData.OPENVPN_CONNECT))) {
                protocol_a.setChecked(false);
                protocol_b.setChecked(true);
                protocol_c.setChecked(false);
                protocol_d.setChecked(false);
            } else if (mysharedPreferences.getString("protocol_type", String.valueOf(AppData.STRONGSWAN_CONNECT)).equals(String.valueOf(AppData.PPTP_CONNECT))) {
                protocol_a.setChecked(false);
                protocol_b.setChecked(false);
                protocol_c.setChecked(true);
                protocol_d.setChecked(false);
            } else if (mysharedPreferences.getString("protocol_type", String.valueOf(AppData.STRONGSWAN_CONNECT)).equals(String.valueOf(AppData.L2TP_CONNECT))) {
                protocol_a.setChecked(false);
                protocol_b.setChecked(false);
                protocol_c.setChecked(false);
                protocol_d.setChecked(true);
            }
        } else {
            // With no stored protocol, the in-memory AppData.CONNECTION_STEPS decides, and any
            // value other than the strongSwan constant checks the second button.
            if (AppData.CONNECTION_STEPS == AppData.STRONGSWAN_CONNECT) {
                protocol_a.setChecked(true);
                protocol_b.setChecked(false);
                protocol_c.setChecked(false);
                protocol_d.setChecked(false);
            } else {
                protocol_a.setChecked(false);
                protocol_b.setChecked(true);
                protocol_c.setChecked(false);
                protocol_d.setChecked(false);
            }
        }

        // The setting is stored as text, and any value other than "False", not only "True", turns
        // the switch on.
        s_killswitch.setChecked(!mysharedPreferences.getString("KillSwitch", "False").equals("False"));
        s_autoreconnect.setChecked(!mysharedPreferences.getString("AutoConnect", "False").equals("False"));
        // Reset puts the defaults in the fields and saves them at once, without waiting for the
        // back action.
        iv_dns_reset.setOnClickListener(view -> {
            et_firstdns.setText(AppData.DefaultFirstDNS);
            et_seconddns.setText(AppData.DefaultSecondDNS);
            SettingEditor.putString("FirstDns", AppData.DefaultFirstDNS);
            SettingEditor.putString("SecondDns", AppData.DefaultSecondDNS);
            SettingEditor.apply();
        });
        // Opens the screen for choosing excluded apps.
        findViewById(R.id.ll_excludesapp).setOnClickListener(v -> {
            Intent intent = new Intent(SettingActivity.this, SetConnectionActivity.class);
            startActivity(intent);
        });
        rb_udpprot.setOnClickListener(view -> {
            SettingEditor.putString("PortType", "udp");
            SettingEditor.apply();
        });
        rb_tcpprot.setOnClickListener(view -> {
            SettingEditor.putString("PortType", "tcp");
            SettingEditor.apply();
        });
        protocol_a.setOnClickListener(view -> {
            // The choice is saved as the text of the constant and copied into
            // AppData.CONNECTION_STEPS, so it takes effect before the preferences are read again.
            SettingEditor.putString("protocol_type", String.valueOf(AppData.STRONGSWAN_CONNECT)).apply();
            AppData.CONNECTION_STEPS = AppData.STRONGSWAN_CONNECT;
        });
        protocol_b.setOnClickListener(view -> {
            SettingEditor.putString("protocol_type", String.valueOf(AppData.OPENVPN_CONNECT)).apply();
            AppData.CONNECTION_STEPS = AppData.OPENVPN_CONNECT;
        });
        protocol_c.setOnClickListener(view -> {
            SettingEditor.putString("protocol_type", String.valueOf(AppData.PPTP_CONNECT)).apply();
            AppData.CONNECTION_STEPS = AppData.PPTP_CONNECT;
        });
        protocol_d.setOnClickListener(view -> {
            SettingEditor.putString("protocol_type", String.valueOf(AppData.L2TP_CONNECT)).apply();
            AppData.CONNECTION_STEPS = AppData.L2TP_CONNECT;
        });
        s_killswitch.setOnClickListener(view -> {
            if (s_killswitch.isChecked()) {
                SettingEditor.putString("KillSwitch", "True");
            } else {
                SettingEditor.putString("KillSwitch", "False");
            }
            SettingEditor.apply();
        });
        s_autoreconnect.setOnClickListener(view -> {
            if (s_autoreconnect.isChecked()) {
                SettingEditor.putString("AutoConnect", "True");
            } else {
                SettingEditor.putString("AutoConnect", "False");
            }
            SettingEditor.apply();
        });
        // Keeps the keyboard closed when the screen opens, even if a DNS field has focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Same save rules as onBackPressed: each address is written only when it is whole.
        findViewById(R.id.arrow_back).setOnClickListener(v -> {
            if (et_firstdns.getText().toString().matches(WHOLE_DNS_ADDRESS)) {
                SettingEditor.putString("FirstDns", et_firstdns.getText().toString());
                SettingEditor.apply();
            }
            if (et_seconddns.getText().toString().matches(WHOLE_DNS_ADDRESS)) {
                SettingEditor.putString("SecondDns", et_seconddns.getText().toString());
                SettingEditor.apply();
            }
            finish();
        });
//        LOGIN REQUIRED
        boolean LOGIN_REQUIRED = mysharedPreferences.getBoolean("LoginRequired", false);
        // The logout row is hidden unless LoginRequired is true, but its listener below is still
        // attached.
        if (!LOGIN_REQUIRED) {
            findViewById(R.id.ll_logout).setVisibility(View.GONE);
        }
        findViewById(R.id.ll_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this)
// set title
                        .setTitle(Html.fromHtml("<font color='#000'>Logout</font>"))
// set dialog message
                        .setMessage(Html.fromHtml("<font color='#000'>Are you sure to logout from this account on this device?</font>"))
                        .setPositiveButton("Logout", (dialog, id) -> {
                            // Finishes the main activity held in AppData, then clears the settings
                            // and stops both VPN paths. The OpenVPN thread is stopped with any
                            // failure only logged, so the strongSwan disconnect still runs.
                            AppData.MainActivityAct.finish();
                            // clear removes every key in settings_data, including LoginRequired
                            // and the protocol and DNS choices, so each one falls back to its
                            // default on the next read.
                            SettingEditor.clear().apply();
                            try {
                                OpenVPNThread.stop();
                            } catch (Exception e) {
                                Log.e("OpenvpnThread", e.toString());
                            }

                            // Resets the strongSwan retry timer before the disconnect, then sends
                            // the Charon service its DISCONNECT action.
                            VpnStateService.resetRetryTimer();
                            Intent intent = new Intent(SettingActivity.this, CharonVpnService.class);
                            intent.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                            startService(intent);
                            finish();
                            // The old main activity was finished above, so this starts a fresh
                            // MainActivity after this screen finishes.
                            startActivity(new Intent(SettingActivity.this, MainActivity.class));
                        })
                        .setNegativeButton(R.string.cancel, (dialog, id) -> {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            dialog.dismiss();
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert);

// show alert
                alertDialogBuilder.show();
            }
        });
    }

    public int countChar(String str, char c) {
        int count = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c)
                count++;
        }

        return count;
    }
}
