package app.keystore;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduCodec {

  private final List<ApduCommand> commands = new ArrayList<>();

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

}
