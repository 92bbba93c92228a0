package com.selvarel.digest;

/**
 * Thrown when an encoded public key cannot be read.
 */
public class KeyFormatException extends Exception {
    public KeyFormatException(String message) {
        super(message);
    }
}
