// Stand-in for strongSwan's trusted certificate cache: this stand-in caches nothing (the daemon
// stand-in reads the local certificate store directly), so reset has nothing to drop.
package org.strongswan.android.logic;

public class TrustedCertificateManager {

    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

    private TrustedCertificateManager() {
    }

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    /** Makes the next lookup read the stores again. */
    public void reset() {
        // Nothing is cached.
    }
}
