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
        putService(new KeyStoreService(this));
    }

    private static final class KeyStoreService extends Provider.Service {

        KeyStoreService(Provider provider) {
            super(provider, "KeyStore", KEYSTORE_TYPE, LocalCertificateKeyStoreSpi.class.getName(),
                    null, null);
        }

        /**
         * Security providers are JVM-wide. When several class loaders load the app in one JVM
         * (Robolectric sandboxes), the provider registered first would hand out its own loader's
         * SPI, which sees that loader's StrongSwanApplication context; so the SPI is taken from
         * the calling thread's loader when that loader has it. On a device there is one loader.
         */
        @Override
        public Object newInstance(Object constructorParameter) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null && loader != LocalCertificateKeyStoreSpi.class.getClassLoader()) {
                try {
                    return loader.loadClass(getClassName()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | LinkageError e) {
                    // Not visible there: fall back to this loader's SPI.
                }
            }
            return new LocalCertificateKeyStoreSpi();
        }
    }
}
