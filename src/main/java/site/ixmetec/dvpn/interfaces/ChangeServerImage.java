/*
 * Signals that the change-server control was clicked; it carries no data.
 */
package site.ixmetec.dvpn.interfaces;

public interface ChangeServerImage {

    void onChangeServerClicked();
}
