/*
 * Write operations for ints, byte arrays, headers, chunks and timed key-exchange records, plus
 * flush.
 */
package app.keystore;

public interface ByteSink {
  void writeInt(int value);

  void flush();

  void writeBytes(byte[] data);

  void writeHeader(byte[] header);

  void writeRecord(KeyExchangeStep message, long time);

  void writeChunk(byte[] bufferBytes);
}
