// Stand-in for OpenVPN for Android's status log: this stand-in keeps no log, so the cache
// directory is accepted and not used.
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {

    private VpnStatus() {
    }

    public static void initLogCache(File cacheDir) {
        // Nothing is logged to disk here.
    }
}
