package com.selvarel.digest;

/**
 * Thrown when no digest exists for an algorithm ID or name.
 */
public class DigestException extends Exception {
    public DigestException(String message) {
        super(message);
    }
}
