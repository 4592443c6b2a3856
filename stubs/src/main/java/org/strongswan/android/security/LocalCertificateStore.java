// Stand-in for strongSwan's local certificate store: each certificate is a file under the
// context's files dir, named after the SHA-1 of its encoding; its alias is "local:" + that hex.
package org.strongswan.android.security;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.strongswan.android.logic.StrongSwanApplication;

public class LocalCertificateStore {

    public static final String ALIAS_PREFIX = "local:";
    private static final String DIRECTORY = "local_certificates";

    private final Context mContext;

    /** A store in the context set through StrongSwanApplication.setContext. */
    public LocalCertificateStore() {
        this(null);
    }

    public LocalCertificateStore(Context context) {
        mContext = context;
    }

    /** Stores the certificate under its derived alias; false when it could not be written. */
    public boolean addCertificate(Certificate cert) {
        String alias = getCertificateAlias(cert);
        if (alias == null) {
            return false;
        }
        File dir = directory();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File target = new File(dir, hexOf(alias));
        File temp = new File(dir, hexOf(alias) + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(cert.getEncoded());
        } catch (IOException | CertificateEncodingException e) {
            temp.delete();
            return false;
        }
        return temp.renameTo(target);
    }

    /** The alias a certificate is stored under, or null when it cannot be encoded. */
    public String getCertificateAlias(Certificate cert) {
        if (cert == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
            StringBuilder hex = new StringBuilder(ALIAS_PREFIX);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public boolean containsAlias(String alias) {
        File file = fileOf(alias);
        return file != null && file.isFile();
    }

    /** The stored certificate, or null when the alias is not stored or does not parse. */
    public Certificate getCertificate(String alias) {
        File file = fileOf(alias);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            byte[] encoded = Files.readAllBytes(file.toPath());
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (IOException | CertificateException e) {
            return null;
        }
    }

    /** When the certificate was stored, or null when it is not. */
    public Date getCreationDate(String alias) {
        File file = fileOf(alias);
        return file != null && file.isFile() ? new Date(file.lastModified()) : null;
    }

    public boolean deleteCertificate(String alias) {
        File file = fileOf(alias);
        return file != null && file.delete();
    }

    public List<String> aliases() {
        List<String> aliases = new ArrayList<>();
        File[] files = directory().listFiles();
        if (files != null) {
            for (File file : files) {
                String alias = ALIAS_PREFIX + file.getName();
                if (file.isFile() && isValidAlias(alias)) {
                    aliases.add(alias);
                }
            }
        }
        return aliases;
    }

    // Only well-formed aliases map to a file, so an alias can never name a path elsewhere.
    private File fileOf(String alias) {
        return isValidAlias(alias) ? new File(directory(), hexOf(alias)) : null;
    }

    private static boolean isValidAlias(String alias) {
        return alias != null && alias.matches(ALIAS_PREFIX + "[0-9a-f]{40}");
    }

    private static String hexOf(String alias) {
        return alias.substring(ALIAS_PREFIX.length());
    }

    private File directory() {
        Context context = mContext != null ? mContext : StrongSwanApplication.getContext();
        if (context == null) {
            throw new IllegalStateException("no context: call StrongSwanApplication.setContext first");
        }
        return new File(context.getFilesDir(), DIRECTORY);
    }
}
