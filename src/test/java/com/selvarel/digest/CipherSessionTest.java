/*
 * Checks CipherSession's failure contract on a small key: a success returns 0, and a later failing
 * call returns a non-zero code and leaves both getters null.
 */
package com.selvarel.digest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CipherSessionTest {
    private static Properties algorithm(String id) {
        Properties p = new Properties();
        p.setProperty("AlgorithmID", id);
        return p;
    }

    @Test
    void failuresReturnACodeAndKeepNothing() throws Exception {
        // 512 bits make a 64-byte modulus.
        RSAPublicKey key = (RSAPublicKey) SessionOpener.generateKeyPair(512).getPublic();
        CipherSession session = new CipherSession(key.getModulus(), key.getPublicExponent());
        // A 64-byte modulus holds SHA-1's OAEP block (42 bytes) and the 16-byte key, not SHA-512's.
        assertEquals(0, session.encrypt("pw", "00FF", algorithm("12")));
        // The earlier success does not survive a failed call, because encryptFields clears both
        // results before it tries.
        assertNotEquals(0, session.encrypt("pw", "00FF", algorithm("16")));
        assertNull(session.getEncryptedKey());
        assertNull(session.getEncryptedData());
        // "not hex" fails parsing of the HMAC key, after the RSA step has already succeeded.
        assertNotEquals(0, session.encryptWithKey("pw", "new", "not hex", algorithm("12")));
        assertNotEquals(0, session.encryptWithKey("pw", "new", "", algorithm("12")));
        assertNull(session.getEncryptedData());
    }
}
