/*
 * Notifies a listener that an API job finished or that its integer state changed.
 */
package site.ixmetec.dvpn.interfaces;

public interface ApiCallbacks {

    void onApiJobFinished();

    void onApiStateChanged(int newState);
}
