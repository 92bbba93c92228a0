/*
 * Decodes the input in two steps, hex text to bytes and then bytes to an RSA key through the JDK
 * KeyFactory. A failure in either step becomes a KeyFormatException whose message begins with
 * MESSAGE_PREFIX, so CipherSession.toErrorCode maps it to KEY_FORMAT_ERROR.
 */
package com.selvarel.digest;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

/**
 * An RSA public key read from the hex of its DER X.509 SubjectPublicKeyInfo.
 */
public class ParsedKey {
    // Every message starts with this, so CipherSession.toErrorCode can tell a key format error.
    static final String MESSAGE_PREFIX = "Public key ";

    private BigInteger modulus;
    private BigInteger exponent;

    public ParsedKey(String encodedKey) throws KeyFormatException {
        byte[] der;
        try {
            // HexFormat.of() parses either letter case. An odd length or a non-hex character
            // throws IllegalArgumentException.
            der = HexFormat.of().parseHex(encodedKey);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException(MESSAGE_PREFIX + "is not hex: " + e.getMessage());
        }
        // Hex that parses but is not DER SubjectPublicKeyInfo, such as "00FF", fails here with a
        // GeneralSecurityException.
        try {
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(der));
            modulus = key.getModulus();
            exponent = key.getPublicExponent();
        } catch (GeneralSecurityException e) {
            throw new KeyFormatException(MESSAGE_PREFIX + "is no RSA public key: " + e.getMessage());
        }
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }
}
