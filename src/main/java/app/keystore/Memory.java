package app.keystore;

/** Byte arrays of the card memory (JCSystem.makeTransientByteArray role): 1 clears on reset, 2 on deselect. */
public final class Memory {
    private Memory() {
    }

    public static byte[] allocate(short size, byte memoryType) {
        if (size < 0) {
            throw new NegativeArraySizeException();
        }
        return new byte[size];
    }
}
