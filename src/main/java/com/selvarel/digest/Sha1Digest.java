package com.selvarel.digest;

/**
 * Computes a SHA-1 digest of the first len bytes of an array. The chaining state h0..h4 is set
 * only in the constructor and never reset, so a second digest() call on one instance continues
 * from the previous result; DigestAlgorithm creates a new instance for every message.
 */
public class Sha1Digest {
	// Digest length in bytes, then sizes in bits
    private static final int DIGEST_LENGTH = 20;
    private static final int BLOCK_BITS = 512;
    private static final int BYTE_BITS = 8;
    private static final int INT_BITS = 32;
    // Sizes in bytes
    private static final int BLOCK_BYTES = BLOCK_BITS / BYTE_BITS;// 64
    /**
     * The 32-bit bit count sits in the last four bytes of the final block.
     */
    private static final int LENGTH_FIELD_OFFSET = BLOCK_BYTES
            - INT_BITS / BYTE_BITS;// 60
    private static final int BLOCK_SIZE = BLOCK_BYTES;// 64
    private static final int WORD_BYTES = INT_BITS / BYTE_BITS;
    private static final int WORDS_PER_BLOCK = BLOCK_BYTES / WORD_BYTES;
    private static final int SCHEDULE_SIZE = 80;
    // The four loop rounds and boundaries
    private static final int ROUND_0_LAST = 19;
    private static final int ROUND_1_LAST = 39;
    private static final int ROUND_2_LAST = 59;
    private static final int ROUND_3_LAST = 79;
    // Constants used in SHA1 algorithm
    private static final int K_ROUND_0 = 0x5A827999;
    private static final int K_ROUND_1 = 0x6ED9EBA1;
    private static final int K_ROUND_2 = 0x8F1BBCDC;
    private static final int K_ROUND_3 = 0xCA62C1D6;
    // Working variables in SHA1
    private int workA;
    private int workB;
    private int workC;
    private int workD;
    private int workE;
    // Digest State variables
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    // A temporary variable used in compression
    private int temp;
    // Current block schedule
    private int[] schedule = new int[SCHEDULE_SIZE];
    // Current block
    private int[] block = new int[WORDS_PER_BLOCK];
    /** Number of full blocks in the message. */
    private int fullBlocks;
    /** Total number of blocks in the digest (including length field). */
    private int totalBlocks;
    /** Digest output bytes. */
    private byte[] digestBytes = new byte[DIGEST_LENGTH];
    // Padded final block holding the length field
    private int[] lengthBlock = new int[WORDS_PER_BLOCK];
    // Extra block if needed
    private int[] extraBlock;
	
	
	public Sha1Digest() {
        /* Initialize digest state. */
        h0 = 0x67452301;
        h1 = 0xEFCDAB89;
        h2 = 0x98BADCFE;
        h3 = 0x10325476;
        h4 = 0xC3D2E1F0;
    }
	
	
   public byte[] digest(byte[] in, int len) {
        // Prepare the message for digestion through padding
        padMessage(in, len);
        /* Digest each full block and the partial final block. */
        for (int blockNum = 1; blockNum <= totalBlocks; ++blockNum) {
            /* Digest a standard, full block.*/
            if (blockNum <= fullBlocks) {
                /* Convert bytes in "message" into integers in "block". */
                readWords(block, in, blockNum - 1);
            } /* Digest the only or last block, padded. */
            else if (blockNum == totalBlocks) {
                System.arraycopy(lengthBlock, 0, block, 0, WORDS_PER_BLOCK);
            } /* If needed, digest an extra block. */
            else {
                System.arraycopy(extraBlock, 0, block, 0, WORDS_PER_BLOCK);
            }
            /* Copy working schedule from block. */
            System.arraycopy(block, 0, schedule, 0, WORDS_PER_BLOCK);
            /* Expand the message schedule to words 16 through 79. */
            for (int i = WORDS_PER_BLOCK; i < SCHEDULE_SIZE; ++i) {
                // Each new word is the XOR of words t-3, t-8, t-14 and t-16, rotated left by one
                // bit.
                int v = (schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14]
                        ^ schedule[i - 16]);
                schedule[i] = rotateLeft(v, 1);
            }
            // Initialize the 5 working variables in SHA1.
            workA = h0;
            workB = h1;
            workC = h2;
            workD = h3;
            workE = h4;
            /* Run the 80 compression rounds. */
            for (int i = 0; i <= ROUND_3_LAST; ++i) {
                /* Compute temp = workA leftrotate 5 + f + workE + K + Wt. */
                if (i >= 0 && i <= ROUND_0_LAST) {
                    temp = (rotateLeft(workA, 5)
                            + ((workB & workC) | ((~workB) & workD))
                            + workE + schedule[i] + K_ROUND_0);
                } else if (i > ROUND_0_LAST && i <= ROUND_1_LAST) {
                    temp = (rotateLeft(workA, 5)
                            + (workB ^ workC ^ workD) + workE
                            + schedule[i] + K_ROUND_1);
                } else if (i > ROUND_1_LAST && i <= ROUND_2_LAST) {
                    temp = (rotateLeft(workA, 5)
                            + ((workB & workC) | (workB & workD) | (workC & workD))
                            + workE + schedule[i] + K_ROUND_2);
                } else {
                    temp = (rotateLeft(workA, 5)
                            + (workB ^ workC ^ workD) + workE + schedule[i]
                            + K_ROUND_3);
                }
                // Shift the working variables
                workE = workD;
                workD = workC;
                // workC must be <<30-bit rotated workB
                workC = rotateLeft(workB, 30);
                workB = workA;
                workA = temp;
            }
            // Update digest state.
            h0 += workA;
            h1 += workB;
            h2 += workC;
            h3 += workD;
            h4 += workE;
        }
        // Write out the message digest contents.
        writeInt(h0, digestBytes, 0);
        writeInt(h1, digestBytes, 4);
        writeInt(h2, digestBytes, 8);
        writeInt(h3, digestBytes, 12);
        writeInt(h4, digestBytes, 16);
        return digestBytes;
    }
	
	
