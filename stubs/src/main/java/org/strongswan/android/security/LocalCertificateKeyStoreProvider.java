// Stand-in for strongSwan's security provider: serves KeyStore type "LocalCertificateStore"
// through LocalCertificateKeyStoreSpi.
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {

    public static final String KEYSTORE_TYPE = "LocalCertificateStore";
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("deprecation")
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Local certificate store (stand-in)");
        put("KeyStore." + KEYSTORE_TYPE, LocalCertificateKeyStoreSpi.class.getName());
    }
}
