package com.jalvibex.library.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class MathUtils {
    /**
     * Characters of a decimal or "0x" hex number.
     */
    public static final Set<Character> NUMBER_CHARS = new HashSet<>(Arrays.asList(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'x', 'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E', 'F'));

    private MathUtils() {
    }

    public static int compare(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * True when the ranges [start1, end1] and [start2, end2] intersect; the ends are inclusive.
     */
    public static boolean overlaps(long start1, long end1, long start2, long end2) {
        return start1 <= end2 && start2 <= end1;
    }
}
