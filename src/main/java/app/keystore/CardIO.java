/*
 * Declares the card I/O operations on byte buffers and short offsets. These cover reading
 * fixed-size and length values, reading and writing byte ranges, setting and getting a length, and
 * setting a status.
 */
package app.keystore;

public interface CardIO {

        short readShort(byte[] inBuf, short inOff) throws ApduException;

        short readLong(byte[] inBuf, short inOff) throws ApduException;

        short readInt(byte[] inBuf, short inOff) throws ApduException;

        short readLength(byte[] inBuf, short inOff) throws ApduException;

        void setLength(short length) throws ApduException;

        short getLength() throws ApduException;

        void writeBytes(byte[] buffer, short offset, short length) throws ApduException;

        void readBytes(byte[] outBuf, short outOff, short outLen) throws ApduException;

        short readUnsigned(byte[] buf, short offset) throws ApduException;

        void writeBuffer(byte buffer[], short offset, short length) throws ApduException;

        void writeRange(byte[] bytes, short offset, short length) throws ApduException;

        void readRange(byte[] bytes, short offset, short length) throws ApduException;

        void writeTriple(short first, short second, short third) throws ApduException;

        /**
         * setStatus is the only method here that declares no ApduException.
         */
        void setStatus(short status);

}