/**
     * Prepares the padded final block(s) of "message".  The bytes after the
     * last full block, the 0x80 pad byte and the bit length go into
     * "lengthBlock"; an extra block is used if the length field doesn't fit
     * in the space left in the last block.
     *
    **/
    public void padMessage(byte[] message, int length) {
        // Length of message in message bytes and only message bits
        byte []message_temp=new byte[BLOCK_BYTES];
        int messageBytes = length;
        // messageBits is an int, so length must stay below 2^28 bytes or the bit count wraps.
        int messageBits = messageBytes * BYTE_BITS;
        // Number of full blocks in message.
        fullBlocks = messageBytes / BLOCK_BYTES;
        int fullBytes = fullBlocks * BLOCK_BYTES;
        // Remaining bytes
        int remainingBytes = messageBytes - fullBytes;
        int remainingBits = remainingBytes * BYTE_BITS;
        totalBlocks = fullBlocks + 1;
        fillBytes(message_temp, 0x00);
        // System.arraycopy throws IndexOutOfBoundsException if message holds fewer than length
        // bytes.
        System.arraycopy(message, fullBytes, message_temp, 0, remainingBytes);
        // remainingBytes is at most 63, so the 0x80 byte always lands inside the 64-byte buffer.
        message_temp[remainingBytes] = (byte) 0x80;
        // bits left in the final block.
        final int blockBitsLeft = BLOCK_BITS - remainingBits;
        // more than 64 bits left for the pad byte and the length field?
        boolean canFitLength = blockBitsLeft > Long.SIZE;
        // can't fit length
        if (!canFitLength) {
        	// read final bytes into words
            extraBlock = new int[WORDS_PER_BLOCK];
            readWords(extraBlock, message_temp, 0);
            // The buffer is cleared after its tail and pad byte go to extraBlock, so lengthBlock
            // carries only the bit count.
            fillBytes(message_temp, 0x00);
            // The bit count is written as a big-endian int at bytes 60..63, and bytes 56..59 stay
            // zero.
            writeInt(messageBits, message_temp, LENGTH_FIELD_OFFSET);
            readWords(lengthBlock, message_temp, 0);
            totalBlocks++;
        } /* Can fit length, so no need for extra block. */
        else {
            writeInt(messageBits, message_temp, LENGTH_FIELD_OFFSET);
            readWords(lengthBlock, message_temp, 0);
        }
    }


    private int rotateLeft(int val, int shift) {
        // This is called only with shifts 1, 5 and 30. The unsigned >>> keeps the sign bit from
        // spreading into the wrapped bits.
        return ((val << shift) | (val >>> (INT_BITS - shift)));
    }


    /**
     * Converts block of bytes determined by digestBlock into 32-bit words.
     *
     * @param buffer the int array where the converted ints are stored.
     * @param block the buffer of bytes.
     * @param digestBlock the number of the block in the digest.
     */
    private void readWords(int[] buffer, byte[] block, int digestBlock) {
        // offset to start of block
        int offset = digestBlock * BLOCK_BYTES;
        // read each word in array
        for (int i = 0; i < WORDS_PER_BLOCK; ++i) {
            int intOffset = offset + i * WORD_BYTES;
            buffer[i] = readInt(block, intOffset);
        }
    }

    /**
     * Converts block of four bytes at specified offset into a big-endian int.
     *
     * @param buffer the buffer of bytes.
     * @param offset the starting position of the four bytes.
     * @return the int representation
     */
    private int readInt(byte[] buffer, int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
        return ((buffer[offset] & 0xFF) << 24)
                | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8)
                | (buffer[offset + 3] & 0xFF);
    }

    /**
     * Converts an int into a block of four bytes at offset location in buffer.
     *
     * @param i the int being decomposed into 4 bytes.
     * @param buffer the buffer that stores the decomposed int.
     * @param offset the starting position of the int conversion.
     */
    private void writeInt(int i, byte[] buffer, int offset) {
        // The (byte) cast keeps the low 8 bits, so shifts of 24, 16, 8 and 0 write the most
        // significant byte first.
        buffer[offset] = (byte) (i >>> (INT_BITS - Byte.SIZE));
        buffer[offset + 1] = (byte) (i >>> (INT_BITS - Byte.SIZE * 2));
        buffer[offset + 2] = (byte) (i >>> (INT_BITS - Byte.SIZE * 3));
        buffer[offset + 3] = (byte) i;
    }

    /**
     * Fills an array with the same byte value.
     * 
     * @param array the array to be filled.
     * @param val the byte assigned to each array element.
     */
    private void fillBytes(byte[] array, int val) {
        int len = array.length;
        for (int i = 0; i < len; ++i) {
            array[i] = (byte) val;
        }
    }
	
}
