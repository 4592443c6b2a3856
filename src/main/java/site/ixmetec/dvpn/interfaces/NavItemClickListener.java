/*
 * Receives the list position of a tapped item, as ServerListRVAdapter reports it.
 */
package site.ixmetec.dvpn.interfaces;

public interface NavItemClickListener {
    void onNavClickedItem(int position);
}
