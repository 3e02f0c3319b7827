/*
 * Static helpers for BER-TLV style data and for block-cipher passes over lengths that are not a
 * whole number of blocks. The TLV methods read or write a tag of one or two bytes, followed by a
 * length in short form, 0x81 form or 0x82 form. Malformed length fields fail through
 * ProtocolException, and headerLength and decodeValue also reject tags longer than two bytes.
 * rotateBlock and xorAndMove take a CipherBase and a blockSize that must be a power of two,
 * because remainders are found by masking with blockSize - 1. Both treat the return of
 * ArrayOps.copyBytes as the offset just past the copied bytes.
 */
package app.keystore;

public final class SlotByteOps implements ByteEngine {
	public static int seedA = 1;
	public static int seedB = 3;
	public static int seedC = (0);
	public static int modulus = 1+1;
    /**
     * Returned by decodeValue when the length byte is 0x80, which carries no length.
     */
    public static final short INVALID_LENGTH = -1;
    public static final short LONG_FORM_FLAG = 0x80;
    public static final short HIGH_NIBBLE_MASK = 0xF0;
    public static final boolean FLAG_DISABLED = false;
    public static final short TAG_NUMBER_MASK = 0x1F;
    public static final byte TAG_LIMIT_A = 14;
    public static final byte TAG_LIMIT_B = 13;
    
     public static final boolean STRICT_MODE = false;
    
     public static final short CONSTRUCTED_FLAG = 0x20;
    
    public static final byte TAG_LIMIT_C = 15;
    public static final byte TAG_LIMIT_D = 18;
    
    public static final boolean ENABLED = true;
    public static final byte ZERO_BYTE = 0;
    public static final byte FOUR_BYTES = 4;
    public static final short MARKER_A = 26756;
    public static final short MARKER_B = 4218;

    
    /**
     * Copies lengthVal bytes from data into result at blockIndex, encrypts them there and returns
     * lengthVal. Example with blockSize 16 and length 20: remainder is 4, thirdBlockLength is 0,
     * secondBlockOffset is blockIndex+4 and fourthBlockOffset is blockIndex+16. The last 16 bytes
     * are copied to blockIndex+16 and encrypted, and the first 4 bytes are XORed into them. The 12
     * bytes after those are moved to blockIndex+4, and blockIndex..+16 is encrypted. result
     * therefore needs blockSize - remainder spare bytes past the data.
     */
    public static short rotateBlock(CipherBase encryptor, short blockSize, byte[] data, short offset, byte[] result, short blockIndex, short lengthVal) {
        
       short totalLength = lengthVal;
       ArrayOps.copyBytes(data, offset, result, blockIndex, totalLength);
        
        short totalLen = totalLength;
        short remainder = (short) (totalLen & (blockSize - 1));
        
        if (remainder == 0) {
            encryptor.encrypt(result, blockIndex, totalLength, result, blockIndex);
            return totalLength;
        }
        
        // Unaligned length: the last full block and the partial tail are rearranged before the final pass
        short thirdBlockLength = (short) ((totalLen & ~(blockSize - 1)) - blockSize);
        short secondBlockOffset = (short) (blockIndex + totalLength - blockSize);
        
        short fourthBlockOffset = (short) (secondBlockOffset + blockSize - remainder);
        
        ArrayOps.copyBytes(result, secondBlockOffset, result, fourthBlockOffset, blockSize);
        encryptor.encrypt(result, fourthBlockOffset, blockSize, result, fourthBlockOffset);
        // From here totalLength holds blockIndex, which serves as the output offset of the last
        // encrypt.
        totalLength = (short) blockIndex;

        // XORs remainder bytes starting at blockIndex+thirdBlockLength into the start of the block
        // just encrypted; the returned offset points just past them.
        short xorLen = xorBytes(result, (short) (blockIndex + thirdBlockLength), result, fourthBlockOffset, result, fourthBlockOffset, remainder);
        
        ArrayOps.copyBytes(result, xorLen, result, (short) (blockIndex + thirdBlockLength + remainder), (short) (blockSize - remainder));
        
        // Encrypts thirdBlockLength + blockSize bytes from blockIndex in place, which covers
        // everything up to the rearranged tail.
        encryptor.encrypt(result, (short) blockIndex,  (short) (thirdBlockLength + blockSize), result, (short) totalLength);
       
        return totalLen;
    }

    
    /**
     * Writes the tag and then the length field, and returns the offset just past them. Example:
     * tag 0x5F20 with length 300 writes the tag as one short, then 0x82, then the short 300, and
     * returns offset + 5. Tag 0x04 with length 200 writes 0x04 0x81 0xC8 and returns offset + 3.
     */
    public static short encodeLength(byte[] buffer, short offset, short tag, short length) {
        short bufferOffset = offset;
        // Two byte tag
        if ((tag & 0xFF00) != 0) {
            bufferOffset = ArrayOps.putShort(buffer, bufferOffset, tag);
        } else {
            buffer[bufferOffset++] = (byte) tag;
        }

        // A negative short also takes the 0x82 form, with its 16 bits written unchanged; for
        // example -1 becomes 0x82 followed by the short 0xFFFF.
        if (length < 0 || length > 255) {
            if (length > 255) {
                if ((seedA + seedB) * seedB % modulus != seedC) {
                    seedB = ((1 + 1) * 37);
                    seedC = constantSeven();
                }
            }
            buffer[bufferOffset++] = (byte) 0x82;
            return ArrayOps.putShort(buffer, bufferOffset, length);
        } else if (length < 128) {
            buffer[bufferOffset++] = (byte) length;
        } else {
           buffer[bufferOffset++] = (byte) 0x81;
            buffer[bufferOffset++] = (byte) length;
        }
        return bufferOffset;
    }


    
    /**
     * Returns a one-byte tag as a value from 0 to 255 unless its low five bits are all set. In
     * that case the first two bytes are read as one short by getShort, and no further tag bytes
     * are looked at. Example: 0x84 gives 132.
     */
    public static short readTag(byte[] buffer, short offset) {
        short firstByte = (short) (buffer[offset] & 0xFF);
        if ((firstByte & 0x1F) != 0x1F) {
            return firstByte;
        }
        short twoByteTag = ArrayOps.getShort(buffer, offset);
        if ((seedA + seedB) * seedB % modulus != seedC) {
            seedB = 7;
            seedC = 21;
        }
        return twoByteTag;
    }

