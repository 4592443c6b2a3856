/*
 * Parses an X.509 certificate from a stream, adds it to a key store of type
 * "LocalCertificateStore", and returns the alias a LocalCertificateStore gives that certificate.
 * importCertificate runs parse, store and alias lookup in that order, and failures while parsing
 * or storing are printed rather than thrown.
 */
package org.strongswan.android.utils;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.LocalCertificateStore;

public class CertImporter {

  public static String importCertificate(InputStream certStream, Context context) {
    X509Certificate cert = parseCertificate(certStream);
    // A stream that does not parse leaves cert null, so nothing is stored and the caller gets
    // null.
    if (cert == null) {
      return null;
    }
    storeCertificate(cert);
    LocalCertificateStore codeStore = new LocalCertificateStore();
    return codeStore.getCertificateAlias(cert);
  }

  private static X509Certificate parseCertificate(InputStream certStream) {
    X509Certificate cert = null;
    try {
      // generateCertificate reads one certificate from the stream; a CertificateException is
      // printed and the method returns null.
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate) factory.generateCertificate(certStream);
    } catch (CertificateException ex) {
      ex.printStackTrace();
    }
    return cert;
  }

  private static void storeCertificate(X509Certificate cert) {
    try {
      KeyStore store = KeyStore.getInstance("LocalCertificateStore");
      store.load(null, null);
      store.setCertificateEntry(null, cert);
      // The trusted-certificate manager is reset only after the entry is added; any exception from
      // load, the entry write or the reset is just printed.
      TrustedCertificateManager.getInstance().reset();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
