/*
 * Receives a newly chosen Server together with a Context to act in.
 */
package site.ixmetec.dvpn.interfaces;

import android.content.Context;

import site.ixmetec.dvpn.model.Server;

public interface ChangeServer {

    void newServer(Server server , Context context);
}
