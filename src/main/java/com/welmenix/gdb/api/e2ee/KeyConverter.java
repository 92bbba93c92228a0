package com.welmenix.gdb.api.e2ee;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Turns a key of the e2ee request key, which is standard Base64, into the upper-case hex that
 * CryptoEncryptor reads.
 */
public class KeyConverter {
    // Bad Base64 throws IllegalArgumentException.
    public static String convert(String base64Key) {
        return HexFormat.of().withUpperCase().formatHex(Base64.getDecoder().decode(base64Key));
    }
}
