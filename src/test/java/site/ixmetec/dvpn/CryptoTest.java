/*
 * Checks that Crypto round-trips text, gives a different result each time, uses the URL-safe
 * alphabet, and returns null on bad input.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import site.ixmetec.dvpn.utils.Crypto;

public class CryptoTest {

    @Test
    public void encryptedTextReadsBackAndGarbageGivesNull() {
        String secret = "http://127.0.0.1:8080/api?x=1&y=ü";
        String sealed = Crypto.EncryptThis(secret);
        assertEquals(secret, Crypto.DecryptThis(sealed));
        // The IV is random, so two encryptions of the same text differ.
        assertNotEquals(sealed, Crypto.EncryptThis(secret));
        assertTrue(sealed.matches("[A-Za-z0-9_=-]+"));
        assertNull(Crypto.DecryptThis("not encrypted"));
        // Dropping four Base64 characters removes three bytes, so the cipher text is no longer
        // whole blocks.
        assertNull(Crypto.DecryptThis(sealed.substring(0, sealed.length() - 4)));
        assertNull(Crypto.DecryptThis(null));
    }
}
