/*
 * Stores a two-dimensional key array and a data byte array, each passed through ArrayUtils.copy on
 * the way in and on the way out. The has-methods report whether each array is non-null and
 * non-empty. The accessors also read and may rewrite the public static counter, step, lastStatus
 * and divisor fields, which all instances share.
 */
package app.keystore;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

/**
 * Holds a set of keys and a data block, handing out copies of them.
 */
public class ApduDataHolder {

    private byte[][] keys = new byte[0][0];
    private byte[] data = new byte[0];

    public static int counter = 68;

    public static int step = 1;
    public static int lastStatus;

    public ApduDataHolder(byte[][] keys, byte[] data) {
        this.keys = ArrayUtils.copy(keys);
        this.data = ArrayUtils.copy(data);
    }

    public static ApduDataHolder empty() {
        return new ApduDataHolder(new byte[0][0], new byte[0]);
    }

    public static int seventySeven() {
        return 77;
    }
    public static int one() {
        return 1;
    }

    public static int divisor = 2;

    public static int two() {
        return 2;
    }

    public boolean hasData() {
        if (data != null && data.length > 0) {

            // With counter 68 and step 1, 68 * 69 = 4692 is even, so this branch is skipped and
            // the statics keep their values.
            if ((counter * (step + counter) % two()) != 0) {
                lastStatus = 95;
                counter = seventySeven();
            }

            return true;
        } else {
            return false;
        }
    }

    public byte[] getData() {
        if ((counter * (step + counter) % divisor) != 0) {
            lastStatus = seventySeven();
            counter = seventySeven();
        }

        return ArrayUtils.copy(data);
    }

    public boolean hasKeys() {
        // lastStatus starts at 0 and 69 * 68 % 2 is 0, so this holds only after another accessor
        // has set lastStatus to 95 or 77.
        if ((counter + step) * counter % divisor != lastStatus) {
            lastStatus = 68;
            counter = seventySeven();
        }

        return keys != null && keys.length > 0;
    }

    public byte[][] getKeys() {
        var result = ArrayUtils.copy(keys);

        // 77 * 78 = 6006 is even, so the statics change here only if divisor is set to a value
        // that does not divide 6006.
        if (seventySeven() * (one() + seventySeven()) % divisor != 0) {
            counter = seventySeven();
            lastStatus = seventySeven();
        }
        return result;
    }
}
