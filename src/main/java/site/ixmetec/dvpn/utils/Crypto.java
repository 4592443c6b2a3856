package site.ixmetec.dvpn.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC keyed by AppData.CryptoSecretKey; the random IV is put before the cipher text and the
 * whole is written as URL-safe Base64, so the result can travel in a query unencoded.
 */
public class Crypto {

    /**
     * A new Cipher for every call, because a Cipher keeps state between init and doFinal.
     */
    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key string's UTF-8 bytes are the AES key. Their length must be 16, 24 or 32, or init
        // throws and the caller gets null.
        cipher.init(mode, new SecretKeySpec(AppData.CryptoSecretKey.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static String EncryptThis(String text) {
        try {
            // 16 bytes is the AES block size, the IV length CBC requires.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            // PKCS5 pads up to a whole block. E.g. 20 bytes of text become 32, so the output is 16
            // + 32 = 48 bytes, or 64 Base64 characters.
            byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.getUrlEncoder().encodeToString(all);
        } catch (Exception e) {
            // Any failure, including null text, gives null rather than an exception.
            return null;
        }
    }

    /**
     * Text that is not something EncryptThis wrote gives null.
     */
    public static String DecryptThis(String text) {
        try {
            // Fewer than 16 decoded bytes makes the arraycopy throw, which also ends in null.
            byte[] all = Base64.getUrlDecoder().decode(text);
            byte[] iv = new byte[16];
            System.arraycopy(all, 0, iv, 0, iv.length);
            // Only the bytes after the IV are decrypted. A body whose length is not a multiple of
            // 16 throws.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, iv.length, all.length - iv.length);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
