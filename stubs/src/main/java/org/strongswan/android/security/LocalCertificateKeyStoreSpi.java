// Stand-in for strongSwan's KeyStore SPI over the local certificate store: certificates only,
// each kept under the alias derived from it, whatever alias the caller passes.
package org.strongswan.android.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import org.strongswan.android.logic.StrongSwanApplication;

public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {

    private LocalCertificateStore mStore;

    /** Loads from the files of the StrongSwanApplication context; there is no stream to read. */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (stream != null) {
            throw new IllegalArgumentException("this store is not loaded from a stream");
        }
        if (StrongSwanApplication.getContext() == null) {
            throw new IOException("no context: call StrongSwanApplication.setContext first");
        }
        mStore = new LocalCertificateStore(StrongSwanApplication.getContext());
    }

    /** Entries are written as they are set, so there is nothing to store. */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("entries are saved when set");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (!mStore.addCertificate(cert)) {
            throw new KeyStoreException("the certificate could not be stored");
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return mStore.getCertificate(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        String alias = mStore.getCertificateAlias(cert);
        return mStore.containsAlias(alias) ? alias : null;
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return mStore.containsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return mStore.containsAlias(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return mStore.getCreationDate(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        mStore.deleteCertificate(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(mStore.aliases());
    }

    @Override
    public int engineSize() {
        return mStore.aliases().size();
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("this store holds certificates only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("this store holds certificates only");
    }
}
