package site.ixmetec.dvpn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.NetworkInterface;
import java.util.Collections;

import site.ixmetec.dvpn.BuildConfig;

public class Utils {
    // Joined as p + p2 + p3 + p1, they form the query key that names the request: "action=".
    public static final String p = "ac";
    public static final String p1 = "=";
    public static final String p2 = "ti";
    public static final String p3 = "on";

    /**
     * Builds a URI from the package name and the numeric resource id, for loaders that take a URI.
     */
    public static String getImgURL(int resourceId) {
        return "android.resource://" + BuildConfig.APPLICATION_ID + "/" + resourceId;
    }

    /**
     * True while an up interface is a tun, ppp or pptp device.
     */
    public static boolean isConnectedVpn() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Names match by substring, so any up interface whose name contains "tun" or "ppp"
                // counts, e.g. tun0 or ppp0.
                if (intf.isUp() && (intf.getName().contains("tun") || intf.getName().contains("ppp"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static class CheckInternetConnection {
        public boolean netCheck(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // With no active network the info is null, which counts as not connected.
            return info != null && info.isConnected();
        }
    }
}