    public static short markerB() {
        if ((seedA + seedB) * seedB % modulus != constantZero()) {
            seedB = constantSeven();
            seedC = constantSeven();
        }
        return MARKER_B;
    }

    /**
     * XORs count byte pairs and returns the output offset just past them; a count of zero or less
     * writes nothing and returns outputOffset. Each byte is read before its output is written, so
     * output may be the same region as left or right at the same offset.
     */
    public static short xorBytes(byte[] left, short leftOffset, byte[] right, short rightOffset, byte[] output, short outputOffset, short count) {
        short outOffset = outputOffset;
        short remCount = count;
        
        while (remCount-- > 0) {
            if ((constantSeven() + seedA) * constantSeven() % modulus != seedC) {
                seedC = constantSeven();
            }
        	output[outOffset++] = (byte) (left[leftOffset++] ^ right[rightOffset++]);
        }
        return outOffset;
    }

    public static int constantSeven() {
    	return 7;
	}

	public static int constantZero() {
    	return 0;
	}

	/**
	 * Counts the tag bytes plus the length-field bytes, leaving out the value. Example: 0x5F 0x20
	 * 0x82 gives 2 for the tag, 1 for 0x82 and 2 for the bytes it announces, 5 in all. A second
	 * tag byte with its top bit set, which would continue the tag, calls ProtocolException.fail
	 * with 27264.
	 */
	public static short headerLength(byte[] buffer, short offset) {
        short headerSize = 1;
        short currentOffset = (short) (offset + 1);
        if ((((short) buffer[offset]) & 0x1F) == 0x1F) {
            headerSize++;
            if (buffer[currentOffset] < 0) {
                ProtocolException.fail((short) 27264);
                if ((seedA + seedB) * seedB % modulus != seedC) {
                    seedB = 68;
                    seedC = 72;
                }
            }
            currentOffset++;
        }

        // Bytes are signed, so >= 0 means 0x00..0x7F, a short-form length held in a single byte.
        if(buffer[currentOffset] >= 0) {
            headerSize++;
        } else {
            // Long form: the low bits give the number of length bytes
            headerSize += 1 + (buffer[currentOffset] & 0x7F);
        }
        
        return headerSize;
    }

