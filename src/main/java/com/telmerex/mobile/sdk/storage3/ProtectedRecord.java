/*
 * Holds a counter, IV, key and a primary and secondary FileIdentifier as a Payload. The header is
 * the key, the footer is the IV, and the body packs the counter and both identifiers. Byte arrays
 * are cloned in and out, while the identifiers are kept by reference.
 */
package com.telmerex.mobile.sdk.storage3;

import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.Payload;

public class ProtectedRecord implements Payload {

    private long number;
    private byte[] iv;
    private FileIdentifier secondaryId;
    private byte[] key;
    private FileIdentifier primaryId;

    /**
     * The name is the primary id's encoded name, or an empty string when encoding throws
     * FileIdException.
     */
    @Override
    public String getName() {
        try {
            return primaryId.getEncodedName();
        } catch (FileIdException ex) {
            return "";
        }
    }

    public ProtectedRecord(long number, byte[] initialisationVector, FileIdentifier primaryId, FileIdentifier secondaryId, byte[] keyVector) {
        this.number = number;
        this.iv = initialisationVector.clone();
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.key = keyVector.clone();
    }

    /**
     * Unlike the other constructor, this one takes the IV last and leaves the key empty.
     */
    public ProtectedRecord(long number, FileIdentifier primaryId, FileIdentifier secondaryId, byte[] initialisationVector) {
        this.number = number;
        this.iv = initialisationVector.clone();
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.key = new byte[0];
    }

    @Override
    public long getCounter() {
        return number;
    }

    @Override
    public byte[] getHeader() {
        return key.clone();
    }

    /**
     * Concatenates counter, primary and secondary bytes in that order. For example, with an 8-byte
     * counter and identifiers of 4 and 6 bytes, the buffer is 18 long, the primary starts at 8 and
     * the secondary at 12. Any failure, such as a null identifier, returns an empty array.
     */
    @Override
    public byte[] getBody() {

        try {

            byte[] numberBlob = ByteUtils2.longToBytes(number);
            byte[] primaryBlob = primaryId.toBytes();
            byte[] secondaryBlob = secondaryId.toBytes();

            byte[] buffer = new byte[numberBlob.length + primaryBlob.length + secondaryBlob.length];

            int position = 0;

            System.arraycopy(numberBlob, 0, buffer, position, numberBlob.length);
            position += numberBlob.length;

            System.arraycopy(primaryBlob, 0, buffer, position, primaryBlob.length);
            position += primaryBlob.length;

            System.arraycopy(secondaryBlob, 0, buffer, position, secondaryBlob.length);

            return buffer;

        } catch (Exception ex) {
            return new byte[0];
        }

    }

    @Override
    public byte[] getFooter() {
        return iv.clone();
    }

    public FileIdentifier getSecondaryId() {
        return secondaryId;
    }

    @Override
    public void setPayload(byte[] payload) {
        iv = payload.clone();
    }

}
