/*
 * Reverses CipherSession in a test. It splits "KEY:DATA" at the colon, RSA-OAEP-decrypts the
 * session key with the JDK cipher, checks the 32-byte HmacSHA256 tag on the ciphertext, then
 * AES/CBC-decrypts with a zero IV and reads the writeUTF fields back in order.
 */
package com.selvarel.digest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: opens an encrypted part "KEY:DATA" as the server does, with the JDK alone.
 */
public class SessionOpener {
    public static KeyPair generateKeyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /** Returns the fields of the message, after checking the HMAC. */
    public static List<String> open(String part, PrivateKey privateKey, String digestName, byte[] hmacKey)
            throws Exception {
        String[] keyAndData = part.split(":");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The same digest names both the OAEP hash and the MGF1 hash. PSpecified.DEFAULT is the
        // empty label, matching the lHash of empty input in CipherSession.encryptKey.
        rsa.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec(digestName, "MGF1",
                new MGF1ParameterSpec(digestName), PSource.PSpecified.DEFAULT));
        // Hex parsing ignores case, so CipherSession's upper-case output reads directly.
        byte[] sessionKey = rsa.doFinal(HexFormat.of().parseHex(keyAndData[0]));

        byte[] data = HexFormat.of().parseHex(keyAndData[1]);
        // An HmacSHA256 tag is 32 bytes, so everything before the last 32 bytes is the AES
        // ciphertext.
        byte[] cipherText = Arrays.copyOf(data, data.length - 32);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        // A tag mismatch fails the test before any decryption of the data.
        if (!MessageDigest.isEqual(mac.doFinal(cipherText), Arrays.copyOfRange(data, data.length - 32, data.length))) {
            throw new AssertionError("HMAC does not match");
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(new byte[16]));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(aes.doFinal(cipherText)));
        List<String> fields = new ArrayList<>();
        // For a ByteArrayInputStream, available() is the count of unread bytes. The loop therefore
        // reads each length-prefixed field until the plaintext is used up.
        while (in.available() > 0) {
            fields.add(in.readUTF());
        }
        return fields;
    }
}