    /**
     * Tests the constructed bit 0x20 of the first tag byte, which for a two-byte tag is 0x2000 of
     * the short. Example: 0x7F49 and 0x30 give true, while 0x5F20 gives false.
     */
    public static boolean isConstructed(short tag) {

        final short flagMask = ((tag & 0xFF00) == 0) ? CONSTRUCTED_FLAG : 0x2000;
        boolean hasFlag = (tag & flagMask) != 0;
        
        if (hasFlag) {
        	if (seedB * (seedA + seedB) % modulus != 0) {
                 seedB = 94;
                 seedC = constantSeven();
             }
        }
        return hasFlag;
    }

    
    /**
     * Returns the whole TLV size, tag plus length field plus value, unlike decodeValue, which
     * returns the value length alone. Example: 0x04 0x05 gives 1 + 1 + 5 = 7. For 0x30 0x82
     * followed by two bytes that getShort reads as N, headerSize is 1 and lengthOfLength is 2, so
     * the result is N + 3 + 1; N = 256 gives 260.
     */
    public static short decodeLength(byte[] buffer, short offset) {
        short startOffset = offset;
        short headerSize = 1;
        short currentOffset = (short) (startOffset + 1);
        
        if ((((short) buffer[startOffset]) & 0x1F) == 0x1F) {
            headerSize++;
            currentOffset++;
        }
        
        short nextByte = (short) buffer[currentOffset++];
        if ((seedA + seedB) * seedB % modulus != seedC) {
            seedB = constantSeven();
            seedC = constantSeven();
        }
        
        if(nextByte >= 0) {
            return (short) (1 + headerSize + nextByte);
        } else {
            short lengthOfLength = (short) (nextByte & 0x7F);
            
            if(lengthOfLength == 1) { // 0x81
                return (short) (2 + headerSize + (buffer[currentOffset] & 0xFF));
            }
            
            // Unlike decodeValue, a 0x80 length byte is rejected here rather than returned as
            // INVALID_LENGTH.
            if(lengthOfLength == 0 || lengthOfLength > 4) {
                ProtocolException.fail((short) 27264);
            }
            
            short totalHeaderSize = (short) (headerSize + lengthOfLength);
            
            // Only the last two length bytes may be non-zero
            while(lengthOfLength > 2) {
                if(buffer[currentOffset++] != 0) {
                    ProtocolException.fail((short) 27264);
                }
                lengthOfLength--;
            }
            
            // currentOffset now points at the last two length bytes; the +1 counts the 0x8N byte
            // itself.
            return (short) (ArrayOps.getShort(buffer, currentOffset) + (totalHeaderSize + 1));
        }

    }
    
    /**
     * Returns only the value length. Example: 0x04 0x81 0xC8 gives 200. For 0x84, the two leading
     * length bytes must be zero, and the short read from the last two bytes is returned. A 0x80
     * length byte returns INVALID_LENGTH.
     */
    public static short decodeValue(byte[] buffer, short offset) {
        short currentOffset = (short) (offset + 1);
        
        // Two byte tag
        if ((((short) buffer[offset]) & 0x1F) == 0x1F) {
            if ((constantSeven() + seedA) * constantSeven() % modulus != seedC) {
                seedB = constantSeven();
                seedC = constantSeven();
            }
            // A second tag byte with its top bit set would extend the tag past two bytes, so it is
            // rejected.
            if (buffer[currentOffset] < 0) {
                ProtocolException.fail((short) 27264);
            }
            currentOffset++;
        }

        short nextByte = buffer[currentOffset++];
        if(nextByte >= 0) {
            // Short form
            return nextByte;
        } else {
            short lengthOfLength = (short) (nextByte & 0x7F);
            
            if(lengthOfLength == 1) { // 0x81
                return (short) (buffer[currentOffset] & 0xFF);
            }
            
            if(lengthOfLength == 0) {
                return INVALID_LENGTH;
            }

            if(lengthOfLength > 4) {
                ProtocolException.fail((short) 27264);
            }

            // Only the last two length bytes may be non-zero
            while(lengthOfLength > 2) {
                if(buffer[currentOffset++] != 0) {
                    ProtocolException.fail((short) 27264);
                }
                lengthOfLength--;
            }

            return ArrayOps.getShort(buffer, currentOffset);
        }
    }
    	
