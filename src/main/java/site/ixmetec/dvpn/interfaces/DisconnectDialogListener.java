/*
 * Called when the user confirms a disconnect, with the Context to act in.
 */
package site.ixmetec.dvpn.interfaces;

import android.content.Context;

public interface DisconnectDialogListener {
    void onConfirmDisconnect(Context context);

}
