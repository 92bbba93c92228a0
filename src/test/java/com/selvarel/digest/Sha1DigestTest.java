/*
 * Compares Sha1Digest with the JDK's SHA-1 on inputs whose lengths hit each padding path.
 */
package com.selvarel.digest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Sha1DigestTest {
    @Test
    void paddingBranchesMatchTheJdk() throws Exception {
        // 55 bytes leave room for the length field, 56 need an extra block, 130 span full blocks.
        for (int len : new int[] {55, 56, 130}) {
            // The array is 3 bytes longer than len, so the digest must stop at its length argument
            // and not at the array's end.
            byte[] in = new byte[len + 3];
            for (int i = 0; i < in.length; i++) {
                in[i] = (byte) (i * 7);
            }
            byte[] expected = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(in, len));
            assertArrayEquals(expected, new Sha1Digest().digest(in, len), "len " + len);
        }
    }
}