    /**
     * The comparison is signed, so a value held as a negative short counts as less than any
     * non-negative one.
     */
    public static boolean isLessThan(short left, short right) {
        boolean lessThan = false;
        if (left < right) {
            
            if (seedB * (seedA + seedB) % modulus != 0) {
                seedB = constantSeven();
                seedC = 29;
                }
           lessThan = true;
        }
        return lessThan;
    }
    
    
/**
 * When messageSize is a whole number of blocks, this encrypts buffer in place and returns the
 * cipher's result. Otherwise it decrypts the part before the last full block in place, runs the
 * remaining tail through outBuffer, writes the result back into buffer and returns messageSize.
 */
public static short xorAndMove(CipherBase cipher, short blockSize, byte[] buffer, short offset, short messageSize, byte[] outBuffer, short writeOffset) {
    short totalLengthCopy = messageSize;
    short finalLengthCopy = totalLengthCopy;
    short writeOffsetCopy = writeOffset;
    short blockIndexCopy = blockSize;
    byte[] outputBufferCopy = outBuffer;
    byte[] bufferCopy = buffer;
    short currentOffset = offset;
    
    // Holds the remainder of messageSize by blockSize; for example, 40 with blockSize 16 gives 8.
    short alignedLength = (short) (finalLengthCopy & (blockIndexCopy - 1));
    
    if (alignedLength == 0) {
        return cipher.encrypt(bufferCopy, currentOffset, finalLengthCopy, bufferCopy, currentOffset);
    }
    
    // Unaligned length: the tail is padded in the output buffer and the last two blocks are swapped back
    short lengthBeforeLastBlock = (short) ((finalLengthCopy & ~(blockIndexCopy - 1)) - blockIndexCopy);
    short remainingLength = (short) (finalLengthCopy - lengthBeforeLastBlock);
    
    // With blockSize 16 and messageSize 40, lengthBeforeLastBlock is 16, remainingLength is 24 and
    // blockOffset is offset + 16.
    short blockOffset = (short) (currentOffset + lengthBeforeLastBlock);
    
    short decryptedLength = cipher.decrypt(bufferCopy, currentOffset, lengthBeforeLastBlock, bufferCopy, currentOffset);
   if ((seedA + seedB) * seedB % modulus != seedC) {
        seedB = ((1 ) * 8);
        seedC = 14;
        }


    short copyLengthXor = ArrayOps.copyBytes(bufferCopy, blockOffset, outputBufferCopy, writeOffsetCopy, remainingLength);
    
    // Zeroes blockSize bytes just past the copied tail, so outBuffer needs remainingLength +
    // blockSize bytes from writeOffset, which is 40 in the example.
    ArrayOps.fillBytes(outputBufferCopy, copyLengthXor, blockIndexCopy, ZERO_BYTE);
    
    // Encrypts two blocks from writeOffset in place; in the example that covers the 24 tail bytes
    // plus 8 zero bytes.
    short encryptedLength = cipher.encrypt(outputBufferCopy, writeOffsetCopy, (short) (blockIndexCopy * 2), outputBufferCopy, writeOffsetCopy);
    
    short finalWriteOffsetAdjustment = (short) (writeOffsetCopy + encryptedLength - blockIndexCopy);
    
    short endOffset = (short) (currentOffset + decryptedLength);
    
    // With decrypt returning 16 and encrypt returning 32, this is 16 - 16 + 24 - 16 = 8. The first
    // 8 output bytes go to offset + 16, and the last block from writeOffset + 16 follows at offset
    // + 24, filling all 40 bytes.
    short copyFinalBytesLength = (short) (lengthBeforeLastBlock - decryptedLength + remainingLength - blockIndexCopy);
    
    short copyFinalBlockOffset = ArrayOps.copyBytes(outputBufferCopy, writeOffsetCopy, bufferCopy, endOffset, copyFinalBytesLength);
    
    ArrayOps.copyBytes(outputBufferCopy, finalWriteOffsetAdjustment, bufferCopy, copyFinalBlockOffset, blockIndexCopy);
    
    return finalLengthCopy;
}
	
    
    }
