/*
 * Maps a one-byte algorithm ID to a digest engine and its output length in bytes, and hashes a
 * leading slice of a byte array with that engine. The constructor fills exactly one of the two
 * engine fields, and digest dispatches on whichever is non-null.
 */
package com.selvarel.digest;

class DigestAlgorithm {
    private Sha1Digest sha1;
    private Sha2Digest sha2;
    private int digestLength;

    /**
     * IDs 0x12 to 0x16 are the values of the ALGO_ constants in CryptoEncryptor; any other ID
     * throws DigestException naming the ID in hex.
     */
    DigestAlgorithm(byte algoId) throws DigestException {
        switch (algoId) {
        case 0x12:
            sha1 = new Sha1Digest();
            digestLength = 20;
            break;
        case 0x13:
            sha2 = new Sha2Digest("SHA-224");
            digestLength = sha2.getDigestBitLength() / 8;
            break;
        case 0x14:
            sha2 = new Sha2Digest("SHA-256");
            digestLength = sha2.getDigestBitLength() / 8;
            break;
        case 0x15:
            sha2 = new Sha2Digest("SHA-384");
            digestLength = sha2.getDigestBitLength() / 8;
            break;
        case 0x16:
            sha2 = new Sha2Digest("SHA-512");
            digestLength = sha2.getDigestBitLength() / 8;
            break;
        default:
            throw new DigestException("AlgoID=0x" + (Integer.toHexString(algoId)));
        }
    }

    int getDigestLength() {
        return digestLength;
    }

    int getBlockSize() {
        // For SHA-256 the digest is 32 bytes, so this gives 2 * (32 + 1) = 66.
        return 2 * (getDigestLength() + 1);
    }

    byte[] digest(byte[] msg, int msgLen) {
        byte[] result = null;
        if (sha1 != null) {
            // a fresh instance per digest, since the SHA1 state is not reset
            result = new Sha1Digest().digest(msg, msgLen);
        } else if (sha2 != null) {
            // Only the first msgLen bytes are hashed, so they are copied into an exact-size array
            // because sha2.digest takes a whole array.
            byte[] message = new byte[msgLen];
            System.arraycopy(msg, 0, message, 0, msgLen);
            result = sha2.digest(message);
        }
        return result;
    }
}
