// Stand-in for OpenVPN for Android's start API: it checks the config, logs the start and reports
// CONNECTED at once instead of bringing up a tunnel.
package de.blinkt.openvpn;

import android.content.Context;
import android.util.Log;

import java.util.List;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {

    private static final String TAG = "OpenVpnApi";

    private OpenVpnApi() {
    }

    /**
     * Starts the profile: throws IllegalArgumentException when the context or config is missing
     * or the config names no server (no "remote HOST ..." line); otherwise logs the profile name,
     * user and blocked apps (never the password) and reports CONNECTED.
     */
    public static void startVpn(Context context, String config, String name, String user,
                                String password, List<String> blockedApps) {
        if (context == null) {
            throw new IllegalArgumentException("no context");
        }
        if (config == null) {
            throw new IllegalArgumentException("no config");
        }
        if (!hasRemote(config)) {
            throw new IllegalArgumentException("config has no remote line");
        }
        Log.i(TAG, "start profile=" + name + " user=" + user + " blockedApps=" + blockedApps);
        Context appContext = context.getApplicationContext();
        OpenVPNService.setContext(appContext != null ? appContext : context);
        OpenVPNService.reportState("CONNECTED");
    }

    // A "remote" directive followed by a host; "remote-cert-tls" and the like do not count.
    private static boolean hasRemote(String config) {
        for (String line : config.split("\\r?\\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 2 && words[0].equals("remote")) {
                return true;
            }
        }
        return false;
    }
}
