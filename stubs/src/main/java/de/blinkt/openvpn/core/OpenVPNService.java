// Stand-in for OpenVPN for Android's service status: keeps the last reported state and
// broadcasts each report locally. Not an Android Service; the app only uses its statics.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService {

    public static final String ACTION_CONNECTION_STATE = "connectionState";
    public static final String EXTRA_STATE = "state";

    private static Context sContext;
    private static String sStatus;

    private OpenVPNService() {
    }

    /** The last reported state, or null when none was reported since the last reset. */
    public static synchronized String getStatus() {
        return sStatus;
    }

    public static synchronized void setDefaultStatus() {
        sStatus = null;
    }

    /** Remembers the context that later reports are broadcast through. */
    public static synchronized void setContext(Context context) {
        sContext = context;
    }

    /**
     * Keeps the state for getStatus and, when a context is known, broadcasts it as action
     * "connectionState" with extra "state". The broadcast is delivered later on the main looper.
     */
    @SuppressWarnings("deprecation")
    public static void reportState(String state) {
        Context context;
        synchronized (OpenVPNService.class) {
            sStatus = state;
            context = sContext;
        }
        if (context != null) {
            Intent intent = new Intent(ACTION_CONNECTION_STATE);
            intent.putExtra(EXTRA_STATE, state);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
