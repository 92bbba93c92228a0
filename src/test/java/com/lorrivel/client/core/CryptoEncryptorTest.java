/*
 * Tests CryptoEncryptor against one 2048-bit key pair that is generated once and reused by every
 * test. Each result is split at commas: the alias comes first, then one "KEY:DATA" part per
 * encryption. SessionOpener opens each part with the private key. Failing calls return null and
 * leave a CipherSession error code in getErrorCode.
 */
package com.lorrivel.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selvarel.digest.CipherSession;
import com.selvarel.digest.SessionOpener;

import java.security.KeyPair;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CryptoEncryptorTest {
    private static final byte[] HMAC_KEY = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * HexFormat.of() writes lower-case hex, so the encryptor must accept that case.
     */
    private static final String HMAC_HEX = HexFormat.of().formatHex(HMAC_KEY);
    private static KeyPair keyPair;
    private static String publicKeyHex;

    @BeforeAll
    static void generateKey() throws Exception {
        keyPair = SessionOpener.generateKeyPair(2048);
        publicKeyHex = HexFormat.of().formatHex(keyPair.getPublic().getEncoded());
    }

    @Test
    void sha1PartsOpenWithSha1Oaep() throws Exception {
        CryptoEncryptor encryptor = new CryptoEncryptor();
        // The first part is the alias as given. The second part holds the single field "pw".
        String[] single = encryptor.encryptSingle(CryptoEncryptor.ALGO_SHA1, "al", "pw", publicKeyHex, HMAC_HEX).split(",");
        assertEquals("al", single[0]);
        assertEquals(List.of("pw"), SessionOpener.open(single[1], keyPair.getPrivate(), "SHA-1", HMAC_KEY));

        String[] dual = encryptor.encryptDual(CryptoEncryptor.ALGO_SHA1, "al", "pin", "pw", publicKeyHex, HMAC_HEX).split(",");
        assertEquals(List.of("pw"), SessionOpener.open(dual[1], keyPair.getPrivate(), "SHA-1", HMAC_KEY));
        // The dual result's third part carries two fields in this order, pin before password.
        assertEquals(List.of("pin", "pw"), SessionOpener.open(dual[2], keyPair.getPrivate(), "SHA-1", HMAC_KEY));
    }

    @Test
    void unknownAlgorithmGivesNull() {
        CryptoEncryptor encryptor = new CryptoEncryptor();
        // 0x11 is an ID with no digest, so the failure is classed as ALGORITHM_ERROR.
        assertNull(encryptor.encryptSingle((byte) 0x11, "al", "pw", publicKeyHex, HMAC_HEX));
        assertEquals(CipherSession.ALGORITHM_ERROR, encryptor.getErrorCode());
        // A fresh encryptor per call means the error code checked comes only from that call.
        encryptor = new CryptoEncryptor();
        assertNull(encryptor.encryptDual((byte) 0x11, "al", "pin", "pw", publicKeyHex, HMAC_HEX));
        assertEquals(CipherSession.ALGORITHM_ERROR, encryptor.getErrorCode());
    }

    @Test
    void malformedKeyGivesNull() {
        CryptoEncryptor encryptor = new CryptoEncryptor();
        // "zz-not-hex" fails hex parsing.
        assertNull(encryptor.encryptSingle(CryptoEncryptor.ALGO_SHA256, "al", "x", "zz-not-hex", HMAC_HEX));
        assertEquals(CipherSession.KEY_FORMAT_ERROR, encryptor.getErrorCode());
        encryptor = new CryptoEncryptor();
        // "00FF" parses as hex but is not a DER public key. Both key failures give
        // KEY_FORMAT_ERROR.
        assertNull(encryptor.encryptDual(CryptoEncryptor.ALGO_SHA256, "al", "pin", "pw", "00FF", HMAC_HEX));
        assertEquals(CipherSession.KEY_FORMAT_ERROR, encryptor.getErrorCode());
    }
}
