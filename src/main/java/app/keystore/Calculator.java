/*
 * Derives int values from an input, and in three of the four derive methods a long seed as well.
 * Each one mixes them with XOR, shifts and products and passes intermediate values through static
 * methods found by reflection. Class and method names come from StringDecoder, fed with chars
 * built from the key() values of CharKeyOne, CharKeyProvider, XorKeyC and XorKeyD. Four shared
 * static fields steer which reflective calls run: the methods compare products of counter and
 * step, taken modulo modulus, against flagA or zero, and may overwrite counter and flagA, so the
 * branches taken depend on earlier calls. Failures inside reflected methods are unwrapped and
 * passed on.
 */
package app.keystore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Calculator {
    /**
     * Starts at the int default of 0 and is compared with the remainders in the branch tests;
     * several branches overwrite it with a reflected result or a fixed value.
     */
    public static int flagA;
    /**
     * Divisor for every branch test; with 2, a product of two consecutive integers always leaves
     * remainder 0.
     */
    public static int modulus = 2;
    /**
     * Shared counter read by each branch test and replaced by reflected results or fixed values,
     * so it carries state from one call to the next.
     */
    public static int counter = 0x37;
    /**
     * Added to counter in the branch tests; while it is 1, counter*(counter+1) is even and its
     * remainder mod 2 is 0.
     */
    public static int step = 0x1;

    /**
     * Declares Throwable, so unlike the other derive methods it lets checked exceptions, including
     * causes unwrapped from reflective calls, reach the caller directly.
     */
    public static int deriveFirst(int input, long seed) throws Throwable {
        // Shift binds tighter than XOR, so this is ((input ^ 0x1e6af4a) << 7) ^ 0x41; for input 0
        // it gives 0xF357A541, the same value deriveFourth returns for the same input.
        int mixed = (input ^ 0x1e6af4a) << 7 ^ 0x41;
        // Keeps only the low byte of the seed; for seed 0x1234 this is 0x34, i.e. 52.
        int low = (int) (0xffL & seed);
        // Each char argument is the low 16 bits of a key() value XORed with a constant; the
        // decoded text names the class to load.
        Class valueClass = Class.forName(StringDecoder.decodeText("", (char) (XorKeyC.key() ^ 0xc160dc08), (char) (CharKeyProvider.key() ^ 0xe2ad92d8)));
        Method valueMethod = valueClass.getMethod(StringDecoder.decode("", (char) (XorKeyC.key() ^ 0xc160dcad), (char) (CharKeyOne.key() ^ 0xb6197144), (char) (CharKeyProvider.key() ^ 0xe2ad92d6)));

        Object[] noArgs = new Object[0];

        int value;
        try {
            // Calls a static no-argument method and unboxes its Integer result; a non-Integer
            // result would fail the cast with ClassCastException.
            value = ((Integer) valueMethod.invoke((Object) null, noArgs)).intValue();
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees the exception the invoked method
            // itself threw.
            throw e.getCause();
        }

        // While step is 1 and modulus is 2, value*(value+1) is even, so step stays 1; once step is
        // 24, counter*(counter+24) has the parity of counter, so odd counters enter the later
        // branches.
        if (value * (step + value) % modulus != 0) {
            step = 24;
        }

        // Decodes a hex string and XORs it into the seed's low byte.
        int keyed = low ^ Integer.parseInt(StringDecoder.decode("", (char) (CharKeyOne.key() ^ 0xb6197185), (char) (CharKeyOne.key() ^ 0xb619714e), (char) (CharKeyProvider.key() ^ 0xe2ad92d4)), 16);
        // Java uses only the low 5 bits of an int shift distance, so any decoded value minus 650
        // becomes a shift of 0 to 31.
        int shiftedSum = (keyed << Integer.parseInt(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad9251), (char) (XorKeyD.key() ^ 0x478fad1d)), 16) - 650) + keyed;
        int current = counter;
        // The same test recurs below; when step is 1 and flagA is 0 it is false, and no reflective
        // lookups happen here.
        if ((step + current) * current % modulus != flagA) {
            Class counterClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad9246), (char) (CharKeyProvider.key() ^ 0xe2ad92d9)));
            Method counterMethod = counterClass.getMethod(StringDecoder.decodeText("", (char) (XorKeyD.key() ^ 0x478fad5b), (char) (XorKeyC.key() ^ 0xc160dc9d)));

            Object[] counterArgs = new Object[0];

            int counterValue;
            try {
                counterValue = ((Integer) counterMethod.invoke((Object) null, counterArgs)).intValue();
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            // The counter and flagA updates persist after the method returns and change the
            // outcome of tests in later calls.
            counter = counterValue;
            Class flagClass = Class.forName(StringDecoder.decode("", (char) (CharKeyOne.key() ^ 0xb61971ed), (char) (XorKeyD.key() ^ 0x478fad11), (char) (XorKeyD.key() ^ 0x478fad1c)));
            Method flagMethod = flagClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb619719c), (char) (XorKeyC.key() ^ 0xc160dc98)));

            Object[] flagArgs = new Object[0];

            int flagValue;
            try {
                flagValue = ((Integer) flagMethod.invoke((Object) null, flagArgs)).intValue();
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            flagA = flagValue;
        }

        Class firstClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad9217), (char) (XorKeyC.key() ^ 0xc160dc94)));
        Method firstMethod = firstClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad92be), (char) (XorKeyC.key() ^ 0xc160dc9f)), new Class[]{Integer.TYPE});

        // (keyed << 2) + keyed equals 5*keyed, so the argument is keyed + shiftedSum*5*keyed, with
        // int overflow wrapping silently.
        Object[] firstArgs = new Object[]{Integer.valueOf(keyed + shiftedSum * ((keyed << 2) + keyed))};

        int firstResult;
        try {
            firstResult = ((Integer) firstMethod.invoke((Object) null, firstArgs)).intValue();
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        int combined = mixed ^ firstResult;
        // Takes the low four bits of the seed, giving a shift of 0 to 15.
        byte shift = (byte) ((int) (seed & 15L));
        // Parses the decoded text as hex and adds 20.
        int offset = Integer.parseInt(StringDecoder.decodeText("", (char) (XorKeyC.key() ^ 0xc160dcdf), (char) (CharKeyProvider.key() ^ 0xe2ad92d2)), 16) + 0x14;
        int currentAgain = counter;
        if ((step + currentAgain) * currentAgain % modulus != flagA) {
            Class counterClass = Class.forName(StringDecoder.decodeText("", (char) (XorKeyD.key() ^ 0x478fad10), (char) (CharKeyProvider.key() ^ 0xe2ad92d3)));
            Method counterMethod = counterClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad923e), (char) (CharKeyOne.key() ^ 0xb6197160)));

            Object[] counterArgs = new Object[0];

            int counterValue;
            try {
                counterValue = ((Integer) counterMethod.invoke((Object) null, counterArgs)).intValue();
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            counter = counterValue;
            Class flagClass = Class.forName(StringDecoder.decode("", (char) (CharKeyOne.key() ^ 0xb61971b1), (char) (CharKeyOne.key() ^ 0xb6197114), (char) (CharKeyProvider.key() ^ 0xe2ad92d1)));
            Method flagMethod = flagClass.getMethod(StringDecoder.decode("", (char) (XorKeyC.key() ^ 0xc160dcca), (char) (CharKeyProvider.key() ^ 0xe2ad9240), (char) (CharKeyProvider.key() ^ 0xe2ad92d5)));

            Object[] flagArgs = new Object[0];

            int flagValue;
            try {
                flagValue = ((Integer) flagMethod.invoke((Object) null, flagArgs)).intValue();
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            flagA = flagValue;
        }

        Class lastClass = Class.forName(StringDecoder.decodeText("", (char) (XorKeyC.key() ^ 0xc160dcda), (char) (CharKeyProvider.key() ^ 0xe2ad92d0)));
        Method lastMethod = lastClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb61971c7), (char) (CharKeyOne.key() ^ 0xb619716f)), new Class[]{Integer.TYPE});

        // Shift binds tighter than XOR, so offset is shifted first; for offset 3 and shift 4 the
        // mask is 48, which is then XORed into combined.
        Object[] lastArgs = new Object[]{Integer.valueOf(combined ^ offset << shift)};

        int lastResult;
        try {
            lastResult = ((Integer) lastMethod.invoke((Object) null, lastArgs)).intValue();
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        return lastResult;
    }

    /**
     * Wraps every checked exception in the rethrow call, so callers need no throws clause even
     * though reflective failures can still escape.
     */
    public static int deriveSecond(int input, long seed) {
        try {
            // Seed byte XOR 0x8fc77 lies between 0x8fc00 and 0x8fcff; seed 0 gives 588919.
            int low = (int) (seed & 255L) ^ 0x8fc77;
            // The three chars are computed before the counter branch and decoded into radixText
            // after it.
            char first = (char) (CharKeyProvider.key() ^ 0xe2ad926b);
            char second = (char) (XorKeyC.key() ^ 0xc160dce8);
            char third = (char) (XorKeyD.key() ^ 0x478fad19);
            int current = counter;
            if (current * (step + current) % modulus != 0) {
                Class counterClass = Class.forName(StringDecoder.decode("", (char) (CharKeyOne.key() ^ 0xb61971de), (char) (CharKeyProvider.key() ^ 0xe2ad92a1), (char) (XorKeyD.key() ^ 0x478fad1f)));
                Method counterMethod = counterClass.getMethod(StringDecoder.decode("", (char) (XorKeyC.key() ^ 0xc160dcb6), (char) (XorKeyD.key() ^ 0x478fad9e), (char) (CharKeyOne.key() ^ 0xb6197163)));

                Object[] counterArgs = new Object[0];

                int counterValue;
                try {
                    counterValue = ((Integer) counterMethod.invoke((Object) null, counterArgs)).intValue();
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }

                counter = counterValue;
                // Forces flagA to 86 whenever this branch runs, regardless of what the reflected
                // call returned.
                flagA = 86;
            }

            String radixText = StringDecoder.decode("", first, second, third);
            int currentAgain = counter;
            int currentStep = step;
            int currentModulus = modulus;
            // Uses local copies of counter, step and modulus, so updates made inside this block do
            // not affect the nested test.
            if ((currentAgain + currentStep) * currentAgain % currentModulus != flagA) {
                if (currentAgain * (currentStep + currentAgain) % currentModulus != 0) {
                    Class counterClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb6197172), (char) (CharKeyProvider.key() ^ 0xe2ad92d2)));
                    Method counterMethod = counterClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb6197138), (char) (XorKeyC.key() ^ 0xc160dc99)));

                    Object[] counterArgs = new Object[0];

                    int counterValue;
                    try {
                        counterValue = ((Integer) counterMethod.invoke((Object) null, counterArgs)).intValue();
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    counter = counterValue;
                    Class flagClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad9273), (char) (XorKeyC.key() ^ 0xc160dc9c)));
                    Method flagMethod = flagClass.getMethod(StringDecoder.decodeText("", (char) (XorKeyC.key() ^ 0xc160dc03), (char) (CharKeyOne.key() ^ 0xb6197161)));

                    Object[] flagArgs = new Object[0];

                    int flagValue;
                    try {
                        flagValue = ((Integer) flagMethod.invoke((Object) null, flagArgs)).intValue();
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    flagA = flagValue;
                }

                // Runs whenever the outer test is true, so these fixed values overwrite any
                // reflected counter and flagA set just above.
                counter = 80;
                flagA = 86;
            }

            // Masking with 15 and adding 1 gives a radix from 1 to 16; Integer.parseInt throws
            // NumberFormatException for a radix outside 2 to 36, and rethrow passes that on.
            int radix = (Integer.parseInt(radixText, 16) & 15) + 1;
            // The arithmetic right shift by 18 keeps the sign, so a negative parsed value stays
            // negative.
            int parsed = Integer.parseInt(StringDecoder.decode("", (char) (CharKeyProvider.key() ^ 0xe2ad92dd), (char) (CharKeyProvider.key() ^ 0xe2ad92fa), (char) (CharKeyOne.key() ^ 0xb6197163)), radix) >> 18;
            int quadrupled = low << 2;
            Class resultClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb6197130), (char) (CharKeyOne.key() ^ 0xb6197166)));
            Method resultMethod = resultClass.getMethod(StringDecoder.decode("", (char) (XorKeyC.key() ^ 0xc160dcf1), (char) (XorKeyC.key() ^ 0xc160dc5f), (char) (XorKeyC.key() ^ 0xc160dc9b)), new Class[]{Integer.TYPE});

            // All terms use int arithmetic that wraps on overflow, and low << parsed uses only the
            // low 5 bits of parsed as the distance.
            Object[] resultArgs = new Object[]{Integer.valueOf(low * low + low + parsed * low * quadrupled + quadrupled * (low << parsed))};

            int result;
            try {
                result = ((Integer) resultMethod.invoke((Object) null, resultArgs)).intValue();
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                // Rethrows reflection failures such as IllegalAccessException unchanged; the outer
                // catch then routes them through rethrow.
                throw e;
            }

            // XORing with input means the same input and seed map back and forth when the
            // reflected result is unchanged.
            return input ^ result;
        } catch (Throwable thrown) {
            // Writing throw before the call lets the compiler treat the branch as ending the
            // method, although rethrow itself always throws.
            throw rethrow(thrown);
        }
    }

    public static int deriveThird(int input, long seed) {
        try {
            int current = counter;
            if (current * (step + current) % modulus != 0) {
                Class counterClass = Class.forName(StringDecoder.decodeText("", (char) (XorKeyC.key() ^ 0xc160dc7a), (char) (CharKeyProvider.key() ^ 0xe2ad92d3)));
                Method counterMethod = counterClass.getMethod(StringDecoder.decodeText("", (char) (XorKeyC.key() ^ 0xc160dcb0), (char) (CharKeyProvider.key() ^ 0xe2ad92d5)));

                Object[] counterArgs = new Object[0];

                int counterValue;
                try {
                    counterValue = ((Integer) counterMethod.invoke((Object) null, counterArgs)).intValue();
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }

                counter = counterValue;
                // Sets flagA to a fixed 17 whenever the counter is refreshed here.
                flagA = 17;
            }

            // Low four bits of the seed give a shift of 0 to 15 for the mask below.
            byte shift = (byte) ((int) (seed & 15L));
            int currentAgain = counter;
            int currentStep = step;
            int currentModulus = modulus;
            if (currentAgain * (currentAgain + currentStep) % currentModulus != 0) {
                // Fixed reset of counter and flagA when the remainder test is nonzero, applied
                // before the mask is built.
                counter = 27;
                flagA = 32;
            }

            // For shift 3 the mask is 156 << 3 = 1248; the largest shift, 15, gives 5111808.
            int mask = 156 << shift;
            int latest = counter;
            // Reuses the step and modulus copied earlier rather than rereading the fields, but
            // reads counter afresh.
            if (latest * (currentStep + latest) % currentModulus != 0) {
                Class counterClass = Class.forName(StringDecoder.decodeText("", (char) (XorKeyC.key() ^ 0xc160dc9e), (char) (CharKeyOne.key() ^ 0xb6197165)));
                Method counterMethod = counterClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad9294), (char) (CharKeyProvider.key() ^ 0xe2ad92d7)));

                Object[] counterArgs = new Object[0];

                int counterValue;
                try {
                    counterValue = ((Integer) counterMethod.invoke((Object) null, counterArgs)).intValue();
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }

                counter = counterValue;
                flagA = 5;
            }

            Class resultClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb6197100), (char) (CharKeyOne.key() ^ 0xb6197165)));
            Method resultMethod = resultClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad92d5), (char) (CharKeyProvider.key() ^ 0xe2ad92d1)), new Class[]{Integer.TYPE});

            // XORs the seed-dependent mask into the input before passing it to the reflected
            // method.
            Object[] resultArgs = new Object[]{Integer.valueOf(input ^ mask)};

            int result;
            try {
                result = ((Integer) resultMethod.invoke((Object) null, resultArgs)).intValue();
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }

            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int deriveFourth(int input) {
        try {
            // Shifting by 7 drops the top seven bits of the input; combined with the constant
            // below this equals the mixed value computed first in deriveFirst.
            int shifted = input << 7;
            int divided = 5;
            while (true) {
                // The division always fails, so the catch returns on the first pass.
                try {
                    divided /= 0;
                } catch (Exception e) {
                    // Every call leaves counter at 57, which later branch tests in any derive
                    // method then see.
                    counter = 57;
                    // For input 1 the result is 0x80 ^ 0xf357a541 = 0xF357A5C1.
                    return shifted ^ 0xf357a541;
                }

                int current = counter;
                Class valueClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad9231), (char) (CharKeyProvider.key() ^ 0xe2ad92d8)));
                Method valueMethod = valueClass.getMethod(StringDecoder.decode("", (char) (CharKeyProvider.key() ^ 0xe2ad9299), (char) (CharKeyProvider.key() ^ 0xe2ad9213), (char) (XorKeyD.key() ^ 0x478fad18)));

                Object[] valueArgs = new Object[0];
                int value;

                try {
                    value = ((Integer) valueMethod.invoke((Object) null, valueArgs)).intValue();
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }

                if ((current + value) * counter % modulus != flagA) {
                    counter = 61;
                    Class flagClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb6197145), (char) (CharKeyOne.key() ^ 0xb6197164)));
                    Method flagMethod = flagClass.getMethod(StringDecoder.decodeText("", (char) (CharKeyProvider.key() ^ 0xe2ad9288), (char) (CharKeyProvider.key() ^ 0xe2ad92d6)));

                    Object[] flagArgs = new Object[0];

                    int flagValue;
                    try {
                        flagValue = ((Integer) flagMethod.invoke((Object) null, flagArgs)).intValue();
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } catch (Exception e) {
                        throw e;
                    }

                    flagA = flagValue;
                }

                int currentAgain = counter;
                if ((step + currentAgain) * currentAgain % modulus != flagA) {
                    Class counterClass = Class.forName(StringDecoder.decodeText("", (char) (CharKeyOne.key() ^ 0xb619718d), (char) (XorKeyC.key() ^ 0xc160dc9a)));
                    Method counterMethod = counterClass.getMethod(StringDecoder.decodeText("", (char) (XorKeyD.key() ^ 0x478fad9b), (char) (CharKeyOne.key() ^ 0xb619716e)));

                    Object[] counterArgs = new Object[0];

                    int counterValue;
                    try {
                        counterValue = ((Integer) counterMethod.invoke((Object) null, counterArgs)).intValue();
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }

                    counter = counterValue;
                    flagA = 4;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int constantA() {
        return 78;
    }

    public static int constantB() {
        return 1;
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast is unchecked and the throwable propagates unchanged
        // without being declared.
        throw (T) thrown;
    }
}
