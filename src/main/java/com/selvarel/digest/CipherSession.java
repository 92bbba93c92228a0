package com.selvarel.digest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts fields for a server that holds the RSA private key and the HMAC key. Each call draws a
 * fresh 16-byte session key and sends it RSA-encrypted with EME-OAEP padding (RFC 8017, 7.1.1),
 * whose hash is the DigestAlgorithm named by the "AlgorithmID" property. The fields, each written
 * with DataOutputStream.writeUTF, are encrypted with AES/CBC under the session key, and the
 * ciphertext is followed by its HmacSHA256 under the HMAC key. Results are upper-case hex.
 */
public class CipherSession {
    public static final int KEY_FORMAT_ERROR = 1;
    public static final int ALGORITHM_ERROR = 2;
    public static final int ENCRYPT_ERROR = 3;

    private static final int SESSION_KEY_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private BigInteger modulus;
    private BigInteger exponent;
    private String encryptedKey;
    private String encryptedData;

    public CipherSession(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public int encrypt(String data, String hmacKey, Properties p) {
        return encryptFields(hmacKey, p, data);
    }

    public int encryptWithKey(String pinBlock, String data, String hmacKey, Properties p) {
        return encryptFields(hmacKey, p, pinBlock, data);
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    /**
     * Maps the message of a failure to its error code, which is never 0.
     */
    public static int toErrorCode(String message) {
        if (message != null && message.startsWith(ParsedKey.MESSAGE_PREFIX)) {
            return KEY_FORMAT_ERROR;
        }
        // DigestAlgorithm names the unknown ID as "AlgoID=0x..".
        if (message != null && message.startsWith("AlgoID=")) {
            return ALGORITHM_ERROR;
        }
        return ENCRYPT_ERROR;
    }

    private int encryptFields(String hmacKey, Properties p, String... fields) {
        encryptedKey = null;
        encryptedData = null;
        try {
            DigestAlgorithm digest = new DigestAlgorithm(
                    (byte) Integer.parseInt(p.getProperty("AlgorithmID"), 16));
            byte[] sessionKey = new byte[SESSION_KEY_LENGTH];
            RANDOM.nextBytes(sessionKey);
            String key = HEX.formatHex(encryptKey(sessionKey, digest));

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Each session key encrypts one message only, so the IV stays zero.
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
                    new IvParameterSpec(new byte[16]));
            byte[] cipherText = aes.doFinal(writeFields(fields));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HEX.parseHex(hmacKey), "HmacSHA256"));

            encryptedData = HEX.formatHex(cipherText) + HEX.formatHex(mac.doFinal(cipherText));
            encryptedKey = key;
            return 0;
        } catch (Exception e) {
            return toErrorCode(e.getMessage());
        }
    }

    private static byte[] writeFields(String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String field : fields) {
            out.writeUTF(field);
        }
        return bytes.toByteArray();
    }

    /**
     * RSAES-OAEP-ENCRYPT with an empty label: EME-OAEP encoding, then m^e mod n as k bytes.
     */
    private byte[] encryptKey(byte[] message, DigestAlgorithm digest) throws IOException {
        int k = (modulus.bitLength() + 7) / 8;
        int hLen = digest.getDigestLength();
        if (message.length > k - digest.getBlockSize()) {
            throw new IOException("Modulus of " + k + " bytes is too short for the OAEP block");
        }
        // DB = lHash || PS || 0x01 || M
        byte[] db = new byte[k - hLen - 1];
        System.arraycopy(digest.digest(new byte[0], 0), 0, db, 0, hLen);
        db[db.length - message.length - 1] = 0x01;
        System.arraycopy(message, 0, db, db.length - message.length, message.length);
        byte[] seed = new byte[hLen];
        RANDOM.nextBytes(seed);
        xor(db, mgf1(seed, db.length, digest));
        xor(seed, mgf1(db, hLen, digest));
        // EM = 0x00 || maskedSeed || maskedDB
        byte[] em = new byte[k];
        System.arraycopy(seed, 0, em, 1, hLen);
        System.arraycopy(db, 0, em, 1 + hLen, db.length);

        byte[] c = new BigInteger(1, em).modPow(exponent, modulus).toByteArray();
        byte[] result = new byte[k];
        // toByteArray may add a leading sign byte or drop leading zeros.
        int length = Math.min(c.length, k);
        System.arraycopy(c, c.length - length, result, k - length, length);
        return result;
    }

    private static byte[] mgf1(byte[] seed, int maskLength, DigestAlgorithm digest) {
        byte[] mask = new byte[maskLength];
        byte[] input = new byte[seed.length + 4];
        System.arraycopy(seed, 0, input, 0, seed.length);
        for (int counter = 0, done = 0; done < maskLength; counter++) {
            input[seed.length] = (byte) (counter >>> 24);
            input[seed.length + 1] = (byte) (counter >>> 16);
            input[seed.length + 2] = (byte) (counter >>> 8);
            input[seed.length + 3] = (byte) counter;
            byte[] hash = digest.digest(input, input.length);
            int length = Math.min(hash.length, maskLength - done);
            System.arraycopy(hash, 0, mask, done, length);
            done += length;
        }
        return mask;
    }

    private static void xor(byte[] target, byte[] mask) {
        for (int i = 0; i < target.length; i++) {
            target[i] ^= mask[i];
        }
    }
}
