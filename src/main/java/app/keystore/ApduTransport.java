/*
 * Declares paired send and receive operations over byte-array slices for five stages: block, part,
 * tail, data and final. Each send takes a buffer, an offset and a length. Each receive takes a
 * buffer and an offset and returns a short. Every method may throw ApduException.
 */
package app.keystore;

public interface ApduTransport extends SecureChannel3 {
    void sendBlock(byte[] buffer, short offset, short length) throws ApduException;

    short receiveBlock(byte[] buffer, short offset) throws ApduException;

    void sendPart(byte[] buffer, short offset, short length) throws ApduException;

    short receivePart(byte[] buffer, short offset) throws ApduException;

    void sendTail(byte[] buffer, short offset, short length) throws ApduException;

    short receiveTail(byte[] buffer, short offset) throws ApduException;

    void sendData(byte[] buffer, short offset, short length) throws ApduException;

    short receiveData(byte[] buffer, short offset) throws ApduException;

    void sendFinal(byte[] buffer, short offset, short length) throws ApduException;

    short receiveFinal(byte[] buffer, short offset) throws ApduException;
}
