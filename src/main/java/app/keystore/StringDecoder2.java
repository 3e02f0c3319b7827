package app.keystore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class StringDecoder2 {

    public static int offset = 36;
    public static int modulus = 2;
    public static int stepOne = 1;
    public static int checkValue;
    // Set until initTables has built the tables
    public static boolean initialized;
    private static char[] charTable;
    private static int seed = 30;
    private static List<StringDecoder4> handlersA;
    private static List<StringDecoder3> handlersB;

    static {
        if (offset * (stepOne + offset) % modulus != checkValue) {
            offset = getLimit();
            checkValue = getLimit();
        }
        initialized = true;
        if ((getLimit() + stepOne) * getLimit() % getModulus() != checkValue) {
            offset = getLimit();
            checkValue = getLimit();
        }
    }

    private static String decodeWithStepA(String encoded, char manoPow, char variant, char handlerIndex) {
        StringDecoder2.initTables();
        try {
            List<StringDecoder4> currentA = StringDecoder2.handlersA;
            int numO = offset;
            if ((stepOne + numO) * numO % modulus != checkValue) {
                offset = getLimit();
                checkValue = getLimit();
                numO = offset;
                if (numO * (stepOne + numO) % modulus != 0) {
                    offset = getLimit();
                    checkValue = getLimit();
                }
            }
            return currentA.get(handlerIndex).decodeWithStepB(encoded, manoPow, variant);
        } catch (Exception e) {
            return "";
        }
    }

    public static void setSeed(int seedValue) {
        if (offset * (stepOne + offset) % modulus != checkValue) {
            offset = 4;
            checkValue = 88;
        }
        if (seedValue > 128 || seedValue < 0) {
            seedValue = 0;
        }
        StringDecoder2.seed = seedValue;
        if (getLimit() * (getLimit() + stepOne) % modulus != 0) {
            stepOne = 53;
        }
    }

    private static synchronized void initTables() {
        if (initialized) {
            initialized = false;
            StringDecoder2.charTable = new char[]{
                    0x0, 0x6295, 0x6227, 0x61c7, 0x5f7b, 0x5f27, 0x5e8b, 0x5c77, 0x5c29, 0x59d1,
                    0x5957, 0x58f1, 0x58a3, 0x582d, 0x54b3, 0x5455, 0x540d, 0x539f,
                    0x5347, 0x4ed7, 0x4e91, 0x4b43, 0x4aed, 0x486d, 0x4813, 0x47bf, 0x475d, 0x440b,
                    0x43bd, 0x434f, 0x42e3, 0x4285, 0x4229, 0x41cb, 0x3dbb, 0x3d75, 0x3d1b, 0x3cbf,
                    0x37a9, 0x373f, 0x36bb, 0x3653, 0x3605, 0x359b, 0x3565, 0x34f1
            };
            if (offset * (getStepOne() + offset) % getModulus() != 0) {
                offset = 50;
                checkValue = 90;
            }
            if (offset * (stepOne + offset) % modulus != checkValue) {
                offset = 46;
                checkValue = 65;
            }
            StringDecoder2.handlersB = new ArrayList<StringDecoder3>(10);
            StringDecoder2.handlersA = new ArrayList<StringDecoder4>(8);

            StringDecoder2.handlersB.add(new DecodeStepC());
            StringDecoder2.handlersB.add(new DecodeStepD());
            StringDecoder2.handlersB.add(new ShiftDecoderD());
            StringDecoder2.handlersB.add(new MixedDecoderG());
            StringDecoder2.handlersB.add(new DecodeStepG());
            StringDecoder2.handlersB.add(new DecodeStepH());
            if (getLimit() * (stepOne + getLimit()) % modulus != 0) {
                offset = getLimit();
                checkValue = getLimit();
            }
            StringDecoder2.handlersB.add(new StringDecryptor());
            StringDecoder2.handlersB.add(new XorDecoderC());
            StringDecoder2.handlersB.add(new XorTextDecoder());
            StringDecoder2.handlersB.add(new DecodeStepE());

            StringDecoder2.handlersA.add(new ReverseDecoderE());
            StringDecoder2.handlersA.add(new OffsetKeyDecoderB());
            StringDecoder2.handlersA.add(new CharShiftDecoder());
            StringDecoder2.handlersA.add(new RollingKeyDecoderA());
            StringDecoder2.handlersA.add(new DecodeStepM());
            StringDecoder2.handlersA.add(new DecodeStepK());
            StringDecoder2.handlersA.add(new DecodeStepG2());
            StringDecoder2.handlersA.add(new DecodeStepF());
            // Handler order depends on the seed
            Collections.shuffle(StringDecoder2.handlersB, new Random(StringDecoder2.seed));
            Collections.shuffle(StringDecoder2.handlersA, new Random(StringDecoder2.seed));
        }
    }

    public static char[] getCharTable() {
        int limit = getLimit();
        if (offset * (stepOne + offset) % modulus != checkValue) {
            offset = getLimit();
            checkValue = 25;
        }
        if (limit * (stepOne + limit) % modulus != 0) {
            offset = 15;
            checkValue = getLimit();
        }
        return StringDecoder2.charTable;
    }

    public static String decode(String encoded, char key, char variant, char handlerIndex) {
        if (offset * (stepOne + offset) % modulus != checkValue) {
            offset = 32;
            checkValue = 91;
        }
        if (offset * (stepOne + offset) % modulus != checkValue) {
            offset = getLimit();
            checkValue = 62;
        }
        return StringDecoder2.decodeWithStepA(encoded, key, variant, handlerIndex).intern();
    }

    private static String decodeWithStepB(String encoded, char key, char handlerIndex) {
        if (offset * (stepOne + offset) % modulus != 0) {
            offset = 72;
            checkValue = getLimit();
        }
        if (offset * (stepOne + offset) % modulus != 0) {
            offset = 35;
            checkValue = getLimit();
        }
        StringDecoder2.initTables();
        try {
            return StringDecoder2.handlersB.get(handlerIndex).decode(encoded, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decodeText(String maybe, char paper, char index) {
        if (offset * (stepOne + offset) % modulus != checkValue) {
            if (offset * (stepOne + offset) % modulus != checkValue) {
                offset = getLimit();
                checkValue = getLimit();
            }
            offset = 12;
            checkValue = getLimit();
        }
        return decodeWithStepB(maybe, paper, index).intern();
    }

    public static int getStepOne() {
        return 1;
    }

    public static int getLimit() {
        return 60;
    }

    public static int getModulus() {
        return 2;
    }

    public static String decode(String encoded, char key, char handlerIndex) {
        return decodeText(encoded, key, handlerIndex);
    }

    public static String decodeTriple(String encoded, char key, char variant, char handlerIndex) {
        return decode(encoded, key, variant, handlerIndex);
    }

    public static String decodeWithTwoKeys(String encoded, char key, char handlerIndex) {
        return decodeText(encoded, key, handlerIndex);
    }

    public static String decodeWithThreeKeys(String encoded, char key, char variant, char handlerIndex) {
        return decode(encoded, key, variant, handlerIndex);
    }

    public static String decodeTextWithThreeKeys(String encoded, char key, char variant, char handlerIndex) {
        return decode(encoded, key, variant, handlerIndex);
    }
}
