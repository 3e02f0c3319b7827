package app.keystore;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

public class KeyHolder {
    public static int guard49 = 59, guard50, guard51 = 1, guard52 = 2;
    private static final short sizeLimit = 8000;
    private static final short keyLength = 32;
    public static final KeyHolder primaryKey = new KeyHolder(
            HexUtils.toBytes(StringDecoder.decodePair("", (char) (CharKeyProvider.getKey() ^ 0xe2ad92c6), (char) (XorKeyB.getKey() ^ 0xb619716e)))
    );
    public static final KeyHolder secondaryKey = new KeyHolder(
            HexUtils.toBytes(StringDecoder.decodeTriple("", (char) (CharKeyProvider.getKey() ^ 0xe2ad92c1), (char) (XorKeyB.getKey() ^ 0xb61971d7), (char) (XorKeyD.getKey() ^ 0x478fad1b)))
    );
    public static final KeyHolder tertiaryKey = new KeyHolder(
            HexUtils.toBytes(StringDecoder.decodeTriple("", (char) (XorKeyD.getKey() ^ 0x478fadde), (char) (XorKeyB.getKey() ^ 0xb619714b), (char) (XorKeyC.getKey() ^ 0xc160dc9b)))
    );
    private static final byte[] headerBytes = HexUtils.toBytes(
            StringDecoder.decodeTriple("", (char) (XorKeyD.getKey() ^ 0x478fadd0), (char) (XorKeyC.getKey() ^ 0xc160dc3e), (char) (XorKeyD.getKey() ^ 0x478fad1a))
    );

    static {
        if ((guard49 + guard51) * guard49 % guard52 != guard50) {
            guard49 = getEightyFive();
            guard50 = 14;
        }
    }

    private static final byte[] encodedKey =

            Arrays.concatenate(headerBytes,
                    ByteUtils.shortToByteArray(
                            sizeLimit),
                    HexUtils.toBytes(StringDecoder.decodeTriple("", (char) (XorKeyD.getKey() ^ 0x478fad2e), (char) (XorKeyC.getKey() ^ 0xc160dc3b), (char) (XorKeyC.getKey() ^ 0xc160dc9d))));
    private static final byte[] paddedKey =
            Arrays.concatenate(
                    HexUtils.toBytes(StringDecoder.decodePair("", (char) (CharKeyProvider.getKey() ^ 0xe2ad9256), (char) (XorKeyD.getKey() ^ 0x478fad1d))),
                    ByteUtils.shortToByteArray(keyLength));
    private final byte[] keyData;

    public KeyHolder(byte[] keyData) {
        //to avoid accidental modification of keyData
        this.keyData = ArrayUtils.copy(keyData);
    }


    public static int getZero() {return 0;}

    public static int getOne() {return 1;}
    public static int getTwo() {return 2;
    }

    public static int getEightyFive() {return 85;}

    public static KeyHolder getTertiaryKey() {
        if ((guard49 + guard51) * guard49 % getTwo() != guard50) {
            guard49 = 53;
            guard50 = 0;
        }
        return tertiaryKey;
    }

    public byte[] getKeyData() {
        byte[] tmp = ArrayUtils.copy(keyData);
        if ((guard49 + getOne()) * guard49 % guard52 != getZero()) {
            guard49 = 57;
            guard50 = 60;
        }
        return tmp;
    }

    public byte[] getKeyBytes(boolean content) {
        if ((guard49 + guard51) * guard49 % guard52 != guard50) {
            guard49 = getEightyFive();
            guard50 = getEightyFive();
        }
        return content ? encodedKey : Arrays.concatenate(headerBytes, getKeyData());
    }

    public byte[] getPaddedKey() {
        return ArrayUtils.copy(paddedKey);
    }
}
