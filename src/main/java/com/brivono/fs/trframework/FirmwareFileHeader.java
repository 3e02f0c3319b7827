package com.brivono.fs.trframework;

/**
 * Header of a side-loaded firmware file: component (1 byte), major and minor version (1 byte each),
 * then the image name (32 bytes ASCII, zero padded).
 */
final class FirmwareFileHeader
{
    static final int SIZE = 35;

    ComponentType component;
    int versionMajor;
    int versionMinor;
    String name;

    static FirmwareFileHeader parse(byte[] bytes)
    {
        if (bytes == null || bytes.length < SIZE)
        {
            return null;
        }
        ComponentType component = ComponentType.fromValue(ByteUtil.readUnsignedByte(bytes, 0));
        if (component == null)
        {
            return null;
        }
        FirmwareFileHeader header = new FirmwareFileHeader();
        header.component = component;
        header.versionMajor = ByteUtil.readUnsignedByte(bytes, 1);
        header.versionMinor = ByteUtil.readUnsignedByte(bytes, 2);
        header.name = ByteUtil.readString(bytes, 3, 32);
        return header;
    }
}
