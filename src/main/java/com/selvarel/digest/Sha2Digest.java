package com.selvarel.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-2 digest by its JDK name: "SHA-224", "SHA-256", "SHA-384" or "SHA-512".
 */
public class Sha2Digest {
    private MessageDigest messageDigest;

    public Sha2Digest(String algorithm) throws DigestException {
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new DigestException(algorithm + ": " + e.getMessage());
        }
    }

    public int getDigestBitLength() {
        return messageDigest.getDigestLength() * 8;
    }

    public byte[] digest(byte[] message) {
        // MessageDigest resets after each digest, so one instance serves every message.
        return messageDigest.digest(message);
    }
}
