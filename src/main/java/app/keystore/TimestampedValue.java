/*
 * Immutable pairing of a value with a long timestamp; the value itself is held as given.
 */
package app.keystore;

public final class TimestampedValue<T> {
  private final T value;
  private final long timestamp;

  public TimestampedValue(T value, long timestamp) {
    this.value = value;
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public T getValue() {
    return value;
  }
}
