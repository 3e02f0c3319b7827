package com.android.tools.r8;

/**
 * Stand-in for the helper class the R8 shrinker synthesises when it outlines repeated code (it is in no library):
 * outline0 is the outlined string concatenation.
 */
public final class GeneratedOutlineSupport {
    private GeneratedOutlineSupport() {
    }

    public static String outline0(String first, String second) {
        return first + second;
    }
}
