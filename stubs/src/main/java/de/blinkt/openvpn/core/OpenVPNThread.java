// Stand-in for OpenVPN for Android's tunnel thread: stopping it only reports DISCONNECTED.
package de.blinkt.openvpn.core;

public class OpenVPNThread {

    private OpenVPNThread() {
    }

    public static void stop() {
        OpenVPNService.reportState("DISCONNECTED");
    }
}
