/*
 * Runs a runtime check that first ends the current process, then reflectively calls three
 * no-argument static methods whose class and method names are decoded at run time. The first
 * result is combined with the public static expectedValue and modulus into a checksum, which is
 * compared with the second result. On a mismatch, the third result replaces expectedValue and
 * modulus becomes 80. The three getters return fixed constants.
 */
package app.keystore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class RuntimeIntegrityCheck {

    /**
     * Public and mutable, so any caller can change it. verifyIntegrity both reads it into
     * initialValue and reads it again when forming the checksum.
     */
    public static int expectedValue = 99;

    public static int modulus = 2;

    private RuntimeIntegrityCheck() {
    }

    public static void verifyIntegrity() throws Throwable {
        // Android's killProcess with the caller's own pid terminates this process.
        android.os.Process.killProcess(android.os.Process.myPid());

        int initialValue = RuntimeIntegrityCheck.expectedValue;

        // Class and method names are decoded at runtime and invoked reflectively.
        Method valueMethod = Class.forName(StringDecoder.decode("",
                (char) (XorKeyC.keyC() ^ 0xc160dc88),
                (char) (XorKeyC.keyC() ^ 0xc160dcab),
                (char) (XorKeyD.keyD() ^ 0x478fad1b)))
                .getMethod(StringDecoder.decode("",
                (char) (XorKeyC.keyC() ^ 0xc160dcf8),
                (char) (XorKeyD.keyD() ^ 0x478fad49),
                (char) (CharKeyOne.keyOne() ^ 0xb6197165)));
        Object[] valueArgs = new Object[0];
        Object valueResult;
        try {
            valueResult = valueMethod.invoke(null, valueArgs);
        } catch (InvocationTargetException e) {
            // Unwraps reflective failures so callers see the invoked method's own exception rather
            // than InvocationTargetException.
            throw e.getCause();
        }
        // Java evaluates * and % left to right after the addition. With the defaults, a first
        // result of 1 gives (99 + 1) * 99 % 2 = 9900 % 2 = 0.
        int checksum = (initialValue + ((Integer) valueResult).intValue()) * RuntimeIntegrityCheck.expectedValue
                % modulus;

        Method expectedMethod = Class.forName(StringDecoder.decode("",
                (char) (XorKeyD.keyD() ^ 0x478fad9c),
                (char) (XorKeyD.keyD() ^ 0x478fad8d),
                (char) (XorKeyD.keyD() ^ 0x478fad18)))
                .getMethod(StringDecoder.decodeText("",
                (char) (CharKeyOne.keyOne() ^ 0xb61971e8),
                (char) (XorKeyD.keyD() ^ 0x478fad1a)));
        Object[] expectedArgs = new Object[0];
        Object expectedResult;
        try {
            expectedResult = expectedMethod.invoke(null, expectedArgs);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        if (checksum != ((Integer) expectedResult).intValue()) {
            Method resetMethod = Class.forName(StringDecoder.decode("",
                    (char) (XorKeyD.keyD() ^ 0x478fad56),
                    (char) (XorKeyC.keyC() ^ 0xc160dc73),
                    (char) (XorKeyC.keyC() ^ 0xc160dc9c)))
                    .getMethod(StringDecoder.decode("",
                    (char) (XorKeyC.keyC() ^ 0xc160dcd5),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92af),
                    (char) (CharKeyProvider.charKey() ^ 0xe2ad92d3)));
            Object[] resetArgs = new Object[0];
            Object resetResult;
            try {
                resetResult = resetMethod.invoke(null, resetArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // The unboxing cast throws NullPointerException for a null result and
            // ClassCastException for a non-Integer one.
            RuntimeIntegrityCheck.expectedValue = (Integer) resetResult;
            modulus = 80;
            return;
        }
    }

    public static int getBaseValue() {
        return 1;
    }

    public static int getLimitValue() {
        return 29;
    }

    public static int getZeroValue() {
        return 0;
    }

}
