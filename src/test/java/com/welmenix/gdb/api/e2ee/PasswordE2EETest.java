/*
 * Runs PasswordE2EE.main with System.out captured and checks the printed lines. Each value is
 * printed on the line after its label. Two arguments (a request key and a password) print
 * encPassword and e2eeReq. Five arguments (old key, new key, password, new password, confirmation)
 * print the change-password parts. The tests open every part with SHA-256 OAEP and the matching
 * private key.
 */
package com.welmenix.gdb.api.e2ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvarel.digest.SessionOpener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PasswordE2EETest {
    /**
     * The same 32 ASCII bytes go into each request key as Base64 and into SessionOpener for the
     * tag check.
     */
    private static final byte[] HMAC_KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static KeyPair oldKeyPair;
    private static KeyPair newKeyPair;

    @BeforeAll
    static void generateKeys() throws Exception {
        oldKeyPair = SessionOpener.generateKeyPair(2048);
        // Two distinct pairs show which key encrypts each change-password part.
        newKeyPair = SessionOpener.generateKeyPair(2048);
    }

    private static String requestKey(KeyPair keyPair, String alias, String passcode) {
        Base64.Encoder base64 = Base64.getEncoder();
        // A request key is four pieces joined by "~~~~~": Base64 public key, Base64 HMAC key,
        // alias and passcode.
        return String.join("~~~~~", base64.encodeToString(keyPair.getPublic().getEncoded()),
                base64.encodeToString(HMAC_KEY), alias, passcode);
    }

    /** Runs main and returns its output lines, URL-decoded. */
    private static List<String> run(ByteArrayOutputStream out, String... args) {
        PrintStream console = System.out;
        // The finally restores the console even when main throws. The exception still reaches the
        // caller, which assertThrows relies on.
        System.setOut(new PrintStream(out, true));
        try {
            PasswordE2EE.main(args);
        } finally {
            System.setOut(console);
        }
        // The whole output is URL-decoded first, then split on any line break.
        return List.of(URLDecoder.decode(out.toString(), StandardCharsets.UTF_8).split("\\R"));
    }

    private static String after(List<String> lines, String label) {
        // The value is the line after the label's last occurrence. A missing label gives index -1
        // and so the first line.
        return lines.get(lines.lastIndexOf(label) + 1);
    }

    private static List<String> open(String part, KeyPair keyPair) throws Exception {
        return SessionOpener.open(part, keyPair.getPrivate(), "SHA-256", HMAC_KEY);
    }

    @Test
    void loginPrintsPasswordAndRequest() throws Exception {
        // Two arguments select the login path.
        List<String> lines = run(new ByteArrayOutputStream(), requestKey(oldKeyPair, "alias1", "code1"), "pw");
        String[] encPassword = after(lines, "encPassword:").split(",");
        assertEquals("alias1", encPassword[0]);
        assertEquals(List.of("pw"), open(encPassword[1], oldKeyPair));
        // The request line is the alias and passcode joined again by "~~~~~".
        assertEquals("alias1~~~~~code1", after(lines, "e2eeReq:"));
    }

    @Test
    void changePasswordUsesTheNewKey() throws Exception {
        List<String> lines = run(new ByteArrayOutputStream(), requestKey(oldKeyPair, "old", "code1"),
                requestKey(newKeyPair, "new", "code2"), "pw", "newPw", "newPw");
        String[] encNewPassword = after(lines, "encNewPassword:").split(",");
        assertEquals("new", encNewPassword[0]);
        assertEquals(List.of("newPw"), open(encNewPassword[1], newKeyPair));
        // The third part holds the old then the new password, encrypted for the new key.
        assertEquals(List.of("pw", "newPw"), open(encNewPassword[2], newKeyPair));
        String[] encConfirmPassword = after(lines, "encConfirmPassword:").split(",");
        // The confirmation names the old alias yet opens with the new key pair.
        assertEquals("old", encConfirmPassword[0]);
        assertEquals(List.of("newPw"), open(encConfirmPassword[1], newKeyPair));
        assertEquals("new~~~~~code2", after(lines, "newE2eeReq:"));
    }

    @Test
    void changePasswordRefusesEmptyAndMismatchedPasswords() {
        String key = requestKey(oldKeyPair, "old", "code1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both refused runs write into the same buffer, which is checked once at the end.
        Exception empty = assertThrows(Exception.class, () -> run(out, key, key, "pw", "", ""));
        assertTrue(empty.getMessage().contains("should be both enter"));
        Exception mismatch = assertThrows(Exception.class, () -> run(out, key, key, "pw", "a", "b"));
        assertTrue(mismatch.getMessage().contains("does not match"));
        // Neither refused run prints "E2EE result".
        assertFalse(out.toString().contains("E2EE result"));
    }

    @Test
    void otherArgumentCountsAreRefused() {
        // A wrong count is reported on the output, not thrown.
        assertTrue(run(new ByteArrayOutputStream(), "a", "b", "c").contains("Please enter 2 or 5 parameters"));
    }
}
