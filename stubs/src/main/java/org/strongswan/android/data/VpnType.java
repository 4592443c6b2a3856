// Stand-in for strongSwan's VPN type list: only the type the app uses.
package org.strongswan.android.data;

public enum VpnType {
    /** IKEv2 with EAP user name and password; the server is checked against a certificate. */
    IKEV2_EAP
}
