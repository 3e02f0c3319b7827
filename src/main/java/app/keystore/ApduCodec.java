/*
 * Holds an ordered list of APDU commands, which can be built from hex strings, and separately
 * reassembles one message from transport frames. Frame payloads are appended until a frame reports
 * no more data. That completes the message and stores a snapshot of it.
 */
package app.keystore;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduCodec {

  private final List<ApduCommand> commands = new ArrayList<>();
  // The message being received over the BLE transport, frame by frame, and the last complete one.
  private final java.io.ByteArrayOutputStream incoming = new java.io.ByteArrayOutputStream();
  private boolean complete;
  private byte[] lastMessage = new byte[0];

  public static ApduCodec fromHexStrings(List<String> hexStrings) {
    ApduCodec codec = new ApduCodec();
    for (String hexString : hexStrings) {
      codec.add(ApduCommand.parseHexString(hexString));
    }
    return codec;
  }

  public void clear() {
    commands.clear();
  }

  public List<ApduCommand> getCommands() {
    return Collections.unmodifiableList(commands);
  }

  public void add(ApduCommand command) {
    commands.add(command);
  }

  public boolean isEmpty() {
    return commands.isEmpty();
  }

  /**
   * A completed buffer is reset before appending, so a new frame never extends the previous
   * message. lastMessage keeps the old value until the new message completes.
   */
  public void accept(ApduResponse frame) {
    if (complete) {
      incoming.reset();
      complete = false;
    }
    byte[] payload = frame.getPayload();
    incoming.write(payload, 0, payload.length);
    if (!frame.hasMore()) {
      complete = true;
      lastMessage = incoming.toByteArray();
    }
  }

  public boolean isComplete() {
    return complete;
  }

  /** The last complete message. */
  public byte[] getRequest() {
    return lastMessage.clone();
  }

  /** The status word (last two bytes) of the last complete message, or 0. */
  public int statusWord() {
    int n = lastMessage.length;
    // Example: a message ending 0x90 0x00 gives (0x90 << 8) | 0x00 = 0x9000. The 0xFF masks stop
    // negative bytes from sign-extending. Messages shorter than two bytes give 0.
    return n < 2 ? 0 : ((lastMessage[n - 2] & 0xFF) << 8) | (lastMessage[n - 1] & 0xFF);
  }

  public void reset() {
    incoming.reset();
    complete = false;
    lastMessage = new byte[0];
  }
}
