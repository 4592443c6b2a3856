/*
 * Reports VPN connection state changes as ints and asks for confirmation before disconnecting.
 */
package site.ixmetec.dvpn.interfaces;

public interface ConnectionListener {

    void onVPNConnectionChanged(int newState);

    void onDisconnectNeedConfirm();
}
