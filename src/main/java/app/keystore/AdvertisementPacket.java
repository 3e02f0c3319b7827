package app.keystore;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class AdvertisementPacket {
  public static final byte FLAG_NONE = 0x00;
  public static final short MAGIC_SIGNATURE = 302;

  private static final byte FLAG_NOT_CONNECTABLE = (byte) (1 << 7);
  private static final byte FLAG_ENCRYPTED_BIT = (byte) (1 << 6);
  private static final byte FLAG_SERVICE_DATA = (byte) (1 << 4);

  private static final byte NAME_LENGTH_MASK = (byte) 0x0F;
  private static final byte NAME_FILTER_MASK = (byte) 0xF0;

  private static final int VERSION_ONE = 1;
  private static final int RSSI_WINDOW = 4;
  private static final byte DEFAULT_SHORT_LIMIT = 64;
  private static final byte[] ZERO_PADDING = new byte[]{0, 0, 0};

  private final byte protocolVersion;
  private final boolean isEncrypted;
  private final boolean isExtended;
  private final boolean isPaired;
  private final byte[] keyData;
  private final String localName;
  private Set<OpeningType> openingTypes;
  private RssiConfiguration rssiConfiguration;

  public AdvertisementPacket(byte protocolVersion, int txPower, int rssiStrength, int rssiMetric, int rssiFallback,
                             boolean isEncrypted, boolean isExtended, boolean isPaired,
                             byte[] keyData, String localName, Set<OpeningType> openingTypes) {
    this.protocolVersion = protocolVersion;
    this.isEncrypted = isEncrypted;
    this.isExtended = isExtended;
    this.isPaired = isPaired;
    this.keyData = keyData;
    this.localName = localName;
    this.openingTypes = openingTypes;
    this.rssiConfiguration = new RssiConfiguration(txPower, rssiStrength, rssiMetric, rssiFallback);
  }

  private static UUID deriveUuid(String base, Integer suffix) {
    String combined = base + HexUtils.toHex(ZERO_PADDING);
    UUID candidate = UUID.fromString(combined);
    long adjustedLow = candidate.getLeastSignificantBits() | suffix.intValue();
    return new UUID(candidate.getMostSignificantBits(), adjustedLow);
  }

  public static byte[] encodeAdvertisement(Set<OpeningType> openingTypes, int txPower, int rssiStrength, int rssiMetric, int rssiFallback,
                                           boolean isExtended, boolean isConnectable, boolean isEncrypted, boolean includeServiceData,
                                           int protocolVersion, int messageId) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    int baseLength = isExtended ? 21 : 20;
    byte flags = isConnectable ? 0x00 : FLAG_NOT_CONNECTABLE;

    if (isEncrypted) {
      flags = (byte) (flags | FLAG_ENCRYPTED_BIT);
    }

    if (includeServiceData) {
      flags = (byte) (flags | FLAG_SERVICE_DATA);
      baseLength += 6;
    }

    for (OpeningType type : openingTypes) {
      flags = (byte) (flags | type.supportedBitMask());
    }

    stream.write(baseLength);
    stream.write(flags);
    stream.write(txPower);
    stream.write(rssiStrength);
    stream.write(rssiMetric);

    if (isExtended) {
      stream.write(rssiFallback);
    }

    if (includeServiceData) {
      byte[] uuidBytes = intToBytes(protocolVersion);

      for (byte b : uuidBytes) {
        stream.write(b);
      }

      stream.write((messageId >> 8) & 0xFF);
      stream.write(messageId & 0xFF);
    }

    return stream.toByteArray();
  }

  private static AdvertisementPacket parseHeader(ByteBuffer buffer, byte version, byte[] additionalData) {
    Set<OpeningType> types = EnumSet.noneOf(OpeningType.class);
    byte flags = buffer.get(); // byte 0
    boolean isExtended = buffer.remaining() >= ((flags & FLAG_SERVICE_DATA) != 0 ? 10 : 4);
    boolean isEncrypted = (flags & FLAG_ENCRYPTED_BIT) != 0;

    for (OpeningType type : OpeningType.values()) {
      if ((type.supportedBitMask() & flags) != 0) {
        types.add(type);
      }
    }
    byte txPower = buffer.get(); // byte 1
    byte rssiStrength = buffer.hasRemaining() ? buffer.get() : 0; // byte 2 (optional)
    byte rssiMetric = buffer.hasRemaining() ? buffer.get() : 0; // byte 3 (optional)
    byte rssiFallback = buffer.hasRemaining() ? buffer.get() : (byte) -75;

    return new AdvertisementPacket(version, txPower, rssiStrength, rssiMetric, rssiFallback, isEncrypted, isExtended, false,
        additionalData, null, types);
  }

  public static UUID createUuid(String prefix, int id) {
    return deriveUuid(prefix, id);
  }

  public static UUID createUuidWithPrefix(String hex, int number) {
    return deriveUuid(hex, number);
  }

  public static UUID createUuidForRange(String senderId, int startAddr) {
    return deriveUuid(senderId, startAddr);
  }

  private static String shortToUnsignedString(short value) {
    return String.valueOf(value & 0xffff);
  }

  public static byte[] encodeShortAdvertisement(Set<OpeningType> openingTypes, int nameFilterBits) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    byte flags = 0x00;

    for (OpeningType type : openingTypes) {
      flags = (byte) (flags | type.supportedBitMask());
    }

    stream.write(18);
    stream.write(flags);
    stream.write(nameFilterBits);

    return stream.toByteArray();
  }

  private static byte[] intToBytes(int value) {
    return new byte[]{
        (byte) ((value >> 24) & 0xFF),
        (byte) ((value >> 16) & 0xFF),
        (byte) ((value >> 8) & 0xFF),
        (byte) (value & 0xFF)
    };
  }

  public static AdvertisementPacket parse(ByteBuffer buffer, Short identifier, AdvertisementPacket fallback) {
    try {
      if (identifier == MAGIC_SIGNATURE) {
        byte header = buffer.get();
        byte length = (byte) ((header & NAME_FILTER_MASK) >>> 4);

        if (length == VERSION_ONE) {
          ByteBuffer headerBuffer = buffer.slice();
          int additionalLength = header & NAME_LENGTH_MASK;
          headerBuffer.limit(Math.min(headerBuffer.limit(), additionalLength));
          buffer.position(buffer.position() + headerBuffer.limit());
          byte[] additionalData = new byte[buffer.remaining()];
          buffer.get(additionalData);
          return parseHeader(headerBuffer, length, additionalData);
        }
      }
    } catch (Exception ex) {
      //do the default
    }

    return fallback;
  }

  private static String unsignedByteToString(byte value) {
    return String.valueOf((int) (value & 0xff));
  }

  private static String describeBytes(ByteBuffer buffer) {
    byte b1;
    byte b2;
    byte b3;
    byte b4;
    short s;
    try {
      b1 = buffer.get();
      b2 = buffer.get();
      b3 = buffer.get();
      b4 = buffer.get();
      s = buffer.getShort();
    } catch (Exception e) {
      return null;
    }
    String format = StringDecoder2.decode("j:um=xp@{sC\u000bvF",
        (char) (DecodeKeySource.keyBase() ^ 0x478fad01),
        (char) (DecodeKeyOffset.keyOffset() ^ 0xc160dc4a),
        (char) (DecodeKeySource.keyBase() ^ 0x478fad1c));
    try {
      return String.format(format, unsignedByteToString(b4), unsignedByteToString(b3), unsignedByteToString(b2),
          unsignedByteToString(b1), shortToUnsignedString(s));
    } catch (Exception e) {
      return null;
    }
  }

  public Set<OpeningType> getOpeningTypes() {
    return Collections.unmodifiableSet(this.openingTypes);
  }

  public boolean isExtendedFlag() {
    return isExtended;
  }

  public boolean isEncryptedFlag() {
    return isEncrypted;
  }

  public byte getProtocolVersion() {
    return protocolVersion;
  }

  public byte[] getKeyData() {
    return keyData;
  }

  public boolean supportsOpeningType(OpeningType type) {
    return openingTypes.contains(type);
  }

  public boolean isPaired() {
    return isPaired;
  }

  public RssiConfiguration getRssiConfiguration() {
    return rssiConfiguration;
  }

  public CommunicationProfileVersion getCommunicationProfileVersion() {
    if (this.protocolVersion == 1) {
      return CommunicationProfileVersion.V1;
    }

    return this.protocolVersion == 0 ? CommunicationProfileVersion.V0 : CommunicationProfileVersion.V1NA;
  }
  
  public String getLocalName() {
    return localName;
  }
}
